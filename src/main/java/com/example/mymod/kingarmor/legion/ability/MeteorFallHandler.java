/*
 * Runs a scripted mounted ultimate for a high-ranked legion commander skeleton. tryStart checks
 * readiness, picks a target, builds a temporary armoured horse, seats the commander on it and
 * records a MeteorCast in ACTIVE_CASTS. On the END phase of each server tick, every cast steps
 * through a fixed timeline: summon, approach, stomp, a first leap with a thrown spear, a recovery
 * circle, a final leap, a meteor dive and an aftermath. A cast ends when its tick returns false,
 * when it is cancelled by area or owner, or when the server stops; it is then removed from the map
 * and cleaned up, which restores the commander's AI flag, invulnerability and weapon and discards
 * the horse and spear. During the phases the horse moves only by teleporting along paths that are
 * probed for block collisions.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.GuardVoiceHandler;
import com.example.mymod.kingarmor.ai.EliteGuardAiHandler;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionThreatManager;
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
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.animal.horse.Variant;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribes to the Forge event bus, so the static tick and shutdown handlers below receive server
 * events without being registered by hand.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeteorFallHandler {
    /**
     * Boolean tag written into the temporary horse's persistent data, marking it as this cast's
     * own mount alongside the no-drops and guard tags.
     */
    private static final String TEMPORARY_MOUNT_KEY =
            "fantasyweapons:meteor_fall_mount";

    /**
     * Cast ticks of the timeline, counted from the first tick after the start. The weapon is
     * raised at 50. The approach switches to STOMP at 74 and the stomp fires six ticks later at
     * 80. The final leap is prepared at 139 and lasts 47 ticks, the dive lasts 4, and the cast
     * ends at 240.
     */
    private static final int SPEAR_READY_CAST_TICK = 50;
    private static final int STOMP_CAST_TICK = 80;
    private static final int FINAL_ARC_PREPARE_TICK = 139;
    private static final int FINAL_ARC_TICKS = 47;
    private static final int METEOR_DIVE_TICKS = 4;
    private static final int CAST_END_TICK = 240;

    /**
     * Players within 64 blocks of the commander at the start receive the start sound packet; the
     * value is squared before it is compared with squared distances.
     */
    private static final double SOUND_TRACKING_RADIUS = 64.0;
    /**
     * Spacing of collision probes along a movement segment: a 1.0-block step is probed at 4
     * points, because ceil(1.0 / 0.3) is 4.
     */
    private static final double MOVEMENT_SAMPLE_DISTANCE = 0.3;
    /**
     * Extra height above the horse's box that every clearance test reserves for the seated
     * commander; hasSkillClearance adds another 2.0 on top of it.
     */
    private static final double RIDER_HEADROOM = 1.35;

    /**
     * Running casts keyed by commander UUID, so a commander has at most one cast at a time. Every
     * loop over the map iterates a copy, because tick results and cancellations remove entries
     * during the loop.
     */
    private static final Map<UUID, MeteorCast> ACTIVE_CASTS = new HashMap<>();

    private MeteorFallHandler() {
    }

    /**
     * True while a cast for this commander is in the map, from a successful tryStart until it is
     * removed and cleaned up.
     */
    public static boolean isActive(Skeleton commander) {
        return ACTIVE_CASTS.containsKey(commander.m_20148_());
    }

    /**
     * Same gate as the first check in tryStart, without the rank, legion type and target checks,
     * so a true result does not guarantee that tryStart succeeds.
     */
    public static boolean isReadyForLegion(Skeleton commander) {
        return !ACTIVE_CASTS.containsKey(commander.m_20148_())
                && !BlazingSunLeapHandler.isActive(commander)
                && !IronCavalryHandler.isActive(commander)
                && LegionCommanderUltimateCooldown.isReady(commander)
                && MountedUltimateLock.isReady(commander);
    }

    /** Cancels every cast whose horse or commander is inside the area. */
    public static void cancelInArea(ServerLevel level, AABB area) {
        // Iterates a snapshot of the entries, so removals made during the loop do not disturb the
        // iteration.
        for (Map.Entry<UUID, MeteorCast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            UUID commanderId = entry.getKey();
            MeteorCast cast = entry.getValue();
            // Skips entries that were replaced or removed since the snapshot, casts in another
            // level, and casts where neither the horse's nor the commander's position lies inside
            // the box.
            if (ACTIVE_CASTS.get(commanderId) != cast || cast.level != level
                    || (!area.m_82390_(cast.horse.m_20182_())
                        && !area.m_82390_(cast.commander.m_20182_()))) {
                continue;
            }
            // The two-argument remove succeeds only if this exact cast is still mapped, so
            // cleanup(false), with its stop sound and finished mark, runs at most once per cast.
            if (ACTIVE_CASTS.remove(commanderId, cast)) {
                cast.cleanup(false);
            }
        }
    }

    /** Cancels every cast whose commander is owned by the given player. */
    public static void cancelOwnedBy(UUID ownerId) {
        for (Map.Entry<UUID, MeteorCast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            UUID commanderId = entry.getKey();
            MeteorCast cast = entry.getValue();
            // A commander without an OwnerUUID tag never matches. The comparison uses the tag in
            // the commander's own persistent data, not the horse's owner.
            if (ACTIVE_CASTS.get(commanderId) != cast
                    || !cast.commander.getPersistentData().m_128403_("OwnerUUID")
                    || !ownerId.equals(cast.commander.getPersistentData().m_128342_("OwnerUUID"))) {
                continue;
            }
            if (ACTIVE_CASTS.remove(commanderId, cast)) {
                cast.cleanup(false);
            }
        }
    }

    /**
     * Returns true only when the cast is registered. The cooldown is begun only after the target
     * and clearance checks pass, and it is rolled back if the horse cannot be added to the level.
     */
    public static boolean tryStart(ServerPlayer owner, Skeleton commander) {
        // Casts run only on the server side, where the level is a ServerLevel that is used for
        // particles and packets.
        if (!(commander.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        // Rejects a commander that already runs this or another mounted ultimate, is not high
        // rank, lacks the required LegionType value, or is still on cooldown or under the mount
        // lock.
        if (ACTIVE_CASTS.containsKey(commander.m_20148_())
                || BlazingSunLeapHandler.isActive(commander)
                || IronCavalryHandler.isActive(commander)
                || !LegionManager.isHighRank(commander)
                || !"jinjun".equals(commander.getPersistentData().m_128461_("LegionType"))
                || !LegionCommanderUltimateCooldown.isReady(commander)
                || !MountedUltimateLock.isReady(commander)) {
            return false;
        }

        // A target must exist, and shouldUseMeteorFall must judge the situation worth the
        // ultimate.
        LivingEntity target = findTarget(owner, commander);
        if (target == null || !shouldUseMeteorFall(owner, commander, target)) {
            return false;
        }
        // The horse is created here but not added to the level until the clearance and cooldown
        // checks pass, so a failed check does not place it in the world.
        Horse horse = EntityType.f_20457_.m_20615_(level);
        if (horse == null) {
            return false;
        }

        // Stops the commander's own leap, pathing and momentum, so nothing competes with the
        // scripted ride.
        EliteGuardAiHandler.cancelLeap(commander);
        commander.m_21573_().m_26573_();
        commander.m_20256_(Vec3.f_82478_);
        // Sets up the mount as a black adult horse, tamed and owned by the player, with AI off,
        // invulnerable, silent, persistent and wearing the skill barding in the chest slot.
        horse.m_28464_(Variant.BLACK);
        horse.m_30651_(true);
        horse.m_30586_(owner.m_20148_());
        horse.m_146762_(0);
        horse.m_21557_(true);
        horse.m_20331_(true);
        horse.m_20225_(true);
        horse.m_21530_();
        horse.m_8061_(EquipmentSlot.CHEST, SkillBarding.armor());
        // These tags mark the horse as the temporary mount, turn off its drops and tag it as a
        // king guard owned by the player.
        horse.getPersistentData().m_128379_(TEMPORARY_MOUNT_KEY, true);
        horse.getPersistentData().m_128379_("NoDrops", true);
        horse.getPersistentData().m_128379_("IsKingGuard", true);
        horse.getPersistentData().m_128362_("OwnerUUID", owner.m_20148_());

        // Place the mount at the commander's position before checking clearance.
        horse.m_7678_(commander.m_20185_(), commander.m_20186_(), commander.m_20189_(),
                commander.m_146908_(), 0.0F);
        if (!hasSkillClearance(level, horse, horse.m_20182_())
                || !hasSkillClearance(level, horse, target.m_20182_())) {
            // Both the start and the target position need room for the
            // mounted rider and the leap.
            return false;
        }
        // The cooldown is consumed only after every check has passed; a
        // failed spawn rolls it back.
        if (!LegionCommanderUltimateCooldown.tryBegin(commander)) {
            return false;
        }
        // If the level refuses the horse, the cooldown taken just above is handed back and the
        // cast does not start.
        if (!level.m_7967_(horse)) {
            LegionCommanderUltimateCooldown.rollback(commander);
            return false;
        }

        // The commander's AI and invulnerability flags are captured before anything changes them,
        // and cleanup writes them back.
        boolean wasNoAi = commander.m_21525_();
        boolean wasInvulnerable = commander.m_20147_();
        // The cast controls the commander directly while it rides.
        commander.m_21557_(true);
        // Riding is forced, so the commander mounts even where normal riding rules would refuse.
        commander.m_7998_(horse, true);

        MeteorCast cast = new MeteorCast(level, commander, target, horse,
                wasNoAi, wasInvulnerable);
        // The cast is registered before the summon effect plays; its first tick comes at the END
        // phase of a later server tick.
        ACTIVE_CASTS.put(commander.m_20148_(), cast);
        GuardVoiceHandler.playRandomAttackVoice(commander);
        cast.playSummonEffect();
        return true;
    }

    /**
     * Checks one point for the whole skill. The block 0.05 above the point must hold no fluid, and
     * the horse's box, moved there and raised by 1.35 plus 2.0, must touch no block collision
     * shape. A box of height h therefore needs h + 3.35 clear blocks above the point.
     */
    private static boolean hasSkillClearance(ServerLevel level, Horse horse, Vec3 position) {
        if (!level.m_6425_(BlockPos.m_274446_(position.m_82520_(0.0, 0.05, 0.0))).m_76178_()) {
            return false;
        }
        // Shifts the horse's current box by the offset from its own position to the tested point.
        AABB horseBox = horse.m_20191_().m_82386_(
                position.f_82479_ - horse.m_20185_(),
                position.f_82480_ - horse.m_20186_(),
                position.f_82481_ - horse.m_20189_());
        AABB skillBox = new AABB(
                horseBox.f_82288_, horseBox.f_82289_, horseBox.f_82290_,
                horseBox.f_82291_, horseBox.f_82292_ + RIDER_HEADROOM + 2.0, horseBox.f_82293_);
        // Any collision shape returned for the box means the space is blocked.
        return !level.m_186434_(horse, skillBox).iterator().hasNext();
    }

    /**
     * Tries, in order, the commander's current target, the owner's recent threat, then the nearest
     * valid entity. The first two are accepted up to 32 blocks away, the search only up to 28.
     */
    private static LivingEntity findTarget(ServerPlayer owner, Skeleton commander) {
        LivingEntity current = commander.m_5448_();
        if (isValidTarget(commander, current, 32.0)) {
            return current;
        }
        LivingEntity threat = LegionThreatManager.recentThreat(owner).orElse(null);
        if (isValidTarget(commander, threat, 32.0)) {
            return threat;
        }
        // Searches a box inflated 28 blocks around the commander; the predicate then applies the
        // true 28-block distance, so the box corners drop out. The closest entity by squared
        // distance wins, or null when none qualify.
        return commander.m_9236_().m_6443_(
                        LivingEntity.class,
                        commander.m_20191_().m_82400_(28.0),
                        entity -> isValidTarget(commander, entity, 28.0))
                .stream()
                .min(Comparator.comparingDouble(commander::m_20280_))
                .orElse(null);
    }

    /**
     * Requires the same level, a permitted relation, line of sight from the commander and a
     * distance within range. The distance is compared squared, so a range of 32 allows a squared
     * distance of up to 1024.
     */
    private static boolean isValidTarget(Skeleton commander,
                                         LivingEntity target,
                                         double range) {
        return target != null
                && target.m_9236_() == commander.m_9236_()
                && LegionRelations.canTarget(commander, target)
                && commander.m_142582_(target)
                && commander.m_20280_(target) <= range * range;
    }

    /**
     * Any one trigger makes the cast worthwhile: a threat to the owner within the 80 passed to the
     * threat manager, a dragon or wither, a target with maximum health of 40 or more, or a
     * commander at or below 35 percent health, such as 7 of 20.
     */
    private static boolean shouldUseMeteorFall(ServerPlayer owner,
                                               Skeleton commander,
                                               LivingEntity primary) {
        if (LegionThreatManager.wasRecentlyThreatened(owner, 80L)
                || primary instanceof EnderDragon || primary instanceof WitherBoss
                || primary.m_21233_() >= 40.0F
                || commander.m_21223_() <= commander.m_21233_() * 0.35F) {
            return true;
        }
        // Otherwise the ultimate needs a crowd: at least three targetable entities, visible to the
        // commander, within 9 blocks of the primary's box. The primary itself counts when it
        // qualifies.
        return commander.m_9236_().m_6443_(LivingEntity.class,
                primary.m_20191_().m_82400_(9.0),
                entity -> LegionRelations.canTarget(commander, entity)
                        && commander.m_142582_(entity)).size() >= 3;
    }

    /**
     * Acts only in the END phase of each server tick and returns early when no cast is running.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ACTIVE_CASTS.isEmpty()) {
            return;
        }
        for (Map.Entry<UUID, MeteorCast> entry : List.copyOf(ACTIVE_CASTS.entrySet())) {
            UUID commanderId = entry.getKey();
            MeteorCast cast = entry.getValue();
            // A cast that was replaced or removed since the snapshot is skipped, so it is not
            // ticked after its cleanup.
            if (ACTIVE_CASTS.get(commanderId) != cast) {
                continue;
            }
            // A false tick ends the cast. The two-argument remove keeps a cast that another
            // handler has already removed from being cleaned up twice.
            if (!cast.tick() && ACTIVE_CASTS.remove(commanderId, cast)) {
                cast.cleanup(false);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Runs before the levels are saved, so commanders are stored with their original AI,
        // invulnerability and weapon, and the temporary horse is gone. Copies the casts and clears
        // the map before cleanup, so nothing left in the map can be ticked again. cleanup(true)
        // skips the sound packets and the finished mark.
        List<MeteorCast> casts = List.copyOf(ACTIVE_CASTS.values());
        ACTIVE_CASTS.clear();
        casts.forEach(cast -> cast.cleanup(true));
    }

    /**
     * Phases run in this order: SUMMON, APPROACH, STOMP, FIRST_ARC, RECOVERY_CIRCLE, FINAL_ARC,
     * METEOR_DIVE, AFTERMATH. Each handler moves on through enterPhase, and FINISHED makes tick
     * return false.
     */
    private enum Phase {
        SUMMON,
        APPROACH,
        STOMP,
        OPENING_CIRCLE,
        FIRST_ARC,
        RECOVERY_CIRCLE,
        FINAL_ARC,
        METEOR_DIVE,
        AFTERMATH,
        FINISHED
    }

    /**
     * Holds one cast's state and drives it one tick at a time. Its map entry is the handler's only
     * reference to it, and cleanup undoes what tryStart changed on the commander and removes the
     * horse and spear.
     */
    private static final class MeteorCast {
        private final ServerLevel level;
        private final Skeleton commander;
        private final Horse horse;
        private final boolean commanderWasNoAi;
        private final boolean commanderWasInvulnerable;
        /**
         * Copy of the commander's main-hand stack, taken when the cast is built and put back when
         * the temporary weapon is removed.
         */
        private final ItemStack originalMainHand;
        /**
         * UUIDs of the players that received the start sound, so that the stop packet later
         * reaches the same players.
         */
        private final Set<UUID> soundListeners = new HashSet<>();

        /**
         * Current target. It becomes null when no visible candidate is found, and targetAnchor
         * then keeps the last known ground point.
         */
        private LivingEntity target;
        /**
         * Ground point under the target, recomputed while a target exists. targetPoint returns it,
         * so all steering aims at this point rather than at the entity.
         */
        private Vec3 targetAnchor;
        /**
         * Centre for the approach orbit, the stomp, the first leap and the recovery circle; it
         * starts as the target anchor.
         */
        private Vec3 maneuverCenter;
        private Phase phase = Phase.SUMMON;
        /**
         * phaseTick resets on every enterPhase, while castTick counts the whole cast. Both are
         * incremented before the phase handler runs, so a handler sees 1 on its first tick.
         */
        private int phaseTick;
        private int castTick;
        /**
         * Start and end of the current parabolic leap, with arcHeight as its peak lift. A height
         * of 0 with the start equal to the end holds the horse in place.
         */
        private Vec3 phaseStart = Vec3.f_82478_;
        private Vec3 phaseEnd = Vec3.f_82478_;
        private Vec3 rideDirection = Vec3.f_82478_;
        /**
         * Orbit settings: the horse's angle around maneuverCenter when the orbit began, and the
         * radius the orbit keeps.
         */
        private double circleStartAngle;
        private double circleRadius = 4.5;
        private double arcHeight;
        /**
         * Point on the recovery ring that the horse rides to before it orbits. recoveryOrbitTick
         * counts orbit ticks apart from phaseTick, so the orbit starts at its own angle.
         */
        private Vec3 recoveryEntry = Vec3.f_82478_;
        private boolean recoveryOrbiting;
        private int recoveryOrbitTick;

        /**
         * The thrown spear and its short-lived contact check. spearTick counts flight ticks, and
         * spearEmbeddedTick counts ticks after the spear lands.
         */
        private MeteorWarSpear spear;
        private MeteorSpearContact spearContact;
        private Vec3 spearStart = Vec3.f_82478_;
        private Vec3 spearAim = Vec3.f_82478_;
        private int spearTick;
        private int spearEmbeddedTick;
        private boolean spearEmbedded;
        /**
         * comboCenter is where the spear embedded and becomes the centre of the recovery and final
         * leap; finalImpactCenter is where the dive lands.
         */
        private Vec3 comboCenter;
        private Vec3 finalImpactCenter;
        /**
         * Entity held in place by the embedded spear until the meteor impact, and the position it
         * is held at.
         */
        private LivingEntity pinnedTarget;
        private Vec3 pinnedTargetPosition;
        /**
         * Game time before which no new target search runs.
         */
        private long nextRetargetGameTime;
        /**
         * Tracks whether the commander holds the temporary weapon, so equipping and restoring each
         * act only once.
         */
        private boolean temporarySpearEquipped;

        private MeteorCast(ServerLevel level, Skeleton commander, LivingEntity target,
                           Horse horse, boolean commanderWasNoAi,
                           boolean commanderWasInvulnerable) {
            this.level = level;
            this.commander = commander;
            this.horse = horse;
            this.target = target;
            // The first anchor comes from a ground search up to 96 blocks around the target's
            // height.
            this.targetAnchor = battlefieldAnchor(target);
            this.maneuverCenter = this.targetAnchor;
            this.commanderWasNoAi = commanderWasNoAi;
            this.commanderWasInvulnerable = commanderWasInvulnerable;
            // The stack is copied, so later changes to the held item do not alter what is
            // restored.
            this.originalMainHand = commander.m_21205_().m_41777_();
        }

        /**
         * Returns false to end the cast in these cases: the commander dies or is removed, the
         * horse is removed, the opening-circle arc fails, AFTERMATH reaches CAST_END_TICK, or the
         * phase is FINISHED.
         */
        private boolean tick() {
            if (!commander.m_6084_() || commander.m_213877_() || horse.m_213877_()) {
                return false;
            }
            // Targeting and the spear are updated before the counters advance, so spear timing
            // runs in every phase, apart from the phase handler.
            refreshTarget();
            tickSpear();
            castTick++;
            phaseTick++;
            return switch (phase) {
                case SUMMON -> tickSummon();
                case APPROACH -> tickApproach();
                case STOMP -> tickStomp();
                case OPENING_CIRCLE -> tickOpeningCircle();
                case FIRST_ARC -> tickFirstArc();
                case RECOVERY_CIRCLE -> tickRecoveryCircle();
                case FINAL_ARC -> tickFinalArc();
                case METEOR_DIVE -> tickMeteorDive();
                case AFTERMATH -> tickAftermath();
                case FINISHED -> false;
            };
        }

        /**
         * A valid target is kept and its anchor refreshed. Otherwise, at most once every 10 game
         * ticks, the nearest visible target within 32 blocks of the horse is taken, then the
         * nearest within 32 blocks of the last anchor. If both searches fail, the target stays
         * null and the anchor is left as it was.
         */
        private void refreshTarget() {
            // Keep the current target while it stays valid.
            if (isCurrentTargetValid()) {
                targetAnchor = battlefieldAnchor(target);
                return;
            }

            // Between searches a lost target is not replaced, and steering keeps using the last
            // anchor.
            if (level.m_46467_() < nextRetargetGameTime) {
                return;
            }
            // The retarget search runs at most every 10 ticks.
            nextRetargetGameTime = level.m_46467_() + 10L;
            target = level.m_6443_(LivingEntity.class,
                            horse.m_20191_().m_82400_(32.0),
                            this::isVisibleCastTarget)
                    .stream()
                    .min(Comparator.comparingDouble(horse::m_20280_))
                    .orElse(null);
            if (target == null) {
                // The second search is centred on the last anchor and prefers the candidate
                // closest to it, so the cast stays on the same battlefield when the horse has
                // drifted away.
                AABB lastBattlefield = new AABB(targetAnchor, targetAnchor)
                        .m_82400_(32.0);
                target = level.m_6443_(LivingEntity.class,
                                lastBattlefield, this::isVisibleCastTarget)
                        .stream()
                        .min(Comparator.comparingDouble(entity -> entity.m_20238_(targetAnchor)))
                        .orElse(null);
            }
            if (target != null) {
                targetAnchor = battlefieldAnchor(target);
            }
        }

        /**
         * A held target gets a 48-block leash, wider than the 32-block searches, so it is not
         * dropped as soon as the horse moves more than 32 blocks away.
         */
        private boolean isCurrentTargetValid() {
            return target != null
                    && target.m_6084_()
                    && !target.m_213877_()
                    && target.m_9236_() == level
                    && LegionRelations.canTarget(commander, target)
                    && hasClearSight(target)
                    && horse.m_20280_(target) <= 48.0 * 48.0;
        }

        /**
         * Filter for both searches; the search boxes set the range.
         */
        private boolean isVisibleCastTarget(LivingEntity candidate) {
            return candidate != null
                    && candidate.m_6084_()
                    && candidate.m_9236_() == level
                    && LegionRelations.canTarget(commander, candidate)
                    && hasClearSight(candidate);
        }

        /**
         * Sight is a block ray from the commander's eyes to the candidate's eyes. It uses
         * collision shapes and ignores fluids, and any block hit counts as blocked sight.
         */
        private boolean hasClearSight(LivingEntity candidate) {
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    commander.m_146892_(),
                    candidate.m_146892_(),
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    commander
            ));
            return hit.m_6662_() == HitResult.Type.MISS;
        }

        /**
         * Holds the horse still for 10 ticks, facing the target, with expanding rings at phaseTick
         * 3, 6 and 9 of radius 1.04, 1.28 and 1.52.
         */
        private boolean tickSummon() {
            faceTarget();
            horse.m_20256_(Vec3.f_82478_);
            if (phaseTick % 3 == 0) {
                spawnRing(horse.m_20182_(), 0.8 + phaseTick * 0.08,
                        ParticleTypes.f_123744_, 10);
            }
            if (phaseTick >= 10) {
                enterPhase(Phase.APPROACH);
            }
            return true;
        }

        /**
         * Before castTick 50 the horse closes in on the target anchor and circles it. From
         * castTick 50 on it stands rearing with the weapon raised, and at castTick 74 it switches
         * to STOMP.
         */
        private boolean tickApproach() {
            Vec3 destination = targetPoint();
            rideDirection = horizontalDirection(horse.m_20182_(), destination);
            double distance = horizontalDistance(horse.m_20182_(), destination);

            if (castTick >= SPEAR_READY_CAST_TICK) {
                // Hold position with the spear raised until the stomp.
                equipTemporarySpear();
                horse.m_30665_(true);
                horse.m_20256_(Vec3.f_82478_);
                faceTarget();
                spawnStompCharge();
                if (castTick >= STOMP_CAST_TICK - 6) {
                    // The stomp centre is the anchor when it lies within 8 blocks; otherwise it is
                    // a point 5 blocks ahead along the ride direction.
                    maneuverCenter = distance <= 8.0
                            ? destination
                            : horse.m_20182_().m_82549_(rideDirection.m_82490_(5.0));
                    enterPhase(Phase.STOMP);
                }
                return true;
            }

            // Hold at mounted weapon reach and orbit the target with short
            // steering arcs.
            double step;
            Vec3 steering = rideDirection;
            // Within 6.8 blocks the horse rides along the tangent, with a radial correction that
            // pulls it toward a 6-block radius. At 5 blocks the correction is +0.22 outward, at
            // 6.8 blocks it is -0.176 inward, and it is clamped to 0.45 either way.
            if (distance <= 6.8) {
                Vec3 radial = horizontalDirection(destination, horse.m_20182_());
                // When the horse stands on the anchor there is no radial direction, so +X is used.
                if (radial.m_82556_() < 0.01) {
                    radial = new Vec3(1.0, 0.0, 0.0);
                }
                // Turning the outward radial by 90 degrees in the horizontal plane gives the
                // tangent.
                Vec3 tangent = new Vec3(-radial.f_82481_, 0.0, radial.f_82479_);
                double correction = Mth.m_14008_((6.0 - distance) * 0.22, -0.45, 0.45);
                steering = tangent.m_82549_(radial.m_82490_(correction)).m_82541_();
                step = 0.22;
            } else {
                // Beyond 6.8 blocks the distance minus 6 exceeds 0.8, so the step is 0.34 blocks
                // per tick.
                step = Math.min(0.34, distance - 6.0);
            }
            rideDirection = steering;
            Vec3 horizontalNext = horse.m_20182_().m_82549_(steering.m_82490_(step));
            // The next point is snapped to ground within 4 blocks of the horse's height. If no
            // ground is found or the path is blocked, the horse stays put this tick but still
            // turns.
            boolean moved = findGroundPosition(
                    horizontalNext.f_82479_, horizontalNext.f_82481_, horse.m_20186_(), 4)
                    .map(next -> moveHorse(next, false))
                    .orElse(false);
            face(steering);
            if (moved) {
                gallopTrail(false);
            }
            return true;
        }

        /**
         * Keeps the horse rearing for six ticks; on the sixth it lowers the horse, deals the stomp
         * and prepares the first leap.
         */
        private boolean tickStomp() {
            horse.m_20256_(Vec3.f_82478_);
            horse.m_30665_(true);
            faceTarget();
            spawnStompCharge();
            if (phaseTick == 6) {
                horse.m_30665_(false);
                performStomp();
                // Leap across the stomp centre; fall back to a short hop when
                // no clear arc exists.
                if (!prepareFirstArc()) {
                    prepareFallbackFirstArc();
                }
                enterPhase(Phase.FIRST_ARC);
            }
            return true;
        }

        /**
         * Only this method enters FIRST_ARC with a hard failure, and no method enters
         * OPENING_CIRCLE.
         */
        private boolean tickOpeningCircle() {
            // Energetic orbit at 0.075 radians per tick that pushes enemies every 4 ticks, until
            // the leap at phaseTick 28.
            moveAlongCircle(0.075, true, phaseTick);
            if (phaseTick % 4 == 0) {
                pushNearbyEnemies();
            }
            if (phaseTick >= 28) {
                if (!prepareFirstArc()) {
                    return false;
                }
                enterPhase(Phase.FIRST_ARC);
            }
            return true;
        }

        /**
         * Follows the parabola for 40 ticks. A blocked step switches to hovering in place for the
         * rest of the arc.
         */
        private boolean tickFirstArc() {
            double progress = firstArcProgress(phaseTick);
            if (!moveHorse(parabolicPosition(progress), true)) {
                return recoverFromBlockedFirstArc();
            }
            face(horizontalDirection(horse.m_20182_(), phaseEnd));
            aerialTrail(progress);
            // The spear is thrown at phaseTick 34, castTick 114. Its six flight ticks end at about
            // phaseTick 40, the tick the horse lands.
            if (phaseTick == 34) {
                launchSpear();
            }
            // At phaseTick 40 the horse is placed on the landing point if the path is clear,
            // gravity and collision return, the landing hit fires, and the recovery circle is set
            // up.
            if (phaseTick >= 40) {
                moveHorse(phaseEnd, false);
                horse.m_20242_(false);
                horse.f_19794_ = false;
                performFirstArcLanding(phaseEnd);
                prepareRecoveryManeuver();
                enterPhase(Phase.RECOVERY_CIRCLE);
            }
            return true;
        }

        /**
         * Rides to the recovery entry point on a slight curve, then orbits maneuverCenter at 0.085
         * radians per tick, about 74 ticks per lap. Enemies are pushed every 3 ticks until
         * castTick 139.
         */
        private boolean tickRecoveryCircle() {
            if (recoveryOrbiting) {
                recoveryOrbitTick++;
                moveAlongCircle(0.085, false, recoveryOrbitTick);
            } else {
                double distance = horizontalDistance(horse.m_20182_(), recoveryEntry);
                if (distance <= 0.45) {
                    beginRecoveryOrbit();
                } else {
                    Vec3 direct = horizontalDirection(horse.m_20182_(), recoveryEntry);
                    Vec3 radial = horizontalDirection(maneuverCenter, horse.m_20182_());
                    Vec3 tangent = radial.m_82556_() < 0.01
                            ? Vec3.f_82478_
                            : new Vec3(-radial.f_82481_, 0.0, radial.f_82479_);
                    // The curve weight grows with distance and stops at 0.25. At 4 blocks it is
                    // 0.14, so steering is 86 percent direct and 14 percent tangential. The step
                    // is at most 0.42 and shrinks to the remaining distance near the entry point.
                    double curveWeight = Math.min(0.25, distance * 0.035);
                    Vec3 steering = direct.m_82490_(1.0 - curveWeight)
                            .m_82549_(tangent.m_82490_(curveWeight));
                    // If the blend cancels out, the horse heads straight for the entry point.
                    if (steering.m_82556_() < 0.01) {
                        steering = direct;
                    }
                    steering = steering.m_82541_();
                    double step = Math.min(0.42, distance);
                    Vec3 horizontalNext = horse.m_20182_().m_82549_(steering.m_82490_(step));
                    Optional<Vec3> next = findGroundPosition(
                            horizontalNext.f_82479_, horizontalNext.f_82481_, horse.m_20186_(), 4);
                    if (next.isPresent() && moveHorse(next.get(), false)) {
                        face(steering);
                        gallopTrail(false);
                    }
                }
            }
            if (phaseTick % 3 == 0) {
                pushNearbyEnemies();
            }
            // The final leap starts on a fixed cast tick, however far the recovery ride has got.
            if (castTick >= FINAL_ARC_PREPARE_TICK) {
                // Leap across the combo centre, or take a short fallback arc.
                if (!prepareFinalArc()) {
                    prepareFallbackFinalArc();
                }
                enterPhase(Phase.FINAL_ARC);
            }
            return true;
        }

        private boolean tickFinalArc() {
            // finalArcProgress stops at 0.54, so this phase ends near the peak of the arc rather
            // than on the ground: at 0.54 the lift is 4 × 0.54 × 0.46 ≈ 0.99 of arcHeight.
            double progress = finalArcProgress(phaseTick);
            // A blocked step freezes the arc at the current position and moves the impact to
            // ground within 8 blocks below or above the horse, or to the horse's own position.
            if (!moveHorse(parabolicPosition(progress), true)) {
                phaseStart = horse.m_20182_();
                phaseEnd = phaseStart;
                arcHeight = 0.0;
                finalImpactCenter = findGroundPosition(
                        horse.m_20185_(), horse.m_20189_(), horse.m_20186_(), 8)
                        .orElse(horse.m_20182_());
            }
            face(horizontalDirection(horse.m_20182_(), phaseEnd));
            aerialTrail(progress);
            // After 47 ticks the dive starts from wherever the horse is.
            if (phaseTick >= FINAL_ARC_TICKS) {
                phaseStart = horse.m_20182_();
                enterPhase(Phase.METEOR_DIVE);
            }
            return true;
        }

        /**
         * Moves from the dive start toward the impact centre with squared progress, so after ticks
         * 1 to 4 the horse is 6.25, 25, 56.25 and 100 percent of the way there.
         */
        private boolean tickMeteorDive() {
            Vec3 impactPoint = finalImpactCenter != null
                    ? finalImpactCenter : targetPoint();
            double progress = Math.min(1.0, phaseTick / (double) METEOR_DIVE_TICKS);
            progress *= progress; // accelerate into a deliberately heavy finish
            Vec3 next = phaseStart.m_165921_(impactPoint, progress);
            // When blocked, the dive restarts from the current position toward ground within 12
            // blocks. Either branch fires the impact and the aftermath once phaseTick reaches 4.
            if (!moveHorse(next, true)) {
                phaseStart = horse.m_20182_();
                finalImpactCenter = findGroundPosition(
                        horse.m_20185_(), horse.m_20189_(), horse.m_20186_(), 12)
                        .orElse(horse.m_20182_());
                if (phaseTick >= METEOR_DIVE_TICKS) {
                    performMeteorImpact(finalImpactCenter);
                    beginAftermath(finalImpactCenter);
                }
                return true;
            }

            face(horizontalDirection(horse.m_20182_(), impactPoint));
            // A dense particle trail at every dive step.
            level.m_8767_(ParticleTypes.f_123744_, next.f_82479_, next.f_82480_ + 0.4, next.f_82481_,
                    28, 0.85, 0.75, 0.85, 0.075);
            level.m_8767_(ParticleTypes.f_175834_, next.f_82479_, next.f_82480_ + 0.35, next.f_82481_,
                    14, 0.55, 0.5, 0.55, 0.05);
            level.m_8767_(ParticleTypes.f_123756_, next.f_82479_, next.f_82480_ + 0.2, next.f_82481_,
                    6, 0.4, 0.4, 0.4, 0.0);
            level.m_8767_(ParticleTypes.f_123777_,
                    next.f_82479_, next.f_82480_ + 0.5, next.f_82481_, 8, 0.5, 0.45, 0.5, 0.035);

            if (phaseTick >= METEOR_DIVE_TICKS) {
                performMeteorImpact(impactPoint);
                beginAftermath(impactPoint);
                return true;
            }
            return true;
        }

        /**
         * Keeps the horse on the ground and still until castTick 230, dismounts the commander at
         * exactly 230, puffs particles every 4 ticks, and ends the cast when castTick reaches 240.
         */
        private boolean tickAftermath() {
            horse.m_20242_(false);
            horse.f_19794_ = false;
            if (castTick < CAST_END_TICK - 10) {
                horse.m_20256_(Vec3.f_82478_);
            }
            // Dismount the commander shortly before the cast ends.
            if (castTick == CAST_END_TICK - 10 && commander.m_20202_() == horse) {
                // The commander's motion is zeroed and marked for sending, so clients see it come
                // off the horse at once.
                commander.m_8127_();
                commander.m_20256_(Vec3.f_82478_);
                commander.f_19864_ = true;
            }
            if (phaseTick % 4 == 0) {
                Vec3 center = finalImpactCenter != null
                        ? finalImpactCenter : horse.m_20182_();
                level.m_8767_(ParticleTypes.f_175834_,
                        center.f_82479_, center.f_82480_ + 0.25, center.f_82481_,
                        5, 1.4, 0.2, 1.4, 0.025);
                level.m_8767_(ParticleTypes.f_123777_,
                        center.f_82479_, center.f_82480_ + 0.2, center.f_82481_,
                        3, 1.1, 0.12, 1.1, 0.015);
            }
            return castTick < CAST_END_TICK;
        }

        /**
         * Records the actual impact point, so the aftermath particles appear there, and restores
         * gravity and collision before AFTERMATH.
         */
        private void beginAftermath(Vec3 center) {
            finalImpactCenter = center;
            horse.m_20242_(false);
            horse.f_19794_ = false;
            enterPhase(Phase.AFTERMATH);
        }

        /**
         * Sets up an orbit around the centre from the horse's current angle and distance, with a
         * minimum radius of 0.75, and puts the horse back under gravity.
         */
        private void prepareCircle(Vec3 center) {
            maneuverCenter = center;
            circleStartAngle = Mth.m_14136_(horse.m_20189_() - center.f_82481_,
                    horse.m_20185_() - center.f_82479_);
            circleRadius = Math.max(0.75, horizontalDistance(horse.m_20182_(), center));
            horse.m_20242_(false);
            horse.f_19794_ = false;
        }

        private void prepareRecoveryManeuver() {
            // Circle locally around the combo centre or a nearby point.
            maneuverCenter = comboCenter != null ? comboCenter : selectNearbyManeuverCenter();
            // When the horse stands on the centre there is no radial direction, so the ride
            // direction is used, then +X.
            Vec3 radial = horizontalDirection(maneuverCenter, horse.m_20182_());
            if (radial.m_82556_() < 0.01) {
                radial = rideDirection;
            }
            if (radial.m_82556_() < 0.01) {
                radial = new Vec3(1.0, 0.0, 0.0);
            }
            // The entry point lies 4.6 blocks from the centre on the horse's side, snapped to
            // ground within 6 blocks of the centre's height. If there is no such ground, the
            // horse's own position is the entry, and orbiting starts at once.
            circleRadius = 4.6;
            recoveryEntry = findGroundPosition(
                    maneuverCenter.f_82479_ + radial.f_82479_ * circleRadius,
                    maneuverCenter.f_82481_ + radial.f_82481_ * circleRadius,
                    maneuverCenter.f_82480_, 6).orElse(horse.m_20182_());
            recoveryOrbiting = horizontalDistance(horse.m_20182_(), recoveryEntry) <= 0.45;
            recoveryOrbitTick = 0;
            if (recoveryOrbiting) {
                beginRecoveryOrbit();
            }
            horse.m_20242_(false);
            horse.f_19794_ = false;
        }

        /**
         * Measures the real angle and radius at the moment orbiting starts, so the first orbit
         * step continues from the horse's position instead of jumping onto the planned 4.6 ring.
         */
        private void beginRecoveryOrbit() {
            recoveryOrbiting = true;
            recoveryOrbitTick = 0;
            circleStartAngle = Mth.m_14136_(
                    horse.m_20189_() - maneuverCenter.f_82481_,
                    horse.m_20185_() - maneuverCenter.f_82479_);
            circleRadius = Math.max(0.75,
                    horizontalDistance(horse.m_20182_(), maneuverCenter));
        }

        /**
         * Computes the circle point for orbitTick and snaps it to ground within 6 blocks of the
         * centre's height. The tick is skipped when there is no ground or the path is blocked.
         */
        private void moveAlongCircle(double angularSpeed, boolean energetic,
                                     int orbitTick) {
            double angle = circleStartAngle + orbitTick * angularSpeed;
            double x = maneuverCenter.f_82479_ + Math.cos(angle) * circleRadius;
            double z = maneuverCenter.f_82481_ + Math.sin(angle) * circleRadius;
            Optional<Vec3> next = findGroundPosition(x, z, maneuverCenter.f_82480_, 6);
            if (next.isEmpty()) {
                return;
            }
            Vec3 direction = horizontalDirection(horse.m_20182_(), next.get());
            if (!moveHorse(next.get(), false)) {
                return;
            }
            face(direction);
            gallopTrail(energetic);
        }

        private boolean prepareFirstArc() {
            // Land on the far side of the manoeuvre centre, using the highest
            // arc whose whole path is clear.
            phaseStart = horse.m_20182_();
            Vec3 radial = horizontalDirection(maneuverCenter, horse.m_20182_());
            if (radial.m_82556_() < 0.01) {
                radial = rideDirection;
            }
            if (radial.m_82556_() < 0.01) {
                radial = new Vec3(1.0, 0.0, 0.0);
            }
            // radial points from the centre toward the horse, so subtracting it lands 7 blocks
            // beyond the centre: a horse 3 blocks east of the centre aims for ground 7 blocks
            // west, a 10-block leap.
            Optional<Vec3> landing = findGroundPosition(
                    maneuverCenter.f_82479_ - radial.f_82479_ * 7.0,
                    maneuverCenter.f_82481_ - radial.f_82481_ * 7.0,
                    maneuverCenter.f_82480_, 8);
            if (landing.isEmpty()) {
                return false;
            }
            phaseEnd = landing.get();
            // Tries heights 5.25, 4.25, 3.25 and 2.25; -1 means all four paths were blocked.
            arcHeight = findSafeFirstArcHeight(5.25);
            if (arcHeight < 0.0) {
                return false;
            }
            // Gravity is off during the leap, because the horse is placed anew on each tick.
            horse.m_20242_(true);
            horse.f_19794_ = false;
            return true;
        }

        /**
         * The hop target keeps the horse's height and is not ground-searched. moveHorse still
         * checks each step, and tickFirstArc hovers if a step is blocked.
         */
        private void prepareFallbackFirstArc() {
            phaseStart = horse.m_20182_();
            Vec3 direction = rideDirection.m_82556_() > 0.01
                    ? rideDirection : new Vec3(1.0, 0.0, 0.0);
            // Short hop along the ride direction when no clear arc was found.
            phaseEnd = horse.m_20182_().m_82549_(direction.m_82490_(3.0));
            arcHeight = 3.0;
            horse.m_20242_(true);
            horse.f_19794_ = false;
        }

        /**
         * The final leap centres on where the spear embedded, or on a nearby point when no spear
         * landed, snapped to ground within 8 blocks. It fails when there is no ground or no clear
         * arc.
         */
        private boolean prepareFinalArc() {
            phaseStart = horse.m_20182_();
            Vec3 desiredCenter = comboCenter != null
                    ? comboCenter : selectNearbyManeuverCenter();
            Optional<Vec3> safeCenter = findGroundPosition(
                    desiredCenter.f_82479_, desiredCenter.f_82481_, desiredCenter.f_82480_, 8);
            if (safeCenter.isEmpty()) {
                return false;
            }
            return tryPrepareFinalArc(safeCenter.get(), 10.0, 14.0);
        }

        /**
         * finalImpactCenter is set to the centre even if every attempt fails.
         */
        private boolean tryPrepareFinalArc(Vec3 center,
                                           double preferredMinRadius,
                                           double preferredMaxRadius) {
            finalImpactCenter = center;

            // Try leap directions from 45° outward in 5° steps, alternating
            // sides, each with a random radius in the given band.
            Vec3 radial = horizontalDirection(center, horse.m_20182_());
            if (radial.m_82556_() < 0.01) {
                radial = new Vec3(1.0, 0.0, 0.0);
            }
            // The first side is random and the sides then alternate: the attempts give +45, -45,
            // +50, -50 and so on up to plus or minus 80 degrees from the centre-to-horse
            // direction, eight angles per side.
            double directionSign = level.f_46441_.m_188499_() ? 1.0 : -1.0;
            for (int attempt = 0; attempt < 16; attempt++) {
                double sign = attempt % 2 == 0 ? directionSign : -directionSign;
                double angle = sign * java.lang.Math.toRadians(
                        45.0 + (attempt / 2) * 5.0);
                Vec3 leapDirection = rotateHorizontal(radial, angle);
                // Each attempt draws a new radius inside the band, for example 12 for a draw of
                // 0.5 in the 10 to 14 band.
                double radius = Mth.m_14139_(level.f_46441_.m_188500_(),
                        preferredMinRadius, preferredMaxRadius);
                // The landing point keeps the centre's height, and the path check rather than a
                // ground search decides whether it can be used.
                phaseEnd = new Vec3(
                        center.f_82479_ + leapDirection.f_82479_ * radius,
                        center.f_82480_,
                        center.f_82481_ + leapDirection.f_82481_ * radius);
                // The height test covers both the 47-tick arc and the 4-tick dive back to the
                // centre.
                arcHeight = findSafeFinalArcHeight(10.0, center);
                if (arcHeight < 0.0) {
                    continue;
                }
                horse.m_20242_(true);
                horse.f_19794_ = false;
                return true;
            }
            return false;
        }

        /**
         * The fallback first tries a tight 3 to 4.5 block band around the ground below the horse.
         * Failing that, it takes a 3-block sideways hop of height 2.5 without a path check, and
         * tickFinalArc freezes the arc if a step is blocked.
         */
        private void prepareFallbackFinalArc() {
            Vec3 center = findGroundPosition(horse.m_20185_(), horse.m_20189_(), horse.m_20186_(), 8)
                    .orElse(horse.m_20182_());
            if (tryPrepareFinalArc(center, 3.0, 4.5)) {
                return;
            }
            finalImpactCenter = center;
            phaseStart = horse.m_20182_();
            // (-z, x) is the ride direction turned 90 degrees in the horizontal plane.
            Vec3 side = new Vec3(-rideDirection.f_82481_, 0.0, rideDirection.f_82479_);
            if (side.m_82556_() < 0.01) {
                side = new Vec3(1.0, 0.0, 0.0);
            }
            phaseEnd = phaseStart.m_82549_(side.m_82541_().m_82490_(3.0));
            arcHeight = 2.5;
            horse.m_20242_(true);
            horse.f_19794_ = false;
        }

        /**
         * Plain 2D rotation of the x and z parts, then normalised; rotating (1, 0, 0) by 90
         * degrees gives (0, 0, 1).
         */
        private static Vec3 rotateHorizontal(Vec3 direction, double angle) {
            double cos = java.lang.Math.cos(angle);
            double sin = java.lang.Math.sin(angle);
            return new Vec3(
                    direction.f_82479_ * cos - direction.f_82481_ * sin,
                    0.0,
                    direction.f_82479_ * sin + direction.f_82481_ * cos)
                    .m_82541_();
        }

        private Vec3 parabolicPosition(double progress) {
            return parabolicPosition(phaseStart, phaseEnd, arcHeight, progress);
        }

        /**
         * Linear over 40 ticks: tick 10 gives 0.25, and tick 40 and later give 1.
         */
        private static double firstArcProgress(int tick) {
            return Math.min(1.0, tick / 40.0);
        }

        private static double finalArcProgress(int tick) {
            // Rise to 0.42 over 20 ticks, then drift to 0.54 over the
            // remaining 27 ticks.
            if (tick <= 20) {
                return 0.42 * tick / 20.0;
            }
            // For example, tick 10 gives 0.21 and tick 47 gives 0.54.
            return Math.min(0.54, 0.42 + 0.12 * (tick - 20) / 27.0);
        }

        /**
         * Returns true so the cast goes on. Later ticks compute the same point, because the start
         * and end are equal and the height is 0.
         */
        private boolean recoverFromBlockedFirstArc() {
            // Hover in place for the rest of the arc when the path is blocked.
            phaseStart = horse.m_20182_();
            phaseEnd = phaseStart;
            arcHeight = 0.0;
            horse.m_20242_(true);
            horse.f_19794_ = false;
            return true;
        }

        /**
         * Runs all 40 ticks of the first arc at each candidate height, from the preferred height
         * down to 2 in steps of 1, checking each segment between consecutive positions. Returns
         * the first fully clear height, or -1.
         */
        private double findSafeFirstArcHeight(double preferredHeight) {
            for (double height = preferredHeight; height >= 2.0; height -= 1.0) {
                Vec3 previous = phaseStart;
                boolean clear = true;
                for (int tick = 1; tick <= 40; tick++) {
                    Vec3 next = parabolicPosition(phaseStart, phaseEnd, height,
                            firstArcProgress(tick));
                    if (!isMovementPathClear(previous, next)) {
                        clear = false;
                        break;
                    }
                    previous = next;
                }
                if (clear) {
                    return height;
                }
            }
            return -1.0;
        }

        /**
         * Same search over the 47 arc ticks, which then goes on from the last arc position through
         * the 4 dive steps to impactCenter with the same squared progress as tickMeteorDive. An
         * accepted height therefore has a clear path for both the leap and the dive.
         */
        private double findSafeFinalArcHeight(double preferredHeight, Vec3 impactCenter) {
            for (double height = preferredHeight; height >= 2.0; height -= 1.0) {
                Vec3 previous = phaseStart;
                boolean clear = true;
                for (int tick = 1; tick <= FINAL_ARC_TICKS; tick++) {
                    Vec3 next = parabolicPosition(phaseStart, phaseEnd, height,
                            finalArcProgress(tick));
                    if (!isMovementPathClear(previous, next)) {
                        clear = false;
                        break;
                    }
                    previous = next;
                }
                if (clear) {
                    Vec3 diveStart = previous;
                    for (int tick = 1; tick <= METEOR_DIVE_TICKS; tick++) {
                        double progress = tick / (double) METEOR_DIVE_TICKS;
                        Vec3 next = diveStart.m_165921_(impactCenter, progress * progress);
                        if (!isMovementPathClear(previous, next)) {
                            clear = false;
                            break;
                        }
                        previous = next;
                    }
                    if (clear) {
                        return height;
                    }
                }
            }
            return -1.0;
        }

        /**
         * The horizontal position follows MeteorCastMotion.traverse between start and end, while
         * the lift is 4 × height × p × (1 − p): zero at both ends and equal to the height at p =
         * 0.5. Height 10 at p = 0.42 gives about 9.74.
         */
        private static Vec3 parabolicPosition(Vec3 start,
                                              Vec3 end,
                                              double height,
                                              double progress) {
            Vec3 base = start.m_165921_(end, MeteorCastMotion.traverse(progress));
            return base.m_82520_(0.0, 4.0 * height * progress * (1.0 - progress), 0.0);
        }

        /**
         * Swaps in the temporary weapon once, at castTick 50.
         */
        private void equipTemporarySpear() {
            if (temporarySpearEquipped) {
                return;
            }
            commander.m_8061_(EquipmentSlot.MAINHAND,
                    new ItemStack(Items.f_42713_));
            temporarySpearEquipped = true;
        }

        /**
         * Equips a copy of the saved stack, so the saved copy itself stays unchanged.
         */
        private void restoreOriginalWeapon() {
            if (!temporarySpearEquipped) {
                return;
            }
            commander.m_8061_(EquipmentSlot.MAINHAND, originalMainHand.m_41777_());
            temporarySpearEquipped = false;
        }

        /**
         * Progress runs from 0 at castTick 50 to 1 at castTick 80 and shrinks the ring from 5.4 to
         * 1.25 blocks; at castTick 65 the radius is 3.325.
         */
        private void spawnStompCharge() {
            double progress = Mth.m_14008_((castTick - SPEAR_READY_CAST_TICK) / 30.0, 0.0, 1.0);
            // Contract the ring and reduce detail when many casts are active.
            // Never deaden the stomp cue entirely.
            boolean reducedDetail = ACTIVE_CASTS.size() > 6;
            // Rings appear every 2 ticks, or every 4 with reduced detail. Measuring from castTick
            // 50 puts a ring on the first charge tick.
            int ringInterval = reducedDetail ? 4 : 2;
            if ((castTick - SPEAR_READY_CAST_TICK) % ringInterval == 0) {
                double radius = Mth.m_14139_(progress, 5.4, 1.25);
                spawnRing(horse.m_20182_(), radius, ParticleTypes.f_123744_,
                        reducedDetail ? 12 : 24);
                if (!reducedDetail) {
                    spawnRing(horse.m_20182_(), radius * 0.72, ParticleTypes.f_175834_, 16);
                }
            }
            // Ground particles on every fourth cast tick.
            if (castTick % 4 == 0) {
                level.m_8767_(ParticleTypes.f_123756_,
                        horse.m_20185_(), horse.m_20186_() + 0.15, horse.m_20189_(),
                        reducedDetail ? 2 : 4, 0.65, 0.12, 0.65, 0.015);
                level.m_8767_(ParticleTypes.f_123777_,
                        horse.m_20185_(), horse.m_20186_() + 0.1, horse.m_20189_(),
                        reducedDetail ? 3 : 6, 0.8, 0.08, 0.8, 0.025);
            }
        }

        /**
         * Throws the spear once per cast. It aims at the target anchor raised by 0.7, cut short at
         * the first block on the line from 1.2 blocks in front of the commander's eyes.
         */
        private void launchSpear() {
            if (spear != null) {
                return;
            }
            spearStart = commander.m_146892_().m_82549_(commander.m_20154_().m_82490_(1.2));
            spearTick = 0;
            spearEmbeddedTick = 0;
            spearEmbedded = false;
            Vec3 desiredAim = targetPoint().m_82520_(0.0, 0.7, 0.0);
            BlockHitResult obstruction = level.m_45547_(new ClipContext(
                    spearStart,
                    desiredAim,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    commander));
            spearAim = obstruction.m_6662_() == HitResult.Type.BLOCK
                    ? obstruction.m_82450_()
                    : desiredAim;
            // Compute the terrain anchor before creating the spear.
            Vec3 visualAnchor = findSpearAnchor(spearAim.m_82520_(0.0, -0.7, 0.0));
            // The contact and the spear get the same release point, ground anchor and count of 6,
            // the same number of flight ticks after which tickSpear embeds the spear.
            Vec3 release = MeteorWarSpear.releasePoint(commander);
            spearContact = new MeteorSpearContact(release, visualAnchor, 6);
            spear = new MeteorWarSpear(level, horse, release, visualAnchor, 6);
            // The commander's own weapon comes back once the spear has left its hand.
            restoreOriginalWeapon();
        }

        /**
         * In flight, the contact check runs every tick and leaves out the horse. At flight tick 6
         * the spear embeds, the direct hit lands and the contact's target is pinned. Once the
         * spear is embedded, the pin is held every tick and the vortex fires at embedded tick 20.
         */
        private void tickSpear() {
            if (spear == null || spear.isRemoved()) {
                return;
            }
            if (spearEmbedded) {
                spearEmbeddedTick++;
                maintainPinnedTarget();
                if (spearEmbeddedTick == 20) {
                    performSpearVortex();
                }
                return;
            }

            spearTick++;
            if (spearContact != null) {
                spearContact.tick(level, commander, spearTick,
                        entity -> entity != horse
                                && LegionRelations.canTarget(commander, entity));
            }
            if (spearTick >= 6) {
                // The anchor is recomputed from the same aim point at the moment of impact.
                comboCenter = findSpearAnchor(spearAim.m_82520_(0.0, -0.7, 0.0));
                performSpearDirectHit(comboCenter);
                spearEmbedded = true;
                spearEmbeddedTick = 0;
                spear.embed(comboCenter);
            }
        }

        /**
         * The stomp centre is 1.4 blocks ahead of the horse. It deals 2.2 physical plus 2.2 magic
         * damage within 6.5 blocks, with knockback 1.0 and no fire.
         */
        private void performStomp() {
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.STOMP,
                    horse.m_20182_(), 6.5F);
            Vec3 center = horse.m_20182_().m_82549_(rideDirection.m_82490_(1.4));
            damageArea(center, 6.5, 2.2F, 2.2F, 1.0,
                    0);
            spawnRing(center, 2.2, ParticleTypes.f_123744_, 22);
            spawnRing(center, 4.2, ParticleTypes.f_175834_, 32);
            spawnRing(center, 6.3, ParticleTypes.f_123797_, 44);
            level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.15, center.f_82481_,
                    46, 2.8, 0.25, 2.8, 0.045);
            level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 0.25, center.f_82481_,
                    64, 3.2, 0.55, 3.2, 0.09);
            level.m_8767_(ParticleTypes.f_123759_, center.f_82479_, center.f_82480_ + 0.1, center.f_82481_,
                    72, 3.3, 0.18, 3.3, 0.13);
            level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.15, center.f_82481_,
                    52, 3.0, 0.2, 3.0, 0.075);
            level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.35, center.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(ParticleTypes.f_123813_,
                    center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, 7, 2.0, 0.3, 2.0, 0.0);
            level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.65, center.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        private void performFirstArcLanding(Vec3 center) {
            // Light landing hit without magic damage or fire.
            damageArea(center, 3.6, 2.0F, 0.0F, 0.55, 0);
            spawnRing(center, 1.5, ParticleTypes.f_123759_, 16);
            spawnRing(center, 3.6, ParticleTypes.f_123797_, 28);
            level.m_8767_(ParticleTypes.f_123759_,
                    center.f_82479_, center.f_82480_ + 0.12, center.f_82481_,
                    34, 1.65, 0.16, 1.65, 0.09);
            level.m_8767_(ParticleTypes.f_123796_,
                    center.f_82479_, center.f_82480_ + 0.08, center.f_82481_,
                    24, 1.8, 0.12, 1.8, 0.07);
            level.m_8767_(ParticleTypes.f_123813_,
                    center.f_82479_, center.f_82480_ + 0.35, center.f_82481_, 2, 0.7, 0.2, 0.7, 0.0);
        }

        /**
         * Reads the contact's target before the area damage and pins it afterwards. The hit deals
         * 7.5 physical and 3.0 magic damage within 4.95 blocks, with knockback 0.78 and 2 seconds
         * of fire.
         */
        private void performSpearDirectHit(Vec3 center) {
            LivingEntity directTarget = spearContact == null
                    ? null : spearContact.target();
            damageArea(center, 4.95, 7.5F, 3.0F, 0.78, 2);
            pinDirectSpearTarget(directTarget);
            spawnRing(center, 2.2, ParticleTypes.f_123744_, 20);
            spawnRing(center, 4.84, ParticleTypes.f_175834_, 30);
            level.m_8767_(ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 0.25, center.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
            level.m_8767_(ParticleTypes.f_123813_,
                    center.f_82479_, center.f_82480_ + 0.35, center.f_82481_, 7, 1.1, 0.45, 1.1, 0.0);
            level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_, center.f_82481_,
                    24, 1.5, 0.45, 1.5, 0.035);
            level.m_8767_(ParticleTypes.f_123777_,
                    center.f_82479_, center.f_82480_ + 0.2, center.f_82481_, 20, 1.35, 0.3, 1.35, 0.05);
        }

        /**
         * Casts a block ray from 2 blocks above to 48 blocks below the point and returns the spot
         * 0.06 above the surface it hits.
         */
        private Vec3 findSpearAnchor(Vec3 around) {
            Vec3 start = around.m_82520_(0.0, 2.0, 0.0);
            Vec3 end = around.m_82520_(0.0, -48.0, 0.0);
            BlockHitResult hit = level.m_45547_(new ClipContext(
                    start,
                    end,
                    ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE,
                    commander));
            if (hit.m_6662_() == HitResult.Type.BLOCK) {
                return hit.m_82450_().m_82520_(0.0, 0.06, 0.0);
            }
            // Without a block hit below, fall back to a nearby ground search.
            return findGroundPosition(around.f_82479_, around.f_82481_, around.f_82480_, 16)
                    .orElse(around)
                    .m_82520_(0.0, 0.06, 0.0);
        }

        /**
         * At embedded tick 20, pulls everything targetable within 13.2 blocks horizontally and 6
         * vertically toward the spear. Each such entity takes 2.0 mob-attack damage and, when
         * pulled, is slowed for 60 ticks at amplifier 1.
         */
        private void performSpearVortex() {
            if (comboCenter == null) {
                return;
            }
            if (spear != null) {
                spear.pull(comboCenter, 13.2F);
            }
            double radius = 13.2;
            AABB area = new AABB(comboCenter, comboCenter).m_82377_(radius, 6.0, radius);
            for (LivingEntity enemy : level.m_6443_(
                    LivingEntity.class,
                    area,
                    entity -> LegionRelations.canTarget(commander, entity))) {
                // Entities that the sanctuary rules shield from the commander at this position are
                // skipped.
                if (!DoriaSanctuaryRules.checkEntityFromPosition(
                        DoriaSanctuaryRules.responsibleEntity(commander), level, comboCenter, enemy).allowed()) continue;
                // Clearing the invulnerability ticks lets this hit land even on an entity that was
                // struck moments ago.
                enemy.f_19802_ = 0;
                boolean damaged = enemy.m_6469_(
                        commander.m_269291_().m_269333_(commander), 2.0F);
                // Damaged mobs that survive turn on the commander.
                if (damaged && enemy instanceof Mob mob && enemy.m_6084_()) {
                    mob.m_6710_(commander);
                }
                Vec3 pull = comboCenter.m_82546_(enemy.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                // Pull enemies horizontally toward the spear and slow them.
                if (pull.m_82556_() > 0.04) {
                    // Pull strength grows with distance and stops at 1.65: at 5 blocks it is (0.64
                    // + 0.35) × 1.1 ≈ 1.09, and the cap is reached from about 12.3 blocks.
                    // Entities within 0.2 blocks of the spear are neither pulled nor slowed.
                    double strength = Math.min(1.65,
                            (0.64 + Math.sqrt(pull.m_82556_()) * 0.07) * 1.1);
                    Vec3 direction = pull.m_82541_().m_82490_(strength);
                    enemy.m_5997_(direction.f_82479_, 0.24,
                            direction.f_82481_);
                    enemy.m_7292_(new MobEffectInstance(
                            MobEffects.f_19597_, 60,
                            1, false, false, true));
                }
            }
        }

        /**
         * Discards the embedded spear, deals 8.4 physical and 4.2 magic damage within 5.819 blocks
         * with knockback 1.265 and 3 seconds of fire, then frees the pinned target.
         */
        private void performMeteorImpact(Vec3 center) {
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.IMPACT,
                    center, 5.819F);
            // Remove the embedded spear on impact.
            if (spear != null && !spear.isRemoved()) {
                spear.discard();
                spear = null;
            }
            damageArea(center, 5.819, 8.4F, 4.2F, 1.265,
                    3);
            releasePinnedSpearTarget();
            spawnRing(center, 2.53, ParticleTypes.f_123744_, 18);
            spawnRing(center, 5.175, ParticleTypes.f_123797_, 24);
            level.m_8767_(ParticleTypes.f_123813_,
                    center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 8, 1.7, 0.7, 1.7, 0.0);
            level.m_8767_(ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_,
                    30, 2.0, 0.25, 2.0, 0.04);
            level.m_8767_(ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 0.45, center.f_82481_,
                    54, 2.4, 1.2, 2.4, 0.1);
            level.m_8767_(ParticleTypes.f_175834_, center.f_82479_, center.f_82480_ + 0.35, center.f_82481_,
                    40, 3.0, 0.55, 3.0, 0.06);
            level.m_8767_(ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_,
                    42, 2.2, 0.35, 2.2, 0.06);
            level.m_8767_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 0.8, center.f_82481_,
                    1, 0.0, 0.0, 0.0, 0.0);
        }

        /**
         * Hits every targetable entity except the horse inside a box of half-width radius and
         * half-height radius × 0.55, so corners beyond the radius are included; radius 6.5 reaches
         * 3.575 up and down.
         */
        private void damageArea(Vec3 center,
                                double radius,
                                float physicalDamage,
                                float magicDamage,
                                double knockback,
                                int fireSeconds) {
            AABB area = new AABB(center, center).m_82377_(radius, radius * 0.55, radius);
            for (LivingEntity enemy : level.m_6443_(
                    LivingEntity.class,
                    area,
                    entity -> entity != horse
                            && LegionRelations.canTarget(commander, entity))) {
                if (!DoriaSanctuaryRules.checkEntityFromPosition(
                        DoriaSanctuaryRules.responsibleEntity(commander), level, center, enemy).allowed()) continue;
                // The invulnerability ticks are reset before each of the two hits, so the magic
                // hit is not soaked up by the immunity the physical hit just started.
                enemy.f_19802_ = 0;
                boolean damaged = enemy.m_6469_(
                        commander.m_269291_().m_269333_(commander), physicalDamage);
                if (magicDamage > 0.0F && enemy.m_6084_()) {
                    enemy.f_19802_ = 0;
                    damaged |= enemy.m_6469_(
                            commander.m_269291_().m_269425_(), magicDamage);
                }
                // Fire, aggro and knockback apply only when at least one of the hits did damage.
                if (!damaged) {
                    continue;
                }
                if (fireSeconds > 0 && enemy.m_6084_()) {
                    enemy.m_20254_(fireSeconds);
                }
                if (enemy instanceof Mob mob && enemy.m_6084_()) {
                    mob.m_6710_(commander);
                }
                // Knockback pushes horizontally away from the centre, with a lift of knockback ×
                // 0.25 capped at 0.35: 0.25 for the stomp, 0.1375 for the first landing and about
                // 0.316 for the impact.
                Vec3 push = enemy.m_20182_().m_82546_(center).m_82542_(1.0, 0.0, 1.0);
                if (push.m_82556_() > 1.0e-3) {
                    Vec3 direction = push.m_82541_().m_82490_(knockback);
                    enemy.m_5997_(direction.f_82479_, Math.min(0.35, knockback * 0.25), direction.f_82481_);
                }
            }
        }

        /**
         * Pins only a living target that is still present in this level, may be targeted, and that
         * the sanctuary rules let the commander affect.
         */
        private void pinDirectSpearTarget(LivingEntity target) {
            if (target == null || !target.m_6084_() || target.m_213877_()
                    || target.m_9236_() != level
                    || !LegionRelations.canTarget(commander, target)
                    || !DoriaSanctuaryRules.checkEntities(
                    DoriaSanctuaryRules.responsibleEntity(commander), commander, target).allowed()) {
                return;
            }
            pinnedTarget = target;
            pinnedTargetPosition = target.m_20182_();
            maintainPinnedTarget();
        }

        /**
         * On every call, returns the pinned entity to its stored position with no motion and no
         * fall distance, and stops its pathing if it is a mob.
         */
        private void maintainPinnedTarget() {
            if (pinnedTarget == null || !pinnedTarget.m_6084_()
                    || pinnedTarget.m_213877_() || pinnedTarget.m_9236_() != level) {
                return;
            }
            pinnedTarget.m_6021_(pinnedTargetPosition.f_82479_,
                    pinnedTargetPosition.f_82480_, pinnedTargetPosition.f_82481_);
            pinnedTarget.m_20256_(Vec3.f_82478_);
            pinnedTarget.f_19789_ = 0.0F;
            pinnedTarget.f_19864_ = true;
            if (pinnedTarget instanceof Mob mob) {
                mob.m_21573_().m_26573_();
            }
        }

        private void releasePinnedSpearTarget() {
            pinnedTarget = null;
            pinnedTargetPosition = null;
        }

        /**
         * Shoves targetable entities that touch the horse's box, grown by 0.85 sideways and 0.3
         * vertically, 0.28 outward with a lift of 0.06. An entity exactly at the horse's centre is
         * pushed along the ride direction instead.
         */
        private void pushNearbyEnemies() {
            AABB path = horse.m_20191_().m_82377_(0.85, 0.3, 0.85);
            for (LivingEntity enemy : level.m_6443_(
                    LivingEntity.class,
                    path,
                    entity -> LegionRelations.canTarget(commander, entity))) {
                if (!DoriaSanctuaryRules.checkEntities(
                        DoriaSanctuaryRules.responsibleEntity(commander), horse, enemy).allowed()) continue;
                Vec3 push = enemy.m_20182_().m_82546_(horse.m_20182_()).m_82542_(1.0, 0.0, 1.0);
                if (push.m_82556_() < 1.0e-3) {
                    push = rideDirection;
                }
                if (push.m_82556_() > 1.0e-3) {
                    Vec3 direction = push.m_82541_().m_82490_(0.28);
                    enemy.m_5997_(direction.f_82479_, 0.06, direction.f_82481_);
                }
            }
        }

        /**
         * Uses the target anchor when it is within 12 blocks, otherwise a point 4.5 blocks toward
         * it, so leaps stay near the horse.
         */
        private Vec3 selectNearbyManeuverCenter() {
            Vec3 desired = targetPoint();
            if (horizontalDistance(horse.m_20182_(), desired) <= 12.0) {
                return desired;
            }
            Vec3 direction = horizontalDirection(horse.m_20182_(), desired);
            return horse.m_20182_().m_82549_(direction.m_82490_(4.5));
        }

        private Vec3 targetPoint() {
            return targetAnchor;
        }

        private Vec3 battlefieldAnchor(LivingEntity candidate) {
            // Search up to 96 blocks around the target's height for ground;
            // otherwise use the target's own position.
            return findGroundPosition(
                    candidate.m_20185_(), candidate.m_20189_(), candidate.m_20186_(), 96)
                    .orElse(candidate.m_20182_());
        }

        /**
         * Tries floor layers outward from one block below the reference height, below before above
         * at each distance. For a reference of 64.0 the order is 63, 62, 64, 61, 65 and so on, up
         * to searchRange either way.
         */
        private Optional<Vec3> findGroundPosition(double x, double z,
                                                  double referenceY,
                                                  int searchRange) {
            int baseFloorY = Mth.m_14107_(referenceY) - 1;
            for (int distance = 0; distance <= searchRange; distance++) {
                Optional<Vec3> below = groundCandidate(x, z, baseFloorY - distance);
                if (below.isPresent()) {
                    return below;
                }
                if (distance > 0) {
                    Optional<Vec3> above = groundCandidate(x, z, baseFloorY + distance);
                    if (above.isPresent()) {
                        return above;
                    }
                }
            }
            return Optional.empty();
        }

        /**
         * A floor is usable when it lies within build height, has a collision shape, has no fluid
         * just above its top, is inside the world border and leaves room for the mounted horse.
         * The returned y is the top of that shape, for example 63.5 for a bottom slab at 63.
         */
        private Optional<Vec3> groundCandidate(double x, double z, int floorY) {
            if (floorY < level.m_141937_() || floorY >= level.m_151558_()) {
                return Optional.empty();
            }
            BlockPos floor = new BlockPos(Mth.m_14107_(x), floorY, Mth.m_14107_(z));
            // The true collision top supports bottom slabs, trapdoors and other
            // partial-height surfaces.
            VoxelShape shape = level.m_8055_(floor).m_60812_(level, floor);
            // Air and other blocks without a collision shape cannot be stood on.
            if (shape.m_83281_()) {
                return Optional.empty();
            }
            Vec3 candidate = new Vec3(
                    x, floorY + shape.m_83297_(Direction.Axis.Y), z);
            // Rejects standing spots filled with fluid.
            if (!level.m_6425_(BlockPos.m_274446_(candidate.m_82520_(0.0, 0.05, 0.0))).m_76178_()) {
                return Optional.empty();
            }
            if (!level.m_6857_().m_61937_(BlockPos.m_274446_(candidate))) {
                return Optional.empty();
            }
            return isMountedPositionClear(candidate) ? Optional.of(candidate) : Optional.empty();
        }

        /**
         * The horse's box, moved to the position and raised by RIDER_HEADROOM, must overlap no
         * block collision shape.
         */
        private boolean isMountedPositionClear(Vec3 position) {
            AABB horseBox = horse.m_20191_().m_82386_(
                    position.f_82479_ - horse.m_20185_(),
                    position.f_82480_ - horse.m_20186_(),
                    position.f_82481_ - horse.m_20189_());
            AABB mountedBox = new AABB(
                    horseBox.f_82288_, horseBox.f_82289_, horseBox.f_82290_,
                    horseBox.f_82291_, horseBox.f_82292_ + RIDER_HEADROOM, horseBox.f_82293_);
            return !level.m_186434_(horse, mountedBox).iterator().hasNext();
        }

        /**
         * Probes evenly spaced points from the first step to the destination, but never the start
         * point. A 1.0-block move gives 4 probes at 0.25, 0.5, 0.75 and 1.0, and a zero-length
         * move still checks the destination once.
         */
        private boolean isMovementPathClear(Vec3 from, Vec3 to) {
            double distance = from.m_82554_(to);
            int samples = Math.max(1, Mth.m_14165_(distance / MOVEMENT_SAMPLE_DISTANCE));
            for (int sample = 1; sample <= samples; sample++) {
                Vec3 probe = from.m_165921_(to, sample / (double) samples);
                if (!isMountedPositionClear(probe)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Sends the HOLD cue and the start sound. The sound goes only to players in this level
         * within 64 blocks of the commander, and those players are remembered.
         */
        private void playSummonEffect() {
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.HOLD,
                    horse.m_20182_(), 0.0F);
            spawnRing(horse.m_20182_(), 1.4, ParticleTypes.f_123744_, 14);
            level.m_8767_(ParticleTypes.f_123777_,
                    horse.m_20185_(), horse.m_20186_() + 0.2, horse.m_20189_(),
                    20, 0.8, 0.25, 0.8, 0.03);

            MeteorFallSoundPacket startPacket = new MeteorFallSoundPacket(
                    commander.m_20148_(), commander.m_19879_(), true,
                    commander.m_20185_(), commander.m_20186_(), commander.m_20189_());
            double radiusSqr = SOUND_TRACKING_RADIUS * SOUND_TRACKING_RADIUS;
            for (ServerPlayer player : level.m_6907_()) {
                // Track listeners for this cast so the stop packet reaches
                // them even after the commander has moved away.
                if (player.m_20280_(commander) > radiusSqr) {
                    continue;
                }
                ModMessages.sendToPlayer(startPacket, player);
                soundListeners.add(player.m_20148_());
            }
        }

        /**
         * Sends the stop packet to every remembered listener who is still online, looked up by
         * UUID in the server player list, then forgets them all, so a second call sends nothing.
         */
        private void stopSkillSound() {
            if (soundListeners.isEmpty() || level.m_7654_() == null) {
                return;
            }
            MeteorFallSoundPacket stopPacket = new MeteorFallSoundPacket(
                    commander.m_20148_(), commander.m_19879_(), false,
                    commander.m_20185_(), commander.m_20186_(), commander.m_20189_());
            for (UUID listenerId : soundListeners) {
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(listenerId);
                if (player != null) {
                    ModMessages.sendToPlayer(stopPacket, player);
                }
            }
            soundListeners.clear();
        }

        /**
         * Ground trail after each successful step; energetic rides add more particles and a burst
         * every 5 phase ticks.
         */
        private void gallopTrail(boolean energetic) {
            int flameCount = energetic ? 7 : 4;
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(),
                    horse.m_20186_() + 0.15, horse.m_20189_(), flameCount, 0.35,
                    0.08, 0.35, 0.015);
            level.m_8767_(ParticleTypes.f_175834_,
                    horse.m_20185_(), horse.m_20186_() + 0.18, horse.m_20189_(),
                    energetic ? 3 : 2, 0.22, 0.08, 0.22, 0.012);
            level.m_8767_(ParticleTypes.f_123796_,
                    horse.m_20185_(), horse.m_20186_() + 0.05, horse.m_20189_(),
                    2, 0.3, 0.04, 0.3, 0.015);
            if (energetic && phaseTick % 5 == 0) {
                level.m_8767_(ParticleTypes.f_123756_,
                        horse.m_20185_(), horse.m_20186_() + 0.1, horse.m_20189_(),
                        2, 0.25, 0.05, 0.25, 0.0);
            }
        }

        /**
         * Within 0.1 of the middle of the arc the trail thins out.
         */
        private void aerialTrail(double progress) {
            boolean nearApex = Math.abs(progress - 0.5) < 0.1;
            level.m_8767_(ParticleTypes.f_123744_, horse.m_20185_(),
                    horse.m_20186_() + 0.35, horse.m_20189_(), nearApex ? 7 : 11,
                    0.55, 0.38, 0.55, 0.025);
            level.m_8767_(ParticleTypes.f_175834_,
                    horse.m_20185_(), horse.m_20186_() + 0.3, horse.m_20189_(),
                    nearApex ? 3 : 5, 0.32, 0.25, 0.32, 0.02);
            level.m_8767_(ParticleTypes.f_123777_,
                    horse.m_20185_(), horse.m_20186_() + 0.2, horse.m_20189_(),
                    nearApex ? 2 : 3, 0.3, 0.2, 0.3, 0.015);
        }

        /**
         * Phase movement goes through here. The move is rejected when any probe along the path is
         * blocked; otherwise the horse is teleported, gravity is switched off for aerial moves,
         * motion is cleared and the change is marked for clients. Callers treat false as blocked.
         */
        private boolean moveHorse(Vec3 position, boolean aerial) {
            if (!isMovementPathClear(horse.m_20182_(), position)) {
                return false;
            }
            horse.f_19794_ = false;
            horse.m_20242_(aerial);
            horse.m_20256_(Vec3.f_82478_);
            horse.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, horse.m_146908_(), 0.0F);
            horse.f_19864_ = true;
            return true;
        }

        /**
         * Turns the horse toward the anchor. With a valid target, it also eases the commander's
         * head to at most 55 degrees from its body at 10 degrees per tick, and its pitch to within
         * plus or minus 30 degrees at 6 degrees per tick.
         */
        private void faceTarget() {
            face(horizontalDirection(horse.m_20182_(), targetPoint()));
            if (!isCurrentTargetValid()) {
                return;
            }
            // Follow the current target with the head without turning the
            // mounted body.
            Vec3 look = target.m_146892_().m_82546_(commander.m_146892_());
            double horizontal = Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_);
            float desiredHeadYaw = yawFromDirection(look);
            float relativeYaw = Mth.m_14036_(
                    Mth.m_14177_(desiredHeadYaw - commander.f_20883_), -55.0F, 55.0F);
            float headYaw = Mth.m_14148_(commander.m_6080_(),
                    commander.f_20883_ + relativeYaw, 10.0F);
            // 57.2957763671875 converts radians to degrees, and the minus sign makes looking up a
            // negative pitch.
            float desiredPitch = (float) -(Mth.m_14136_(look.f_82480_, horizontal) * 57.2957763671875);
            commander.m_5616_(headYaw);
            commander.m_146926_(Mth.m_14148_(commander.m_146909_(),
                    Mth.m_14036_(desiredPitch, -30.0F, 30.0F), 6.0F));
        }

        /**
         * Ignores near-zero directions, so facing stays the same when there is nowhere to go.
         * Otherwise the direction becomes the ride direction: the horse turns up to 12 degrees,
         * the body up to 14 degrees toward the horse and the head up to 16 degrees per tick, while
         * pitch levels off.
         */
        private void face(Vec3 direction) {
            if (direction.m_82556_() < 1.0e-3) {
                return;
            }
            rideDirection = direction;
            float desiredYaw = yawFromDirection(direction);
            // Turn the horse, rider body and head gradually toward the
            // ride direction.
            float horseYaw = Mth.m_14148_(horse.m_146908_(), desiredYaw, 12.0F);
            float commanderYaw = Mth.m_14148_(commander.f_20883_, horseYaw, 14.0F);
            float headYaw = Mth.m_14148_(commander.m_6080_(), commanderYaw, 16.0F);
            horse.m_146922_(horseYaw);
            horse.f_20883_ = horseYaw;
            horse.m_5616_(horseYaw);
            commander.m_146922_(commanderYaw);
            commander.f_20883_ = commanderYaw;
            commander.m_5616_(headYaw);
            commander.m_146926_(Mth.m_14148_(commander.m_146909_(), 0.0F, 6.0F));
        }

        /**
         * Converts a horizontal direction to Minecraft yaw: +Z gives 0 degrees and -X gives 90.
         */
        private static float yawFromDirection(Vec3 direction) {
            return (float) (Mth.m_14136_(direction.f_82481_, direction.f_82479_) * 57.2957763671875) - 90.0F;
        }

        /**
         * Resets phaseTick, and sends the ASCENT cue on entering FINAL_ARC and the DIVE cue on
         * entering METEOR_DIVE.
         */
        private void enterPhase(Phase next) {
            phase = next;
            phaseTick = 0;
            if (next == Phase.FINAL_ARC) {
                MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.ASCENT,
                        horse.m_20182_(), 3.0F);
            }
            if (next == Phase.METEOR_DIVE) {
                MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.DIVE,
                        horse.m_20182_(), 7.0F);
            }
        }

        /**
         * Undoes the cast. It stops the sound (on shutdown it only forgets the listeners), sends
         * the STOP cue and discards the spear. A commander that is still present gets its weapon
         * back, is dismounted, and has its saved AI and invulnerability restored with gravity on
         * and no motion. Finally the horse stops rearing and is discarded.
         */
        private void cleanup(boolean serverStopping) {
            if (serverStopping) {
                soundListeners.clear();
            } else {
                stopSkillSound();
            }
            MeteorWarSpear.cue(level, horse, MeteorVfxPacket.Phase.STOP,
                    horse.m_20182_(), 0.0F);
            if (spear != null && !spear.isRemoved()) {
                spear.discard();
            }
            if (!commander.m_213877_()) {
                restoreOriginalWeapon();
                if (commander.m_20202_() == horse) {
                    commander.m_8127_();
                }
                commander.m_21557_(commanderWasNoAi);
                commander.m_20331_(commanderWasInvulnerable);
                commander.m_20242_(false);
                commander.m_20256_(Vec3.f_82478_);
                commander.f_19864_ = true;
                // The mount lock records a finished cast only during normal play.
                if (!serverStopping) {
                    MountedUltimateLock.markFinished(commander);
                }
            }
            if (!horse.m_213877_()) {
                horse.m_30665_(false);
                if (!serverStopping) {
                    level.m_8767_(ParticleTypes.f_123759_,
                            horse.m_20185_(), horse.m_20186_() + 0.6, horse.m_20189_(),
                            18, 0.7, 0.6, 0.7, 0.04);
                }
                horse.m_146870_();
            }
        }

        /**
         * Places count single particles evenly around a circle 0.08 above the centre; 24 particles
         * are 15 degrees apart.
         */
        private void spawnRing(Vec3 center,
                               double radius,
                               SimpleParticleType particle,
                               int count) {
            for (int i = 0; i < count; i++) {
                double angle = Math.PI * 2.0 * i / count;
                level.m_8767_(particle,
                        center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 0.08,
                        center.f_82481_ + Math.sin(angle) * radius,
                        1, 0.0, 0.0, 0.0, 0.0);
            }
        }

        /**
         * Like spawnRing, but rotated, and with a vertical wave of plus or minus 0.12 that moves
         * with spearEmbeddedTick; every other point adds a second particle 0.24 higher.
         */
        private void spawnContractingFireRing(Vec3 center, double radius,
                                              double rotation, int count) {
            for (int i = 0; i < count; i++) {
                double angle = rotation + Math.PI * 2.0 * i / count;
                double x = center.f_82479_ + Math.cos(angle) * radius;
                double z = center.f_82481_ + Math.sin(angle) * radius;
                double wave = Math.sin(angle * 3.0 + spearEmbeddedTick * 0.25) * 0.12;
                level.m_8767_(ParticleTypes.f_123744_, x, center.f_82480_ + 0.18 + wave, z,
                        1, 0.0, 0.025, 0.0, 0.0);
                if (i % 2 == 0) {
                    level.m_8767_(ParticleTypes.f_175834_, x, center.f_82480_ + 0.42 + wave, z,
                            1, 0.0, 0.02, 0.0, 0.0);
                }
            }
        }

        /**
         * Flat unit direction, or zero when the points are within about 0.03 blocks horizontally,
         * which callers test with lengthSqr.
         */
        private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
            Vec3 difference = to.m_82546_(from).m_82542_(1.0, 0.0, 1.0);
            return difference.m_82556_() < 1.0e-3 ? Vec3.f_82478_ : difference.m_82541_();
        }

        /**
         * Distance that ignores height.
         */
        private static double horizontalDistance(Vec3 first, Vec3 second) {
            double x = first.f_82479_ - second.f_82479_;
            double z = first.f_82481_ - second.f_82481_;
            return Math.sqrt(x * x + z * z);
        }
    }
}
