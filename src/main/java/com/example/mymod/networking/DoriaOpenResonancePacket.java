/*
 * Asks the server to open the resonance view for the sending player and carries no payload. On the
 * main thread the handler proceeds only when there is a sender, a codex item is in one of their
 * inventory slots, and their player data records the discovery for ENTRY_ID. A missing player-data
 * capability resolves to false, so it counts as not discovered.
 */
package com.example.mymod.networking;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryService;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public final class DoriaOpenResonancePacket {
	private static final String ENTRY_ID = "fantasyweapons:dorias_consecration";

	public DoriaOpenResonancePacket() {}

	public DoriaOpenResonancePacket(FriendlyByteBuf ignored) {}

	public void toBytes(FriendlyByteBuf ignored) {}

	public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> {
			ServerPlayer player = context.getSender();
			if (player == null || !hasCodex(player)) return;
			boolean discovered = PlayerDataAccess.get(player).resolve()
				.map(data -> data.hasCodexDiscovery(ENTRY_ID)).orElse(false);
			if (discovered) DoriaSanctuaryService.openResonance(player);
		});
		context.setPacketHandled(true);
	}

	/**
	 * Scans every inventory slot from 0 up to the container size and returns true at the first
	 * stack matching the codex item. It returns false when no slot matches, including for an empty
	 * inventory.
	 */
	private static boolean hasCodex(ServerPlayer player) {
		for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
			if (player.m_150109_().m_8020_(slot).m_150930_(MyMod.CODEX.get())) return true;
		}
		return false;
	}
}
