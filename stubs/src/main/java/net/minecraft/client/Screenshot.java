// Stand-in for Minecraft's Screenshot: just what this mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    /** Nothing is drawn here, so the frame read back is a blank image of the target's size. */
    public static NativeImage m_92279_(RenderTarget target) {
        return new NativeImage(target.width, target.height, false);
    }
}
