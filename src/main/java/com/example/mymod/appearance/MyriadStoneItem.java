/*
 * Item whose displayed name is its own description id, translated and tinted light purple; its
 * m_5812_ returns true for every stack, and its tooltip adds one dark-gray translated line.
 */
package com.example.mymod.appearance;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public final class MyriadStoneItem extends Item {
    public MyriadStoneItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        // Uses the key from m_5671_ for this stack directly as the translation key.
        return Component.m_237115_(m_5671_(stack)).m_130940_(ChatFormatting.LIGHT_PURPLE);
    }

    public boolean m_5812_(ItemStack stack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
            TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.myriad_stone")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
