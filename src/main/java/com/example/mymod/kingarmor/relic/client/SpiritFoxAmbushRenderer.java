/*
 * Keeps a short list of client-side fox ambushes and draws each as the fox geometry rushing from a
 * start point toward a target entity. add stamps a new effect with a time reading, tick expires
 * effects older than 12 and clears the list when the client's level changes, and logout empties
 * it. render runs once per frame at the after-particles stage: it follows the target until age 6,
 * builds a frame along the start-to-target line, places the fox on an arcing path, and turns each
 * triangle from SpiritFoxAmbushGeometry into vertices in one buffer that is flushed at the end.
 * The static list and level field are shared by all handlers.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.kingarmor.relic.SpiritFoxAmbushTiming;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/** Client-only rushing spirit-foxes, oriented along the start-to-target line. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class SpiritFoxAmbushRenderer {
	/**
	 * One effect; target keeps following the entity until contacted is set, after which it stays
	 * fixed.
	 */
	private static final class Ambush {
		final Vec3 start;
		Vec3 target;
		final int targetId;
		final double began;
		boolean contacted;

		Ambush(Vec3 start, Vec3 target, int targetId, double began) {
			this.start = start;
			this.target = target;
			this.targetId = targetId;
			this.began = began;
		}
	}

	private static final List<Ambush> EFFECTS = new ArrayList<>();
	/**
	 * The level the list belongs to; whenever the client's current level differs, the list is
	 * emptied so effects never carry over.
	 */
	private static ClientLevel level;

	private SpiritFoxAmbushRenderer() {}

	public static void add(Vec3 start, Vec3 target, int targetId) {
		Minecraft minecraft = Minecraft.m_91087_();
		if (minecraft.f_91073_ == null) return;
		if (level != minecraft.f_91073_) {
			EFFECTS.clear();
			level = minecraft.f_91073_;
		}
		// Effects are appended in time order, so index 0 is the oldest and is dropped once 64 are
		// held.
		if (EFFECTS.size() >= 64) EFFECTS.remove(0);
		// began adds a fractional term to the level reading, matching the sum render uses to
		// compute age.
		EFFECTS.add(new Ambush(start, target, targetId, level.m_46467_() + minecraft.m_91296_()));
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		if (event.phase != TickEvent.Phase.END) return;
		ClientLevel current = Minecraft.m_91087_().f_91073_;
		if (current != level) {
			EFFECTS.clear();
			level = current;
		}
		if (current == null) return;
		// Uses the same age limit of 12 past which render stops drawing.
		EFFECTS.removeIf(effect -> current.m_46467_() - effect.began > 12);
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		EFFECTS.clear();
		level = null;
	}

	@SubscribeEvent
	public static void render(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || EFFECTS.isEmpty()) return;
		Minecraft minecraft = Minecraft.m_91087_();
		// On a level change, clear and skip this frame rather than draw effects from another
		// level.
		if (level == null || level != minecraft.f_91073_) {
			EFFECTS.clear();
			level = minecraft.f_91073_;
			return;
		}
		Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
		PoseStack pose = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
		VertexConsumer vertices = buffers.m_6299_(RenderType.m_110502_());
		pose.m_85836_();
		try {
			// Shifting by the negative camera position lets world coordinates be used directly as
			// vertex positions.
			pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
			Matrix4f matrix = pose.m_85850_().m_252922_();
			for (Ambush effect : EFFECTS) {
				double age = level.m_46467_() + event.getPartialTick() - effect.began;
				// Skips effects not yet started, finished, or whose start is more than 96 blocks
				// from the camera (compared squared, against 9216).
				if (age <= 0 || age >= 12 || effect.start.m_82557_(camera) > 96 * 96) continue;
				if (!effect.contacted) {
					Entity entity = level.m_6815_(effect.targetId);
					// Aims at the entity's interpolated position raised by 55% of its height, for
					// example 0.99 for a height of 1.8; if the entity is gone, the last target is
					// kept.
					if (entity instanceof LivingEntity living) {
						effect.target = new Vec3(
							living.f_19854_ + (living.m_20185_() - living.f_19854_) * event.getPartialTick(),
							living.f_19855_ + (living.m_20186_() - living.f_19855_) * event.getPartialTick()
								+ living.m_20206_() * .55,
							living.f_19856_ + (living.m_20189_() - living.f_19856_) * event.getPartialTick());
					}
					if (age >= 6.0) effect.contacted = true;
				}
				Vec3 chord = effect.target.m_82546_(effect.start);
				// A zero-length chord gives no direction, so the effect is skipped.
				if (chord.m_82556_() < 1.0E-6) continue;
				Vec3 forward = chord.m_82541_();
				Vec3 right = forward.m_82537_(new Vec3(0, 1, 0));
				// When forward is within about 5.7° of vertical, the cross product with world up
				// is too short (length² < .01), so +x is used instead.
				right = right.m_82556_() < .01 ? new Vec3(1, 0, 0) : right.m_82541_();
				// Recomputing up from right and forward makes the three axes mutually
				// perpendicular.
				Vec3 up = right.m_82537_(forward).m_82541_();
				double phase = SpiritFoxAmbushTiming.approach(age);
				// sin² lifts the fox by at most .28 at phase 0.5, and by nothing at either end.
				Vec3 root = effect.start.m_165921_(effect.target, phase)
					.m_82549_(up.m_82490_(.28 * Math.pow(Math.sin(phase * Math.PI), 2)));
				if (age > 6.0) {
					// After contact, followThrough carries the fox on along the chord past the
					// target.
					root = root.m_82549_(chord.m_82490_(SpiritFoxAmbushTiming.followThrough(age)));
				}
				Vec3 crosswise = right, vertical = up;
				Vec3 finalRoot = root;
				// Sending c twice makes each triangle four vertices long.
				SpiritFoxAmbushGeometry.emit(age, (a, b, c, rgb, alpha) -> {
					vertex(vertices, matrix, a, finalRoot, forward, crosswise, vertical, rgb, alpha);
					vertex(vertices, matrix, b, finalRoot, forward, crosswise, vertical, rgb, alpha);
					vertex(vertices, matrix, c, finalRoot, forward, crosswise, vertical, rgb, alpha);
					vertex(vertices, matrix, c, finalRoot, forward, crosswise, vertical, rgb, alpha);
				});
			}
		} finally {
			// Popping in finally keeps the pose stack balanced even if drawing throws.
			pose.m_85849_();
		}
		// Flushes this render type's buffer so the foxes are drawn within this stage.
		buffers.m_109912_(RenderType.m_110502_());
	}

	/**
	 * Maps model x, y and z onto forward, up and right around root; alpha 0.5 becomes byte 127
	 * after the int cast.
	 */
	private static void vertex(VertexConsumer consumer, Matrix4f matrix, SpiritFoxAmbushGeometry.Point sample,
		Vec3 root, Vec3 forward, Vec3 right, Vec3 up, int rgb, double alpha) {
		Vec3 position = root.m_82549_(forward.m_82490_(sample.x()))
			.m_82549_(up.m_82490_(sample.y())).m_82549_(right.m_82490_(sample.z()));
		consumer.m_252986_(matrix, (float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_)
			.m_6122_((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, (int) (255 * alpha))
			.m_5752_();
	}
}
