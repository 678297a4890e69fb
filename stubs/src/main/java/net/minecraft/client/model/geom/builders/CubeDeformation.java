// Stand-in for Minecraft's CubeDeformation: just what this mod calls.
package net.minecraft.client.model.geom.builders;

/** How far a cube is grown on each axis, in pixels. */
public class CubeDeformation {
    final float growX;
    final float growY;
    final float growZ;

    public CubeDeformation(float growX, float growY, float growZ) {
        this.growX = growX;
        this.growY = growY;
        this.growZ = growZ;
    }

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }
}
