/*
 * Tracks stomp stacks that raise damage and, once full, grant armor penetration. Each recordPulse
 * call adds one stack per victim UUID not seen before. While exactly one victim has ever been hit,
 * further hits on it add a stack at most once every SOLO_INTERVAL_TICKS, and stacks never exceed
 * MAX_STACKS.
 */
package com.example.mymod.Ochokochi;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** 每位新目标+1层；始终只有一个目标时每0.5秒+1层。 */
public final class OchokochiStompTally {
	public static final int MAX_STACKS = 40;
	public static final float DAMAGE_PER_STACK = 0.0125f;
	public static final double FULL_STACK_ARMOR_PENETRATION = 0.10D;
	public static final int SOLO_INTERVAL_TICKS = 10;

	private final Set<UUID> victims = new HashSet<>();
	private int stacks;
	private long lastSoloStack;

	public int stacks() {
		return stacks;
	}

	public boolean full() {
		return stacks >= MAX_STACKS;
	}

	public float damageMultiplier() {
		// At 40 stacks this gives 1 + 0.0125 × 40 = 1.5.
		return 1.0f + DAMAGE_PER_STACK * stacks;
	}

	public double armorPenetration() {
		return full() ? FULL_STACK_ARMOR_PENETRATION : 0.0D;
	}

	public void recordPulse(Collection<UUID> damaged, long gameTime) {
		if (damaged.isEmpty()) {
			return;
		}
		UUID solo = victims.size() == 1 ? victims.iterator().next() : null;
		boolean firstVictim = victims.isEmpty();
		for (UUID id : damaged) {
			if (victims.add(id)) {
				addStack();
			}
		}
		// The first pulse that leaves exactly one victim only starts the solo clock, so the next
		// solo stack needs 10 more ticks. Victims are only ever added, so once a second UUID
		// appears, solo stacking stops for good.
		if (firstVictim && victims.size() == 1) {
			lastSoloStack = gameTime;
		} else if (solo != null && victims.size() == 1 && damaged.contains(solo)
				&& gameTime - lastSoloStack >= SOLO_INTERVAL_TICKS) {
			addStack();
			lastSoloStack = gameTime;
		}
	}

	private void addStack() {
		if (stacks < MAX_STACKS) {
			stacks++;
		}
	}
}
