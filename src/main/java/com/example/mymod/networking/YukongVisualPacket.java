/*
 * Carries one visual step for an entity and player to the client. Every construction path,
 * decoding included, goes through the compact constructor, which rejects a null player id and
 * clamps the step. The buffer constructor reads the fields in the same order toBytes writes them.
 * handle queues the renderer call as main-thread work, and that call runs only on the client dist.
 */
package com.example.mymod.networking;

import com.example.mymod.yukong.client.YukongVisualRenderer;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record YukongVisualPacket(int entityId, UUID playerId, int stepIndex,
                                 double x, double y, double z,
                                 float lockedYaw, long startedAt, long seed,
                                 int attunementMask) {
    /**
     * Senders that have no attunement data use this constructor, which sets attunementMask to 0.
     */
    public YukongVisualPacket(int entityId, UUID playerId, int stepIndex,
            double x, double y, double z,
            float lockedYaw, long startedAt, long seed) {
        this(entityId, playerId, stepIndex, x, y, z, lockedYaw, startedAt, seed, 0);
    }

    public YukongVisualPacket {
        Objects.requireNonNull(playerId, "playerId");
        // Clamps the step to the range 0..6, so a step of 9 becomes 6 and a step of -2 becomes 0,
        // even when the value was decoded from the wire.
        stepIndex = Math.max(0, Math.min(6, stepIndex));
    }

    public YukongVisualPacket(FriendlyByteBuf buffer) {
        // The argument order must mirror toBytes field for field, since moving one read shifts
        // every later value.
        this(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130242_(),
                buffer.readDouble(), buffer.readDouble(), buffer.readDouble(),
                buffer.readFloat(), buffer.readLong(), buffer.readLong(),
                buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(this.entityId);
        buffer.m_130077_(this.playerId);
        buffer.m_130130_(this.stepIndex);
        buffer.writeDouble(this.x);
        buffer.writeDouble(this.y);
        buffer.writeDouble(this.z);
        buffer.writeFloat(this.lockedYaw);
        buffer.writeLong(this.startedAt);
        buffer.writeLong(this.seed);
        buffer.m_130130_(this.attunementMask);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The renderer is reached only through DistExecutor on the client, so nothing runs on a
        // dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> YukongVisualRenderer.accept(this)));
        context.setPacketHandled(true);
    }
}
