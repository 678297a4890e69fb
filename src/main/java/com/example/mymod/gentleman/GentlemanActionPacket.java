/*
 * Carries one of the listed actions and an optional target id to the server, which hands both to
 * GentlemanManager for the sending player.
 */
package com.example.mymod.gentleman;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record GentlemanActionPacket(Action action, UUID target) {
    public enum Action { REFRESH, CLOSE, CREATE, JOIN, READY, START, LEAVE, ACCESS, INVITE, KICK, RETRY }

    public GentlemanActionPacket(FriendlyByteBuf buf) {
        // Reads fields in the same order encode writes them: the action, a presence flag, then the
        // UUID only when the flag is true, else null.
        this(buf.m_130066_(Action.class), buf.readBoolean() ? buf.m_130259_() : null);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.writeBoolean(target != null);
        if (target != null) buf.m_130077_(target);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // Work is queued instead of run here, and packets with no sending player are ignored.
        ctx.enqueueWork(() -> { if (ctx.getSender() != null) GentlemanManager.action(ctx.getSender(), action, target); });
        ctx.setPacketHandled(true);
    }
}
