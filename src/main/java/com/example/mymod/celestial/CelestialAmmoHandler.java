package com.example.mymod.celestial;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Celestial Downfall ammo on the bow stack ({@code mymod:celestial_ammo}) and its stored capacity:
 * 5 rounds, or 8 once attunement 2 is active. One round comes back every 100 ticks the bow is
 * carried below capacity.
 */
public final class CelestialAmmoHandler {
    public static final String AMMO_KEY = "mymod:celestial_ammo";
    private static final String CAPACITY_KEY = "mymod:celestial_ammo_capacity";
    private static final String RECOVERY_KEY = "mymod:celestial_ammo_recovery";
    public static final int BASE_MAX_AMMO = 5;
    public static final int ATTUNED_MAX_AMMO = 8;
    public static final int RECOVERY_TICKS = 100;

    private CelestialAmmoHandler() {
    }

    public static int getAmmo(ItemStack stack) {
        // A negative stored value reads as 0, and a missing tag also reads as 0.
        return stack.m_41782_() ? Math.max(0, stack.m_41783_().m_128451_(AMMO_KEY)) : 0;
    }

    public static void setAmmo(ItemStack stack, int ammo) {
        // Clamped to the stack's capacity: setting 9 on a 5-round bow stores 5, and setting -1
        // stores 0.
        stack.m_41784_().m_128405_(AMMO_KEY, Mth.m_14045_(ammo, 0, getMaxAmmo(stack)));
    }

    /** An untagged stack reports the base capacity. */
    public static int getMaxAmmo(ItemStack stack) {
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(CAPACITY_KEY)) {
            return BASE_MAX_AMMO;
        }
        // A stored capacity below 1 reads as 1.
        return Math.max(1, stack.m_41783_().m_128451_(CAPACITY_KEY));
    }

    /** Stores the player's capacity and trims ammo above it; true when either changed. */
    public static boolean refreshCapacity(ItemStack stack, Player player) {
        // Capacity is 8 with attunement 2, otherwise 5.
        int capacity = CelestialDownfallBowItem.hasAttunement(player, 2) ? ATTUNED_MAX_AMMO : BASE_MAX_AMMO;
        boolean changed = false;
        // The capacity is written only when missing or different, so an unchanged stack returns
        // false.
        if (!stack.m_41784_().m_128441_(CAPACITY_KEY) || stack.m_41784_().m_128451_(CAPACITY_KEY) != capacity) {
            stack.m_41784_().m_128405_(CAPACITY_KEY, capacity);
            changed = true;
        }
        // Ammo is trimmed only when already stored, so a fresh bow gets no ammo entry here.
        if (stack.m_41784_().m_128441_(AMMO_KEY) && getAmmo(stack) > capacity) {
            stack.m_41784_().m_128405_(AMMO_KEY, capacity);
            changed = true;
        }
        return changed;
    }

    /** Server, every inventory tick: the recovery timer runs only while a round is missing. */
    public static void tickRecovery(ItemStack stack, Player player) {
        if (getAmmo(stack) >= getMaxAmmo(stack)) {
            // While the bow is full the timer is removed, so a refill always starts a full 100
            // ticks after a shot.
            stack.m_41784_().m_128473_(RECOVERY_KEY);
            return;
        }
        // Example: 99 stored becomes 100, which returns one round and resets the count to 0.
        int timer = stack.m_41784_().m_128451_(RECOVERY_KEY) + 1;
        if (timer >= RECOVERY_TICKS) {
            // addAmmo refreshes capacity first, so a newly attuned bow refills up to 8.
            addAmmo(stack, player, 1);
            timer = 0;
        }
        stack.m_41784_().m_128405_(RECOVERY_KEY, timer);
    }

    public static void consumeAmmo(ItemStack stack) {
        // Never below 0; firing an empty bow leaves it at 0.
        stack.m_41784_().m_128405_(AMMO_KEY, Math.max(0, getAmmo(stack) - 1));
    }

    public static void addAmmo(ItemStack stack, Player player, int amount) {
        // Capacity is refreshed before adding, so the clamp uses the player's current limit.
        refreshCapacity(stack, player);
        setAmmo(stack, getAmmo(stack) + amount);
    }
}
