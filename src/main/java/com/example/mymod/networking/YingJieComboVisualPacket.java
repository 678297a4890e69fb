/*
 * Describes one combo-hit visual: the acting entity id, combo step, duration, origin, direction,
 * reach, seed and appearance profile. The sender builds it with the full or default-profile
 * constructor and calls toBytes, and the buffer constructor reads the fields back in the same
 * order. handle queues a range check, then hands the packet to YingJieComboVisualEffects.handle on
 * the client dist, which reads the values through the accessors. A packet that fails the check is
 * still marked handled but produces no effect.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.client.YingJieComboVisualEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Visual cue for a Yingjie combo hit. */
public final class YingJieComboVisualPacket {
    private final int actorId;
    private final int step;
    private final int durationTicks;
    private final double x;
    private final double y;
    private final double z;
    private final float directionX;
    private final float directionY;
    private final float directionZ;
    private final float reach;
    private final long seed;
    private final int appearanceProfile;

    public YingJieComboVisualPacket(int actorId, int step, int durationTicks,
                                    double x, double y, double z,
                                    float directionX, float directionY, float directionZ,
                                    float reach, long seed, int appearanceProfile) {
        this.actorId = actorId;
        this.step = step;
        this.durationTicks = durationTicks;
        this.x = x;
        this.y = y;
        this.z = z;
        this.directionX = directionX;
        this.directionY = directionY;
        this.directionZ = directionZ;
        this.reach = reach;
        this.seed = seed;
        // Every path, decoding included, sanitizes the profile here.
        this.appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
    }

    public YingJieComboVisualPacket(int actorId, int step, int durationTicks,
                                    double x, double y, double z,
                                    float directionX, float directionY, float directionZ,
                                    float reach, long seed) {
        this(actorId, step, durationTicks, x, y, z, directionX, directionY, directionZ, reach, seed,
                585);
    }

    public YingJieComboVisualPacket(FriendlyByteBuf buffer) {
        // step and durationTicks come back through readUnsignedByte, so on the receiving side they
        // are always 0..255.
        this(buffer.m_130242_(), buffer.readUnsignedByte(), buffer.readUnsignedByte(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.readLong(), buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(actorId);
        // writeByte keeps only the low 8 bits: a step of 260 arrives as 4 and -1 arrives as 255,
        // and the check in handle rejects both.
        buffer.writeByte(step);
        buffer.writeByte(durationTicks);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(directionX);
        buffer.writeFloat(directionY);
        buffer.writeFloat(directionZ);
        buffer.writeFloat(reach);
        buffer.writeLong(seed);
        buffer.m_130130_(appearanceProfile);
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Rejects a negative actor id, a step outside 0..3, a duration outside 1..40 ticks,
            // any non-finite coordinate or direction component, and a reach outside 0.1..20. NaN
            // fails isFinite, so it is caught before the range comparisons.
            if (actorId < 0 || step < 0 || step >= 4
                    || durationTicks < 1 || durationTicks > 40
                    || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                    || !Float.isFinite(directionX) || !Float.isFinite(directionY) || !Float.isFinite(directionZ)
                    || !Float.isFinite(reach) || reach < 0.1F || reach > 20.0F) {
                // Skips the effect silently; the packet is still marked handled below.
                return;
            }
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> YingJieComboVisualEffects.handle(this));
        });
        context.setPacketHandled(true);
        // The true result is unconditional and does not reflect whether the visual passed
        // validation.
        return true;
    }

    public int actorId() { return actorId; }
    public int step() { return step; }
    public int durationTicks() { return durationTicks; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public float directionX() { return directionX; }
    public float directionY() { return directionY; }
    public float directionZ() { return directionZ; }
    public float reach() { return reach; }
    public long seed() { return seed; }
    public int appearanceProfile() { return appearanceProfile; }
}
