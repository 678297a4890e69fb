/*
 * Tells the client to open the catalysis view for one guardian charm. The charm id and remaining
 * ticks are written and read in one order, and handle passes the packet to ClientPacketHandler on
 * the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record GuardianCharmCatalysisOpenPacket(UUID charmId, long remainingTicks) {
	public GuardianCharmCatalysisOpenPacket(FriendlyByteBuf buffer) {
		this(buffer.m_130259_(), buffer.m_130258_());
	}

	public void toBytes(FriendlyByteBuf buffer) {
		buffer.m_130077_(charmId);
		// Negative remaining ticks are sent as 0, so the receiver decodes a non-negative count
		// even though the record itself may hold a negative one.
		buffer.m_130103_(Math.max(0L, remainingTicks));
	}

	public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
		NetworkEvent.Context context = contextSupplier.get();
		context.enqueueWork(() -> ClientPacketHandler.openGuardianCharmCatalysis(this));
		context.setPacketHandled(true);
	}
}
