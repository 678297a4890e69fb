package com.example.mymod.gentleman.lance;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.flight.GravityHoldManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Court of Honor: the Dulcinea dais rises at the chosen spot, the hero leaps
 * onto it and is rooted there, and each attack sends a wave sweeping around the
 * dais.  A finale wave ends the court, either after the last wave, on dismissal
 * or when time runs out.  While the court stands, an absorbing shield and the
 * Valor and Constancy layers take damage; each one lost is announced.
 */
final class CourtOfHonor implements LanceSkill {
    static final String LOCK = "fantasyweapons:we_can_change_everything.court";

    private static final String HOLD = "gentleman_lance.court";
    private static final double REACH = 18.0;

    enum Stage { CALL, LEAP, STAND, EXIT }

    private final long start;
    private Stage stage = Stage.CALL;
    private long stageStart;
    private final int slot;
    private final Vec3 spot;       // centre of the dais on the ground
    private final Vec3 top;        // hero's foot resting point on it
    /** The dais is held by id and level and resolved on demand. */
    private UUID daisId;
    private ServerLevel daisLevel;
    private Vec3 leapFrom;

    private int waves;
    private long waveStart = -1;
    private double waveRay;
    private int waveDir = 1;
    private boolean finale, waveQueued, exitQueued, finaleDone;
    /** Keys of the form uuid/round already struck this wave. */
    private final Set<String> waveStruck = new HashSet<>();

    /** Last time a line was shouted, for rate limiting. */
    private long lastShout = Long.MIN_VALUE;
    /** Index of the last wave line, so consecutive waves differ. */
    private int lastLine = -1;

    /** Kills this summoning — the Court's earning meter. */
    private int kills;
    /** True once the next Court may be summoned for free. */
    private boolean earned;
    private double valor = LanceRules.STATUE_HEALTH, constancy = LanceRules.STATUE_HEALTH;
    /** Which layer an echo falls on this time (alternates). */
    private boolean echoValor;
    /** Absorbing shield and its starting size. */
    private float shield, shieldMax;
    private boolean done;

    private static final Set<UUID> LIVE = ConcurrentHashMap.newKeySet();
    /** True while a court's dais entity is in the world. */
    static boolean held(UUID dais) { return LIVE.contains(dais); }

    /** The summoning's entity, resolved from its level — never held. */
    private DulcineaDaisEntity dais() {
        // The dais is looked up afresh each time, so once it leaves the level this yields null and
        // callers skip it.
        return daisId != null && daisLevel != null
                && daisLevel.m_8791_(daisId) instanceof DulcineaDaisEntity d ? d : null;
    }

    private CourtOfHonor(long now, int slot, Vec3 spot, float shield) {
        this.start = now; this.stageStart = now; this.slot = slot;
        // The hero rests 2 blocks above the ground point.
        this.spot = spot; this.top = spot.m_82520_(0.0, LanceRules.COURT_DAIS_HEIGHT, 0.0);
        this.shield = shield; this.shieldMax = shield;
    }

    static CourtOfHonor begin(ServerPlayer p, long now) {
        // Any of these player states refuses the skill; null means no court was started.
        if (p.m_20159_() || p.m_5803_() || p.m_21255_()) return null;
        Vec3 spot = choosePlace(p);
        float shield = (float) (p.m_21233_() * LanceRules.SHIELD_OF_MAX_HEALTH);
        CourtOfHonor court = new CourtOfHonor(now, p.m_150109_().f_35977_, spot, shield);
        ActionLockManager.register(p, court.lock());
        court.modifiers(p, true);
        LanceCombat.visual(p, LanceAction.COURT_CALL, court.flags(), spot);
        ServerLevel level = p.m_284548_();
        level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_, SoundEvents.f_11736_, SoundSource.PLAYERS, 1.4F, 1.3F);
        level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11700_, SoundSource.PLAYERS, 1.0F, 1.2F);
        court.shout(p, LanceShout.CALL, now, true);
        return court;
    }

    /** Speak one battle line.  Rate-limited so the ring never becomes a
     *  wall of sound; {@code force} lines always speak, and consecutive
     *  {@code WAVE} lines are guaranteed to differ. */
    private void shout(ServerPlayer p, LanceShout kind, long now, boolean force) {
        if (!force && now - lastShout < LanceRules.SHOUT_GAP) return; // ~1.8s
        int line = kind.pick(p.m_217043_(), kind == LanceShout.WAVE ? lastLine : -1);
        if (kind == LanceShout.WAVE) lastLine = line;
        lastShout = now;
        LanceCombat.cue(p, LancePackets.Cue.SHOUT, kind.encode(line));
    }

    private LanceSweep.Timing timing() { return finale ? LanceSweep.FINALE : LanceSweep.NORMAL; }

    /** Raise the dais where the hero aims if there is room there, else where
     *  he stands. */
    private static Vec3 choosePlace(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        Vec3 eye = p.m_146892_();
        Vec3 end = eye.m_82549_(p.m_20154_().m_82490_(LanceRules.COURT_PLACE_RANGE));
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // On a miss, the dais goes 6 blocks ahead along the flat look direction.
        Vec3 aim = hit.m_6662_() == HitResult.Type.MISS ? p.m_20182_().m_82549_(LanceCombat.flatLook(p).m_82490_(6.0)) : hit.m_82450_();
        Vec3 ground = LanceGround.stand(level, aim.f_82479_, aim.f_82481_, aim.f_82480_ + 0.5, 4, 8);
        if (ground != null && room(level, ground)) return ground;
        Vec3 under = LanceGround.stand(level, p.m_20185_(), p.m_20189_(), p.m_20186_(), 1, 12);
        return under != null ? under : p.m_20182_();
    }

    /** Whether the space above the platform is free of collisions. */
    private static boolean room(ServerLevel level, Vec3 at) {
        // The box is 3×3 blocks around the point, from 0.05 to 4.2 above it, and must be free of
        // collisions.
        return level.m_45772_(new AABB(
                at.f_82479_ - 1.5, at.f_82480_ + 0.05, at.f_82481_ - 1.5, at.f_82479_ + 1.5, at.f_82480_ + 4.2, at.f_82481_ + 1.5));
    }

    private ActionLockSource lock() {
        return new ActionLockSource() {
            @Override public String id() { return LOCK; }
            @Override public int priority() { return 120; }
            @Override public int lockedHotbarSlot(ServerPlayer player) { return slot; }
            @Override public boolean isStillValid(ServerPlayer player) {
                return player.m_6084_() && !done;
            }
        };
    }

    private void modifiers(ServerPlayer p, boolean on) {
        AttributeInstance armor = p.m_21051_(Attributes.f_22284_);
        AttributeInstance poise = p.m_21051_(Attributes.f_22278_);
        if (armor != null) {
            // The old modifier is removed first, so repeated calls never stack it. With on=false
            // only the removal runs.
            armor.m_22120_(ARMOR);
            if (on) armor.m_22118_(new AttributeModifier(ARMOR, "駐我華庭", -LanceRules.COURT_ARMOR_LOSS, AttributeModifier.Operation.ADDITION));
        }
        if (poise != null) {
            poise.m_22120_(POISE);
            if (on) poise.m_22118_(new AttributeModifier(POISE, "駐我華庭 poise", 1.0, AttributeModifier.Operation.ADDITION));
        }
    }

    private static final UUID ARMOR = UUID.fromString("5d6f2c7e-3c1b-4c55-9b0e-6a1d9f0e4c21");
    private static final UUID POISE = UUID.fromString("8a0b6f41-2e7d-4f8e-a9c3-1b5e7d2f9a64");

    boolean valorStanding() { return valor > 0; }
    boolean constancyStanding() { return constancy > 0; }

    private int flags() {
        // Bit 1 means Valor stands, bit 2 Constancy, bit 4 the shield.
        return (valor > 0 ? 1 : 0) | (constancy > 0 ? 2 : 0) | (shield > 0.01f ? 4 : 0);
    }

    @Override public int id() { return LanceSkill.COURT; }

    //<editor-fold desc="tick">
    @Override
    public void tick(ServerPlayer p, LanceState s, long now) {
        ServerLevel level = p.m_284548_();
        int t = (int) (now - start);
        int st = (int) (now - stageStart);

        // The call: a note, then the dais rises, then the leap begins.
        switch (stage) {
            case CALL -> {
                if (t == 12) level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_,
                        SoundEvents.f_11739_, SoundSource.PLAYERS, 1.6F, 0.9F);
                if (t == LanceRules.COURT_RISE) raiseDais(p, level);
                // The dais rises at tick 22 and the leap starts at tick 30, always from wherever
                // the hero is then.
                if (t >= LanceRules.COURT_LEAP) {
                    stage = Stage.LEAP; stageStart = now; leapFrom = p.m_20182_();
                    // The gravity hold stays in force until done is set, or until release on exit
                    // or end.
                    GravityHoldManager.hold(p, HOLD, q -> !done);
                    LanceCombat.visual(p, LanceAction.COURT_LEAP, flags(), spot);
                    level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            SoundEvents.f_11674_, SoundSource.PLAYERS, 1.2F, 0.8F);
                }
            }
            case LEAP -> {
                double f = Math.min(1.0, st / 16.0);
                // Smoothstep easing for the horizontal and base vertical travel. f=0.5 gives
                // e=0.5, and the speed is zero at both ends, so the hero leaves and lands gently.
                double e = f * f * (3 - 2 * f);
                // A higher climb → a slightly higher arc.
                double h = 2.2 + Math.max(0, top.f_82480_ - leapFrom.f_82480_) * 0.3;
                // The term 4·h·f·(1−f) is zero at take-off and landing and peaks at h when f=0.5,
                // laid on top of the eased line.
                Vec3 at = new Vec3(
                        leapFrom.f_82479_ + (top.f_82479_ - leapFrom.f_82479_) * e,
                        leapFrom.f_82480_ + (top.f_82480_ - leapFrom.f_82480_) * e + 4.0 * h * f * (1 - f),
                        leapFrom.f_82481_ + (top.f_82481_ - leapFrom.f_82481_) * e);
                // Velocity is set to the exact gap to this tick's arc point, so the next movement
                // step lands on the curve instead of drifting with physics.
                p.m_20256_(at.m_82546_(p.m_20182_()));
                p.f_19864_ = true; p.f_19789_ = 0F;
                // The leap lasts 16 ticks. The final snap to the rest point removes any rounding
                // left from the velocity-driven steps.
                if (f >= 1.0) {
                    p.m_6021_(top.f_82479_, top.f_82480_ + 0.02, top.f_82481_);
                    p.m_20256_(Vec3.f_82478_); p.f_19864_ = true;
                    stage = Stage.STAND; stageStart = now;
                    LanceCombat.visual(p, LanceAction.COURT_STAND, flags(), spot);
                    shout(p, LanceShout.STAND, now, true);
                    level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_276532_, SoundSource.PLAYERS, 1.4F, 1.0F);
                }
            }
            case STAND -> {
                root(p);
                if (waveStart >= 0) {
                    LanceSweep.Timing tm = timing();
                    int wt = (int) (now - waveStart);
                    // The sweep sound marks the end of the windup.
                    if (wt == tm.windup()) sweepSound(p);
                    // One aiming cue midway through each round.
                    for (int r = 0; r < tm.rounds(); r++)
                        if (wt == tm.windup() + (2 * r + 1) * tm.turn() / (2 * tm.rounds()) - 1) aimSound(p);
                    // Strike along the arc covered between the last tick and this one.
                    if (wt > tm.windup() && wt <= tm.end()) sweep(p, wt - 1, wt);
                    // A wave is counted when its sweep ends, not when it starts. A queued request
                    // made during the tail therefore still sees the old count.
                    if (wt == tm.end()) waves++;
                    // The finale's ground blow lands at tick 33, after the sweep and before the
                    // 40-tick tail closes.
                    if (finale && wt == LanceRules.COURT_FINALE_PLANT) plant(p, now);
                    // After the sweep, a normal wave holds the stage until tick 16 and the finale
                    // until tick 40. Only then is a new wave or the exit decided.
                    if (wt >= (finale ? LanceRules.COURT_FINALE_TICKS : LanceRules.COURT_WAVE_TICKS)) {
                        if (finale) finaleDone = true;
                        waveStart = -1;
                        LanceCombat.visual(p, LanceAction.COURT_STAND, flags(), spot);
                    }
                }
                // Checked again in the same tick, so a wave that just finished can be followed at
                // once.
                if (waveStart < 0) {
                    boolean timeUp = t >= LanceRules.COURT_MAX_TICKS;
                    // Fifteen counted waves, or a finished finale, always end the court.
                    if (finaleDone || waves >= LanceRules.COURT_MAX_WAVES) exit(p, now);
                    else if (exitQueued || timeUp) {
                        // Fewer than 3 waves: a dismissal is not honoured and only plain waves
                        // continue. Running out of time exits with no finale. From 3 waves on,
                        // either request turns the next wave into the finale.
                        if (waves < LanceRules.COURT_MIN_WAVES) {
                            if (timeUp) exit(p, now);
                            else if (waveQueued || s.attackHeld) startWave(p, now, false);
                        }
                        else startWave(p, now, true);
                    }
                    else if ((waveQueued || s.attackHeld) && waves < LanceRules.COURT_MAX_WAVES) startWave(p, now, false);
                }
            }
            // The exit stage runs 16 ticks before the skill reports done.
            case EXIT -> { if (st >= LanceRules.COURT_EXIT_TICKS) done = true; }
        }
        // Hard limit 60 ticks past the 800-tick time-up, so a finale already running has room to
        // finish. This also cuts off a court stuck in CALL or LEAP.
        if (stage != Stage.EXIT && t >= 860) exit(p, now);
    }

    private void raiseDais(ServerPlayer p, ServerLevel level) {
        DulcineaDaisEntity dais = ModEntityTypes.DULCINEA_DAIS.get().m_20615_(level);
        if (dais == null) return;
        dais.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.0F, 0.0F);
        dais.raise(p);
        // The id enters LIVE before the spawn call, so held() already reports it while the entity
        // is being added. It is taken out again if the spawn fails.
        LIVE.add(dais.m_20148_());
        // Register only what actually entered the world, and drop it from the
        // LIVE set otherwise so no stale entry remains.
        if (level.m_7967_(dais)) {
            daisId = dais.m_20148_(); daisLevel = level;
        } else LIVE.remove(dais.m_20148_());
        // Anyone standing where the dais rises is lifted with it.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, dais.m_20191_(), e -> e != p)) {
            e.m_20256_(e.m_20184_().m_82520_(0.0, 0.6, 0.0));
            e.f_19864_ = true;
        }
        level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_, SoundEvents.f_12447_, SoundSource.PLAYERS, 1.5F, 0.6F);
        level.m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_, SoundEvents.f_144243_, SoundSource.PLAYERS, 1.5F, 0.8F);
    }

    /** Hold the hero on the dais: no drift, no knockback carrying him off. */
    private void root(ServerPlayer p) {
        double dx = p.m_20185_() - top.f_82479_, dz = p.m_20189_() - top.f_82481_;
        // A horizontal drift over 0.3 blocks (0.3² = 0.09) or a vertical drift over 0.45 snaps the
        // hero back. Smaller drift is only stopped by zeroing velocity.
        if (dx * dx + dz * dz > 0.09 || Math.abs(p.m_20186_() - top.f_82480_) > 0.45) {
            p.m_6021_(top.f_82479_, top.f_82480_ + 0.02, top.f_82481_);
        }
        p.m_20256_(Vec3.f_82478_);
        p.f_19789_ = 0F;
    }

    private void startWave(ServerPlayer p, long now, boolean close) {
        waveStart = now; waveQueued = false;
        // Wave index 14 is the fifteenth wave, and it is always made the finale.
        finale = close || waves == 14;
        waveRay = LanceSweep.startFromYaw(p.m_146908_());
        waveDir = LanceSweep.direction(waves);
        waveStruck.clear();
        // Bits 8 (reverse direction) and 16 (finale) go above the 1/2/4 layer and shield bits of
        // flags().
        int flags = flags() | (waveDir < 0 ? 8 : 0) | (finale ? LanceSweep.FINALE_FLAG : 0);
        LanceCombat.visual(p, finale ? LanceAction.COURT_FINALE : LanceAction.COURT_WAVE,
                flags, spot, (float) waveRay);
        p.m_9236_().m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_11674_,
                SoundSource.PLAYERS, 1.4F, 0.9F);
        if (finale) {
            ServerLevel level = p.m_284548_();
            level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_11700_,
                    SoundSource.PLAYERS, 1.6F, 0.8F);
            shout(p, LanceShout.FINALE_RISE, now, true);
        } else {
            // Rate-limited, and never the same line twice running.
            shout(p, LanceShout.WAVE, now, false);
        }
    }

    /** Strikes each target at most once per round of the sweep, for the part
     *  of the arc covered between {@code from} and {@code to}. */
    private void sweep(ServerPlayer p, double from, double to) {
        double panel = LanceCombat.panel(p);
        ServerLevel level = p.m_284548_();
        LanceSweep.Timing tm = timing();
        int landed = 0;
        for (LivingEntity target : LanceCombat.around(p, spot, REACH, 6.0, 10.0)) {
            double bearing = Math.toDegrees(Math.atan2(target.m_20189_() - spot.f_82481_, target.m_20185_() - spot.f_82479_));
            // Targets right at the centre have no useful bearing; they are
            // struck in whichever round the sweep has reached.
            boolean close = Math.hypot(target.m_20185_() - spot.f_82479_, target.m_20189_() - spot.f_82481_) < 1.2;
            int round = LanceSweep.round(tm, waveRay, waveDir, from, to, bearing);
            // A target within 1.2 blocks of the centre has no meaningful bearing, so it takes the
            // round the sweep has reached. That round is clamped to the last one once progress
            // passes the end.
            if (round < 0 && close) round = (int) Math.min(tm.rounds() - 1, Math.floor(LanceSweep.progress(tm, to)));
            // The set's add() returns false for a uuid/round pair already present, so each target
            // is struck at most once per round and never twice by overlapping slices.
            if (round < 0 || !waveStruck.add(target.m_20148_() + "/" + round)) continue;
            double mult = LanceRules.courtWaveMultiplier(LanceCombat.stacks(p, target));
            if (!LanceCombat.strike(p, target, panel * mult, finale ? "court.finale" : "court.wave")) continue;
            fling(target, bearing);
            impact(level, target, landed++);
        }
        if (landed > 0) {
            // Pitch rises 0.05 per hit, capped at four hits: from 0.8 up to 1.0.
            p.m_6330_(SoundEvents.f_12313_, SoundSource.PLAYERS, 1.0F, 0.8F + 0.05F * Math.min(4, landed));
            p.m_6330_(SoundEvents.f_12314_, SoundSource.PLAYERS, 0.9F, 0.7F);
        }
    }

    /** Push the target along the sweep's tangent, pulling distant targets
     *  inward, scaled by knockback resistance, and slow it. */
    private void fling(LivingEntity target, double bearingDeg) {
        double a = Math.toRadians(bearingDeg);
        double d = Math.hypot(target.m_20185_() - spot.f_82479_, target.m_20189_() - spot.f_82481_);
        double in = d > 3.0 ? 0.7 : 0.0;
        // (−sin, cos)·waveDir is the tangent along the sweep direction. −(cos, sin)·0.7 pulls
        // inward, but only for targets more than 3 blocks out.
        double dx = -Math.sin(a) * waveDir * 0.5 - Math.cos(a) * in;
        double dz = Math.cos(a) * waveDir * 0.5 - Math.sin(a) * in;
        double len = Math.hypot(dx, dz);
        if (len > 1e-4) {
            double resist = target.m_21133_(Attributes.f_22278_);
            // Dividing by len makes the push 0.45 in total, reduced by knockback resistance. At
            // resistance 1 or more the push is zero.
            double k = LanceRules.COURT_WAVE_PULL * Math.max(0.0, 1.0 - resist) / len;
            target.m_20256_(target.m_20184_().m_82520_(dx * k, 0.0, dz * k));
        }
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, LanceRules.COURT_SLOW_TICKS, LanceRules.COURT_SLOW_LEVEL, false, true), null);
        target.f_19864_ = true;
    }

    /** Hit particles; only the first three hits of a sweep step play a sound. */
    private void impact(ServerLevel level, LivingEntity target, int n) {
        Vec3 c = target.m_20191_().m_82399_();
        level.m_8767_(ParticleTypes.f_123797_, c.f_82479_, c.f_82480_, c.f_82481_, 14, 0.3, 0.4, 0.3, 0.6);
        level.m_8767_(ParticleTypes.f_123766_, c.f_82479_, c.f_82480_, c.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
        if (n < 3) level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_12316_,
                SoundSource.PLAYERS, 1.2F, 0.7F + level.f_46441_.m_188501_() * 0.25F);
    }

    private void plant(ServerPlayer p, long now) {
        ServerLevel level = p.m_284548_();
        double panel = LanceCombat.panel(p);
        for (LivingEntity target : LanceCombat.around(p, spot, REACH, 6.0, 10.0)) {
            double mult = LanceRules.courtWaveMultiplier(LanceCombat.stacks(p, target));
            if (!LanceCombat.strike(p, target, panel * mult, "court.plant")) continue;
            LanceCombat.throwFrom(target, spot, 0.0, LanceRules.COURT_FINALE_LIFT);
            target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 60, 2, false, true), null);
            Vec3 c = target.m_20191_().m_82399_();
            level.m_8767_(ParticleTypes.f_123797_, c.f_82479_, c.f_82480_, c.f_82481_, 10, 0.3, 0.4, 0.3, 0.6);
        }
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.8F, 0.8F);
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_12513_, SoundSource.PLAYERS, 1.0F, 1.2F);
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_11699_, SoundSource.PLAYERS, 2.0F, 0.6F);
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_11668_, SoundSource.PLAYERS, 0.7F, 0.6F);
        shout(p, LanceShout.FINALE, now, true);
    }

    /** The cue played midway through each round. */
    private void aimSound(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_11893_, SoundSource.PLAYERS, 2.2F, 0.7F);
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.6F, 0.6F);
    }

    /** The sweep's opening cue, pitched higher with each wave. */
    private void sweepSound(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_12519_, SoundSource.PLAYERS, 1.2F, 1.2F);
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_11699_, SoundSource.PLAYERS, 0.8F, 1.4F + waves * 0.04F);
        level.m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_12317_, SoundSource.PLAYERS, 1.6F, 0.5F);
    }

    private void exit(ServerPlayer p, long now) {
        // Several paths can call exit in one tick; only the first takes effect.
        if (stage == Stage.EXIT) return;
        stage = Stage.EXIT; stageStart = now;
        GravityHoldManager.release(p, HOLD);
        LanceCombat.visual(p, LanceAction.COURT_EXIT, flags(), spot);
        shout(p, LanceShout.EXIT, now, true);
        // Let the dais sink away.
        DulcineaDaisEntity dais = dais();
        if (dais != null) dais.dissolve();
        p.m_9236_().m_6263_(null, top.f_82479_, top.f_82480_, top.f_82481_, SoundEvents.f_144050_,
                SoundSource.PLAYERS, 1.2F, 1.1F);
    }
    //</editor-fold>

    //<editor-fold desc="shield / events">
    /** An echo of damage chipping the Valor or Constancy layer, alternating
     *  between them while both stand. */
    void echo(ServerPlayer p, float amount) {
        // Layers alternate while both stand. Once one has fallen, every echo goes to the other.
        // With both fallen, the echo does nothing except flip the toggle.
        boolean toValor = valor > 0 && (echoValor || constancy <= 0);
        echoValor = !echoValor;
        if (!toValor && constancy <= 0) return;
        int before = flags();
        if (toValor) valor = Math.max(-1, valor - amount);
        else constancy = Math.max(-1, constancy - amount);
        // A fallen layer is pinned at −1, so the "> 0" checks in flags() and the standing queries
        // treat it as gone for good.
        if ((toValor ? valor : constancy) <= 0) {
            if (toValor) valor = -1;
            else constancy = -1;
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 1.2F, 0.8F);
            shout(p, LanceShout.STATUE, LanceCombat.now(p), true);
        }
        if (flags() != before) LanceCombat.visual(p, currentAction(), flags(), spot);
    }

    /** The shield takes what lands on the hero.  Returns what it could not
     *  absorb. */
    float absorb(ServerPlayer p, float amount) {
        // Returns the part the shield could not take. Once the shield is spent, the whole amount
        // passes through.
        if (shield <= 0) return amount;
        float taken = Math.min(shield, amount);
        int before = flags();
        shield -= taken;
        // flags() only changes when the shield drops to 0.01 or below, so the cue and visual play
        // once, at breakage, not on every hit.
        if (flags() != before) {
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), SoundEvents.f_144050_,
                    SoundSource.PLAYERS, 1.0F, 1.4F);
            LanceCombat.visual(p, currentAction(), flags(), spot);
            shout(p, LanceShout.STATUE, LanceCombat.now(p), false);
        }
        return amount - taken;
    }

    /** A kill during the court.  Once enough kills are earned, the cooldown is
     *  cleared and the next Court is free. */
    void killed(ServerPlayer p) {
        kills++;
        if (!earned && LanceRules.courtEarned(kills)) {
            earned = true;
            LanceCombat.clearCooldown(p);
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_276532_, SoundSource.PLAYERS, 1.4F, 1.3F);
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.8F, 1.4F);
            shout(p, LanceShout.EARNED, LanceCombat.now(p), true);
        }
    }

    private LanceAction currentAction() {
        return switch (stage) {
            case CALL -> LanceAction.COURT_CALL;
            case LEAP -> LanceAction.COURT_LEAP;
            case STAND -> waveStart >= 0 ? (finale ? LanceAction.COURT_FINALE : LanceAction.COURT_WAVE)
                    : LanceAction.COURT_STAND;
            case EXIT -> LanceAction.COURT_EXIT;
        };
    }
    //</editor-fold>

    //<editor-fold desc="input">
    @Override
    public void input(ServerPlayer p, LanceState s, int kind, long now) {
        if (stage != Stage.STAND) return;
        if (kind == LancePackets.Input.ATTACK_PRESS) {
            // A wave is queued while one runs, so attacks made mid-wave are not lost. No new wave
            // starts once 15 have been counted.
            if (waveStart < 0 && waves < LanceRules.COURT_MAX_WAVES) startWave(p, now, false);
            else waveQueued = true;
        } else if (kind == LancePackets.Input.USE_PRESS && waves >= LanceRules.COURT_MIN_WAVES && !finale) {
            if (waveStart < 0) startWave(p, now, true);
            else exitQueued = true;
        }
    }
    //</editor-fold>

    @Override public boolean done() { return done; }

    @Override
    public void end(ServerPlayer p, LanceState s, boolean aborted) {
        // Setting done first ends the lock's validity and the gravity hold's condition.
        done = true;
        GravityHoldManager.release(p, HOLD);
        modifiers(p, false);
        DulcineaDaisEntity dais = dais();
        if (dais != null) {
            // An abort removes the dais at once; otherwise it sinks away.
            if (aborted) dais.m_146870_();
            else dais.dissolve();
        }
        if (daisId != null) LIVE.remove(daisId);
        ActionLockManager.remove(p, LOCK);
        s.fallSafeUntil = LanceCombat.now(p) + 60L; // it put him down gently
        // Without an earned court, chosen is reduced by one and a 100-tick cooldown applies. Once
        // earned, the cooldown is zero.
        if (!earned) LanceCombat.setChosen(p, LanceCombat.chosen(p) - 1);
        LanceCombat.cooldown(p, earned ? 0 : LanceRules.COURT_COOLDOWN);
        LanceCombat.visual(p, LanceAction.NONE);
    }

    @Override
    public void describe(LanceSkill.Hud hud, long now) {
        hud.stage = stage.ordinal();
        hud.waves = waves;
        hud.kills = kills;
        hud.shield = shield; hud.shieldMax = shieldMax;
        hud.valor = (float) valor;
        hud.constancy = (float) constancy;
        // Counts down from the 800-tick time-up, not from the 860-tick hard limit.
        hud.remaining = (int) Math.max(0L, start + LanceRules.COURT_MAX_TICKS - now);
    }
}
