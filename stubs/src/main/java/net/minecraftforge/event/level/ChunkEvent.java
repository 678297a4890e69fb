// Stand-in for Forge's ChunkEvent: just what this mod calls.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ChunkEvent extends LevelEvent {
    private final LevelChunk chunk;

    public ChunkEvent(LevelChunk chunk, Level level) {
        super(level);
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    public static class Load extends ChunkEvent {
        /**
         * newChunk is dropped here, unlike Forge, which keeps it for isNewChunk.
         */
        public Load(LevelChunk chunk, Level level, boolean newChunk) {
            super(chunk, level);
        }
    }

    public static class Unload extends ChunkEvent {
        public Unload(LevelChunk chunk, Level level) {
            super(chunk, level);
        }
    }
}
