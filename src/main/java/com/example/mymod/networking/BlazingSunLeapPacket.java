/*
 * Relays the three stages of a Blazing Sun attack-key hold from the client to the server. There,
 * each stage goes to BlazingSunLeapHandler on the server thread for the sending player. The
 * factories fix the target id at -1 for BEGIN and CANCEL, so only RELEASE can carry a real entity
 * id.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server Blazing Sun hold: the attack key went down (BEGIN), came up over the entity
 * looked at (RELEASE, -1 for none), or the hold was broken off (CANCEL).
 */
public record BlazingSunLeapPacket(Action action, int targetId) {
    public enum Action { BEGIN, RELEASE, CANCEL }

    public static BlazingSunLeapPacket begin() {
        return new BlazingSunLeapPacket(Action.BEGIN, -1);
    }

    public static BlazingSunLeapPacket release(int targetId) {
        return new BlazingSunLeapPacket(Action.RELEASE, targetId);
    }

    public static BlazingSunLeapPacket cancel() {
        return new BlazingSunLeapPacket(Action.CANCEL, -1);
    }

    public BlazingSunLeapPacket(FriendlyByteBuf buf) {
        // The action is read by ordinal and the target id as a variable-length int, in the order
        // toBytes writes them.
        this(buf.m_130066_(Action.class), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130130_(targetId);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            switch (action) {
                // BEGIN and CANCEL ignore targetId; only RELEASE passes it on.
                case BEGIN -> BlazingSunLeapHandler.beginPlayer(player);
                case RELEASE -> BlazingSunLeapHandler.releasePlayer(player, targetId);
                case CANCEL -> BlazingSunLeapHandler.cancelPlayer(player);
            }
        });
        context.setPacketHandled(true);
    }
}
