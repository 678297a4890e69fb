/*
 * Leggings on StarlightArmorMaterial, so they take its leggings entries, 495 durability and 6
 * defence, with epic rarity.
 */
package com.example.mymod.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Starlight set leggings; StarlightArmorHandler counts the worn pieces.
 */
public class StarlightLeggings extends ArmorItem {
    public StarlightLeggings() {
        super(StarlightArmorMaterial.STARLIGHT, Type.LEGGINGS,
                new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }
}
