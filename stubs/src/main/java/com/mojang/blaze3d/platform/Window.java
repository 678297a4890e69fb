// Stand-in for Mojang's Window: just what this mod calls.
package com.mojang.blaze3d.platform;

/** The game window's sizes; the GUI scale is the largest that keeps at least 320 by 240 scaled pixels, at most 4. */
public final class Window {
    private int width;
    private int height;
    private double guiScale;
    private int guiScaledWidth;
    private int guiScaledHeight;

    private Runnable onResize = () -> {
    };

    public Window(int width, int height) {
        m_166447_(width, height);
    }

    /** What the game does when the window's size changes (the open screen is laid out again). */
    public void setResizeListenerStandIn(Runnable onResize) {
        this.onResize = onResize;
    }

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    public int m_85445_() {
        return guiScaledWidth;
    }

    public int m_85446_() {
        return guiScaledHeight;
    }

    public double m_85449_() {
        return guiScale;
    }

    public void m_166447_(int width, int height) {
        this.width = width;
        this.height = height;
        int scale = 1;
        while (scale < 4 && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        this.guiScale = scale;
        this.guiScaledWidth = (int) Math.ceil(width / guiScale);
        this.guiScaledHeight = (int) Math.ceil(height / guiScale);
        onResize.run();
    }
}
