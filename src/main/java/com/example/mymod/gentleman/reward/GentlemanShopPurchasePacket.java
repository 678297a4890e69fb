/*
 * Client-to-server request to buy an offer by id. The id is written with a 64-character limit, and
 * a null id is sent as empty. The server runs the purchase on its main thread.
 */
package com.example.mymod.gentleman.reward;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record GentlemanShopPurchasePacket(String offerId) {

    public GentlemanShopPurchasePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(64));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(offerId == null ? "" : offerId, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        // The sender is read before queuing; with no sending player the queued task does nothing.
        ServerPlayer sender = context.get().getSender();
        context.get().enqueueWork(() -> {
            if (sender != null) {
                GentlemanRewardService.purchase(sender, offerId);
            }
        });
        context.get().setPacketHandled(true);
    }
}
