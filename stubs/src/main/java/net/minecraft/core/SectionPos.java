// Stand-in for Minecraft's SectionPos: just what this mod calls.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static int m_123171_(int blockCoord) { return blockCoord >> 4; }
    public static int m_123223_(int sectionCoord) { return sectionCoord << 4; }

    @Override public SectionPos m_7918_(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new SectionPos(m_123341_() + dx, m_123342_() + dy, m_123343_() + dz);
    }
}
