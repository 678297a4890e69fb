/*
 * Builds the weapon's appearance definition: five slots, each a list of options with a rarity and
 * a weight taken from one of three constants, plus a default option id. Every option comes from
 * option(), which prefixes the id and translation key and stores a short appearance_key property.
 * OchokochiAppearanceResolver reads that property back by slot index, so it depends on the order
 * of the slot list in create().
 */
package com.example.mymod.Ochokochi.appearance;

import com.example.mymod.MyMod;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceDefinition;

import java.util.List;
import java.util.Map;

public final class OchokochiAppearanceDefinition {
    /**
     * These are the weights for each rarity tier. In the weapon form slot the six options sum to 2
     * × 40 + 2 × 12 + 2 × 3 = 110, so each ji option carries 3 of 110.
     */
    private static final int MING_WEIGHT = 40;
    private static final int YAO_WEIGHT = 12;
    private static final int JI_WEIGHT = 3;

    private OchokochiAppearanceDefinition() {
    }

    /**
     * The resolver treats index 0 as form, 1 as HUD, 2 as shockwave, 3 as breath and 4 as divine
     * aspect, and gates the later slots on how many slots are unlocked. Reordering this list
     * therefore changes what every variant method returns. The last argument equals the id that
     * option() builds for form/rough_iron.
     */
    public static WeaponAppearanceDefinition create() {
        return new WeaponAppearanceDefinition(
                "fantasyweapons:ochokochi",
                "appearance.fantasyweapons.ochokochi.title",
                stack -> stack.m_150930_(MyMod.Ochokochi.get()),
                List.of(
                        weaponForm(),
                        dotHud(),
                        shockwave(),
                        breath(),
                        divineAspect()
                ),
                "fantasyweapons:ochokochi/form/rough_iron"
        );
    }

    private static AppearanceSlotDefinition weaponForm() {
        return new AppearanceSlotDefinition("weapon_form", "appearance.fantasyweapons.ochokochi.slot.weapon_form", List.of(
                option("form/rough_iron", AppearanceRarity.MING, MING_WEIGHT, "ming_rough_iron"),
                option("form/white_bone", AppearanceRarity.MING, MING_WEIGHT, "ming_white_bone"),
                option("form/war_rite", AppearanceRarity.YAO, YAO_WEIGHT, "yao_war_rite"),
                option("form/thunder_horn", AppearanceRarity.YAO, YAO_WEIGHT, "yao_thunder_horn"),
                option("form/beast_god", AppearanceRarity.JI, JI_WEIGHT, "ji_beast_god"),
                option("form/rift_peak", AppearanceRarity.JI, JI_WEIGHT, "ji_rift_peak")
        ));
    }

    private static AppearanceSlotDefinition dotHud() {
        return new AppearanceSlotDefinition("dot_hud", "appearance.fantasyweapons.ochokochi.slot.dot_hud", List.of(
                option("hud/sense", AppearanceRarity.MING, MING_WEIGHT, "ming_sense"),
                option("hud/hunting_scar", AppearanceRarity.YAO, YAO_WEIGHT, "yao_hunting_scar"),
                option("hud/blood_pact", AppearanceRarity.YAO, YAO_WEIGHT, "yao_blood_pact"),
                option("hud/beast_rite", AppearanceRarity.JI, JI_WEIGHT, "ji_beast_rite")
        ));
    }

    private static AppearanceSlotDefinition shockwave() {
        return new AppearanceSlotDefinition("shockwave", "appearance.fantasyweapons.ochokochi.slot.shockwave", List.of(
                option("shockwave/stomp", AppearanceRarity.MING, MING_WEIGHT, "ming_stomp"),
                option("shockwave/dust_ring", AppearanceRarity.MING, MING_WEIGHT, "ming_dust_ring"),
                option("shockwave/ragefire", AppearanceRarity.YAO, YAO_WEIGHT, "yao_ragefire"),
                option("shockwave/thunder_rift", AppearanceRarity.YAO, YAO_WEIGHT, "yao_thunder_rift"),
                option("shockwave/flower_lord", AppearanceRarity.JI, JI_WEIGHT, "ji_flower_lord"),
                option("shockwave/buried_mountain", AppearanceRarity.JI, JI_WEIGHT, "ji_buried_mountain")
        ));
    }

    private static AppearanceSlotDefinition breath() {
        return new AppearanceSlotDefinition("breath", "appearance.fantasyweapons.ochokochi.slot.breath", List.of(
                option("breath/barren_dust", AppearanceRarity.MING, MING_WEIGHT, "ming_barren_dust"),
                option("breath/ghost_breath", AppearanceRarity.YAO, YAO_WEIGHT, "yao_ghost_breath"),
                option("breath/war_smoke", AppearanceRarity.YAO, YAO_WEIGHT, "yao_war_smoke"),
                option("breath/thunder_mane", AppearanceRarity.JI, JI_WEIGHT, "ji_thunder_mane")
        ));
    }

    private static AppearanceSlotDefinition divineAspect() {
        // This is the only slot with a single option and the only one given an extra false
        // argument. The resolver compares its key against ji_beast_god_aspect, which is also that
        // slot's fallback.
        return new AppearanceSlotDefinition("divine_aspect", "appearance.fantasyweapons.ochokochi.slot.divine_aspect", List.of(
                option("divine_aspect/beast_god", AppearanceRarity.JI, JI_WEIGHT, "ji_beast_god_aspect")
        ), false);
    }

    /**
     * Generates two ming options whose path, id and key all derive from the given id with _a and
     * _b suffixes.
     */
    private static AppearanceSlotDefinition placeholder(String id) {
        return new AppearanceSlotDefinition(id, "appearance.fantasyweapons.ochokochi.slot." + id, List.of(
                option("placeholder/" + id + "_a", AppearanceRarity.MING, MING_WEIGHT, "placeholder_" + id + "_a"),
                option("placeholder/" + id + "_b", AppearanceRarity.MING, MING_WEIGHT, "placeholder_" + id + "_b")
        ));
    }

    /**
     * The id is fantasyweapons:ochokochi/ + path, so form/white_bone becomes
     * fantasyweapons:ochokochi/form/white_bone. The name is used both as the translation key
     * suffix and as the appearance_key value that the resolver switches on.
     */
    private static AppearanceOption option(String path, AppearanceRarity rarity, int weight, String name) {
        return new AppearanceOption(
                "fantasyweapons:ochokochi/" + path,
                rarity,
                weight,
                "appearance.fantasyweapons.ochokochi.option." + name,
                Map.of("appearance_key", name)
        );
    }
}
