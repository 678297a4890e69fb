package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.title.TitleScreenAction;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * The boundary through which the tome reads game state and triggers game actions.
 */
public interface TomeHost {

    // ----- Concepts -----
    int conceptLevel(String conceptId);

    /**
     * The answer depends on the level as well as the concept id, so the same concept can be on at
     * one level and off at another.
     */
    boolean conceptEnabled(String conceptId, int level);

    int conceptIngredients(ConceptDeconstructionDefinition concept);

    boolean conceptPrerequisiteMissing(String conceptId);

    /**
     * The level is passed along so the action applies to a particular level of the concept.
     */
    void conceptAction(String conceptId, ConceptDeconstructionService.Action action, int level);

    // ----- Settings -----
    boolean guardianEffectSetting();

    boolean suppressionSetting();

    boolean guanlanCircular();

    void revealEntry(String entryId);

    // ----- Doria resonance -----
    boolean doriaSanctuary();

    void openDoriaResonance();

    // ----- The Lone King's Aura -----
    boolean loneKingAuraUnlocked();

    boolean loneKingAuraShown();

    void toggleLoneKingAura();

    // ----- Titles -----
    void titleAction(TitleScreenAction action, String value);

    // ----- Appearance -----
    void appearanceAction(String weaponId, WeaponAppearanceService.Action action,
            @Nullable UUID storedSkinId, int recycleSlot);

    // ----- Player state -----
    List<ItemStack> inventory();

    boolean legendMet(String legendId);

    // ----- Lifecycle -----

    /** Closes the tome. */
    void close();

    /** The player's id, if known. */
    @Nullable
    UUID playerId();
}
