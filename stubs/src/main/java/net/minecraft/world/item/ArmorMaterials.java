// Stand-in for Minecraft's ArmorMaterials: just what this mod calls.
package net.minecraft.world.item;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.crafting.Ingredient;

public enum ArmorMaterials implements ArmorMaterial {
    IRON("iron", 15, new int[] {2, 5, 6, 2}, 9, 0.0F, 0.0F),
    DIAMOND("diamond", 33, new int[] {3, 6, 8, 3}, 10, 2.0F, 0.0F),
    NETHERITE("netherite", 37, new int[] {3, 6, 8, 3}, 15, 3.0F, 0.1F);

    private static final int[] HEALTH_PER_TYPE = {13, 15, 16, 11};
    private final String name;
    private final int durabilityMultiplier;
    private final int[] protection;
    private final int enchantmentValue;
    private final float toughness;
    private final float knockbackResistance;

    ArmorMaterials(String name, int durabilityMultiplier, int[] bootsLegsChestHelmet, int enchantmentValue, float toughness, float knockbackResistance) {
        this.name = name;
        this.durabilityMultiplier = durabilityMultiplier;
        this.protection = bootsLegsChestHelmet;
        this.enchantmentValue = enchantmentValue;
        this.toughness = toughness;
        this.knockbackResistance = knockbackResistance;
    }

    private static int index(ArmorItem.Type type) {
        return switch (type) {
            case BOOTS -> 0;
            case LEGGINGS -> 1;
            case CHESTPLATE -> 2;
            case HELMET -> 3;
        };
    }

    @Override public int m_266425_(ArmorItem.Type type) { return HEALTH_PER_TYPE[index(type)] * durabilityMultiplier; }
    @Override public int m_7366_(ArmorItem.Type type) { return protection[index(type)]; }
    @Override public int m_6646_() { return enchantmentValue; }
    /**
     * Every material shares this one sound; the game gives each its own.
     */
    @Override public SoundEvent m_7344_() { return SoundEvents.f_11679_; }
    /**
     * One fixed repair ingredient for all, where the game has one per material.
     */
    @Override public Ingredient m_6230_() { return Ingredient.f_43901_; }
    @Override public String m_6082_() { return name; }
    @Override public float m_6651_() { return toughness; }
    @Override public float m_6649_() { return knockbackResistance; }
}
