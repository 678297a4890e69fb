package com.example.mymod.sword.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.CelestialRiftAttackPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Celestial Rift sword's attack key starts its four-slash combo on the server instead of a
 * vanilla attack; the server refuses a combo while one runs.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialRiftInputHandler {
    private CelestialRiftInputHandler() {
    }

    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Only an attack while holding CUSTOM_SWORD goes on; every other key press keeps its
        // vanilla handling.
        if (!event.isAttack() || player == null || minecraft.f_91080_ != null
                || !player.m_21205_().m_150930_(MyMod.CUSTOM_SWORD.get())) {
            return;
        }
        // The swing comes back with the server's animation packet.
        event.setCanceled(true);
        // Cancelling the event alone does not stop the local hand swing.
        event.setSwingHand(false);
        // The packet has no fields; the server decides from its own state whether a combo starts.
        ModMessages.sendToServer(new CelestialRiftAttackPacket());
    }
}
