package com.example.mymod.adventurer.shield;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShieldItem;

/**
 * Adventurer shield from the loot token pool: a plain shield with twice the wooden shield's
 * durability. Raised, it is drawn with the iron plate barrier (AbstractShieldBarrierRenderer).
 */
public class IronPlateShield extends ShieldItem {
    public IronPlateShield() {
        // 672 uses, double the vanilla shield's 336.
        super(new Item.Properties().m_41503_(672).m_41497_(Rarity.RARE));
    }
}
