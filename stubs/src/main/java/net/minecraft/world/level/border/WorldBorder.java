// Stand-in for Minecraft's WorldBorder: just what this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    public static final double MAX_SIZE = 5.999997E7F;
    private double centerX;
    private double centerZ;
    /**
     * The border is fixed here; vanilla's border can move and resize.
     */
    private double size = MAX_SIZE;

    public boolean m_61937_(BlockPos pos) {
        return pos.m_123341_() + 1 > centerX - size / 2 && pos.m_123341_() < centerX + size / 2
                && pos.m_123343_() + 1 > centerZ - size / 2 && pos.m_123343_() < centerZ + size / 2;
    }
}
