/*
 * Immutable appearance choice: the compact constructor rejects a null id, rarity or name key, a
 * blank id, and a weight of zero or less.
 */
package com.example.mymod.appearance;

import java.util.Map;
import java.util.Objects;

public record AppearanceOption(String id, AppearanceRarity rarity, int weight, String nameKey,
        Map<String, String> visualProperties) {

    public AppearanceOption {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(rarity, "rarity");
        Objects.requireNonNull(nameKey, "nameKey");
        if (id.isBlank()) {
            throw new IllegalArgumentException("Appearance option id cannot be blank");
        }
        if (weight <= 0) {
            throw new IllegalArgumentException("Appearance option weight must be positive");
        }
        // A null map becomes empty; otherwise an unmodifiable copy is stored, so later changes to
        // the caller's map do not show here.
        visualProperties = visualProperties == null ? Map.of() : Map.copyOf(visualProperties);
    }

    public String property(String key) {
        // Absent keys give an empty string instead of null.
        return visualProperties.getOrDefault(key, "");
    }
}
