// Stand-in for Minecraft's Overlay: just what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

/** A loading overlay over the screen; none is ever shown here. */
public abstract class Overlay implements Renderable {
}
