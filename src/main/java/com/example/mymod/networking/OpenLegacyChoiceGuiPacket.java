/*
 * Empty server-to-client message whose only effect is opening the legacy choice screen via
 * ClientPacketHandler.openLegacyChoiceScreen on the client main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the client to open the legacy choice screen. The body is empty.
 */
public class OpenLegacyChoiceGuiPacket {
    public OpenLegacyChoiceGuiPacket() {
    }

    public OpenLegacyChoiceGuiPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> ClientPacketHandler::openLegacyChoiceScreen));
        context.setPacketHandled(true);
    }
}
