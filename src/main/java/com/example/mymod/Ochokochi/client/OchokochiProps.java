/*
 * Keeps a capped, client-only list of animated block props (rocks and flowers) that `rock` and
 * `flower` fill through `add`, `onClientTick` ages and removes, and `onRenderLevel` draws as block
 * models. A prop's age starts at minus its delay and rises by one each unpaused client tick,
 * moving through grow, hold and fade phases. Rocks throw debris at age 1 and at the end of the
 * hold, when flowers may drop petals instead. The list belongs to `activeLevel`: a level change or
 * a logout empties it. Drawing uses camera-relative transforms and the partial tick, so motion
 * stays smooth between ticks.
 */
package com.example.mymod.Ochokochi.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.RenderTypeHelper;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side prop animation. Flowers grow up from the ground, hold, then wither
 * away. Rocks rise out of the ground and sink back in as they fade.
 * The terrain is never changed.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class OchokochiProps {

    /**
     * When the list is full, `add` drops the oldest prop before appending, so no more than 240
     * exist at once.
     */
    private static final int MAX_PROPS = 240;
    /**
     * A 64-block radius, squared so it can be compared with the squared distance from a prop's
     * base to the camera.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 64.0 * 64.0;
    private static final List<Prop> PROPS = new ArrayList<>();
    /**
     * The level the current props belong to; if the client level differs, the props are discarded
     * instead of drawn.
     */
    private static ClientLevel activeLevel;

    private OchokochiProps() {
    }

    // ---------------- spawning ----------------

    static void rock(Vec3 base, BlockState state, Vec3 outward, float tilt, float spin,
            float sx, float sy, float sz, int delay, int grow, int hold, int fade) {
        // `add` returns null when no client level is loaded, and then nothing spawns.
        Prop p = add(base, state, true);
        if (p == null) {
            return;
        }
        // A yaw from atan2(x, z) of the outward direction; rendering applies it first, so the
        // rock's tilt leans the way this vector points.
        p.outwardYaw = (float) Math.atan2(outward.f_82479_, outward.f_82481_);
        p.tilt = tilt;
        p.spin = spin;
        p.sx = sx;
        p.sy = sy;
        p.sz = sz;
        // A negative age acts as the delay: with delay 5, age runs -4, -3, … and the prop is
        // neither drawn nor emits particles until it passes 0.
        p.age = -delay;
        // Grow and fade are kept at least 1 because rendering divides by them.
        p.grow = Math.max(1, grow);
        p.hold = hold;
        p.fade = Math.max(1, fade);
    }

    static void flower(Vec3 base, BlockState state, float size, float spin,
            int delay, int grow, int hold, int fade, int dustColor) {
        Prop p = add(base, state, false);
        if (p == null) {
            return;
        }
        p.sz = p.sy = p.sx = size;
        p.spin = spin;
        // The facing is derived from spin, so flowers spawned with different spin values also face
        // different ways.
        p.outwardYaw = spin * 1.7f;
        p.age = -delay;
        p.grow = Math.max(1, grow);
        p.hold = hold;
        p.fade = Math.max(1, fade);
        // A packed 0xRRGGBB value that rendering unpacks into the model colour.
        p.tint = dustColor;
    }

    /** Flowers inside the radius that are still growing or holding start withering
    as soon as their growth is done. */
    static void witherAround(Vec3 centre, double radius) {
        for (Prop p : PROPS) {
            if (p.rock || p.base.m_82557_(centre) > radius * radius) {
                continue;
            }
            int growEnd = p.grow + p.hold;
            // Only flowers past their delay and before the end of their hold are changed. Hold is
            // cut so the fade starts now, or right at the end of growth: with grow 4 and age 7,
            // hold becomes 3 (growEnd 7); with age 2, hold becomes 0 (growEnd 4).
            if (p.age < growEnd && p.age > 0) {
                p.hold = Math.max(0, p.age - p.grow);
            }
        }
    }

    private static Prop add(Vec3 base, BlockState state, boolean rock) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return null;
        }
        // Switching levels discards props spawned in the previous one.
        if (activeLevel != level) {
            PROPS.clear();
            activeLevel = level;
        }
        if (PROPS.size() >= MAX_PROPS) {
            PROPS.remove(0);
        }
        Prop p = new Prop(base, state, rock);
        PROPS.add(p);
        return p;
    }

    // ---------------- tick ----------------

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Aging runs once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level (for example on a menu), the list is emptied and `activeLevel` is
        // resynced, so a later spawn starts fresh.
        if (level == null || level != activeLevel) {
            PROPS.clear();
            activeLevel = level;
            return;
        }
        // While the game is paused, ages stay frozen.
        if (mc.m_91104_()) {
            return;
        }

        // One pass ages every prop, fires its particles and removes finished ones. With grow 4,
        // hold 10 and fade 10, growEnd is 14, so the prop is removed on the tick its age reaches
        // 25, after a full fade.
        PROPS.removeIf(p -> {
            p.age++;
            int growEnd = p.grow + p.hold;
            // Age 1 is the first visible tick, when a rock bursts out with 3 debris particles.
            if (p.age == 1) {
                if (p.rock) {
                    debris(level, p, 3);
                }
            }
            // At the end of the hold, a rock throws 4 more debris particles and a flower may shed
            // petals.
            if (p.age == growEnd) {
                if (p.rock) {
                    debris(level, p, 4);
                } else {
                    petals(level, p);
                }
            }
            return p.age > growEnd + p.fade;
        });
    }

    // ---------------- render ----------------

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        if (PROPS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Props from a stale level are skipped here; the next tick clears them.
        if (level == null || level != activeLevel) {
            return;
        }

        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        float a = event.getPartialTick();
        BlockRenderDispatcher dispatcher = mc.m_91289_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack poses = event.getPoseStack();

        boolean drew = false;
        for (Prop p : PROPS) {
            // Adding the partial tick to the age interpolates between ticks; an age of 0 or below
            // means the prop is still delayed.
            float age = p.age + a;
            if (age <= 0f || p.base.m_82557_(cam) > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }
            float growEnd = p.grow + p.hold;
            // With grow 4, hold 10, fade 10 and age 19, t is 1 and f is (19 − 14) / 10 = 0.5.
            float t = Mth.m_14036_(age / p.grow, 0f, 1f);
            // growth and fade progress, both clamped to 0..1
            float f = Mth.m_14036_((age - growEnd) / p.fade, 0f, 1f);

            // Each prop's transforms are pushed here and popped after drawing, so they don't leak
            // into the next prop.
            poses.m_85836_();
            poses.m_85837_(p.base.f_82479_ - cam.f_82479_,
                    p.base.f_82480_ - cam.f_82480_,
                    p.base.f_82481_ - cam.f_82481_);

            float tr = 1f;
            float tg = 1f;
            float tb = 1f;

            if (p.rock) {
                // bursts up out of the ground, tilts outward, then sinks back as it fades
                float rise = backOut(t) * (1f - f * f);
                // The rock stays buried by sy × (0.2 + 0.8 × (1 − rise)): a full sy at rise 0, 0.2
                // sy at rise 1. Overshoot from `backOut` lifts it briefly higher, and at the end
                // of the fade it sinks back to a full sy.
                poses.m_85837_(0.0, -(p.sy * (0.2f + 0.8f * (1f - rise))), 0.0);
                poses.m_252781_(Axis.f_252436_.m_252961_(p.outwardYaw));
                poses.m_252781_(Axis.f_252529_.m_252961_(p.tilt * (0.55f + 0.45f * t) + f * 0.25f));
                poses.m_252781_(Axis.f_252436_.m_252961_(p.spin));
                // At t = 1 and f = 0 the scale is 1.0; at the end of the fade it drops to 0.88.
                float shrink = 0.86f + 0.14f * t - f * 0.12f;
                poses.m_85841_(p.sx * shrink, p.sy * shrink, p.sz * shrink);
                // The block model spans 0..1 from its corner, so shifting by -0.5 centres it on
                // the pivot it rotates and scales around.
                poses.m_85837_(-0.5, 0.0, -0.5);
                // Bits 8–15 of the seed give each rock a fixed brightness between 0.82 and 1.0.
                float shade = 0.82f + 0.18f * (float) ((p.seed >>> 8) & 0xFF) / 255f;
                tr = tg = tb = shade;
            } else {
                // blooms upright from the dirt, then shrivels, droops and sinks as it dies
                float open = backOut(t) * (1f - f * 0.45f);
                float droop = f * 0.95f;
                // Spin offsets the sway phase so flowers don't sway in step, and the sway dies out
                // as f reaches 1.
                float sway = Mth.m_14031_(age * 0.18f + p.spin * 5f) * 0.06f * (1f - f);
                poses.m_85837_(0.0, -(f * 0.25 * p.sy), 0.0);
                poses.m_252781_(Axis.f_252436_.m_252961_(p.outwardYaw));
                poses.m_252781_(Axis.f_252529_.m_252961_(droop + sway));
                poses.m_252781_(Axis.f_252436_.m_252961_(p.spin));
                // The scale is kept just above zero even when open × (1 − f²) reaches 0.
                float shrink = Math.max(0.001f, open * (1f - f * f));
                poses.m_85841_(p.sx * shrink, p.sy * shrink, p.sz * shrink);
                poses.m_85837_(-0.5, 0.0, -0.5);
                // darkens toward a dry brown as it withers
                tr = ((p.tint >> 16) & 0xFF) / 255f;
                tg = ((p.tint >> 8) & 0xFF) / 255f;
                tb = (p.tint & 0xFF) / 255f;
                // At f = 1, red falls to 62%, green to 44% and blue to 30% of the tint.
                tr = Mth.m_14179_(f, tr, tr * 0.62f);
                tg = Mth.m_14179_(f, tg, tg * 0.44f);
                tb = Mth.m_14179_(f, tb, tb * 0.30f);
            }

            // Light is sampled 0.3 above the base, so a base on a block's top face reads the space
            // above it.
            int light = LevelRenderer.m_109541_(level,
                    BlockPos.m_274561_(p.base.f_82479_, p.base.f_82480_ + 0.3, p.base.f_82481_));

            BakedModel model = dispatcher.m_110910_(p.state);
            // A fixed random seed keeps the chosen render layers the same every frame.
            for (RenderType layer : model.getRenderTypes(p.state, RandomSource.m_216335_(42L), ModelData.EMPTY)) {
                dispatcher.m_110937_().renderModel(poses.m_85850_(),
                        buffers.m_6299_(RenderTypeHelper.getEntityRenderType(layer, false)),
                        p.state, model, tr, tg, tb, light, OverlayTexture.f_118083_, ModelData.EMPTY, layer);
            }
            poses.m_85849_();
            drew = true;
        }

        if (drew) {
            // The three sheet batches are ended here so the queued geometry is drawn during this
            // stage, only when something was added.
            buffers.m_109912_(Sheets.m_110789_());
            buffers.m_109912_(Sheets.m_110790_());
            buffers.m_109912_(Sheets.m_110792_());
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        PROPS.clear();
        activeLevel = null;
    }

    // ---------------- particles ----------------

    private static void debris(ClientLevel level, Prop p, int count) {
        // Mixing the age into the seed makes the burst at age 1 differ from the one at growEnd,
        // while both stay repeatable for the same prop.
        RandomSource random = RandomSource.m_216335_(p.seed ^ p.age);
        BlockParticleOption crumbs = new BlockParticleOption(ParticleTypes.f_123794_, p.state);
        for (int i = 0; i < count; i++) {
            double angle = random.m_188500_() * (float) (Math.PI * 2.0);
            // The radius runs from 0.25 to 0.25 + 0.35 × sx, so larger rocks throw debris wider.
            double reach = 0.25 + random.m_188500_() * 0.35 * p.sx;
            // Each crumb moves outward along its own angle and upward at 0.12 to 0.22.
            level.m_7106_(crumbs,
                    p.base.f_82479_ + Math.cos(angle) * reach,
                    p.base.f_82480_ + 0.1 + random.m_188500_() * 0.3,
                    p.base.f_82481_ + Math.sin(angle) * reach,
                    Math.cos(angle) * 0.08, 0.12 + random.m_188500_() * 0.1, Math.sin(angle) * 0.08);
        }
    }

    private static void petals(ClientLevel level, Prop p) {
        // Petals appear only when seed bits 3 and 4 are both zero, which depends on the prop's
        // position.
        if (((p.seed >>> 3) & 3) != 0) {
            return;
        }
        level.m_7106_(ParticleTypes.f_276452_, p.base.f_82479_, p.base.f_82480_ + 0.35 * p.sy,
                p.base.f_82481_, 0.0, 0.0, 0.0);
    }

    /**
     * An overshooting ease: it gives 0 at t = 0 and 1 at t = 1, and peaks slightly above 1 near
     * the end, for example about 1.053 at t = 0.8.
     */
    private static float backOut(float t) {
        float x = Mth.m_14036_(t, 0f, 1f) - 1f;
        float c = 1.9f;
        return 1f + (c + 1f) * x * x * x + c * x * x;
    }

    private static final class Prop {
        private final Vec3 base;
        private final BlockState state;
        private final boolean rock;
        /**
         * The seed depends only on the base position, so shading, debris and petal choices repeat
         * for a prop spawned at the same spot.
         */
        private final long seed;

        private float outwardYaw;
        private float tilt;
        private float spin;
        private float sx = 1f;
        private float sy = 1f;
        private float sz = 1f;

        private int age;
        /**
         * These defaults are replaced by the spawn methods.
         */
        private int grow = 4;
        private int hold = 10;
        private int fade = 10;
        private int tint = 0xFFFFFF;

        private Prop(Vec3 base, BlockState state, boolean rock) {
            this.base = base;
            this.state = state;
            this.rock = rock;
            this.seed = Double.doubleToLongBits(base.f_82479_ * 31.7 + base.f_82481_ * 11.3 + base.f_82480_)
                    * 0x9E3779B97F4A7C15L;
        }
    }
}
