package com.example.mymod.gentleman.entity;

import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The mounted charge. The knight calls his steed, mounts it and makes a series
 * of leaps, each aimed at a foe inside the field and ending in a landing blow
 * and a cleave from the saddle. A chosen knight who landed a hit during the
 * set earns three more passes, up to nine. Afterwards he dismounts and the
 * steed gallops off.
 */
final class KnightRide implements KnightSkill {
    /**
     * Stage lengths in ticks, measured from the stage's start: CALL gives up waiting after 50, AIM
     * lasts 8, RUNOUT 10. Inside a leap, lift-off is at 4, touchdown at 21, and the cleave starts
     * 5 ticks before touchdown, at 16. LEAP_LENGTH is not read here.
     */
    public static final int CALL_MAX = 50, JUMPS = 3, AIM = 8, RUNOUT = 10,
            LEAP_LENGTH = 28, LIFT_OFF = 4, TOUCHDOWN = 21, CLEAVE_LEAD = 5;
    /** Apex of the jump, meters above the straight line to the landing. */
    public static final double LEAP_HEIGHT = 5.0;
    /** Radius of the landing blow. */
    public static final double LAND_RADIUS = 3.5;
    /**
     * Base damage of the landing blow, scaled by the knight's damage bonus.
     */
    public static final float LAND_DAMAGE = 10f;
    /** Pace while lining up the landing and between jumps. */
    public static final double AIM_PACE = 0.55, RUNOUT_PACE = 0.7;
    /**
     * Ticks spent in DISMOUNT before the skill reports done.
     */
    public static final int DISMOUNT = 12;

    private final GentlemanKnightEntity knight;
    private final UUID steedId;
    private Stage stage = Stage.CALL;
    private long stageStart;
    private int jump;
    /**
     * Set by next(LEAP) and chooseLanding, and read in leap(), which must only run after AIM has
     * set landing.
     */
    private Vec3 from, landing;
    /** World tick the saddle cleave started, or -1 between swings. */
    private long cleaveAt = -1;
    /**
     * Foes already picked this charge. pick() prefers anyone not in it, and it is never cleared
     * during the ride.
     */
    private final Set<UUID> chosen = new HashSet<>();
    /** The foe the current jump is angled at. */
    private UUID target;
    /** Passes on this charge, and hits landed during the current set. */
    private int total = JUMPS, setHits;
    /**
     * Cap on passes. total starts at 3 and grows by 3, so it only ever takes the values 3, 6 and
     * 9.
     */
    static final int MAX_JUMPS = 9;

    KnightRide(GentlemanKnightEntity knight, UUID steedId, long now) {
        this.knight = knight;
        this.steedId = steedId;
        this.stageStart = now;
        // Stops ground pathing so it does not fight the scripted ride.
        knight.m_21573_().m_26573_();
        knight.setMove(KnightMove.NONE);

        GentlemanSteedEntity steed = steed();
        if (steed != null) {
            // have the steed come to stand beside the knight
            Vec3 f = new Vec3(steed.m_20185_() - knight.m_20185_(), 0, steed.m_20189_() - knight.m_20189_());
            // Places the standing point 1.2 blocks from the knight on the steed's side. When the
            // two stand at the same spot, a zero offset avoids normalising a zero vector.
            Vec3 stand = knight.m_20182_().m_82549_(f.m_82556_() > 1.0e-4 ? f.m_82541_().m_82490_(1.2) : Vec3.f_82478_);
            steed.gallopTo(stand, knight.m_146908_(), 1.3);
        }
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_11972_, SoundSource.HOSTILE, 3f, 1.2f);
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_215702_.get(0).m_203334_(), SoundSource.HOSTILE, 1.4f, 1.1f);
    }

    private enum Stage {CALL, AIM, LEAP, RUNOUT, DISMOUNT, DONE}

    @Override
    public boolean done() {
        return stage == Stage.DONE;
    }

    @Override
    public void abort() {
        // Dismounts only if the knight is riding, because abort can come during CALL, before he
        // has mounted.
        if (knight.m_20159_()) knight.m_8127_();
        knight.setMove(KnightMove.NONE);
        GentlemanSteedEntity steed = steed();
        if (steed != null) {
            steed.clearAim();
            // Freezes the steed where it stands so it stops any gallop or run.
            steed.standAt(steed.m_20182_(), steed.m_146908_());
        }
        stage = Stage.DONE;
    }

    @Override
    public void tick(ServerLevel level) {
        long now = level.m_46467_();
        // Ticks since the current stage began. next() resets this to zero.
        int t = (int) (now - stageStart);
        GentlemanSteedEntity steed = steed();
        // If the steed is gone or dead, the whole charge unwinds.
        if (steed == null) {
            abort();
            return;
        }

        // the saddle cleave runs on its own clock, started during the leap
        if (cleaveAt >= 0 && now - cleaveAt == KnightMove.RIDE_CLEAVE.hitFrom) cleave(level);
        if (cleaveAt >= 0 && now - cleaveAt >= KnightMove.RIDE_CLEAVE.length) {
            cleaveAt = -1;
            knight.setMove(KnightMove.NONE);
        }

        switch (stage) {
            case CALL -> {
                // Mounts when the steed has arrived, or after CALL_MAX ticks anyway, so the ride
                // cannot stall on a steed that never arrives.
                if (steed.arrived() || t >= CALL_MAX) mount(level, steed, now);
            }
            case AIM -> {
                // canter toward the landing point before the leap
                steed.runToward(clampToField(landing), AIM_PACE, 16f);
                if (t >= AIM) next(Stage.LEAP, now, steed);
            }
            case LEAP -> leap(level, steed, t, now);
            case RUNOUT -> {
                // slowing down after the landing
                double pace = RUNOUT_PACE * (1.0 - 0.6 * t / (double) RUNOUT);
                Vec3 ahead = steed.m_20182_().m_82549_(steed.heading().m_82490_(4.0));
                LivingEntity victim = target(level);
                // while another jump remains, run toward the current foe;
                // the last pass, or one with no foe in reach, just runs out the line
                steed.runToward(clampToField(jump + 1 < total && victim != null ? victim.m_20182_() : ahead), pace, 10f);
                // Waits for any running cleave to finish, so the next aim never starts in
                // mid-swing.
                if (t >= RUNOUT && cleaveAt < 0) {
                    jump++;
                    // a chosen knight who landed a hit this set earns three more passes, up to nine
                    if (jump == total && knight.chosen()
                            && total < MAX_JUMPS && setHits > 0) {
                        total += JUMPS;
                        setHits = 0;
                        GentlemanManager.knightSays(knight, total >= MAX_JUMPS ? "ride_nine" : "ride_more", 40);
                        level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(),
                                SoundEvents.f_11972_, SoundSource.HOSTILE, 3f, 1.3f);
                    }
                    // With jump == total and no extension, the knight dismounts.
                    next(jump < total ? Stage.AIM : Stage.DISMOUNT, now, steed);
                }
            }
            case DISMOUNT -> {
                if (t >= DISMOUNT) stage = Stage.DONE;
            }
            default -> {}
        }
    }

    private void mount(ServerLevel level, GentlemanSteedEntity steed, long now) {
        steed.ridden();
        steed.setAction(GentlemanSteedEntity.GALLOP);
        // The second argument forces the mount.
        knight.m_7998_(steed, true);
        level.m_8767_(ParticleTypes.f_123810_,
                steed.m_20185_(), steed.m_20186_() + 1.8, steed.m_20189_(), 24, 0.6, 0.6, 0.8, 0.05);
        level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(),
                SoundEvents.f_12034_, SoundSource.HOSTILE, 1.5f, 0.9f);
        next(Stage.AIM, now, steed);
    }

    private void next(Stage stage, long now, GentlemanSteedEntity steed) {
        this.stage = stage;
        this.stageStart = now;
        ServerLevel level = (ServerLevel) knight.m_9236_();
        switch (stage) {
            case AIM -> {
                chooseLanding(level, steed);
                steed.setAction(GentlemanSteedEntity.GALLOP);
            }
            case LEAP -> {
                from = steed.m_20182_();
                steed.setAction(GentlemanSteedEntity.LEAP);
            }
            case RUNOUT -> steed.setAction(GentlemanSteedEntity.GALLOP);
            case DISMOUNT -> {
                knight.m_8127_();
                knight.setMove(KnightMove.NONE);
                // step down beside the steed and send it off the field
                double yaw = Math.toRadians(steed.m_146908_() + 90.0F);
                Vec3 at = steed.m_20182_().m_82549_(new Vec3(-Math.sin(yaw), 0, Math.cos(yaw)).m_82490_(1.6));
                knight.m_6021_(at.f_82479_, steed.m_20186_(), at.f_82481_);
                Vec3 c = GentlemanManager.centerOf(attempt()).orElse(steed.m_20182_());
                // Sends the steed 40 blocks toward −Z from the field centre, or from its own spot
                // when no field is known.
                steed.gallopTo(c.m_82520_(0, 0, -GentlemanRules.STEED_STATION_DISTANCE), 0f, 0.9);
                level.m_8767_(ParticleTypes.f_123796_,
                        at.f_82479_, at.f_82480_ + 0.2, at.f_82481_, 12, 0.5, 0.1, 0.5, 0.02);
            }
            default -> {}
        }
    }

    /** Pull an aim point back inside the player's field. */
    private Vec3 clampToField(Vec3 point) {
        // With no point given, aims at the knight himself.
        if (point == null) return knight.m_20182_();
        // With no field centre, the point becomes its own centre and comes back unchanged.
        Vec3 c = GentlemanManager.centerOf(attempt()).orElse(point);
        Vec3 off = new Vec3(point.f_82479_ - c.f_82479_, 0, point.f_82481_ - c.f_82481_);
        double limit = 44.0;
        // Only the horizontal offset is clamped, to 44 blocks. Height is kept.
        if (off.m_82553_() > limit) off = off.m_82541_().m_82490_(limit);
        return new Vec3(c.f_82479_ + off.f_82479_, point.f_82480_, c.f_82481_ + off.f_82481_);
    }

    private void chooseLanding(ServerLevel level, GentlemanSteedEntity steed) {
        LivingEntity victim = pick(level);
        target = victim == null ? null : victim.m_20148_();
        Vec3 point = victim == null
                ? steed.m_20182_().m_82549_(steed.heading().m_82490_(10))
                : victim.m_20182_();
        // keep the landing inside the player's field
        Vec3 clamped = clampToField(point);
        // The landing height is fixed at y = 4, whatever the foe's height.
        landing = new Vec3(clamped.f_82479_, 4f, clamped.f_82481_);
        steed.aim(landing);
        level.m_6263_(null, steed.m_20185_(), steed.m_20186_(), steed.m_20189_(),
                SoundEvents.f_11972_, SoundSource.HOSTILE, 2f, 1.0f);
    }

    /**
     * The jump: until lift-off the steed turns toward the landing, then it
     * follows a parabolic arc from the takeoff point to the landing, clearing
     * blocks along the way.
     */
    private void leap(ServerLevel level, GentlemanSteedEntity steed, int t, long now) {
        if (t > LIFT_OFF && t <= TOUCHDOWN) {
            // f runs from 1/17 on the first airborne tick to exactly 1 at touchdown (t = 21).
            double f = (t - LIFT_OFF) / (double) (TOUCHDOWN - LIFT_OFF);
            // Straight-line height plus a parabola that peaks at LEAP_HEIGHT when f = 0.5: 5 × 4 ×
            // 0.5 × 0.5 = 5.
            double y = from.f_82480_ + (landing.f_82480_ - from.f_82480_) * f + LEAP_HEIGHT * 4.0 * f * (1 - f);
            Vec3 at = new Vec3(from.f_82479_ + (landing.f_82479_ - from.f_82479_) * f, y,
                    from.f_82481_ + (landing.f_82481_ - from.f_82481_) * f);
            steed.flyTo(at, Vec3.f_82478_);
            steed.steer(landing.m_82546_(from), 20f);
            // Clearing fall distance keeps the arc from dealing fall damage on landing.
            steed.f_19789_ = 0f;
            knight.f_19789_ = 0f;
            // clear blocks in the way of steed and rider
            GentlemanManager.breakIn(attempt(),
                    new AABB(at.f_82479_ - 1, at.f_82480_, at.f_82481_ - 1, at.f_82479_ + 1, at.f_82480_ + 3.8, at.f_82481_ + 1));
            if (t == TOUCHDOWN) land(level, steed);
        } else if (t <= LIFT_OFF) {
            steed.steer(landing.m_82546_(steed.m_20182_()), 25f);
        }
        // the rider starts his cleave shortly before touchdown
        if (t == TOUCHDOWN - CLEAVE_LEAD) {
            cleaveAt = now;
            knight.setMove(KnightMove.RIDE_CLEAVE);
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_11676_, SoundSource.HOSTILE, 1.4f, 0.7f);
        }
        // Stays two ticks on the ground after touchdown before the run-out begins.
        if (t >= TOUCHDOWN + 2) next(Stage.RUNOUT, now, steed);
    }

    /** Landing blow: damages and knocks back every foe within the radius. */
    private void land(ServerLevel level, GentlemanSteedEntity steed) {
        steed.clearAim();
        Vec3 at = landing;
        for (LivingEntity victim : level.m_6443_(
                LivingEntity.class,
                new AABB(at, at).m_82377_(LAND_RADIUS + 1, 3, LAND_RADIUS + 1), this::opponent)) {
            Vec3 away = new Vec3(victim.m_20185_() - at.f_82479_, 0, victim.m_20189_() - at.f_82481_);
            if (away.m_82553_() > LAND_RADIUS + victim.m_20205_() / 2) continue;
            // Resetting invulnerability ticks lets this blow land even right after another hit.
            victim.f_19802_ = 0;
            if (victim.m_6469_(knight.m_269291_().m_269333_(knight),
                    (float) (LAND_DAMAGE * knight.damageBonus()))) setHits++;
            // A victim standing exactly on the landing point is pushed along +X rather than along
            // a zero vector.
            if (away.m_82556_() < 1.0e-4) away = new Vec3(1, 0, 0);
            away = away.m_82541_();
            victim.m_147240_(1.3, -away.f_82479_, -away.f_82481_);
            victim.f_19864_ = true;
        }
        // the dust cone
        BlockState ground = level.m_8055_(BlockPos.m_274561_(at.f_82479_, at.f_82480_ - 0.5, at.f_82481_));
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                at.f_82479_, at.f_82480_ + 0.1, at.f_82481_, 70, 2.0, 0.1, 2.0, 0.25);
        level.m_8767_(ParticleTypes.f_123813_,
                at.f_82479_, at.f_82480_ + 0.3, at.f_82481_, 3, 1.4, 0.1, 1.4, 0.0);
        level.m_8767_(ParticleTypes.f_123810_,
                at.f_82479_, at.f_82480_ + 0.5, at.f_82481_, 30, 1.8, 0.2, 1.8, 0.1);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11980_, SoundSource.HOSTILE, 3f, 0.6f);
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_11913_, SoundSource.HOSTILE, 1.2f, 1.0f);
    }

    /** Foes already hit by the current cleave. */
    private final Set<UUID> cleft = new HashSet<>();

    private void cleave(ServerLevel level) {
        // Each swing starts with an empty set, so a foe is struck at most once per cleave.
        cleft.clear();
        float yaw = knight.m_146908_() * 0.017453292F;
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // foes within three blocks of height and inside the swing's shape
        for (LivingEntity victim : level.m_6443_(
                LivingEntity.class,
                knight.m_20191_().m_82377_(7.0, 3.0, 7.0), this::opponent)) {
            double dx = victim.m_20185_() - knight.m_20185_();
            double dz = victim.m_20189_() - knight.m_20189_();
            double dy = victim.m_20186_() - knight.m_20186_();
            if (dy < -3.0 || dy > 3.0) continue;
            if (!KnightMove.RIDE_CLEAVE.inShape(dx, dz, fx, fz, victim.m_20205_() / 2)) continue;
            if (!cleft.add(victim.m_20148_())) continue;
            victim.f_19802_ = 0;
            if (victim.m_6469_(knight.m_269291_().m_269333_(knight),
                    (float) (KnightMove.RIDE_CLEAVE.damage * knight.damageBonus()))) setHits++;
            // A victim at the knight's exact XZ would give a zero vector here.
            Vec3 away = new Vec3(dx, 0, dz).m_82541_();
            victim.m_147240_(0.8, -away.f_82479_, -away.f_82481_);
            victim.f_19864_ = true;
        }
        level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_12317_, SoundSource.HOSTILE, 2f, 0.5f);
        for (int i = 0; i < 9; i++) {
            // Nine particles fanned ±1.6 rad around the facing, at 0.4 rad steps.
            double a = Math.atan2(fz, fx) + (i - 4) * 0.4;
            level.m_8767_(ParticleTypes.f_123766_,
                    knight.m_20185_() + Math.cos(a) * (LAND_RADIUS + 0.3), knight.m_20186_() + 0.4,
                    knight.m_20189_() + Math.sin(a) * (LAND_RADIUS + 0.3), 1, 0, 0, 0, 0);
        }
    }

    /**
     * A foe to charge at this pass, picked at random: players within 80 blocks
     * first, otherwise any foe nearby. One not yet charged is usually preferred;
     * one already met is taken when there is nothing new, or now and then.
     */
    private LivingEntity pick(ServerLevel level) {
        List<LivingEntity> fresh = new ArrayList<>();
        List<LivingEntity> again = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            // 80 × 80 compares squared distance with 80 blocks.
            if (!opponent(p) || p.m_20280_(knight) >= 80 * 80) continue;
            (chosen.contains(p.m_20148_()) ? again : fresh).add(p);
        }
        // Other foes within 48 blocks are considered only when no eligible player is in range.
        if (fresh.isEmpty() && again.isEmpty()) for (LivingEntity e
                : level.m_6443_(LivingEntity.class,
                knight.m_20191_().m_82400_(48.0), this::opponent)) {
            (chosen.contains(e.m_20148_()) ? again : fresh).add(e);
        }
        List<LivingEntity> pool
                = !fresh.isEmpty() && (again.isEmpty() || knight.m_217043_().m_188501_() < 0.75f) ? fresh : again;
        if (pool.isEmpty()) return null;
        LivingEntity p = pool.get(knight.m_217043_().m_188503_(pool.size()));
        chosen.add(p.m_20148_());
        return p;
    }

    /** The foe the pass is angled at, or null once he is no longer a valid opponent. */
    private LivingEntity target(ServerLevel level) {
        // Looks the target up again each tick, so a dead, despawned or no-longer-hostile foe
        // yields null.
        return target != null && level.m_8791_(target) instanceof LivingEntity l
                && opponent(l) ? l : null;
    }

    private boolean opponent(LivingEntity e) {
        return e != knight && e.m_6084_() && !e.m_5833_()
                && !(e instanceof Player pl && pl.m_7500_())
                // steeds are never targets
                && !(e instanceof GentlemanSteedEntity)
                && DungeonAffiliations.relation(knight, e)
                == DungeonFaction.Relation.HOSTILE;
    }

    private GentlemanSteedEntity steed() {
        return knight.m_9236_() instanceof ServerLevel level
                && level.m_8791_(steedId) instanceof GentlemanSteedEntity s && s.m_6084_() ? s : null;
    }

    private UUID attempt() {
        // Null when the tag is absent, in which case the field lookups fall back.
        return knight.getPersistentData().m_128403_("fantasyweapons:gentleman_attempt")
                ? knight.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt") : null;
    }
}
