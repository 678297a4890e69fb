/*
 * Announces the start or end of a Grand Judgment cast to clients, keyed by a cast id. Two
 * factories build it: start takes a travel range and an optional target hint, while end reuses the
 * detonation point as the hint and sets the range to 0. On arrival, the client plays a sound at
 * the packet's position, chosen by the start flag. The cast id, direction, hint and range travel
 * on the wire, but handle does not read them.
 */
package com.example.mymod.networking;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Grand Judgment start (origin, direction, target hint, range) or end (detonation point and
 * direction) for every client in the dimension, keyed by cast id.
 */
public class GrandJudgmentVisualPacket {
    private final boolean start;
    private final UUID castId;
    private final Vec3 position;
    private final Vec3 direction;
    private final Vec3 targetHint;
    private final double maxTravel;

    private GrandJudgmentVisualPacket(boolean start, UUID castId, Vec3 position, Vec3 direction,
                                      Vec3 targetHint, double maxTravel) {
        this.start = start;
        this.castId = castId;
        this.position = position;
        this.direction = direction;
        // A cast without a hint aims at its own origin.
        this.targetHint = targetHint == null ? position : targetHint;
        this.maxTravel = maxTravel;
    }

    public static GrandJudgmentVisualPacket start(UUID castId, Vec3 origin, Vec3 direction, Vec3 targetHint,
                                                  double maxTravel) {
        return new GrandJudgmentVisualPacket(true, castId, origin, direction, targetHint, maxTravel);
    }

    public static GrandJudgmentVisualPacket end(UUID castId, Vec3 position, Vec3 direction) {
        // Filling the hint with the position keeps every vector non-null when writeVec runs.
        return new GrandJudgmentVisualPacket(false, castId, position, direction, position, 0.0D);
    }

    /**
     * Reads fields in exactly the order toBytes writes them: the flag, the cast id, three vectors
     * of three doubles each, and then the range.
     */
    public GrandJudgmentVisualPacket(FriendlyByteBuf buf) {
        this.start = buf.readBoolean();
        this.castId = buf.m_130259_();
        this.position = readVec(buf);
        this.direction = readVec(buf);
        this.targetHint = readVec(buf);
        this.maxTravel = buf.readDouble();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(start);
        buf.m_130077_(castId);
        writeVec(buf, position);
        writeVec(buf, direction);
        writeVec(buf, targetHint);
        buf.writeDouble(maxTravel);
    }

    private static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * Writes the three coordinates in the order in which readVec passes them to the Vec3
     * constructor.
     */
    private static void writeVec(FriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.f_82479_);
        buf.writeDouble(vec.f_82480_);
        buf.writeDouble(vec.f_82481_);
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // With no client level loaded, no sound is played.
            if (level == null) return;
            // The start thunders at the origin, the end roars at the detonation point.
            if (start) {
                // The start uses volume 4.0 and pitch 0.6, while the end below uses 6.0 and 0.5,
                // so the end sounds louder and lower.
                level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_,
                        SoundEvents.f_12090_, SoundSource.PLAYERS, 4.0F, 0.6F, false);
            } else {
                level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_,
                        SoundEvents.f_11913_, SoundSource.PLAYERS, 6.0F, 0.5F, false);
            }
        }));
        context.setPacketHandled(true);
        return true;
    }
}
