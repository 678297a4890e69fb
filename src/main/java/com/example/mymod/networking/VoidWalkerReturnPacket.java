package com.example.mymod.networking;

import com.example.mymod.VoidWalker.VoidWalkerStateHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent by a client walking the void when it presses use: a spectator cannot use the item, so the
 * early return is asked for here. The body is empty; the handler checks whether it is allowed.
 */
public class VoidWalkerReturnPacket {
    public VoidWalkerReturnPacket() {
    }

    public VoidWalkerReturnPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    /**
     * A null sender means no server player sent it, and nothing happens. The state handler decides
     * whether the return is allowed.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            if (context.getSender() != null) {
                VoidWalkerStateHandler.requestReturn(context.getSender());
            }
        });
        context.setPacketHandled(true);
    }
}
