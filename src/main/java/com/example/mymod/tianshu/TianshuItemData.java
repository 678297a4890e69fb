/*
 * Keeps a Tianshu sword's per-stack state in its item tag: an instance UUID, an intent value and
 * the capacity that bounds it. The player's maximum is 150 when ConceptDeconstructionService
 * reports attunement 6 of fantasyweapons:tianshu_edict_sword active, and 100 otherwise.
 * ensureInitialized aligns the tag with the holder's current maximum. setIntent, and through it
 * addIntent and consumeIntent, run it before writing a clamped value, while intent and capacity
 * only read the tag.
 */
package com.example.mymod.tianshu;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class TianshuItemData {
    public static final String INSTANCE_ID_KEY = "fantasyweapons:tianshu_instance_id";
    public static final String SWORD_INTENT_KEY = "fantasyweapons:tianshu_sword_intent";
    public static final String INTENT_CAPACITY_KEY = "fantasyweapons:tianshu_intent_capacity";
    public static final int BASE_MAX_INTENT = 100;
    public static final int SIXTH_ATTUNEMENT_MAX_INTENT = 150;
    private TianshuItemData() {}
    public static boolean ensureInitialized(ItemStack stack, Player player) {
        CompoundTag tag = stack.m_41784_(); boolean changed = false;
        if (!tag.m_128403_(INSTANCE_ID_KEY)) { tag.m_128362_(INSTANCE_ID_KEY, UUID.randomUUID()); changed = true; }
        if (!tag.m_128471_("Unbreakable")) { tag.m_128379_("Unbreakable", true); changed = true; }
        int maximum = maxIntent(player);
        // Capacity is rewritten whenever it differs from this player's maximum, so it follows
        // whoever last initialized the stack. Intent is then clamped to it: for example, 140
        // stored against a maximum of 100 becomes 100.
        if (tag.m_128451_(INTENT_CAPACITY_KEY) != maximum) { tag.m_128405_(INTENT_CAPACITY_KEY, maximum); changed = true; }
        int sanitized = Mth.m_14045_(tag.m_128451_(SWORD_INTENT_KEY), 0, maximum);
        if (!tag.m_128441_(SWORD_INTENT_KEY) || tag.m_128451_(SWORD_INTENT_KEY) != sanitized) { tag.m_128405_(SWORD_INTENT_KEY, sanitized); changed = true; }
        return changed;
    }
    public static UUID instanceId(ItemStack stack) { CompoundTag tag = stack.m_41784_(); if (!tag.m_128403_(INSTANCE_ID_KEY)) tag.m_128362_(INSTANCE_ID_KEY, UUID.randomUUID()); return tag.m_128342_(INSTANCE_ID_KEY); }
    /**
     * Reads without writing. The ceiling is the stored capacity but never below 100, and when
     * m_41782_ is false the intent reads as 0.
     */
    public static int intent(ItemStack stack) { int maximum = stack.m_41782_() ? Math.max(BASE_MAX_INTENT, stack.m_41783_().m_128451_(INTENT_CAPACITY_KEY)) : BASE_MAX_INTENT; return stack.m_41782_() ? Mth.m_14045_(stack.m_41783_().m_128451_(SWORD_INTENT_KEY), 0, maximum) : 0; }
    public static int capacity(ItemStack stack) { return stack.m_41782_() ? Mth.m_14045_(stack.m_41783_().m_128451_(INTENT_CAPACITY_KEY), BASE_MAX_INTENT, SIXTH_ATTUNEMENT_MAX_INTENT) : BASE_MAX_INTENT; }
    /**
     * Returns true only when the stored value changes. For example, with intent 95 and maximum
     * 100, setIntent(120) stores 100, and a repeat call returns false.
     */
    public static boolean setIntent(ItemStack stack, Player player, int value) { ensureInitialized(stack, player); int clamped = Mth.m_14045_(value, 0, maxIntent(player)); if (intent(stack) == clamped) return false; stack.m_41784_().m_128405_(SWORD_INTENT_KEY, clamped); return true; }
    public static boolean addIntent(ItemStack stack, Player player, int amount) { return amount > 0 && setIntent(stack, player, intent(stack) + amount); }
    /**
     * Refuses rather than clamps. With intent 30, consuming 40 returns false and leaves 30,
     * whereas addIntent past the maximum saturates at it.
     */
    public static boolean consumeIntent(ItemStack stack, Player player, int amount) { if (amount <= 0 || intent(stack) < amount) return false; return setIntent(stack, player, intent(stack) - amount); }
    public static int maxIntent(Player player) { return hasAttunement(player, 6) ? SIXTH_ATTUNEMENT_MAX_INTENT : BASE_MAX_INTENT; }
    public static boolean hasAttunement(Player player, int attunement) { return ConceptDeconstructionService.active(player, "fantasyweapons:tianshu_edict_sword", attunement); }
}
