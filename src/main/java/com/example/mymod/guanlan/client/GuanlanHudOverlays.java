package com.example.mymod.guanlan.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the guanlan HUD overlays: the tide meter and the crosshair focus marks. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GuanlanHudOverlays {
    private GuanlanHudOverlays() {
    }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Above the food bar, in the right status column stacked through rightHeight.
        event.registerAbove(VanillaGuiOverlay.FOOD_LEVEL.id(), "guanlan_tide", GuanlanHud::renderTide);
        // Drawn above the crosshair so the marks and popup sit on top of it.
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "guanlan_focus", GuanlanHud::renderFocus);
    }
}
