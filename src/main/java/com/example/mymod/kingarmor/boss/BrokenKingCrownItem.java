package com.example.mymod.kingarmor.boss;

import net.minecraft.world.item.Item;

/** The New King's broken crown, a trophy of the first victory. */
public final class BrokenKingCrownItem extends Item {
    /**
     * A plain item with no use action of its own.
     */
    public BrokenKingCrownItem(Properties properties) {
        super(properties);
    }
}
