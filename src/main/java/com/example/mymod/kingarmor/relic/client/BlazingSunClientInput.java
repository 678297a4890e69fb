package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.BlazingSunLeapPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns the attack key into the Blazing Sun hold: pressing it with the axe in hand begins a charge
 * on the server instead of the vanilla attack, letting go releases it at the entity looked at,
 * and losing the axe or opening a screen cancels it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class BlazingSunClientInput {
    /**
     * Client-only state. It keeps a repeated attack trigger from sending begin twice during one
     * hold.
     */
    private static boolean charging;

    private BlazingSunClientInput() {}

    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!event.isAttack() || !isHoldingBlazingSun(minecraft)) return;
        // The server strikes on a short release, so the vanilla attack is dropped.
        event.setCanceled(true);
        // No swing on press; the arm swings once, on release.
        event.setSwingHand(false);
        if (!charging) {
            charging = true;
            ModMessages.sendToServer(BlazingSunLeapPacket.begin());
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !charging) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // Switching away from the axe or opening a screen cancels the hold. The cancel is sent
        // only while a player exists.
        if (!isHoldingBlazingSun(minecraft) || minecraft.f_91080_ != null) {
            charging = false;
            if (minecraft.f_91074_ != null) ModMessages.sendToServer(BlazingSunLeapPacket.cancel());
            return;
        }
        // While the attack key is still down, the charge goes on.
        if (minecraft.f_91066_.f_92096_.m_90857_()) return;
        charging = false;
        // -1 when the crosshair is not on an entity.
        int targetId = minecraft.f_91077_ instanceof EntityHitResult hit ? hit.m_82443_().m_19879_() : -1;
        // Cannot be null here, because isHoldingBlazingSun above requires a player.
        minecraft.f_91074_.m_6674_(InteractionHand.MAIN_HAND);
        ModMessages.sendToServer(BlazingSunLeapPacket.release(targetId));
    }

    private static boolean isHoldingBlazingSun(Minecraft minecraft) {
        return minecraft.f_91074_ != null && minecraft.f_91074_.m_21205_().m_150930_(MyMod.BLAZING_SUN.get());
    }
}
