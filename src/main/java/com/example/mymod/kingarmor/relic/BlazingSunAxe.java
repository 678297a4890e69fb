package com.example.mymod.kingarmor.relic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The jinjun's great axe. Holding attack charges it (see BlazingSunLeapHandler): released under
 * {@link BlazingSunLeapHandler#LEAP_CHARGE_TICKS} ticks it strikes, under
 * {@link BlazingSunLeapHandler#CAVALRY_CHARGE_TICKS} it leaps, past that it calls the Iron Cavalry.
 * The client sends the hold as BlazingSunLeapPacket.
 */
public class BlazingSunAxe extends AxeItem {

    /**
     * Tier diamond, with 5.0 added attack damage and a -3.0 attack speed modifier.
     */
    public BlazingSunAxe(Item.Properties properties) {
        // Diamond-tier axe stats.
        super(Tiers.DIAMOND, 5.0F, -3.0F, properties);
    }

    /**
     * Adds one gold line and ignores the stack, level and flag.
     */
    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.blazing_sun")
                .m_130940_(ChatFormatting.GOLD));
    }
}
