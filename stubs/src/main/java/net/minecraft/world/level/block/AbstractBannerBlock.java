// Stand-in for Minecraft's AbstractBannerBlock: just what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractBannerBlock extends Block implements EntityBlock {
    private final DyeColor color;

    protected AbstractBannerBlock(DyeColor color, Properties properties) {
        super(properties);
        this.color = color;
    }

    public DyeColor m_48674_() { return color; }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) { return new BannerBlockEntity(pos, state, color); }
}
