package com.example.mymod.codex;

import net.minecraft.nbt.CompoundTag;

/**
 * One recorded codex entry: which entry, on which day, where, how, and whether its page has been
 * read. The item id is the entry id, so a set piece is recorded under its group's id.
 */
public record CodexDiscovery(String itemId, long day, String dimensionId, String biomeId,
                             CodexDiscoverySource source, boolean revealed) {
    private static final String ITEM_ID_KEY = "item_id";
    private static final String DAY_KEY = "day";
    private static final String DIMENSION_KEY = "dimension";
    private static final String BIOME_KEY = "biome";
    private static final String SOURCE_KEY = "source";
    private static final String REVEALED_KEY = "revealed";

    /**
     * A null text becomes empty and a null source LOOT_TOKEN, so saving and encoding never see
     * null.
     */
    public CodexDiscovery {
        itemId = itemId == null ? "" : itemId;
        dimensionId = dimensionId == null ? "" : dimensionId;
        biomeId = biomeId == null ? "" : biomeId;
        source = source == null ? CodexDiscoverySource.LOOT_TOKEN : source;
    }

    public CodexDiscovery reveal() {
        // Returns a new record with revealed set; the original is unchanged, so callers must store
        // the result.
        return new CodexDiscovery(itemId, day, dimensionId, biomeId, source, true);
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(ITEM_ID_KEY, itemId);
        tag.m_128356_(DAY_KEY, day);
        tag.m_128359_(DIMENSION_KEY, dimensionId);
        tag.m_128359_(BIOME_KEY, biomeId);
        // Saved by name, so reordering the enum keeps old saves readable; a renamed constant reads
        // back as LOOT_TOKEN.
        tag.m_128359_(SOURCE_KEY, source.name());
        tag.m_128379_(REVEALED_KEY, revealed);
        return tag;
    }

    /**
     * A tag without an item id reads back with a blank id, which callers drop as invalid; an
     * unknown source name falls back to LOOT_TOKEN.
     */
    public static CodexDiscovery deserializeNBT(CompoundTag tag) {
        CodexDiscoverySource source = CodexDiscoverySource.LOOT_TOKEN;
        for (CodexDiscoverySource candidate : CodexDiscoverySource.values()) {
            // Exact, case-sensitive match; a name that matches no constant leaves the LOOT_TOKEN
            // default.
            if (candidate.name().equals(tag.m_128461_(SOURCE_KEY))) {
                source = candidate;
            }
        }
        // Built through the constructor, so any null text read back still becomes empty.
        return new CodexDiscovery(tag.m_128461_(ITEM_ID_KEY), tag.m_128454_(DAY_KEY),
                tag.m_128461_(DIMENSION_KEY), tag.m_128461_(BIOME_KEY), source,
                tag.m_128471_(REVEALED_KEY));
    }
}
