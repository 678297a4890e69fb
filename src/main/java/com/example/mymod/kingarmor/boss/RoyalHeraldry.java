package com.example.mymod.kingarmor.boss;

import net.minecraft.world.item.ItemStack;

public final class RoyalHeraldry {
    /** Banner stack for the given legion kind. */
    public static ItemStack legionBanner(OldKingdomLegionKind kind) {
        // Delegates to the unit factory so banner creation stays in one place.
        return NewKingUnitFactory.createBanner(kind);
    }
    private RoyalHeraldry() {}
}
