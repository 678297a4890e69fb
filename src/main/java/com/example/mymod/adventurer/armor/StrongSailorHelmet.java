/*
 * Declares a helmet on the vanilla iron armour material with rare rarity; nothing of ArmorItem is
 * overridden, so it acts as plain iron armour.
 */
package com.example.mymod.adventurer.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Adventurer helmet from the loot token pool.
 */
public class StrongSailorHelmet extends ArmorItem {
    public StrongSailorHelmet() {
        super(ArmorMaterials.IRON, Type.HELMET, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }
}
