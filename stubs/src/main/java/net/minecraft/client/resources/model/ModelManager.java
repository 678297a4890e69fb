// Stand-in for Minecraft's ModelManager: just what this mod calls.
package net.minecraft.client.resources.model;

/** Holds the baked models; no model file is loaded here. */
public class ModelManager {
}
