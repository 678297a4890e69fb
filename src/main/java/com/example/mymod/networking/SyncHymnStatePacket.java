/*
 * Reports from a client whether its player is singing the Golden Rush hymn. The server reads one
 * boolean and, on its main thread, hands it to GoldenRushServerHandler.setHymning for the sending
 * player.
 */
package com.example.mymod.networking;

import com.example.mymod.GoldenRush.GoldenRushServerHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server: the Golden Rush hymn starts (true) or stops (false). */
public class SyncHymnStatePacket {
    private final boolean hymning;

    public SyncHymnStatePacket(boolean hymning) {
        this.hymning = hymning;
    }

    public SyncHymnStatePacket(FriendlyByteBuf buf) {
        this.hymning = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(hymning);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            // The sender is looked up inside the queued task; a null sender means no server player
            // sent it, so the flag is dropped.
            ServerPlayer player = context.getSender();
            if (player != null) {
                GoldenRushServerHandler.setHymning(player, hymning);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
