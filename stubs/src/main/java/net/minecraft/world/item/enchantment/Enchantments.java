// Stand-in for Minecraft's Enchantments: just what this mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;

public class Enchantments {
    static final Enchantment PROTECTION = register("protection", 4, false, true);
    static final Enchantment FIRE_PROTECTION = register("fire_protection", 4, false, true);
    static final Enchantment FEATHER_FALLING = register("feather_falling", 4, false, true);
    static final Enchantment BLAST_PROTECTION = register("blast_protection", 4, false, true);
    static final Enchantment PROJECTILE_PROTECTION = register("projectile_protection", 4, false, true);
    static final Enchantment RESPIRATION = register("respiration", 3, false, true);
    static final Enchantment AQUA_AFFINITY = register("aqua_affinity", 1, false, true);
    static final Enchantment THORNS = register("thorns", 3, false, true);
    static final Enchantment DEPTH_STRIDER = register("depth_strider", 3, false, true);
    static final Enchantment FROST_WALKER = register("frost_walker", 2, false, true);
    static final Enchantment BINDING_CURSE = register("binding_curse", 1, true, true);
    static final Enchantment SOUL_SPEED = register("soul_speed", 3, false, false);
    static final Enchantment SWIFT_SNEAK = register("swift_sneak", 3, false, false);
    public static final Enchantment f_44977_ = register("sharpness", 5, false, true);
    static final Enchantment SMITE = register("smite", 5, false, true);
    static final Enchantment BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5, false, true);
    static final Enchantment KNOCKBACK = register("knockback", 2, false, true);
    static final Enchantment FIRE_ASPECT = register("fire_aspect", 2, false, true);
    static final Enchantment MOB_LOOTING = register("looting", 3, false, true);
    static final Enchantment SWEEPING_EDGE = register("sweeping", 3, false, true);
    static final Enchantment BLOCK_EFFICIENCY = register("efficiency", 5, false, true);
    static final Enchantment SILK_TOUCH = register("silk_touch", 1, false, true);
    static final Enchantment UNBREAKING = register("unbreaking", 3, false, true);
    static final Enchantment BLOCK_FORTUNE = register("fortune", 3, false, true);
    public static final Enchantment f_44988_ = register("power", 5, false, true);
    public static final Enchantment f_44989_ = register("punch", 2, false, true);
    public static final Enchantment f_44990_ = register("flame", 1, false, true);
    public static final Enchantment f_44952_ = register("infinity", 1, false, true);
    static final Enchantment FISHING_LUCK = register("luck_of_the_sea", 3, false, true);
    static final Enchantment FISHING_SPEED = register("lure", 3, false, true);
    static final Enchantment LOYALTY = register("loyalty", 3, false, true);
    static final Enchantment IMPALING = register("impaling", 5, false, true);
    static final Enchantment RIPTIDE = register("riptide", 3, false, true);
    static final Enchantment CHANNELING = register("channeling", 1, false, true);
    static final Enchantment MULTISHOT = register("multishot", 1, false, true);
    static final Enchantment QUICK_CHARGE = register("quick_charge", 3, false, true);
    static final Enchantment PIERCING = register("piercing", 4, false, true);
    static final Enchantment MENDING = register("mending", 1, false, true);
    static final Enchantment VANISHING_CURSE = register("vanishing_curse", 1, true, true);

    /**
     * Keeps only maximum level, curse and discoverable flags; Minecraft's enchantments also carry
     * rarity, item category, slots, treasure-only and compatibility rules, none of which exist
     * here.
     */
    private static Enchantment register(String name, int maxLevel, boolean curse, boolean discoverable) {
        Enchantment enchantment = new Enchantment(maxLevel, curse, discoverable);
        BuiltInRegistries.registry(Registries.f_256762_).register(ResourceKey.m_135785_(Registries.f_256762_, new ResourceLocation("minecraft", name)), enchantment);
        return enchantment;
    }
}
