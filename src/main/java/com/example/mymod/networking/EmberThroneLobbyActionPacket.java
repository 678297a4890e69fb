/*
 * Sends a lobby button press from the client to EmberThroneRoomManager.handleAction on the server
 * thread, together with an optional room or player id.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomManager;

import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** A lobby button; the subject is a room or player id, or null when the action needs none. */
public record EmberThroneLobbyActionPacket(EmberThroneRoomAction action, @Nullable UUID subjectId) {
    public EmberThroneLobbyActionPacket(FriendlyByteBuf buf) {
        // A boolean before the UUID says whether one follows. This reader and toBytes must keep
        // the same flag-then-id order, or every later byte is misread.
        this(buf.m_130066_(EmberThroneRoomAction.class), buf.readBoolean() ? buf.m_130259_() : null);
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.writeBoolean(subjectId != null);
        if (subjectId != null) {
            buf.m_130077_(subjectId);
        }
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The sender is fetched before the work is queued, and a null sender drops the action.
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            if (sender != null) {
                EmberThroneRoomManager.handleAction(sender, action, subjectId);
            }
        });
        context.setPacketHandled(true);
    }
}
