/*
 * Keeps, for the whole server, the consecration records plus two per-owner queues: item stacks
 * waiting to be returned and collapse cooldown end values. Records are indexed three ways, by
 * record id, owner id and source relic id, and addLoaded keeps the three maps in step so each
 * owner and each source relic belongs to at most one record. load decodes the tag newest revision
 * first, turns records that fail to decode or collide into repair counts and recovered item
 * returns, and flags the data for saving when anything was repaired or the version differs. Every
 * mutator here flags the data for saving, and m_7176_ writes all three collections in sorted
 * order.
 */
package com.example.mymod.doria;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

public final class DoriaConsecrationSavedData extends SavedData {
    /**
     * Written on every save; a loaded tag with a different version is flagged so the next save
     * rewrites it at this version.
     */
    public static final int DATA_VERSION = 1;

    private static final String DATA_NAME = "fantasyweapons_doria_consecration";
    private static final String VERSION_KEY = "data_version";
    private static final String RECORDS_KEY = "records";
    private static final String PENDING_RETURNS_KEY = "pending_returns";
    private static final String PENDING_OWNER_KEY = "owner_id";
    private static final String PENDING_STACK_KEY = "stack";
    private static final String PENDING_COOLDOWNS_KEY = "pending_collapse_cooldowns";
    private static final String COOLDOWN_OWNER_KEY = "owner_id";
    private static final String COOLDOWN_UNTIL_KEY = "until";

    /**
     * Primary store; the two index maps below hold record ids that must always point back into
     * this map.
     */
    private final Map<UUID, DoriaConsecrationRecord> records = new HashMap<>();
    private final Map<UUID, UUID> ownerIndex = new HashMap<>();
    private final Map<UUID, UUID> sourceIndex = new HashMap<>();
    /**
     * Stacks queued per owner until drainPendingReturns is called; each list holds copies, never
     * the caller's own stacks.
     */
    private final Map<UUID, List<ItemStack>> pendingReturns = new HashMap<>();
    /**
     * Per-owner cooldown end values; when one owner gets two values, the larger one is kept.
     */
    private final Map<UUID, Long> pendingCollapseCooldowns = new HashMap<>();
    private int loadedVersion = DATA_VERSION;
    /**
     * Counts records rejected during load; it is never reset afterwards.
     */
    private int repairedEntries;

    /**
     * Fetched from the overworld's data storage under DATA_NAME, so every caller on a server
     * shares one instance, loaded from disk or newly created.
     */
    public static DoriaConsecrationSavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(
                DoriaConsecrationSavedData::load,
                DoriaConsecrationSavedData::new,
                DATA_NAME);
    }

    public static DoriaConsecrationSavedData load(CompoundTag tag) {
        DoriaConsecrationSavedData data = new DoriaConsecrationSavedData();
        // A tag with no version reads as 0, which never equals DATA_VERSION and so forces a
        // rewrite.
        data.loadedVersion = tag.m_128425_(VERSION_KEY, Tag.TAG_INT)
                ? tag.m_128451_(VERSION_KEY)
                : 0;
        ListTag recordTags = tag.m_128437_(RECORDS_KEY, Tag.TAG_COMPOUND);
        List<CompoundTag> ordered = new ArrayList<>();
        for (int index = 0; index < recordTags.size(); index++) {
            ordered.add(recordTags.m_128728_(index));
        }
        // Highest revision first, so the newest record wins any owner or source conflict.
        ordered.sort(Comparator.comparingLong(tag2 -> -tag2.m_128454_("revision")));
        for (CompoundTag recordTag : ordered) {
            Optional<DoriaConsecrationRecord> decoded = DoriaConsecrationRecord.load(recordTag);
            // A record is rejected when it cannot be decoded or when its record id, owner or
            // source relic is already taken by a newer record; if a sanctuary item can be
            // recovered from the raw tag, it is queued back to its owner rather than lost.
            if (decoded.isEmpty() || !data.addLoaded(decoded.get())) {
                data.repairedEntries++;
                DoriaConsecrationRecord.recoverMalformedSanctuary(recordTag)
                        .ifPresent(recovery -> data.queuePendingReturn(
                                recovery.ownerId(),
                                recovery.stack()));
            }
        }
        ListTag pendingTags = tag.m_128437_(PENDING_RETURNS_KEY, Tag.TAG_COMPOUND);
        for (int index = 0; index < pendingTags.size(); index++) {
            CompoundTag pendingTag = pendingTags.m_128728_(index);
            // Entries without an owner id are dropped without being counted as repaired.
            if (!pendingTag.m_128403_(PENDING_OWNER_KEY)) {
                continue;
            }
            ItemStack stack = ItemStack.m_41712_(pendingTag.m_128469_(PENDING_STACK_KEY));
            if (!stack.m_41619_()) {
                data.queuePendingReturn(pendingTag.m_128342_(PENDING_OWNER_KEY), stack);
            }
        }
        ListTag cooldownTags = tag.m_128437_(PENDING_COOLDOWNS_KEY, Tag.TAG_COMPOUND);
        for (int index = 0; index < cooldownTags.size(); index++) {
            CompoundTag cooldownTag = cooldownTags.m_128728_(index);
            if (!cooldownTag.m_128403_(COOLDOWN_OWNER_KEY)) {
                continue;
            }
            // Negative values are clamped to 0 and then dropped along with zero; two entries for
            // one owner, say 400 and 900, merge to 900.
            long until = Math.max(0L, cooldownTag.m_128454_(COOLDOWN_UNTIL_KEY));
            if (until > 0L) {
                data.pendingCollapseCooldowns.merge(cooldownTag.m_128342_(COOLDOWN_OWNER_KEY), until,
                        Math::max);
            }
        }
        // Flagging here makes the repaired state and the current version reach disk even if
        // nothing else changes.
        if (data.loadedVersion != DATA_VERSION || data.repairedEntries > 0) {
            data.m_77762_();
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_(VERSION_KEY, DATA_VERSION);
        ListTag recordTags = new ListTag();
        records.values().stream()
                .sorted(Comparator.comparing(record -> record.recordId().toString()))
                .forEach(record -> recordTags.add(record.save()));
        tag.m_128365_(RECORDS_KEY, recordTags);
        ListTag pendingTags = new ListTag();
        pendingReturns.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> entry.getValue().forEach(stack -> {
                    if (stack.m_41619_()) {
                        return;
                    }
                    CompoundTag pendingTag = new CompoundTag();
                    pendingTag.m_128362_(PENDING_OWNER_KEY, entry.getKey());
                    pendingTag.m_128365_(PENDING_STACK_KEY, stack.m_41739_(new CompoundTag()));
                    pendingTags.add(pendingTag);
                }));
        tag.m_128365_(PENDING_RETURNS_KEY, pendingTags);
        ListTag cooldownTags = new ListTag();
        pendingCollapseCooldowns.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    CompoundTag cooldownTag = new CompoundTag();
                    cooldownTag.m_128362_(COOLDOWN_OWNER_KEY, entry.getKey());
                    cooldownTag.m_128356_(COOLDOWN_UNTIL_KEY, entry.getValue());
                    cooldownTags.add(cooldownTag);
                });
        tag.m_128365_(PENDING_COOLDOWNS_KEY, cooldownTags);
        return tag;
    }

    /**
     * All three keys are checked before anything is inserted, so a rejected record leaves every
     * map untouched.
     */
    private boolean addLoaded(DoriaConsecrationRecord record) {
        if (records.containsKey(record.recordId())
                || ownerIndex.containsKey(record.ownerId())
                || sourceIndex.containsKey(record.sourceRelicId())) {
            return false;
        }
        records.put(record.recordId(), record);
        ownerIndex.put(record.ownerId(), record.recordId());
        sourceIndex.put(record.sourceRelicId(), record.recordId());
        return true;
    }

    /**
     * Same uniqueness checks as during load; the data is flagged for saving only when the record
     * was actually added.
     */
    public boolean activate(DoriaConsecrationRecord record) {
        if (!addLoaded(record)) {
            return false;
        }
        m_77762_();
        return true;
    }

    public Optional<DoriaConsecrationRecord> find(UUID recordId) {
        return Optional.ofNullable(records.get(recordId));
    }

    public Optional<DoriaConsecrationRecord> findByOwner(UUID ownerId) {
        // Resolves through the owner index to the primary map, so it finds only what addLoaded or
        // activate indexed.
        return Optional.ofNullable(ownerIndex.get(ownerId)).map(records::get);
    }

    public Optional<DoriaConsecrationRecord> findBySource(UUID sourceId) {
        return Optional.ofNullable(sourceIndex.get(sourceId)).map(records::get);
    }

    /**
     * True only when the identity's source relic maps to a RELIC-mode record whose stored blessing
     * identity accepts it; a sanctuary record for that source gives false.
     */
    public boolean isCanonical(DoriaBlessingIdentity identity) {
        DoriaConsecrationRecord record = findBySource(identity.sourceRelicId()).orElse(null);
        return record != null
                && record.mode() == DoriaConsecrationMode.RELIC
                && record.blessingIdentity().accepts(identity);
    }

    /**
     * Scans every record on each call; only SANCTUARY-mode records in the same dimension whose
     * bounds overlap count.
     */
    public boolean overlapsSanctuary(ResourceLocation dimension, DoriaBounds bounds) {
        return records.values().stream()
                .filter(record -> record.mode() == DoriaConsecrationMode.SANCTUARY)
                .anyMatch(record -> record.dimension().equals(dimension)
                        && record.bounds().overlaps(bounds));
    }

    public Optional<DoriaConsecrationRecord> remove(UUID recordId) {
        DoriaConsecrationRecord removed = records.remove(recordId);
        if (removed == null) {
            return Optional.empty();
        }
        // The two-argument remove deletes an index entry only while it still maps to this record
        // id.
        ownerIndex.remove(removed.ownerId(), recordId);
        sourceIndex.remove(removed.sourceRelicId(), recordId);
        m_77762_();
        return Optional.of(removed);
    }

    /**
     * Changes made to a record's own state are not seen by this class; callers must call this so
     * they reach disk.
     */
    public void markRecordChanged() {
        m_77762_();
    }

    public void queuePendingReturn(UUID ownerId, ItemStack stack) {
        if (ownerId == null || stack == null || stack.m_41619_()) {
            return;
        }
        // Null owners, null stacks and empty stacks are ignored; a copy is stored so later edits
        // to the caller's stack don't change the queue.
        pendingReturns.computeIfAbsent(ownerId, ignored -> new ArrayList<>()).add(stack.m_41777_());
        m_77762_();
    }

    /**
     * Takes the owner's whole queue at once; with nothing queued it returns an immutable empty
     * list and does not flag the data.
     */
    public List<ItemStack> drainPendingReturns(UUID ownerId) {
        List<ItemStack> removed = pendingReturns.remove(ownerId);
        if (removed == null || removed.isEmpty()) {
            return List.of();
        }
        m_77762_();
        // Returns fresh copies in queue order as an unmodifiable list.
        return removed.stream().map(ItemStack::m_41777_).toList();
    }

    public Collection<DoriaConsecrationRecord> records() {
        // A snapshot; later adds or removes do not show in it.
        return List.copyOf(records.values());
    }

    public int pendingReturnCount() {
        return pendingReturns.values().stream().mapToInt(List::size).sum();
    }

    public int pendingReturnCount(UUID ownerId) {
        return pendingReturns.getOrDefault(ownerId, List.of()).size();
    }

    /**
     * Non-positive values are ignored; queuing 1200 and then 800 for one owner leaves 1200.
     */
    public void queueCollapseCooldown(UUID ownerId, long until) {
        if (ownerId == null || until <= 0L) {
            return;
        }
        pendingCollapseCooldowns.merge(ownerId, until, Math::max);
        m_77762_();
    }

    /**
     * Returns 0 when nothing is queued, which matches the value that is never stored; taking a
     * value flags the data for saving.
     */
    public long drainCollapseCooldown(UUID ownerId) {
        Long removed = pendingCollapseCooldowns.remove(ownerId);
        if (removed == null) {
            return 0L;
        }
        m_77762_();
        return removed;
    }

    public int loadedVersion() {
        return loadedVersion;
    }

    public int repairedEntries() {
        return repairedEntries;
    }
}
