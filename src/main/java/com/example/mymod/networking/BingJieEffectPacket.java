/*
 * Carries a start or stop command for a client-side effect tied to a caster UUID. The sender
 * builds the packet from fields, toBytes writes them, and the buffer constructor rebuilds them in
 * the same order. handle then queues work on the main thread that, on the client only, either
 * starts BingJieEffectRenderer's effect with the centre, layer count, duration and profile, or
 * stops the caster's effect. Both value constructors pass the appearance profile through
 * YingJieAppearanceResolver.sanitizeProfile, so the profile is normalised when the packet is built
 * and again when it is received.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.BingJieEffectRenderer;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class BingJieEffectPacket {
  private final UUID casterId;
  private final Vec3 centerPos;
  private final int consumedLayers;
  private final boolean shouldStart;
  private final long durationTicks;
  private final int appearanceProfile;

  /**
   * Supplies a fixed default profile. That value still goes through sanitizeProfile in the full
   * constructor like any caller-given profile.
   */
  public BingJieEffectPacket(UUID casterId, Vec3 centerPos, int consumedLayers,
                              boolean shouldStart, long durationTicks) {
    // default appearance profile
    this(casterId, centerPos, consumedLayers, shouldStart, durationTicks,
        585);
  }

  public BingJieEffectPacket(UUID casterId, Vec3 centerPos, int consumedLayers,
                              boolean shouldStart, long durationTicks,
                              int appearanceProfile) {
    this.casterId = casterId;
    this.centerPos = centerPos;
    this.consumedLayers = consumedLayers;
    this.shouldStart = shouldStart;
    this.durationTicks = durationTicks;
    this.appearanceProfile =
        YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
  }

  /**
   * Reads each field in exactly the order toBytes writes it. Reordering either side shifts every
   * later read and corrupts the rest of the packet.
   */
  public BingJieEffectPacket(FriendlyByteBuf buf) {
    this.casterId = buf.m_130259_();
    this.centerPos = new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    this.consumedLayers = buf.m_130242_();
    this.shouldStart = buf.readBoolean();
    this.durationTicks = buf.m_130258_();
    this.appearanceProfile =
        YingJieAppearanceResolver.sanitizeProfile(buf.m_130242_());
  }

  public void toBytes(FriendlyByteBuf buf) {
    buf.m_130077_(casterId);
    buf.writeDouble(centerPos.f_82479_);
    buf.writeDouble(centerPos.f_82480_);
    buf.writeDouble(centerPos.f_82481_);
    buf.m_130130_(consumedLayers);
    buf.writeBoolean(shouldStart);
    buf.m_130103_(durationTicks);
    buf.m_130130_(appearanceProfile);
  }

  public boolean handle(Supplier<NetworkEvent.Context> ctx) {
    NetworkEvent.Context context = ctx.get();
    // enqueueWork moves the renderer call onto the main thread, and unsafeRunWhenOn skips it on a
    // dedicated server so the client renderer is never touched there.
    context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
      // For a stop packet only casterId is used; the centre, layers, duration and profile are
      // still encoded but ignored.
      if (shouldStart) {
        BingJieEffectRenderer.startEffect(casterId, centerPos, consumedLayers,
                                           durationTicks, appearanceProfile);
      } else {
        BingJieEffectRenderer.stopEffect(casterId);
      }
    }));
    context.setPacketHandled(true);
    return true;
  }
}
