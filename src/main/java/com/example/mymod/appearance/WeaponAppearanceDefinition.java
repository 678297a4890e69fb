/*
 * Describes one weapon's appearance system: an entry id, a title key, a predicate choosing
 * accepted stacks, exactly SLOT_COUNT slot definitions and optional initial option ids per slot
 * index. The shorter constructors chain into the last one, which copies the slot list and map and
 * rejects any other slot count. initialOption returns a slot's configured option when it exists
 * and is not legacy, and otherwise draws one at random from that slot.
 */
package com.example.mymod.appearance;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class WeaponAppearanceDefinition {
	public static final int SLOT_COUNT = 5;
	private final String entryId;
	private final String titleKey;
	private final Predicate<ItemStack> acceptedItem;
	private final List<AppearanceSlotDefinition> slots;
	/**
	 * Maps a slot index to an option id; slots absent from it draw at random.
	 */
	private final Map<Integer, String> initialOptionIds;

	public WeaponAppearanceDefinition(
		String entryId,
		String titleKey,
		Predicate<ItemStack> acceptedItem,
		List<AppearanceSlotDefinition> slots
	) {
		this(entryId, titleKey, acceptedItem, slots, Map.of());
	}

	public WeaponAppearanceDefinition(
		String entryId,
		String titleKey,
		Predicate<ItemStack> acceptedItem,
		List<AppearanceSlotDefinition> slots,
		String initialOptionId
	) {
		// A null or blank id gives an empty map, so every slot draws at random.
		this(
			entryId,
			titleKey,
			acceptedItem,
			slots,
			initialOptionId == null || initialOptionId.isBlank() ? Map.of() : Map.of(0, initialOptionId)
		);
	}

	public WeaponAppearanceDefinition(
		String entryId,
		String titleKey,
		Predicate<ItemStack> acceptedItem,
		List<AppearanceSlotDefinition> slots,
		Map<Integer, String> initialOptionIds
	) {
		this.entryId = Objects.requireNonNull(entryId, "entryId");
		this.titleKey = Objects.requireNonNull(titleKey, "titleKey");
		this.acceptedItem = Objects.requireNonNull(acceptedItem, "acceptedItem");
		// List.copyOf throws NullPointerException on a null list or element; the size check runs
		// on the copy.
		this.slots = List.copyOf(slots);
		this.initialOptionIds = initialOptionIds == null ? Map.of() : Map.copyOf(initialOptionIds);
		if (this.slots.size() != SLOT_COUNT) {
			throw new IllegalArgumentException("A weapon appearance definition must have exactly five slots");
		}
	}

	public String entryId() {
		return this.entryId;
	}

	public String titleKey() {
		return this.titleKey;
	}

	public boolean accepts(ItemStack stack) {
		// The stack check runs first, so the predicate only sees stacks that pass it.
		return !stack.m_41619_() && this.acceptedItem.test(stack);
	}

	public List<AppearanceSlotDefinition> slots() {
		return this.slots;
	}

	public AppearanceSlotDefinition slot(int index) {
		return this.slots.get(index);
	}

	public AppearanceOption initialOption(RandomSource random) {
		return initialOption(0, random);
	}

	public AppearanceOption initialOption(int slotIndex, RandomSource random) {
		String initialOptionId = this.initialOptionIds.getOrDefault(slotIndex, "");
		if (!initialOptionId.isBlank()) {
			AppearanceOption option = this.slot(slotIndex).option(initialOptionId).orElse(null);
			// Unknown or legacy configured ids fall through to a random draw.
			if (option != null && !"true".equals(option.property("legacy"))) {
				return option;
			}
		}
		return this.slot(slotIndex).draw(random, "");
	}
}
