// Stand-in for Minecraft's BannerItem: just what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Block;

public class BannerItem extends StandingAndWallBlockItem {
    public BannerItem(Block standing, Block wall, Item.Properties properties) {
        super(standing, wall, properties);
    }

    public DyeColor m_40545_() { return ((AbstractBannerBlock) m_40614_()).m_48674_(); }
}
