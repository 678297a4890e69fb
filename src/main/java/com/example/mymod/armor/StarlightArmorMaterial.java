package com.example.mymod.armor;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Armour material of the four Starlight pieces. The name keys the starlight_layer textures, so it
 * must stay "fantasyweapons:starlight".
 */
public enum StarlightArmorMaterial implements ArmorMaterial {
    STARLIGHT;

    /**
     * Indexed by ArmorItem.Type order: helmet, chestplate, leggings, boots.
     */
    private static final int[] DURABILITY = {363, 528, 495, 429};
    /**
     * The full set sums to 3 + 8 + 6 + 3 = 20 defence.
     */
    private static final int[] DEFENSE = {3, 8, 6, 3};

    @Override
    public int m_266425_(ArmorItem.Type type) {
        // The values are taken as they stand, so reordering the array or the Type values changes
        // which piece gets which value.
        return DURABILITY[type.ordinal()];
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return DEFENSE[type.ordinal()];
    }

    @Override
    public int m_6646_() {
        return 15;
    }

    @Override
    public SoundEvent m_7344_() {
        return SoundEvents.f_11676_;
    }

    @Override
    public Ingredient m_6230_() {
        // Starlight pieces take no anvil repair material.
        return Ingredient.f_43901_;
    }

    @Override
    public String m_6082_() {
        return "fantasyweapons:starlight";
    }

    @Override
    public float m_6651_() {
        return 2.0F;
    }

    @Override
    public float m_6649_() {
        return 0.0F;
    }
}
