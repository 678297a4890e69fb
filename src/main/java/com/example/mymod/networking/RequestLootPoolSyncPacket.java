/*
 * Empty client-to-server request; on the server main thread it runs LootTokenHandler.sendPoolSync
 * for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty payload; the server answers with the sender's pools, pity, tokens and warehouse.
 */
public class RequestLootPoolSyncPacket {
    public RequestLootPoolSyncPacket() {
    }

    /**
     * The decoder and encoder touch no bytes; the message arriving is itself the request.
     */
    public RequestLootPoolSyncPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A missing sender means there is no player to sync, so nothing is sent.
            if (player != null) LootTokenHandler.sendPoolSync(player);
        });
        context.setPacketHandled(true);
    }
}
