/*
 * Holds one consecration, either a sanctuary or a relic blessing. A sanctuary has a stored source
 * stack, a dimension, a core position, a size, bounds centred on the core, and mutable integrity,
 * name, inscription and boundary preview; a relic has a blessed item id. The private constructor
 * normalises its inputs, and validateShape rejects any mix of the two shapes, with sanctuary() and
 * relic() as the entry points. save() writes mode-specific NBT, and load() rebuilds through the
 * same factories, returning empty on missing or invalid data. Each sanctuary mutator clamps its
 * values, keeps updatedAt at or above createdAt and rewrites the preset onto the stored source
 * stack.
 */
package com.example.mymod.doria;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class DoriaConsecrationRecord {
    /**
     * NBT keys shared by save and load; both must use the same string, or data written under an
     * old key is no longer read.
     */
    private static final String RECORD_ID = "record_id";
    private static final String OWNER_ID = "owner_id";
    private static final String OWNER_NAME = "owner_name";
    private static final String SOURCE_ID = "source_id";
    private static final String MODE = "mode";
    private static final String REVISION = "revision";
    private static final String CREATED_AT = "created_at";
    private static final String UPDATED_AT = "updated_at";
    private static final String SOURCE_STACK = "source_stack";
    private static final String DIMENSION = "dimension";
    private static final String CORE_POS = "core_pos";
    private static final String SIZE = "size";
    private static final String MIN_X = "min_x";
    private static final String MAX_X = "max_x";
    private static final String MIN_Z = "min_z";
    private static final String MAX_Z = "max_z";
    private static final String INTEGRITY = "integrity";
    private static final String LAST_INTEGRITY_DAMAGE_AT = "last_integrity_damage_at";
    private static final String SANCTUARY_NAME = "sanctuary_name";
    private static final String INSCRIPTION = "inscription";
    private static final String BOUNDARY_PREVIEW = "boundary_preview";
    private static final String BLESSED_ITEM_ID = "blessed_item_id";

    private final UUID recordId;
    private final UUID ownerId;
    private final String ownerName;
    private final UUID sourceRelicId;
    private final DoriaConsecrationMode mode;
    /**
     * Must be at least 1, as the constructor enforces; it is also carried into blessingIdentity
     * for relic records.
     */
    private final long revision;
    private final long createdAt;
    /**
     * Mutable, but every path that sets it clamps it to no less than createdAt.
     */
    private long updatedAt;
    /**
     * The sanctuary presets are written onto this stack in place by savePresetToSource; for relic
     * records it is ItemStack.f_41583_.
     */
    private final ItemStack storedSourceStack;
    private final ResourceLocation dimension;
    private final BlockPos corePos;
    private DoriaSanctuarySize size;
    /**
     * Changes only together with size in resize, so it always matches corePos and size.
     */
    private DoriaBounds bounds;
    private int integrity;
    /**
     * Only moves forward in damageIntegrity; load restores it clamped to at least 0.
     */
    private long lastIntegrityDamageAt;
    private String sanctuaryName;
    private String inscription;
    private boolean boundaryPreview;
    private final UUID blessedItemId;

    private DoriaConsecrationRecord(
        UUID recordId,
        UUID ownerId,
        String ownerName,
        UUID sourceRelicId,
        DoriaConsecrationMode mode,
        long revision,
        long createdAt,
        long updatedAt,
        ItemStack storedSourceStack,
        ResourceLocation dimension,
        BlockPos corePos,
        DoriaSanctuarySize size,
        DoriaBounds bounds,
        int integrity,
        UUID blessedItemId
    ) {
        this.recordId = Objects.requireNonNull(recordId, "recordId");
        this.ownerId = Objects.requireNonNull(ownerId, "ownerId");
        // A null name becomes an empty string, so the sanctuaryName() fallback never concatenates
        // null.
        this.ownerName = ownerName == null ? "" : ownerName;
        this.sourceRelicId = Objects.requireNonNull(sourceRelicId, "sourceRelicId");
        this.mode = Objects.requireNonNull(mode, "mode");
        // load catches IllegalArgumentException, so a stored revision below 1 makes load return
        // empty instead of throwing.
        if (revision < 1) throw new IllegalArgumentException("revision must be positive");
        this.revision = revision;
        this.createdAt = Math.max(0, createdAt);
        // Example: createdAt -5 becomes 0; with createdAt 10, an updatedAt of 3 becomes 10.
        this.updatedAt = Math.max(this.createdAt, updatedAt);
        this.storedSourceStack = storedSourceStack == null
            ? ItemStack.f_41583_
            : storedSourceStack.m_41777_();
        this.dimension = dimension;
        this.corePos = corePos == null ? null : corePos.m_7949_();
        this.size = size;
        this.bounds = bounds;
        // Clamped into 0..CORE_MAX_INTEGRITY, so -3 becomes 0 and anything above the maximum
        // becomes the maximum.
        this.integrity = Math.max(0, Math.min(
            DoriaRules.CORE_MAX_INTEGRITY, integrity));
        // Name and inscription start empty and are not checked by validateShape; load and
        // updateSanctuaryProfile fill them afterwards.
        this.sanctuaryName = "";
        this.inscription = "";
        this.blessedItemId = blessedItemId;
        // Runs after every field is assigned, because it reads all of them.
        validateShape();
    }

    public static DoriaConsecrationRecord sanctuary(
        UUID recordId,
        UUID ownerId,
        String ownerName,
        UUID sourceRelicId,
        long revision,
        long createdAt,
        ItemStack storedSourceStack,
        ResourceLocation dimension,
        BlockPos corePos,
        DoriaSanctuarySize size,
        int integrity
    ) {
        // Bounds are derived from the core position and size by the same call validateShape and
        // resize use, so the bounds check always passes for records built here; a null corePos
        // throws NullPointerException here.
        DoriaBounds bounds = DoriaBounds.centeredAt(corePos.m_123341_(), corePos.m_123343_(), size);
        return new DoriaConsecrationRecord(
            recordId,
            ownerId,
            ownerName,
            sourceRelicId,
            DoriaConsecrationMode.SANCTUARY,
            revision,
            createdAt,
            createdAt,
            storedSourceStack,
            dimension,
            corePos,
            size,
            bounds,
            integrity,
            null
        );
    }

    public static DoriaConsecrationRecord relic(
        UUID recordId,
        UUID ownerId,
        String ownerName,
        UUID sourceRelicId,
        long revision,
        long createdAt,
        UUID blessedItemId
    ) {
        // A relic passes null for all sanctuary state and 0 integrity, which is exactly what
        // validateShape requires of a relic.
        return new DoriaConsecrationRecord(
            recordId,
            ownerId,
            ownerName,
            sourceRelicId,
            DoriaConsecrationMode.RELIC,
            revision,
            createdAt,
            createdAt,
            ItemStack.f_41583_,
            null,
            null,
            null,
            null,
            0,
            blessedItemId
        );
    }

    /**
     * Each mode must carry all of its own state and none of the other mode's; any violation throws
     * IllegalArgumentException.
     */
    private void validateShape() {
        if (mode == DoriaConsecrationMode.SANCTUARY) {
            if (storedSourceStack.m_41619_()
                || dimension == null
                || corePos == null
                || size == null
                || bounds == null) {
                throw new IllegalArgumentException("sanctuary record is incomplete");
            }
            // Bounds are recomputed from core and size and must be equal to the supplied bounds,
            // not just overlap them.
            DoriaBounds expected = DoriaBounds.centeredAt(
                corePos.m_123341_(), corePos.m_123343_(), size);
            if (!expected.equals(bounds)) {
                throw new IllegalArgumentException("sanctuary bounds do not match core and size");
            }
            if (blessedItemId != null) {
                throw new IllegalArgumentException("sanctuary record cannot contain blessed item id");
            }
        } else {
            if (blessedItemId == null) {
                throw new IllegalArgumentException("relic record requires blessed item id");
            }
            if (!storedSourceStack.m_41619_()
                || dimension != null
                || corePos != null
                || size != null
                || bounds != null) {
                throw new IllegalArgumentException("relic record contains sanctuary state");
            }
        }
    }

    /**
     * Common fields are written first; sanctuary-only keys are written only for sanctuary records
     * and the blessed item id only for relics.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_(RECORD_ID, recordId);
        tag.m_128362_(OWNER_ID, ownerId);
        tag.m_128359_(OWNER_NAME, ownerName);
        tag.m_128362_(SOURCE_ID, sourceRelicId);
        tag.m_128359_(MODE, mode.name());
        tag.m_128356_(REVISION, revision);
        tag.m_128356_(CREATED_AT, createdAt);
        tag.m_128356_(UPDATED_AT, updatedAt);
        if (mode == DoriaConsecrationMode.SANCTUARY) {
            tag.m_128365_(SOURCE_STACK, storedSourceStack.m_41739_(new CompoundTag()));
            tag.m_128359_(DIMENSION, dimension.toString());
            tag.m_128356_(CORE_POS, corePos.m_121878_());
            tag.m_128359_(SIZE, size.name());
            tag.m_128405_(MIN_X, bounds.minX());
            tag.m_128405_(MAX_X, bounds.maxX());
            tag.m_128405_(MIN_Z, bounds.minZ());
            tag.m_128405_(MAX_Z, bounds.maxZ());
            tag.m_128405_(INTEGRITY, integrity);
            tag.m_128356_(LAST_INTEGRITY_DAMAGE_AT, lastIntegrityDamageAt);
            tag.m_128359_(SANCTUARY_NAME, sanctuaryName);
            tag.m_128359_(INSCRIPTION, inscription);
            tag.m_128379_(BOUNDARY_PREVIEW, boundaryPreview);
        } else {
            tag.m_128362_(BLESSED_ITEM_ID, blessedItemId);
        }
        return tag;
    }

    /**
     * Returns empty instead of throwing for malformed tags; the catch below also covers
     * Enum.valueOf failures for an unknown mode or size name.
     */
    public static Optional<DoriaConsecrationRecord> load(CompoundTag tag) {
        try {
            // The three UUID keys are checked up front because every record needs them.
            if (!tag.m_128403_(RECORD_ID)
                || !tag.m_128403_(OWNER_ID)
                || !tag.m_128403_(SOURCE_ID)) return Optional.empty();
            DoriaConsecrationMode mode = DoriaConsecrationMode.valueOf(tag.m_128461_(MODE));
            UUID recordId = tag.m_128342_(RECORD_ID);
            UUID ownerId = tag.m_128342_(OWNER_ID);
            String ownerName = tag.m_128461_(OWNER_NAME);
            UUID sourceId = tag.m_128342_(SOURCE_ID);
            long revision = tag.m_128454_(REVISION);
            long createdAt = tag.m_128454_(CREATED_AT);
            // 4 is the NBT long tag type
            long updatedAt = tag.m_128425_(UPDATED_AT, Tag.TAG_LONG)
                ? tag.m_128454_(UPDATED_AT) : createdAt;
            // The relic branch needs a blessed item id; every sanctuary key is ignored.
            if (mode == DoriaConsecrationMode.RELIC) {
                if (!tag.m_128403_(BLESSED_ITEM_ID)) return Optional.empty();
                DoriaConsecrationRecord record = relic(
                    recordId,
                    ownerId,
                    ownerName,
                    sourceId,
                    revision,
                    createdAt,
                    tag.m_128342_(BLESSED_ITEM_ID)
                );
                // The factories set updatedAt equal to createdAt, so the stored value is put back
                // afterwards, with the same clamp.
                record.updatedAt = Math.max(record.createdAt, updatedAt);
                return Optional.of(record);
            }
            ItemStack source = ItemStack.m_41712_(tag.m_128469_(SOURCE_STACK));
            ResourceLocation dimension = ResourceLocation.m_135820_(tag.m_128461_(DIMENSION));
            DoriaSanctuarySize size = DoriaSanctuarySize.valueOf(tag.m_128461_(SIZE));
            BlockPos corePos = BlockPos.m_122022_(tag.m_128454_(CORE_POS));
            // The persisted bounds are read apart from the rebuilt ones so they can be compared
            // once the factory has recomputed them.
            DoriaBounds persistedBounds = new DoriaBounds(
                tag.m_128451_(MIN_X),
                tag.m_128451_(MAX_X),
                tag.m_128451_(MIN_Z),
                tag.m_128451_(MAX_Z)
            );
            DoriaConsecrationRecord record = sanctuary(
                recordId,
                ownerId,
                ownerName,
                sourceId,
                revision,
                createdAt,
                source,
                dimension,
                corePos,
                size,
                tag.m_128451_(INTEGRITY)
            );
            record.updatedAt = Math.max(record.createdAt, updatedAt);
            // Restored after construction because the constructor has no parameters for these
            // fields.
            record.lastIntegrityDamageAt = Math.max(0L, tag.m_128454_(LAST_INTEGRITY_DAMAGE_AT));
            // Saved text goes through cleanText again with the same limits as
            // updateSanctuaryProfile, 24 and 50 characters.
            record.sanctuaryName = cleanText(tag.m_128461_(SANCTUARY_NAME), 24);
            record.inscription = cleanText(tag.m_128461_(INSCRIPTION), 50);
            record.boundaryPreview = tag.m_128471_(BOUNDARY_PREVIEW);
            // Rewrites the preset onto the rebuilt source stack so it matches the loaded name,
            // inscription, size and preview.
            record.savePresetToSource();
            // A tag whose saved min/max values differ from the bounds recomputed from core and
            // size is rejected, not corrected.
            if (!record.bounds.equals(persistedBounds)) return Optional.empty();
            return Optional.of(record);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return Optional.empty();
        }
    }

    public UUID recordId() {
        return recordId;
    }

    public UUID ownerId() {
        return ownerId;
    }

    public String ownerName() {
        return ownerName;
    }

    public UUID sourceRelicId() {
        return sourceRelicId;
    }

    public DoriaConsecrationMode mode() {
        return mode;
    }

    public long revision() {
        return revision;
    }

    public long createdAt() {
        return createdAt;
    }

    public long updatedAt() {
        return updatedAt;
    }

    public ItemStack storedSourceStack() {
        return storedSourceStack.m_41777_();
    }

    public ResourceLocation dimension() {
        return dimension;
    }

    public BlockPos corePos() {
        return corePos;
    }

    public DoriaSanctuarySize size() {
        return size;
    }

    public DoriaBounds bounds() {
        return bounds;
    }

    public int integrity() {
        return integrity;
    }

    public long lastIntegrityDamageAt() {
        return lastIntegrityDamageAt;
    }

    public String sanctuaryName() {
        // A blank stored name falls back to the owner name followed by a fixed suffix; the field
        // itself stays empty.
        return sanctuaryName.isBlank() ? ownerName + "\u7684\u8056\u5730" : sanctuaryName;
    }

    public String inscription() {
        return inscription;
    }

    public boolean boundaryPreview() {
        return boundaryPreview;
    }

    public UUID blessedItemId() {
        return blessedItemId;
    }

    /**
     * Clamps like the constructor but leaves updatedAt unchanged; the two-argument overload also
     * advances updatedAt.
     */
    public void setIntegrity(int integrity) {
        this.integrity = Math.max(0, Math.min(DoriaRules.CORE_MAX_INTEGRITY, integrity));
    }

    public void setIntegrity(int integrity, long updatedAt) {
        setIntegrity(integrity);
        this.updatedAt = Math.max(createdAt, updatedAt);
    }

    /**
     * Ignores relic records and amounts of zero or less. Example: integrity 10, amount 4, time 100
     * gives integrity 6, updatedAt max(createdAt, 100) and lastIntegrityDamageAt max(previous,
     * 100); a negative time counts as 0 there.
     */
    public void damageIntegrity(int amount, long damagedAt) {
        if (mode != DoriaConsecrationMode.SANCTUARY || amount <= 0) return;
        setIntegrity(integrity - amount, damagedAt);
        lastIntegrityDamageAt = Math.max(lastIntegrityDamageAt, Math.max(0L, damagedAt));
    }

    /**
     * Like the other sanctuary mutators, this does nothing for relic records and writes the preset
     * before stamping updatedAt.
     */
    public void updateSanctuaryProfile(String name, String inscription, long updatedAt) {
        if (mode != DoriaConsecrationMode.SANCTUARY) return;
        this.sanctuaryName = cleanText(name, 24);
        this.inscription = cleanText(inscription, 50);
        savePresetToSource();
        this.updatedAt = Math.max(createdAt, updatedAt);
    }

    /**
     * A null size is ignored; the bounds are centred again on the unchanged core.
     */
    public void resize(DoriaSanctuarySize size, long updatedAt) {
        if (mode != DoriaConsecrationMode.SANCTUARY || size == null) return;
        this.size = size;
        this.bounds = DoriaBounds.centeredAt(corePos.m_123341_(), corePos.m_123343_(), size);
        savePresetToSource();
        this.updatedAt = Math.max(createdAt, updatedAt);
    }

    public void setBoundaryPreview(boolean boundaryPreview, long updatedAt) {
        if (mode != DoriaConsecrationMode.SANCTUARY) return;
        this.boundaryPreview = boundaryPreview;
        savePresetToSource();
        this.updatedAt = Math.max(createdAt, updatedAt);
    }

    /**
     * Turns CR and LF into spaces, trims, truncates, then trims again so the cut leaves no
     * trailing space. Example: "abcd efg" with a maximum of 5 becomes "abcd " and then "abcd";
     * null gives "".
     */
    private static String cleanText(String value, int maximumLength) {
        if (value == null) return "";
        String cleaned = value.replace('\n', ' ').replace('\r', ' ').trim();
        return cleaned.length() <= maximumLength
            ? cleaned : cleaned.substring(0, maximumLength).trim();
    }

    /**
     * Pushes the current presets onto the stored source stack through
     * DoriaItemIdentity.writeSanctuaryPreset.
     */
    private void savePresetToSource() {
        DoriaItemIdentity.writeSanctuaryPreset(
            storedSourceStack, sanctuaryName, inscription, size, boundaryPreview);
    }

    /**
     * Only relic records have a blessing identity; calling this on a sanctuary throws
     * IllegalStateException.
     */
    public DoriaBlessingIdentity blessingIdentity() {
        if (mode != DoriaConsecrationMode.RELIC) {
            throw new IllegalStateException("sanctuary record has no blessed item identity");
        }
        return new DoriaBlessingIdentity(ownerId, sourceRelicId, blessedItemId, revision);
    }

    /**
     * Salvage path for a tag that load could not parse: it needs only an owner id and a compound
     * source stack. It returns empty when either is missing or when m_41619_ is true for the
     * decoded stack.
     */
    static Optional<PendingRecovery> recoverMalformedSanctuary(CompoundTag tag) {
        // 10 is the NBT compound tag type
        if (tag.m_128403_(OWNER_ID)
            && tag.m_128425_(SOURCE_STACK, Tag.TAG_COMPOUND)) {
            ItemStack stack = ItemStack.m_41712_(tag.m_128469_(SOURCE_STACK));
            if (stack.m_41619_()) return Optional.empty();
            return Optional.of(new PendingRecovery(tag.m_128342_(OWNER_ID), stack));
        }
        return Optional.empty();
    }

    /**
     * Pairs the owner id with the decoded source stack recovered from a malformed sanctuary tag.
     */
    record PendingRecovery(UUID ownerId, ItemStack stack) {
    }
}
