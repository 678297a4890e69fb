// Stand-in for Minecraft's BannerBlock: just what this mod calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class BannerBlock extends AbstractBannerBlock {
    public static final IntegerProperty f_49007_ = IntegerProperty.m_61631_("rotation", 0, 15);
    private static final Map<DyeColor, Block> BY_COLOR = new EnumMap<>(DyeColor.class);

    public BannerBlock(DyeColor color, Properties properties) {
        super(color, properties);
        property(f_49007_, 0);
        BY_COLOR.put(color, this);
    }

    public static Block m_49014_(DyeColor color) {
        Blocks.bootstrap();
        // A colour with no banner gives the gray banner here; Minecraft falls back to the white
        // one.
        return BY_COLOR.getOrDefault(color, Blocks.f_50421_);
    }
}
