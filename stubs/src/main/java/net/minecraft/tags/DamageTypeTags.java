// Stand-in for Minecraft's DamageTypeTags: just what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Six damage type tag keys with the game's tag ids, under a registry key built here.
 */
public class DamageTypeTags {
    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("damage_type"));

    public static final TagKey<DamageType> f_268524_ = create("is_projectile"); // IS_PROJECTILE
    public static final TagKey<DamageType> f_268745_ = create("is_fire"); // IS_FIRE
    public static final TagKey<DamageType> f_268738_ = create("bypasses_invulnerability"); // BYPASSES_INVULNERABILITY
    public static final TagKey<DamageType> f_268549_ = create("is_fall"); // IS_FALL
    public static final TagKey<DamageType> f_268415_ = create("is_explosion"); // IS_EXPLOSION
    public static final TagKey<DamageType> f_268413_ = create("bypasses_enchantments"); // BYPASSES_ENCHANTMENTS

    private static TagKey<DamageType> create(String path) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation(path));
    }
}
