// Stand-in for Mojang's NativeImage: just what this mod calls.
package com.mojang.blaze3d.platform;

import java.io.IOException;
import java.nio.file.Path;

/** An image held as int pixels (ABGR, as the host keeps them). */
public final class NativeImage implements AutoCloseable {
    public enum Format { RGBA, RGB, LUMINANCE_ALPHA, LUMINANCE }

    private final Format format;
    private final int width;
    private final int height;
    private final int[] pixels;

    /**
     * calloc is ignored; pixels always start zeroed on the Java heap.
     */
    public NativeImage(Format format, int width, int height, boolean calloc) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public NativeImage(int width, int height, boolean calloc) {
        this(Format.RGBA, width, height, calloc);
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public Format m_85102_() {
        return format;
    }

    /**
     * Skips the real method's format and bounds checks; an x past the width reads the next row.
     */
    public int m_84985_(int x, int y) {
        return pixels[x + y * width];
    }

    /** Writes the pixels as a PNG file. */
    public void m_85066_(Path path) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = pixels[x + y * width];
                image.setRGB(x, y, (p & 0xFF00FF00) | (p & 0xFF) << 16 | (p >> 16) & 0xFF);
            }
        }
        if (path.getParent() != null) {
            java.nio.file.Files.createDirectories(path.getParent());
        }
        javax.imageio.ImageIO.write(image, "png", path.toFile());
    }

    @Override
    public void close() {
    }
}
