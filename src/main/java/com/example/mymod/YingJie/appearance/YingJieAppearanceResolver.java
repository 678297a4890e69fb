/*
 * Reads the YingJie appearance choices stored on a stack and turns them into a form key, a render
 * variant and a packed integer profile. At class load it fetches the registered definition and
 * indexes the options of its five slots by id. style and appearanceKey look up the option id saved
 * for a slot, falling back to cultivator when the stack is not a YingJie, the slot is locked or
 * the id is unknown. pack and the int-taking accessors encode and decode four slot families as
 * 3-bit fields.
 */
package com.example.mymod.YingJie.appearance;

import com.example.mymod.YingJie.YingJie;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class YingJieAppearanceResolver {
    /**
     * Family numbers 0 to 5 fit in three bits; SHANGQING, the highest, is the upper bound used by
     * clamp and validProfile.
     */
    public static final int YING_JIE = 0;
    public static final int CULTIVATOR = 1;
    public static final int ARCANIST = 2;
    public static final int STARGAZER = 3;
    public static final int WHITE_JADE_CAPITAL = 4;
    public static final int SHANGQING = 5;

    private static final int FAMILY_BITS = 3;
    private static final int FAMILY_MASK = (1 << FAMILY_BITS) - 1;
    /**
     * Puts cultivator in all four fields: 1 + 8 + 64 + 512 = 585.
     */
    public static final int DEFAULT_PROFILE = pack(CULTIVATOR, CULTIVATOR, CULTIVATOR, CULTIVATOR);
    public static final String PROFILE_NBT_KEY = "mymod:ying_jie_appearance_profile";

    /**
     * This is resolved when the class first loads, so the definition must already be registered or
     * orElseThrow fails initialization. It must also stay declared above OPTIONS, whose
     * initializer reads it.
     */
    private static final WeaponAppearanceDefinition DEFINITION =
        WeaponAppearanceRegistry.get("fantasyweapons:ying_jie").orElseThrow();

    private static final Map<String, AppearanceOption> OPTIONS = buildOptionIndex();

    private YingJieAppearanceResolver() {
    }

    public static String weaponForm(ItemStack stack) {
        return appearanceKey(stack, 0, "cultivator");
    }

    /**
     * These numbers follow their own order, not the family constants; for example,
     * white_jade_capital yields 1.0 while WHITE_JADE_CAPITAL is 4. Any other key, including
     * cultivator, gives 0.0.
     */
    public static float appearanceVariant(ItemStack stack) {
        return switch (weaponForm(stack)) {
            case "white_jade_capital" -> 1.0F;
            case "shangqing" -> 2.0F;
            case "stargazer" -> 3.0F;
            case "arcanist" -> 4.0F;
            case "ying_jie" -> 5.0F;
            default -> 0.0F;
        };
    }

    public static int spellStyle(ItemStack stack) {
        return style(stack, 1);
    }

    public static int martialStyle(ItemStack stack) {
        return style(stack, 2);
    }

    public static int qiStyle(ItemStack stack) {
        return style(stack, 3);
    }

    public static int daluoStyle(ItemStack stack) {
        return style(stack, 4);
    }

    /**
     * Unlike style, this also returns the default when m_41619_ is true for the stack. Locked or
     * unknown slots still contribute CULTIVATOR fields.
     */
    public static int visualProfile(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof YingJie)) {
            return DEFAULT_PROFILE;
        }

        return pack(spellStyle(stack), martialStyle(stack), qiStyle(stack), daluoStyle(stack));
    }

    public static UUID instanceId(ItemStack stack) {
        if (stack.m_41619_() || !(stack.m_41720_() instanceof YingJie)) {
            return null;
        }

        return WeaponAppearanceData.read(stack, DEFINITION)
            .map(WeaponAppearanceData::instanceId)
            .orElse(null);
    }

    public static int heldProfile(Player player) {
        ItemStack held = YingJieAscension.heldStack(player);
        return visualProfile(held);
    }

    public static int inventoryProfile(Player player) {
        ItemStack stack = YingJieAscension.inventoryStack(player);
        return visualProfile(stack);
    }

    /**
     * Each argument is clamped and shifted three bits per slot. For example, pack(0, 2, 5, 3) = 0
     * | 16 | 320 | 1536 = 1872, and martialStyle(1872) gives (1872 >> 3) & 7 = 2.
     */
    public static int pack(int spell, int martial, int qi, int daluo) {
        return clamp(spell)
            | (clamp(martial) << FAMILY_BITS)
            | (clamp(qi) << (FAMILY_BITS * 2))
            | (clamp(daluo) << (FAMILY_BITS * 3));
    }

    public static int spellStyle(int profile) {
        return profile & FAMILY_MASK;
    }

    public static int martialStyle(int profile) {
        return (profile >> FAMILY_BITS) & FAMILY_MASK;
    }

    public static int qiStyle(int profile) {
        return (profile >> (FAMILY_BITS * 2)) & FAMILY_MASK;
    }

    public static int daluoStyle(int profile) {
        return (profile >> (FAMILY_BITS * 3)) & FAMILY_MASK;
    }

    /**
     * Rejects negatives, values of 4096 or more, and any field of 6 or 7, which three bits can
     * hold but no family uses.
     */
    public static boolean validProfile(int profile) {
        // Four packed styles of FAMILY_BITS each
        return profile >= 0
            && profile < (1 << (FAMILY_BITS * 4))
            && spellStyle(profile) <= SHANGQING
            && martialStyle(profile) <= SHANGQING
            && qiStyle(profile) <= SHANGQING
            && daluoStyle(profile) <= SHANGQING;
    }

    public static int sanitizeProfile(int profile) {
        return validProfile(profile) ? profile : DEFAULT_PROFILE;
    }

    /**
     * A slot counts as unlocked only when the stored count exceeds its index, so slot 1 needs a
     * count of at least 2. A visual_family that is not an integer also yields CULTIVATOR.
     */
    private static int style(ItemStack stack, int slot) {
        if (!(stack.m_41720_() instanceof YingJie)
            || WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:ying_jie") <= slot) {
            return CULTIVATOR;
        }

        AppearanceOption option = OPTIONS.get(
            WeaponAppearanceData.readOptionId(stack, "fantasyweapons:ying_jie", slot)
        );
        if (option == null) {
            return CULTIVATOR;
        }

        try {
            return clamp(Integer.parseInt(option.property("visual_family")));
        } catch (NumberFormatException ignored) {
            return CULTIVATOR;
        }
    }

    private static String appearanceKey(ItemStack stack, int slot, String fallback) {
        if (!(stack.m_41720_() instanceof YingJie)
            || WeaponAppearanceData.readUnlockedCount(stack, "fantasyweapons:ying_jie") <= slot) {
            return fallback;
        }

        AppearanceOption option = OPTIONS.get(
            WeaponAppearanceData.readOptionId(stack, "fantasyweapons:ying_jie", slot)
        );
        if (option == null) {
            return fallback;
        }

        String key = option.property("appearance_key");
        return key.isBlank() ? fallback : key;
    }

    private static int clamp(int family) {
        return Mth.m_14045_(family, 0, SHANGQING);
    }

    /**
     * Option ids carry their slot id as prefix, so entries from the five slots never overwrite
     * each other; the copy makes the index unmodifiable.
     */
    private static Map<String, AppearanceOption> buildOptionIndex() {
        Map<String, AppearanceOption> options = new HashMap<>();
        for (int slot = 0; slot < 5; slot++) {
            for (AppearanceOption option : DEFINITION.slot(slot).options()) {
                options.put(option.id(), option);
            }
        }
        return Map.copyOf(options);
    }
}
