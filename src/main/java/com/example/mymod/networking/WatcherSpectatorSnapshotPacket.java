/*
 * Carries a list of spectator snapshots to the client, where handle queues
 * ClientPacketHandler.updateWatcherSpectators on the main thread. toBytes writes at most
 * MAX_SPECTATORS entries. Each entry is written in a fixed order: id, name, position, four
 * rotations, pose ordinal, crouch flag, tick count, then one item stack per equipment slot.
 * readSnapshots reads them back in exactly that order, so a field added on one side must be added
 * at the same position on the other. Both sides walk EQUIPMENT_SLOTS, so the equipment list is
 * indexed by slot ordinal.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/** Syncs watcher spectator presentation state to the client. */
public record WatcherSpectatorSnapshotPacket(List<SpectatorSnapshot> spectators) {
    /**
     * Shared cap for writer and reader: toBytes silently sends only the first 64 entries of a
     * longer list, while readSnapshots rejects any larger count outright.
     */
    private static final int MAX_SPECTATORS = 64;
    /**
     * Cached once so both loops use the same slot order. Each snapshot's equipment list must hold
     * at least this many stacks, because toBytes looks them up by ordinal.
     */
    private static final EquipmentSlot[] EQUIPMENT_SLOTS = EquipmentSlot.values();

    public WatcherSpectatorSnapshotPacket(FriendlyByteBuf buffer) {
        this(readSnapshots(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        int count = Math.min(spectators.size(), MAX_SPECTATORS);
        buffer.m_130130_(count);
        for (int index = 0; index < count; index++) {
            SpectatorSnapshot snapshot = spectators.get(index);
            buffer.m_130077_(snapshot.playerId());
            buffer.m_130072_(snapshot.playerName(), 64);
            buffer.writeDouble(snapshot.x());
            buffer.writeDouble(snapshot.y());
            buffer.writeDouble(snapshot.z());
            buffer.writeFloat(snapshot.yRot());
            buffer.writeFloat(snapshot.xRot());
            buffer.writeFloat(snapshot.bodyRot());
            buffer.writeFloat(snapshot.headRot());
            // The pose travels as its ordinal, so decoding depends on both sides having the same
            // Pose constant order.
            buffer.m_130130_(snapshot.pose().ordinal());
            buffer.writeBoolean(snapshot.crouching());
            buffer.m_130130_(snapshot.tickCount());
            for (EquipmentSlot slot : EQUIPMENT_SLOTS) {
                // Indexed by slot.ordinal(), which matches the position in the values() array
                // being walked, e.g. the third slot reads element 2.
                buffer.m_130055_(snapshot.equipment().get(slot.ordinal()));
            }
        }
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientPacketHandler.updateWatcherSpectators(this));
        context.setPacketHandled(true);
    }

    private static List<SpectatorSnapshot> readSnapshots(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // A count outside 0..64 aborts decoding with DecoderException, so nothing is allocated or
        // read for a bogus amount.
        if (count < 0 || count > MAX_SPECTATORS)
            throw new DecoderException("Invalid watcher spectator count: " + count);
        List<SpectatorSnapshot> snapshots = new ArrayList<>(count);
        Pose[] poses = Pose.values();
        for (int index = 0; index < count; index++) {
            UUID playerId = buffer.m_130259_();
            String playerName = buffer.m_130136_(64);
            double x = buffer.readDouble();
            double y = buffer.readDouble();
            double z = buffer.readDouble();
            float yRot = buffer.readFloat();
            float xRot = buffer.readFloat();
            float bodyRot = buffer.readFloat();
            float headRot = buffer.readFloat();
            int poseOrdinal = buffer.m_130242_();
            // An out-of-range ordinal falls back to STANDING instead of failing, e.g. both 99 and
            // -1 decode as STANDING.
            Pose pose = poseOrdinal >= 0 && poseOrdinal < poses.length ? poses[poseOrdinal] : Pose.STANDING;
            boolean crouching = buffer.readBoolean();
            int tickCount = buffer.m_130242_();
            List<ItemStack> equipment = new ArrayList<>(EQUIPMENT_SLOTS.length);
            // The loop variable is unused; the loop only repeats the read once per slot so the
            // stream stays aligned with toBytes.
            for (EquipmentSlot ignored : EQUIPMENT_SLOTS)
                equipment.add(buffer.m_130267_());
            snapshots.add(new SpectatorSnapshot(playerId, playerName, x, y, z,
                    yRot, xRot, bodyRot, headRot, pose, crouching, tickCount, List.copyOf(equipment)));
        }
        // The returned list and every equipment list are unmodifiable copies, so the client
        // handler cannot alter the packet's contents.
        return List.copyOf(snapshots);
    }

    public record SpectatorSnapshot(
            UUID playerId,
            String playerName,
            double x,
            double y,
            double z,
            float yRot,
            float xRot,
            float bodyRot,
            float headRot,
            Pose pose,
            boolean crouching,
            int tickCount,
            List<ItemStack> equipment) {}
}
