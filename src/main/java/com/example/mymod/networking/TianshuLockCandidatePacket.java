/*
 * Sent from client to server to offer a lock candidate for a formation cast, naming the cast, the
 * entity by both numeric id and UUID, the client tick and the view angles. handle forwards all six
 * values unchanged to TianshuFormationManager.submitCandidate on the game thread, and only when
 * the packet came from a player.
 */
package com.example.mymod.networking;

import com.example.mymod.tianshu.TianshuFormationManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TianshuLockCandidatePacket(
        UUID castId,
        int entityId,
        UUID entityUuid,
        long clientTick,
        float yaw,
        float pitch) {
    public TianshuLockCandidatePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130259_(), buffer.m_130258_(),
                buffer.readFloat(), buffer.readFloat());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130077_(castId);
        buffer.m_130130_(entityId);
        buffer.m_130077_(entityUuid);
        // A negative client tick is sent as 0, so ticks written here are never negative.
        buffer.m_130103_(Math.max(0L, clientTick));
        buffer.writeFloat(yaw);
        buffer.writeFloat(pitch);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // With no sender there is no player to submit for, and the candidate is discarded.
            if (sender != null) {
                TianshuFormationManager.submitCandidate(sender, castId, entityId, entityUuid, clientTick, yaw, pitch);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
