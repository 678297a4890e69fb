package com.example.mymod.networking;

import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The client read an entry's page for the first time; the server marks that discovery revealed.
 */
public record RevealCodexEntryPacket(String entryId) {
    /**
     * The id is read with the same 256 that toBytes writes with, which is also the value
     * OpenCodexPacket uses for discovery strings.
     */
    public RevealCodexEntryPacket(FriendlyByteBuf buf) { this(buf.m_130136_(256)); }
    public void toBytes(FriendlyByteBuf buf) { buf.m_130072_(entryId, 256); }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // An id the player has not discovered changes nothing.
            if (player != null) PlayerDataAccess.update(player, data -> data.revealCodexDiscovery(entryId), false);
        });
        context.setPacketHandled(true);
    }
}
