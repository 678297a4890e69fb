// Stand-in for Mojang's RenderTarget: just what this mod calls.
package com.mojang.blaze3d.pipeline;

/** A frame buffer of the window's size; nothing is drawn into it. */
public class RenderTarget {
    public final int width;
    public final int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
