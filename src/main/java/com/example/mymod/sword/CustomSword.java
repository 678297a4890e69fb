/*
 * Defines a sword that keeps a small rift-energy count in its stack tag and spends it through a
 * main-hand use. Energy is read and written through getRiftEnergy and setRiftEnergy, which pass it
 * through Mth.m_14045_ with 0 and ATTUNED_MAX_RIFT_ENERGY. The per-player limit comes from
 * getMaxRiftEnergy. Bar and tooltip code sees only the stack, so the inventory tick copies that
 * limit into RIFT_CAPACITY_KEY, and getStoredCapacity reads it back. A use with energy above 0 is
 * handed to CelestialRiftComboHandler.requestDimensionalSlash when level.f_46443_ is false.
 */
package com.example.mymod.sword;

import com.example.mymod.client.LegendaryTooltip;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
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

public class CustomSword extends SwordItem {
    /**
     * The appearance classes share this id. They use it to look up the registered appearance
     * definition and the unlock data on the stack.
     */
    public static final String CONCEPT_ENTRY_ID = "fantasyweapons:custom_sword";
    public static final String RIFT_ENERGY_KEY = "RiftEnergy";
    private static final String RIFT_CAPACITY_KEY = "RiftEnergyCapacity";
    public static final int BASE_MAX_RIFT_ENERGY = 3;
    public static final int ATTUNED_MAX_RIFT_ENERGY = 5;

    public CustomSword(Tier tier, int attackDamage, float attackSpeed, Item.Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    @Override
    public void m_6883_(ItemStack itemStack, Level world, Entity entity, int slot, boolean selected) {
        super.m_6883_(itemStack, world, entity, slot, selected);
        // Writes the Unique string only when it is missing, so repeated ticks leave an existing
        // value alone.
        if (!itemStack.m_41782_() || !itemStack.m_41783_().m_128441_("Unique")) {
            itemStack.m_41784_().m_128359_("Unique", "c_sword");
        }
        // The capacity sync runs only when world.f_46443_ is false and the holder is a Player,
        // because getMaxRiftEnergy needs the player.
        if (!world.f_46443_ && entity instanceof Player player) {
            int maximum = getMaxRiftEnergy(player);
            boolean changed = false;
            // This keeps the stored capacity in step with the player. For example, a stored 3
            // becomes 5 once the concept stage is active, and a 5 drops back to 3 if it is lost.
            // In that case the next check cuts stored energy of 4 or 5 down to 3.
            if (getStoredCapacity(itemStack) != maximum) {
                itemStack.m_41784_().m_128405_(RIFT_CAPACITY_KEY, maximum);
                changed = true;
            }
            if (getRiftEnergy(itemStack) > maximum) {
                setRiftEnergy(itemStack, maximum);
                changed = true;
            }
            // The inventory call runs only when one of the two writes happened, not on every tick.
            if (changed) {
                player.m_150109_().m_6596_();
            }
        }
    }

    /** 此武器的耐久始终保持为0，不会损耗。 */
    @Override
    public void setDamage(ItemStack itemStack, int damage) {
        super.setDamage(itemStack, 0);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack itemStack = player.m_21120_(hand);
        // Only the main hand with at least one stored energy can start a slash. Anything else
        // returns m_19100_ with the stack.
        if (hand == InteractionHand.MAIN_HAND && getRiftEnergy(itemStack) > 0) {
            // When requestDimensionalSlash refuses, the use is answered with m_19100_. If it
            // accepts, or when level.f_46443_ is true, the m_19092_ result below is returned.
            if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer
                    && !CelestialRiftComboHandler.requestDimensionalSlash(serverPlayer, itemStack)) {
                return InteractionResultHolder.m_19100_(itemStack);
            }
            return InteractionResultHolder.m_19092_(itemStack, level.f_46443_);
        }
        return InteractionResultHolder.m_19100_(itemStack);
    }

    public static int getRiftEnergy(ItemStack itemStack) {
        if (!(itemStack.m_41720_() instanceof CustomSword) || !itemStack.m_41782_()) {
            return 0;
        }
        // The bound here is the attuned maximum, not the player's current limit; m_6883_ enforces
        // that limit separately.
        return Mth.m_14045_(
                itemStack.m_41783_().m_128451_(RIFT_ENERGY_KEY), 0, ATTUNED_MAX_RIFT_ENERGY);
    }

    public static void setRiftEnergy(ItemStack itemStack, int energy) {
        itemStack.m_41784_().m_128405_(
                RIFT_ENERGY_KEY, Mth.m_14045_(energy, 0, ATTUNED_MAX_RIFT_ENERGY));
    }

    /** Concept deconstruction at stage 4 raises the capacity to the attuned maximum. */
    public static int getMaxRiftEnergy(Player player) {
        return ConceptDeconstructionService.active(
                player, CONCEPT_ENTRY_ID, ATTUNED_MAX_RIFT_ENERGY - 1)
                ? ATTUNED_MAX_RIFT_ENERGY : BASE_MAX_RIFT_ENERGY;
    }

    public static void addRiftEnergy(
            ItemStack itemStack, Player player, int amount) {
        // Adding is capped by getMaxRiftEnergy: energy 2 plus 3 with a limit of 3 gives min(3, 5)
        // = 3. The capacity key is then rewritten so the bar and tooltip match that limit at once.
        setRiftEnergy(itemStack, Math.min(
                getMaxRiftEnergy(player), getRiftEnergy(itemStack) + amount));
        itemStack.m_41784_().m_128405_(RIFT_CAPACITY_KEY, getMaxRiftEnergy(player));
    }

    private static int getStoredCapacity(ItemStack itemStack) {
        // Without the tag, the base capacity of 3 is assumed.
        if (!itemStack.m_41782_()) {
            return BASE_MAX_RIFT_ENERGY;
        }
        return Mth.m_14045_(
                itemStack.m_41783_().m_128451_(RIFT_CAPACITY_KEY),
                BASE_MAX_RIFT_ENERGY, ATTUNED_MAX_RIFT_ENERGY);
    }

    @Override
    public boolean m_142522_(ItemStack itemStack) {
        return getRiftEnergy(itemStack) > 0;
    }

    @Override
    public int m_142158_(ItemStack itemStack) {
        // Scales energy against the stored capacity out of 13. For example, 2 of 3 gives
        // round(8.67) = 9, 3 of 5 gives round(7.8) = 8, and equal energy and capacity give 13.
        return Math.round(13f * getRiftEnergy(itemStack) / getStoredCapacity(itemStack));
    }

    @Override
    public int m_142159_(ItemStack itemStack) {
        int energy = getRiftEnergy(itemStack);
        // Energy 1 and energy 2 each pick their own constant. Every other value, including 0 and 3
        // to 5, uses the third.
        return energy == 1 ? 0x244BCB : energy == 2 ? 0x587CFF : 0xDCE8FF;
    }

    @Override
    public void m_7373_(ItemStack itemStack, @Nullable Level level, List<Component> components, TooltipFlag tooltipFlag) {
        super.m_7373_(itemStack, level, components, tooltipFlag);
        // Shows energy over the stored capacity rather than getMaxRiftEnergy, since no player is
        // passed here.
        components.add(Component.m_237110_(
                "tooltip.fantasyweapons.custom_sword.energy",
                getRiftEnergy(itemStack), getStoredCapacity(itemStack)));
        LegendaryTooltip.summaryOrDetail(components, "tooltip.fantasyweapons.custom_sword");
    }
}
