package com.example.mymod.gentleman.entity;

import com.example.mymod.combat.ParryLedger;
import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.gentleman.GentlemanManager;

import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The knight's fight logic: picks targets, runs its moves and skills, and answers
 * incoming blows with guards and the challenge modifiers. Move shapes and follow-ups
 * come from {@link KnightTactics}; everything is driven by the game tick.
 */
final class KnightCombat {
    private static final int RETARGET = 80;
    /** Ticks after a court ends before another may start while the fight is crowded. */
    static final int COURT_CROWDED_COOLDOWN = 30;

    private final GentlemanKnightEntity knight;

    private UUID target;
    private long targetSince;

    private KnightMove move = KnightMove.NONE;
    private long moveStart;
    private float lockedYaw;
    private boolean locked;
    private boolean countered;
    private int chain;
    private long openUntil;
    private final Map<KnightMove, Long> readyAt = new EnumMap<>(KnightMove.class);
    /** Who the current move has already hit, so each move hits a target once. */
    private final Set<UUID> struck = new HashSet<>();
    private record Hit(long time, float amount, boolean ranged, UUID attacker) {}
    private final ArrayDeque<Hit> taken = new ArrayDeque<>();

    // Skills: one runs at a time, and each is gated by its own cooldown.
    private KnightSkill skill;
    private KnightDirector.Skill kind = KnightDirector.Skill.NONE;
    private final Map<KnightDirector.Skill, Long> skillReady = new EnumMap<>(KnightDirector.Skill.class);
    private long spacedAt;
    /**
     * Starts far in the past so the first court is not held back by its crowded cooldown. Half of
     * the minimum leaves room to subtract without overflow.
     */
    private long lastCourtEnd = Long.MIN_VALUE / 2;
    private boolean started;
    /**
     * Starts far in the past so the first reading runs the crowd check.
     */
    private long crowdCheckedAt = Long.MIN_VALUE / 2;
    private boolean crowded;

    // The challenge: one named opponent and how many of his blows were turned.
    private UUID challenged;
    private long challengeUntil;
    private int stacks;
    /** Blows already counted as turned, so each blow counts once. */
    private final Set<Long> countedBlows = new HashSet<>();

    KnightCombat(GentlemanKnightEntity knight) { this.knight = knight; }

    KnightMove move() { return move; }

    /** The skill currently running, or NONE. */
    KnightDirector.Skill activeSkill() { return skill == null ? KnightDirector.Skill.NONE : kind; }

    /** Whether the ride skill is running. */
    boolean rideActive() { return skill instanceof KnightRide; }

    /** Whether the helm skill is running with the helm raised. */
    boolean helmRaised(long now) { return skill instanceof KnightHelm h && h.raised(now); }

    /** When risen, cooldowns and recovery are shorter. */
    private boolean rose() {
        return knight.rose();
    }

    private double haste() {
        return rose() ? KnightDirector.ROSE_HASTE : 1.0;
    }

    void tick(ServerLevel level) {
        long now = level.m_46467_();
        if (!started) {
            started = true;
            // Seeds each skill's first cooldown from the first tick the knight runs, not from
            // construction.
            for (KnightDirector.Skill s : KnightDirector.Skill.values()) skillReady.put(s, now + KnightDirector.first(s));
        }

        // The challenge ends when it times out or the named man is gone or no longer an opponent.
        if (challenged != null && (now >= challengeUntil
                || !(level.m_8791_(challenged) instanceof LivingEntity c) || !opponent(c))) {
            endChallenge();
        }

        // A running skill owns the knight; when it finishes, follow up.
        if (skill != null) {
            skill.tick(level);
            // The skill owns the whole tick. Its follow-up runs from afterSkill on the tick it
            // finishes.
            if (!skill.done()) return;
            KnightSkill ended = skill;
            skill = null;
            afterSkill(level, ended, now);
            return;
        }

        LivingEntity t = target(level, now);

        // Skills are only chosen between moves; vow and court may also cut into the recovery.
        if (move == KnightMove.NONE) {
            KnightDirector.Skill d = KnightDirector.choose(reading(level, t, now), knight.m_217043_().m_188500_());
            if (d != KnightDirector.Skill.NONE && (now >= openUntil
                    || d == KnightDirector.Skill.VOW || d == KnightDirector.Skill.COURT)) {
                begin(level, d, t, now);
                // If begin made no skill (for example CHARGE with no target), fall through to
                // normal moves.
                if (skill != null) return;
            }
        }

        if (move != KnightMove.NONE) {
            runMove(level, now, t);
            return;
        }

        if (t == null) {
            knight.m_21573_().m_26573_();
            return;
        }
        turnToward(t.m_20182_(), 12f);
        if (now < openUntil) {
            // Still recovering: hold position.
            knight.m_21573_().m_26573_();
            return;
        }

        KnightTactics.Situation s = situation(level, t, now);
        KnightMove next = KnightMove.NONE;
        // A chosen knight sometimes opens with a guard when the target is close.
        if (knight.chosen() && s.distance() <= KnightTactics.MELEE && ready(KnightMove.GUARD, now)
                && knight.m_217043_().m_188500_() < 0.3) {
            next = KnightMove.GUARD;
        } else {
            next = KnightTactics.open(s, m -> ready(m, now), knight.m_217043_().m_188500_());
        }
        if (next != KnightMove.NONE) {
            start(next, now);
        } else if (now % 10 == 0 || knight.m_21573_().m_26571_()) {
            knight.m_21573_().m_5624_(t, rose() ? 1.2 : 1.0);
        }
    }

    /** Aborts any skill, move and challenge and starts a short recovery. */
    void reset(long now) {
        if (skill != null) { skill.abort(); skill = null; }
        endChallenge();
        move = KnightMove.NONE;
        chain = 0;
        // Every reset leaves an 18-tick recovery.
        openUntil = now + KnightTactics.RECOVERY;
        struck.clear();
        knight.setMove(KnightMove.NONE);
        knight.m_21573_().m_26573_();
    }

    // --- choosing skills ------------------------------------------------------

    private KnightDirector.Reading reading(ServerLevel level, LivingEntity t, long now) {
        // The guardian count is refreshed at most every 40 ticks.
        if (now - crowdCheckedAt >= 40) {
            crowdCheckedAt = now;
            crowded = GentlemanManager.effectiveGuardians(attempt()) > CourtSweep.CROWD_LIMIT;
        }
        double total = 0;
        double ranged = 0;
        double rangedTotal = 0;
        Map<UUID, Double> by = new HashMap<>();
        for (Hit h : taken) {
            // Total and per-attacker sums cover 300 ticks. The ranged share covers only the last
            // 160.
            if (now - h.time() > 300) continue;
            total += h.amount();
            if (h.attacker() != null) by.merge(h.attacker(), (double) h.amount(), Double::sum);
            if (now - h.time() <= 160) {
                rangedTotal += h.amount();
                if (h.ranged()) ranged += h.amount();
            }
        }
        // The share of damage from the single biggest attacker. It is 0 when there are no hits.
        double top = by.values().stream().mapToDouble(Double::doubleValue).max().orElse(0);
        int guardians = 0;
        double spread = 0;
        for (ServerPlayer p : level.m_6907_()) {
            if (!opponent(p)) continue;
            guardians++;
            spread += Math.sqrt(horizontal(p.m_20182_()));
        }
        // Average horizontal distance of opposing players, or 0 when there are none.
        spread = guardians == 0 ? 0 : spread / guardians;
        // When crowded, COURT ignores its own cooldown and only waits COURT_CROWDED_COOLDOWN ticks
        // after the last court.
        boolean courtReady = crowded ? now >= lastCourtEnd + COURT_CROWDED_COOLDOWN
                : ready(KnightDirector.Skill.COURT, now);
        return new KnightDirector.Reading(
                knight.m_21223_() / knight.m_21233_(), rose(), crowded,
                now >= spacedAt && challenged == null,
                courtReady,
                ready(KnightDirector.Skill.CHARGE, now) && t != null,
                ready(KnightDirector.Skill.HELM, now),
                ready(KnightDirector.Skill.CHALLENGE, now) && challenged == null && top > 0,
                ready(KnightDirector.Skill.RIDE, now) && knight.steedId() != null,
                rangedTotal <= 0 ? 0 : ranged / rangedTotal,
                ranged, total <= 0 ? 0 : top / total,
                guardians, t == null ? 0 : Math.sqrt(horizontal(t.m_20182_())), spread);
    }

    private boolean ready(KnightDirector.Skill s, long now) {
        // A skill with no seeded entry is never ready. Entries are seeded on the first tick.
        return now >= skillReady.getOrDefault(s, Long.MAX_VALUE);
    }

    private void begin(ServerLevel level, KnightDirector.Skill d, LivingEntity t, long now) {
        // Drop any move in progress before the skill takes over.
        if (move != KnightMove.NONE) finishMove(now);
        knight.m_21573_().m_26573_();
        switch (d) {
            case VOW -> { GentlemanManager.knightSays(knight, "vow", 70); skill = new KnightVow(knight, now); }
            case COURT -> { GentlemanManager.knightSays(knight, "court", 50);
                skill = new KnightCourt(knight, level, dais(), crowded, Double.NaN); }
            case RIDE -> { GentlemanManager.knightSays(knight, "ride", 50); skill = new KnightRide(knight, knight.steedId(), now); }
            case HELM -> { GentlemanManager.knightSays(knight, "helm", 50); skill = new KnightHelm(knight, now); }
            case CHARGE -> {
                // Returns before kind is set, so kind stays as it was and no cooldown applies.
                if (t == null) return;
                GentlemanManager.knightSays(knight, "charge", 40);
                skill = new KnightCharge(knight, t, now);
            }
            case CHALLENGE -> {
                // It names the man who hurt it most, not the one standing closest.
                LivingEntity champion = topAttacker(level, now);
                if (champion == null) champion = t;
                if (champion == null) return;
                GentlemanManager.knightSays(knight, "challenge", 60);
                skill = new KnightChallenge(knight, champion, now);
            }
            default -> { return; }
        }
        // Reached only when a skill was created.
        kind = d;
    }

    private void afterSkill(ServerLevel level, KnightSkill ended, long now) {
        KnightDirector.Skill was = kind;
        kind = KnightDirector.Skill.NONE;
        // Cooldowns scale by haste(), so they are 40% shorter when risen.
        skillReady.put(was, now + (long) (KnightDirector.cooldown(was) * haste()));
        // Blocks the next spaced skill for 120 ticks, scaled by haste.
        spacedAt = now + (long) (KnightDirector.SPACING * haste());
        openUntil = now + recovery();
        if (was == KnightDirector.Skill.COURT) {
            knight.clearCourt();
            lastCourtEnd = now;
            // Forces a fresh crowd count on the next reading, because the court just ended.
            crowdCheckedAt = Long.MIN_VALUE / 2;
        }
        if (ended instanceof KnightChallenge ch) {
            challenged = ch.target();
            challengeUntil = now + KnightChallenge.DURATION;
            stacks = 0;
            countedBlows.clear();
            // Lock onto the named man.
            target = challenged;
            targetSince = now;
            return;
        }

        // Follow up with a strike unless the skill ended stunned or with a broken helm.
        LivingEntity t = target(level, now);
        if (t == null) return;
        double d0 = Math.sqrt(horizontal(t.m_20182_()));
        boolean stunned = ended instanceof KnightCharge c && c.stunned()
                || ended instanceof KnightHelm h && h.broke();
        if (stunned) return;
        turnToward(t.m_20182_(), 180);
        // Follow-up strike: SWEEP or THRUST at random within 4.4 blocks, LUNGE within 11, nothing
        // beyond.
        if (d0 <= KnightTactics.MELEE) start(knight.m_217043_().m_188499_() ? KnightMove.SWEEP : KnightMove.THRUST, now);
        else if (d0 <= KnightTactics.LUNGE_MAX) start(KnightMove.LUNGE, now);
    }

    /** Ticks of recovery after a move or skill; shorter when risen or during a challenge. */
    private int recovery() {
        // Examples: 18 ticks normally, round(9.9) = 10 when risen, round(10.8) = 11 in a
        // challenge, and round(5.94) = 6 with both.
        return (int) Math.round(KnightTactics.RECOVERY * (rose() ? 0.55 : 1.0) * (challenged != null ? 0.6 : 1.0));
    }

    private LivingEntity topAttacker(ServerLevel level, long now) {
        Map<UUID, Double> by = new HashMap<>();
        for (Hit h : taken) {
            if (now - h.time() > 300 || h.attacker() == null) continue;
            by.merge(h.attacker(), (double) h.amount(), Double::sum);
        }
        return by.entrySet().stream()
                .sorted(Map.Entry.<UUID, Double>comparingByValue().reversed())
                .map(e -> level.m_8791_(e.getKey()))
                .filter(e -> e instanceof LivingEntity l && opponent(l))
                .map(e -> (LivingEntity) e).findFirst().orElse(null);
    }

    // --- the challenge ------------------------------------------------------

    /** A shield block by the challenged man disables his shield and counts as a turned blow. */
    void blocked(Player player) {
        if (challenged != null && challenged.equals(player.m_20148_())) {
            // Disables the blocking shield before the turn is counted.
            player.m_36384_(true);
            turned(player);
        }
    }

    /** A blow against the challenged man was turned. Each blow counts once, whatever it hits. */
    private void turned(LivingEntity player) {
        // Builds one key per blow from the move's start tick and the move kind. The shift binds
        // tighter than the xor, so the ordinal sits in the top bits: THRUST with ordinal 2 started
        // at tick 1000 gives 1000 ^ (2 << 48). A shield block and a parry of the same strike share
        // that key, so the blow counts only once.
        if (!countedBlows.add(moveStart ^ ((long) move.ordinal()) << 48)) return;
        stacks++;
        knight.setChallengeStacks(stacks);
        ServerLevel level = (ServerLevel) knight.m_9236_();
        level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                SoundEvents.f_144243_, SoundSource.HOSTILE, 2f, 0.6f + 0.2f * stacks);
        level.m_8767_(ParticleTypes.f_123797_, knight.m_20185_(), knight.m_20186_() + 1.8,
                knight.m_20189_(), 16, 0.4, 0.4, 0.4, 0.3);
        if (stacks >= KnightChallenge.NEEDED) {
            GentlemanManager.knightSays(knight, "challenge_lost", 60);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 160, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 160, 0));
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 1.2f, 0.8f);
            long now = level.m_46467_();
            endChallenge();
            // Three turned blows: the challenge is lost and the knight staggers.
            if (move != KnightMove.NONE) finishMove(now);
            // The stagger runs as the current skill. Because kind is set to CHALLENGE, the
            // CHALLENGE cooldown starts when the stagger ends, and a follow-up strike may come
            // after.
            skill = new KnightStagger(knight, now, KnightChallenge.BROKEN, KnightChallenge.BROKEN_TAKEN);
            kind = KnightDirector.Skill.CHALLENGE;
        }
    }

    /** Extra damage the knight takes from the challenged man, growing with each turned blow. */
    float challengeBonus(Entity attacker) {
        // Example: after two turned blows the challenger deals 1.2 times damage.
        return challenged != null && attacker != null && challenged.equals(attacker.m_20148_())
                ? 1f + KnightChallenge.PER_STACK * stacks : 1f;
    }

    /** Damage reduction while a challenge runs. It fades as blows are turned and is
     *  weaker against the challenged man than against everyone else. */
    float challengeWard(Entity attacker) {
        if (challenged == null) return 1f;
        // The ward fades by a third per turned blow. With 0 stacks it gives 0.7 against the
        // challenger and 0.4 against others. With 1 stack it gives 0.8 and about 0.73. With 3 or
        // more it gives 1.
        float left = Math.max(0, 1f - stacks / 3f);
        boolean challenger = attacker != null && challenged.equals(attacker.m_20148_());
        return 1f - left * (challenger ? KnightChallenge.CHALLENGER_REDUCTION : KnightChallenge.OTHERS_REDUCTION);
    }

    private void endChallenge() {
        if (challenged == null) return;
        challenged = null;
        stacks = 0;
        knight.setSkillTarget(-1);
        knight.setChallengeStacks(0);
    }

    private Vec3 dais() {
        Vec3 c = GentlemanManager.centerOf(attempt()).orElse(knight.m_20182_());
        // The dais keeps the centre's x and z at a fixed height of 5.
        return new Vec3(c.f_82479_, 5, c.f_82481_);
    }

    private UUID attempt() {
        return knight.getPersistentData().m_128403_("fantasyweapons:gentleman_attempt")
                ? knight.getPersistentData().m_128342_("fantasyweapons:gentleman_attempt") : null;
    }

    /** Test and command hook: starts the court skill now with the given crowding and first ray. */
    void forceCourt(ServerLevel level, boolean crowdedRun, double firstRay) {
        // Does nothing while a court already runs, so the running court is not reset.
        if (skill instanceof KnightCourt) return;
        reset(level.m_46467_());
        skill = new KnightCourt(knight, level, dais(), crowdedRun, firstRay);
        kind = KnightDirector.Skill.COURT;
    }

    /** Test and command hook: starts the ride skill now. */
    void forceRide(ServerLevel level) {
        if (skill instanceof KnightRide) return;
        reset(level.m_46467_());
        skill = new KnightRide(knight, knight.steedId(), level.m_46467_());
        kind = KnightDirector.Skill.RIDE;
    }

    /** Test hook: starts the given skill now against the current target. Existing
     *  cooldowns are left as they are. */
    void force(ServerLevel level, KnightDirector.Skill s) {
        long now = level.m_46467_();
        reset(now);
        // Seeds cooldowns if the knight has not ticked yet, so the skill does not start before
        // they exist.
        if (!started) {
            started = true;
            for (KnightDirector.Skill k : KnightDirector.Skill.values()) skillReady.put(k, now + KnightDirector.first(k));
        }
        LivingEntity t = target(level, now);
        begin(level, s, t, now);
    }

    // --- moving -------------------------------------------------------------

    private void start(KnightMove next, long now) {
        move = next;
        moveStart = now;
        // A move whose lockTick is 0 locks its facing at once. Otherwise the knight keeps turning
        // toward the target until lockTick.
        locked = next.lockTick == 0;
        lockedYaw = knight.m_146908_();
        countered = false;
        struck.clear();
        knight.m_21573_().m_26573_();
        knight.setMove(next);
        readyAt.put(next, now + (long) (KnightTactics.cooldown(next) * haste()
                * (knight.chosen() && next == KnightMove.GUARD ? 0.5 : 1.0)));
        cue(next);
    }

    private void runMove(ServerLevel level, long now, LivingEntity t) {
        int tick = (int) (now - moveStart);
        knight.m_21573_().m_26573_();

        if (!locked) {
            if (t != null) turnToward(t.m_20182_(), 15f);
            if (tick >= move.lockTick) {
                locked = true;
                lockedYaw = knight.m_146908_();
            }
        } else {
            face(lockedYaw);
        }

        if (move == KnightMove.LUNGE && tick >= move.hitFrom && tick < move.hitTo) {
            Vec3 f = forward(lockedYaw);
            // Spreads 7 blocks of travel evenly over the hit window. A 5-tick window moves 1.4
            // blocks per tick.
            double step = KnightMove.LUNGE_DISTANCE / (move.hitTo - move.hitFrom);
            knight.m_6478_(net.minecraft.world.entity.MoverType.SELF,
                    new Vec3(f.f_82479_ * step, 0, f.f_82481_ * step));
            level.m_8767_(ParticleTypes.f_123796_, knight.m_20185_(),
                    knight.m_20186_() + 0.1, knight.m_20189_(), 2, 0.2, 0.02, 0.2, 0.01);
        }

        if (move.hits(tick)) strike(level, tick);

        // A strike may have started a stagger, which takes over from here.
        if (skill != null) return;

        if (tick >= move.length) finish(level, now, t);
    }

    /** Ends the current move and resets the chain. */
    private void finishMove(long now) {
        move = KnightMove.NONE;
        chain = 0;
        knight.setMove(KnightMove.NONE);
    }

    private void finish(ServerLevel level, long now, LivingEntity t) {
        KnightMove last = move;
        chain++;
        // Chain into a follow-up; a guard only chains after it countered a blow.
        KnightMove next = KnightMove.NONE;
        // Without a counter the guard ends into recovery rather than chaining.
        if (t != null && (last != KnightMove.GUARD || countered)) {
            // When risen, the chain counts one lower, which allows one more follow-up.
            next = KnightTactics.follow(last, rose() ? chain - 1 : chain, situation(level, t, now),
                    m -> ready(m, now) || m == KnightMove.THRUST, knight.m_217043_().m_188500_());
        }
        if (next != KnightMove.NONE) {
            start(next, now);
            return;
        }
        finishMove(now);
        openUntil = now + recovery();
    }

    private boolean ready(KnightMove m, long now) {
        // A move with no entry counts as ready, unlike skills.
        return now >= readyAt.getOrDefault(m, 0L);
    }

    private void strike(ServerLevel level, int tick) {
        Vec3 f = forward(lockedYaw);
        AABB box = knight.m_20191_().m_82377_(8, 2.5, 8);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, box, this::opponent)) {
            double dx = victim.m_20185_() - knight.m_20185_();
            double dz = victim.m_20189_() - knight.m_20189_();
            double dy = victim.m_20186_() - knight.m_20186_();
            // Only victims from 1.5 below to 3.5 above the knight's feet are hit. The box is a
            // broad filter, and inShape decides the rest.
            if (dy < -1.5 || dy > 3.5) continue;
            if (!move.inShape(dx, dz, f.f_82479_, f.f_82481_, victim.m_20205_() / 2.0)) continue;
            // The set is cleared in start(), so each victim is hit once per move.
            if (!struck.add(victim.m_20148_())) continue;

            // Hits on the challenged man ignore invulnerability frames. Any stale parry
            // is cleared before the hit so only a parry of this blow is seen after it.
            boolean duel = challenged != null && challenged.equals(victim.m_20148_());
            // Resets invulnerability ticks so repeated duel hits are not swallowed by the previous
            // one.
            if (duel) victim.f_19802_ = 0;
            // Clears any parry left over from an earlier blow. The consume after the hit then
            // reports only a parry of this strike.
            ParryLedger.consume(victim);
            boolean landed = victim.m_6469_(knight.m_269291_().m_269333_(knight),
                    (float) (move.damage * knight.damageBonus()));
            // A second consume, read after the damage call, tells whether this blow was parried.
            boolean parried = ParryLedger.consume(victim);
            // A blocked or parried blow against the challenged man counts as turned.
            if (duel && (!landed || parried) && victim.m_6084_()) { turned(victim); continue; }
            if (parried) continue;

            Vec3 away = new Vec3(dx, 0, dz).m_82541_();
            victim.m_147240_(move == KnightMove.HEAVY ? 0.9 : 0.5, -away.f_82479_, -away.f_82481_);
            victim.f_19864_ = true;
        }
        // Impact effects play once, on the first hit tick.
        if (skill == null && tick == move.hitFrom) impact(level, f);
    }

    private boolean opponent(LivingEntity e) {
        return e != knight && e.m_6084_() && !e.m_5833_()
                && !(e instanceof Player p && p.m_7500_())
                // His own steed is never an opponent.
                && !(e instanceof GentlemanSteedEntity)
                && DungeonAffiliations.relation(knight, e) == DungeonFaction.Relation.HOSTILE;
    }

    private LivingEntity target(ServerLevel level, long now) {
        // The challenged man stays the target while he is a valid opponent.
        if (challenged != null && level.m_8791_(challenged) instanceof LivingEntity c && opponent(c)) return c;
        LivingEntity current = target == null ? null
                : level.m_8791_(target) instanceof LivingEntity l ? l : null;
        boolean valid = current != null && current.m_6084_() && opponent(current);
        // A valid target is kept for RETARGET ticks before the choice is reconsidered.
        if (valid && now - targetSince < RETARGET) return current;

        // Otherwise the nearest player within 64 blocks, then any opponent within 24.
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : level.m_6907_()) {
            if (!opponent(p)) continue;
            double d = p.m_20280_(knight);
            // Compares squared distances against 64 squared, so the radius is 64 blocks.
            if (d < best && d < 64 * 64) {
                best = d;
                nearest = p;
            }
        }
        // Sometimes stay on the current player instead of switching to the nearest.
        if (valid && nearest != null && nearest != current && current instanceof ServerPlayer p
                && knight.m_217043_().m_188501_() < 0.4f) {
            nearest = p;
        }
        LivingEntity chosen = nearest;
        if (chosen == null) {
            double db = Double.MAX_VALUE;
            for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    knight.m_20191_().m_82400_(24), this::opponent)) {
                double d = e.m_20280_(knight);
                if (d < db) {
                    db = d;
                    chosen = e;
                }
            }
        }
        // Choosing restarts the retarget timer, even when the result is null.
        target = chosen == null ? null : chosen.m_20148_();
        targetSince = now;
        return chosen;
    }

    private KnightTactics.Situation situation(ServerLevel level, LivingEntity t, long now) {
        double distance = Math.sqrt(horizontal(t.m_20182_()));
        int crowd = 0;
        for (ServerPlayer p : level.m_6907_()) {
            if (opponent(p) && Math.sqrt(horizontal(p.m_20182_())) <= 4.9) crowd++;
        }
        Vec3 f = forward(knight.m_146908_());
        Vec3 to = new Vec3(t.m_20185_() - knight.m_20185_(), 0,
                t.m_20189_() - knight.m_20189_()).m_82541_();
        // The target counts as behind when the cosine to it is below -0.35, about 110 degrees off
        // the facing.
        boolean behind = f.m_82526_(to) < -0.35;
        double recent = 0;
        for (Hit h : taken) if (now - h.time() <= 60) recent += h.amount();
        // The pressured flag is set by 24 or more damage taken in the last 60 ticks.
        return new KnightTactics.Situation(distance, crowd, behind, recent >= 24);
    }

    // --- answering a blow ------------------------------------------------------

    /**
     * Records an incoming hit and returns the multiplier to apply to its damage, taking
     * the challenge, a running skill and an active guard into account.
     */
    float incoming(DamageSource source, float amount, long now) {
        Entity attacker = source.m_7639_();
        taken.addLast(new Hit(now, amount, KnightHelm.ranged(source, knight),
                attacker == null ? null : attacker.m_20148_()));
        while (!taken.isEmpty() && now - taken.peekFirst().time() > 300) taken.pollFirst();

        // Challenge modifiers apply even while a skill runs.
        float multiplier = challengeBonus(attacker) * challengeWard(attacker);

        // A running skill decides the rest.
        if (skill != null) return multiplier * skill.incoming(source, amount, now);

        // A chosen knight may raise a reactive guard against a blow from the front.
        if (move == KnightMove.NONE && knight.chosen() && attacker != null && front(attacker)
                && now >= reactiveReady && now >= openUntil
                && knight.m_217043_().m_188501_() < REACTIVE_CHANCE) {
            reactiveReady = now + REACTIVE_COOLDOWN;
            start(KnightMove.GUARD, now);
            // Moves the start back four ticks so the guard is already at tick 4. That is the first
            // tick the check below counters, so the blow that set off the guard is caught.
            moveStart = now - KnightMove.GUARD_FROM; // Skip the wind-up so this blow is caught.
        }
        if (move != KnightMove.GUARD) return multiplier;

        // Only a blow from the front during the guard's active ticks is countered.
        int tick = (int) (now - moveStart);
        // Only guard ticks 4 to 20 counter.
        if (tick < KnightMove.GUARD_FROM || tick > KnightMove.GUARD_TO || attacker == null) return multiplier;
        if (!front(attacker)) return multiplier;

        Vec3 to = new Vec3(attacker.m_20185_() - knight.m_20185_(), 0,
                attacker.m_20189_() - knight.m_20189_()).m_82541_();
        countered = true;
        if (knight.m_9236_() instanceof ServerLevel level) {
            level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                    SoundEvents.f_11669_, SoundSource.HOSTILE, 0.8f, 1.6f);
            level.m_8767_(ParticleTypes.f_123797_,
                    knight.m_20185_() + to.f_82479_, knight.m_20186_() + 1.4,
                    knight.m_20189_() + to.f_82481_, 12, 0.2, 0.3, 0.2, 0.2);
            if (knight.chosen()) {
                level.m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                        SoundEvents.f_12346_, SoundSource.HOSTILE, 1.2f, 0.9f);
                level.m_8767_(ParticleTypes.f_123808_,
                        knight.m_20185_() + to.f_82479_ * 0.8, knight.m_20186_() + 1.5,
                        knight.m_20189_() + to.f_82481_ * 0.8, 14, 0.15, 0.25, 0.15, 0.3);
                if (now >= parryLineReady) {
                    // The spoken parry line repeats at most once per 400 ticks.
                    parryLineReady = now + 400;
                    GentlemanManager.knightSays(knight, "chosen_parry", 40);
                }
            }
        }
        // A chosen knight negates the blow; otherwise it is reduced.
        return knight.chosen() ? 0f : multiplier * KnightMove.GUARD_TAKEN;
    }

    private static final float REACTIVE_CHANCE = 0.4f;
    private static final int REACTIVE_COOLDOWN = 60;
    private long reactiveReady;
    private long parryLineReady;

    private boolean front(Entity attacker) {
        Vec3 to = new Vec3(attacker.m_20185_() - knight.m_20185_(), 0,
                attacker.m_20189_() - knight.m_20189_());
        if (to.m_82556_() < 1.0E-4) return true;
        // A cosine of 0.3 or more means the front, roughly 72 degrees to either side. An attacker
        // at the same spot counts as in front.
        return forward(knight.m_146908_()).m_82526_(to.m_82541_()) >= 0.3;
    }

    // --- helpers ----------------------------------------------------------------

    private double horizontal(Vec3 p) {
        double dx = p.f_82479_ - knight.m_20185_();
        double dz = p.f_82481_ - knight.m_20189_();
        return dx * dx + dz * dz;
    }

    /** Horizontal facing as a unit vector for a yaw in degrees. */
    private static Vec3 forward(float yaw) {
        // Converts degrees to radians (pi / 180).
        float r = yaw * 0.017453292F;
        return new Vec3(-Mth.m_14031_(r), 0, Mth.m_14089_(r));
    }

    private void turnToward(Vec3 point, float rate) {
        double dx = point.f_82479_ - knight.m_20185_();
        double dz = point.f_82481_ - knight.m_20189_();
        if (dx * dx + dz * dz < 1.0E-4) return;
        // Subtracting 90 turns the atan2 angle into the same yaw convention forward() uses.
        float want = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        face(Mth.m_14148_(knight.m_146908_(), want, rate));
    }

    private void face(float yaw) {
        knight.m_146922_(yaw);
        knight.m_5618_(yaw);
        knight.m_5616_(yaw);
    }

    private void cue(KnightMove next) {
        SoundEvent sound = switch (next) {
            case HEAVY -> SoundEvents.f_11676_;
            case LUNGE -> SoundEvents.f_12516_;
            case GUARD -> SoundEvents.f_12346_;
            default -> SoundEvents.f_11677_;
        };
        knight.m_9236_().m_6263_(null, knight.m_20185_(), knight.m_20186_(), knight.m_20189_(),
                sound, SoundSource.HOSTILE, 1.0f, next == KnightMove.HEAVY ? 0.6f : 1.0f);
    }

    private void impact(ServerLevel level, Vec3 f) {
        double x = knight.m_20185_();
        double y = knight.m_20186_();
        double z = knight.m_20189_();
        switch (move) {
            case HEAVY -> {
                Vec3 at = knight.m_20182_().m_82549_(f.m_82490_(3.6));
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        SoundEvents.f_11668_, SoundSource.HOSTILE, 1f, 0.5f);
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        SoundEvents.f_11913_, SoundSource.HOSTILE, 0.6f, 1.3f);
                BlockState ground = level.m_8055_(
                        net.minecraft.core.BlockPos.m_274561_(at.f_82479_, y - 0.5, at.f_82481_));
                level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                        at.f_82479_, y + 0.1, at.f_82481_, 40, 1.2, 0.1, 1.2, 0.2);
                level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, y + 0.3, at.f_82481_,
                        20, 1.0, 0.2, 1.0, 0.3);
            }
            case LUNGE, THRUST -> {
                Vec3 tip = knight.m_20182_().m_82549_(f.m_82490_(3.4)).m_82520_(0, 1.4, 0);
                level.m_6263_(null, x, y, z, SoundEvents.f_12316_, SoundSource.HOSTILE, 1.2f, 0.8f);
                level.m_8767_(ParticleTypes.f_123797_, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                        10, 0.3, 0.2, 0.3, 0.2);
            }
            case SWEEP, SPIN -> {
                level.m_6263_(null, x, y, z, SoundEvents.f_12317_, SoundSource.HOSTILE, 1.4f, 0.7f);
                int n = move == KnightMove.SPIN ? 12 : 6;
                for (int i = 0; i < n; i++) {
                    double a = Math.atan2(f.f_82481_, f.f_82479_)
                            + (move == KnightMove.SPIN ? i * Math.PI * 2 / n : (i - 2.5) * 0.45);
                    level.m_8767_(ParticleTypes.f_123766_,
                            x + Math.cos(a) * 3, y + 1.2, z + Math.sin(a) * 3, 1, 0, 0, 0, 0);
                }
            }
            default -> { }
        }
    }
}
