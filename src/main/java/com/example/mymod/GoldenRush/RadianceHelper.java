package com.example.mymod.GoldenRush;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Radiance on the Golden Rush stack ({@code mymod:radiance}) and its stored capacity: 100, or 150
 * once attunement 3 is active. The hymn tiers sit at 20/40/60/80 of it.
 */
public final class RadianceHelper {
    public static final String RADIANCE_KEY = "mymod:radiance";
    private static final String CAPACITY_KEY = "mymod:radiance_capacity";
    public static final int BASE_MAX_RADIANCE = 100;
    public static final int ATTUNED_MAX_RADIANCE = 150;

    private RadianceHelper() {
    }

    public static int getRadiance(ItemStack stack) {
        // A negative stored value reads as 0, and an untagged stack reads as 0.
        return stack.m_41782_() ? Math.max(0, stack.m_41783_().m_128451_(RADIANCE_KEY)) : 0;
    }

    /** An untagged stack reports the base capacity. */
    public static int getMaxRadiance(ItemStack stack) {
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(CAPACITY_KEY)) {
            return BASE_MAX_RADIANCE;
        }
        // A stored capacity below 1 reads as 1.
        return Math.max(1, stack.m_41783_().m_128451_(CAPACITY_KEY));
    }

    private static int capacityFor(Player player) {
        return GoldenRushItem.hasAttunement(player, 3) ? ATTUNED_MAX_RADIANCE : BASE_MAX_RADIANCE;
    }

    /** Stores the player's capacity and trims radiance above it; true when either changed. */
    public static boolean refreshCapacity(ItemStack stack, Player player) {
        int capacity = capacityFor(player);
        boolean changed = false;
        // Writes only when the value differs, so the return is true only when something was
        // actually written.
        if (!stack.m_41784_().m_128441_(CAPACITY_KEY) || stack.m_41784_().m_128451_(CAPACITY_KEY) != capacity) {
            stack.m_41784_().m_128405_(CAPACITY_KEY, capacity);
            changed = true;
        }
        // On a drop from 150 to 100, a stored 130 becomes 100.
        if (getRadiance(stack) > capacity) {
            stack.m_41784_().m_128405_(RADIANCE_KEY, capacity);
            changed = true;
        }
        return changed;
    }

    public static void addRadiance(ItemStack stack, Player player, int amount) {
        // Capacity is refreshed first, so the clamp uses the player's current attunement. For
        // example, 90 + 30 at capacity 100 stores 100, and a negative amount stops at 0.
        refreshCapacity(stack, player);
        stack.m_41784_().m_128405_(RADIANCE_KEY, Mth.m_14045_(getRadiance(stack) + amount, 0, getMaxRadiance(stack)));
    }

    /** Spends the amount only if it is all there. */
    public static boolean consumeRadiance(ItemStack stack, ServerPlayer player, int amount) {
        // No capacity refresh here. A shortfall spends nothing: with 30 held and 40 asked, 30
        // stays.
        int radiance = getRadiance(stack);
        if (radiance < amount) {
            return false;
        }
        stack.m_41784_().m_128405_(RADIANCE_KEY, radiance - amount);
        return true;
    }

    /** Client copy from SyncRadiancePacket. */
    public static void setSyncedRadiance(ItemStack stack, int radiance, int max) {
        // Capacity is written first, and radiance is clamped to it with the same floor of 1 that
        // getMaxRadiance uses.
        stack.m_41784_().m_128405_(CAPACITY_KEY, Math.max(1, max));
        stack.m_41784_().m_128405_(RADIANCE_KEY, Mth.m_14045_(radiance, 0, Math.max(1, max)));
    }
}
