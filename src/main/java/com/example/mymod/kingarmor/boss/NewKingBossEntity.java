/*
 * Implements a boss monster whose state lives almost entirely in synced entity data, so
 * server-side encounter code can write progress and duel visuals and the client can read them
 * back. The encounter fields are plain get/set pairs driven from outside: phase, masks, counts,
 * revives, champion health and the court tag. Only the expedition count and kill setters clamp
 * their input. Duel visuals follow an order: beginDuelPresentation stamps the move, start tick,
 * target and strike yaw, and the capture methods each record a world-tick-stamped tag. The
 * has-checks then read those tags back within short tick windows until clearDuelEffects empties
 * them. Only the encounter id, the phase and the epilogue flag go into the saved tag.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.court.CourtFigure;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Satisfies BossFactionEntity through the encounter id accessors and CourtFigure through the court
 * tag accessors, both stored in synced keys declared below.
 */
public final class NewKingBossEntity extends Monster implements BossFactionEntity, CourtFigure {
    /**
     * Holds a compound whose Entries list carries at most three recent slashes; captureDuelSlash
     * rebuilds it on each call.
     */
    private static final EntityDataAccessor<CompoundTag> DUEL_SLASHES = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Written by both captureDuelMotion and captureDuelVolley, so whichever ran last replaces the
     * other's tag.
     */
    private static final EntityDataAccessor<CompoundTag> DUEL_MOTION = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<CompoundTag> DUEL_IMPACT = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Integer> DUEL_MOVE = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    /**
     * World tick at which the current duel move began; duelAge measures against it.
     */
    private static final EntityDataAccessor<Long> DUEL_START = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_244073_);
    /**
     * Entity-style int target, -1 until beginDuelPresentation supplies one.
     */
    private static final EntityDataAccessor<Integer> DUEL_TARGET = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DUEL_STRIKE_YAW = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<CompoundTag> VICTORY_ECHO = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135042_);
    /**
     * Empty until setEncounterId runs; getEncounterId substitutes a fallback instead of returning
     * empty.
     */
    private static final EntityDataAccessor<Optional<UUID>> ENCOUNTER_ID = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Stores an enum ordinal, which both getEncounterPhase and load clamp into range before
     * indexing.
     */
    private static final EntityDataAccessor<Integer> PHASE = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CONQUEST_LAYERS = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> CHAMPION_MASK = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> ARMY_MASK = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> SOLDIER_COUNT = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> REMAINING_REVIVES = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPEDITION_COUNT = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPEDITION_KILLS = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> EXPEDITION_REINFORCEMENT_TICKS = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> EXPEDITION_ARRIVED = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Integer> REINFORCEMENT_KIND = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> WARNING = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> JINJUN_HEALTH = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> YUESHEN_HEALTH = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);

    private static final EntityDataAccessor<Integer> HUGUAN_HEALTH = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<CompoundTag> COURT = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> EPILOGUE_NPC = SynchedEntityData.m_135353_(
            NewKingBossEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Divisor used by baseHealthForTarget so that the attribute value times this factor reaches
     * the wanted maximum.
     */
    private static final double CROWN_MAX_HEALTH_FACTOR = 1.4D;

    public NewKingBossEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.f_21364_ = 0;
        this.m_21530_();
        this.m_21553_(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The first attribute is given baseHealthForTarget(500), that is 500 / 1.4 ≈ 357.14, not
        // 500 itself.
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, baseHealthForTarget(500.0D))
                .m_22268_(Attributes.f_22281_, 1.0D)
                .m_22268_(Attributes.f_22284_, 1.0D)
                .m_22268_(Attributes.f_22285_, 0.0D)
                .m_22268_(Attributes.f_22279_, 0.29D)
                .m_22268_(Attributes.f_22277_, 128.0D)
                .m_22268_(Attributes.f_22278_, 0.55D);
    }

    /**
     * Worked example: 700 / 1.4 = 500; a zero target gives zero, and the factor is a nonzero
     * constant, so no division by zero occurs.
     */
    static double baseHealthForTarget(double targetMaximum) {
        return targetMaximum / CROWN_MAX_HEALTH_FACTOR;
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 32.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Every synced key must get a default here, before any getter or setter touches it, or
        // those accesses fail.
        this.f_19804_.m_135372_(DUEL_SLASHES, new CompoundTag());
        this.f_19804_.m_135372_(DUEL_MOTION, new CompoundTag());
        this.f_19804_.m_135372_(DUEL_IMPACT, new CompoundTag());
        this.f_19804_.m_135372_(DUEL_MOVE, 0);
        this.f_19804_.m_135372_(DUEL_START, 0L);
        // -1 marks "no target" until a duel presentation begins.
        this.f_19804_.m_135372_(DUEL_TARGET, -1);
        this.f_19804_.m_135372_(DUEL_STRIKE_YAW, 0.0F);
        this.f_19804_.m_135372_(VICTORY_ECHO, new CompoundTag());
        this.f_19804_.m_135372_(ENCOUNTER_ID, Optional.empty());
        this.f_19804_.m_135372_(PHASE, NewKingEncounterPhase.INTRO.ordinal());
        this.f_19804_.m_135372_(CONQUEST_LAYERS, 0);
        this.f_19804_.m_135372_(CHAMPION_MASK, 0);
        this.f_19804_.m_135372_(ARMY_MASK, 0);
        this.f_19804_.m_135372_(SOLDIER_COUNT, 0);
        // The revive counter starts at 7 for a freshly created entity.
        this.f_19804_.m_135372_(REMAINING_REVIVES, 7);
        this.f_19804_.m_135372_(EXPEDITION_COUNT, 0);
        this.f_19804_.m_135372_(EXPEDITION_KILLS, 0);
        // -1 is the idle value for the reinforcement countdown; unlike the expedition count and
        // kills, its setter does not clamp, so negatives stay negative.
        this.f_19804_.m_135372_(EXPEDITION_REINFORCEMENT_TICKS, -1);
        this.f_19804_.m_135372_(EXPEDITION_ARRIVED, false);
        this.f_19804_.m_135372_(REINFORCEMENT_KIND, -1);
        this.f_19804_.m_135372_(WARNING, 0);
        // All three champion health values start at 1,000 and share the same switch in
        // getChampionHealth and setChampionHealth.
        this.f_19804_.m_135372_(JINJUN_HEALTH, 1_000);
        this.f_19804_.m_135372_(YUESHEN_HEALTH, 1_000);
        this.f_19804_.m_135372_(HUGUAN_HEALTH, 1_000);
        this.f_19804_.m_135372_(EPILOGUE_NPC, false);
        this.f_19804_.m_135372_(COURT, new CompoundTag());
    }

    /**
     * Equips the full crown armour set and the main-hand item, then writes 0.0 for every slot of
     * hand or armour type, including the empty offhand.
     */
    public void configureEquipment() {
        this.m_146915_(true);
        this.m_8061_(EquipmentSlot.HEAD, new ItemStack(MyMod.KINGS_CROWN.get()));
        this.m_8061_(EquipmentSlot.CHEST, new ItemStack(MyMod.KINGS_CHESTPLATE.get()));
        this.m_8061_(EquipmentSlot.LEGS, new ItemStack(MyMod.KINGS_LEGGINGS.get()));
        this.m_8061_(EquipmentSlot.FEET, new ItemStack(MyMod.KINGS_BOOTS.get()));
        this.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.Ochokochi.get()));
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.HAND || slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                this.m_21409_(slot, 0.0F);
            }
        }
    }

    /**
     * Writing the move, start tick and target together lets duelMove, duelAge and duelTarget agree
     * on one duel step.
     */
    public void beginDuelPresentation(RoyalDuelMove move, long tick, int target) {
        this.f_19804_.m_135381_(DUEL_MOVE, move.ordinal());
        this.f_19804_.m_135381_(DUEL_START, tick);
        this.f_19804_.m_135381_(DUEL_TARGET, target);
        // Freezes the current body yaw as the strike yaw; captureVictoryEcho later reuses this
        // frozen value, not the live yaw.
        this.setDuelStrikeYaw(this.m_146908_());
    }

    /**
     * Only the move resets to ordinal 0; the start tick, target and strike yaw keep their last
     * values.
     */
    public void endDuelPresentation() {
        this.f_19804_.m_135381_(DUEL_MOVE, 0);
    }

    public void captureVictoryEcho() {
        // Snapshot of tick, position and frozen strike yaw; hasVictoryEcho treats it as live for
        // 28 ticks.
        CompoundTag echo = new CompoundTag();
        echo.m_128356_("Tick", this.m_9236_().m_46467_());
        echo.m_128347_("X", this.m_20185_());
        echo.m_128347_("Y", this.m_20186_());
        echo.m_128347_("Z", this.m_20189_());
        echo.m_128350_("Yaw", this.duelStrikeYaw());
        this.f_19804_.m_135381_(VICTORY_ECHO, echo);
    }

    public CompoundTag victoryEcho() {
        return this.f_19804_.m_135370_(VICTORY_ECHO);
    }

    public boolean hasVictoryEcho() {
        CompoundTag echo = victoryEcho();
        // Age is current world tick minus the stored Tick; an empty tag is rejected first, so its
        // zero Tick never counts.
        long age = this.m_9236_().m_46467_() - echo.m_128454_("Tick");
        // Worked example: captured at tick 1000, this is true for ticks 1000 to 1027 and false
        // from 1028; a negative age, if the world clock went back, is also false.
        return !echo.m_128456_() && age >= 0L && age < 28L;
    }

    public void captureDuelMotion(Vec3 from, Vec3 to, int duration) {
        // Convenience overload that records the motion as a FOX move.
        this.captureDuelMotion(RoyalDuelMove.FOX, from, to, duration);
    }

    public void captureDuelMotion(RoyalDuelMove move, Vec3 from, Vec3 to, int duration) {
        // The start and end points plus Duration let hasDuelEffects keep the motion live for
        // Duration + 14 ticks after Tick.
        CompoundTag val = new CompoundTag();
        val.m_128405_("Move", move.ordinal());
        val.m_128356_("Tick", this.m_9236_().m_46467_());
        val.m_128405_("Duration", duration);
        val.m_128347_("X", from.f_82479_);
        val.m_128347_("Y", from.f_82480_);
        val.m_128347_("Z", from.f_82481_);
        val.m_128347_("EndX", to.f_82479_);
        val.m_128347_("EndY", to.f_82480_);
        val.m_128347_("EndZ", to.f_82481_);
        this.f_19804_.m_135381_(DUEL_MOTION, val);
    }

    public void captureDuelVolley(Vec3 from, List<Vec3> rays) {
        // A volley tag carries no Duration, so getInt yields 0 in hasDuelEffects and the volley
        // counts for only 14 ticks.
        CompoundTag val = new CompoundTag();
        val.m_128356_("Tick", this.m_9236_().m_46467_());
        val.m_128379_("Volley", true);
        val.m_128347_("X", from.f_82479_);
        val.m_128347_("Y", from.f_82480_);
        val.m_128347_("Z", from.f_82481_);
        ListTag list = new ListTag();
        // Each ray becomes its own X/Y/Z compound, keeping list order so readers can match rays by
        // index.
        for (Vec3 ray : rays) {
            CompoundTag ct = new CompoundTag();
            ct.m_128347_("X", ray.f_82479_);
            ct.m_128347_("Y", ray.f_82480_);
            ct.m_128347_("Z", ray.f_82481_);
            list.add(ct);
        }
        val.m_128365_("Rays", list);
        this.f_19804_.m_135381_(DUEL_MOTION, val);
    }

    public void captureDuelSlash(RoyalDuelMove move, int index) {
        long now = this.m_9236_().m_46467_();
        // Reads the previous list; an empty or absent Entries key yields an empty list, so the
        // first slash starts fresh.
        ListTag old = this.f_19804_.m_135370_(DUEL_SLASHES).m_128437_("Entries", Tag.TAG_COMPOUND);
        ListTag entries = new ListTag();
        for (int i = 0; i < old.size(); i++) {
            CompoundTag previous = old.m_128728_(i);
            // Drops slashes 14 or more ticks old, e.g. at tick 1005 an entry from 990 (age 15) is
            // dropped and one from 995 (age 10) is kept.
            if (now - previous.m_128454_("Tick") < 14L) {
                entries.add(previous.m_6426_());
            }
        }
        // Keep at most three slashes, dropping the oldest first.
        while (entries.size() >= 3) {
            // The loop trims the list to two before the new entry is appended, so the result never
            // exceeds three; e.g. three fresh slashes become two, then three again.
            entries.remove(0);
        }
        CompoundTag entry = new CompoundTag();
        entry.m_128356_("Tick", now);
        entry.m_128405_("Move", move.ordinal());
        entry.m_128405_("Index", index);
        entry.m_128347_("X", this.m_20185_());
        entry.m_128347_("Y", this.m_20186_());
        entry.m_128347_("Z", this.m_20189_());
        entry.m_128350_("Yaw", this.m_146908_());
        entries.add(entry);
        // A fresh compound is assigned instead of editing the stored one, so the write replaces
        // the synced value as a whole.
        CompoundTag val = new CompoundTag();
        val.m_128365_("Entries", entries);
        this.f_19804_.m_135381_(DUEL_SLASHES, val);
    }

    public ListTag duelSlashes() {
        return this.f_19804_.m_135370_(DUEL_SLASHES).m_128437_("Entries", Tag.TAG_COMPOUND);
    }

    public void clearDuelEffects() {
        // Empties all four visual tags; the duel move, start tick, target and strike yaw are left
        // alone.
        this.f_19804_.m_135381_(VICTORY_ECHO, new CompoundTag());
        this.f_19804_.m_135381_(DUEL_SLASHES, new CompoundTag());
        this.f_19804_.m_135381_(DUEL_MOTION, new CompoundTag());
        this.f_19804_.m_135381_(DUEL_IMPACT, new CompoundTag());
    }

    public CompoundTag duelMotion() {
        return this.f_19804_.m_135370_(DUEL_MOTION);
    }

    public void captureDuelImpact(RoyalDuelMove move, Vec3 point, double radius) {
        // Records where and how wide an impact is, with the live yaw at capture time; it stays
        // live for 14 ticks.
        CompoundTag val = new CompoundTag();
        val.m_128356_("Tick", this.m_9236_().m_46467_());
        val.m_128405_("Move", move.ordinal());
        val.m_128347_("X", point.f_82479_);
        val.m_128347_("Y", point.f_82480_);
        val.m_128347_("Z", point.f_82481_);
        val.m_128347_("Radius", radius);
        val.m_128350_("Yaw", this.m_146908_());
        this.f_19804_.m_135381_(DUEL_IMPACT, val);
    }

    public CompoundTag duelImpact() {
        return this.f_19804_.m_135370_(DUEL_IMPACT);
    }

    /**
     * True while any one of three windows is open: impact under 14 ticks old, motion under
     * Duration + 14 ticks old, or newest slash under 14 ticks old.
     */
    public boolean hasDuelEffects() {
        long now = this.m_9236_().m_46467_();
        // Each empty check comes first, so a blank tag, whose Tick reads as 0, never falls inside
        // a window.
        return (!duelImpact().m_128456_()
                && now - duelImpact().m_128454_("Tick") < 14L)
                || (!duelMotion().m_128456_()
                && now - duelMotion().m_128454_("Tick") < duelMotion().m_128451_("Duration")
                + 14)
                || (!duelSlashes().isEmpty()
                && now - duelSlashes().m_128728_(duelSlashes().size() - 1).m_128454_("Tick")
                < 14L);
    }

    public long duelStartTick() {
        return this.f_19804_.m_135370_(DUEL_START);
    }

    public RoyalDuelMove duelMove() {
        // Decoding of the raw ordinal is left to RoyalDuelMove.decode.
        return RoyalDuelMove.decode(this.f_19804_.m_135370_(DUEL_MOVE));
    }

    /**
     * Elapsed ticks minus a 6-tick offset, e.g. start 200, now 210 and partialTick 0.5 give 4.5;
     * the value is negative for the first six ticks.
     */
    public float duelAge(float partialTick) {
        return this.m_9236_().m_46467_() - this.f_19804_.m_135370_(DUEL_START) + partialTick
                - 6.0F;
    }

    public int duelTarget() {
        return this.f_19804_.m_135370_(DUEL_TARGET);
    }

    public void setDuelStrikeYaw(float yaw) {
        this.f_19804_.m_135381_(DUEL_STRIKE_YAW, yaw);
    }

    public float duelStrikeYaw() {
        return this.f_19804_.m_135370_(DUEL_STRIKE_YAW);
    }

    @Override
    public UUID getEncounterId() {
        // Never returns null: an unset id yields a constant UUID built from two zero longs.
        return this.f_19804_.m_135370_(ENCOUNTER_ID).orElse(new UUID(0L, 0L));
    }

    @Override
    public void setEncounterId(UUID encounterId) {
        this.f_19804_.m_135381_(ENCOUNTER_ID, Optional.of(encounterId));
    }

    public NewKingEncounterPhase getEncounterPhase() {
        int value = this.f_19804_.m_135370_(PHASE);
        NewKingEncounterPhase[] phases = NewKingEncounterPhase.values();
        // Clamps out-of-range ordinals, e.g. -3 maps to the first phase and a too-large value to
        // the last.
        return phases[Math.max(0, Math.min(phases.length - 1, value))];
    }

    public void setEncounterPhase(NewKingEncounterPhase phase) {
        this.f_19804_.m_135381_(PHASE, phase.ordinal());
    }

    public int getConquestLayers() {
        return this.f_19804_.m_135370_(CONQUEST_LAYERS);
    }

    public void setConquestLayers(int conquestLayers) {
        this.f_19804_.m_135381_(CONQUEST_LAYERS, conquestLayers);
    }
    public int getChampionMask() {
        return this.f_19804_.m_135370_(CHAMPION_MASK);
    }

    public void setChampionMask(int championMask) {
        this.f_19804_.m_135381_(CHAMPION_MASK, championMask);
    }

    public int getArmyMask() {
        return this.f_19804_.m_135370_(ARMY_MASK);
    }

    public void setArmyMask(int armyMask) {
        this.f_19804_.m_135381_(ARMY_MASK, armyMask);
    }

    public int getSoldierCount() {
        return this.f_19804_.m_135370_(SOLDIER_COUNT);
    }

    public void setSoldierCount(int soldierCount) {
        this.f_19804_.m_135381_(SOLDIER_COUNT, soldierCount);
    }

    public int getRemainingRevives() {
        return this.f_19804_.m_135370_(REMAINING_REVIVES);
    }

    public void setRemainingRevives(int remainingRevives) {
        this.f_19804_.m_135381_(REMAINING_REVIVES, remainingRevives);
    }

    public int getExpeditionCount() {
        return this.f_19804_.m_135370_(EXPEDITION_COUNT);
    }

    public void setExpeditionCount(int expeditionCount) {
        // Negative input is stored as 0, e.g. -2 becomes 0.
        this.f_19804_.m_135381_(EXPEDITION_COUNT, Math.max(0, expeditionCount));
    }

    public int getExpeditionKillProgress() {
        return this.f_19804_.m_135370_(EXPEDITION_KILLS);
    }

    public void setExpeditionKillProgress(int expeditionKillProgress) {
        // Kill progress is clamped at zero the same way as the expedition count.
        this.f_19804_.m_135381_(EXPEDITION_KILLS, Math.max(0, expeditionKillProgress));
    }

    public int getExpeditionReinforcementTicks() {
        return this.f_19804_.m_135370_(EXPEDITION_REINFORCEMENT_TICKS);
    }

    public void setExpeditionReinforcementTicks(int expeditionReinforcementTicks) {
        this.f_19804_.m_135381_(EXPEDITION_REINFORCEMENT_TICKS, expeditionReinforcementTicks);
    }

    public boolean hasExpeditionArrived() {
        return this.f_19804_.m_135370_(EXPEDITION_ARRIVED);
    }

    public void setExpeditionArrived(boolean expeditionArrived) {
        this.f_19804_.m_135381_(EXPEDITION_ARRIVED, expeditionArrived);
    }

    public int getReinforcementKind() {
        return this.f_19804_.m_135370_(REINFORCEMENT_KIND);
    }

    public void setReinforcementKind(int reinforcementKind) {
        this.f_19804_.m_135381_(REINFORCEMENT_KIND, reinforcementKind);
    }
    public int getWarning() {
        return this.f_19804_.m_135370_(WARNING);
    }

    public void setWarning(int warning) {
        this.f_19804_.m_135381_(WARNING, warning);
    }
    public boolean isEpilogueNpc() {
        return this.f_19804_.m_135370_(EPILOGUE_NPC);
    }

    public void setEpilogueNpc(boolean epilogueNpc) {
        this.f_19804_.m_135381_(EPILOGUE_NPC, epilogueNpc);
    }

    @Override
    protected boolean m_8028_() {
        // An epilogue NPC always answers false here, whatever the inherited rule would return.
        return !this.isEpilogueNpc() && super.m_8028_();
    }

    @Override
    public CompoundTag courtTag() {
        return this.f_19804_.m_135370_(COURT);
    }

    @Override
    public void setCourtTag(CompoundTag court) {
        this.f_19804_.m_135381_(COURT, court);
    }

    // Team colour brightens toward pale gold as conquest layers build up.
    @Override
    public int m_19876_() {
        // Warning level 1 overrides the layer-based colour with a fixed value; any other warning
        // value falls through to the gradient.
        if (this.getWarning() == 1) {
            return 0xFFF3A0;
        }
        // Progress saturates at 30 layers; e.g. 15 layers give progress 0.5 and channels 227, 169,
        // 62, while 0 layers give 198, 118, 28 and 30 or more give 255, 220, 96.
        float progress = Math.min(1.0F, this.getConquestLayers() / 30.0F);
        return (Math.round(198.0F + 57.0F * progress) << 16)
                | (Math.round(118.0F + 102.0F * progress) << 8)
                | Math.round(28.0F + 68.0F * progress);
    }

    /**
     * The switch covers all three legion kinds and picks the matching synced health key, so each
     * kind reads its own value.
     */
    public int getChampionHealth(OldKingdomLegionKind kind) {
        return this.f_19804_.m_135370_(
                switch (kind) {
                    case JINJUN -> JINJUN_HEALTH;
                    case YUESHEN -> YUESHEN_HEALTH;
                    case HUGUAN -> HUGUAN_HEALTH;
                });
    }

    /**
     * Writes the health unclamped into the key chosen by the same three-way switch as
     * getChampionHealth.
     */
    public void setChampionHealth(OldKingdomLegionKind kind, int health) {
        this.f_19804_.m_135381_(
                switch (kind) {
                    case JINJUN -> JINJUN_HEALTH;
                    case YUESHEN -> YUESHEN_HEALTH;
                    case HUGUAN -> HUGUAN_HEALTH;
                }, health);
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Entities in the same encounter, as judged by NewKingCombatRules.sameEncounter, count as
        // matching before the inherited check is consulted.
        return NewKingCombatRules.sameEncounter(this, other) || super.m_7307_(other);
    }

    /**
     * Empty override: the inherited behaviour is not run for this entity.
     */
    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // Beyond the inherited data, only these three values go into the saved tag; the other
        // synced keys are not written here.
        super.m_7380_(tag);
        tag.m_128362_("EncounterId", this.getEncounterId());
        tag.m_128405_("EncounterPhase", this.getEncounterPhase().ordinal());
        tag.m_128379_("EpilogueNpc", this.isEpilogueNpc());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The id is restored only when present, so an entity saved without one keeps an empty id.
        if (tag.m_128403_("EncounterId")) {
            this.setEncounterId(tag.m_128342_("EncounterId"));
        }
        // A missing phase reads as 0, and the index is clamped exactly as in getEncounterPhase.
        int phaseIndex = tag.m_128451_("EncounterPhase");
        NewKingEncounterPhase[] phases = NewKingEncounterPhase.values();
        this.setEncounterPhase(phases[Math.max(0, Math.min(phases.length - 1, phaseIndex))]);
        // A missing flag reads as false, so older saves load as ordinary bosses.
        this.setEpilogueNpc(tag.m_128471_("EpilogueNpc"));
    }
}
