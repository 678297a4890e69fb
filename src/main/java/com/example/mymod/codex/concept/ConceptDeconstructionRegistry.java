/*
 * Builds a fixed, read-only table that maps codex entry IDs to deconstruction definitions. Each
 * definition pairs an entry with a maximum attunement, an item tag that selects its ingredients,
 * and a translation key. The table is filled once during class initialization by definitions().
 * Every entry passes through register(), so a repeated ID aborts loading, and the finished map is
 * frozen with Map.copyOf. Callers can only read it through get() and supports(), so the set of
 * fusible entries cannot change at runtime.
 */
package com.example.mymod.codex.concept;

import com.example.mymod.codex.CodexEntries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/**
 * Data registry for entries that support weapon/set deconstruction fusion.
 */
public final class ConceptDeconstructionRegistry {
    /**
     * Item tags in the fantasyweapons namespace that mark valid ingredients for each entry. They
     * are held as constants so the definitions below can refer to them by name. Two entries build
     * their tags inline instead, with the same effect.
     */
    private static final TagKey<Item> STARLIGHT_ARMOR = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "starlight_armor"));
    private static final TagKey<Item> AVALON_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_avalon"));
    private static final TagKey<Item> VOID_WALKER_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_void_walker"));
    private static final TagKey<Item> CELESTIAL_RIFT_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_celestial_rift"));
    private static final TagKey<Item> GOLDEN_RUSH_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_golden_rush"));
    private static final TagKey<Item> CELESTIAL_DOWNFALL_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_celestial_downfall"));
    private static final TagKey<Item> OCHOKOCHI_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_ochokochi"));
    private static final TagKey<Item> REBIRTH_SWORD_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_rebirth_sword"));
    private static final TagKey<Item> SUPERLIGHT_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_superlight"));
    private static final TagKey<Item> PALADIN_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_paladin"));
    private static final TagKey<Item> PHANTOM_CLOAK_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_phantom_cloak"));
    private static final TagKey<Item> STASIS_ARMOR = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_stasis_armor"));
    private static final TagKey<Item> YING_JIE_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_ying_jie"));
    private static final TagKey<Item> VICTORY_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_victory"));
    private static final TagKey<Item> TIANSHU_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_tianshu_edict_sword"));
    private static final TagKey<Item> GUARDIAN_CHARM_ITEMS = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_guardian_charm"));
    /**
     * Built in static initialization after the tag constants above, because the field initializers
     * run in order and definitions() reads those constants. If a duplicate ID is registered, the
     * exception thrown here makes class initialization fail.
     */
    private static final Map<String, ConceptDeconstructionDefinition> DEFINITIONS = definitions();

    /**
     * Static-only holder; it is never instantiated.
     */
    private ConceptDeconstructionRegistry() {
    }

    /**
     * Returns an empty Optional for any ID with no registered definition. The service treats that
     * as "this entry cannot be deconstructed" and ignores the request.
     */
    public static Optional<ConceptDeconstructionDefinition> get(String entryId) {
        return Optional.ofNullable(DEFINITIONS.get(entryId));
    }

    /**
     * Same membership test as get(...).isPresent(), without wrapping the result.
     */
    public static boolean supports(String entryId) {
        return DEFINITIONS.containsKey(entryId);
    }

    /**
     * Collects entries into a LinkedHashMap, then returns an unmodifiable copy. Map.copyOf does
     * not promise to keep insertion order, so nothing should depend on the order entries are
     * listed here. Every entry currently caps attunement at 6.
     */
    private static Map<String, ConceptDeconstructionDefinition> definitions() {
        Map<String, ConceptDeconstructionDefinition> definitions = new LinkedHashMap<>();
        // The guanlan entry builds its tag in place rather than through a field. The service also
        // matches this exact ID string to allow its extra form toggle.
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:guanlan", 6,
                TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_guanlan")),
                "codex.fantasyweapons.concept.guanlan"));
        // Entry IDs taken from CodexEntries, here and for the stasis set, must equal the strings
        // refreshEntryEffects compares against. Otherwise fusing still works but no handler is
        // refreshed.
        register(definitions, new ConceptDeconstructionDefinition(CodexEntries.STARLIGHT_SET.entryId(), 6,
                STARLIGHT_ARMOR, "codex.fantasyweapons.concept.starlight"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:avalon_purification_matrix", 6,
                AVALON_ITEMS, "codex.fantasyweapons.concept.avalon"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:void_walker", 6,
                VOID_WALKER_ITEMS, "codex.fantasyweapons.concept.void_walker"));
        // The entry ID (custom_sword) differs from its tag and translation names (celestial_rift).
        // Lookups and client requests must use the custom_sword ID.
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:custom_sword", 6,
                CELESTIAL_RIFT_ITEMS, "codex.fantasyweapons.concept.celestial_rift"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:golden_rush", 6,
                GOLDEN_RUSH_ITEMS, "codex.fantasyweapons.concept.golden_rush"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:celestial_downfall_bow", 6,
                CELESTIAL_DOWNFALL_ITEMS, "codex.fantasyweapons.concept.celestial_downfall"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:ochokochi", 6,
                OCHOKOCHI_ITEMS, "codex.fantasyweapons.concept.ochokochi"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:rebirth_sword", 6,
                REBIRTH_SWORD_ITEMS, "codex.fantasyweapons.concept.rebirth_sword"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:super_light_bow", 6,
                SUPERLIGHT_ITEMS, "codex.fantasyweapons.concept.superlight"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:paladin", 6,
                PALADIN_ITEMS, "codex.fantasyweapons.concept.paladin"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:phantom_cloak", 6,
                PHANTOM_CLOAK_ITEMS, "codex.fantasyweapons.concept.phantom_cloak"));
        register(definitions, new ConceptDeconstructionDefinition(CodexEntries.STASIS_SET.entryId(), 6,
                STASIS_ARMOR, "codex.fantasyweapons.concept.stasis"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:ying_jie", 6,
                YING_JIE_ITEMS, "codex.fantasyweapons.concept.ying_jie"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:victory", 6,
                VICTORY_ITEMS, "codex.fantasyweapons.concept.victory"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:tianshu_edict_sword", 6,
                TIANSHU_ITEMS, "codex.fantasyweapons.concept.tianshu"));
        // The guardian_charm ID is also checked literally in the service to allow its two extra
        // setting toggles. Renaming it here alone would disable those actions.
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:guardian_charm", 6,
                GUARDIAN_CHARM_ITEMS, "codex.fantasyweapons.concept.guardian_charm"));
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:yukong_boots", 6,
                TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_yukong_boots")),
                "codex.fantasyweapons.concept.yukong"));
        // The time_shield entry uses a translation key named kersain. The key is independent of
        // the entry ID and must match the language files, not the ID.
        register(definitions, new ConceptDeconstructionDefinition("fantasyweapons:time_shield", 6,
                TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("fantasyweapons", "concept_time_shield")),
                "codex.fantasyweapons.concept.kersain"));
        // Freezing the map keeps the static table from being altered after loading, since get()
        // hands out entries from it directly.
        return Map.copyOf(definitions);
    }

    /**
     * Adds one definition keyed by its own entryId(). putIfAbsent returns the existing value when
     * the key is taken, which is how duplicates are detected without overwriting the first entry.
     */
    private static void register(Map<String, ConceptDeconstructionDefinition> definitions,
                                 ConceptDeconstructionDefinition definition) {
        // A duplicate throws instead of silently replacing the earlier definition. For example,
        // registering fantasyweapons:paladin twice stops class loading with this message.
        if (definitions.putIfAbsent(definition.entryId(), definition) != null) {
            throw new IllegalStateException("Duplicate concept deconstruction entry: " + definition.entryId());
        }
    }
}
