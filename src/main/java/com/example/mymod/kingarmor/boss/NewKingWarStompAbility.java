/*
 * Runs a boss's war-stomp move for each encounter and keeps one Cast per boss UUID in a static
 * map. tickEncounter either advances an existing Cast or, once the persisted cooldown has passed
 * and a target is 4 to 28 blocks away, starts a new one through tryStart. A Cast is a 30-tick
 * frozen wind-up, then a steered rush with timed shockwaves until age 210. The owning boss code
 * must call deferDamage from its hurt handling and onKill on kills, because damage stored in that
 * window is paid back later as damage over 120 ticks. cleanup restores AI and warning state
 * whenever a Cast ends early or is cancelled.
 */
package com.example.mymod.kingarmor.boss;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * Royal duel move: a grounded wind-up followed by a pursuing rush that emits periodic shockwaves.
 * Damage the boss takes while the move is active is deferred and applied afterwards over time.
 */
final class NewKingWarStompAbility {
    /**
     * Persistent-data key holding the game time when the next cast may start; 0 means no schedule
     * has been written yet.
     */
    private static final String NEXT_CAST = "fantasyweapons:new_king_ochokochi_ready_at";
    /**
     * Ages are counted from 1: ticks 1 to 30 are the wind-up, 31 to 150 the fast rush, 151 to 210
     * the slower late rush, and the payback damage runs after 210.
     */
    private static final int CHARGE_TICKS = 30;
    private static final int RUSH_END_TICK = 150;
    private static final int ACTIVE_END_TICK = 210;
    private static final int DOT_TICKS = 120;
    private static final int NORMAL_COOLDOWN_TICKS = 900;
    private static final int LONE_KING_COOLDOWN_TICKS = 400;

    /**
     * Keyed by boss UUID, so each boss has at most one Cast, including while its payback damage is
     * still running.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();

    private NewKingWarStompAbility() {
    }

    /**
     * Returns early while a Cast exists, so no new cast is considered until the old Cast has fully
     * finished, payback phase included.
     */
    static void tickEncounter(NewKingEncounter encounter) {
        NewKingBossEntity boss = encounter.boss();
        if (boss == null) return;
        Cast cast = CASTS.get(boss.m_20148_());
        if (cast != null) {
            if (!cast.tick(encounter, boss)) {
                cast.cleanup(boss);
                CASTS.remove(boss.m_20148_());
            }
            return;
        }
        if (encounter.phase() != NewKingEncounterPhase.THRONE_UNSTEADY || !encounter.phase().isCombatActive()) return;
        if (NewKingAbilityRuntime.hasSuperArmor(boss)) return;
        long now = encounter.level().m_46467_();
        long readyAt = boss.getPersistentData().m_128454_(NEXT_CAST);
        // On the first tick with no stored schedule, the cast is pushed 900 ticks into the future
        // instead of firing at once.
        if (readyAt == 0L) {
            boss.getPersistentData().m_128356_(NEXT_CAST, now + NORMAL_COOLDOWN_TICKS);
            return;
        }
        // Start checks run only every 10 ticks of boss age.
        if (now < readyAt || boss.f_19797_ % 10 != 0) return;

        LivingEntity target = NewKingCombatAi.selectTarget(encounter, boss.m_20182_(), 32.0D, boss.m_5448_());
        if (target == null || boss.m_20270_(target) < 4.0D || boss.m_20270_(target) > 28.0D) return;
        int cooldown = encounter.phase() == NewKingEncounterPhase.LONE_KING
                ? LONE_KING_COOLDOWN_TICKS
                : NORMAL_COOLDOWN_TICKS;
        // The cooldown is written before tryStart, so a start rejected there still uses up this
        // window.
        boss.getPersistentData().m_128356_(NEXT_CAST, now + cooldown);
        tryStart(encounter, boss, target);
    }

    static boolean isActive(NewKingBossEntity boss) {
        Cast cast = CASTS.get(boss.m_20148_());
        return cast != null && cast.age <= ACTIVE_END_TICK;
    }

    static boolean canStartRoyal(NewKingBossEntity boss) {
        return !CASTS.containsKey(boss.m_20148_());
    }

    /**
     * Returns false and does nothing if the target is missing or dead, a Cast already exists, or
     * the boss has super armor.
     */
    static boolean tryStart(NewKingEncounter encounter, NewKingBossEntity boss, LivingEntity target) {
        if (target == null || !target.m_6084_() || CASTS.containsKey(boss.m_20148_())) return false;
        if (NewKingAbilityRuntime.hasSuperArmor(boss)) return false;
        // The vector is flattened to the horizontal plane; if the target stands almost on the
        // boss, the boss's current yaw gives the direction so normalizing never sees a near-zero
        // vector.
        Vec3 direction = target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (direction.m_82556_() < 0.01D) {
            direction = Vec3.m_82498_(0.0F, boss.m_146908_()).m_82542_(1.0D, 0.0D, 1.0D);
        }
        Cast cast = new Cast(encounter.id(), target.m_20148_(), direction.m_82541_());
        NewKingWeapons.equip(boss, RoyalDuelMove.WAR_STOMP);
        CASTS.put(boss.m_20148_(), cast);
        // A presentation is begun only when no other duel move is showing, and presented records
        // that this Cast owns it, so endPresentation never ends another move's presentation.
        if (boss.duelMove() == RoyalDuelMove.NONE) {
            boss.beginDuelPresentation(RoyalDuelMove.WAR_STOMP, encounter.level().m_46467_() - 6L, target.m_19879_());
            cast.presented = true;
        }
        cast.start(encounter, boss);
        return true;
    }

    /**
     * Pulls a far-off schedule forward without pushing a closer one back: with now 1000, a stored
     * 2500 becomes 1400, while a stored 1200 is kept.
     */
    static void enterLoneKing(NewKingBossEntity boss, long now) {
        long latestNormalReadyAt = now + LONE_KING_COOLDOWN_TICKS;
        long readyAt = boss.getPersistentData().m_128454_(NEXT_CAST);
        if (readyAt == 0L || readyAt > latestNormalReadyAt) {
            boss.getPersistentData().m_128356_(NEXT_CAST, latestNormalReadyAt);
        }
    }

    /**
     * Returns true when the hit was absorbed; the event amount is set to 0 and added to the Cast's
     * total.
     */
    static boolean deferDamage(NewKingBossEntity boss, LivingHurtEvent event) {
        Cast cast = CASTS.get(boss.m_20148_());
        // Hits are not deferred after tick 210 or while the Cast itself is applying a payback
        // tick, so payback damage reaches the boss in full and is not deferred again.
        if (cast == null || cast.age > ACTIVE_END_TICK || cast.applyingDeferredDamage || event.getAmount() <= 0.0F) {
            return false;
        }
        cast.deferredDamage += event.getAmount();
        event.setAmount(0.0F);
        return true;
    }

    static boolean isApplyingDeferredDamage(NewKingBossEntity boss) {
        Cast cast = CASTS.get(boss.m_20148_());
        return cast != null && cast.applyingDeferredDamage;
    }

    /**
     * Each kill during the active window adds one rage stack, which shrinks the payback total in
     * beginDeferredDamage.
     */
    static void onKill(NewKingBossEntity boss) {
        Cast cast = CASTS.get(boss.m_20148_());
        if (cast != null && cast.age <= ACTIVE_END_TICK) {
            cast.rageStacks++;
        }
    }

    /**
     * Removal goes through the iterator so the map can change during the loop; the entry is
     * removed even if the encounter or its boss can no longer be found and cleanup is skipped.
     */
    static void cancelEncounter(UUID encounterId) {
        Iterator<Map.Entry<UUID, Cast>> iterator = CASTS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Cast> entry = iterator.next();
            if (!entry.getValue().encounterId.equals(encounterId)) continue;
            NewKingEncounterManager.encounter(encounterId)
                    .map(NewKingEncounter::boss)
                    .ifPresent(entry.getValue()::cleanup);
            iterator.remove();
        }
    }

    /**
     * State of one running cast, advanced once per tickEncounter call until tick returns false.
     */
    private static final class Cast {
        private final UUID encounterId;
        private final UUID targetId;
        /**
         * Horizontal unit vector of the rush; tickRush turns it a little toward the target each
         * tick.
         */
        private Vec3 direction;
        private int age;
        private int rageStacks;
        private float deferredDamage;
        private float dotRemaining;
        private int dotTicksRemaining;
        private boolean applyingDeferredDamage;
        private boolean motionReleased;
        private boolean presented;
        /**
         * AI-disabled state before the cast, restored at tick 210 or in cleanup.
         */
        private boolean originalNoAi;

        private Cast(UUID encounterId, UUID targetId, Vec3 direction) {
            this.encounterId = encounterId;
            this.targetId = targetId;
            this.direction = direction;
        }

        private void start(NewKingEncounter encounter, NewKingBossEntity boss) {
            originalNoAi = boss.m_21525_();
            boss.m_21557_(true); // Freeze pathfinding during the static wind-up.
            boss.m_21573_().m_26573_();
            boss.setWarning(1);
            encounter.level().m_5594_(null, boss.m_20183_(), SoundEvents.f_215762_,
                    SoundSource.HOSTILE, 1.4F, 0.7F);
        }

        /**
         * Returns false when the boss is dead, removed or has moved to another encounter, or once
         * payback is done, so the caller runs cleanup and drops the Cast.
         */
        private boolean tick(NewKingEncounter encounter, NewKingBossEntity boss) {
            if (!boss.m_6084_() || boss.m_213877_() || !boss.getEncounterId().equals(encounterId)) return false;
            age++;
            if (age <= ACTIVE_END_TICK) {
                // Every active tick re-freezes AI, stops navigation and clears velocity, so the
                // boss moves only through the move helper.
                boss.m_21557_(true);
                boss.m_21573_().m_26573_();
                boss.m_20256_(Vec3.f_82478_);
                LivingEntity target = resolveTarget(encounter);
                if (age <= CHARGE_TICKS) {
                    tickCharge(encounter, boss, target);
                } else {
                    tickRush(encounter, boss, target);
                }
                // Tick 210 still runs its rush step and shockwave above before the payback starts
                // and control returns to the AI.
                if (age == ACTIVE_END_TICK) {
                    beginDeferredDamage(boss);
                    endPresentation(boss);
                    boss.setWarning(0);
                    boss.m_21557_(originalNoAi);
                    motionReleased = true;
                }
                return true;
            }
            if (dotTicksRemaining > 0 && dotRemaining > 0.001F) {
                // Each tick takes remaining / ticks left, which gives equal slices: 83.25 over 120
                // ticks is about 0.69 per tick, and the last tick takes whatever remains.
                float amount = dotRemaining / dotTicksRemaining;
                dotRemaining -= amount;
                dotTicksRemaining--;
                applyingDeferredDamage = true;
                // Invulnerability ticks are cleared so each small tick is not swallowed by the
                // previous hit.
                boss.f_19802_ = 0;
                boss.m_6469_(boss.m_269291_().m_269425_(), amount);
                applyingDeferredDamage = false;
                return true;
            }
            return false;
        }

        private void tickCharge(NewKingEncounter encounter, NewKingBossEntity boss, LivingEntity target) {
            if (target != null) {
                face(boss, target.m_20182_().m_82546_(boss.m_20182_()));
            }
            ServerLevel level = encounter.level();
            // Progress runs from 1/30 to 1.0 and widens the particle spread; at tick 30 the first
            // burst spreads 0.65 + 0.45 = 1.1.
            double progress = age / (double) CHARGE_TICKS;
            if (age % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123777_, boss.m_20185_(), boss.m_20186_() + 0.3D, boss.m_20189_(),
                        6, 0.65D + progress * 0.45D, 0.18D, 0.65D + progress * 0.45D, 0.018D);
                level.m_8767_(ParticleTypes.f_123744_, boss.m_20185_(), boss.m_20186_() + 0.2D, boss.m_20189_(),
                        7, 0.45D + progress * 0.6D, 0.1D, 0.45D + progress * 0.6D, 0.012D);
            }
            if (age == 12 || age == 22) {
                level.m_5594_(null, boss.m_20183_(), SoundEvents.f_215762_,
                        SoundSource.HOSTILE, 1.15F + (float) progress * 0.25F,
                        0.68F + (float) progress * 0.14F);
            }
            if (age == CHARGE_TICKS) {
                level.m_5594_(null, boss.m_20183_(), SoundEvents.f_12376_,
                        SoundSource.HOSTILE, 1.35F, 0.55F);
            }
        }

        private void tickRush(NewKingEncounter encounter, NewKingBossEntity boss, LivingEntity target) {
            if (target != null && target.m_6084_()) {
                Vec3 desired = target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                // Steering stops within 1.6 blocks so the direction does not swing around a target
                // the boss is standing on; the turn rate drops from 0.055 to 0.025 in the late
                // rush.
                if (desired.m_82556_() > 0.01D && boss.m_20270_(target) > 1.6D) {
                    direction = rotateToward(direction, desired.m_82541_(), age <= RUSH_END_TICK ? 0.055D : 0.025D);
                }
            }
            double speed = age <= RUSH_END_TICK ? 0.38D : 0.16D;
            // Near contact the speed is cut to 35 percent: 0.38 becomes 0.133.
            if (target != null && boss.m_20270_(target) <= 1.5D) {
                speed *= 0.35D;
            }
            Vec3 movement = direction.m_82490_(speed);
            // Blocks are cleared up to 2.4 blocks ahead along the rush line, before the boss
            // moves.
            Vec3 desiredPosition = boss.m_20182_().m_82549_(direction.m_82490_(2.4D));
            encounter.destroyPlayerPlacedBlocksAlong(
                    boss.m_20182_(), desiredPosition, 1.75D, 3.2D);
            move(encounter.level(), boss, movement);
            face(boss, direction);

            int interval = age <= RUSH_END_TICK ? 10 : 5;
            // Measured from the end of the wind-up: every 10 ticks at ages 40 to 150, then every 5
            // at 155 to 210, 12 shockwaves in each stage.
            if ((age - CHARGE_TICKS) % interval == 0) {
                boolean late = age > RUSH_END_TICK;
                shockwave(encounter, boss, late);
            }
            if (age % 2 == 0) {
                encounter.level().m_8767_(ParticleTypes.f_123744_, boss.m_20185_(), boss.m_20186_() + 0.25D,
                        boss.m_20189_(), 7, 0.7D, 0.18D, 0.7D, 0.035D);
            }
        }

        /**
         * When the original target is gone, a new one is chosen near the boss, or near the
         * encounter centre if there is no boss; targetId is not changed, so this search repeats
         * every tick.
         */
        private LivingEntity resolveTarget(NewKingEncounter encounter) {
            Entity entity = encounter.level().m_8791_(targetId);
            if (entity instanceof LivingEntity living && living.m_6084_()) return living;
            return NewKingCombatAi.selectTarget(encounter,
                    encounter.boss() == null ? Vec3.m_82512_(encounter.center()) : encounter.boss().m_20182_(), 32.0D, null);
        }

        private void shockwave(NewKingEncounter encounter, NewKingBossEntity boss, boolean late) {
            // Damage scales with boss health capped at 80: a boss at 100 health deals 4 + 16 = 20
            // in the rush and 1 + 8 = 9 in the late stage.
            float healthContribution = Math.min(80.0F, boss.m_21223_());
            float damage = late ? 1.0F + healthContribution * 0.10F : 4.0F + healthContribution * 0.20F;
            double radius = late ? 5.2D : 6.2D;
            boss.captureDuelImpact(RoyalDuelMove.WAR_STOMP, boss.m_20182_(), radius);
            encounter.destroyPlayerPlacedBlocks(boss.m_20182_(), radius, late ? 4.0D : 5.5D);
            for (LivingEntity target : encounter.validTargets(boss.m_20182_(), radius)) {
                target.f_19802_ = 0;
                target.m_6469_(boss.m_269291_().m_269333_(boss), damage);
                Vec3 push = target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
                // The push is horizontal with a fixed upward part; targets standing almost at the
                // boss's centre get no push, to avoid normalizing a near-zero vector.
                if (push.m_82556_() > 0.01D) {
                    push = push.m_82541_().m_82490_(late ? 0.75D : 1.05D);
                    target.m_5997_(push.f_82479_, 0.24D, push.f_82481_);
                }
            }
            ring(encounter.level(), boss.m_20182_(), radius,
                    late ? ParticleTypes.f_123762_ : ParticleTypes.f_123744_, late ? 30 : 44);
            encounter.level().m_5594_(null, boss.m_20183_(), SoundEvents.f_11913_,
                    SoundSource.HOSTILE, late ? 0.75F : 1.05F, late ? 0.9F : 0.68F);
        }

        private void beginDeferredDamage(NewKingBossEntity boss) {
            // Each rage stack cuts 0.75 percent, capped at 80 percent from 107 stacks: 100
            // deferred with 10 stacks gives 100 × 0.9 × 0.925 = 83.25.
            double rageReduction = Math.min(0.80D, rageStacks * 0.0075D);
            dotRemaining = (float) (deferredDamage * 0.90D * (1.0D - rageReduction));
            dotTicksRemaining = DOT_TICKS;
            if (dotRemaining > 0.0F) {
                boss.m_9236_().m_5594_(null, boss.m_20183_(), SoundEvents.f_11937_,
                        SoundSource.HOSTILE, 1.0F, 0.65F);
            }
        }

        private void endPresentation(NewKingBossEntity boss) {
            if (presented && boss.duelMove() == RoyalDuelMove.WAR_STOMP) boss.endDuelPresentation();
            presented = false;
        }

        /**
         * Safe to call after a normal finish: motionReleased stops the AI and warning state from
         * being restored a second time.
         */
        private void cleanup(NewKingBossEntity boss) {
            applyingDeferredDamage = false;
            endPresentation(boss);
            if (!motionReleased) {
                boss.setWarning(0);
                boss.m_21557_(originalNoAi);
                boss.m_20256_(Vec3.f_82478_);
                motionReleased = true;
            }
        }
    }

    /**
     * Moves by position rather than velocity: if the full step collides, a same-length sidestep at
     * 90 degrees, (-z, 0, x), is tried; if that also collides the boss stays put.
     */
    private static void move(ServerLevel level, LivingEntity entity, Vec3 delta) {
        Vec3 destination = entity.m_20182_().m_82549_(delta);
        AABB moved = entity.m_20191_().m_82383_(delta);
        if (level.m_45756_(entity, moved)) {
            entity.m_7678_(destination.f_82479_, destination.f_82480_, destination.f_82481_, entity.m_146908_(), entity.m_146909_());
            entity.f_19864_ = true;
            return;
        }

        Vec3 side = new Vec3(-delta.f_82481_, 0.0D, delta.f_82479_);
        AABB sideMoved = entity.m_20191_().m_82383_(side);
        if (level.m_45756_(entity, sideMoved)) {
            entity.m_7678_(entity.m_20185_() + side.f_82479_, entity.m_20186_(), entity.m_20189_() + side.f_82481_,
                    entity.m_146908_(), entity.m_146909_());
            entity.f_19864_ = true;
        }
    }

    /**
     * Linear blend then normalize; if the two vectors nearly cancel, the result snaps straight to
     * the desired direction.
     */
    private static Vec3 rotateToward(Vec3 current, Vec3 desired, double amount) {
        Vec3 blended = current.m_82490_(1.0D - amount).m_82549_(desired.m_82490_(amount));
        return blended.m_82556_() < 0.01D ? desired : blended.m_82541_();
    }

    private static void face(LivingEntity entity, Vec3 direction) {
        if (direction.m_82556_() < 0.001D) return;
        // atan2(z, x) turned to degrees minus 90 gives the yaw, so direction (0, 0, 1) gives yaw
        // 0.
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875D) - 90.0F;
        entity.m_146922_(yaw);
        entity.m_5618_(yaw);
        entity.m_5616_(yaw);
    }

    private static void ring(ServerLevel level, Vec3 center, double radius, ParticleOptions particle, int count) {
        for (int index = 0; index < count; index++) {
            // Places count particles evenly spaced on a horizontal circle just above the centre.
            double angle = Math.PI * 2.0D * index / count;
            level.m_8767_(particle,
                    center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 0.18D, center.f_82481_ + Math.sin(angle) * radius,
                    1, 0.0D, 0.02D, 0.0D, 0.0D);
        }
    }
}
