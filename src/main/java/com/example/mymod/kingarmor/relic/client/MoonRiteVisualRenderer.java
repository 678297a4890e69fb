/*
 * Keeps a short-lived client-side list of Moon Rite slash effects and draws them each frame after
 * particles, along with a charge effect around nearby living entities holding the Moon Rite.
 * addSlash appends an entry stamped with the current game time plus partial tick. onClientTick
 * drops entries older than 14 game ticks, and onRenderLevel draws the rest through RoyalMoonFx in
 * a camera-relative pose. The static list and lastLevel are shared by all three handlers;
 * whichever one sees a different client level first empties the list, so effects never carry over
 * between worlds. The private helpers build arcs and strokes as raw quads from smoothstep-eased
 * progress values.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.client.MoonRitePoses;
import com.example.mymod.kingarmor.boss.client.RoyalMoonFx;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MoonRiteVisualRenderer {
    /**
     * Slash animation length in game ticks for renderSlash: progress reaches 1 once 7.5 ticks have
     * passed since startTick.
     */
    private static final double DURATION_TICKS = 7.5D;
    /**
     * Squared 96-block cut-off, compared against squared distances so no square root is needed.
     */
    private static final double MAX_DISTANCE_SQR = 96.0D * 96.0D;
    /**
     * Entries are appended in creation order, so index 0 is always the oldest; addSlash caps the
     * size at 96.
     */
    private static final List<SlashEffect> EFFECTS = new ArrayList<>();
    /**
     * The level the stored effects belong to; a mismatch with the current client level means the
     * list is stale.
     */
    private static ClientLevel lastLevel;

    private MoonRiteVisualRenderer() {
    }

    /**
     * Does nothing while no client level is loaded. slashIndex is clamped to 0..2 and tier to
     * 1..3, so out-of-range input is drawn as the nearest valid stage. MoonRitePoses is told about
     * the slash before the entry is stored.
     */
    public static void addSlash(Vec3 origin, Vec3 direction, int slashIndex, int tier) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        if (level != lastLevel) {
            EFFECTS.clear();
            lastLevel = level;
        }
        // Evicts the oldest entry so the list never grows past 96.
        if (EFFECTS.size() >= 96) EFFECTS.remove(0);
        // Zeroes the vertical component; a straight-up or straight-down direction leaves almost no
        // length, so it falls back to +Z instead of normalizing a zero vector.
        Vec3 horizontal = direction.m_82542_(1, 0, 1);
        if (horizontal.m_82556_() < 1.0E-6D) {
            horizontal = new Vec3(0, 0, 1);
        }
        MoonRitePoses.slash(origin, slashIndex, tier);
        LivingEntity caster = MoonRitePoses.wielder(origin);
        // Players, and casters for whom no wielder is found at origin, get the smaller geometry
        // (radius 6.5, height 1.3); other casters get 9.0 and 1.55.
        boolean mini = caster == null || caster instanceof Player;
        // startTick includes the frame's partial tick, so the age computed in onRenderLevel starts
        // near zero on the frame the slash was added.
        EFFECTS.add(new SlashEffect(origin, horizontal.m_82541_(), Mth.m_14045_(slashIndex, 0, 2),
                Mth.m_14045_(tier, 1, 3), level.m_46467_() + minecraft.m_91296_(),
                mini ? 6.5f : 9.0f, mini ? 1.3f : 1.55f));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the end phase.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != lastLevel) {
            EFFECTS.clear();
            lastLevel = level;
        }
        if (level == null) {
            EFFECTS.clear();
            return;
        }
        double now = level.m_46467_();
        // Expires entries more than 14 game ticks after their start; e.g. a slash started at 100.4
        // is kept at tick 114 and removed at tick 115.
        EFFECTS.removeIf(effect -> now - effect.startTick > 14.0D);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only the after-particles stage draws, so each frame emits the effects exactly once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // A level switch not yet seen by the tick handler empties the list and skips this frame,
        // so old-world effects are never drawn at new-world coordinates.
        if (level == null || level != lastLevel) {
            EFFECTS.clear();
            lastLevel = level;
            return;
        }
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        double now = level.m_46467_() + event.getPartialTick();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        VertexConsumer consumer = buffers.m_6299_(RenderType.m_110502_());
        poseStack.m_85836_();
        // Shifts the pose by minus the camera position so every later translate can use absolute
        // world coordinates.
        poseStack.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        for (SlashEffect effect : EFFECTS) {
            // Effects beyond 96 blocks are skipped but stay in the list until they expire.
            if (effect.origin.m_82557_(camera) > MAX_DISTANCE_SQR) continue;
            float age = (float) (now - effect.startTick);
            // Yaw in degrees from the horizontal direction: +Z gives 0 and +X gives -90. Rotating
            // by -yaw about Y then turns local +Z onto the direction.
            float yaw = (float) Math.toDegrees(Math.atan2(-effect.direction.f_82479_, effect.direction.f_82481_));
            poseStack.m_85836_();
            poseStack.m_85837_(effect.origin.f_82479_, effect.origin.f_82480_, effect.origin.f_82481_);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw));
            RoyalMoonFx.slash(poseStack, consumer, effect.slashIndex, age, effect.radius, effect.height);
            poseStack.m_85849_();
        }
        float partial = event.getPartialTick();
        // Charge visuals are read fresh each frame from the rendered entities rather than stored.
        // The 4096 test is 64 squared, limiting them to entities within 64 blocks holding
        // MOON_RITE in the main hand.
        for (Entity entity : level.m_104735_()) {
            // Skip the camera entity's own charge effect while viewing in first person
            if (!(entity instanceof LivingEntity living)
                    || !living.m_21205_().m_150930_(MyMod.MOON_RITE.get())
                    || living.m_20238_(camera) > 4096.0D
                    || living == minecraft.m_91288_()
                            && minecraft.f_91066_.m_92176_().m_90612_()) continue;
            float charging = MoonRitePoses.charging(living, partial);
            // A negative charging value means no charge is in progress; NewKingBossEntity is left
            // out of this pass.
            if (charging < 0.0f || living instanceof NewKingBossEntity) continue;
            Vec3 position = living.m_20318_(partial);
            // Blends the previous and current body rotation by the partial tick so the effect
            // turns smoothly between ticks.
            float yaw = Mth.m_14189_(partial, living.f_20884_, living.f_20883_);
            poseStack.m_85836_();
            poseStack.m_85837_(position.f_82479_, position.f_82480_, position.f_82481_);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(-yaw));
            // Charge is capped at 30 before drawing, and players get a 0.8 scale against 1.0 for
            // other entities.
            RoyalMoonFx.charge(poseStack, consumer, Math.min(charging, 30.0f),
                    living instanceof Player ? 0.8f : 1.0f);
            poseStack.m_85849_();
        }
        // Pops the camera translation pushed before the slash loop, returning the stack to the
        // state the event supplied.
        poseStack.m_85849_();
        // Flushes the batched quads for this render type once both loops have written to the
        // shared consumer.
        buffers.m_109912_(RenderType.m_110502_());
    }

    /**
     * Derives eased phases from age / 7.5. At age 3.0, progress is 0.4 and reveal is already 1 (it
     * fills by progress 0.22). Fade is 1 - smooth(0.1667), about 0.926, and reaches 0 at progress
     * 1.
     */
    private static void renderSlash(VertexConsumer consumer, Matrix4f matrix, SlashEffect effect, double now) {
        float progress = Mth.m_14036_((float) ((now - effect.startTick) / DURATION_TICKS), 0.0f, 1.0f);
        float reveal = smooth(Mth.m_14036_(progress / 0.22f, 0.0f, 1.0f));
        float fade = 1.0f - smooth(Mth.m_14036_((progress - 0.28f) / 0.72f, 0.0f, 1.0f));
        // Nothing is drawn once the fade is practically invisible.
        if (fade <= 0.002f) return;

        // After clamping, only index 1 sweeps from the opposite side.
        boolean leftSweep = effect.slashIndex % 2 == 1;
        // e.g. tier 2, index 1: 4.9 + 0.96 + 0.18 = 6.04.
        double radius = 4.9D + effect.tier * 0.48D + effect.slashIndex * 0.18D;
        // The first two slashes tilt 22 degrees in opposite directions; the third stays nearly
        // level.
        double tilt = switch (effect.slashIndex) {
            case 0 -> Math.toRadians(22.0D);
            case 1 -> Math.toRadians(-22.0D);
            default -> Math.toRadians(2.0D);
        };
        // Arcs are centred 0.95 above origin and 3.7 blocks along the horizontal direction.
        Vec3 center = effect.origin.m_82520_(0.0D, 0.95D, 0.0D).m_82549_(effect.direction.m_82490_(3.7D));

        // Three stacked arcs form a wide faint glow, a mid band and a thin near-white core. Each
        // is pushed slightly further forward and drawn narrower, so the three never share a plane.
        drawArc(consumer, matrix, center, effect.direction, radius + 0.18D, tilt,
                reveal, leftSweep, 0.24D, 0.18f, 0.28f, 1.0f, fade * 0.13f);
        drawArc(consumer, matrix, center.m_82549_(effect.direction.m_82490_(0.035D)), effect.direction,
                radius, tilt, reveal, leftSweep, 0.14D, 0.18f, 0.66f, 1.0f, fade * 0.86f);
        drawArc(consumer, matrix, center.m_82549_(effect.direction.m_82490_(0.075D)), effect.direction,
                radius - 0.045D, tilt, reveal, leftSweep, 0.035D, 0.90f, 1.0f, 1.0f, fade);

        // The echo arc starts at progress 0.06 and fills by 0.38, trailing the main arcs. It sits
        // 0.22 behind them at 84% of the radius and is tilted 0.16 radians further.
        float echoReveal = smooth(Mth.m_14036_((progress - 0.06f) / 0.32f, 0.0f, 1.0f));
        drawArc(consumer, matrix, center.m_82546_(effect.direction.m_82490_(0.22D)), effect.direction,
                radius * 0.84D, tilt + (leftSweep ? 0.16D : -0.16D), echoReveal, leftSweep,
                0.06D, 0.64f, 0.28f, 1.0f, fade * 0.48f);

        // Uses the same timing as reveal, so the straight strokes extend in step with the arcs.
        float strokeReveal = smooth(Mth.m_14036_(progress / 0.22f, 0.0f, 1.0f));
        drawBladeStroke(consumer, matrix, center.m_82549_(effect.direction.m_82490_(0.11D)), effect.direction,
                tilt, radius * 1.75D, strokeReveal, leftSweep, 0.045D, 0.68f, 0.90f, 1.0f, fade * 0.82f);
        drawBladeStroke(consumer, matrix, center.m_82549_(effect.direction.m_82490_(0.14D)), effect.direction,
                tilt, radius * 1.62D, strokeReveal, leftSweep, 0.025D, 1.0f, 1.0f, 1.0f, fade);

        // Only the third slash adds this extra arc, placed behind the others with a fixed tilt and
        // sweep side.
        if (effect.slashIndex == 2) {
            float finalReveal = smooth(Mth.m_14036_((progress - 0.04f) / 0.30f, 0.0f, 1.0f));
            drawArc(consumer, matrix, center.m_82546_(effect.direction.m_82490_(0.42D)), effect.direction,
                    radius * 1.08D, -0.20D, finalReveal, false, 0.075D, 0.72f, 0.38f, 1.0f, fade * 0.62f);
        }
    }


    /**
     * Emits up to 64 quads along local angles -1.3 to 1.3 radians, reversed for leftSweep,
     * stopping where reveal ends. For example, reveal 0.5 gives ceil(32) = 32 segments, with the
     * last one clamped to end at fraction 0.5. Thickness follows sin^0.6 of each segment's
     * midpoint, so the band is thickest mid-arc and tapers to nothing at both ends.
     */
    private static void drawArc(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 forward,
            double radius, double tilt, float reveal, boolean leftSweep,
            double bladeHalf, float red, float green, float blue, float alpha) {
        if (alpha <= 0.002f || reveal <= 0.0f) return;
        Vec3 horizontalRight = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        int segments = 64;
        // Any positive reveal draws at least one segment.
        int count = Math.max(1, Mth.m_14167_(segments * reveal));
        double startLocal = leftSweep ? 1.3D : -1.3D;
        double endLocal = leftSweep ? -1.3D : 1.3D;
        for (int i = 0; i < count; i++) {
            double fraction0 = i / (double) segments;
            double fraction1 = Math.min(reveal, (i + 1.0D) / segments);
            double edgeProfile = Math.pow(Math.max(0.0D, Math.sin(Math.PI * (fraction0 + fraction1) * 0.5D)), 0.60D);
            double halfHere = bladeHalf * edgeProfile;
            double local0 = Mth.m_14139_(fraction0, startLocal, endLocal);
            double local1 = Mth.m_14139_(fraction1, startLocal, endLocal);
            Vec3 outer0 = arcPoint(center, horizontalRight, up, forward, local0, radius + halfHere, tilt);
            Vec3 outer1 = arcPoint(center, horizontalRight, up, forward, local1, radius + halfHere, tilt);
            Vec3 inner1 = arcPoint(center, horizontalRight, up, forward, local1, radius - halfHere, tilt);
            Vec3 inner0 = arcPoint(center, horizontalRight, up, forward, local0, radius - halfHere, tilt);
            // Each quad fades from 46% alpha at its start edge to full at its end edge. While the
            // arc is still growing, the end edge of the leading quad drops to 35% to soften the
            // tip.
            float trailingAlpha = i == count - 1 && reveal < 0.98f ? 0.35f : 1.0f;
            vertex(consumer, matrix, outer0, red, green, blue, alpha * 0.46f);
            vertex(consumer, matrix, outer1, red, green, blue, alpha * trailingAlpha);
            vertex(consumer, matrix, inner1, red, green, blue, alpha * trailingAlpha);
            vertex(consumer, matrix, inner0, red, green, blue, alpha * 0.46f);
        }
    }

    /**
     * Maps a local angle onto a flattened ellipse: sin gives the sideways offset and cos times
     * 0.22 the height. Both are rotated by tilt in the right/up plane, then pushed forward by
     * cos(local)*0.16 so the middle bows outward. At local 0 with tilt 0, the point sits
     * 0.22*radius above center and 0.16 forward.
     */
    private static Vec3 arcPoint(Vec3 center, Vec3 horizontalRight, Vec3 up, Vec3 forward,
            double local, double radius, double tilt) {
        double lateral = Math.sin(local) * radius;
        double vertical = Math.cos(local) * radius * 0.22D;
        double tiltedLateral = lateral * Math.cos(tilt) - vertical * Math.sin(tilt);
        double tiltedVertical = lateral * Math.sin(tilt) + vertical * Math.cos(tilt);
        return center.m_82549_(horizontalRight.m_82490_(tiltedLateral))
                .m_82549_(up.m_82490_(tiltedVertical))
                .m_82549_(forward.m_82490_(Math.cos(local) * 0.16D));
    }

    /**
     * Draws one quad along the tilted right axis, anchored at one end of a span of length and
     * growing toward the other with reveal. For example, reveal 0.5 without leftSweep spans from
     * -length/2 to the center. The anchored end has 30% alpha, so the stroke brightens toward its
     * moving tip.
     */
    private static void drawBladeStroke(VertexConsumer consumer, Matrix4f matrix, Vec3 center, Vec3 forward,
            double tilt, double length, float reveal, boolean leftSweep,
            double halfWidth, float red, float green, float blue, float alpha) {
        if (alpha <= 0.002f || reveal <= 0.0f) return;
        Vec3 horizontalRight = new Vec3(-forward.f_82481_, 0.0D, forward.f_82479_).m_82541_();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 direction = horizontalRight.m_82490_(Math.cos(tilt)).m_82549_(up.m_82490_(Math.sin(tilt))).m_82541_();
        // The width vector lies perpendicular to direction within the right/up plane, scaled to
        // halfWidth.
        Vec3 width = horizontalRight.m_82490_(-Math.sin(tilt)).m_82549_(up.m_82490_(Math.cos(tilt))).m_82541_()
                .m_82490_(halfWidth);
        double fromDistance = leftSweep ? length * 0.5D : -length * 0.5D;
        double toDistance = leftSweep ? Mth.m_14139_(reveal, length * 0.5D, -length * 0.5D)
                : Mth.m_14139_(reveal, -length * 0.5D, length * 0.5D);
        Vec3 from = center.m_82549_(direction.m_82490_(fromDistance));
        Vec3 to = center.m_82549_(direction.m_82490_(toDistance));
        vertex(consumer, matrix, from.m_82549_(width), red, green, blue, alpha * 0.30f);
        vertex(consumer, matrix, to.m_82549_(width), red, green, blue, alpha);
        vertex(consumer, matrix, to.m_82546_(width), red, green, blue, alpha);
        vertex(consumer, matrix, from.m_82546_(width), red, green, blue, alpha * 0.30f);
    }

    private static void vertex(VertexConsumer consumer, Matrix4f matrix, Vec3 point,
            float red, float green, float blue, float alpha) {
        consumer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * Smoothstep with zero slope at 0 and 1, where 0.5 maps to 0.5; every caller clamps the input
     * to 0..1 first.
     */
    private static float smooth(float value) {
        return value * value * (3.0f - 2.0f * value);
    }

    /**
     * startTick is fractional game time. radius and height go to RoyalMoonFx, while tier is read
     * only by renderSlash.
     */
    private record SlashEffect(Vec3 origin, Vec3 direction, int slashIndex, int tier,
            double startTick, float radius, float height) {
    }
}
