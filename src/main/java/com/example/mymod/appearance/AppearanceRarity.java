/*
 * Fixed set of appearance rarities, each with a serialized name, a translation key and an int
 * colour; byName maps a stored name back to its constant.
 */
package com.example.mymod.appearance;

public enum AppearanceRarity {
    MING("ming", "appearance.fantasyweapons.rarity.ming", 0xFFD8D2C9),
    YAO("yao", "appearance.fantasyweapons.rarity.yao", 0xFFE8C16B),
    JI("ji", "appearance.fantasyweapons.rarity.ji", 0xFFF0C861);

    private final String serializedName;
    private final String translationKey;
    private final int color;

    AppearanceRarity(String serializedName, String translationKey, int color) {
        this.serializedName = serializedName;
        this.translationKey = translationKey;
        this.color = color;
    }

    public String serializedName() {
        return serializedName;
    }

    public String translationKey() {
        return translationKey;
    }

    public int color() {
        return color;
    }

    /**
     * Linear match on the serialized name; unknown names and null fall back to MING instead of
     * failing.
     */
    public static AppearanceRarity byName(String name) {
        for (AppearanceRarity rarity : values()) {
            if (rarity.serializedName.equals(name)) {
                return rarity;
            }
        }
        return MING;
    }
}
