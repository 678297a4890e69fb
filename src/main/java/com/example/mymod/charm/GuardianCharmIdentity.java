/*
 * Stores a per-stack UUID and an absolute cooldown deadline in the stack's tag. A zero or negative
 * deadline means no cooldown and is kept as a missing key. Cooldowns stored under older keys
 * ending in "_Cooldown" are folded into the current key.
 */
package com.example.mymod.charm;

import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class GuardianCharmIdentity {

    public static final String INSTANCE_ID_KEY = "fantasyweapons:guardian_charm_id";
    public static final String COOLDOWN_UNTIL_KEY = "fantasyweapons:guardian_charm_cooldown_until";
    private static final String LEGACY_COOLDOWN_SUFFIX = "_Cooldown";

    private GuardianCharmIdentity() {
    }

    /**
     * Creates the tag if needed. Once set, the id is never replaced, so repeated calls return the
     * same UUID.
     */
    public static UUID ensureInstanceId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (tag.m_128403_(INSTANCE_ID_KEY)) {
            return tag.m_128342_(INSTANCE_ID_KEY);
        }

        UUID created = UUID.randomUUID();
        tag.m_128362_(INSTANCE_ID_KEY, created);
        return created;
    }

    /**
     * Reads without creating a tag, so a stack with no tag is left unchanged.
     */
    public static Optional<UUID> readInstanceId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128403_(INSTANCE_ID_KEY)
                ? Optional.of(tag.m_128342_(INSTANCE_ID_KEY))
                : Optional.empty();
    }

    public static long getCooldownUntil(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Only a long-typed tag counts. Any other type, or a negative value, reads as 0.
        return tag != null && tag.m_128425_(COOLDOWN_UNTIL_KEY, Tag.TAG_LONG)
                ? Math.max(0L, tag.m_128454_(COOLDOWN_UNTIL_KEY))
                : 0L;
    }

    public static void setCooldownUntil(ItemStack stack, long cooldownUntil) {
        // Clearing removes the key instead of storing 0, and it does not create a tag on a stack
        // that has none.
        if (cooldownUntil <= 0L) {
            CompoundTag tag = stack.m_41783_();
            if (tag != null) {
                tag.m_128473_(COOLDOWN_UNTIL_KEY);
            }
            return;
        }
        stack.m_41784_().m_128356_(COOLDOWN_UNTIL_KEY, cooldownUntil);
    }

    public static boolean clearExpiredCooldown(ItemStack stack, long currentGameTime) {
        long cooldownUntil = getCooldownUntil(stack);
        // The deadline tick itself counts as expired: with until 1200, time 1200 clears it and
        // returns true, while 1199 returns false.
        if (cooldownUntil > 0L && currentGameTime >= cooldownUntil) {
            setCooldownUntil(stack, 0L);
            return true;
        }
        return false;
    }

    /**
     * Folds every long tag whose key ends in the legacy cooldown suffix into the
     * canonical cooldown deadline and removes those legacy tags.
     */
    public static long migrateLegacyCooldown(ItemStack stack) {
        // A stack without a tag returns 0 and gets no tag.
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return 0L;
        long migrated = getCooldownUntil(stack);
        // The key set is copied because the loop removes keys. The current key ends in "_until",
        // so it is never removed here. Example: a current deadline of 500 and a "Foo_Cooldown" of
        // 800 leave 800 stored.
        for (String key : new java.util.ArrayList<>(tag.m_128431_())) {
            if (key.endsWith(LEGACY_COOLDOWN_SUFFIX) && tag.m_128425_(key, Tag.TAG_LONG)) {
                migrated = Math.max(migrated, Math.max(0L, tag.m_128454_(key)));
                tag.m_128473_(key);
            }
        }
        setCooldownUntil(stack, migrated);
        return migrated;
    }
}
