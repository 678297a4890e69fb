// Stand-in for Minecraft's LevelChunkSection: just what this mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
    int nonEmptyBlockCount;

    public boolean m_188008_() { return nonEmptyBlockCount == 0; }
}
