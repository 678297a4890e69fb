/*
 * Sends a Guardian Charm suppression strike from the server to clients. It carries the owner's and
 * the monster's positions, the ground height, a visual kind and a seed, and passes the decoded
 * packet to GuardianCharmSuppressionRenderer.handle on the client side only.
 */
package com.example.mymod.networking;

import com.example.mymod.charm.client.GuardianCharmSuppressionRenderer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A Guardian Charm suppression strike from its owner to a monster; groundY is the monster's feet
 * height for the impact mark.
 */
public record GuardianCharmSuppressionVisualPacket(
        Visual visual,
        double ownerX,
        double ownerY,
        double ownerZ,
        double targetX,
        double targetY,
        double targetZ,
        double groundY,
        long seed
) {
    /**
     * NORMAL and SPECIAL travel by ordinal, so their order is part of the wire format.
     */
    public enum Visual { NORMAL, SPECIAL }

    public GuardianCharmSuppressionVisualPacket(FriendlyByteBuf buf) {
        // Reads the visual, then seven doubles (owner x, y, z, target x, y, z and groundY), then
        // the seed, in the order toBytes writes them. Swapping any two doubles would move the
        // strike without any decoding error.
        this(buf.m_130066_(Visual.class), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readLong());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(visual);
        buf.writeDouble(ownerX);
        buf.writeDouble(ownerY);
        buf.writeDouble(ownerZ);
        buf.writeDouble(targetX);
        buf.writeDouble(targetY);
        buf.writeDouble(targetZ);
        buf.writeDouble(groundY);
        buf.writeLong(seed);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GuardianCharmSuppressionRenderer.handle(this)));
        context.setPacketHandled(true);
    }
}
