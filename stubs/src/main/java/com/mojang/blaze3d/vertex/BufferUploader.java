// Stand-in for Mojang's BufferUploader: just what this mod calls.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    /** Draws nothing. */
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) {
    }
}
