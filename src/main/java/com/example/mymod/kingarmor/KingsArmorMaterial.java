package com.example.mymod.kingarmor;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.crafting.Ingredient;

/** Armour material of the four King's pieces; each piece names its own texture. */
public enum KingsArmorMaterial implements ArmorMaterial {
    KINGS;

    /**
     * Indexed by ArmorItem.Type order: helmet, chestplate, leggings, boots.
     */
    private static final int[] DURABILITY = {407, 592, 555, 481};
    /**
     * A full set gives 3 + 8 + 6 + 3 = 20 armour.
     */
    private static final int[] DEFENSE = {3, 8, 6, 3};

    @Override
    public int m_266425_(ArmorItem.Type type) {
        // Relies on ArmorItem.Type keeping exactly these four constants in this order; any other
        // ordinal would index outside the arrays.
        return DURABILITY[type.ordinal()];
    }

    @Override
    public int m_7366_(ArmorItem.Type type) {
        return DEFENSE[type.ordinal()];
    }

    @Override
    public int m_6646_() {
        return 25;
    }

    @Override
    public SoundEvent m_7344_() {
        return SoundEvents.f_11677_;
    }

    @Override
    public Ingredient m_6230_() {
        // The regalia takes no anvil repair material.
        return Ingredient.f_43901_;
    }

    @Override
    public String m_6082_() {
        return "fantasyweapons:kings";
    }

    @Override
    public float m_6651_() {
        return 3.0F;
    }

    @Override
    public float m_6649_() {
        return 0.1F;
    }
}
