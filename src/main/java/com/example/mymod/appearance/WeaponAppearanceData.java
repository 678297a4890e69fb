/*
 * Holds one weapon stack's appearance state: the definition id, a per-instance UUID, how many of
 * the SLOT_COUNT slots are revealed, a 0–100 progress value, each slot's option id and rarity, a
 * per-slot JiMisses counter and a bitmask of locked slots. create builds fresh state, read
 * rebuilds it from the stack's compound under ROOT_KEY and clamps every value into range, and save
 * writes it all back as one new compound. repair reconciles loaded state with the current
 * definition and reports whether it altered anything. Mutators treat slots at or above
 * unlockedCount as unrevealed, so locks there are ignored. The static readUnlockedCount and
 * readOptionId read single values without building an object.
 */
package com.example.mymod.appearance;

import java.util.Arrays;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public final class WeaponAppearanceData {
	public static final String ROOT_KEY = "FantasyWeaponAppearance";
	public static final int CURRENT_VERSION = 2;
	private static final String VERSION_KEY = "Version";
	private static final String DEFINITION_KEY = "Definition";
	private static final String INSTANCE_KEY = "Instance";
	private static final String UNLOCKED_KEY = "Unlocked";
	private static final String PROGRESS_KEY = "Progress";
	private static final String RESULTS_KEY = "Results";
	private static final String LOCKS_KEY = "Locks";
	private static final String JI_MISSES_KEY = "JiMisses";
	private static final String OPTION_KEY = "Option";
	private static final String RARITY_KEY = "Rarity";
	private final String definitionId;
	private UUID instanceId;
	/**
	 * Slots 0..unlockedCount-1 are revealed; read and readUnlockedCount clamp the stored value
	 * into 1..SLOT_COUNT.
	 */
	private int unlockedCount;
	/**
	 * Kept within 0..100 by read and setProgress, and reset to 0 whenever a new slot is revealed.
	 */
	private int progress;
	private final String[] optionIds;
	private final AppearanceRarity[] rarities;
	private final int[] jiMisses;
	/**
	 * Bit i set means slot i is locked; bits at or above unlockedCount are ignored by isLocked and
	 * lockedCount and are dropped on read and save.
	 */
	private int lockMask;

	private WeaponAppearanceData(
		String definitionId,
		UUID instanceId,
		int unlockedCount,
		int progress,
		String[] optionIds,
		AppearanceRarity[] rarities,
		int[] jiMisses,
		int lockMask
	) {
		this.definitionId = definitionId;
		this.instanceId = instanceId;
		this.unlockedCount = unlockedCount;
		this.progress = progress;
		this.optionIds = optionIds;
		this.rarities = rarities;
		this.jiMisses = jiMisses;
		this.lockMask = lockMask;
	}

	public static WeaponAppearanceData create(WeaponAppearanceDefinition definition, RandomSource random) {
		// Starts with one revealed slot, zero progress, no locks and SLOT_COUNT-sized arrays whose
		// unrevealed entries stay null.
		WeaponAppearanceData data = new WeaponAppearanceData(
			definition.entryId(),
			UUID.randomUUID(),
			1,
			0,
			new String[WeaponAppearanceDefinition.SLOT_COUNT],
			new AppearanceRarity[WeaponAppearanceDefinition.SLOT_COUNT],
			new int[WeaponAppearanceDefinition.SLOT_COUNT],
			0
		);
		data.setOption(0, definition.initialOption(random));

		// 若第一槽是固定槽位，则自动揭示下一槽。
		if (!definition.slot(0).reforgeable()) {
			// Post-increment: slot becomes 1 and unlockedCount becomes 2, and initialOption(slot)
			// lets a configured initial id for slot 1 apply.
			int slot = data.unlockedCount++;
			data.setOption(slot, definition.initialOption(slot, random));
			data.resetJiMisses(slot);
			data.progress = 0;
		}
		return data;
	}

	public static Optional<WeaponAppearanceData> read(ItemStack stack, WeaponAppearanceDefinition definition) {
		CompoundTag root = stack.m_41737_(ROOT_KEY);
		// Stacks with no compound, or one written for another definition, yield empty rather than
		// a mismatched state.
		if (root == null || !definition.entryId().equals(root.m_128461_(DEFINITION_KEY))) {
			return Optional.empty();
		}

		// A missing instance id gets a fresh random UUID, which is only stored once save is
		// called.
		UUID id = root.m_128403_(INSTANCE_KEY) ? root.m_128342_(INSTANCE_KEY) : UUID.randomUUID();

		// Example: a stored 0 becomes 1 and a stored 9 becomes 5, so at least slot 0 always counts
		// as revealed.
		int unlocked = Math.max(1, Math.min(WeaponAppearanceDefinition.SLOT_COUNT, root.m_128451_(UNLOCKED_KEY)));
		int progress = Math.max(0, Math.min(100, root.m_128451_(PROGRESS_KEY)));

		String[] optionIds = new String[WeaponAppearanceDefinition.SLOT_COUNT];
		AppearanceRarity[] rarities = new AppearanceRarity[WeaponAppearanceDefinition.SLOT_COUNT];
		int[] jiMisses = new int[WeaponAppearanceDefinition.SLOT_COUNT];
		Arrays.fill(rarities, AppearanceRarity.MING);
		int[] storedJiMisses = root.m_128465_(JI_MISSES_KEY);
		// A shorter stored array leaves the trailing counters at 0 and a longer one is cut at
		// SLOT_COUNT; the loop then lifts negatives to 0.
		System.arraycopy(storedJiMisses, 0, jiMisses, 0, Math.min(storedJiMisses.length, jiMisses.length));
		for (int index = 0; index < jiMisses.length; index++) {
			jiMisses[index] = Math.max(0, jiMisses[index]);
		}

		ListTag results = root.m_128437_(RESULTS_KEY, Tag.TAG_COMPOUND);
		// Slots past the end of the list keep a null id and MING rarity; optionId and rarity map
		// those to "" and MING.
		for (int index = 0; index < Math.min(results.size(), optionIds.length); index++) {
			CompoundTag result = results.m_128728_(index);
			optionIds[index] = result.m_128461_(OPTION_KEY);
			rarities[index] = AppearanceRarity.byName(result.m_128461_(RARITY_KEY));
		}

		// 加载时把锁位裁剪到已揭示范围内，使损坏的锁数据不会影响未揭示的槽位。
		int validMask = (1 << unlocked) - 1;
		int lockMask = root.m_128451_(LOCKS_KEY) & validMask;
		return Optional.of(
			new WeaponAppearanceData(definition.entryId(), id, unlocked, progress, optionIds, rarities, jiMisses, lockMask)
		);
	}

	/**
	 * Returns 0 when the stack holds no data for this definition and 1..SLOT_COUNT otherwise, so 0
	 * signals that no data is present.
	 */
	public static int readUnlockedCount(ItemStack stack, String definitionId) {
		CompoundTag root = stack.m_41737_(ROOT_KEY);
		if (root != null && definitionId.equals(root.m_128461_(DEFINITION_KEY))) {
			return Math.max(1, Math.min(WeaponAppearanceDefinition.SLOT_COUNT, root.m_128451_(UNLOCKED_KEY)));
		}
		return 0;
	}

	/**
	 * Returns "" for an out-of-range slot, a foreign or missing compound, an unrevealed slot, or a
	 * slot past the end of the stored list.
	 */
	public static String readOptionId(ItemStack stack, String definitionId, int slot) {
		if (slot < 0 || slot >= WeaponAppearanceDefinition.SLOT_COUNT) {
			return "";
		}
		CompoundTag root = stack.m_41737_(ROOT_KEY);
		if (root == null || !definitionId.equals(root.m_128461_(DEFINITION_KEY))) {
			return "";
		}
		int unlocked = Math.max(1, Math.min(WeaponAppearanceDefinition.SLOT_COUNT, root.m_128451_(UNLOCKED_KEY)));
		if (slot >= unlocked) {
			return "";
		}
		ListTag results = root.m_128437_(RESULTS_KEY, Tag.TAG_COMPOUND);
		return slot < results.size() ? results.m_128728_(slot).m_128461_(OPTION_KEY) : "";
	}

	/**
	 * The arrays are cloned so changes to the copy leave this object untouched; the UUID and
	 * strings are immutable and shared.
	 */
	public WeaponAppearanceData copy() {
		return new WeaponAppearanceData(
			this.definitionId,
			this.instanceId,
			this.unlockedCount,
			this.progress,
			this.optionIds.clone(),
			this.rarities.clone(),
			this.jiMisses.clone(),
			this.lockMask
		);
	}

	/**
	 * Builds a new compound and puts it under ROOT_KEY, so that key's content comes only from the
	 * fields written here.
	 */
	public void save(ItemStack stack) {
		CompoundTag root = new CompoundTag();
		root.m_128405_(VERSION_KEY, CURRENT_VERSION);
		root.m_128359_(DEFINITION_KEY, this.definitionId);
		root.m_128362_(INSTANCE_KEY, this.instanceId);
		root.m_128405_(UNLOCKED_KEY, this.unlockedCount);
		root.m_128405_(PROGRESS_KEY, this.progress);
		// Uses the same mask as read, e.g. unlockedCount 2 keeps only bits 0 and 1.
		root.m_128405_(LOCKS_KEY, this.lockMask & ((1 << this.unlockedCount) - 1));
		root.m_128385_(JI_MISSES_KEY, this.jiMisses);

		ListTag results = new ListTag();
		// Writes all SLOT_COUNT entries, unrevealed ones included, so list index equals slot
		// index, which read and readOptionId rely on.
		for (int index = 0; index < WeaponAppearanceDefinition.SLOT_COUNT; index++) {
			CompoundTag result = new CompoundTag();
			result.m_128359_(OPTION_KEY, this.optionIds[index] == null ? "" : this.optionIds[index]);
			result.m_128359_(
				RARITY_KEY,
				(this.rarities[index] == null ? AppearanceRarity.MING : this.rarities[index]).serializedName()
			);
			results.add(result);
		}
		root.m_128365_(RESULTS_KEY, results);
		stack.m_41784_().m_128365_(ROOT_KEY, root);
	}

	/**
	 * Returns true if any field was altered.
	 */
	public boolean repair(WeaponAppearanceDefinition definition, RandomSource random) {
		boolean changed = false;
		// 若第一槽是固定槽位且只揭示了一槽，先揭示下一槽，再执行正常的槽位遍历。
		if (this.unlockedCount == 1 && !definition.slot(0).reforgeable()) {
			// Runs before the loop so the slot it reveals is also checked against the definition.
			int slot = this.unlockedCount++;
			this.setOption(slot, definition.initialOption(slot, random));
			this.resetJiMisses(slot);
			this.progress = 0;
			changed = true;
		}

		for (int slot = 0; slot < this.unlockedCount; slot++) {
			// 固定槽位以定义中的首个条目为准，并清除其锁定与未中计数。
			if (!definition.slot(slot).reforgeable()) {
				// A fixed slot is forced to its slot's first option, and its lock and counter are
				// cleared.
				AppearanceOption fixedOption = definition.slot(slot).options().get(0);
				if (!fixedOption.id().equals(this.optionIds[slot]) || this.rarities[slot] != fixedOption.rarity()) {
					this.setOption(slot, fixedOption);
					changed = true;
				}
				if (this.isLocked(slot)) {
					this.lockMask &= ~(1 << slot);
					changed = true;
				}
				if (this.jiMisses[slot] != 0) {
					this.jiMisses[slot] = 0;
					changed = true;
				}
				continue;
			}

			String current = this.optionIds[slot];
			// A null id, or one the slot no longer knows, is redrawn from the slot's pool.
			Optional<AppearanceOption> resolved = current == null ? Optional.empty() : definition.slot(slot).option(current);
			if (resolved.isEmpty()) {
				this.setOption(slot, definition.slot(slot).draw(random, ""));
				changed = true;
			} else if ("true".equals(resolved.get().property("legacy"))) {
				// 按 appearance_key 将旧版条目迁移到当前等价条目，而不是重抽。
				Optional<AppearanceOption> migrated = definition.slot(slot).options().stream()
					.filter(option -> !"true".equals(option.property("legacy")))
					.filter(option -> option.property("appearance_key").equals(resolved.get().property("appearance_key")))
					.findFirst();
				// When no non-legacy option shares the appearance_key, the legacy entry is kept
				// and nothing is marked changed for it.
				if (migrated.isPresent()) {
					this.setOption(slot, migrated.get());
					changed = true;
				}
			} else if (this.rarities[slot] != resolved.get().rarity()) {
				// 稀有度以定义为准。
				this.rarities[slot] = resolved.get().rarity();
				changed = true;
			}
		}
		return changed;
	}

	public UUID instanceId() {
		return this.instanceId;
	}

	public void regenerateInstanceId() {
		this.instanceId = UUID.randomUUID();
	}

	public int unlockedCount() {
		return this.unlockedCount;
	}

	public int progress() {
		return this.progress;
	}

	public void setProgress(int progress) {
		// Example: 150 is stored as 100 and -5 as 0.
		this.progress = Math.max(0, Math.min(100, progress));
	}

	public int jiMisses(int slot) {
		return slot >= 0 && slot < this.jiMisses.length ? this.jiMisses[slot] : 0;
	}

	public void incrementJiMisses(int slot) {
		if (slot >= 0 && slot < this.jiMisses.length) {
			// Saturates at 100_000, so repeated calls never overflow.
			this.jiMisses[slot] = Math.min(100_000, this.jiMisses[slot] + 1);
		}
	}

	public void resetJiMisses(int slot) {
		if (slot >= 0 && slot < this.jiMisses.length) {
			this.jiMisses[slot] = 0;
		}
	}

	/**
	 * Returns -1 once every slot is revealed; otherwise it reveals the next slot with a random
	 * draw rather than initialOption, clears its counter, resets progress and returns the slot's
	 * index.
	 */
	public int unlockNext(WeaponAppearanceDefinition definition, RandomSource random) {
		if (this.unlockedCount >= WeaponAppearanceDefinition.SLOT_COUNT) {
			return -1;
		}

		int slot = this.unlockedCount++;
		this.setOption(slot, definition.slot(slot).draw(random, ""));
		this.resetJiMisses(slot);
		this.progress = 0;
		return slot;
	}

	public String optionId(int slot) {
		// Out-of-range slots and unset entries both give "".
		return slot >= 0 && slot < this.optionIds.length && this.optionIds[slot] != null ? this.optionIds[slot] : "";
	}

	public AppearanceRarity rarity(int slot) {
		return slot >= 0 && slot < this.rarities.length && this.rarities[slot] != null
			? this.rarities[slot]
			: AppearanceRarity.MING;
	}

	/**
	 * No bounds check: a slot outside 0..SLOT_COUNT-1 throws ArrayIndexOutOfBoundsException;
	 * locks, counters and unlockedCount are left as they are.
	 */
	public void setOption(int slot, AppearanceOption option) {
		this.optionIds[slot] = option.id();
		this.rarities[slot] = option.rarity();
	}

	public boolean isLocked(int slot) {
		// Only revealed slots can report locked, whatever the mask holds above them.
		return slot >= 0 && slot < this.unlockedCount && (this.lockMask & (1 << slot)) != 0;
	}

	public void setLocked(int slot, boolean locked) {
		// Calls for unrevealed or out-of-range slots do nothing.
		if (slot < 0 || slot >= this.unlockedCount) {
			return;
		}
		if (locked) {
			this.lockMask |= 1 << slot;
		} else {
			this.lockMask &= ~(1 << slot);
		}
	}

	public int lockedCount() {
		// Example: lockMask 0b10110 with 3 revealed slots masks to 0b110, giving 2.
		return Integer.bitCount(this.lockMask & ((1 << this.unlockedCount) - 1));
	}

	public boolean allSlotsUnlocked() {
		return this.unlockedCount >= WeaponAppearanceDefinition.SLOT_COUNT;
	}
}
