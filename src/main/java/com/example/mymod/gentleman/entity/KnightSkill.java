package com.example.mymod.gentleman.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

/**
 * A set piece that drives the knight and/or his steed over several ticks;
 * it is not a {@link KnightMove}.
 */
interface KnightSkill {
    /**
     * Called once per server tick until done() is true.
     */
    void tick(ServerLevel level);

    boolean done();

    /** Give up and unwind immediately. */
    void abort();

    /** Multiplier for damage taken while the skill runs. */
    default float incoming(DamageSource source, float amount, long now) {
        // 1 leaves incoming damage unchanged.
        return 1f;
    }
}
