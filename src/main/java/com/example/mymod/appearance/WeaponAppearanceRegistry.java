/*
 * Builds one immutable map from entry id to each of the five weapon appearance definitions when
 * the class is first initialized, and serves lookups from it. Map.of throws
 * IllegalArgumentException when two definitions share an entry id, which would make class
 * initialization fail.
 */
package com.example.mymod.appearance;

import com.example.mymod.Ochokochi.appearance.OchokochiAppearanceDefinition;
import com.example.mymod.Superlight.appearance.SuperlightAppearanceDefinition;
import com.example.mymod.YingJie.appearance.YingJieAppearanceDefinition;
import com.example.mymod.sword.appearance.CelestialRiftAppearanceDefinition;
import com.example.mymod.victory.appearance.VictoryAppearanceDefinition;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class WeaponAppearanceRegistry {
	private static final Map<String, WeaponAppearanceDefinition> DEFINITIONS = init();

	private WeaponAppearanceRegistry() {
	}

	public static Optional<WeaponAppearanceDefinition> get(String entryId) {
		// An unknown entry id gives an empty Optional.
		return Optional.ofNullable(DEFINITIONS.get(entryId));
	}

	public static boolean supports(String entryId) {
		return DEFINITIONS.containsKey(entryId);
	}

	public static boolean hasAny() {
		return !DEFINITIONS.isEmpty();
	}

	public static List<WeaponAppearanceDefinition> definitions() {
		// Map.of leaves iteration order unspecified, so callers should not rely on the order of
		// this list.
		return List.copyOf(DEFINITIONS.values());
	}

	private static Map<String, WeaponAppearanceDefinition> init() {
		WeaponAppearanceDefinition victory = VictoryAppearanceDefinition.create();
		WeaponAppearanceDefinition ochokochi = OchokochiAppearanceDefinition.create();
		WeaponAppearanceDefinition celestialRift = CelestialRiftAppearanceDefinition.create();
		WeaponAppearanceDefinition superlight = SuperlightAppearanceDefinition.create();
		WeaponAppearanceDefinition yingJie = YingJieAppearanceDefinition.create();
		return Map.of(
			victory.entryId(), victory,
			ochokochi.entryId(), ochokochi,
			celestialRift.entryId(), celestialRift,
			superlight.entryId(), superlight,
			yingJie.entryId(), yingJie
		);
	}
}
