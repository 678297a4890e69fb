/*
 * A skeleton-based legion soldier for a boss encounter. It keeps its encounter id, captain, archer
 * and retreating flags and an entrance countdown in synched entity data, and its own goal list
 * holds only a float goal and two look goals. Leaps are started from outside through tryStartLeap
 * or startArrivalLeap. Each server tick then counts down the entrance, advances any leap through
 * LegionLeapMotion, and on landing calls landLeap, which strikes nearby faction entities from the
 * same encounter. Arrows it fires cannot be picked up and are tagged, and the encounter state is
 * written to and read back from NBT.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.doria.DoriaSanctuaryRules;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class ExpeditionLegionEntity extends Skeleton {
    /**
     * Each arrow this entity fires gets this key set to true in its persistent data, so other code
     * can recognise expedition arrows.
     */
    public static final String EXPEDITION_ARROW_KEY = "fantasyweapons:expedition_arrow";
    /**
     * These accessors are registered against this class, and m_8097_ gives each one its default
     * value: an empty id, three false flags and a countdown of zero.
     */
    private static final EntityDataAccessor<Optional<UUID>> ENCOUNTER_ID = SynchedEntityData
            .m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135041_);
    private static final EntityDataAccessor<Boolean> CAPTAIN = SynchedEntityData
            .m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> ARCHER = SynchedEntityData
            .m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> RETREATING = SynchedEntityData
            .m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> ENTRANCE_TICKS = SynchedEntityData
            .m_135353_(ExpeditionLegionEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Zero means no leap is in progress; otherwise it counts ticks since launch, starting at 1. It
     * is never saved, so an entity reloaded mid-leap comes back grounded.
     */
    private int leapTicks;
    /**
     * The game time before which tryStartLeap refuses; both leap starters push it COOLDOWN ticks
     * ahead, and it is saved in NBT.
     */
    private long nextLeapAt;

    public ExpeditionLegionEntity(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        m_21530_();
        m_21553_(false);
    }

    /**
     * Starts from the Skeleton attribute builder and overrides eight attributes with fixed values.
     */
    public static AttributeSupplier.Builder m_32166_() {
        return Skeleton.m_32166_()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22284_, 0.0D)
                .m_22268_(Attributes.f_22285_, 0.0D)
                .m_22268_(Attributes.f_22279_, 0.30D)
                .m_22268_(Attributes.f_22283_, 4.0D)
                .m_22268_(Attributes.f_22277_, 128.0D)
                .m_22268_(Attributes.f_22278_, 0.35D);
    }

    /**
     * Super is not called, so only these three goals at priorities 0, 7 and 8 are registered here.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 24.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(ENCOUNTER_ID, Optional.empty());
        this.f_19804_.m_135372_(CAPTAIN, false);
        this.f_19804_.m_135372_(ARCHER, false);
        this.f_19804_.m_135372_(RETREATING, false);
        this.f_19804_.m_135372_(ENTRANCE_TICKS, 0);
    }

    public UUID getEncounterId() {
        return this.f_19804_.m_135370_(ENCOUNTER_ID).orElse(new UUID(0L, 0L));
    }

    public void setEncounterId(UUID encounterId) {
        this.f_19804_.m_135381_(ENCOUNTER_ID, Optional.of(encounterId));
        // The id is also mirrored into persistent data under a separate key, for code that reads
        // that tag; loading goes through this setter, so the mirror is rewritten after a reload.
        getPersistentData().m_128362_("fantasyweapons:ember_throne_team_id", encounterId);
    }

    public boolean isCaptain() {
        return this.f_19804_.m_135370_(CAPTAIN);
    }

    public void setCaptain(boolean captain) {
        this.f_19804_.m_135381_(CAPTAIN, captain);
    }

    public boolean isArcher() {
        return this.f_19804_.m_135370_(ARCHER);
    }

    public void setArcher(boolean archer) {
        this.f_19804_.m_135381_(ARCHER, archer);
    }

    public boolean isRetreating() {
        return this.f_19804_.m_135370_(RETREATING);
    }

    /**
     * Nothing in this class clears the retreating flag except loading. Setting leapTicks to 0 also
     * stops tick from advancing a leap that is under way.
     */
    public void beginRetreat() {
        this.f_19804_.m_135381_(RETREATING, true);
        this.f_19804_.m_135381_(ENTRANCE_TICKS, 0);
        m_21557_(false);
        m_6710_(null);
        m_21561_(false);
        m_5810_();
        m_20331_(true);
        leapTicks = 0;
    }

    public int getEntranceTicks() {
        return this.f_19804_.m_135370_(ENTRANCE_TICKS);
    }

    /**
     * Only the stored value is clamped, while the two flags use the raw argument: -5 stores 0 and
     * passes false, and 30 stores 30 and passes true to both m_20331_ and m_21557_.
     */
    public void setEntranceTicks(int ticks) {
        this.f_19804_.m_135381_(ENTRANCE_TICKS, Math.max(0, ticks));
        m_20331_(ticks > 0);
        m_21557_(ticks > 0);
    }

    /**
     * Only a captain that is not retreating, not already leaping, with m_20096_ true, past its
     * cooldown and facing a live target may leap. Distance is measured with y zeroed: a target 6
     * across, 8 along and 10 up is 10 away and in range, while one 3 across is refused.
     */
    public boolean tryStartLeap(LivingEntity target) {
        if (!isCaptain()
                || isRetreating()
                || leapTicks > 0
                || !m_20096_()
                || m_9236_().m_46467_() < nextLeapAt
                || target == null
                || !target.m_6084_()) {
            return false;
        }

        Vec3 horizontal = target.m_20182_().m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        double distance = horizontal.m_82553_();
        if (!LegionLeapMotion.inRange(distance)) {
            return false;
        }
        LegionLeapMotion.launch(this, horizontal, false);
        leapTicks = 1;
        nextLeapAt = m_9236_().m_46467_() + LegionLeapMotion.COOLDOWN;
        if (m_9236_() instanceof ServerLevel serverLevel) {
            serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_12518_, SoundSource.HOSTILE, 0.8F, 0.88F);
        }
        return true;
    }

    /**
     * Unlike tryStartLeap, this skips the grounded, cooldown and range checks and only refuses
     * when the squared horizontal offset is under 0.01 (0.1 blocks). It still sets the cooldown,
     * so tryStartLeap is refused for the next 160 ticks.
     */
    public void startArrivalLeap(Vec3 destination) {
        if (isRetreating() || !isCaptain()) {
            return;
        }
        Vec3 horizontal = destination.m_82546_(m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (horizontal.m_82556_() < 0.01D) {
            return;
        }
        m_20331_(false);
        LegionLeapMotion.launch(this, horizontal, true);
        leapTicks = 1;
        nextLeapAt = m_9236_().m_46467_() + LegionLeapMotion.COOLDOWN;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The client stops here, so the countdown and leap logic run only on the server, and
        // clients get the values through synched data.
        if (m_9236_().m_5776_()) {
            return;
        }

        if (getEntranceTicks() > 0) {
            int remaining = getEntranceTicks() - 1;
            this.f_19804_.m_135381_(ENTRANCE_TICKS, remaining);
            // Dust appears on even remaining values, 8 particles for a captain and 4 otherwise.
            if (remaining % 2 == 0 && m_9236_() instanceof ServerLevel serverLevel) {
                serverLevel.m_8767_(new DustParticleOptions(
                        new Vector3f(0.92F, 0.90F, 0.78F), 1.15F),
                        m_20185_(), m_20186_() + 1.0D, m_20189_(), isCaptain() ? 8 : 4, 0.30D, 0.72D, 0.30D, 0.010D);
            }
            // When the countdown ends, m_21557_ stays true only if a leap is in flight; a
            // retreating entity keeps the settings beginRetreat gave it.
            if (remaining == 0 && !isRetreating()) {
                m_20331_(false);
                m_21557_(leapTicks > 0);
            }
        }

        if (leapTicks > 0) {
            // The counter is incremented before advance, so the first call sees 2, and since
            // advance lands only when ticks is over 2, the earliest landing is on the following
            // tick.
            leapTicks++;
            LegionLeapMotion.Result result = LegionLeapMotion.advance(this, leapTicks);
            if (result == LegionLeapMotion.Result.LANDED) {
                landLeap();
            } else if (result == LegionLeapMotion.Result.TIMED_OUT) {
                leapTicks = 0;
                m_21557_(false);
            }
        }
    }

    /**
     * Ends the leap and zeroes velocity, then hits living entities in the hitbox grown by 4.75
     * horizontally and 2.5 vertically. Only BossFactionEntity instances with this encounter id are
     * picked, and only those that pass the DoriaSanctuaryRules check. Each target takes 2.0
     * damage, and each one that accepts it is pulled toward this entity.
     */
    private void landLeap() {
        leapTicks = 0;
        m_21557_(false);
        m_20256_(Vec3.f_82478_);
        if (!(m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        double radius = 4.75D;
        AABB area = m_20191_().m_82377_(radius, 2.5D, radius);
        for (LivingEntity target : serverLevel.m_6443_(LivingEntity.class, area,
                candidate -> candidate instanceof BossFactionEntity faction
                && faction.getEncounterId().equals(getEncounterId()))) {
            if (!DoriaSanctuaryRules.checkEntities(
                    DoriaSanctuaryRules.responsibleEntity(this), this, target).allowed()) {
                continue;
            }
            target.f_19802_ = 0;
            if (!target.m_6469_(m_269291_().m_269333_(this), 2.0F)) {
                continue;
            }
            Vec3 pull = m_20182_().m_82546_(target.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
            // A target almost exactly underneath gets no pull, because a near-zero vector has no
            // usable direction to normalise; otherwise the horizontal pull is 0.32 with a 0.12
            // lift.
            if (pull.m_82556_() > 0.01D) {
                pull = pull.m_82541_().m_82490_(0.32D);
                target.m_5997_(pull.f_82479_, 0.12D, pull.f_82481_);
            }
        }
        serverLevel.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.1D, m_20189_(),
                38, 1.9D, 0.18D, 1.9D, 0.045D);
        serverLevel.m_8767_(new DustParticleOptions(
                new Vector3f(0.92F, 0.90F, 0.78F), 1.45F),
                m_20185_(), m_20186_() + 0.15D, m_20189_(), 44, 2.2D, 0.20D, 2.2D, 0.0D);
        serverLevel.m_5594_(null, m_20183_(), SoundEvents.f_11913_,
                SoundSource.HOSTILE, 0.72F, 1.18F);
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // Allied when EmberThroneTeamRules says so, falling back to the skeleton's own test.
        return EmberThroneTeamRules.areAllied(this, entity) || super.m_7307_(entity);
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected AbstractArrow m_7932_(ItemStack arrowStack, float distanceFactor) {
        AbstractArrow arrow = super.m_7932_(arrowStack, distanceFactor);
        // The arrow built by super is made unretrievable and tagged before it is returned.
        arrow.f_36705_ = AbstractArrow.Pickup.DISALLOWED;
        arrow.getPersistentData().m_128379_(EXPEDITION_ARROW_KEY, true);
        return arrow;
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        // No custom death loot.
    }

    /**
     * Sets the drop chance to zero for every hand and armor slot; other slots keep their values.
     */
    public void suppressEquipmentDrops() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.HAND || slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                m_21409_(slot, 0.0F);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128362_("EncounterId", getEncounterId());
        tag.m_128379_("Captain", isCaptain());
        tag.m_128379_("Archer", isArcher());
        tag.m_128379_("Retreating", isRetreating());
        tag.m_128405_("EntranceTicks", getEntranceTicks());
        // leapTicks is not written, so only the cooldown of a leap survives a save.
        tag.m_128356_("NextLeapAt", nextLeapAt);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128403_("EncounterId")) {
            setEncounterId(tag.m_128342_("EncounterId"));
        }
        setCaptain(tag.m_128471_("Captain"));
        setArcher(tag.m_128471_("Archer"));
        // The flag is written directly rather than through beginRetreat, so loading does not clear
        // the target or reset the entrance ticks.
        this.f_19804_.m_135381_(RETREATING, tag.m_128471_("Retreating"));
        setEntranceTicks(tag.m_128451_("EntranceTicks"));
        nextLeapAt = tag.m_128454_("NextLeapAt");
        // This runs after setEntranceTicks because that call sets m_20331_ from the tick count;
        // for a retreating entity with zero ticks it restores the true value that beginRetreat
        // set.
        if (isRetreating()) {
            m_20331_(true);
        }
    }
}
