package com.example.mymod.kingarmor.boss;

import net.minecraft.world.item.Item;

/** Currency of the Ember court's shop, paid for each victory. */
public final class EmberThroneSealItem extends Item {
    /**
     * Counted and spent across all inventory slots by the reward service.
     */
    public EmberThroneSealItem(Properties properties) {
        super(properties);
    }
}
