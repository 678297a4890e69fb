package com.example.mymod.codex.client;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * How one codex entry is laid out in the tome: its icon, its rarity and its spreads of pages.
 */
public record CodexEntryDefinition(String entryId, String iconItemId, String rarity, List<SpreadDefinition> spreads) {
    public CodexEntryDefinition {
        // Copied so that later changes to the caller's list do not reach the definition; a null
        // list or element throws.
        spreads = List.copyOf(spreads);
    }

    /**
     * One artifact spread whose right page reads codex.fantasyweapons.entry.&lt;path&gt;.lore and
     * .mechanics; keys missing from the language fall back to the generic texts when drawn.
     */
    public static CodexEntryDefinition fallback(String entryId, String iconItemId) {
        ResourceLocation id = ResourceLocation.m_135820_(entryId);
        // Only the path is used, so fantasyweapons:kings_set gives
        // codex.fantasyweapons.entry.kings_set. An id that does not parse is used whole.
        String base = "codex.fantasyweapons.entry." + (id == null ? entryId : id.m_135815_());
        return new CodexEntryDefinition(entryId, iconItemId, "legendary", List.of(new SpreadDefinition(
                Layout.ARTIFACT, "", List.of(), "", List.of(base + ".lore", base + ".mechanics"))));
    }

    /**
     * A blank right title is allowed; the artifact layout then shows its chronicle heading.
     */
    public record SpreadDefinition(Layout layout, String leftTitleKey, List<String> leftBodyKeys,
                                   String rightTitleKey, List<String> rightBodyKeys) {
        public SpreadDefinition {
            // Copied for the same reason as spreads; a null list or key throws.
            leftBodyKeys = List.copyOf(leftBodyKeys);
            rightBodyKeys = List.copyOf(rightBodyKeys);
        }
    }

    public enum Layout {
        ARTIFACT,
        TEXT,
        SET_CONSTELLATION
    }
}
