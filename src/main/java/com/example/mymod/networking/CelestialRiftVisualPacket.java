/*
 * Describes one visual effect instance for CelestialRiftVisualRenderer.addEffect: a type code, a
 * position, a seed, scale and angle, intensity, an empowered flag, an appearance profile and the
 * instance's place in a sequence. The constructor stores values unchecked. The handler validates
 * every range before rendering and silently drops the packet if any field is out of bounds. Unlike
 * the other packets here, handle uses no distribution check, so the validation and the renderer
 * call run on whichever side receives it.
 */
package com.example.mymod.networking;

import com.example.mymod.sword.appearance.CelestialRiftAppearanceResolver;
import com.example.mymod.sword.client.CelestialRiftVisualRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public final class CelestialRiftVisualPacket {
  /**
   * Effect type codes. handle accepts only CAST_START through VOID_MARK, so a code outside 0 to 5
   * is dropped before it reaches the renderer.
   */
  public static final int CAST_START = 0;
  public static final int DIMENSIONAL_STRIKE = 1;
  public static final int CELESTIAL_BURST = 2;
  public static final int SHADOW_STRIKE = 3;
  public static final int COMBO_SLASH = 4;
  public static final int VOID_MARK = 5;

  private final int effectType;
  private final double x;
  private final double y;
  private final double z;
  private final long seed;
  private final float scale;
  private final float angle;
  private final int intensity;
  private final boolean empowered;
  private final int appearanceProfile;
  private final int sequenceIndex;
  private final int sequenceCount;

  public CelestialRiftVisualPacket(int effectType, double x, double y, double z,
      long seed, float scale, float angle, int intensity,
      boolean empowered, int appearanceProfile, int sequenceIndex,
      int sequenceCount) {
    this.effectType = effectType;
    this.x = x;
    this.y = y;
    this.z = z;
    this.seed = seed;
    this.scale = scale;
    this.angle = angle;
    this.intensity = intensity;
    this.empowered = empowered;
    this.appearanceProfile = appearanceProfile;
    this.sequenceIndex = sequenceIndex;
    this.sequenceCount = sequenceCount;
  }

  /**
   * effectType, intensity, sequenceIndex and sequenceCount travel as single bytes and are read
   * back unsigned, so they arrive in the range 0 to 255. For example, an intensity of -1 is
   * written as 0xFF and arrives as 255, which the range check then rejects.
   */
  public CelestialRiftVisualPacket(FriendlyByteBuf buffer) {
    this(buffer.readUnsignedByte(), buffer.readDouble(), buffer.readDouble(),
        buffer.readDouble(), buffer.readLong(), buffer.readFloat(),
        buffer.readFloat(), buffer.readUnsignedByte(), buffer.readBoolean(),
        buffer.m_130242_(), buffer.readUnsignedByte(),
        buffer.readUnsignedByte());
  }

  public void toBytes(FriendlyByteBuf buffer) {
    buffer.writeByte(this.effectType);
    buffer.writeDouble(this.x);
    buffer.writeDouble(this.y);
    buffer.writeDouble(this.z);
    buffer.writeLong(this.seed);
    buffer.writeFloat(this.scale);
    buffer.writeFloat(this.angle);
    buffer.writeByte(this.intensity);
    buffer.writeBoolean(this.empowered);
    buffer.m_130130_(this.appearanceProfile);
    buffer.writeByte(this.sequenceIndex);
    buffer.writeByte(this.sequenceCount);
  }

  public boolean handle(Supplier<NetworkEvent.Context> supplier) {
    NetworkEvent.Context context = supplier.get();
    context.enqueueWork(() -> {
      // Requires a type code from 0 to 5, finite coordinates, a finite scale from 0.1 to 32, a
      // finite angle, an intensity from 0 to 6, a profile the resolver accepts, and 1 to 64
      // sequence entries with an index below the count. For example, index 2 of count 3 passes,
      // while index 3 of count 3 is dropped.
      if (this.effectType < CAST_START || this.effectType > VOID_MARK
          || !Double.isFinite(this.x) || !Double.isFinite(this.y)
          || !Double.isFinite(this.z) || !Float.isFinite(this.scale)
          || this.scale < 0.1F || this.scale > 32.0F
          || !Float.isFinite(this.angle) || this.intensity < 0
          || this.intensity > 6 || !CelestialRiftAppearanceResolver.validProfile(
              this.appearanceProfile)
          || this.sequenceIndex < 0 || this.sequenceCount < 1
          || this.sequenceCount > 64
          || this.sequenceIndex >= this.sequenceCount) {
        return;
      }
      CelestialRiftVisualRenderer.addEffect(this.effectType, this.x, this.y,
          this.z, this.seed, this.scale, this.angle, this.intensity,
          this.empowered, this.appearanceProfile, this.sequenceIndex,
          this.sequenceCount);
    });
    context.setPacketHandled(true);
    return true;
  }
}
