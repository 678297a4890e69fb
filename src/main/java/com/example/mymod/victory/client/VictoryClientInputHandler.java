/*
 * Both lock checks ask VictoryVisualRenderer's local-state queries, so input stays locked exactly
 * as long as the renderer reports an active local ultimate or self-charge. The lock handlers run
 * at highest priority so they cancel input ahead of other listeners. onAttack replaces the vanilla
 * click, and onClientTick repeats requests while the key is held. requestAttack is the single gate
 * for requests: it re-checks the lock and spaces requests at least 10 level ticks apart, a limit
 * that resets when the level changes.
 */
package com.example.mymod.victory.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VictoryAttackPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Locks player input while a local Victory ultimate or self-charge is active,
 * and turns attacks with Victory into rate-limited attack requests to the server.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VictoryClientInputHandler
{
    /**
     * The level tick from which the next request is allowed; 0 allows one immediately.
     */
    private static long nextAttackTick;
    private static ClientLevel lastLevel;

    private VictoryClientInputHandler() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLockedInteraction(final InputEvent.InteractionKeyMappingTriggered event)
    {
        final boolean ultimate = VictoryVisualRenderer.isLocalUltimateActive();
        final boolean selfCharge = VictoryVisualRenderer.isLocalSelfChargeActive();
        if (!ultimate && !selfCharge) return;
        // Only attack, pick block, and use during the ultimate get through to cancellation; other
        // interactions pass untouched.
        if (!event.isAttack() && !event.isPickBlock() && !(ultimate && event.isUseItem())) return;

        // Attack and pick block are blocked in both states; use is blocked only during the ultimate.
        event.setCanceled(true);
        // Also suppresses the arm swing animation for a blocked attack.
        if (event.isAttack()) event.setSwingHand(false);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMovementInput(final MovementInputUpdateEvent event)
    {
        if (!VictoryVisualRenderer.isLocalUltimateActive()
                && !VictoryVisualRenderer.isLocalSelfChargeActive()) return;

        // Clear all movement input while locked.
        event.getInput().f_108566_ = 0f;
        event.getInput().f_108567_ = 0f;
        event.getInput().f_108568_ = false;
        event.getInput().f_108569_ = false;
        event.getInput().f_108570_ = false;
        event.getInput().f_108571_ = false;
        event.getInput().f_108572_ = false;
        event.getInput().f_108573_ = false;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseScroll(final InputEvent.MouseScrollingEvent event)
    {
        if (VictoryVisualRenderer.isLocalUltimateActive()
                || VictoryVisualRenderer.isLocalSelfChargeActive()) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenOpening(final ScreenEvent.Opening event)
    {
        // Only container screens are blocked; other screens still open while locked.
        if ((VictoryVisualRenderer.isLocalUltimateActive()
                || VictoryVisualRenderer.isLocalSelfChargeActive())
                && event.getNewScreen() instanceof AbstractContainerScreen)
            event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onAttack(final InputEvent.InteractionKeyMappingTriggered event)
    {
        // A click already canceled by the lock handler does not reach this default-priority
        // listener, since Forge skips canceled events unless a handler asks to receive them.
        if (!event.isAttack()) return;

        final var minecraft = Minecraft.m_91087_();
        if (!isHoldingVictory(minecraft)) return;

        // The vanilla attack is replaced by a request to the server.
        event.setCanceled(true);
        event.setSwingHand(false);
        // During a self-charge the click is swallowed without sending a request.
        if (VictoryVisualRenderer.isLocalSelfChargeActive()) return;
        requestAttack(minecraft);
    }

    /** Holding the attack key keeps requesting attacks, subject to the rate limit. */
    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END) return;

        final var minecraft = Minecraft.m_91087_();
        // A new level resets the limit, so a tick saved from the previous level cannot block
        // requests.
        if (minecraft.f_91073_ != lastLevel) {
            lastLevel = minecraft.f_91073_;
            nextAttackTick = 0L;
        }

        if (VictoryVisualRenderer.isLocalUltimateActive()
                || VictoryVisualRenderer.isLocalSelfChargeActive()) return;
        // No requests are sent while any screen is open.
        if (!isHoldingVictory(minecraft) || minecraft.f_91080_ != null) return;

        if (!minecraft.f_91066_.f_92096_.m_90857_()) return;
        requestAttack(minecraft);
    }

    private static void requestAttack(final Minecraft minecraft)
    {
        if (minecraft.f_91074_ == null || VictoryVisualRenderer.isLocalUltimateActive()
                || VictoryVisualRenderer.isLocalSelfChargeActive()) return;

        final long tick = minecraft.f_91074_.m_9236_().m_46467_();
        if (tick < nextAttackTick) return;
        // For example, a request at tick 100 blocks further requests until tick 110, so holding
        // the key sends at most one request every 10 ticks.
        nextAttackTick = tick + 10L;

        minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        // The packet carries no fields; the client only swings locally and signals the server.
        ModMessages.sendToServer(new VictoryAttackPacket());
    }

    private static boolean isHoldingVictory(final Minecraft minecraft)
    {
        return minecraft.f_91074_ != null && minecraft.f_91074_.m_21205_().m_150930_(MyMod.VICTORY.get());
    }
}
