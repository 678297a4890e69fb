/*
 * Carries one Golden Rush visual event to clients. The effect type byte selects one of the
 * constants below, and the other fields give an actor, a position, a direction, a strength, a
 * variant, a seed and a bounded list of target ids. toBytes writes the fields in declaration
 * order, with the target count ahead of the ids. The reading constructor reads them back through
 * the main constructor, and handle passes the packet to GoldenRushVisualEffects on the client's
 * main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.GoldenRush.client.GoldenRushVisualEffects;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public final class GoldenRushVisualPacket {
    /**
     * Effect type codes written as a single byte; the sender and receiver must agree on these
     * values.
     */
    public static final byte HYMN_START = 0;
    public static final byte HYMN_STOP = 1;
    public static final byte HYMN_STRIKE = 2;
    public static final byte DASH_START = 3;
    public static final byte DASH_HIT = 4;
    public static final byte DASH_END = 5;
    public static final byte SPEAR_THROW = 6;
    public static final byte SPEAR_HIT = 7;
    public static final byte PURSUIT = 8;
    public static final byte PURSUIT_HIT = 9;
    public static final byte SEAL_CLEAR = 10;

    // Dash hit metadata.
    public static final int DASH_HIT_BRAND_DETONATED = 1;
    /**
     * Upper bound on target ids per packet. The constructor truncates to it and readTargets
     * rejects any larger count, so writing and reading agree.
     */
    public static final int MAX_TARGETS = 12;

    private final byte effectType;
    private final int actorId;
    private final double x;
    private final double y;
    private final double z;
    private final float directionX;
    private final float directionY;
    private final float directionZ;
    private final float strength;
    private final int variant;
    private final long seed;
    private final int[] targets;

    /**
     * Convenience form for effects with no targets.
     */
    public GoldenRushVisualPacket(byte effectType, int actorId, double x, double y, double z,
            float directionX, float directionY, float directionZ, float strength, int variant,
            long seed) {
        this(effectType, actorId, x, y, z, directionX, directionY, directionZ, strength,
                variant, seed, NO_TARGETS);
    }

    public GoldenRushVisualPacket(byte effectType, int actorId, double x, double y, double z,
            float directionX, float directionY, float directionZ, float strength, int variant,
            long seed, int[] targets) {
        this.effectType = effectType;
        this.actorId = actorId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.directionX = directionX;
        this.directionY = directionY;
        this.directionZ = directionZ;
        this.strength = strength;
        this.variant = variant;
        this.seed = seed;
        // Null or empty targets share the one empty array. Otherwise the array is copied and cut
        // to MAX_TARGETS, so 15 ids keep only the first 12, and later changes to the caller's
        // array do not reach the packet.
        this.targets = targets == null || targets.length == 0
                ? NO_TARGETS : Arrays.copyOf(targets,
                Math.min(MAX_TARGETS, targets.length));
    }

    /**
     * Being static, it is set when the class initializes, before any constructor can run, even
     * though it is declared after them.
     */
    private static final int[] NO_TARGETS = new int[0];

    public GoldenRushVisualPacket(FriendlyByteBuf buffer) {
        this(buffer.readByte(), buffer.m_130242_(), buffer.readDouble(), buffer.readDouble(),
                buffer.readDouble(), buffer.readFloat(), buffer.readFloat(), buffer.readFloat(),
                buffer.readFloat(), buffer.m_130242_(), buffer.readLong(), readTargets(buffer));
    }

    private static int[] readTargets(FriendlyByteBuf buffer) {
        // Zero means no target data.
        int count = buffer.m_130242_();
        // An out-of-range count makes decoding fail with an exception instead of allocating an
        // array of that size.
        if (count < 0 || count > MAX_TARGETS) {
            throw new IllegalArgumentException("Too many Golden Rush visual targets: " + count);
        }
        int[] ids = new int[count];
        for (int index = 0; index < ids.length; index++) {
            ids[index] = buffer.m_130242_();
        }
        return ids;
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.writeByte(effectType);
        buffer.m_130130_(actorId);
        buffer.writeDouble(x);
        buffer.writeDouble(y);
        buffer.writeDouble(z);
        buffer.writeFloat(directionX);
        buffer.writeFloat(directionY);
        buffer.writeFloat(directionZ);
        buffer.writeFloat(strength);
        buffer.m_130130_(variant);
        buffer.writeLong(seed);
        // The count goes ahead of the ids so readTargets knows how many to read; the constructor's
        // truncation keeps it at or below MAX_TARGETS.
        buffer.m_130130_(targets.length);
        for (int id : targets) {
            buffer.m_130130_(id);
        }
    }

    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> GoldenRushVisualEffects.handle(this)));
        context.setPacketHandled(true);
        return true;
    }

    public byte effectType() { return effectType; }
    public int actorId() { return actorId; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public float directionX() { return directionX; }
    public float directionY() { return directionY; }
    public float directionZ() { return directionZ; }
    public float strength() { return strength; }
    public int variant() { return variant; }
    public long seed() { return seed; }
    /**
     * Returns a copy so callers cannot change the packet's targets.
     */
    public int[] targets() { return targets.clone(); }
    /**
     * -1 stands for "no target" when the list is empty.
     */
    public int firstTarget() { return targets.length == 0 ? -1 : targets[0]; }
}
