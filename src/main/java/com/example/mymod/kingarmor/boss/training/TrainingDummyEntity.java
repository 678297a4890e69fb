/*
 * An immovable mob used as a training target, whose health, damage gating, mob type and
 * interaction are all delegated to TrainingGroundManager. On the server, hurt() runs the normal
 * damage path between prepareForHit and restoreDisplayedHealth, and die() skips vanilla death.
 * tick() calls maintainEntity each tick, a synced flag tells clients whether training is active,
 * and the court id links the dummy to its court across saves.
 */
package com.example.mymod.kingarmor.boss.training;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class TrainingDummyEntity extends PathfinderMob implements Enemy {
       private static final String COURT_ID = "TrainingCourtId";
       private static final EntityDataAccessor<Boolean> TRAINING_ACTIVE =
                     SynchedEntityData.m_135353_(TrainingDummyEntity.class, EntityDataSerializers.f_135035_);
       public static final float DEFAULT_HEALTH = 20.0F;
       private UUID courtId;

       /**
        * The first flag call is repeated after loading, so saved data cannot leave it off.
        */
       public TrainingDummyEntity(EntityType<? extends PathfinderMob> type, Level level) {
              super(type, level);
              m_21557_(true);
              m_6593_(Component.m_237115_("entity.fantasyweapons.training_dummy"));
              m_20340_(true);
       }

       /**
        * Knockback resistance of 1.0 and zero movement speed, together with the velocity reset in
        * tick, keep hits from moving the dummy.
        */
       public static AttributeSupplier.Builder createAttributes() {
              return Mob.m_21552_()
                            .m_22268_(Attributes.f_22276_, DEFAULT_HEALTH)
                            .m_22268_(Attributes.f_22284_, 0.0)
                            .m_22268_(Attributes.f_22285_, 0.0)
                            .m_22268_(Attributes.f_22278_, 1.0)
                            .m_22268_(Attributes.f_22279_, 0.0);
       }

       public void setCourtId(UUID courtId) {
              this.courtId = courtId;
       }

       public UUID getCourtId() {
              return courtId;
       }

       public void setTrainingActive(boolean active) {
              f_19804_.m_135381_(TRAINING_ACTIVE, active);
       }

       @Override
       protected void m_8097_() {
              super.m_8097_();
              f_19804_.m_135372_(TRAINING_ACTIVE, false);
       }

       @Override
       public float m_21223_() {
              // Clients see the stored value, while the server reports whatever the manager
              // derives from it.
              float stored = super.m_21223_();
              return m_9236_().f_46443_ ? stored : TrainingGroundManager.healthFor(this, stored);
       }

       @Override
       public void m_8119_() {
              super.m_8119_();
              // Keep the dummy in place horizontally; only vertical motion is kept
              m_20334_(0.0D, m_20184_().f_82480_, 0.0D);
              if (!m_9236_().f_46443_) {
                     TrainingGroundManager.maintainEntity(this);
                     // Clearing the invulnerability timer every server tick lets the next hit land
                     // at once.
                     f_19802_ = 0;
              }
       }

       @Override
       public boolean m_6469_(DamageSource source, float amount) {
              // Client-side calls, and hits the manager rejects, return false before any state
              // changes.
              if (m_9236_().f_46443_ || !TrainingGroundManager.canReceiveDamage(this, source)) {
                     return false;
              }
              TrainingGroundManager.prepareForHit(this);
              // The timer is cleared before the vanilla path so rapid hits are not absorbed as
              // repeats, and again afterwards, with the death timer, so a hit leaves no cooldown
              // or death animation behind.
              f_19802_ = 0;
              boolean damaged = super.m_6469_(source, amount);
              TrainingGroundManager.restoreDisplayedHealth(this);
              f_19802_ = 0;
              f_20919_ = 0;
              return damaged;
       }

       @Override
       public void m_6667_(DamageSource source) {
              // super is not called, so vanilla death handling is skipped; health is restored and
              // the death timer reset instead.
              TrainingGroundManager.restoreDisplayedHealth(this);
              f_20919_ = 0;
       }

       @Override
       protected InteractionResult m_6071_(Player player, InteractionHand hand) {
              // Only main-hand clicks count, so one click does not fire once for each hand;
              // CONSUME is returned only when open() reports success.
              if (hand != InteractionHand.MAIN_HAND) {
                     return InteractionResult.PASS;
              }
              if (player instanceof ServerPlayer serverPlayer) {
                     if (TrainingGroundManager.interactionLocked(this)) {
                            return InteractionResult.PASS;
                     }
                     return TrainingGroundManager.open(serverPlayer, this)
                                   ? InteractionResult.CONSUME
                                   : InteractionResult.PASS;
              }
              return InteractionResult.PASS;
       }

       @Override
       public boolean m_6094_() {
              return false;
       }

       @Override
       public boolean m_6097_() {
              // Always true on clients; on the server, true only while the synced training flag is
              // set.
              return m_9236_().f_46443_ || f_19804_.m_135370_(TRAINING_ACTIVE);
       }

       @Override
       public boolean m_6573_(Player player) {
              return false;
       }

       @Override
       public MobType m_6336_() {
              return TrainingGroundManager.mobType(this);
       }

       @Override
       public void m_7380_(CompoundTag tag) {
              super.m_7380_(tag);
              // A null court id writes no tag, and loading a tag without one resets the field to
              // null.
              if (courtId != null) {
                     tag.m_128362_(COURT_ID, courtId);
              }
       }

       @Override
       public void m_7378_(CompoundTag tag) {
              super.m_7378_(tag);
              courtId = tag.m_128403_(COURT_ID) ? tag.m_128342_(COURT_ID) : null;
              m_21557_(true);
       }
}
