package com.example.mymod.gentleman.lance;

import net.minecraft.server.level.ServerPlayer;

/**
 * A running Lance skill, driven by the handler each tick.
 */
interface LanceSkill {
    // Skill ids, also read by the client HUD.
    int RIDE = 1;
    /**
     * These values are shared with the client, so they must not be renumbered.
     */
    int GARDEN = 2;
    int COURT = 3;

    int id();

    void tick(ServerPlayer player, LanceState state, long now);

    /** Input edge while the skill runs. */
    void input(ServerPlayer player, LanceState state, int dx, long now);

    /** Whether the skill has finished. */
    boolean done();

    /**
     * Tears the skill down; {@code completed} tells a clean end from an
     * interrupted one.
     */
    void end(ServerPlayer player, LanceState state, boolean completed);

    /** Fills the HUD snapshot. */
    void describe(Hud hud, long now);

    /** What the HUD needs, whichever skill is talking. */
    final class Hud {
        /** The skill's current step. */
        int stage;
        /** Ride: jumps made. */
        int jumps;
        /** Court: waves dealt. */
        int waves;
        /** Court: kills scored. */
        int kills;
        /**
         * The remaining fields are filled only by the skills that use them.
         */
        int remaining;
        float shield;
        float shieldMax;
        /** Valor / Constancy for the badge (-1 = none). */
        float valor = -1.0F;
        /**
         * Stays at -1 unless a skill sets it.
         */
        float constancy = -1.0F;
    }
}
