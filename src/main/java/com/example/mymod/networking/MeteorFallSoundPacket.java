/*
 * Server-to-client switch for the looping Meteor Fall sound of one cast. The cast UUID tells which
 * loop to start or stop, and the entity id and coordinates say where it plays. handle passes all
 * six fields to ClientPacketHandler.updateMeteorFallSound on the client main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Starts or stops the looping Meteor Fall sound of one cast, following the caster. */
public record MeteorFallSoundPacket(UUID castId, int entityId, boolean playing, double x, double y, double z) {
    public MeteorFallSoundPacket(FriendlyByteBuf buf) {
        // Read order is UUID, var-int entity id, the playing flag, then x, y and z as doubles,
        // matching toBytes.
        this(buf.m_130259_(), buf.m_130242_(), buf.readBoolean(), buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130077_(castId);
        buf.m_130130_(entityId);
        buf.writeBoolean(playing);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.updateMeteorFallSound(castId, entityId, playing, x, y, z)));
        context.setPacketHandled(true);
    }
}
