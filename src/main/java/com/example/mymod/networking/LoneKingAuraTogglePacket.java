/*
 * Client request, with an empty payload, to flip whether the sender's lone king aura is shown. On
 * the main thread, handle looks up the player's data, toggles the flag only when the aura is
 * unlocked, reports the new state with a message and syncs the data back.
 */
package com.example.mymod.networking;

import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class LoneKingAuraTogglePacket {
	public LoneKingAuraTogglePacket() {
	}

	public LoneKingAuraTogglePacket(FriendlyByteBuf buffer) {
	}

	public void toBytes(FriendlyByteBuf buffer) {
	}

	public boolean handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		ServerPlayer player = context.getSender();
		context.enqueueWork(() -> {
			if (player == null) {
				return;
			}
			// If the player has no data, or the aura is still locked, nothing changes and no
			// message or sync is sent.
			PlayerDataAccess.get(player).ifPresent(data -> {
				if (!data.isLoneKingAuraUnlocked()) {
					return;
				}
				data.setLoneKingAuraShown(!data.isLoneKingAuraShown());
				// The message key is picked from the value after the toggle, so it names the new
				// state.
				player.m_5661_(Component.m_237115_(data.isLoneKingAuraShown()
					? "message.fantasyweapons.lone_king_aura.shown"
					: "message.fantasyweapons.lone_king_aura.hidden"), true);
				PlayerDataAccess.sync(player);
			});
		});
		return true;
	}
}
