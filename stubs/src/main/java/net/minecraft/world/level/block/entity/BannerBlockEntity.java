// Stand-in for Minecraft's BannerBlockEntity: just what this mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.state.BlockState;

public class BannerBlockEntity extends BlockEntity {
    private DyeColor baseColor;
    @Nullable
    private ListTag itemPatterns;

    public BannerBlockEntity(BlockPos pos, BlockState state) {
        this(pos, state, ((AbstractBannerBlock) state.m_60734_()).m_48674_());
    }

    public BannerBlockEntity(BlockPos pos, BlockState state, DyeColor color) {
        super(BlockEntityType.f_58935_, pos, state);
        this.baseColor = color;
    }

    public void m_58489_(ItemStack stack, DyeColor color) {
        this.baseColor = color;
        // The stack's custom name is neither read here nor saved later, unlike Minecraft's banner
        // entity, which keeps it as CustomName.
        CompoundTag data = stack.m_41737_("BlockEntityTag");
        this.itemPatterns = data != null && data.m_128425_("Patterns", 9) ? data.m_128437_("Patterns", 10).m_6426_() : null;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (itemPatterns != null) {
            tag.m_128365_("Patterns", itemPatterns);
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.itemPatterns = tag.m_128425_("Patterns", 9) ? tag.m_128437_("Patterns", 10) : null;
    }
}
