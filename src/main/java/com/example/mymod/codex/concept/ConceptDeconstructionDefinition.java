package com.example.mymod.codex.concept;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * One deconstructible codex entry: how many attunements it has, which items feed a fusion, and the
 * lang key its per-level texts hang from.
 */
public record ConceptDeconstructionDefinition(String entryId, int maxAttunement, TagKey<Item> ingredient,
                                              String translationKey) {
    /**
     * Empty stacks never count.
     */
    public boolean accepts(ItemStack stack) {
        return !stack.m_41619_() && stack.m_204117_(ingredient);
    }

    /**
     * For example codex.fantasyweapons.concept.guanlan.level.2.title.
     */
    public String levelTitleKey(int level) {
        // The level goes in as given; nothing checks it against maxAttunement.
        return translationKey + ".level." + level + ".title";
    }

    public String levelBodyKey(int level) {
        // Same pattern as the title, ending in .body, for example
        // codex.fantasyweapons.concept.guanlan.level.2.body.
        return translationKey + ".level." + level + ".body";
    }
}
