// Stand-in for Minecraft's OutlineBufferSource: just what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

/**
 * Setting the outline colour is ignored in this stub, unlike Minecraft, which keeps it for the
 * outline vertices. Buffers are passed straight through.
 */
public class OutlineBufferSource implements MultiBufferSource {
    private final MultiBufferSource.BufferSource bufferSource;

    public OutlineBufferSource(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public void m_109929_(int red, int green, int blue, int alpha) {
    }

    @Override
    public VertexConsumer m_6299_(RenderType type) {
        return bufferSource.m_6299_(type);
    }
}
