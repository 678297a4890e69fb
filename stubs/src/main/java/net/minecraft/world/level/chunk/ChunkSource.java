// Stand-in for Minecraft's ChunkSource: just what this mod calls (every chunk of the stand-in's sparse levels is loaded).
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;
import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    @Nullable
    public LevelChunk m_7131_(int chunkX, int chunkZ) { return level.m_6325_(chunkX, chunkZ); }

    public boolean m_5563_(int chunkX, int chunkZ) { return true; }
}
