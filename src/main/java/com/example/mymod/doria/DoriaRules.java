/*
 * Holds fixed timings, reach distances and the default sanctuary size for the sanctuary code as
 * constants, and the private constructor keeps the class from being instantiated.
 */
package com.example.mymod.doria;

public final class DoriaRules {
	public static final int RITUAL_TICKS = 200;
	/**
	 * The active recall cooldown and the remote recall ritual both reuse RITUAL_TICKS, so changing
	 * that one value changes all three durations (200 ticks, about ten seconds at the usual 20
	 * ticks per second).
	 */
	public static final int ACTIVE_RECALL_COOLDOWN_TICKS = RITUAL_TICKS;
	public static final int REMOTE_RECALL_RITUAL_TICKS = RITUAL_TICKS;
	public static final int REMOTE_RECALL_ATTACK_LOCK_TICKS = 1200;
	public static final int COLLAPSE_COOLDOWN_TICKS = 6000;
	public static final int RED_NAME_TICKS = 1200;
	public static final int CORE_MAX_INTEGRITY = 20;
	public static final int CORE_HIT_INTERVAL_TICKS = 40;
	public static final int GRAND_JUDGMENT_INTEGRITY_COST = 2;
	public static final int RANGE_MENU_TIMEOUT_TICKS = 600;
	public static final int HOSTILE_EFFECT_REFRESH_TICKS = 20;
	/**
	 * Effects last three refresh intervals (60 against 20 ticks), so they stay on while a hostile
	 * remains inside.
	 */
	public static final int HOSTILE_EFFECT_DURATION_TICKS = 60;
	public static final int HOSTILE_EFFECT_AMPLIFIER = 1;
	public static final double RITUAL_MAX_MOVE_DISTANCE = 1.0;
	public static final double RITUAL_REACH = 5.0;
	public static final double CORE_INTERACTION_REACH = 6.0;
	public static final DoriaSanctuarySize DEFAULT_SIZE = DoriaSanctuarySize.MEDIUM;

	private DoriaRules() {
	}

}
