/*
 * A helmet-type crown on StarlightArmorMaterial, taking its helmet entries, 363 durability and 3
 * defence, with epic rarity.
 */
package com.example.mymod.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Starlight set crown; StarlightArmorHandler counts the worn pieces.
 */
public class StarlightCrown extends ArmorItem {
    public StarlightCrown() {
        super(StarlightArmorMaterial.STARLIGHT, Type.HELMET,
                new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }
}
