/*
 * Body-less client-to-server request. On the server main thread it calls
 * GoldenRushDashHandler.tryStartDash for the sending player, which decides whether a dash starts.
 */
package com.example.mymod.networking;

import com.example.mymod.GoldenRush.GoldenRushDashHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server Golden Rush dash request; the server checks radiance and state. */
public class PerformDashPacket {
    public PerformDashPacket() {
    }

    public PerformDashPacket(FriendlyByteBuf buf) {
    }

    public void toBytes(FriendlyByteBuf buf) {
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender leaves no one to dash, so the request is dropped.
            if (player != null) {
                GoldenRushDashHandler.tryStartDash(player);
            }
        });
        context.setPacketHandled(true);
        // Returns true, matching the handled flag set above.
        return true;
    }
}
