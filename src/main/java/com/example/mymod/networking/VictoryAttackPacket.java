/*
 * An empty client-to-server message whose only effect is to call
 * VictoryCombatHandler.requestAttack for the sender on the server's main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.victory.VictoryCombatHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server Victory attack request; the server applies its own cooldown. */
public class VictoryAttackPacket {
    public VictoryAttackPacket() {
    }

    /**
     * Reads nothing, and toBytes writes nothing, so the message carries no bytes and the sender
     * alone identifies the request.
     */
    public VictoryAttackPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                VictoryCombatHandler.requestAttack(player);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
