/*
 * Runs the scripted special moves of an encounter's champions and its king, each as a tick-driven
 * state machine. Every encounter tick it expires or applies heal-over-time blessings and advances
 * running casts. If combat is active, it then picks at most one new move per idle champion from
 * target distance, per-actor cooldown stamps and a shared "major" slot reserved through the
 * encounter. Running casts live in a static map keyed by actor UUID, and an actor's presence there
 * both blocks new casts and grants super armor. A cast leaves that map when its tick returns false
 * or its encounter is cancelled, and is then cleaned up once. The maps are shared by all
 * encounters, so each pass filters entries by encounter id.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.FoxHunt;
import com.example.mymod.kingarmor.relic.FoxHuntTimeline;
import com.example.mymod.kingarmor.relic.MoonRiteHandler;
import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerAfterimageEffectPacket;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

final class NewKingChampionAbilityRuntime {
    /**
     * Keys in each actor's persistent data under which `ready` stores the game time when the
     * matching ability may fire next; a stored 0 means the key has never been seeded.
     */
    private static final String NEXT_MOON_RESCUE = "fantasyweapons:dungeon_moon_rescue_ready_at";
    private static final String NEXT_BLINK = "fantasyweapons:dungeon_blink_ready_at";
    private static final String NEXT_MOON_RITE = "fantasyweapons:dungeon_moon_rite_ready_at";
    private static final String NEXT_CURSE = "fantasyweapons:dungeon_curse_ready_at";
    private static final String NEXT_LEAP = "fantasyweapons:dungeon_leap_ready_at";
    private static final String NEXT_ESCAPE = "fantasyweapons:dungeon_huguan_escape_ready_at";
    /**
     * At most one running cast per actor UUID, across all encounters. Callers check `containsKey`
     * before starting a cast, because `put` replaces an existing entry without cleaning it up.
     */
    private static final Map<UUID, AbilityCast> ACTIVE = new HashMap<>();
    /**
     * Keyed by the blessed entity's UUID, so a second rescue on the same entity replaces the
     * earlier blessing instead of stacking a second heal.
     */
    private static final Map<UUID, MoonBlessing> MOON_BLESSINGS = new HashMap<>();

    private NewKingChampionAbilityRuntime() {
    }

    static void tickEncounter(NewKingEncounter encounter) {
        // Blessings and running casts advance before the phase check, so casts started earlier
        // still run to their end and get cleaned up after combat stops; new casts are only chosen
        // below.
        tickMoonBlessings(encounter);
        tickActive(encounter);
        if (!encounter.phase().isCombatActive()) {
            return;
        }
        NewKingBossEntity boss = encounter.boss();
        if (boss == null) {
            return;
        }
        // Game time shared by every cooldown stamp written this tick.
        long now = encounter.level().m_46467_();
        OldKingdomLegionEntity yueshen = encounter.champion(OldKingdomLegionKind.YUESHEN);
        if (yueshen != null) {
            if (!encounter.isPractice()) {
                tickYueshenPassive(encounter, yueshen, boss);
            }
            // Yueshen starts at most one ability per tick, in priority order: rescue, moon rite,
            // curse, then leap.
            if (!ACTIVE.containsKey(yueshen.m_20148_())) {
                OldKingdomLegionEntity rescueTarget = encounter.isPractice() ? null : selectMoonRescueTarget(encounter);
                // `ready` runs before the reservation, so when it returns true the 1200-tick
                // cooldown is already restarted even if `tryReserveMajor` then refuses.
                if (rescueTarget != null && encounter.majorAvailable()
                        && ready(yueshen, NEXT_MOON_RESCUE, now, 1200L)
                        && encounter.tryReserveMajor(yueshen, 30)) {
                    put(new MoonRescueCast(encounter, yueshen, rescueTarget));
                } else {
                    LivingEntity target = NewKingCombatAi.selectTarget(encounter, yueshen.m_20182_(), 32.0, yueshen.m_5448_());
                    // The rite covers 4–13 blocks and the curse needs more than 9, so between 9
                    // and 13 the rite wins whenever its cooldown allows. Example: target at 11
                    // blocks with the rite cooling down falls through to the curse, and if that is
                    // cooling down too, to the leap.
                    if (target != null && yueshen.m_20270_(target) >= 4.0 && yueshen.m_20270_(target) <= 13.0
                            && ready(yueshen, NEXT_MOON_RITE, now, 120L)) {
                        put(new MoonRiteCast(encounter, yueshen, target));
                    } else if (target != null && yueshen.m_20270_(target) > 9.0
                            && ready(yueshen, NEXT_CURSE, now, 200L)) {
                        put(new CurseCast(encounter, yueshen, target));
                    } else {
                        // The target may be null here; `tryStartLeap` rejects that case.
                        tryStartLeap(encounter, yueshen, target, now);
                    }
                }
            }
        }
        OldKingdomLegionEntity huguan = encounter.champion(OldKingdomLegionKind.HUGUAN);
        // The major slot must be free before blink targets are even collected; a successful blink
        // holds it for 110 ticks.
        if (huguan != null && !ACTIVE.containsKey(huguan.m_20148_()) && encounter.majorAvailable()) {
            List<LivingEntity> targets = selectBlinkTargets(encounter, huguan);
            if (!targets.isEmpty() && ready(huguan, NEXT_BLINK, now, 600L)
                    && encounter.tryReserveMajor(huguan, 110)) {
                put(new BlinkAssaultCast(encounter, huguan, targets));
            }
        }
        OldKingdomLegionEntity jinjun = encounter.champion(OldKingdomLegionKind.JINJUN);
        // Jinjun also waits while any of its mounted abilities handled elsewhere is running, not
        // only casts in this map.
        if (jinjun != null && !ACTIVE.containsKey(jinjun.m_20148_())
                && !BlazingSunLeapHandler.isActive(jinjun) && !IronCavalryHandler.isActive(jinjun)
                && !DungeonMeteorFallAbility.isActive(jinjun)) {
            LivingEntity target = NewKingCombatAi.selectTarget(encounter, jinjun.m_20182_(), 36.0, jinjun.m_5448_());
            // At 7 blocks or more only the iron-cavalry charge is considered, checked every tenth
            // tick of Jinjun's life. Closer targets go to the leap, whose own 6–22 block range
            // leaves only distances from 6 up to 7.
            if (target != null && jinjun.m_20270_(target) >= 7.0) {
                if (jinjun.f_19797_ % 10 == 0 && MountedUltimateSelector.selectsIron(jinjun,
                        IronCavalryHandler.isSkillCooldownReady(jinjun), DungeonMeteorFallAbility.isCooldownReady(jinjun))) {
                    // Its result is not checked; whether the charge started is left to that
                    // handler.
                    IronCavalryHandler.tryStartBoss(encounter, jinjun, target);
                }
            } else {
                tryStartLeap(encounter, jinjun, target, now);
            }
        }
    }

    enum LoneKingTechnique {BLINK_ASSAULT, RALLY_LEAP, MOON_RITE}

    /**
     * True for any actor with a running cast here, including the king.
     */
    static boolean hasSuperArmor(LivingEntity entity) {
        return ACTIVE.containsKey(entity.m_20148_());
    }

    /**
     * Returns true only when a cast was registered. Requires the LONE_KING phase, a living target
     * and no cast already running for the boss.
     */
    static boolean tryStartLoneKing(NewKingEncounter encounter, NewKingBossEntity boss, LivingEntity target,
            LoneKingTechnique technique) {
        if (encounter.phase() != NewKingEncounterPhase.LONE_KING || target == null || !target.m_6084_()
                || ACTIVE.containsKey(boss.m_20148_())) {
            return false;
        }
        return switch (technique) {
            case BLINK_ASSAULT -> {
                List<LivingEntity> targets = selectBlinkTargets(encounter, boss);
                // Blink reserves the major slot for 110 ticks; the rally leap reserves nothing and
                // the rite reserves its move's duration plus recovery.
                if (targets.isEmpty() || !encounter.majorAvailable() || !encounter.tryReserveMajor(boss, 110)) {
                    yield false;
                }
                // The cast copies the main-hand item in its constructor, which runs after this
                // call, and puts that copy back on cleanup.
                NewKingWeapons.equip(boss, RoyalDuelMove.FOX);
                put(new BlinkAssaultCast(encounter, boss, targets));
                yield true;
            }
            case RALLY_LEAP -> {
                double distance = boss.m_20270_(target);
                // The king's leap accepts 6–24 blocks and skips the cooldown check that champion
                // leaps go through.
                if (distance < 6.0 || distance > 24.0 || BlazingSunLeapHandler.isActive(boss)
                        || IronCavalryHandler.isActive(boss)) {
                    yield false;
                }
                put(new RallyLeapCast(encounter, boss, target));
                yield true;
            }
            case MOON_RITE -> {
                if (boss.m_20270_(target) > 14.0) {
                    yield false;
                }
                // Unlike blink, this branch does not check `majorAvailable` first and relies on
                // `tryReserveMajor` alone.
                if (!encounter.tryReserveMajor(boss, RoyalDuelMove.MOON.duration + RoyalDuelMove.MOON.recovery)) {
                    yield false;
                }
                NewKingWeapons.equip(boss, RoyalDuelMove.MOON);
                put(new MoonRiteCast(encounter, boss, target));
                yield true;
            }
        };
    }

    static void cancelEncounter(UUID encounterId) {
        // Walks a snapshot so `cleanup` may change the map. The identity check plus `remove(key,
        // value)` make sure each cast is removed and cleaned at most once, even if the map changed
        // meanwhile.
        for (Map.Entry<UUID, AbilityCast> entry : List.copyOf(ACTIVE.entrySet())) {
            UUID actorId = entry.getKey();
            AbilityCast cast = entry.getValue();
            if (ACTIVE.get(actorId) != cast || !cast.encounterId().equals(encounterId)
                    || !ACTIVE.remove(actorId, cast)) {
                continue;
            }
            cast.cleanup();
        }
        // Blessings of the cancelled encounter are dropped without a final heal or effect.
        MOON_BLESSINGS.values().removeIf(blessing -> blessing.encounterId().equals(encounterId));
    }

    /**
     * Acts only for a Huguan champion that has no running cast and whose attacker is within 4.5
     * blocks, and only when the commander belongs to an encounter. It teleports the commander away
     * and fires back.
     */
    static void tryHuguanEscape(OldKingdomLegionEntity commander, LivingEntity attacker) {
        if (!commander.isChampion() || commander.getLegionKind() != OldKingdomLegionKind.HUGUAN
                || commander.m_20270_(attacker) > 4.5 || ACTIVE.containsKey(commander.m_20148_())) {
            return;
        }
        NewKingEncounterManager.encounter(commander).ifPresent(encounter -> {
            long now = encounter.level().m_46467_();
            // 1800-tick cooldown; as with every key, the first call only seeds a short delay and
            // does nothing else.
            if (!ready(commander, NEXT_ESCAPE, now, 1_800L)) {
                return;
            }
            // Example: attacker due west gives away = +X, and side is ±Z by a coin flip. The
            // destination is then 14 blocks east plus 8 sideways, about 16.1 blocks off, before
            // arena clamping.
            Vec3 away = horizontal(commander.m_20182_().m_82546_(attacker.m_20182_()));
            Vec3 side = new Vec3(-away.f_82481_, 0.0, away.f_82479_).m_82490_(commander.m_217043_().m_188499_() ? 1.0 : -1.0);
            Vec3 destination = commander.m_20182_().m_82549_(away.m_82490_(14.0)).m_82549_(side.m_82490_(8.0));
            destination = clampToArena(encounter, destination);
            drawBlinkTrail(encounter.level(), commander.m_20182_(), destination, ParticleTypes.f_123745_);
            // Height comes from the arena centre block, not from terrain at the destination.
            commander.m_6021_(destination.f_82479_, encounter.center().m_123342_(), destination.f_82481_);
            commander.m_21573_().m_26573_();
            encounter.level().m_5594_(null, commander.m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 1.0F, 1.45F);
            // Counter-fires at up to three valid targets within 28 blocks of the new position,
            // nearest first, each for 4 physical plus 2 magic through `hurtSplit`.
            encounter.validTargets(commander.m_20182_(), 28.0).stream()
                    .sorted(Comparator.comparingDouble(commander::m_20280_)).limit(3L)
                    .forEach(target -> {
                        drawProjectileTrail(encounter.level(), commander.m_146892_(), target.m_146892_());
                        hurtSplit(encounter, commander, target, 4.0F, 2.0F);
                    });
        });
    }

    /**
     * Advances only casts of this encounter. A cast whose tick returns false is cleaned only if
     * `remove(key, value)` still finds that exact cast, so a replacement cast is never cleaned by
     * mistake.
     */
    private static void tickActive(NewKingEncounter encounter) {
        for (Map.Entry<UUID, AbilityCast> entry : List.copyOf(ACTIVE.entrySet())) {
            UUID actorId = entry.getKey();
            AbilityCast cast = entry.getValue();
            if (ACTIVE.get(actorId) != cast || !cast.encounterId().equals(encounter.id())) continue;
            if (!cast.tick() && ACTIVE.remove(actorId, cast)) {
                cast.cleanup();
            }
        }
    }

    /**
     * Registration comes before `begin`, so the actor already counts as casting (and
     * super-armoured) while `begin` runs.
     */
    private static void put(AbilityCast cast) {
        ACTIVE.put(cast.actorId(), cast);
        cast.begin();
    }

    private static void tickYueshenPassive(NewKingEncounter encounter, OldKingdomLegionEntity commander,
            NewKingBossEntity boss) {
        // Fires every 200 ticks of the commander's life, and the effect also lasts 200 ticks, so
        // coverage stays unbroken.
        if (commander.f_19797_ % 200 != 0) {
            return;
        }
        boss.m_7292_(new MobEffectInstance(MyMod.YUESHEN_JI_SI_EFFECT.get(), 200, 0, true, false, true));
        // Besides the boss, only the five lowest-health living faction units get the effect.
        encounter.factionLegionEntities().stream().filter(LivingEntity::m_6084_)
                .sorted(Comparator.comparingDouble(LivingEntity::m_21223_)).limit(5L)
                .forEach(entity -> entity.m_7292_(new MobEffectInstance(MyMod.YUESHEN_JI_SI_EFFECT.get(), 200, 0, true, false, true)));
        encounter.level().m_8767_(ParticleTypes.f_123810_, commander.m_20185_(), commander.m_20186_() + 1.3,
                commander.m_20189_(), 12, 0.9, 0.45, 0.9, 0.015);
    }

    /**
     * Among the Jinjun and Huguan champions, picks the living one below 25% health with the lowest
     * health fraction, or null. Example: Jinjun at 20/100 (0.20) and Huguan at 10/40 (0.25, not
     * below 0.25) gives Jinjun.
     */
    private static OldKingdomLegionEntity selectMoonRescueTarget(NewKingEncounter encounter) {
        return List.of(OldKingdomLegionKind.JINJUN, OldKingdomLegionKind.HUGUAN).stream()
                .map(encounter::champion).filter(Objects::nonNull).filter(LivingEntity::m_6084_)
                .filter(entity -> entity.m_21223_() < entity.m_21233_() * 0.25F)
                .min(Comparator.comparingDouble(entity -> entity.m_21223_() / entity.m_21233_())).orElse(null);
    }

    /**
     * Removal goes through the iterator, so entries can be dropped during the loop; entries of
     * other encounters are skipped untouched.
     */
    private static void tickMoonBlessings(NewKingEncounter encounter) {
        long now = encounter.level().m_46467_();
        Iterator<Map.Entry<UUID, MoonBlessing>> iterator = MOON_BLESSINGS.entrySet().iterator();
        while (iterator.hasNext()) {
            MoonBlessing blessing = iterator.next().getValue();
            if (!blessing.encounterId().equals(encounter.id())) {
                continue;
            }
            Entity entity = encounter.level().m_8791_(blessing.targetId());
            // A blessing ends when its target can't be found, has died, or game time reaches
            // `endsAt`.
            if (!(entity instanceof LivingEntity target) || !target.m_6084_() || now >= blessing.endsAt()) {
                iterator.remove();
                continue;
            }
            // Heals 3 once every 20 game ticks, keyed to world time rather than to the blessing's
            // start. A 300-tick blessing gives 15 heals, 45 health in all.
            if (now % 20L == 0L) {
                target.m_5634_(3.0F);
            }
            if (now % 4L == 0L) {
                // Remaining ticks set particle density in `renderMoonlight`.
                renderMoonlight(encounter.level(), target, (int) (blessing.endsAt() - now));
            }
        }
    }

    private static void tryStartLeap(NewKingEncounter encounter, LivingEntity actor, LivingEntity target, long now) {
        // `ready` is checked before the running-cast and blazing-sun checks, so a true result
        // restarts the 300-tick leap cooldown before those later conditions are tested.
        if (target == null || actor.m_20270_(target) < 6.0 || actor.m_20270_(target) > 22.0
                || !ready(actor, NEXT_LEAP, now, 300L)
                || ACTIVE.containsKey(actor.m_20148_()) || BlazingSunLeapHandler.isActive(actor)) {
            return;
        }
        // The Jinjun champion first tries the blazing sun leap; only if that refuses does it fall
        // back to a rally leap on the cooldown just restarted.
        if (actor instanceof OldKingdomLegionEntity legion && legion.isChampion()
                && legion.getLegionKind() == OldKingdomLegionKind.JINJUN
                && BlazingSunLeapHandler.tryStartBoss(legion, target)) {
            return;
        }
        put(new RallyLeapCast(encounter, actor, target));
    }

    /**
     * Up to five targets in insertion order. The actor's own target comes first if it is a
     * participant or summon, then the nearest valid targets within 32 blocks, with UUIDs
     * de-duplicated. Example: if the preferred target is not among the five nearest, the result is
     * it plus the four nearest.
     */
    private static List<LivingEntity> selectBlinkTargets(NewKingEncounter encounter, LivingEntity actor) {
        Map<UUID, LivingEntity> selected = new LinkedHashMap<>();
        LivingEntity preferred = actor instanceof Mob mob ? mob.m_5448_() : null;
        if (preferred != null && NewKingCombatRules.isParticipantOrSummon(preferred, encounter.participantIds())) {
            selected.put(preferred.m_20148_(), preferred);
        }
        encounter.validTargets(actor.m_20182_(), 32.0).stream()
                .sorted(Comparator.comparingDouble(actor::m_20280_)).limit(5L)
                .forEach(target -> selected.putIfAbsent(target.m_20148_(), target));
        return selected.values().stream().limit(5L).toList();
    }

    /**
     * A true result consumes the charge at once by stamping the next ready time, so callers should
     * call it only when they will cast. Seeding uses min(100, cooldown/3): cooldown 1200 gives a
     * first chance at now+100, cooldown 120 at now+40.
     */
    private static boolean ready(LivingEntity entity, String key, long now, long cooldown) {
        long readyAt = entity.getPersistentData().m_128454_(key);
        if (readyAt == 0L) {
            // First check only seeds a short initial delay.
            entity.getPersistentData().m_128356_(key, now + Math.min(100L, cooldown / 3L));
            return false;
        }
        if (now < readyAt) {
            return false;
        }
        entity.getPersistentData().m_128356_(key, now + cooldown);
        return true;
    }

    /**
     * `begin` runs once right after registration. `tick` runs once per encounter tick and returns
     * false when finished or aborted. `cleanup` runs once after removal.
     */
    private interface AbilityCast {
        UUID encounterId();

        UUID actorId();

        void begin();

        boolean tick();

        void cleanup();
    }

    /**
     * Shared cast state. The actor is held by UUID and resolved on each use, so a missing actor
     * yields null. Its AI, gravity, physics and pose flags are captured at construction for
     * `unlock`.
     */
    private abstract static class BaseCast implements AbilityCast {
        protected final UUID encounterId;
        protected final UUID actorId;
        protected final ServerLevel level;
        /**
         * Each subclass increments it before use, so the first tick sees 1; `MoonRiteCast` may
         * start it at 30.
         */
        protected int tick;
        /**
         * Makes `cleanup` idempotent.
         */
        private boolean cleaned;
        /**
         * Only the king gets its captured flags back on unlock; other actors are reset to
         * defaults.
         */
        private final boolean royal;
        private final boolean savedNoAi;
        private final boolean savedGravity;
        private final boolean savedPhysics;
        private final Pose savedPose;

        private BaseCast(NewKingEncounter encounter, LivingEntity actor) {
            this.encounterId = encounter.id();
            this.actorId = actor.m_20148_();
            this.level = encounter.level();
            this.royal = actor instanceof NewKingBossEntity;
            this.savedNoAi = actor instanceof Mob mob && mob.m_21525_();
            this.savedGravity = actor.m_20068_();
            this.savedPhysics = actor.f_19794_;
            this.savedPose = actor.m_20089_();
        }

        @Override
        public UUID encounterId() {
            return encounterId;
        }

        @Override
        public UUID actorId() {
            return actorId;
        }

        protected LivingEntity actor() {
            Entity entity = level.m_8791_(actorId);
            return entity instanceof LivingEntity living ? living : null;
        }

        protected NewKingEncounter encounter() {
            return NewKingEncounterManager.encounter(encounterId).orElse(null);
        }

        /**
         * Called every tick by the casts: stops pathing, clears the target, disables AI and zeroes
         * velocity, so nothing but the cast moves the actor.
         */
        protected void lock(LivingEntity actor) {
            if (actor instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_6710_(null);
                mob.m_21557_(true);
            }
            actor.m_20256_(Vec3.f_82478_);
        }

        /**
         * For the king it restores the captured AI, gravity, physics and pose. For anyone else it
         * forces AI on, gravity on, physics on and a standing pose. Aggression is cleared in both
         * cases.
         */
        protected void unlock(LivingEntity actor) {
            if (actor instanceof Mob mob) {
                mob.m_21557_(royal && savedNoAi);
                mob.m_21561_(false);
            }
            actor.m_20242_(royal && savedGravity);
            actor.f_19794_ = royal && savedPhysics;
            actor.m_20124_(royal ? savedPose : Pose.STANDING);
        }

        @Override
        public final void cleanup() {
            if (cleaned) {
                return;
            }
            cleaned = true;
            LivingEntity actor = actor();
            if (actor != null) {
                unlock(actor);
            }
            cleanupCast(actor);
        }

        protected void cleanupCast(LivingEntity actor) {
        }
    }

    /**
     * Freezes Yueshen for 30 ticks while the wounded champion gets an effect and a 300-tick heal
     * blessing; the major reservation is held until cleanup.
     */
    private static final class MoonRescueCast extends BaseCast {
        private final UUID targetId;

        private MoonRescueCast(NewKingEncounter encounter, OldKingdomLegionEntity commander,
                OldKingdomLegionEntity target) {
            super(encounter, commander);
            this.targetId = target.m_20148_();
        }

        @Override
        public void begin() {
            LivingEntity commander = actor();
            Entity entity = level.m_8791_(targetId);
            // If either entity is missing, `begin` does nothing; the first tick then returns false
            // and cleanup still releases the reservation.
            if (commander == null || !(entity instanceof LivingEntity target)) {
                return;
            }
            lock(commander);
            // 300 ticks at amplifier 3, shown with particles and icon.
            target.m_7292_(new MobEffectInstance(MobEffects.f_19617_, 300, 3, false, true, true));
            // The blessing runs 300 ticks from now, well past this 30-tick cast, so healing
            // continues after the commander is freed.
            MOON_BLESSINGS.put(targetId, new MoonBlessing(encounterId, targetId, level.m_46467_() + 300L));
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_11736_, SoundSource.HOSTILE, 1.35F, 1.2F);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_144243_, SoundSource.HOSTILE, 1.4F, 0.72F);
            renderMoonlight(level, target, 300);
        }

        @Override
        public boolean tick() {
            LivingEntity commander = actor();
            Entity entity = level.m_8791_(targetId);
            if (commander == null || !commander.m_6084_() || !(entity instanceof LivingEntity target) || !target.m_6084_()
                    || encounter() == null) {
                return false;
            }
            tick++;
            lock(commander);
            face(commander, target);
            if (tick % 3 == 0) {
                // Passes 300 - tick as an estimate of the blessing's remaining time.
                renderMoonlight(level, target, 300 - tick);
            }
            return tick < 30;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            NewKingEncounter encounter = encounter();
            if (encounter != null) {
                encounter.releaseMajor(actorId);
            }
        }
    }

    /**
     * Backstep, aim and an arrow volley at the chosen targets. Non-king actors then run timed
     * fox-hunt dashes; the lone-phase king makes collision-checked dashes. Cleanup puts back the
     * weapon and releases the major slot.
     */
    private static final class BlinkAssaultCast extends BaseCast {
        /**
         * Tick at which the blink phase starts; most paths end the cast no later than BLINK_START
         * + 45 = 115.
         */
        private static final int BLINK_START = 70;
        private final int backstepTicks;
        private final int volleyTick;
        /**
         * `homeAt` and `burstAt` stay -1 until scheduled, and a negative value never equals a
         * positive tick.
         */
        private int nextDash = FoxHuntTimeline.FIRST_DASH, homeAt = -1, burstAt = -1;
        private boolean sheathed;
        private final List<UUID> cutTargets = new ArrayList<>();
        /**
         * `selected` is the list given at construction (up to five). `marked` holds those kept by
         * the volley, which the dashes visit in order.
         */
        private final List<UUID> selected, marked = new ArrayList<>();
        /**
         * Eye positions frozen 6 ticks before the king's volley; shots fly to these points, so
         * targets that move in time are missed.
         */
        private final Map<UUID, Vec3> lockedAim = new HashMap<>();
        private final Vec3 origin, backstep;
        private final ItemStack originalWeapon;
        private int targetIndex;
        private int returnTick = -1;
        /**
         * True only for the king in the LONE_KING phase. That actor moves with collision checks
         * instead of passing through blocks.
         */
        private final boolean loneRoyal;
        private Vec3 dashStart, dashEnd;
        private LivingEntity dashTarget;
        private int dashAt = -1;
        private boolean blockedPath;
        private int cuts;

        private BlinkAssaultCast(NewKingEncounter encounter, LivingEntity actor, List<LivingEntity> targets) {
            super(encounter, actor);
            // `targets.get(0)` below needs a non-empty list; both callers check for empty first.
            selected = targets.stream().map(Entity::m_20148_).toList();
            origin = actor.m_20182_();
            loneRoyal = actor instanceof NewKingBossEntity
                    && encounter.phase() == NewKingEncounterPhase.LONE_KING;
            // The king's timing is fixed at a 10-tick backstep and a volley at tick 50; others use
            // the timeline's values.
            boolean king = actor instanceof NewKingBossEntity;
            backstepTicks = king ? 10 : FoxHuntTimeline.VAULT;
            volleyTick = king ? 50 : FoxHuntTimeline.VOLLEY;
            // Backsteps 7.5 blocks directly away from the first target. Example: actor at (0,·,0)
            // and target at (0,·,10) give away = (0,0,-1) and desired (0,·,-7.5), with Y then set
            // to arena height.
            Vec3 away = horizontal(actor.m_20182_().m_82546_(targets.get(0).m_20182_()));
            Vec3 desired = clampToArena(encounter, origin.m_82549_(away.m_82490_(7.5)));
            // If the lone king finds no floor or a blocked path, the backstep target is the
            // origin, so the backstep has no length.
            Vec3 legal = loneRoyal ? royalLanding(actor, desired) : desired;
            backstep = legal == null ? origin : legal;
            originalWeapon = actor.m_21205_().m_41777_();
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor == null) {
                return;
            }
            lock(actor);
            actor.m_20242_(true);
            // Non-lone actors lose block collision so the backstep and dashes pass through
            // terrain.
            actor.f_19794_ = !loneRoyal;
            level.m_8767_(ParticleTypes.f_123759_, actor.m_20185_(), actor.m_20186_() + 0.4,
                    actor.m_20189_(), 16, 0.4, 0.2, 0.4, 0.04);
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            NewKingEncounter encounter = encounter();
            if (actor == null || !actor.m_6084_() || encounter == null) {
                return false;
            }
            tick++;
            lock(actor);
            // Re-applied every tick together with `lock`.
            actor.m_20242_(true);
            actor.f_19794_ = !loneRoyal;
            // A backstep that hit an obstacle on the previous tick ends the lone king's cast here.
            if (loneRoyal && blockedPath) {
                return false;
            }
            // Ticks 1..backstepTicks move back, the ticks up to volleyTick - 1 aim, and the volley
            // fires at exactly volleyTick.
            if (tick <= backstepTicks) {
                tickBackstep(actor);
            } else if (tick < volleyTick) {
                tickAim(actor);
            }
            if (tick == volleyTick) {
                fireVolley(encounter, actor);
            }
            // After the volley, non-king actors are driven only by `tickHunt`.
            if (!(actor instanceof NewKingBossEntity) && tick > volleyTick) {
                return tickHunt(encounter, actor);
            }
            // The lone king gives up 10 ticks after the volley if nothing was hit.
            if (loneRoyal && tick >= volleyTick + 10 && marked.isEmpty()) {
                return false;
            }
            if (tick == BLINK_START) {
                beginBlink(actor);
            }
            if (loneRoyal && tick >= BLINK_START) {
                return tickRoyalDash(encounter, actor);
            }
            // For the king outside the lone phase, the cast just holds until tick 115 after the
            // blink cue.
            return tick < BLINK_START + 45;
        }

        /**
         * Non-king sequence: vanish 6 ticks after the volley, dash past each marked target at the
         * scheduled ticks, leap home, then land every recorded cut at `burstAt` and end.
         */
        private boolean tickHunt(NewKingEncounter encounter, LivingEntity actor) {
            // Nothing hit and no return scheduled ends the cast at once.
            if (marked.isEmpty() && homeAt < 0) {
                return false;
            }
            if (tick == volleyTick + 6) {
                actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                FoxHunt.vanish(actor);
            }
            if (homeAt < 0 && tick == nextDash) {
                LivingEntity target = nextMarked();
                if (target == null) {
                    homeAt = tick;
                } else {
                    int ticks = FoxHuntTimeline.dashTicks(cuts);
                    Vec3 from = actor.m_20182_();
                    // Lands 1.2 blocks beyond the target along the approach. Example: from (0,0,0)
                    // to a target at (10,0,0) gives a destination of (11.2,0,0) and reach 11.2, so
                    // `passDelay` gets 10/11.2 ≈ 0.89.
                    Vec3 destination = target.m_20182_().m_82549_(
                            horizontal(target.m_20182_().m_82546_(from)).m_82490_(1.2));
                    // The 0.01 floor keeps the ratio finite when the actor already stands at the
                    // destination.
                    double reach = Math.max(0.01, from.m_82554_(destination));
                    FoxHunt.dash(actor, from, destination, ticks, false);
                    FoxHunt.cut(actor, target, cuts++,
                            FoxHuntTimeline.passDelay(from.m_82554_(target.m_20182_()) / reach, ticks));
                    cutTargets.add(target.m_20148_());
                    // The server position jumps at once; the dash call above carries the visible
                    // motion.
                    actor.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
                    level.m_5594_(null, target.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 0.9F, 1.5F);
                    // `nextMarked` already advanced `targetIndex`. Once it passes the end, return
                    // home one tick after this dash finishes; otherwise the next dash follows
                    // after the timeline gap.
                    if (targetIndex >= marked.size()) {
                        homeAt = tick + ticks + 1;
                    } else {
                        nextDash = tick + FoxHuntTimeline.gap(cuts - 1);
                    }
                }
            }
            if (tick == homeAt) {
                FoxHunt.back(actor, actor.m_20182_(), origin, FoxHuntTimeline.HOME_LEAP);
                FoxHunt.sheathe(actor, 16);
                sheathed = true;
                // The burst waits for the home leap plus the pause after it.
                burstAt = tick + FoxHuntTimeline.HOME_LEAP + FoxHuntTimeline.ZANSHIN;
                actor.m_6021_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            }
            if (tick == burstAt) {
                for (UUID id : cutTargets) {
                    LivingEntity target = resolve(id);
                    if (target == null || !target.m_6084_()) {
                        continue;
                    }
                    hurtSplit(encounter, actor, target, 10.0F, 3.0F);
                    // Others within 1 block of each cut target take a flat 4 with invulnerability
                    // frames reset.
                    for (LivingEntity nearby : encounter.validTargets(target.m_20182_(), 1.0)) {
                        if (nearby == target) {
                            continue;
                        }
                        nearby.f_19802_ = 0;
                        nearby.m_6469_(actor.m_269291_().m_269333_(actor), 4.0F);
                    }
                    level.m_8767_(ParticleTypes.f_123797_, target.m_20185_(),
                            target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_(),
                            8, 0.4, 0.45, 0.4, 0.12);
                }
                return false;
            }
            // Ends the hunt at tick 115 even if `homeAt` or `burstAt` has not been reached.
            return tick < BLINK_START + 45;
        }

        private void tickBackstep(LivingEntity actor) {
            // Runs from 1/backstepTicks up to 1.0.
            double progress = (double) tick / backstepTicks;
            Vec3 base = origin.m_165921_(backstep, progress);
            // The king's arc peaks 1.4 blocks up at mid-backstep, where sin(π/2) = 1.
            Vec3 next = base.m_82520_(0.0, actor instanceof NewKingBossEntity
                    ? Math.sin(progress * Math.PI) * 1.4
                    : FoxHuntTimeline.vaultHeight(progress), 0.0);
            if (loneRoyal) {
                // A failed step sets the flag, which ends the cast at the start of the next tick.
                if (!moveRoyal(actor, next)) {
                    blockedPath = true;
                    return;
                }
            } else {
                actor.m_7678_(next.f_82479_, next.f_82480_, next.f_82481_, actor.m_146908_(), 0.0F);
            }
            // Makes sure the moved position is sent to clients.
            actor.f_19864_ = true;
            LivingEntity target = resolve(selected.get(0));
            face(actor, target);
            // On the last backstep tick: equip the bow, turn aggressive and aim at the targets
            // still alive, for the ticks left until the volley.
            if (tick == backstepTicks) {
                actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(MyMod.SPIRIT_FOX.get()));
                if (actor instanceof Mob mob) {
                    mob.m_21561_(true);
                }
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_12053_, SoundSource.HOSTILE, 1.1F, 1.4F);
                List<LivingEntity> marks = new ArrayList<>();
                for (UUID id : selected) {
                    LivingEntity candidate = resolve(id);
                    if (candidate != null && candidate.m_6084_()) {
                        marks.add(candidate);
                    }
                }
                FoxHunt.aim(actor, marks, volleyTick - backstepTicks, actor instanceof NewKingBossEntity);
            }
        }

        private void tickAim(LivingEntity actor) {
            LivingEntity target = resolve(selected.get(0));
            // The king stops turning 6 ticks before the volley, locking its aim; others keep
            // facing the first target.
            if (!(actor instanceof NewKingBossEntity) || tick < volleyTick - 6) {
                face(actor, target);
            }
            if (actor instanceof NewKingBossEntity && tick == volleyTick - 6) {
                for (UUID id : selected) {
                    LivingEntity candidate = resolve(id);
                    if (candidate != null && candidate.m_6084_()) {
                        lockedAim.put(id, candidate.m_146892_());
                    }
                }
                actor.m_5496_(SoundEvents.f_11841_, 0.9F, 0.85F);
            }
            if (tick == volleyTick - 6) {
                FoxHunt.lock(actor);
            }
        }

        private void fireVolley(NewKingEncounter encounter, LivingEntity actor) {
            // Misses are sent as negative ids so the client draws the shot without a hit.
            List<Integer> struck = new ArrayList<>();
            List<Vec3> points = new ArrayList<>();
            for (UUID targetId : selected) {
                LivingEntity target = resolve(targetId);
                if (target == null || !target.m_6084_()) {
                    continue;
                }
                // The king's shot runs from its eye to the locked point plus 1.5 blocks, cut short
                // at the first block. It counts only if the target's current box crosses that
                // segment and `hurtSplit` lands.
                if (actor instanceof NewKingBossEntity) {
                    Vec3 point = lockedAim.get(targetId);
                    if (point == null) {
                        continue;
                    }
                    Vec3 from = actor.m_146892_();
                    Vec3 end = point.m_82549_(point.m_82546_(from).m_82541_().m_82490_(1.5));
                    BlockHitResult block = level.m_45547_(new ClipContext(from, end,
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor));
                    if (block.m_6662_() == HitResult.Type.BLOCK) {
                        end = block.m_82450_();
                    }
                    if (target.m_20191_().m_82371_(from, end).isEmpty()
                            || !hurtSplit(encounter, actor, target, 5.0F, 3.0F)) {
                        // Encodes a miss as -1 - id, so id 0 becomes -1 and id 42 becomes -43. A
                        // missed target is never marked and gets no dash.
                        struck.add(-1 - target.m_19879_());
                        points.add(end);
                        continue;
                    }
                    SpiritFoxBowHandler.scheduleAmbush(actor, target);
                } else if (hurtSplit(encounter, actor, target, 5.0F, 3.0F)) {
                    SpiritFoxBowHandler.scheduleAmbush(actor, target);
                }
                // Point at 55% of the target's height for the client's arrow.
                struck.add(target.m_19879_());
                points.add(target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.55, 0.0));
                marked.add(targetId);
            }
            FoxHunt.volley(actor, actor.m_146892_(), struck.stream().mapToInt(Integer::intValue).toArray(), points);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11847_, SoundSource.HOSTILE, 1.3F, 1.4F);
        }

        /**
         * Non-king actors only swap their main-hand item. The king sends an afterimage effect (40)
         * to players within 96 blocks and plays a cue.
         */
        private void beginBlink(LivingEntity actor) {
            if (!(actor instanceof NewKingBossEntity)) {
                actor.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
                return;
            }
            ModMessages.sendToAllAround(new TriggerAfterimageEffectPacket(actor.m_19879_(), 40),
                    level.m_46472_(), actor.m_20185_(), actor.m_20186_(), actor.m_20189_(), 96.0);
            level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11852_, SoundSource.HOSTILE, 1.1F, 1.6F);
        }

        /**
         * Casts a ray from 3 blocks above to 5 below the desired point and returns the hit 0.02
         * above the floor. It returns null when there is no floor, when the height differs from
         * the actor's by more than 3, or when the straight path is blocked.
         */
        private Vec3 royalLanding(LivingEntity actor, Vec3 desired) {
            BlockHitResult floor = level.m_45547_(new ClipContext(desired.m_82520_(0.0, 3.0, 0.0),
                    desired.m_82520_(0.0, -5.0, 0.0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, actor));
            if (floor.m_6662_() != HitResult.Type.BLOCK) {
                return null;
            }
            Vec3 end = floor.m_82450_().m_82520_(0.0, 0.02, 0.0);
            if (Math.abs(end.f_82480_ - actor.m_20186_()) > 3.0 || !clearRoyalPath(actor, actor.m_20182_(), end)) {
                return null;
            }
            return end;
        }

        /**
         * `RoyalDashMotion.clear` samples the path; a point is clear when the actor's box shifted
         * there has no block collisions.
         */
        private boolean clearRoyalPath(LivingEntity actor, Vec3 from, Vec3 to) {
            return RoyalDashMotion.clear(from, to,
                    point -> !level.m_186434_(actor, actor.m_20191_()
                            .m_82383_(point.m_82546_(actor.m_20182_()))).iterator().hasNext());
        }

        /**
         * Moves with normal collision and resets fall distance. Returns true only if the actor
         * ends within 0.3 blocks (0.09 squared) of the requested point.
         */
        private boolean moveRoyal(LivingEntity actor, Vec3 next) {
            if (!clearRoyalPath(actor, actor.m_20182_(), next)) {
                return false;
            }
            actor.m_6478_(MoverType.SELF, next.m_82546_(actor.m_20182_()));
            actor.m_20256_(Vec3.f_82478_);
            actor.f_19864_ = true;
            actor.f_19789_ = 0.0F;
            return actor.m_20182_().m_82557_(next) < 0.09;
        }

        /**
         * Dashes one marked target at a time over 6 ticks, strikes on arrival, then picks the
         * next. `returnTick` set to 6–8 ticks ahead ends the cast when no target, landing or path
         * remains.
         */
        private boolean tickRoyalDash(NewKingEncounter encounter, LivingEntity actor) {
            if (returnTick >= 0) {
                return tick < returnTick;
            }
            if (dashAt < 0) {
                dashTarget = nextMarked();
                if (dashTarget == null) {
                    returnTick = tick + 6;
                    return true;
                }
                Vec3 toward = horizontal(dashTarget.m_20182_().m_82546_(actor.m_20182_()));
                // Lands 1.8 blocks short of the target on the actor's side. Example: actor at
                // (0,·,0) and target at (10,·,0) give desired (8.2,·,0).
                Vec3 desired = clampToArena(encounter, dashTarget.m_20182_().m_82546_(toward.m_82490_(1.8)));
                dashEnd = royalLanding(actor, desired);
                if (dashEnd == null || actor.m_20270_(dashTarget) > 32.0F) {
                    returnTick = tick + 8;
                    return true;
                }
                dashStart = actor.m_20182_();
                dashAt = tick;
                ((NewKingBossEntity) actor).captureDuelMotion(dashStart, dashEnd, 6);
                FoxHunt.dash(actor, dashStart, dashEnd, 6, true);
            }
            // Progress is (tick - dashAt)/6, which is 0 on the tick the dash starts and 1 six
            // ticks later.
            Vec3 desired = RoyalDashMotion.position(dashStart, dashEnd, (tick - dashAt) / 6.0);
            if (!moveRoyal(actor, desired)) {
                returnTick = tick + 8;
                return true;
            }
            face(actor, dashTarget);
            // On arrival the strike needs the target alive, harmable, within 3.2 blocks and in
            // line of sight; then `dashAt` is cleared so the next tick chooses a new target.
            if (tick - dashAt >= 6) {
                if (dashTarget.m_6084_()
                        && NewKingCombatRules.canBossHarm((NewKingBossEntity) actor, dashTarget,
                        encounter.participantIds())
                        && actor.m_20270_(dashTarget) <= 3.2 && actor.m_142582_(dashTarget)) {
                    hurtSplit(encounter, actor, dashTarget, 10.0F, 3.0F);
                    for (LivingEntity nearby : encounter.validTargets(dashTarget.m_20182_(), 1.0)) {
                        if (nearby != dashTarget && actor.m_142582_(nearby)) {
                            nearby.f_19802_ = 0;
                            nearby.m_6469_(actor.m_269291_().m_269333_(actor), 4.0F);
                        }
                    }
                    FoxHunt.cut(actor, dashTarget, cuts++, 0);
                    actor.m_5496_(SoundEvents.f_12317_, 1.25F, 1.2F);
                }
                dashAt = -1;
                if (targetIndex >= marked.size()) {
                    returnTick = tick + 6;
                }
            }
            return tick < BLINK_START + 45;
        }

        /**
         * Skips dead or missing entries; `targetIndex` only moves forward and is shared by the
         * hunt and the royal dash.
         */
        private LivingEntity nextMarked() {
            while (targetIndex < marked.size()) {
                LivingEntity target = resolve(marked.get(targetIndex++));
                if (target != null && target.m_6084_()) {
                    return target;
                }
            }
            return null;
        }

        private LivingEntity resolve(UUID id) {
            Entity entity = level.m_8791_(id);
            return entity instanceof LivingEntity living ? living : null;
        }

        @Override
        protected void cleanupCast(LivingEntity actor) {
            if (actor != null) {
                // Puts back a fresh copy of the weapon captured at construction; if the hunt never
                // sheathed, a short sheathe plays.
                actor.m_8061_(EquipmentSlot.MAINHAND, originalWeapon.m_41777_());
                if (!sheathed) {
                    FoxHunt.sheathe(actor, 5);
                }
            }
            NewKingEncounter encounter = encounter();
            if (encounter != null) {
                encounter.releaseMajor(actorId);
            }
        }
    }

    /**
     * A 42-tick channel with charge cues at ticks 10, 20 and 30 and slashes at 31, 34 and 37.
     */
    private static final class MoonRiteCast extends BaseCast {
        private final UUID targetId;

        private MoonRiteCast(NewKingEncounter encounter, LivingEntity actor, LivingEntity target) {
            super(encounter, actor);
            this.targetId = target.m_20148_();
            // A stored follow-up skips the charge: the first tick becomes 31, which slashes at
            // once. The king's presentation is backdated 36 ticks to match.
            if (MoonRiteHandler.consumeFollowUp(actor)) {
                tick = 30;
                if (actor instanceof NewKingBossEntity boss) {
                    boss.beginDuelPresentation(RoyalDuelMove.MOON,
                            level.m_46467_() - 6L - 30L, target.m_19879_());
                }
            }
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor != null) {
                lock(actor);
            }
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            NewKingEncounter encounter = encounter();
            if (actor == null || encounter == null || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            Entity raw = level.m_8791_(targetId);
            // If the original target is gone, the actor faces the nearest target within 16 blocks
            // instead; `face` ignores null.
            LivingEntity target = raw instanceof LivingEntity living && living.m_6084_()
                    ? living
                    : NewKingCombatAi.selectTarget(encounter, actor.m_20182_(), 16.0, null);
            face(actor, target);
            if (tick == 10 || tick == 20 || tick == 30) {
                // Cue indexes 1, 2 and 3.
                MoonRiteHandler.playChargeCue(level, actor, tick / 10, SoundSource.HOSTILE, 0.48F);
            }
            // Ticks 31, 34 and 37 map to slash indexes 0, 1 and 2.
            if (tick >= 31 && tick <= 37 && (tick - 31) % 3 == 0) {
                slash(encounter, actor, (tick - 31) / 3);
            }
            return tick < 42;
        }

        private void slash(NewKingEncounter encounter, LivingEntity actor, int index) {
            // 80% of the actor's attack damage attribute.
            float damage = (float) (actor.m_21133_(Attributes.f_22281_) * 0.8);
            Vec3 forward = actor.m_20154_().m_82542_(1.0, 0.0, 1.0);
            // Looking straight up or down leaves no horizontal part, so +Z is used.
            if (forward.m_82556_() < 0.01) {
                forward = new Vec3(0.0, 0.0, 1.0);
            }
            forward = forward.m_82541_();
            for (LivingEntity target : encounter.validTargets(actor.m_20182_(), 9.0)) {
                Vec3 toward = target.m_20182_().m_82546_(actor.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                // Hits every valid target within 9 blocks except those clearly behind. A dot
                // product below -0.18 is about 100° off forward, so the arc is roughly 200°.
                // Targets at the actor's own position are hit.
                if (toward.m_82556_() > 0.01 && forward.m_82526_(toward.m_82541_()) < -0.18) {
                    continue;
                }
                // Cleared before each slash so all three can land in quick succession.
                target.f_19802_ = 0;
                if (MoonRiteHandler.applySlashDamage(actor, target, damage, index)) {
                    MoonRiteHandler.spawnSlashImpact(level, target, index);
                    MoonRiteHandler.recordSlashKill(actor, target, 3);
                }
            }
            MoonRiteHandler.playSlashVisual(level, actor, forward, index, 3, SoundSource.HOSTILE);
            actor.m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * A 45-tick channel whose curse lands at tick 40 as one of five random effects for 160 ticks.
     * It ends early if the actor or target dies or goes missing.
     */
    private static final class CurseCast extends BaseCast {
        private final UUID targetId;

        private CurseCast(NewKingEncounter encounter, LivingEntity actor, LivingEntity target) {
            super(encounter, actor);
            this.targetId = target.m_20148_();
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor != null) {
                lock(actor);
                level.m_5594_(null, actor.m_20183_(), SoundEvents.f_11869_, SoundSource.HOSTILE, 1.0F, 0.82F);
            }
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            Entity raw = level.m_8791_(targetId);
            if (actor == null || !actor.m_6084_() || !(raw instanceof LivingEntity target) || !target.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            face(actor, target);
            if (tick % 4 == 0) {
                renderCurseChannel(level, actor, target, tick);
            }
            if (tick == 40) {
                renderCurseImpact(level, target);
                // nextInt(5) gives 0–4 with equal odds.
                MobEffect effect = switch (actor.m_217043_().m_188503_(5)) {
                    case 0 -> MobEffects.f_19597_;
                    case 1 -> MobEffects.f_19613_;
                    case 2 -> MobEffects.f_19599_;
                    case 3 -> MobEffects.f_216964_;
                    default -> MobEffects.f_19612_;
                };
                // One of the five effects is applied at amplifier 0, the others at 1.
                int amplifier = effect == MobEffects.f_216964_ ? 0 : 1;
                target.m_7292_(new MobEffectInstance(effect, 160, amplifier, false, true, true));
                level.m_5594_(null, target.m_20183_(), SoundEvents.f_11880_, SoundSource.HOSTILE, 1.0F, 1.15F);
            }
            return tick < 45;
        }
    }

    /**
     * An 18-tick arc up to 5 blocks high toward the target that follows it for the first 5 ticks,
     * then a slam at tick 18; the cast ends at tick 21.
     */
    private static final class RallyLeapCast extends BaseCast {
        private final UUID targetId;
        private final Vec3 start;
        private Vec3 destination;

        private RallyLeapCast(NewKingEncounter encounter, LivingEntity actor, LivingEntity target) {
            super(encounter, actor);
            this.targetId = target.m_20148_();
            this.start = actor.m_20182_();
            // Clamping also sets Y to the arena centre height.
            this.destination = clampToArena(encounter, target.m_20182_());
        }

        @Override
        public void begin() {
            LivingEntity actor = actor();
            if (actor != null) {
                lock(actor);
                actor.m_20242_(true);
                level.m_8767_(ParticleTypes.f_123796_, actor.m_20185_(), actor.m_20186_() + 0.2,
                        actor.m_20189_(), 16, 0.7, 0.15, 0.7, 0.04);
            }
        }

        @Override
        public boolean tick() {
            LivingEntity actor = actor();
            NewKingEncounter encounter = encounter();
            if (actor == null || encounter == null || !actor.m_6084_()) {
                return false;
            }
            tick++;
            lock(actor);
            actor.m_20242_(true);
            Entity raw = level.m_8791_(targetId);
            // Only ticks 1–5 retarget, so a late dodge still meets a fixed landing point.
            if (tick < 6 && raw instanceof LivingEntity target && target.m_6084_()) {
                destination = clampToArena(encounter, target.m_20182_());
            }
            // Reaches 1 at tick 18. Example: tick 9 gives progress 0.5 and the peak height of +5.
            double progress = Math.min(1.0, tick / 18.0);
            Vec3 base = start.m_165921_(destination, progress);
            Vec3 position = base.m_82520_(0.0, Math.sin(progress * Math.PI) * 5.0, 0.0);
            Vec3 delta = position.m_82546_(actor.m_20182_());
            // A blocked step leaves the actor in place for that tick; the teleport at tick 18
            // lands it regardless.
            if (level.m_45756_(actor, actor.m_20191_().m_82383_(delta))) {
                actor.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_,
                        actor.m_146908_(), actor.m_146909_());
            }
            if (tick % 2 == 0) {
                level.m_8767_(ParticleTypes.f_123797_, actor.m_20185_(), actor.m_20186_() + 0.4,
                        actor.m_20189_(), 5, 0.35, 0.25, 0.35, 0.04);
            }
            if (tick == 18) {
                actor.m_6021_(destination.f_82479_, encounter.center().m_123342_(), destination.f_82481_);
                for (LivingEntity victim : encounter.validTargets(destination, 6.0)) {
                    victim.f_19802_ = 0;
                    // A fixed 2 damage, then a push 1 block outward and 0.35 up from the landing
                    // point.
                    victim.m_6469_(actor.m_269291_().m_269333_(actor), RoyalDamage.fixed(actor, 2.0F));
                    Vec3 push = horizontal(victim.m_20182_().m_82546_(destination)).m_82490_(1.0);
                    victim.m_5997_(push.f_82479_, 0.35, push.f_82481_);
                }
                ring(level, destination, 6.0, ParticleTypes.f_123797_, 42);
                level.m_5594_(null, BlockPos.m_274446_(destination), SoundEvents.f_11913_,
                        SoundSource.HOSTILE, 0.8F, 0.82F);
            }
            return tick < 21;
        }
    }

    /**
     * Radius pulses 0.62 ± 0.08 and the rings turn 0.12 rad per cast tick. Three particles spaced
     * 120° rise by 0.13 each.
     */
    private static void renderCurseChannel(ServerLevel level, LivingEntity actor, LivingEntity target, int castTick) {
        double pulse = 0.62 + Math.sin(castTick * 0.24) * 0.08;
        double rotation = castTick * 0.12;
        renderCurseRing(level, actor.m_20182_(), 0.72, rotation, 7);
        renderCurseRing(level, target.m_20182_(), pulse, -rotation * 1.25, 9);
        for (int index = 0; index < 3; index++) {
            double angle = rotation + index * Math.PI * 2.0 / 3.0;
            level.m_8767_(ParticleTypes.f_123771_, target.m_20185_() + Math.cos(angle) * pulse * 0.72,
                    target.m_20186_() + 0.18 + index * 0.13, target.m_20189_() + Math.sin(angle) * pulse * 0.72,
                    1, 0.0, 0.025, 0.0, 0.0);
        }
    }

    /**
     * Two rings, radius 0.58 with 12 points and 0.96 with 16 points.
     */
    private static void renderCurseImpact(ServerLevel level, LivingEntity target) {
        for (int ring = 0; ring < 2; ring++) {
            renderCurseRing(level, target.m_20182_(), 0.58 + ring * 0.38, ring * Math.PI / 12.0, 12 + ring * 4);
        }
        level.m_8767_(ParticleTypes.f_123771_, target.m_20185_(), target.m_20186_() + 0.35,
                target.m_20189_(), 10, 0.48, 0.22, 0.48, 0.012);
    }

    private static void renderCurseRing(ServerLevel level, Vec3 center, double radius, double rotation, int points) {
        for (int index = 0; index < points; index++) {
            double angle = rotation + index * Math.PI * 2.0 / points;
            level.m_8767_(ParticleTypes.f_123771_, center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + 0.08, center.f_82481_ + Math.sin(angle) * radius,
                    1, 0.0, 0.012, 0.0, 0.0);
        }
    }

    /**
     * A 13-point ring in the X-Y plane above the head. Its angle cycles every 120 game ticks (6.6
     * rad, just over one turn). The centre burst drops from 3 to 1 particle in the last 40 ticks.
     */
    private static void renderMoonlight(ServerLevel level, LivingEntity target, int remainingTicks) {
        double centerY = target.m_20186_() + target.m_20206_() + 1.1;
        double rotation = (level.m_46467_() % 120L) * 0.055;
        double pulse = 0.46 + Math.sin(level.m_46467_() * 0.12) * 0.05;
        for (int index = 0; index < 13; index++) {
            double angle = rotation + index * Math.PI * 2.0 / 13.0;
            level.m_8767_(ParticleTypes.f_123810_, target.m_20185_() + Math.cos(angle) * pulse,
                    centerY + Math.sin(angle) * pulse, target.m_20189_(), 1, 0.0, 0.0, 0.0, 0.0);
        }
        level.m_8767_(ParticleTypes.f_175827_, target.m_20185_(), centerY, target.m_20189_(),
                remainingTicks > 40 ? 3 : 1, 0.18, 0.12, 0.18, 0.0);
    }

    /**
     * Deals physical then magic damage, resetting invulnerability frames before each so the second
     * isn't swallowed. Magic is tried only if the target survived. Returns whether either landed,
     * and false without trying when the actor is not a faction boss or may not harm the target.
     */
    private static boolean hurtSplit(NewKingEncounter encounter, LivingEntity actor, LivingEntity target,
            float physical, float magic) {
        if (!(actor instanceof BossFactionEntity faction)
                || !NewKingCombatRules.canBossHarm(faction, target, encounter.participantIds())) {
            return false;
        }
        target.f_19802_ = 0;
        boolean hit = target.m_6469_(actor.m_269291_().m_269333_(actor), RoyalDamage.fixed(actor, physical));
        if (target.m_6084_()) {
            target.f_19802_ = 0;
            hit |= target.m_6469_(RoyalDamage.magicSource(actor), RoyalDamage.fixed(actor, magic));
        }
        return hit;
    }

    private static void face(LivingEntity actor, LivingEntity target) {
        if (target == null) {
            return;
        }
        Vec3 direction = target.m_146892_().m_82546_(actor.m_146892_());
        double horizontal = Math.sqrt(direction.f_82479_ * direction.f_82479_
                + direction.f_82481_ * direction.f_82481_);
        // 57.295776 is 180/π; the -90 turns the atan2 angle into the entity's yaw. Example: target
        // due +X gives atan2(0,1) = 0 and yaw -90.
        float yaw = (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.295776F) - 90.0F;
        float pitch = (float) -(Mth.m_14136_(direction.f_82480_, horizontal) * 57.295776F);
        // The king turns at most 6° per call, so it lags fast targets; others snap instantly.
        if (actor instanceof NewKingBossEntity) {
            yaw = Mth.m_14148_(actor.m_146908_(), yaw, 6.0F);
        }
        actor.m_146922_(yaw);
        actor.m_5616_(yaw);
        actor.m_5618_(yaw);
        // Pitch is clamped to ±45°.
        actor.m_146926_(Mth.m_14036_(pitch, -45.0F, 45.0F));
    }

    /**
     * Limits the horizontal offset from the arena centre to 86 blocks and always sets Y to the
     * centre block's height. Example: an offset of (100,·,0) becomes (86,·,0).
     */
    private static Vec3 clampToArena(NewKingEncounter encounter, Vec3 position) {
        Vec3 center = Vec3.m_82539_(encounter.center());
        Vec3 offset = position.m_82546_(center).m_82542_(1.0, 0.0, 1.0);
        double limit = 86.0;
        if (offset.m_82556_() > limit * limit) {
            offset = offset.m_82541_().m_82490_(limit);
        }
        return new Vec3(center.f_82479_ + offset.f_82479_, encounter.center().m_123342_(),
                center.f_82481_ + offset.f_82481_);
    }

    private static Vec3 horizontal(Vec3 vector) {
        Vec3 horizontal = vector.m_82542_(1.0, 0.0, 1.0);
        // Near-zero input falls back to +X, so callers always get a unit vector.
        return horizontal.m_82556_() < 0.01 ? new Vec3(1.0, 0.0, 0.0) : horizontal.m_82541_();
    }

    private static void drawProjectileTrail(ServerLevel level, Vec3 from, Vec3 to) {
        // Two segments per block, clamped to 8–56. Example: 10 blocks gives 20 segments and 21
        // particles.
        int points = Math.min(56, Math.max(8, Mth.m_14165_(from.m_82554_(to) * 2.0)));
        for (int point = 0; point <= points; point++) {
            Vec3 position = from.m_165921_(to, (double) point / points);
            level.m_8767_(ParticleTypes.f_123810_, position.f_82479_, position.f_82480_, position.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static void drawBlinkTrail(ServerLevel level, Vec3 from, Vec3 to, ParticleOptions particle) {
        // 2.5 segments per block, clamped to 10–64. Example: a 16.1-block escape gives ceil(40.25)
        // = 41.
        int points = Math.min(64, Math.max(10, Mth.m_14165_(from.m_82554_(to) * 2.5)));
        for (int point = 0; point <= points; point++) {
            Vec3 position = from.m_165921_(to, (double) point / points);
            level.m_8767_(particle, position.f_82479_, position.f_82480_ + 0.8, position.f_82481_,
                    2, 0.08, 0.16, 0.08, 0.01);
        }
    }

    private static void ring(ServerLevel level, Vec3 center, double radius,
            ParticleOptions particle, int count) {
        for (int index = 0; index < count; index++) {
            // Evenly spaced angles, with `count` points around the full circle.
            double angle = Math.PI * 2.0 * index / count;
            level.m_8767_(particle, center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + 0.15, center.f_82481_ + Math.sin(angle) * radius, 1, 0, 0.02, 0, 0);
        }
    }

    /**
     * `endsAt` is in level game time, compared against `getGameTime`-based ticks.
     */
    private record MoonBlessing(UUID encounterId, UUID targetId, long endsAt) {
    }
}
