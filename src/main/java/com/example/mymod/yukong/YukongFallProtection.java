package com.example.mymod.yukong;

public final class YukongFallProtection {
    private YukongFallProtection() {
    }

    /**
     * A negative fall distance is raised to zero, so this never returns a negative value.
     */
    static float permittedDistance(float currentFallDistance, boolean alreadyGranted) {
        // Once granted, no further fall distance is permitted.
        return alreadyGranted ? 0.0f : Math.max(0.0f, currentFallDistance);
    }
}
