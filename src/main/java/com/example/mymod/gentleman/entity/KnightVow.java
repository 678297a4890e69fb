package com.example.mymod.gentleman.entity;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.joml.Vector3f;

/**
 * Vow: the knight stands still for {@link #LENGTH} ticks shedding crimson petals;
 * at {@link #SWORN} ticks the rose is lit with a burst of petals and sound.
 */
final class KnightVow extends KnightSkillBase {

    static final int LENGTH = 60;
    /** Tick at which the rose is lit. */
    static final int SWORN = 40;

    private static final DustParticleOptions PETAL =
            new DustParticleOptions(new Vector3f(0.80f, 0.06f, 0.14f), 1.8f);

    private final long start;

    KnightVow(GentlemanKnightEntity knight, long now) {
        super(knight);
        this.start = now;
        knight.m_21573_().m_26573_();
        knight.setMove(KnightMove.VOW);
        // Vulnerable again once the vow is over.
        knight.setVulnerableFrom(now + LENGTH);
    }

    @Override
    public void tick(ServerLevel sl) {
        // Age counts from the game time captured at construction, so the first tick after the vow
        // starts sees age 1, not 0.
        long age = sl.m_46467_() - start;
        // The navigation is stopped again every tick so that pathing set elsewhere cannot move the
        // knight during the vow.
        knight.m_21573_().m_26573_();

        // Petals fall every third tick, about 20 bursts over the 60-tick vow.
        if (age % 3 == 0) {
            sl.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + 1.2, knight.m_20189_(), 6,
                    1.2, 0.8, 1.2, 0.02);
        }
        // This fires on one exact tick only; if SWORN were ever raised to LENGTH or above, the
        // rose would never light through this branch.
        if (age == SWORN) {
            knight.setRose(true);
            sl.m_8767_(PETAL, knight.m_20185_(), knight.m_20186_() + 2.0, knight.m_20189_(), 160,
                    3.0, 1.8, 3.0, 0.1);
            sl.m_8767_(ParticleTypes.f_123747_, knight.m_20185_(), knight.m_20186_() + 3.0, knight.m_20189_(), 1, 0, 0, 0, 0);
            sl.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_11700_, SoundSource.HOSTILE, 3.0f, 0.9f);
            sl.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_11894_, SoundSource.HOSTILE, 0.8f, 1.6f);
        }
        // The check is >= rather than == so the vow still finishes if a tick is skipped.
        if (age >= LENGTH) {
            knight.setMove(KnightMove.NONE);
            done = true;
        }
    }

    @Override
    public void abort() {
        // Either way the vow ends, the rose is lit, so later code can rely on the rose being set
        // once a vow has begun.
        knight.setRose(true);   // an interrupted vow still lights the rose
        knight.setMove(KnightMove.NONE);
        done = true;
    }
}
