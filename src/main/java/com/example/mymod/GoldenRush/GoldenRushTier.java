/*
 * Fixed tier numbers for Golden Rush; each method returns a constant, so no stack, player or world
 * state changes them.
 */
package com.example.mymod.GoldenRush;

import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Golden Rush's tier: netherite-grade, golden enchantability, never repaired (the item never wears
 * down).
 */
public enum GoldenRushTier implements Tier {
    /**
     * The sole constant, so every item built on this tier shares one set of values.
     */
    INSTANCE;

    @Override
    public int m_6609_() {
        return 2031;
    }

    @Override
    public float m_6624_() {
        return 9.0F;
    }

    @Override
    public float m_6631_() {
        return 4.0F;
    }

    @Override
    public int m_6604_() {
        return 4;
    }

    @Override
    public int m_6601_() {
        return 22;
    }

    @Override
    public Ingredient m_6282_() {
        return Ingredient.f_43901_;
    }
}
