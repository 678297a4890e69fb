/*
 * Carries one of two air-step inputs from client to server: the buffer constructor reads back the
 * constant that toBytes writes, and handle passes it to the air-step manager as a kickoff or
 * release request.
 */
package com.example.mymod.networking;

import com.example.mymod.yukong.YukongAirStepManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server Yukong air-step input: the kickoff press or the release during the charge. */
public record YukongInputPacket(Action action) {
    public YukongInputPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130066_(Action.class));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The request runs later on the server thread, and a connection with no sending player is
        // skipped.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            switch (action) {
                case PRESS -> YukongAirStepManager.requestKickoff(sender);
                case RELEASE -> YukongAirStepManager.requestRelease(sender);
            }
        });
        // Marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
        return true;
    }

    public enum Action {
        PRESS,
        RELEASE
    }
}
