/*
 * Builds the YingJie appearance definition. create assembles one weapon-form slot and four slots
 * made by familySlot, each offering the same six families, plus a default that picks the
 * cultivator form in slot 0. familyOption builds every option: an id, a rarity with its weight, a
 * translation key, and two properties the resolver reads back.
 */
package com.example.mymod.YingJie.appearance;

import com.example.mymod.YingJie.YingJie;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;

import java.util.List;
import java.util.Map;

public final class YingJieAppearanceDefinition {
    /**
     * These are relative weights by rarity tier: a MING option carries 40, each YAO option 12 and
     * each JI option 3, so a six-option slot sums to 73.
     */
    private static final int MING_WEIGHT = 40;
    private static final int YAO_WEIGHT = 12;
    private static final int JI_WEIGHT = 3;

    private YingJieAppearanceDefinition() {
    }

    public static WeaponAppearanceDefinition create() {
        // The predicate accepts only stacks whose m_41720_ result is a YingJie. List order fixes
        // the slot indices 0 to 4 that YingJieAppearanceResolver reads. The default id
        // "fantasyweapons:ying_jie/form/cultivator" must equal the id familyOption builds for the
        // cultivator form option.
        return new WeaponAppearanceDefinition(
            "fantasyweapons:ying_jie",
            "appearance.fantasyweapons.ying_jie.title",
            stack -> stack.m_41720_() instanceof YingJie,
            List.of(
                weaponForm(),
                familySlot("spell_form"),
                familySlot("martial_display"),
                familySlot("three_flowers_five_qi"),
                familySlot("daluo_manifestation")
            ),
            Map.of(0, id("form/cultivator"))
        );
    }

    /**
     * The slot id is "weapon_form", but its options use the prefix "form", giving ids like
     * "fantasyweapons:ying_jie/form/stargazer"; the default in create relies on that prefix.
     */
    private static AppearanceSlotDefinition weaponForm() {
        return new AppearanceSlotDefinition(
            "weapon_form",
            "appearance.fantasyweapons.ying_jie.slot.weapon_form",
            List.of(
                familyOption("form", "cultivator", AppearanceRarity.MING, MING_WEIGHT, YingJieAppearanceResolver.CULTIVATOR),
                familyOption("form", "white_jade_capital", AppearanceRarity.YAO, YAO_WEIGHT, YingJieAppearanceResolver.WHITE_JADE_CAPITAL),
                familyOption("form", "shangqing", AppearanceRarity.YAO, YAO_WEIGHT, YingJieAppearanceResolver.SHANGQING),
                familyOption("form", "stargazer", AppearanceRarity.JI, JI_WEIGHT, YingJieAppearanceResolver.STARGAZER),
                familyOption("form", "arcanist", AppearanceRarity.JI, JI_WEIGHT, YingJieAppearanceResolver.ARCANIST),
                familyOption("form", "ying_jie", AppearanceRarity.JI, JI_WEIGHT, YingJieAppearanceResolver.YING_JIE)
            )
        );
    }

    /**
     * slotId serves both as the translation-key suffix and as the option id prefix. Generated
     * slots therefore get distinct ids such as "fantasyweapons:ying_jie/spell_form/arcanist", so
     * the resolver can index all five slots in one map.
     */
    private static AppearanceSlotDefinition familySlot(String slotId) {
        return new AppearanceSlotDefinition(
            slotId,
            "appearance.fantasyweapons.ying_jie.slot." + slotId,
            List.of(
                familyOption(slotId, "ying_jie", AppearanceRarity.JI, JI_WEIGHT, YingJieAppearanceResolver.YING_JIE),
                familyOption(slotId, "cultivator", AppearanceRarity.MING, MING_WEIGHT, YingJieAppearanceResolver.CULTIVATOR),
                familyOption(slotId, "arcanist", AppearanceRarity.JI, JI_WEIGHT, YingJieAppearanceResolver.ARCANIST),
                familyOption(slotId, "stargazer", AppearanceRarity.JI, JI_WEIGHT, YingJieAppearanceResolver.STARGAZER),
                familyOption(slotId, "white_jade_capital", AppearanceRarity.YAO, YAO_WEIGHT, YingJieAppearanceResolver.WHITE_JADE_CAPITAL),
                familyOption(slotId, "shangqing", AppearanceRarity.YAO, YAO_WEIGHT, YingJieAppearanceResolver.SHANGQING)
            )
        );
    }

    private static AppearanceOption familyOption(
        String slotId,
        String family,
        AppearanceRarity rarity,
        int weight,
        int variant
    ) {
        // visual_family stores the resolver's family constant as text, which style parses back;
        // for example, WHITE_JADE_CAPITAL gives "4". appearance_key keeps the family name that
        // weaponForm returns.
        return new AppearanceOption(
            id(slotId + "/" + family),
            rarity,
            weight,
            "appearance.fantasyweapons.ying_jie.option." + family,
            Map.of("appearance_key", family, "visual_family", Integer.toString(variant))
        );
    }

    private static String id(String path) {
        return "fantasyweapons:ying_jie/" + path;
    }
}
