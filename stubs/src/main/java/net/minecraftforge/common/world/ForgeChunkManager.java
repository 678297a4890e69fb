// Stand-in for Forge's ForgeChunkManager: just what this mod calls.
package net.minecraftforge.common.world;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/** Forced chunk tickets by owner; the stand-in's levels keep every chunk loaded, so tickets are only recorded. */
public class ForgeChunkManager {
    private static final Map<ServerLevel, Map<ChunkPos, Set<UUID>>> FORCED = new ConcurrentHashMap<>();

    /**
     * Ignores modId and ticking, so an entity has one entry per chunk; Forge keeps separate
     * tickets for each mod and for ticking and non-ticking forcing.
     */
    public static boolean forceChunk(ServerLevel level, String modId, Entity owner, int chunkX, int chunkZ, boolean add,
                                     boolean ticking) {
        Map<ChunkPos, Set<UUID>> chunks = FORCED.computeIfAbsent(level, l -> new ConcurrentHashMap<>());
        ChunkPos pos = new ChunkPos(chunkX, chunkZ);
        if (add) {
            return chunks.computeIfAbsent(pos, p -> ConcurrentHashMap.newKeySet()).add(owner.m_20148_());
        }
        Set<UUID> owners = chunks.get(pos);
        boolean removed = owners != null && owners.remove(owner.m_20148_());
        if (owners != null && owners.isEmpty()) {
            chunks.remove(pos);
        }
        return removed;
    }

    public static boolean isForced(ServerLevel level, ChunkPos pos) {
        return FORCED.getOrDefault(level, Map.of()).containsKey(pos);
    }
}
