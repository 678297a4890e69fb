// Stand-in for Minecraft's WorldDataConfiguration: just what this mod calls.
package net.minecraft.world.level;

/**
 * Minecraft's record holds pack config and feature flags, not pack names.
 */
public record WorldDataConfiguration(java.util.List<String> enabledPacks) {
    public static final WorldDataConfiguration f_244649_ = new WorldDataConfiguration(java.util.List.of("vanilla"));
}
