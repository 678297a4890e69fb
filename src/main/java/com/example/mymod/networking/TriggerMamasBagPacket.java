package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the client that Mama's dry food bag just fed its owner, so the HUD pop shows. The body is
 * empty.
 */
public class TriggerMamasBagPacket {
    public TriggerMamasBagPacket() {
    }

    public TriggerMamasBagPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // There is no payload, so arrival alone triggers the pop. It runs on the main thread and
        // only on a client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> ClientPacketHandler::triggerMamasBagHud));
        context.setPacketHandled(true);
    }
}
