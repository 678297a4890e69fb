/*
 * Sends one entity's Yukong state to the client: entity and player ids, the Phase, elapsed and
 * total ticks, a start timestamp, a locked yaw, and three extra counters. The compact constructor
 * normalizes the numeric fields for both locally built and decoded packets. handle queues
 * ClientYukongState.accept on the main thread, run only on the client dist.
 */
package com.example.mymod.networking;

import com.example.mymod.yukong.client.ClientYukongState;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record YukongStatePacket(int entityId,
                                UUID playerId,
                                Phase phase,
                                int elapsedTicks,
                                int durationTicks,
                                long stateStartedAt,
                                float lockedYaw,
                                int attunementMask,
                                int stepIndex,
                                int extraRemaining) {
    /**
     * Written with m_130068_ and read with m_130066_, so any change to the constant list must
     * happen on both sides together.
     */
    public enum Phase {
        CHARGING,
        CANCELLED,
        STEP_ONE,
        STEP_TWO,
        STEP_THREE,
        COLLISION_STOP,
        SEQUENCE_COMPLETE,
        READY,
        REJECTED,
        EXTRA_STEP,
        AIRBORNE,
        LANDED
    }

    /**
     * Short form that sets attunementMask, stepIndex and extraRemaining to 0.
     */
    public YukongStatePacket(int entityId, UUID playerId, Phase phase, int elapsedTicks, int durationTicks, long stateStartedAt, float lockedYaw) {
        this(entityId, playerId, phase, elapsedTicks, durationTicks, stateStartedAt, lockedYaw, 0, 0, 0);
    }

    public YukongStatePacket {
        // A null player id or phase throws NullPointerException at construction, before anything
        // is written.
        Objects.requireNonNull(playerId, "playerId");
        Objects.requireNonNull(phase, "phase");
        elapsedTicks = Math.max(0, elapsedTicks);
        // elapsedTicks is floored at 0 and durationTicks at 1, e.g. a duration of 0 or -3 becomes
        // 1.
        durationTicks = Math.max(1, durationTicks);
        // Keeps only the low six bits, e.g. 65 (0b1000001) becomes 1.
        attunementMask = attunementMask & 0b111111;
        // stepIndex is clamped to 0..6 and extraRemaining to 0..4, e.g. a step of 9 becomes 6 and
        // -2 becomes 0.
        stepIndex = Math.max(0, Math.min(6, stepIndex));
        extraRemaining = Math.max(0, Math.min(4, extraRemaining));
    }

    public YukongStatePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130259_(), buffer.m_130066_(Phase.class),
                buffer.m_130242_(), buffer.m_130242_(), buffer.readLong(), buffer.readFloat(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130077_(playerId);
        buffer.m_130068_(phase);
        buffer.m_130130_(elapsedTicks);
        buffer.m_130130_(durationTicks);
        buffer.writeLong(stateStartedAt);
        buffer.writeFloat(lockedYaw);
        buffer.m_130130_(attunementMask);
        buffer.m_130130_(stepIndex);
        buffer.m_130130_(extraRemaining);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientYukongState.accept(this)));
        context.setPacketHandled(true);
    }
}
