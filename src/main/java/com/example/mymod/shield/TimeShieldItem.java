/*
 * Defines the time shield as a single-stack shield that never keeps damage. setDamage always
 * stores 0, and each server-side inventory tick zeroes damage and tags the stack "Unique". The
 * tooltip shows detail or effect text depending on Shift, one entry per line, with a hint while
 * Shift is up.
 */
package com.example.mymod.shield;

import com.example.mymod.client.ClientTooltipContext;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class TimeShieldItem extends ShieldItem {
    public TimeShieldItem() {
        super(new Item.Properties().m_41487_(1).m_41486_());
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Ignores the requested value, so every call through this path leaves the stack at 0.
        super.setDamage(stack, 0);
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        return false;
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Server side only; it rewrites the tag every tick and clears damage that arrived by any
        // route.
        if (!level.f_46443_) {
            stack.m_41784_().m_128359_("Unique", "time_shield");
            if (stack.m_41773_() != 0) {
                stack.m_41721_(0);
            }
        }
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip,
                        TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        String key = ClientTooltipContext.hasShiftDown() ? "detail" : "effect";
        String text = Component.m_237115_("tooltip.fantasyweapons.time_shield." + key).getString();
        // Translated text may hold line breaks; each part becomes its own tooltip line.
        for (String line : text.split("\\n")) {
            tooltip.add(Component.m_237113_(line));
        }
        if (!ClientTooltipContext.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.time_shield.hint"));
        }
    }
}
