/*
 * Builds the appearance definition for the CustomSword concept entry: a title key, a predicate
 * matching CustomSword stacks, five slot definitions and the id of the original_rift form option.
 * Slot 0 lists seven weapon forms. Slots 1 to 4 reuse one five-option family list under different
 * slot ids. Each option carries a rarity, a weight and a property map, which
 * CelestialRiftAppearanceResolver later reads by option id.
 */
package com.example.mymod.sword.appearance;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.sword.CustomSword;

import java.util.List;
import java.util.Map;

/**
 * Celestial Rift has five appearance slots: one weapon form and four effect families
 * (rift style, boundary instrument, void echo and sever space).
 */
public final class CelestialRiftAppearanceDefinition {
    /**
     * With these weights, the weapon-form slot sums to 3×40 + 2×12 + 2×3 = 150, and each family
     * slot sums to 2×40 + 2×12 + 3 = 107.
     */
    private static final int MING_WEIGHT = 40;
    private static final int YAO_WEIGHT = 12;
    private static final int JI_WEIGHT = 3;

    private CelestialRiftAppearanceDefinition() {}

    public static WeaponAppearanceDefinition create() {
        // The slot order fixes the index the resolver reads: 1 is rift_style, 2 is
        // boundary_instrument (read by the resolver's hudStyle), 3 is void_echo and 4 is
        // sever_space.
        return new WeaponAppearanceDefinition(
            CustomSword.CONCEPT_ENTRY_ID,
            "appearance.fantasyweapons.celestial_rift.title",
            stack -> stack.m_41720_() instanceof CustomSword,
            List.of(
                weaponForms(),
                familySlot("rift_style"),
                familySlot("boundary_instrument"),
                familySlot("void_echo"),
                familySlot("sever_space")
            ),
            id("form/original_rift")
        );
    }

    private static AppearanceSlotDefinition weaponForms() {
        // Each form option stores its key under appearance_key along with a variant number. The
        // resolver chooses the form from appearance_key alone.
        return new AppearanceSlotDefinition(
            "weapon_form",
            "appearance.fantasyweapons.celestial_rift.slot.weapon_form",
            List.of(
                option("form/original_rift", AppearanceRarity.MING, MING_WEIGHT, "original_rift", 0),
                option("form/frost_realm", AppearanceRarity.MING, MING_WEIGHT, "frost_realm", 1),
                option("form/twilight_realm", AppearanceRarity.MING, MING_WEIGHT, "twilight_realm", 2),
                option("form/star_judgement", AppearanceRarity.YAO, YAO_WEIGHT, "star_judgement", 3),
                option("form/eclipsed_moon", AppearanceRarity.YAO, YAO_WEIGHT, "eclipsed_moon", 4),
                option("form/heaven_gate", AppearanceRarity.JI, JI_WEIGHT, "heaven_gate", 5),
                option("form/dragon_abyss", AppearanceRarity.JI, JI_WEIGHT, "dragon_abyss", 6)
            )
        );
    }

    private static AppearanceSlotDefinition familySlot(String slotId) {
        // Family variants 0 to 4 equal the resolver's constants CLEAR_BOUNDARY through
        // HEAVENLY_DISJUNCTION, which it parses back from visual_family.
        return new AppearanceSlotDefinition(
            slotId,
            "appearance.fantasyweapons.celestial_rift.slot." + slotId,
            List.of(
                familyOption(slotId, "clear_boundary", AppearanceRarity.MING, MING_WEIGHT, 0),
                familyOption(slotId, "riven_silk", AppearanceRarity.MING, MING_WEIGHT, 1),
                familyOption(slotId, "prismatic_fault", AppearanceRarity.YAO, YAO_WEIGHT, 2),
                familyOption(slotId, "astral_vein", AppearanceRarity.YAO, YAO_WEIGHT, 3),
                familyOption(
                    slotId, "heavenly_disjunction", AppearanceRarity.JI, JI_WEIGHT, 4)
            )
        );
    }

    private static AppearanceOption familyOption(
            String slotId, String family, AppearanceRarity rarity, int weight, int variant) {
        // The id includes slotId, for example fantasyweapons:celestial_rift/void_echo/astral_vein.
        // The same family name in four slots therefore yields four distinct keys in the resolver's
        // id-keyed index. The display key leaves out slotId, so all four slots share it.
        return new AppearanceOption(
            id(slotId + "/" + family),
            rarity,
            weight,
            "appearance.fantasyweapons.celestial_rift.option." + family,
            Map.of(
                "appearance_key", family,
                "visual_family", Integer.toString(variant)
            )
        );
    }

    private static AppearanceOption option(
            String path, AppearanceRarity rarity, int weight, String key, int variant) {
        // Weapon forms store appearance_variant instead of visual_family. The resolver's style
        // lookup, which reads visual_family, is only called for slots 1 to 4.
        return new AppearanceOption(
            id(path),
            rarity,
            weight,
            "appearance.fantasyweapons.celestial_rift.option." + key,
            Map.of(
                "appearance_key", key,
                "appearance_variant", Integer.toString(variant)
            )
        );
    }

    private static String id(String path) {
        // Every option id gets this prefix, including the one passed as the definition's last
        // argument.
        return "fantasyweapons:celestial_rift/" + path;
    }
}
