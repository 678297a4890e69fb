// Stand-in for Forge's RenderTypeHelper: just what this mod calls.
package net.minecraftforge.client;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    /** The entity render type for a chunk render type; the stand-in draws nothing, so the type is kept as it is. */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        return chunkRenderType;
    }
}
