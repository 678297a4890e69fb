/*
 * Client-side records and drawing for Bing Jie fields, kept in ACTIVE_EFFECTS and keyed by caster
 * UUID. startEffect stamps a field with the current world tick and a per-cast seed, and stopEffect
 * can shorten its duration. onClientTick drops each field 20 ticks after its duration and spawns
 * particles for style 0 fields. render passes every field within 144 blocks to the style family
 * chosen from its appearance profile. The two fog listeners tint and shorten fog from the field
 * nearest the eye of mc.f_91074_, and the map is cleared when the world is gone or on logout.
 */
package com.example.mymod.YingJie;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamilies;
import com.example.mymod.YingJie.client.fx.YingJieFrames;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BingJieEffectRenderer {

    /**
     * Used only by the style 0 particle code here; the per-field seed in each state is what render
     * passes to the style families.
     */
    public static final Random random = new Random();
    private static final float HALO_RADIUS = 10.0f;
    /**
     * Compared with squared distances, so render can reject a far field without a square root; 144
     * * 144 = 20736.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 144.0 * 144.0; // 性能优化：仅在144格内渲染
    /**
     * Iterated by the client tick, render and both fog events; entries leave only through
     * onClientTick's expiry sweep or a full clear.
     */
    private static final Map<UUID, BingJieEffectState> ACTIVE_EFFECTS = new HashMap<>();

    public static void startEffect(UUID casterId, Vec3 center, int layers, long durationTicks) {
        // Delegates with appearance profile 585 when the caller gives none.
        startEffect(casterId, center, layers, durationTicks, 585);
    }

    public static void startEffect(UUID casterId, Vec3 center, int layers, long durationTicks, int appearanceProfile) {
        // Without a world there is no tick to stamp as the start time, so the call records
        // nothing.
        if (Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        long now = Minecraft.m_91087_().f_91073_.m_46467_();
        // put replaces any earlier field from the same caster. The seed mixes the UUID's low 64
        // bits with the start tick times a fixed constant, so one player's casts at different
        // ticks get different seeds.
        ACTIVE_EFFECTS.put(casterId, new BingJieEffectState(center, layers, now, durationTicks,
                YingJieAppearanceResolver.sanitizeProfile(appearanceProfile),
                casterId.getLeastSignificantBits() ^ (now * 0x9E3779B97F4A7C15L)));
    }

    public static void stopEffect(UUID casterId) {
        BingJieEffectState state = ACTIVE_EFFECTS.get(casterId);
        if (state != null && Minecraft.m_91087_().f_91073_ != null) {
            long elapsed = Minecraft.m_91087_().f_91073_.m_46467_() - state.startTime;
            // The duration can only shrink: it becomes the smaller of the old duration and the
            // ticks elapsed, floored at 1. A field started at tick 100 with 400 ticks and stopped
            // at tick 250 gets 150, so its fog leave ramp begins at once and the sweep removes it
            // after tick 270.
            state.durationTicks = Math.max(1L, Math.min(state.durationTicks, elapsed));
        }
    }

    public static void render(YingJieBrush b, double now) {
        for (BingJieEffectState st : ACTIVE_EFFECTS.values()) {
            // Squared distance from the field center to the brush camera; its square root is the
            // last frame argument.
            double distSqr = st.center.m_82557_(b.camera());
            if (distSqr > MAX_RENDER_DISTANCE_SQR) {
                continue;
            }

            float age = (float) (now - st.startTime);
            // A start tick still ahead of now would give a negative age, so such fields are not
            // drawn until the clock passes it.
            if (age < 0) {
                continue;
            }

            // The profile picks a style number, and YingJieFamilies.of gives the family whose
            // bingJie draws a frame from the center, layers, age, duration, seed and camera
            // distance.
            int style = YingJieAppearanceResolver.spellStyle(st.appearanceProfile);
            YingJieFamilies.of(style).bingJie(b, new YingJieFrames.BingJie(st.center, st.layers, age,
                    st.durationTicks, st.seed, Math.sqrt(distSqr)));
        }
    }

    // =================================================================================================================
    //  实时粒子特效处理器
    // =================================================================================================================

    /**
     * 这个事件会在每个客户端的游戏刻结束时触发。
     * 我们将在这里处理粒子特效的生成与已结束特效的清理。
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so expiry and particles happen once per client tick.
        if (event.phase != TickEvent.Phase.END)
            return;

        Minecraft mc = Minecraft.m_91087_();
        // 如果世界不存在（例如在主菜单），则清空所有活跃特效并返回
        if (mc.f_91073_ == null) {
            ACTIVE_EFFECTS.clear();
            return;
        }

        // Fields stay 20 ticks past their duration. fogIntensity's leave ramp spans the 16 ticks
        // after the duration, so it ends before removal; with a 200-tick duration the entry goes
        // once now - start reaches 221.
        long now = mc.f_91073_.m_46467_();

        // 清理已经结束的特效
        ACTIVE_EFFECTS.values().removeIf(st -> now - st.startTime > st.durationTicks + 20.0F); // 多保留1秒用于淡出

        for (BingJieEffectState st : ACTIVE_EFFECTS.values()) {
            // Only style 0 gets this particle pass; other styles get no particles from this class.
            if (YingJieAppearanceResolver.spellStyle(st.appearanceProfile) == 0) {
                spawnHeritageParticles(mc, st, now);
            }
        }
    }

    /**
     * 客户端登出世界时，清空所有数据，防止内存泄漏。
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE_EFFECTS.clear();
    }

    /**
     * One field's record. Every field is final except durationTicks, which stopEffect may lower.
     */
    private static final class BingJieEffectState {
        private final Vec3 center;
        private final int layers;
        private final long startTime;
        private long durationTicks;
        private final int appearanceProfile;
        private final long seed;

        private BingJieEffectState(Vec3 center, int layers, long startTime, long durationTicks,
                int appearanceProfile, long seed) {
            this.center = center;
            this.layers = layers;
            this.startTime = startTime;
            // The floor of 1 keeps the elapsed / durationTicks division in spawnHeritageParticles
            // from dividing by zero.
            this.durationTicks = Math.max(1L, durationTicks);
            this.appearanceProfile = appearanceProfile;
            this.seed = seed;
        }
    }

    private static void spawnHeritageParticles(Minecraft mc, BingJieEffectState st, long now) {
        long elapsed = now - st.startTime;
        // No particles once the duration is over, including during the 20-tick retention.
        if (elapsed > st.durationTicks) {
            return;
        }
        float normProgress = Mth.m_14036_((float) elapsed / st.durationTicks, 0.0f, 1.0f);
        Vec3 center = st.center;

        // Every 30 ticks after the start (30, 60, …) a ring of 48 particles 7.5 degrees apart
        // leaves the center at horizontal speed 0.5 and upward speed 0.1, each picking one of two
        // types at random.
        if (elapsed > 0 && elapsed % 30 == 0) {
            int ringParticles = 48;
            for (int i = 0; i < ringParticles; i++) {
                double angle = (2 * Math.PI * i) / ringParticles;
                mc.f_91073_.m_7106_(random.nextBoolean() ? ParticleTypes.f_123797_ : ParticleTypes.f_123810_,
                        center.f_82479_, center.f_82480_ + 0.1, center.f_82481_,
                        Math.cos(angle) * 0.5, 0.1, Math.sin(angle) * 0.5);
            }
        }

        // Beams run only in the middle 80% of the lifetime; for 400 ticks that is elapsed 40
        // through 360.
        if (normProgress < 0.1f || normProgress > 0.9f)
            return;

        // Uses the absolute tick, not elapsed, so beams fire on every fourth world tick whatever
        // the start tick was.
        if (now % 4 == 0) {
            // Growing a zero-size box at the center by HALO_RADIUS gives a 20-block cube, so its
            // corners reach beyond 10 blocks. The filter drops mc.f_91074_, dead entities and one
            // excluded entity type.
            AABB entitySearchBox = new AABB(center, center).m_82400_(HALO_RADIUS);
            List<LivingEntity> entitiesInField = mc.f_91073_.m_6443_(LivingEntity.class, entitySearchBox,
                    entity -> entity != mc.f_91074_ && entity.m_6084_() && entity.m_6095_() != EntityType.f_20529_);

            // Every beam converges on a point 1.5 blocks above the center.
            Vec3 beamTarget = center.m_82520_(0, 1.5, 0);
            for (LivingEntity target : entitiesInField) {
                double beamWidth = 2.0;
                Vec3 beamDir = beamTarget.m_82546_(target.m_146892_()).m_82541_();
                // Horizontal perpendicular of the beam, scaled to beamWidth; its x and z parts
                // scale the end-point jitter, so the spread at the target point lies across the
                // beam.
                Vec3 beamSide = beamDir.m_82537_(new Vec3(0, 1, 0)).m_82541_().m_82490_(beamWidth);

                int beamParticleCount = 4;
                for (int i = 0; i < beamParticleCount; i++) {
                    // Start points are random within the target's width and height around its
                    // position.
                    Vec3 startPos = target.m_20182_().m_82520_(
                            (random.nextDouble() - 0.5) * target.m_20205_(),
                            random.nextDouble() * target.m_20206_(),
                            (random.nextDouble() - 0.5) * target.m_20205_());

                    Vec3 endPos = beamTarget.m_82520_(
                            (random.nextDouble() - 0.5) * beamSide.f_82479_,
                            (random.nextDouble() - 0.5) * 1.5,
                            (random.nextDouble() - 0.5) * beamSide.f_82481_);

                    // After normalizing and scaling, every particle moves at 0.35 blocks per tick
                    // toward its jittered end point, however far the target is.
                    Vec3 motion = endPos.m_82546_(startPos).m_82541_().m_82490_(0.35);

                    // Coin flip between a light-blue dust particle and another type whose vertical
                    // speed is cut to 80%.
                    if (random.nextBoolean()) {
                        mc.f_91073_.m_7106_(new DustParticleOptions(new Vector3f(0.4f, 0.9f, 1.0f), 1.0f), startPos.f_82479_,
                                startPos.f_82480_, startPos.f_82481_, motion.f_82479_, motion.f_82480_, motion.f_82481_);
                    } else {
                        mc.f_91073_.m_7106_(ParticleTypes.f_123746_, startPos.f_82479_, startPos.f_82480_, startPos.f_82481_,
                                motion.f_82479_, motion.f_82480_ * 0.8, motion.f_82481_);
                    }
                }
            }
        }
    }

    // =================================================================================================================
    // Spell field fog
    // =================================================================================================================

    /**
     * Returns the active field whose center is closest to the given eye position.
     */
    private static BingJieEffectState nearest(Vec3 eye) {
        // Linear scan. It returns null only for an empty map, and on equal distances the first
        // field iterated wins.
        BingJieEffectState best = null;
        double bestSqr = Double.MAX_VALUE;
        for (BingJieEffectState st : ACTIVE_EFFECTS.values()) {
            double d = eye.m_82557_(st.center);
            if (d < bestSqr) {
                bestSqr = d;
                best = st;
            }
        }
        return best;
    }

    /** Fog tint by spell style. Heritage = storm blue. */
    private static float[] fogTint(int style) {
        // RGB parts in the 0 to 1 range of the fog color event; style 0 and any number outside 1
        // to 5 take the default.
        return switch (style) {
            case 1 -> new float[] { 0.17f, 0.17f, 0.16f };
            case 2 -> new float[] { 0.05f, 0.10f, 0.30f };
            case 3 -> new float[] { 0.06f, 0.07f, 0.20f };
            case 4 -> new float[] { 0.38f, 0.32f, 0.20f };
            case 5 -> new float[] { 0.55f, 0.68f, 0.66f };
            default -> new float[] { 0.10f, 0.30f, 0.40f }; // heritage
        };
    }

    /** Inside-the-field intensity with smooth enter/leave ramps. */
    private static float fogIntensity(BingJieEffectState st, double distance, long now) {
        // Closeness falls linearly from 1 at the center to 0 at 12 blocks. Squaring it thins the
        // fog quickly: at 6 blocks 0.5 becomes 0.25.
        float closeness = 1f - (float) Mth.m_14008_(distance / 12.0, 0, 1);
        float age = now - st.startTime;
        // The first factor's argument age/16 runs from 0 to 1 over the first 16 ticks. The second
        // uses (age - durationTicks)/16, which does the same over the 16 ticks after the duration
        // ends, so fog rises at the start and falls away after the end.
        float life = YingJieBrush.smooth(age / 16f)
                * (1f - YingJieBrush.smooth((age - st.durationTicks) / 16f));
        return closeness * closeness * life;
    }

    @SubscribeEvent
    public static void onComputeFogColor(ViewportEvent.ComputeFogColor event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || ACTIVE_EFFECTS.isEmpty()) {
            return;
        }
        // Only the field nearest the eye counts, even if a farther one would give a stronger
        // value.
        BingJieEffectState st = nearest(mc.f_91074_.m_146892_());
        if (st == null)
            return;
        // Uses the real distance, not its square, since fogIntensity divides it by 12.
        float f = fogIntensity(st, mc.f_91074_.m_146892_().m_82554_(st.center), mc.f_91073_.m_46467_());
        if (f <= 0f)
            return;
        float[] tint = fogTint(YingJieAppearanceResolver.spellStyle(st.appearanceProfile));
        // Each channel moves from the incoming color toward the tint by f; at f = 1 the fog color
        // is exactly the tint.
        event.setRed(Mth.m_14179_(f, event.getRed(), tint[0]));
        event.setGreen(Mth.m_14179_(f, event.getGreen(), tint[1]));
        event.setBlue(Mth.m_14179_(f, event.getBlue(), tint[2]));
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || ACTIVE_EFFECTS.isEmpty()) {
            return;
        }
        // Only swallow OUTSIDE fog; never touch underwater/lava.
        if (event.getCamera().m_167685_() != FogType.NONE) {
            // Same nearest-field choice and intensity as the color event, so the fog's color and
            // distance change together.
            return;
        }
        BingJieEffectState st = nearest(mc.f_91074_.m_146892_());
        if (st == null)
            return;
        float f = fogIntensity(st, mc.f_91074_.m_146892_().m_82554_(st.center), mc.f_91073_.m_46467_());
        if (f <= 0f)
            return;

        // Both planes move by f toward near 0 and far 15, so at full strength the fog closes in 15
        // blocks from the camera.
        event.setNearPlaneDistance(Mth.m_14179_(f, event.getNearPlaneDistance(), 0f));
        event.setFarPlaneDistance(Mth.m_14179_(f, event.getFarPlaneDistance(), 15f));
        // Canceling the event makes the renderer use the near and far distances set here instead
        // of its own.
        event.setCanceled(true);
    }

}
