/*
 * Server-to-client ritual progress state: the ritual kind, an active flag, and elapsed and total
 * ticks. The factories build start and stop packets with elapsed set to 0, and the forms without a
 * kind default to CONSECRATION. toBytes clamps elapsed to at least 0 and total to at least 1, so a
 * total of 0 goes out as 1 and an elapsed of -5 as 0. On the client only, handle passes the whole
 * record to DoriaClientState.acceptRitual.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.client.DoriaClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DoriaRitualVisualPacket(DoriaRitualVisualPacket.Kind kind, boolean active,
    int elapsedTicks, int totalTicks) {
  public DoriaRitualVisualPacket(FriendlyByteBuf buffer) {
    this(buffer.m_130066_(Kind.class), buffer.readBoolean(), buffer.m_130242_(),
        buffer.m_130242_());
  }
  public DoriaRitualVisualPacket(boolean active, int elapsedTicks, int totalTicks) {
    this(Kind.CONSECRATION, active, elapsedTicks, totalTicks);
  }
  public void toBytes(FriendlyByteBuf buffer) {
    buffer.m_130068_(kind); buffer.writeBoolean(active);
    // Clamping happens only on write, so a packet built locally keeps its raw values until it is
    // encoded.
    buffer.m_130130_(Math.max(0, elapsedTicks));
    buffer.m_130130_(Math.max(1, totalTicks));
  }
  public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
    NetworkEvent.Context context = contextSupplier.get();
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
        () -> () -> DoriaClientState.acceptRitual(this)));
    context.setPacketHandled(true);
  }
  public static DoriaRitualVisualPacket started(int totalTicks) { return started(Kind.CONSECRATION, totalTicks); }
  public static DoriaRitualVisualPacket stopped(int totalTicks) { return stopped(Kind.CONSECRATION, totalTicks); }
  public static DoriaRitualVisualPacket started(Kind kind, int totalTicks) {
    return new DoriaRitualVisualPacket(kind, true, 0, totalTicks);
  }
  /**
   * A stop packet also sends elapsed 0, so the client can tell it from a start only by the active
   * flag.
   */
  public static DoriaRitualVisualPacket stopped(Kind kind, int totalTicks) {
    return new DoriaRitualVisualPacket(kind, false, 0, totalTicks);
  }
  public enum Kind { CONSECRATION, REMOTE_RECALL }
}
