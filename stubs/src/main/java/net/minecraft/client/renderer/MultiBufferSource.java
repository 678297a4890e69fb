// Stand-in for Minecraft's MultiBufferSource: just what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    static BufferSource m_109900_(Map<RenderType, BufferBuilder> fixedBuffers, BufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    /** Hands out a builder per render type (the fixed one for its type, else the shared one); ending a batch draws nothing. */
    class BufferSource implements MultiBufferSource {
        protected final BufferBuilder f_109904_;
        protected final Map<RenderType, BufferBuilder> f_109905_;

        protected BufferSource(BufferBuilder sharedBuffer, Map<RenderType, BufferBuilder> fixedBuffers) {
            this.f_109904_ = sharedBuffer;
            this.f_109905_ = fixedBuffers;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return f_109905_.getOrDefault(type, f_109904_);
        }

        public void m_109911_() {
        }

        public void m_109912_(RenderType type) {
        }
    }
}
