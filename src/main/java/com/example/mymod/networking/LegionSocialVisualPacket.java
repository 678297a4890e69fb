/*
 * Tells clients that a legion guard, found by entity id, should play a social animation for a tick
 * count; the handler forwards the whole record to ClientPacketHandler.playLegionSocialVisual on
 * the client main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.kingarmor.legion.social.LegionSocialAnimation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A legion guard (by entity id) plays a social gesture for a number of ticks. */
public record LegionSocialVisualPacket(int entityId, LegionSocialAnimation animation, int ticks) {
    public LegionSocialVisualPacket(FriendlyByteBuf buf) {
        // Entity id and tick count travel as var-ints, so a count such as 40 takes a single byte;
        // the animation ordinal sits between them.
        this(buf.m_130242_(), buf.m_130066_(LegionSocialAnimation.class), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130068_(animation);
        buf.m_130130_(ticks);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.playLegionSocialVisual(this)));
        context.setPacketHandled(true);
    }
}
