/*
 * Keeps the client-side state of the Guanlan. While the item is held, attack and use presses are
 * cancelled and each is sent to the server once per press, tagged with a rising sequence number.
 * Each state packet is stored with the world time it arrived, and cooldown and locked measure
 * elapsed ticks from that time. While locked, interactions, scrolling and container screens are
 * blocked, and the hotbar selection is pinned to the snapshot's locked slot. The press flags are
 * cleared on release or each tick, and everything is reset when the connection changes.
 */
package com.example.mymod.guanlan.client;

import com.example.mymod.guanlan.GuanlanItem;
import com.example.mymod.networking.GuanlanInputPacket;
import com.example.mymod.networking.GuanlanStatePacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * Client side of the Guanlan: forwards attack/use presses to the server,
 * keeps the latest server state snapshot, and blocks input while locked.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GuanlanClient {
    /**
     * Set when a press has been sent; cleared on release so each press is
     * sent only once.
     */
    private static boolean attackPressed;
    /**
     * Follows the same press-once rule as attackPressed, for the use binding.
     */
    private static boolean usePressed;
    /** Increases with every sent press. */
    private static long sequence;

    /**
     * Null until the first packet arrives and again after the connection changes.
     */
    private static GuanlanStatePacket snapshot;
    /** The world time the snapshot arrived at. */
    private static long receivedAt;
    /** Identity of the connection the snapshot came from. */
    private static Object connection;

    private GuanlanClient() {
    }

    public static void accept(GuanlanStatePacket packet) {
        // Recording the connection here keeps the next tick from treating it as new and discarding
        // this snapshot.
        connection = Minecraft.m_91087_().m_91403_();
        snapshot = packet;
        // With no level loaded, the arrival time falls back to 0.
        receivedAt = Minecraft.m_91087_().f_91073_ == null ? 0 : Minecraft.m_91087_().f_91073_.m_46467_();
    }

    public static GuanlanStatePacket snapshot() {
        return snapshot;
    }

    public static double cooldown(float partial) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (snapshot == null || minecraft.f_91073_ == null) {
            return 0D;
        }
        // Counts ticks since arrival, including the partial tick. For example, a cooldown of 40
        // received at tick 1000 and read at tick 1010 with partial 0.5 leaves 29.5, and the result
        // floors at 0.
        float elapsed = minecraft.f_91073_.m_46467_() + partial - receivedAt;
        return Math.max(0F, snapshot.cooldown() - elapsed);
    }

    /** Whether the snapshot reports an active phase that has not yet run out. */
    public static boolean locked() {
        Minecraft minecraft = Minecraft.m_91087_();
        // Phases 2 and above count as active. The lock lasts for remaining plus 10 ticks of grace,
        // so remaining 20 received at tick 500 stays locked through tick 529.
        return snapshot != null && snapshot.phase() >= 2 && minecraft.f_91073_ != null
                && minecraft.f_91073_.m_46467_() - receivedAt < snapshot.remaining() + 10L;
    }

    private static boolean holding() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Only the main-hand item is checked.
        return player != null && player.m_21205_().m_41720_() instanceof GuanlanItem;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interaction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Input is ignored while any screen is open.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null) {
            return;
        }
        boolean relevant = holding() || locked();
        if (!relevant) {
            return;
        }
        // attack and use never reach vanilla while holding the blade; while
        // locked, every interaction is cancelled
        if (event.isAttack() || event.isUseItem() || locked()) {
            event.setCanceled(true);
            event.setSwingHand(false);
        }
        // Use is checked before attack, and the packet's boolean is true for use; the flag keeps a
        // held binding from sending repeated packets.
        if (event.isUseItem() && !usePressed) {
            usePressed = true;
            ModMessages.sendToServer(new GuanlanInputPacket(true, ++sequence));
        } else if (event.isAttack() && !attackPressed) {
            attackPressed = true;
            ModMessages.sendToServer(new GuanlanInputPacket(false, ++sequence));
        }
    }

    /** Clears the sent-press flags when the bound mouse button is released. */
    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton event) {
        if (event.getAction() != GLFW.GLFW_RELEASE) {
            return;
        }
        Options options = Minecraft.m_91087_().f_91066_;
        // Each binding is tested separately, so a button bound to both clears both flags.
        if (options.f_92096_.m_90830_(event.getButton())) {
            attackPressed = false;
        }
        if (options.f_92095_.m_90830_(event.getButton())) {
            usePressed = false;
        }
    }

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        if (event.getAction() != GLFW.GLFW_RELEASE) {
            return;
        }
        Options options = Minecraft.m_91087_().f_91066_;
        if (options.f_92096_.m_90832_(event.getKey(), event.getScanCode())) {
            attackPressed = false;
        }
        if (options.f_92095_.m_90832_(event.getKey(), event.getScanCode())) {
            usePressed = false;
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void scroll(InputEvent.MouseScrollingEvent event) {
        // Scrolling is blocked so the selected hotbar slot cannot change while locked.
        if (locked()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void screen(ScreenEvent.Opening event) {
        // Only container screens are refused; other screens still open.
        if (locked() && event.getNewScreen() instanceof AbstractContainerScreen<?>) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Handles only the end phase, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // Connections are compared by identity. A new or absent connection drops the snapshot and
        // flags, so a stale lock does not carry over.
        if (connection != minecraft.m_91403_()) {
            connection = minecraft.m_91403_();
            snapshot = null;
            usePressed = false;
            attackPressed = false;
        }
        // fallback in case a release event was missed
        if (!minecraft.f_91066_.f_92096_.m_90857_()) {
            attackPressed = false;
        }
        if (!minecraft.f_91066_.f_92095_.m_90857_()) {
            usePressed = false;
        }
        // Reapplied every tick to undo any selection change. A slot outside 0 to 8 leaves the
        // selection alone, and locked() guarantees the snapshot is non-null here.
        if (locked() && minecraft.f_91074_ != null && snapshot.lockedSlot() >= 0 && snapshot.lockedSlot() < 9) {
            minecraft.f_91074_.m_150109_().f_35977_ = snapshot.lockedSlot();
        }
    }
}
