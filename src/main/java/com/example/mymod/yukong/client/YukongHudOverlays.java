/*
 * Registers two GUI overlays on the mod event bus, both drawn by YukongEdgeHudRenderer:
 * "yukong_airflow" is layered above the vanilla vignette and "yukong_cadence" above the crosshair.
 */
package com.example.mymod.yukong.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class YukongHudOverlays {
    private YukongHudOverlays() {
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.VIGNETTE.id(), "yukong_airflow", YukongEdgeHudRenderer::renderAirflow);
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "yukong_cadence", YukongEdgeHudRenderer::renderCadence);
    }
}
