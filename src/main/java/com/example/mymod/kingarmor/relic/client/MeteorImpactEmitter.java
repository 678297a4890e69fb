/*
 * Turns short-lived client events into staged particle bursts. add records an event with its start
 * time, keeping the newest 64. Each tick, an event within 72 blocks of the camera fires up to
 * three stages, each 3 ticks apart, and a stage more than 2 ticks late is skipped. All events
 * share a budget of 160 particles per tick. PULL draws inward streams, and the other beats throw
 * radial dust and block debris that widen stage by stage. add's now and the level time read in
 * tick must come from the same clock.
 */
package com.example.mymod.kingarmor.relic.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Client-side three-stage particle clouds driven by impact and pull events. */
final class MeteorImpactEmitter {
    /**
     * Beats other than STEP, PULL and IMPACT share the middle particle counts and speeds.
     */
    enum Beat { STEP, TAKEOFF, SPEAR, PULL, IMPACT }

    private static final int MAX_EVENTS = 64;
    private static final int PARTICLES_PER_TICK = 160;
    private static final List<Event> EVENTS = new ArrayList<>();
    /**
     * The budget is shared by all events and is reset at the start of every tick.
     */
    private static int remaining;
    private MeteorImpactEmitter() {}

    static void clear() { EVENTS.clear(); }

    static void add(Beat beat, Vec3 at, double radius, double now, int seed) {
        EVENTS.add(new Event(beat, at, radius, now, seed));
        // Evicts the oldest event once more than 64 are held.
        if (EVENTS.size() > MAX_EVENTS) EVENTS.remove(0);
    }

    static void tick(ClientLevel level) {
        remaining = PARTICLES_PER_TICK;
        double now = level.m_46467_();
        Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        for (Event e : EVENTS) {
            // Far events are skipped without marking their stages, so a stage can still fire if
            // the camera comes near while it is due.
            if (e.at.m_82557_(camera) > 72.0 * 72.0) continue;
            for (int stage = 0; stage < 3; stage++) {
                int bit = 1 << stage;
                // emitted holds one bit per stage; stage s becomes due at start plus 3s ticks.
                if ((e.emitted & bit) != 0 || now - e.start < stage * 3) continue;
                // The stage is marked before the budget and lateness checks, so a skipped stage is
                // never retried.
                e.emitted |= bit;
                // Late stages are dropped; for example, stage 1 is due at start+3, and at start+6
                // it is 3 ticks late.
                if (remaining <= 0 || now - e.start - stage * 3 > 2.0) continue;
                emit(level, e, stage);
            }
        }
        // After 9 ticks, every stage is either past or dropped, because the last one is due at 6
        // and too late after 8.
        EVENTS.removeIf(e -> now - e.start > 9.0);
    }

    private static void emit(ClientLevel level, Event e, int stage) {
        if (e.beat == Beat.PULL) {
            if (stage == 2) return;
            // In the first two stages, stream particles from a ring inward
            // toward the pull centre with a slight upward drift.
            for (int i = 0; i < 18; i++) {
                // Each index steps 2.399963 radians from the seed, and each stage adds another
                // 0.37.
                double angle = i * 2.399963 + e.seed + stage * 0.37;
                // Ring radius cycles from 0.55 to 0.91 of the event radius every five particles.
                double radius = e.radius * (0.55 + (i % 5) * 0.09);
                Vec3 toward = new Vec3(-Math.cos(angle), 0.0, -Math.sin(angle));
                Vec3 p = e.at.m_82546_(toward.m_82490_(radius))
                        .m_82520_(0.0, 0.12 + (i % 3) * 0.08, 0.0);
                particle(level, i % 3 == 0 ? ParticleTypes.f_123762_
                        : ParticleTypes.f_175834_, p, toward.m_82490_(0.36 + (i % 4) * 0.055)
                        .m_82520_(0.0, 0.025, 0.0));
            }
            return;
        }
        boolean step = e.beat == Beat.STEP;
        boolean impact = e.beat == Beat.IMPACT;
        // STEP gets 5 particles per stage, IMPACT 24, and the rest 16.
        int count = step ? 5 : impact ? 24 : 16;
        // Samples the block just below the event point for debris.
        BlockState block = level.m_8055_(BlockPos.m_274446_(
                e.at.m_82520_(0.0, -0.15, 0.0)));
        for (int i = 0; i < count; i++) {
            double angle = i * 2.399963 + e.seed;
            Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            // Non-step rings widen from 0.28 to 0.75 to 1.35 across the stages; STEP keeps 0.18.
            double spread = step ? 0.18
                    : stage == 0 ? 0.28 : stage == 1 ? 0.75 : 1.35;
            Vec3 p = e.at.m_82549_(radial.m_82490_(spread * (0.6 + (i % 5) * 0.12)))
                    .m_82520_(0.0, 0.10, 0.0);
            if (stage == 0) {
                double speed = step ? 0.065 : impact ? 0.34 : 0.19;
                Vec3 velocity = radial.m_82490_(speed * (0.75 + (i % 4) * 0.13))
                        .m_82520_(0.0, step ? 0.075 : 0.13 + (i % 5) * 0.037, 0.0);
                particle(level, i % 3 == 0 ? ParticleTypes.f_123756_
                        : ParticleTypes.f_123744_, p, velocity);
                if (!step) particle(level, ParticleTypes.f_175834_, p, velocity
                        .m_82490_(1.45));
            } else if (stage == 1) {
                particle(level, step ? ParticleTypes.f_123762_
                        : ParticleTypes.f_123755_, p, radial.m_82490_(step ? 0.035 : 0.10)
                        .m_82520_(0.0, step ? 0.025 : 0.065, 0.0));
                // Block debris is skipped for STEP and for blocks that fail either state check.
                if (!step && !block.m_60795_() && block.m_60819_().m_76178_()) {
                    particle(level, new BlockParticleOption(ParticleTypes.f_123794_, block),
                            p, radial.m_82490_(0.16).m_82520_(0.0, 0.17 + (i % 4) * 0.025, 0.0));
                }
            } else if (!step && i % 2 == 0) {
                particle(level, ParticleTypes.f_123762_, p, radial.m_82490_(0.035)
                        .m_82520_(0.0, 0.055, 0.0));
                particle(level, ParticleTypes.f_175834_,
                        p.m_82520_(0.0, 0.60 + (i % 3) * 0.15, 0.0),
                        radial.m_82490_(0.05).m_82520_(0.0, -0.015, 0.0));
            }
        }
    }

    private static void particle(ClientLevel level, ParticleOptions type, Vec3 at, Vec3 velocity) {
        // Each particle spends one unit of budget; the counter is reset to zero so it never goes
        // negative.
        if (remaining-- <= 0) { remaining = 0; return; }
        level.m_7106_(type, at.f_82479_, at.f_82480_, at.f_82481_,
                velocity.f_82479_, velocity.f_82480_, velocity.f_82481_);
    }

    private static final class Event {
        final Beat beat;
        final Vec3 at;
        final double radius;
        final double start;
        final int seed;
        /**
         * A bitmask of the stages already handled, changed only by tick.
         */
        int emitted;

        Event(Beat beat, Vec3 at, double radius, double start, int seed) {
            this.beat = beat;
            this.at = at;
            this.radius = radius;
            this.start = start;
            this.seed = seed;
        }
    }
}
