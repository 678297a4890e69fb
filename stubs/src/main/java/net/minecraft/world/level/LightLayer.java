// Stand-in for Minecraft's LightLayer: just what this mod calls.
package net.minecraft.world.level;

/**
 * Minecraft's constants also carry a surrounding light level; these carry none.
 */
public enum LightLayer {
    SKY, BLOCK
}
