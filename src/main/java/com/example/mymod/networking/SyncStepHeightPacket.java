/*
 * Carries a single float step height to the client, which applies it through
 * ClientPacketHandler.setStepHeight on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Step height computed by StepHeightHandler, applied to the local player.
 */
public record SyncStepHeightPacket(float height) {
    public SyncStepHeightPacket(FriendlyByteBuf buf) {
        // Any float, including zero or a negative value, passes through unchanged to the client
        // handler.
        this(buf.readFloat());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(height);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.setStepHeight(height)));
        context.setPacketHandled(true);
    }
}
