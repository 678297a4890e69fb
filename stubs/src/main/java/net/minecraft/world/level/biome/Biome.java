// Stand-in for Minecraft's Biome: just what this mod calls.
package net.minecraft.world.level.biome;

/**
 * Empty; Minecraft's Biome holds climate and generation settings.
 */
public final class Biome {
}
