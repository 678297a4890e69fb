/*
 * Reads and writes the Doria state kept in an item stack's NBT tag. A source relic carries a
 * random source id, a revision counter and a sanctuary preset (name, inscription, size, boundary
 * preview flag). A blessed item carries owner, source and blessing ids plus a revision, and is
 * forced unbreakable. writeBlessing records the item's earlier Unbreakable and godform state the
 * first time it runs, and stripBlessing uses that record to undo the forced flag, so the two work
 * as a pair. The record's keys also count as a blessing marker, which lets damaged blessings be
 * found and stripped.
 */
package com.example.mymod.doria;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class DoriaItemIdentity {
    public static final String SOURCE_ID_KEY = "fantasyweapons:doria_source_id";
    public static final String BLESSING_ID_KEY = "fantasyweapons:doria_blessing_id";
    public static final String OWNER_ID_KEY = "fantasyweapons:doria_owner_id";
    public static final String REVISION_KEY = "fantasyweapons:doria_revision";
    private static final String REVISION_COUNTER_KEY = "fantasyweapons:doria_revision_counter";
    private static final String SANCTUARY_NAME_KEY = "fantasyweapons:doria_sanctuary_name";
    private static final String SANCTUARY_INSCRIPTION_KEY = "fantasyweapons:doria_sanctuary_inscription";
    private static final String SANCTUARY_SIZE_KEY = "fantasyweapons:doria_sanctuary_size";
    private static final String SANCTUARY_BOUNDARY_KEY = "fantasyweapons:doria_sanctuary_boundary";
    private static final String ORIGINAL_UNBREAKABLE_PRESENT_KEY = "fantasyweapons:doria_original_unbreakable_present";
    private static final String ORIGINAL_UNBREAKABLE_VALUE_KEY = "fantasyweapons:doria_original_unbreakable";
    private static final String ORIGINAL_GODFORM_MANAGED_KEY = "fantasyweapons:doria_original_godform_managed";
    private static final String GODFORM_UNBREAKABLE_KEY = "mymod:godform_unbreakable";
    private static final String GODFORM_PREVIOUS_UNBREAKABLE_KEY = "mymod:godform_previous_unbreakable";

    private DoriaItemIdentity() {
    }

    /**
     * Returns the stored source id, or makes a random one and stores it. getOrCreateTag means even
     * a stack that already has an id may gain an empty tag first if it had none.
     */
    public static UUID ensureSourceId(ItemStack sourceStack) {
        CompoundTag state = sourceStack.getOrCreateTag();
        if (state.hasUUID(SOURCE_ID_KEY)) {
            return state.getUUID(SOURCE_ID_KEY);
        }
        UUID created = UUID.randomUUID();
        state.putUUID(SOURCE_ID_KEY, created);
        return created;
    }

    /**
     * Never creates a tag. Returns empty when the stack has no tag or no UUID under the source
     * key.
     */
    public static Optional<UUID> readSourceId(ItemStack sourceStack) {
        CompoundTag state = sourceStack.getTag();
        return state != null && state.hasUUID(SOURCE_ID_KEY)
                ? Optional.of(state.getUUID(SOURCE_ID_KEY))
                : Optional.empty();
    }

    /**
     * Always overwrites any existing id with a fresh random one, so the stack stops matching
     * whatever record used the old id.
     */
    public static UUID replaceSourceId(ItemStack sourceStack) {
        UUID replacement = UUID.randomUUID();
        sourceStack.getOrCreateTag().putUUID(SOURCE_ID_KEY, replacement);
        return replacement;
    }

    /**
     * Computes the next revision without storing it; only setRevisionCounter writes the counter. A
     * missing counter reads as 0, so the first value is 1. The floor of 1 also covers a negative
     * stored value or wraparound: Long.MAX_VALUE + 1 becomes negative and is returned as 1.
     */
    public static long nextRevision(ItemStack sourceStack) {
        CompoundTag tag = sourceStack.getOrCreateTag();
        return Math.max(1L, tag.getLong(REVISION_COUNTER_KEY) + 1L);
    }

    public static void setRevisionCounter(ItemStack sourceStack, long revision) {
        // A zero or negative revision is stored as 1, matching the floor in nextRevision.
        sourceStack.getOrCreateTag().putLong(REVISION_COUNTER_KEY, Math.max(1L, revision));
    }

    /**
     * A stack with no tag gets the all-empty default. Size falls back to DoriaRules.DEFAULT_SIZE
     * when the key is missing, is not a string, or names no enum constant. Text is cleaned again
     * on read, so edited NBT still obeys the 24 and 50 character limits. A missing boundary flag
     * reads as false.
     */
    public static SanctuaryPreset readSanctuaryPreset(ItemStack sourceStack) {
        CompoundTag tag = sourceStack.getTag();
        if (tag == null) {
            return SanctuaryPreset.DEFAULT;
        }
        DoriaSanctuarySize size = DoriaRules.DEFAULT_SIZE;
        if (tag.contains(SANCTUARY_SIZE_KEY, Tag.TAG_STRING)) {
            try {
                size = DoriaSanctuarySize.valueOf(tag.getString(SANCTUARY_SIZE_KEY));
            } catch (IllegalArgumentException ignored) {
                size = DoriaRules.DEFAULT_SIZE;
            }
        }
        return new SanctuaryPreset(
                cleanText(tag.getString(SANCTUARY_NAME_KEY), 24),
                cleanText(tag.getString(SANCTUARY_INSCRIPTION_KEY), 50),
                size,
                tag.getBoolean(SANCTUARY_BOUNDARY_KEY));
    }

    /**
     * An empty stack is left untouched. A null size is stored as the default size's name, so
     * readSanctuaryPreset always finds a valid constant.
     */
    public static void writeSanctuaryPreset(ItemStack sourceStack, String name, String inscription,
            DoriaSanctuarySize size, boolean boundaryPreview) {
        if (sourceStack.isEmpty()) {
            return;
        }
        CompoundTag tag = sourceStack.getOrCreateTag();
        tag.putString(SANCTUARY_NAME_KEY, cleanText(name, 24));
        tag.putString(SANCTUARY_INSCRIPTION_KEY, cleanText(inscription, 50));
        tag.putString(SANCTUARY_SIZE_KEY, (size == null ? DoriaRules.DEFAULT_SIZE : size).name());
        tag.putBoolean(SANCTUARY_BOUNDARY_KEY, boundaryPreview);
    }

    /**
     * Null becomes "". Line breaks become spaces, then the text is trimmed, cut to the limit and
     * trimmed again so a cut just after a space leaves no trailing space. Example with limit 8: "
     * Hall\nof Rest " becomes "Hall of Rest", then "Hall of ", then "Hall of".
     */
    private static String cleanText(String value, int maximumLength) {
        if (value == null) {
            return "";
        }

        String cleaned = value.replace('\n', ' ').replace('\r', ' ').trim();
        return cleaned.length() <= maximumLength ? cleaned : cleaned.substring(0, maximumLength).trim();
    }

    public record SanctuaryPreset(String name, String inscription, DoriaSanctuarySize size, boolean boundaryPreview) {
        /**
         * Private, so only readSanctuaryPreset hands out this default.
         */
        private static final SanctuaryPreset DEFAULT = new SanctuaryPreset("", "", DoriaRules.DEFAULT_SIZE, false);
    }

    /**
     * The earlier state is recorded only when the present-flag key is absent. Blessing an item a
     * second time therefore keeps the true original rather than the forced true. It stores three
     * things: whether Unbreakable existed, its value, and the godform flag.
     */
    public static void writeBlessing(ItemStack target, DoriaBlessingIdentity identity) {
        CompoundTag root = target.getOrCreateTag();
        if (!root.contains(ORIGINAL_UNBREAKABLE_PRESENT_KEY, Tag.TAG_BYTE)) {
            root.putBoolean(ORIGINAL_UNBREAKABLE_PRESENT_KEY, root.contains("Unbreakable", Tag.TAG_BYTE));
            root.putBoolean(ORIGINAL_UNBREAKABLE_VALUE_KEY, root.getBoolean("Unbreakable"));
            root.putBoolean(ORIGINAL_GODFORM_MANAGED_KEY, root.getBoolean(GODFORM_UNBREAKABLE_KEY));
        }
        root.putUUID(OWNER_ID_KEY, identity.ownerId());
        root.putUUID(SOURCE_ID_KEY, identity.sourceRelicId());
        root.putUUID(BLESSING_ID_KEY, identity.blessedItemId());
        root.putLong(REVISION_KEY, identity.revision());
        root.putBoolean("Unbreakable", true);
    }

    /**
     * All four keys must exist with the right types, and the revision must be a long tag. Anything
     * partial gives empty. An IllegalArgumentException while building the identity also gives
     * empty, so the item is treated as unblessed.
     */
    public static Optional<DoriaBlessingIdentity> readBlessing(ItemStack target) {
        CompoundTag state = target.getTag();
        if (state == null || !state.hasUUID(OWNER_ID_KEY) || !state.hasUUID(SOURCE_ID_KEY)
                || !state.hasUUID(BLESSING_ID_KEY) || !state.contains(REVISION_KEY, Tag.TAG_LONG)) {
            return Optional.empty();
        }
        try {
            return Optional.of(new DoriaBlessingIdentity(
                    state.getUUID(OWNER_ID_KEY),
                    state.getUUID(SOURCE_ID_KEY),
                    state.getUUID(BLESSING_ID_KEY),
                    state.getLong(REVISION_KEY)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Looser than readBlessing: any single leftover key counts, so half-written blessings are
     * still caught. The source id is not checked, because source relics carry it too.
     */
    public static boolean hasBlessingMarker(ItemStack target) {
        CompoundTag state = target.getTag();
        return state != null && (state.hasUUID(OWNER_ID_KEY)
                || state.hasUUID(BLESSING_ID_KEY)
                || state.contains(REVISION_KEY)
                || state.contains(ORIGINAL_UNBREAKABLE_PRESENT_KEY)
                || state.contains(ORIGINAL_UNBREAKABLE_VALUE_KEY)
                || state.contains(ORIGINAL_GODFORM_MANAGED_KEY));
    }

    /**
     * Picks the final Unbreakable value, then removes every blessing key, including the source id.
     * Example: an item with no Unbreakable key was blessed, so present is false; with no godform
     * flag the key is removed again.
     */
    public static void stripBlessing(ItemStack target) {
        CompoundTag root = target.getTag();
        if (root == null) {
            return;
        }
        boolean originallyPresent = root.getBoolean(ORIGINAL_UNBREAKABLE_PRESENT_KEY);
        boolean originallyUnbreakable = root.getBoolean(ORIGINAL_UNBREAKABLE_VALUE_KEY);
        boolean godformManagedNow = root.getBoolean(GODFORM_UNBREAKABLE_KEY);
        boolean godformManagedBefore = root.getBoolean(ORIGINAL_GODFORM_MANAGED_KEY);
        // If godform is active now, the item stays unbreakable. If godform was turned on only
        // after the blessing, the pre-blessing value is stored under godform's
        // previous-unbreakable key, in place of the forced true.
        if (godformManagedNow) {
            root.putBoolean("Unbreakable", true);
            if (!godformManagedBefore) {
                root.putBoolean(GODFORM_PREVIOUS_UNBREAKABLE_KEY, originallyPresent && originallyUnbreakable);
            }
        } else if (originallyPresent) {
            root.putBoolean("Unbreakable", originallyUnbreakable);
        } else {
            root.remove("Unbreakable");
        }
        root.remove(BLESSING_ID_KEY);
        root.remove(OWNER_ID_KEY);
        root.remove(REVISION_KEY);
        root.remove(ORIGINAL_UNBREAKABLE_PRESENT_KEY);
        root.remove(ORIGINAL_UNBREAKABLE_VALUE_KEY);
        root.remove(ORIGINAL_GODFORM_MANAGED_KEY);
        root.remove(SOURCE_ID_KEY);
        // A tag emptied by the removals becomes a null tag rather than an empty compound.
        if (root.isEmpty()) {
            target.setTag(null);
        }
    }
}
