package com.example.mymod.codex.client.tome;

import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.client.CodexEntryDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The tome's in-memory index over the codex.
 *
 * <p>Siblings group out of {@link CodexEntries}, dates and illumination come
 * from the recorded discovery. It also tracks which entries were revealed
 * during this session.
 */
final class CodexArchive {

    /** One discovered thing, fully resolved for drawing - never null beyond {@link #discovery}. */
    record Entry(
            String id,
            CodexCategory category,
            boolean mythic,
            ItemStack icon,
            /** Null while the entry is not yet recorded. */
            @Nullable CodexDiscovery discovery,
            CodexEntryDefinition definition,
            List<ItemStack> pieces
    ) {

        boolean recorded() {
            return discovery != null;
        }

        /** Heading name. */
        Component name() {
            // A grouped entry takes its name from the group's key, and any other entry uses the
            // icon stack's name.
            return CodexEntries.groupForEntry(id)
                    .<Component>map(group -> Component.m_237115_(group.nameKey()))
                    .orElseGet(() -> TomeDraw.plain(icon.m_41786_()));
        }
    }

    private final List<Entry> entries;
    private final Map<String, Entry> byId = new HashMap<>();
    private final Map<CodexCategory, List<Entry>> byCategory = new EnumMap<>(CodexCategory.class);
    private final List<Entry> reading;
    private final List<Entry> recent;
    private final Set<String> revealedThisSession = new HashSet<>();

    private CodexArchive(List<Entry> entries, List<Entry> recent) {
        // Each chapter list is created even when empty, so chapter and the count methods never see
        // a null list.
        this.entries = List.copyOf(entries);
        for (CodexCategory category : CodexCategory.values()) {
            byCategory.put(category, new ArrayList<>());
        }
        List<Entry> reading = new ArrayList<>();
        for (Entry entry : this.entries) {
            byId.put(entry.id(), entry);
            byCategory.get(entry.category()).add(entry);
        }
        // Walking chapters in enum order keeps reading aligned with the chapter-major sort from
        // build, so neighbour steps across chapter boundaries in display order.
        for (CodexCategory category : CodexCategory.values()) {
            for (Entry entry : byCategory.get(category)) {
                if (entry.recorded()) {
                    reading.add(entry);
                }
            }
        }
        this.reading = List.copyOf(reading);
        this.recent = List.copyOf(recent);
    }

    /** Builds the archive: expected entries ∪ discovered ones, chronological within chapter. */
    static CodexArchive build(
            Collection<String> expectedIds,
            List<CodexDiscovery> discoveries,
            Map<String, CodexEntryDefinition> definitions,
            Function<String, CodexCategory> categoryOf,
            Predicate<String> isMythicTagged
    ) {
        Map<String, CodexDiscovery> byId = new HashMap<>();
        Map<String, Integer> sequence = new HashMap<>();
        for (int i = 0; i < discoveries.size(); i++) {
            CodexDiscovery discovery = discoveries.get(i);
            // A repeated item id keeps its last discovery, and its sequence becomes the last
            // index, so the later ledger record wins.
            byId.put(discovery.itemId(), discovery);
            sequence.put(discovery.itemId(), i);
        }

        // Insertion order lets a discovered id appear once even when it is also expected. That
        // order is not the final one, because entries are re-sorted below.
        Set<String> ids = new LinkedHashSet<>();
        discoveries.forEach(discovery -> ids.add(discovery.itemId()));
        expectedIds.stream().sorted().forEach(ids::add);

        List<Entry> entries = new ArrayList<>();
        for (String id : ids) {
            String iconItem = CodexEntries.groupForEntry(id)
                    .map(CodexEntries.EntryGroup::iconItemId)
                    .orElse(id);
            // A missing definition is replaced with a fallback built on the group's icon item, or
            // on the id itself when there is no group.
            CodexEntryDefinition definition = definitions.getOrDefault(
                    id, CodexEntryDefinition.fallback(id, iconItem));
            List<ItemStack> pieces = CodexEntries.groupForEntry(id)
                    .map(group -> group.pieceIds().stream().map(CodexArchive::stack).toList())
                    .orElse(List.of());
            // The rarity text is matched case-insensitively, and a tag check can mark an entry
            // mythic on its own.
            boolean mythic = "mythic".equalsIgnoreCase(definition.rarity())
                    || isMythicTagged.test(id);
            entries.add(new Entry(
                    id,
                    categoryOf.apply(id),
                    mythic,
                    stack(definition.iconItemId()),
                    byId.get(id),
                    definition,
                    pieces));
        }

        // Chapters in their fixed order, each chapter's recorded entries by
        // discovery day, unrecorded ones after, ledger order breaking ties.
        entries.sort(Comparator
                .comparing((Entry entry) -> entry.category().ordinal())
                .thenComparing(entry -> !entry.recorded())
                .thenComparingLong(entry -> entry.recorded() ? entry.discovery().day() : 0L)
                .thenComparingInt(entry -> sequence.getOrDefault(entry.id(), Integer.MAX_VALUE))
                .thenComparing(Entry::id));

        List<Entry> recent = entries.stream()
                .filter(Entry::recorded)
                .sorted(Comparator
                        .comparingLong((Entry entry) -> entry.discovery().day())
                        .thenComparingInt(entry -> sequence.getOrDefault(entry.id(), 0))
                        .reversed())
                .toList();
        return new CodexArchive(entries, recent);
    }

    static ItemStack stack(String itemId) {
        ResourceLocation key = ResourceLocation.m_135820_(itemId);
        Item item = key == null ? null : ForgeRegistries.ITEMS.getValue(key);
        // If the id does not parse, is missing from the registry, or resolves to the excluded
        // item, the stack uses a fixed substitute item, so an icon is never null.
        return new ItemStack(item == null || item == Items.f_41852_ ? Items.f_42127_ : item);
    }

    List<Entry> entries() {
        return entries;
    }

    @Nullable
    Entry get(String id) {
        return byId.get(id);
    }

    List<Entry> chapter(CodexCategory category) {
        // This list is mutable and shared with the archive, so callers must not modify it.
        return byCategory.get(category);
    }

    /** Number of recorded entries. */
    int recordedCount() {
        return reading.size();
    }

    int total() {
        return entries.size();
    }

    int recordedCount(CodexCategory category) {
        int count = 0;
        for (Entry entry : byCategory.get(category)) {
            if (entry.recorded()) {
                count++;
            }
        }
        return count;
    }

    List<Entry> reading() {
        return reading;
    }

    List<Entry> recent() {
        return recent;
    }

    boolean unread(Entry entry) {
        // An entry counts as unread only if it is recorded, and neither its stored discovery nor
        // this session has revealed it.
        return entry.recorded()
                && !entry.discovery().revealed()
                && !revealedThisSession.contains(entry.id());
    }

    int unreadCount(CodexCategory category) {
        int count = 0;
        for (Entry entry : byCategory.get(category)) {
            if (unread(entry)) {
                count++;
            }
        }
        return count;
    }

    int unreadCount() {
        int count = 0;
        for (Entry entry : entries) {
            if (unread(entry)) {
                count++;
            }
        }
        return count;
    }

    /**
     * This only changes session state; the discovery's own revealed flag is not touched here.
     * Unknown ids are accepted and simply never match.
     */
    void markRevealed(String id) {
        revealedThisSession.add(id);
    }

    @Nullable
    Entry neighbour(Entry entry, int delta) {
        // Entries not in reading, such as unrecorded ones or those from another archive, have no
        // neighbours. A step past either end also yields null.
        int index = reading.indexOf(entry);
        if (index < 0) {
            return null;
        }
        int target = index + delta;
        return target < 0 || target >= reading.size() ? null : reading.get(target);
    }
}
