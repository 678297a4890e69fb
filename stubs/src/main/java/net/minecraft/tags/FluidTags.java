// Stand-in for Minecraft's FluidTags: just what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/**
 * Holds only the lava fluid tag key, with the game's id.
 */
public class FluidTags {
    private static final ResourceKey<Registry<Fluid>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("fluid"));

    public static final TagKey<Fluid> f_13132_ = create("lava"); // LAVA

    private static TagKey<Fluid> create(String path) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation(path));
    }
}
