/*
 * Keeps a client-only list of short-lived world-space particles, advances their physics once per
 * client tick and draws them each frame after weather is rendered. Callers create motes through
 * the spawn methods and tune them with chained setters on the returned mote. The tick and render
 * handlers share the mote list and the remembered level: when the current client level differs
 * from the remembered one, or the player logs out, the list is emptied. Each tick saves the
 * previous position and velocity, so rendering can interpolate between them with the partial tick.
 */
package com.example.mymod.victory.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side particle system.
 *
 * <p>Motes are simulated in world space and drawn from {@link RenderLevelStageEvent}
 * with {@link VictoryBrush}; every mote interpolates its own sub-tick motion.
 * The list is reset whenever the client level changes.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class VictoryMotes {
    /** Round glow sprite. */
    public static final int SOFT = 0;
    /** Speed-oriented streak whose tail follows the velocity. */
    public static final int STREAK = 1;
    /** Narrow tumbling petal/leaf. */
    public static final int PETAL = 2;
    /** Four-point sparkle that spins over its lifetime. */
    public static final int GLINT = 3;
    /** Slim shard with a lightened edge. */
    public static final int SHARD = 4;

    /**
     * Cap on live motes; once reached, each new spawn evicts the head of the list, which is the
     * oldest, since new motes are appended at the end.
     */
    private static final int MAX_MOTES = 1600;
    /**
     * Squared so it can be compared with squared distances without a square root; 96 blocks.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 96 * 96;
    private static final List<Mote> MOTES = new ArrayList<>();
    /**
     * Level that the current list belongs to; a mismatch with the current client level means the
     * motes are stale and must be dropped.
     */
    private static ClientLevel activeLevel;

    private VictoryMotes() {
    }

    /** Creates and registers a mote.  Oldest motes are dropped over the cap. */
    public static Mote spawn(int shape, Vec3 position, Vec3 velocity,
                             float size0, float size1, int rgb, float alpha, int life,
                             boolean glow) {
        // The lifetime is raised to at least 1 so the age/life division during rendering never
        // divides by zero.
        Mote mote = new Mote(shape, position, velocity, size0, size1,
            rgb, alpha, Math.max(1, life), glow);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a level the mote is still returned so that chained setters work, but it is never
        // registered, ticked or drawn.
        if (level == null) {
            return mote;
        }
        if (activeLevel != level) {
            MOTES.clear();
            activeLevel = level;
        }
        if (MOTES.size() >= MAX_MOTES) {
            MOTES.remove(0);
        }
        MOTES.add(mote);
        return mote;
    }

    /** A soft sprite drawn on the glow layer. */
    public static Mote light(Vec3 position, Vec3 velocity, float size0, float size1,
                             int rgb, float alpha, int life) {
        return spawn(SOFT, position, velocity, size0, size1, rgb, alpha, life, true);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A level change is detected here as well as in spawn, so motes from a previous world
        // vanish even if nothing new is spawned.
        if (level == null || level != activeLevel) {
            MOTES.clear();
            activeLevel = level;
            return;
        }
        if (Minecraft.m_91087_().m_91104_()) {
            return;
        }
        // Each mote advances one step; those whose tick reports expiry or arrival at their
        // attractor are removed in the same pass.
        MOTES.removeIf(mote -> !mote.tick());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER || MOTES.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91073_ != activeLevel) {
            return;
        }
        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        float pt = event.getPartialTick();
        VictoryBrush brush = VictoryBrush.begin(event.getPoseStack(), camera);
        for (Mote mote : MOTES) {
            Vec3 position = mote.position(pt);
            double distance = position.m_82557_(camera);
            // Squared bounds: motes beyond 96 blocks, or within 0.2 blocks of the camera (0.04
            // squared), are skipped.
            if (distance > MAX_RENDER_DISTANCE_SQR || distance < 0.04) {
                continue;
            }
            // Age plus the partial tick gives a smooth fractional age; for example, age 10 and pt
            // 0.5 with life 40 gives progress 10.5 / 40 = 0.2625.
            float age = mote.age + pt;
            float progress = Mth.m_14036_(age / mote.life, 0f, 1f);
            // The fade-in term takes progress / fadeIn, e.g. 0.06 / 0.12 = 0.5. The fade-out term
            // takes (progress - fadeOutStart) / (1 - fadeOutStart), which with the default 0.45 is
            // 0 at progress 0.45 and 1 at progress 1. The envelope clamps keep both divisors at
            // 0.01 or more.
            float fade = VictoryBrush.smooth(progress / mote.fadeIn)
                * (1f - VictoryBrush.smooth((progress - mote.fadeOutStart)
                / (1f - mote.fadeOutStart)));
            float alpha = mote.alpha * fade;
            if (mote.flicker > 0f) {
                // The flicker scales alpha by a factor between 1 - flicker and 1 as the sine
                // oscillates with age.
                alpha *= 1f - mote.flicker * (0.5f + 0.5f * Mth.m_14031_(age * 1.9f + mote.phase));
            }
            if (alpha <= 0.003f) {
                continue;
            }
            float size = Mth.m_14179_(VictoryBrush.easeOut(progress), mote.size0, mote.size1);
            int color = mote.color(progress);
            VertexConsumer layer = mote.glow ? brush.glow : brush.matter;
            switch (mote.shape) {
                case PETAL -> petal(brush, layer, mote, position, age, size, color, alpha, false);
                case SHARD -> petal(brush, layer, mote, position, age, size, color, alpha, true);
                case GLINT -> {
                    brush.glint(layer, position, size, 4, mote.phase + age * mote.spin,
                        color, alpha);
                }
                case STREAK -> {
                    Vec3 velocity = mote.velocity(pt);
                    double speed = velocity.m_82553_();
                    // A near-motionless streak gets a vertical tail of twice its size. Otherwise
                    // the tail runs back along the velocity for max(streak, 3 * size / speed)
                    // ticks. Example: size 0.1 and streak 1 at speed 0.5 gives max(1, 0.6) = 1, so
                    // the tail is 0.5 long; at speed 0.1 it gives 3 ticks, so 0.3. The tail is
                    // therefore at least three sizes long.
                    Vec3 tail = speed < 1e-4
                        ? position.m_82492_(0.0, size * 2.0, 0.0)
                        : position.m_82546_(velocity.m_82490_(Math.max(mote.streak,
                        size * 3.0 / speed)));
                    brush.line(layer, tail, position, size * 0.15, size,
                        color, 0f, color, alpha);
                }
                default -> brush.sprite(layer, position, size, color, alpha);
            }
        }
        brush.finish();
    }

    /**
     * Builds a tumbling four-point quad: the length and width directions rotate about the mote's
     * spin axis at different rates (width at 0.7 of the angle), which makes the leaf appear to
     * flip as it turns.
     */
    private static void petal(VictoryBrush brush, VertexConsumer layer, Mote mote,
                              Vec3 position, float age, float size, int color,
                              float alpha, boolean shard) {
        double spin = mote.phase + age * mote.spin;
        Vec3 axis = mote.spinAxis;
        Vec3 length = VictoryBrush.rotate(mote.leafAxis, axis, spin);
        Vec3 width = VictoryBrush.rotate(mote.leafSide, axis, spin * 0.7);
        // Keep the width direction perpendicular to the length direction
        width = width.m_82546_(length.m_82490_(width.m_82526_(length)));
        // If the width direction collapses onto the length, fall back to a direction perpendicular
        // to length and UP, then to the X axis when length itself is vertical.
        if (width.m_82556_() < 1e-6) {
            width = length.m_82537_(VictoryBrush.UP);
        }
        if (width.m_82556_() < 1e-6) {
            width = new Vec3(1.0, 0.0, 0.0);
        }
        // Shards are narrower (0.16 versus 0.46 of the size) and reach further back (1.0 versus
        // 0.8); their side corners are blended halfway to white for the lightened edge.
        width = width.m_82541_().m_82490_(size * (shard ? 0.16 : 0.46));
        Vec3 tip = position.m_82549_(length.m_82490_(size));
        Vec3 base = position.m_82546_(length.m_82490_(size * (shard ? 1.0 : 0.8)));
        int edge = shard ? VictoryBrush.blend(color, 0xffffff, 0.5f) : color;
        brush.quad(layer, base, color, alpha * 0.7f,
            position.m_82549_(width), edge, alpha * (shard ? 0.9f : 0.75f),
            tip, color, alpha,
            position.m_82546_(width), edge, alpha * (shard ? 0.5f : 0.75f));
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Also forgets the level, so the next spawn or tick starts from an empty list.
        MOTES.clear();
        activeLevel = null;
    }

    /**
     * Immutable-shape, editable-parameter particle with sub-tick interpolation.
     * World space coordinates; physics run in blocks per tick.
     */
    public static final class Mote {
        private final int shape;
        private final float size0;
        private final float size1;
        private final float alpha;
        private final int rgb;
        private final int life;
        private final boolean glow;
        private final float phase;

        /**
         * Whole ticks simulated so far; the mote expires when this reaches life.
         */
        private int age;

        private double x;
        private double y;
        private double z;
        /**
         * Position and velocity as they were before the latest tick, used as the start of sub-tick
         * interpolation.
         */
        private double px;
        private double py;
        private double pz;
        private double vx;
        private double vy;
        private double vz;
        private double pvx;
        private double pvy;
        private double pvz;

        /**
         * -1 means no colour blend; a non-negative value is blended from rgb across the lifetime.
         */
        private int endRgb = -1;
        private float fadeIn = 0.12f;
        private float fadeOutStart = 0.45f;
        private float flicker;
        private float drag = 0.96f;
        private float gravity;
        private float sway;
        private float swayRate = 0.18f;
        private float spin;
        private float streak = 1.0f;
        private Vec3 attractor;
        private float attraction;

        private Vec3 spinAxis = VictoryBrush.UP;
        private Vec3 leafAxis = new Vec3(1.0, 0.0, 0.0);
        private Vec3 leafSide = new Vec3(0.0, 0.0, 1.0);

        private Mote(int shape, Vec3 position, Vec3 velocity, float size0, float size1,
                     int rgb, float alpha, int life, boolean glow) {
            this.shape = shape;
            this.x = px = position.f_82479_;
            this.y = py = position.f_82480_;
            this.z = pz = position.f_82481_;
            this.vx = pvx = velocity.f_82479_;
            this.vy = pvy = velocity.f_82480_;
            this.vz = pvz = velocity.f_82481_;
            this.size0 = size0;
            this.size1 = size1;
            this.rgb = rgb;
            this.alpha = alpha;
            this.life = life;
            this.glow = glow;
            // Position-derived phase in [0, 6.283) so neighbouring motes differ
            this.phase = Math.floorMod((long) (position.f_82479_ * 7919.0 + position.f_82481_ * 104729.0
                + position.f_82480_ * 1301.0), 6283L) / 1000f;
            float tilt = phase * 1.7f;
            float lean = phase * 2.3f;
            spinAxis = new Vec3(Math.sin(tilt), 0.6 + 0.4 * Math.cos(lean),
                Math.cos(tilt)).m_82541_();
            leafAxis = new Vec3(Math.cos(lean), Math.sin(tilt) * 0.4, Math.sin(lean)).m_82541_();
            leafSide = leafAxis.m_82537_(spinAxis);
            // If the leaf axis is parallel to the spin axis, their cross product vanishes, so
            // straight up is used instead.
            leafSide = leafSide.m_82556_() < 1e-4
                ? new Vec3(0.0, 1.0, 0.0) : leafSide.m_82541_();
        }

        public Mote fadeTo(int rgb) {
            this.endRgb = rgb;
            return this;
        }

        public Mote envelope(float fadeIn, float fadeOutStart) {
            // The floors and clamps keep both envelope divisors in the render handler away from
            // zero.
            this.fadeIn = Math.max(0.01f, fadeIn);
            this.fadeOutStart = Mth.m_14036_(fadeOutStart, 0f, 0.98f);
            return this;
        }

        public Mote flicker(float amount) {
            this.flicker = Mth.m_14036_(amount, 0f, 1f);
            return this;
        }

        public Mote physics(float drag, float gravity) {
            this.drag = drag;
            this.gravity = gravity;
            return this;
        }

        public Mote sway(float amount, float rate) {
            this.sway = amount;
            this.swayRate = rate;
            return this;
        }

        public Mote spin(float spin) {
            this.spin = spin;
            return this;
        }

        public Mote streak(float ticks) {
            this.streak = ticks;
            return this;
        }

        public Mote attract(Vec3 point, float strength) {
            this.attractor = point;
            this.attraction = strength;
            return this;
        }

        /** @return {@code false} once the mote should despawn. */
        private boolean tick() {
            // Previous state is stored before integration so that interpolation spans exactly the
            // step taken below.
            px = x;
            py = y;
            pz = z;
            pvx = vx;
            pvy = vy;
            pvz = vz;
            if (attractor != null) {
                double dx = attractor.f_82479_ - x;
                double dy = attractor.f_82480_ - y;
                double dz = attractor.f_82481_ - z;
                double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // Reaching within 0.15 blocks of the attractor despawns the mote immediately.
                if (distance < 0.15) {
                    return false;
                }
                // Because dx, dy and dz are scaled by pull, the added acceleration has magnitude
                // attraction when the distance is 0.35 or more, and shrinks proportionally inside
                // that radius; e.g. attraction 0.02 at distance 2 adds 0.02 of speed toward the
                // point.
                double pull = attraction / Math.max(0.35, distance);
                vx += dx * pull;
                vy += dy * pull;
                vz += dz * pull;
            }
            double offsetX = 0.0;
            double offsetZ = 0.0;
            if (sway > 0f) {
                // Sway offsets move the position without entering the velocity, so drag never
                // damps them.
                offsetX = Math.sin(age * swayRate + phase) * sway;
                offsetZ = Math.cos(age * swayRate * 0.7f + phase * 1.3f) * sway;
            }
            x += vx + offsetX;
            y += vy;
            z += vz + offsetZ;
            vx *= drag;
            // Gravity is added after drag, so the vertical speed settles at gravity / (1 - drag);
            // e.g. gravity -0.01 with drag 0.96 settles at -0.25 per tick.
            vy = vy * drag + gravity;
            vz *= drag;
            // With life 1, the first tick returns false, so every mote is simulated for at least
            // one tick.
            return ++age < life;
        }

        private Vec3 position(float pt) {
            // pt 0 yields the previous position and pt 1 yields the current one.
            return new Vec3(Mth.m_14139_(pt, px, x), Mth.m_14139_(pt, py, y), Mth.m_14139_(pt, pz, z));
        }

        private Vec3 velocity(float pt) {
            return new Vec3(Mth.m_14139_(pt, pvx, vx), Mth.m_14139_(pt, pvy, vy), Mth.m_14139_(pt, pvz, vz));
        }

        private int color(float progress) {
            return endRgb < 0 ? rgb : VictoryBrush.blend(rgb, endRgb, progress);
        }

    }
}
