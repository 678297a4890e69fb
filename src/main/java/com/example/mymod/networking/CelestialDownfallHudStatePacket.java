/*
 * Sends an entity id, a target UUID and a duration in ticks to the client, where handle passes
 * them on the main thread to CelestialDownfallHudRenderer.updateTarget. The buffer constructor
 * reads the three values in the order toBytes writes them, so any new field has to be added at the
 * same position on both sides.
 */
package com.example.mymod.networking;

import com.example.mymod.celestial.client.CelestialDownfallHudRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class CelestialDownfallHudStatePacket {
  private final int entityId;
  private final UUID targetId;
  private final int durationTicks;

  public CelestialDownfallHudStatePacket(int entityId, UUID targetId,
                                          int durationTicks) {
    this.entityId = entityId;
    this.targetId = targetId;
    this.durationTicks = durationTicks;
  }

  public CelestialDownfallHudStatePacket(FriendlyByteBuf buffer) {
    this(buffer.m_130242_(), buffer.m_130259_(),
        buffer.m_130242_());
  }

  public void toBytes(FriendlyByteBuf buffer) {
    buffer.m_130130_(entityId);
    buffer.m_130077_(targetId);
    buffer.m_130130_(durationTicks);
  }

  public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
    NetworkEvent.Context context = contextSupplier.get();
    // Runs only on the client distribution; on a dedicated server the queued task does nothing.
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
        () -> () -> CelestialDownfallHudRenderer.updateTarget(
            this.entityId, this.targetId, this.durationTicks)));
    context.setPacketHandled(true);
    return true;
  }
}
