/*
 * Sends the player's catalysis confirmation for one Guardian Charm, named by its instance UUID, to
 * GuardianCharmHandler.confirmCatalysis on the server thread.
 */
package com.example.mymod.networking;

import com.example.mymod.charm.GuardianCharmHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by the catalysis screen when the player confirms catalysing the charm with this instance id.
 */
public record GuardianCharmCatalysisConfirmPacket(UUID charmId) {
    public GuardianCharmCatalysisConfirmPacket(FriendlyByteBuf buf) {
        this(buf.m_130259_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(charmId);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            // A confirmation without a server player sender is dropped. The UUID travels as two
            // longs, written by toBytes and read back by the decoding constructor.
            if (context.getSender() != null) {
                GuardianCharmHandler.confirmCatalysis(context.getSender(), charmId);
            }
        });
        context.setPacketHandled(true);
    }
}
