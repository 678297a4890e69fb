/*
 * Drives a windmill rig through idle, windup, slam and exposed phases, each keyed by the synced
 * action and timed with actionTicks. While idle it paths to the bound knight and, once nextSlam
 * has passed and shouldSlam agrees, faces the knight and winds up. Windup holds still and sprays
 * warning particles until WINDMILL_WINDUP ticks. Slam hits harmable targets in the strip and
 * clears placed blocks, and after 12 ticks the rig stays exposed for WINDMILL_EXPOSED ticks before
 * idling on a cooldown. Incoming damage, glow and the loop clock all depend on the phase.
 */
package com.example.mymod.gentleman.entity;

import com.example.mymod.gentleman.GentlemanManager;
import com.example.mymod.gentleman.GentlemanRules;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A windmill rig that winds up, slams the strip in front of it, then stays exposed and takes
 *  extra damage for a while. */
public class GentlemanWindmillEntity extends GentlemanRigMob {
    public static final int WINDUP = 1, SLAM = 2, EXPOSED = 3;

    /**
     * Game time before which no new windup may start; it begins at 0, so the first slam is
     * possible at once, and it is not saved.
     */
    private long nextSlam;

    public GentlemanWindmillEntity(EntityType<? extends net.minecraft.world.entity.monster.Monster> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, GentlemanRules.WINDMILL_HEALTH).m_22268_(Attributes.f_22279_, GentlemanRules.WINDMILL_SPEED)
                .m_22268_(Attributes.f_22278_, 1.0).m_22268_(Attributes.f_22277_, 96.0).m_22268_(Attributes.f_22281_, 1.0);
    }

    @Override
    public String animation(int action) {
        return switch (action) { case WINDUP -> "windup"; case SLAM -> "slam"; case EXPOSED -> "exposed"; default -> null; };
    }

    /** While exposed, the loop clock stays at the tick the action began. */
    @Override
    public float loopSeconds(float partial) {
        return action() == EXPOSED ? (this.f_19797_ - actionTicks()) / 20f : super.loopSeconds(partial);
    }

    @Override
    public float glow(float partial) {
        // Windup glow ramps linearly to 0.35 over 1.5 s (0.175 at 0.75 s); exposed glow ramps to
        // full over 0.5 s (0.5 at 0.25 s).
        return switch (action()) {
            case WINDUP -> 0.35f * Math.min(1f, actionSeconds(partial) / 1.5f);
            case EXPOSED -> Math.min(1f, actionSeconds(partial) / 0.5f);
            default -> 0f;
        };
    }

    public boolean exposed() { return action() == EXPOSED; }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        // All phase logic runs on the server only; clients just read the synced action.
        if (!(m_9236_() instanceof ServerLevel level)) return;
        LivingEntity knight = knight();
        long now = level.m_46467_();
        switch (action()) {
            case WINDUP -> {
                // stands still while winding up, warning over the strip
                this.m_21573_().m_26573_();
                // Warnings fire whenever actionTicks is a multiple of 4; slam switches the action
                // away from WINDUP, so it fires only once per windup.
                if (actionTicks() % 4 == 0) warn(level);
                if (actionTicks() >= GentlemanRules.WINDMILL_WINDUP) slam(level);
            }
            case SLAM -> { if (actionTicks() >= 12) setAction(EXPOSED); }
            case EXPOSED -> {
                this.m_21573_().m_26573_();
                // The cooldown counts from the end of the exposed phase, not from the slam.
                if (actionTicks() >= GentlemanRules.WINDMILL_EXPOSED) { setAction(NONE); nextSlam = now + GentlemanRules.WINDMILL_COOLDOWN; }
            }
            default -> {
                if (knight == null) return;
                if (this.f_19797_ % 20 == 0 || this.m_21573_().m_26571_()) this.m_21573_().m_5624_(knight, 1.0);
                if (now >= nextSlam && shouldSlam(level, knight)) {
                    face(knight.m_20182_());
                    setAction(WINDUP);
                    level.m_5594_(null, m_20183_(), SoundEvents.f_12627_, SoundSource.HOSTILE, 2.0f, 0.4f);
                }
            }
        }
    }

    /** Slams when the knight or a harmable player is in the strip, when blocked, or when something
     *  placed in the attempt lies just ahead. */
    private boolean shouldSlam(ServerLevel level, LivingEntity knight) {
        if (inSlamBox(knight)) return true;
        for (Player player : level.m_6907_()) if (canHarm(player) && inSlamBox(player)) return true;
        UUID trial = attempt();
        // The placed-block check looks within 3 blocks of a point 2.5 blocks ahead; && binds
        // tighter than ||, so being blocked alone is enough even with no attempt bound.
        Vec3 ward = m_20182_().m_82549_(forward().m_82490_(2.5));
        return this.f_19862_ || trial != null && GentlemanManager.hasPlacedNear(trial, ward, 3.0);
    }

    /** The 6.5 block strip ahead along the facing, 5 blocks wide plus the target's width. */
    boolean inSlamBox(LivingEntity target) {
        // Projects the offset onto the facing and its perpendicular: for a target 0.6 wide sitting
        // 2.7 to the side, 2.7 < 2.5 + 0.3 = 2.8 passes, while anything more than 4 blocks above
        // or below fails.
        Vec3 facing = forward();
        Vec3 right = new Vec3(-facing.f_82481_, 0.0, facing.f_82479_);
        Vec3 rel = target.m_20182_().m_82546_(m_20182_());
        double ahead = rel.m_82526_(facing), side = Math.abs(rel.m_82526_(right));
        return ahead > -0.5 && ahead < GentlemanRules.WINDMILL_SLAM_LENGTH && side < 2.5 + target.m_20205_() / 2 && Math.abs(target.m_20186_() - m_20186_()) < 4;
    }

    private void warn(ServerLevel level) {
        Vec3 facing = forward();
        Vec3 right = new Vec3(-facing.f_82481_, 0.0, facing.f_82479_);
        // Ten random points per call, 1 to 6.5 blocks ahead and up to 2.5 to either side, matching
        // the slam strip's width.
        for (int i = 0; i < 10; i++) {
            double ahead = 1.0 + this.m_217043_().m_188500_() * 5.5;
            double side = (this.m_217043_().m_188500_() - 0.5) * 5.0;
            Vec3 point = m_20182_().m_82549_(facing.m_82490_(ahead)).m_82549_(right.m_82490_(side));
            level.m_8767_(ParticleTypes.f_123777_, point.f_82479_, point.f_82480_ + 0.1, point.f_82481_, 1, 0.0, 0.02, 0.0, 0.0);
        }
    }

    /** Hits everything harmable in the strip and breaks placed blocks in front. */
    private void slam(ServerLevel level) {
        // The action changes first so the windup branch will not call slam again on the next tick.
        setAction(SLAM);
        Vec3 facing = forward();
        Vec3 center = m_20182_().m_82549_(facing.m_82490_(3.25));
        // The box is centred halfway along a 6.5 strip and is wider than the strip; inSlamBox in
        // the filter does the exact test.
        AABB box = new AABB(center, center).m_82377_(6.5, 4.0, 6.5);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, box, e -> canHarm(e) && inSlamBox(e))) {
            // Clearing f_19802_ right before the hit lets the slam land even on a victim that was
            // just hit.
            victim.f_19802_ = 0;
            boolean knight = victim instanceof GentlemanKnightEntity;
            victim.m_6469_(m_269291_().m_269333_(this), knight ? GentlemanRules.WINDMILL_SLAM_KNIGHT_DAMAGE : GentlemanRules.WINDMILL_SLAM_DAMAGE);
            // The knight takes its own damage value and gets no push; other victims are launched
            // 1.1 along the facing and 0.45 up.
            if (!knight) {
                victim.m_5997_(facing.f_82479_ * 1.1, 0.45, facing.f_82481_ * 1.1);
                victim.f_19864_ = true;
            }
        }
        UUID trial = attempt();
        if (trial != null) GentlemanManager.destroyPlaced(trial, center, 4.25, 6.0);
        for (int i = 0; i < 24; i++) {
            Vec3 point = center.m_82520_((this.m_217043_().m_188500_() - 0.5) * 5.0, 0.1, (this.m_217043_().m_188500_() - 0.5) * 5.0);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50745_.m_49966_()), point.f_82479_, point.f_82480_, point.f_82481_, 3, 0.2, 0.3, 0.2, 0.1);
        }
        level.m_8767_(ParticleTypes.f_123813_, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, 2, 1.2, 0.2, 1.2, 0.0);
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_12601_, SoundSource.HOSTILE, 2.0f, 0.5f);
        level.m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11913_, SoundSource.HOSTILE, 1.0f, 0.6f);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Two damage types bypass the multiplier; all others are scaled by the exposed or closed
        // factor, so with a factor of 2 a 5-point hit deals 10.
        if (!source.m_276093_(DamageTypes.f_268724_) && !source.m_276093_(DamageTypes.f_286979_)) amount *= exposed() ? GentlemanRules.WINDMILL_EXPOSED_TAKEN : GentlemanRules.WINDMILL_CLOSED_TAKEN;
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && exposed() && m_9236_() instanceof ServerLevel level)
            level.m_8767_(ParticleTypes.f_123756_, m_20185_(), m_20186_() + 2.2, m_20189_(), 2, 0.4, 0.3, 0.4, 0.0);
        return hurt;
    }

    @Override public void m_147240_(double strength, double x, double z) {}
}
