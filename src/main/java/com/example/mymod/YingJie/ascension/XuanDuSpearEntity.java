/*
 * Spear projectile that flies in straight, capped steps, pierces living targets along its path,
 * then embeds and hits everything near the embed point. The launching constructor records the
 * owner's attack, damage multiplier and weapon, plus the manager's session and epoch, so all later
 * damage uses launch-time values; m_7380_ and m_7378_ carry these across saves. Each m_8119_ call
 * first confirms that the owner still qualifies and that YingJieAscensionManager still accepts
 * this spear, removing it otherwise. It then either counts down the embedded lifetime or advances
 * flight. Embedding, impact and removal each report back to YingJieAscensionManager, and the
 * shared pierced set keeps one spear from damaging a target twice.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.YingJie.YingJieHelper;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.tianshu.TianshuGuardianService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

public final class XuanDuSpearEntity extends Projectile {
    /**
     * Three synced values, with defaults set in m_8097_; EMBEDDED switches m_8119_ from the flight
     * step to the lifetime countdown.
     */
    private static final EntityDataAccessor<Boolean> EMBEDDED = SynchedEntityData
            .m_135353_(XuanDuSpearEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> QI_COLOR = SynchedEntityData
            .m_135353_(XuanDuSpearEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> APPEARANCE_PROFILE = SynchedEntityData
            .m_135353_(XuanDuSpearEntity.class, EntityDataSerializers.f_135028_);
    private static final String EMBEDDED_KEY = "Embedded";
    private static final String QI_COLOR_KEY = "QiColor";
    private static final String APPEARANCE_PROFILE_KEY = "AppearanceProfile";
    private static final String EXPIRES_AT_KEY = "ExpiresAt";
    private static final String START_X_KEY = "StartX";
    private static final String START_Y_KEY = "StartY";
    private static final String START_Z_KEY = "StartZ";
    private static final String BASE_ATTACK_KEY = "BaseAttack";
    private static final String YUHUA_MULTIPLIER_KEY = "YuhuaMultiplier";
    private static final String WEAPON_KEY = "Weapon";
    private static final String LIFECYCLE_SESSION_KEY = "LifecycleSession";
    private static final String OWNER_EPOCH_KEY = "OwnerEpoch";
    /**
     * Caps the straight-line distance from launchPosition, not the total path length; when the cap
     * is reached, the spear embeds where it stands.
     */
    private static final double MAX_DISTANCE = 64.0D;
    /**
     * UUIDs of targets this spear has already damaged; collectHits skips them and impact only
     * knocks them back. The set is not saved, so it starts empty again after a reload.
     */
    private final Set<UUID> pierced = new HashSet<>();
    /**
     * Reference point for the MAX_DISTANCE cap; plant moves it to the planted position.
     */
    private Vec3 launchPosition = Vec3.f_82478_;
    /**
     * Game time at which an embedded spear is removed; zero, the value when the tag lacks the key,
     * turns the expiry check off.
     */
    private long expiresAt;
    private float storedBaseAttack;
    /**
     * Defaults to 1.0, the same fallback m_7378_ uses when the key is missing.
     */
    private float storedYuhuaMultiplier = 1.0F;
    /**
     * Source of the per-target enchantment bonus and of the appearance instance id.
     */
    private ItemStack weaponSnapshot = ItemStack.f_41583_;
    /**
     * Session and epoch captured at launch; the package-private getters let the manager decide
     * whether this spear is still current.
     */
    private UUID lifecycleSession;
    private long ownerEpoch;
    /**
     * In-memory guard so registerSpear runs once per loaded instance; it is not saved, so a
     * reloaded spear registers again on its first valid step.
     */
    private boolean registered;

    public XuanDuSpearEntity(EntityType<? extends XuanDuSpearEntity> type, Level level) {
        super(type, level);
        this.m_20242_(true);
        this.f_19794_ = true;
    }

    public XuanDuSpearEntity(Level level, ServerPlayer owner, ItemStack weapon, Vec3 position, Vec3 velocity) {
        this(ModEntityTypes.XUAN_DU_SPEAR.get(), level);
        this.m_5602_(owner);
        this.m_146884_(position);
        this.launchPosition = position;
        this.m_20256_(velocity);
        // Damage inputs are fixed here; later changes to the owner's attributes or weapon do not
        // change this spear's hits.
        this.storedBaseAttack = (float) owner.m_21133_(Attributes.f_22281_)
                + PlayerAttackDamageService.collectFlatBaseBonus(owner, weapon);
        this.storedYuhuaMultiplier = YingJieHelper.getYuhuaDamageMultiplier(owner);
        this.weaponSnapshot = weapon.m_41777_();
        this.f_19804_.m_135381_(APPEARANCE_PROFILE, YingJieAppearanceResolver.visualProfile(weapon));
        // Both values must still match the manager's current state, or m_8119_ removes the spear.
        this.lifecycleSession = YingJieAscensionManager.currentSpearSession();
        this.ownerEpoch = YingJieAscensionManager.currentSpearEpoch(owner.m_20148_());
        // The same flag is set again in m_7378_, so a spear loaded from disk also carries it.
        this.getPersistentData().m_128379_("mymod:from_ying_jie", true);
        this.updateRotation(velocity);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(EMBEDDED, false);
        this.f_19804_.m_135372_(QI_COLOR, -1);
        this.f_19804_.m_135372_(APPEARANCE_PROFILE, 585);
    }

    public boolean isEmbedded() {
        return this.f_19804_.m_135370_(EMBEDDED);
    }

    public int getQiColor() {
        return this.f_19804_.m_135370_(QI_COLOR);
    }

    public void setQiColor(int color) {
        this.f_19804_.m_135381_(QI_COLOR, color);
    }

    public int getAppearanceProfile() {
        // Sanitized on read as well as on write, so a value arriving through sync or load still
        // passes sanitizeProfile.
        return YingJieAppearanceResolver.sanitizeProfile(this.f_19804_.m_135370_(APPEARANCE_PROFILE));
    }

    public void setAppearanceProfile(int appearanceProfile) {
        this.f_19804_.m_135381_(APPEARANCE_PROFILE,
                YingJieAppearanceResolver.sanitizeProfile(appearanceProfile));
    }

    public UUID getAppearanceInstanceId() {
        return YingJieAppearanceResolver.instanceId(this.weaponSnapshot);
    }

    /**
     * With no defender, the enchantment term is dropped. For example, base 10 and multiplier 1.5
     * give 15, and an enchantment bonus of 2.5 against a defender gives (10 + 2.5) * 1.5 = 18.75.
     * Negative results clamp to 0.
     */
    public float guardianThreatDamage(LivingEntity defender) {
        if (defender == null) {
            return Math.max(0.0F, this.storedBaseAttack * this.storedYuhuaMultiplier);
        }
        float enchantment = EnchantmentHelper.m_44833_(this.weaponSnapshot,
                defender.m_6336_());
        return Math.max(0.0F, (this.storedBaseAttack + enchantment) * this.storedYuhuaMultiplier);
    }

    public void resetLifetime(long gameTime) {
        // 2,400 ticks after the given time; for example, game time 1,000 expires at 3,400.
        this.expiresAt = gameTime + 2_400L;
    }

    /**
     * Puts the spear straight into the embedded state without flight, impact damage or the
     * onSpearEmbedded callback, and starts a fresh lifetime.
     */
    public void plant(ServerPlayer owner, Vec3 position) {
        this.m_5602_(owner);
        this.launchPosition = position;
        this.f_19804_.m_135381_(EMBEDDED, true);
        this.m_20256_(Vec3.f_82478_);
        this.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        // Points the model straight down.
        this.updateRotation(new Vec3(0.0D, -1.0D, 0.0D));
        this.resetLifetime(this.m_9236_().m_46467_());
    }

    public UUID ownerId() {
        Entity owner = this.m_19749_();
        // Null when the owner reference is gone.
        return owner == null ? null : owner.m_20148_();
    }

    UUID lifecycleSession() {
        return this.lifecycleSession;
    }

    long ownerEpoch() {
        return this.ownerEpoch;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Nothing below runs when m_5776_ reports true.
        if (this.m_9236_().m_5776_()) {
            return;
        }

        Entity rawOwner = this.m_19749_();
        // The owner must be a ServerPlayer in this spear's level who passes m_6084_, fails
        // m_5833_, is unsealed and has attunement 3, and the manager must still accept this
        // spear's lifecycle.
        if (!(rawOwner instanceof ServerPlayer owner)
                || !owner.m_6084_() || owner.m_5833_() || owner.m_9236_() != this.m_9236_()
                || YingJieAscension.isSealed(owner)
                || !YingJieAscension.hasAttunement(owner, 3)
                || !YingJieAscensionManager.isSpearLifecycleValid(owner, this)) {
            this.m_146870_();
            return;
        }
        // Registration happens only after the checks above pass.
        this.registerWithManager();

        if (this.isEmbedded()) {
            // Velocity is zeroed each call, so an embedded spear stays in place.
            this.m_20256_(Vec3.f_82478_);
            if (this.expiresAt > 0L && this.m_9236_().m_46467_() >= this.expiresAt) {
                this.m_146870_();
            }
            return;
        }

        // Flight step, capped so the spear never travels past MAX_DISTANCE from its launch point
        Vec3 start = this.m_20182_();
        Vec3 velocity = this.m_20184_();
        // For example, a spear 60 blocks from launch has 4 left; a velocity of length 5 meets
        // that, so reachesMaximum is true and the step is shortened to 4 blocks along the same
        // direction.
        double remainingDistance = MAX_DISTANCE - this.launchPosition.m_82554_(start);
        if (remainingDistance <= 0.0001D) {
            this.embed(owner, start);
            return;
        }
        boolean reachesMaximum = velocity.m_82553_() >= remainingDistance;
        Vec3 intendedEnd = reachesMaximum
                ? start.m_82549_(velocity.m_82541_().m_82490_(remainingDistance))
                : start.m_82549_(velocity);
        // Traces against block collision shapes only; fluids do not stop the spear.
        BlockHitResult blockHit = this.m_9236_().m_45547_(new ClipContext(start, intendedEnd,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        Vec3 blockEnd = blockHit.m_6662_() == HitResult.Type.MISS ? intendedEnd : blockHit.m_82450_();
        double availableDistance = start.m_82554_(blockEnd);
        // Targets are gathered only up to blockEnd, so anything past a blocking wall is not hit
        // this step.
        List<LivingEntity> hits = this.collectHits(owner, start, blockEnd);
        Vec3 finalEnd = blockEnd;

        // Pierces every target along the path; a boss stops the spear at its hit point
        boolean stoppedOnBoss = false;
        for (LivingEntity target : hits) {
            // Entry point on the target's box, inflated by 0.45; the box centre is used if the
            // segment misses it.
            Vec3 hitPoint = target.m_20191_().m_82400_(0.45D)
                    .m_82371_(start, blockEnd).orElse(target.m_20191_().m_82399_());
            if (start.m_82554_(hitPoint) > availableDistance + 0.0001D) {
                continue;
            }
            // A disallowed target removes the whole spear, not just that hit.
            if (!DoriaSanctuaryRules.checkEntities(owner, this, target).allowed()) {
                this.m_146870_();
                return;
            }
            if (target instanceof ServerPlayer defender
                    && TianshuGuardianService.tryInterceptTargetedProjectile(defender, this)) {
                // An intercepted spear does not move, embed or hit the remaining targets this
                // call.
                return;
            }
            this.damage(owner, target);
            // Bosses end the pierce: targets beyond the boss in this step are not damaged, and the
            // spear embeds at the boss's hit point.
            if (YingJieAscension.isBoss(target)) {
                finalEnd = hitPoint;
                stoppedOnBoss = true;
                break;
            }
        }

        this.m_6034_(finalEnd.f_82479_, finalEnd.f_82480_, finalEnd.f_82481_);
        this.updateRotation(velocity);
        // Embeds on a boss stop, a block hit or reaching the distance cap; otherwise it stays in
        // flight at finalEnd.
        if (stoppedOnBoss || blockHit.m_6662_() != HitResult.Type.MISS || reachesMaximum) {
            this.embed(owner, finalEnd);
        }
    }

    private List<LivingEntity> collectHits(ServerPlayer owner, Vec3 start, Vec3 end) {
        // Box around the whole segment, padded by one block, so entities partly beside the path
        // are still tested against their own inflated box.
        AABB path = new AABB(start, end).m_82400_(1.0D);
        List<LivingEntity> result = new ArrayList<>(this.m_9236_().m_6443_(
                LivingEntity.class, path,
                target -> !this.pierced.contains(target.m_20148_())
                        && YingJieTargeting.isValidTarget(owner, target, true, false)
                        && target.m_20191_().m_82400_(0.45D)
                                .m_82371_(start, end).isPresent()));
        // Nearest targets first
        result.sort(Comparator.comparingDouble(target ->
                start.m_82557_(target.m_20191_().m_82399_())));
        return result;
    }

    private void damage(ServerPlayer owner, LivingEntity target) {
        // Repeats the sanctuary check so the method also guards other callers.
        if (!DoriaSanctuaryRules.checkEntities(owner, this, target).allowed()) {
            return;
        }
        // Marked before the hurt call, so a hit that deals nothing still counts as pierced.
        this.pierced.add(target.m_20148_());
        float enchantment = EnchantmentHelper.m_44833_(this.weaponSnapshot,
                target.m_6336_());
        // Same formula as guardianThreatDamage with a defender, clamped at 0.
        float amount = Math.max(0.0F, (this.storedBaseAttack + enchantment)
                * this.storedYuhuaMultiplier);
        target.f_19802_ = 0;
        // The training context stays open only for the hurt call; try-with-resources closes it
        // even if the call throws.
        try (TrainingDamageContext.Scope ignored =
                     TrainingDamageContext.push(owner, "ying_jie.xuandu")) {
            PlayerAttackDamageService.hurtWithResolvedBaseBonuses(owner, target,
                    YingJieDamage.physical(owner, this), amount);
        }
    }

    private void embed(ServerPlayer owner, Vec3 position) {
        // An already embedded spear does not repeat the impact.
        if (this.isEmbedded()) {
            return;
        }
        // A position the sanctuary rules disallow removes the spear without any impact.
        if (!(this.m_9236_() instanceof ServerLevel serverLevel)
                || !DoriaSanctuaryRules.checkPosition(owner, this, serverLevel, position).allowed()) {
            this.m_146870_();
            return;
        }
        // The impact runs while EMBEDDED is still false, before the spear is pinned in place.
        this.impact(owner, position);
        this.f_19804_.m_135381_(EMBEDDED, true);
        this.m_20256_(Vec3.f_82478_);
        this.m_6034_(position.f_82479_, position.f_82480_, position.f_82481_);
        this.resetLifetime(this.m_9236_().m_46467_());
        YingJieAscensionManager.onSpearEmbedded(owner, this);
    }

    private void impact(ServerPlayer owner, Vec3 center) {
        // Cube reaching 3 blocks from the centre along each axis.
        AABB area = new AABB(center, center).m_82400_(3.0D);
        for (LivingEntity target : this.m_9236_().m_6443_(LivingEntity.class, area,
                entity -> YingJieTargeting.isValidTarget(owner, entity, true, false))) {
            if (!DoriaSanctuaryRules.checkEntities(owner, this, target).allowed()) {
                continue;
            }
            // Targets already pierced in flight only get knocked back
            if (!this.pierced.contains(target.m_20148_())) {
                float enchantment = EnchantmentHelper.m_44833_(this.weaponSnapshot,
                        target.m_6336_());
                // Half the base attack with the full enchantment bonus; for example, (10 * 0.5 +
                // 2.5) * 1.5 = 11.25.
                float amount = Math.max(0.0F, (this.storedBaseAttack * 0.5F + enchantment)
                        * this.storedYuhuaMultiplier);
                target.f_19802_ = 0;
                try (TrainingDamageContext.Scope ignored =
                             TrainingDamageContext.push(owner, "ying_jie.xuandu.impact")) {
                    PlayerAttackDamageService.hurtWithResolvedBaseBonuses(owner, target,
                            YingJieDamage.physical(owner, this), amount);
                }
                this.pierced.add(target.m_20148_());
            }
            // Horizontal push of length 0.35 away from the centre, plus a fixed 0.18 upward; a
            // target sitting on the centre gets no push.
            Vec3 push = target.m_20182_().m_82546_(center);
            if (push.m_82556_() > 1.0E-5D) {
                push = push.m_82541_().m_82490_(0.35D);
                target.m_5997_(push.f_82479_, 0.18D, push.f_82481_);
                target.f_19864_ = true;
            }
        }
        // Runs even when no target was in range.
        YingJieAscensionManager.onSpearImpact(owner, center, this.getAppearanceProfile());
    }

    private void registerWithManager() {
        if (this.registered) {
            return;
        }
        Entity owner = this.m_19749_();
        if (owner instanceof ServerPlayer player) {
            this.registered = true;
            YingJieAscensionManager.registerSpear(player, this);
        }
    }

    private void updateRotation(Vec3 direction) {
        // A near-zero direction leaves the current rotation unchanged instead of computing angles
        // from noise.
        if (direction.m_82556_() < 1.0E-8D) {
            return;
        }
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
        // Radians to degrees (float precision)
        this.m_146922_((float) (Mth.m_14136_(direction.f_82479_, direction.f_82481_) * 57.2957763671875D));
        this.m_146926_((float) (Mth.m_14136_(direction.f_82480_, horizontal) * 57.2957763671875D));
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_(EMBEDDED_KEY, this.isEmbedded());
        tag.m_128405_(QI_COLOR_KEY, this.getQiColor());
        tag.m_128405_(APPEARANCE_PROFILE_KEY, this.getAppearanceProfile());
        tag.m_128356_(EXPIRES_AT_KEY, this.expiresAt);
        tag.m_128347_(START_X_KEY, this.launchPosition.f_82479_);
        tag.m_128347_(START_Y_KEY, this.launchPosition.f_82480_);
        tag.m_128347_(START_Z_KEY, this.launchPosition.f_82481_);
        tag.m_128350_(BASE_ATTACK_KEY, this.storedBaseAttack);
        tag.m_128350_(YUHUA_MULTIPLIER_KEY, this.storedYuhuaMultiplier);
        // An empty snapshot writes no key, so m_7378_ falls back to an empty stack.
        if (!this.weaponSnapshot.m_41619_()) {
            tag.m_128365_(WEAPON_KEY, this.weaponSnapshot.m_41739_(new CompoundTag()));
        }
        // No key is written for a null session; loading then restores null.
        if (this.lifecycleSession != null) {
            tag.m_128362_(LIFECYCLE_SESSION_KEY, this.lifecycleSession);
        }
        tag.m_128356_(OWNER_EPOCH_KEY, this.ownerEpoch);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(EMBEDDED, tag.m_128471_(EMBEDDED_KEY));
        this.f_19804_.m_135381_(QI_COLOR, tag.m_128451_(QI_COLOR_KEY));
        this.f_19804_.m_135381_(APPEARANCE_PROFILE,
                YingJieAppearanceResolver.sanitizeProfile(tag.m_128451_(APPEARANCE_PROFILE_KEY)));
        // A missing key reads as 0, which turns the embedded expiry off.
        this.expiresAt = tag.m_128454_(EXPIRES_AT_KEY);
        this.launchPosition = new Vec3(tag.m_128459_(START_X_KEY), tag.m_128459_(START_Y_KEY),
                tag.m_128459_(START_Z_KEY));
        this.storedBaseAttack = tag.m_128457_(BASE_ATTACK_KEY);
        this.storedYuhuaMultiplier = tag.m_128441_(YUHUA_MULTIPLIER_KEY)
                ? tag.m_128457_(YUHUA_MULTIPLIER_KEY) : 1.0F;
        this.weaponSnapshot = tag.m_128441_(WEAPON_KEY)
                ? ItemStack.m_41712_(tag.m_128469_(WEAPON_KEY)) : ItemStack.f_41583_;
        this.lifecycleSession = tag.m_128403_(LIFECYCLE_SESSION_KEY)
                ? tag.m_128342_(LIFECYCLE_SESSION_KEY) : null;
        this.ownerEpoch = tag.m_128454_(OWNER_EPOCH_KEY);
        this.getPersistentData().m_128379_("mymod:from_ying_jie", true);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The manager is told only on the server side and only when m_213877_ is false, before the
        // superclass handles the removal.
        if (!this.m_9236_().m_5776_() && !this.m_213877_()) {
            YingJieAscensionManager.onSpearRemoved(this);
        }
        super.m_142687_(reason);
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Uses the Forge spawning packet, which lets clients build this custom entity type.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
