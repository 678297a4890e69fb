package com.example.mymod.guanlan;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Tide marks in a target's {@code fantasyweapons:guanlan_marks} tag: one expiry per marking
 * player, so each player only sees their own marks.
 */
public final class GuanlanMarks {
    public static final long MARK_TICKS = 200L;

    private GuanlanMarks() {
    }

    public static boolean active(CompoundTag marks, UUID owner, long now) {
        String key = owner.toString();
        // A missing owner reads false, and a mark expiring exactly at now is already inactive.
        return marks.m_128441_(key) && marks.m_128454_(key) > now;
    }

    /** Renews the owner's mark and prunes every expired one. */
    public static void apply(CompoundTag marks, UUID owner, long now) {
        // Keys are copied before the loop so removals cannot disturb the iteration.
        for (String key : List.copyOf(marks.m_128431_())) {
            if (marks.m_128454_(key) <= now) {
                marks.m_128473_(key);
            }
        }
        // Marking at tick 1000 lasts until 1200; renewing moves the expiry, it never stacks.
        marks.m_128356_(owner.toString(), now + MARK_TICKS);
    }
}
