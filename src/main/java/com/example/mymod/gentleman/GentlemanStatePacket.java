/*
 * Sends the encounter's display state from server to client. encode writes six fields, and the
 * buffer constructor reads them back in the same order, so the two must change together. handle
 * passes the packet to the client HUD on the main thread.
 */
package com.example.mymod.gentleman;

import com.example.mymod.gentleman.client.GentlemanHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Everything a client needs to draw the Gentleman background, shipped as state
 * rather than events. {@link #INACTIVE} stands for no encounter.
 */
public record GentlemanStatePacket(
    boolean active,
    int phase,
    long phaseStart,
    int phaseTicks,
    int revives,
    int knightId
) {

    /**
     * knightId is -1 here rather than 0.
     */
    public static final GentlemanStatePacket INACTIVE =
        new GentlemanStatePacket(false, 0, 0L, 0, 0, -1);

    public GentlemanStatePacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.readByte(), buf.m_130258_(),
            buf.m_130242_(), buf.readByte(), buf.m_130242_());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(active);
        // Phase and revives each take one byte, so only their low eight bits are sent.
        buf.writeByte(phase);
        buf.m_130103_(phaseStart);
        buf.m_130130_(phaseTicks);
        buf.writeByte(revives);
        buf.m_130130_(knightId);
    }

    public GentlemanRun.Phase phaseValue() {
        GentlemanRun.Phase[] values = GentlemanRun.Phase.values();
        // floorMod keeps any received index within range: 7 maps to 1 (DEFENSE) and -1 maps to 5
        // (VICTORY), so the lookup never throws.
        return values[Math.floorMod(phase, values.length)];
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The HUD call runs only on a client, so the client-only class is never loaded on a
        // dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
            () -> () -> GentlemanHud.receive(this)));
        context.setPacketHandled(true);
    }
}
