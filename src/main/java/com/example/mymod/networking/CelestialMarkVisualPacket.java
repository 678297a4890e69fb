/*
 * Sends an entity id, a target UUID and a duration in ticks to the client, where handle passes
 * them on the main thread to CelestialMarkRenderer.update. The encoding and the buffer constructor
 * mirror each other field for field, so the two must change together.
 */
package com.example.mymod.networking;

import com.example.mymod.celestial.client.CelestialMarkRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class CelestialMarkVisualPacket {
  private final int entityId;
  private final UUID targetId;
  private final int durationTicks;

  public CelestialMarkVisualPacket(int entityId, UUID targetId,
                                    int durationTicks) {
    this.entityId = entityId;
    this.targetId = targetId;
    this.durationTicks = durationTicks;
  }

  public CelestialMarkVisualPacket(FriendlyByteBuf buffer) {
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
    // The renderer call is guarded by the client distribution check, so a server that receives
    // this packet only marks it handled.
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
        () -> () -> CelestialMarkRenderer.update(this.entityId, this.targetId,
            this.durationTicks)));
    context.setPacketHandled(true);
    return true;
  }
}
