// Stand-in for Minecraft's BlockEntityRenderDispatcher: just what this mod calls.
package net.minecraft.client.renderer.blockentity;

/** Renders block entities; nothing is drawn here. */
public class BlockEntityRenderDispatcher {
}
