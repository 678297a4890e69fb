/*
 * Signals one Celestial Rift attack press. The packet has no fields, so its arrival alone makes
 * the server call CelestialRiftComboHandler.requestAttack for the sender on the server thread.
 */
package com.example.mymod.networking;

import com.example.mymod.sword.CelestialRiftComboHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server Celestial Rift combo input; the server keeps the step. */
public class CelestialRiftAttackPacket {
    public CelestialRiftAttackPacket() {
    }

    /**
     * Nothing is read or written, so this constructor and toBytes must both stay empty.
     */
    public CelestialRiftAttackPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) {
                CelestialRiftComboHandler.requestAttack(player);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
