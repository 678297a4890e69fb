package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Adds or removes the Phantom Cloak's stationary decoy on clients. A removal carries only the
 * decoy id; owner and duration are sent as 0.
 */
public record SyncDecoyPacket(int decoyId, int ownerId, int duration, boolean remove) {
    public SyncDecoyPacket(FriendlyByteBuf buf) {
        // All four fields travel even for a removal, where owner and duration are 0. Adding and
        // removing share one layout, in the order decoy, owner, duration, remove.
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(decoyId);
        buf.m_130130_(ownerId);
        buf.m_130130_(duration);
        buf.writeBoolean(remove);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Adding and removing both go through syncDecoy on the main thread, only on a client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.syncDecoy(decoyId, ownerId, duration, remove)));
        context.setPacketHandled(true);
    }
}
