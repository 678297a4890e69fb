/*
 * Draws a ring of particles on the client, set just past an entity along a given direction. The
 * packet carries an entity id and a vector sent as three doubles. handle queues drawCircle on the
 * client's main thread, which finds the entity, builds two axes across the plane, and places the
 * points.
 */
package com.example.mymod.networking;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A magic circle opening behind an entity struck by the Azure retaliation; behindDirection points
 * from the striker through the entity.
 */
public record TriggerMagicalCirclePacket(int entityId, Vec3 behindDirection) {
    /**
     * A ring of 24 points sits 15 degrees apart (360 / 24), each 1.2 from the centre.
     */
    private static final int POINTS = 24;
    private static final double RADIUS = 1.2D;

    public TriggerMagicalCirclePacket(FriendlyByteBuf buf) {
        this(buf.m_130242_(), new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.writeDouble(behindDirection.f_82479_);
        buf.writeDouble(behindDirection.f_82480_);
        buf.writeDouble(behindDirection.f_82481_);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> this::drawCircle));
        context.setPacketHandled(true);
    }

    private void drawCircle() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        Entity entity = level == null ? null : level.m_6815_(entityId);
        // Draws nothing if the level or entity is missing, or if the direction's squared length is
        // below 1e-6, since normalizing a near-zero vector gives no usable plane.
        if (entity == null || behindDirection.m_82556_() < 1.0e-6D) {
            return;
        }
        Vec3 normal = behindDirection.m_82541_();
        // Two axes across the circle's plane; a vertical direction takes the x axis as its side.
        Vec3 side = normal.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        side = side.m_82556_() < 1.0e-6D ? new Vec3(1.0D, 0.0D, 0.0D) : side.m_82541_();
        // Normalized so that cos and sin scale both axes to the same radius.
        Vec3 up = side.m_82537_(normal).m_82541_();
        // The centre is offset 0.8 along the normal, on the far side of the entity as seen from
        // the striker.
        Vec3 center = entity.m_20182_().m_82520_(0.0D, entity.m_20206_() * 0.5D, 0.0D).m_82549_(normal.m_82490_(0.8D));
        for (int i = 0; i < POINTS; i++) {
            // Example: i = 6 gives angle 2π·6/24 = π/2, so the point lies RADIUS along up with no
            // side component.
            double angle = Math.PI * 2.0D * i / POINTS;
            Vec3 point = center.m_82549_(side.m_82490_(Math.cos(angle) * RADIUS)).m_82549_(up.m_82490_(Math.sin(angle) * RADIUS));
            level.m_7106_(ParticleTypes.f_123809_, point.f_82479_, point.f_82480_, point.f_82481_, 0.0D, 0.0D, 0.0D);
        }
    }
}
