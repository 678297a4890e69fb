/*
 * Runs the training court of an epilogue session: one dummy per court, whose trial records each
 * hit and cast and reports the results to the owning player. All state lives in static maps:
 * courts by court id, trials by dummy id and by owner id, and each player's last configuration.
 * createCourt spawns a dummy with an ownerless idle trial. start replaces that dummy and opens an
 * owned trial in countdown. tick moves the trial through countdown and running to finished, and
 * resets the court when the dummy or owner disappears. The dummy entity calls the damage hooks,
 * and finish, resetCourt and destroyCourt remove leftover projectiles and areas and send the owner
 * a final snapshot.
 */
package com.example.mymod.kingarmor.boss.training;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.BingJieHandler;
import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TrainingDummyHitPacket;
import com.example.mymod.networking.TrainingDummySnapshotPacket;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.victory.VictoryCombatHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TrainingGroundManager {
    /**
     * Trial.phase holds one of these values, and snapshots send it to the client. Owned trials go
     * countdown, running, finished; resetCourt and createCourt install a fresh ownerless trial in
     * the idle phase.
     */
    public static final int PHASE_IDLE = 0, PHASE_COUNTDOWN = 1, PHASE_RUNNING = 2, PHASE_FINISHED = 3;
    /**
     * At 20 ticks a second this is three seconds; tick sends live updates at 40, 20 and 0 ticks
     * remaining.
     */
    private static final int COUNTDOWN_TICKS = 60;
    private static final int SIMULATED_ATTACK_INTERVAL_TICKS = 40;
    /**
     * Compared against a squared distance, so the owner must be within 6 blocks of the dummy.
     */
    private static final double SIMULATED_ATTACK_RANGE_SQR = 36.0;
    /**
     * Kept tiny because the hit only needs to trigger on-hit reactions; performSimulatedAttack
     * restores health and absorption afterwards anyway.
     */
    private static final float SIMULATED_ATTACK_DAMAGE = 0.001F;
    private static final EquipmentSlot[] ARMOR_SLOTS = { EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET };
    /**
     * Keyed by court id, which interactConsole and start look up with the player's epilogue
     * session id, so each session has at most one court.
     */
    private static final Map<UUID, Court> COURTS = new HashMap<>();
    /**
     * Every live court's current dummy has exactly one entry here, either an idle placeholder or
     * an owned trial.
     */
    private static final Map<UUID, Trial> TRIALS_BY_DUMMY = new HashMap<>();
    /**
     * Holds only owned trials; removals use the two-argument remove, so a newer trial for the same
     * player is never dropped by a stale one.
     */
    private static final Map<UUID, Trial> TRIALS_BY_PLAYER = new HashMap<>();
    /**
     * Survives court resets so the menu reopens with the player's own settings; only
     * forgetSettings and stopAll clear it.
     */
    private static final Map<UUID, TrainingConfig> LAST_CONFIG_BY_PLAYER = new HashMap<>();

    private TrainingGroundManager() {}

    /**
     * Derives the dummy's anchor block from the court center with the fixed values 34, 0, -12;
     * maintainEntity pulls the dummy back to this block and trainingBounds is built around it.
     */
    public static BlockPos dummyPosition(BlockPos center) { return center.m_7918_(34, 0, -12); }
    /**
     * Court stores this at construction, and interactConsole compares the clicked block with
     * equals, so only this exact block opens the menu.
     */
    public static BlockPos consolePosition(BlockPos center) { return center.m_7918_(34, 1, -7); }

    /**
     * Returns the new dummy's UUID, or null when spawning fails, in which case no court is
     * registered.
     */
    public static UUID createCourt(ServerLevel level, UUID courtId, BlockPos center) {
        // Tears down any earlier court with the same id first, so calling this again never leaves
        // a second dummy or stale trials behind.
        destroyCourt(courtId, level.m_7654_());
        TrainingDummyEntity dummy = spawnDummy(level, courtId, dummyPosition(center));
        if (dummy == null) return null;
        Court court = new Court(courtId, center, dummy.m_20148_());
        COURTS.put(courtId, court);
        // The ownerless placeholder lets open and maintainEntity find a trial before anyone has
        // started one.
        TRIALS_BY_DUMMY.put(dummy.m_20148_(), new Trial(courtId, dummy.m_20148_()));
        return dummy.m_20148_();
    }

    /**
     * Returns false unless the player has an epilogue session, that session has a court, and the
     * clicked position is that court's console; otherwise open decides.
     */
    public static boolean interactConsole(ServerPlayer player, BlockPos position) {
        Optional<UUID> sessionId = EmberThroneEpilogueManager.sessionIdFor(player.m_20148_());
        if (sessionId.isEmpty()) return false;
        Court court = COURTS.get(sessionId.get());
        if (court == null || !court.consolePos().equals(position)) return false;
        ServerLevel level = player.m_284548_();
        Entity entity = level.m_8791_(court.dummyId);
        return entity instanceof TrainingDummyEntity dummy && open(player, dummy);
    }

    public static boolean open(ServerPlayer player, TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        // The player's session must match the trial's court, so players from another session
        // cannot open this dummy.
        if (trial == null || EmberThroneEpilogueManager.sessionIdFor(player.m_20148_()).filter(trial.courtId::equals).isEmpty()) return false;
        // Refuses while an owned countdown or run is in progress, even for the owner; a finished
        // trial can be reopened.
        if (interactionLocked(trial)) {
            return false;
        }
        // The menu is usable when the trial is unowned or owned by this player; otherwise occupied
        // carries the owner's name, or "?" when the owner is not in the player list.
        boolean available = trial.ownerId == null || trial.ownerId.equals(player.m_20148_());
        String occupied = "";
        if (!available && player.m_20194_() != null) {
            ServerPlayer owner = player.m_20194_().m_6846_().m_11259_(trial.ownerId);
            occupied = owner == null ? "?" : owner.m_36316_().getName();
        }
        // The player's own last configuration is preferred over the trial's, so the menu shows the
        // settings this player chose before.
        TrainingConfig preferred = LAST_CONFIG_BY_PLAYER.getOrDefault(player.m_20148_(), trial.config);
        ModMessages.sendToPlayer(snapshot(trial, 0, available, occupied, 0.0F, preferred), player);
        return true;
    }

    public static boolean interactionLocked(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        return trial != null && interactionLocked(trial);
    }

    /**
     * Locked only for owned trials in countdown or running; idle and finished trials stay open to
     * interaction.
     */
    private static boolean interactionLocked(Trial trial) {
        return trial.ownerId != null && (trial.phase == PHASE_COUNTDOWN || trial.phase == PHASE_RUNNING);
    }

    /**
     * entityId is not read; the court's current dummy is always used. A null request reuses the
     * player's last configuration or DEFAULT, and any other request is sanitized first.
     */
    public static void start(ServerPlayer player, int entityId, TrainingConfig requested) {
        Optional<UUID> sessionId = EmberThroneEpilogueManager.sessionIdFor(player.m_20148_());
        if (sessionId.isEmpty()) return;
        Court court = COURTS.get(sessionId.get());
        if (court == null || !player.m_284548_().m_46472_().equals(NewKingArena.DIMENSION)) return;
        Entity entity = player.m_284548_().m_8791_(court.dummyId);
        // When the dummy entity is gone, the court is reset with a fresh idle dummy and nothing
        // starts; the player has to start again.
        if (!(entity instanceof TrainingDummyEntity current)) {
            Trial missing = TRIALS_BY_DUMMY.get(court.dummyId);
            if (missing != null) resetCourt(missing, true, player.m_20194_());
            return;
        }
        Trial oldTrial = TRIALS_BY_DUMMY.get(current.m_20148_());
        // Someone else's trial blocks the start even when finished, because the owner is kept
        // until tick resets the court after that owner leaves, dies or changes dimension.
        if (oldTrial == null || (oldTrial.ownerId != null && !oldTrial.ownerId.equals(player.m_20148_()))) return;
        if (!sessionId.get().equals(oldTrial.courtId)) return;

        TrainingConfig config = requested == null ? LAST_CONFIG_BY_PLAYER.getOrDefault(player.m_20148_(), TrainingConfig.DEFAULT) : requested.sanitized();
        // Saved before spawning, so the choice is remembered even if the replacement fails to
        // spawn.
        LAST_CONFIG_BY_PLAYER.put(player.m_20148_(), config);
        // A fresh dummy replaces the old one so no state carries over between trials
        TrainingDummyEntity replacement = spawnDummy(player.m_284548_(), oldTrial.courtId, dummyPosition(court.center));
        // On a failed spawn this returns before touching the old trial, leaving the old dummy and
        // trial in place.
        if (replacement == null) return;
        // Cleanup runs while the court still exists and the old trial still names its owner; for
        // an unowned trial both calls do nothing beyond removing the map entry.
        clearTransientEffects(oldTrial, player.m_20194_());
        // No end snapshot is sent here because a live snapshot for the new trial follows.
        releaseTrial(oldTrial, false, player.m_20194_());
        current.m_146870_();
        // The court now points at the new dummy; the old dummy's trial entry was already removed
        // by releaseTrial.
        court.dummyId = replacement.m_20148_();

        Trial trial = new Trial(oldTrial.courtId, replacement.m_20148_());
        trial.ownerId = player.m_20148_();
        trial.config = config;
        trial.phase = PHASE_COUNTDOWN;
        trial.countdownTicks = COUNTDOWN_TICKS;
        // Starts full; only KILL mode lowers it, in recordDamage.
        trial.virtualHealth = trial.config.referenceHealth();
        TRIALS_BY_DUMMY.put(trial.dummyId, trial);
        TRIALS_BY_PLAYER.put(player.m_20148_(), trial);
        // The clear pass also wipes anything the dummy carried over, then sets the configured
        // armor, toughness and effects.
        applyProfile(replacement, trial, true);
        sendLive(player, trial, 0.0F);
        player.m_6330_(SoundEvents.f_12215_.m_203334_(), SoundSource.PLAYERS, 0.6F, 0.8F);
    }

    /**
     * Iterates a copy because resetCourt and finish add and remove map entries during the loop.
     */
    public static void tick(MinecraftServer server) {
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) return;
        for (Trial trial : List.copyOf(TRIALS_BY_DUMMY.values())) {
            Entity raw = level.m_8791_(trial.dummyId);
            // A dummy that is missing from the arena level causes a reset, which spawns a
            // replacement and notifies any owner.
            if (!(raw instanceof TrainingDummyEntity dummy)) { resetCourt(trial, true, server); continue; }
            // Runs for idle dummies too, so unowned dummies stay anchored and show default health.
            maintainEntity(dummy);
            if (trial.ownerId == null) continue;
            ServerPlayer owner = server.m_6846_().m_11259_(trial.ownerId);
            // An owned trial continues only while the owner is online, alive, in the arena
            // dimension and still visiting the epilogue; otherwise the court resets.
            if (owner == null || !owner.m_6084_() || !owner.m_284548_().m_46472_().equals(NewKingArena.DIMENSION)
                    || !EmberThroneEpilogueManager.isVisiting(trial.ownerId)) {
                resetCourt(trial, true, server);
                continue;
            }
            if (trial.phase == PHASE_COUNTDOWN) {
                trial.countdownTicks--;
                if (trial.countdownTicks <= 0) {
                    trial.phase = PHASE_RUNNING;
                    // Applied again with clearing on the switch to running, so anything put on the
                    // dummy during the countdown is wiped before damage counts.
                    applyProfile(dummy, trial, true);
                    owner.m_6330_(SoundEvents.f_12216_.m_203334_(), SoundSource.PLAYERS, 0.85F, 1.45F);
                }
                // With 60 starting ticks this sends at 40, 20 and 0; the last send already reports
                // the running phase.
                if (trial.countdownTicks % 20 == 0 || trial.countdownTicks <= 0) sendLive(owner, trial, 0.0F);
            } else if (trial.phase == PHASE_RUNNING) {
                trial.elapsedTicks++;
                // The first simulated attack lands at elapsed tick 40, then every 40 ticks after
                // it.
                if (trial.config.simulatedAttacks() && trial.elapsedTicks % SIMULATED_ATTACK_INTERVAL_TICKS == 0) {
                    performSimulatedAttack(owner, dummy);
                }
                // Damage numbers are batched and sent at most every two ticks
                if (trial.config.showDamageNumbers() && trial.pendingLastHit > 0.0F && trial.elapsedTicks - trial.lastHitSentAt >= 2) {
                    ModMessages.sendToPlayer(new TrainingDummyHitPacket(trial.pendingLastHit), owner);
                    trial.pendingLastHit = 0.0F;
                    trial.lastHitSentAt = trial.elapsedTicks;
                }
                // A 30 second run ends at elapsed tick 600; on that tick finish sends the result
                // instead of a live update, and before it live updates go out every 10 ticks.
                if (trial.elapsedTicks >= trial.config.durationSeconds() * 20) finish(owner, dummy, trial);
                else if (trial.elapsedTicks % 10 == 0) sendLive(owner, trial, 0.0F);
            }
        }
    }

    /**
     * Hurts the owner with a dummy-sourced hit so the owner's on-hit reactions fire, then puts
     * health, absorption, timers, flags and armor back. The call is skipped when the owner is not
     * alive, when m_5833_ is true, or when the owner is more than 6 blocks away.
     */
    private static void performSimulatedAttack(ServerPlayer player, TrainingDummyEntity dummy) {
        if (!player.m_6084_() || player.m_5833_() || player.m_20280_(dummy) > SIMULATED_ATTACK_RANGE_SQR) return;
        // Snapshot the player's state so the fake hit only triggers on-hit reactions without lasting harm
        float health = player.m_21223_();
        float absorption = player.m_6103_();
        int invulnerableTime = player.f_19802_;
        int hurtTime = player.f_20916_;
        int hurtDuration = player.f_20917_;
        boolean silent = player.m_20067_();
        boolean abilityInvulnerable = player.m_150110_().f_35934_;
        // Keeps each armor stack, a copy and its damage value; worn items are lowered by one point
        // before the hit, and the finally block writes the saved value back regardless.
        ItemStack[] armor = new ItemStack[ARMOR_SLOTS.length];
        ItemStack[] armorCopies = new ItemStack[ARMOR_SLOTS.length];
        int[] armorDamage = new int[ARMOR_SLOTS.length];
        for (int index = 0; index < ARMOR_SLOTS.length; index++) {
            armor[index] = player.m_6844_(ARMOR_SLOTS[index]);
            armorCopies[index] = armor[index].m_41777_();
            armorDamage[index] = armor[index].m_41773_();
            if (armor[index].m_41763_() && armorDamage[index] > 0) {
                armor[index].m_41721_(armorDamage[index] - 1);
            }
        }

        try {
            // The invulnerability timer and the ability flag are cleared so the hit is not
            // ignored, and the state saved as silent is set to true for the duration.
            player.f_19802_ = 0;
            player.m_150110_().f_35934_ = false;
            player.m_20225_(true);
            player.m_6469_(dummy.m_269291_().m_269333_(dummy), SIMULATED_ATTACK_DAMAGE);
        } finally {
            // Runs even if the hurt call throws; health is clamped to the current maximum in case
            // it changed during the hit.
            player.m_21153_(Math.min(health, player.m_21233_()));
            player.m_7911_(absorption);
            player.f_19802_ = invulnerableTime;
            player.f_20916_ = hurtTime;
            player.f_20917_ = hurtDuration;
            player.m_20225_(silent);
            player.m_150110_().f_35934_ = abilityInvulnerable;

            // The same stack gets its saved damage back; an emptied slot whose original was not
            // empty gets the copy back; a different stack now in the slot is left alone.
            for (int index = 0; index < ARMOR_SLOTS.length; index++) {
                ItemStack current = player.m_6844_(ARMOR_SLOTS[index]);
                if (current == armor[index] && current.m_41763_()) {
                    current.m_41721_(armorDamage[index]);
                } else if (current.m_41619_() && !armorCopies[index].m_41619_()) {
                    player.m_8061_(ARMOR_SLOTS[index], armorCopies[index]);
                }
            }
        }
    }

    /**
     * Accepts damage only during an owned run; sources without a resolvable owner pass, and owned
     * sources pass only when they belong to the trial's owner.
     */
    public static boolean canReceiveDamage(TrainingDummyEntity dummy, DamageSource source) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || trial.phase != PHASE_RUNNING || trial.ownerId == null) return false;
        Optional<UUID> sourceOwner = resolveOwner(source);
        return sourceOwner.isEmpty() || sourceOwner.filter(trial.ownerId::equals).isPresent();
    }

    public static boolean isRunning(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        return trial != null && trial.phase == PHASE_RUNNING && trial.ownerId != null;
    }

    /**
     * NaN means no value: the target is not a dummy or its trial is not running.
     */
    public static float recordedDamage(LivingEntity target) {
        if (!(target instanceof TrainingDummyEntity dummy)) return Float.NaN;
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial != null && trial.phase == PHASE_RUNNING) {
            return trial.totalDamage;
        }
        return Float.NaN;
    }

    /**
     * Uses the same owner filter as canReceiveDamage, but also drops the hit when the owner is not
     * online.
     */
    public static void recordDamage(TrainingDummyEntity dummy, DamageSource source, float amount) {
        if (amount <= 0.0F) return;
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || trial.phase != PHASE_RUNNING || trial.ownerId == null) return;
        ServerPlayer owner = dummy.m_20194_() == null ? null : dummy.m_20194_().m_6846_().m_11259_(trial.ownerId);
        Optional<UUID> sourceOwner = resolveOwner(source);
        if (owner == null || (sourceOwner.isPresent() && sourceOwner.filter(trial.ownerId::equals).isEmpty())) return;
        TrainingDamageNames.Resolved resolved = TrainingDamageNames.resolve(source, owner, dummy);
        // Entries keep first-seen order, and the display name is fixed by the first hit from that
        // source.
        Stat stat = trial.stats.computeIfAbsent(resolved.id(), ignored -> new Stat(resolved.name()));
        stat.hits++;
        stat.damage += amount;
        stat.highestHit = Math.max(stat.highestHit, amount);
        trial.totalDamage += amount;
        trial.highestHit = Math.max(trial.highestHit, amount);
        if (trial.config.mode() == TrainingConfig.Mode.KILL) {
            // Clamped at zero, so an overkill hit of 50 against 20 remaining leaves 0 and finishes
            // the trial below.
            trial.virtualHealth = Math.max(0.0F, trial.virtualHealth - amount);
        }
        if (trial.config.showDamageNumbers()) {
            // Keeps the largest hit of the current batch, which tick sends and then resets to
            // zero.
            trial.pendingLastHit = Math.max(trial.pendingLastHit, amount);
        }
        if (trial.config.mode() == TrainingConfig.Mode.KILL && trial.virtualHealth <= 0.0F) finish(owner, dummy, trial);
    }

    /**
     * Lowers incoming damage like armor protection, except for sources tagged
     * DamageTypeTags.f_268413_ and when no protection level is configured.
     */
    public static float applyProtectionSimulation(TrainingDummyEntity dummy, DamageSource source, float amount) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || trial.phase != PHASE_RUNNING || trial.config.protectionLevel() <= 0
                || source.m_269533_(DamageTypeTags.f_268413_)) {
            return amount;
        }
        // Four points per level, capped at 20: level 3 gives 12 points and a factor of 1 - 12/25 =
        // 0.52, so 10 damage becomes 5.2; level 5 or more gives 20 points and a factor of 0.2.
        int protectionPoints = Mth.m_14045_(trial.config.protectionLevel() * 4, 0, 20);
        return amount * (1.0F - protectionPoints / 25.0F);
    }

    public static float configuredLogosVulnerability(LivingEntity target) {
        if (!(target instanceof TrainingDummyEntity dummy)) return 0.0F;
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        // The 0.75 applies only while a run is active with logosAdventSix set; everything else
        // gets 0.
        return trial != null && trial.phase == PHASE_RUNNING && trial.config.logosAdventSix() ? 0.75F : 0.0F;
    }

    /**
     * Looked up by player, not dummy; a positive cast count lets this id act as a parent group for
     * dotted child ids in damageGroup.
     */
    public static void recordCast(ServerPlayer player, String sourceId) {
        Trial trial = TRIALS_BY_PLAYER.get(player.m_20148_());
        if (trial == null || trial.phase != PHASE_RUNNING) return;
        TrainingDamageNames.Resolved resolved = TrainingDamageNames.known(sourceId);
        trial.stats.computeIfAbsent(sourceId, ignored -> new Stat(resolved.name())).casts++;
    }

    /**
     * Pins the dummy in place every tick, sets its training flag, and keeps its effects,
     * modifiers, label and displayed health in line with the trial; dummies without a trial are
     * only marked inactive.
     */
    public static void maintainEntity(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null) {
            dummy.setTrainingActive(false);
            return;
        }
        dummy.setTrainingActive(trial.phase == PHASE_RUNNING && trial.ownerId != null);
        Court court = COURTS.get(trial.courtId);
        if (court != null) {
            BlockPos anchor = dummyPosition(court.center);
            double x = anchor.m_123341_() + 0.5;
            double y = anchor.m_123342_();
            double z = anchor.m_123343_() + 0.5;
            // The dummy is moved back only when it has moved measurably from the anchor center,
            // facing rotation 180.
            if (dummy.m_20275_(x, y, z) > 1.0e-6) dummy.m_7678_(x, y, z, 180.0F, 0.0F);
        }
        dummy.m_20256_(Vec3.f_82478_);
        dummy.m_21557_(true);
        dummy.m_20242_(true);
        // Resetting the field that performSimulatedAttack saves as invulnerableTime lets hits land
        // on consecutive ticks.
        dummy.f_19802_ = 0;

        if (trial.ownerId != null && trial.phase != PHASE_FINISHED) {
            // Unless debuffs are kept, effects the configuration does not ask for and all
            // modifiers on three attributes are removed every tick.
            if (!trial.config.retainWeaponDebuffs()) {
                clearUnconfiguredEffects(dummy, trial);
                dummy.m_20095_();
                clearAttributeModifiers(dummy.m_21051_(Attributes.f_22284_));
                clearAttributeModifiers(dummy.m_21051_(Attributes.f_22285_));
                clearAttributeModifiers(dummy.m_21051_(Attributes.f_22279_));
            }
            // Configured effects are refreshed every 20 ticks and the label every 10 ticks.
            if (dummy.f_19797_ % 20 == 0) applyConfiguredEffects(dummy, trial);
            if (dummy.f_19797_ % 10 == 0) updateLabel(dummy, trial);
            restoreDisplayedHealth(dummy);
        } else {
            // Idle and finished dummies show default health, and their name returns to the plain
            // dummy name every 20 ticks.
            dummy.m_20095_();
            setDisplayedHealth(dummy, TrainingDummyEntity.DEFAULT_HEALTH);
            if (dummy.f_19797_ % 20 == 0) dummy.m_6593_(Component.m_237115_("entity.fantasyweapons.training_dummy"));
        }
    }

    public static void prepareForHit(TrainingDummyEntity dummy) { restoreDisplayedHealth(dummy); }

    /**
     * DPS mode shows the constant reference health; KILL mode shows the virtual health but at
     * least 1, so a virtual 0 is displayed as 1 and the dummy itself is never reduced to zero.
     */
    public static void restoreDisplayedHealth(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        float value = trial == null || trial.ownerId == null ? TrainingDummyEntity.DEFAULT_HEALTH
            : trial.config.mode() == TrainingConfig.Mode.DPS ? trial.config.referenceHealth() : Math.max(1.0F, trial.virtualHealth);
        setDisplayedHealth(dummy, value);
    }

    /**
     * Unlike the displayed value, this reports 0 when virtual health is exhausted, and returns the
     * fallback for idle or finished trials.
     */
    public static float healthFor(TrainingDummyEntity dummy, float fallback) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        if (trial == null || trial.ownerId == null || trial.phase == PHASE_FINISHED) return fallback;
        return trial.config.mode() == TrainingConfig.Mode.DPS ? trial.config.referenceHealth() : Math.max(0.0F, trial.virtualHealth);
    }

    public static TrainingConfig profile(TrainingDummyEntity dummy) {
        Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
        return trial == null ? TrainingConfig.DEFAULT : trial.config;
    }

    /**
     * Owned, unfinished trials report the configured reference health; any other target reports
     * its own maximum health.
     */
    public static float referenceMaxHealth(LivingEntity target) {
        if (target instanceof TrainingDummyEntity dummy) {
            Trial trial = TRIALS_BY_DUMMY.get(dummy.m_20148_());
            if (trial != null && trial.ownerId != null && trial.phase != PHASE_FINISHED) {
                return trial.config.referenceHealth();
            }
        }
        return target.m_21233_();
    }

    public static MobType mobType(TrainingDummyEntity dummy) { return profile(dummy).undead() ? MobType.f_21641_ : MobType.f_21640_; }

    /**
     * The trial is removed from the player map first, so the two-argument remove inside resetCourt
     * finds nothing more to remove there.
     */
    public static void releasePlayer(UUID playerId, MinecraftServer server) {
        Trial trial = TRIALS_BY_PLAYER.remove(playerId);
        if (trial != null) resetCourt(trial, true, server);
    }

    public static void saveConfig(ServerPlayer player, TrainingConfig requested) {
        // Only players with an epilogue session can store settings.
        if (player == null || requested == null || EmberThroneEpilogueManager.sessionIdFor(player.m_20148_()).isEmpty()) return;
        LAST_CONFIG_BY_PLAYER.put(player.m_20148_(), requested.sanitized());
    }

    public static void forgetSettings(UUID playerId) { LAST_CONFIG_BY_PLAYER.remove(playerId); }

    public static void destroyCourt(UUID courtId, MinecraftServer server) {
        destroyCourt(courtId, server, true);
    }

    /**
     * Removes the court and its trial, clears the owner's leftovers, sends the owner a view 3
     * snapshot, and discards the dummy if the arena level is loaded.
     */
    private static void destroyCourt(UUID courtId, MinecraftServer server, boolean followupCleanup) {
        Court court = COURTS.remove(courtId);
        if (court == null) return;
        Trial trial = TRIALS_BY_DUMMY.remove(court.dummyId);
        if (trial != null && trial.ownerId != null) {
            AABB bounds = trainingBounds(court);
            clearTransientEffects(trial.ownerId, bounds, server);
            if (followupCleanup) scheduleFollowupCleanup(trial.ownerId, bounds, server);

            TRIALS_BY_PLAYER.remove(trial.ownerId, trial);
            ServerPlayer owner = server == null ? null : server.m_6846_().m_11259_(trial.ownerId);
            if (owner != null) ModMessages.sendToPlayer(snapshot(trial, 3, true, "", 0.0F), owner);
        }
        ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
        Entity entity = level == null ? null : level.m_8791_(court.dummyId);
        if (entity != null) entity.m_146870_();
    }

    public static void stopAll(MinecraftServer server) {
        // Passes false so no delayed cleanup tasks are queued while the maps are being emptied.
        for (UUID courtId : List.copyOf(COURTS.keySet())) destroyCourt(courtId, server, false);
        COURTS.clear();
        TRIALS_BY_DUMMY.clear();
        TRIALS_BY_PLAYER.clear();
        LAST_CONFIG_BY_PLAYER.clear();
    }

    /**
     * Safe to reach twice on one tick, from recordDamage and from the duration check, because a
     * finished trial returns at once.
     */
    private static void finish(ServerPlayer owner, TrainingDummyEntity dummy, Trial trial) {
        if (trial.phase == PHASE_FINISHED) return;
        trial.phase = PHASE_FINISHED;
        clearTransientEffects(trial, owner.m_20194_());
        scheduleFollowupCleanup(trial, owner.m_20194_());
        // The dummy gets the same strip that applyProfile's clear branch performs, then shows
        // reference or virtual health.
        dummy.m_21219_();
        dummy.m_20095_();
        restoreDisplayedHealth(dummy);
        ModMessages.sendToPlayer(snapshot(trial, 2, true, "", 0.0F), owner);
        owner.m_6330_(SoundEvents.f_12275_, SoundSource.PLAYERS, 0.65F, 1.15F);
    }

    /**
     * Removal checks the trial instance, so a newer trial already stored under the same dummy or
     * player stays.
     */
    private static void releaseTrial(Trial trial, boolean notify, MinecraftServer server) {
        TRIALS_BY_DUMMY.remove(trial.dummyId, trial);
        if (trial.ownerId != null) {
            TRIALS_BY_PLAYER.remove(trial.ownerId, trial);
            if (notify && server != null) {
                ServerPlayer owner = server.m_6846_().m_11259_(trial.ownerId);
                if (owner != null) ModMessages.sendToPlayer(snapshot(trial, 3, true, "", 0.0F), owner);
            }
        }
    }

    /**
     * The replacement is spawned before the old dummy is discarded; if the arena level is missing
     * or spawning fails, the court is removed instead.
     */
    private static void resetCourt(Trial trial, boolean notify, MinecraftServer server) {
        Court court = COURTS.get(trial.courtId);
        if (court == null || server == null) { releaseTrial(trial, notify, server); return; }
        // The owner is looked up before releaseTrial, because the notification is sent after the
        // trial is gone from the maps.
        ServerPlayer owner = trial.ownerId == null ? null : server.m_6846_().m_11259_(trial.ownerId);
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        TrainingDummyEntity replacement = level == null ? null : spawnDummy(level, trial.courtId, dummyPosition(court.center));
        clearTransientEffects(trial, server);
        scheduleFollowupCleanup(trial, server);
        releaseTrial(trial, false, server);
        if (level != null) {
            Entity old = level.m_8791_(trial.dummyId);
            if (old != null) old.m_146870_();
            if (replacement != null) {
                court.dummyId = replacement.m_20148_();
                // The court continues with a fresh ownerless idle trial on the new dummy.
                TRIALS_BY_DUMMY.put(replacement.m_20148_(), new Trial(trial.courtId, replacement.m_20148_()));
            } else {
                COURTS.remove(trial.courtId, court);
            }
        } else {
            COURTS.remove(trial.courtId, court);
        }
        if (notify && owner != null) ModMessages.sendToPlayer(snapshot(trial, 3, true, "", 0.0F), owner);
    }

    /**
     * With clear set it strips the dummy and drops the persistent tag
     * "fantasyweapons:training_runtime"; either way it sets base armor and toughness from the
     * configuration.
     */
    private static void applyProfile(TrainingDummyEntity dummy, Trial trial, boolean clear) {
        if (clear) {
            dummy.m_21219_();
            dummy.getPersistentData().m_128473_("fantasyweapons:training_runtime");
        }
        AttributeInstance armor = dummy.m_21051_(Attributes.f_22284_);
        AttributeInstance toughness = dummy.m_21051_(Attributes.f_22285_);
        if (armor != null) armor.m_22100_(trial.config.armor());
        if (toughness != null) toughness.m_22100_(trial.config.toughness());
        applyConfiguredEffects(dummy, trial);
        restoreDisplayedHealth(dummy);
    }

    private static void applyConfiguredEffects(TrainingDummyEntity dummy, Trial trial) {
        if (trial.config.resistanceLevel() > 0) {
            // The configured level is one-based and the amplifier zero-based, so resistance level
            // 2 becomes amplifier 1.
            ensureEffect(dummy, MobEffects.f_19606_, trial.config.resistanceLevel() - 1);
        }
        if (trial.config.lightBlessingCurse()) ensureEffect(dummy, MyMod.LIGHT_BLESSING_CURSE.get(), 0);
    }

    /**
     * An effect is reapplied for 120 ticks when it is missing, has another amplifier, or has under
     * 50 ticks left, so refreshing every 20 ticks never lets it lapse.
     */
    private static void ensureEffect(TrainingDummyEntity dummy, MobEffect effect, int amplifier) {
        MobEffectInstance current = dummy.m_21124_(effect);
        if (current == null || current.m_19564_() != amplifier || current.m_19557_() < 50) {
            dummy.m_7292_(new MobEffectInstance(effect, 120, amplifier, false, false, false));
        }
    }

    private static void clearUnconfiguredEffects(TrainingDummyEntity dummy, Trial trial) {
        // Iterates a copy because effects are removed while looping; configured resistance and
        // curse are kept and then refreshed.
        for (MobEffectInstance instance : List.copyOf(dummy.m_21220_())) {
            MobEffect effect = instance.m_19544_();
            boolean configuredResistance = effect == MobEffects.f_19606_ && trial.config.resistanceLevel() > 0;
            boolean configuredCurse = effect == MyMod.LIGHT_BLESSING_CURSE.get() && trial.config.lightBlessingCurse();
            if (!configuredResistance && !configuredCurse) dummy.m_21195_(effect);
        }
        applyConfiguredEffects(dummy, trial);
    }

    private static void clearAttributeModifiers(AttributeInstance attribute) {
        if (attribute == null) return;
        // The modifier list is copied before removal to avoid modifying the collection being
        // iterated.
        List.copyOf(attribute.m_22122_()).forEach(attribute::m_22130_);
    }

    private static void updateLabel(TrainingDummyEntity dummy, Trial trial) {
        if (trial.phase == PHASE_COUNTDOWN) {
            // Rounds up to whole seconds with a floor of 1: 41 ticks show 3, 40 show 2, 1 shows 1.
            int seconds = Math.max(1, (trial.countdownTicks + 19) / 20);
            dummy.m_6593_(Component.m_237110_("entity.fantasyweapons.training_dummy.countdown", seconds));
        } else if (trial.phase == PHASE_RUNNING) {
            float remaining = Math.max(0.0F, trial.config.durationSeconds() - trial.elapsedTicks / 20.0F);
            // The 0.05 second floor avoids division by zero; 120 damage after 40 ticks shows 60.0
            // DPS.
            float elapsed = Math.max(0.05F, trial.elapsedTicks / 20.0F);
            if (trial.config.showLiveDps()) {
                dummy.m_6593_(Component.m_237110_("entity.fantasyweapons.training_dummy.running_dps", String.format(Locale.ROOT, "%.1f", remaining), String.format(Locale.ROOT, "%.1f", trial.totalDamage / elapsed)));
            } else {
                dummy.m_6593_(Component.m_237110_("entity.fantasyweapons.training_dummy.running", String.format(Locale.ROOT, "%.1f", remaining)));
            }
        } else {
            dummy.m_6593_(Component.m_237115_("entity.fantasyweapons.training_dummy.finished"));
        }
    }

    private static void setDisplayedHealth(TrainingDummyEntity dummy, float value) {
        AttributeInstance max = dummy.m_21051_(Attributes.f_22276_);
        // Maximum health is clamped to 1 through 1024 and current health to at least 1, so a
        // reference health of 5000 shows 1024 as maximum.
        if (max != null) max.m_22100_(Math.max(1.0, Math.min(1024.0, value)));
        dummy.m_21153_(Math.max(1.0F, value));
    }

    /**
     * Returns null when the entity type creates nothing or the level refuses to add the dummy.
     */
    private static TrainingDummyEntity spawnDummy(ServerLevel level, UUID courtId, BlockPos position) {
        TrainingDummyEntity dummy = ModEntityTypes.TRAINING_DUMMY.get().m_20615_(level);
        if (dummy == null) return null;
        dummy.setCourtId(courtId);
        dummy.m_20242_(true);
        dummy.m_7678_(position.m_123341_() + 0.5, position.m_123342_(), position.m_123343_() + 0.5, 180.0F, 0.0F);
        if (!level.m_7967_(dummy)) return null;
        return dummy;
    }

    /**
     * Checked in order: a player attacker, a living attacker with an owner from
     * NewKingCombatRules, then the owner of a direct projectile; anything else counts as unowned.
     */
    private static Optional<UUID> resolveOwner(DamageSource source) {
        Entity entity = source.m_7639_();
        if (entity instanceof Player player) return Optional.of(player.m_20148_());
        if (entity instanceof LivingEntity living) {
            Optional<UUID> owner = NewKingCombatRules.ownerId(living);
            if (owner.isPresent()) return owner;
        }
        Entity direct = source.m_7640_();
        if (direct instanceof Projectile projectile) {
            Entity owner = projectile.m_19749_();
            if (owner instanceof Player projectilePlayer) return Optional.of(projectilePlayer.m_20148_());
            if (owner instanceof LivingEntity projectileLiving) return NewKingCombatRules.ownerId(projectileLiving);
        }
        return Optional.empty();
    }

    private static void clearTransientEffects(Trial trial, MinecraftServer server) {
        if (trial.ownerId == null || server == null) return;
        Court court = COURTS.get(trial.courtId);
        if (court == null) return;
        clearTransientEffects(trial.ownerId, trainingBounds(court), server);
    }

    /**
     * Discards the owner's projectiles inside the bounds even if the owner is offline; the area
     * handlers run only when the owner is online.
     */
    private static void clearTransientEffects(UUID ownerId, AABB bounds, MinecraftServer server) {
        ServerLevel level = server.m_129880_(NewKingArena.DIMENSION);
        if (level == null) return;
        for (Projectile projectile : level.m_6443_(Projectile.class, bounds,
                candidate -> candidate.m_19749_() != null && ownerId.equals(candidate.m_19749_().m_20148_()))) {
            projectile.m_146870_();
        }
        ServerPlayer owner = server.m_6846_().m_11259_(ownerId);
        if (owner == null) return;
        VictoryCombatHandler.clearTrainingAreas(owner, bounds);
        BingJieHandler.cancelTrainingField(owner, bounds);
    }

    private static void scheduleFollowupCleanup(Trial trial, MinecraftServer server) {
        if (trial.ownerId == null || server == null) return;
        Court court = COURTS.get(trial.courtId);
        if (court == null) return;
        scheduleFollowupCleanup(trial.ownerId, trainingBounds(court), server);
    }

    private static void scheduleFollowupCleanup(UUID ownerId, AABB bounds, MinecraftServer server) {
        // Skipped if the player has started another trial in the meantime
        Runnable cleanup = () -> {
            Trial current = TRIALS_BY_PLAYER.get(ownerId);
            // A trial that is still counting down or running means the player has started again,
            // so that trial's effects are left alone.
            if (current != null && current.phase != PHASE_FINISHED) return;
            clearTransientEffects(ownerId, bounds, server);
        };
        // Two passes, one tick and six ticks later, catch effects created after the immediate
        // cleanup.
        DelayedTaskScheduler.scheduleTask(1L, cleanup);
        DelayedTaskScheduler.scheduleTask(6L, cleanup);
    }

    private static AABB trainingBounds(Court court) {
        BlockPos anchor = dummyPosition(court.center);
        // Grows the anchor block's box by 18, 8 and 18 on each side, giving an area 37 blocks
        // wide, 17 tall and 37 deep.
        return new AABB(anchor).m_82377_(18.0, 8.0, 18.0);
    }

    private static void sendLive(ServerPlayer owner, Trial trial, float lastHit) {
        // View 1 is the live view, against 0 for the menu, 2 for results and 3 for an ended trial.
        ModMessages.sendToPlayer(snapshot(trial, 1, true, "", lastHit), owner);
    }

    private static TrainingDummySnapshotPacket snapshot(Trial trial, int view, boolean available, String occupied, float lastHit) {
        return snapshot(trial, view, available, occupied, lastHit, trial.config);
    }

    private static TrainingDummySnapshotPacket snapshot(Trial trial, int view, boolean available, String occupied, float lastHit, TrainingConfig displayedConfig) {
        // Group totals add up only each entry's own damage, before any children are folded in.
        Map<String, Double> groupDamage = new HashMap<>();
        for (Map.Entry<String, Stat> entry : trial.stats.entrySet()) {
            String group = damageGroup(entry.getKey(), trial.stats);
            groupDamage.merge(group, (double) entry.getValue().damage, Double::sum);
        }
        // Groups by total damage, then the group's own entry first, then children by damage
        List<Map.Entry<String, Stat>> ordered = new ArrayList<>(trial.stats.entrySet());
        ordered.sort((left, right) -> {
            String leftGroup = damageGroup(left.getKey(), trial.stats);
            String rightGroup = damageGroup(right.getKey(), trial.stats);
            int groupOrder = Double.compare(groupDamage.getOrDefault(rightGroup, 0.0D), groupDamage.getOrDefault(leftGroup, 0.0D));
            if (groupOrder != 0) return groupOrder;
            // Within a group, the entry whose id equals the group id sorts first, and the rest
            // follow by damage, highest first.
            int leftDepth = left.getKey().equals(leftGroup) ? 0 : 1;
            int rightDepth = right.getKey().equals(rightGroup) ? 0 : 1;
            if (leftDepth != rightDepth) return Integer.compare(leftDepth, rightDepth);
            return Float.compare(right.getValue().damage, left.getValue().damage);
        });
        List<TrainingDummySnapshotPacket.Entry> entries = ordered.stream()
            .map(entry -> snapshotEntry(entry.getKey(), entry.getValue(), trial.stats))
            .toList();
        return new TrainingDummySnapshotPacket(view, entityId(trial), available, occupied, trial.phase, trial.countdownTicks,
            displayedConfig, trial.elapsedTicks, trial.totalDamage, trial.virtualHealth, trial.highestHit, lastHit, entries);
    }

    // Nearest dotted parent id that has recorded casts, or the id itself
    private static String damageGroup(String sourceId, Map<String, Stat> stats) {
        // With stats for "a" and "a.b" where only "a.b" has casts, "a.b.c" returns "a.b"; without
        // casts on any parent, the id itself is returned.
        int separator = sourceId.lastIndexOf('.');
        while (separator > 0) {
            String parent = sourceId.substring(0, separator);
            Stat parentStat = stats.get(parent);
            if (parentStat != null && parentStat.casts > 0) return parent;
            separator = parent.lastIndexOf('.');
        }
        return sourceId;
    }

    /**
     * Adds every id that starts with this id plus a dot, at any depth and whether or not it has
     * casts: "a" with 10 damage and "a.x" with 5 becomes 15.
     */
    private static TrainingDummySnapshotPacket.Entry snapshotEntry(String sourceId, Stat source, Map<String, Stat> stats) {
        int hits = source.hits;
        float damage = source.damage;
        float highestHit = source.highestHit;
        String childPrefix = sourceId + ".";
        for (Map.Entry<String, Stat> candidate : stats.entrySet()) {
            if (!candidate.getKey().startsWith(childPrefix)) continue;
            Stat child = candidate.getValue();
            hits += child.hits;
            damage += child.damage;
            highestHit = Math.max(highestHit, child.highestHit);
        }
        return new TrainingDummySnapshotPacket.Entry(sourceId, source.name, source.casts, hits, damage, highestHit);
    }

    /**
     * Returns -1 when no server is running, the arena is not loaded, or the dummy is not in it.
     */
    private static int entityId(Trial trial) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.m_129880_(NewKingArena.DIMENSION);
        Entity entity = level == null ? null : level.m_8791_(trial.dummyId);
        return entity == null ? -1 : entity.m_19879_();
    }

    /**
     * The console position is derived once from the center; dummyId changes whenever start or
     * resetCourt replaces the dummy.
     */
    private static final class Court {
        private final UUID id; private final BlockPos center; private final BlockPos consolePos; private UUID dummyId;
        private Court(UUID id, BlockPos center, UUID dummyId) { this.id = id; this.center = center; this.consolePos = TrainingGroundManager.consolePosition(center); this.dummyId = dummyId; }
        private BlockPos consolePos() { return consolePos; }
    }

    /**
     * Holds one dummy's session: owner, configuration, phase counters, totals, virtual health, the
     * batched hit for damage numbers and stats per source id.
     */
    private static final class Trial {
        private final UUID courtId, dummyId; private UUID ownerId; private TrainingConfig config = TrainingConfig.DEFAULT;
        private int phase = PHASE_IDLE, countdownTicks, elapsedTicks, lastHitSentAt; private float totalDamage, virtualHealth = TrainingConfig.DEFAULT.referenceHealth(), highestHit, pendingLastHit;
        private final Map<String, Stat> stats = new LinkedHashMap<>();
        private Trial(UUID courtId, UUID dummyId) { this.courtId = courtId; this.dummyId = dummyId; }
    }

    /**
     * Casts come from recordCast and hits, damage and highest hit from recordDamage; the name is
     * fixed when the entry is created.
     */
    private static final class Stat {
        private final Component name; private int casts, hits; private float damage, highestHit;
        private Stat(Component name) { this.name = name; }
    }
}
