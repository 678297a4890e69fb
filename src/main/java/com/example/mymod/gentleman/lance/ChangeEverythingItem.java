/*
 * Declares the lance as a netherite-tier sword whose client rendering comes from LanceItemRenderer
 * and whose tooltip reads a choice count from LanceClient. Every damage write is forced to zero,
 * re-equip animations play only on a slot or item change, and the name and tooltip lines are
 * colored.
 */
package com.example.mymod.gentleman.lance;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.gentleman.lance.client.LanceClient;
import com.example.mymod.gentleman.lance.client.LanceItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

/**
 * The Gentleman lance: an unbreakable, non-stacking epic sword with a custom renderer
 * and a tooltip showing how many choices have been made.
 */
public final class ChangeEverythingItem extends SwordItem {
    /** Concept entry id associated with this lance. */
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:we_can_change_everything";

    public ChangeEverythingItem() {
        // Adds 0 attack damage on top of the netherite tier and applies a -2.4 attack speed
        // modifier.
        super(Tiers.NETHERITE, 0, -2.4F, new Item.Properties()
                .m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
    }

    @Override public void initializeClient(java.util.function.Consumer<IClientItemExtensions> consumer) {
        // Handing EXTENSIONS to Forge is what makes the item draw with the custom renderer.
        consumer.accept(LanceItemRenderer.EXTENSIONS);
    }

    /* Indestructible: no durability, damage is always reset to zero. */
    @Override public boolean m_41465_() { return false; }
    /**
     * Any requested damage, for example 57, is replaced by 0 before reaching the stack, so
     * durability never drops.
     */
    @Override public void setDamage(ItemStack stack, int damage) { super.setDamage(stack, 0); }

    @Override public Component m_7626_(ItemStack stack) {
        return Component.m_237115_(this.m_5524_()).m_130940_(ChatFormatting.GOLD);
    }

    /* Re-equip animation only on a slot change or a different item, not on NBT changes. */
    @Override public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    @Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // Returns the held stack unchanged, passing the same level flag that the tooltip checks.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // Lines are added only with a non-null level and that flag set, since the count comes from
        // LanceClient.
        if (level == null || !level.f_46443_) return;
        // The boolean result decides whether the banner line is appended at the end.
        boolean detail = LegendaryTooltip.summaryOrDetail(tip, "tooltip.fantasyweapons.we_can_change_everything");
        int committed = LanceClient.chosen();
        // Shows the count against a fixed 1: a count of 0 is dark gray, while 1 or more is light
        // purple.
        tip.add(Component.m_237110_("tooltip.fantasyweapons.we_can_change_everything.chosen",
                committed, 1).m_130940_(committed > 0 ? ChatFormatting.LIGHT_PURPLE
                : ChatFormatting.DARK_GRAY));
        if (detail) {
            tip.add(Component.m_237115_("tooltip.fantasyweapons.we_can_change_everything.banner")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
    }

}
