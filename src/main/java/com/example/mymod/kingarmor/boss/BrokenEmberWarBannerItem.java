package com.example.mymod.kingarmor.boss;

import net.minecraft.world.item.Item;

/** The war banner after the throne has fallen; a keepsake with no use. */
public final class BrokenEmberWarBannerItem extends Item {
    /**
     * A plain item with no use action of its own.
     */
    public BrokenEmberWarBannerItem(Properties properties) {
        super(properties);
    }
}
