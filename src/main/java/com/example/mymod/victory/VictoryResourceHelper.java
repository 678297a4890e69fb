/*
 * Stores a Victory stack's energy in its tag as half points clamped to 0..200, which is 100 whole
 * points at most. Unattuned gains are counted in thirds of a half point, and the leftover 0..2
 * thirds are kept under a second key. Those leftovers are dropped at the cap or on consume.
 * Mutators return whether the stored data changed.
 */
package com.example.mymod.victory;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class VictoryResourceHelper {
    public static final String ENERGY_KEY = "fantasyweapons:victory_energy_half_points";
    private static final String ENERGY_REMAINDER_KEY = "fantasyweapons:victory_energy_thirds_remainder";
    public static final int MAX_ENERGY_HALF_POINTS = 200;

    private VictoryResourceHelper() {
    }

    public static int getHalfPoints(ItemStack stack) {
        // A missing tag reads as 0, and out-of-range values are clamped on read, not rewritten.
        return stack.m_41782_() ? Mth.m_14045_(stack.m_41783_().m_128451_(ENERGY_KEY), 0, MAX_ENERGY_HALF_POINTS) : 0;
    }

    public static int getPoints(ItemStack stack) {
        return getHalfPoints(stack) / 2;
    }

    public static String getDisplayValue(ItemStack stack) {
        int halfPoints = getHalfPoints(stack);
        // Odd counts show a half: 7 half points give "3.5", and 8 give "4".
        return halfPoints % 2 == 0 ? Integer.toString(halfPoints / 2) : (halfPoints / 2) + ".5";
    }

    public static boolean isFull(ItemStack stack) {
        return getHalfPoints(stack) >= MAX_ENERGY_HALF_POINTS;
    }

    public static boolean setHalfPoints(ItemStack stack, int value) {
        int clamped = Mth.m_14045_(value, 0, MAX_ENERGY_HALF_POINTS);
        int previous = getHalfPoints(stack);
        // Nothing is written when the clamped value equals the stored one and the key exists;
        // asking for 250 on a full stack clamps to 200 and returns false.
        if (previous == clamped && stack.m_41782_() && stack.m_41783_().m_128441_(ENERGY_KEY)) {
            return false;
        }
        stack.m_41784_().m_128405_(ENERGY_KEY, clamped);
        return previous != clamped || !stack.m_41783_().m_128441_(ENERGY_KEY);
    }

    public static boolean addHit(ItemStack stack, Player player) {
        // Attuned players gain 10 half points per hit; others gain 20 thirds, which is 6 half
        // points plus 2 thirds carried.
        return hasAttunement(player, 1) ? addWholeHalfPoints(stack, 10) : addThirdsOfHalfPoint(stack, 20);
    }

    public static boolean addKill(ItemStack stack, Player player) {
        // A kill is four hits: 40 half points, or 80 thirds (26 half points with 2 thirds
        // carried).
        return hasAttunement(player, 1) ? addWholeHalfPoints(stack, 40) : addThirdsOfHalfPoint(stack, 80);
    }

    public static boolean addHalfPoints(ItemStack stack, int halfPoints) {
        if (halfPoints <= 0 || isFull(stack)) {
            return false;
        }
        return addWholeHalfPoints(stack, halfPoints);
    }

    public static boolean consumeFull(ItemStack stack) {
        if (!isFull(stack)) {
            return false;
        }
        // Emptying also clears the carried thirds.
        setHalfPoints(stack, 0);
        if (stack.m_41782_()) {
            stack.m_41783_().m_128473_(ENERGY_REMAINDER_KEY);
        }
        return true;
    }

    private static boolean addWholeHalfPoints(ItemStack stack, int amount) {
        int previousRemainder = getRemainder(stack);
        boolean changed = setHalfPoints(stack, getHalfPoints(stack) + amount);
        // Reaching the cap discards carried thirds, and that counts as a change even when the
        // value did not move.
        if (getHalfPoints(stack) >= MAX_ENERGY_HALF_POINTS && stack.m_41782_()) {
            stack.m_41783_().m_128473_(ENERGY_REMAINDER_KEY);
            return changed || previousRemainder != 0;
        }
        return changed;
    }

    private static boolean addThirdsOfHalfPoint(ItemStack stack, int thirds) {
        int previousRemainder = getRemainder(stack);
        // With 2 thirds carried and 20 added, the total is 22: 7 half points are gained and 1
        // third is carried.
        int total = previousRemainder + thirds;
        int gainedHalfPoints = total / 3;
        int nextRemainder = total % 3;
        boolean changed = setHalfPoints(stack, getHalfPoints(stack) + gainedHalfPoints);
        if (getHalfPoints(stack) >= MAX_ENERGY_HALF_POINTS) {
            nextRemainder = 0;
        }
        if (nextRemainder == 0) {
            stack.m_41784_().m_128473_(ENERGY_REMAINDER_KEY);
        } else {
            stack.m_41784_().m_128405_(ENERGY_REMAINDER_KEY, nextRemainder);
        }
        return changed || previousRemainder != nextRemainder;
    }

    private static int getRemainder(ItemStack stack) {
        // Clamped to 0..2, the only leftovers a division by 3 produces.
        return stack.m_41782_() ? Mth.m_14045_(stack.m_41783_().m_128451_(ENERGY_REMAINDER_KEY), 0, 2) : 0;
    }

    public static boolean hasAttunement(Player player, int minimum) {
        return ConceptDeconstructionService.active(player, VictoryItem.CONCEPT_ENTRY_ID, minimum);
    }

    public static boolean refresh(ItemStack stack) {
        int current = getHalfPoints(stack);
        // A missing key is written with the current value, 0 for a bare stack, and reported as a
        // change.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_(ENERGY_KEY)) {
            stack.m_41784_().m_128405_(ENERGY_KEY, current);
            return true;
        }
        // With the key present, current already equals the clamped read that setHalfPoints
        // compares against, so this returns false and writes nothing.
        return setHalfPoints(stack, current);
    }
}
