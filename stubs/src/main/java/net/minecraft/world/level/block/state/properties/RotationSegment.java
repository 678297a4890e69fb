// Stand-in for Minecraft's RotationSegment: just what this mod calls.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.Mth;

public class RotationSegment {
    public static int m_246374_(float degrees) {
        return Mth.m_14107_(degrees * 16.0F / 360.0F + 0.5D) & 15;
    }
}
