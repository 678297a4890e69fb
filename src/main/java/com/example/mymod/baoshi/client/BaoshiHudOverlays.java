/*
 * Registers the three Baoshi HUD layers on the mod bus, each placed above a vanilla overlay.
 */
package com.example.mymod.baoshi.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class BaoshiHudOverlays {
    private BaoshiHudOverlays() {
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // The vignette and body layers share BaoshiHudRenderer. The progress bar sits above the
        // air level, where it also claims a row of the right column.
        event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "baoshi_vignette", BaoshiHudRenderer::renderVignette);
        event.registerAbove(VanillaGuiOverlay.PLAYER_HEALTH.id(), "baoshi_body", BaoshiHudRenderer::renderBody);
        event.registerAbove(VanillaGuiOverlay.AIR_LEVEL.id(), "baoshi_progress", BaoshiProgressHudRenderer::render);
    }
}
