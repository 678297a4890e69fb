/*
 * Server-to-client sync of an erosion level, applied on the client main thread by
 * ClientPacketHandler.setErosionLevel.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries an erosion level to the local player's persistent data.
 */
public record SyncErosionLevelToClientPacket(int level) {
    public SyncErosionLevelToClientPacket(FriendlyByteBuf buf) {
        // A fixed four-byte int on both sides, not a var-int, so a negative level costs no more
        // than a positive one.
        this(buf.readInt());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeInt(level);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.setErosionLevel(level)));
        context.setPacketHandled(true);
    }
}
