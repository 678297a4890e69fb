// Stand-in for Minecraft's Frustum: just what this mod calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The view volume; with no real view here every box counts as visible. */
public class Frustum {
    public boolean m_113029_(AABB box) {
        return true;
    }
}
