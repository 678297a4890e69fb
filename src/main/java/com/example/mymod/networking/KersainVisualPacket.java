/*
 * Sends one Kersain shield presentation cue to clients: the owner's UUID, the dimension, origin
 * and target points and a yaw. Clients hand the decoded record to KersainClientPresentation.accept
 * on their main thread. Encoding and decoding mirror each other field by field, with each Vec3
 * spread into three doubles by the private helpers.
 */
package com.example.mymod.networking;

import com.example.mymod.shield.KersainPresentationRules;
import com.example.mymod.shield.client.KersainClientPresentation;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One Kersain presentation cue of a shield owner, played by clients in the same dimension.
 */
public record KersainVisualPacket(
        UUID owner,
        ResourceLocation dimension,
        KersainPresentationRules.Cue cue,
        Vec3 origin,
        Vec3 target,
        float yaw
) {
    public KersainVisualPacket(FriendlyByteBuf buf) {
        // Order must match toBytes: owner, dimension, cue, origin, target, yaw.
        this(buf.m_130259_(), buf.m_130281_(), buf.m_130066_(KersainPresentationRules.Cue.class),
                readVec(buf), readVec(buf), buf.readFloat());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(owner);
        buf.m_130085_(dimension);
        buf.m_130068_(cue);
        writeVec(buf, origin);
        writeVec(buf, target);
        buf.writeFloat(yaw);
    }

    /**
     * Reads x, y and z in that order, the same order writeVec emits, so each point costs 24 bytes.
     */
    private static Vec3 readVec(FriendlyByteBuf buf) {
        return new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    private static void writeVec(FriendlyByteBuf buf, Vec3 vec) {
        buf.writeDouble(vec.f_82479_);
        buf.writeDouble(vec.f_82480_);
        buf.writeDouble(vec.f_82481_);
    }

    /**
     * The work is queued rather than run inline because the network thread must not touch client
     * state; setPacketHandled marks the message consumed either way.
     */
    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> KersainClientPresentation.accept(this)));
        context.setPacketHandled(true);
    }
}
