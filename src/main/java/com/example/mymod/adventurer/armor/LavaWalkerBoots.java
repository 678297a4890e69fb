package com.example.mymod.adventurer.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Adventurer boots from the loot token pool. LavaWalkerBootsHandler lets the wearer cross lava.
 */
public class LavaWalkerBoots extends ArmorItem {
    /**
     * Plain iron boots with rare rarity; crossing lava is handled outside this class.
     */
    public LavaWalkerBoots() {
        super(ArmorMaterials.IRON, Type.BOOTS, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }
}
