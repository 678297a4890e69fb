/*
 * Runs the server side of a sword's combat. Client left and right inputs enter through
 * handleLeftInput and handleRightInput, pass acceptInput's ordering and once-per-tick checks, and
 * drive a per-player RuntimeState held in STATES. An AttackPhase machine chains a piercing L1 into
 * an optional delayed L2, or starts a four-stage timed arc combo, with recovery periods whose
 * early presses go to a TianshuInputBuffer and are replayed by the player tick. Alongside it, a
 * Sequence tracker follows completed moves in the order L1, R, L1, L2, R and, on the last step,
 * spends intent to start a formation. The END-phase player tick also regenerates intent, expires
 * windows and advances the combo; state is dropped on death, logout, dimension change and server
 * stop.
 */
package com.example.mymod.tianshu;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionType;
import com.example.mymod.combat.CombatTargetingService;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.UnifiedDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuComboSoundPacket;
import com.example.mymod.networking.TianshuVisualPacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuCombatManager
{
    /**
     * Used both as the L2 window after an L1 and as each Sequence step's timeout in enter.
     * Example: an L1 at tick 100 accepts the L2 press up to tick 140.
     */
    private static final long INPUT_WINDOW = 40L;
    /**
     * An L2 pressed before l2ReadyAt is held in L2_EXECUTING and fires once that time is reached.
     * With L1 at tick 100, an L2 pressed at 105 fires at 109.
     */
    private static final long L2_MIN_DELAY = 9L;
    public static final long L2_RECOVERY_TICKS = 10L;
    public static final long RIGHT_RECOVERY_TICKS = 5L;
    /**
     * Passed to TianshuInputBuffer.offer as the window length, together with the time the current
     * attack would become available.
     */
    public static final long INPUT_BUFFER_TICKS = 4L;
    /**
     * The L1 and L2 thrust lengths before block clipping, and the half widths added around the
     * eye-to-end box and around each target's box.
     */
    private static final double L1_REACH = 4.5D;
    private static final double L2_REACH = 5.25D;
    private static final double L1_HALF_WIDTH = 0.55D;
    private static final double L2_HALF_WIDTH = 0.72D;
    /**
     * RIGHT_RANGES, RIGHT_HALF_ANGLES and RIGHT_MULTIPLIERS are indexed by combo stage, so they
     * must stay as long as RIGHT_OFFSETS, which bounds the stage loop.
     */
    private static final double[] RIGHT_RANGES = {5.3D, 5.6D, 5.9D, 6.5D};
    private static final double[] RIGHT_HALF_ANGLES = {58.0D, 62.0D, 68.0D, 86.0D};
    /**
     * Tick offsets from the combo start. Stage 0 fires on the press, then at +4, +8 and +13; the
     * combo ends at +22 (RIGHT_DURATION) and recovers until +27.
     */
    private static final int[] RIGHT_OFFSETS = {0, 4, 8, 13};
    private static final long RIGHT_DURATION = 22L;
    private static final float[] RIGHT_MULTIPLIERS = {0.35F, 0.35F, 0.50F, 1.25F};

    /**
     * Keyed by player UUID, filled lazily by state() and emptied by clear() and onServerStopped.
     * It is a plain HashMap with no locking.
     */
    private static final Map<UUID, RuntimeState> STATES = new HashMap<>();

    private TianshuCombatManager()
    {
    }

    /**
     * Returns true when the press was consumed, whether it was buffered, started or queued an L2,
     * or performed an L1. Returns false when the press was rejected.
     */
    public static boolean handleLeftInput(ServerPlayer player, long clientSequence)
    {
        // acceptInput runs first, so it records the client sequence and the tick even when the
        // formation check then rejects the press.
        if (!acceptInput(player, clientSequence) || TianshuFormationManager.isActive(player))
        {
            return false;
        }

        ItemStack sword = TianshuInventory.mainHand(player);

        // A failed weapon or lock check clears the buffer, the attack and the sequence through
        // invalidate.
        if (sword.m_41619_() || !ActionLockManager.canPerform(player, ActionType.ATTACK))
        {
            invalidate(player);
            return false;
        }

        RuntimeState state = state(player);
        long currentTime = player.m_9236_().m_46467_();
        UUID weaponId = TianshuItemData.instanceId(sword);

        // A left press while combo stages are still pending cancels the combo. resetAttack sends
        // the stop-sound packet because right is still set, and the phase returns to IDLE, so the
        // press falls through to an L1. The sequence is not reset here.
        if (state.attackPhase == AttackPhase.RIGHT_COMBO
                && state.right != null
                && state.right.nextStage < RIGHT_OFFSETS.length)
        {
            resetAttack(state);
            state.inputBuffer.clear();
        }

        // During recovery, or during a right combo whose four stages have all fired, the press
        // goes to the buffer. The player tick replays it once the phase is IDLE.
        if (bufferRecoveryInput(state, currentTime, false, weaponId))
        {
            return true;
        }

        // An L2 needs the same weapon instance used for the L1, and currentTime at or before
        // l2Deadline. The tick expires the window only once currentTime is past it.
        if (state.attackPhase == AttackPhase.L2_WINDOW
                && weaponId.equals(state.attackWeaponId)
                && currentTime <= state.l2Deadline)
        {
            state.attackPhase = AttackPhase.L2_EXECUTING;
            // Example: L1 at tick 100 makes l2ReadyAt 109. A press at 105 queues execution for 109
            // in tickAttackState. A press at 112 executes at once below.
            state.l2ExecuteAt = Math.max(currentTime, state.l2ReadyAt);
            // The direction is captured at press time, so a delayed L2 thrusts where the player
            // was looking when they pressed.
            state.queuedDirection = normalizedLook(player);

            // Clearing the deadline keeps the sequence from timing out while the L2 waits.
            // acceptSemantic sets a new deadline when the L2 completes.
            if (state.sequence == Sequence.WAIT_L2)
                state.deadline = 0L;

            if (currentTime >= state.l2ExecuteAt)
                executeL2(player, state, currentTime);

            return true;
        }

        // L1_EXECUTING is only ever seen inside this method. Any other non-idle phase, such as
        // L2_EXECUTING or a combo whose press was not buffered, rejects the press.
        if (state.attackPhase != AttackPhase.IDLE)
            return false;

        state.attackPhase = AttackPhase.L1_EXECUTING;
        state.attackWeaponId = weaponId;
        TrainingGroundManager.recordCast(player, "tianshu.l1");

        executePiercingAttack(
                player,
                sword,
                L1_REACH,
                L1_HALF_WIDTH,
                adjustedMultiplier(player, 0.75F),
                0.0D,
                "tianshu.l1",
                false,
                null,
                normalizedLook(player)
        );

        // L1_COMPLETE moves IDLE to WAIT_R1_COMPLETE and WAIT_L1_2 to WAIT_L2; in any other
        // waiting state it resets the sequence.
        acceptSemantic(state, Semantic.L1_COMPLETE, currentTime);
        state.l2ReadyAt = currentTime + L2_MIN_DELAY;
        state.l2Deadline = currentTime + INPUT_WINDOW;
        state.attackPhase = AttackPhase.L2_WINDOW;
        return true;
    }

    /**
     * Like handleLeftInput, returns true when the press was consumed. A right press while a
     * formation is active only closes the formation.
     */
    public static boolean handleRightInput(ServerPlayer player, long clientSequence)
    {
        if (!acceptInput(player, clientSequence))
            return false;

        if (TianshuFormationManager.isActive(player))
        {
            TianshuFormationManager.close(player, true);
            return true;
        }

        ItemStack sword = TianshuInventory.mainHand(player);

        if (sword.m_41619_() || !ActionLockManager.canPerform(player, ActionType.USE_ITEM))
        {
            invalidate(player);
            return false;
        }

        RuntimeState state = state(player);
        long currentTime = player.m_9236_().m_46467_();

        // Right presses made during recovery, or at any point in a running combo, are offered to
        // the buffer. If the buffer refuses, the phase check below rejects them.
        if (bufferRecoveryInput(state, currentTime, true, TianshuItemData.instanceId(sword)))
            return true;

        // A right press can interrupt a pending L2 window: resetAttack below clears it before the
        // combo starts.
        if (state.attackPhase != AttackPhase.IDLE && state.attackPhase != AttackPhase.L2_WINDOW)
            return false;

        resetAttack(state);
        currentTime = player.m_9236_().m_46467_();

        // The press counts toward the sequence only when the sequence is waiting for an R. Any
        // other non-idle step is broken; for example, after L1, R, L1 it drops back to IDLE.
        boolean continueSequence = state.sequence == Sequence.WAIT_R1_COMPLETE
                || state.sequence == Sequence.WAIT_R2_COMPLETE;

        if (!continueSequence && state.sequence != Sequence.IDLE)
            resetSequence(state);

        // The deadline is cleared so the 22-tick combo cannot expire the sequence. R_COMPLETE at
        // the combo's end advances it instead.
        if (continueSequence)
            state.deadline = 0L;

        // The credited-targets set is shared by all four stages, so one target adds intent at most
        // once per combo. sequenceRight remembers whether completion should report R_COMPLETE.
        state.right = new RightCombo(
                TianshuItemData.instanceId(sword),
                currentTime,
                continueSequence,
                new HashSet<>()
        );

        state.attackPhase = AttackPhase.RIGHT_COMBO;
        TrainingGroundManager.recordCast(player, "tianshu.r");
        ModMessages.sendToTrackingAndSelf(new TianshuComboSoundPacket(player.m_19879_(), true), player);

        // nextStage starts at 0, so executeRightStage's stage guard passes for stage 0. Advancing
        // to 1 afterwards hands the remaining stages to tickRight.
        executeRightStage(player, state, 0);
        state.right.nextStage = 1;
        return true;
    }

    /**
     * Initializes data on every carried sword before the guardian service refreshes, so that
     * service sees initialized stacks.
     */
    public static void refreshAttunement(ServerPlayer player)
    {
        for (ItemStack sword : TianshuInventory.carriedSwords(player))
            TianshuItemData.ensureInitialized(sword, player);

        TianshuGuardianService.refresh(player);
    }

    /**
     * Read-only: a player with no state reads as IDLE and no entry is created.
     */
    public static Sequence sequence(ServerPlayer player)
    {
        RuntimeState state = STATES.get(player.m_20148_());
        return state == null ? Sequence.IDLE : state.sequence;
    }

    /**
     * Rejects a player who fails m_6084_ or passes m_5833_. A positive clientSequence must
     * strictly exceed the last one stored. Zero or a negative value skips that check, which lets
     * the tick replay buffered presses with 0L.
     */
    private static boolean acceptInput(ServerPlayer player, long clientSequence)
    {
        if (player == null || !player.m_6084_() || player.m_5833_())
            return false;

        RuntimeState state = state(player);

        if (clientSequence > 0L)
        {
            if (clientSequence <= state.lastClientSequence)
                return false;

            // The sequence number is stored before the tick check, so a press refused below as
            // same-tick still uses up its number.
            state.lastClientSequence = clientSequence;
        }

        long time = player.m_9236_().m_46467_();

        // At most one input is accepted per game tick
        if (state.lastAcceptedInputAt == time)
            return false;

        state.lastAcceptedInputAt = time;
        return true;
    }

    /**
     * Order matters. Intent regenerates first, then the sequence deadline is checked, then the
     * attack phase advances. Buffered input is replayed last, so a recovery that ends on this tick
     * can replay a press on the same tick.
     */
    private static void tick(ServerPlayer player)
    {
        RuntimeState state = state(player);
        long currentTime = player.m_9236_().m_46467_();

        recoverIntent(player, currentTime);

        // A deadline of 0 means no timeout; it is used while an L2 is pending or a
        // sequence-counting combo is running.
        if (state.sequence != Sequence.IDLE && state.deadline > 0L && currentTime > state.deadline)
            resetSequence(state);

        tickAttackState(player, state, currentTime);

        // The replay is skipped if an input was already accepted this tick. acceptInput would
        // refuse it, and the buffered press would be taken out and lost.
        if (state.attackPhase == AttackPhase.IDLE && state.lastAcceptedInputAt != currentTime)
        {
            ItemStack sword = TianshuInventory.mainHand(player);
            // Returns null when nothing is usable. True replays a right press and false a left
            // press, matching the rightClick flag given to offer. The weapon id is null when the
            // main-hand stack passes m_41619_.
            Boolean buffered = state.inputBuffer.take(
                    currentTime,
                    sword.m_41619_() ? null : TianshuItemData.instanceId(sword)
            );

            if (buffered != null)
            {
                if (buffered)
                {
                    handleRightInput(player, 0L);
                }
                else
                {
                    handleLeftInput(player, 0L);
                }
            }
        }
    }

    /**
     * Returns false when the phase has no recovery to wait for, or when the buffer refuses. The
     * caller then handles the press normally.
     */
    private static boolean bufferRecoveryInput(
            RuntimeState state,
            long currentTime,
            boolean rightClick,
            UUID weaponId
    )
    {
        long availableAt;

        if (state.attackPhase == AttackPhase.L2_RECOVERY
                || state.attackPhase == AttackPhase.RIGHT_RECOVERY)
        {
            availableAt = state.recoveryUntil;
        }
        else if (state.attackPhase == AttackPhase.RIGHT_COMBO && state.right != null)
        {
            // A running combo becomes available when its own recovery ends. For a combo started at
            // tick 200: 200 + 22 + 5 = 227.
            availableAt = state.right.startedAt + RIGHT_DURATION + RIGHT_RECOVERY_TICKS;
        }
        else
        {
            return false;
        }

        return state.inputBuffer.offer(
                currentTime,
                availableAt,
                INPUT_BUFFER_TICKS,
                rightClick,
                weaponId
        );
    }

    /**
     * Each distinct weapon id among carried swords gains 1 intent every 20 ticks. A newly seen id
     * gets its first gain 20 ticks after first being seen, never at once.
     */
    private static void recoverIntent(ServerPlayer player, long currentTime)
    {
        RuntimeState state = state(player);
        Set<UUID> carriedWeapons = new HashSet<>();
        boolean changed = false;

        for (ItemStack sword : TianshuInventory.carriedSwords(player))
        {
            TianshuItemData.ensureInitialized(sword, player);
            UUID weaponId = TianshuItemData.instanceId(sword);

            // A second stack with the same instance id is skipped, so duplicates cannot double the
            // regeneration.
            if (!carriedWeapons.add(weaponId))
                continue;

            long nextRecoveryAt = state.intentRecoveryAt.computeIfAbsent(
                    weaponId,
                    ignored -> currentTime + 20L
            );

            if (currentTime < nextRecoveryAt)
                continue;

            changed |= TianshuItemData.addIntent(sword, player, 1);
            state.intentRecoveryAt.put(weaponId, currentTime + 20L);
        }

        // Timers for weapons no longer carried are dropped, so picking one up again restarts the
        // 20-tick wait.
        state.intentRecoveryAt.keySet().removeIf(weaponId -> !carriedWeapons.contains(weaponId));

        // m_38946_ is called on f_36095_ only when some addIntent call reported a change.
        if (changed)
            player.f_36095_.m_38946_();
    }

    /**
     * Called either straight from handleLeftInput or later from the tick, so the weapon, formation
     * and lock checks are repeated at fire time. Any failure clears both attack and sequence.
     */
    private static void executeL2(ServerPlayer player, RuntimeState state, long currentTime)
    {
        ItemStack sword = TianshuInventory.mainHand(player);

        if (sword.m_41619_()
                || !state.attackWeaponId.equals(TianshuItemData.instanceId(sword))
                || TianshuFormationManager.isActive(player)
                || !ActionLockManager.canPerform(player, ActionType.ATTACK))
        {
            resetAttack(state);
            resetSequence(state);
            return;
        }

        TrainingGroundManager.recordCast(player, "tianshu.l2");

        // L2 uses a base of 1.50, armor penetration 0.50, and applies the wounded effect when
        // attunement 5 is held.
        executePiercingAttack(
                player,
                sword,
                L2_REACH,
                L2_HALF_WIDTH,
                adjustedMultiplier(player, 1.50F),
                0.50D,
                "tianshu.l2",
                TianshuItemData.hasAttunement(player, 5),
                null,
                state.queuedDirection == null ? normalizedLook(player) : state.queuedDirection
        );

        acceptSemantic(state, Semantic.L2_COMPLETE, currentTime);
        // L2_COMPLETE moves WAIT_L2 to WAIT_R2_COMPLETE; in any other waiting state it resets the
        // sequence.
        beginRecovery(state, AttackPhase.L2_RECOVERY, currentTime, L2_RECOVERY_TICKS);
    }

    private static void tickAttackState(ServerPlayer player, RuntimeState state, long currentTime)
    {
        switch (state.attackPhase)
        {
            case L2_WINDOW -> {
                // The window closes strictly after l2Deadline, matching the <= test in
                // handleLeftInput. With a deadline of 140, a press at 140 still counts. Only the
                // attack is reset; the sequence keeps its own deadline.
                if (currentTime > state.l2Deadline)
                {
                    resetAttack(state);
                }
            }
            case L2_EXECUTING -> {
                if (currentTime >= state.l2ExecuteAt)
                    executeL2(player, state, currentTime);
            }
            // Once recoveryUntil is reached the phase returns to IDLE, and tick() can replay a
            // buffered press in the same call.
            case L2_RECOVERY, RIGHT_RECOVERY -> {
                if (currentTime >= state.recoveryUntil)
                    resetAttack(state);
            }
            case RIGHT_COMBO -> tickRight(player, state, currentTime);
            default -> {
            }
        }
    }

    /**
     * Stops the combo and the sequence if the weapon instance changes, the m_6084_ check fails, or
     * a formation becomes active.
     */
    private static void tickRight(ServerPlayer player, RuntimeState state, long currentTime)
    {
        RightCombo right = state.right;

        if (right == null)
            return;

        ItemStack sword = TianshuInventory.mainHand(player);

        if (sword.m_41619_()
                || !right.weaponId.equals(TianshuItemData.instanceId(sword))
                || !player.m_6084_()
                || TianshuFormationManager.isActive(player))
        {
            resetAttack(state);
            resetSequence(state);
            return;
        }

        // A while loop rather than an if, so stages catch up if ticks were missed. Each stage
        // fires once currentTime reaches startedAt plus its offset.
        while (right.nextStage < RIGHT_OFFSETS.length
                && currentTime >= right.startedAt + RIGHT_OFFSETS[right.nextStage])
        {
            executeRightStage(player, state, right.nextStage);
            right.nextStage++;
        }

        if (right.nextStage >= RIGHT_OFFSETS.length
                && currentTime >= right.startedAt + RIGHT_DURATION)
        {
            boolean completedSequence = right.sequenceRight;
            // right is cleared before recovery, so the later resetAttack sends no stop-sound
            // packet. That packet goes out only when a combo is cut short.
            state.right = null;

            // R_COMPLETE moves WAIT_R1_COMPLETE to WAIT_L1_2, and from WAIT_R2_COMPLETE it tries
            // to start the formation.
            if (completedSequence)
                acceptSemantic(state, Semantic.R_COMPLETE, currentTime);

            // If the formation just started, the combo goes straight to IDLE with no recovery.
            if (TianshuFormationManager.isActive(player))
            {
                resetAttack(state);
            }
            else
            {
                beginRecovery(state, AttackPhase.RIGHT_RECOVERY, currentTime, RIGHT_RECOVERY_TICKS);
            }
        }
    }

    /**
     * The nextStage guard stops a stage from firing twice; the caller advances nextStage
     * afterwards. Sources run from "tianshu.r1" to "tianshu.r4".
     */
    private static void executeRightStage(ServerPlayer player, RuntimeState state, int stage)
    {
        RightCombo right = state.right;

        if (right == null || right.nextStage != stage)
            return;

        ItemStack sword = TianshuInventory.mainHand(player);
        float multiplier = adjustedMultiplier(player, RIGHT_MULTIPLIERS[stage]);

        executeArcAttack(
                player,
                sword,
                stage,
                multiplier,
                0.0D,
                "tianshu.r" + (stage + 1),
                false,
                right.creditedTargets
        );
    }

    /**
     * Traces a thrust from the eye point, offset by (0, -0.12, 0), along forward, and ends it at
     * the first collider block. Targets come from a box around the segment and are kept if their
     * widened box contains the eye or meets the segment.
     */
    private static void executePiercingAttack(
            ServerPlayer player,
            ItemStack sword,
            double reach,
            double halfWidth,
            float multiplier,
            double armorPenetration,
            String source,
            boolean wounded,
            Set<UUID> intentCredits,
            Vec3 forward
    )
    {
        Vec3 eye = player.m_146892_().m_82520_(0.0D, -0.12D, 0.0D);
        Vec3 end = clippedEnd(player, eye, forward, reach);
        presentAttack(player, source, eye, forward, (float) eye.m_82554_(end));

        // The broad box gets 0.35 extra vertical margin beyond halfWidth, and each target's box is
        // widened by halfWidth horizontally and 0.55 vertically, so thin or off-axis targets are
        // still found.
        AABB broad = new AABB(eye, end).m_82377_(halfWidth, halfWidth + 0.35D, halfWidth);
        // The per-attack hit set stops one swing from damaging the same UUID twice.
        Set<UUID> hit = new HashSet<>();

        for (LivingEntity target : player.m_284548_().m_6443_(
                LivingEntity.class,
                broad,
                candidate -> CombatTargetingService.canHarm(player, candidate)
        ))
        {
            AABB targetBox = target.m_20191_().m_82377_(halfWidth, 0.55D, halfWidth);

            if (!targetBox.m_82390_(eye) && targetBox.m_82371_(eye, end).isEmpty())
                continue;

            damageTarget(player, sword, target, multiplier, armorPenetration, source, wounded, intentCredits, hit);
        }

        player.f_36095_.m_38946_();
    }

    /**
     * One combo stage: a horizontal arc in front of the body whose range and half-angle grow with
     * the stage. Unlike the thrust, it is not clipped by blocks.
     */
    private static void executeArcAttack(
            ServerPlayer player,
            ItemStack sword,
            int stage,
            float multiplier,
            double armorPenetration,
            String source,
            boolean wounded,
            Set<UUID> intentCredits
    )
    {
        double reach = RIGHT_RANGES[stage];
        Vec3 look = normalizedLook(player);
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);

        // Looking straight up or down: fall back to the body yaw
        if (horizontal.m_82556_() < 0.000001D)
        {
            double yaw = Math.toRadians(player.m_146908_());
            horizontal = new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
        }

        horizontal = horizontal.m_82541_();
        // The arc is measured from 0.52 of the player's m_20206_ above the position, not from the
        // eye.
        Vec3 origin = player.m_20182_().m_82520_(0.0D, player.m_20206_() * 0.52D, 0.0D);

        presentAttack(player, source, player.m_146892_(), look, (float) reach);

        // The broad box grows by reach horizontally and by 2.4 vertically; insideArc then applies
        // the exact test.
        AABB broad = player.m_20191_().m_82377_(reach, 2.4D, reach);
        Set<UUID> hit = new HashSet<>();
        // Stage 0 gives cos 58° ≈ 0.53; stage 3 gives cos 86° ≈ 0.07, which is nearly a half
        // circle to each side.
        double cosine = Math.cos(Math.toRadians(RIGHT_HALF_ANGLES[stage]));

        for (LivingEntity target : player.m_284548_().m_6443_(
                LivingEntity.class,
                broad,
                candidate -> CombatTargetingService.canHarm(player, candidate)
        ))
        {
            if (!insideArc(origin, horizontal, target, reach, cosine))
                continue;

            damageTarget(player, sword, target, multiplier, armorPenetration, source, wounded, intentCredits, hit);
        }

        player.f_36095_.m_38946_();
    }

    /**
     * Swings the main hand and sends the attack visual to trackers and self; -1 stands where HIT
     * packets carry a target id. Only L1 and L2 play a sound here; right stages rely on the combo
     * sound packet.
     */
    private static void presentAttack(
            ServerPlayer player,
            String source,
            Vec3 origin,
            Vec3 direction,
            float length
    )
    {
        player.m_21011_(InteractionHand.MAIN_HAND, true);

        TianshuVisualPacket.Visual visual = visualFor(source);
        ModMessages.sendToTrackingAndSelf(
                new TianshuVisualPacket(
                        player.m_19879_(),
                        visual,
                        origin,
                        direction,
                        length,
                        -1,
                        player.m_217043_().m_188505_()
                ),
                player
        );

        if (visual == TianshuVisualPacket.Visual.L1 || visual == TianshuVisualPacket.Visual.L2)
        {
            player.m_9236_().m_5594_(
                    null,
                    player.m_20183_(),
                    visual == TianshuVisualPacket.Visual.L2
                            ? MyMod.TIANSHU_L2_SOUND.get()
                            : MyMod.TIANSHU_L1_SOUND.get(),
                    SoundSource.PLAYERS,
                    1.0F,
                    1.0F
            );
        }
    }

    /**
     * Skips targets already hit in this swing or refused by the sanctuary rules. The hit is
     * recorded before damage is dealt, so a target whose damage fails is not retried in this
     * swing.
     */
    private static void damageTarget(
            ServerPlayer player,
            ItemStack sword,
            LivingEntity target,
            float multiplier,
            double armorPenetration,
            String source,
            boolean wounded,
            Set<UUID> intentCredits,
            Set<UUID> hit
    )
    {
        if (hit.contains(target.m_20148_()))
            return;

        if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed())
            return;

        hit.add(target.m_20148_());

        float weaponDamage = PlayerAttackDamageService.calculateWeaponDamage(
                player,
                target,
                sword,
                multiplier
        ).total();

        // The armor-penetration path is taken only for a positive value, which only L2 passes.
        boolean damaged = armorPenetration > 0.0D
                ? UnifiedDamageService.dealWithArmorPenetration(
                player,
                target,
                TianshuDamageSources.physical(player, player),
                weaponDamage,
                source,
                true,
                armorPenetration
        )
                : UnifiedDamageService.deal(
                player,
                target,
                TianshuDamageSources.physical(player, player),
                weaponDamage,
                source,
                true
        );

        // The hit visual, the wounded effect and intent credit all depend on the damage being
        // applied.
        if (!damaged)
            return;

        Vec3 impact = target.m_20191_().m_82399_();
        TianshuVisualPacket.Visual hitVisual = visualFor(source);
        ModMessages.sendToTrackingAndSelf(
                new TianshuVisualPacket(
                        player.m_19879_(),
                        TianshuVisualPacket.Visual.HIT,
                        impact,
                        normalizedLook(player),
                        hitVisual == TianshuVisualPacket.Visual.L2 ? 1.80F : 1.20F,
                        target.m_19879_(),
                        player.m_217043_().m_188505_()
                ),
                player
        );

        if (wounded)
        {
            // 140 ticks at amplifier 0.
            target.m_7292_(new MobEffectInstance(
                    MyMod.TIANSHU_WOUNDED.get(),
                    140,
                    0,
                    false,
                    true,
                    true
            ));
        }

        // Each target credits intent at most once per shared combo
        if (intentCredits == null || intentCredits.add(target.m_20148_()))
            TianshuItemData.addIntent(sword, player, 1);
    }

    /**
     * Any source not listed, including "tianshu.r4", maps to R4.
     */
    private static TianshuVisualPacket.Visual visualFor(String source)
    {
        return switch (source)
        {
            case "tianshu.l1" -> TianshuVisualPacket.Visual.L1;
            case "tianshu.l2" -> TianshuVisualPacket.Visual.L2;
            case "tianshu.r1" -> TianshuVisualPacket.Visual.R1;
            case "tianshu.r2" -> TianshuVisualPacket.Visual.R2;
            case "tianshu.r3" -> TianshuVisualPacket.Visual.R3;
            default -> TianshuVisualPacket.Visual.R4;
        };
    }

    /**
     * Vertical reach is 2.35 plus 0.35 of the target's m_20206_. Horizontal reach adds half the
     * target's m_20205_; a target with 0.6 at stage 0 may stand up to 5.3 + 0.3 = 5.6 away. A
     * target almost exactly at the origin passes, which avoids dividing by a near-zero distance.
     */
    private static boolean insideArc(
            Vec3 origin,
            Vec3 forward,
            LivingEntity target,
            double reach,
            double cosine
    )
    {
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 delta = center.m_82546_(origin);

        if (Math.abs(delta.f_82480_) > 2.35D + target.m_20206_() * 0.35D)
            return false;

        Vec3 horizontal = new Vec3(delta.f_82479_, 0.0D, delta.f_82481_);
        double distance = horizontal.m_82553_();

        if (distance > reach + target.m_20205_() * 0.5D)
            return false;

        if (distance < 0.0001D)
            return true;

        return horizontal.m_82490_(1.0D / distance).m_82526_(forward) >= cosine;
    }

    /**
     * Blocks are tested with COLLIDER shapes and fluids are ignored. On a block hit the thrust
     * ends at the hit result's m_82450_; otherwise it ends at full reach.
     */
    private static Vec3 clippedEnd(ServerPlayer player, Vec3 eye, Vec3 forward, double reach)
    {
        Vec3 end = eye.m_82549_(forward.m_82490_(reach));

        HitResult block = player.m_9236_().m_45547_(
                new ClipContext(
                        eye,
                        end,
                        ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE,
                        player
                )
        );

        return block.m_6662_() == HitResult.Type.BLOCK ? block.m_82450_() : end;
    }

    /**
     * Falls back to +Z when the look vector is near zero length, so callers always get a usable
     * direction.
     */
    private static Vec3 normalizedLook(ServerPlayer player)
    {
        Vec3 look = player.m_20154_();

        if (look.m_82556_() < 0.00000001D)
            return new Vec3(0.0D, 0.0D, 1.0D);

        return look.m_82541_();
    }

    /**
     * Each attunement adds 0.05 on top of the base. L2's 1.50 becomes 1.60 with both; stage 0's
     * 0.35 becomes 0.45.
     */
    private static float adjustedMultiplier(ServerPlayer player, float base)
    {
        float result = base;

        if (TianshuItemData.hasAttunement(player, 3))
            result += 0.05F;

        if (TianshuItemData.hasAttunement(player, 5))
            result += 0.05F;

        return result;
    }

    /**
     * Tracks completed moves in the order L1, R, L1, L2, R. Any event that does not match the
     * awaited one resets to IDLE rather than restarting, so a stray L1 in WAIT_R1_COMPLETE leaves
     * the sequence IDLE. In IDLE only an L1 starts it.
     */
    private static void acceptSemantic(RuntimeState state, Semantic semantic, long currentTime)
    {
        switch (state.sequence)
        {
            case IDLE -> {
                if (semantic == Semantic.L1_COMPLETE)
                    enter(state, Sequence.WAIT_R1_COMPLETE, currentTime);
            }
            case WAIT_R1_COMPLETE -> {
                if (semantic == Semantic.R_COMPLETE)
                {
                    enter(state, Sequence.WAIT_L1_2, currentTime);
                }
                else
                {
                    resetSequence(state);
                }
            }
            case WAIT_L1_2 -> {
                if (semantic == Semantic.L1_COMPLETE)
                {
                    enter(state, Sequence.WAIT_L2, currentTime);
                }
                else
                {
                    resetSequence(state);
                }
            }
            case WAIT_L2 -> {
                if (semantic == Semantic.L2_COMPLETE)
                {
                    enter(state, Sequence.WAIT_R2_COMPLETE, currentTime);
                }
                else
                {
                    resetSequence(state);
                }
            }
            case WAIT_R2_COMPLETE -> {
                if (semantic == Semantic.R_COMPLETE)
                {
                    activateFormation(state, currentTime);
                }
                else
                {
                    resetSequence(state);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Cost is 90 with attunement 2, else 100. Short-circuiting means intent is spent only if the
     * lock allows a start, and it is refunded only after a successful spend. The sequence is reset
     * whether or not the formation starts.
     */
    private static void activateFormation(RuntimeState state, long currentTime)
    {
        ServerPlayer player = state.player;
        ItemStack sword = TianshuInventory.mainHand(player);
        int cost = TianshuItemData.hasAttunement(player, 2) ? 90 : 100;

        // Refund the intent if the formation fails to start
        if (!sword.m_41619_()
                && ActionLockManager.canStart(player, ActionLockIds.TIANSHU_FORMATION)
                && TianshuItemData.consumeIntent(sword, player, cost)
                && !TianshuFormationManager.start(player, TianshuItemData.instanceId(sword)))
        {
            TianshuItemData.addIntent(sword, player, cost);
        }

        resetSequence(state);
    }

    private static void enter(RuntimeState state, Sequence sequence, long currentTime)
    {
        state.sequence = sequence;
        state.deadline = currentTime + INPUT_WINDOW;
    }

    /**
     * Keeps attackWeaponId and right, and clears only the L2 timing and the queued direction.
     */
    private static void beginRecovery(
            RuntimeState state,
            AttackPhase phase,
            long currentTime,
            long duration
    )
    {
        state.attackPhase = phase;
        state.recoveryUntil = currentTime + duration;
        state.l2ReadyAt = 0L;
        state.l2Deadline = 0L;
        state.l2ExecuteAt = 0L;
        state.queuedDirection = null;
    }

    /**
     * The stop-sound packet is sent only while a combo object still exists.
     */
    private static void resetAttack(RuntimeState state)
    {
        if (state.right != null)
        {
            ModMessages.sendToTrackingAndSelf(
                    new TianshuComboSoundPacket(state.player.m_19879_(), false),
                    state.player
            );
        }

        state.attackPhase = AttackPhase.IDLE;
        state.attackWeaponId = null;
        state.l2ReadyAt = 0L;
        state.l2Deadline = 0L;
        state.l2ExecuteAt = 0L;
        state.recoveryUntil = 0L;
        state.queuedDirection = null;
        state.right = null;
    }

    private static void resetSequence(RuntimeState state)
    {
        state.sequence = Sequence.IDLE;
        state.deadline = 0L;
    }

    /**
     * Does not create state. lastClientSequence and the intent timers survive, so client ordering
     * still holds afterwards.
     */
    private static void invalidate(ServerPlayer player)
    {
        RuntimeState state = STATES.get(player.m_20148_());

        if (state == null)
            return;

        state.inputBuffer.clear();
        resetAttack(state);
        resetSequence(state);
    }

    /**
     * The state keeps the player object given on creation. clear() removes it on death, logout and
     * dimension change, so the next call builds a fresh one.
     */
    private static RuntimeState state(ServerPlayer player)
    {
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new RuntimeState(player));
    }

    /**
     * Runs once per tick, in the END phase, for server players only.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player))
        {
            return;
        }

        tick(player);
    }

    /**
     * Highest priority cancels vanilla melee before other listeners run while the main-hand stack
     * fails m_41619_; damage then comes only from handleLeftInput.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaAttack(AttackEntityEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player
                && !TianshuInventory.mainHand(player).m_41619_())
        {
            event.setCanceled(true);
        }
    }

    /**
     * Block breaking is cancelled under the same main-hand condition.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaBreak(BlockEvent.BreakEvent event)
    {
        if (event.getPlayer() instanceof ServerPlayer player
                && !TianshuInventory.mainHand(player).m_41619_())
        {
            event.setCanceled(true);
        }
    }

    /**
     * Denies both block and item use for left-clicks on blocks.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaLeftBlock(PlayerInteractEvent.LeftClickBlock event)
    {
        if (event.getEntity() instanceof ServerPlayer player
                && !TianshuInventory.mainHand(player).m_41619_())
        {
            event.setCanceled(true);
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
        }
    }

    /**
     * Right-clicks on blocks report FAIL instead of running vanilla use.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaRightBlock(PlayerInteractEvent.RightClickBlock event)
    {
        if (event.getEntity() instanceof ServerPlayer player
                && !TianshuInventory.mainHand(player).m_41619_())
        {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Entity interaction is refused the same way, so right-clicks reach only handleRightInput.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaRightEntity(PlayerInteractEvent.EntityInteract event)
    {
        if (event.getEntity() instanceof ServerPlayer player
                && !TianshuInventory.mainHand(player).m_41619_())
        {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    /**
     * Only off-hand item use is cancelled; main-hand item use passes through this handler.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onVanillaOffhand(PlayerInteractEvent.RightClickItem event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
        {
            if (event.getHand() == InteractionHand.OFF_HAND
                    && !TianshuInventory.mainHand(player).m_41619_())
            {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
            clear(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
            clear(player);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event)
    {
        if (event.getEntity() instanceof ServerPlayer player)
            clear(player);
    }

    /**
     * Drops every state without per-player cleanup; no formation is closed here.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event)
    {
        STATES.clear();
    }

    /**
     * invalidate must run before the entry is removed, because it looks the state up in STATES. An
     * active formation is closed with false, unlike the true used by a right press.
     */
    private static void clear(ServerPlayer player)
    {
        invalidate(player);
        STATES.remove(player.m_20148_());

        if (TianshuFormationManager.isActive(player))
            TianshuFormationManager.close(player, false);
    }

    /**
     * Exposed through sequence(); each value names the next completed move expected.
     */
    public enum Sequence
    {
        IDLE,
        WAIT_R1_COMPLETE,
        WAIT_L1_2,
        WAIT_L2,
        WAIT_R2_COMPLETE
    }

    /**
     * Completion events fed to acceptSemantic.
     */
    private enum Semantic
    {
        L1_COMPLETE,
        L2_COMPLETE,
        R_COMPLETE
    }

    /**
     * L1_EXECUTING only holds during handleLeftInput; L2_EXECUTING waits for l2ExecuteAt.
     */
    private enum AttackPhase
    {
        IDLE,
        L1_EXECUTING,
        L2_WINDOW,
        L2_EXECUTING,
        L2_RECOVERY,
        RIGHT_COMBO,
        RIGHT_RECOVERY
    }

    private static final class RuntimeState
    {
        private final ServerPlayer player;
        /**
         * The highest positive client sequence accepted so far.
         */
        private long lastClientSequence;
        /**
         * Starts at a large negative value so the first input never matches the same-tick check.
         */
        private long lastAcceptedInputAt = -4611686018427387904L;
        private AttackPhase attackPhase = AttackPhase.IDLE;
        /**
         * Instance id of the sword that made the L1; the L2 must use the same one.
         */
        private UUID attackWeaponId;
        private long l2ReadyAt;
        private long l2Deadline;
        private long l2ExecuteAt;
        private long recoveryUntil;
        /**
         * Direction captured when the L2 was pressed; null makes executeL2 use the current look.
         */
        private Vec3 queuedDirection;
        private final TianshuInputBuffer inputBuffer = new TianshuInputBuffer();
        private RightCombo right;
        private Sequence sequence = Sequence.IDLE;
        /**
         * Sequence timeout; 0 disables it.
         */
        private long deadline;
        /**
         * Next regeneration time per carried weapon instance id.
         */
        private final Map<UUID, Long> intentRecoveryAt = new HashMap<>();

        private RuntimeState(ServerPlayer player)
        {
            this.player = player;
        }
    }

    /**
     * One right combo: the weapon it belongs to, its start time, whether it counts toward the
     * sequence, the shared intent-credit set, and the next stage to fire.
     */
    private static final class RightCombo
    {
        private final UUID weaponId;
        private final long startedAt;
        private final boolean sequenceRight;
        private final Set<UUID> creditedTargets;
        private int nextStage;

        private RightCombo(
                UUID weaponId,
                long startedAt,
                boolean sequenceRight,
                Set<UUID> creditedTargets
        )
        {
            this.weaponId = weaponId;
            this.startedAt = startedAt;
            this.sequenceRight = sequenceRight;
            this.creditedTargets = creditedTargets;
        }
    }
}
