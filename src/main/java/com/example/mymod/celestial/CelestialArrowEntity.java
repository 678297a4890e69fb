/*
 * Homing projectile that the server points at a stored target every tick and that deals damage
 * through its own hit test instead of vanilla collision. setup must be called after construction
 * to supply the target, damage and flags. The target UUID, damage, ratio, speed and flags go to
 * NBT, so a reloaded arrow can look its target up again. Each server tick tests the segment
 * travelled that tick against the target and passes a hit to performManualHit. That method applies
 * legion, sanctuary and guardian rules before applyDamageToEntity deals physical damage, a
 * true-damage share of pre-hit health and an optional ammo refund on a kill.
 */
package com.example.mymod.celestial;

import com.example.mymod.Divine.GodformSuppressionHandler;
import com.example.mymod.ModDamageSources;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.tianshu.TianshuGuardianService;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class CelestialArrowEntity extends AbstractArrow {
    /**
     * Length the velocity vector is scaled to on every server tick; black-arrow shots use twice
     * this, 5.0, and loading never goes below it.
     */
    private static final float BASE_FLIGHT_SPEED = 2.5f;
    /**
     * Suppression length passed on a hit when suppressGodform is set; 200 ticks is 10 seconds at
     * the standard 20 ticks per second.
     */
    private static final int GODFORM_SUPPRESSION_TICKS = 200;
    /**
     * Live target reference, not saved; after a load it is null until a server tick looks it up
     * again through targetId.
     */
    @Nullable private LivingEntity target;
    @Nullable private UUID targetId;
    @Nullable private UUID sourceBowId;
    /**
     * Amount given to the vanilla damage call on a hit; it is also the physical half of
     * guardianThreatDamage.
     */
    private float storedDamage;
    /**
     * Fraction of the target's pre-hit health dealt as true damage; for example, 0.1 against 40
     * health deals 4.
     */
    private float storedTrueDamageRatio;
    private float flightSpeed = BASE_FLIGHT_SPEED;
    /**
     * Both flags are set from the single attunementSix argument in setup and saved separately.
     */
    private boolean restoreAmmoOnKill;
    private boolean suppressGodform;

    /**
     * Starts with no target; if setup is never called, the first server tick finds target and
     * targetId null and discards the arrow.
     */
    public CelestialArrowEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.m_36790_(true);
    }

    protected ItemStack m_7941_() { return ItemStack.f_41583_; }

    /** Never collides with legion members owned by the shooting player. */
    @Override
    protected boolean m_5603_(Entity candidate) {
        // Arrows without a player owner, and candidates that are not living, skip the legion check
        // and use the inherited rule.
        Entity owner = m_19749_();
        if (owner instanceof Player player
                && candidate instanceof LivingEntity living
                && LegionRelations.isOwnedLegionMember(player, living)) {
            return false;
        }
        return super.m_5603_(candidate);
    }

    /** The arrow cannot be picked up. */
    public void m_6123_(Player player) { }

    /**
     * Stores both the live target and its UUID so the target survives a save and reload.
     * blackArrowVelocity doubles the speed from 2.5 to 5.0; attunementSix turns on both the kill
     * refund and godform suppression.
     */
    public void setup(LivingEntity target, float damage, float trueDamageRatio,
                      boolean blackArrowVelocity, boolean attunementSix, UUID sourceBowId) {
        this.target = target; targetId = target.m_20148_(); storedDamage = damage; storedTrueDamageRatio = trueDamageRatio;
        flightSpeed = blackArrowVelocity ? BASE_FLIGHT_SPEED * 2.0f : BASE_FLIGHT_SPEED;
        restoreAmmoOnKill = attunementSix;
        suppressGodform = attunementSix;
        this.sourceBowId = sourceBowId;
    }

    /**
     * Physical damage plus the true-damage share of the defender's current health.
     */
    public float guardianThreatDamage(LivingEntity defender) {
        // Without a defender only the physical part counts. Each part is clamped at zero on its
        // own; for example, 6 damage and ratio 0.25 against a defender at 20 health gives 6 + 5 =
        // 11.
        if (defender == null) return Math.max(0.0f, storedDamage);
        return Math.max(0.0f, storedDamage) + Math.max(0.0f, defender.m_21223_() * storedTrueDamageRatio);
    }

    /**
     * Both overrides are empty, so hit results found by the inherited tick cause nothing; all
     * damage goes through performManualHit.
     */
    @Override protected void m_6532_(HitResult result) { }
    @Override protected void m_8060_(BlockHitResult result) { }

    @Override
    public void m_8119_() {
        // Position before the inherited movement; together with the position after it, this forms
        // the segment swept this tick.
        Vec3 previousPosition = this.m_20182_();
        this.m_36790_(true);
        // Vanilla hit handling is disabled; damage comes only from the manual target hit.
        this.f_36703_ = false; super.m_8119_(); this.f_36703_ = false;
        // Client copies run only the inherited tick; lookup, hit tests, steering and discarding
        // happen on the server.
        if (this.m_9236_().f_46443_) {
            return;
        }
        if (!this.m_9236_().f_46443_) {
            // After a reload target is null but targetId survives. If the UUID no longer resolves
            // to a living entity, target stays null and the arrow is discarded below.
            if (target == null && targetId != null && this.m_9236_() instanceof ServerLevel serverLevel) {
                Entity resolved = serverLevel.m_8791_(targetId);
                if (resolved instanceof LivingEntity living) target = living;
            }
            // A missing or dead target discards the arrow at once.
            if (target != null && target.m_6084_()) {
                // 手动追踪与碰撞
                Vec3 targetPos;
                // For the dragon the aim point is the position of its f_31080_ part; any other
                // target is aimed at half its height above its position.
                if (target instanceof EnderDragon dragon) {
                    targetPos = dragon.f_31080_.m_20182_();
                } else {
                    targetPos = target.m_20182_().m_82520_(0, target.m_20206_() / 2, 0);
                }
                
                Vec3 toTarget = targetPos.m_82546_(this.m_20182_());
                // Hit radius is 2.0 for the dragon, else half the width plus 0.3 with a floor of
                // 0.65. A width of 0.6 gives 0.6, raised to 0.65, and a width of 1.4 gives 1.0.
                double minDist = (target instanceof EnderDragon) ? 2.0 : Math.max(0.65, target.m_20205_() * 0.5 + 0.3);
                // 按本 tick 的移动线段检测命中
                boolean sweptPointHit = distanceToSegmentSqr(targetPos, previousPosition, this.m_20182_())
                        <= minDist * minDist;
                // The box test, inflated by 0.35, hits when the new position lies inside it or the
                // swept segment crosses it, which catches targets whose aim point is far from the
                // path. The dragon relies on the point test alone.
                boolean sweptBoundsHit = !(target instanceof EnderDragon)
                        && (target.m_20191_().m_82400_(0.35).m_82390_(this.m_20182_())
                        || target.m_20191_().m_82400_(0.35).m_82371_(previousPosition, this.m_20182_()).isPresent());
                // Returns right after the hit attempt so steering is skipped, including when
                // performManualHit returns without discarding.
                if (sweptPointHit || sweptBoundsHit) {
                    performManualHit(target);
                    return;
                }
                
                // 平滑追踪：计算转向向量并应用
                Vec3 direction = toTarget.m_82541_();
                // 速度维持在 flightSpeed，方向转向目标方向
                this.m_20256_(direction.m_82490_(flightSpeed));
                
                // 始终保持非落地状态
                this.f_36703_ = false;
            } else {
                // This also covers an arrow that never received a target through setup.
                this.m_146870_();
            }
            
            if (this.f_19797_ < 0) {
                if (this.m_9236_() instanceof ServerLevel serverlevel) {
                    double x = this.m_20185_();
                    double y = this.m_20186_();
                    double z = this.m_20189_();
                    Vec3 motion = this.m_20184_();
                    // p1 and p2 are unit vectors at right angles to the motion and to each other,
                    // so cos and sin mixes of them trace circles in the plane across the flight
                    // path.
                    Vec3 axis = motion.m_82541_();
                    Vec3 p1 = axis.m_82537_(new Vec3(0, 1, 0)).m_82541_();
                    // When the motion is nearly vertical, its cross product with straight up is
                    // almost zero, so the X axis is used instead.
                    if (p1.m_82556_() < 0.01) p1 = axis.m_82537_(new Vec3(1, 0, 0)).m_82541_();
                    Vec3 p2 = axis.m_82537_(p1).m_82541_();

                    for (ServerPlayer player : serverlevel.m_6907_()) {
                        // Players whose m_20280_ value exceeds 16384, which is 128 squared, get
                        // none of these particles.
                        if (player.m_20280_(this) > 16384) continue;

                        // 1. 核心光弧
                        if (this.f_19797_ % 4 == 0) {
                            // Twelve directions 30 degrees apart at radius 0.5 make one full ring
                            // on every fourth tick.
                            for (int j = 0; j < 12; j++) {
                                double ang = Math.toRadians(j * 30);
                                double rx = (p1.f_82479_ * Math.cos(ang) + p2.f_82479_ * Math.sin(ang)) * 0.5;
                                double ry = (p1.f_82480_ * Math.cos(ang) + p2.f_82480_ * Math.sin(ang)) * 0.5;
                                double rz = (p1.f_82481_ * Math.cos(ang) + p2.f_82481_ * Math.sin(ang)) * 0.5;
                                serverlevel.m_8624_(player, ParticleTypes.f_123796_, true, x, y, z, 1, rx, ry, rz, 0.05);
                            }
                        }
                        
                        // 2. 环绕光球
                        for (int i = 0; i < 3; i++) {
                            // The three orbs start 120 degrees apart and turn at 20, 25 and 30
                            // degrees per tick, while the orbit radius swings between 0.2 and 0.4.
                            double angleOffset = this.f_19797_ * (20 + i * 5) + i * 120;
                            double angle = Math.toRadians(angleOffset);
                            double orbitRadius = 0.3 + Math.sin(this.f_19797_ * 0.5) * 0.1; // 呼吸轨道
                            double ox = (p1.f_82479_ * Math.cos(angle) + p2.f_82479_ * Math.sin(angle)) * orbitRadius;
                            double oy = (p1.f_82480_ * Math.cos(angle) + p2.f_82480_ * Math.sin(angle)) * orbitRadius;
                            double oz = (p1.f_82481_ * Math.cos(angle) + p2.f_82481_ * Math.sin(angle)) * orbitRadius;
                            
                            // 核心光球
                            serverlevel.m_8624_(player, ParticleTypes.f_123810_, true, x + ox, y + oy, z + oz, 1, 0, 0, 0, 0);
                            
                            // 装饰光点
                            if (this.f_19797_ % 2 == 0) {
                                serverlevel.m_8624_(player, ParticleTypes.f_175827_, true, x + ox, y + oy, z + oz, 1, 0, 0, 0, 0.02);
                            }
                        }

                        // 3. 时空裂隙
                        if (this.f_19797_ % 2 == 0) {
                            // Picks a random point on a ring of radius 1.5 and sends the particle
                            // with count 0 and the negated offset, which points from that point
                            // back to the arrow.
                            double a = this.f_19796_.m_188500_() * Math.PI * 2;
                            double rad = 1.5;
                            double rx2 = (p1.f_82479_ * Math.cos(a) + p2.f_82479_ * Math.sin(a)) * rad;
                            double ry2 = (p1.f_82480_ * Math.cos(a) + p2.f_82480_ * Math.sin(a)) * rad;
                            double rz2 = (p1.f_82481_ * Math.cos(a) + p2.f_82481_ * Math.sin(a)) * rad;
                            serverlevel.m_8624_(player, ParticleTypes.f_123789_, true, x + rx2, y + ry2, z + rz2, 0, -rx2, -ry2, -rz2, 0.1);
                        }

                        // 4. 能量溢出
                        serverlevel.m_8624_(player, ParticleTypes.f_175830_, true, x, y, z, 1, 0.01, 0.01, 0.01, 0.05);
                        
                        // 5. 拖尾残留
                        if (this.f_19797_ > 10 && this.f_19797_ % 3 == 0) {
                            serverlevel.m_8624_(player, ParticleTypes.f_123747_, true, x, y, z, 1, 0, 0, 0, 0);
                        }
                    }
                    this.f_36703_ = false;
                }
            }
        }
    }

    /** Squared distance from a point to the segment between start and end. */
    private static double distanceToSegmentSqr(Vec3 point, Vec3 start, Vec3 end) {
        // A zero-length segment, meaning the arrow did not move, falls back to the distance from
        // the start point and avoids dividing by zero.
        Vec3 segment = end.m_82546_(start);
        double segmentLengthSqr = segment.m_82556_();
        if (segmentLengthSqr < 1.0E-8D) {
            return point.m_82557_(start);
        }
        // Projects the point onto the segment as a fraction of its length, clamped to 0..1 so the
        // nearest point stays between the ends. For example, start (0,0,0), end (2,0,0) and point
        // (1,1,0) give 0.5 and a squared distance of 1.
        double progress = Mth.m_14008_(point.m_82546_(start).m_82526_(segment) / segmentLengthSqr, 0.0D, 1.0D);
        return point.m_82557_(start.m_82549_(segment.m_82490_(progress)));
    }

    // --- 保存追踪状态 ---
    @Override
    public void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        // UUIDs are written only when set. The live target reference is not saved and is rebuilt
        // from Target on the server.
        super.m_7380_(tag);
        if (targetId != null) tag.m_128362_("Target", targetId);
        if (sourceBowId != null) tag.m_128362_("SourceBow", sourceBowId);
        tag.m_128350_("StoredDamage", storedDamage);
        tag.m_128350_("StoredTrueDamageRatio", storedTrueDamageRatio);
        tag.m_128350_("FlightSpeed", flightSpeed);
        tag.m_128379_("RestoreAmmoOnKill", restoreAmmoOnKill);
        tag.m_128379_("SuppressGodform", suppressGodform);
    }

    @Override
    public void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        // Missing UUIDs load as null; with no target id, the next server tick discards the arrow.
        targetId = tag.m_128403_("Target") ? tag.m_128342_("Target") : null;
        sourceBowId = tag.m_128403_("SourceBow") ? tag.m_128342_("SourceBow") : null;
        storedDamage = tag.m_128457_("StoredDamage");
        storedTrueDamageRatio = tag.m_128457_("StoredTrueDamageRatio");
        // Saved speed is floored at the base, so a saved 5.0 stays 5.0, while an absent or smaller
        // value becomes 2.5.
        flightSpeed = tag.m_128441_("FlightSpeed")
                ? Math.max(BASE_FLIGHT_SPEED, tag.m_128457_("FlightSpeed"))
                : BASE_FLIGHT_SPEED;
        restoreAmmoOnKill = tag.m_128471_("RestoreAmmoOnKill");
        suppressGodform = tag.m_128471_("SuppressGodform");
    }

    // --- 重要：强行接管碰撞判定 (手动追踪) ---
    private void performManualHit(LivingEntity target) {
        // An arrow with no player owner is discarded without damage. For a player owner, an owned
        // legion member or a hit the sanctuary rules forbid also discards the arrow harmlessly. A
        // Tianshu interception returns without damaging or discarding.
        Entity owner = m_19749_();
        if (owner instanceof Player player) {
            if (LegionRelations.isOwnedLegionMember(player, target)) {
                m_146870_();
                return;
            }
            // Doria sanctuary rules may forbid this hit.
            if (!com.example.mymod.doria.DoriaSanctuaryRules.checkEntities(player, this, target).allowed()) {
                m_146870_();
                return;
            }
            if (target instanceof ServerPlayer defender
                    && TianshuGuardianService.tryInterceptTargetedProjectile(defender, this)) {
                return;
            }
            if (this.m_9236_() instanceof ServerLevel serverlevel) {
                // 视觉反馈
                serverlevel.m_8767_(ParticleTypes.f_123812_, this.m_20185_(), this.m_20186_(), this.m_20189_(), 1, 0, 0, 0, 0);
                this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_11860_, SoundSource.PLAYERS, 1.0F, 2.0F);
            }
            
            // A dragon target sends the damage to its f_31080_ part when that is non-null, else to
            // the body; f_19802_ is zeroed first on the entity that was targeted.
            if (target instanceof EnderDragon dragon) {
                dragon.f_19802_ = 0;
                applyDamageToEntity(player, dragon.f_31080_ != null ? dragon.f_31080_ : dragon);
            } else {
                target.f_19802_ = 0;
                applyDamageToEntity(player, target);
            }
            // Discarded after every hit that gets this far, so each arrow deals damage once.
            this.m_146870_();
        } else {
            this.m_146870_();
        }
    }

    /**
     * The entity tracked for health and the kill check is the hit entity itself, or f_31010_ when
     * a dragon part was hit. Health is read before the physical hit, so the true share uses
     * pre-hit health; for example, ratio 0.2 on a target at 50 health adds 10 even if the physical
     * hit lowered it.
     */
    private void applyDamageToEntity(Player player, Entity hitTarget) {
        LivingEntity living = hitTarget instanceof LivingEntity entity ? entity
                : hitTarget instanceof net.minecraft.world.entity.boss.EnderDragonPart part ? part.f_31010_ : null;
        if (living != null) living.f_19802_ = 0;
        boolean wasAlive = living != null && living.m_6084_();
        float healthBeforeHit = living == null ? 0.0f : living.m_21223_();
        // Suppression is applied before either damage call, so both calls meet the suppressed
        // state.
        if (this.suppressGodform && living != null) {
            GodformSuppressionHandler.suppressIfGodform(living, GODFORM_SUPPRESSION_TICKS);
        }
        // Server players get a TrainingDamageContext scope tagged for the physical part;
        // try-with-resources closes it right after the damage call, even when that call throws.
        if (player instanceof ServerPlayer melee) {
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(
                    melee, "celestial_downfall.obliteration.physical")) {
                hitTarget.m_6469_(player.m_269291_().m_269418_(this, player), storedDamage);
            }
        } else {
            hitTarget.m_6469_(player.m_269291_().m_269418_(this, player), storedDamage);
        }

        // True damage uses the CELESTIAL_JUDGMENT type from the damage-type registry, with the
        // player as both arguments after the type.
        DamageSource source = new DamageSource(
                player.m_9236_().m_9598_().m_175515_(Registries.f_268580_)
                        .m_246971_(ModDamageSources.CELESTIAL_JUDGMENT),
                player,
                player);
        // With no living entity to track, no true damage is dealt and the refund is impossible.
        if (living != null) {
            if (player instanceof ServerPlayer true_) {
                try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(
                        true_, "celestial_downfall.obliteration.true")) {
                    TrueDamageService.deal(living, source, healthBeforeHit * this.storedTrueDamageRatio);
                }
            } else {
                TrueDamageService.deal(living, source, healthBeforeHit * this.storedTrueDamageRatio);
            }
        }
        // The refund needs the target alive before the hit and no longer alive after both damage
        // steps, plus a recorded bow id. findOwnedStack must then return a non-empty stack, which
        // receives 3 ammo.
        if (this.restoreAmmoOnKill && wasAlive && living != null && !living.m_6084_()
                && this.sourceBowId != null) {
            ItemStack source_bow = CelestialDownfallBowItem.findOwnedStack(player, this.sourceBowId);
            if (!source_bow.m_41619_()) {
                CelestialAmmoHandler.addAmmo(source_bow, player, 3);
            }
        }
    }
}
