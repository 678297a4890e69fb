package com.example.mymod.codex;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Which entries the codex holds and where each belongs. Items tagged codex_entries are entries of
 * their own, except the pieces of an armour set, which share their group's single entry.
 */
public final class CodexEntries {
    /**
     * A piece id should belong to only one group; groupForItem takes the first group in GROUPS
     * that lists it.
     */
    public static final EntryGroup STARLIGHT_SET = group("starlight_set", "starlight_crown",
            "starlight_chestplate", "starlight_leggings", "starlight_boots");
    public static final EntryGroup STASIS_SET = group("stasis_set", "stasis_crown",
            "stasis_chestplate", "stasis_leggings", "stasis_boots");
    public static final EntryGroup KINGS_SET = group("kings_set", "kings_crown",
            "kings_chestplate", "kings_leggings", "kings_boots");
    /**
     * This order is the order in which group entries follow the tagged items in expectedEntryIds.
     */
    public static final Collection<EntryGroup> GROUPS = List.of(STARLIGHT_SET, STASIS_SET, KINGS_SET);

    private static final TagKey<Item> ENTRIES = tag("codex_entries");
    private static final TagKey<Item> WEAPONS = tag("codex_weapons");
    private static final TagKey<Item> EQUIPMENT = tag("codex_equipment");
    public static final TagKey<Item> MYTHIC = tag("mythic_items");

    private CodexEntries() {
    }

    /**
     * Tagged items in registry order, each set piece replaced by its group's id, then every group;
     * the set drops repeats. Read from the live tags on each call, so a data reload shows at once.
     */
    public static Collection<String> expectedEntryIds() {
        Set<String> ids = new LinkedHashSet<>();
        for (Item item : ForgeRegistries.ITEMS.getValues()) {
            // Every registered item is tested through a new stack on every call, so each call
            // walks the whole item registry.
            if (!new ItemStack(item).m_204117_(ENTRIES)) {
                continue;
            }
            String itemId = String.valueOf(ForgeRegistries.ITEMS.getKey(item));
            // Tagged set pieces are skipped here; their group's id is added below either way.
            if (groupForItem(itemId).isEmpty()) {
                ids.add(itemId);
            }
        }
        // A group is an entry even when none of its pieces is tagged.
        GROUPS.forEach(group -> ids.add(group.entryId()));
        // A LinkedHashSet, so contains is fast and the order is registry order followed by the
        // groups.
        return ids;
    }

    /**
     * Groups are equipment before any tag is read; an entry in neither tag, or whose id names no
     * item, is an item.
     */
    public static CodexCategory categoryForEntry(String entryId) {
        if (groupForEntry(entryId).isPresent()) {
            return CodexCategory.EQUIPMENT;
        }
        // A null id counts as an item.
        ResourceLocation id = ResourceLocation.m_135820_(entryId);
        Item item = id == null ? null : ForgeRegistries.ITEMS.getValue(id);
        if (item == null) {
            return CodexCategory.ITEM;
        }
        ItemStack stack = new ItemStack(item);
        // Weapons are checked first, so an item in both tags is a weapon.
        if (stack.m_204117_(WEAPONS)) {
            return CodexCategory.WEAPON;
        }
        return stack.m_204117_(EQUIPMENT) ? CodexCategory.EQUIPMENT : CodexCategory.ITEM;
    }

    public static Optional<EntryGroup> groupForEntry(String entryId) {
        return GROUPS.stream().filter(group -> group.entryId().equals(entryId)).findFirst();
    }

    public static Optional<EntryGroup> groupForItem(String itemId) {
        // Compares full ids with namespace, for example fantasyweapons:kings_boots.
        return GROUPS.stream().filter(group -> group.pieceIds().contains(itemId)).findFirst();
    }

    /**
     * The first piece is the icon, for example fantasyweapons:starlight_crown for the
     * fantasyweapons:starlight_set entry named codex.fantasyweapons.group.starlight_set.
     */
    private static EntryGroup group(String path, String... pieces) {
        // At least one piece is required, because pieces[0] is read for the icon.
        return new EntryGroup("fantasyweapons:" + path, "codex.fantasyweapons.group." + path,
                "fantasyweapons:" + pieces[0],
                Arrays.stream(pieces).map(piece -> "fantasyweapons:" + piece).toList());
    }

    private static TagKey<Item> tag(String path) {
        // Every tag is in the fantasyweapons namespace, for example fantasyweapons:codex_entries.
        return TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("fantasyweapons", path));
    }

    public record EntryGroup(String entryId, String nameKey, String iconItemId, List<String> pieceIds) {
    }
}
