// Stand-in for Minecraft's LevelRenderer: just what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

public class LevelRenderer {
    /** The packed light at a position: the level's block and sky light there. */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        // Unlike the game, ignores block emission.
        return LightTexture.m_109885_(level.m_45517_(LightLayer.BLOCK, pos), level.m_45517_(LightLayer.SKY, pos));
    }
}
