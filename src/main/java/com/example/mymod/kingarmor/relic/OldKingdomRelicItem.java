/*
 * A plain item whose only behavior is one gold tooltip line taken from the translation key it was
 * built with, so several relic materials can share this class.
 */
package com.example.mymod.kingarmor.relic;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** A relic material of the old kingdom, differing only by its tooltip line. */
public class OldKingdomRelicItem extends Item {
    private final String tooltipKey;

    public OldKingdomRelicItem(Item.Properties properties, String tooltipKey) {
        super(properties);
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tooltip, TooltipFlag flag) {
        // Shown as a translatable component, so the actual text comes from the language files.
        tooltip.add(Component.m_237115_(tooltipKey).m_130940_(ChatFormatting.GOLD));
    }
}
