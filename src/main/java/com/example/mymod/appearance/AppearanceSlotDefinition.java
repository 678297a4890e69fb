/*
 * Describes one appearance slot and draws from its options. A fixed slot always yields its first
 * option. A reforgeable slot draws by weight from its options, leaving out the excluded id and any
 * option marked legacy. drawWithJiPity can first divert the roll to JI options once the miss count
 * reaches the threshold. Weights are integers summed for each draw, so odds follow each option's
 * share of the eligible total.
 */
package com.example.mymod.appearance;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.util.RandomSource;

public final class AppearanceSlotDefinition {
    private final String id;
    private final String nameKey;
    private final List<AppearanceOption> options;
    private final boolean reforgeable;

    public AppearanceSlotDefinition(String id, String nameKey, List<AppearanceOption> options) {
        this(id, nameKey, options, true);
    }

    public AppearanceSlotDefinition(String id, String nameKey, List<AppearanceOption> options,
            boolean reforgeable) {
        this.id = Objects.requireNonNull(id, "id");
        this.nameKey = Objects.requireNonNull(nameKey, "nameKey");
        this.options = List.copyOf(options);
        this.reforgeable = reforgeable;
        // Reforgeable slots need two options so excluding the current one still leaves a choice;
        // fixed slots need one because draw returns index 0.
        if (this.options.isEmpty() || (reforgeable && this.options.size() < 2)) {
            throw new IllegalArgumentException("Appearance slot " + id
                    + (reforgeable ? " needs at least two options so a paid reroll always changes it"
                    : " needs at least one fixed option"));
        }
    }

    public String id() {
        return id;
    }

    public String nameKey() {
        return nameKey;
    }

    public List<AppearanceOption> options() {
        return options;
    }

    public boolean reforgeable() {
        return reforgeable;
    }

    /**
     * Returns the first option with this id; an unknown id gives empty.
     */
    public Optional<AppearanceOption> option(String optionId) {
        return options.stream().filter(option -> option.id().equals(optionId)).findFirst();
    }

    public AppearanceOption draw(RandomSource random, String excludedId) {
        if (!reforgeable) {
            return options.get(0);
        }
        return weightedDraw(random, eligibleOptions(excludedId));
    }

    public AppearanceOption drawWithJiPity(RandomSource random, String excludedId, int misses,
            int threshold, float chanceAtThreshold, float chanceStep, float chanceCap) {
        if (!reforgeable) {
            return options.get(0);
        }
        List<AppearanceOption> eligible = eligibleOptions(excludedId);
        List<AppearanceOption> jiOptions = new ArrayList<>();
        for (AppearanceOption option : eligible) {
            if (option.rarity() == AppearanceRarity.JI) {
                jiOptions.add(option);
            }
        }
        // Pity applies only when an eligible JI option exists and misses are at or above the
        // threshold. Example: 34 misses, threshold 30, 0.60 at threshold, step 0.025 and cap 0.90
        // give min(0.90, 0.70) = 0.70.
        if (!jiOptions.isEmpty() && misses >= threshold) {
            float chance = Math.min(chanceCap,
                    chanceAtThreshold + (misses - threshold) * chanceStep);
            if (random.m_188501_() < chance) {
                return weightedDraw(random, jiOptions);
            }
        }
        // A failed pity roll, or no pity at all, falls back to the ordinary weighted draw over all
        // eligible options, which may still land on JI.
        return weightedDraw(random, eligible);
    }

    private List<AppearanceOption> eligibleOptions(String excludedId) {
        List<AppearanceOption> eligible = new ArrayList<>(options.size());
        for (AppearanceOption option : options) {
            // An option whose legacy property is exactly "true" is never drawn, though option()
            // still finds it.
            if (!option.id().equals(excludedId) && !"true".equals(option.property("legacy"))) {
                eligible.add(option);
            }
        }
        // This can happen even with two or more options, when every alternative is the excluded id
        // or legacy.
        if (eligible.isEmpty()) {
            throw new IllegalStateException("No alternative appearance option in slot " + id);
        }
        return eligible;
    }

    private static AppearanceOption weightedDraw(RandomSource random, List<AppearanceOption> eligible) {
        int totalWeight = 0;
        for (AppearanceOption option : eligible) {
            totalWeight += option.weight();
        }
        // Walks the list subtracting weights from the roll until it goes negative: with weights 5,
        // 3, 2 and roll 6, the roll falls to 1 and then -2, so the second option wins.
        int roll = random.m_188503_(totalWeight);
        for (AppearanceOption option : eligible) {
            roll -= option.weight();
            if (roll < 0) {
                return option;
            }
        }
        return eligible.get(eligible.size() - 1);
    }
}
