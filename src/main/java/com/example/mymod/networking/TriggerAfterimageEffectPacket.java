/*
 * Asks a client to start an afterimage trail behind an entity for a given number of ticks. Both
 * ints round-trip in order, and AfterimageRenderer.trigger receives them on the client's main
 * thread.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.AfterimageRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Starts an afterimage trail behind one entity for the given number of ticks. */
public class TriggerAfterimageEffectPacket {
    private final int entityId;
    /**
     * Passed on without a check, so zero or a negative count reaches the renderer as is.
     */
    private final int durationTicks;

    public TriggerAfterimageEffectPacket(int entityId, int durationTicks) {
        this.entityId = entityId;
        this.durationTicks = durationTicks;
    }

    public TriggerAfterimageEffectPacket(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.durationTicks = buf.m_130242_();
    }

    public void toBytes(FriendlyByteBuf buf) {
        // Entity id first, duration second, matching the read order.
        buf.m_130130_(entityId);
        buf.m_130130_(durationTicks);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                AfterimageRenderer.trigger(entityId, durationTicks)));
        context.setPacketHandled(true);
        return true;
    }
}
