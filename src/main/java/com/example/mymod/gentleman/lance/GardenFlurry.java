/*
 * Runs the garden skill as a timed server-side state: begin records the start tick and the
 * selected hotbar slot, registers an action lock and plays the opening pose and sounds, then tick
 * is called each game tick to fire strikes on a fixed schedule. Each strike sweeps a horizontal
 * cone around the player, damaging visible targets and marking some of them. The flurry ends when
 * its duration elapses or the player switches slot or stops holding the lance, and end then
 * releases the lock and starts the cooldown. The done flag is shared by tick, end and the lock, so
 * the lock stops being valid as soon as the flurry finishes.
 */
package com.example.mymod.gentleman.lance;

import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Garden skill: up to ten strikes in a forward cone, one every five ticks, while the lance
 * stays in the same slot. Runs under its own ActionLock (priority 105).
 */
final class GardenFlurry implements LanceSkill {
    static final String LOCK = "fantasyweapons:we_can_change_everything.garden";
    /**
     * Game tick of begin; every strike offset and the remaining time shown on the HUD are measured
     * from it.
     */
    private final long start;
    /**
     * Hotbar slot selected at begin; any change of slot aborts the flurry.
     */
    private final int slot;

    /**
     * Strikes fired so far, capped at GARDEN_HITS and also used to alternate the extra sound.
     */
    private int hits;
    private boolean done;

    private GardenFlurry(long start, int slot) {
        this.start = start;
        this.slot = slot;
    }

    static GardenFlurry begin(ServerPlayer p, long now) {
        GardenFlurry g = new GardenFlurry(now, p.m_150109_().f_35977_);
        ActionLockManager.register(p, g.lock());
        LanceCombat.visual(p, LanceAction.GARDEN);
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_271319_, SoundSource.PLAYERS, 1.4F, 1.2F);
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 1.5F);
        return g;
    }

    private ActionLockSource lock() {
        return new ActionLockSource() {
            @Override
            public String id() {
                return LOCK;
            }

            @Override
            public int priority() {
                return 105;
            }

            @Override
            public boolean isStillValid(ServerPlayer player) {
                // The lock lapses as soon as the player dies or the flurry is done.
                return player.m_6084_() && !GardenFlurry.this.done;
            }
        };
    }

    @Override
    public int id() {
        return LanceSkill.GARDEN;
    }

    @Override
    public void tick(ServerPlayer p, LanceState s, long now) {
        // A slot change or a lance no longer held ends the flurry at once and resets the pose to
        // NONE, with no further strikes.
        if (p.m_150109_().f_35977_ != slot || !LanceCombat.holding(p)) {
            done = true;
            LanceCombat.visual(p, LanceAction.NONE);
            return;
        }
        // Strikes land at t = GARDEN_FIRST_HIT and then every GARDEN_HIT_EVERY ticks until hits
        // reaches GARDEN_HITS; a tick that is never run at one of those exact values misses that
        // strike rather than firing it late.
        int t = (int) (now - start);
        if (t >= LanceRules.GARDEN_FIRST_HIT && (t - LanceRules.GARDEN_FIRST_HIT) % LanceRules.GARDEN_HIT_EVERY == 0 && hits < LanceRules.GARDEN_HITS) { // every five ticks from tick 3, ten times
            hits++;
            flurry(p, now);
        }
        if (t >= LanceRules.GARDEN_TICKS) {
            done = true;
        }
    }

    private void flurry(ServerPlayer p, long now) {
        Vec3 f = LanceCombat.flatLook(p);
        double panel = LanceCombat.panel(p);
        double cos = Math.cos(Math.toRadians(LanceRules.GARDEN_HALF_ANGLE));
        for (LivingEntity target : LanceCombat.around(p, p.m_20182_(), LanceRules.GARDEN_RADIUS, 1.5, 3.5)) {
            Vec3 to = new Vec3(target.m_20185_() - p.m_20185_(), 0, target.m_20189_() - p.m_20189_());
            double d = to.m_82553_();
            // Targets within 0.8 blocks horizontally are hit whatever the facing; farther ones
            // must lie within GARDEN_HALF_ANGLE of the flat look, tested as the dot product of
            // unit vectors against that angle's cosine.
            if (d > 0.8 && to.m_82490_(1.0 / d).m_82526_(f) < cos) {
                continue;
            }
            if (!p.m_142582_(target)) {
                continue;
            }
            // Read before the strike, so a target is marked only when chosen was zero going into
            // this hit and the target survived it.
            boolean chosen = LanceCombat.chosen(p) > 0;
            if (!LanceCombat.strike(p, target, panel * LanceRules.GARDEN_MULT, "garden")) {
                continue;
            }
            if (!chosen && target.m_6084_()) {
                LanceCombat.mark(p, target);
            }
            p.m_284548_().m_8767_(ParticleTypes.f_276452_, target.m_20185_(),
                    target.m_20186_() + target.m_20206_() * 0.6, target.m_20189_(), 4, 0.25, 0.25, 0.25, 0.02);
        }
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                SoundEvents.f_12317_, SoundSource.PLAYERS, 0.35F, 1.5F + p.m_217043_().m_188501_() * 0.3F);
        // hits is incremented before flurry runs, so the extra sound plays on the second, fourth
        // and every other even strike.
        if (hits % 2 == 0) {
            p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_11674_, SoundSource.PLAYERS, 0.5F, 1.6F);
        }
    }

    @Override
    public void input(ServerPlayer p, LanceState s, int kind, long now) {
    }

    @Override
    public boolean done() {
        return done;
    }

    @Override
    public void end(ServerPlayer p, LanceState s, boolean aborted) {
        // Runs the same way whether the flurry completed or was aborted: the lock is removed by
        // its id and the full cooldown is applied.
        done = true;
        ActionLockManager.remove(p, LOCK);
        LanceCombat.cooldown(p, LanceRules.GARDEN_COOLDOWN);
    }

    @Override
    public void describe(LanceSkill.Hud hud, long now) {
        hud.stage = 0;
        // Clamped to zero so the HUD never shows negative time once the duration has passed.
        hud.remaining = (int) Math.max(0, start + LanceRules.GARDEN_TICKS - now);
    }
}
