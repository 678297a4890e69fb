package com.example.mymod.adventurer.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Adventurer chestplate from the loot token pool. GiantButcherChestplateEffectHandler raises its
 * wearer's damage against giants and bosses.
 */
public class GiantButcherChestplate extends ArmorItem {
    /**
     * Plain iron chestplate stats with rare rarity; nothing in this class touches combat, so the
     * bonus lives wholly outside it.
     */
    public GiantButcherChestplate() {
        super(ArmorMaterials.IRON, Type.CHESTPLATE, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }
}
