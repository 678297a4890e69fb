package com.example.mymod.adventurer.item;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;

/**
 * Loot token pool curio with no behaviour of its own.
 */
public class LostRuneTablet extends Item {
    /**
     * Rare rarity only; nothing here reacts to the item.
     */
    public LostRuneTablet() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }
}
