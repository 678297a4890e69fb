/*
 * Client-to-server draw request that names a count and a loot pool. The server main thread hands
 * both, with the sender, to LootTokenHandler.generateLootForPlayer; the decoder reads the two
 * fields back in write order.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A draw of count tokens from one pool; the handler accepts only 1 and 10.
 */
public record RequestLootPacket(int count, ResourceLocation poolId) {
    public RequestLootPacket(FriendlyByteBuf buf) { this(buf.m_130242_(), buf.m_130281_()); }
    /**
     * The count is a var-int and comes before the pool id, which is written as its namespace and
     * path text.
     */
    public void toBytes(FriendlyByteBuf buf) { buf.m_130130_(count); buf.m_130085_(poolId); }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sending player the draw is dropped.
            if (player != null) LootTokenHandler.generateLootForPlayer(player, count, poolId);
        });
        context.setPacketHandled(true);
    }
}
