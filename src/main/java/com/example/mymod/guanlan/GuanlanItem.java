package com.example.mymod.guanlan;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.guanlan.client.GuanlanArmPoses;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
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
 * Guanlan, the tide blade: an unbreakable epic sword whose attack and use keys go to GuanlanCombat.
 * The stack carries {@code guanlan_full} while its holder's waves are full, for the full_tide model.
 */
public final class GuanlanItem extends SwordItem {
    public static final String FULL_TIDE_KEY = "guanlan_full";

    public GuanlanItem() {
        // 3 plus netherite's 4 and the base 1 gives 8 damage; -2.4 leaves 1.6 attacks per second.
        super(Tiers.NETHERITE, 3, -2.4F, new Item.Properties()
                .m_41487_(1).m_41486_().m_41497_(Rarity.EPIC));
    }

    @Override public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                // Players holding it in the main hand take the blade's arm pose once it exists.
                return hand == InteractionHand.MAIN_HAND && entity instanceof Player ? GuanlanArmPoses.pose() : null;
            }
        });
    }

    /* Indestructible: no durability, damage is always reset to zero. */
    @Override public boolean m_41465_() { return false; }
    /**
     * Every write through setDamage stores 0, whatever value is passed in.
     */
    @Override public void setDamage(ItemStack stack, int damage) { super.setDamage(stack, 0); }

    /* Only a slot change or another item replays the equip animation, not the full-tide flag. */
    @Override public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Items are compared, not stacks, so the guanlan_full tag toggling as waves fill and drain
        // never restarts the equip animation.
        return slotChanged || oldStack.m_41720_() != newStack.m_41720_();
    }

    /** Server side: the flag follows the holder's waves, written only when it changes. */
    @Override public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // Client ticks and non-player holders leave the flag alone; only the server writes it.
        if (level.f_46443_ || !(entity instanceof Player player)) return;
        // Anything at or above MAX_WAVES counts as full.
        boolean full = GuanlanCombat.waves(player) >= GuanlanRules.MAX_WAVES;
        // A stack without a tag reads as not full, so it gets no tag until the first fill. Writing
        // only on change avoids rewriting the tag every tick.
        if (full != (stack.m_41782_() && stack.m_41783_().m_128471_(FULL_TIDE_KEY))) {
            stack.m_41784_().m_128379_(FULL_TIDE_KEY, full);
        }
    }

    @Override public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tip, TooltipFlag flag) {
        // level may be null here; the tooltip reads neither it nor the stack.
        LegendaryTooltip.summaryOrDetail(tip, "tooltip.fantasyweapons.guanlan");
    }
}
