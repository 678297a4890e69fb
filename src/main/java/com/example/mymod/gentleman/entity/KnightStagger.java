/*
 * Holds the knight still in the dazed pose until a fixed world tick, with particles circling above
 * his head, and meanwhile scales every hit he takes by one constant factor.
 */
package com.example.mymod.gentleman.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;

/** The knight dazed for a while; damage he takes meanwhile is scaled by a fixed factor. */
final class KnightStagger extends KnightSkillBase {
    private final long until;
    private final float taken;

    KnightStagger(GentlemanKnightEntity knight, long now, int ticks, float taken) {
        super(knight);
        // An absolute world tick: with now 1000 and ticks 40, the daze ends on the first tick at
        // or after 1040.
        this.until = now + ticks;
        this.taken = taken;
        knight.m_21573_().m_26573_();
        knight.setMove(KnightMove.DAZED);
    }

    @Override
    public void tick(ServerLevel level) {
        // Repeated each tick, which cancels any path started since the last one.
        knight.m_21573_().m_26573_();
        if (level.m_46467_() % 6 == 0) {
            // Bursts come every sixth tick at 0.4 radians per tick, so successive bursts sit 2.4
            // radians apart on a half-block circle.
            double a = level.m_46467_() * 0.4;
            level.m_8767_(ParticleTypes.f_123797_,
                    knight.m_20185_() + Math.cos(a) * 0.5, knight.m_20186_() + 2.7, knight.m_20189_() + Math.sin(a) * 0.5,
                    2, 0.05, 0.05, 0.05, 0.0);
        }
        if (level.m_46467_() >= until) {
            knight.setMove(KnightMove.NONE);
            done = true;
        }
    }

    @Override
    public void abort() {
        knight.setMove(KnightMove.NONE);
        done = true;
    }

    @Override
    public float incoming(DamageSource source, float amount, long now) {
        // Source and amount are ignored.
        return taken;
    }
}
