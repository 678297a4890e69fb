package com.example.mymod.GoldenRush.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PerformDashPacket;
import com.example.mymod.networking.SyncHymnStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Golden Rush's attack key: sneak + attack dashes; a plain attack starts the hymn, which sings
 * while the key is held and stops on release or when the weapon leaves the main hand.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GoldenRushInputHandler {
    /**
     * The client's record of whether a start was sent. It keeps start and stop packets paired, one
     * start per hold.
     */
    private static boolean hymning;

    private GoldenRushInputHandler() {
    }

    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // The key is taken over only with the weapon in the main hand and no screen open.
        if (!event.isAttack() || player == null || minecraft.f_91080_ != null
                || !player.m_21205_().m_150930_(MyMod.GOLDEN_RUSH.get())) {
            return;
        }
        // The vanilla attack is replaced by the weapon's own strikes.
        event.setCanceled(true);
        // The event's own swing is turned off, and the main hand is swung by the next call
        // instead.
        event.setSwingHand(false);
        player.m_6674_(InteractionHand.MAIN_HAND);
        // Sneaking takes precedence. A sneaking attack dashes even mid-hymn and never starts a
        // hymn.
        if (player.m_6144_()) {
            ModMessages.sendToServer(new PerformDashPacket());
        } else if (!hymning) {
            hymning = true;
            ModMessages.sendToServer(new SyncHymnStatePacket(true));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !hymning) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Any one of these ends the hymn: no player, key released, a screen opened, or the weapon
        // gone from the main hand.
        if (player == null || !minecraft.f_91066_.f_92096_.m_90857_() || minecraft.f_91080_ != null
                || !player.m_21205_().m_150930_(MyMod.GOLDEN_RUSH.get())) {
            hymning = false;
            // With no player there is no connection to tell.
            if (player != null) {
                ModMessages.sendToServer(new SyncHymnStatePacket(false));
            }
        }
    }
}
