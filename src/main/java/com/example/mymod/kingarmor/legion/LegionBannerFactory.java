package com.example.mymod.kingarmor.legion;

import com.example.mymod.MyMod;

import net.minecraft.world.item.ItemStack;

/** The banner that stands for each legion, as an icon or an item. */
public final class LegionBannerFactory {
    private LegionBannerFactory() {}

    public static ItemStack create(LegionType type) {
        return new ItemStack(switch (type) {
            case JINJUN -> MyMod.JINJUN_VICTORY_BANNER.get();
            case YUESHEN -> MyMod.YUESHEN_VICTORY_BANNER.get();
            case HUGUAN -> MyMod.HUGUAN_VICTORY_BANNER.get();
        });
    }
}
