/*
 * Drives a homing light projectile that has no gravity or block physics, lasts at most 100 ticks
 * and strikes only the living target given to setTarget. Each server tick first checks its own
 * inflated-box hit test against that target. It then either re-aims straight at the target when
 * configureDelayedChain has set direct flight, or scatters for the first 10 ticks and afterwards
 * bends toward the target's mid-height. A hit deals the stored damage, may queue a delayed chain
 * through SuperlightBowHandler, counts rapid hits in the target's persistent data and broadcasts a
 * visual packet. The target id and appearance profile are synced to clients, and damage, speed and
 * profile are saved to NBT.
 */
package com.example.mymod.Superlight;

import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SuperlightVisualPacket;
import com.example.mymod.tianshu.TianshuGuardianService;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class LightArrowEntity extends AbstractArrow {

    /**
     * Entity id of the homing target, -1 until setTarget runs; clients resolve the target from it
     * in tick.
     */
    private static final EntityDataAccessor<Integer> TARGET_ID =
            SynchedEntityData.m_135353_(LightArrowEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Profile synced to clients and sent in the hit packet and delayed chain; setAppearanceProfile
     * stores 0 for any value the resolver rejects.
     */
    private static final EntityDataAccessor<Integer> APPEARANCE_PROFILE =
            SynchedEntityData.m_135353_(LightArrowEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Held directly on the server; on clients it stays null until tick looks it up by TARGET_ID.
     */
    private LivingEntity target;
    /**
     * Unit vector picked in setTarget and added to motion during the first 10 ticks; zero until a
     * target is set.
     */
    private Vec3 scatterDir = Vec3.f_82478_;
    /**
     * Scales every flight speed below: 1.2 while scattering, 1.5 while tracking, 2.0 in direct
     * flight.
     */
    private float speedMultiplier = 1.0F;
    /**
     * These four values are set only by configureDelayedChain and are passed to
     * scheduleDelayedChain after a hit that deals damage.
     */
    private boolean triggerDelayedChain;
    private float delayedChainDamage;
    private int delayedChainPunch;
    private boolean delayedChainNoFalloff;
    /**
     * When true, tick skips scattering and tracking and re-aims straight at the target every tick.
     */
    private boolean directFlight;
    private float damage = 5.0F;

    /**
     * Gravity and physics are off from creation, so the arrow moves only by the motion tick
     * assigns.
     */
    public LightArrowEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.m_36790_(true);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // -1 matches no entity, so the client lookup in tick finds nothing until a real id
        // arrives.
        this.f_19804_.m_135372_(TARGET_ID, -1);
        this.f_19804_.m_135372_(APPEARANCE_PROFILE, 0);
    }

    /**
     * Invalid profiles are stored as 0 rather than rejected, so callers never need to validate
     * first.
     */
    public void setAppearanceProfile(int profile) {
        this.f_19804_.m_135381_(APPEARANCE_PROFILE,
                SuperlightAppearanceResolver.validProfile(profile) ? profile : 0);
    }

    public int getAppearanceProfile() {
        return f_19804_.m_135370_(APPEARANCE_PROFILE);
    }

    /**
     * The target must be non-null because its id is read at once. Before normalising, the scatter
     * components span -1..1 horizontally and -0.2..1.8 vertically, so the spread leans upward: a
     * random 0.1 gives a y of 0 and 0.9 gives 1.6.
     */
    public void setTarget(LivingEntity target) {
        this.target = target;
        this.f_19804_.m_135381_(TARGET_ID, target.m_19879_());

        // 初始散射方向：随机
        this.scatterDir = new Vec3(
                (this.f_19796_.m_188500_() - 0.5) * 2,
                (this.f_19796_.m_188500_() - 0.1) * 2,
                (this.f_19796_.m_188500_() - 0.5) * 2
        ).m_82541_();
    }

    public void setDamage(float damage) {this.damage = damage;}

    /**
     * Values below 0.1, including zero or negatives, become 0.1, so the arrow always keeps moving.
     */
    public void setSpeedMultiplier(float speedMultiplier) {
        this.speedMultiplier = Math.max(0.1F, speedMultiplier);
    }

    /**
     * Aims at once when a live target is already set; otherwise tick does the aiming once the
     * target is known, since directFlight is already true.
     */
    public void configureDelayedChain(float chainDamage, int punchLevel, boolean torrentAttunement) {
        this.triggerDelayedChain = true;
        this.delayedChainDamage = chainDamage;
        this.delayedChainPunch = punchLevel;
        this.delayedChainNoFalloff = torrentAttunement;
        this.directFlight = true;
        if (target != null && target.m_6084_()) {
            aimDirectlyAtTarget(target);
        }
    }

    /**
     * With a player owner, that player's owned legion members are excluded from collision, so the
     * arrow passes through them.
     */
    @Override
    protected boolean m_5603_(Entity entity) {
        Entity owner = this.m_19749_();
        if (owner instanceof Player player
                && entity instanceof LivingEntity livingEntity
                && LegionRelations.isOwnedLegionMember(player, livingEntity)) {
            return false;
        }
        return super.m_5603_(entity);
    }

    /**
     * Left empty so touching the arrow gives the player nothing.
     */
    @Override
    public void m_6123_(Player player) {
        // do nothing
    }

    /**
     * Only entity results are forwarded; the empty block handler below means blocks neither stop
     * nor remove the arrow.
     */
    @Override
    protected void m_6532_(HitResult result) {
        if (result instanceof EntityHitResult eResult) {
            this.m_5790_(eResult);
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
    }

    @Override
    public void m_8119_() {
        // ⚠️ 必须在 super.tick() 之前设置！
        Vec3 previousPos = this.m_20182_();
        // No-physics and the in-ground flag are reset before the base tick, so the base tick never
        // treats the arrow as landed; the flag is cleared again afterwards for the same reason.
        this.m_36790_(true);  // 每tick重新确保处于无物理状态
        this.f_36703_ = false;

        super.m_8119_();

        // 在 super.tick() 之后再清除一次
        this.f_36703_ = false;

        // Runs before the client-side return, so clients also resolve the target from the synced
        // id.
        if (this.target == null) {
            Entity e = this.m_9236_().m_6815_(f_19804_.m_135370_(TARGET_ID));
            if (e instanceof LivingEntity le) {
                this.target = le;
            }
        }

        // Everything below runs only on the server.
        if (this.m_9236_().f_46443_) return;

        // Lifetime cap: past 100 ticks, five seconds at 20 ticks per second, the arrow is removed
        // whether or not it hit.
        if (f_19797_ > 100) {
            this.m_146870_();
            return;
        }

        // A missing or dead target ends the arrow, since there is nothing left to home on.
        if (this.target == null || !this.target.m_6084_()) {
            this.m_146870_();
            return;
        }

        // The target box grows by 0.35 on each side. A hit counts if the arrow ends inside it or
        // if the segment from previousPos to the new position crosses it, so an arrow moving 1.5
        // blocks per tick cannot skip past a thin mob.
        AABB hitBox = this.target.m_20191_().m_82400_(0.35D);
        if (hitBox.m_82390_(this.m_20182_())
                || hitBox.m_82371_(previousPos, this.m_20182_()).isPresent()) {
            this.m_5790_(new EntityHitResult(this.target));
            return;
        }

        // Direct flight returns before the scatter and tracking phases.
        if (this.directFlight) {
            aimDirectlyAtTarget(this.target);
            this.m_20242_(true);
            return;
        }

        // --- 1. 散射阶段 (0 - 10 ticks) ---
        if (f_19797_ < 10) {
            // 保持并强化散射趋势
            Vec3 newMotion = this.m_20184_().m_82549_(scatterDir.m_82490_(0.2));
            // Each scatter tick renormalises motion to 1.2 × speedMultiplier; the guard avoids
            // normalising a near-zero vector.
            if (newMotion.m_82556_() > 1.0E-6) {
                this.m_20256_(newMotion.m_82541_().m_82490_(1.2 * this.speedMultiplier));
            }
        }
        // --- 2. 追踪阶段 (10+ ticks) ---
        else {
            // The aim point is the target's feet raised by half its height, its vertical middle.
            Vec3 targetPos = this.target.m_20182_().m_82520_(0.0, this.target.m_20206_() * 0.5, 0.0);
            // The heading moves 30% of the way toward the target each tick and is renormalised:
            // current (1,0,0) and target (0,0,1) blend to (0.7,0,0.3), a turn of about 23 degrees,
            // giving a curved approach instead of a snap.
            Vec3 toTargetDir = targetPos.m_82546_(this.m_20182_()).m_82541_();

            // 当前的飞行方向
            Vec3 currentDir = this.m_20184_().m_82556_() < 1.0E-6 ? toTargetDir : this.m_20184_().m_82541_();

            // 方向插值 (追踪弧度)
            Vec3 newDir = currentDir.m_165921_(toTargetDir, 0.3).m_82541_();

            // 速度设定
            this.m_20256_(newDir.m_82490_(1.5 * this.speedMultiplier));
        }

        // No-gravity is reasserted after each scatter or tracking update.
        this.m_20242_(true);
    }

    /**
     * Sets speed to 2.0 × speedMultiplier toward mid-height; when the arrow already sits on the
     * aim point, motion is left unchanged.
     */
    private void aimDirectlyAtTarget(LivingEntity target) {
        Vec3 targetPos = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
        Vec3 direction = targetPos.m_82546_(this.m_20182_());
        if (direction.m_82556_() > 1.0E-6) {
            this.m_20256_(direction.m_82541_().m_82490_(2.0 * this.speedMultiplier));
            this.f_36703_ = false;
        }
    }

    /**
     * Reached from the base hit handler and from tick's own box test. Legion members and
     * intercepted shots return without removing the arrow; a sanctuary refusal or any damage
     * attempt removes it.
     */
    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity hit = result.m_82443_();
        if (!(hit instanceof LivingEntity)) return;

        if (this.m_9236_().f_46443_) return;

        if (this.m_19749_() instanceof Player owner && hit instanceof LivingEntity livingEntity) {
            if (LegionRelations.isOwnedLegionMember(owner, livingEntity)) {
                return;
            }
        }
        // When sanctuary rules refuse the hit, the arrow is removed without dealing damage.
        if (!DoriaSanctuaryRules.checkEntities(
                DoriaSanctuaryRules.responsibleEntity(this), this, (LivingEntity) hit).allowed()) {
            this.m_146870_();
            return;
        }
        // If the defending player intercepts the shot, nothing further happens here.
        if (hit instanceof ServerPlayer defenderPlayer
                && TianshuGuardianService.tryInterceptTargetedProjectile(defenderPlayer, this)) {
            return;
        }
        LivingEntity livingTarget = (LivingEntity) hit;
        // Invulnerability ticks are zeroed first, so several light arrows landing in quick
        // succession each deal damage.
        livingTarget.f_19802_ = 0;

        boolean dealt;
        // For player owners, the hurt call runs inside a training-damage scope tagged with this
        // skill, closed by try-with-resources even if hurt throws.
        if (this.m_19749_() instanceof ServerPlayer sp) {
            try (TrainingDamageContext.Scope ignored = TrainingDamageContext.push(sp, "superlight.light_arrow")) {
                dealt = livingTarget.m_6469_(this.m_269291_().m_269425_(), damage);
            }
        } else {
            dealt = livingTarget.m_6469_(this.m_269291_().m_269425_(), damage);
        }
        // The delayed chain is queued only when damage actually landed, the chain is configured
        // and the owner is a server player.
        if (dealt && triggerDelayedChain && this.m_19749_() instanceof ServerPlayer chainOwner) {
            SuperlightBowHandler.scheduleDelayedChain(chainOwner, livingTarget, delayedChainDamage,
                    delayedChainPunch, delayedChainNoFalloff, getAppearanceProfile());
        }

        if (this.m_9236_() instanceof ServerLevel sl) {
            // Track multiple hits on the same target to trigger a converge (×8) effect
            long currentTick = sl.m_46467_();
            // A missing last-hit tick reads as 0, so the first hit starts at 1. A hit within 10
            // ticks of the previous one adds to the count: hits at ticks 100, 104 and 110 count 1,
            // 2 and 3, but a hit at tick 121 restarts at 1.
            long lastTick = livingTarget.getPersistentData().m_128454_("superlight_last_hit_tick");
            int hits;
            if (currentTick - lastTick <= 10) {
                hits = livingTarget.getPersistentData().m_128451_("superlight_hits") + 1;
            } else {
                hits = 1;
            }
            livingTarget.getPersistentData().m_128405_("superlight_hits", hits);
            livingTarget.getPersistentData().m_128356_("superlight_last_hit_tick", currentTick);

            // On the eighth counted hit, the sound plays and both keys are removed, so the next
            // hit starts again from 1.
            boolean converged = hits >= 8;
            if (converged) {
                // play converge sound and reset counters so another burst is needed
                livingTarget.m_9236_().m_5594_(null, livingTarget.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 1.0F, 1.5F);
                livingTarget.getPersistentData().m_128473_("superlight_hits");
                livingTarget.getPersistentData().m_128473_("superlight_last_hit_tick");
            }

            Vec3 targetCenter = livingTarget.m_20182_().m_82520_(0.0, livingTarget.m_20206_() * 0.5, 0.0);
            UUID ownerId = this.m_19749_() == null ? new UUID(0L, 0L) : this.m_19749_().m_20148_();
            // Sent to players within 96 blocks of the target centre in this dimension; the long
            // value is entity id × 31 + age, for example id 100 at tick 7 gives 3107, and
            // converged becomes 1 or 0.
            ModMessages.sendToAllAround(
                    new SuperlightVisualPacket(
                            4,
                            ownerId,
                            livingTarget.m_19879_(),
                            this.m_20182_(),
                            targetCenter,
                            getAppearanceProfile(),
                            this.m_19879_() * 31L + this.f_19797_,
                            converged ? 1 : 0
                    ),
                    sl.m_46472_(),
                    targetCenter.f_82479_,
                    targetCenter.f_82480_,
                    targetCenter.f_82481_,
                    96.0D);
        }
        this.m_146870_();
    }

    /**
     * Damage and speed are written so a reloaded arrow keeps its strength and pace.
     */
    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("AppearanceProfile", getAppearanceProfile());
        tag.m_128350_("VisualDamage", this.damage);
        tag.m_128350_("VisualSpeed", this.speedMultiplier);
    }

    /**
     * Tags without the damage or speed keys keep the defaults 5.0 and 1.0; the profile goes
     * through setAppearanceProfile, so an invalid stored value becomes 0.
     */
    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setAppearanceProfile(tag.m_128451_("AppearanceProfile"));
        if (tag.m_128441_("VisualDamage")) {
            this.damage = tag.m_128457_("VisualDamage");
        }
        if (tag.m_128441_("VisualSpeed")) {
            this.speedMultiplier = tag.m_128457_("VisualSpeed");
        }
    }

    /**
     * Returns the empty stack, so this arrow yields no item.
     */
    @Override
    protected ItemStack m_7941_() { return ItemStack.f_41583_; }
}
