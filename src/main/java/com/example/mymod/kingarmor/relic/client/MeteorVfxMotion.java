package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.kingarmor.relic.MeteorSpearContact;

/** Movement and animation curves used by the meteor spear effects. */
public final class MeteorVfxMotion {
    private MeteorVfxMotion() {}

    /**
     * Returns the billboard's visible fraction from the sine of the angle
     * between its axis and the view direction.
     *
     * <p>Only near-zero alignment fades; the billboard is fully visible again
     * once the sine reaches about 0.185.</p>
     */
    public static double billboardVisibility(double sineOfViewAngle) {
        // The 0.025 offset keeps nearly edge-on sheets fully hidden; the fade ends at 0.025 + 0.16
        // = 0.185.
        return smoothProgress(sineOfViewAngle - 0.025, 0.16);
    }
    /** Flight progress, delegated to the shared contact math. */
    public static double flightProgress(double elapsed, double duration) {
        return MeteorSpearContact.flightProgress(elapsed, duration);
    }

    /** Cubic ease-out depth: starts quickly and slows, reaching 0.92 at age 2.4. */
    public static double penetration(double age) {
        // Age is clamped to the range 0 to 2.4, so the depth holds at 0.92 afterward.
        double t = Math.max(0.0, Math.min(1.0, age / 2.4));
        return 0.92 * (1.0 - Math.pow(1.0 - t, 3.0));
    }

    /** A short damped transverse vibration; it is exactly zero outside ages 0 to 8. */
    public static double shaftVibration(double age) {
        if (age <= 0.0 || age >= 8.0) return 0.0;
        // The last factor tapers the amplitude to zero at age 8, so the cutoff causes no jump.
        return 0.026 * Math.sin(age * 3.6) * Math.exp(-age * 0.6) * (1.0 - age / 8.0);
    }

    /** Clamped smoothstep of elapsed over duration. */
    public static double smoothProgress(double elapsed, double duration) {
        // The 0.001 floor avoids division by zero; for example, elapsed 0.5 over duration 1 gives
        // 0.5.
        double t = Math.max(0.0, Math.min(1.0, elapsed / Math.max(0.001, duration)));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Clamps the incoming downward pitch to between 52 degrees and vertical. */
    public static double embeddedPitch(double incomingDownwardPitch) {
        // The result is in radians, between 52 degrees and pi/2.
        return Math.max(Math.toRadians(52.0),
                Math.min(Math.PI / 2.0, incomingDownwardPitch));
    }
}
