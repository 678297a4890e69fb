package com.example.mymod.kingarmor.legion;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BannerBlock;

/** The banner that stands for each legion, as an icon or a placed standard: a plain banner in the legion's colour. */
public final class LegionBannerFactory {
    private LegionBannerFactory() {}

    public static ItemStack create(LegionType type) {
        // Exhaustive over LegionType, so a new type will not compile until it is given a colour.
        return new ItemStack(BannerBlock.m_49014_(switch (type) {
            case JINJUN -> DyeColor.ORANGE;
            case YUESHEN -> DyeColor.LIGHT_BLUE;
            case HUGUAN -> DyeColor.PURPLE;
        }));
    }
}
