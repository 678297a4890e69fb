/*
 * Runs a scripted ultimate for a high-rank "huguan" Legion commander, driven by the server tick.
 * tryStart checks the commander, picks up to five targets and registers one BlinkAssaultCast per
 * commander UUID in a shared static map. onServerTick advances every cast at the end of each
 * server tick and, when a cast's tick returns false, calls finish on it and removes it.
 * onServerStopping does the same for all casts at once. Each cast records the commander's weapon,
 * flags and target when it starts, takes over its movement for the whole sequence, and finish
 * writes that record back.
 */
package com.example.mymod.kingarmor.legion.ability;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.legion.LegionManager;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.kingarmor.legion.LegionThreatManager;
import com.example.mymod.kingarmor.relic.FoxHunt;
import com.example.mymod.kingarmor.relic.FoxHuntTimeline;
import com.example.mymod.kingarmor.relic.SpiritFoxBowHandler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ultimate of a high-rank "huguan" commander: it steps back, aims and fires a
 * volley at up to five targets, then blinks through each marked target in
 * turn, returns to its starting spot and finally bursts the stored cuts.
 */
@Mod.EventBusSubscriber(
    modid = "fantasyweapons",
    bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class HuguanBlinkAssaultHandler {
    /**
     * Upper bound on targets per cast, counting the commander's current target and the owner's
     * recent threat as well as the nearest-by-distance fill.
     */
    private static final int MAX_TARGETS = 5;
    /**
     * Search radius in blocks; isValidTarget also compares squared distance against 28 * 28 = 784,
     * so entities in the corners of the search box are excluded.
     */
    private static final double TARGET_RANGE = 28.0D;
    /**
     * Ticks 1 to 12 of a cast are the backstep leap.
     */
    private static final int BACKSTEP_TICKS = 12;
    /**
     * Ticks 13 to 47 are the aim phase; its sound and lock cues fire on set ticks within this
     * window.
     */
    private static final int AIM_TICKS = 36;
    /**
     * Works out to 12 + 36 = 48, the tick the volley lands; later phases are timed as offsets from
     * it.
     */
    private static final int VOLLEY_HIT_TICK = BACKSTEP_TICKS + AIM_TICKS;
    /**
     * Splash around each cut target when the stored cuts burst.
     */
    private static final double BLINK_SPLASH_RADIUS = 1.0D;
    /**
     * Physical damage dealt by the burst splash to each other hostile entity near a cut target.
     */
    private static final float BLINK_SPLASH_DAMAGE = 4.0F;

    /**
     * Holds the one running cast for each commander, keyed by commander UUID. tryStart adds
     * entries, onServerTick drops finished ones through its iterator, and onServerStopping clears
     * the whole map.
     */
    private static final Map<UUID, BlinkAssaultCast> ACTIVE_CASTS =
        new HashMap<>();

    private HuguanBlinkAssaultHandler() {}

    /**
     * True while a cast for this commander is still registered, which includes its return and
     * burst phases.
     */
    public static boolean isActive(Skeleton commander) {
        return ACTIVE_CASTS.containsKey(commander.m_20148_());
    }

    public static boolean tryStart(
        ServerPlayer owner,
        Skeleton commander
    ) {
        // All of these checks are cheap and run before any entity search. A commander that is not
        // in a server level, already has a cast running, is not high rank, has a different
        // LegionType or is still on cooldown is rejected straight away.
        if (!(commander.m_9236_() instanceof ServerLevel level)
            || ACTIVE_CASTS.containsKey(commander.m_20148_())
            || !LegionManager.isHighRank(commander)
            || !"huguan".equals(
                commander.getPersistentData()
                    .m_128461_("LegionType"))
            || !LegionCommanderUltimateCooldown.isReady(
                commander)) {
            return false;
        }

        // Targets are gathered before the cooldown starts, so a cast that finds nobody to hit does
        // not use up the ultimate.
        List<LivingEntity> targets =
            findTargets(owner, commander);
        // tryBegin may still refuse at this point; in that case nothing has been registered or
        // changed on the commander.
        if (targets.isEmpty()
            || !LegionCommanderUltimateCooldown.tryBegin(commander)) {
            return false;
        }

        BlinkAssaultCast cast =
            new BlinkAssaultCast(level, commander, targets);
        // The cast is registered before begin runs, so isActive already reports true while begin
        // freezes the commander.
        ACTIVE_CASTS.put(commander.m_20148_(), cast);
        cast.begin();
        return true;
    }

    /**
     * The LinkedHashMap removes duplicate UUIDs and keeps insertion order, so the commander's
     * current target comes first, then the owner's recent threat, then the nearest others. The
     * first entry becomes the primary target that the backstep leaps away from.
     */
    private static List<LivingEntity> findTargets(
        ServerPlayer owner,
        Skeleton commander
    ) {
        Map<UUID, LivingEntity> selected =
            new LinkedHashMap<>();
        // Each of these two candidates may be null or invalid; addIfValid skips such a candidate
        // without taking up a slot.
        addIfValid(selected, commander,
            commander.m_5448_());
        addIfValid(selected, commander,
            LegionThreatManager.recentThreat(owner)
                .orElse(null));

        // Example: if both priority targets were accepted, 5 - 2 = 3 slots are left for the
        // distance fill.
        int remaining =
            MAX_TARGETS - selected.size();
        if (remaining > 0) {
            // Candidates are sorted by squared distance to the commander. Entities already chosen
            // are filtered out before the limit is applied, so a duplicate never uses up a slot.
            commander.m_9236_().m_6443_(
                LivingEntity.class,
                commander.m_20191_()
                    .m_82400_(TARGET_RANGE),
                entity ->
                    isValidTarget(commander, entity))
                .stream()
                .sorted(Comparator.comparingDouble(
                    commander::m_20280_))
                .filter(target ->
                    !selected.containsKey(target.m_20148_()))
                .limit(remaining)
                .forEachOrdered(target ->
                    selected.putIfAbsent(
                        target.m_20148_(), target));
        }

        // A copy is returned in selection order; the cast keeps only the UUIDs from it.
        return new ArrayList<>(selected.values());
    }

    private static void addIfValid(
        Map<UUID, LivingEntity> selected,
        Skeleton commander,
        LivingEntity target
    ) {
        // The size check stops a priority candidate from being added once five targets are already
        // held.
        if (selected.size() < MAX_TARGETS
            && isValidTarget(commander, target)) {
            selected.putIfAbsent(
                target.m_20148_(), target);
        }
    }

    /**
     * The commander itself never passes: canTarget returns false for it when it has no owner, and
     * when it has one, because then it is owned by that owner.
     */
    private static boolean isValidTarget(
        Skeleton commander,
        LivingEntity target
    ) {
        // Handles the null priority candidates from findTargets, then requires the same level, a
        // living target, distance within range and a target that Legion rules allow the
        // commander's owner to attack.
        return target != null
            && target.m_9236_()
                == commander.m_9236_()
            && target.m_6084_()
            && commander.m_20280_(target)
                <= TARGET_RANGE * TARGET_RANGE
            && LegionRelations.canTarget(
                commander, target);
    }

    @SubscribeEvent
    public static void onServerTick(
        TickEvent.ServerTickEvent event
    ) {
        // Runs once per server tick at the END phase; when no casts are running, it returns before
        // creating an iterator.
        if (event.phase
                != TickEvent.Phase.END
            || ACTIVE_CASTS.isEmpty()) {
            return;
        }
        // Removing through the iterator lets finished casts be dropped while the map is being
        // walked. finish is called before removal, so the commander is restored on the same tick
        // its cast stops.
        Iterator<BlinkAssaultCast> iterator = ACTIVE_CASTS.values().iterator();
        while (iterator.hasNext()) {
            BlinkAssaultCast cast =
                iterator.next();
            if (!cast.tick()) {
                cast.finish(false);
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopping(
        ServerStoppingEvent event
    ) {
        // Runs before the levels are saved, so commanders are stored with their own weapon, AI and
        // physics. Copied before clearing so finish runs on a snapshot, and it runs with
        // serverStopping=true, which skips the return and sheathe effects.
        List<BlinkAssaultCast> casts =
            List.copyOf(ACTIVE_CASTS.values());
        ACTIVE_CASTS.clear();
        casts.forEach(cast -> cast.finish(true));
    }

    /**
     * One cast in progress. It stores targets as UUIDs and looks them up again in the level
     * whenever they are used, so dead, removed or unloaded targets are skipped at each phase.
     */
    private static final class BlinkAssaultCast {
        /**
         * Level the cast started in; tick ends the cast if the commander is no longer in this
         * level.
         */
        private final ServerLevel level;
        private final Skeleton commander;
        /**
         * UUIDs from findTargets, fixed at construction, in selection order.
         */
        private final List<UUID> selectedTargets;
        /**
         * Targets that were alive when the volley fired; if this list is empty after the volley
         * tick, the cast ends.
         */
        private final List<UUID> markedTargets = new ArrayList<>();
        /**
         * Commander position at cast start; the backstep leaps away from it and returnToOrigin
         * brings the commander back to it.
         */
        private final Vec3 origin;
        private final Vec3 backstepEnd;
        private final float originYaw;
        /**
         * Copied from the main hand so the bow and the blink-phase item can replace the weapon,
         * which finish then puts back.
         */
        private final ItemStack originalWeapon;
        private final boolean originalNoAi;
        private final boolean originalInvulnerable;
        private final boolean originalNoGravity;
        private final boolean originalNoPhysics;
        private final boolean originalAggressive;
        private final LivingEntity originalTarget;
        /**
         * Counts up from 1 on the first tick call; every phase is matched against this counter.
         */
        private int tick;
        /**
         * Position in markedTargets; nextLivingMarkedTarget moves it past every entry it examines,
         * dead ones included.
         */
        private int targetIndex;
        /**
         * Number of blink cuts made so far; it is both the index passed to FoxHunt.cut and the
         * input to the timeline's dash and gap lengths.
         */
        private int cuts;
        /**
         * The first dash is at tick 48 + 11 = 59, five ticks after the blink sequence starts at
         * tick 54.
         */
        private int nextDash = VOLLEY_HIT_TICK + 11;
        /**
         * A value of -1 means the return has not been scheduled yet; once it is set, no further
         * dashes start.
         */
        private int returnTick = -1;
        /**
         * Starts at -1, which tick never equals because tick starts at 1, so no burst can fire
         * before returnToOrigin schedules one.
         */
        private int burstTick = -1;
        private boolean returned;
        private boolean sheathed;
        /**
         * Targets actually struck by a blink. Only these take the burst damage, so a marked target
         * that died before its dash is not included.
         */
        private final List<UUID> cutTargets = new ArrayList<>();

        private BlinkAssaultCast(
            ServerLevel level,
            Skeleton commander,
            List<LivingEntity> targets
        ) {
            this.level = level;
            this.commander = commander;
            this.selectedTargets = targets
                .stream()
                .map(Entity::m_20148_)
                .toList();
            this.origin = commander.m_20182_();
            // targets.get(0) is safe to call here because tryStart builds a cast only from a
            // non-empty list. origin must already be set, because findBackstepEnd reads it.
            this.backstepEnd =
                findBackstepEnd(targets.get(0));
            this.originYaw =
                commander.m_146908_();
            this.originalWeapon =
                commander.m_21205_().m_41777_();
            this.originalNoAi =
                commander.m_21525_();
            this.originalInvulnerable =
                commander.m_20147_();
            this.originalNoGravity =
                commander.m_20068_();
            this.originalNoPhysics =
                commander.f_19794_;
            this.originalAggressive =
                commander.m_5912_();
            this.originalTarget =
                commander.m_5448_();
        }

        /**
         * Stops pathing, clears the target and turns off AI, gravity and collision, so the
         * positions set by the script each tick are not overwritten. Every one of these flags is
         * restored from its recorded value in finish.
         */
        private void begin() {
            commander.m_21573_().m_26573_();
            commander.m_6710_(null);
            commander.m_21557_(true);
            commander.m_20242_(true);
            commander.f_19794_ = true;
            commander.m_20256_(Vec3.f_82478_);
            face(firstLivingTarget());
            level.m_8767_(
                ParticleTypes.f_123759_,
                commander.m_20185_(),
                commander.m_20186_() + 0.3D,
                commander.m_20189_(),
                12,
                0.35D,
                0.12D,
                0.35D,
                0.04D);
            level.m_5594_(
                null,
                commander.m_20183_(),
                SoundEvents.f_12317_,
                SoundSource.HOSTILE,
                0.85F,
                0.72F);
        }

        /**
         * Any tick that returns false ends the cast through finish. The order below matters:
         * movement and volley come first, then the end-if-nothing-marked check, then dash
         * scheduling, then return, then burst.
         */
        private boolean tick() {
            // A dead, removed or level-changed commander ends the cast at once. finish still runs
            // its restore steps unless the commander has been removed.
            if (!commander.m_6084_()
                || commander.m_213877_()
                || commander.m_9236_() != level) {
                return false;
            }

            tick++;
            if (tick <= BACKSTEP_TICKS) {
                tickBackstep();
            } else if (tick < VOLLEY_HIT_TICK) {
                face(firstLivingTarget());
                showAimCharge();
            }

            if (tick == VOLLEY_HIT_TICK) {
                fireVolley();
            }

            // This is checked from tick 49 onward. If the volley found no living targets, the cast
            // stops here; finish then performs the return, and no burst happens.
            if (tick > VOLLEY_HIT_TICK
                && markedTargets.isEmpty()) {
                return false;
            }

            if (tick == VOLLEY_HIT_TICK + 6) {
                beginBlinkSequence();
            }
            // Each dash either strikes the next living mark or schedules the return. When the last
            // mark is struck, the return comes one tick after the dash has run its full length. If
            // no living marks remain, returnTick is set to the current tick, so returnToOrigin
            // runs further down in this same call.
            if (returnTick < 0 && tick == nextDash) {
                LivingEntity target =
                    nextLivingMarkedTarget();
                if (target == null) {
                    returnTick = tick;
                } else {
                    int ticks =
                        FoxHuntTimeline.dashTicks(cuts);
                    performBlinkStrike(target, ticks);
                    if (targetIndex >= markedTargets.size()) {
                        returnTick =
                            tick + ticks + 1;
                    } else {
                        // The gap before the next dash is based on the index of the cut just made
                        // (cuts - 1), because performBlinkStrike has already incremented cuts.
                        nextDash =
                            tick + FoxHuntTimeline.gap(cuts - 1);
                    }
                }
            }
            if (returnTick >= 0
                && tick == returnTick) {
                returnToOrigin();
            }
            if (tick == burstTick) {
                burstCuts();
                return false;
            }
            // The last line of this method keeps the cast alive through the return. burstTick is
            // returnTick + HOME_LEAP + ZANSHIN, which is four ticks before this limit, so the
            // normal path ends through burstCuts.
            return returnTick < 0
                || tick < returnTick
                    + FoxHuntTimeline.HOME_LEAP
                    + FoxHuntTimeline.ZANSHIN
                    + 4;
        }

        /**
         * Moves the commander along a straight line from origin to backstepEnd and adds the vault
         * height on top. Example: at tick 6, progress is 6 / 12 = 0.5, so the commander is halfway
         * along the line and raised by vaultHeight(0.5).
         */
        private void tickBackstep() {
            double progress = Math.min(
                1.0D, tick / (double) BACKSTEP_TICKS);
            Vec3 base = origin.m_165921_(
                backstepEnd, progress);
            double height =
                FoxHuntTimeline.vaultHeight(progress);
            commander.m_7678_(
                base.f_82479_,
                base.f_82480_ + height,
                base.f_82481_,
                commander.m_146908_(),
                0.0F);
            // Flags the commander so that its new position is sent to clients this tick.
            commander.f_19864_ = true;
            face(firstLivingTarget());
            if (tick % 2 == 0) {
                level.m_8767_(
                    ParticleTypes.f_123796_,
                    commander.m_20185_(),
                    commander.m_20186_() + 0.12D,
                    commander.m_20189_(),
                    4, 0.25D, 0.08D, 0.25D, 0.02D);
            }
            // Aiming is set up at the end of the last backstep tick, so tick 13 already falls in
            // the aim branch.
            if (tick == BACKSTEP_TICKS) {
                beginAiming();
            }
        }

        private void beginAiming() {
            // Moves the commander exactly onto backstepEnd, which drops any vault height left from
            // the last backstep position.
            commander.m_7678_(
                backstepEnd.f_82479_,
                backstepEnd.f_82480_,
                backstepEnd.f_82481_,
                commander.m_146908_(),
                0.0F);
            commander.m_21008_(
                InteractionHand.MAIN_HAND,
                new ItemStack(MyMod.SPIRIT_FOX.get()));
            commander.m_21561_(true);
            commander.m_6672_(
                InteractionHand.MAIN_HAND);
            face(firstLivingTarget());
            level.m_5594_(
                null,
                commander.m_20183_(),
                SoundEvents.f_12053_,
                SoundSource.HOSTILE,
                1.1F,
                1.45F);
            // Only selected targets still alive at tick 12 are marked for aiming. The volley
            // checks again who is alive at tick 48.
            List<LivingEntity> marks =
                new ArrayList<>();
            for (UUID id : selectedTargets) {
                LivingEntity target =
                    resolveLiving(id);
                if (target != null
                    && target.m_6084_()) {
                    marks.add(target);
                }
            }
            FoxHunt.aim(commander, marks, AIM_TICKS, false);
        }

        /**
         * Ends the bow draw, then hits each selected target that is alive at tick 48. The entity
         * ids and the aim points at 55% of each target's height go to the volley visual. Each
         * target hit is added to markedTargets for the blink phase.
         */
        private void fireVolley() {
            commander.m_5810_();
            Vec3 start =
                commander.m_146892_();
            List<Integer> struck =
                new ArrayList<>();
            List<Vec3> points =
                new ArrayList<>();
            for (UUID targetId : selectedTargets) {
                LivingEntity target =
                    resolveLiving(targetId);
                if (target == null
                    || !target.m_6084_()) {
                    continue;
                }
                struck.add(target.m_19879_());
                points.add(target.m_20182_()
                    .m_82520_(0, target.m_20206_() * 0.55D, 0));
                // Volley hit: 5 physical damage followed by 3 magic damage.
                dealSplitDamage(target, 5.0F, 3.0F);
                SpiritFoxBowHandler
                    .scheduleAmbush(
                        commander, target);
                markedTargets.add(targetId);
            }
            FoxHunt.volley(
                commander,
                start,
                struck.stream()
                    .mapToInt(Integer::intValue)
                    .toArray(),
                points);
            level.m_5594_(
                null,
                commander.m_20183_(),
                SoundEvents.f_11687_,
                SoundSource.HOSTILE,
                1.5F,
                1.3F);
            level.m_5594_(
                null,
                commander.m_20183_(),
                SoundEvents.f_11847_,
                SoundSource.HOSTILE,
                1.0F,
                1.55F);
        }

        private void beginBlinkSequence() {
            // Runs at tick 54. It ends any item use, clears the aggressive flag, swaps the bow for
            // the blink-phase item and plays the vanish effect, five ticks before the first dash.
            commander.m_5810_();
            commander.m_21561_(false);
            commander.m_21008_(
                InteractionHand.MAIN_HAND,
                new ItemStack(Items.f_42383_));
            FoxHunt.vanish(commander);
        }

        /**
         * Returns the next living mark. Dead or missing entries are skipped and still move the
         * index forward, so a null result means no marks are left.
         */
        private LivingEntity nextLivingMarkedTarget() {
            while (targetIndex < markedTargets.size()) {
                LivingEntity target =
                    resolveLiving(
                        markedTargets.get(targetIndex++));
                if (target != null && target.m_6084_()) {
                    return target;
                }
            }
            return null;
        }

        private void performBlinkStrike(
            LivingEntity target,
            int ticks
        ) {
            // Only the horizontal offset is kept, and the commander is placed 1.15 blocks beyond
            // the target along it. If the target is within about 0.1 blocks horizontally, the
            // direction falls back to +X so that normalising does not divide by zero.
            Vec3 from =
                commander.m_20182_();
            Vec3 travel =
                target.m_20182_().m_82546_(from)
                    .m_82542_(1.0D, 0.0D, 1.0D);
            if (travel.m_82556_() < 0.01D) {
                travel = new Vec3(1.0D, 0.0D, 0.0D);
            }
            Vec3 destination =
                target.m_20182_().m_82549_(
                    travel.m_82541_().m_82490_(1.15D));
            // The 0.01 lower bound keeps the division below from dividing by zero. Example: from
            // 10 blocks away on flat ground, the destination is 11.15 blocks away, so the target
            // is passed at about 10 / 11.15 ≈ 0.90 of the dash.
            double reach = Math.max(
                0.01D,
                from.m_82554_(destination));
            FoxHunt.dash(
                commander, from, destination, ticks,
                false);
            FoxHunt.cut(
                commander, target, cuts++,
                FoxHuntTimeline.passDelay(
                    from.m_82554_(
                        target.m_20182_()) / reach,
                    ticks));
            cutTargets.add(target.m_20148_());
            // The server position moves to the destination at once, facing the direction of
            // travel; the dash visual spreads the movement over the given ticks.
            commander.m_7678_(
                destination.f_82479_,
                destination.f_82480_,
                destination.f_82481_,
                yawToward(from, destination),
                0.0F);
            commander.f_19864_ = true;
            level.m_5594_(
                null,
                target.m_20183_(),
                SoundEvents.f_12317_,
                SoundSource.HOSTILE,
                0.9F,
                1.5F + level.m_213780_()
                        .m_188501_() * 0.2F);
        }

        /**
         * Runs once, at burstTick. Each living cut target takes 10 physical and 3 magic damage,
         * and hostile entities within one block of it take the splash.
         */
        private void burstCuts() {
            for (UUID id : cutTargets) {
                LivingEntity target =
                    resolveLiving(id);
                if (target != null
                    && target.m_6084_()) {
                    dealSplitDamage(target, 10.0F, 3.0F);
                    dealBlinkSplashDamage(target);
                    spawnBladeFlash(target);
                }
            }
        }

        /**
         * Guarded by returned, so the scheduled return and the one in finish can never both run.
         */
        private void returnToOrigin() {
            if (returned) return;
            returned = true;
            FoxHunt.back(
                commander,
                commander.m_20182_(),
                origin,
                FoxHuntTimeline.HOME_LEAP);
            FoxHunt.sheathe(
                commander,
                16);
            sheathed = true;
            // Schedules the burst after the home leap and the pause that follows it have played
            // out.
            burstTick = tick
                + FoxHuntTimeline.HOME_LEAP
                + FoxHuntTimeline.ZANSHIN;
            // Puts the commander straight back at origin with its starting yaw; the back leap is
            // only a visual.
            commander.m_7678_(
                origin.f_82479_,
                origin.f_82480_,
                origin.f_82481_,
                originYaw,
                0.0F);
            commander.f_19864_ = true;
            level.m_5594_(
                null,
                BlockPos.m_274446_(origin),
                SoundEvents.f_11953_,
                SoundSource.HOSTILE,
                0.9F,
                1.1F);
        }

        /**
         * Does nothing if the sanctuary rules refuse the hit. The hurt-immunity timer is cleared
         * before each hit, so the magic hit is not absorbed by the immunity left from the physical
         * one. The magic hit only happens if the target survived the physical one.
         */
        private void dealSplitDamage(
            LivingEntity target,
            float physical,
            float magic
        ) {
            if (!DoriaSanctuaryRules.checkEntities(
                DoriaSanctuaryRules.responsibleEntity(commander),
                commander,
                target).allowed()) {
                return;
            }
            target.f_19802_ = 0;
            boolean damaged =
                target.m_6469_(
                    commander.m_269291_()
                        .m_269333_(commander),
                    physical);
            if (target.m_6084_()) {
                target.f_19802_ = 0;
                damaged |= target.m_6469_(
                    commander.m_269291_()
                        .m_269425_(),
                    magic);
            }
            // A mob that took either hit and is still alive switches its target to the commander.
            if (damaged
                && target instanceof Mob mob
                && target.m_6084_()) {
                mob.m_6710_(commander);
            }
        }

        private void dealBlinkSplashDamage(
            LivingEntity primaryTarget
        ) {
            AABB area =
                primaryTarget.m_20191_()
                    .m_82400_(
                        BLINK_SPLASH_RADIUS);
            // The primary target is excluded because burstCuts has already damaged it, and only
            // entities the owner may attack are hit.
            for (LivingEntity nearby :
                level.m_6443_(
                    LivingEntity.class,
                    area,
                    entity ->
                        entity != primaryTarget
                            && entity.m_6084_()
                            && LegionRelations.canTarget(
                                commander, entity))) {
                if (!DoriaSanctuaryRules.checkEntities(
                    DoriaSanctuaryRules.responsibleEntity(commander),
                    commander,
                    nearby).allowed()) {
                    continue;
                }
                nearby.f_19802_ = 0;
                if (!nearby.m_6469_(
                    commander.m_269291_()
                        .m_269333_(commander),
                    BLINK_SPLASH_DAMAGE)) {
                    // A hit that does not register neither turns the mob against the commander nor
                    // shows particles.
                    continue;
                }
                if (nearby instanceof Mob mob
                    && nearby.m_6084_()) {
                    mob.m_6710_(commander);
                }
                level.m_8767_(
                    ParticleTypes.f_123797_,
                    nearby.m_20185_(),
                    nearby.m_20186_()
                        + nearby.m_20206_() * 0.5D,
                    nearby.m_20189_(),
                    5, 0.25D, 0.3D, 0.25D, 0.08D);
            }
        }

        /**
         * Called for ticks 13 to 47. Aim tick 18 (tick 30) plays the draw sound and aim tick 30
         * (tick 42) triggers the lock, six ticks before the volley.
         */
        private void showAimCharge() {
            int aimTick =
                tick - BACKSTEP_TICKS;
            if (aimTick == 18) {
                level.m_5594_(
                    null,
                    commander.m_20183_(),
                    SoundEvents.f_11871_,
                    SoundSource.HOSTILE,
                    0.8F,
                    0.72F);
            }
            if (aimTick == 30) {
                FoxHunt.lock(commander);
            }
        }

        private void spawnBladeFlash(
            LivingEntity target
        ) {
            double y =
                target.m_20186_()
                    + target.m_20206_() * 0.55D;
            level.m_8767_(
                ParticleTypes.f_123797_,
                target.m_20185_(),
                y,
                target.m_20189_(),
                8, 0.4D, 0.45D, 0.4D, 0.12D);
        }

        /**
         * Sets body, head and view yaw together and keeps pitch level. A null target leaves the
         * facing unchanged.
         */
        private void face(LivingEntity target) {
            if (target == null) return;
            float yaw = yawToward(
                commander.m_20182_(),
                target.m_20182_());
            commander.m_146922_(yaw);
            commander.f_20883_ = yaw;
            commander.f_20885_ = yaw;
            commander.m_146926_(0.0F);
        }

        /**
         * Returns the first selected target that is still alive, so the commander turns to the
         * next one in selection order when the primary target dies.
         */
        private LivingEntity firstLivingTarget() {
            for (UUID targetId : selectedTargets) {
                LivingEntity target =
                    resolveLiving(targetId);
                if (target != null
                    && target.m_6084_()) {
                    return target;
                }
            }
            return null;
        }

        private LivingEntity resolveLiving(
            UUID id
        ) {
            Entity entity =
                level.m_8791_(id);
            return entity instanceof LivingEntity living
                ? living
                : null;
        }

        /**
         * Walks outward in 0.5-block steps up to 4 blocks, which is eight candidates, directly
         * away from the primary target. It stops at the first spot that fails the block-state
         * check below the feet, or where the commander's box would collide. If the very first step
         * fails, the commander stays at origin.
         */
        private Vec3 findBackstepEnd(
            LivingEntity primaryTarget
        ) {
            Vec3 away =
                origin.m_82546_(
                    primaryTarget.m_20182_())
                    .m_82542_(1, 0, 1);
            if (away.m_82556_() < 0.01D) {
                // If the target stands exactly on the commander, the commander leaps against its
                // look direction instead; if that is vertical as well, it leaps toward +Z.
                away = commander.m_20154_()
                    .m_82542_(-1, 0, -1);
            }
            if (away.m_82556_() < 0.01D) {
                away = new Vec3(0, 0, 1);
            }
            away = away.m_82541_();
            Vec3 best = origin;
            for (double d = 0.5D;
                 d <= 4.0D;
                 d += 0.5D) {
                Vec3 candidate =
                    origin.m_82549_(
                        away.m_82490_(d));
                Vec3 horizontal =
                    candidate.m_82546_(origin);
                BlockPos feet =
                    BlockPos.m_274446_(candidate);
                if (!level.m_8055_(feet.m_7495_())
                    .m_60804_(
                        level,
                        feet.m_7495_())
                    || !level.m_45756_(
                        commander,
                        commander.m_20191_()
                            .m_82386_(
                                horizontal.f_82479_,
                                0,
                                horizontal.f_82481_))) {
                    break;
                }
                best = candidate;
            }
            return best;
        }

        /**
         * Horizontal yaw in the game's convention. A move toward +Z gives atan2(1, 0) = 90° - 90 =
         * 0, and a move toward +X gives 0° - 90 = -90.
         */
        private static float yawToward(
            Vec3 from,
            Vec3 to
        ) {
            Vec3 direction =
                to.m_82546_(from);
            // radians to degrees, float precision
            return (float)(
                    Mth.m_14136_(
                        direction.f_82481_,
                        direction.f_82479_)
                        * 57.2957763671875D)
                - 90.0F;
        }

        /**
         * If the commander has been removed, its state is left as it is. Otherwise a cast that
         * ended early still returns home and sheathes unless the server is stopping. After that,
         * every recorded flag, the copied weapon and the original target are restored, and
         * velocity is set to zero.
         */
        private void finish(
            boolean serverStopping
        ) {
            if (commander.m_213877_()) {
                return;
            }
            if (!returned && !serverStopping) {
                returnToOrigin();
            }
            if (!serverStopping && !sheathed) {
                FoxHunt.sheathe(commander, 5);
            }
            commander.m_5810_();
            // A second copy is equipped so that the recorded stack is not handed to the commander
            // itself.
            commander.m_21008_(
                InteractionHand.MAIN_HAND,
                originalWeapon.m_41777_());
            commander.m_21561_(originalAggressive);
            commander.m_21557_(originalNoAi);
            commander.m_20331_(originalInvulnerable);
            commander.m_20242_(originalNoGravity);
            commander.f_19794_ = originalNoPhysics;
            commander.m_20256_(Vec3.f_82478_);
            // The previous target is set again only if it is still alive.
            if (originalTarget != null
                && originalTarget.m_6084_()) {
                commander.m_6710_(originalTarget);
            }
            commander.f_19864_ = true;
        }
    }
}
