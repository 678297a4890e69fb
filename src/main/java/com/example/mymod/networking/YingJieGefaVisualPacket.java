/*
 * Carries one visual for an acting entity: a centre, a direction, a sanitized appearance profile
 * and a seed. toBytes and the buffer constructor share one field order. handle queues a check for
 * a non-negative actor id, finite vectors and a large enough m_82556_ value of the direction. Only
 * then does it pass the packet to YingJieGefaVisualEffects.handle on the client dist.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.YingJie.client.YingJieGefaVisualEffects;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record YingJieGefaVisualPacket(int actorId, Vec3 center, Vec3 direction, int appearanceProfile, long seed) {
    /**
     * Runs on every construction path, decoding included.
     */
    public YingJieGefaVisualPacket { appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile); }
    public YingJieGefaVisualPacket(FriendlyByteBuf buffer) { this(buffer.m_130242_(), readVec(buffer), readVec(buffer), buffer.m_130242_(), buffer.readLong()); }
    public void toBytes(FriendlyByteBuf buffer) { buffer.m_130130_(actorId); writeVec(buffer, center); writeVec(buffer, direction); buffer.m_130130_(appearanceProfile); buffer.writeLong(seed); }
    public boolean handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            // Drops the packet when any vector component is NaN or infinite, or when the
            // direction's m_82556_ value is below 1.0e-6.
            if (actorId < 0 || !finite(center) || !finite(direction) || direction.m_82556_() < 1.0e-6D) return;
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> YingJieGefaVisualEffects.handle(this));
        });
        context.setPacketHandled(true);
        return true;
    }
    private static Vec3 readVec(FriendlyByteBuf buffer) { return new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()); }
    private static void writeVec(FriendlyByteBuf buffer, Vec3 vec) { buffer.writeDouble(vec.f_82479_); buffer.writeDouble(vec.f_82480_); buffer.writeDouble(vec.f_82481_); }
    /**
     * All three components must be finite; a single NaN or infinite value fails the whole vector.
     */
    private static boolean finite(Vec3 vec) { return Double.isFinite(vec.f_82479_) && Double.isFinite(vec.f_82480_) && Double.isFinite(vec.f_82481_); }
}
