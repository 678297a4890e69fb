/*
 * Reports a client's glide start or stop to the server. On the server's main thread, the flag goes
 * to YingJieMovementHandler.setPlayerGliding for the sending player; a null sender drops it.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.YingJieMovementHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server: the player starts or stops gliding; the server checks the glide window. */
public class UpdateGlideStatePacket {
    private final boolean gliding;

    public UpdateGlideStatePacket(boolean gliding) {
        this.gliding = gliding;
    }

    public UpdateGlideStatePacket(FriendlyByteBuf buf) {
        this.gliding = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(gliding);
    }

    /**
     * Returns true and marks the packet handled right away; the queued work runs later on the
     * server thread.
     */
    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                YingJieMovementHandler.setPlayerGliding(player, gliding);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
