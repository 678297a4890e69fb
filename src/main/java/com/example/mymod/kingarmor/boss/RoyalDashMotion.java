/*
 * Eases a dash point between two positions with RoyalDuelMove.smooth and tests a dash path by
 * sampling along it.
 */
package com.example.mymod.kingarmor.boss;

import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

/** Continuous movement and collision numerics for royal dash actions. */
public final class RoyalDashMotion {
    private RoyalDashMotion() {}

    static Vec3 position(Vec3 from, Vec3 to, double progress) {
        return from.m_165921_(to, RoyalDuelMove.smooth(progress));
    }

    public static boolean clear(Vec3 from, Vec3 to, Predicate<Vec3> free) {
        double length = from.m_82554_(to);
        if (!Double.isFinite(length) || length > 64.0) return false;
        // Samples sit at most 0.35 apart and include both ends: a length of 1.0 gives 3 steps,
        // tested at 0, 1/3, 2/3 and 1.
        int steps = Math.max(1, (int)Math.ceil(length / 0.35));
        for (int i = 0; i <= steps; i++) {
            if (!free.test(from.m_165921_(to, i / (double)steps))) return false;
        }
        return true;
    }
}
