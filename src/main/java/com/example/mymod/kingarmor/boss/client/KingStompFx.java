/*
 * Client-side visuals for the boss's war stomp. Each client tick scans loaded kings for a fresh
 * impact record, plays it once as a shockwave plus debris particles, and records or deepens a
 * crater. The render hook then draws live craters and shocks, plus a charge-up or aura around any
 * king currently in the stomp move. The shock, crater and seen-impact stores are shared static
 * state owned by whichever level was last passed to ensure, and are wiped whenever that level
 * changes.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** {@code war_stomp}: the king throws his weight into the earth. Telegraph,
 *  then a real shockwave and the fissures it leaves behind. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class KingStompFx {
    private KingStompFx() {}

    /**
     * Length of the wind-up in duel-age ticks; render switches from the charge effect to the aura
     * once the age reaches CHARGE + 4.
     */
    static final int CHARGE = 30;
    /**
     * Full stomp radius. An impact whose radius falls more than 0.5 short of it (under 5.7) is
     * played as a weaker ash burst.
     */
    static final float REACH = 6.2F;
    /**
     * Squared cutoff for drawing craters and shocks, so only those within 96 blocks of the camera
     * are painted.
     */
    private static final double MAX_DISTANCE_SQR = 96.0 * 96.0;

    // One shockwave, kept for rendering until it fades out
    private record Shock(Vec3 c, float radius, double tick, float strength,
                         boolean ash, boolean sun) {}

    // One stomp crater. Re-stomping the same spot grows it rather than stacking
    // a second bowl next to the first -- the ground remembers the beating.
    private static final class Crater {
        /**
         * Crater centre; shock compares new impacts against it to decide whether to merge.
         */
        final Vec3 c;
        /**
         * Seed for grow, so a crater's cracks come out identical on every call.
         */
        final long seed;
        final float reach;
        /**
         * Each entry is one fissure polyline built by crack; it starts with 9 entries and gains 2
         * per merge, so at most 17.
         */
        final List<Vec3[]> cracks = new ArrayList<>();
        /**
         * Game time of the latest hit. Fading in crater and pruning in onClientTick both measure
         * age from it, so a merge restarts the fade.
         */
        double beat;
        /**
         * Number of merges, capped at 4 in shock; it also widens the drawn bowl by 0.22 per merge.
         */
        int stacks;
        float strength;
        boolean sun;

        Crater(Vec3 c, long seed, float reach, double tick, float strength, boolean sun) {
            this.sun = sun;
            this.c = c;
            this.seed = seed;
            this.reach = reach;
            this.beat = tick;
            this.strength = strength;
            grow(9);
        }

        void grow(int count) {
            // The seed is offset by the current crack count, so cracks added on a later merge
            // differ from the earlier ones yet stay reproducible.
            RandomSource r = RandomSource.m_216335_(seed + cracks.size() * 0x9E3779B97F4A7C15L);
            int base = cracks.size();
            for (int i = 0; i < count; i++) {
                // Indexing from base keeps the angle sequence continuing around the circle instead
                // of restarting at angle zero for each batch.
                double ang = (base + i) * 2.399963 + r.m_188500_() * 0.4;
                double len = reach * (0.32 + r.m_188500_() * 0.36);
                cracks.add(crack(c, ang, len, r));
            }
        }
    }

    private static final List<Shock> SHOCKS = new ArrayList<>();
    private static final List<Crater> CRATERS = new ArrayList<>();
    /**
     * Last impact tick played per king, so the same impact record read again on later ticks is
     * skipped; weak keys let removed entities drop out.
     */
    private static final Map<NewKingBossEntity, Long> SEEN = new WeakHashMap<>();
    private static ClientLevel level;

    /** A jagged fissure from near the centre out to {@code length}: a
     *  wandering polyline along {@code angle}. */
    static Vec3[] crack(Vec3 c, double angle, double length, RandomSource r) {
        // Six segments give seven points per fissure, which polyline turns into six strips.
        int n = 6;
        Vec3[] pts = new Vec3[n + 1];
        double dx = Math.cos(angle), dz = Math.sin(angle);
        double side = 0.0;
        for (int i = 0; i <= n; i++) {
            double f = i / (double) n;
            // Sideways drift is a random walk of steps within ±0.25, and it is scaled by f below
            // so the first point sits exactly on the ray.
            if (i > 0) side += (r.m_188500_() - 0.5) * 0.5;
            // Points start 0.35 out from the centre, so the fissure never begins under the exact
            // impact point.
            double along = 0.35 + f * length;
            pts[i] = new Vec3(c.f_82479_ + dx * along - dz * side * f,
                    c.f_82480_,
                    c.f_82481_ + dz * along + dx * side * f);
        }
        return pts;
    }

    public static void shock(ClientLevel lvl, Vec3 c, float radius, long seed,
                             float strength, boolean ash) {
        shock(lvl, c, radius, seed, strength, ash, false);
    }

    public static void shock(ClientLevel lvl, Vec3 c, float radius, long seed,
                             float strength, boolean ash, boolean sun) {
        // Must run first: a change of level clears the stores before this shock is added to them.
        ensure(lvl);
        double now = lvl.m_46467_();
        SHOCKS.add(new Shock(c, radius, now, strength, ash, sun));
        // Caps live shocks at 48 by dropping the oldest.
        if (SHOCKS.size() > 48) SHOCKS.remove(0);

        // Re-stomping near an existing crater deepens it instead of stacking.
        Crater near = null;
        for (Crater k : CRATERS) {
            // Merge rule: a crater hit less than 24 ticks ago whose squared distance is under 1.6
            // (about 1.26 blocks). If several match, the last one in the list wins.
            if (now - k.beat < 24.0 && k.c.m_82557_(c) < 1.6) near = k;
        }
        if (near != null) {
            near.beat = now;
            // Strength only ever rises on a merge, so a weak burst landing on a full stomp crater
            // does not dim its glow.
            near.strength = Math.max(near.strength, strength);
            // After four merges the beat and strength still refresh, but no more cracks are added.
            if (near.stacks < 4) {
                near.stacks++;
                near.grow(2);
            }
        } else {
            CRATERS.add(new Crater(c, seed, radius, now, strength, sun));
            // Caps craters at 40, dropping the oldest.
            if (CRATERS.size() > 40) CRATERS.remove(0);
        }
        debris(lvl, c, radius, seed, strength, ash);
    }

    private static void debris(ClientLevel lvl, Vec3 c, float radius, long seed,
                               float strength, boolean ash) {
        // XORs the seed with a fixed constant, so the debris draws a different random sequence
        // from the crater cracks built from the same seed.
        RandomSource r = RandomSource.m_216335_(seed ^ 0x5354304D50L);
        // Samples the block 0.2 below the impact point; its state supplies the texture for the
        // chip particles.
        BlockState ground = lvl.m_8055_(
                BlockPos.m_274561_(c.f_82479_, c.f_82480_ - 0.2, c.f_82481_));
        // Chips are only spawned when the sampled state passes the first check and does not use
        // the INVISIBLE render shape, so this loop may spawn nothing.
        boolean blocky = !ground.m_60795_()
                && ground.m_60799_() != RenderShape.INVISIBLE;
        // Scales with strength: a full stomp (1.0) gives 32 chips and an ash burst (0.6) gives 23.
        int count = (int) (10 + 22 * strength);
        for (int i = 0; i < count; i++) {
            double ang = r.m_188500_() * 6.2831854820251465;
            // Chips land between 0.6 and 0.6 + 0.55 × radius from the centre and fly outward along
            // that same angle.
            double rr = 0.6 + r.m_188500_() * radius * 0.55;
            double up = 0.12 + r.m_188500_() * 0.22;
            double x = c.f_82479_ + Math.cos(ang) * rr;
            double z = c.f_82481_ + Math.sin(ang) * rr;
            if (blocky) {
                lvl.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                        x, c.f_82480_ + 0.15, z,
                        Math.cos(ang) * up, 0.18 + r.m_188500_() * 0.30, Math.sin(ang) * up);
            }
        }
        // Puffs out at the rim, plus a few at the centre unless this is an ash shock
        for (int i = 0; i < (ash ? 1 : 3); i++) {
            double ang = r.m_188500_() * 6.2831854820251465;
            // Rim puffs sit between 55% and 95% of the radius.
            double rr = radius * (0.55 + r.m_188500_() * 0.40);
            lvl.m_7106_(ParticleTypes.f_123755_, c.f_82479_ + Math.cos(ang) * rr, c.f_82480_ + 0.30,
                    c.f_82481_ + Math.sin(ang) * rr, Math.cos(ang) * 0.03, 0.02, Math.sin(ang) * 0.03);
        }
        if (!ash) {
            for (int i = 0; i < 3; i++) {
                lvl.m_7106_(ParticleTypes.f_123756_,
                        c.f_82479_ + (r.m_188500_() - 0.5), c.f_82480_ + 0.20, c.f_82481_ + (r.m_188500_() - 0.5),
                        0.0, 0.0, 0.0);
            }
        }
    }

    private static void ensure(ClientLevel lvl) {
        // Compares by reference. Any new ClientLevel instance drops every shock, crater and seen
        // tick belonging to the previous one.
        if (lvl != level) { level = lvl; SHOCKS.clear(); CRATERS.clear(); SEEN.clear(); }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, on the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel lvl = Minecraft.m_91087_().f_91073_;
        if (lvl == null) {
            // With no level loaded, the shock and crater lists are emptied and level is reset, so
            // render finds nothing to draw.
            level = null;
            SHOCKS.clear();
            CRATERS.clear();
            return;
        }
        ensure(lvl);
        long now = lvl.m_46467_();
        for (Entity e : lvl.m_104735_()) {
            if (!(e instanceof NewKingBossEntity king) || !king.m_6084_()) continue;
            CompoundTag imp = king.duelImpact();
            // Skips kings whose impact tag is empty or belongs to another move; the Move field
            // holds a RoyalDuelMove ordinal.
            if (imp.m_128456_() || imp.m_128451_("Move") != RoyalDuelMove.WAR_STOMP.ordinal()) continue;
            long tick = imp.m_128454_("Tick");
            Long seenTick = SEEN.get(king);
            if (seenTick != null && seenTick == tick) continue;  // already played this one
            // The tick is recorded before the staleness test, so an impact first seen more than 6
            // ticks late is discarded and never replayed.
            SEEN.put(king, tick);
            if (now - tick > 6) continue;                        // too stale to shock

            float shockRadius = (float) imp.m_128459_("Radius");
            // A short-radius impact is played as an ash burst at 0.6 strength; one near full reach
            // plays at 1.0.
            boolean bursts = shockRadius < REACH - 0.5F;
            // The seed mixes entity id and impact tick, so every client builds the same cracks and
            // debris for a given stomp.
            shock(lvl, new Vec3(imp.m_128459_("X"), imp.m_128459_("Y"), imp.m_128459_("Z")),
                    shockRadius, king.m_19879_() * 31L + tick,
                    bursts ? 0.6f : 1.0f, bursts, false);
        }
        // Shocks are dropped 30 ticks after impact, and craters 110 ticks after their last beat.
        SHOCKS.removeIf(s -> now - s.tick > 30);
        CRATERS.removeIf(k -> now - k.beat > 110);
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        // Draws nothing unless the stores belong to the level on screen, which guards against
        // stale data between a level swap and the next tick.
        if (mc.f_91073_ == null || mc.f_91073_ != level) return;
        float pt = event.getPartialTick();
        // Adding the partial tick keeps ages fractional, so rings and fades move smoothly between
        // ticks.
        double now = mc.f_91073_.m_46467_() + pt;

        List<NewKingBossEntity> stomping = new ArrayList<>();
        for (Entity e : mc.f_91073_.m_104735_()) {
            if (e instanceof NewKingBossEntity king && king.m_6084_()
                    && king.duelMove() == RoyalDuelMove.WAR_STOMP) {
                stomping.add(king);
            }
        }
        // Skips opening the painter on frames with nothing to draw.
        if (stomping.isEmpty() && SHOCKS.isEmpty() && CRATERS.isEmpty()) return;

        Vec3 camera = mc.f_91063_.m_109153_().m_90583_();
        KingFxPainter p = KingFxPainter.begin(event.getPoseStack(), camera);
        // finish sits in a finally block, so the painter is closed even if a draw call throws.
        try {
            for (Crater k : CRATERS) {
                if (k.c.m_82557_(camera) < MAX_DISTANCE_SQR) crater(p, k, now);
            }
            for (Shock s : SHOCKS) {
                if (s.c.m_82557_(camera) < MAX_DISTANCE_SQR) shock(p, s, (float) (now - s.tick));
            }
            for (NewKingBossEntity king : stomping) {
                float move = king.duelAge(pt);
                Vec3 feet = king.m_20318_(pt);
                float yaw = Mth.m_14189_(pt, king.f_20884_, king.f_20883_);
                // Below CHARGE + 4 (34) the wind-up is shown; after that only the aura.
                if (move < CHARGE + 4f) charge(p, king, feet, yaw, move);
                else aura(p, feet, move);
            }
        } finally {
            p.finish();
        }
    }

    /** Before the drop: the ground under him splits open, rings catch light,
     *  a gold bow-wave runs out ahead of him. */
    private static void charge(KingFxPainter p, NewKingBossEntity king, Vec3 feet,
                               float yaw, float t) {
        // Ramps from 0 at t = -4 to full at t = CHARGE - 2.
        float grow = KingFxPainter.smooth((t + 4f) / (CHARGE + 2f));
        // leave drops from 1 to 0 over the four ticks after CHARGE, which is why render hands over
        // to aura at CHARGE + 4.
        float leave = 1f - KingFxPainter.smooth((t - CHARGE) / 4f);
        // Two bell-shaped pulses, peaking at t = 12 and t = 22 (CHARGE - 8), that brighten the
        // bowl, cracks and ring.
        float swell = (float) (Math.exp(-(t - 12f) * (t - 12f) / 3.0)
                + Math.exp(-(t - CHARGE + 8f) * (t - CHARGE + 8f) / 3.0));
        float a = grow * leave;
        // Skips the whole effect once it has fully faded.
        if (a <= 0.003f) return;
        Vec3 c = new Vec3(feet.f_82479_, feet.f_82480_ + 0.03, feet.f_82481_);

        // The bowl he stands in: a scorched well closing around him
        p.disc(p.glow, c, 2.2 + 1.2 * grow, KingFxPainter.BLOOD_EMBER,
                (0.28f + 0.30f * swell) * a, 0, 32);
        p.disc(p.soot, c, 3.2, KingFxPainter.SCORCH, 0.45f * a, 0, 32);

        // Fissures opening around him as the charge builds
        RandomSource r = RandomSource.m_216335_(
                king.m_19879_() * 7919L + king.duelStartTick());
        for (int i = 0; i < 13; i++) {
            double ang = i * 2.399963 + r.m_188500_() * 0.3;
            // Lengths span 55–95% of REACH and are scaled by grow; the 0.2 floor keeps early
            // cracks from having zero length.
            double len = REACH * (0.55 + r.m_188500_() * 0.40) * grow;
            Vec3[] pts = crack(c, ang, Math.max(0.2, len), r);
            float[] hot = KingFxPainter.heat(0.55f + 0.40f * swell);
            polyline(p, pts, 0.20, 0.05, KingFxPainter.SCORCH, 0.55f * a, p.soot);
            polyline(p, pts, 0.11, 0.025, hot, (0.55f + 0.45f * swell) * a, p.glow);
        }

        // Dashed rim ring at full reach, slowly turning
        Vec3 ring = c.m_82520_(0, 0.01, 0);
        int seg = 30;
        double rot = t * 0.012;
        for (int i = 0; i < seg; i++) {
            // 30 dashes, each covering 60% of its slice of the circle, with the ring turning 0.012
            // radians per tick.
            double a0 = rot + i * 6.2831855F / seg;
            p.arc(p.glow, ring, REACH, 0.20, a0, a0 + 6.2831855F / seg * 0.6,
                    KingFxPainter.EMBER, (0.25f + 0.45f * grow + 0.30f * swell) * leave, 3);
        }
        p.fan(p.glow, ring, REACH, 0, 6.2831855F, KingFxPainter.BLOOD_EMBER,
                0.020f * a, 0.14f * a, 48);

        // The bow-wave: a scorched lane ahead of him with gold chevrons flowing along it
        double rad = Math.toRadians(yaw);
        // Forward unit vector from body yaw; side is that vector turned a quarter turn on the
        // ground plane.
        Vec3 fwd = new Vec3(-Math.sin(rad), 0, Math.cos(rad));
        Vec3 side = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        Vec3 b0 = c.m_82549_(fwd.m_82490_(1.8));
        Vec3 b1 = c.m_82549_(fwd.m_82490_(15.0));
        // The lane starts appearing at t = 4 and is fully built 14 ticks later.
        float build = KingFxPainter.smooth((t - 4f) / 14f) * leave;
        p.strip(p.soot, b0, b1, 2.0, 2.0, KingFxPainter.SCORCH, 0.30f * build, 0);
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            Vec3 off = side.m_82490_(sgn * 0.98);
            p.strip(p.glow, b0.m_82549_(off), b1.m_82549_(off), 0.12, 0.05, KingFxPainter.EMBER,
                    0.70f * build, 0);
        }
        // Chevrons are 1.6 apart and move 0.32 per tick; the modulo wraps the offset so the
        // pattern loops along the lane.
        double flow = (t * 0.32) % 1.6;
        for (double f = 1.8 + flow; f < 15.0; f += 1.6) {
            // Chevron strength falls linearly from 1 at the lane start (1.8) to 0 at its end (15),
            // since 13.2 is the lane length.
            float near = (float) (1.0 - (f - 1.8) / 13.2);
            near *= build;
            Vec3 tip = c.m_82549_(fwd.m_82490_(f + 0.55));
            for (int sgn = -1; sgn <= 1; sgn += 2) {
                Vec3 at = c.m_82549_(fwd.m_82490_(f)).m_82549_(side.m_82490_(sgn * 0.75));
                p.strip(p.glow, at, tip, 0.16, 0.10, KingFxPainter.ROYAL_GOLD,
                        0.75f * near, 0.90f * near);
            }
        }

        // Embers drifting up around him
        for (int i = 0; i < 14; i++) {
            // Each ember cycles life from 0 to 1 about every 22 ticks, with a different phase per
            // ember.
            float life = (t * 0.045f + i * 0.618034f) % 1.0f;
            double ang = i * 2.399963;
            double dist = 1.35 * (1.0 - life * 0.55);
            Vec3 at = feet.m_82520_(Math.cos(ang) * dist, 0.15 + life * 2.8,
                    Math.sin(ang) * dist);
            // A sine over one half-turn keeps each ember's alpha at zero at both ends of its life.
            float fade = Mth.m_14031_(life * 3.1415927F) * a;
            p.streak(p.glow, at, at.m_82520_(0, 0.38, 0), 0.05, KingFxPainter.EMBER,
                    0.65f * fade, 0);
        }
    }

    /** After the landing: a flickering ember glow at his feet. */
    private static void aura(KingFxPainter p, Vec3 feet, float t) {
        // The glow holds until duel age 206, then fades out.
        float fade = 1f - KingFxPainter.smooth((t - 206f) / 8f);
        if (fade <= 0f) return;
        // Flicker stays between 0.6 and 1.0, varying at two mismatched rates.
        float flicker = 0.8f + 0.2f * Mth.m_14031_(t * 1.7f) * Mth.m_14031_(t * 0.63f);
        p.disc(p.glow, feet.m_82520_(0, 0.04, 0), 1.6, KingFxPainter.EMBER,
                0.35f * flicker * fade, 0, 24);
    }

    /** One impact: the flash, the expanding ring, the dust wall rising and
     *  fading, then the strike ring pinned at the full radius. */
    private static void shock(KingFxPainter p, Shock s, float age) {
        // Skips shocks whose recorded tick is ahead of the render time.
        if (age < 0) return;
        float R = s.radius, F = s.strength;
        Vec3 c = s.c.m_82520_(0, 0.035, 0);
        // Eased expansion: snap out of the centre, then coast against the rim
        double span = R - 0.6;
        // The ring eases from 0.6 out to R over the first 6 ticks, then creeps outward by up to
        // 0.6 more.
        double r = age < 6f ? 0.6 + span * KingFxPainter.easeOut(age / 6f)
                : R + 0.6 * KingFxPainter.smooth((age - 6f) / 18f);
        // Heat of the leading edge, fading over the first nine ticks.
        float front = 1f - KingFxPainter.smooth(age / 9f);
        float[] dust = s.ash ? KingFxPainter.ASH : KingFxPainter.DUST;

        // White-gold flash at the centre and the hot expanding ring
        p.disc(p.glow, c, 2.6, KingFxPainter.WHITE_GOLD,
                0.7f * F * (1f - KingFxPainter.smooth(age / 4f)), 0, 28);
        p.ring(p.glow, c, r, 0.2 + 0.6 * front, KingFxPainter.heat(1f - age / 8f, s.sun),
                0.95f * F * front, 64);

        // Dust wall: rises with the ring, then fades out
        double wallH = (0.45 + 1.35 * F) * KingFxPainter.easeOut(age / 5f)
                + 0.25 * KingFxPainter.smooth((age - 5f) / 20f);
        // The dust wall starts fading 3 ticks after impact.
        float wallA = 1f - KingFxPainter.smooth((age - 3f) / 22f);
        p.wall(p.soot, c, r, wallH, dust, 0.50f * wallA * (0.6f + 0.4f * F), 0, 64);
        p.wall(p.soot, c, r * 0.88, wallH * 0.65, dust, 0.30f * wallA, 0, 48);

        // Hot leading edge, gone as the shock cools
        p.wall(p.glow, c, r, wallH * 0.45, KingFxPainter.heat(0.8f - age / 12f, s.sun),
                0.7f * F * front, 0, 64);

        // Strike ring marking the full radius
        float weld = KingFxPainter.smooth((age - 3f) / 2f)
                * (1f - KingFxPainter.smooth((age - 8f) / 10f));
        p.ring(p.glow, c, R, 0.14, s.sun ? KingFxPainter.SUN_GOLD : KingFxPainter.EMBER,
                0.6f * F * weld, 64);

        // Spokes the shock scatters along
        if (age < 7f) {
            float spokeA = (1f - age / 7f);
            for (int i = 0; i < 18; i++) {
                // The impact tick modulo 7 rotates the spokes, so back-to-back shocks do not line
                // up.
                double ang = i * 6.2831855F / 18.0F + (s.tick % 7) * 0.13;
                Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
                Vec3 s0 = c.m_82549_(dir.m_82490_(0.5));
                // Spokes stop at 92% of the current ring radius, so they stay inside it.
                Vec3 s1 = c.m_82549_(dir.m_82490_(r * 0.92));
                p.strip(p.glow, s0, s1, 0.16, 0, KingFxPainter.WHITE_GOLD, 0.5f * F * spokeA, 0);
            }
        }
    }

    /** A lingering crater: scorch with a cooling glow at the core, fissures
     *  cooling from hot down to black before the whole mark fades. */
    private static void crater(KingFxPainter p, Crater k, double now) {
        float age = (float) (now - k.beat);
        // The whole mark holds full strength for 60 ticks after the last beat, then fades.
        float cool = 1f - KingFxPainter.smooth((age - 60f) / 45f);
        if (cool <= 0f) return;
        // Linear cooling: heat is 1 at the beat and 0 by age 48. At age 24, heat is 0.5 and the
        // core alpha is 0.85 × 0.25 × strength.
        float heat = Mth.m_14036_(1f - age / 48f, 0f, 1f);
        Vec3 c = k.c.m_82520_(0, 0.025, 0);
        // With four merges the bowl grows from 1.25 to 2.13, and the scorch disc around it to 1.5
        // times that.
        double R = 1.25 + 0.22 * k.stacks;

        p.disc(p.soot, c, R * 1.5, KingFxPainter.SCORCH, 0.62f * cool, 0, 28);
        p.disc(p.glow, c.m_82520_(0, 0.004, 0), R, KingFxPainter.heat(heat, k.sun),
                0.85f * heat * heat * k.strength, 0, 24);

        float[] hot = KingFxPainter.heat(0.10f + 0.90f * heat, k.sun);
        // The 0.7 power keeps the fissures glowing longer than the core, whose alpha falls with
        // heat squared.
        float bleed = (float) Math.pow(heat, 0.7) * k.strength;
        for (Vec3[] pts : k.cracks) {
            polyline(p, pts, 0.20, 0.04, KingFxPainter.SCORCH, 0.55f * cool, p.soot);
            polyline(p, pts, 0.10, 0.020, hot, 0.95f * bleed, p.glow);
        }
    }

    /** A chain of strips along the points, width going from {@code w0} to
     *  {@code w1} and alpha fading to half at the far end -- the fissure shape
     *  {@link #crack} generates. */
    private static void polyline(KingFxPainter p, Vec3[] pts, double w0, double w1,
                                 float[] col, float a, VertexConsumer buf) {
        // Skips the polyline when it is nearly invisible.
        if (a <= 0.003f) return;
        int n = pts.length - 1;
        for (int i = 0; i < n; i++) {
            float t0 = i / (float) n, t1 = (i + 1) / (float) n;
            // Each point is lifted 0.006 so the strips sit just above the surface they follow;
            // width is interpolated from w0 to w1 along the line.
            p.strip(buf, pts[i].m_82520_(0, 0.006, 0), pts[i + 1].m_82520_(0, 0.006, 0),
                    Mth.m_14139_(t0, w0, w1), Mth.m_14139_(t1, w0, w1), col,
                    a * (1f - 0.5f * t0), a * (1f - 0.5f * t1));
        }
    }
}
