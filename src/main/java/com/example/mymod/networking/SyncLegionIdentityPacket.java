/*
 * Tells a client which owner a legion guard entity belongs to, or that the pairing should be
 * dropped when remove is set. The three fields round-trip in a fixed order, and the client-only
 * handler forwards them to ClientPacketHandler.syncLegionIdentity on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Which King a legion guard (by entity id) serves, or that the guard is gone (remove). */
public record SyncLegionIdentityPacket(int entityId, UUID ownerId, boolean remove) {
    public SyncLegionIdentityPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130259_(), buf.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        // ownerId is written unconditionally, even for a removal, so the reader keeps one fixed
        // layout.
        buf.m_130077_(ownerId);
        buf.writeBoolean(remove);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.syncLegionIdentity(entityId, ownerId, remove)));
        context.setPacketHandled(true);
    }
}
