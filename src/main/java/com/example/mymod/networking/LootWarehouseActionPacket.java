/*
 * Client-to-server request for one loot warehouse action, run on the server main thread through
 * LootTokenHandler.handleWarehouseAction with the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A warehouse action; the entry id is only read by WITHDRAW_ENTRY.
 */
public record LootWarehouseActionPacket(Action action, long entryId) {
    public LootWarehouseActionPacket(FriendlyByteBuf buf) { this(buf.m_130066_(Action.class), buf.m_130258_()); }
    /**
     * The entry id goes as a var-long after the action ordinal; actions that ignore it still carry
     * it, so the sender must supply some value.
     */
    public void toBytes(FriendlyByteBuf buf) { buf.m_130068_(action); buf.m_130103_(entryId); }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sending player there is no one to act for, and the action is dropped.
            if (player != null) LootTokenHandler.handleWarehouseAction(player, action, entryId);
        });
        context.setPacketHandled(true);
    }

    public enum Action { DISSOLVE_CURRENT, CLAIM_CURRENT, STORE_CURRENT, REROLL_TEN, WITHDRAW_ENTRY, CLAIM_WAREHOUSE }
}
