package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * CHARGE windup → charge → recover → stunned.
 * During the first {@value #LOCK} ticks of the windup he tracks the target; after that the direction is fixed
 * and the dash runs straight. Running into a wall breaks the blocks ahead and leaves him dazed for
 * {@value #STUN} ticks; damage taken during that window is amplified.
 */
final class KnightCharge extends KnightSkillBase {

    /**
     * The windup lasts 70 ticks; the last 6, after LOCK, hold a fixed heading so the dash can be
     * sidestepped.
     */
    static final int WINDUP   = 70;
    /** Ticks of the windup spent turning toward the target before the direction is fixed. */
    static final int LOCK     = 64;
    static final int RECOVER  = 14;
    /**
     * Stun outlasts the windup; while stage is 3, incoming damage is multiplied by STUNNED_TAKEN.
     */
    static final int STUN     = 90;
    static final double SPEED = 1.15;
    /**
     * The dash ends after this distance; at SPEED 1.15 per tick that is 21 ticks, since 20 × 1.15
     * = 23 falls short.
     */
    static final double RANGE = 24.0;
    /** Horizontal reach around his hitbox within which opponents are struck. */
    static final double HIT_RADIUS = 1.5;
    static final float DAMAGE = 16.0F;
    static final float STUNNED_TAKEN = 1.3F;

    private final UUID target;
    /**
     * Stages advance only 0 → 1 → 2 or 0 → 1 → 3; recover and stunned both end the skill.
     */
    private int stage;        // 0 winding, 1 charging, 2 recover, 3 stunned
    private long stageStart;
    private float yaw;
    private double travelled;
    /**
     * Each opponent is struck at most once per charge, however many ticks they stay in the box.
     */
    private final Set<UUID> struck = new HashSet<>();

    KnightCharge(GentlemanKnightEntity knight, LivingEntity target, long now) {
        super(knight);
        this.target = target.m_20148_();
        this.stageStart = now;
        this.yaw = knight.m_146908_();
        // Navigation is stopped here and again every tick so pathing never fights the scripted
        // movement.
        knight.m_21573_().m_26573_();
        knight.setMove(KnightMove.CHARGE_WINDUP);
        knight.setSkillTarget(target.m_19879_());
        // Announce the charge.
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_11679_, SoundSource.HOSTILE, 1.6F, 0.6F);
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_11974_, SoundSource.HOSTILE, 1.4F, 0.6F);
    }

    @Override
    public void tick(ServerLevel level) {
        long now = level.m_46467_();
        // Ticks since the current stage began; next() resets stageStart, so every stage counts
        // from zero.
        int t = (int) (now - stageStart);
        knight.m_21573_().m_26573_();

        switch (stage) {
            case 0 -> {
                // Track the target for the first part of the windup, then fix the direction and hold still.
                LivingEntity victim = level.m_8791_(target) instanceof LivingEntity l && opponent(l) ? l : null;
                // If the target is gone or no longer an opponent, the last heading is kept from
                // the first tick on.
                if (t < LOCK && victim != null) {
                    turnToward(victim.m_20182_(), 22F);
                    yaw = knight.m_146908_();
                } else {
                    face(yaw);
                }
                // Dust kicked up from the ground under him.
                if (t % 8 == 4) {
                    BlockState ground = level.m_8055_(BlockPos.m_274561_(knight.m_20185_(), knight.m_20186_() - 0.5, knight.m_20189_()));
                    level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                            knight.m_20185_(), knight.m_20186_() + 0.1, knight.m_20189_(),
                            8, 0.3, 0.05, 0.3, 0.05);
                }
                // Plays once, on the tick the heading locks, as an audible cue that the direction
                // is now fixed.
                if (t == LOCK) {
                    level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                            SoundEvents.f_12517_, SoundSource.HOSTILE, 1.8F, 1.4F);
                }
                if (t >= WINDUP) {
                    next(1, now, KnightMove.CHARGE_RUN);
                }
            }
            case 1 -> dash(level, now);
            case 2 -> {
                if (t >= RECOVER) finish();
            }
            case 3 -> {
                if (t % 6 == 0) {
                    level.m_8767_(ParticleTypes.f_123797_, knight.m_20185_(), knight.m_20186_() + 2.7,
                            knight.m_20189_(), 3, 0.3, 0.05, 0.3, 0);
                }
                if (t >= STUN) finish();
            }
        }
    }

    private void dash(ServerLevel level, long now) {
        face(yaw);
        Vec3 f = forward(yaw);
        // A small downward component keeps him pressed to the ground so the dash follows slopes
        // and drops.
        knight.m_6478_(MoverType.SELF, new Vec3(f.f_82479_ * SPEED, -0.08, f.f_82481_ * SPEED));
        // Distance is counted per tick, not measured, so time spent blocked by entities still
        // counts toward RANGE.
        travelled += SPEED;
        // Dust trail along the charge.
        level.m_8767_(ParticleTypes.f_123796_, knight.m_20185_(), knight.m_20186_() + 0.1, knight.m_20189_(),
                2, 0.2, 0.02, 0.2, 0.01);
        // Uses absolute game time, so the footstep rhythm is not aligned to the dash start.
        if (level.m_46467_() % 4L == 0) {
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_11677_, SoundSource.HOSTILE, 0.8F, 0.7F);
        }

        // Run over opponents in his path, once each.
        AABB box = knight.m_20191_().m_82377_(HIT_RADIUS, 0.5, HIT_RADIUS);
        for (LivingEntity v : level.m_6443_(LivingEntity.class, box, this::opponent)) {
            // Set.add returns false for someone already struck, which skips them.
            if (!struck.add(v.m_20148_())) continue;
            // Clearing invulnerability ticks lets the hit land even right after other damage.
            v.f_19802_ = 0;
            v.m_6469_(knight.m_269291_().m_269333_(knight), (float) (DAMAGE * knight.damageBonus()));
            // Throw them aside and off balance.
            Vec3 side = new Vec3(-f.f_82481_, 0, f.f_82479_);
            Vec3 d = v.m_20182_().m_82546_(knight.m_20182_());
            // Sign of the victim's offset along the dash's right-hand side picks which way they
            // are thrown; dead-centre (0) defaults to +1.
            double s = Math.signum(d.m_82526_(side));
            // The knockback API takes the direction to push from, hence the negated components;
            // 0.4 of forward is mixed in.
            v.m_147240_(1.6, -(side.f_82479_ * (s == 0 ? 1 : s) + f.f_82479_ * 0.4),
                                -(side.f_82481_ * (s == 0 ? 1 : s) + f.f_82481_ * 0.4));
            v.f_19864_ = true;
            level.m_6263_(null, v.m_20185_(), v.m_20186_(), v.m_20189_(),
                    SoundEvents.f_12314_, SoundSource.HOSTILE, 1.4F, 0.7F);
        }

        // Without a known centre the distance is 0, so only RANGE or a collision can end the dash.
        double fromCentre = GentlemanManager.centerOf(attempt())
                .map(c -> knight.m_20182_().m_82546_(c).m_165924_()).orElse(0D);
        // Horizontal collision flag from the move above; checked after moving so this tick's
        // collision counts.
        if (knight.f_19862_) {
            // Running into a wall stuns him; any other collision just ends the dash.
            if (wallAhead(level, f)) stun(level, f, now);
            else next(2, now, KnightMove.NONE);
        } else if (travelled >= RANGE || fromCentre > 46.0) {
            next(2, now, KnightMove.NONE);
        }
    }

    /** Whether a non-air block stands in the three columns ahead; one particular block type cancels the check. */
    private boolean wallAhead(ServerLevel level, Vec3 f) {
        // Half his width to each side, so the three probe columns span his body.
        Vec3 side = new Vec3(-f.f_82481_, 0, f.f_82479_).m_82490_(knight.m_20205_() / 2);
        Vec3 front = knight.m_20182_().m_82549_(f.m_82490_(knight.m_20205_() / 2 + 0.6));
        boolean wall = false;
        for (Vec3 ahead : new Vec3[] {front, front.m_82549_(side), front.m_82546_(side)}) {
            for (int y = 0; y < 3; y++) {
                BlockState state = level.m_8055_(BlockPos.m_274561_(
                        ahead.f_82479_, knight.m_20186_() + y + 0.1, ahead.f_82481_));
                // This block type anywhere in the probed columns makes the check fail, even if
                // other columns are walls.
                if (state.m_60713_(Blocks.f_50375_)) return false;
                // Air and one other block type do not count as a wall.
                wall |= !state.m_60795_() && !state.m_60713_(Blocks.f_152480_);
            }
        }
        return wall;
    }

    /** The charge breaks the blocks ahead and leaves him dazed. */
    private void stun(ServerLevel level, Vec3 f, long now) {
        // Centred one block past his front edge; the broken area is 3×3 horizontally and 3 high
        // from his feet.
        Vec3 ahead = knight.m_20182_().m_82549_(f.m_82490_(knight.m_20205_() / 2 + 1.0));
        GentlemanManager.breakIn(attempt(), new AABB(ahead.f_82479_ - 1.5, knight.m_20186_(), ahead.f_82481_ - 1.5,
                ahead.f_82479_ + 1.5, knight.m_20186_() + 3, ahead.f_82481_ + 1.5));
        // Impact sounds and particles at the wall.
        level.m_6263_(null, ahead.f_82479_, ahead.f_82480_, ahead.f_82481_, SoundEvents.f_12601_, SoundSource.HOSTILE, 2.0F, 0.6F);
        level.m_6263_(null, ahead.f_82479_, ahead.f_82480_, ahead.f_82481_, SoundEvents.f_11668_, SoundSource.HOSTILE, 1.4F, 0.6F);
        level.m_8767_(ParticleTypes.f_123813_, ahead.f_82479_, knight.m_20186_() + 1.2, ahead.f_82481_, 2, 0.4, 0.4, 0.4, 0);
        GentlemanManager.knightSays(knight, "windmill", 50);
        // Clears the skill target, since he no longer pursues anyone while dazed.
        knight.setSkillTarget(-1);
        next(3, now, KnightMove.DAZED);
    }

    private void next(int stage, long now, KnightMove pose) {
        this.stage = stage;
        this.stageStart = now;
        knight.setMove(pose);
    }

    private void finish() {
        knight.setMove(KnightMove.NONE);
        knight.setSkillTarget(-1);
        done = true;
    }

    /** True while he is dazed after hitting a wall. */
    boolean stunned() {
        return stage == 3;
    }

    /** The opponent this charge was aimed at. */
    java.util.UUID target() {
        return target;
    }

    @Override
    public void abort() {
        finish();
    }

    @Override
    public float incoming(DamageSource source, float amount, long now) {
        // Returns a multiplier, not an amount; callers scale the damage themselves.
        return stage == 3 ? STUNNED_TAKEN : 1F;
    }
}
