/*
 * Runs a timed, per-player sword formation ability on the server, tracking each active cast in
 * CASTS and each follow-up aura in POST_FORMATIONS, both keyed by player UUID. start() registers a
 * flight source and an action lock; onTick then drives tickCast, which refreshes the lock target
 * from client packets or a server gaze scan, schedules sword dashes whose damage lands a few ticks
 * later, and triggers an execution on targets below a health fraction. While guarding, swords
 * block projectiles and cut hurt amounts instead of attacking. A normal close plays an outro
 * before completeClose releases flight and may start the post-formation aura.
 */
package com.example.mymod.tianshu;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.action.ActionType;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceIds;
import com.example.mymod.flight.FlightSourceManager;
import com.example.mymod.flight.FlightSpeedOperation;
import com.example.mymod.guanlan.GuanlanCombat;
import com.example.mymod.kingarmor.boss.training.TrainingDummyEntity;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Static-only listener on the Forge bus; every entry point runs on the server thread against the
 * two static maps.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuFormationManager {
    /**
     * Public threshold: a locked target whose current health drops below 5% of its reference
     * maximum is marked for execution once per cast.
     */
    public static final float EXECUTION_HEALTH_FRACTION = 0.05F;

    /**
     * 30 × 20 = 600 ticks from start() until tickCast moves the cast into its outro.
     */
    private static final long FORMATION_DURATION = 30L * 20L;
    /**
     * Length of the closing phase between beginOutro and completeClose; flight stays registered
     * for these ticks.
     */
    private static final long FORMATION_OUTRO_DURATION = 42L;
    /**
     * Shared distance limit, in blocks, for gaze rays and target validity; validTarget and the
     * cone test compare squared distances against 64 × 64 = 4096.
     */
    private static final double LOCK_RANGE = 64.0;
    /**
     * Cosine of the 4.5° half-angle a new target must fall inside when the gaze ray misses its
     * box.
     */
    private static final double ACQUIRE_LOCK_COS = Math.cos(Math.toRadians(4.5));
    /**
     * Wider 12° half-angle used for the current target, so a lock survives small aim drift that
     * would not acquire it.
     */
    private static final double RETAIN_LOCK_COS = Math.cos(Math.toRadians(12.0));
    /**
     * Number of consecutive updateLock passes a different candidate must win before it replaces
     * the confirmed target.
     */
    private static final int SWITCH_CONFIRM_TICKS = 5;
    /**
     * Ticks the lock survives with no valid candidate before it is dropped.
     */
    private static final int FOCUS_GRACE_TICKS = 8;
    /**
     * Ticks between a dash being launched and its hitbox being resolved, giving clients time to
     * show the flight.
     */
    private static final long DASH_IMPACT_DELAY = 5L;
    private static final long POST_DAMAGE_INTERVAL = 5L;
    private static final float POST_DAMAGE = 1.75F;
    private static final double GUARD_RADIUS = 2.5;
    private static final long GUARD_SWORD_COOLDOWN = 25L;
    private static final float GUARDED_DAMAGE_RETAINED = 0.25F;
    /**
     * Persistent-data flag set by a normal completeClose and consumed by the next fall over 3
     * blocks.
     */
    private static final String FALL_IMMUNITY_KEY = "fantasyweapons:tianshu_fall_immunity";

    /**
     * One active cast per player; presence here is what isActive, the flight source and the action
     * lock treat as "formation running".
     */
    private static final Map<UUID, FormationCast> CASTS = new HashMap<>();
    /**
     * Post-formation auras, kept separately so they can outlive the cast that created them.
     */
    private static final Map<UUID, PostFormation> POST_FORMATIONS = new HashMap<>();

    private TianshuFormationManager() {
    }

    /**
     * True for the whole cast, including its outro.
     */
    public static boolean isActive(ServerPlayer player) {
        return CASTS.containsKey(player.m_20148_());
    }

    /**
     * Reports false during the outro even though the guarding flag is also cleared by beginOutro.
     */
    public static boolean isGuarding(ServerPlayer player) {
        FormationCast cast = CASTS.get(player.m_20148_());
        return cast != null && !cast.ending && cast.guarding;
    }

    public static UUID castId(ServerPlayer player) {
        FormationCast cast = CASTS.get(player.m_20148_());
        return cast == null ? null : cast.id;
    }

    /**
     * Resolves the stored UUID every call, so it returns null once the entity is gone from the
     * level or is not living.
     */
    public static LivingEntity confirmedTarget(ServerPlayer player) {
        FormationCast cast = CASTS.get(player.m_20148_());
        return cast == null ? null : resolveTarget(player, cast.confirmedTarget);
    }

    /**
     * Builds the state TianshuSyncService can send; an inactive player gets a placeholder with
     * target id -1 and zero swords.
     */
    public static FormationSnapshot snapshot(ServerPlayer player) {
        FormationCast cast = CASTS.get(player.m_20148_());
        long now = player.m_9236_().m_46467_();
        // postFormationActive is reported as false here even if an aura is running.
        if (cast == null) {
            return new FormationSnapshot(false, false, null, 0, -1, 0, false);
        }
        // Target is hidden during the outro and remaining time reported as 0, clamped so an
        // overdue endsAt never yields a negative count.
        LivingEntity target = cast.ending ? null : resolveTarget(player, cast.confirmedTarget);
        return new FormationSnapshot(
                true,
                cast.guarding && !cast.ending,
                cast.id,
                cast.swordCount,
                target == null ? -1 : target.m_19879_(),
                cast.ending ? 0 : (int) Math.max(0L, cast.endsAt - now),
                POST_FORMATIONS.containsKey(player.m_20148_()));
    }

    public static boolean isPostFormationActive(ServerPlayer player) {
        return POST_FORMATIONS.containsKey(player.m_20148_());
    }

    /**
     * Switching mode in either direction wipes all targeting and queued dashes, so no lock or
     * pending damage carries across the change.
     */
    public static void setGuarding(ServerPlayer player, boolean guarding) {
        FormationCast cast = CASTS.get(player.m_20148_());
        // No-op when the mode already matches, which keeps repeated requests from replaying the
        // sound or resyncing.
        if (cast == null || cast.ending || cast.guarding == guarding) {
            return;
        }
        cast.guarding = guarding;
        long now = player.m_9236_().m_46467_();
        cast.confirmedTarget = null;
        cast.candidateTarget = null;
        cast.submittedCandidate = null;
        cast.executionTarget = null;
        cast.focusLostAt = 0L;
        cast.candidateTicks = 0;
        for (FormationSword sword : cast.swords) {
            sword.pendingDash = null;
            sword.streakTarget = null;
            sword.phase = SwordPhase.STANDBY_RING;
            // Only leaving guard reschedules attacks, staggered 3 ticks per sword (sword 0 at +9,
            // sword 2 at +15); while guarding tickCast never reaches the attack loop.
            if (!guarding) {
                sword.nextAttackAt = now + 9L + sword.index * 3L;
            }
        }
        player.m_9236_().m_5594_(null, player.m_20183_(),
                guarding ? SoundEvents.f_11739_ : SoundEvents.f_144243_,
                SoundSource.PLAYERS, guarding ? 0.46F : 0.30F, guarding ? 1.36F : 1.72F);
        // Pushes the new mode to the client; passing false presumably means a non-forced send,
        // decided inside TianshuSyncService.
        TianshuSyncService.sendIfNeeded(player, false);
    }

    /**
     * Fails with no side effects if a cast is already running, the weapon id is null, the action
     * lock refuses, or the main-hand stack is not the sword with that instance id.
     */
    public static boolean start(ServerPlayer player, UUID weaponId) {
        if (isActive(player) || weaponId == null || !ActionLockManager.canStart(player, ActionLockIds.TIANSHU_FORMATION)) {
            return false;
        }
        ItemStack held = heldFormationSword(player, weaponId);
        if (held.m_41619_()) {
            return false;
        }
        long now = player.m_9236_().m_46467_();
        // Captures the dimension string, the hotbar slot field f_35977_ for the action lock, and
        // the sword count from TianshuGuardianService.maximum at cast time; later changes to these
        // do not resize the cast.
        FormationCast cast = new FormationCast(UUID.randomUUID(), weaponId,
                player.m_9236_().m_46472_().m_135782_().toString(), now, now + FORMATION_DURATION,
                player.m_150109_().f_35977_, TianshuGuardianService.maximum(player));
        // First attacks are staggered by 4 ticks per sword: with three swords they fall at now+12,
        // now+16 and now+20.
        for (int i = 0; i < cast.swordCount; i++) {
            cast.swords.add(new FormationSword(i, now + 12L + i * 4L));
        }
        // The cast must be in CASTS before the sources are registered, because their isStillValid
        // checks look it up by id.
        CASTS.put(player.m_20148_(), cast);
        TrainingGroundManager.recordCast(player, "tianshu.formation");
        // Flight is forced on only if the player was already flying (f_35935_) or was not on the
        // ground (m_20096_); otherwise the source only grants the ability to fly.
        boolean forceFlight = player.m_150110_().f_35935_ || !player.m_20096_();
        FlightSourceManager.register(player, formationFlightSource(cast.id, forceFlight));
        ActionLockManager.register(player, formationActionLock(cast));
        // Reconcile after registering so the new flight source takes effect on this tick.
        FlightSourceManager.reconcile(player);
        // Attunement 1 refills guardians at the start; attunement 6 does the same at the end in
        // completeClose.
        if (TianshuItemData.hasAttunement(player, 1)) {
            TianshuGuardianService.refill(player);
        }
        player.m_9236_().m_5594_(null, player.m_20183_(), MyMod.TIANSHU_FORMATION_START_SOUND.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.FORMATION_START, player.m_20191_().m_82399_(),
                new Vec3(0.0, 1.0, 0.0), 4.0F, -1, player.m_217043_().m_188505_()), player);
        return true;
    }

    /**
     * Accepts the client's current aim target; updateLock prefers this over the server gaze scan
     * for 4 ticks after each accepted packet.
     */
    public static void submitCandidate(ServerPlayer player, UUID castId, int entityId, UUID entityUuid,
                                       long clientTick, float clientYaw, float clientPitch) {
        FormationCast cast = CASTS.get(player.m_20148_());
        // Packets for another cast, during guard or outro, with a clientTick not greater than the
        // last accepted one, or with non-finite angles are dropped, so reordered or replayed
        // packets cannot roll the candidate back.
        if (cast == null || cast.ending || cast.guarding || castId == null || !cast.id.equals(castId)
                || clientTick <= cast.lastClientTick || !Float.isFinite(clientYaw) || !Float.isFinite(clientPitch)) {
            return;
        }
        // These two stamps are updated before the entity checks, so a packet naming no valid
        // entity still counts as fresh and suppresses the gaze fallback.
        cast.lastClientTick = clientTick;
        cast.lastCandidatePacketAt = player.m_9236_().m_46467_();
        // A negative id is the client saying it aims at nothing; the candidate is cleared rather
        // than kept.
        if (entityId < 0) {
            cast.submittedCandidate = null;
            return;
        }
        Entity entity = player.m_284548_().m_6815_(entityId);
        final boolean[] retaining = new boolean[1];
        // If the packet names the entity already confirmed, it is judged with the wider retaining
        // tolerance used for existing locks.
        if (entity instanceof LivingEntity living && living.m_20148_().equals(cast.confirmedTarget)) {
            retaining[0] = true;
        }
        // The UUID must match the entity found by numeric id, so an id reused by another entity is
        // rejected; the server also reruns range, harm and aim checks instead of trusting the
        // client.
        if (entity instanceof LivingEntity living && living.m_20148_().equals(entityUuid)
                && validTarget(player, living)
                && isAimCandidate(player, living, retaining[0])) {
            cast.submittedCandidate = living.m_20148_();
        } else {
            cast.submittedCandidate = null;
        }
    }

    /**
     * A normal close of a living player goes through the outro; anything else tears the cast down
     * at once with normal=false, which skips fall immunity, the post-formation aura and the end
     * visuals.
     */
    public static void close(ServerPlayer player, boolean normal) {
        FormationCast cast = CASTS.get(player.m_20148_());
        if (cast == null) {
            return;
        }
        if (normal && player.m_6084_()) {
            beginOutro(player, cast);
            return;
        }
        completeClose(player, cast, false);
    }

    /**
     * Guarded by the ending flag so a second normal close during the outro does nothing.
     */
    private static void beginOutro(ServerPlayer player, FormationCast cast) {
        if (cast.ending) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        cast.ending = true;
        cast.guarding = false;
        // The outro deadline is checked in tickCast, which then calls completeClose with
        // normal=true.
        cast.outroEndsAt = now + FORMATION_OUTRO_DURATION;
        cast.confirmedTarget = null;
        cast.candidateTarget = null;
        cast.submittedCandidate = null;
        cast.executionTarget = null;
        // Clearing pendingDash cancels any queued dash damage; swords switch to RETURN for the
        // outro.
        cast.swords.forEach(sword -> {
            sword.phase = SwordPhase.RETURN;
            sword.pendingDash = null;
        });
        // The action lock is released now, but the flight source stays valid until the cast leaves
        // CASTS in completeClose.
        ActionLockManager.remove(player, ActionLockIds.TIANSHU_FORMATION);
        player.m_9236_().m_5594_(null, player.m_20183_(), MyMod.TIANSHU_FORMATION_END_SOUND.get(),
                SoundSource.PLAYERS, 1.0F, 1.0F);
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.FORMATION_END, player.m_20191_().m_82399_(),
                new Vec3(0.0, 1.0, 0.0), 2.1F, -1, player.m_217043_().m_188505_()), player);
    }

    /**
     * Two-argument remove only succeeds when this exact cast is still mapped, so a repeated or
     * stale close is a no-op and cannot tear down a newer cast.
     */
    private static void completeClose(ServerPlayer player, FormationCast cast, boolean normal) {
        if (!CASTS.remove(player.m_20148_(), cast)) {
            return;
        }
        ActionLockManager.remove(player, ActionLockIds.TIANSHU_FORMATION);
        FlightSourceManager.remove(player, FlightSourceIds.TIANSHU_FORMATION);
        FlightSourceManager.reconcile(player);
        // After a normal close of a living player, f_19789_ is zeroed and the fall-immunity flag
        // set, which onFall consumes.
        if (normal && player.m_6084_()) {
            player.f_19789_ = 0.0F;
            player.getPersistentData().m_128379_(FALL_IMMUNITY_KEY, true);
        }
        // Attunement 6 refills guardians on any close of a cast, but only a normal close with the
        // player passing m_6084_ starts the 200-tick aura.
        if (TianshuItemData.hasAttunement(player, 6)) {
            TianshuGuardianService.refill(player);
            if (normal && player.m_6084_()) {
                long now = player.m_9236_().m_46467_();
                // A fresh aura replaces any existing one for the player; its first pulse is due
                // immediately because nextDamageAt starts at startedAt.
                POST_FORMATIONS.put(player.m_20148_(), new PostFormation(UUID.randomUUID(), now,
                        now + 10L * 20L, player.m_9236_().m_46472_().m_135782_().toString()));
                player.m_9236_().m_5594_(null, player.m_20183_(),
                        MyMod.TIANSHU_POST_FORMATION_SOUND.get(), SoundSource.PLAYERS, 0.82F, 1.0F);
                TrainingGroundManager.recordCast(player, "tianshu.exorcising_formation");
            }
        }
        // An aborted close plays a short fizzle sound instead of the end sound beginOutro uses.
        if (!normal) {
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11738_,
                    SoundSource.PLAYERS, 0.55F, 0.8F);
        }
    }

    /**
     * The cast is ticked before the aura, so an aura created by completeClose in this call gets
     * its first pulse on the same tick.
     */
    private static void tick(ServerPlayer player) {
        FormationCast cast = CASTS.get(player.m_20148_());
        if (cast != null) {
            tickCast(player, cast);
        }
        PostFormation post = POST_FORMATIONS.get(player.m_20148_());
        if (post != null) {
            tickPostFormation(player, post);
        }
    }

    /**
     * Each tick checks, in order: owner validity, outro completion, the held sword, expiry and
     * guard mode, then resolves due dashes, updates the lock, handles execution and drives each
     * sword.
     */
    private static void tickCast(ServerPlayer player, FormationCast cast) {
        long now = player.m_9236_().m_46467_();
        // Dying, failing m_5833_ or changing dimension aborts the cast without the outro.
        boolean ownerValid = player.m_6084_() && !player.m_5833_()
                && player.m_9236_().m_46472_().m_135782_().toString().equals(cast.dimension);
        if (!ownerValid) {
            close(player, false);
            return;
        }
        // During the outro only the deadline is checked; no attacks, guards or lock updates
        // happen.
        if (cast.ending) {
            if (now >= cast.outroEndsAt) {
                completeClose(player, cast, true);
            }
            return;
        }
        // Swapping away from the formation sword, or to a different instance of it, aborts the
        // cast.
        ItemStack held = heldFormationSword(player, cast.weaponId);
        if (held.m_41619_()) {
            close(player, false);
            return;
        }
        if (now >= cast.endsAt) {
            beginOutro(player, cast);
            return;
        }
        // Guard mode skips the attack logic and keeps targeting empty each tick; queued dashes are
        // not resolved here but were already cleared by setGuarding.
        if (cast.guarding) {
            interceptGuardThreats(player, cast);
            cast.confirmedTarget = null;
            cast.candidateTarget = null;
            cast.executionTarget = null;
            return;
        }
        // Due dashes resolve before the lock updates, so a dash launched at a target still lands
        // even if the lock moves or drops this tick.
        resolveDueDashes(player, cast, now);
        updateLock(player, cast, now);
        LivingEntity target = resolveTarget(player, cast.confirmedTarget);
        if (!validTarget(player, target)) {
            cast.confirmedTarget = null;
            target = null;
        }
        // Training dummies report health through TrainingGroundManager.healthFor instead of the
        // raw health value.
        float currentHealth = target instanceof TrainingDummyEntity dummy
                ? TrainingGroundManager.healthFor(dummy, target.m_21223_())
                : target == null ? 0.0F : target.m_21223_();
        // executionAttempted.add is false for a target already tried, so each target gets one
        // execution attempt per cast; with a reference maximum of 200, the trigger is health below
        // 10.
        if (target != null && currentHealth < TrainingGroundManager.referenceMaxHealth(target) * EXECUTION_HEALTH_FRACTION
                && cast.executionAttempted.add(target.m_20148_())) {
            cast.executionTarget = target.m_20148_();
            cast.executionAt = now + 10L;
            // Scheduling 10 ticks ahead lets the swords show EXECUTION_ASSEMBLE before the strike.
            cast.swords.forEach(sword -> sword.phase = SwordPhase.EXECUTION_ASSEMBLE);
        }
        // The pending execution is cleared after one try whether or not it dealt damage.
        if (cast.executionTarget != null && now >= cast.executionAt) {
            execute(player, cast);
            cast.executionTarget = null;
        }
        // While an execution is pending the sword loop is skipped entirely, so no dash fires
        // during the assemble window.
        if (cast.executionTarget != null) {
            return;
        }
        // With no target every sword returns to standby and its next attack is pushed 5 + 3 ×
        // index ticks ahead, so reacquiring gives a short staggered wind-up instead of an instant
        // volley.
        for (FormationSword sword : cast.swords) {
            if (target == null) {
                sword.phase = SwordPhase.STANDBY_RING;
                sword.streakTarget = null;
                sword.nextAttackAt = now + 5L + sword.index * 3L;
                continue;
            }
            // BRAKE lasts 4 ticks after a dash before the sword goes back to ORBIT.
            if (sword.phase == SwordPhase.BRAKE && now >= sword.phaseUntil) {
                sword.phase = SwordPhase.ORBIT;
            }
            // Entering AIM 8 ticks before the attack sends one prepare visual; the phase change
            // stops it from repeating on the following ticks.
            if ((sword.phase == SwordPhase.ORBIT || sword.phase == SwordPhase.STANDBY_RING)
                    && now >= sword.nextAttackAt - 8L) {
                sword.phase = SwordPhase.AIM;
                Vec3 center = target.m_20191_().m_82399_();
                ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                        TianshuVisualPacket.Visual.FORMATION_PREPARE, center, new Vec3(0.0, 1.0, 0.0),
                        0.0F, target.m_19879_(), sword.index, player.m_217043_().m_188505_()), player);
            }
            if (now >= sword.nextAttackAt) {
                dash(player, cast, sword, target, now);
            }
        }
    }

    /**
     * Picks the best candidate, applies stickiness rules, then confirms or drops a lock using the
     * switch counter and the focus-loss grace window.
     */
    private static void updateLock(ServerPlayer player, FormationCast cast, long now) {
        // The current lock is kept while it passes validTarget and the wider retaining aim test.
        LivingEntity confirmed = resolveTarget(player, cast.confirmedTarget);
        boolean confirmedRetained = validTarget(player, confirmed) && isAimCandidate(player, confirmed, true);
        // Uses the client's candidate if a packet was accepted within the last 4 ticks, otherwise
        // falls back to the server gaze scan; the initial lastCandidatePacketAt keeps this
        // subtraction from overflowing.
        LivingEntity best = now - cast.lastCandidatePacketAt <= 4L
                ? resolveTarget(player, cast.submittedCandidate)
                : gazeCandidate(player);
        // Reference comparison: the client candidate and the lock resolve to the same entity
        // object when they are the same UUID.
        boolean bestIsConfirmed = best != null && best == confirmed;
        // Rechecks the chosen candidate, using the loose retaining test only when it is the
        // current lock.
        if (!validTarget(player, best) || best != null && !isAimCandidate(player, best, bestIsConfirmed)) {
            best = null;
        }
        // When nothing new qualifies, the current lock counts as the best so it is not treated as
        // focus lost.
        if (best == null && confirmedRetained) {
            best = confirmed;
        }
        // A different candidate must be at least 1° closer to the look direction than the lock to
        // compete; with the lock at 3.0° and a rival at 2.5°, the lock stays.
        if (best != null && confirmed != null && best != confirmed && confirmedRetained
                && angularError(player, confirmed) - angularError(player, best) < Math.toRadians(1.0)) {
            best = confirmed;
        }
        UUID bestId = best == null ? null : best.m_20148_();
        // First acquisition confirms at once and presets candidateTicks to the switch threshold,
        // with no 5-tick delay.
        if (cast.confirmedTarget == null && bestId != null) {
            cast.confirmedTarget = bestId;
            cast.candidateTarget = bestId;
            cast.candidateTicks = SWITCH_CONFIRM_TICKS;
            cast.focusLostAt = 0L;
            TianshuSyncService.sendIfNeeded(player, false);
            return;
        }
        // Still aiming at the lock: reset the switch counter and any focus-loss timer.
        if (bestId != null && bestId.equals(cast.confirmedTarget)) {
            cast.candidateTarget = bestId;
            cast.candidateTicks = 0;
            cast.focusLostAt = 0L;
            return;
        }
        // Counts consecutive passes on the same rival; a different rival or none restarts the
        // count at 1 or 0.
        if (bestId != null && bestId.equals(cast.candidateTarget)) {
            cast.candidateTicks++;
        } else {
            cast.candidateTarget = bestId;
            cast.candidateTicks = bestId == null ? 0 : 1;
        }
        // A rival seen on 5 consecutive passes replaces the lock, e.g. first seen at tick t with
        // count 1, switched at t+4.
        if (cast.confirmedTarget != null && bestId != null && cast.candidateTicks >= SWITCH_CONFIRM_TICKS) {
            cast.confirmedTarget = bestId;
            cast.focusLostAt = 0L;
            TianshuSyncService.sendIfNeeded(player, false);
        } else if (cast.confirmedTarget != null) {
            // Any rival in view resets the focus-loss timer, so the old lock holds during the
            // confirmation window; with nothing in view the lock is dropped 8 ticks after
            // focusLostAt is first set.
            if (bestId != null) {
                cast.focusLostAt = 0L;
            } else if (cast.focusLostAt == 0L) {
                cast.focusLostAt = now;
            } else if (now - cast.focusLostAt >= FOCUS_GRACE_TICKS) {
                cast.confirmedTarget = null;
                cast.candidateTarget = null;
                cast.candidateTicks = 0;
                cast.focusLostAt = 0L;
                TianshuSyncService.sendIfNeeded(player, false);
            }
        }
    }

    /**
     * Server-side fallback when no fresh client candidate exists: scans a box around the 64-block
     * gaze segment widened by 6 blocks.
     */
    private static LivingEntity gazeCandidate(ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(look.m_82490_(LOCK_RANGE));
        AABB area = new AABB(eye, end).m_82400_(6.0);
        LivingEntity best = null;
        // Ranking order: a ray that passes through the target's box (grown by 0.35) beats a near
        // miss, then smaller angular error wins, then the smaller m_20280_ value.
        int bestRayRank = Integer.MAX_VALUE;
        double bestAngle = Double.MAX_VALUE;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, area,
                candidate -> validTarget(player, candidate))) {
            if (!isAimCandidate(player, target, false)) {
                continue;
            }
            int rayRank = target.m_20191_().m_82400_(0.35).m_82371_(eye, end).isPresent() ? 0 : 1;
            double angle = angularError(player, target);
            double distance = player.m_20280_(target);
            if (rayRank < bestRayRank || rayRank == bestRayRank && angle < bestAngle
                    || rayRank == bestRayRank && angle == bestAngle && distance < bestDistance) {
                best = target;
                bestRayRank = rayRank;
                bestAngle = angle;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Accepts a target if the gaze ray hits its slightly grown box with no block in front of that
     * entry point, or, failing that, if its center lies inside the lock cone within range and
     * m_142582_ passes.
     */
    private static boolean isAimCandidate(ServerPlayer player, LivingEntity target, boolean retaining) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(look.m_82490_(LOCK_RANGE));
        // Retaining uses a larger box growth (0.75 vs 0.45) and a wider cone (12° vs 4.5°), giving
        // the lock hysteresis.
        double inflate = retaining ? 0.75 : 0.45;
        Optional<Vec3> direct = target.m_20191_().m_82400_(inflate).m_82371_(eye, end);
        if (direct.isPresent()) {
            // The gaze ray counts only if no block is hit before the point where it enters the target.
            BlockHitResult blockHit = player.m_9236_().m_45547_(new ClipContext(eye, direct.get(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            return blockHit.m_6662_() == HitResult.Type.MISS
                    || blockHit.m_82450_().m_82557_(eye) + 1.0e-4 >= direct.get().m_82557_(eye);
        }
        // Cone fallback for targets the ray misses; it measures to the box center, not the nearest
        // edge.
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(eye);
        return direction.m_82556_() <= LOCK_RANGE * LOCK_RANGE
                && direction.m_82541_().m_82526_(look) >= (retaining ? RETAIN_LOCK_COS : ACQUIRE_LOCK_COS)
                && player.m_142582_(target);
    }

    /**
     * Angle in radians between the look vector and the eye-to-center direction, used both to rank
     * candidates and for the 1° stickiness rule.
     */
    private static double angularError(ServerPlayer player, LivingEntity target) {
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(player.m_146892_());
        // A target center at the eye has no direction; it is treated as dead ahead.
        if (direction.m_82556_() < 1.0e-8) {
            return 0.0;
        }
        // Clamping the dot product keeps rounding from pushing it past ±1, where acos would return
        // NaN.
        double dot = Mth.m_14008_(direction.m_82541_().m_82526_(player.m_20154_().m_82541_()), -1.0, 1.0);
        return Math.acos(dot);
    }

    /**
     * Launches one sword through the target and schedules its damage; the hit is resolved later by
     * resolveDueDashes, not here.
     */
    private static void dash(ServerPlayer player, FormationCast cast, FormationSword sword,
                             LivingEntity target, long now) {
        sword.phase = SwordPhase.DASH;
        Vec3 center = target.m_20191_().m_82399_();
        // Swords are spread evenly around the target by index and the whole pattern rotates 0.025
        // rad per tick, so repeated dashes cross from different angles.
        double angle = Math.PI * 2.0 * sword.index / Math.max(1, cast.swordCount) + now * 0.025;
        Vec3 axis = new Vec3(Math.cos(angle), 0.18 * Math.sin(angle * 2.0), Math.sin(angle));
        // Start and end sit 5.2 units either side of the target center along the axis; the 10.4F
        // sent to clients is twice that offset.
        Vec3 start = center.m_82549_(axis.m_82490_(5.2));
        Vec3 end = center.m_82546_(axis.m_82490_(5.2));
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.FORMATION_DASH, start, end.m_82546_(start), 10.4F,
                target.m_19879_(), sword.index, player.m_217043_().m_188505_()), player);
        // The dash remembers the target UUID and center now, so damage lands where the sword was
        // sent even if the lock changes before impact.
        sword.pendingDash = new PendingDash(target.m_20148_(), start, end, center, now + DASH_IMPACT_DELAY);
        // A streak restarts whenever the sword switches target; staying on one target speeds up
        // that sword's attacks.
        if (sword.streakTarget == null || !sword.streakTarget.equals(target.m_20148_())) {
            sword.streakTarget = target.m_20148_();
            sword.streakStartedAt = now;
        }
        // Interval shrinks from 40 to a floor of 20 ticks over a 60-tick streak: progress 0 gives
        // 40, progress 0.5 gives round(40/1.5)=27, progress 1 gives 20.
        double progress = Math.min(1.0, (now - sword.streakStartedAt) / 60.0);
        double peakSpeed = 2.0;
        long interval = Math.max(20L, Math.round(40.0 / (1.0 + (peakSpeed - 1.0) * progress)));
        sword.nextAttackAt = now + interval;
        // DASH is set at entry but replaced here by a 4-tick BRAKE, which tickCast turns back into
        // ORBIT.
        sword.phase = SwordPhase.BRAKE;
        sword.phaseUntil = now + 4L;
    }

    /**
     * Clearing pendingDash before resolving makes each dash land once.
     */
    private static void resolveDueDashes(ServerPlayer player, FormationCast cast, long now) {
        for (FormationSword sword : cast.swords) {
            PendingDash dash = sword.pendingDash;
            if (dash != null && now >= dash.impactAt) {
                sword.pendingDash = null;
                resolveDash(player, cast, dash, sword.index);
            }
        }
    }

    /**
     * Damages entities crossed by the dash segment, then the designated target if still near the
     * impact center, then an attunement-4 splash; each victim is damaged at most once by the first
     * two passes.
     */
    private static void resolveDash(ServerPlayer player, FormationCast cast, PendingDash dash, int swordIndex) {
        // The box grown by 0.7 only narrows the search; the exact test below requires the segment
        // to cross the victim's box grown by 0.42.
        AABB path = new AABB(dash.start, dash.end).m_82400_(0.7);
        Set<UUID> hit = new HashSet<>();
        Set<UUID> countedKills = new HashSet<>();
        boolean damaged = false;
        for (LivingEntity victim : player.m_284548_().m_6443_(LivingEntity.class, path,
                candidate -> CombatTargetingService.canHarm(player, candidate))) {
            if (!victim.m_20191_().m_82400_(0.42).m_82371_(dash.start, dash.end).isPresent()) {
                continue;
            }
            damaged |= damageDashTarget(player, cast, victim, victim.m_20191_().m_82399_(),
                    hit, countedKills);
        }
        // The designated target is also hit if its center is within 3 blocks of the recorded
        // impact point, so a target that moved slightly off the line is still struck.
        LivingEntity designated = resolveTarget(player, dash.targetId);
        if (validTarget(player, designated)
                && designated.m_20191_().m_82399_().m_82557_(dash.impactCenter) <= 3.0 * 3.0) {
            damaged |= damageDashTarget(player, cast, designated, dash.impactCenter, hit, countedKills);
        }
        // Attunement 4 adds a 1.0 splash to every harmable entity in a 2-block box around the
        // target, including victims already hit, with kills counted once through countedKills.
        if (TianshuItemData.hasAttunement(player, 4)) {
            // Falls back to the recorded impact point when the designated target no longer
            // resolves.
            Vec3 center = designated != null ? designated.m_20191_().m_82399_() : dash.impactCenter;
            AABB area = new AABB(center, center).m_82400_(2.0);
            for (LivingEntity victim : player.m_284548_().m_6443_(LivingEntity.class, area,
                    candidate -> CombatTargetingService.canHarm(player, candidate))) {
                if (!DoriaSanctuaryRules.checkEntityFromPosition(player, player.m_284548_(),
                        center, victim).allowed()) {
                    continue;
                }
                // Movement captured before the hit is written back afterwards and f_19812_ set, so
                // the splash leaves the victim's motion value as it was.
                Vec3 movement = victim.m_20184_();
                boolean aliveBefore = victim.m_6084_();
                damaged |= UnifiedDamageService.deal(player, victim,
                        TianshuDamageSources.physical(player), 1.0F, "tianshu.formation.resonance", true);
                victim.m_20256_(movement);
                victim.f_19812_ = true;
                recordFourthAttunementKill(player, cast, victim, aliveBefore, countedKills);
            }
        }
        // One impact sound per dash, pitched up 0.025 per sword index so several swords sound
        // distinct.
        if (damaged) {
            player.m_9236_().m_6263_(null, dash.impactCenter.f_82479_, dash.impactCenter.f_82480_,
                    dash.impactCenter.f_82481_, SoundEvents.f_12514_, SoundSource.PLAYERS,
                    0.48F, 1.48F + swordIndex * 0.025F);
        }
    }

    /**
     * Applies 3 physical plus 2 magic damage to one victim; returns false for a victim already hit
     * this dash or refused by DoriaSanctuaryRules from the given position.
     */
    private static boolean damageDashTarget(
            ServerPlayer player,
            FormationCast cast,
            LivingEntity victim,
            Vec3 executorPosition,
            Set<UUID> hit,
            Set<UUID> countedKills) {
        if (hit.contains(victim.m_20148_())) {
            return false;
        }
        if (!DoriaSanctuaryRules.checkEntityFromPosition(player, player.m_284548_(), executorPosition, victim).allowed()) {
            return false;
        }
        // The victim is marked hit before damage, so a kill or a failing deal call still prevents
        // a second hit from the same dash.
        hit.add(victim.m_20148_());
        // Damage is dealt in two calls; the movement saved first is restored after both.
        Vec3 movement = victim.m_20184_();
        boolean aliveBefore = victim.m_6084_();
        boolean damaged = UnifiedDamageService.deal(player, victim,
                TianshuDamageSources.physical(player), 3.0F, "tianshu.formation.physical", true);
        damaged |= UnifiedDamageService.deal(player, victim,
                TianshuDamageSources.magic(player), 2.0F, "tianshu.formation.magic", true);
        victim.m_20256_(movement);
        victim.f_19812_ = true;
        // Attunement 5 applies the wound effect for 140 ticks, only when at least one of the two
        // hits landed.
        if (damaged && TianshuItemData.hasAttunement(player, 5)) {
            victim.m_7292_(new MobEffectInstance(MyMod.TIANSHU_WOUNDED.get(), 7 * 20, 0, false, true, true));
        }
        recordFourthAttunementKill(player, cast, victim, aliveBefore, countedKills);
        return damaged;
    }

    /**
     * Counts Monster kills made by this dash for attunement 4; every third kill restores one
     * guardian and the counter keeps the remainder for later dashes.
     */
    private static void recordFourthAttunementKill(
            ServerPlayer player,
            FormationCast cast,
            LivingEntity victim,
            boolean aliveBefore,
            Set<UUID> countedKills) {
        // A kill counts only when the victim passed m_6084_ before the hit and fails it after, and
        // countedKills stops the splash from counting the same kill again.
        if (aliveBefore && !victim.m_6084_() && victim instanceof Monster
                && TianshuItemData.hasAttunement(player, 4) && countedKills.add(victim.m_20148_())) {
            cast.fourthAttunementKills++;
            if (cast.fourthAttunementKills >= 3) {
                cast.fourthAttunementKills -= 3;
                TianshuGuardianService.restoreOne(player);
            }
        }
    }

    /**
     * Strikes the marked target once with true damage equal to its reference maximum health, from
     * a point 4 blocks above it.
     */
    private static void execute(ServerPlayer player, FormationCast cast) {
        LivingEntity target = resolveTarget(player, cast.executionTarget);
        // If the target is gone or out of range, or the sanctuary check fails below, the swords go
        // back to ORBIT with their old attack times kept.
        if (!validTarget(player, target)) {
            cast.swords.forEach(sword -> sword.phase = SwordPhase.ORBIT);
            return;
        }
        Vec3 origin = target.m_20191_().m_82399_().m_82520_(0.0, 4.0, 0.0);
        if (!DoriaSanctuaryRules.checkEntityFromPosition(player, player.m_284548_(), origin, target).allowed()) {
            cast.swords.forEach(sword -> sword.phase = SwordPhase.ORBIT);
            return;
        }
        TrainingGroundManager.recordCast(player, "tianshu.execution");
        // recordCast runs before the damage, so the attempt is recorded even if dealTrue reports
        // no damage.
        boolean damaged = UnifiedDamageService.dealTrue(player, target,
                TianshuDamageSources.trueDamage(player), TrainingGroundManager.referenceMaxHealth(target),
                "tianshu.execution", true);
        if (damaged) {
            ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                    TianshuVisualPacket.Visual.EXECUTION, origin, target.m_20191_().m_82399_().m_82546_(origin),
                    8.0F, target.m_19879_(), player.m_217043_().m_188505_()), player);
            player.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12556_,
                    SoundSource.PLAYERS, 0.7F, 1.8F);
        }
        // After a real attempt every sword is rescheduled 12 + 3 × index ticks ahead, so attacks
        // resume staggered.
        cast.swords.forEach(sword -> {
            sword.phase = SwordPhase.ORBIT;
            sword.nextAttackAt = player.m_9236_().m_46467_() + 12L + sword.index * 3L;
        });
    }

    /**
     * Pulses every 5 ticks for 200 ticks, giving up to 40 pulses of 1.75 damage; it ends early on
     * failing m_6084_ or m_5833_, or on a dimension change.
     */
    private static void tickPostFormation(ServerPlayer player, PostFormation post) {
        long now = player.m_9236_().m_46467_();
        if (!player.m_6084_() || player.m_5833_()
                || !player.m_9236_().m_46472_().m_135782_().toString().equals(post.dimension)
                || now >= post.endsAt) {
            POST_FORMATIONS.remove(player.m_20148_());
            return;
        }
        if (now >= post.nextDamageAt) {
            post.nextDamageAt = now + POST_DAMAGE_INTERVAL;
            ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                    TianshuVisualPacket.Visual.POST, player.m_20191_().m_82399_(),
                    new Vec3(1.0, 0.0, 0.0), 8.0F, -1, player.m_217043_().m_188505_()), player);
            // Box grown by 8 blocks, then the 64.0 squared-distance check trims the box corners
            // down to an 8-block radius.
            for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class,
                    player.m_20191_().m_82400_(8.0),
                    candidate -> CombatTargetingService.canHarm(player, candidate)
                            && candidate.m_20280_(player) <= 64.0)) {
                if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                    continue;
                }
                UnifiedDamageService.deal(player, target, TianshuDamageSources.physical(player),
                        POST_DAMAGE, "tianshu.exorcising_formation", true);
            }
        }
    }

    /**
     * Scans projectiles in a 2.5-block box around the player each guarding tick and tries to block
     * each one.
     */
    private static void interceptGuardThreats(ServerPlayer player, FormationCast cast) {
        AABB area = player.m_20191_().m_82400_(GUARD_RADIUS);
        for (Projectile projectile : player.m_284548_().m_6443_(Projectile.class, area,
                candidate -> candidate.m_6084_() && !candidate.m_213877_())) {
            tryInterceptProjectile(player, projectile, true);
        }
        // Past 128 entries, ids that no longer resolve in the level are pruned, keeping the dedupe
        // set bounded.
        if (cast.handledProjectiles.size() > 128) {
            cast.handledProjectiles.removeIf(id -> player.m_284548_().m_8791_(id) == null);
        }
    }

    /**
     * Package-private so other code can ask the formation to block a projectile; requireTrajectory
     * is passed to the threat test, and true is returned only if a sword was spent.
     */
    static boolean tryInterceptProjectile(ServerPlayer player, Projectile projectile, boolean requireTrajectory) {
        // Yields to GuanlanCombat while it is waiting.
        if (GuanlanCombat.isWaiting(player)) {
            return false;
        }
        // Each projectile is blocked at most once per cast via handledProjectiles, and only real
        // threats in guard mode qualify.
        FormationCast cast = CASTS.get(player.m_20148_());
        if (cast == null || cast.ending || !cast.guarding || projectile == null
                || projectile.m_213877_() || !projectile.m_6084_()
                || cast.handledProjectiles.contains(projectile.m_20148_())
                || !TianshuGuardianService.isProjectileThreat(player, projectile, requireTrajectory)) {
            return false;
        }
        // The sanctuary check is run from the projectile's responsible entity toward the player.
        if (!DoriaSanctuaryRules.checkEntities(DoriaSanctuaryRules.responsibleEntity(projectile),
                projectile, player).allowed()) {
            return false;
        }
        long now = player.m_9236_().m_46467_();
        // No ready sword means the projectile passes through untouched and is not marked handled,
        // so a later tick can still try.
        FormationSword sword = consumeReadyGuardSword(cast, now);
        if (sword == null) {
            return false;
        }
        cast.handledProjectiles.add(projectile.m_20148_());
        Vec3 center = player.m_20191_().m_82399_();
        Vec3 impact = projectile.m_20182_();
        // Direction from the player's center to the projectile, falling back to the look vector
        // when the two points coincide.
        Vec3 incoming = impact.m_82546_(center);
        if (incoming.m_82556_() < 1.0e-6) {
            incoming = player.m_20154_();
        }
        sendGuardBlockVisual(player, sword.index, impact, incoming.m_82541_(), projectile.m_19879_());
        // m_146870_ is called only after the sword is spent and the visual sent.
        projectile.m_146870_();
        return true;
    }

    /**
     * Round-robin search from guardCursor for a sword off its 25-tick cooldown; with 3 swords and
     * cursor 2, it checks 2, 0, 1, and using sword 0 moves the cursor to 1.
     */
    private static FormationSword consumeReadyGuardSword(FormationCast cast, long now) {
        int count = cast.swords.size();
        if (count == 0) {
            return null;
        }
        // With N swords at most N blocks can happen back to back; afterwards each sword blocks
        // again 25 ticks after its last use.
        for (int offset = 0; offset < count; offset++) {
            int index = (cast.guardCursor + offset) % count;
            FormationSword sword = cast.swords.get(index);
            if (now >= sword.nextGuardAt) {
                sword.nextGuardAt = now + GUARD_SWORD_COOLDOWN;
                cast.guardCursor = (index + 1) % count;
                return sword;
            }
        }
        return null;
    }

    private static void sendGuardBlockVisual(ServerPlayer player, int swordIndex, Vec3 impact,
                                             Vec3 incoming, int sourceEntityId) {
        ModMessages.sendToTrackingAndSelf(new TianshuVisualPacket(player.m_19879_(),
                TianshuVisualPacket.Visual.FORMATION_GUARD_BLOCK, impact, incoming, 1.0F,
                sourceEntityId, swordIndex, player.m_217043_().m_188505_()), player);
    }

    /**
     * Identity check against the last hurt event this formation reduced, so other listeners can
     * tell that onGuardedHurt already handled it.
     */
    static boolean wasGuardedByFormation(ServerPlayer player, LivingHurtEvent event) {
        FormationCast cast = CASTS.get(player.m_20148_());
        return cast != null && cast.lastGuardedDamageEvent == event;
    }

    /**
     * Same level object, within 64 blocks by squared distance, and allowed by
     * CombatTargetingService; null is never valid.
     */
    private static boolean validTarget(ServerPlayer player, LivingEntity target) {
        return target != null && target.m_9236_() == player.m_9236_()
                && player.m_20280_(target) <= LOCK_RANGE * LOCK_RANGE
                && CombatTargetingService.canHarm(player, target);
    }

    /**
     * Looks the UUID up in the player's server level; missing or non-living entities yield null.
     */
    private static LivingEntity resolveTarget(ServerPlayer player, UUID id) {
        if (id == null) {
            return null;
        }
        Entity entity = player.m_284548_().m_8791_(id);
        return entity instanceof LivingEntity living ? living : null;
    }

    /**
     * Grants flight at half speed (multiplied by 0.50) with priority 80; flying is forced only
     * when the player was already airborne at start.
     */
    private static FlightSource formationFlightSource(UUID castId, boolean forceFlight) {
        return new FlightSource() {
            @Override
            public String id() {
                return FlightSourceIds.TIANSHU_FORMATION;
            }

            @Override
            public boolean grantsMayfly() {
                return true;
            }

            @Override
            public boolean forcesFlying() {
                return forceFlight;
            }

            @Override
            public FlightSpeedOperation speedOperation() {
                return FlightSpeedOperation.MULTIPLY;
            }

            @Override
            public float speedValue(ServerPlayer player) {
                return 0.50F;
            }

            @Override
            public int priority() {
                return 80;
            }

            // Valid while this cast id stays in CASTS, which keeps flight through the outro until
            // completeClose removes it.
            @Override
            public boolean isStillValid(ServerPlayer player) {
                FormationCast cast = CASTS.get(player.m_20148_());
                return cast != null && cast.id.equals(castId);
            }
        };
    }

    /**
     * Blocks every action type and pins the hotbar slot captured at start, at priority 100.
     */
    private static ActionLockSource formationActionLock(FormationCast cast) {
        return new ActionLockSource() {
            @Override
            public String id() {
                return ActionLockIds.TIANSHU_FORMATION;
            }

            @Override
            public int priority() {
                return 100;
            }

            @Override
            public boolean allows(ActionType action) {
                return false;
            }

            @Override
            public int lockedHotbarSlot(ServerPlayer player) {
                return cast.lockedSlot;
            }

            // Tied to this cast's id, so a lock from an older cast stops being valid once a new
            // cast replaces it.
            @Override
            public boolean isStillValid(ServerPlayer player) {
                FormationCast current = CASTS.get(player.m_20148_());
                return current != null && current.id.equals(cast.id);
            }
        };
    }

    /**
     * Returns the main-hand stack only when its instance id matches the cast's weapon; otherwise
     * ItemStack.f_41583_, which callers detect with m_41619_.
     */
    private static ItemStack heldFormationSword(ServerPlayer player, UUID weaponId) {
        ItemStack held = TianshuInventory.mainHand(player);
        if (held.m_41619_() || weaponId == null) {
            return ItemStack.f_41583_;
        }
        return weaponId.equals(TianshuItemData.instanceId(held)) ? held : ItemStack.f_41583_;
    }

    /**
     * Runs once per player tick in the END phase and only for server players.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player) {
            tick(player);
        }
    }

    /**
     * Death, logout and dimension change all abort the cast and drop the aura and fall flag
     * through clear().
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /**
     * Cancels one fall after a normal formation end; falls of 3 blocks or less leave the flag set
     * for a later fall.
     */
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getDistance() <= 3.0F || !player.getPersistentData().m_128471_(FALL_IMMUNITY_KEY)) {
            return;
        }
        // The flag is removed before cancelling, so only one fall is protected.
        player.getPersistentData().m_128473_(FALL_IMMUNITY_KEY);
        player.f_19789_ = 0.0F;
        event.setCanceled(true);
    }

    /**
     * HIGHEST priority lets the reduction apply before listeners at lower priorities see the
     * amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onGuardedHurt(LivingHurtEvent event) {
        // A successful parry takes precedence and the formation does not also spend a sword.
        if (GuanlanCombat.tryParry(event)) {
            return;
        }
        // Ignores cancelled or non-positive hits, non-player victims, and damage tagged f_268524_.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || event.getAmount() <= 0.0F || event.getSource().m_269533_(DamageTypeTags.f_268524_)) {
            return;
        }
        FormationCast cast = CASTS.get(player.m_20148_());
        if (cast == null || cast.ending || !cast.guarding) {
            return;
        }
        // Only damage with a living, harmable responsible entity other than the player can be
        // guarded.
        Entity responsible = event.getSource().m_7639_();
        if (!(responsible instanceof LivingEntity attacker) || attacker == player
                || !CombatTargetingService.canHarm(player, attacker)) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        FormationSword sword = consumeReadyGuardSword(cast, now);
        if (sword == null) {
            return;
        }
        // Recorded before changing the amount so wasGuardedByFormation can recognise this exact
        // event object.
        cast.lastGuardedDamageEvent = event;
        // Keeps 25% of the hit: 8.0 incoming becomes 2.0.
        event.setAmount(event.getAmount() * GUARDED_DAMAGE_RETAINED);
        Vec3 center = player.m_20191_().m_82399_();
        // Uses the damage source position when present, else the attacker's center.
        Vec3 source = event.getSource().m_7270_();
        if (source == null) {
            source = attacker.m_20191_().m_82399_();
        }
        Vec3 incoming = source.m_82546_(center);
        if (incoming.m_82556_() < 1.0e-6) {
            incoming = player.m_20154_();
        }
        Vec3 direction = incoming.m_82541_();
        // The block visual appears 1.45 blocks from the player's center toward the attack.
        Vec3 impact = center.m_82549_(direction.m_82490_(1.45));
        sendGuardBlockVisual(player, sword.index, impact, direction, attacker.m_19879_());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            clear(player);
        }
    }

    /**
     * The maps are static, so without clearing they would carry casts into the next server started
     * in the same process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CASTS.clear();
        POST_FORMATIONS.clear();
    }

    /**
     * Aborts any cast with normal=false, so no new fall flag or aura is created, then removes
     * whatever aura and flag remain.
     */
    private static void clear(ServerPlayer player) {
        if (isActive(player)) {
            close(player, false);
        }
        POST_FORMATIONS.remove(player.m_20148_());
        player.getPersistentData().m_128473_(FALL_IMMUNITY_KEY);
    }

    /**
     * Read-only view for syncing; targetEntityId is the numeric entity id, -1 when there is none.
     */
    public record FormationSnapshot(boolean active, boolean guarding, UUID castId, int swordCount,
                                    int targetEntityId, int remainingTicks, boolean postFormationActive) {
    }

    /**
     * Mutable state of one cast, owned by CASTS and only touched on the server thread.
     */
    private static final class FormationCast {
        private final UUID id;
        private final UUID weaponId;
        private final String dimension;
        private final long startedAt;
        private final long endsAt;
        private final int lockedSlot;
        private final int swordCount;
        private final List<FormationSword> swords = new ArrayList<>();
        /**
         * UUIDs already given an execution attempt; never cleared during the cast.
         */
        private final Set<UUID> executionAttempted = new HashSet<>();
        private UUID candidateTarget;
        private int candidateTicks;
        private UUID confirmedTarget;
        private long focusLostAt;
        private UUID executionTarget;
        private long executionAt;
        private UUID submittedCandidate;
        /**
         * Starts far in the past so the freshness test in updateLock uses the gaze scan until the
         * first packet arrives, without overflow in now minus this value.
         */
        private long lastCandidatePacketAt = Long.MIN_VALUE / 2L;
        /**
         * Highest client tick accepted; later packets must exceed it.
         */
        private long lastClientTick;
        /**
         * Attunement-4 kills since the last guardian restore, kept between 0 and 2 after each
         * update.
         */
        private int fourthAttunementKills;
        /**
         * Index where the next guard-sword search starts.
         */
        private int guardCursor;
        private boolean guarding;
        /**
         * Last hurt event reduced by guarding, compared by reference.
         */
        private LivingHurtEvent lastGuardedDamageEvent;
        /**
         * Projectile UUIDs already blocked this cast; pruned once it grows past 128.
         */
        private final Set<UUID> handledProjectiles = new HashSet<>();
        private boolean ending;
        private long outroEndsAt;

        private FormationCast(UUID id, UUID weaponId, String dimension, long startedAt, long endsAt,
                              int lockedSlot, int swordCount) {
            this.id = id;
            this.weaponId = weaponId;
            this.dimension = dimension;
            this.startedAt = startedAt;
            this.endsAt = endsAt;
            this.lockedSlot = lockedSlot;
            this.swordCount = swordCount;
        }
    }

    /**
     * Per-sword attack timing, streak and guard cooldown; index also sets its ring angle and
     * stagger.
     */
    private static final class FormationSword {
        private final int index;
        private long nextAttackAt;
        /**
         * Target of the current streak; switching targets resets streakStartedAt and the attack
         * speed-up.
         */
        private UUID streakTarget;
        private long streakStartedAt;
        private SwordPhase phase = SwordPhase.STANDBY_RING;
        /**
         * End time for BRAKE; other phases ignore it.
         */
        private long phaseUntil;
        private PendingDash pendingDash;
        private long nextGuardAt;

        private FormationSword(int index, long nextAttackAt) {
            this.index = index;
            this.nextAttackAt = nextAttackAt;
        }
    }

    /**
     * Server-side sword state; tickCast and dash move swords through these phases and clients
     * learn of them only through visual packets.
     */
    private enum SwordPhase {
        STANDBY_RING,
        ORBIT,
        AIM,
        DASH,
        BRAKE,
        EXECUTION_ASSEMBLE,
        RETURN
    }

    /**
     * A launched dash awaiting resolution: segment endpoints, designated target, its center at
     * launch and the due time.
     */
    private record PendingDash(UUID targetId, Vec3 start, Vec3 end, Vec3 impactCenter, long impactAt) {
    }

    /**
     * Timed damage aura started by a normal close with attunement 6, bound to the dimension it
     * started in.
     */
    private static final class PostFormation {
        private final UUID id;
        private final long startedAt;
        private final long endsAt;
        private final String dimension;
        /**
         * Next pulse time, advanced by 5 ticks each pulse.
         */
        private long nextDamageAt;

        private PostFormation(UUID id, long startedAt, long endsAt, String dimension) {
            this.id = id;
            this.startedAt = startedAt;
            this.endsAt = endsAt;
            this.dimension = dimension;
            this.nextDamageAt = startedAt;
        }
    }
}
