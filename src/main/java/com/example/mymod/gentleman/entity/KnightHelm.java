package com.example.mymod.gentleman.entity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

// Helm skill: while the helm is raised, ranged hits glance off and deal no
// damage. Melee hits land normally and wear the helm down; enough hits or
// enough total melee damage break it and leave the knight staggered.
final class KnightHelm extends KnightSkillBase {
    /** Ticks after the start before the helm counts as raised. */
    static final int RAISE = 8;
    /** Last tick after the start on which the helm is still raised. */
    static final int LAST = 78;
    /** Melee hits needed to break the helm. */
    static final int BREAK_HITS = 3;
    /** Total melee damage that breaks the helm. */
    static final float BREAK_DAMAGE = 30.0F;
    /** Attackers farther away than this count as ranged. */
    static final double MELEE_REACH = 6.0;
    private final long start;
    private int hits;
    private float melee;
    private KnightStagger broken;

    KnightHelm(GentlemanKnightEntity knight, long now) {
        super(knight);
        this.start = now;
        knight.m_21573_().m_26573_();
        knight.setMove(KnightMove.HELM);
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_11676_, SoundSource.HOSTILE, 2.0F, 0.5F);
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_11700_, SoundSource.HOSTILE, 1.5F, 1.6F);
    }

    /** Whether the unbroken helm is up at the given game time. */
    boolean raised(long now) {
        // The helm is raised from tick 8 through tick 78 inclusive, so with start 100 it is up for
        // game times 108 to 178; a broken helm never counts as raised.
        return broken == null && now - start >= RAISE && now - start <= LAST;
    }

    @Override
    public void tick(ServerLevel level) {
        long now = level.m_46467_();
        // Navigation is stopped every tick, not just at the start, so the knight stays planted
        // while the helm or stagger lasts.
        knight.m_21573_().m_26573_();
        // Once broken, the stagger runs the remaining ticks and the helm finishes only when the
        // stagger does, so the 80-tick timeout no longer applies.
        if (broken != null) {
            broken.tick(level);
            if (broken.done()) this.done = true;
            return;
        }
        // The skill ends at tick 80, two ticks after the raised window closes, which matches the
        // HELM move length of 80.
        if (now - start >= 80) {
            knight.setMove(KnightMove.NONE);
            this.done = true;
        }
    }

    /** A hit counts as ranged when it is a projectile, comes through an
     *  indirect source, has no attacker, or the attacker stands farther
     *  away than melee reach. */
    static boolean ranged(DamageSource source, Entity knight) {
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        if (source.m_269533_(DamageTypeTags.f_268524_)) return true;
        // A direct entity that differs from the attacker means the hit was carried by something
        // else, such as an arrow or thrown item.
        if (direct != null && direct != attacker) return true;  // thrown/projectile
        if (attacker == null) return true;
        return attacker.m_20270_(knight) > MELEE_REACH;
    }

    @Override
    public float incoming(DamageSource source, float amount, long now) {
        // After breaking, damage scaling is handed to the stagger, so any vulnerability it applies
        // takes over from the helm.
        if (broken != null) return broken.incoming(source, amount, now);
        // Before tick 8 and after tick 78 the helm neither blocks nor wears down; hits pass at
        // full damage.
        if (!raised(now)) return 1.0F;
        ServerLevel level = (ServerLevel) knight.m_9236_();
        if (ranged(source, knight)) {
            // Ranged hits glance off the raised helm.
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_() + 2.0, knight.m_20189_(),
                    SoundEvents.f_11669_, SoundSource.HOSTILE, 0.6F, 1.9F);
            level.m_8767_(ParticleTypes.f_175829_, knight.m_20185_(), knight.m_20186_() + 3.2,
                    knight.m_20189_(), 8, 0.6, 0.3, 0.6, 0.1);
            return 0.0F;
        }
        hits++;
        melee += amount;
        level.m_6263_(null, knight.m_20185_(), knight.m_20186_() + 2.0, knight.m_20189_(),
                SoundEvents.f_12346_, SoundSource.HOSTILE, 1.2F, 0.7F);
        // Either limit breaks the helm: three light hits, or one hit of 30 or more, as with a
        // single 30-damage blow on the first hit.
        if (hits >= BREAK_HITS || melee >= BREAK_DAMAGE) {
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_() + 2.0, knight.m_20189_(),
                    SoundEvents.f_11983_, SoundSource.HOSTILE, 2.0F, 0.6F);
            level.m_8767_(ParticleTypes.f_123747_, knight.m_20185_(),
                    knight.m_20186_() + 3.0, knight.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(ParticleTypes.f_175828_, knight.m_20185_(), knight.m_20186_() + 3.0,
                    knight.m_20189_(), 30, 0.8, 0.4, 0.8, 0.2);
            // The stagger starts on the breaking hit's tick, and that hit itself still lands at
            // full damage below.
            broken = new KnightStagger(knight, now, 40, 1.25F);
        }
        return 1.0F;  // melee hits land normally
    }

    boolean broke() { return broken != null; }

    @Override
    public void abort() {
        knight.setMove(KnightMove.NONE);
        this.done = true;
    }
}
