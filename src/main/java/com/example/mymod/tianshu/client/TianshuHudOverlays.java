/*
 * Registers three client HUD layers on the mod event bus: ink strokes above the portal layer,
 * status above food level and focus above the crosshair, each drawn through a renderer method.
 */
package com.example.mymod.tianshu.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TianshuHudOverlays {
	private TianshuHudOverlays() {
	}

	@SubscribeEvent
	public static void register(RegisterGuiOverlaysEvent event) {
		// Each placement is relative to a vanilla layer, so it draws after the one named.
		event.registerAbove(VanillaGuiOverlay.PORTAL.id(), "tianshu_strokes", TianshuVisualRenderer::renderFirstPersonInk);
		event.registerAbove(VanillaGuiOverlay.FOOD_LEVEL.id(), "tianshu_status", TianshuHud::renderStatus);
		event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "tianshu_focus", TianshuHud::renderFocus);
	}
}
