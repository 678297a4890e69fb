/*
 * Server-to-client cue that a Starlight wearer dodged. Each receiving client looks the wearer up
 * by entity id and spawns a ring of particles around the middle of its body.
 */
package com.example.mymod.networking;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A Starlight wearer slipped a blow; clients around scatter starlight from the wearer.
 */
public record StarlightDodgePacket(int entityId) {
    public StarlightDodgePacket(FriendlyByteBuf buf) {
        this(buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // The bound method reference is only invoked on the client, so scatter runs nowhere else.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> this::scatter));
        context.setPacketHandled(true);
    }

    private void scatter() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity entity = level == null ? null : level.m_6815_(entityId);
        // A missing level, or an entity this client does not have loaded, gives null and nothing
        // is spawned.
        if (entity == null) {
            return;
        }
        for (int i = 0; i < 12; i++) {
            // Twelve angles 30 degrees apart; for i = 3 the angle is pi/2, so the particle moves
            // at (0, 0.02, 0.15), outward along +z and slightly up.
            double angle = Math.PI * 2.0D * i / 12;
            level.m_7106_(ParticleTypes.f_123810_,
                    entity.m_20185_(), entity.m_20186_() + entity.m_20206_() * 0.5D, entity.m_20189_(),
                    Math.cos(angle) * 0.15D, 0.02D, Math.sin(angle) * 0.15D);
        }
    }
}
