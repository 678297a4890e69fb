/*
 * A plain sword whose only addition is its tooltip. RebirthHandler recognises this item to count
 * pacts, add the damage bonus and mark executions.
 */
package com.example.mymod.RebirthSword;

import com.example.mymod.client.LegendaryTooltip;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Sword that binds pacts with the kinds of creature it slays; RebirthHandler keeps the pacts.
 */
public class RebirthSword extends SwordItem {
    public RebirthSword(Tier tier, int attackDamage, float attackSpeed, Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        // The vanilla sword lines come first, so the legendary summary or detail text sits after
        // them.
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.rebirth_sword");
    }
}
