// Stand-in for Minecraft's BlockItem: just what this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.level.BlockEvent;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState at = level.m_8055_(pos);
        BlockPos target = at.m_247087_() ? pos : pos.m_121945_(context.m_43719_());
        if (!level.m_8055_(target).m_247087_()) {
            return InteractionResult.FAIL;
        }
        BlockSnapshot snapshot = BlockSnapshot.create(level.m_46472_(), level, target);
        // Always places the default state, with no facing or other placement properties and no
        // sound, unlike the game.
        level.m_7731_(target, block.m_49966_(), 11);
        if (context.m_43723_() != null && MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(snapshot, at, context.m_43723_()))) {
            level.m_7731_(target, snapshot.getReplacedBlock(), 11);
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.m_43722_();
        if (context.m_43723_() == null || !context.m_43723_().m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public String m_5524_() { return block.m_7705_(); }

    public Block m_40614_() { return block; }

    public static void m_186338_(ItemStack stack, BlockEntityType<?> type, CompoundTag tag) {
        // An empty tag is still stored; the game removes BlockEntityTag then.
        tag.m_128473_("id");
        tag.m_128359_("id", String.valueOf(BlockEntityType.m_58954_(type)));
        stack.m_41784_().m_128365_("BlockEntityTag", tag);
    }
}
