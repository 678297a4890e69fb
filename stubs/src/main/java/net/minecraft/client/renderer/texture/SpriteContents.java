// Stand-in for Minecraft's SpriteContents: just what this mod calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** A sprite's pixels: no texture is loaded here, so the image is a blank one of the sprite's size. */
public class SpriteContents {
    private final NativeImage originalImage;

    public SpriteContents(NativeImage image) {
        this.originalImage = image;
    }

    public int m_246492_() {
        return originalImage.m_84982_();
    }

    public int m_245330_() {
        return originalImage.m_85084_();
    }

    public NativeImage getOriginalImage() {
        return originalImage;
    }
}
