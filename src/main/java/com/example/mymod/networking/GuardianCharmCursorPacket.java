/*
 * Carries the client's cursor charm to the server, where handle queues a report to
 * GuardianCharmCursorState for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.charm.GuardianCharmCursorState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** Client report of the charm UUID held on its cursor, or null when none is held. */
public record GuardianCharmCursorPacket(UUID held) {
	public GuardianCharmCursorPacket(FriendlyByteBuf buffer) {
		// A leading boolean flags presence, so null travels as a single false with no UUID after
		// it; toBytes writes the same flag first.
		this(buffer.readBoolean() ? buffer.m_130259_() : null);
	}

	public void toBytes(FriendlyByteBuf buffer) {
		buffer.writeBoolean(held != null);
		if (held != null) {
			buffer.m_130077_(held);
		}
	}

	public void handle(Supplier<NetworkEvent.Context> supplier) {
		NetworkEvent.Context context = supplier.get();
		context.enqueueWork(() -> {
			// Packets that arrive without a sender player are dropped without any report.
			if (context.getSender() != null) {
				GuardianCharmCursorState.report(context.getSender(), held);
			}
		});
		context.setPacketHandled(true);
	}
}
