package com.example.mymod.LootToken;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * A player's loot warehouse. The latest draw is the active batch, one entry per result, until it is
 * claimed, stored or rerolled; archived entries (batch id 0) merge equal items into one counted
 * entry.
 */
public final class LootWarehouseData {
    private static final String ENTRIES_KEY = "entries";
    private static final String NEXT_ID_KEY = "next_id";
    private static final String NEXT_BATCH_KEY = "next_batch";
    private static final String ACTIVE_POOL_KEY = "active_pool";
    private static final String ID_KEY = "id";
    private static final String ITEM_KEY = "item";
    private static final String COUNT_KEY = "count";
    private static final String BATCH_KEY = "batch";

    /**
     * Archived entries are unique per item and tags. Active entries may repeat, one per draw
     * result.
     */
    private final List<Entry> entries = new ArrayList<>();
    private long nextId = 1L;
    /**
     * Batch ids start at 1 so that 0 can mean archived.
     */
    private long nextBatchId = 1L;
    private ResourceLocation activePoolId = LootTokenPools.NORMAL_POOL_ID;

    public List<EntryView> archivedEntries() {
        // Both views keep list order. Archiving adds new entries at the end.
        return entries.stream().filter(entry -> entry.batchId == 0L).map(Entry::view).toList();
    }

    public List<EntryView> activeEntries() {
        return entries.stream().filter(entry -> entry.batchId != 0L).map(Entry::view).toList();
    }

    /**
     * The pool of the latest draw; it stays after the batch is archived so a reroll uses it.
     */
    public ResourceLocation activePoolId() {
        return activePoolId;
    }

    public boolean hasActiveBatch() {
        return entries.stream().anyMatch(entry -> entry.batchId != 0L);
    }

    /**
     * Empty results are skipped; each other result becomes its own active entry.
     */
    public void beginBatch(ResourceLocation poolId, List<ItemStack> items) {
        // The previous batch is archived before the new one starts, so only one batch id is ever
        // active at a time.
        archiveActiveBatch();
        activePoolId = poolId;
        long batchId = nextBatchId++;
        for (ItemStack stack : items) {
            if (!stack.m_41619_()) {
                // Each entry keeps a one-item template beside the result's own count.
                entries.add(new Entry(nextId++, template(stack), stack.m_41613_(), batchId));
            }
        }
    }

    public void archiveActiveBatch() {
        // Loops over a copy because entries are removed, and archive may add, during the loop.
        for (Entry entry : List.copyOf(entries)) {
            if (entry.batchId != 0L) {
                entries.remove(entry);
                archive(entry.template, entry.count);
            }
        }
    }

    /**
     * Removes the refined rewards from the active batch and returns how many items went.
     */
    public int dissolveActiveRefinedRewards() {
        int dissolved = 0;
        for (Entry entry : List.copyOf(entries)) {
            // Refined rewards leave without being archived. Entries of 3 and 1 return 4.
            if (entry.batchId != 0L && LootTokenPools.isRefinedReward(entry.template)) {
                entries.remove(entry);
                dissolved += entry.count;
            }
        }
        return dissolved;
    }

    /**
     * @throws IllegalArgumentException for an empty stack
     */
    public void addArchived(ItemStack stack) {
        if (stack.m_41619_()) {
            throw new IllegalArgumentException("Cannot archive an empty stack");
        }
        archive(template(stack), stack.m_41613_());
    }

    /**
     * Null when no entry has that id.
     */
    public @Nullable EntryView find(long id) {
        return entries.stream().filter(entry -> entry.id == id).findFirst().map(Entry::view).orElse(null);
    }

    /**
     * The entry goes once nothing is left of it.
     */
    public void removeAmount(long id, int amount) {
        // An unknown id is ignored. The loop returns right after removing, so iteration never
        // continues past the removal.
        for (Entry entry : entries) {
            if (entry.id == id) {
                // Amount is not checked against count. Anything that ends at zero or below removes
                // the entry.
                entry.count -= amount;
                if (entry.count <= 0) {
                    entries.remove(entry);
                }
                return;
            }
        }
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry entry : entries) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128356_(ID_KEY, entry.id);
            // The template is saved with a count of 1, and the real amount is stored beside it.
            entryTag.m_128365_(ITEM_KEY, entry.template.m_41739_(new CompoundTag()));
            entryTag.m_128405_(COUNT_KEY, entry.count);
            entryTag.m_128356_(BATCH_KEY, entry.batchId);
            list.add(entryTag);
        }
        tag.m_128365_(ENTRIES_KEY, list);
        tag.m_128356_(NEXT_ID_KEY, nextId);
        tag.m_128356_(NEXT_BATCH_KEY, nextBatchId);
        tag.m_128359_(ACTIVE_POOL_KEY, activePoolId.toString());
        return tag;
    }

    /**
     * Entries whose item no longer loads, or with nothing left, are dropped.
     */
    public void deserializeNBT(CompoundTag tag) {
        entries.clear();
        ListTag list = tag.m_128437_(ENTRIES_KEY, Tag.TAG_COMPOUND);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag entryTag = list.m_128728_(index);
            ItemStack template = ItemStack.m_41712_(entryTag.m_128469_(ITEM_KEY));
            int count = entryTag.m_128451_(COUNT_KEY);
            if (!template.m_41619_() && count > 0) {
                entries.add(new Entry(entryTag.m_128454_(ID_KEY), template, count, entryTag.m_128454_(BATCH_KEY)));
            }
        }
        // A missing or zero counter restarts at 1, so a new batch never gets the archived id 0.
        nextId = Math.max(1L, tag.m_128454_(NEXT_ID_KEY));
        nextBatchId = Math.max(1L, tag.m_128454_(NEXT_BATCH_KEY));
        ResourceLocation pool = ResourceLocation.m_135820_(tag.m_128461_(ACTIVE_POOL_KEY));
        // A pool id that does not parse falls back to the normal pool.
        activePoolId = pool == null ? LootTokenPools.NORMAL_POOL_ID : pool;
    }

    /**
     * Merges into an archived entry of the same item and tags, or starts a new one.
     */
    private void archive(ItemStack template, int count) {
        for (Entry entry : entries) {
            // Only archived entries are merged into. Active entries are never grown by archiving.
            if (entry.batchId == 0L && ItemStack.m_150942_(entry.template, template)) {
                entry.count += count;
                return;
            }
        }
        entries.add(new Entry(nextId++, template, count, 0L));
    }

    private static ItemStack template(ItemStack stack) {
        ItemStack template = stack.m_41777_();
        template.m_41764_(1);
        return template;
    }

    private static final class Entry {
        private final long id;
        private final ItemStack template;
        private int count;
        private final long batchId;

        private Entry(long id, ItemStack template, int count, long batchId) {
            this.id = id;
            this.template = template;
            this.count = count;
            this.batchId = batchId;
        }

        private EntryView view() {
            return new EntryView(id, template.m_41777_(), count, batchId);
        }
    }

    /**
     * A snapshot of one entry; batch id 0 means archived.
     */
    public record EntryView(long id, ItemStack template, int count, long batchId) {
        /**
         * The amount is applied as given and is not capped by count.
         */
        public ItemStack createStack(int amount) {
            ItemStack stack = template.m_41777_();
            stack.m_41764_(amount);
            return stack;
        }
    }
}
