/*
 * Defines a skeleton-based legion soldier tied to one encounter by a synced encounter id, with
 * synced kind, champion, banner-officer, entrance, dissolve, epilogue and court state. On the
 * server, m_8119_ first runs tickOfficer, which carries leaps started by tryOfficerLeap and fires
 * scheduled rallies through fireRally. It then counts down entrance ticks and emits dissolve
 * particles. Officer timing uses deadlines compared with m_46467_; they are kept in plain fields
 * and saved and read back with the synced values in m_7380_ and m_7378_. Timing and size numbers
 * come from RoyalBannerRules, while phase checks and ally tests go through NewKingEncounterManager
 * and NewKingCombatRules.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.court.CourtFigure;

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
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A soldier of the Old Kingdom legion that belongs to a New King encounter. */
public final class OldKingdomLegionEntity extends Skeleton implements BossFactionEntity, CourtFigure {

    /**
     * Number of f_19797_ steps over which getDissolveProgress climbs from 0 to 1 after
     * startDissolving; dissolve particles stop once it reaches 1.
     */
    public static final int DISSOLVE_DURATION = 120;

    /**
     * Empty until setEncounterId is called; getEncounterId substitutes new UUID(0L, 0L) for an
     * empty value instead of returning null.
     */
    private static final EntityDataAccessor<Optional<UUID>> ENCOUNTER_ID =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Holds OldKingdomLegionKind.index() rather than the enum itself, and byIndex turns it back.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> CHAMPION =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Set only by initializeBannerOfficer or when read back in m_7378_; it gates the leap, officer
     * tick and rally paths.
     */
    private static final EntityDataAccessor<Boolean> BANNER_OFFICER =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Zero when not leaping; tryOfficerLeap sets it to 1 and each tickOfficer call raises it until
     * LegionLeapMotion.advance stops reporting AIRBORNE.
     */
    private int officerLeapTicks;
    /**
     * These are m_46467_ values before which no new leap or rally starts; they are not synced,
     * only written to the save tag.
     */
    private long nextOfficerLeapAt;
    private long nextRallyAt;
    private static final EntityDataAccessor<Integer> ENTRANCE_TICKS =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135028_);
    /**
     * -1 means not dissolving; otherwise it holds the f_19797_ value recorded by the first
     * startDissolving call.
     */
    private static final EntityDataAccessor<Integer> DISSOLVE_START =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> COURT =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> EPILOGUE_NPC =
            SynchedEntityData.m_135353_(OldKingdomLegionEntity.class, EntityDataSerializers.f_135035_);

    public OldKingdomLegionEntity(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
        this.m_21553_(false);
    }

    /**
     * Starts from the Skeleton attribute set and overrides seven values, e.g. 400 for f_22276_ and
     * 128 for f_22277_; f_22278_ starts at 0 so setChampion can raise it to 0.35.
     */
    public static AttributeSupplier.Builder m_32166_() {
        return Skeleton.m_32166_()
                .m_22268_(Attributes.f_22276_, 400.0D).m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22284_, 4.0D).m_22268_(Attributes.f_22285_, 2.0D)
                .m_22268_(Attributes.f_22279_, 0.29D).m_22268_(Attributes.f_22277_, 128.0D)
                .m_22268_(Attributes.f_22278_, 0.0D);
    }

    /**
     * No super call, so only these three goals come from this method; when goals compete, the
     * lower number wins.
     */
    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 32.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8097_() {
        // super must run first so the parent's entries are defined; the defaults mean no
        // encounter, kind JINJUN, not dissolving (-1) and an empty court tag.
        super.m_8097_();
        this.f_19804_.m_135372_(ENCOUNTER_ID, Optional.empty());
        this.f_19804_.m_135372_(KIND, OldKingdomLegionKind.JINJUN.index());
        this.f_19804_.m_135372_(CHAMPION, false);
        this.f_19804_.m_135372_(BANNER_OFFICER, false);
        this.f_19804_.m_135372_(ENTRANCE_TICKS, 0);
        this.f_19804_.m_135372_(DISSOLVE_START, -1);
        this.f_19804_.m_135372_(EPILOGUE_NPC, false);
        this.f_19804_.m_135372_(COURT, new CompoundTag());
    }

    @Override
    public UUID getEncounterId() {
        return this.f_19804_.m_135370_(ENCOUNTER_ID).orElse(new UUID(0L, 0L));
    }

    @Override
    public void setEncounterId(UUID encounterId) {
        this.f_19804_.m_135381_(ENCOUNTER_ID, Optional.of(encounterId));
    }

    public OldKingdomLegionKind getLegionKind() {
        return OldKingdomLegionKind.byIndex(this.f_19804_.m_135370_(KIND));
    }

    public void setLegionKind(OldKingdomLegionKind kind) {
        this.f_19804_.m_135381_(KIND, kind.index());
    }

    public boolean isChampion() {
        return this.f_19804_.m_135370_(CHAMPION);
    }

    public boolean isBannerOfficer() {
        return this.f_19804_.m_135370_(BANNER_OFFICER);
    }

    /**
     * Call after setLegionKind, because the HEAD banner is built from getLegionKind(). Clearing
     * champion also resets f_22278_ to 0, and both the f_22276_ base and m_21153_ become
     * OFFICER_HEALTH (40). initialRallyDelay clamps its argument to 0..440 and adds 60, so the
     * first rally falls 60 to 500 m_46467_ units from now.
     */
    void initializeBannerOfficer() {
        f_19804_.m_135381_(BANNER_OFFICER, true);
        setChampion(false);
        m_8061_(EquipmentSlot.HEAD, NewKingUnitFactory.createBanner(getLegionKind()));
        m_21051_(Attributes.f_22276_).m_22100_(RoyalBannerRules.OFFICER_HEALTH);
        m_21153_(RoyalBannerRules.OFFICER_HEALTH);
        nextRallyAt = m_9236_().m_46467_()
                + RoyalBannerRules.initialRallyDelay(m_217043_().m_188503_(441));
    }

    /**
     * Requires an officer that is not already leaping, m_20096_ true, the cooldown passed and a
     * target that exists and passes m_6084_. The offset to the target has y zeroed, so range is
     * judged on horizontal length alone: a target 6 across and 8 up counts as 6.
     */
    boolean tryOfficerLeap(LivingEntity target) {
        if (!isBannerOfficer() || officerLeapTicks > 0 || !m_20096_()
                || m_9236_().m_46467_() < nextOfficerLeapAt || target == null
                || !target.m_6084_()) return false;
        var horizontal = target.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
        if (!LegionLeapMotion.inRange(horizontal.m_82553_())) return false;
        LegionLeapMotion.launch(this, horizontal, false);
        // Marks the leap as in progress; tickOfficer takes over, and its first advance call
        // receives 2 because it increments before calling.
        officerLeapTicks = 1;
        nextOfficerLeapAt = m_9236_().m_46467_() + 160L;
        return true;
    }

    /**
     * Nothing happens for non-officers, dead ones or during the entrance. Outside royal banner
     * mode or the phases THREE_ARMIES and THRONE_UNSTEADY, any leap in progress is dropped and no
     * rally fires; inside them e is non-null, which fireRally relies on.
     */
    private void tickOfficer() {
        if (!isBannerOfficer() || !m_6084_() || getEntranceTicks() > 0) return;
        NewKingEncounter e = NewKingEncounterManager.encounter(this).orElse(null);
        boolean royal = e != null && e.isRoyalBannerMode()
                && (e.phase() == NewKingEncounterPhase.THREE_ARMIES
                || e.phase() == NewKingEncounterPhase.THRONE_UNSTEADY);
        if (!royal) { officerLeapTicks = 0; return; }
        if (officerLeapTicks > 0) {
            officerLeapTicks++;
            var result = LegionLeapMotion.advance(this, officerLeapTicks);
            // Any result other than AIRBORNE ends the leap and calls m_21557_(false); only LANDED
            // also sets m_20256_ to Vec3.f_82478_ and applies the landing hit.
            if (result != LegionLeapMotion.Result.AIRBORNE) {
                officerLeapTicks = 0; m_21557_(false);
                if (result == LegionLeapMotion.Result.LANDED) {
                    m_20256_(Vec3.f_82478_); landOfficerLeap();
                }
            }
        }
        // While m_21525_ is true the rally is skipped but its deadline stays, so one fires on the
        // first tick after it clears.
        long now = m_9236_().m_46467_();
        if (now >= nextRallyAt && !m_21525_()) {
            nextRallyAt = now + RoyalBannerRules.RALLY_COOLDOWN; fireRally(e);
        }
    }

    /**
     * Server-only landing hit on entities in a box grown 4.75 sideways and 2.5 vertically that
     * NewKingCombatRules.canBossHarm accepts and DoriaSanctuaryRules allows for this officer.
     * f_19802_ is cleared before m_6469_ deals 2.0, and only a hit that m_6469_ reports true leads
     * to a push.
     */
    private void landOfficerLeap() {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        double r = 4.75;
        var box = m_20191_().m_82377_(r, 2.5, r);
        for (var living : server.m_6443_(LivingEntity.class, box,
                own -> NewKingCombatRules.canBossHarm(this, own))) {
            var offense = DoriaSanctuaryRules.checkEntities(
                    DoriaSanctuaryRules.responsibleEntity(this), this, living);
            if (!offense.allowed()) continue;
            living.f_19802_ = 0;
            if (living.m_6469_(m_269291_().m_269333_(this), 2.0F)) {
                var away = living.m_20182_().m_82546_(m_20182_()).m_82542_(1, 0, 1);
                // A target within about 0.1 horizontally (squared length 0.01) has no usable
                // direction and gets no push; otherwise the push is 0.42 outward plus 0.2 upward,
                // and f_19864_ is set.
                if (away.m_82556_() > 0.01) {
                    away = away.m_82541_().m_82490_(0.42);
                    living.m_5997_(away.f_82479_, 0.2, away.f_82481_); living.f_19864_ = true;
                }
            }
        }
        // The particles and the sound play even when nothing was hit.
        server.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.1, m_20189_(),
                32, 0.85, 0.12, 0.85, 0.04);
        server.m_5594_(null, m_20183_(), SoundEvents.f_11913_,
                SoundSource.HOSTILE, 0.85f, 0.78f);
    }

    /**
     * Fires a rally at once, ignoring nextRallyAt but restarting its RALLY_COOLDOWN (400). It
     * accepts any phase whose isCombatActive holds, rather than tickOfficer's fixed pair of
     * phases.
     */
    void triggerRallyNow() {
        if (!isBannerOfficer() || !m_6084_()) return;
        var e = NewKingEncounterManager.encounter(this).orElse(null);
        if (e == null || !e.isRoyalBannerMode() || !e.phase().isCombatActive()) return;
        nextRallyAt = m_9236_().m_46467_() + RoyalBannerRules.RALLY_COOLDOWN;
        fireRally(e);
    }

    /**
     * Gives each living BossFactionEntity with this encounter id two effects for RALLY_DURATION
     * (200) at amplifier 0 with all three flags false, then leaves it to tryOfficerVoice whether
     * the encounter speaks. The box result is filtered again by comparing m_20280_ with
     * RALLY_RADIUS squared (36), which drops the box corners.
     */
    private void fireRally(NewKingEncounter encounter) {
        if (!(m_9236_() instanceof ServerLevel server)) return;
        for (LivingEntity ally : server.m_6443_(LivingEntity.class,
                m_20191_().m_82400_(RoyalBannerRules.RALLY_RADIUS), l -> l.m_6084_()
                        && l instanceof BossFactionEntity f && f.getEncounterId().equals(getEncounterId())
                        && l.m_20280_(this) <= RoyalBannerRules.RALLY_RADIUS
                        * RoyalBannerRules.RALLY_RADIUS)) {
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19617_,
                    RoyalBannerRules.RALLY_DURATION, 0, false, false, false));
            ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_,
                    RoyalBannerRules.RALLY_DURATION, 0, false, false, false));
        }
        encounter.tryOfficerVoice(this);
    }

    /**
     * Besides the flag, sets the f_22278_ base to 0.35 for champions and 0 otherwise; if there is
     * no attribute instance, only the flag changes.
     */
    public void setChampion(boolean champion) {
        this.f_19804_.m_135381_(CHAMPION, champion);
        var resistance = m_21051_(Attributes.f_22278_);
        if (resistance != null) {
            resistance.m_22100_(champion ? 0.35D : 0.0D);
        }
    }

    public boolean isEpilogueNpc() { return f_19804_.m_135370_(EPILOGUE_NPC); }

    public void setEpilogueNpc(boolean v) { f_19804_.m_135381_(EPILOGUE_NPC, v); }

    /**
     * Epilogue NPCs return false without consulting the parent.
     */
    @Override protected boolean m_8028_() { return !isEpilogueNpc() && super.m_8028_(); }

    @Override public CompoundTag courtTag() { return f_19804_.m_135370_(COURT); }

    @Override public void setCourtTag(CompoundTag tag) { f_19804_.m_135381_(COURT, tag); }

    public int getEntranceTicks() {
        return f_19804_.m_135370_(ENTRANCE_TICKS);
    }

    /**
     * Negative input is stored as 0. m_20331_ and m_21557_ follow whether ticks is positive, so
     * passing 0 clears both at once, unlike the countdown in m_8119_.
     */
    public void setEntranceTicks(int ticks) {
        f_19804_.m_135381_(ENTRANCE_TICKS, Math.max(0, ticks));
        m_20331_(ticks > 0);
        m_21557_(ticks > 0);
    }

    /**
     * Only the first call records f_19797_, so repeated calls never restart the fade.
     */
    public void startDissolving() {
        if (f_19804_.m_135370_(DISSOLVE_START) < 0) {
            f_19804_.m_135381_(DISSOLVE_START, f_19797_);
        }
    }

    /**
     * Example: started at 100, now 160 with partialTick 0.5 gives 60.5 / 120 ≈ 0.504. m_14036_
     * bounds the result to 0..1, and 0 is returned when no dissolve has started.
     */
    public float getDissolveProgress(float partialTick) {
        int start = f_19804_.m_135370_(DISSOLVE_START);
        if (start < 0) {
            return 0f;
        }
        return Mth.m_14036_((f_19797_ + partialTick - start) / (float) DISSOLVE_DURATION, 0f, 1f);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // tickOfficer runs before the countdown and returns early while entrance ticks remain, so
        // an officer acts from the tick after the count reaches 0.
        if (!m_9236_().m_5776_()) tickOfficer();
        if (!m_9236_().m_5776_() && getEntranceTicks() > 0) {
            int ticks = getEntranceTicks() - 1;
            // The synced value is written directly rather than through setEntranceTicks, so
            // m_20331_ and m_21557_ stay set until the zero check below decides.
            f_19804_.m_135381_(ENTRANCE_TICKS, ticks);
            if (ticks % 2 == 0 && m_9236_() instanceof ServerLevel serverLevel) {
                // Splits a packed 0xRRGGBB color into 0..1 channels, e.g. 0xFF8000 gives 1.0,
                // about 0.502 and 0.0; this runs on each even remaining count.
                int rgb = getLegionKind().color();
                var dust = new DustParticleOptions(new Vector3f(
                        ((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f,
                        (rgb & 255) / 255f), 1.3F);
                serverLevel.m_8767_(dust, m_20185_(), m_20186_() + m_20206_() * 0.55, m_20189_(),
                        isChampion() ? 7 : 4, 0.28, m_20206_() * 0.42, 0.28, 0.01);
            }
            // At zero, the flags are cleared only if an encounter exists and its phase is none of
            // LONE_KING_TRANSITION, VICTORY or RESETTING; with no encounter, orElse(true) keeps
            // them set.
            if (ticks == 0) {
                boolean transition = NewKingEncounterManager.encounter(this)
                        .map(e -> e.phase() == NewKingEncounterPhase.LONE_KING_TRANSITION
                                || e.phase() == NewKingEncounterPhase.VICTORY
                                || e.phase() == NewKingEncounterPhase.RESETTING)
                        .orElse(true);
                if (!transition) {
                    m_20331_(false);
                    m_21557_(false);
                }
            }
        }
        // Runs on every 8th f_19797_ value while progress is below 1, so these particles stop 120
        // steps after startDissolving.
        if (!m_9236_().m_5776_() && f_19804_.m_135370_(DISSOLVE_START) >= 0
                && f_19797_ % 8 == 0 && getDissolveProgress(0f) < 1f
                && m_9236_() instanceof ServerLevel serverLevel) {
            int rgb = getLegionKind().color();
            var dust = new DustParticleOptions(new Vector3f(
                    ((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f,
                    (rgb & 255) / 255f), 1.0F);
            serverLevel.m_8767_(dust, m_20185_(), m_20186_() + m_20206_() * 0.55, m_20189_(),
                    isChampion() ? 7 : 4, 0.30, m_20206_() * 0.45, 0.30, 0.015);
        }
    }

    @Override
    public boolean m_7307_(Entity entity) {
        // Anything NewKingCombatRules.sameEncounter accepts counts for m_7307_, whatever the
        // parent answers.
        return NewKingCombatRules.sameEncounter(this, entity) || super.m_7307_(entity);
    }

    /**
     * Boss-created combatants disappear instead of leaving ordinary loot.
     * @param attacker   the damage source.
     * @param lootLevel  looting level.
     * @param recentHit  whether the mob was recently hit by a player.
     */
    @Override
    protected void m_7472_(DamageSource attacker, int lootLevel, boolean recentHit) {
        // Intentionally empty.
    }

    /** Keeps hand and armor equipment from dropping. */
    public void suppressEquipmentDrops() {
        // Sets m_21409_ to 0 for slots of type HAND or ARMOR; slots of other types keep their
        // chances.
        for (var slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.HAND || slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                m_21409_(slot, 0.0F);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // The two officer deadlines live in plain fields, so they are written here alongside the
        // synced values.
        super.m_7380_(tag);
        tag.m_128362_("EncounterId", getEncounterId());
        tag.m_128405_("LegionKind", getLegionKind().index());
        tag.m_128379_("Champion", isChampion());
        tag.m_128379_("BannerOfficer", isBannerOfficer());
        tag.m_128356_("OfficerRallyAt", nextRallyAt);
        tag.m_128356_("OfficerLeapAt", nextOfficerLeapAt);
        tag.m_128405_("EntranceTicks", getEntranceTicks());
        tag.m_128405_("DissolveStart", f_19804_.m_135370_(DISSOLVE_START));
        tag.m_128379_("EpilogueNpc", isEpilogueNpc());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // BANNER_OFFICER is set directly, not through initializeBannerOfficer, so loading does not
        // redo the health, banner or first-rally setup; the saved deadlines are restored instead.
        // setChampion and setEntranceTicks reapply their attribute and flag side effects, and a
        // missing DissolveStart falls back to -1.
        super.m_7378_(tag);
        if (tag.m_128403_("EncounterId")) {
            setEncounterId(tag.m_128342_("EncounterId"));
        }
        setLegionKind(OldKingdomLegionKind.byIndex(tag.m_128451_("LegionKind")));
        setChampion(tag.m_128471_("Champion"));
        f_19804_.m_135381_(BANNER_OFFICER, tag.m_128471_("BannerOfficer"));
        nextRallyAt = tag.m_128454_("OfficerRallyAt");
        nextOfficerLeapAt = tag.m_128454_("OfficerLeapAt");
        setEntranceTicks(tag.m_128451_("EntranceTicks"));
        f_19804_.m_135381_(DISSOLVE_START,
                tag.m_128441_("DissolveStart") ? tag.m_128451_("DissolveStart") : -1);
        setEpilogueNpc(tag.m_128471_("EpilogueNpc"));
    }

}
