/*
 * Boots on StarlightArmorMaterial, so they take its boots entries, 429 durability and 3 defence,
 * with epic rarity.
 */
package com.example.mymod.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Starlight set boots; StarlightArmorHandler counts the worn pieces.
 */
public class StarlightBoots extends ArmorItem {
    public StarlightBoots() {
        super(StarlightArmorMaterial.STARLIGHT, Type.BOOTS,
                new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }
}
