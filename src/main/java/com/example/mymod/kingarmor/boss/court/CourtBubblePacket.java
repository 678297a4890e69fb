/*
 * Carries a speech bubble from server to client: the target entity id, the text, a colour, a tick
 * count and a flag. The buffer constructor reads the fields in the same order that encode writes
 * them, so the two must change together. handle queues the work through the network context, runs
 * CourtBubbles.receive only on the client side, then marks the packet handled.
 */
package com.example.mymod.kingarmor.boss.court;

import com.example.mymod.kingarmor.boss.court.client.CourtBubbles;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Speech bubble over an entity, server to client. */
public record CourtBubblePacket(int entityId, Component text, int color, int ticks, boolean act) {

    public CourtBubblePacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130238_(), buf.readInt(), buf.m_130242_(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130083_(text);
        buf.writeInt(color);
        buf.m_130130_(ticks);
        buf.writeBoolean(act);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> CourtBubbles.receive(this)));
        context.setPacketHandled(true);
    }
}
