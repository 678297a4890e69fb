/*
 * Spawns and draws client-side breath effects for players within 56 blocks who hold the Ochokochi,
 * choosing one of four styles from the held stack. The end-of-tick handler keeps a per-entity
 * State whose timers decide when to spawn motes, and for the thunder style it only records start
 * ticks and seeds. The render handler later reads those start ticks and seeds to draw short-lived
 * lightning ribbons. Both handlers share the STATES map and LEVEL, which are wiped on logout, on
 * world change or when no level or player exists.
 */
package com.example.mymod.Ochokochi.client;

import com.example.mymod.MyMod;
import com.example.mymod.Ochokochi.appearance.OchokochiAppearanceResolver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ambient breath effects for nearby players holding the Ochokochi in either hand. The variant comes from the
 * held stack's appearance, and each player keeps its own timing state for footfalls, exhales, embers and mane bolts.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class OchokochiBreathRenderer {
    private static final int BARREN_DUST = 0;
    private static final int GHOST_BREATH = 1;
    private static final int WAR_SMOKE = 2;
    private static final int THUNDER_MANE = 3;
    /**
     * 56 squared, 3136, compared against squared distance so no square root is taken.
     */
    private static final double MAX_DISTANCE_SQR = 56.0 * 56.0;

    /**
     * Keyed by entity id; entries are dropped each tick for players no longer in range or no
     * longer holding the item.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /**
     * Level the STATES entries belong to; render skips drawing unless the current level matches
     * it.
     */
    private static ClientLevel LEVEL;

    private OchokochiBreathRenderer() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.f_91074_ == null) {
            STATES.clear();
            LEVEL = null;
            return;
        }
        // Entity ids are only meaningful within one level, so a new level discards all timers.
        if (level != LEVEL) {
            STATES.clear();
            LEVEL = level;
        }
        // The pause check comes after the level bookkeeping, so timers survive a pause without
        // being cleared.
        if (minecraft.m_91104_()) return;

        long now = level.m_46467_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        Set<Integer> present = new HashSet<>();
        for (AbstractClientPlayer player : level.m_6907_()) {
            int variant = variant(player);
            if (variant < 0 || player.m_20145_() || player.m_5833_() || player.m_20182_().m_82557_(camera) > MAX_DISTANCE_SQR) continue;
            present.add(player.m_19879_());
            // Timers start a few ticks after first sight, and lastWalk starts at the current walk
            // distance so no footfall fires on the first tick.
            State state = STATES.computeIfAbsent(player.m_19879_(), ignored -> new State(now, player.f_19787_));
            // Local marks the client's own player seen in first person; most variants then skip
            // effects that would sit in front of the camera.
            boolean local = player == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_();
            OchokochiClientState.Stomp stomp = OchokochiClientState.stomp(player.m_19879_());
            // Any active stomp phase speeds intervals up: an idle gap of 50 ticks becomes (long)
            // (50 / 1.7) = 29.
            float charge = stomp == null || stomp.phase(now) == 0 ? 1.0F : 1.7F;
            Frame f = frame(player, 1.0F);
            switch (variant) {
                case GHOST_BREATH -> ghostBreath(level, player, state, f, now, charge, local);
                case WAR_SMOKE -> warSmoke(player, state, f, now, charge, local);
                case THUNDER_MANE -> thunderMane(player, state, f, now, charge);
                // Any variant value other than 1, 2 or 3, including 0, falls back to barren dust.
                default -> barrenDust(level, player, state, f, now, charge, local);
            }
            // Updated only after the variant ran, so stepped compares this tick's walk distance
            // with the previous tick's.
            state.lastWalk = player.f_19787_;
        }
        STATES.keySet().retainAll(present);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut ignored) {
        STATES.clear();
        LEVEL = null;
    }

    /**
     * Footfall dust in a colour sampled from the ground, plus periodic motes drifting down from
     * the hand for other viewers.
     */
    private static void barrenDust(ClientLevel level, AbstractClientPlayer player, State state, Frame f, long now,
            float charge, boolean local) {
        if (stepped(player, state)) {
            // Alternates feet by the parity of the whole walked distance: 4.x gives +0.18 to the
            // right, 5.x gives -0.18.
            double side = (Mth.m_14143_(player.f_19787_) & 1) == 0 ? 0.18 : -0.18;
            Vec3 foot = f.base.m_82549_(f.right.m_82490_(side));
            int color = OchokochiWorld.dustColor(level, foot.f_82479_, foot.f_82480_, foot.f_82481_);
            // Two motes walking, three when the flag also used as "running" in thunderMane is set,
            // one more when charged, so four at most.
            int count = (player.m_20142_() ? 3 : 2) + (charge > 1.0F ? 1 : 0);
            for (int i = 0; i < count; i++) {
                Vec3 dir = f.forward.m_82490_(-0.02).m_82549_(f.right.m_82490_((RANDOM.m_188500_() - 0.5) * 0.04))
                        .m_82520_(0.0, 0.012, 0.0);
                OchokochiMotes.spawn(foot.m_82520_(0.0, 0.06, 0.0), dir, 0.12F, 0.40F, color,
                        0.30F * Math.min(1.30F, charge), 22, false, 0.90F, 0.0F);
            }
        }
        if (local || now < state.nextIdle) return;
        // Next idle puff in 50 to 89 ticks, about 29 to 52 when charged.
        state.nextIdle = now + (long) ((50 + RANDOM.m_188503_(40)) / charge);
        for (int i = 0; i < 3; i++)
            OchokochiMotes.spawn(
                    f.hand.m_82520_((RANDOM.m_188500_() - 0.5) * 0.12, -0.10, (RANDOM.m_188500_() - 0.5) * 0.12),
                    new Vec3((RANDOM.m_188500_() - 0.5) * 0.01, 0.0, (RANDOM.m_188500_() - 0.5) * 0.01), 0.03F, 0.02F,
                    0x5C4E3C, 0.80F, 16, false, 0.98F, -0.012F).envelope(0.05F, 0.70F);
    }

    /**
     * Periodic exhales from in front of the eyes, plus a slow ring of mist around the feet while
     * standing nearly still.
     */
    private static void ghostBreath(ClientLevel level, AbstractClientPlayer player, State state, Frame f, long now,
            float charge, boolean local) {
        if (!local && now >= state.nextExhale) {
            int beat = (player.m_20142_() ? 30 : 60);
            // A beat of 60 (30 when running) divided by charge plus 0 to 9 ticks; 60 / 1.7
            // truncates to 35.
            state.nextExhale = now + (long) (beat / charge) + RANDOM.m_188503_(10);
            Vec3 feel = player.m_20154_();
            Vec3 mouth = player.m_146892_().m_82549_(feel.m_82490_(0.32)).m_82520_(0.0, -0.12, 0.0);
            for (int i = 0; i < 4; i++) {
                // Each breath mote drifts along the look vector with a slight downward pull; later
                // motes are scaled faster (0.7, 0.85, 1.0, 1.15).
                Vec3 drift = feel.m_82490_(0.05).m_82520_((RANDOM.m_188500_() - 0.5) * 0.012, -0.008,
                        (RANDOM.m_188500_() - 0.5) * 0.012);
                OchokochiMotes.spawn(mouth, drift.m_82490_(0.7 + i * 0.15), 0.06F, 0.42F, 0xA8DCCB, 0.22F,
                        30 + RANDOM.m_188503_(10), false, 0.93F, 0.0F);
            }
            OchokochiMotes.spawn(mouth, feel.m_82490_(0.04), 0.10F, 0.50F, 0x5FE0B0, 0.07F, 30, true, 0.93F, 0.0F);
        }

        double speed = player.m_20184_().m_165924_();
        // The 0.03 threshold matches the 0.0009 squared-speed cutoff in stepped, so mist and
        // footfalls do not overlap.
        if (speed < 0.03 && now >= state.nextMist) {
            state.nextMist = now + 26L;
            for (int i = 0; i < 2; i++) {
                double angle = RANDOM.m_188500_() * (float) (Math.PI * 2.0);
                Vec3 at = f.base.m_82520_(Math.cos(angle) * 0.5, 0.08, Math.sin(angle) * 0.5);
                // (-sin, cos) is perpendicular to the radius, so each mist mote drifts around the
                // ring rather than outward.
                Vec3 drift = new Vec3(-Math.sin(angle), 0.0, Math.cos(angle)).m_82490_(0.012);
                OchokochiMotes.spawn(at, drift, 0.25F, 0.60F, 0x7FBFAA, 0.12F, 50, false, 0.97F, 0.0F);
            }
        }
    }

    /**
     * Embers and smoke rise from the hand on separate timers, and a fan of sparks marks a swing.
     */
    private static void warSmoke(AbstractClientPlayer player, State state, Frame f, long now, float charge,
            boolean local) {
        if (!local && now >= state.nextEmber) {
            // Embers every 10 to 17 ticks, or 5 to 10 when charged.
            state.nextEmber = now + (long) ((10 + RANDOM.m_188503_(8)) / charge);
            Vec3 at = f.hand.m_82520_((RANDOM.m_188500_() - 0.5) * 0.20, 0.10, (RANDOM.m_188500_() - 0.5) * 0.20);
            OchokochiMotes.spawn(at, new Vec3((RANDOM.m_188500_() - 0.5) * 0.01,
                    0.035 + RANDOM.m_188500_() * 0.015, (RANDOM.m_188500_() - 0.5) * 0.01),
                    0.035F, 0.015F, 0xFFB050, 0.90F, 25 + RANDOM.m_188503_(15), true, 0.97F, 0.0005F)
                    .fadeTo(0xB02808).flicker();
        }
        if (!local && now >= state.nextSmoke) {
            state.nextSmoke = now + (long) (30.0F / charge);
            OchokochiMotes.spawn(f.hand.m_82520_(0.0, 0.15, 0.0), new Vec3(0.0, 0.025, 0.0), 0.08F, 0.45F, 0x2E2826,
                    0.16F, 45, false, 0.97F, 0.0008F).fadeTo(0x4A4541);
        }
        // Fires once per swing, on the tick the swing counter equals 1; unlike the other effects
        // it also shows in first person, only pushed further out.
        if (player.f_20911_ && player.f_20913_ == 1) {
            double reach = local ? 1.2 : 0.9;
            for (int i = 0; i < 8; i++) {
                // Eight rays span -60 to +60 degrees around forward, spaced 120/7, about 17.1
                // degrees apart.
                double a = Math.toRadians(-60.0 + i * 120.0 / 7.0);
                Vec3 dir = f.forward.m_82490_(Math.cos(a)).m_82549_(f.right.m_82490_(Math.sin(a)));
                Vec3 at = f.base.m_82520_(0.0, 1.10, 0.0).m_82549_(dir.m_82490_(reach));
                OchokochiMotes.spawn(at, dir.m_82490_(0.08).m_82520_(0.0, 0.02, 0.0), 0.04F, 0.015F, 0xFFC060,
                        0.95F, 14 + RANDOM.m_188503_(8), true, 0.90F, -0.003F).fadeTo(0xC02A0A).flicker();
            }
        }
    }

    /**
     * Spawns only ignition sparks; the mane and ground arcs are drawn in onRenderLevel from the
     * start ticks and seeds stored here.
     */
    private static void thunderMane(AbstractClientPlayer player, State state, Frame f, long now, float charge) {
        if (now >= state.nextMane) {
            // New mane every 36 to 69 ticks divided by charge.
            state.nextMane = now + (long) ((36 + RANDOM.m_188503_(34)) / charge);
            state.maneStart = now;
            state.maneSeed = RANDOM.m_188505_();
            Vec3 ignite = f.base.m_82520_(0.0, 1.42, 0.0).m_82546_(f.forward.m_82490_(0.20));
            for (int i = 0; i < 2; i++)
                OchokochiMotes.spawn(ignite, new Vec3((RANDOM.m_188500_() - 0.5) * 0.04, 0.03,
                        (RANDOM.m_188500_() - 0.5) * 0.04), 0.030F, 0.015F, 0xDDF6FF, 0.90F, 10,
                        true, 0.90F, -0.002F).flicker();
        }
        boolean running = player.m_20142_() || charge > 1.0F;
        if (running && now >= state.nextGroundArc) {
            // Ground arcs repeat every 16 ticks plus 0 to 5 while running or charged; charged
            // gives (long) (16 / 1.7) = 9.
            state.nextGroundArc = now + (long) (16.0F / charge) + RANDOM.m_188503_(6);
            state.groundArcStart = now;
            state.groundArcSeed = RANDOM.m_188505_();
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Draws after vanilla particles so ribbons layer over them; an empty STATES means nothing
        // can be active.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || STATES.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || level != LEVEL) return;
        float partial = event.getPartialTick();
        double now = level.m_46467_() + partial;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        OchokochiBrush brush = null;
        for (AbstractClientPlayer player : level.m_6907_()) {
            State state = STATES.get(player.m_19879_());
            if (state == null || variant(player) != THUNDER_MANE || player == minecraft.f_91074_
                    && minecraft.f_91066_.m_92176_().m_90612_()) continue;
            double maneAge = now - state.maneStart;
            double arcAge = now - state.groundArcStart;
            if (maneAge > 8.0 && arcAge > 3.0) continue;
            // The brush is begun lazily, only once some player has a live bolt, and finished once
            // after the loop.
            if (brush == null) brush = OchokochiBrush.begin(event.getPoseStack(), camera);
            Frame f = frame(player, partial);
            // Seed changes every two ticks, so a bolt keeps one shape across render frames for two
            // ticks, then re-jitters.
            long frame = (long) Math.floor(now / 2.0);
            if (maneAge <= 8.0) {
                // The smooth argument runs from -1 at age 0 to 1 at age 8, where the mane is
                // culled.
                float fade = 1.0F - OchokochiBrush.smooth((float) (maneAge - 4.0) / 4.0F);
                RandomSource random = RandomSource.m_216335_(state.maneSeed + frame);
                for (int i = 0; i < 4; i++) {
                    // Four strands stacked 0.13 apart downward from 1.45, set back behind the
                    // player and alternating 0.08 left and right.
                    Vec3 root = f.base.m_82520_(0.0, 1.45 - i * 0.13, 0.0).m_82546_(f.forward.m_82490_(0.18))
                            .m_82549_(f.right.m_82490_((i & 1) == 0 ? 0.08 : -0.08));
                    Vec3 tip = root.m_82520_(0.0, 0.20 + random.m_188500_() * 0.10, 0.0)
                            .m_82546_(f.forward.m_82490_(0.18 + random.m_188500_() * 0.10))
                            .m_82549_(f.right.m_82490_((random.m_188500_() - 0.5) * 0.20));
                    bolt(brush, root, tip, 4, random, 0.06, fade * 0.90F, 0.55F);
                }
            }
            if (arcAge <= 3.0) {
                RandomSource random = RandomSource.m_216335_(state.groundArcSeed + frame);
                Vec3 ground = new Vec3(f.hand.f_82479_,
                        OchokochiWorld.groundNear(level, f.hand.f_82479_, f.base.f_82480_, f.hand.f_82481_), f.hand.f_82481_)
                        .m_82549_(f.forward.m_82490_(0.30));
                // Arc from hand to ground 0.30 ahead, alpha falling linearly from 1 at start to 0
                // at age 3.
                bolt(brush, f.hand, ground, 6, random, 0.10, 1.0F - (float) arcAge / 3.0F, 0.70F);
            }
        }
        if (brush != null) brush.finish();
    }

    /**
     * Splits the segment into segments+1 points with jittered interior points and fixed ends, then
     * draws a wide faint blue glow and a thin bright core over the same path.
     */
    private static void bolt(OchokochiBrush brush, Vec3 from, Vec3 to, int segments, RandomSource random,
            double jitter, float alpha, float scale) {
        Vec3[] points = new Vec3[segments + 1];
        for (int i = 0; i <= segments; i++) {
            Vec3 point = from.m_165921_(to, i / (double) segments);
            // Horizontal offsets reach ±jitter, vertical only ±jitter/2, so bolts zig-zag more
            // sideways than up and down.
            if (i > 0 && i < segments) point = point.m_82520_(
                    (random.m_188500_() - 0.5) * 2.0 * jitter,
                    (random.m_188500_() - 0.5) * jitter,
                    (random.m_188500_() - 0.5) * 2.0 * jitter);
            points[i] = point;
        }
        // With scale 0.55 the glow is 0.033 wide and the core 0.0088.
        brush.ribbon(brush.glow, points, points.length, 0.060F * scale, 0x6FC8FF, 0.35F * alpha);
        brush.ribbon(brush.glow, points, points.length, 0.016F * scale, 0xE8FBFF, 0.90F * alpha);
    }

    private static boolean stepped(AbstractClientPlayer player, State state) {
        // A footfall needs ground contact, horizontal speed of at least 0.03 (0.0009 squared) and
        // the floor of walk distance crossing a whole number.
        return player.m_20096_() && !(player.m_20184_().m_165925_() < 0.0009)
                && Mth.m_14143_(player.f_19787_) != Mth.m_14143_(state.lastWalk);
    }

    private static int variant(AbstractClientPlayer player) {
        // Main hand is checked before off hand; -1 means neither hand holds the item.
        ItemStack stack = player.m_21205_().m_150930_(MyMod.Ochokochi.get()) ? player.m_21205_()
                : player.m_21206_().m_150930_(MyMod.Ochokochi.get()) ? player.m_21206_() : ItemStack.f_41583_;
        return stack.m_41619_() ? -1 : OchokochiAppearanceResolver.breathVariant(stack);
    }

    private static Frame frame(AbstractClientPlayer player, float partial) {
        // Yaw is blended between the two rotation fields by partial, so onClientTick passes 1.0 to
        // get the current tick's pose.
        float yaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
        Vec3 forward = OchokochiBrush.forward(yaw);
        Vec3 right = OchokochiBrush.right(forward);
        Vec3 base = player.m_20318_(partial);
        boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
        boolean mainMatch = player.m_21205_().m_150930_(MyMod.Ochokochi.get());
        // Picks the side of the arm actually holding the item: right-handed with the item in main
        // hand gives +1, and left-handed with it in off hand also gives +1.
        Vec3 side = right.m_82490_(mainRight == mainMatch ? 1.0 : -1.0);
        Vec3 hand = base.m_82520_(0.0, 0.75, 0.0).m_82549_(side.m_82490_(0.42))
                .m_82549_(forward.m_82490_(0.12));
        return new Frame(base, forward, right, hand);
    }

    private static final class State {
        float lastWalk;
        long nextIdle;
        long nextExhale;
        long nextMist;
        long nextEmber;
        long nextSmoke;
        long nextMane;
        /**
         * Starts far in the past so render ages are huge and nothing draws before the first mane
         * or arc is triggered.
         */
        long maneStart = Long.MIN_VALUE / 2L;
        long maneSeed;
        long nextGroundArc;
        long groundArcStart = Long.MIN_VALUE / 2L;
        long groundArcSeed;

        State(long now, float walk) {
            lastWalk = walk;
            nextIdle = now + 20;
            nextExhale = now + 10;
            nextMist = now + 10;
            nextEmber = now + 5;
            nextSmoke = now + 15;
            nextMane = now + 12;
            nextGroundArc = now + 8;
        }
    }

    private record Frame(Vec3 base, Vec3 forward, Vec3 right, Vec3 hand) {}
}
