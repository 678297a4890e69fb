/*
 * Sword item whose stored damage stays at zero and whose display shows the intent and capacity
 * kept by TianshuItemData. Each inventory update where level.f_46443_ is false initializes that
 * data for the holding player; the scaled value, the colour and the tooltip read it back. Use only
 * acts in the main hand.
 */
package com.example.mymod.tianshu;

import com.example.mymod.client.ClientTooltipContext;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public final class TianshuEdictSwordItem extends SwordItem {
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:tianshu_edict_sword";

    public TianshuEdictSwordItem(Tier tier, int attackDamageModifier, float attackSpeedModifier, Item.Properties properties) {
        super(tier, attackDamageModifier, attackSpeedModifier, properties);
    }

    @Override
    public boolean m_41465_() {
        return false;
    }

    @Override
    public void setDamage(ItemStack stack, int damage) {
        // Every write stores 0, whatever damage is requested, so wear never builds up.
        super.setDamage(stack, 0);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Comparing items rather than whole stacks means that changes to this stack's data alone
        // do not replay the animation.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // This runs on every call, so ensureInitialized has to accept stacks that are already set
        // up.
        if (!level.f_46443_ && entity instanceof Player player) {
            TianshuItemData.ensureInitialized(stack, player);
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The off hand returns the m_19098_ result unchanged; only the main hand reaches m_19092_.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResultHolder.m_19098_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }

    @Override
    public int m_142159_(ItemStack stack) {
        return 0xF4C84A;
    }

    @Override
    public int m_142158_(ItemStack stack) {
        // Scales intent against capacity on a 13-step scale in float. For example, intent 30 of 60
        // gives 6.5, which rounds to 7. A capacity of 0 divides by 1 instead.
        return Math.round(13.0F * TianshuItemData.intent(stack) / Math.max(1, TianshuItemData.capacity(stack)));
    }

    @Override
    public boolean m_142522_(ItemStack stack) {
        // True only while intent is below capacity, so a full stack reports false.
        return TianshuItemData.intent(stack) < TianshuItemData.capacity(stack);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(m_5671_(stack)).m_130940_(ChatFormatting.GOLD);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237110_("tooltip.fantasyweapons.tianshu.intent",
                TianshuItemData.intent(stack), TianshuItemData.capacity(stack)).m_130940_(ChatFormatting.GOLD));
        // Holding shift adds the detail and formation lines; otherwise a single hint line follows
        // the intent line.
        if (ClientTooltipContext.hasShiftDown()) {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.tianshu.details").m_130940_(ChatFormatting.YELLOW));
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.tianshu.formation").m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237115_("tooltip.fantasyweapons.shift_for_info")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }
}
