package com.example.mymod.networking;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Registered client-bound message with no body and no client reader; it only keeps its place in
 * ModMessages' id order.
 */
public class StareAtPlayerPacket {
    public StareAtPlayerPacket() {
    }

    public StareAtPlayerPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        // Nothing is read or done; the message is only marked handled. Removing the class would
        // shift the later ids in ModMessages.
        supplier.get().setPacketHandled(true);
    }
}
