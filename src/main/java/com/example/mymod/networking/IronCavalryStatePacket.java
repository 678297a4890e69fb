package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The rider's own Iron Cavalry phase, for his HUD. State travels as its ordinal, so reordering
 * the constants changes what clients decode.
 */
public record IronCavalryStatePacket(State state) {
    /**
     * Append new phases after HIT. Inserting one earlier shifts the ordinal of every later phase
     * that clients decode.
     */
    public enum State { START, GLAIVE_READY, STRIKE_WINDUP, STRIKE_RECOVER, END, HIT }

    public IronCavalryStatePacket(FriendlyByteBuf buf) {
        this(buf.m_130066_(State.class));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(state);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Decoding happens on the network thread. The HUD update is queued to the main thread and
        // runs only on a client, so a dedicated server never loads ClientPacketHandler.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.updateIronCavalry(state)));
        context.setPacketHandled(true);
    }
}
