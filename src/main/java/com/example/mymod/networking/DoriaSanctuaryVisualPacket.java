/*
 * Carries one sanctuary visual update from server to client. A factory builds the packet from a
 * DoriaConsecrationRecord, a bare id or a position. toBytes writes every component in a fixed
 * order, and the FriendlyByteBuf constructor reads them back in that same order. handle then
 * passes the decoded packet to DoriaSanctuaryRenderer on the client's main thread. Factories that
 * have no record fill unused components with EMPTY_ID, empty strings, zero bounds and zero
 * integrity, so serialization never meets a null.
 */
package com.example.mymod.networking;

import com.example.mymod.doria.DoriaBounds;
import com.example.mymod.doria.DoriaConsecrationRecord;
import com.example.mymod.doria.client.DoriaSanctuaryRenderer;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record DoriaSanctuaryVisualPacket(
        Action action,
        UUID recordId,
        UUID ownerId,
        String ownerName,
        String sanctuaryName,
        String inscription,
        BlockPos corePos,
        DoriaBounds bounds,
        int integrity,
        boolean boundaryPreview,
        Effect effect,
        Vec3 effectPosition) {
    /**
     * Filler for id components in packets that describe no owner or no record; one shared instance
     * serves every factory.
     */
    private static final UUID EMPTY_ID = new UUID(0L, 0L);

    /**
     * The decoding order must match toBytes field by field. The four bound ints are read as minX,
     * maxX, minZ, maxZ, the order toBytes writes them. The string arguments 64, 64 and 96 mirror
     * the ones used when writing.
     */
    public DoriaSanctuaryVisualPacket(FriendlyByteBuf buffer) {
        this(
                buffer.m_130066_(Action.class),
                buffer.m_130259_(),
                buffer.m_130259_(),
                buffer.m_130136_(64),
                buffer.m_130136_(64),
                buffer.m_130136_(96),
                buffer.m_130135_(),
                new DoriaBounds(buffer.readInt(), buffer.readInt(), buffer.readInt(), buffer.readInt()),
                buffer.m_130242_(),
                buffer.readBoolean(),
                buffer.m_130066_(Effect.class),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()));
    }

    /**
     * Copies every display field from the record. The effect position is derived from the record's
     * core position, so the effect plays at the sanctuary core.
     */
    public static DoriaSanctuaryVisualPacket upsert(DoriaConsecrationRecord record, Effect effect) {
        return new DoriaSanctuaryVisualPacket(
                Action.UPSERT,
                record.recordId(),
                record.ownerId(),
                record.ownerName(),
                record.sanctuaryName(),
                record.inscription(),
                record.corePos(),
                record.bounds(),
                record.integrity(),
                record.boundaryPreview(),
                effect,
                Vec3.m_82512_(record.corePos()));
    }

    public static DoriaSanctuaryVisualPacket remove(DoriaConsecrationRecord record, Effect effect) {
        return new DoriaSanctuaryVisualPacket(
                Action.REMOVE,
                record.recordId(),
                record.ownerId(),
                record.ownerName(),
                record.sanctuaryName(),
                record.inscription(),
                record.corePos(),
                record.bounds(),
                record.integrity(),
                record.boundaryPreview(),
                effect,
                Vec3.m_82512_(record.corePos()));
    }

    /**
     * Removes a sanctuary by id alone, for when no record is at hand; every other component is
     * filler and the effect is NONE.
     */
    public static DoriaSanctuaryVisualPacket remove(UUID recordId) {
        return new DoriaSanctuaryVisualPacket(
                Action.REMOVE,
                recordId,
                EMPTY_ID,
                "",
                "",
                "",
                BlockPos.f_121853_,
                new DoriaBounds(0, 0, 0, 0),
                0,
                false,
                Effect.NONE,
                Vec3.f_82478_);
    }

    /**
     * Builds an EFFECT packet that plays REJECT at the exact position and records the matching
     * block position as the core. The bounds collapse to that single block column because minX
     * equals maxX and minZ equals maxZ.
     */
    public static DoriaSanctuaryVisualPacket reject(Vec3 position) {
        BlockPos pos = BlockPos.m_274446_(position);
        return new DoriaSanctuaryVisualPacket(
                Action.EFFECT,
                EMPTY_ID,
                EMPTY_ID,
                "",
                "",
                "",
                pos,
                new DoriaBounds(pos.m_123341_(), pos.m_123341_(), pos.m_123343_(), pos.m_123343_()),
                0,
                false,
                Effect.REJECT,
                position);
    }

    /**
     * Tells the client to drop every sanctuary it holds; only the action component carries data.
     */
    public static DoriaSanctuaryVisualPacket clearAll() {
        return new DoriaSanctuaryVisualPacket(
                Action.CLEAR_ALL,
                EMPTY_ID,
                EMPTY_ID,
                "",
                "",
                "",
                BlockPos.f_121853_,
                new DoriaBounds(0, 0, 0, 0),
                0,
                false,
                Effect.NONE,
                Vec3.f_82478_);
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130068_(action);
        buffer.m_130077_(recordId);
        buffer.m_130077_(ownerId);
        // Null strings are written as empty, so a record without a name or inscription still
        // serializes; the decoded packet then holds "" rather than null.
        buffer.m_130072_(ownerName == null ? "" : ownerName, 64);
        buffer.m_130072_(sanctuaryName == null ? "" : sanctuaryName, 64);
        buffer.m_130072_(inscription == null ? "" : inscription, 96);
        buffer.m_130064_(corePos);
        // Bounds go out as four separate ints, so the reading constructor relies on DoriaBounds'
        // constructor taking minX, maxX, minZ, maxZ in that order.
        buffer.writeInt(bounds.minX());
        buffer.writeInt(bounds.maxX());
        buffer.writeInt(bounds.minZ());
        buffer.writeInt(bounds.maxZ());
        buffer.m_130130_(integrity);
        buffer.writeBoolean(boundaryPreview);
        buffer.m_130068_(effect);
        buffer.writeDouble(effectPosition.f_82479_);
        buffer.writeDouble(effectPosition.f_82480_);
        buffer.writeDouble(effectPosition.f_82481_);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued onto the main thread instead of running on the network thread. The
        // nested supplier means the client-only renderer class is referenced only once the client
        // dist is confirmed.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> DoriaSanctuaryRenderer.accept(this)));
        // The packet is marked handled at once, before the queued work has run.
        context.setPacketHandled(true);
    }

    public enum Action { UPSERT, REMOVE, EFFECT, CLEAR_ALL }
    public enum Effect { NONE, ESTABLISH, RECALL, COLLAPSE, REJECT, CORE_HIT }
}
