package com.example.mymod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * One-shot particle bursts that PlayEffectPacket and the Ochokochi shockwave ask for. Each does
 * nothing while no client level is loaded.
 */
public final class ClientEffectManager {
    private ClientEffectManager() {
    }

    /** A flash with a flat ring of light flying outward and portal motes rising. */
    public static void playTeleportImpact(Vec3 pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        RandomSource random = level.f_46441_;
        spawn(level, ParticleTypes.f_123747_, pos, Vec3.f_82478_);
        for (int i = 0; i < 24; i++) {
            // 24 points, evenly spaced 15 degrees apart.
            double angle = Math.PI * 2.0 * i / 24.0;
            spawn(level, ParticleTypes.f_123810_, pos.m_82520_(0.0, 0.1, 0.0),
                    new Vec3(Math.cos(angle) * 0.35, 0.02, Math.sin(angle) * 0.35));
        }
        for (int i = 0; i < 16; i++) {
            // Spread ±0.5 sideways and up to 1.8 high, about a player's height.
            spawn(level, ParticleTypes.f_123789_,
                    pos.m_82520_(random.m_188500_() - 0.5, random.m_188500_() * 1.8, random.m_188500_() - 0.5),
                    new Vec3(0.0, 0.05 + random.m_188500_() * 0.1, 0.0));
        }
    }

    /** Sparks along a jagged line from one point to the other. */
    public static void playChainLightning(Vec3 from, Vec3 to) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        RandomSource random = level.f_46441_;
        Vec3 span = to.m_82546_(from);
        // About four sparks a block, at least eight, so short chains still read as a bolt.
        int steps = Math.max(8, (int) (span.m_82553_() * 4.0));
        // Using <= gives steps + 1 sparks, including both ends.
        for (int i = 0; i <= steps; i++) {
            // The jitter is zero at both ends, so the bolt meets its two points.
            double jitter = i == 0 || i == steps ? 0.0 : 0.35;
            Vec3 point = from.m_82549_(span.m_82490_(i / (double) steps)).m_82520_(
                    (random.m_188500_() - 0.5) * jitter, (random.m_188500_() - 0.5) * jitter,
                    (random.m_188500_() - 0.5) * jitter);
            spawn(level, ParticleTypes.f_175830_, point, Vec3.f_82478_);
        }
        spawn(level, ParticleTypes.f_123747_, to, Vec3.f_82478_);
    }

    /** A ring of air of the given radius, square to the direction and pushed along it. */
    public static void createSonicBoom(Vec3 pos, Vec3 direction, float size) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // A near-zero direction cannot be normalised, so it falls back to +Z.
        Vec3 forward = direction.m_82553_() < 1.0E-4 ? new Vec3(0.0, 0.0, 1.0) : direction.m_82541_();
        Vec3[] axes = ringAxes(forward);
        // 12 points per block of radius, at least 12: a size of 2 gives 24 points.
        int points = Math.max(12, (int) (size * 12.0F));
        for (int i = 0; i < points; i++) {
            double angle = Math.PI * 2.0 * i / points;
            Vec3 offset = axes[0].m_82490_(Math.cos(angle) * size).m_82549_(axes[1].m_82490_(Math.sin(angle) * size));
            // Motion is 0.4 along forward plus 5% of the offset, so the ring drifts ahead and
            // widens.
            spawn(level, ParticleTypes.f_123796_, pos.m_82549_(offset), forward.m_82490_(0.4).m_82549_(offset.m_82490_(0.05)));
        }
        spawn(level, ParticleTypes.f_123766_, pos, Vec3.f_82478_);
    }

    /** A blast where the strike lands, with a ring of smoke and sparks thrown along the direction. */
    public static void createJudgmentfallImpact(Vec3 pos, Vec3 direction) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        RandomSource random = level.f_46441_;
        spawn(level, ParticleTypes.f_123813_, pos, Vec3.f_82478_);
        for (int i = 0; i < 32; i++) {
            double angle = Math.PI * 2.0 * i / 32.0;
            // 32 points on a radius of 1.5, each thrown outward at 0.25.
            spawn(level, ParticleTypes.f_123755_, pos.m_82520_(Math.cos(angle) * 1.5, 0.1, Math.sin(angle) * 1.5),
                    new Vec3(Math.cos(angle) * 0.25, 0.05, Math.sin(angle) * 0.25));
        }
        // A zero direction gives zero forward, so the sparks keep only their random drift.
        Vec3 forward = direction.m_82553_() < 1.0E-4 ? Vec3.f_82478_ : direction.m_82541_();
        for (int i = 0; i < 20; i++) {
            // Sparks start anywhere up to 3 blocks above the impact.
            spawn(level, ParticleTypes.f_175830_, pos.m_82520_(0.0, random.m_188500_() * 3.0, 0.0),
                    forward.m_82490_(0.3 + random.m_188500_() * 0.4).m_82520_(
                            (random.m_188500_() - 0.5) * 0.3, random.m_188500_() * 0.3, (random.m_188500_() - 0.5) * 0.3));
        }
    }

    /** Two unit axes square to the direction and to each other. */
    private static Vec3[] ringAxes(Vec3 forward) {
        // A helper nearly parallel to forward would make the cross product vanish, so a mostly
        // vertical forward uses X instead.
        Vec3 helper = Math.abs(forward.f_82480_) > 0.9 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 first = forward.m_82537_(helper).m_82541_();
        // Normalised again to keep unit length despite rounding.
        return new Vec3[] { first, forward.m_82537_(first).m_82541_() };
    }

    /** Forced, so bursts show whatever the particle setting. */
    private static void spawn(ClientLevel level, ParticleOptions particle, Vec3 pos, Vec3 motion) {
        level.m_6493_(particle, true, pos.f_82479_, pos.f_82480_, pos.f_82481_, motion.f_82479_, motion.f_82480_, motion.f_82481_);
    }
}
