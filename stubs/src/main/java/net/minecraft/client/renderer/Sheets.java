// Stand-in for Minecraft's Sheets: just what this mod calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

/**
 * The block atlas location matches Minecraft's.
 */
public class Sheets {
    private static final ResourceLocation BLOCK_ATLAS = new ResourceLocation("textures/atlas/blocks.png");

    public static RenderType m_110789_() {
        return RenderType.m_110452_(BLOCK_ATLAS);
    }

    public static RenderType m_110790_() {
        return RenderType.m_110458_(BLOCK_ATLAS);
    }

    public static RenderType m_110792_() {
        return RenderType.m_110473_(BLOCK_ATLAS);
    }
}
