/*
 * Runs a scripted mounted meteor-fall attack for boss-side actors: it spawns a temporary horse for
 * the caster, then follows a fixed tick timeline that circles an anchor point, stomps, arcs
 * through the air while throwing a spear, recovers on the ground, climbs to an apex and dives into
 * a final area impact. Running casts live in a static map keyed by the caster's UUID. Each is
 * advanced by tickExisting for its own context id and is removed and cleaned up once its tick
 * returns false or its encounter is cancelled. tickEncounter decides when the king or the JINJUN
 * champion begins a cast, using ready-times stored in each entity's persistent data. Encounter
 * rules such as targeting, harm checks, major-slot reservation and block clearing are reached
 * through a MeteorFallContext, which EncounterContext implements over a NewKingEncounter.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.relic.BlazingSunLeapHandler;
import com.example.mymod.kingarmor.relic.MeteorCastMotion;
import com.example.mymod.kingarmor.relic.MeteorSpearContact;
import com.example.mymod.kingarmor.relic.MeteorWarSpear;
import com.example.mymod.kingarmor.relic.MountedUltimateLock;
import com.example.mymod.kingarmor.relic.SkillBarding;
import com.example.mymod.networking.MeteorFallSoundPacket;
import com.example.mymod.networking.MeteorVfxPacket;
import com.example.mymod.networking.ModMessages;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Mounted meteor-fall ultimate: stomp, first arc with spear throw, recovery, ascent and dive. */
public final class DungeonMeteorFallAbility {
    /**
     * Persistent-data key holding the time from which the entity may start its next meteor.
     * tickEncounter treats a stored 0 as not yet scheduled, while isCooldownReady also requires
     * the key to be present.
     */
    private static final String NEXT_METEOR =
        "fantasyweapons:new_king_meteor_ready_at";

    // Cast timeline in ticks. The final dive lasts four ticks, after
    // which the aftermath runs until the cast ends.
    private static final int STOMP_TICK = 80;
    /**
     * Last tick of the first arc: the thrown spear lands here, so the landing damage and the pin
     * happen on this tick.
     */
    private static final int SPEAR_TICK = 112;
    /**
     * Spear release at tick 108, four ticks before SPEAR_TICK; that gap matches the four-tick
     * flight passed to MeteorSpearContact and MeteorWarSpear in throwSpear.
     */
    private static final int SPEAR_RELEASE_TICK = STOMP_TICK + 28;
    /**
     * King-only throw telegraph, six ticks before the release.
     */
    private static final int SPEAR_TELEGRAPH_TICK = 102;
    /**
     * Recovery covers ticks 113 to 138; the climb toward the final apex starts here.
     */
    private static final int FINAL_ASCENT_TICK = 139;
    /**
     * Start of the dive; IMPACT_TICK is four ticks later.
     */
    private static final int DIVE_TICK = 186;
    private static final int IMPACT_TICK = 190;
    /**
     * Also the duration passed to context.reserve, so the major slot is held for the whole cast.
     */
    private static final int END_TICK = 240;
    /**
     * Range of the start and stop sound packets around the caster.
     */
    private static final double SOUND_RADIUS = 128;

    /**
     * Holds at most one cast per actor UUID. Entries are added only in start, and each is removed
     * by tickExisting or cancelEncounter, which then call its cleanup. Loops copy the entries
     * first so they can remove while iterating.
     */
    private static final Map<UUID, Cast> CASTS = new HashMap<>();

    private DungeonMeteorFallAbility() {}

    /** Advances casts first, then tries the king and finally Jin Jun. */
    static void tickEncounter(NewKingEncounter encounter) {
        // Running casts advance before any early return below, so they keep ticking even when
        // combat is inactive or no major is available.
        tickExisting(encounter.id());
        if (!encounter.phase().isCombatActive()
            || !encounter.majorAvailable()) {
            return;
        }
        NewKingBossEntity king = encounter.boss();
        // With no boss there is no royal cast to start, and the JINJUN branch below is skipped as
        // well.
        if (king == null) return;
        // Outside practice, no meteor starts while another of the king's
        // mounted majors is running.
        if (!encounter.isPractice()
            && (NewKingWarStompAbility.isActive(king)
            || CASTS.containsKey(king.m_20148_())
            || IronCavalryHandler.isActive(king))) {
            return;
        }
        // Shared by the king and champion cooldown checks below.
        long now = encounter.level().m_46467_();
        // In practice, or in the LONE_KING phase, this scheduling block is skipped, so no king
        // meteor starts here in those cases.
        if (!encounter.isPractice()
            && encounter.phase() != NewKingEncounterPhase.LONE_KING) {
            long ready = king.getPersistentData().m_128454_(NEXT_METEOR);
            // First sighting: schedules the king's first meteor 600 ticks out, so a king first
            // seen at time 1000 can first cast at 1600.
            if (ready == 0L) {
                // The first sighting defers the king's first meteor.
                king.getPersistentData().m_128356_(NEXT_METEOR, now + 600L);
            } else if (now >= ready
                && king.f_19797_ % 10 == 0
                && !MountedUltimateSelector.selectsIron(
                king,
                IronCavalryHandler.isSkillCooldownReady(king),
                true)
            ) {
                // Picks a target within 80 blocks of the king, using the king's position and one
                // further hint argument.
                LivingEntity target = NewKingCombatAi
                    .selectTarget(
                        encounter, king.m_20182_(), 80, king.m_5448_());
                // On success the next royal meteor is set 500 ticks out and the method returns, so
                // the champion cannot also start on this tick. On failure the stored time is
                // unchanged and the check repeats ten ticks later.
                if (target != null
                    && start(
                    new EncounterContext(encounter),
                    king,
                    target,
                    true)) {
                    king.getPersistentData().m_128356_(
                        NEXT_METEOR, now + 500L);
                    return;
                }
            }
        }
        // The champion path runs only when the king path did not start a cast on this tick.
        OldKingdomLegionEntity jinjun = encounter.champion(
            OldKingdomLegionKind.JINJUN);
        // The champion waits while it already has a cast, a leap or iron cavalry is running, or
        // the king's attempt has used up the major slot.
        if (jinjun == null
            || CASTS.containsKey(jinjun.m_20148_())
            || BlazingSunLeapHandler.isActive(jinjun)
            || IronCavalryHandler.isActive(jinjun)
            || !encounter.majorAvailable()) {
            return;
        }
        long championReady = jinjun.getPersistentData().m_128454_(NEXT_METEOR);
        // First sighting of the champion schedules its first meteor 200 ticks out and returns
        // without trying.
        if (championReady == 0L) {
            jinjun.getPersistentData().m_128356_(NEXT_METEOR, now + 200L);
            return;
        }
        // Same gate as the king: time reached, a counter multiple of 10, and not deferring to iron
        // cavalry.
        if (now < championReady
            || jinjun.f_19797_ % 10 != 0
            || MountedUltimateSelector.selectsIron(
            jinjun,
            IronCavalryHandler.isSkillCooldownReady(jinjun),
            true)
        ) {
            return;
        }
        // The champion searches a smaller 48-block radius.
        LivingEntity target = NewKingCombatAi
            .selectTarget(encounter, jinjun.m_20182_(), 48, jinjun.m_5448_());
        // A champion cast is never royal, and its 600-tick cooldown is written only if start
        // succeeds.
        if (target != null && start(
            new EncounterContext(encounter), jinjun, target, false)) {
            jinjun.getPersistentData().m_128356_(NEXT_METEOR, now + 600L);
        }
    }

    /**
     * True from the moment start registers the cast until tickExisting or cancelEncounter removes
     * it.
     */
    public static boolean isActive(LivingEntity actor) {
        return CASTS.containsKey(actor.m_20148_());
    }

    /**
     * Entry point for callers that supply their own context. It needs a living target and no cast
     * already running for the actor, and it always starts a non-royal cast.
     */
    public static boolean startInContext(
        MeteorFallContext context,
        LivingEntity actor,
        LivingEntity target) {
        return target != null
            && target.m_6084_()
            && !CASTS.containsKey(actor.m_20148_())
            && start(context, actor, target, false);
    }

    /**
     * The id must match the context's id(), because each cast stores that as its encounterId.
     */
    public static void tickContext(UUID contextId) {
        tickExisting(contextId);
    }

    /**
     * Ends every cast whose context id matches, running its cleanup.
     */
    public static void cancelContext(UUID contextId) {
        cancelEncounter(contextId);
    }

    /**
     * Requires the key to be present and the level time to have reached the stored value; an
     * entity that was never scheduled reports not ready.
     */
    static boolean isCooldownReady(LivingEntity entity) {
        return entity.getPersistentData().m_128441_(NEXT_METEOR)
            && entity.m_9236_().m_46467_() >= entity.getPersistentData()
            .m_128454_(NEXT_METEOR);
    }

    /**
     * Royal start that skips the cooldown check and writes no new ready-time; the caller handles
     * timing.
     */
    static boolean tryStartRoyal(
        NewKingEncounter encounter, NewKingBossEntity king,
        LivingEntity target
    ) {
        return target != null
            && target.m_6084_()
            && !CASTS.containsKey(king.m_20148_())
            && start(
            new EncounterContext(encounter), king, target, true);
    }

    /** Cancels and cleans up every cast belonging to the encounter. */
    static void cancelEncounter(UUID encounterId) {
        // Iterates a snapshot so entries can be removed inside the loop.
        for (var entry : List.copyOf(CASTS.entrySet())) {
            UUID actor = entry.getKey();
            Cast cast = entry.getValue();
            // Skips an entry that was replaced or removed after the snapshot, or that belongs to
            // another encounter. Removing before cleanup means a cast is cleaned only by whoever
            // removed it.
            if (CASTS.get(actor) != cast
                || !cast.encounterId.equals(encounterId)
                || !CASTS.remove(actor, cast)) continue;
            cast.cleanup();
        }
    }

    /**
     * Because of short-circuiting, tick() runs only for casts of this context, once per call. A
     * cast is removed and cleaned only when its tick returns false.
     */
    private static void tickExisting(UUID contextId) {
        for (var entry : List.copyOf(CASTS.entrySet())) {
            UUID actor = entry.getKey();
            Cast cast = entry.getValue();
            if (CASTS.get(actor) == cast
                && cast.encounterId.equals(contextId)
                && !cast.tick()
                && CASTS.remove(actor, cast)
            ) {
                cast.cleanup();
            }
        }
    }

    /**
     * Rejects the cast if the actor is already riding, iron cavalry is active, the mounted lock is
     * not ready, or the context refuses the END_TICK reservation. Every later failure calls
     * release so the reservation is not left held.
     */
    private static boolean start(
        MeteorFallContext context,
        LivingEntity actor, LivingEntity target, boolean royal
    ) {
        if (actor.m_20159_()
            || IronCavalryHandler.isActive(actor)
            || !MountedUltimateLock.isReady(actor)
            || !context.reserve(actor, END_TICK)) {
            return false;
        }
        ServerLevel level = context.level();
        // The horse is created from its entity type; a null result aborts with the reservation
        // released.
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) {
            context.release(actor.m_20148_());
            return false;
        }
        // The anchor is fixed here from the target's position (led by its motion for royal casts)
        // and stays the centre of the opening circle.
        Vec3 anchor = selectAnchor(context, target, royal);
        // Sets up the summoned mount: black variant, several entity flags, the skill barding in
        // the chest slot and a NoDrops marker in its persistent data.
        horse.m_28464_(Variant.BLACK);
        horse.m_30651_(true);
        horse.m_146762_(0);
        horse.m_21557_(true);
        horse.m_20331_(true);
        horse.m_20225_(true);
        horse.m_21530_();
        horse.m_8061_(EquipmentSlot.CHEST, SkillBarding.armor());
        horse.getPersistentData().m_128379_("NoDrops", true);
        // Marks the horse as belonging to this context; EncounterContext writes the encounter id
        // into it.
        context.tagMount(horse);
        // Spawns the horse on the actor with the actor's yaw, so the opening circle starts from
        // the actor's own position.
        horse.m_7678_(actor.m_20185_(), actor.m_20186_(),
            actor.m_20189_(), actor.m_146908_(), 0);
        // If the horse cannot be added to the level or the actor cannot mount it, the horse is
        // removed and the reservation released.
        if (!level.m_7967_(horse) || !actor.m_7998_(horse, true)) {
            horse.m_146870_();
            context.release(actor.m_20148_());
            return false;
        }
        // The king switches to the meteor weapon before the held item is copied, so the king's
        // later restore brings back that item.
        if (actor instanceof NewKingBossEntity king) {
            NewKingWeapons.equip(king, RoyalDuelMove.METEOR);
        }
        // Copy of the main-hand item, restored at spear release and again in cleanup.
        ItemStack original = actor.m_21205_().m_41777_();
        // Riders other than the king hold a stand-in weapon until the
        // spear is thrown; the original weapon is restored afterwards.
        if (!(actor instanceof NewKingBossEntity)) {
            actor.m_8061_(
                EquipmentSlot.MAINHAND, new ItemStack(Items.f_42713_));
        }
        // The actor's AI is switched off for the whole cast; tick re-applies this every tick and
        // cleanup switches it back on.
        setNoAi(actor, true);
        Cast cast = new Cast(
            context,
            actor, horse, anchor, original, royal, target);
        // Registered before cast.start(), so isActive already reports true during the opening
        // cues.
        CASTS.put(actor.m_20148_(), cast);
        cast.start();
        // Only non-royal champion guards play an attack voice line when they start.
        if (!royal && actor instanceof OldKingdomLegionEntity guard
            && guard.isChampion()) {
            GuardVoiceHandler.playRandomAttackVoice(guard);
        }
        return true;
    }

    /**
     * For royal casts the anchor is led ahead along the target's horizontal motion by min(18,
     * speed*25) blocks: a speed of 0.3 per tick puts it 7.5 blocks ahead, and 1.0 per tick hits
     * the 18 cap. Near-still targets (squared speed at most 0.001) are not led.
     */
    private static Vec3 selectAnchor(
        MeteorFallContext context,
        LivingEntity target, boolean royal
    ) {
        Vec3 candidate = target.m_20182_();
        if (royal) {
            Vec3 horizontal = target.m_20184_()
                .m_82542_(1.0, 0.0, 1.0);
            if (horizontal.m_82556_() > 1.0E-3) {
                candidate = candidate.m_82549_(horizontal.m_82541_()
                    .m_82490_(Math.min(
                        18.0,
                        horizontal.m_82553_() * 25)));
            }
        }
        // The result is clamped horizontally to anchorLimit around the context centre and set to
        // the centre's height. With EncounterContext's limit of 82, a point 100 blocks east of the
        // centre becomes 82 blocks east.
        Vec3 boss = context.anchorCenter();
        Vec3 offset = candidate.m_82546_(boss)
            .m_82542_(1.0, 0.0, 1.0);
        double limit = context.anchorLimit();
        if (offset.m_82556_() > limit * limit) {
            candidate = boss.m_82549_(offset.m_82541_().m_82490_(limit));
        }
        return new Vec3(candidate.f_82479_,
            boss.f_82480_, candidate.f_82481_);
    }

    /**
     * State for one running cast. The fields are filled in stage by stage (first arc points at the
     * stomp, spear at release, apex at the ascent), and each stage reads what the earlier ones
     * set.
     */
    private static final class Cast {
        private final MeteorFallContext context;
        private final UUID encounterId;
        private final UUID actorId;
        /**
         * Per-cast id that tags the sound packets and the player spear pin, so their stop and
         * release calls refer to this cast only.
         */
        private final UUID castId = UUID.randomUUID();
        private final ServerLevel level;
        private final Horse horse;
        private final Vec3 anchor;
        /**
         * Starts as anchor. Only a lone-royal spear throw can move it, and everything after the
         * throw (landing, recovery circle, pull, dive, impact) centres on it.
         */
        private Vec3 impactAnchor;
        private UUID targetId;
        /**
         * Aim point handed to the spear prediction; set to the chosen player's ground position
         * when the lone-royal target is picked.
         */
        private Vec3 aimAnchor;
        /**
         * True only for royal casts while the context reports lone-royal mode.
         */
        private final boolean loneRoyal;
        /**
         * Last seen target position and a smoothed per-tick horizontal velocity, updated during
         * the pre-throw tracking window.
         */
        private Vec3 observedPosition;
        private Vec3 observedVelocity = Vec3.f_82478_;
        private final ItemStack originalWeapon;
        private final boolean royal;
        private final Set<UUID> listeners = new HashSet<>();
        /**
         * Angle of the actor around the anchor at creation, measured as atan2(dz, dx) to match the
         * cos/sin in tickOpening, so the circle begins where the actor stands.
         */
        private final double openingAngle;
        private MeteorWarSpear spear;
        private MeteorSpearContact spearContact;
        private Vec3 firstStart;
        private Vec3 firstEnd;
        private Vec3 finalStart;
        private Vec3 finalApex;
        /**
         * Target hit directly by the spear, held in place until impact; non-players are held at
         * pinnedTargetPosition.
         */
        private LivingEntity pinnedTarget;
        private Vec3 pinnedTargetPosition;
        /**
         * Incremented at the top of each tick, so the first tick runs with age 1.
         */
        private int age;
        /**
         * Guards cleanup so it runs at most once.
         */
        private boolean cleaned;

        private Cast(MeteorFallContext context,
            LivingEntity actor, Horse horse, Vec3 anchor,
            ItemStack originalWeapon, boolean royal,
            LivingEntity initialTarget) {
            this.context = context;
            this.encounterId = context.id();
            this.actorId = actor.m_20148_();
            this.level = context.level();
            this.horse = horse;
            this.anchor = anchor;
            this.impactAnchor = anchor;
            this.aimAnchor = anchor;
            this.targetId = initialTarget.m_20148_();
            this.loneRoyal = royal && context.loneRoyal();
            this.observedPosition = initialTarget.m_20182_();
            this.originalWeapon = originalWeapon;
            this.royal = royal;
            openingAngle = Math.atan2(
                actor.m_20189_() - anchor.f_82481_,
                actor.m_20185_() - anchor.f_82479_);
        }

        /**
         * Resolves the actor by UUID on every call; null if it has left the level or is not a
         * living entity.
         */
        private LivingEntity actor() {
            Entity entity = level.m_8791_(actorId);
            return entity instanceof LivingEntity living
                ? living : null;
        }

        /**
         * Opening cues: the HOLD spear effect, a warning level (2 for royal, 3 otherwise), the
         * looping cast sound and a ground ring. Royal casts also draw the seal at its starting
         * radius.
         */
        private void start() {
            LivingEntity actor = actor();
            if (actor == null) return;
            MeteorWarSpear.cue(level, horse,
                MeteorVfxPacket.Phase.HOLD, horse.m_20182_(), 0);
            context.warn(royal ? 2 : 3);
            broadcastSound(actor, true);
            ring(actor.m_20182_(), 1.8,
                ParticleTypes.f_123744_, 28);
            if (royal) renderRoyalSeal(0);
        }

        /**
         * Returns false to end the cast: if the actor is gone, dead or removed, the horse is
         * removed, the actor changed level, or age passes END_TICK. Because of short-circuiting,
         * age is incremented only when the earlier checks pass.
         */
        private boolean tick() {
            LivingEntity actor = actor();
            if (actor == null || !actor.m_6084_()
                || actor.m_213877_() || horse.m_213877_()
                || actor.m_9236_() != level
                || ++age > END_TICK) return false;
            // Re-mounts an actor that left the horse; if re-mounting fails the cast ends.
            if (actor.m_20202_() != horse
                && !actor.m_7998_(horse, true)) return false;
            // All motion comes from teleports in moveAerial, so both velocities are zeroed every
            // tick to stop physics drift.
            setNoAi(actor, true);
            actor.m_20256_(Vec3.f_82478_);
            horse.m_20256_(Vec3.f_82478_);
            // Lone-royal tracking window, ages 96 to 107. On its first tick it picks the nearest
            // player within 80 blocks that the actor can see and may harm; if none qualifies, it
            // keeps the current target when that is still alive.
            if (loneRoyal && age >= SPEAR_TICK - 16
                && age < SPEAR_RELEASE_TICK) {
                if (age == SPEAR_TICK - 16) {
                    LivingEntity best = context
                        .validTargets(actor.m_20182_(), 80.0)
                        .stream()
                        .filter(target -> target instanceof ServerPlayer
                            && canHarm(actor, target)
                            && actor.m_142582_(target))
                        .min(Comparator.comparingDouble(
                            actor::m_20280_))
                        .orElse(null);
                    if (best == null) {
                        Entity driftedTarget = level.m_8791_(targetId);
                        if (driftedTarget instanceof LivingEntity living
                            && living.m_6084_()) {
                            best = living;
                        }
                    }
                    if (best != null) {
                        targetId = best.m_20148_();
                        observedPosition = best.m_20182_();
                        observedVelocity = Vec3.f_82478_;
                        // Aim is taken at the chosen target's x and z but at the anchor's height.
                        aimAnchor = new Vec3(
                            best.m_20185_(),
                            anchor.f_82480_,
                            best.m_20189_());
                    }
                }
                // Each window tick measures the target's horizontal step. A step above 1.5 blocks
                // (squared 2.25), or any step on the first window tick, counts as zero so
                // teleports do not skew the estimate. The step is blended in at 35%: a steady 0.2
                // per tick gives 0.07, then 0.1155.
                Entity rawTarget = level.m_8791_(targetId);
                if (rawTarget instanceof LivingEntity target
                    && target.m_6084_()) {
                    Vec3 positionVelocity = target.m_20182_()
                        .m_82546_(observedPosition)
                        .m_82542_(1.0, 0.0, 1.0);
                    if (positionVelocity.m_82556_() > 2.25
                        || age == SPEAR_TICK - 16) {
                        positionVelocity = Vec3.f_82478_;
                    }
                    observedVelocity = observedVelocity.m_165921_(
                        positionVelocity, 0.35);
                    observedPosition = target.m_20182_();
                    Vec3 toward = target.m_20182_()
                        .m_82546_(actor.m_20182_());
                    // Turns the actor toward the target by a bounded step of 12 per tick rather
                    // than snapping, and sets head and body to the same yaw.
                    float yaw = (float) (Mth.m_14136_(
                        toward.f_82481_, toward.f_82479_) * (180 / (float) Math.PI)) - 90;
                    actor.m_146922_(Mth.m_14148_(
                        actor.m_146908_(), yaw, 12));
                    actor.m_5616_(actor.m_146908_());
                    actor.m_5618_(actor.m_146908_());
                }
            }
            // King only: the PRE_THROW effect at the spear's release point and two sounds, six
            // ticks before the release.
            if (actor instanceof NewKingBossEntity
                && age == SPEAR_TELEGRAPH_TICK) {
                MeteorWarSpear.cue(level, horse,
                    MeteorVfxPacket.Phase.PRE_THROW,
                    MeteorWarSpear.releasePoint(actor), 0);
                level.m_5594_(null, actor.m_20183_(),
                    SoundEvents.f_12516_,
                    SoundSource.HOSTILE, 5, 0.72F);
                level.m_5594_(null, actor.m_20183_(),
                    SoundEvents.f_11874_,
                    SoundSource.HOSTILE, 3.5F, 1.55F);
            }

            // Stage dispatch by age: 1 to 79 opening, 80 stomp, 81 to 112 first arc, 113 to 138
            // recovery, 139 to 185 ascent, 186 to 190 dive with the impact at 190, and 191 to 240
            // aftermath.
            if (age < STOMP_TICK) tickOpening(actor);
            else if (age == STOMP_TICK) stomp(actor);
            else if (age <= SPEAR_TICK) tickFirstArc(actor);
            else if (age < FINAL_ASCENT_TICK) tickRecovery(actor);
            else if (age < DIVE_TICK) tickFinalAscent(actor);
            else if (age <= DIVE_TICK + 4) tickDive(actor);
            else tickAftermath(actor);
            // The directly speared target is held at its landing point
            // from the spear landing until the final impact.
            if (age >= SPEAR_TICK && age < IMPACT_TICK) {
                maintainPinnedTarget();
            }
            // At age 240 this returns false; the caller then removes the cast and runs cleanup.
            return age < END_TICK;
        }

        /**
         * The radius is re-blended every tick from the horse's current horizontal distance to the
         * anchor (never below 5) toward 9 for royal or 6.2 otherwise. At progress 0.5 with the
         * horse 12 blocks out, a royal radius is 10.5. The angle sweeps 0.92π or 1.18π over the 80
         * ticks.
         */
        private void tickOpening(LivingEntity actor) {
            double progress = age / (double) STOMP_TICK;
            double radius = Mth.m_14139_(progress,
                Math.max(5.0, horizontalDistance(
                    horse.m_20182_(), anchor)),
                royal ? 9.0 : 6.2);
            double angle = openingAngle + progress
                * Math.PI * (royal ? 0.92 : 1.18);
            Vec3 destination = new Vec3(
                anchor.f_82479_ + Math.cos(angle) * radius,
                anchor.f_82480_,
                anchor.f_82481_ + Math.sin(angle) * radius);
            // The horse moves 0.12 per tick until tick 50, then speeds up to 0.19 for royal or
            // 0.22 otherwise for the last 30 ticks before the stomp.
            moveGround(destination,
                age < STOMP_TICK - 30
                    ? 0.12 : (royal ? 0.19 : 0.22));
            // Sets a horse flag over the last 30 opening ticks; stomp clears it again.
            if (age >= STOMP_TICK - 30) {
                horse.m_30665_(true);
            }
            // Dust particles and the growing royal seal are drawn every fifth tick.
            if (age % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123744_,
                    horse.m_20185_(), horse.m_20186_() + 0.2,
                    horse.m_20189_(), royal ? 11 : 6,
                    0.5, 0.15, 0.5, 0.025);
                if (royal) renderRoyalSeal(progress);
            }
        }

        /**
         * The stomp deals physical and magic damage with knockback around the horse, clears
         * player-placed blocks and plays the landing effects, all scaled up for royal casts.
         */
        private void stomp(LivingEntity actor) {
            MeteorWarSpear.cue(level, horse,
                MeteorVfxPacket.Phase.STOMP,
                horse.m_20182_(), royal ? 10F : 7.5F);
            horse.m_30665_(false);
            damage(actor, horse.m_20182_(),
                royal ? 10 : 6.5,
                royal ? 4.4F : 2.2F,
                royal ? 4.4F : 2.2F,
                royal ? 1.45 : 1);
            context.destroyPlayerPlacedBlocks(horse.m_20182_(),
                royal ? 7.5 : 4.5,
                royal ? 6 : 4);
            ring(horse.m_20182_(), royal ? 9.5 : 6.2,
                ParticleTypes.f_123744_, royal ? 72 : 46);
            level.m_8767_(ParticleTypes.f_123812_,
                horse.m_20185_(), horse.m_20186_() + 0.3,
                horse.m_20189_(), royal ? 2 : 1,
                0, 0, 0, 0);
            level.m_5594_(null, horse.m_20183_(),
                SoundEvents.f_11913_,
                SoundSource.HOSTILE, royal ? 1.8F : 1.25F,
                royal ? 0.52F : 0.72F);

            // The first arc runs from the horse's position to a point beside the anchor: the
            // horse-to-anchor direction turned a quarter turn about the vertical axis, 5 blocks
            // (royal) or 3.8 blocks out from the anchor.
            firstStart = horse.m_20182_();
            Vec3 side = horizontal(
                anchor.m_82546_(firstStart))
                .m_82524_((float) (Math.PI / 2));
            firstEnd = anchor.m_82549_(side.m_82490_(
                royal ? 5 : 3.8));
        }

        /**
         * Progress runs over the 32 arc ticks and is eased by MeteorCastMotion.traverse. The
         * height follows a sine hump peaking mid-arc, so at age 96 (progress 0.5) a royal horse is
         * 8 blocks above the eased path.
         */
        private void tickFirstArc(LivingEntity actor) {
            double progress = (age - STOMP_TICK)
                / (double)(SPEAR_TICK - STOMP_TICK);
            Vec3 position = firstStart.m_165921_(firstEnd,
                MeteorCastMotion.traverse(progress));
            position = position.m_82520_(0,
                Math.sin(progress * Math.PI)
                    * (royal ? 8 : 6.4), 0);
            moveAerial(position);
            aerialTrail(progress);
            // On the release tick the spear is thrown and a fresh copy of the original weapon goes
            // back in the actor's hand.
            if (age == SPEAR_RELEASE_TICK) {
                throwSpear(actor);
                if (actor instanceof NewKingBossEntity) {
                    level.m_5594_(null, actor.m_20183_(),
                        SoundEvents.f_12520_,
                        SoundSource.HOSTILE, 4, 0.72F);
                }
                actor.m_8061_(EquipmentSlot.MAINHAND,
                    originalWeapon.m_41777_());
            }
            // Once thrown, the spear checks for contact on every tick of
            // its flight; the horse is never a valid target.
            if (spearContact != null) {
                spearContact.tick(
                    level,
                    actor,
                    age - SPEAR_RELEASE_TICK,
                    candidate -> candidate != horse
                        && canHarm(actor, candidate));
            }
            // On landing the spear embeds at impactAnchor and the landing blast is applied. The
            // direct target is read before the blast, and pinning is tried after it, so a target
            // killed by the blast is not pinned.
            if (age == SPEAR_TICK) {
                if (spear != null) spear.embed(impactAnchor);
                double radius = royal ? 7.7
                    : 5.28;
                LivingEntity landingDirectTarget = spearContact == null
                    ? null : spearContact.target();
                damage(actor, impactAnchor, radius,
                    royal ? 12F : 7.5F,
                    royal ? 6F : 3F,
                    royal ? 1.08 : 0.78);
                pinDirectSpearTarget(actor, landingDirectTarget);
                // Landing clears player-placed blocks over 8 by 32 for royal casts or 5.5 by 18
                // otherwise.
                context.destroyPlayerPlacedBlocks(
                    impactAnchor, royal ? 8 : 5.5,
                    royal ? 32 : 18);
                level.m_8767_(ParticleTypes.f_123812_,
                    impactAnchor.f_82479_, impactAnchor.f_82480_ + 0.3,
                    impactAnchor.f_82481_, royal ? 2 : 1,
                    0, 0, 0, 0);
                level.m_5594_(null, BlockPos.m_274446_(impactAnchor),
                    SoundEvents.f_11913_,
                    SoundSource.HOSTILE,
                    royal ? 1.7F : 1.25F,
                    royal ? 0.62F : 0.82F);
            }
        }

        /**
         * The horse circles impactAnchor at 8.5 (royal) or 6.5 blocks. Its angle starts where the
         * opening sweep would end (openingAngle + 1.18π) and advances 0.85 radians over the 26
         * recovery ticks, while the flag set by moveAerial is cleared.
         */
        private void tickRecovery(LivingEntity actor) {
            horse.m_20242_(false);
            double progress = (age - SPEAR_TICK)
                / (double)(FINAL_ASCENT_TICK - SPEAR_TICK);
            double angle = openingAngle + Math.PI * 1.18
                + progress * 0.85;
            Vec3 destination = new Vec3(
                impactAnchor.f_82479_ + Math.cos(angle)
                    * (royal ? 8.5 : 6.5),
                impactAnchor.f_82480_,
                impactAnchor.f_82481_ + Math.sin(angle)
                    * (royal ? 8.5 : 6.5));
            moveGround(destination,
                royal ? 0.28 : 0.24);
            pushAside(actor);
            // The pull fires once, 20 ticks after landing (age 132).
            if (age == SPEAR_TICK + 20) pull(actor);
        }

        /**
         * On the first ascent tick the start point and apex are fixed. The outward direction is
         * turned by 0.38π (about 68°) to a random side and reaches 15 blocks out and 16 up for
         * royal, or 11.5 and 13 otherwise.
         */
        private void tickFinalAscent(LivingEntity actor) {
            if (age == FINAL_ASCENT_TICK) {
                MeteorWarSpear.cue(level, horse,
                    MeteorVfxPacket.Phase.ASCENT,
                    horse.m_20182_(), 3);
                finalStart = horse.m_20182_();
                // The apex lies to a random side of the impact point,
                // away from where the horse currently stands.
                Vec3 outward = horizontal(
                    finalStart.m_82546_(impactAnchor));
                // If the horse stands on the impact point, +x is used so the rotation still has a
                // direction.
                if (outward.m_82556_() < 0.01) {
                    outward = new Vec3(1, 0, 0);
                }
                double side = actor.m_217043_().m_188499_() ? 1 : -1;
                Vec3 retreatSide = outward.m_82524_(
                    (float) (Math.PI * 0.38 * side)
                );
                finalApex = impactAnchor.m_82549_(
                    retreatSide.m_82490_(royal ? 15 : 11.5))
                    .m_82520_(0, royal ? 16 : 13, 0);
            }
            // The climb is eased by MeteorCastMotion.ascent over the 47 ticks up to DIVE_TICK.
            double progress = (age - FINAL_ASCENT_TICK)
                / (double)(DIVE_TICK - FINAL_ASCENT_TICK);
            double eased = MeteorCastMotion.ascent(progress);
            moveAerial(finalStart.m_165921_(finalApex, eased));
            aerialTrail(progress);
        }

        /**
         * The dive uses squared progress, so over ages 186 to 190 the horse covers 0, 6.25%, 25%,
         * 56.25% and 100% of the path and accelerates into the impact. moveAerial may refuse a
         * step that collides.
         */
        private void tickDive(LivingEntity actor) {
            if (age == DIVE_TICK) {
                MeteorWarSpear.cue(level, horse,
                    MeteorVfxPacket.Phase.DIVE,
                    impactAnchor, royal ? 10F : 7F);
            }
            double progress = (age - DIVE_TICK) / 4.0;
            moveAerial(finalApex.m_165921_(impactAnchor,
                progress * progress));
            level.m_8767_(ParticleTypes.f_123744_,
                horse.m_20185_(), horse.m_20186_() + 0.4,
                horse.m_20189_(), royal ? 38 : 22,
                0.8, 0.5, 0.8, 0.07);
            if (age == IMPACT_TICK) finalImpact(actor);
        }

        /**
         * At age 191 the horse is snapped onto the impact point; at 230 the actor is dismounted if
         * still riding, ten ticks before the cast ends.
         */
        private void tickAftermath(LivingEntity actor) {
            horse.m_20242_(false);
            if (age == IMPACT_TICK + 1) moveAerial(impactAnchor);
            if (age == END_TICK - 10
                && actor.m_20202_() == horse) {
                actor.m_8127_();
            }
        }

        /**
         * Only lone-royal casts retarget the landing from a prediction. Those are always royal,
         * and royal casts are only started with the king as actor, so the cast to
         * NewKingBossEntity holds in the shown code.
         */
        private void throwSpear(LivingEntity actor) {
            Vec3 origin = MeteorWarSpear.releasePoint(actor);
            Entity rawTarget = level.m_8791_(targetId);
            if (loneRoyal && rawTarget instanceof LivingEntity target
                && target.m_6084_()
                && NewKingCombatRules.canBossHarm(
                (NewKingBossEntity) actor, target)) {
                // The predicted point is clamped to anchorLimit around the context centre (by
                // length here, not squared length) and kept at the anchor's height.
                Vec3 predicted = RoyalSpearPrediction.lock(
                    origin, aimAnchor,
                    target.m_20182_(), observedVelocity);
                Vec3 anchorCenter = context.anchorCenter();
                Vec3 offset = predicted.m_82546_(anchorCenter)
                    .m_82542_(1.0, 0.0, 1.0);
                double anchorLimit = context.anchorLimit();
                if (offset.m_82553_() > anchorLimit) {
                    predicted = anchorCenter.m_82549_(
                        offset.m_82541_().m_82490_(anchorLimit));
                }
                impactAnchor = new Vec3(
                    predicted.f_82479_,
                    anchor.f_82480_,
                    predicted.f_82481_);
            }
            // Contact checks and the visible spear share the same origin, end point and four-tick
            // flight, matching the release-to-landing gap.
            spearContact = new MeteorSpearContact(
                origin, impactAnchor, 4, loneRoyal);
            spear = new MeteorWarSpear(
                level, horse,
                origin, impactAnchor, 4);
        }

        /**
         * Deals a fixed 3 (royal) or 2 damage within 17.6 or 13.2 blocks horizontally and 7
         * vertically. Targets more than 0.2 blocks out are pulled toward impactAnchor with
         * strength min(2.09, (0.9 + 0.08*d)*1.1): 1.87 at 10 blocks, and capped at 2.09 by 15
         * blocks. They also get a 60-tick effect at amplifier 1.
         */
        private void pull(LivingEntity actor) {
            double radius = royal ? 17.6
                : 13.2;
            if (spear != null) spear.pull(impactAnchor, (float) radius);
            AABB area = new AABB(impactAnchor, impactAnchor)
                .m_82377_(radius, 7, radius);
            for (LivingEntity target : level.m_6443_(
                LivingEntity.class, area, candidate -> canHarm(actor, candidate))) {
                target.f_19802_ = 0;
                target.m_6469_(actor.m_269291_().m_269333_(actor),
                    RoyalDamage.fixed(actor, royal ? 3.0F : 2.0F));
                Vec3 inward = impactAnchor.m_82546_(target.m_20182_())
                    .m_82542_(1.0, 0.0, 1.0);
                if (inward.m_82556_() > 0.04) {
                    inward = inward.m_82541_().m_82490_(Math.min(
                        2.09, (0.9 + Math.sqrt(inward.m_82556_()) * 0.08) * 1.1));
                    target.m_5997_(inward.f_82479_, 0.22, inward.f_82481_);
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1, false, false, true));
                }
            }
        }

        /**
         * The final blast uses radius 12.65 (royal) or 5.819, matching the IMPACT cue size, and
         * discards the spear if it still exists.
         */
        private void finalImpact(LivingEntity actor) {
            MeteorWarSpear.cue(level, horse,
                MeteorVfxPacket.Phase.IMPACT,
                impactAnchor, royal
                    ? 12.65F : 5.819F);
            if (spear != null && !spear.isRemoved()) spear.discard();
            damage(actor, impactAnchor,
                royal ? 12.65 : 5.819,
                royal ? 14.7F : 8.4F,
                royal ? 8.4F : 4.2F,
                royal ? 2.64 : 1.265);
            // Pinned non-player targets are released at impact; a pinned
            // player keeps the pin until cleanup.
            if (!(pinnedTarget instanceof ServerPlayer)) {
                releasePinnedSpearTarget();
            }
            context.destroyPlayerPlacedBlocks(
                impactAnchor,
                royal ? 11 : 7,
                royal ? 64 : 28);
            ring(impactAnchor, royal ? 11.5 : 6.9,
                ParticleTypes.f_123744_, royal ? 88 : 48);
            level.m_8767_(ParticleTypes.f_123812_,
                impactAnchor.f_82479_, impactAnchor.f_82480_ + 0.4,
                impactAnchor.f_82481_, royal ? 3 : 1,
                0, 0, 0, 0);
            level.m_8767_(ParticleTypes.f_123756_,
                impactAnchor.f_82479_, impactAnchor.f_82480_ + 0.2,
                impactAnchor.f_82481_, royal ? 70 : 38,
                royal ? 4.0 : 2.6,
                0.45, royal ? 4.0 : 2.6,
                0.06);
            level.m_5594_(null, BlockPos.m_274446_(impactAnchor),
                SoundEvents.f_11913_,
                SoundSource.HOSTILE,
                royal ? 2.2F : 1.45F,
                royal ? 0.42F : 0.58F);
        }

        /**
         * The hit area is a box, not a sphere: the full radius horizontally and 0.7 times it
         * vertically. Each target takes physical, then magic damage (each only when above 0), then
         * knockback.
         */
        private void damage(LivingEntity actor, Vec3 center,
            double radius, float physical,
            float magic, double horizontalKnockback
        ) {
            AABB area = new AABB(center, center).m_82377_(
                radius, radius * 0.7, radius);
            for (LivingEntity target : level.m_6443_(
                LivingEntity.class,
                area,
                candidate -> canHarm(actor, candidate)
            )) {
                // The field is zeroed before each of the two hits, letting the magic hit follow
                // the physical one in the same tick.
                target.f_19802_ = 0;
                if (physical > 0) {
                    target.m_6469_(
                        actor.m_269291_().m_269333_(actor),
                        RoyalDamage.fixed(actor, physical));
                }
                target.f_19802_ = 0;
                if (magic > 0) {
                    target.m_6469_(
                        context.magicSource(actor),
                        RoyalDamage.fixed(actor, magic));
                }
                Vec3 direction = target.m_20182_()
                    .m_82546_(center)
                    .m_82542_(1.0, 0.0, 1.0);
                // Targets within 0.1 blocks horizontally of the centre get no knockback, because
                // no direction can be formed. The others are pushed horizontally by the given
                // strength with an upward 0.65 (royal) or 0.28.
                if (direction.m_82556_() > 0.01
                    && horizontalKnockback > 0) {
                    direction = direction.m_82541_()
                        .m_82490_(horizontalKnockback);
                    target.m_5997_(direction.f_82479_,
                        royal ? 0.65 : 0.28,
                        direction.f_82481_);
                    target.f_19864_ = true;
                }
            }
        }

        /**
         * A target is pinned only if it is still alive in this level, may be harmed and is allowed
         * by the sanctuary rules. A player gets a RoyalSpearPin lasting the rest of the cast, at
         * least one tick: from age 112 that is 128 ticks.
         */
        private void pinDirectSpearTarget(
            LivingEntity attacker, LivingEntity target) {
            if (target == null || !target.m_6084_()
                || target.m_213877_()
                || target.m_9236_() != level
                || !canHarm(attacker, target)
                || !DoriaSanctuaryRules.checkEntities(
                    DoriaSanctuaryRules.responsibleEntity(attacker),
                    attacker,
                    target).allowed()) return;
            pinnedTarget = target;
            pinnedTargetPosition = target.m_20182_();
            if (target instanceof ServerPlayer player) {
                RoyalSpearPin.apply(
                    player,
                    castId,
                    level.m_46467_() + Math.max(1, END_TICK - age));
            }
            maintainPinnedTarget();
        }

        /**
         * Players are skipped here because RoyalSpearPin holds them. Other entities are teleported
         * back to the stored spot each tick with motion cleared, and mobs have their navigation
         * stopped.
         */
        private void maintainPinnedTarget() {
            if (pinnedTarget == null || !pinnedTarget.m_6084_()
                || pinnedTarget.m_213877_()
                || pinnedTarget.m_9236_() != level) return;
            if (pinnedTarget instanceof Player) return;
            pinnedTarget.m_6021_(pinnedTargetPosition.f_82479_,
                pinnedTargetPosition.f_82480_, pinnedTargetPosition.f_82481_);
            pinnedTarget.m_20256_(Vec3.f_82478_);
            pinnedTarget.f_19789_ = 0;
            pinnedTarget.f_19864_ = true;
            if (pinnedTarget instanceof Mob mob) mob.m_21573_().m_26573_();
        }

        /**
         * Releases only this cast's pin on a player, keyed by castId, then forgets the target.
         */
        private void releasePinnedSpearTarget() {
            if (pinnedTarget instanceof ServerPlayer player) {
                RoyalSpearPin.release(player, castId);
            }
            pinnedTarget = null;
            pinnedTargetPosition = null;
        }

        /**
         * Nudges harmable entities touching the horse (its box widened 1.2 horizontally and 0.5
         * vertically) 0.45 outward with a 0.08 lift, so the recovery gallop does not stall on
         * them.
         */
        private void pushAside(LivingEntity actor) {
            for (LivingEntity target : level.m_6443_(
                LivingEntity.class,
                horse.m_20191_().m_82377_(1.2, 0.5, 1.2),
                candidate -> canHarm(actor, candidate))) {
                Vec3 direction = target.m_20182_()
                    .m_82546_(horse.m_20182_())
                    .m_82542_(1.0, 0.0, 1.0);
                if (direction.m_82556_() > 0.01) {
                    direction = direction.m_82541_().m_82490_(0.45);
                    target.m_5997_(direction.f_82479_, 0.08,
                        direction.f_82481_);
                }
            }
        }

        private boolean canHarm(LivingEntity actor, LivingEntity target) {
            return context.canHarm(actor, target);
        }

        private void moveGround(Vec3 destination, double speed) {
            // Steps toward the destination at the anchor's height, at
            // most speed blocks per tick.
            Vec3 target = new Vec3(destination.f_82479_,
                anchor.f_82480_, destination.f_82481_);
            // If the remaining step is longer than speed it is shortened to speed. When moveAerial
            // refuses a colliding step, the horse simply stays put this tick.
            Vec3 delta = target.m_82546_(horse.m_20182_());
            if (delta.m_82553_() > speed) {
                delta = delta.m_82541_().m_82490_(speed);
            }
            moveAerial(horse.m_20182_().m_82549_(delta));
            horse.m_20242_(false);
        }

        private boolean moveAerial(Vec3 destination) {
            // Sample the whole path so the horse is never teleported
            // through blocks; the move is skipped if any sample collides.
            Vec3 origin = horse.m_20182_();
            double distance = origin.m_82554_(destination);
            // The path is sampled about every 0.35 blocks, with at least one sample even for a
            // zero-length move.
            int samples = Math.max(
                1, Mth.m_14165_(distance / 0.35));
            for (int sample = 1; sample <= samples; sample++) {
                Vec3 point = origin.m_165921_(
                    destination, sample / (double) samples
                );
                AABB candidate = horse.m_20191_().m_82386_(
                    point.f_82479_ - horse.m_20185_(),
                    point.f_82480_ - horse.m_20186_(),
                    point.f_82481_ - horse.m_20189_()
                );
                if (!level.m_45756_(horse, candidate)) return false;
            }
            Vec3 delta = destination.m_82546_(origin);
            orientHorse(delta);
            // Marks the horse for aerial travel; moveGround and the recovery and aftermath stages
            // clear the flag again.
            horse.m_20242_(true);
            horse.m_20256_(Vec3.f_82478_);
            horse.m_7678_(destination.f_82479_,
                destination.f_82480_, destination.f_82481_,
                horse.m_146908_(), 0);
            horse.f_19864_ = true;
            return true;
        }

        /**
         * Horizontal moves shorter than 0.01 blocks leave the facing unchanged. Otherwise the body
         * turns toward the travel direction by a step of 18, and the head follows by a step of 24.
         */
        private void orientHorse(Vec3 delta) {
            Vec3 horizontal = delta.m_82542_(1.0, 0.0, 1.0);
            if (horizontal.m_82556_() < 1.0E-4) return;
            float desired = (float) (Mth.m_14136_(horizontal.f_82481_,
                horizontal.f_82479_) * (180 / (float) Math.PI)) - 90;
            float yaw = Mth.m_14148_(horse.m_146908_(), desired, 18);
            horse.m_146922_(yaw);
            horse.m_5618_(yaw);
            horse.m_5616_(Mth.m_14148_(
                horse.m_6080_(), yaw, 24));
        }

        private void aerialTrail(double progress) {
            // Near the middle of an arc (progress between 0.38 and 0.62) fewer flame particles are
            // spawned.
            boolean apex = Math.abs(progress - 0.5) < 0.12;
            level.m_8767_(ParticleTypes.f_123744_,
                horse.m_20185_(), horse.m_20186_() + 0.35,
                horse.m_20189_(), royal ? (apex ? 10 : 18)
                    : (apex ? 6 : 11), 0.65, 0.4, 0.65, 0.035);
            level.m_8767_(ParticleTypes.f_123777_,
                horse.m_20185_(), horse.m_20186_() + 0.2,
                horse.m_20189_(), royal ? 8 : 4,
                0.5, 0.25, 0.5, 0.02);
        }

        /**
         * The seal radius grows from 5 at progress 0 to 12 at progress 1, with eight rune columns
         * of five particles spaced 0.45 apart. The loop variable named level hides the field,
         * hence this.level.
         */
        private void renderRoyalSeal(double progress) {
            double radius = 5 + progress * 7;
            ring(anchor, radius,
                ParticleTypes.f_123744_, 48);
            for (int rune = 0; rune < 8; rune++) {
                double angle = Math.PI * 2 * rune / 8;
                Vec3 base = anchor.m_82520_(
                    Math.cos(angle) * radius,
                    0.2,
                    Math.sin(angle) * radius);
                for (int level = 0; level < 5; level++) {
                    this.level.m_8767_(ParticleTypes.f_123745_,
                        base.f_82479_, base.f_82480_ + level * 0.45,
                        base.f_82481_, 1, 0, 0, 0, 0);
                }
            }
        }

        /**
         * Spreads count particles evenly around a horizontal circle 0.15 above the centre.
         */
        private void ring(Vec3 center, double radius,
            ParticleOptions particle, int count) {
            for (int index = 0; index < count; index++) {
                double angle = Math.PI * 2 * index / count;
                level.m_8767_(particle,
                    center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + 0.15,
                    center.f_82481_ + Math.sin(angle) * radius,
                    1, 0, 0.01, 0, 0);
            }
        }

        /**
         * Sends the looping sound state to clients within SOUND_RADIUS: true from start, false
         * from cleanup, identified by castId and the actor's entity id.
         */
        private void broadcastSound(
            LivingEntity actor, boolean playing
        ) {
            ModMessages.sendToAllAround(
                new MeteorFallSoundPacket(castId,
                    actor.m_19879_(), playing,
                    actor.m_20185_(), actor.m_20186_(), actor.m_20189_()),
                level.m_46472_(),
                actor.m_20185_(), actor.m_20186_(), actor.m_20189_(),
                SOUND_RADIUS);
        }

        /**
         * Runs once, even if the actor is gone. It releases any pin, dismounts the actor, restores
         * the weapon and AI, stops the sound, frees the reservation, clears the warning, stops the
         * effects, and removes the spear and horse.
         */
        private void cleanup() {
            if (cleaned) return;
            cleaned = true;
            releasePinnedSpearTarget();
            LivingEntity actor = actor();
            if (actor != null) {
                if (actor.m_20202_() == horse) {
                    actor.m_8127_();
                }
                actor.m_8061_(EquipmentSlot.MAINHAND,
                    originalWeapon.m_41777_());
                actor.m_20256_(Vec3.f_82478_);
                setNoAi(actor, false);
                broadcastSound(actor, false);
                // A cast that ends before the stomp does not mark the mounted ultimate lock as
                // finished.
                if (age >= STOMP_TICK) {
                    MountedUltimateLock.markFinished(actor);
                }
            }
            context.release(actorId);
            context.warn(0);
            MeteorWarSpear.cue(level, horse,
                MeteorVfxPacket.Phase.STOP,
                horse.m_20182_(), 0);
            if (spear != null && !spear.isRemoved()) spear.discard();
            if (!horse.m_213877_()) horse.m_146870_();
        }
    }

    /**
     * Adapts a NewKingEncounter to MeteorFallContext with a fixed anchor limit of 82 blocks around
     * the encounter centre.
     */
    private record EncounterContext(NewKingEncounter encounter)
        implements MeteorFallContext {
        @Override public UUID id() { return encounter.id(); }
        @Override public ServerLevel level() {
            return encounter.level();
        }
        @Override public Vec3 anchorCenter() {
            return Vec3.m_82539_(encounter.center());
        }
        @Override public double anchorLimit() { return 82; }
        @Override public boolean loneRoyal() {
            return encounter.phase() == NewKingEncounterPhase.LONE_KING;
        }
        @Override
        public boolean canHarm(LivingEntity actor, LivingEntity target) {
            // Only boss-faction actors can harm anything, and only targets that NewKingCombatRules
            // accepts for this encounter's participants.
            return actor instanceof BossFactionEntity faction
                && NewKingCombatRules.canBossHarm(
                faction, target, encounter.participantIds());
        }
        @Override
        public java.util.List<LivingEntity> validTargets(
            Vec3 around, double radius) {
            return encounter.validTargets(around, radius);
        }

        @Override
        public void destroyPlayerPlacedBlocks(
            Vec3 origin, double horizontalRadius, double height
        ) {
            encounter.destroyPlayerPlacedBlocks(
                origin, horizontalRadius, height);
        }
        @Override
        public boolean reserve(LivingEntity actor, int duration) {
            return encounter.tryReserveMajor(actor, duration);
        }
        /**
         * Looks the encounter up again by id, so release and warn do nothing once the manager no
         * longer returns that encounter.
         */
        @Override
        public void release(UUID actorId) {
            NewKingEncounterManager.encounter(encounter.id())
                .ifPresent(current -> current.releaseMajor(actorId));
        }
        @Override
        public void warn(int level) {
            NewKingEncounterManager.encounter(encounter.id())
                .map(NewKingEncounter::boss)
                .ifPresent(boss -> boss.setWarning(level));
        }
        @Override
        public void tagMount(Horse horse) {
            horse.getPersistentData().m_128362_(
                "fantasyweapons:new_king_encounter",
                encounter.id());
        }
    }

    /**
     * Only mobs have AI to toggle; any other living entity is left unchanged.
     */
    private static void setNoAi(
        LivingEntity entity, boolean noAi
    ) {
        if (entity instanceof Mob mob) mob.m_21557_(noAi);
    }

    /**
     * Returns the horizontal unit vector, or +x when the horizontal part is shorter than 0.1
     * blocks (squared 0.01).
     */
    private static Vec3 horizontal(Vec3 vector) {
        Vec3 horizontal = vector.m_82542_(1.0, 0.0, 1.0);
        return horizontal.m_82556_() < 0.01
            ? new Vec3(1, 0, 0) : horizontal.m_82541_();
    }

    /**
     * Distance in the x/z plane only; height differences are ignored.
     */
    private static double horizontalDistance(Vec3 left, Vec3 right) {
        double dx = left.f_82479_ - right.f_82479_;
        double dz = left.f_82481_ - right.f_82481_;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
