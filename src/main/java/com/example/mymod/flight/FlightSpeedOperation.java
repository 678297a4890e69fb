package com.example.mymod.flight;

/**
 * How a source's speedValue is used: ignored, as the base speed, or as a factor.
 */
public enum FlightSpeedOperation {
	NONE,
	OVERRIDE,
	MULTIPLY
}
