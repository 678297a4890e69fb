/*
 * Remembers, per player UUID, the last charm stack observed on the cursor. Each record holds the
 * instance id, a copy of the stack, the tick it was seen and a creative grace deadline.
 * transientStack hands that copy back briefly after it was seen, or longer for creative players
 * whom report keeps extending. setAuthoritativeCooldown keeps the live stack and the stored copy
 * on the same deadline. clearAll resets the map and the client-side carried stack together.
 */
package com.example.mymod.charm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class GuardianCharmCursorState {
    private static final Map<UUID, Entry> ENTRIES = new HashMap<>();
    public static ItemStack clientCarried = ItemStack.f_41583_;
    private GuardianCharmCursorState() {
    }
    /**
     * Stacks without an instance id are ignored. When the id matches the previous record, the live
     * stack keeps the larger of the two deadlines, so swapping in a copy can't shorten a cooldown,
     * and the grace deadline carries over.
     */
    public static void observe(ServerPlayer p, ItemStack positiveStack) {
        UUID id = GuardianCharmIdentity.readInstanceId(positiveStack).orElse(null);
        if (id == null)
            return;
        Entry old = ENTRIES.get(p.m_20148_());
        if (old != null && old.id.equals(id))
            GuardianCharmIdentity.setCooldownUntil(positiveStack, Math.max(GuardianCharmIdentity.getCooldownUntil(positiveStack),
                    GuardianCharmIdentity.getCooldownUntil(old.stack)));
        Entry next = new Entry(id, positiveStack.m_41777_(), p.f_19797_);
        if (old != null && old.id.equals(id))
            next.until = old.until;
        ENTRIES.put(p.m_20148_(), next);
    }
    public static void report(ServerPlayer p, UUID heldId) {
        Entry e = ENTRIES.get(p.m_20148_());
        if (e == null)
            return;
        // A null held id ends any grace window at once.
        if (heldId == null) {
            e.until = 0;
            return;
        }
        // Creative players still holding the observed charm get a 40-tick grace window.
        if (p.m_7500_() && heldId.equals(e.id) && (p.f_19797_ - e.seen <= 20 || e.until >= p.f_19797_))
            e.until = p.f_19797_ + 40;
    }
    public static ItemStack transientStack(ServerPlayer p, UUID id) {
        Entry e = ENTRIES.get(p.m_20148_());
        if (e == null || !e.id.equals(id))
            return ItemStack.f_41583_;
        // Seen at 100, the copy is returned for anyone through tick 110. After that it is returned
        // only to a creative player whose until is at least the current tick.
        return p.f_19797_ - e.seen <= 10 || (p.m_7500_() && e.until >= p.f_19797_) ? e.stack : ItemStack.f_41583_;
    }
    public static void clear(UUID player) {
        ENTRIES.remove(player);
    }

    public static void setAuthoritativeCooldown(ServerPlayer player, ItemStack positiveStack, long until) {
        GuardianCharmIdentity.setCooldownUntil(positiveStack, until);
        UUID id = GuardianCharmIdentity.readInstanceId(positiveStack).orElse(null);
        Entry entry = ENTRIES.get(player.m_20148_());
        if (entry != null && entry.id.equals(id)) {
            GuardianCharmIdentity.setCooldownUntil(entry.stack, until);
        }
    }

    public static void clearAll() {
        ENTRIES.clear();
        clientCarried = ItemStack.f_41583_;
    }
    private static final class Entry {
        final UUID id;
        final ItemStack stack;
        final int seen;
        /**
         * Defaults to 0, so the grace window starts closed.
         */
        int until;
        Entry(UUID id, ItemStack stack, int seen) {
            this.id = id;
            this.stack = stack;
            this.seen = seen;
        }
    }
}
