// Stand-in for Mojang's BufferBuilder: just what this mod calls.
package com.mojang.blaze3d.vertex;

/** Accepts vertices and counts them; nothing is uploaded. */
public class BufferBuilder implements VertexConsumer {
    private boolean building;
    private int vertices;
    private VertexFormat.Mode mode;

    /**
     * Capacity is ignored; nothing is reserved.
     */
    public BufferBuilder(int capacity) {
    }

    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        if (building) {
            throw new IllegalStateException("Already building!");
        }
        this.building = true;
        this.mode = mode;
        this.vertices = 0;
    }

    public RenderedBuffer m_231175_() {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        building = false;
        return new RenderedBuffer(mode, vertices);
    }

    /**
     * Like every attribute setter here, drops its values; only m_5752_ calls are kept, as a count.
     */
    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    /**
     * The default color is ignored rather than kept.
     */
    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }

    public static final class RenderedBuffer {
        final VertexFormat.Mode mode;
        final int vertexCount;

        RenderedBuffer(VertexFormat.Mode mode, int vertexCount) {
            this.mode = mode;
            this.vertexCount = vertexCount;
        }
    }
}
