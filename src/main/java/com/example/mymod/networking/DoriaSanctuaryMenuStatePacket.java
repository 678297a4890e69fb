/*
 * Server-to-client snapshot of one consecration record for an open menu: the container id, record
 * id, integrity, name, inscription, size and boundary preview flag. from copies these values out
 * of a record. toBytes writes null strings as empty, using the bounds 64 and 96 that the buffer
 * constructor also uses. On the main thread and on the client only, handle gives the record to
 * DoriaClientMenuSync.accept.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.DoriaConsecrationRecord;
import com.example.mymod.doria.DoriaSanctuarySize;
import com.example.mymod.doria.client.DoriaClientMenuSync;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DoriaSanctuaryMenuStatePacket(int containerId, UUID recordId,
    int integrity, String sanctuaryName, String inscription,
    DoriaSanctuarySize size, boolean boundaryPreview) {
  /**
   * The read order and the string bounds of 64 and 96 must match toBytes exactly, or every later
   * field is misread.
   */
  public DoriaSanctuaryMenuStatePacket(FriendlyByteBuf buffer) {
    this(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_(),
        buffer.m_130136_(64), buffer.m_130136_(96),
        buffer.m_130066_(DoriaSanctuarySize.class), buffer.readBoolean());
  }

  /**
   * Copies the record's fields as they are, so a null record fails with a NullPointerException on
   * the first accessor call.
   */
  public static DoriaSanctuaryMenuStatePacket from(int containerId,
      DoriaConsecrationRecord record) {
    return new DoriaSanctuaryMenuStatePacket(containerId, record.recordId(),
        record.integrity(), record.sanctuaryName(), record.inscription(),
        record.size(), record.boundaryPreview());
  }

  public void toBytes(FriendlyByteBuf buffer) {
    buffer.m_130130_(containerId); buffer.m_130077_(recordId);
    buffer.m_130130_(integrity);
    // A null name or inscription is sent as an empty string, so the client never decodes null for
    // either field.
    buffer.m_130072_(sanctuaryName == null ? "" : sanctuaryName, 64);
    buffer.m_130072_(inscription == null ? "" : inscription, 96);
    buffer.m_130068_(size); buffer.writeBoolean(boundaryPreview);
  }

  public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
    NetworkEvent.Context context = contextSupplier.get();
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
        () -> () -> DoriaClientMenuSync.accept(this)));
    context.setPacketHandled(true);
  }
}
