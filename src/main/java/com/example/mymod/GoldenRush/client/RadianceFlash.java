/*
 * Holds one flash: its kind, owning entity, position, direction, start time, life, strength and
 * seed, plus checks for age and finish.
 */
package com.example.mymod.GoldenRush.client;

import net.minecraft.world.phys.Vec3;

/** One timed flash effect of a given kind. */
record RadianceFlash(RadianceFlash.Kind kind, int entityId, Vec3 center, Vec3 dir,
                     double start, double life, float strength, long seed) {
    enum Kind {
        RUSH_START, RUSH_RING, RUSH_HIT, RUSH_DETONATE, RUSH_END,
        SPEAR_RELEASE, SPEAR_SEAL, SPEAR_SHATTER, PURSUIT_DEPART, JUDGMENT
    }

    double age(double gameTime) { return gameTime - start; }
    /**
     * The comparison is strict, so a flash at exactly start plus life still counts as running.
     */
    boolean finished(double gameTime) { return gameTime > start + life; }
}
