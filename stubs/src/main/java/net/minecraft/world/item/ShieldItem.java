// Stand-in for Minecraft's ShieldItem: just what this mod calls.
package net.minecraft.world.item;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ShieldItem extends Item {
    public ShieldItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public String m_5671_(ItemStack stack) {
        return stack.m_41737_("BlockEntityTag") != null
                ? m_5524_() + "." + DyeColor.m_41053_(stack.m_41737_("BlockEntityTag").m_128451_("Base")).m_41065_()
                : super.m_5671_(stack);
    }

    /**
     * Adds no tooltip lines here; Minecraft lists the banner patterns of a decorated shield.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) { }

    @Override
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.BLOCK; }

    @Override
    public int m_8105_(ItemStack stack) { return 72000; }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    public EquipmentSlot m_40402_() { return EquipmentSlot.OFFHAND; }
}
