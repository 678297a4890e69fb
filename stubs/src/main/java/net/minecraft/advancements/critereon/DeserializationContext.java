// Stand-in for Minecraft's DeserializationContext: just what this mod calls.
package net.minecraft.advancements.critereon;

import net.minecraft.resources.ResourceLocation;

public class DeserializationContext {
    public DeserializationContext(ResourceLocation id) {}
}
