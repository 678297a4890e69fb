/*
 * Snapshot of a player's Tianshu guardian, formation and intent state, sent to the client and
 * handed whole to ClientTianshuState.update on the client side. The buffer constructor decodes
 * into the canonical constructor, so the clamping in the compact constructor applies both when the
 * server builds a state and when the client decodes one. toBytes writes the fifteen components in
 * declaration order, and the decoder reads them in that same order.
 */
package com.example.mymod.networking;

import com.example.mymod.tianshu.client.ClientTianshuState;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TianshuStatePacket(
        int entityId,
        UUID playerId,
        boolean guardianActive,
        int guardianCurrent,
        int guardianMaximum,
        boolean formationActive,
        boolean formationGuarding,
        UUID castId,
        int formationSwordCount,
        int targetEntityId,
        int remainingTicks,
        boolean postFormationActive,
        int sequenceState,
        int intent,
        int intentCapacity) {
    /**
     * Substituted when no cast id is given, so castId is never null after construction and a UUID
     * is always written.
     */
    private static final UUID EMPTY_UUID = new UUID(0L, 0L);

    public TianshuStatePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130242_(), buffer.m_130259_(), buffer.readBoolean(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.readBoolean(), buffer.readBoolean(), buffer.m_130259_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_(), buffer.readBoolean(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130242_());
    }

    public TianshuStatePacket {
        castId = castId == null ? EMPTY_UUID : castId;
        // Counts and timers are floored at 0; targetEntityId and sequenceState are left as given
        // and may be negative.
        guardianCurrent = Math.max(0, guardianCurrent);
        guardianMaximum = Math.max(0, guardianMaximum);
        formationSwordCount = Math.max(0, formationSwordCount);
        remainingTicks = Math.max(0, remainingTicks);
        intent = Math.max(0, intent);
        // Capacity is floored at 1 rather than 0, so for example 0 or -5 becomes 1 and the
        // capacity is never zero.
        intentCapacity = Math.max(1, intentCapacity);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(entityId);
        buffer.m_130077_(playerId);
        buffer.writeBoolean(guardianActive);
        buffer.m_130130_(guardianCurrent);
        buffer.m_130130_(guardianMaximum);
        buffer.writeBoolean(formationActive);
        buffer.writeBoolean(formationGuarding);
        buffer.m_130077_(castId);
        buffer.m_130130_(formationSwordCount);
        buffer.m_130130_(targetEntityId);
        buffer.m_130130_(remainingTicks);
        buffer.writeBoolean(postFormationActive);
        buffer.m_130130_(sequenceState);
        buffer.m_130130_(intent);
        buffer.m_130130_(intentCapacity);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // After the packet is queued onto the game thread, DistExecutor runs
        // ClientTianshuState.update only when the dist is CLIENT.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientTianshuState.update(this)));
        context.setPacketHandled(true);
        return true;
    }
}
