/*
 * Client-side effects for guardian charm resurgence packets. handle records each packet as an
 * Effect stamped with the level clock, plays its sounds, spawns its particles and, for an arrival
 * belonging to the local player, notifies GuardianCharmHudRenderer. The shared static EFFECTS list
 * is pruned at the end of each client tick and drawn after the particle stage. Departures are
 * drawn as a glowing figure and arrivals as a collapsing ring, built from ribbons, billboard stars
 * and ground rings. ensureLevel ties the list to one ClientLevel, and logout or a missing level
 * clears it together with the HUD state.
 */
package com.example.mymod.charm.client;

import com.example.mymod.networking.GuardianCharmResurgenceVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GuardianCharmResurgenceRenderer {
	/**
	 * Lifetime in the same units as the level clock that handle stamps. Both render methods divide
	 * age by it, so progress reaches 1 exactly when onClientTick prunes the effect.
	 */
	private static final double DURATION = 16.0D;
	/**
	 * Squared so it can be compared with the squared distance directly. Effects beyond 96 blocks
	 * of the camera are skipped when drawing but stay in the list until they expire.
	 */
	private static final double MAX_DISTANCE_SQR = 96.0D * 96.0D;
	private static final int MAX_EFFECTS = 24;
	/**
	 * Kept in insertion order, so index 0 is always the oldest effect.
	 */
	private static final List<Effect> EFFECTS = new ArrayList<>();
	/**
	 * Level the current EFFECTS belong to. A different level object means the stored effects are
	 * stale.
	 */
	private static ClientLevel activeLevel;

	private GuardianCharmResurgenceRenderer() {
	}

	/**
	 * Nothing is recorded or played while no client level exists. ensureLevel must run before the
	 * add, or a level change would wipe the new effect.
	 */
	public static void handle(GuardianCharmResurgenceVisualPacket packet) {
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null) {
			return;
		}
		ensureLevel(level);
		// Drops the oldest effect when the cap is reached, so the list never exceeds MAX_EFFECTS.
		if (EFFECTS.size() >= MAX_EFFECTS) {
			EFFECTS.remove(0);
		}
		EFFECTS.add(new Effect(packet, level.m_46467_()));
		playSound(level, packet);
		spawnMotes(level, packet);
		// The HUD reacts only to arrivals whose player id matches the local player's entity id,
		// not to other players' effects.
		if (packet.visual() == GuardianCharmResurgenceVisualPacket.Visual.ARRIVAL
				&& minecraft.f_91074_ != null
				&& minecraft.f_91074_.m_19879_() == packet.playerId()) {
			GuardianCharmHudRenderer.triggerResurgence();
		}
	}

	@SubscribeEvent
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Ticks fire in two phases, and checking the phase makes pruning run once per tick.
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		ClientLevel level = Minecraft.m_91087_().f_91073_;
		if (level == null) {
			clear();
			return;
		}
		ensureLevel(level);
		double now = level.m_46467_();
		// For example, an effect started at 100 is removed once the clock reaches 116.
		EFFECTS.removeIf(effect -> now - effect.startedAt >= DURATION);
	}

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || EFFECTS.isEmpty()) {
			return;
		}
		Minecraft minecraft = Minecraft.m_91087_();
		ClientLevel level = minecraft.f_91073_;
		if (level == null) {
			return;
		}
		ensureLevel(level);
		Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
		// The partial tick gives a fractional time, so animation moves smoothly between ticks.
		double now = level.m_46467_() + event.getPartialTick();
		PoseStack poseStack = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
		VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
		// Translating by the negative camera position lets vertices be passed in world
		// coordinates. The matching pop at the end restores the stack for later renderers.
		poseStack.m_85836_();
		poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
		Matrix4f matrix = poseStack.m_85850_().m_252922_();
		for (Effect effect : EFFECTS) {
			if (effect.position().m_82557_(camera) > MAX_DISTANCE_SQR) {
				continue;
			}
			double age = now - effect.startedAt;
			if (effect.packet.visual() == GuardianCharmResurgenceVisualPacket.Visual.DEPARTURE) {
				renderDeparture(consumer, matrix, effect, camera, age);
			} else {
				renderArrival(consumer, matrix, effect, camera, age);
			}
		}
		poseStack.m_85849_();
		// Finishes the batch for the same render type requested above, so this frame's quads are
		// submitted within this stage.
		buffers.m_109912_(RenderType.m_110502_());
	}

	private static void renderDeparture(VertexConsumer consumer, Matrix4f matrix, Effect effect, Vec3 camera, double age) {
		// Reveal ramps in over the first 16% of the lifetime and fade runs from 30% to the end. At
		// progress 0.65, (0.65 - 0.30) / 0.70 = 0.5, smooth gives 0.5, and fade is 0.5.
		float progress = Mth.m_14036_((float) (age / DURATION), 0.0F, 1.0F);
		float reveal = smooth(Mth.m_14036_(progress / 0.16F, 0.0F, 1.0F));
		float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.30F) / 0.70F, 0.0F, 1.0F));
		Vec3 feet = effect.position().m_82520_(0.0D, 0.04D, 0.0D);
		Vec3 right = effect.right();
		Vec3 forward = effect.forward();
		// Offsets above the feet place hip, chest and head. The ribbons that follow form a spine,
		// shoulders, two arms and two legs, turned by the packet's yaw.
		Vec3 hip = feet.m_82520_(0.0D, 0.72D, 0.0D);
		Vec3 chest = feet.m_82520_(0.0D, 1.35D, 0.0D);
		Vec3 head = feet.m_82520_(0.0D, 1.74D, 0.0D);
		float alpha = fade * reveal;
		drawCrossRibbon(consumer, matrix, hip, chest, 0.026D, 0.62F, 0.94F, 1.0F, alpha * 0.82F);
		drawCrossRibbon(consumer, matrix, chest.m_82549_(right.m_82490_(-0.42D)), chest.m_82549_(right.m_82490_(0.42D)), 0.023D, 1.0F, 0.88F, 0.54F, alpha * 0.72F);
		drawCrossRibbon(consumer, matrix, chest.m_82549_(right.m_82490_(-0.34D)), hip.m_82549_(right.m_82490_(-0.22D)).m_82549_(forward.m_82490_(0.04D)), 0.020D, 0.62F, 0.94F, 1.0F, alpha * 0.64F);
		drawCrossRibbon(consumer, matrix, chest.m_82549_(right.m_82490_(0.34D)), hip.m_82549_(right.m_82490_(0.22D)).m_82549_(forward.m_82490_(0.04D)), 0.020D, 0.62F, 0.94F, 1.0F, alpha * 0.64F);
		drawCrossRibbon(consumer, matrix, hip.m_82549_(right.m_82490_(-0.10D)), feet.m_82549_(right.m_82490_(-0.22D)), 0.022D, 1.0F, 0.88F, 0.54F, alpha * 0.66F);
		drawCrossRibbon(consumer, matrix, hip.m_82549_(right.m_82490_(0.10D)), feet.m_82549_(right.m_82490_(0.22D)), 0.022D, 1.0F, 0.88F, 0.54F, alpha * 0.66F);
		drawBillboardStar(consumer, matrix, head, camera, 0.23D + reveal * 0.05D, effect.rotation(), 0.68F, 0.96F, 1.0F, alpha * 0.78F);
		drawBillboardStar(consumer, matrix, chest.m_82549_(forward.m_82490_(0.04D)), camera, 0.38D + reveal * 0.08D, -effect.rotation() * 0.45D, 1.0F, 0.87F, 0.48F, alpha);
		// Grows from 0.48 to 2.23 as progress goes from 0 to 1. It uses only fade, so the ring is
		// visible from the first frame.
		double ringRadius = 0.48D + smooth(progress) * 1.75D;
		drawGroundRing(consumer, matrix, feet, ringRadius, 20, 0.67F, 0.94F, 1.0F, fade * 0.58F);
	}

	private static void renderArrival(VertexConsumer consumer, Matrix4f matrix, Effect effect, Vec3 camera, double age) {
		float progress = Mth.m_14036_((float) (age / DURATION), 0.0F, 1.0F);
		// Arrival reveals faster, over 14%, and holds full brightness until 58% before fading.
		float reveal = smooth(Mth.m_14036_(progress / 0.14F, 0.0F, 1.0F));
		float fade = 1.0F - smooth(Mth.m_14036_((progress - 0.58F) / 0.42F, 0.0F, 1.0F));
		Vec3 feet = effect.position().m_82520_(0.0D, 0.035D, 0.0D);
		Vec3 chest = feet.m_82520_(0.0D, 1.10D, 0.0D);
		// The ring closes from 2.55 toward a floor of 0.08. At progress 0.5 the radius is 2.55 ×
		// 0.5 = 1.275.
		double radius = Math.max(0.08D, 2.55D * (1.0D - smooth(progress)));
		drawGroundRing(consumer, matrix, feet, radius, 24, 0.70F, 0.96F, 1.0F, reveal * fade * 0.78F);
		// Inner ring sits 0.14 inside the outer one, clamped to 0.04 so it never inverts.
		drawGroundRing(consumer, matrix, feet.m_82520_(0.0D, 0.015D, 0.0D), Math.max(0.04D, radius - 0.14D), 12, 1.0F, 0.84F, 0.42F, reveal * fade * 0.74F);
		for (int index = 0; index < 8; index++) {
			// Eight motes spaced a quarter pi apart orbit 2.4 radians over the lifetime. Odd
			// indices sit at 0.77 of the radius and even ones at 0.55, rising 0.17 per index from
			// 0.20.
			double angle = effect.rotation() + Math.PI * index * 0.25D + progress * 2.4D;
			double moteRadius = radius * (0.55D + (index & 1) * 0.22D);
			Vec3 mote = feet.m_82520_(Math.cos(angle) * moteRadius, 0.20D + index * 0.17D, Math.sin(angle) * moteRadius);
			drawCrossRibbon(consumer, matrix, mote.m_82520_(0.0D, 0.26D, 0.0D), mote, 0.014D, 0.65F, 0.94F, 1.0F, reveal * fade * 0.68F);
		}
		// A triangle curve: 0.28 at both ends and a peak of 0.74 at progress 0.5.
		double starScale = 0.28D + (1.0D - Math.abs(progress * 2.0D - 1.0D)) * 0.46D;
		drawBillboardStar(consumer, matrix, chest, camera, starScale, effect.rotation() - progress * 0.80D, 1.0F, 0.89F, 0.52F, reveal * fade);
	}

	private static void drawCrossRibbon(VertexConsumer consumer, Matrix4f matrix, Vec3 start, Vec3 end, double halfWidth,
			float red, float green, float blue, float alpha) {
		Vec3 direction = end.m_82546_(start);
		// Skips zero-length segments, which cannot be normalised, and nearly invisible ones.
		if (direction.m_82556_() < 1.0E-7D || alpha <= 0.002F) {
			return;
		}
		direction = direction.m_82541_();
		Vec3 vertical = new Vec3(0.0D, halfWidth, 0.0D);
		// The cross product with up is zero for a vertical segment, so the x axis serves as the
		// fallback side.
		Vec3 side = direction.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
		if (side.m_82556_() < 1.0E-7D) {
			side = new Vec3(halfWidth, 0.0D, 0.0D);
		} else {
			side = side.m_82541_().m_82490_(halfWidth);
		}
		// Two perpendicular quads keep the ribbon visible from any angle. The second is drawn at
		// 78% alpha.
		quad(consumer, matrix, start.m_82549_(vertical), end.m_82549_(vertical), end.m_82546_(vertical), start.m_82546_(vertical), red, green, blue, alpha);
		quad(consumer, matrix, start.m_82549_(side), end.m_82549_(side), end.m_82546_(side), start.m_82546_(side), red, green, blue, alpha * 0.78F);
	}

	private static void drawBillboardStar(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 camera, double radius,
			double rotation, float red, float green, float blue, float alpha) {
		// Builds a camera-facing basis. The fallbacks cover a camera at the centre and a view
		// straight up or down, where the cross product vanishes.
		Vec3 normal = camera.m_82546_(center);
		if (normal.m_82556_() < 1.0E-7D) {
			normal = new Vec3(0.0D, 0.0D, 1.0D);
		}
		normal = normal.m_82541_();
		Vec3 right = new Vec3(0.0D, 1.0D, 0.0D).m_82537_(normal);
		if (right.m_82556_() < 1.0E-7D) {
			right = new Vec3(1.0D, 0.0D, 0.0D);
		} else {
			right = right.m_82541_();
		}
		Vec3 up = normal.m_82537_(right).m_82541_();
		// Rotates the basis by the given angle so each effect's star has its own orientation.
		Vec3 axisX = right.m_82490_(Math.cos(rotation)).m_82549_(up.m_82490_(Math.sin(rotation)));
		Vec3 axisY = up.m_82490_(Math.cos(rotation)).m_82546_(right.m_82490_(Math.sin(rotation)));
		// Two long thin diamonds along the axes form a four-point star. Two shorter ones on the
		// diagonals add dimmer points at 62% alpha.
		drawDiamond(consumer, matrix, center, axisX, axisY, radius * 0.25D, radius, red, green, blue, alpha);
		drawDiamond(consumer, matrix, center, axisX, axisY, radius, radius * 0.25D, red, green, blue, alpha * 0.94F);
		Vec3 diagonalX = axisX.m_82549_(axisY).m_82541_();
		Vec3 diagonalY = axisY.m_82546_(axisX).m_82541_();
		drawDiamond(consumer, matrix, center, diagonalX, diagonalY, radius * 0.14D, radius * 0.58D, red, green, blue, alpha * 0.62F);
		drawDiamond(consumer, matrix, center, diagonalX, diagonalY, radius * 0.58D, radius * 0.14D, red, green, blue, alpha * 0.62F);
	}

	private static void drawDiamond(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 axisX, Vec3 axisY,
			double radiusX, double radiusY, float red, float green, float blue, float alpha) {
		// Corners go top, right, bottom, left, so the quad's perimeter is traversed in order.
		quad(consumer, matrix,
				center.m_82549_(axisY.m_82490_(radiusY)), center.m_82549_(axisX.m_82490_(radiusX)),
				center.m_82546_(axisY.m_82490_(radiusY)), center.m_82546_(axisX.m_82490_(radiusX)),
				red, green, blue, alpha);
	}

	private static void drawGroundRing(VertexConsumer consumer, Matrix4f matrix, Vec3 center, double radius, int pieces,
			float red, float green, float blue, float alpha) {
		if (alpha <= 0.002F) {
			return;
		}
		double halfWidth = 0.035D;
		for (int index = 0; index < pieces; index++) {
			// Each piece covers 0.66 of its slice, leaving a gap. With 20 pieces, each 18° slice
			// holds an arc of about 11.9°.
			double start = Math.PI * 2.0D * index / pieces;
			double end = Math.PI * 2.0D * (index + 0.66D) / pieces;
			// Keeps the inner edge positive when a small radius minus the half width would go
			// negative.
			double inner = Math.max(0.01D, radius - halfWidth);
			double outer = radius + halfWidth;
			quad(consumer, matrix,
					center.m_82520_(Math.cos(start) * inner, 0.0D, Math.sin(start) * inner),
					center.m_82520_(Math.cos(start) * outer, 0.0D, Math.sin(start) * outer),
					center.m_82520_(Math.cos(end) * outer, 0.0D, Math.sin(end) * outer),
					center.m_82520_(Math.cos(end) * inner, 0.0D, Math.sin(end) * inner),
					red, green, blue, alpha);
		}
	}

	private static void quad(VertexConsumer consumer, Matrix4f matrix, Vec3 first, Vec3 second, Vec3 third, Vec3 fourth,
			float red, float green, float blue, float alpha) {
		// Callers pass the corners in perimeter order, and they are emitted unchanged.
		vertex(consumer, matrix, first, red, green, blue, alpha);
		vertex(consumer, matrix, second, red, green, blue, alpha);
		vertex(consumer, matrix, third, red, green, blue, alpha);
		vertex(consumer, matrix, fourth, red, green, blue, alpha);
	}

	private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point, float red, float green, float blue, float alpha) {
		// Each vertex carries only a position, mapped through the pose matrix, and an RGBA colour.
		consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
				.m_85950_(red, green, blue, alpha)
				.m_5752_();
	}

	private static void playSound(ClientLevel level, GuardianCharmResurgenceVisualPacket packet) {
		if (packet.visual() == GuardianCharmResurgenceVisualPacket.Visual.DEPARTURE) {
			play(level, packet, SoundEvents.f_215762_, 0.52F, 1.36F);
			play(level, packet, SoundEvents.f_11738_, 0.46F, 1.54F);
			play(level, packet, SoundEvents.f_276532_, 0.42F, 0.84F);
		} else {
			play(level, packet, SoundEvents.f_11736_, 0.50F, 1.44F);
			play(level, packet, SoundEvents.f_11859_, 0.30F, 1.58F);
			play(level, packet, SoundEvents.f_144243_, 0.46F, 1.72F);
		}
	}

	private static void play(ClientLevel level, GuardianCharmResurgenceVisualPacket packet, SoundEvent sound,
			float volume, float pitch) {
		// Sounds play one block above the packet position, in the players category.
		level.m_7785_(packet.x(), packet.y() + 1.0D, packet.z(), sound, SoundSource.PLAYERS, volume, pitch, false);
	}

	private static void spawnMotes(ClientLevel level, GuardianCharmResurgenceVisualPacket packet) {
		// Departure motes start in a tight 0.30 circle and drift outward. Arrival motes start on a
		// wide 1.35 circle and drift inward, because their velocity is negative. Masking the seed
		// to 63 turns the ring by at most about 2.33 radians.
		int count = packet.visual() == GuardianCharmResurgenceVisualPacket.Visual.DEPARTURE ? 10 : 14;
		for (int index = 0; index < count; index++) {
			double angle = Math.PI * 2.0D * index / count + (packet.seed() & 63) * 0.037D;
			double radius = packet.visual() == GuardianCharmResurgenceVisualPacket.Visual.DEPARTURE ? 0.30D : 1.35D;
			double x = packet.x() + Math.cos(angle) * radius;
			double z = packet.z() + Math.sin(angle) * radius;
			double velocity = packet.visual() == GuardianCharmResurgenceVisualPacket.Visual.DEPARTURE ? 0.026D : -0.045D;
			// Every third mote uses the first particle type. Heights cycle through five levels
			// 0.28 apart.
			level.m_7106_(index % 3 == 0 ? ParticleTypes.f_123810_ : ParticleTypes.f_175827_,
					x, packet.y() + 0.20D + (index % 5) * 0.28D, z,
					Math.cos(angle) * velocity, 0.018D, Math.sin(angle) * velocity);
		}
	}

	/**
	 * Smoothstep, 3x² − 2x³ on the clamped input. For example, 0.25 maps to 0.15625 and 0.5 maps
	 * to 0.5.
	 */
	private static float smooth(float value) {
		float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}

	/**
	 * Compares by identity, so a new level object clears the effects even if it represents the
	 * same world.
	 */
	private static void ensureLevel(ClientLevel level) {
		if (activeLevel == level) {
			return;
		}
		EFFECTS.clear();
		activeLevel = level;
	}

	@SubscribeEvent
	public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
	}

	/**
	 * Also resets the HUD state. Called on logout and whenever a tick finds no client level.
	 */
	private static void clear() {
		EFFECTS.clear();
		activeLevel = null;
		GuardianCharmHudRenderer.resetClientState();
	}

	/**
	 * Pairs a packet with its start time. All geometry is derived on demand from the packet
	 * fields.
	 */
	private record Effect(GuardianCharmResurgenceVisualPacket packet, long startedAt) {
		private Vec3 position() {
			return new Vec3(packet.x(), packet.y(), packet.z());
		}

		private Vec3 forward() {
			// Yaw 0 gives (0, 0, 1) and yaw 90 gives about (-1, 0, 0).
			double angle = Math.toRadians(packet.yaw());
			return new Vec3(-Math.sin(angle), 0.0D, Math.cos(angle));
		}

		private Vec3 right() {
			Vec3 forward = forward();
			// Forward turned a quarter turn about the vertical axis. Forward (0, 0, 1) gives right
			// (1, 0, 0).
			return new Vec3(forward.f_82481_, 0.0D, -forward.f_82479_);
		}

		private double rotation() {
			// The low 16 bits of the seed map linearly onto 0 to 2π.
			return ((packet.seed() & 0xFFFFL) / 65535.0D) * Math.PI * 2.0D;
		}
	}
}
