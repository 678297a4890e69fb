// Stand-in for Minecraft's RenderBuffers: just what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import java.util.Map;

/**
 * The buffer source here has no fixed per-type buffers, only one shared builder, unlike
 * Minecraft's, which reserves builders for several render types.
 */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.m_109900_(Map.of(), new BufferBuilder(256));
    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource(bufferSource);

    public MultiBufferSource.BufferSource m_110104_() {
        return bufferSource;
    }

    public OutlineBufferSource m_110109_() {
        return outlineBufferSource;
    }
}
