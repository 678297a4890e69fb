package com.example.mymod.flight;

import net.minecraft.server.level.ServerPlayer;

/**
 * One reason a player may fly. FlightSourceManager keys it by id, drops it once isStillValid
 * fails, and merges the other methods into flags and speed.
 */
public interface FlightSource {
	String id();

	default boolean grantsMayfly() {
		return false;
	}

	default boolean forcesFlying() {
		return false;
	}

	default FlightSpeedOperation speedOperation() {
		return FlightSpeedOperation.NONE;
	}

	default float speedValue(ServerPlayer player) {
		return 1.0F;
	}

	default int priority() {
		return 0;
	}

	boolean isStillValid(ServerPlayer player);
}
