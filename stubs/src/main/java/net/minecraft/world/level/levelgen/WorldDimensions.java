// Stand-in for Minecraft's WorldDimensions: just what this mod calls.
package net.minecraft.world.level.levelgen;

/**
 * Holds just a preset name, unlike Minecraft's, which holds the level stems.
 */
public record WorldDimensions(String preset) {
}
