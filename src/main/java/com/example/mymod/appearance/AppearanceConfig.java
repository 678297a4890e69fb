/*
 * Builds the Forge config spec for weapon appearance rerolls, with all five values under one
 * weaponAppearance section. SPEC and every value handle are set once in the static block, and push
 * is matched by pop before build.
 */
package com.example.mymod.appearance;

import net.minecraftforge.common.ForgeConfigSpec;

public final class AppearanceConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.DoubleValue REFORGE_CRITICAL_CHANCE;
    public static final ForgeConfigSpec.IntValue JI_PITY_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue JI_PITY_CHANCE_AT_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue JI_PITY_CHANCE_STEP;
    public static final ForgeConfigSpec.DoubleValue JI_PITY_CHANCE_CAP;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.push("weaponAppearance");
        REFORGE_CRITICAL_CHANCE = builder
                .comment("Chance for a valid reforge to unlock the next appearance slot immediately.")
                .defineInRange("criticalUnlockChance", 0.05D, 0.0D, 1.0D);
        JI_PITY_THRESHOLD = builder
                .comment("Number of non-JI results before the per-slot JI pity chance increases.")
                .defineInRange("jiPityThreshold", 30, 1, 100_000);
        // If these are passed to drawWithJiPity, the defaults give 0.60 at 30 misses and 0.70 at
        // 34; the cap of 0.90 is reached at 42 misses.
        JI_PITY_CHANCE_AT_THRESHOLD = builder
                .comment("JI chance when a slot reaches the pity threshold.")
                .defineInRange("jiPityChanceAtThreshold", 0.60D, 0.0D, 1.0D);
        JI_PITY_CHANCE_STEP = builder
                .comment("Additional JI chance per non-JI result after the threshold.")
                .defineInRange("jiPityChanceStep", 0.025D, 0.0D, 1.0D);
        JI_PITY_CHANCE_CAP = builder
                .comment("Maximum JI pity chance for a single appearance slot.")
                .defineInRange("jiPityChanceCap", 0.90D, 0.0D, 1.0D);
        builder.pop();
        SPEC = builder.build();
    }

    private AppearanceConfig() {
    }
}
