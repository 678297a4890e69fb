/*
 * A payload-free client request that, on the server's main thread, runs
 * YingJieComboHandler.executeComboAttack for the sender if there is one.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.YingJieComboHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server Ying Jie combo input. It carries no payload; the server keeps the step. */
public class YingJieAttackPacket {
    public YingJieAttackPacket() {
    }

    /**
     * The buffer is left unread, and the class defines no toBytes, so the message has no body.
     */
    public YingJieAttackPacket(FriendlyByteBuf buf) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                YingJieComboHandler.executeComboAttack(player);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
