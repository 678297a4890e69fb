/*
 * Carries one player's flight flag from server to client. The buffer constructor and toBytes
 * mirror each other field by field. handle defers the update to the main thread and, only on a
 * client, passes entity id, UUID and flag to ClientPacketHandler.syncGodformFlight.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Flight state of a godform player, for the halo drawn over them.
 */
public record SyncGodformFlightPacket(int playerId, UUID playerUuid, boolean flying) {
    public SyncGodformFlightPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130259_(), buf.readBoolean());
    }

    /**
     * Must write in the order the buffer constructor reads them: id, then UUID, then flag.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(playerId);
        buf.m_130077_(playerUuid);
        buf.writeBoolean(flying);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.syncGodformFlight(playerId, playerUuid, flying)));
        context.setPacketHandled(true);
    }
}
