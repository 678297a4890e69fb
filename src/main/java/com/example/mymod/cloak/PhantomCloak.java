/*
 * The item adds nothing beyond its tooltip, which appends the phantom_cloak lang key's summary or
 * detail text under whatever the base item writes.
 */
package com.example.mymod.cloak;

import com.example.mymod.client.LegendaryTooltip;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Carried in the main inventory or the offhand; PhantomCloakHandler holds all of its behaviour.
 */
public class PhantomCloak extends Item {
    public PhantomCloak(Properties properties) {
        super(properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The base lines go first, so the cloak's own text always follows them.
        super.m_7373_(stack, level, tooltip, flag);
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.phantom_cloak");
    }
}
