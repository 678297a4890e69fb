/*
 * Runs the lone-king phase of the boss fight as a per-encounter state machine stored in a static
 * map keyed by encounter id. tick is the entry point. It drops the state when the phase ends or
 * the boss dies. Otherwise it either advances the committed move through tickMove, or picks a
 * target, chooses and begins a move, or repositions. begin commits a move, tickMove drives its
 * wind-up, lunges, leap arc and hits through strike, and finish releases it and schedules the next
 * decision, while cancel and restore undo the AI and gravity changes a move made. Other code feeds
 * the state through recordThreat, recordHit and recordBlock and queries it through hasPoise and
 * isVictoryActive.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.slf4j.LoggerFactory;

/**
 * 新王独行阶段的格斗主循环。一个状态同时掌管目标、移动、出招和收招。
 */
final class LoneKingAbilityDirector {
    /**
     * Holds one State per encounter id. Entries are created lazily by tick and removed only by
     * cancel, so lookups by the boss's encounter id find nothing outside the lone-king phase.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * Target search radius in blocks. It is compared squared against the boss-to-target squared
     * distance, so a target beyond 196 blocks forces a retarget.
     */
    private static final double TARGET_RADIUS = 196.0D;

    private LoneKingAbilityDirector() {
    }

    /**
     * Called once per game tick for the encounter. A running move is always advanced before the
     * super-armor and targeting checks, so a move that has already begun keeps being tracked until
     * finish, while super armor only blocks choosing a new one.
     */
    static void tick(NewKingEncounter encounter) {
        if (encounter.phase() != NewKingEncounterPhase.LONE_KING) {
            cancel(encounter.id());
            return;
        }
        NewKingBossEntity boss = encounter.boss();
        if (boss == null || !boss.m_6084_()) {
            // 新王缺失或死亡时取消状态并释放动作。
            cancel(encounter.id());
            return;
        }
        long now = encounter.level().m_46467_();
        // State is built on the first lone-king tick, which fixes the entry time and entry health
        // used later by the low-health and cavalry rules.
        State state = STATES.computeIfAbsent(encounter.id(), id -> new State(boss, now));
        if (state.move != RoyalDuelMove.NONE) {
            observe(state, now);
            tickMove(encounter, state, now);
            return;
        }
        if (NewKingAbilityRuntime.hasSuperArmor(boss)) {
            // 霸体期间不启动新动作。已经开始的动作仍归上方 move 状态完成。
            return;
        }
        // After the budget refreshes, a window that has begun, is no longer active and has no rest
        // pending (restUntil of zero) is closed by starting a rest.
        state.budget.refresh(now);
        if (state.budget.began != Long.MIN_VALUE && !state.budget.active(now)
                && state.budget.restUntil == 0L) {
            state.budget.rest(now);
        }
        LivingEntity target = state.target;
        // The target is dropped when it is dead, removed, in another level, not harmable, beyond
        // TARGET_RADIUS, or when the 20-tick retarget timer runs out; selectTarget may still
        // return the same entity.
        if (target == null || !target.m_6084_() || target.m_213877_()
                || target.m_9236_() != encounter.level()
                || !NewKingCombatRules.canBossHarm(boss, target, encounter.participantIds())
                || boss.m_20280_(target) > TARGET_RADIUS * TARGET_RADIUS
                || now >= state.retargetAt) {
            target = selectTarget(encounter, state, now);
            state.retargetAt = now + 20L;
        }
        if (target == null) {
            // With nobody to fight, the boss stops its navigation and stands still.
            boss.m_21573_().m_26573_();
            return;
        }
        // A new target invalidates the prepared move and the follow-up planned against the old
        // one.
        if (target != state.target) {
            state.prepared = RoyalDuelMove.NONE;
            state.followup = RoyalDuelMove.NONE;
        }
        boss.m_6710_(target);
        state.target = target;
        observe(state, now);
        face(boss, target, 5.0F);
        // Until the opening meteor has started, every tick either begins METEOR or repositions; no
        // other move is chosen in that period.
        if (state.openingMeteorPending) {
            if (usable(encounter, state, RoyalDuelMove.METEOR, now)
                    && begin(encounter, state, RoyalDuelMove.METEOR, now)) {
                return;
            }
            reposition(encounter, state, now, false);
            return;
        }
        // Decisions need both the recovery time and any budget rest to have passed, and then
        // happen at most every 5 ticks. A move prepared during the wait overrides the fresh choice
        // if it is still usable, and a failed begin falls through to repositioning.
        if (now >= state.readyAt && now >= state.budget.restUntil) {
            if (now >= state.nextDecision) {
                RoyalDuelMove move = choose(encounter, state, now, false);
                if (state.prepared != RoyalDuelMove.NONE
                        && usable(encounter, state, state.prepared, now)) {
                    move = state.prepared;
                }
                state.prepared = RoyalDuelMove.NONE;
                state.nextDecision = now + 5L;
                if (move != RoyalDuelMove.NONE && begin(encounter, state, move, now)) {
                    return;
                }
            }
            reposition(encounter, state, now, false);
            return;
        }
        // While waiting, every fifth tick pre-chooses a move as if the time were already readyAt,
        // so cooldowns that expire by then count as ready. Repositioning runs in recovery mode at
        // the slower speed.
        if (now >= state.budget.restUntil && now % 5L == 0L) {
            state.prepared = choose(encounter, state, state.readyAt, false);
        }
        reposition(encounter, state, now, true);
    }

    /**
     * 从所有可伤害的合法目标中按评分选目标；现目标只有在评分差距足够时才会被替换。
     */
    private static LivingEntity selectTarget(NewKingEncounter encounter, State state, long now) {
        NewKingBossEntity boss = state.boss;
        List<LivingEntity> valid = encounter.validTargets(boss.m_20182_(), TARGET_RADIUS).stream()
                .filter(candidate -> NewKingCombatRules.canBossHarm(boss, candidate, encounter.participantIds()))
                .toList();
        if (valid.isEmpty()) return null;
        // Threat entries not updated in the last 600 ticks are forgotten.
        state.threat.entrySet().removeIf(entry -> now - entry.getValue().tick() > 600L);
        // Counts non-player candidates within 7 blocks of the boss (49 is 7 squared); the count
        // feeds the swarm bonus.
        int nearbyMinions = (int) valid.stream()
                .filter(candidate -> !(candidate instanceof ServerPlayer))
                .filter(candidate -> candidate.m_20280_(boss) <= 49.0D)
                .count();
        LivingEntity best = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        double incumbentScore = Double.NEGATIVE_INFINITY;
        for (LivingEntity candidate : valid) {
            Threat memory = state.threat.get(candidate.m_20148_());
            // Threat halves every 100 ticks since it was recorded, so 40 points recorded 200 ticks
            // ago count as 10.
            double recent = memory == null ? 0.0D
                    : memory.value() * Math.pow(0.5D, (now - memory.tick()) / 100.0D);
            boolean player = candidate instanceof ServerPlayer;
            double score = RoyalTargeting.score(player, boss.m_142582_(candidate),
                    boss.m_20270_(candidate), recent, candidate == state.target)
                    + RoyalTargeting.swarmBonus(player, boss.m_20270_(candidate), nearbyMinions);
            // incumbentScore stays negative infinity when the current target is not among the
            // candidates, which lets the best candidate win outright.
            if (candidate == state.target) incumbentScore = score;
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        // The current target is kept unless RoyalTargeting.shouldSwitch says the best score beats
        // it by enough.
        return state.target != null && incumbentScore > Double.NEGATIVE_INFINITY
                && !RoyalTargeting.shouldSwitch(incumbentScore, bestScore) ? state.target : best;
    }

    /**
     * Adds threat when the boss is hurt. When ownerId differs from the attacker, the attacker gets
     * 70 percent and the owner 30 percent, so 10 damage gives 7 and 3. Calls are ignored outside
     * the lone-king phase, for another boss instance, or for non-positive damage.
     */
    static void recordThreat(NewKingBossEntity boss, LivingEntity attacker, float amount, UUID ownerId) {
        State state = STATES.get(boss.getEncounterId());
        if (state == null || state.boss != boss || amount <= 0.0F) return;
        long now = boss.m_9236_().m_46467_();
        addThreat(state, attacker.m_20148_(), amount * (ownerId != null
                && !ownerId.equals(attacker.m_20148_()) ? 0.70D : 1.0D), now);
        if (ownerId != null && !ownerId.equals(attacker.m_20148_())) {
            addThreat(state, ownerId, amount * 0.30D, now);
        }
    }

    private static void addThreat(
            State state, UUID targetId, double amount, long now) {
        // The stored value first decays with the same 100-tick half-life, with negative tick gaps
        // floored at zero, and the sum with the new amount is capped at 80.
        Threat previous = state.threat.get(targetId);
        double existing = previous == null ? 0.0D
                : previous.value() * Math.pow(0.5D,
                Math.max(0L, now - previous.tick()) / 100.0D);
        state.threat.put(targetId, new Threat(Math.min(80.0D, existing + amount), now));
    }

    /**
     * Plans movement at most every 10 ticks. It first detects a stall, then keeps a fresh path if
     * the target has not moved far. Otherwise it scores the candidate spots from RoyalNavigation
     * and follows the cheapest reachable one.
     */
    private static void reposition(NewKingEncounter encounter, State state, long now, boolean recovery) {
        if (now < state.nextPath) return;
        state.nextPath = now + 10L;
        NewKingBossEntity boss = state.boss;
        LivingEntity target = state.target;
        double stand = RoyalTactics.range(state.intent);
        // A sample counts as stalled when the boss still has an unfinished path, is more than 2
        // blocks from its destination and moved less than 0.2 blocks horizontally since the last
        // sample (0.04 squared).
        if (state.pathSample != null && state.pathDestination != null
                && boss.m_20182_().m_82557_(state.pathDestination) > 4.0D
                && !boss.m_21573_().m_26571_()
                && boss.m_20182_().m_82546_(state.pathSample).m_82542_(1.0D, 0.0D, 1.0D).m_82556_() < 0.04D) {
            state.stalledSamples++;
        } else {
            state.stalledSamples = 0;
        }
        state.pathSample = boss.m_20182_();
        // Two stalled samples in a row, about 20 ticks, drop the path and flip the orbit side so
        // the next candidates circle the other way.
        if (state.stalledSamples >= 2) {
            boss.m_21573_().m_26573_();
            state.pathDestination = null;
            state.orbitSide = -state.orbitSide;
            state.stalledSamples = 0;
        }
        // A path younger than 30 ticks is kept while the target stays within 3 blocks of where it
        // stood when the path was issued.
        if (state.pathDestination != null && !boss.m_21573_().m_26571_()
                && now - state.pathIssued < 30L && state.pathFocus != null
                && target.m_20182_().m_82557_(state.pathFocus) < 9.0D) {
            return;
        }
        Path bestPath = null;
        Vec3 bestDestination = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for (Vec3 requested : RoyalNavigation.candidates(boss.m_20182_(), target.m_20182_(), Vec3.m_82539_(
                encounter.center()), stand, state.orbitSide, recovery)) {
            // Each candidate is dropped onto the floor by a ray from 4 blocks above to 7 below. A
            // spot is skipped when the ray hits nothing, the height change exceeds 3.5 blocks, or
            // the boss's box moved there would collide with blocks.
            HitResult floor = encounter.level().m_45547_(new ClipContext(requested.m_82520_(0.0D, 4.0D, 0.0D),
                    requested.m_82520_(0.0D, -7.0D, 0.0D), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, boss));
            if (floor.m_6662_() != HitResult.Type.BLOCK) continue;
            Vec3 destination = floor.m_82450_().m_82520_(0.0D, 0.02D, 0.0D);
            if (Math.abs(destination.f_82480_ - boss.m_20186_()) > 3.5D) continue;
            if (encounter.level().m_186434_(boss, boss.m_20191_()
                    .m_82383_(destination.m_82546_(boss.m_20182_()))).iterator().hasNext()) continue;
            Path path = boss.m_21573_().m_7864_(BlockPos.m_274446_(destination), 0);
            if (path == null || !path.m_77403_()) continue;
            // Cost is the path node count, plus 4 for each valid target within 2.5 blocks of the
            // spot, plus twice the error from the stand distance. For example, 12 nodes, one
            // entity nearby and a spot 9 blocks from the target with stand 6 cost 12 + 4 + 6 = 22.
            double cost = path.m_77398_() + encounter.validTargets(destination, 2.5D).size() * 4.0D
                    + Math.abs(destination.m_82554_(target.m_20182_()) - stand) * 2.0D;
            if (cost < bestCost) {
                bestCost = cost;
                bestPath = path;
                bestDestination = destination;
            }
        }
        // Recovery moves at speed 0.80 and normal repositioning at 1.15. If no spot qualified or
        // the move order fails, the orbit side flips for the next attempt.
        if (bestPath != null && boss.m_21573_().m_26536_(bestPath, recovery ? 0.80D : 1.15D)) {
            state.pathDestination = bestDestination;
            state.pathFocus = target.m_20182_();
            state.pathIssued = now;
        } else {
            state.pathDestination = null;
            state.orbitSide = -state.orbitSide;
        }
    }

    /**
     * True only while a started move has taken over the boss's AI and gravity; external abilities
     * never set ownsMotion, so they do not count.
     */
    static boolean hasPoise(NewKingBossEntity boss) {
        State state = STATES.get(boss.getEncounterId());
        return state != null && state.started && state.ownsMotion && state.move != RoyalDuelMove.NONE;
    }

    /** 胜利招式是否仍处于其 118 tick 的动作窗口内。 */
    static boolean isVictoryActive(NewKingBossEntity boss) {
        // Also checks that the state belongs to this boss instance, and compares the elapsed
        // active ticks with VICTORY_HIT_TICK.
        State state = STATES.get(boss.getEncounterId());
        return state != null && state.boss == boss && state.move == RoyalDuelMove.VICTORY
                && boss.m_9236_().m_46467_() - state.start - 6L <= RoyalDuelMove.VICTORY_HIT_TICK;
    }

    /**
     * Marks a hit on the committed target during a started move and, for 15 ticks, makes observe
     * record no retreat from the target.
     */
    static void recordHit(NewKingBossEntity boss, LivingEntity target) {
        State state = STATES.get(boss.getEncounterId());
        if (state != null && state.started && state.move != RoyalDuelMove.NONE
                && state.target == target) {
            state.hit = true;
            state.ignoreRetreatUntil = boss.m_9236_().m_46467_() + 15L;
        }
    }

    /**
     * Records a block by the current target. finish turns it into lastBlocked only when the move
     * never hit, and lastBlocked raises MOON's weight.
     */
    static void recordBlock(NewKingBossEntity boss, LivingEntity target) {
        State state = STATES.get(boss.getEncounterId());
        if (state != null && state.started && state.target == target) state.blocked = true;
    }

    /**
     * Samples the target every 5 ticks into RoyalCombatMemory. The memory restarts when the target
     * changes or more than 10 ticks have passed since the last sample.
     */
    private static void observe(State state, long now) {
        LivingEntity target = state.target;
        if (now % 5L != 0L || target == null || !target.m_6084_()
                || target.m_213877_() || target.m_9236_() != state.boss.m_9236_()) return;
        if (!target.m_20148_().equals(state.observedTarget) || now - state.lastSample > 10L) {
            state.memory = new RoyalCombatMemory();
            state.observedTarget = target.m_20148_();
            state.observed = target.m_20182_();
        }
        // movement is the target's displacement since the last sample, and toward is the flat unit
        // direction from the boss to the target.
        Vec3 movement = target.m_20182_().m_82546_(state.observed);
        Vec3 toward = target.m_20182_().m_82546_(state.boss.m_20182_())
                .m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
        // Jumps of more than 5 blocks between samples (25 squared) count as no movement.
        if (movement.m_82556_() > 25.0D) movement = Vec3.f_82478_;
        // Retreat is the displacement along toward, so moving away is positive. It is zero while
        // the target is hurt or during the window set after a hit.
        double retreat = now >= state.ignoreRetreatUntil && target.f_20916_ <= 0
                ? movement.m_82526_(toward) : 0.0D;
        // The second value is the horizontal cross product of movement and toward, which gives the
        // sideways (strafing) component.
        state.memory.observe(state.boss.m_20270_(target),
                movement.f_82479_ * -toward.f_82481_ + movement.f_82481_ * toward.f_82479_, retreat);
        state.observed = target.m_20182_();
        state.lastSample = now;
    }

    /**
     * Removes the encounter's state and undoes what a running move changed: AI and gravity, the
     * duel presentation and the duel effects.
     */
    static void cancel(UUID id) {
        State state = STATES.remove(id);
        if (state != null) {
            restore(state);
            state.boss.endDuelPresentation();
            state.boss.clearDuelEffects();
        }
    }

    /**
     * Decides whether a move may start now. Two mounted moves may not follow each other, and major
     * moves also wait for majorReady and the encounter's major slot. The rest is a range table on
     * distance and height difference; for example, SWORD needs at most 6.5 blocks and less than 4
     * blocks vertically.
     */
    private static boolean usable(NewKingEncounter encounter, State state, RoyalDuelMove move, long now) {
        // Because && binds tighter than ||, a move on cooldown is rejected only when the budget
        // also refuses a repeat.
        if (move == RoyalDuelMove.NONE || !state.budget.allows(move, now)
                || state.cooldowns.getOrDefault(move, 0L) > now
                && !state.budget.canRepeat(move, now)) return false;
        if (RoyalTactics.mounted(move) && RoyalTactics.mounted(state.last)) return false;
        if (move.major() && (now < state.majorReady || !encounter.majorAvailable())) return false;
        double distance = state.boss.m_20270_(state.target);
        double vertical = Math.abs(state.boss.m_20186_() - state.target.m_20186_());
        return switch (move) {
            case AXE, AXE_PURSUIT, AXE_BREAKER -> distance <= 5.0D && vertical < 3.0D;
            case SWORD -> distance <= 6.5D && vertical < 4.0D;
            case SWORD_LUNGE -> distance <= 7.2D && vertical < 3.5D;
            case SPEAR_DRIVE -> distance <= 8.0D && vertical < 3.5D;
            case MOON -> distance <= 8.0D && vertical < 4.0D;
            // Under SPACE intent, LEAP is allowed at any distance up to LEAP_RANGE. Otherwise it
            // needs at least 5 blocks, or 3 right after AXE_PURSUIT. In every case mobilityReady
            // must have passed.
            case LEAP -> (state.intent == RoyalTactics.Intent.SPACE
                    || distance >= (state.last == RoyalDuelMove.AXE_PURSUIT ? 3.0D : 5.0D))
                    && distance <= RoyalDuelMove.LEAP_RANGE && vertical < 7.0D && now >= state.mobilityReady;
            case HEAVY_LEAP -> distance >= 8.0D && distance <= 29.0D && vertical < 7.0D
                    && now >= state.mobilityReady;
            case VICTORY -> distance <= 32.0D && vertical < 7.0D;
            // METEOR also requires the boss not to be riding, the mounted ultimate lock to be
            // ready, and no block collisions with its box widened by 1.2 blocks horizontally.
            case METEOR -> distance <= 70.0D && !state.boss.m_20159_()
                    && MountedUltimateLock.isReady(state.boss)
                    && !encounter.level().m_186434_(state.boss,
                    state.boss.m_20191_().m_82377_(1.2D, 0.0D, 1.2D)).iterator().hasNext();
            // CAVALRY asks RoyalDuelFlow for readiness, passing whether LEAP, HEAVY_LEAP or FOX is
            // usable right now; these nested checks never reach CAVALRY again.
            case CAVALRY -> distance >= 24.0D && distance <= 52.0D && vertical < 6.0D
                    && RoyalDuelFlow.cavalryReady(now, state.entered, state.cavalryEnded,
                            state.memory.sustainedRetreat(), usable(encounter,
                                    state, RoyalDuelMove.LEAP, now)
                                    || usable(encounter, state, RoyalDuelMove.HEAVY_LEAP, now)
                                    || usable(encounter, state, RoyalDuelMove.FOX, now))
                    && state.boss.m_142582_(state.target)
                    && MountedUltimateLock.isReady(state.boss);
            case FOX -> distance >= 9.0D && distance <= 48.0D && state.boss.m_142582_(state.target);
            case WAR_STOMP -> distance <= 26.0D && vertical < 12.0D
                    && NewKingWarStompAbility.canStartRoyal(state.boss);
            default -> false;
        };
    }

    /**
     * Builds a weight for every usable move and lets RoyalRepertoire.pick draw one using the
     * boss's random. Base weights react to the target's habits. They are then scaled by intent
     * preference (capped at 2), cadence, repetition penalties, low health, follow-up value and
     * repertoire balance.
     */
    private static RoyalDuelMove choose(
            NewKingEncounter encounter, State state, long now, boolean majorOnly) {
        EnumMap<RoyalDuelMove, Double> weights = new EnumMap<>(RoyalDuelMove.class);
        int nearbyMinions = encounter.validTargets(state.boss.m_20182_(), 7.0D).size();
        for (RoyalDuelMove move : RoyalDuelMove.values()) {
            if (majorOnly && !move.major()) continue;
            if (!usable(encounter, state, move, now)) continue;
            double base = switch (move) {
                case AXE -> 4.0D + state.memory.closeFraction() * 2.0D;
                case AXE_PURSUIT -> 4.0D;
                case AXE_BREAKER -> 5.0D;
                case SWORD -> 6.0D;
                case SWORD_LUNGE -> 5.0D;
                case SPEAR_DRIVE -> 5.0D;
                case MOON -> 3.0D
                        + (state.memory.repeatedStrafe() ? 3.0D : 0.0D)
                        + (state.target.m_21254_() ? 2.0D : 0.0D)
                        + (state.lastBlocked ? 2.0D : 0.0D);
                case LEAP -> (state.intent == RoyalTactics.Intent.SPACE ? 5.0D
                        : state.boss.m_20270_(state.target) > 24.0F ? 7.0D : 3.0D)
                        + (state.memory.retreating() ? 2.0D : 0.0D);
                case HEAVY_LEAP -> 6.0D;
                case VICTORY -> 6.0D; case METEOR -> state.boss.m_20270_(state.target) > 28.0F ? 8.0D : 5.0D;
                case CAVALRY -> RoyalDuelMove.cavalryWeight(state.memory.retreating());
                case FOX -> state.target.m_6117_() ? 5.0D : 3.0D;
                case WAR_STOMP -> RoyalDuelMove.stompWeight(
                        state.target instanceof ServerPlayer player && PlayerMeteorFallHandler.isActive(player));
                default -> 0.0D;
            };
            double weight = base;
            // CAVALRY and WAR_STOMP keep their own weights without the intent preference.
            if (move != RoyalDuelMove.CAVALRY && move != RoyalDuelMove.WAR_STOMP) {
                weight *= Math.min(2.0D, RoyalTactics.preference(state.intent, move));
            }
            if (move.major() && state.cadence.majorDue(now)) weight *= 1.5D;
            // Repeating the last move keeps 15 percent of its weight, so SWORD at base 6 right
            // after SWORD drops to 0.9 before the other factors.
            if (move == state.last) weight *= 0.15D;
            // 上上招同样降权，避免两招来回交替。
            if (move == state.older) weight *= 0.45D;
            // Below 45 percent of the health the boss had on entering the phase, LEAP and
            // AXE_PURSUIT gain half again.
            if (state.boss.m_21223_() < state.entryHealth * 0.45D
                    && (move == RoyalDuelMove.LEAP || move == RoyalDuelMove.AXE_PURSUIT)) weight *= 1.5D;
            weight *= continuationFactor(encounter, state, move, now);
            // This factor runs from 0.75 at zero utility to 1.75 at utility 4 or more.
            weight *= 0.75D + 0.25D * Math.min(4.0D,
                    RoyalTactics.utility(state.intent, move, state.boss.m_20270_(state.target),
                            state.memory.retreating(), nearbyMinions));
            if (move == state.followup) weight *= 1.25D;
            weight *= state.repertoire.multiplier(move);
            // METEOR and VICTORY are cut to 45 percent until two other non-mobility moves have
            // started since the last one.
            if ((move == RoyalDuelMove.METEOR || move == RoyalDuelMove.VICTORY)
                    && state.otherSinceShowpiece < 2) {
                weight *= 0.45D;
            }
            weights.put(move, weight);
        }
        return RoyalRepertoire.pick(weights, state.boss.m_217043_().m_188500_());
    }

    /**
     * Rewards moves that set up a good next step with 1 plus 0.18 times that step's utility capped
     * at 4, so at most 1.72. No viable follow-up leaves the weight unchanged.
     */
    private static double continuationFactor(
            NewKingEncounter encounter, State state, RoyalDuelMove move, long now) {
        RoyalDuelMove next = nextStep(encounter, state, move, now);
        if (next == RoyalDuelMove.NONE) return 1.0D;
        double distance = RoyalTactics.projectedDistance(
                move, state.boss.m_20270_(state.target), state.intent);
        return 1.0D + 0.18D * Math.min(4.0D, RoyalTactics.utility(state.intent, next, distance,
                state.memory.retreating(), 0));
    }

    /**
     * Predicts the best move after the given one by projecting the budget and the distance once it
     * ends. Returns NONE if the move would be the third attack, or the follow-up would start 600
     * or more ticks after the budget began. Excluded are the same move, CAVALRY, moves out of
     * reach or still cooling at that time, a third mobility move, mounted after mounted, majors
     * before the encounter's major tick, and FOX without line of sight.
     */
    private static RoyalDuelMove nextStep(
            NewKingEncounter encounter, State state, RoyalDuelMove move, long now) {
        int attacks = state.budget.attacks + (RoyalTactics.mobility(move) ? 0 : 1);
        int moves = state.budget.moves + (RoyalTactics.mobility(move) ? 1 : 0);
        // start is when the follow-up could begin: the 6-tick lead, then the move's duration, then
        // its gap.
        long start = now + 6L + move.duration + RoyalDuelFlow.gap(move, false, true);
        if (attacks >= 3 || state.budget.began != Long.MIN_VALUE
                && start - state.budget.began >= 600L) return RoyalDuelMove.NONE;
        double distance = RoyalTactics.projectedDistance(
                move, state.boss.m_20270_(state.target), state.intent);
        double best = 0.0D;
        RoyalDuelMove result = RoyalDuelMove.NONE;
        for (RoyalDuelMove candidate : RoyalDuelMove.values()) {
            if (candidate == RoyalDuelMove.NONE || candidate == move || candidate == RoyalDuelMove.CAVALRY
                    || !RoyalTactics.reaches(candidate, distance)
                    || state.cooldowns.getOrDefault(candidate, 0L) > start
                    || RoyalTactics.mobility(candidate) && moves >= 2
                    || RoyalTactics.mounted(move) && RoyalTactics.mounted(candidate)
                    || candidate.major() && start < encounter.majorReadyTick()
                    || candidate == RoyalDuelMove.FOX && !state.boss.m_142582_(state.target)) continue;
            double value = RoyalTactics.utility(state.intent, candidate, distance, state.memory.retreating(), 0);
            if (value > best) { best = value; result = candidate; }
        }
        return result;
    }

    /**
     * Commits a move without starting it; budget, cooldown and major checks happen on its first
     * active tick in tickMove. Only LEAP can fail here, when no landing point exists.
     */
    private static boolean begin(
            NewKingEncounter encounter, State state, RoyalDuelMove move, long now) {
        if (move == RoyalDuelMove.LEAP) {
            state.leapStart = state.boss.m_20182_();
            state.leapEnd = landing(encounter, state);
            // 没有无阻挡的落点时给越影一个短冷却，避免每 tick 重复扫描落点。
            if (state.leapEnd == null) {
                state.cooldowns.put(move, now + 20L);
                return false;
            }
        }
        // Records every move that was legal at commit time, so the repertoire can weigh the chosen
        // move against the alternatives.
        state.legalAtCommit = EnumSet.noneOf(RoyalDuelMove.class);
        for (RoyalDuelMove candidate : RoyalDuelMove.values()) {
            if (usable(encounter, state, candidate, now)) state.legalAtCommit.add(candidate);
        }
        state.followup = nextStep(encounter, state, move, now);
        state.castOrigin = state.boss.m_20182_();
        int draw = RoyalDuelFlow.drawTicks(state.last, move, state.budget.active(now));
        state.move = move;
        // 起始时间计入拔出武器所需的 tick。
        state.start = now - 6L + draw;
        state.started = false;
        state.hit = false;
        state.lastHit = false;
        state.blocked = false;
        state.pathDestination = null;
        // The AI and gravity flags are saved now so restore can put them back; they are only
        // changed once the move starts.
        state.savedNoAi = state.boss.m_21525_();
        state.savedGravity = state.boss.m_20068_();
        state.boss.m_21573_().m_26573_();
        NewKingWeapons.equip(state.boss, move);
        // The strike direction is locked toward the target now and updated only during tracking
        // segments.
        state.direction = horizontal(state.boss, state.target);
        state.boss.beginDuelPresentation(move, state.start, state.target.m_19879_());
        if (draw > 0) state.boss.m_5496_(SoundEvents.f_11677_, 0.6F, 0.75F);
        return true;
    }

    /**
     * Advances a committed move each tick. Because begin sets start to now - 6 + draw, activeTick
     * reaches 0 exactly draw ticks after the commit; until then the boss only turns toward the
     * target.
     */
    private static void tickMove(NewKingEncounter encounter, State state, long now) {
        NewKingBossEntity boss = state.boss;
        RoyalDuelMove move = state.move;
        int activeTick = (int) (now - state.start) - 6;
        if (activeTick < 0) {
            if (state.target.m_6084_()) face(boss, state.target, 5.0F);
            return;
        }
        // The first active tick starts the move. It rechecks budget and cooldown, and swaps in a
        // target within 80 blocks if the current one became invalid. It then reserves the major
        // slot or launches the external ability.
        if (!state.started) {
            if (!state.budget.allows(move, now) || state.cooldowns.getOrDefault(move, 0L) > now
                    && !state.budget.canRepeat(move, now)) {
                finish(encounter, state, now, false);
                return;
            }
            if (!state.target.m_6084_() || state.target.m_213877_()
                    || state.target.m_9236_() != boss.m_9236_()
                    || !NewKingCombatRules.canBossHarm(
                    boss, state.target, encounter.participantIds())) {
                LivingEntity replacement = NewKingCombatAi.selectTarget(
                        encounter, boss.m_20182_(), 80.0D, null);
                if (replacement != null) {
                    state.target = replacement;
                    boss.m_6710_(replacement);
                    boss.beginDuelPresentation(
                            move, state.start, replacement.m_19879_());
                }
            }
            if (!state.target.m_6084_() || state.target.m_213877_()
                    || state.target.m_9236_() != boss.m_9236_()
                    || !NewKingCombatRules.canBossHarm(
                    boss, state.target, encounter.participantIds())) {
                finish(encounter, state, now, false);
                return;
            }
            boolean started = move.external
                    ? startExternal(encounter, state)
                    : !move.major()
                    || encounter.tryReserveMajor(boss, move.duration + move.recovery);
            // A failed start puts the move on at least a 40-tick cooldown so it is not retried
            // right away.
            if (!started) {
                state.cooldowns.put(move, Math.max(
                        state.cooldowns.getOrDefault(move, 0L), now + 40L));
                finish(encounter, state, now, false);
                return;
            }
            // Read before the cooldown is renewed below, so it tells whether the move started
            // while still cooling, through canRepeat.
            boolean repeat = state.cooldowns.getOrDefault(move, 0L) > now;
            state.budget.started(move, now, repeat);
            state.repertoire.committed(move, state.legalAtCommit);
            // Showpieces reset the counter; other non-mobility moves raise it up to 2, which lifts
            // their damping in choose.
            if (move == RoyalDuelMove.METEOR || move == RoyalDuelMove.VICTORY) {
                state.otherSinceShowpiece = 0;
            } else if (!RoyalTactics.mobility(move)) {
                state.otherSinceShowpiece = Math.min(2, state.otherSinceShowpiece + 1);
            }
            state.started = true;
            state.cooldowns.put(move, now + move.cooldown);
            if (move == RoyalDuelMove.METEOR) state.openingMeteorPending = false;
            if (move == RoyalDuelMove.LEAP || move == RoyalDuelMove.HEAVY_LEAP) state.mobilityReady = now + 70L;
            // Internal moves take over the boss by disabling its AI, which restore undoes.
            if (!move.external) { state.ownsMotion = true; boss.m_21557_(true); }
        }
        if (move.external) {
            // 外部技能由其自身运行时驱动；霸体结束即视为完成。
            if (!NewKingAbilityRuntime.hasSuperArmor(boss)) finish(encounter, state, now, true);
            return;
        }
        boss.m_21573_().m_26573_();
        // nextHit is the active tick of the upcoming hit, or negative when none remains.
        int nextHit = move.nextHit(activeTick);
        // 只在命中前的准备段内转向追踪；胜利招式有固定的追踪窗口。
        boolean trackCurrentSegment = move == RoyalDuelMove.VICTORY
                ? (activeTick < 12 || activeTick > 24 && activeTick < RoyalDuelMove.VICTORY_LOCK_TICK)
                : nextHit >= 0 && activeTick < nextHit - 6;
        if (trackCurrentSegment && state.target.m_6084_()
                && state.target.m_9236_() == boss.m_9236_()) {
            face(boss, state.target, move == RoyalDuelMove.VICTORY ? 7.0F : 5.0F);
            state.direction = Vec3.m_82498_(0.0F, boss.m_146908_());
        }
        if (move == RoyalDuelMove.AXE_PURSUIT && activeTick >= 41 && activeTick < 49) {
            boss.m_6478_(MoverType.SELF, state.direction.m_82490_(-0.09D));
        }
        // In the 6 ticks before each hit the boss lunges along the locked direction. This is
        // skipped for LEAP and VICTORY's main hit, and when the boss is already within 1.8 blocks
        // of the target.
        if (!move.external && move != RoyalDuelMove.LEAP && nextHit >= 0
                && nextHit - activeTick <= 6
                && nextHit - activeTick > 0
                && (move != RoyalDuelMove.VICTORY || nextHit != RoyalDuelMove.VICTORY_HIT_TICK)
                && state.target.m_9236_() == boss.m_9236_()
                && boss.m_20270_(state.target) > 1.8D) {
            // Each tick covers one sixth of a smoothed stride, clamped so the boss stops 1.8
            // blocks short. For nextHit 20 at activeTick 17, progress is 0.5 and the step is the
            // stride times smooth(0.667) minus smooth(0.5).
            double progress = (activeTick - nextHit + 6) / 6.0D;
            int currentHit = move.hitIndex(nextHit);
            double delta = Math.min(boss.m_20270_(state.target) - 1.8D,
                    (RoyalDuelMove.smooth(progress + 1.0D / 6.0D)
                            - RoyalDuelMove.smooth(progress))
                            * RoyalMeleeProfile.stride(move, currentHit));
            boss.m_6478_(MoverType.SELF, state.direction.m_82490_(delta));
        }
        // During the leap, gravity is off and velocity and fall distance are zeroed, so the
        // scripted arc is the only motion. Progress is the ticks since LEAP_TAKEOFF divided by 14.
        if (move == RoyalDuelMove.LEAP && activeTick >= RoyalDuelMove.LEAP_TAKEOFF && activeTick <= RoyalDuelMove.LEAP_LAND) {
            boss.m_20242_(true);
            // 沿预先算好的弧线逐 tick 移动；偏离过大时中止越影。
            Vec3 desired = leapPosition(state.leapStart, state.leapEnd, (activeTick - RoyalDuelMove.LEAP_TAKEOFF) / 14.0D);
            boss.m_6478_(MoverType.SELF, desired.m_82546_(boss.m_20182_()));
            boss.m_20256_(Vec3.f_82478_);
            boss.f_19789_ = 0.0F;
            // Ending more than 0.4 blocks from the arc point (0.16 squared) means the movement was
            // blocked, so the leap is abandoned.
            if (boss.m_20182_().m_82557_(desired) > 0.16D) {
                finish(encounter, state, now, false);
                return;
            }
            // Gravity returns to its saved value on the landing tick.
            if (activeTick == RoyalDuelMove.LEAP_LAND) boss.m_20242_(state.savedGravity);
        }
        if (move == RoyalDuelMove.VICTORY) {
            // Charge sounds at ticks 32, 64 and 96 rise in pitch: 0.762, 0.874 and 0.986.
            if (activeTick == 32 || activeTick == 64 || activeTick == 96) {
                boss.m_5496_(SoundEvents.f_12376_, 1.0F, 0.65F + activeTick * 0.0035F);
            }
            // At the lock tick the strike yaw is frozen at the current facing.
            if (activeTick == RoyalDuelMove.VICTORY_LOCK_TICK) {
                boss.setDuelStrikeYaw(boss.m_146908_());
                boss.m_5496_(SoundEvents.f_11668_, 1.0F, 0.85F);
            }
        }
        if (move == RoyalDuelMove.AXE_BREAKER && activeTick == 38) {
            boss.m_5496_(SoundEvents.f_12057_, 0.7F, 0.5F);
        }
        int hit = move.hitIndex(activeTick);
        if (hit >= 0) {
            state.lastHit = false;
            boss.setDuelStrikeYaw(boss.m_146908_());
            strike(encounter, state, hit);
            // Damage inside strike can kill the boss or end the encounter, so the state is
            // rechecked before anything else runs.
            if (!boss.m_6084_() || STATES.get(encounter.id()) != state) return;
            if (move == RoyalDuelMove.VICTORY && hit == 1) {
                // 胜利第二斩命中目标时提前收招。
                boss.captureVictoryEcho();
                if (state.lastHit) {
                    finish(encounter, state, now, true);
                    return;
                }
            }
        }
        // The move ends at its release tick, which RoyalDuelFlow chooses based on whether the last
        // hit connected.
        if (activeTick >= RoyalDuelFlow.releaseTick(move, state.lastHit)) {
            finish(encounter, state, now, true);
        }
    }

    /**
     * Launches the runtime that drives an external move and reports whether it began. WAR_STOMP
     * reserves the major slot itself and releases it again if the stomp fails to start.
     */
    private static boolean startExternal(NewKingEncounter encounter, State state) {
        return switch (state.move) {
            case MOON -> NewKingChampionAbilityRuntime.tryStartLoneKing(
                    encounter, state.boss, state.target, NewKingChampionAbilityRuntime.LoneKingTechnique.MOON_RITE);
            case HEAVY_LEAP -> BlazingSunLeapHandler.tryStartNewKing(state.boss, state.target);
            case METEOR -> DungeonMeteorFallAbility.tryStartRoyal(encounter, state.boss, state.target);
            case CAVALRY -> IronCavalryHandler.tryStartBoss(encounter, state.boss, state.target);
            case FOX -> NewKingChampionAbilityRuntime.tryStartLoneKing(
                    encounter, state.boss, state.target, NewKingChampionAbilityRuntime.LoneKingTechnique.BLINK_ASSAULT);
            case WAR_STOMP -> {
                if (!encounter.tryReserveMajor(state.boss, RoyalDuelMove.WAR_STOMP.duration)) {
                    yield false;
                }
                boolean started = NewKingWarStompAbility.tryStart(encounter, state.boss, state.target);
                if (!started) encounter.releaseMajor(state.boss);
                yield started;
            }
            default -> false;
        };
    }

    /**
     * Applies one hit to every valid target near the boss that it can see. VICTORY's second hit
     * uses a long strip test and its other hits use a sweep radius. Other moves use a
     * RoyalMeleeProfile shape or a plain front arc.
     */
    private static void strike(NewKingEncounter encounter, State state, int hit) {
        NewKingBossEntity boss = state.boss;
        RoyalDuelMove move = state.move;
        boolean victory = move == RoyalDuelMove.VICTORY && hit == 1;
        boolean cleave = RoyalMeleeProfile.slam(move, hit);
        double reach = victory ? RoyalDuelMove.VICTORY_LENGTH
                : move == RoyalDuelMove.VICTORY ? RoyalDuelMove.VICTORY_SWEEP_RADIUS
                : RoyalMeleeProfile.reach(move, hit);
        if (move != RoyalDuelMove.VICTORY) boss.captureDuelSlash(move, hit);
        float base = RoyalDamage.panel(boss);
        for (LivingEntity entity : encounter.validTargets(boss.m_20182_(), reach + 1.0D)) {
            if (!boss.m_6084_() || STATES.get(encounter.id()) != state) return;
            if (!NewKingCombatRules.canBossHarm(boss, entity, encounter.participantIds())
                    || !boss.m_142582_(entity)) {
                continue;
            }
            // 以目标包围盒中心相对新王朝向的前向与侧向分量判定是否命中。
            Vec3 area = entity.m_20191_().m_82399_().m_82546_(boss.m_20182_());
            double along = area.f_82479_ * state.direction.f_82479_ + area.f_82481_ * state.direction.f_82481_;
            double across = area.f_82479_ * -state.direction.f_82481_ + area.f_82481_ * state.direction.f_82479_;
            // The plain test accepts targets within reach horizontally and 3.5 blocks vertically,
            // and in front: the forward part must be at least 5 percent of the horizontal
            // distance. Slams skip the front check.
            boolean inside = victory
                    ? RoyalDuelMove.insideVictory(along, across,
                    entity.m_20186_() - boss.m_20186_(),
                    entity.m_20191_().f_82292_ - boss.m_20186_())
                    : RoyalMeleeProfile.variant(move)
                    ? RoyalMeleeProfile.inside(move, hit, along, across,
                    entity.m_20186_() - boss.m_20186_())
                    : area.m_165924_() <= reach
                    && Math.abs(entity.m_20186_() - boss.m_20186_()) <= 3.5D
                    && (cleave || along >= area.m_165924_() * 0.05D);
            if (!inside) continue;
            float physical = base * (victory
                    ? RoyalDuelMove.VICTORY_PHYSICAL : RoyalMeleeProfile.multiplier(move, hit));
            float magical = victory ? base * RoyalDuelMove.VICTORY_MAGIC : 0.0F;
            // MOON splits its damage: the first hit is all physical, the second half magical, and
            // later hits all magical.
            if (move == RoyalDuelMove.MOON) {
                magical = hit == 0 ? 0.0F : hit == 1 ? physical * 0.50F : physical;
                physical -= magical;
            }
            boolean damaged = false;
            if (physical > 0.0F) {
                // Invulnerability ticks are cleared before each damage call, so the physical and
                // magical parts can both land in the same tick.
                entity.f_19802_ = 0;
                float amount = physical;
                // VICTORY's physical part runs through RoyalDamage.withHalfArmor.
                damaged = victory
                        ? RoyalDamage.withHalfArmor(entity,
                        () -> entity.m_6469_(boss.m_269291_()
                                .m_269333_(boss), amount))
                        : entity.m_6469_(boss.m_269291_()
                                .m_269333_(boss), amount);
            }
            // A death or the encounter ending can run from inside the hurt call, so the loop stops
            // if the state is gone.
            if (!boss.m_6084_() || STATES.get(encounter.id()) != state) return;
            if (magical > 0.0F) {
                entity.f_19802_ = 0;
                damaged = entity.m_6469_(boss.m_269291_()
                        .m_269104_(boss, boss), magical) || damaged;
            }
            // Damage on the committed target marks the hit and pauses retreat readings for 15
            // ticks. Every damaged entity is knocked away: 1.10 for VICTORY, 0.85 for slams and
            // 0.30 otherwise.
            if (damaged) {
                if (entity == state.target) {
                    state.hit = true; state.lastHit = true;
                    state.ignoreRetreatUntil = encounter.level().m_46467_() + 15L;
                }
                Vec3 outward = entity.m_20182_().m_82546_(boss.m_20182_())
                        .m_82542_(1.0D, 0.0D, 1.0D).m_82541_();
                double power = victory ? 1.10D : cleave ? 0.85D : 0.30D;
                entity.m_147240_(power, -outward.f_82479_, -outward.f_82481_);
            }
        }
        if (cleave) boss.captureDuelImpact(move, boss.m_20182_(), reach);
        if (RoyalMeleeProfile.thrust(move, hit)) boss.m_5496_(SoundEvents.f_12520_, 0.85F,
                move == RoyalDuelMove.SPEAR_DRIVE ? 0.80F : 1.25F);
        if (move == RoyalDuelMove.AXE_BREAKER && hit == 1) {
            boss.m_5496_(SoundEvents.f_11668_, 0.7F, 0.65F);
        }
        boss.m_5496_(cleave || victory ? SoundEvents.f_12057_
                        : SoundEvents.f_12317_, victory ? 1.8F : 1.1F,
                victory ? 0.65F : hit == 1 ? 0.90F : 1.05F);
        if (victory) boss.m_5496_(SoundEvents.f_11913_, 1.2F, 0.65F);
    }

    /**
     * Ends the current move. An unfinished move gets a 20-tick pause, a budget rest and SPACE
     * intent. A completed move updates the budget, move history, cadence and intent, then sets
     * readyAt from the RoyalDuelFlow gap, which also delays the next major move when this one was
     * major.
     */
    private static void finish(NewKingEncounter encounter, State state, long now, boolean completed) {
        RoyalDuelMove old = state.move;
        restore(state);
        state.boss.endDuelPresentation();
        // The major slot is released only for moves that actually started.
        if (old.major() && state.started) encounter.releaseMajor(state.boss);
        if (old == RoyalDuelMove.CAVALRY && state.started) state.cavalryEnded = now;
        state.move = RoyalDuelMove.NONE;
        // 未完成的动作也短暂延后，避免逐 tick 重试。
        state.readyAt = now + (completed ? old.recovery : 20);
        if (!completed) {
            state.budget.rest(now);
            state.intent = RoyalTactics.Intent.SPACE;
            return;
        }
        // The move counts as movement when the boss ended at least 1 block from where it
        // committed.
        state.budget.completedMovement(old, state.castOrigin != null
                && state.castOrigin.m_82557_(state.boss.m_20182_()) >= 1.0D);
        state.lastBlocked = state.blocked && !state.hit;
        state.older = state.last;
        state.last = old;
        // Setting the system property fantasyweapons.royalAiTrace logs one line per completed
        // move.
        if (Boolean.getBoolean("fantasyweapons.royalAiTrace")) {
            LoggerFactory.getLogger("RoyalDuel").info(
                    "encounter={} move={} duration={} hit={} blocked={} sight={} intent={} attacks={} moves={}",
                    encounter.id(), old, now - state.start, state.hit, state.blocked,
                    state.boss.m_142582_(state.target), state.intent,
                    state.budget.attacks, state.budget.moves);
        }
        state.cadence.completed(old, now);
        // A LEAP made under SPACE intent switches to RANGED. Otherwise RoyalTactics derives the
        // intent from the move, whether it hit, the distance and retreat.
        state.intent = old == RoyalDuelMove.LEAP && state.intent == RoyalTactics.Intent.SPACE
                ? RoyalTactics.Intent.RANGED : RoyalTactics.intent(
                old, state.hit, state.boss.m_20270_(state.target), state.memory.retreating());
        if (!state.budget.active(now) || !state.target.m_6084_()) state.budget.rest(now);
        int gap = RoyalDuelFlow.gap(old, old.external ? state.hit : state.lastHit, state.budget.active(now));
        state.readyAt = now + gap;
        if (old.major()) state.majorReady = now + gap;
        // 收招后立即允许重新寻路，不等 10 tick 的规划节拍。
        state.nextPath = 0L;
        state.nextDecision = state.readyAt;
        state.prepared = RoyalDuelMove.NONE;
    }

    /**
     * Does nothing unless a move took over motion. Otherwise it puts back the saved AI and gravity
     * flags, zeroes velocity and flags the motion change for syncing.
     */
    private static void restore(State state) {
        if (!state.ownsMotion) return;
        state.boss.m_21557_(state.savedNoAi);
        state.boss.m_20242_(state.savedGravity);
        state.boss.m_20256_(Vec3.f_82478_);
        state.boss.f_19864_ = true;
        state.ownsMotion = false;
    }

    /**
     * Flat unit vector from boss to target. When they are within 0.1 blocks horizontally, the
     * boss's facing is used instead of normalizing a near-zero vector.
     */
    private static Vec3 horizontal(NewKingBossEntity boss, LivingEntity target) {
        Vec3 value = target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        return value.m_82556_() < 0.01D
                ? Vec3.m_82498_(0.0F, boss.m_146908_()) : value.m_82541_();
    }

    /**
     * Turns yaw, head and body toward the target by at most maxTurn degrees per call. atan2(-dx,
     * dz) gives the game's yaw, with zero facing +Z.
     */
    private static void face(NewKingBossEntity boss, LivingEntity target, float maxTurn) {
        Vec3 diff = target.m_20182_().m_82546_(boss.m_20182_());
        float yaw = (float) (Math.atan2(-diff.f_82479_, diff.f_82481_) * 180.0D / Math.PI);
        boss.m_146922_(Mth.m_14148_(boss.m_146908_(), yaw, maxTurn));
        boss.m_5616_(boss.m_146908_());
        boss.m_5618_(boss.m_146908_());
    }

    /**
     * 起止点之间的越影弧线：水平按平滑曲线插值，高度叠加峰值为 3.4 的正弦弧。
     */
    static Vec3 leapPosition(Vec3 start, Vec3 end, double progress) {
        // Progress is clamped to 0..1, so the height term is zero at both ends and peaks at t =
        // 0.5.
        double t = Mth.m_14008_(progress, 0.0D, 1.0D);
        return start.m_165921_(end, RoyalDuelMove.smooth(t))
                .m_82520_(0.0D, Math.sin(Math.PI * t) * RoyalDuelMove.LEAP_HEIGHT, 0.0D);
    }

    /**
     * Finds a LEAP landing spot 12 blocks from the target under SPACE intent, otherwise 1.8
     * blocks. Rays run from 4 above to 12 below, and the height change may be up to 6 blocks. 60
     * samples along the arc must be free of collisions. Cost adds 4 per nearby valid target, twice
     * the stand error and 0.08 per block of leap length; returns null when no spot passes.
     */
    private static Vec3 landing(NewKingEncounter encounter, State state) {
        double stand = state.intent == RoyalTactics.Intent.SPACE ? 12.0D : 1.8D;
        Vec3 best = null; double cost = Double.POSITIVE_INFINITY;
        for (Vec3 requested : RoyalNavigation.candidates(state.boss.m_20182_(), state.target.m_20182_(),
                Vec3.m_82539_(encounter.center()), stand, state.orbitSide, false)) {
            HitResult floor = encounter.level().m_45547_(new ClipContext(
                    requested.m_82520_(0.0D, 4.0D, 0.0D), requested.m_82520_(0.0D, -12.0D, 0.0D),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, state.boss));
            if (floor.m_6662_() != HitResult.Type.BLOCK) continue;
            Vec3 end = floor.m_82450_().m_82520_(0.0D, 0.02D, 0.0D);
            if (Math.abs(end.f_82480_ - state.boss.m_20186_()) > 6.0D) continue;
            boolean safe = true;
            for (int step = 1; step <= 60; step++) {
                Vec3 sample = leapPosition(state.leapStart, end, step / 60.0D);
                if (encounter.level().m_186434_(state.boss, state.boss.m_20191_()
                        .m_82383_(sample.m_82546_(state.boss.m_20182_()))).iterator().hasNext()) {
                    safe = false;
                    break;
                }
            }
            if (!safe) continue;
            double candidate = encounter.validTargets(end, 2.5D).size() * 4.0D
                    + Math.abs(end.m_82554_(state.target.m_20182_()) - stand) * 2.0D
                    + state.leapStart.m_82554_(end) * 0.08D;
            if (candidate < cost) { cost = candidate; best = end; }
        }
        return best;
    }

    /**
     * Threat amount with the tick it was last updated; decay is applied whenever it is read.
     */
    private record Threat(double value, long tick) { }

    /**
     * Per-encounter combat state shared by every method here; one instance lives in STATES for
     * each encounter.
     */
    private static final class State {
        final NewKingBossEntity boss;
        final float entryHealth;
        final EnumMap<RoyalDuelMove, Long> cooldowns = new EnumMap<>(RoyalDuelMove.class);
        final RoyalPressureCadence cadence = new RoyalPressureCadence();
        final RoyalRepertoire repertoire = new RoyalRepertoire();
        Set<RoyalDuelMove> legalAtCommit = Set.of();
        int otherSinceShowpiece;
        final RoyalTactics.Budget budget = new RoyalTactics.Budget();
        final Map<UUID, Threat> threat = new HashMap<>();
        RoyalTactics.Intent intent = RoyalTactics.Intent.PRESS;
        RoyalCombatMemory memory = new RoyalCombatMemory();
        LivingEntity target; UUID observedTarget; Vec3 observed = Vec3.f_82478_;
        Vec3 direction = Vec3.f_82478_; Vec3 leapStart; Vec3 leapEnd;
        Vec3 pathDestination; Vec3 pathFocus; Vec3 pathSample; Vec3 castOrigin;
        RoyalDuelMove move = RoyalDuelMove.NONE; RoyalDuelMove last = RoyalDuelMove.NONE;
        RoyalDuelMove older = RoyalDuelMove.NONE;
        RoyalDuelMove prepared = RoyalDuelMove.NONE;
        RoyalDuelMove followup = RoyalDuelMove.NONE;
        /**
         * entered and cavalryEnded feed the cavalry readiness rule; cavalryEnded stays
         * Long.MIN_VALUE until a started cavalry move ends.
         */
        final long entered; long cavalryEnded = Long.MIN_VALUE; long nextDecision; long ignoreRetreatUntil; long start; long readyAt; long mobilityReady;
        long majorReady; long lastSample; long retargetAt; long nextPath; long pathIssued;
        /**
         * orbitSide starts at 1 and is only negated, so it stays 1 or -1; it flips on stalls and
         * failed paths.
         */
        int orbitSide = 1; int stalledSamples;
        boolean started; boolean hit; boolean lastHit; boolean blocked;
        /**
         * openingMeteorPending starts true, so the phase must open with METEOR.
         */
        boolean lastBlocked; boolean ownsMotion; boolean savedNoAi; boolean savedGravity; boolean openingMeteorPending = true;
        /**
         * readyAt starts at the entry tick, so the first decision can happen immediately.
         */
        State(NewKingBossEntity boss, long now) {
            this.boss = boss;
            entered = now;
            entryHealth = boss.m_21223_();
            readyAt = now;
        }
    }
}
