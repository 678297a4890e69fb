/*
 * Server-to-client tracking update saying whether sanctuary tracking is active and, if it is, the
 * sanctuary's dimension, core position and name. inactive() fills placeholder values (the
 * overworld id, BlockPos.f_121853_ and an empty name), while active() copies them from a record.
 * toBytes substitutes the same defaults for any null field, so the client always decodes non-null
 * values. On the client only, handle passes the record to DoriaClientState.acceptTracking.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.DoriaConsecrationRecord;
import com.example.mymod.doria.client.DoriaClientState;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DoriaSanctuaryTrackingPacket(boolean active,
    ResourceLocation dimension, BlockPos corePos, String sanctuaryName) {
  private static final ResourceLocation OVERWORLD =
      new ResourceLocation("minecraft", "overworld");

  public DoriaSanctuaryTrackingPacket(FriendlyByteBuf buffer) {
    this(buffer.readBoolean(), buffer.m_130281_(),
        buffer.m_130135_(), buffer.m_130136_(64));
  }

  public void toBytes(FriendlyByteBuf buffer) {
    // A null dimension is sent as the overworld id, so the client cannot tell it apart from a real
    // overworld sanctuary.
    buffer.writeBoolean(active); buffer.m_130085_(dimension == null ? OVERWORLD : dimension);
    buffer.m_130064_(corePos == null ? BlockPos.f_121853_ : corePos);
    buffer.m_130072_(sanctuaryName == null ? "" : sanctuaryName, 64);
  }

  public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
    NetworkEvent.Context context = contextSupplier.get();
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
        () -> () -> DoriaClientState.acceptTracking(this)));
    context.setPacketHandled(true);
  }

  public static DoriaSanctuaryTrackingPacket inactive() {
    return new DoriaSanctuaryTrackingPacket(false, OVERWORLD, BlockPos.f_121853_, "");
  }

  /**
   * Reads the dimension, core position and name from the record, so the record must not be null.
   * Null fields inside it are replaced only later, when toBytes encodes them.
   */
  public static DoriaSanctuaryTrackingPacket active(
      DoriaConsecrationRecord record) {
    return new DoriaSanctuaryTrackingPacket(true, record.dimension(), record.corePos(),
        record.sanctuaryName());
  }
}
