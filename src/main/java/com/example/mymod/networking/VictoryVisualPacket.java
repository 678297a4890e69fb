/*
 * Carries one Victory visual or sound event to clients as eleven fields in a fixed order: a type
 * byte, actor id, position, direction, strength, duration and a seed. On the client's main thread
 * the whole record goes to VictoryClientEffects.handle.
 */
package com.example.mymod.networking;

import com.example.mymod.victory.client.VictoryClientEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One Victory visual/sound event (types 0 to 11) for the actor's trackers and itself. */
public record VictoryVisualPacket(byte effectType, int actorId, double x, double y, double z,
                                  float directionX, float directionY, float directionZ,
                                  float strength, int duration, long seed) {
    /**
     * Coordinates are doubles, but direction and strength are floats, matching toBytes; changing
     * one width without the other misaligns every later field.
     */
    public VictoryVisualPacket(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.m_130242_(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.m_130242_(), buf.readLong());
    }

    public void toBytes(FriendlyByteBuf buf) {
        // The type is a single byte and goes first; everything after follows the reader's order
        // exactly, with the seed last.
        buf.writeByte(effectType);
        buf.m_130130_(actorId);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(directionX);
        buf.writeFloat(directionY);
        buf.writeFloat(directionZ);
        buf.writeFloat(strength);
        buf.m_130130_(duration);
        buf.writeLong(seed);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> VictoryClientEffects.handle(this)));
        context.setPacketHandled(true);
        return true;
    }
}
