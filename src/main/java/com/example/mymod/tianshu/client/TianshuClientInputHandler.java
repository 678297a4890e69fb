/*
 * Translates attack, use and pick-block inputs into TianshuInputPacket messages while a formation
 * is active or a TianshuEdictSwordItem is in the main hand. Each client tick it also chooses a
 * lock-on candidate near the view ray and reports it with TianshuLockCandidatePacket. All state is
 * static: send and updateFormationGuardInput share one sequence counter, and onClientTick writes
 * the candidate fields that the public query methods read. The press gate is acquired in
 * onInteraction and released by the key and mouse release handlers, or by the tick as a fallback.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuInputPacket;
import com.example.mymod.networking.TianshuLockCandidatePacket;
import com.example.mymod.tianshu.TianshuEdictSwordItem;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuClientInputHandler {
    private static final double LOCK_RANGE = 64.0D;
    /**
     * Cosines for the fallback cone test, about 0.9969 for acquiring and 0.9781 for retaining, so
     * a lock survives aim drifting up to 12 degrees while a new target must lie within 4.5.
     */
    private static final double ACQUIRE_COS = Math.cos(Math.toRadians(4.5D));
    private static final double RETAIN_COS = Math.cos(Math.toRadians(12.0D));
    /**
     * SWITCH_CONFIRM_TICKS both scales the switch progress and throttles resends of an unchanged
     * candidate; FOCUS_GRACE_TICKS scales only the grace progress.
     */
    private static final int SWITCH_CONFIRM_TICKS = 5;
    private static final int FOCUS_GRACE_TICKS = 8;
    /**
     * Starts at 0, so the first packet carries 1, and wraps from Long.MAX_VALUE back to 1.
     */
    private static long sequence;
    /**
     * Integer.MIN_VALUE means nothing is tracked, -1 means tracking with no candidate, and 0 or
     * more is the candidate's entity id.
     */
    private static int lastCandidateId = Integer.MIN_VALUE;
    private static long lastCandidateSentAt;
    private static long candidateChangedAt;
    private static boolean formationGuardInputSent;
    private static final TianshuPhysicalPressGate ORDINARY_ATTACK_PRESS = new TianshuPhysicalPressGate();

    private TianshuClientInputHandler() {}

    public static boolean hasLockCandidate() { return lastCandidateId >= 0; }
    public static int lockCandidateEntityId() { return lastCandidateId; }
    /**
     * The +1 counts the change tick itself, with m_14036_ given 0 and 1 as bounds: a change at
     * tick 100 gives 1/5 = 0.2 at tick 100 and 5/5 = 1.0 at tick 104.
     */
    public static float lockCandidateProgress(long now) {
        if (lastCandidateId < 0) return 0.0F;
        return Mth.m_14036_((now - candidateChangedAt + 1L) / (float) SWITCH_CONFIRM_TICKS, 0.0F, 1.0F);
    }
    public static boolean isSwitchingFrom(int lockedEntityId) {
        return lockedEntityId >= 0 && lastCandidateId >= 0 && lastCandidateId != lockedEntityId;
    }
    /**
     * Also true after onClientTick resets lastCandidateId to Integer.MIN_VALUE, since that value
     * is negative.
     */
    public static boolean isInFocusGrace(int lockedEntityId) {
        return lockedEntityId >= 0 && lastCandidateId < 0;
    }
    /**
     * Same count over FOCUS_GRACE_TICKS: losing the candidate at tick 100 gives 4/8 = 0.5 at tick
     * 103.
     */
    public static float focusGraceProgress(long now) {
        if (lastCandidateId >= 0) return 0.0F;
        return Mth.m_14036_((now - candidateChangedAt + 1L) / (float) FOCUS_GRACE_TICKS, 0.0F, 1.0F);
    }
    public static boolean isFormationGuardRequested() { return formationGuardInputSent; }

    /**
     * HIGHEST priority lets this cancel before other listeners act, and nothing happens while a
     * screen is open. During a formation, use sends RIGHT, attack starts guarding without a swing,
     * and pick block is only swallowed. Outside one, the sword turns attack into at most one LEFT
     * per press and use into RIGHT.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91080_ != null) return;
        boolean formation = ClientTianshuState.localFormationActive();
        boolean holding = client.f_91074_.m_21205_().m_41720_() instanceof TianshuEdictSwordItem;
        if (!formation && !holding) return;
        if (formation) {
            if (event.isUseItem()) {
                event.setCanceled(true);
                send(TianshuInputPacket.Input.RIGHT);
            } else if (event.isAttack() || event.isPickBlock()) {
                event.setCanceled(true);
                if (event.isAttack()) {
                    event.setSwingHand(false);
                    // Guarding starts on press; release is detected in the client tick.
                    updateFormationGuardInput(true);
                }
            }
            return;
        }
        if (event.isAttack()) {
            event.setCanceled(true);
            event.setSwingHand(false);
            // Only one LEFT input per physical press of the attack key.
            if (ORDINARY_ATTACK_PRESS.tryAcquire()) send(TianshuInputPacket.Input.LEFT);
        } else if (event.isUseItem()) {
            event.setCanceled(true);
            send(TianshuInputPacket.Input.RIGHT);
        }
    }
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton event) {
        // Action 0 is a GLFW release; releasing the button bound to the attack mapping reopens the
        // press gate, and onKeyInput does the same for a keyboard binding.
        if (event.getAction() != 0) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91066_.f_92096_.m_90830_(event.getButton())) {
            ORDINARY_ATTACK_PRESS.release();
        }
    }
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        if (event.getAction() != 0) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91066_.f_92096_.m_90832_(event.getKey(), event.getScanCode())) ORDINARY_ATTACK_PRESS.release();
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseScroll(InputEvent.MouseScrollingEvent event) {
        if (ClientTianshuState.localFormationActive()) event.setCanceled(true);
    }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Only container screens are refused during a formation; other screens still open.
        if (ClientTianshuState.localFormationActive() && event.getNewScreen() instanceof AbstractContainerScreen) event.setCanceled(true);
    }

    /**
     * Outside a formation, it ends any guard and resets the candidate to Integer.MIN_VALUE. While
     * attack is held with no screen open, or the server entry reports guarding, tracking pauses.
     * Otherwise a changed candidate is sent at once and an unchanged one at most every
     * SWITCH_CONFIRM_TICKS ticks; one last sent at tick 200 goes again at tick 205.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();
        // Release the press gate whenever attack is not held, in case the
        // release event itself was never delivered.
        if (client.f_91074_ == null || !client.f_91066_.f_92096_.m_90857_()) ORDINARY_ATTACK_PRESS.release();
        ClientTianshuState.Entry local = ClientTianshuState.local();
        if (client.f_91074_ == null || client.f_91073_ == null || local == null || !ClientTianshuState.localFormationActive()) {
            updateFormationGuardInput(false);
            lastCandidateId = Integer.MIN_VALUE;
            candidateChangedAt = 0L;
            return;
        }
        // An open screen counts as released, so opening one mid-guard sends FORMATION_GUARD_END.
        boolean guardHeld = client.f_91080_ == null && client.f_91066_.f_92096_.m_90857_();
        updateFormationGuardInput(guardHeld);
        if (guardHeld || local.packet().formationGuarding()) {
            // No candidate is tracked while guarding, so release starts a fresh selection.
            lastCandidateId = -1;
            candidateChangedAt = client.f_91073_.m_46467_();
            return;
        }
        LivingEntity candidate = findCandidate(client, local.packet().targetEntityId());
        int candidateId = candidate == null ? -1 : candidate.m_19879_();
        long now = client.f_91073_.m_46467_();
        // Restart confirmation whenever the candidate changes.
        if (candidateId != lastCandidateId) candidateChangedAt = now;
        if (candidateId == lastCandidateId) {
            // An unchanged candidate is resent at most every few ticks.
            if (now - lastCandidateSentAt < SWITCH_CONFIRM_TICKS) return;
        }
        // Only reached when sending, so lastCandidateId and lastCandidateSentAt always describe
        // the last packet sent.
        lastCandidateId = candidateId;
        lastCandidateSentAt = now;
        UUID empty = new UUID(0L, 0L);
        ModMessages.sendToServer(new TianshuLockCandidatePacket(local.packet().castId(), candidateId,
                (candidate == null ? empty : candidate.m_20148_()), now,
                client.f_91074_.m_146908_(), client.f_91074_.m_146909_()));
    }

    /**
     * Casts a LOCK_RANGE ray and scans living entities in the ray's box grown by 6. Among those
     * passing the acquire test, a direct hit on the hitbox grown by 0.45 beats a cone-only match,
     * then the smaller angular error wins, then the smaller m_20280_ value. The current lock wins
     * if it passes the wider retain test and no challenger is at least one degree closer.
     */
    private static LivingEntity findCandidate(Minecraft client, int lockedEntityId) {
        Vec3 eye = client.f_91074_.m_146892_();
        Vec3 look = client.f_91074_.m_20154_().m_82541_();
        Vec3 end = eye.m_82549_(look.m_82490_(LOCK_RANGE));
        // An id that resolves to no LivingEntity leaves locked null, which makes retainLocked
        // false.
        LivingEntity locked = client.f_91073_.m_6815_(lockedEntityId) instanceof LivingEntity living ? living : null;
        boolean retainLocked = isAimCandidate(client, locked, eye, look, end, true);
        AABB search = new AABB(eye, end).m_82400_(6.0D);
        LivingEntity acquired = null;
        int acquiredRayRank = Integer.MAX_VALUE;
        double acquiredAngle = Double.MAX_VALUE;
        double acquiredDistance = Double.MAX_VALUE;
        for (LivingEntity target : client.f_91073_.m_6443_(LivingEntity.class, search,
                entity -> entity != client.f_91074_ && entity.m_6084_())) {
            if (!isAimCandidate(client, target, eye, look, end, false)) continue;
            int rayRank = target.m_20191_().m_82400_(0.45D).m_82371_(eye, end).isPresent() ? 0 : 1;
            double angle = angularError(eye, look, target);
            double distance = client.f_91074_.m_20280_(target);
            if (rayRank < acquiredRayRank
                    || (rayRank == acquiredRayRank && (angle < acquiredAngle
                    || (angle == acquiredAngle && distance < acquiredDistance)))) {
                acquired = target;
                acquiredRayRank = rayRank;
                acquiredAngle = angle;
                acquiredDistance = distance;
            }
        }
        if (acquired == null) return retainLocked ? locked : null;
        if (retainLocked && acquired != locked) {
            // A lock at 3 degrees against a challenger at 2.5 gives 0.5, under one degree, so the
            // lock stays; a challenger at 1.8 gives 1.2 and takes over.
            double lockedAngle = angularError(eye, look, locked);
            // Keep the current lock unless the new target is at least one degree
            // closer to the crosshair.
            if (lockedAngle - angularError(eye, look, acquired) < Math.toRadians(1.0D)) return locked;
        }
        return acquired;
    }

    /**
     * If the view ray enters the inflated hitbox, a block clip from the eye to the entry point
     * decides, with 1.0E-4 tolerance so a block hit exactly at the entry still counts as clear.
     * Only when the ray misses does the cone test apply: hitbox centre within LOCK_RANGE, inside
     * the cone, and passing m_142582_.
     */
    private static boolean isAimCandidate(Minecraft client, LivingEntity target,
                                          Vec3 eye, Vec3 look, Vec3 end, boolean retaining) {
        if (target == null || target == client.f_91074_ || !target.m_6084_()) return false;
        // Retaining a lock uses a wider hitbox and cone than acquiring one.
        double inflate = retaining ? 0.75D : 0.45D;
        Optional<Vec3> direct = target.m_20191_().m_82400_(inflate).m_82371_(eye, end);
        if (direct.isPresent()) {
            BlockHitResult blockHit = client.f_91073_.m_45547_(new ClipContext(eye, direct.get(),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.f_91074_));
            // Visible if no block lies before the hitbox entry point.
            return blockHit.m_6662_() == HitResult.Type.MISS
                    || blockHit.m_82450_().m_82557_(eye) + 1.0E-4D >= direct.get().m_82557_(eye);
        }
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(eye);
        // The m_82526_ result is compared against a cosine, so a larger value means the centre
        // lies closer to the look direction.
        return direction.m_82556_() <= LOCK_RANGE * LOCK_RANGE
                && direction.m_82541_().m_82526_(look) >= (retaining ? RETAIN_COS : ACQUIRE_COS)
                && client.f_91074_.m_142582_(target);
    }

    /**
     * Angle in radians to the hitbox centre, or 0 when the centre is practically at the eye.
     * Bounding the dot to -1 and 1 keeps rounding from pushing it outside the range where
     * Math.acos returns a number rather than NaN.
     */
    private static double angularError(Vec3 eye, Vec3 look, LivingEntity target) {
        Vec3 direction = target.m_20191_().m_82399_().m_82546_(eye);
        if (direction.m_82556_() < 1.0E-8D) return 0.0D;
        double dot = Mth.m_14008_(direction.m_82541_().m_82526_(look), -1.0D, 1.0D);
        return Math.acos(dot);
    }

    private static void send(TianshuInputPacket.Input input) {
        TianshuVisualRenderer.previewLocalInput(input);
        sequence = sequence == Long.MAX_VALUE ? 1L : sequence + 1L;
        ModMessages.sendToServer(new TianshuInputPacket(input, sequence));
    }

    /**
     * Sends only when the flag flips, so calling it every tick yields one START and one END per
     * hold; with no f_91074_ the flag is cleared without sending.
     */
    private static void updateFormationGuardInput(boolean guarding) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null) {
            formationGuardInputSent = false;
            return;
        }
        if (formationGuardInputSent == guarding) return;
        formationGuardInputSent = guarding;
        sequence = sequence == Long.MAX_VALUE ? 1L : sequence + 1L;
        ModMessages.sendToServer(new TianshuInputPacket(guarding
                ? TianshuInputPacket.Input.FORMATION_GUARD_START
                : TianshuInputPacket.Input.FORMATION_GUARD_END, sequence));
    }
}
