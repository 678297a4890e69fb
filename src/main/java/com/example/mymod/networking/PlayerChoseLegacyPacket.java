package com.example.mymod.networking;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by the legacy choice screen with the player's answer. Nothing on the server acts on the
 * legacy choice, so the answer is only received.
 */
public record PlayerChoseLegacyPacket(boolean accepted) {
    /**
     * The whole body is one boolean, read here and written by toBytes. Any added field must go in
     * the same place on both sides.
     */
    public PlayerChoseLegacyPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(accepted);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        supplier.get().setPacketHandled(true);
    }
}
