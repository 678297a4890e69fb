/*
 * Runs the naming phase of a knight's challenge. Construction stops the knight, sets the CHALLENGE
 * move, records the target's entity id as the skill target, zeroes the challenge stacks and plays
 * a sound. Each tick holds the knight still, turns it toward the target through turnToward, and
 * every second tick draws rose dust between them. After NAMING ticks it clears the move and marks
 * itself done, leaving skill target and stacks set; abort also clears those.
 */
package com.example.mymod.gentleman.entity;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Knight skill that names one challenge target, drawing a rose thread toward it while naming. */
final class KnightChallenge extends KnightSkillBase {
    static final int NAMING = 30;
    static final int DURATION = 600; // 30 s
    static final int NEEDED = 3;

    static final int BROKEN = 100;

    static final float OTHERS_REDUCTION = 0.6f;
    static final float CHALLENGER_REDUCTION = 0.3f;
    static final float PER_STACK = 0.1f;
    static final float BROKEN_TAKEN = 1.5f;

    private static final DustParticleOptions ROSE = new DustParticleOptions(new Vector3f(0.75f, 0.08f, 0.16f), 1.2f);

    private final UUID target;
    private final long start;

    KnightChallenge(GentlemanKnightEntity knight, LivingEntity target, long now) {
        super(knight);
        this.target = target.m_20148_();
        this.start = now;
        knight.m_21573_().m_26573_();
        knight.setMove(KnightMove.CHALLENGE);
        knight.setSkillTarget(target.m_19879_());
        knight.setChallengeStacks(0);
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(), SoundEvents.f_11676_, SoundSource.HOSTILE, 1.6f, 1.2f);
    }

    UUID target() { return target; }

    @Override
    public void tick(ServerLevel level) {
        long t = level.m_46467_() - start;
        knight.m_21573_().m_26573_();
        // The target is looked up by UUID each tick; if it cannot be found, no turning or dust
        // happens but the naming timer still runs.
        if (level.m_8791_(target) instanceof LivingEntity victim) {
            turnToward(victim.m_20182_(), 30.0f);
            // rose dust moving along the line from the knight to the target
            if (t % 2 == 0) {
                Vec3 from = knight.m_20182_().m_82520_(0, 1.6, 0);
                Vec3 to = victim.m_20182_().m_82520_(0, 1.0, 0);
                // The dust point slides from 1.6 above the knight to 1.0 above the target and
                // restarts every 20 ticks; at t = 10 it sits halfway.
                double progress = (t % 20) / 20.0;
                Vec3 p = from.m_165921_(to, progress);
                level.m_8767_(ROSE, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.05, 0.05, 0.05, 0.0);
            }
        }
        if (t >= NAMING) { knight.setMove(KnightMove.NONE); done = true; }
    }

    /** Cancels the challenge, clearing its target and stacks. */
    @Override
    public void abort() {
        knight.setMove(KnightMove.NONE);
        knight.setSkillTarget(-1);
        knight.setChallengeStacks(0);
        done = true;
    }
}
