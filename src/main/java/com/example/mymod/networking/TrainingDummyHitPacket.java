/*
 * Sends one float, the final damage of a hit, to a client, where the main-thread task passes it to
 * ClientPacketHandler.showTrainingDummyHit.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The final damage of the last hit on the owner's training dummy, for the hit popup. */
public record TrainingDummyHitPacket(float finalDamage) {
    public TrainingDummyHitPacket(FriendlyByteBuf buf) {
        this(buf.readFloat());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeFloat(finalDamage);
    }

    /**
     * The work is queued so the popup runs on the main thread, not the network thread.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> ClientPacketHandler.showTrainingDummyHit(finalDamage)));
        context.setPacketHandled(true);
    }
}
