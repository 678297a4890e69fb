package com.example.mymod.gentleman.entity;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * COURT: a leap onto the dais, then a series of sword sweeps around it. When crowded the sweep count is
 * decided while sweeping; otherwise it is rolled at the start. After the last sweep the field is razed
 * and he leaps toward a random opponent.
 */
final class KnightCourt implements KnightSkill {

    /**
     * Upper bound on sweeps when the count is decided live, so a crowded court still ends.
     */
    private static final int CONDITIONAL_CAP = 40;

    private final GentlemanKnightEntity knight;
    private final long start;
    private final double theta0;
    private final Vec3 from;
    private final Vec3 dais;
    /** Per-sweep sets of entities already struck. */
    private final Map<Integer, Set<UUID>> hit = new HashMap<>();
    /** Number of sweeps; 0 while undecided. */
    private int count;
    /** True once the field has been razed this cast. */
    private boolean razed;
    private Vec3 leapFrom, leapTo;
    private boolean done;

    KnightCourt(GentlemanKnightEntity knight, ServerLevel level, Vec3 dais, boolean crowded, double firstRay) {
        this.knight = knight;
        this.start = level.m_46467_();
        // NaN means no ray was given; a random starting angle in [0, 360) is rolled instead.
        this.theta0 = Double.isNaN(firstRay) ? knight.m_217043_().m_188500_() * 360D : firstRay;
        this.from = knight.m_20182_();
        this.dais = dais;
        // Crowded: decided later. Chosen: 6 sweeps. Otherwise 3–6.
        this.count = crowded ? 0 : (knight.chosen() ? CourtSweep.MAX_SWEEPS : CourtSweep.MIN_SWEEPS + knight.m_217043_().m_188503_(4));
        knight.setAnchor(null);
        knight.m_21573_().m_26573_();
        // Pushes the sweep plan, with count possibly 0, to the entity so its state matches the
        // cast.
        knight.setCourt(start, (float) theta0, count);
        face(dais.m_82546_(from));
        level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_11676_, SoundSource.HOSTILE, 2.0F, 0.6F);
    }

    @Override
    public boolean done() {
        return done;
    }

    @Override
    public float incoming(DamageSource source, float amount, long now) {
        // The chosen knight takes half damage during the court.
        return knight.chosen() ? 0.5F : 1F;
    }

    @Override
    public void abort() {
        knight.clearCourt();
        knight.setAnchor(null);
        done = true;
    }

    /** True from landing on the dais until the last sweep ends. */
    boolean sweeping(long now) {
        long t = now - start;
        // With count 0 the end is unknown, so sweeping stays true until a count is fixed.
        return t >= CourtSweep.LEAP_TICKS && (count == 0 || t < CourtSweep.sweepsEnd(count));
    }

    @Override
    public void tick(ServerLevel level) {
        long now = level.m_46467_();
        int t = (int) (now - start);
        // Leap onto the dais.
        if (t < CourtSweep.LEAP_TICKS) {
            // The leap takes 24 ticks and peaks 9 blocks above the straight line.
            leap(from, dais, t, CourtSweep.LEAP_TICKS, 9.0);
            // leap() reaches f = 1 at tick 23, so landing happens on the final leap tick.
            if (t == CourtSweep.LEAP_TICKS - 1) land(level, dais, true);
            return;
        }
        if (t == CourtSweep.LEAP_TICKS) {
            knight.setAnchor(dais);
        }

        // Too many guardians before a later sweep cancels the remaining sweeps.
        if (count > 0) overcrowded(level, t);
        if (done) return;

        int k = CourtSweep.sweepAt(t, count);
        // Deciding may set count, but k was computed with the old value; the new count applies
        // next tick.
        if (count == 0) decideCount(level, t);

        // Windup sounds ahead of each sweep.
        int w = CourtSweep.windupAt(t, count);
        // The windup cue plays 16 ticks before each sweep starts.
        if (w >= 0 && t == CourtSweep.sweepStart(w) - CourtSweep.TELEGRAPH) {
            level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_,
                    GentlemanSounds.COURT_WINDUP.get(), SoundSource.HOSTILE, 3.0F, 1.0F);
            level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_,
                    SoundEvents.f_11676_, SoundSource.HOSTILE, 1.6F, 0.6F);
        }
        if (k >= 0) {
            int into = t - CourtSweep.sweepStart(k);
            if (into == 0) {
                level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_,
                        SoundEvents.f_12317_, SoundSource.HOSTILE, 3.0F, 0.5F);
                level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_,
                        GentlemanSounds.COURT_SWING.get(), SoundSource.HOSTILE, 3.5F, 1.0F);
            }
            sweep(level, k, into);
            return;
        }
        // Until a count is fixed nothing after the sweeps may begin.
        if (count == 0) return;

        // Raze the field once the last sweep has ended.
        int end = CourtSweep.sweepsEnd(count);
        // The razed flag keeps this one-shot even though t stays past the end on later ticks.
        if (!razed && t >= end) {
            razed = true;
            GentlemanManager.razeField(attempt());
            level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_,
                    SoundEvents.f_11913_, SoundSource.HOSTILE, 2.0F, 0.6F);
            level.m_6263_(null, dais.f_82479_, dais.f_82480_, dais.f_82481_,
                    SoundEvents.f_11700_, SoundSource.HOSTILE, 2.0F, 0.8F);
        }

        // After a pause, leave the dais and leap toward a random opponent.
        int leapAt = end + CourtSweep.RECOVER;
        if (t == leapAt) {
            knight.setAnchor(null);
            leapFrom = knight.m_20182_();
            LivingEntity target = pick(level);
            // With no opponent to leap at, the cast ends on the dais.
            if (target == null) { done = true; return; }
            Vec3 to = new Vec3(target.m_20185_() - dais.f_82479_, 0, target.m_20189_() - dais.f_82481_);
            double distance = to.m_82553_();
            // Lands 2.6 blocks short of the target along the line from the dais; targets nearer
            // than 3 blocks get the dais itself. Example: 10 blocks away gives a 7.4-block leap.
            leapTo = distance < 3.0 ? dais : dais.m_82549_(to.m_82490_((distance - 2.6) / distance));
            leapTo = new Vec3(leapTo.f_82479_, target.m_20186_(), leapTo.f_82481_);
            face(to);
        }
        // leapFrom is set only on leapAt, so an aborted pick never animates.
        if (leapFrom != null && t > leapAt && t <= leapAt + CourtSweep.RETURN_LEAP) {
            leap(leapFrom, leapTo, t - leapAt, CourtSweep.RETURN_LEAP, 5.0);
            if (t == leapAt + CourtSweep.RETURN_LEAP) {
                land(level, leapTo, false);
                done = true;
            }
        }
        // Safety end in case no landing path set done.
        if (t > CourtSweep.totalTicks(count) + 5) done = true;
    }

    /** Before each sweep but the last, more than 12 guardians cancels the rest of the cast. */
    private void overcrowded(ServerLevel level, int t) {
        int w = CourtSweep.windupAt(t, count);
        // Only windups of sweeps before the last are checked, once each, on their cue tick.
        if (w < 0 || w >= count - 1 || t != CourtSweep.sweepStart(w) - CourtSweep.TELEGRAPH) return;
        if (GentlemanManager.effectiveGuardians(attempt()) > CourtSweep.CROWD_LIMIT) {
            // Ending the cast here stops further sweeps; the tick returns once done is set.
            abort();
        }
    }

    /** At each sweep start, fixes the count once guardians are at most 12 or the cap is reached. */
    private void decideCount(ServerLevel level, int t) {
        int k = CourtSweep.sweepAt(t, 0);
        if (k < 0 || t != CourtSweep.sweepStart(k)) return;
        // Still crowded: wait for the next sweep unless the cap would be reached.
        if (GentlemanManager.effectiveGuardians(attempt()) > CourtSweep.CROWD_LIMIT && k + 2 < CONDITIONAL_CAP) return;
        // Count is the current sweep plus one more, so at least one sweep follows the decision.
        count = k + 2;
        knight.setCourt(start, (float) theta0, count);
    }

    private void sweep(ServerLevel level, int k, int into) {
        Set<UUID> struck = hit.computeIfAbsent(k, x -> new HashSet<>());
        double floor = dais.f_82480_ - 1;
        // Covers 51 blocks around the dais horizontally and 64 vertically.
        AABB field = new AABB(dais, dais).m_82377_(51, 64, 51);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, field, this::opponent)) {
            double dx = victim.m_20185_() - dais.f_82479_;
            double dz = victim.m_20189_() - dais.f_82481_;
            double bearing = Math.toDegrees(Math.atan2(dz, dx));
            // Only victims whose bearing the blade crossed between the previous and current tick
            // are hit.
            if (!CourtSweep.passes(theta0, k, into - 1, into, bearing)) continue;
            if (CourtSweep.safe(victim.m_20186_() - floor)) continue;
            if (!struck.add(victim.m_20148_())) continue;
            // 80% of max health.
            float damage = (float) (victim.m_21233_() * CourtSweep.DAMAGE_FRACTION * knight.damageBonus());
            // Blocking is read before damage, since the hit may change it.
            boolean blocking = victim instanceof Player p && p.m_21254_();
            victim.f_19802_ = 0;
            boolean landed = victim.m_6469_(knight.m_269291_().m_269333_(knight), damage);
            // A blocked hit disables the shield.
            if (blocking && !landed && victim instanceof Player p) {
                p.m_36384_(true);
            }
            level.m_8767_(ParticleTypes.f_123766_, victim.m_20185_(), victim.m_20186_() + 1.0, victim.m_20189_(),
                    1, 0, 0, 0, 0);
        }
    }

    private boolean opponent(LivingEntity e) {
        return e != knight && e.m_6084_() && !e.m_5833_()
                && !(e instanceof Player p && p.m_7500_()) // creative players are ignored
                && DungeonAffiliations.relation(knight, e) == DungeonFaction.Relation.HOSTILE;
    }

    /** A random opponent to leap at: players within 70 blocks, else any opponent within 40 blocks, else none. */
    private LivingEntity pick(ServerLevel level) {
        List<LivingEntity> players = new ArrayList<>();
        // 7 * 7 * 100 is 4900, the square of 70 blocks, compared against squared distance.
        for (ServerPlayer p : level.m_6907_()) if (opponent(p) && p.m_20280_(knight) < 7 * 7 * 100) players.add(p);
        if (players.isEmpty()) {
            for (LivingEntity e : level.m_6443_(LivingEntity.class, knight.m_20191_().m_82400_(40), this::opponent)) {
                players.add(e);
            }
        }
        return players.isEmpty() ? null : players.get(knight.m_217043_().m_188503_(players.size()));
    }

    /** Server-stepped parabola: the knight owns his body outright here. */
    private void leap(Vec3 a, Vec3 b, int tick, int length, double height) {
        // Uses tick + 1 so the final tick reaches exactly the endpoint; clamped at 1.
        double f = Math.min(1, (tick + 1) / (double) length);
        // Adds a parabola whose peak at f = 0.5 is exactly height: 4 × h × 0.25.
        double y = a.f_82480_ + (b.f_82480_ - a.f_82480_) * f + 4 * height * f * (1 - f);
        knight.m_6034_(a.f_82479_ + (b.f_82479_ - a.f_82479_) * f, y, a.f_82481_ + (b.f_82481_ - a.f_82481_) * f);
        // Zero velocity and fall distance stop physics from adding motion or fall damage mid-leap.
        knight.m_20256_(Vec3.f_82478_);
        knight.f_19789_ = 0;
        if (tick == 0) face(b.m_82546_(a));
    }

    private void land(ServerLevel level, Vec3 at, boolean onDais) {
        knight.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        BlockState ground = level.m_8055_(BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
        // A burst of the ground he lands on.
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 50, 1.5, 0.1, 1.5, 0.2);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.5, at.f_82481_,
                30, 1.2, 0.3, 1.2, 0.08);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11668_, SoundSource.HOSTILE, 1.2F, onDais ? 0.7F : 0.9F);
        // Knock back whoever stood under him.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, new AABB(at, at).m_82377_(3, 2, 3), this::opponent)) {
            Vec3 away = new Vec3(e.m_20185_() - at.f_82479_, 0, e.m_20189_() - at.f_82481_);
            // Someone exactly under the landing point is pushed along +x instead of a zero-length
            // vector.
            if (away.m_82556_() < 1.0E-4) away = new Vec3(1, 0, 0);
            away = away.m_82541_();
            e.m_147240_(1.2, -away.f_82479_, -away.f_82481_);
            e.f_19864_ = true;
        }
    }

    private void face(Vec3 dir) {
        // Hold the last heading rather than snapping to atan2(0,0).
        if (dir.m_165925_() < 1.0E-6) return;
        // Minecraft yaw is measured from +z, hence the 90° offset from the atan2 angle.
        float yaw = (float) (Math.toDegrees(Math.atan2(dir.f_82481_, dir.f_82479_)) - 90.0);
        knight.m_146922_(yaw);
        knight.m_5618_(yaw);
        knight.m_5616_(yaw);
    }

    private UUID attempt() {
        return knight.getPersistentData().m_128403_("fantasyweapons:gentleman_attempt")
                ? knight.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt") : null;
    }
}
