/*
 * Carries one Iron Cavalry visual cue from server to client and replays it there. The decoding
 * constructor reads fields in exactly the order toBytes writes them, and handle defers playback to
 * the client main thread, passing the whole record to ClientPacketHandler.playIronCavalryVisual.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One Iron Cavalry visual cue of a rider and his horse at a position and yaw. Visual travels as
 * its ordinal.
 */
public record IronCavalryVisualPacket(int actorId, int horseId, Visual visual,
                                      double x, double y, double z, float yaw, int seed) {
    public enum Visual {
        START, RUN, GLAIVE_WINDUP, GLAIVE_STRIKE, FINISHER_WINDUP, FINISHER_SWEEP,
        RE_STOMP_WINDUP, RE_STOMP, STOMP, END
    }

    public IronCavalryVisualPacket(FriendlyByteBuf buf) {
        // Both ids arrive as var-ints, then the cue ordinal, three doubles, the yaw float and the
        // seed int; swapping any two reads would shift every later field.
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130066_(Visual.class),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat(), buf.readInt());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(actorId);
        buf.m_130130_(horseId);
        buf.m_130068_(visual);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yaw);
        buf.writeInt(seed);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // DistExecutor keeps the client handler from loading on a dedicated server, where the
        // queued work does nothing.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.playIronCavalryVisual(this)));
        context.setPacketHandled(true);
    }
}
