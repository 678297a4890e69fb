/*
 * Sends the radiance value and its maximum for one Golden Rush item instance, keyed by UUID, to
 * the client. The buffer constructor reads UUID, radiance and max in the order toBytes writes
 * them. handle queues ClientPacketHandler.setRadiance on the client's main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Radiance and capacity of the Golden Rush stack with the given instance id. */
public class SyncRadiancePacket {
    private final UUID instanceId;
    private final int radiance;
    private final int maxRadiance;

    public SyncRadiancePacket(UUID instanceId, int radiance, int maxRadiance) {
        this.instanceId = instanceId;
        this.radiance = radiance;
        this.maxRadiance = maxRadiance;
    }

    public SyncRadiancePacket(FriendlyByteBuf buf) {
        this.instanceId = buf.m_130259_();
        this.radiance = buf.m_130242_();
        this.maxRadiance = buf.m_130242_();
    }

    /**
     * Order here must stay UUID, radiance, max to match the buffer constructor. Both numbers are
     * ints, so swapping them would misplace the values without any read error.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(instanceId);
        buf.m_130130_(radiance);
        buf.m_130130_(maxRadiance);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () ->
                ClientPacketHandler.setRadiance(instanceId, radiance, maxRadiance)));
        context.setPacketHandled(true);
        return true;
    }
}
