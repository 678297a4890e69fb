/*
 * Client half of the lance input and lock loop: the latest server State snapshot is kept with the
 * level time it arrived, and cooldown and remaining time are counted down from that moment between
 * packets. The interaction handler cancels attack and use while the lance is held or a skill runs,
 * and records press edges. The end-of-tick handler turns releases and long holds into
 * ATTACK_RELEASE, USE_TAP or USE_HOLD packets, and forces the snapshot's locked hotbar slot.
 * Movement, scroll and screen handlers read the same snapshot to root the player and block
 * scrolling and container screens during a skill.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.ChangeEverythingItem;
import com.example.mymod.gentleman.lance.ChosenSteedEntity;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.gentleman.lance.LanceRules;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client side of the lance: swallows attack/use before vanilla, forwards button edges to the
 * server, roots movement during skills and keeps the hotbar slot locked between snapshots.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceClient {

    /**
     * Replaced whole by accept, and reset to EMPTY by tick when the connection object changes, so
     * a previous server's state is not kept.
     */
    private static LancePackets.State snapshot = LancePackets.State.EMPTY;
    /**
     * Example: cooldown 40 received at level time 100 reads 40 - (110 + 0.5 - 100) = 29.5 at time
     * 110 with partial tick 0.5, and 0 from time 140 on.
     */
    private static long receivedAt;

    /**
     * Press edges: set in interaction and cleared in tick once the key mapping is no longer down,
     * so repeated trigger events send only one press.
     */
    private static boolean attackDown;
    private static boolean useDown;
    /**
     * Set once USE_HOLD has gone out for the current press, so the release that follows does not
     * also send USE_TAP.
     */
    private static boolean useFired;
    private static boolean wasMounted;
    /**
     * -1 means no local charge is running, either because a skill took the press or because the
     * cooldown had not expired.
     */
    private static long useStart = -1L;
    private static long sequence;
    /**
     * Compared by identity in tick to detect joining, leaving or reconnecting.
     */
    private static Object connection;

    private LanceClient() {
    }

    public static void accept(LancePackets.State state) {
        // Recorded here as well, so the next tick does not see a new connection and wipe the
        // snapshot that just arrived.
        connection = Minecraft.m_91087_().m_91403_();
        snapshot = state;
        receivedAt = levelTime();
    }

    public static LancePackets.State snapshot() {
        return snapshot;
    }

    public static int chosen() {
        return snapshot.chosen();
    }

    // ---- timing, phase-smooth between ticks ----------------------------

    private static long levelTime() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0L : level.m_46467_();
    }

    public static float cooldown(float partialTick) {
        return Math.max(0f, snapshot.cooldown() - (levelTime() + partialTick - receivedAt));
    }

    public static float remaining(float partialTick) {
        return Math.max(0f, snapshot.remaining() - (levelTime() + partialTick - receivedAt));
    }

    static boolean holding() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player != null && player.m_21205_().m_41720_() instanceof ChangeEverythingItem;
    }

    public static boolean inSkill() {
        return snapshot.skill() != 0;
    }

    static boolean rooted() {
        return snapshot.skill() == 3 && (snapshot.stage() == 1 || snapshot.stage() == 2);
    }

    /** Local predictive charge 0→1 over 20 ticks while the use button is held, else -1. */
    public static float charge(float partialTick) {
        if (useDown && useStart >= 0 && !useFired) {
            // Fraction of LanceRules.HOLD_TICKS elapsed since the press, clamped at 1, and
            // smoothed by the partial tick.
            return Math.min(1f, (levelTime() + partialTick - useStart) / LanceRules.HOLD_TICKS);
        }
        return -1f;
    }

    // ---- packet forwarding ----------------------------------------------

    private static void send(int kind) {
        // Pre-increment, so the first packet carries 1 and each later one a larger number.
        ModMessages.sendToServer(new LancePackets.Input(kind, ++sequence));
    }

    // ---- button interception --------------------------------------------

    /**
     * Eats both buttons before vanilla's hit/dig/useItem handling while the lance is held or a
     * skill is running.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.m_91087_();
        // Ignored when there is no player or while a screen is open.
        if (mc.f_91074_ == null || mc.f_91080_ != null) {
            return;
        }
        if (!holding() && !inSkill()) {
            return;
        }

        if (event.isAttack() || event.isUseItem()) {
            // Canceling without a swing stops vanilla from hitting, digging or using, and from
            // playing the arm animation.
            event.setCanceled(true);
            event.setSwingHand(false);
        }
        if (event.isAttack() && !attackDown) {
            attackDown = true;
            send(LancePackets.Input.ATTACK_PRESS);
        } else if (event.isUseItem() && !useDown) {
            useDown = true;
            useFired = false;
            // During a skill the use press goes straight to the server, with no local charge.
            if (inSkill()) {
                useStart = -1L;
                send(LancePackets.Input.USE_PRESS);
            } else if (cooldown(0f) <= 0f) {
                useStart = levelTime();
                LancePresentation.charge(mc.f_91074_.m_19879_(), true);
            } else {
                useStart = -1L;
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // useFired is left as is here because the next press resets it.
        if (connection != mc.m_91403_()) {
            connection = mc.m_91403_();
            snapshot = LancePackets.State.EMPTY;
            useDown = attackDown = false;
            useStart = -1L;
        }
        if (mc.f_91074_ == null) {
            return;
        }
        boolean mounted = mc.f_91074_.m_20202_() instanceof ChosenSteedEntity;
        // Message only on the tick the player starts riding a ChosenSteedEntity.
        if (mounted && !wasMounted) {
            mc.f_91065_.m_93063_(Component.m_237115_("hud.fantasyweapons.lance.ride.mounted"), false);
        }
        wasMounted = mounted;

        if (attackDown && !mc.f_91066_.f_92096_.m_90857_()) {
            attackDown = false;
            send(LancePackets.Input.ATTACK_RELEASE);
        }

        if (useDown) {
            if (!mc.f_91066_.f_92095_.m_90857_()) {
                useDown = false;
                // Released before the hold threshold with a charge running: the charge display
                // ends, and the press counts as a tap if the lance is still held.
                if (useStart >= 0 && !useFired) {
                    LancePresentation.charge(mc.f_91074_.m_19879_(), false);
                    if (holding()) {
                        send(LancePackets.Input.USE_TAP);
                    }
                }
                useStart = -1L;
            } else if (useStart >= 0 && !useFired && levelTime() - useStart >= LanceRules.HOLD_TICKS) {
                useFired = true;
                if (holding()) {
                    send(LancePackets.Input.USE_HOLD);
                }
            } else if (useStart >= 0 && !holding()) {
                // The lance left the hand mid-charge: drop the charge display.
                LancePresentation.charge(mc.f_91074_.m_19879_(), false);
                useStart = -1;
            }
        }

        // Only hotbar indices 0 to 8 are applied; writing it every tick undoes any local change of
        // selection.
        if (snapshot.lockedSlot() >= 0 && snapshot.lockedSlot() < 9) {
            mc.f_91074_.m_150109_().f_35977_ = snapshot.lockedSlot();
        }
    }

    // ---- movement chokepoint ---------------------------------------------

    @SubscribeEvent
    public static void movement(MovementInputUpdateEvent event) {
        // Only skill 3 in stage 1 or 2 roots the player; every other state leaves input untouched.
        if (!rooted()) {
            return;
        }
        Input input = event.getInput();
        input.f_108567_ = 0f;
        input.f_108566_ = 0f;
        input.f_108568_ = input.f_108569_ = input.f_108570_ = input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    // ---- scroll cancelation while the hand is owned ------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        // Scrolling is blocked only while a slot is locked and a skill is running.
        if (snapshot.lockedSlot() >= 0 && inSkill()) {
            event.setCanceled(true);
        }
    }

    // ---- screen control -----------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void screen(ScreenEvent.Opening event) {
        // Only container screens are blocked, under the same lock condition as scrolling.
        if (snapshot.lockedSlot() >= 0 && inSkill()
                && event.getNewScreen() instanceof AbstractContainerScreen<?>) {
            event.setCanceled(true);
        }
    }

    public static void previewSequence(long next) {
        // Max keeps the counter from going backwards; the next send uses the larger value plus
        // one.
        sequence = Math.max(sequence, next);
    }

}
