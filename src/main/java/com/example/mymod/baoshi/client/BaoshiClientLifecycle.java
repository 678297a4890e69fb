/*
 * Clears the client-side Baoshi caches at connection boundaries and when another player leaves the
 * client world. Login and logout both reset the synced body state, the progress state, both HUD
 * renderers and the body visuals, so no state carries over between connections.
 */
package com.example.mymod.baoshi.client;

import com.example.mymod.baoshi.BaoshiProgressPacket;
import com.example.mymod.baoshi.BaoshiSyncPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class BaoshiClientLifecycle {
    @SubscribeEvent
    public static void leave(EntityLeaveLevelEvent event) {
        // Only client-side leaves by players other than the local one drop that player's synced
        // state. The local player's entry is kept when its entity leaves.
        if (!event.getLevel().f_46443_ || !(event.getEntity() instanceof Player) || event.getEntity() == Minecraft.m_91087_().f_91074_) {
            return;
        }
        BaoshiSyncPacket.forgetClient(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        BaoshiSyncPacket.clearClient();
        BaoshiProgressPacket.clearClient();
        BaoshiHudRenderer.reset();
        BaoshiProgressHudRenderer.reset();
        BaoshiBodyVisuals.reset();
    }

    @SubscribeEvent
    public static void login(ClientPlayerNetworkEvent.LoggingIn event) {
        BaoshiSyncPacket.clearClient();
        BaoshiProgressPacket.clearClient();
        BaoshiHudRenderer.reset();
        BaoshiProgressHudRenderer.reset();
        BaoshiBodyVisuals.reset();
    }
}
