/*
 * Sends one end of a Guardian Charm resurgence escape from the server to clients. On the client
 * side only, GuardianCharmResurgenceRenderer.handle receives the decoded packet. The position, yaw
 * and seed travel as raw values, and playerId travels as an entity id.
 */
package com.example.mymod.networking;

import com.example.mymod.charm.client.GuardianCharmResurgenceRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One end of a Guardian Charm resurgence escape: where the player left from or arrived at.
 */
public record GuardianCharmResurgenceVisualPacket(
        Visual visual,
        int playerId,
        double x,
        double y,
        double z,
        float yaw,
        long seed
) {
    public enum Visual { DEPARTURE, ARRIVAL }

    public GuardianCharmResurgenceVisualPacket(FriendlyByteBuf buf) {
        // Fields are read in the order toBytes writes them: the visual by ordinal, playerId as a
        // variable-length int, three doubles, a float yaw and a long seed.
        this(buf.m_130066_(Visual.class), buf.m_130242_(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readFloat(), buf.readLong());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(visual);
        buf.m_130130_(playerId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(yaw);
        buf.writeLong(seed);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GuardianCharmResurgenceRenderer.handle(this)));
        context.setPacketHandled(true);
    }
}
