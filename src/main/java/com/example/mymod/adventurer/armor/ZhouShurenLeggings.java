package com.example.mymod.adventurer.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Adventurer leggings from the loot token pool. ZhouShurenLeggingsHandler pays half the wearer's
 * damage in food.
 */
public class ZhouShurenLeggings extends ArmorItem {
    /**
     * Plain iron leggings with rare rarity; the food payment happens outside this class.
     */
    public ZhouShurenLeggings() {
        super(ArmorMaterials.IRON, Type.LEGGINGS, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }
}
