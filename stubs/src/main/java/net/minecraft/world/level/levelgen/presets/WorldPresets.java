// Stand-in for Minecraft's WorldPresets: just what this mod calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class WorldPresets {
    /**
     * Only two presets exist; vanilla adds large biomes, amplified, single biome and debug.
     */
    public static final ResourceKey<WorldPreset> f_226437_ = register("normal");
    public static final ResourceKey<WorldPreset> f_226438_ = register("flat");

    private static ResourceKey<WorldPreset> register(String name) {
        ResourceKey<WorldPreset> key = ResourceKey.m_135785_(Registries.f_256729_, new ResourceLocation(name));
        BuiltInRegistries.registry(Registries.f_256729_).register(key, new WorldPreset(name));
        return key;
    }
}
