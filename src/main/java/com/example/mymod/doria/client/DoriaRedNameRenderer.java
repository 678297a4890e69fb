/*
 * After a player finishes rendering, at lowest priority, re-renders that player into the outline
 * buffer in red (255, 28, 28, full alpha) while their PlayerData red-name deadline exceeds
 * m_46467_ of their level. The static renderingOutline flag stops the nested render event from
 * starting another pass.
 */
package com.example.mymod.doria.client;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaRedNameRenderer {
	private static boolean renderingOutline;

	private DoriaRedNameRenderer() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderPlayer(RenderPlayerEvent.Post event) {
		if (renderingOutline) return;
		if (!(event.getEntity() instanceof AbstractClientPlayer player)) return;
		// A player without PlayerData yields 0, so no outline until a deadline is stored.
		long until = PlayerDataAccess.get(player).resolve()
			.map(PlayerData::getDoriaRedNameUntil).orElse(0L);
		// The deadline is exclusive: the outline stops on the tick equal to until.
		if (until <= player.m_9236_().m_46467_()) return;
		Minecraft minecraft = Minecraft.m_91087_();
		OutlineBufferSource outlines = minecraft.m_91269_().m_110109_();
		outlines.m_109929_(255, 28, 28, 255);
		// Guards against re-entering this handler while the outline pass renders the player again
		renderingOutline = true;
		try {
			event.getRenderer().m_7392_(player, player.m_146908_(), event.getPartialTick(),
					event.getPoseStack(), outlines, event.getPackedLight());
		} finally {
			renderingOutline = false;
		}
	}
}
