/*
 * Keeps each client's view of nearby sanctuaries in step with the server and plays rejection
 * feedback. A per-player set records which sanctuary ids each client was sent. The periodic sync
 * sends upserts for newly nearby records and removals for ones that left. Broadcasts on create and
 * remove update both clients and that set, so the next sync does not repeat them. Rejections are
 * throttled per sanctuary and block, and logout, dimension change and server stop reset the shared
 * maps.
 */
package com.example.mymod.doria;

import com.example.mymod.networking.DoriaSanctuaryVisualPacket;
import com.example.mymod.networking.ModMessages;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaSanctuaryVisualSync {
    /** Resync interval: one second. */
    public static final int SYNC_INTERVAL_TICKS = 20;
    /**
     * Half-width in blocks of the square around the player that the periodic sync queries.
     */
    public static final int SYNC_RADIUS = 192;
    /**
     * Broadcasts reach players within 192 + 32 = 224 blocks of a record's bounds, as measured by
     * horizontallyNear.
     */
    public static final int BROADCAST_RADIUS = SYNC_RADIUS + 32;
    private static final int REJECT_THROTTLE_TICKS = 4;
    /**
     * Maps a player id to the sanctuary record ids that player's client holds; a missing key means
     * none.
     */
    private static final Map<UUID, Set<UUID>> TRACKED_BY_PLAYER = new HashMap<>();
    /**
     * Last rejection tick for each sanctuary and block, read by reject to throttle.
     */
    private static final Map<RejectKey, Long> LAST_REJECTIONS = new HashMap<>();

    private DoriaSanctuaryVisualSync() {}

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // floorMod keeps the test correct for any tick count, so the sync runs once every 20
        // ticks.
        if (Math.floorMod(player.f_19797_, SYNC_INTERVAL_TICKS) != 0) return;
        syncNearby(player);
    }

    public static void syncNearby(ServerPlayer player) {
        Set<UUID> previous = TRACKED_BY_PLAYER.getOrDefault(player.m_20148_(), Set.of());
        // Only one dimension carries sanctuary visuals. Elsewhere, a clear is sent once if
        // anything was tracked, and tracking is dropped.
        if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
            if (!previous.isEmpty()) ModMessages.sendToPlayer(DoriaSanctuaryVisualPacket.clearAll(), player);
            TRACKED_BY_PLAYER.remove(player.m_20148_());
            return;
        }
        int x = player.m_146903_();
        int z = player.m_146907_();
        DoriaBounds query = new DoriaBounds(x - SYNC_RADIUS, x + SYNC_RADIUS,
                z - SYNC_RADIUS, z + SYNC_RADIUS);
        Set<DoriaConsecrationRecord> nearby = DoriaSanctuaryIndex.get(player.f_8924_)
                .findIntersecting(Level.f_46428_.m_135782_(), query);
        Set<UUID> current = new HashSet<>();
        for (DoriaConsecrationRecord record : nearby) {
            current.add(record.recordId());
            // Only records the client does not already hold get an upsert, so an unchanged set
            // sends nothing.
            if (!previous.contains(record.recordId())) {
                ModMessages.sendToPlayer(DoriaSanctuaryVisualPacket.upsert(record,
                        DoriaSanctuaryVisualPacket.Effect.NONE), player);
            }
        }
        // Sanctuaries that left the sync window are removed without an effect.
        for (UUID oldId : previous) {
            if (current.contains(oldId)) continue;
            // A record still in saved data is removed with its full data; a deleted one is removed
            // by id alone.
            DoriaConsecrationRecord old = DoriaConsecrationSavedData.get(player.f_8924_).find(oldId).orElse(null);
            if (old != null) ModMessages.sendToPlayer(DoriaSanctuaryVisualPacket.remove(old,
                    DoriaSanctuaryVisualPacket.Effect.NONE), player);
            else ModMessages.sendToPlayer(DoriaSanctuaryVisualPacket.remove(oldId), player);
        }
        // Empty sets are not stored, so the map holds only players who have visuals.
        if (current.isEmpty()) TRACKED_BY_PLAYER.remove(player.m_20148_());
        else TRACKED_BY_PLAYER.put(player.m_20148_(), current);
    }

    public static void broadcastUpsert(ServerLevel level, DoriaConsecrationRecord record,
                                       DoriaSanctuaryVisualPacket.Effect effect) {
        DoriaSanctuaryVisualPacket packet = DoriaSanctuaryVisualPacket.upsert(record, effect);
        for (ServerPlayer player : level.m_6907_()) {
            if (horizontallyNear(player, record.bounds(), BROADCAST_RADIUS)) {
                ModMessages.sendToPlayer(packet, player);
                // Marking the id as tracked stops the next periodic sync from sending the same
                // upsert again.
                TRACKED_BY_PLAYER.computeIfAbsent(player.m_20148_(), ignored -> new HashSet<>())
                        .add(record.recordId());
            }
        }
    }

    public static void broadcastRemove(ServerLevel level, DoriaConsecrationRecord record,
                                       DoriaSanctuaryVisualPacket.Effect effect) {
        DoriaSanctuaryVisualPacket packet = DoriaSanctuaryVisualPacket.remove(record, effect);
        for (ServerPlayer player : level.m_6907_()) {
            Set<UUID> tracked = TRACKED_BY_PLAYER.get(player.m_20148_());
            boolean wasTracked = tracked != null && tracked.contains(record.recordId());
            // Notify players who tracked the sanctuary or are near its bounds.
            if (wasTracked || horizontallyNear(player, record.bounds(), BROADCAST_RADIUS)) {
                ModMessages.sendToPlayer(packet, player);
            }
            // Dropping the id from each player's set stops the next sync from sending a second
            // removal.
            if (tracked != null) tracked.remove(record.recordId());
        }
    }

    public static void reject(ServerLevel level, Vec3 position, Set<UUID> involvedSanctuaries) {
        // Only the first involved id keys the throttle; when there is none, one fixed fallback id
        // is used.
        UUID sanctuaryId = involvedSanctuaries.stream().findFirst().orElse(new UUID(0L, 0L));
        BlockPos quantized = BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_);
        RejectKey key = new RejectKey(sanctuaryId, quantized);
        long now = level.m_46467_();
        long last = LAST_REJECTIONS.getOrDefault(key, -4611686018427387904L);
        // Example: after a rejection at tick 100 for the same key, one at tick 103 is skipped and
        // one at tick 104 is shown.
        if (now - last < REJECT_THROTTLE_TICKS) return;
        LAST_REJECTIONS.put(key, now);
        // Above 512 keys, entries older than 40 ticks are pruned so stale keys do not pile up.
        if (LAST_REJECTIONS.size() > 512) LAST_REJECTIONS.entrySet()
                .removeIf(entry -> now - entry.getValue() > REJECT_THROTTLE_TICKS * 10L);
        level.m_5594_(null, quantized, DoriaContent.SANCTUARY_REJECT.get(),
                SoundSource.BLOCKS, 0.65F, 1.08F);
        // The packet uses the exact position and a 64-block radius, while the sound plays at the
        // quantized block.
        ModMessages.sendToAllAround(DoriaSanctuaryVisualPacket.reject(position),
                level.m_46472_(), position.f_82479_, position.f_82480_, position.f_82481_, 64.0D);
    }

    private static boolean horizontallyNear(ServerPlayer player, DoriaBounds bounds, double radius) {
        // Clamps the player's x and z to the bounds, widened by one so maxX and maxZ cover their
        // whole block, then compares squared distance. Example: for bounds x 0..9 and a player at
        // x 20, the nearest x is 10 and dx is 10.
        double nearestX = Math.max(bounds.minX(), Math.min(bounds.maxX() + 1.0D, player.m_20185_()));
        double nearestZ = Math.max(bounds.minZ(), Math.min(bounds.maxZ() + 1.0D, player.m_20189_()));
        double dx = player.m_20185_() - nearestX;
        double dz = player.m_20189_() - nearestZ;
        return dx * dx + dz * dz <= radius * radius;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A later login starts from an empty set and receives full upserts.
        TRACKED_BY_PLAYER.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TRACKED_BY_PLAYER.remove(player.m_20148_());
            // Clear the client's state; the next sync repopulates it.
            ModMessages.sendToPlayer(DoriaSanctuaryVisualPacket.clearAll(), player);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static maps outlive one server run in the same process, so they are cleared when it
        // stops.
        TRACKED_BY_PLAYER.clear();
        LAST_REJECTIONS.clear();
    }

    /**
     * Record equality on id and block position lets this serve as the throttle map key.
     */
    private record RejectKey(UUID sanctuaryId, BlockPos position) {}
}
