package com.example.mymod.networking;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Plays a Celestial Rift swing on one entity: animation 0 to 3 are the combo steps, 4 the
 * dimensional slash; ticks is its length.
 */
public record CelestialRiftAnimationPacket(int entityId, int animation, int ticks) {
    /**
     * Three varints in the order entityId, animation, ticks, as toBytes writes them.
     */
    public CelestialRiftAnimationPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), buf.m_130242_(), buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130130_(animation);
        buf.m_130130_(ticks);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // With no client level loaded there is nothing to play on.
            if (Minecraft.m_91087_().f_91073_ == null) return;
            // An id this client does not know, or an entity that is not living, leaves the packet
            // without effect.
            Entity entity = Minecraft.m_91087_().f_91073_.m_6815_(entityId);
            // The swing restarts for each step, so every step reads as its own strike.
            if (entity instanceof LivingEntity living) {
                living.m_21011_(InteractionHand.MAIN_HAND, true);
            }
        }));
        context.setPacketHandled(true);
        return true;
    }
}
