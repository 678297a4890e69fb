/*
 * Asks the server to buy one Ember Throne reward offer by id; EmberThroneRewardService handles it
 * for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberThroneRewardService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record EmberRewardPurchasePacket(String offerId) {
    public EmberRewardPurchasePacket(FriendlyByteBuf buf) {
        this(buf.m_130136_(64));
    }

    public void toBytes(FriendlyByteBuf buf) {
        // A null id is written as an empty string, so the server always decodes a non-null id of
        // at most 64 characters.
        buf.m_130072_(offerId == null ? "" : offerId, 64);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            if (sender != null) {
                EmberThroneRewardService.purchase(sender, offerId);
            }
        });
        context.setPacketHandled(true);
    }
}
