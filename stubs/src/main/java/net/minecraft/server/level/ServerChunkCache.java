// Stand-in for Minecraft's ServerChunkCache: just what this mod calls (every chunk of the stand-in is loaded).
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

public class ServerChunkCache extends ChunkSource {
    private final Set<Long> forced = new HashSet<>();
    private final Set<Object> tickets = new HashSet<>();

    ServerChunkCache(ServerLevel level) {
        super(level);
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        // Records only; the game loads chunks around it.
        tickets.add(java.util.List.of(type, pos, distance, value));
    }

    boolean setForced(int chunkX, int chunkZ, boolean add) {
        long key = ChunkPos.m_45589_(chunkX, chunkZ);
        return add ? forced.add(key) : forced.remove(key);
    }
}
