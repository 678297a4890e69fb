package com.example.mymod.YingJie;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieAscensionManager;
import com.example.mymod.YingJie.ascension.YingJieDamage;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WorldEffectPacket;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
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
import net.minecraft.world.phys.Vec3;

/**
 * Falling Star projectile fired by Ying Jie's Luo ability.
 *
 * <p>Guided shells perform a one-time course correction toward a target in
 * front of them; every shell explodes on impact or after its lifetime.</p>
 */
public class YingJieProjectile extends AbstractArrow {
    /**
     * Synced so clients know whether the shell is guided and which appearance to show.
     */
    private static final EntityDataAccessor<Boolean> GUIDED =
            SynchedEntityData.m_135353_(YingJieProjectile.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> APPEARANCE_PROFILE =
            SynchedEntityData.m_135353_(YingJieProjectile.class, EntityDataSerializers.f_135028_);
    private static final String IS_GUIDED_KEY = "mymod:is_guided";
    private static final String COURSE_CORRECTED_KEY = "mymod:course_corrected";
    private static final String APPEARANCE_PROFILE_KEY = "mymod:appearance_profile";
    /**
     * Course correction happens at most once; the flag is saved so a reloaded shell does not
     * correct again.
     */
    private boolean hasCorrectedCourse = false;
    /**
     * Guards handleImpact, which can be reached from both a hit and the lifetime check in the same
     * tick.
     */
    private boolean impacted;
    private UUID volleyId;
    /**
     * -1 marks a shell that belongs to no volley.
     */
    private int projectileIndex = -1;

    /**
     * Creates an unguided shell for entity-factory deserialisation/registration.
     */
    @SuppressWarnings("unused") // Entity factory signature.
    public YingJieProjectile(EntityType<? extends AbstractArrow> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Creates a standalone shell that belongs to no volley.
     *
     * @param level server/client level hosting the entity
     * @param owner launcher
     * @param isGuided whether this shell can perform the limited homing correction
     */
    public YingJieProjectile(Level level, LivingEntity owner, boolean isGuided) {
        this(level, owner, isGuided, null, -1);
    }

    /**
     * Creates one volley shell with the default appearance profile.
     *
     * @param level server/client level hosting the entity
     * @param owner launcher
     * @param isGuided whether this shell can perform the limited homing correction
     * @param volleyId shared volley identity passed to Luo hit recording
     * @param projectileIndex index of this shell within its volley
     */
    public YingJieProjectile(Level level, LivingEntity owner, boolean isGuided,
                             UUID volleyId, int projectileIndex) {
        this(level, owner, isGuided, volleyId, projectileIndex, 0x249);
    }

    /**
     * Creates one volley shell with the given appearance profile.
     *
     * @param level server/client level hosting the entity
     * @param owner launcher
     * @param isGuided whether this shell can perform the limited homing correction
     * @param volleyId shared volley identity passed to Luo hit recording
     * @param projectileIndex index of this shell within its volley
     * @param appearanceProfile appearance profile, sanitized before use
     */
    public YingJieProjectile(Level level, LivingEntity owner, boolean isGuided,
                             UUID volleyId, int projectileIndex, int appearanceProfile) {
        super(ModEntityTypes.YING_JIE_PROJECTILE.get(), owner, level);
        // The from_ying_jie tag is set here and again on load, so it is present whichever way the
        // entity was created.
        this.getPersistentData().m_128379_("mymod:from_ying_jie", true);
        this.f_19804_.m_135381_(GUIDED, isGuided);
        this.getPersistentData().m_128379_(IS_GUIDED_KEY, isGuided);
        this.volleyId = volleyId;
        this.projectileIndex = projectileIndex;
        // Profiles are sanitized on write and again on read, so out-of-range values never reach
        // rendering.
        this.f_19804_.m_135381_(APPEARANCE_PROFILE,
                YingJieAppearanceResolver.sanitizeProfile(appearanceProfile));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(GUIDED, false);
        // 0x249 is the same default profile the volley constructor uses.
        this.f_19804_.m_135372_(APPEARANCE_PROFILE, 0x249);
    }

    /**
     * @return whether this shell performs homing correction
     */
    public boolean isGuided() {
        return this.f_19804_.m_135370_(GUIDED);
    }

    /** @return sanitized Ying Jie appearance profile */
    public int getAppearanceProfile() {
        return YingJieAppearanceResolver.sanitizeProfile(this.f_19804_.m_135370_(APPEARANCE_PROFILE));
    }

    // --- AbstractArrow Overrides ---

    /** @return the Falling Star has no item identity */
    @Override
    protected ItemStack m_7941_() {
        return ItemStack.f_41583_;
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // Luo hits are recorded only on the server, for player owners, and never against the
        // owner's own legion members.
        if (!this.m_9236_().m_5776_()
                && this.m_19749_() instanceof ServerPlayer player
                && result.m_82443_() instanceof LivingEntity target
                && !LegionRelations.isOwnedLegionMember(player, target)) {
            YingJieAscensionManager.recordLuoHit(player, volleyId, projectileIndex, target);
        }
        // Entity hits skip the vanilla arrow handling, so no arrow damage or pickup applies; the
        // explosion deals all damage.
        handleImpact();
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        handleImpact();
    }

    // --- Server Tick ---

    @Override
    public void m_8119_() {
        // On the server, the shell ends once its player owner is removed or
        // can no longer use abilities.
        if (!this.m_9236_().m_5776_() && this.m_19749_() instanceof ServerPlayer player
                && (player.m_213877_() || !YingJieAscension.canUseAbilities(player))) {
            // The check runs before the super tick so a shell with a removed or barred owner
            // neither moves nor explodes.
            this.m_146870_();
            return;
        }

        super.m_8119_();

        // Correction fires once, exactly on tick 10, server side only; the flag is set first so it
        // is used up even when no target is found.
        if (!this.m_9236_().m_5776_() && this.isGuided() && !hasCorrectedCourse && this.f_19797_ == 10) {
            hasCorrectedCourse = true;

            Entity owner = this.m_19749_();
            if (owner == null) {
                return;
            }

            LivingEntity target = findBestTargetInFront();
            if (target != null) {
                Vec3 currentVelocity = this.m_20184_();
                double currentSpeed = currentVelocity.m_82553_();
                Vec3 toTargetDir = target.m_146892_().m_82546_(this.m_20182_()).m_82541_();

                // Blend current direction with target direction for limited course correction.
                double correctionStrength = 0.7;
                // Example: with strength 0.7 the new heading is 30% current direction plus 70%
                // target direction, renormalised so speed is unchanged.
                Vec3 newDirection = currentVelocity.m_82541_().m_82490_(1.0 - correctionStrength)
                        .m_82549_(toTargetDir.m_82490_(correctionStrength));
                Vec3 finalVelocity = newDirection.m_82541_().m_82490_(currentSpeed);

                this.m_20256_(finalVelocity);

                this.m_9236_().m_5594_(null, this.m_20183_(), SoundEvents.f_11687_,
                        SoundSource.NEUTRAL, 0.5F, 2.0F);
            }
        }

        // After 60 ticks the shell explodes in place even without a hit.
        if (this.f_19797_ > 60) {
            handleImpact();
        }
    }

    // --- NBT Serialization ---

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_(IS_GUIDED_KEY, this.isGuided());
        tag.m_128379_(COURSE_CORRECTED_KEY, hasCorrectedCourse);
        if (volleyId != null) {
            tag.m_128362_("mymod:ying_jie_volley", volleyId);
        }
        // Absent keys read back as 0, not -1, when loading a shell saved before this key existed.
        tag.m_128405_("mymod:ying_jie_projectile_index", projectileIndex);
        tag.m_128405_(APPEARANCE_PROFILE_KEY, getAppearanceProfile());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(GUIDED, tag.m_128471_(IS_GUIDED_KEY));
        hasCorrectedCourse = tag.m_128471_(COURSE_CORRECTED_KEY);
        // volleyId stays null for standalone shells; the key is written only when it is set.
        volleyId = tag.m_128403_("mymod:ying_jie_volley") ? tag.m_128342_("mymod:ying_jie_volley") : null;
        projectileIndex = tag.m_128451_("mymod:ying_jie_projectile_index");
        this.f_19804_.m_135381_(APPEARANCE_PROFILE, YingJieAppearanceResolver.sanitizeProfile(
                tag.m_128451_(APPEARANCE_PROFILE_KEY)));
        this.getPersistentData().m_128379_("mymod:from_ying_jie", true);
    }

    // --- Helper Methods ---

    /**
     * Find the best target in front of the projectile.
     * Uses scoring based on distance and angle to favor targets more directly in
     * flight path.
     */
    private LivingEntity findBestTargetInFront() {
        Entity owner = this.m_19749_();
        if (owner == null)
            return null;

        Vec3 currentPos = this.m_20182_();
        Vec3 currentDir = this.m_20184_().m_82541_();

        // Search area
        AABB searchBox = this.m_20191_().m_82400_(32.0);

        List<LivingEntity> potentialTargets = this.m_9236_().m_6443_(LivingEntity.class, searchBox,
                e -> e.m_6084_() && e.m_6097_() &&
                        !e.m_7306_(owner) && !e.m_7307_(owner)
                        && (!(owner instanceof Player ownerPlayer)
                        || !LegionRelations.isOwnedLegionMember(ownerPlayer, e)));

        LivingEntity bestTarget = null;
        double highestScore = 0.0;

        for (LivingEntity target : potentialTargets) {
            Vec3 toTargetDir = target.m_20182_().m_82546_(currentPos);
            double distance = toTargetDir.m_82553_();

            // A target at exactly the shell position would have no direction and divide by zero.
            if (distance == 0)
                continue;

            toTargetDir = toTargetDir.m_82541_();
            double dotProduct = currentDir.m_82526_(toTargetDir);

            // Only consider targets in front (dot > 0.5 = ~60 degree cone)
            if (dotProduct > 0.5) {
                // Score: favors closer targets with better angle alignment
                double score = (dotProduct * dotProduct) / distance;

                if (score > highestScore) {
                    highestScore = score;
                    bestTarget = target;
                }
            }
        }

        return bestTarget;
    }

    private void handleImpact() {
        // Makes impact idempotent: only the first call deals damage.
        if (impacted || this.m_213877_()) {
            return;
        }
        impacted = true;

        if (!this.m_9236_().m_5776_()) {
            Level level = this.m_9236_();
            Entity owner = this.m_19749_();

            // Player owners on the server use the mod's physical damage source; other owners fall
            // back to vanilla sources.
            DamageSource damageSource = null;
            if (owner instanceof Player player) {
                damageSource = player instanceof ServerPlayer serverPlayer
                        ? YingJieDamage.physical(serverPlayer, this)
                        : player.m_269291_().m_269390_(this, player);
            } else if (owner instanceof LivingEntity livingOwner) {
                damageSource = livingOwner.m_269291_().m_269333_(livingOwner);
            } else {
                damageSource = this.m_269291_().m_269390_(this, owner);
            }

            // Area of effect explosion
            AABB area = this.m_20191_().m_82400_(3.0);
            // Hits everything alive within 3 blocks except the owner and its legion members;
            // unlike targeting, allied non-legion entities are included.
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                    e -> e != owner && e.m_6084_()
                            && (!(owner instanceof Player ownerPlayer)
                            || !LegionRelations.isOwnedLegionMember(ownerPlayer, e)));

            for (LivingEntity target : targets) {
                // Targets refused by sanctuary rules are skipped before any hit is recorded or
                // damage dealt.
                if (!DoriaSanctuaryRules.checkEntities(
                        DoriaSanctuaryRules.responsibleEntity(this), this, target).allowed()) {
                    continue;
                }
                if (owner instanceof ServerPlayer player) {
                    YingJieAscensionManager.recordLuoHit(player, volleyId, projectileIndex, target);
                }
                // Server-side: ensure this logic elapses server-side
                target.f_19802_ = 0; // Remove immunity frames

                // Apply fatigue
                YingJieDebuffHandler.applyFatigue(target);

                // Base explosion damage
                float baseDamage = 5.0f;
                if (owner instanceof Player player) {
                    baseDamage = baseDamage * YingJieHelper.getYuhuaDamageMultiplier(player);
                }
                if (owner instanceof ServerPlayer player) {
                    // The scope tags this damage as Falling Star and is closed even if the damage
                    // call throws.
                    try (TrainingDamageContext.Scope ignored =
                                 TrainingDamageContext.push(player, "ying_jie.falling_star")) {
                        target.m_6469_(damageSource, baseDamage);
                    }
                } else {
                    target.m_6469_(damageSource, baseDamage);
                }
            }

            // Impact sound
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_12514_, this.m_5720_(), 1.0F, 1.2F);

            // Visual explosion packet
            ModMessages.sendToAllAround(
                    new WorldEffectPacket(WorldEffectPacket.EffectType.LUO_ZHAO_XING_IMPACT,
                            this.m_20182_(), this.m_20184_(), this.getAppearanceProfile()),
                    this.m_9236_().m_46472_(),
                    this.m_20185_(), this.m_20186_(), this.m_20189_(), 64.0);
        }

        // Removal also runs on the client, so the shell disappears locally at once.
        this.m_146870_();
    }
}
