/*
 * Runs the lance's ride skill on the server as a tick-driven state machine. begin summons and
 * mounts the steed and registers a hotbar lock. tick then advances the current stage using the
 * ticks elapsed since stageStart, and next resets that clock and does each stage's entry work. The
 * fields from, landing, height, circleCentre and circleAngle are set on entering one stage and
 * read by the ticks that follow. input can end CIRCLE early, done reports when tick has finished
 * or lost the steed, and end removes the steed, the lock and the visual and starts the cooldown.
 */
package com.example.mymod.gentleman.lance;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The lance's ride skill: summons a steed, mounts the player on it and runs a scripted
 * sequence of spins, leaps, slams and circles that ends in a kick. An action lock keeps the
 * lance slot selected until the ride is over.
 *
 *   OPEN   : a full turn on the spot, sweeping everything nearby halfway through
 *   AIM    : picks a landing spot and runs toward it
 *   LEAP   : an arc onto the landing spot, slamming on touchdown
 *   RUNOUT : a short run-out after landing; every third leap goes to CIRCLE
 *   CIRCLE : circles in place until the player leaps again, kicks, or time runs out
 *   KICK   : the rider steps off, the steed kicks, fades and is removed
 */
final class ChosenRide implements LanceSkill {

    /**
     * Id the lock is registered under; lock().id() returns it, and the failed-mount path and end
     * remove the lock by this same value.
     */
    static final String LOCK = "fantasyweapons:we_can_change_everything.ride";
    private static final float LEAP_RATE = 1.1666666F;
    private static final float KICK_RATE = 2.4166667F;

    /**
     * The steed is kept by UUID and looked up again on every tick, so a steed removed from the
     * world makes steed() return null and ends the ride.
     */
    private final UUID steedId;
    /**
     * Hotbar slot selected when the ride began; the lock pins this slot.
     */
    private final int slot;
    /**
     * Yaw at mount time; the OPEN turn is measured from it.
     */
    private final float openYaw;

    enum Stage { OPEN, AIM, LEAP, RUNOUT, CIRCLE, KICK, DONE }

    private Stage stage = Stage.OPEN;
    /**
     * Game time the current stage began; tick derives t from it and next resets it.
     */
    private long stageStart;
    /**
     * Leaps completed so far, counted at the end of each RUNOUT; decides whether the next stage is
     * AIM, CIRCLE or KICK.
     */
    private int jumps;
    /**
     * Steed position when LEAP begins, the start of the arc.
     */
    private Vec3 from;
    /**
     * Set by chooseLanding on each entry to AIM and read by AIM, LEAP and land.
     */
    private Vec3 landing;
    /**
     * Peak rise of the arc above the straight line from the start point to landing.
     */
    private double height;
    private Vec3 circleCentre;
    private double circleAngle;
    private boolean releasing;
    private boolean done;
    /**
     * Damage base that each hit multiplies by its own factor; taken at begin and taken again when
     * the rider leaps from CIRCLE.
     */
    private double panel;

    private ChosenRide(UUID steedId, int slot, long now, float yaw, double panel) {
        this.steedId = steedId;
        this.slot = slot;
        this.stageStart = now;
        this.openYaw = yaw;
        this.panel = panel;
    }

    /** Summons the steed and mounts; null (and nothing summoned) when that cannot be done. */
    static ChosenRide begin(ServerPlayer player, long now) {
        // Checked before anything is created, so refusing here leaves nothing to undo.
        if (player.m_20159_() || player.m_5803_() || player.m_21255_()) {
            return null;
        }
        ServerLevel level = player.m_284548_();
        ChosenSteedEntity steed = ModEntityTypes.CHOSEN_STEED.get().m_20615_(level);
        if (steed == null) {
            return null;
        }
        // Bound before the steed is added, because the steed's own tick removes it while it has no
        // rider id.
        steed.bindTo(player);
        steed.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.f_20883_, 0f);
        steed.m_5618_(player.f_20883_);
        steed.m_5616_(player.f_20883_);
        steed.ridden();
        // If the level rejects the steed, the ride is abandoned before any lock or state is set
        // up.
        if (!level.m_7967_(steed)) {
            return null;
        }
        // Built only after the steed is in the level, because the ride needs its UUID.
        ChosenRide ride = new ChosenRide(steed.m_20148_(),
                player.m_150109_().f_35977_, now, player.f_20883_, LanceCombat.panel(player));
        // keeps the current hotbar slot selected for as long as the ride lasts
        ActionLockManager.register(player, ride.lock());
        // On a failed mount the steed and the lock are both undone, so a null return leaves no
        // trace; the chosen counter is not yet touched.
        if (!player.m_7998_(steed, true)) {
            steed.m_146870_();
            ActionLockManager.remove(player, LOCK);
            return null;
        }
        // The chosen counter advances only once the mount has succeeded.
        LanceCombat.setChosen(player, LanceRules.chosenAfterGain(LanceCombat.chosen(player)));
        steed.act(GentlemanSteedEntity.GALLOP, 1.3f);
        LanceCombat.visual(player, LanceAction.RIDE_MOUNT);

        level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.4,
                player.m_20189_(), 30, 0.8, 0.8, 0.8, 0.06);
        level.m_8767_(ParticleTypes.f_276452_,
                player.m_20185_(), player.m_20186_() + 1.6, player.m_20189_(),
                40, 1.2, 0.8, 1.2, 0.04);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11972_, SoundSource.PLAYERS, 1.6f, 1.1f);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_215702_.get(0).m_203334_(), SoundSource.PLAYERS, 1f, 1.2f);
        return ride;
    }

    /** Pins the hotbar slot the ride started from while the rider lives and the ride runs. */
    private ActionLockSource lock() {
        // Reports itself invalid once done is set or the rider's check fails, even before end
        // removes it by id.
        return new ActionLockSource() {
            @Override public String id() { return LOCK; }
            @Override public int priority() { return 120; }
            @Override public int lockedHotbarSlot(ServerPlayer p) { return slot; }
            @Override public boolean isStillValid(ServerPlayer p) {
                return p.m_6084_() && !done;
            }
        };
    }

    /** True while the ride itself is taking the rider off the steed. */
    boolean releasing() {
        return releasing;
    }

    @Override
    public int id() {
        return LanceSkill.RIDE;
    }

    private ChosenSteedEntity steed(ServerLevel level) {
        // Only a live ChosenSteedEntity with the stored UUID counts; any other entity, or a dead
        // one, gives null.
        return level.m_8791_(steedId) instanceof ChosenSteedEntity s && s.m_6084_() ? s : null;
    }

    @Override
    public void tick(ServerPlayer player, LanceState lance, long now) {
        ServerLevel level = player.m_284548_();
        ChosenSteedEntity steed = steed(level);
        // During KICK the rider has already been dismounted on purpose, so only the steed's
        // presence is checked. In every other stage, leaving the saddle ends the ride.
        if (steed == null || stage != Stage.KICK && player.m_20202_() != steed) {
            // steed gone or rider no longer on it: the ride is over
            done = true;
            return;
        }
        // Ticks since the stage began; each stage reads it, and next sets it back to zero.
        int t = (int) (now - stageStart);
        // Both fall distances are zeroed every tick, so the leaps do not build up.
        steed.f_19789_ = 0f;
        player.f_19789_ = 0f;

        switch (stage) {
            case OPEN -> {
                // Smoothstep over 12 ticks: at t=6, x=0.5 gives a 180° turn, and from t=12 on the
                // turn stays at 360°.
                float turn = 360f * (float) smooth(Math.min(1.0, t / 12.0));
                float yaw = openYaw + turn;
                // yaw in degrees to radians
                steed.flyTo(steed.m_20182_(),
                        new Vec3(-Mth.m_14031_(yaw * 0.017453292F), 0.0, Mth.m_14089_(yaw * 0.017453292F)));
                // The equality test makes the sweep happen once, on the single tick where t
                // matches.
                if (t == LanceRules.RIDE_SWEEP_HIT) {
                    sweep(player, steed);
                }
                // Entering AIM picks the first landing spot.
                if (t >= LanceRules.RIDE_OPEN) {
                    next(player, steed, Stage.AIM, now);
                }
            }
            case AIM -> {
                // Runs toward the spot chosen when AIM was entered.
                steed.runToward(landing, 0.36, 45f);
                if (t >= LanceRules.RIDE_AIM) {
                    next(player, steed, Stage.LEAP, now);
                }
            }
            case LEAP -> leap(player, steed, t, now);
            case RUNOUT -> {
                // slows down over the five ticks after landing
                double pace = 0.5 * (1.0 - 0.7 * t / LanceRules.RIDE_RUNOUT);
                // The target is kept four blocks ahead along the heading, so the steed keeps going
                // straight. Pace falls from 0.5 at t=0 to 0.5*0.3=0.15 at t=RIDE_RUNOUT.
                steed.runToward(steed.m_20182_().m_82549_(steed.heading().m_82490_(4.0)), pace, 10f);
                if (t >= LanceRules.RIDE_RUNOUT) {
                    jumps++;
                    // The cap is tested first, so the last allowed leap goes to KICK even when its
                    // count is also a multiple of the set size.
                    if (jumps >= LanceRules.RIDE_MAX_JUMPS) {
                        next(player, steed, Stage.KICK, now);
                    } else if (jumps % LanceRules.RIDE_JUMPS_PER_SET == 0) {
                        next(player, steed, Stage.CIRCLE, now);
                    } else {
                        next(player, steed, Stage.AIM, now);
                    }
                }
            }
            case CIRCLE -> {
                // run around the centre at a radius of 2.4
                circleAngle += 0.11;
                Vec3 point = circleCentre.m_82520_(Math.cos(circleAngle) * LanceRules.RIDE_CIRCLE_RADIUS, 0.0,
                        Math.sin(circleAngle) * LanceRules.RIDE_CIRCLE_RADIUS);
                steed.runToward(point, 0.20, 14f);
                // Without input the circle times out into KICK.
                if (t >= LanceRules.RIDE_CIRCLE_WAIT) {
                    next(player, steed, Stage.KICK, now);
                }
            }
            case KICK -> {
                if (t == LanceRules.RIDE_KICK_HIT) {
                    kick(player, steed);
                }
                // fade() starts the steed's ten-tick dissolve, so it is fully faded by t=25.
                if (t == 15) {
                    steed.fade();
                }
                // Removal and the final effects happen at the steed's last position, and done lets
                // the caller end the skill.
                if (t >= LanceRules.RIDE_KICK) {
                    level.m_8767_(ParticleTypes.f_276452_,
                            steed.m_20185_(), steed.m_20186_() + 1.2, steed.m_20189_(),
                            30, 0.9, 0.9, 1.2, 0.03);
                    level.m_8767_(ParticleTypes.f_123810_,
                            steed.m_20185_(), steed.m_20186_() + 1.2, steed.m_20189_(),
                            16, 0.7, 0.8, 1.0, 0.04);
                    steed.m_146870_();
                    done = true;
                }
            }
            default -> {
            }
        }
    }

    private void next(ServerPlayer player, ChosenSteedEntity steed, Stage to, long now) {
        // The stage and clock are set before the entry work, so the new stage's first tick sees t
        // counted from now.
        stage = to;
        stageStart = now;
        ServerLevel level = player.m_284548_();
        switch (to) {
            case AIM -> {
                // Chosen on entry, so every AIM tick runs toward a fixed spot.
                chooseLanding(player, steed);
                steed.act(GentlemanSteedEntity.GALLOP, 1.3f);
                LanceCombat.visual(player, LanceAction.RIDE_CARRY);
            }
            case LEAP -> {
                // The arc starts where the AIM run ended, not where AIM began.
                from = steed.m_20182_();
                steed.act(GentlemanSteedEntity.LEAP, LEAP_RATE);
                LanceCombat.visual(player, LanceAction.RIDE_RAISE, 0, landing);
                level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(), SoundEvents.f_11979_, SoundSource.PLAYERS, 1.4f, 0.9f);
            }
            case RUNOUT -> steed.act(GentlemanSteedEntity.GALLOP, 1.3f);
            case CIRCLE -> {
                // (-z, 0, x) is the heading turned a quarter turn. The centre sits one radius to
                // that side, so the steed starts on the circle itself.
                Vec3 right = new Vec3(-steed.heading().f_82481_, 0.0, steed.heading().f_82479_);
                circleCentre = steed.m_20182_().m_82546_(right.m_82490_(LanceRules.RIDE_CIRCLE_RADIUS));
                // atan2(dz, dx) is the steed's own angle about the centre, matching the cos-for-x
                // and sin-for-z used in tick. The first target point is then only 0.11 rad ahead,
                // with no jump.
                circleAngle = Math.atan2(
                        steed.m_20189_() - circleCentre.f_82481_,
                        steed.m_20185_() - circleCentre.f_82479_);
                steed.act(GentlemanSteedEntity.WALK, 1f);
                LanceCombat.visual(player, LanceAction.RIDE_CARRY);
                level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(), SoundEvents.f_11974_, SoundSource.PLAYERS, 1.2f, 0.9f);
            }
            case KICK -> {
                // The rider leaves before the rear, which is why tick stops checking the rider
                // during KICK.
                steed.clearAim();
                dismount(player, steed);
                steed.act(GentlemanSteedEntity.REAR, KICK_RATE);
                LanceCombat.visual(player, LanceAction.RIDE_KICK);
                level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(),
                        SoundEvents.f_11972_, SoundSource.PLAYERS, 1.8f, 1.0f);
            }
            default -> {
            }
        }
    }

    private void chooseLanding(ServerPlayer player, ChosenSteedEntity steed) {
        ServerLevel level = player.m_284548_();
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        LivingEntity best = null;
        // Starting at the cone limit means a target must lie strictly inside the cone to be
        // picked.
        double bestAngle = LanceRules.RIDE_TARGET_CONE_DEGREES;
        double range = LanceRules.RIDE_TARGET_RANGE;
        // Candidates come from the player's box grown by the range, filtered to enemies.
        for (LivingEntity e : level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(range),
                candidate -> LanceCombat.enemy(player, candidate))) {
            // Direction from the eye to the centre of the target's box.
            Vec3 to = e.m_20191_().m_82399_().m_82546_(eye);
            double d = to.m_82553_();
            // The box query also reaches corners beyond the range, so distance is checked again;
            // targets closer than 1.2 are skipped too.
            if (d > range || d < 1.2) {
                continue;
            }
            // Angle between the look and the unit direction. The clamp keeps acos from getting NaN
            // when rounding pushes the dot just past ±1. A dot of 0.866 gives about 30°.
            double angle = Math.toDegrees(Math.acos(Mth.m_14008_(look.m_82526_(to.m_82490_(1.0 / d)), -1.0, 1.0)));
            if (angle < bestAngle && player.m_142582_(e)) {
                bestAngle = angle;
                best = e;
            }
        }
        Vec3 flat = LanceCombat.flatLook(player);
        // With no target, the point lies RIDE_FREE_DISTANCE ahead along the flattened look.
        Vec3 point = best != null ? best.m_20182_()
                : steed.m_20182_().m_82549_(flat.m_82490_(LanceRules.RIDE_FREE_DISTANCE));

        Vec3 origin = steed.m_20182_();
        // The ground search starts at the target's height, or at the steed's height when there is
        // no target.
        Vec3 ground = LanceGround.stand(
                level, point.f_82479_, point.f_82481_, best != null ? best.m_20186_() : origin.f_82480_, 4, 8);
        // With no ground found, the point is kept at the steed's height.
        Vec3 aim = ground != null ? ground : new Vec3(point.f_82479_, origin.f_82480_, point.f_82481_);

        // try points ever closer along the line until one stands on ground with a clear arc
        landing = null;
        for (double k : new double[] { 1.0, 0.8, 0.6, 0.4 }) {
            // k=1.0 reuses aim; the other fractions search for ground again part way along. With
            // aim 10 blocks out, k=0.6 tries about 6 blocks out.
            Vec3 at = k == 1.0 ? aim : LanceGround.stand(level,
                    origin.f_82479_ + (aim.f_82479_ - origin.f_82479_) * k,
                    origin.f_82481_ + (aim.f_82481_ - origin.f_82481_) * k,
                    origin.f_82480_ + (aim.f_82480_ - origin.f_82480_) * k, 3, 6);
            if (at == null) {
                continue;
            }
            double base = LanceRules.leapHeight(at.m_82554_(origin));
            // Higher arcs are tried at the same spot before moving closer.
            for (double h : new double[] { base, base + 2.0, base + 4.0 }) {
                if (LanceGround.arcClear(level, origin, at, h)) {
                    landing = at;
                    height = h;
                    break;
                }
            }
            if (landing != null) {
                break;
            }
        }
        if (landing == null) {
            // nowhere clear to go: hop in place
            landing = origin;
            height = 1.6;
        }

        // Also hands the chosen spot to the steed.
        steed.aim(landing);
        level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(), SoundEvents.f_11972_, SoundSource.PLAYERS, 1f, 1.2f);
    }

    private void leap(ServerPlayer player, ChosenSteedEntity steed, int t, long now) {
        int lift = LanceRules.RIDE_LIFT;
        int down = LanceRules.RIDE_TOUCHDOWN;
        // Fixed for the whole leap, since from and landing do not change during it.
        Vec3 heading = landing.m_82546_(from);
        if (t > lift && t <= down) {
            // f runs from 1/(down-lift) up to 1 at touchdown.
            double f = (double) (t - lift) / (down - lift);
            // A straight line plus a parabola that peaks at height when f=0.5. For from y=64,
            // landing y=64 and height=3, f=0.5 gives 67, and f=1 gives exactly 64.
            double y = from.f_82480_ + (landing.f_82480_ - from.f_82480_) * f + 4.0 * height * f * (1.0 - f);
            steed.flyTo(new Vec3(from.f_82479_ + (landing.f_82479_ - from.f_82479_) * f, y,
                    from.f_82481_ + (landing.f_82481_ - from.f_82481_) * f), Vec3.f_82478_);
            steed.faceNow(heading);
            // The slam lands on the exact tick the arc reaches the landing spot.
            if (t == down) {
                land(player, steed);
            }
        } else if (t < lift) {
            steed.steer(heading, 60f);
        } else if (t == lift) {
            steed.faceNow(heading);
        }
        // The slam visual leads touchdown by four ticks.
        if (t == down - 4) {
            LanceCombat.visual(player, LanceAction.RIDE_SLAM, 0, landing);
        }
        // RUNOUT starts one tick after touchdown, so land runs before the stage changes.
        if (t >= down + 1) {
            next(player, steed, Stage.RUNOUT, now);
        }
    }

    /** Strikes and pushes back everything around the steed during the opening turn. */
    private void sweep(ServerPlayer player, ChosenSteedEntity steed) {
        for (LivingEntity e : LanceCombat.around(player, steed.m_20182_(),
                LanceRules.RIDE_SWEEP_RADIUS, 2.0, 4.0)) {
            // Knockback applies only to targets the strike reports as hit.
            if (LanceCombat.strike(player, e, panel * LanceRules.RIDE_SWEEP_MULT, "ride.sweep")) {
                LanceCombat.throwFrom(e, steed.m_20182_(), LanceRules.RIDE_SWEEP_KNOCKBACK, 0.1);
            }
        }
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 1.1f, 0.7f);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11674_, SoundSource.PLAYERS, 1f, 1f);
    }

    /** The slam on touchdown: strikes and throws everything around the landing spot. */
    private void land(ServerPlayer player, ChosenSteedEntity steed) {
        ServerLevel level = player.m_284548_();
        // Clears the aim set by chooseLanding.
        steed.clearAim();
        Vec3 at = landing;
        for (LivingEntity e : LanceCombat.around(player, at,
                LanceRules.RIDE_LAND_RADIUS, 2.0, 3.5)) {
            if (LanceCombat.strike(player, e, panel * LanceRules.RIDE_LAND_MULT, "ride.slam")) {
                LanceCombat.throwFrom(e, at, LanceRules.RIDE_LAND_KNOCKBACK, 0.35);
            }
        }
        // The debris uses the block half a block below the landing spot and is skipped when that
        // block is empty.
        BlockState under = level.m_8055_(BlockPos.m_274561_(
                at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
        if (!under.m_60795_()) {
            level.m_8767_(new BlockParticleOption(
                            ParticleTypes.f_123794_, under),
                    at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 60, 1.8, 0.1, 1.8, 0.25);
        }
        level.m_8767_(ParticleTypes.f_123813_, at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 2, 1.2, 0.1, 1.2, 0.0);
        level.m_8767_(ParticleTypes.f_276452_, at.f_82479_, at.f_82480_ + 0.8, at.f_82481_, 36, 1.8, 0.6, 1.8, 0.05);
        level.m_8767_(ParticleTypes.f_123810_, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, 20, 1.6, 0.2, 1.6, 0.08);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11980_, SoundSource.PLAYERS, 2.2f, 0.7f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 0.8f, 1.25f);
    }

    /** The final kick: strikes and throws everything around the steed. */
    private void kick(ServerPlayer player, ChosenSteedEntity steed) {
        ServerLevel level = player.m_284548_();
        // Centred on where the steed stands on the kick tick.
        Vec3 at = steed.m_20182_();
        for (LivingEntity e : LanceCombat.around(player, at,
                LanceRules.RIDE_KICK_RADIUS, 2.0, 3.5)) {
            if (LanceCombat.strike(player, e, panel * LanceRules.RIDE_KICK_MULT, "ride.kick")) {
                LanceCombat.throwFrom(e, at, LanceRules.RIDE_KICK_KNOCKBACK, 0.3);
            }
        }
        level.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_ + 0.2, at.f_82481_,
                24, 1.4, 0.1, 1.4, 0.08);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11980_, SoundSource.PLAYERS, 2f, 0.9f);
    }

    /** Takes the rider off the steed and sets them down on the ground to its left. */
    private void dismount(ServerPlayer player, ChosenSteedEntity steed) {
        // Does nothing when the rider is already off, so calling it from end after KICK has no
        // effect.
        if (player.m_20202_() != steed) {
            return;
        }
        // The flag is true only while the player call runs and is reset in finally even if that
        // call throws; releasing() exposes it.
        releasing = true;
        try {
            player.m_8127_();
        } finally {
            releasing = false;
        }
        // (z, 0, -x) is the opposite side from CIRCLE's right vector.
        Vec3 left = new Vec3(steed.heading().f_82481_, 0.0, -steed.heading().f_82479_);
        Vec3 spot = steed.m_20182_().m_82549_(left.m_82490_(1.5));
        Vec3 ground = LanceGround.stand(player.m_284548_(), spot.f_82479_, spot.f_82481_, steed.m_20186_(), 2, 3);
        // If no ground is found, the player stays where getting off left them.
        if (ground != null) {
            player.m_6021_(ground.f_82479_, ground.f_82480_, ground.f_82481_);
        }
        player.f_19789_ = 0f;
    }

    @Override
    public void input(ServerPlayer player, LanceState lance, int kind, long now) {
        // Input only matters while circling; all other stages ignore it.
        if (stage != Stage.CIRCLE) {
            return;
        }
        ChosenSteedEntity steed = steed(player.m_284548_());
        if (steed == null) {
            return;
        }
        // Attack leaps again only while leaps remain; use kicks at once. Any other input kind does
        // nothing.
        if (kind == LancePackets.Input.ATTACK_PRESS && jumps < LanceRules.RIDE_MAX_JUMPS) {
            // leap again, with the damage base taken afresh
            panel = LanceCombat.panel(player);
            next(player, steed, Stage.AIM, now);
        } else if (kind == LancePackets.Input.USE_PRESS) {
            next(player, steed, Stage.KICK, now);
        }
    }

    @Override
    public boolean done() {
        return done;
    }

    @Override
    public void end(ServerPlayer player, LanceState lance, boolean aborted) {
        // Set first, so the lock reports invalid from here on.
        done = true;
        ChosenSteedEntity steed = steed(player.m_284548_());
        if (steed != null) {
            dismount(player, steed);
            steed.m_146870_();
        }
        ActionLockManager.remove(player, LOCK);
        // Protection lasts 40 ticks from the current time.
        lance.fallSafeUntil = LanceCombat.now(player) + 40L;
        LanceCombat.cooldown(player, LanceRules.RIDE_COOLDOWN);
        LanceCombat.visual(player, LanceAction.NONE);
    }

    @Override
    public void describe(LanceSkill.Hud hud, long now) {
        hud.stage = stage.ordinal();
        hud.jumps = jumps;
        // Ticks left in CIRCLE, clamped at 0. For example, a circle started at 1000 with a wait of
        // 60 reports 15 at now=1045.
        hud.remaining = stage == Stage.CIRCLE ? (int) Math.max(0L, stageStart + LanceRules.RIDE_CIRCLE_WAIT - now) : 0;
    }

    /**
     * Smoothstep 3x²-2x³ on x clamped to 0..1; x=0.25 gives 0.15625.
     */
    private static double smooth(double x) {
        x = Mth.m_14008_(x, 0.0, 1.0);
        return x * x * (3.0 - 2.0 * x);
    }
}
