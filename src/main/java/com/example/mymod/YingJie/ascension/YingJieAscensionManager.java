/*
 * Keeps the server-side Ying Jie ascension state for each player: flowers collected from marks and
 * completed Luo volleys, the timed Three Flowers window with its flight, thrown Xuan Du spears
 * whose five embedded positions form a Five-Qi domain, and the three-phase Daluo run that consumes
 * them. Item and projectile code drive it through the public hooks, while the END-phase player
 * tick advances timers, Daluo phases and domain upkeep. Forge handlers cancel damage and actions
 * during Daluo, extend the form on kills, and unwind state on death, logout, dimension change,
 * sealing and server shutdown. All state sits in static maps keyed by player UUID; PlayerState is
 * created on demand and dropped once empty, and a per-owner epoch plus a per-process session
 * decide which spear entities may register. Writers set forceSync, and syncIfChanged or sync push
 * a compact snapshot to the player and trackers only when hashes show a change or a periodic
 * resend is due.
 */
package com.example.mymod.YingJie.ascension;

import com.example.mymod.GoldenRush.GoldenRushDashHandler;
import com.example.mymod.GoldenRush.GoldenRushServerHandler;
import com.example.mymod.Ochokochi.OchokochiHandler;
import com.example.mymod.YingJie.YingJie;
import com.example.mymod.YingJie.YingJieDebuffHandler;
import com.example.mymod.YingJie.YingJieHelper;
import com.example.mymod.YingJie.YingJieMovementHandler;
import com.example.mymod.YingJie.appearance.YingJieAppearanceResolver;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.PlayerAttackDamageService;
import com.example.mymod.combat.TrueDamageService;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceIds;
import com.example.mymod.flight.FlightSourceManager;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;
import com.example.mymod.kingarmor.boss.training.TrainingTargetRules;
import com.example.mymod.networking.BingJieEffectPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SuperlightLockPacket;
import com.example.mymod.networking.SyncGlideStatePacket;
import com.example.mymod.networking.SyncMengZhaoStatePacket;
import com.example.mymod.networking.SyncYingJieAscensionPacket;
import com.example.mymod.networking.YingJieAscensionVisualPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.item.ItemTossEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Holds all server-authoritative Ying Jie ascension state and lifecycle rules. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieAscensionManager {
    /**
     * Lifetime of one collected flower: markFlower sets its expiry to now plus this, so a flower
     * collected at tick 1000 still counts through tick 3400. Three distinct flowers must overlap
     * inside this window to start Three Flowers.
     */
    private static final int FLOWER_DURATION_TICKS = 2_400;
    /**
     * Length of Three Flowers once all three flowers overlap; threeFlowersUntil becomes now plus
     * this, so flight and the Luo cast counter last 2,400 ticks unless cleared earlier.
     */
    private static final int THREE_FLOWERS_DURATION_TICKS = 2_400;
    /**
     * Shortest accepted Xuan Du charge: releaseXuanDuCharge plays the fail sound when fewer ticks
     * than this have passed since the charge began.
     */
    private static final int XUAN_DU_CHARGE_TICKS = 10;
    /**
     * Starting segment length for the Daluo traverse; each segment's real length comes from
     * traverseDuration on its first tick, and snapshot reports five times this as the traverse
     * phase duration.
     */
    private static final int DALUO_TRAVERSE_BASE_TICKS = 6;
    /**
     * Base Celestial Form length; the form ends when phaseTick reaches this plus
     * bonusDurationTicks.
     */
    private static final int DALUO_FORM_TICKS = 200;
    /**
     * Cap on the whole Celestial Form, so kills can add at most 1,200 − 200 = 1,000 bonus ticks,
     * which is fifty kills at 20 ticks each.
     */
    private static final int DALUO_MAX_FORM_TICKS = 1_200;
    /**
     * Minimum ticks of Celestial Form before requestDaluoEnd is honoured; earlier requests are
     * ignored.
     */
    private static final int DALUO_MANUAL_END_TICKS = 100;
    /**
     * Delay after Return to Truth begins before its marked targets are struck and the run
     * finishes.
     */
    private static final int DALUO_RETURN_TICKS = 15;
    /**
     * Invulnerability window after a Daluo run that completes normally; aborted endings get none.
     */
    private static final int DALUO_EXIT_IMMUNITY_TICKS = 10;
    /**
     * Cadence in ticks for the periodic resend in syncIfChanged and for the domain's repeated
     * effect in onPlayerTick.
     */
    private static final int SNAPSHOT_SAFETY_INTERVAL = 20;
    /**
     * Range by which the player's own box is grown with m_82400_ when collecting Daluo targets, so
     * the search area is a box rather than a sphere.
     */
    private static final double DALUO_TARGET_RANGE = 32.0D;
    /**
     * Growth applied both to the box spanning one traverse step and to each candidate's box,
     * widening the swept hit test around the player's line of travel.
     */
    private static final double DALUO_TRAVERSE_HIT_RADIUS = 3.25D;
    /**
     * Live per-player state keyed by UUID; entries are created on demand by state() and removed
     * when PlayerState.empty reports nothing left, or during cleanup.
     */
    private static final Map<UUID, PlayerState> STATES = new HashMap<>();
    /**
     * Players already cleaned up for being sealed; the add and remove return values let
     * onPlayerTick run cleanup once on sealing and send one sync on unsealing.
     */
    private static final Set<UUID> SEALED_PLAYERS = new HashSet<>();
    /**
     * Per-owner spear generation counter; invalidateSpearLifecycle increments it, and a spear
     * whose ownerEpoch no longer matches fails isSpearLifecycleValid. A missing entry reads as
     * zero.
     */
    private static final java.util.Map<UUID, Long> SPEAR_EPOCHS = new HashMap<>();
    /**
     * Represents the current in-memory server process rather than a reusable world UUID.
     * Saved spear entities from an older process must never become managed again.
     */
    private static UUID spearSession = UUID.randomUUID();
    /**
     * Shared source for picking tribulation targets at random.
     */
    private static final Random RANDOM = new Random();

    /**
     * Flight source for Three Flowers; its validity is read from the live state and needs both the
     * granted flag and an unexpired Three Flowers window.
     */
    private static final FlightSource THREE_FLOWERS_FLIGHT = new FlightSource() {
        @Override
        public String id() {
            return FlightSourceIds.YING_JIE_THREE_FLOWERS;
        }

        @Override
        public boolean grantsMayfly() {
            return true;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            PlayerState state = STATES.get(player.m_20148_());
            return state != null && state.threeFlightGranted
                    && state.threeFlowersActive(player.m_284548_().m_46467_());
        }
    };

    /**
     * Flight source held during Daluo; unlike Three Flowers it also forces flying, and it stays
     * valid exactly while the player's state holds a Daluo run.
     */
    private static final FlightSource DALUO_FLIGHT = new FlightSource() {
        @Override
        public String id() {
            return FlightSourceIds.YING_JIE_DALUO;
        }

        @Override
        public boolean grantsMayfly() {
            return true;
        }

        @Override
        public boolean forcesFlying() {
            return true;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            PlayerState state = STATES.get(player.m_20148_());
            return state != null && state.daluo != null;
        }
    };

    /**
     * Action lock held during Daluo at priority 100; it reports the hotbar slot captured at
     * activation, or -1 when no Daluo run exists, and stays valid while isDaluoActive holds.
     */
    private static final ActionLockSource DALUO_ACTION_LOCK = new ActionLockSource() {
        @Override
        public String id() {
            return ActionLockIds.YING_JIE_DALUO;
        }

        @Override
        public int priority() {
            return 100;
        }

        @Override
        public int lockedHotbarSlot(ServerPlayer player) {
            PlayerState state = STATES.get(player.m_20148_());
            return state != null && state.daluo != null ? state.daluo.lockedHotbarSlot : -1;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            return isDaluoActive(player);
        }
    };

    /**
     * All members are static; the class only holds shared state and event handlers.
     */
    private YingJieAscensionManager() {
    }

    public static boolean isDaluoActive(Player player) {
        // A run counts as active from tryActivateDaluo until finishDaluo clears it, across all
        // three phases; enableDaluoMovement also passes this method to GravityHoldManager.hold as
        // its condition.
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && state.daluo != null;
    }

    /** True during Daluo and for a short window after a completed Daluo ends. */
    public static boolean isDaluoInvulnerable(Player player) {
        // The window is strict: a run finishing at tick 1000 stores 1010, so the player stays
        // protected through tick 1009. Aborted runs store 0, which is never greater than a
        // non-negative game time.
        PlayerState state = STATES.get(player.m_20148_());
        return state != null
                && (state.daluo != null || state.daluoInvulnerableUntil > player.m_9236_().m_46467_());
    }

    /** True while Three Flowers or Daluo grants the player flight. */
    public static boolean isYingJieFlightActive(Player player) {
        // Reads the granted flag rather than the timer; the flag is cleared only by
        // restoreThreeFlowersFlight, which leaves it set while a Daluo run exists.
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && (state.threeFlightGranted || state.daluo != null);
    }

    public static boolean isThreeFlowersActive(Player player) {
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && state.threeFlowersActive(player.m_9236_().m_46467_());
    }

    public static boolean isInsideFiveQiDomain(Player player) {
        // Only server players are checked against attunement level 4; other Player instances fall
        // through to the state lookup alone.
        if (player instanceof ServerPlayer serverPlayer && !YingJieAscension.hasAttunement(serverPlayer, 4)) {
            return false;
        }
        PlayerState state = STATES.get(player.m_20148_());
        return state != null && state.domain != null;
    }

    public static int minimumXuanDuChargeTicks() {
        return XUAN_DU_CHARGE_TICKS;
    }

    /**
     * Re-applies the current attunement levels to the live ascension state without granting
     * or clearing attunement itself.
     */
    public static void refreshAttunement(ServerPlayer player) {
        // Strips whatever the current attunement no longer allows, from the lowest requirement
        // upward, then forces a sync. Without any state only the spear epoch can matter, so it is
        // bumped below level 3 and a default snapshot is sent.
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null) {
            if (!YingJieAscension.hasAttunement(player, 3)) {
                invalidateSpearLifecycle(player.m_20148_());
            }
            sync(player, null);
            return;
        }
        // Below level 2, flowers and Three Flowers are cleared and their flight removed, unless a
        // Daluo run is holding it.
        if (!YingJieAscension.hasAttunement(player, 2)) {
            clearThreeFlowers(player, state);
        }
        // Below level 3, the epoch bump stops spears still in flight from registering later, then
        // any charge, the live spears and the domain they formed are dropped.
        if (!YingJieAscension.hasAttunement(player, 3)) {
            invalidateSpearLifecycle(player.m_20148_());
            state.xuanChargeStartedAt = -1L;
            removeAllSpears(state);
            state.domain = null;
        }
        // Below level 4 the domain goes and every tracked spear loses its qi colour; -1 is the
        // colourless value used throughout.
        if (!YingJieAscension.hasAttunement(player, 4)) {
            state.domain = null;
            state.spears.values().forEach(spear -> spear.setQiColor(-1));
        }
        // Losing level 6 mid-run ends Daluo as aborted: no exit invulnerability and no returned
        // spear.
        if (!YingJieAscension.hasAttunement(player, 6) && state.daluo != null) {
            finishDaluo(player, state, true);
        }
        state.forceSync = true;
        syncIfChanged(player, state);
    }

    // ----------------------------------------------------------------------
    // Public hooks used by the Ying Jie item and its projectiles.
    // ----------------------------------------------------------------------

    public static void markEssenceFlower(ServerPlayer player) {
        // Uses the profile of the Ying Jie found in the inventory when the caller supplies none;
        // the other single-argument hooks below do the same.
        markEssenceFlower(player, YingJieAppearanceResolver.inventoryProfile(player));
    }

    public static void markEssenceFlower(ServerPlayer player, int appearanceProfile) {
        markFlower(player, Flower.ESSENCE, appearanceProfile);
    }

    public static void markSpiritFlower(ServerPlayer player) {
        markSpiritFlower(player, YingJieAppearanceResolver.inventoryProfile(player));
    }

    public static void markSpiritFlower(ServerPlayer player, int appearanceProfile) {
        markFlower(player, Flower.SPIRIT, appearanceProfile);
    }

    public static UUID beginLuoVolley(ServerPlayer player) {
        return beginLuoVolley(player, YingJieAppearanceResolver.inventoryProfile(player));
    }

    /**
     * Always returns a fresh id, but records the volley only with attunement level 2; the record
     * expires 80 ticks later through pruneVolleys, and recordLuoHit ignores ids with no record.
     */
    public static UUID beginLuoVolley(ServerPlayer player, int appearanceProfile) {
        UUID volleyId = UUID.randomUUID();
        if (YingJieAscension.hasAttunement(player, 2)) {
            PlayerState state = state(player);
            state.volleys.put(
                    volleyId,
                    new VolleyRecord(player.m_284548_().m_46467_() + 80L, appearanceProfile));
        }
        return volleyId;
    }

    public static void recordLuoHit(ServerPlayer player, UUID volleyId, int projectileIndex, LivingEntity target) {
        // Only projectile indices 0 to 2 count, matching the three bits of the hit mask; invalid
        // targets and missing ids are ignored.
        if (!YingJieAscension.hasAttunement(player, 2) || volleyId == null
                || projectileIndex < 0 || projectileIndex > 2
                || !YingJieTargeting.isValidTarget(player, target, true, false)) {
            return;
        }

        PlayerState state = state(player);
        VolleyRecord volley = state.volleys.get(volleyId);
        if (volley == null) {
            return;
        }
        // Each projectile sets its own bit: hits from 0 and 2 give 0b101, and a later hit from 1
        // completes 0b111. Repeat hits by one projectile change nothing, and completed stops the
        // same volley from awarding a second Qi flower.
        volley.hitMask |= 1 << projectileIndex;
        if (volley.hitMask == 0b111 && !volley.completed) {
            volley.completed = true;
            markFlower(player, Flower.QI, volley.appearanceProfile);
        }
    }

    public static void recordLuoCast(ServerPlayer player) {
        // Counts Luo casts only while Three Flowers is active; markFlower and clearThreeFlowers
        // reset the counter.
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || !state.threeFlowersActive(player.m_284548_().m_46467_())) {
            return;
        }

        state.luoCastsDuringThree++;
        // Every third cast (the 3rd, 6th, 9th) adds one Dao body layer to the inventory Ying Jie;
        // other casts only advance the count.
        if (state.luoCastsDuringThree % 3 != 0) {
            return;
        }
        ItemStack stack = YingJieAscension.inventoryStack(player);
        if (!stack.m_41619_()) {
            YingJieHelper.addDaoBodyLayers(stack, 1, player);
        }
    }

    /** Starts a server-side Xuan Du charge if the player may currently use it. */
    public static void beginXuanDuCharge(ServerPlayer player) {
        // A charge can begin only with usable abilities, attunement level 3 and a YingJie item in
        // the main hand.
        if (!YingJieAscension.canUseAbilities(player)
                || !YingJieAscension.hasAttunement(player, 3)
                || !(player.m_21205_().m_41720_() instanceof YingJie)) {
            return;
        }
        PlayerState state = state(player);
        // Repeated begin calls keep the earliest start, so re-sending the request cannot restart
        // an ongoing charge.
        if (state.xuanChargeStartedAt < 0L) {
            state.xuanChargeStartedAt = player.m_284548_().m_46467_();
        }
    }

    public static void cancelXuanDuCharge(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state != null) {
            state.xuanChargeStartedAt = -1L;
        }
    }

    public static void releaseXuanDuCharge(ServerPlayer player) {
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || state.xuanChargeStartedAt < 0L) {
            return;
        }
        // The charge is cleared before any check, so a second release without a new begin does
        // nothing. Charge length is now minus the start: started at tick 100, a release at 109
        // gives 9 ticks and fails, while one at 110 throws.
        long chargedTicks = player.m_284548_().m_46467_() - state.xuanChargeStartedAt;
        state.xuanChargeStartedAt = -1L;
        if (chargedTicks < XUAN_DU_CHARGE_TICKS || !(player.m_21205_().m_41720_() instanceof YingJie)) {
            failSound(player);
            return;
        }

        tryThrowXuanDu(player);
    }

    private static void tryThrowXuanDu(ServerPlayer player) {
        // Throwing re-checks abilities and attunement at release time, then needs at least one Dao
        // body layer on the held stack, consuming one per throw.
        if (!YingJieAscension.canUseAbilities(player)
                || !YingJieAscension.hasAttunement(player, 3)) {
            return;
        }
        ItemStack stack = YingJieAscension.heldStack(player);
        if (stack.m_41619_() || YingJieHelper.getDaoBodyLayers(stack) < 1) {
            failSound(player);
            return;
        }

        PlayerState state = state(player);
        // The thrown weapon's profile and instance id become the state's appearance unless an
        // earlier contribution still holds the lock.
        lockAppearanceProfile(
                state,
                player.m_284548_().m_46467_(),
                YingJieAppearanceResolver.visualProfile(stack),
                YingJieAppearanceResolver.instanceId(stack));
        // Spears that are gone are pruned first so they do not count toward the five-spear cap; at
        // five live spears the oldest is discarded to make room.
        pruneSpears(state);
        if (state.spears.size() >= 5) {
            discardOldestSpear(state);
        }

        YingJieHelper.consumeDaoBodyLayers(stack, 1);
        TrainingGroundManager.recordCast(player, "ying_jie.xuandu");
        Vec3 direction = player.m_20154_().m_82541_();
        // The spear starts 1.25 blocks along direction from m_146892_() and 0.18 lower, and is
        // given 3.8 times the unit direction as its motion.
        Vec3 origin = player.m_146892_().m_82549_(direction.m_82490_(1.25D)).m_82520_(0.0D, -0.18D, 0.0D);
        XuanDuSpearEntity spear = new XuanDuSpearEntity(player.m_284548_(), player, stack, origin, direction.m_82490_(3.8D));
        // The spear is registered in the owner's state before m_7967_ is called on the level.
        registerSpear(player, spear);
        player.m_284548_().m_7967_(spear);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12520_,
                SoundSource.PLAYERS, 1.25F, 0.68F);
        state.forceSync = true;
        syncIfChanged(player, state);
    }

    public static void registerSpear(ServerPlayer owner, XuanDuSpearEntity spear) {
        // Used both for fresh throws and by spear callbacks. A spear from another server session
        // or an older owner epoch, or one whose owner lacks level 3, is discarded instead of
        // tracked.
        if (!YingJieAscension.hasAttunement(owner, 3)
                || !isSpearLifecycleValid(owner, spear)) {
            spear.m_146870_();
            return;
        }
        PlayerState state = state(owner);
        lockAppearanceProfile(
                state,
                owner.m_284548_().m_46467_(),
                spear.getAppearanceProfile(),
                spear.getAppearanceInstanceId());
        // Re-registering a known spear keeps its place in the insertion-ordered map and evicts
        // nothing; a new sixth spear evicts the oldest first.
        if (!state.spears.containsKey(spear.m_20148_()) && state.spears.size() >= 5) {
            discardOldestSpear(state);
        }
        state.spears.put(spear.m_20148_(), spear);
        state.forceSync = true;
    }

    public static void onSpearEmbedded(ServerPlayer owner, XuanDuSpearEntity spear) {
        // The embedded spear is tracked first, then the domain is rebuilt so a fifth embedded
        // spear can form it immediately.
        registerSpear(owner, spear);
        recalculateDomain(owner, state(owner));
    }

    public static void onSpearImpact(ServerPlayer owner, Vec3 center) {
        onSpearImpact(owner, center, YingJieAppearanceResolver.inventoryProfile(owner));
    }

    public static void onSpearImpact(ServerPlayer owner, Vec3 center, int appearanceProfile) {
        // The impact visual runs from 3.5 blocks above the center down to it and is sent around
        // the center with a range argument of 96; a sound plays at the center block.
        ModMessages.sendToAllAround(
                new YingJieAscensionVisualPacket(
                        YingJieAscensionVisualPacket.Type.SPEAR_IMPACT,
                        center.m_82520_(0.0D, 3.5D, 0.0D), center, 0xE8FFF4,
                        owner.m_217043_().m_188505_(), appearanceProfile),
                owner.m_9236_().m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 96.0D);
        owner.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_12521_,
                SoundSource.PLAYERS, 0.9F, 1.35F);
    }

    public static void onSpearRemoved(XuanDuSpearEntity spear) {
        // Called when a spear goes away; a missing owner id or owner state means there is nothing
        // to update.
        UUID ownerId = spear.ownerId();
        if (ownerId == null) {
            return;
        }
        PlayerState state = STATES.get(ownerId);
        if (state == null) {
            return;
        }
        state.spears.remove(spear.m_20148_());
        // Outside Daluo the domain cannot survive losing a spear; during Daluo the domain is left
        // to beginCelestialForm and finishDaluo.
        if (state.daluo == null) {
            clearDomain(state);
        }
        state.forceSync = true;
    }

    // ----------------------------------------------------------------------
    // Daluo activation and ending.
    // ----------------------------------------------------------------------

    public static void tryActivateDaluo(ServerPlayer player) {
        // Activation needs usable abilities, attunement level 6 and a startable action lock, then
        // a held Ying Jie, active Three Flowers, a formed domain and exactly five embedded spears;
        // the later checks play the fail sound when they refuse.
        if (!YingJieAscension.canUseAbilities(player)
                || !YingJieAscension.hasAttunement(player, 6)
                || !ActionLockManager.canStart(player, ActionLockIds.YING_JIE_DALUO)) {
            return;
        }
        ItemStack stack = YingJieAscension.heldStack(player);
        PlayerState state = STATES.get(player.m_20148_());
        long now = player.m_284548_().m_46467_();
        if (stack.m_41619_() || state == null || !state.threeFlowersActive(now) || state.domain == null) {
            failSound(player);
            return;
        }

        List<XuanDuSpearEntity> embedded = validEmbeddedSpears(state);
        // The domain is dropped here because the spears that formed it are no longer exactly five
        // embedded ones.
        if (embedded.size() != 5) {
            state.domain = null;
            failSound(player);
            return;
        }
        // The route visits all five spears farthest-first, starting from the player's position.
        List<XuanDuSpearEntity> route = crossingRoute(player.m_20182_(), embedded);
        TrainingGroundManager.recordCast(player, "ying_jie.daluo");
        // Stop other abilities that would conflict with Daluo.
        GoldenRushServerHandler.setHymning(player, false);
        GoldenRushDashHandler.cancelDash(player);
        OchokochiHandler.cancelWarStompForDaluo(player);
        SuperlightLockPacket.clearLockState(player);
        // The last spear on the route becomes the fallback position used when no checked position
        // is found at the end of the run or during recovery.
        Vec3 fallback = route.get(route.size() - 1).m_20182_();
        // Captures everything the run uses, so later changes to the player do not affect it: a
        // copy of the weapon, base attack as the attack attribute plus flat base bonuses, the
        // Yuhua multiplier, the start position (also the first lastSafe), the selected hotbar slot
        // and the weapon's appearance.
        DaluoState daluo = new DaluoState(
                route, stack.m_41777_(),
                (float) player.m_21133_(Attributes.f_22281_)
                        + PlayerAttackDamageService.collectFlatBaseBonus(player, stack),
                YingJieHelper.getYuhuaDamageMultiplier(player),
                player.m_20182_(), fallback, player.m_150109_().f_35977_,
                YingJieAppearanceResolver.visualProfile(stack),
                YingJieAppearanceResolver.instanceId(stack));
        state.daluo = daluo;
        ActionLockManager.register(player, DALUO_ACTION_LOCK);
        // Persists the start and fallback positions so an interrupted run can be unwound on the
        // next login.
        beginRecovery(player, daluo);
        enableDaluoMovement(player);
        player.m_5810_();
        player.m_6915_();
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11736_,
                SoundSource.PLAYERS, 1.4F, 0.58F);
        state.forceSync = true;
        syncIfChanged(player, state);
    }

    public static void requestDaluoEnd(ServerPlayer player) {
        // A manual end is accepted only during Celestial Form after DALUO_MANUAL_END_TICKS; it
        // cuts the form short but still runs Return to Truth.
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || state.daluo == null || state.daluo.phase != DaluoPhase.CELESTIAL_FORM
                || state.daluo.phaseTick < DALUO_MANUAL_END_TICKS) {
            return;
        }
        beginReturnToTruth(player, state, state.daluo);
    }

    // ----------------------------------------------------------------------
    // Flower and Five-Qi state machine.
    // ----------------------------------------------------------------------

    private static void markFlower(ServerPlayer player, Flower flower, int appearanceProfile) {
        // Marks are ignored without attunement level 2 or usable abilities.
        if (!YingJieAscension.hasAttunement(player, 2)
                || !YingJieAscension.canUseAbilities(player)) {
            return;
        }
        PlayerState state = state(player);
        long now = player.m_284548_().m_46467_();
        if (state.threeFlowersActive(now)) {
            // No new flowers are collected while Three Flowers is active.
            return;
        }
        // The appearance lock uses the caller's profile together with the instance id of the
        // inventory Ying Jie.
        ItemStack appearanceStack = YingJieAscension.inventoryStack(player);
        lockAppearanceProfile(
                state,
                now,
                appearanceProfile,
                YingJieAppearanceResolver.instanceId(appearanceStack));
        // Each mark refreshes only its own flower's expiry. With Essence at tick 0, Spirit at 1000
        // and Qi at 2000, all three are live at 2000, so Three Flowers starts and lasts until
        // 4400; if Qi came at 2500 instead, Essence (counted only through 2400) would be missing
        // and nothing starts.
        state.flowerExpires[flower.index] = now + FLOWER_DURATION_TICKS;
        if (state.flowerMask(now) == 0b111) {
            state.threeFlowersUntil = now + THREE_FLOWERS_DURATION_TICKS;
            state.luoCastsDuringThree = 0;
            // The three expiries are zeroed once consumed, so after Three Flowers ends a full new
            // set is required.
            for (int index = 0; index < state.flowerExpires.length; index++) {
                state.flowerExpires[index] = 0L;
            }
            grantThreeFlowersFlight(player, state);
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_,
                    SoundSource.PLAYERS, 1.2F, 1.42F);
        }
        state.forceSync = true;
        syncIfChanged(player, state);
    }

    private static void grantThreeFlowersFlight(ServerPlayer player, PlayerState state) {
        // Called on activation and again every tick while Three Flowers lasts; each call sets the
        // flag, registers the same source and lets FlightSourceManager reconcile.
        state.threeFlightGranted = true;
        FlightSourceManager.register(player, THREE_FLOWERS_FLIGHT);
        FlightSourceManager.reconcile(player);
    }

    private static void clearThreeFlowers(ServerPlayer player, PlayerState state) {
        // Zeroing threeFlowersUntil makes threeFlowersActive false at once, whatever time
        // remained.
        state.threeFlowersUntil = 0L;
        state.luoCastsDuringThree = 0;
        for (int index = 0; index < state.flowerExpires.length; index++) {
            state.flowerExpires[index] = 0L;
        }
        restoreThreeFlowersFlight(player, state);
    }

    private static void restoreThreeFlowersFlight(ServerPlayer player, PlayerState state) {
        // While a Daluo run exists the flag and source stay in place; finishDaluo clears
        // state.daluo before calling clearThreeFlowers so this removal can go ahead.
        if (!state.threeFlightGranted || state.daluo != null) {
            return;
        }
        state.threeFlightGranted = false;
        FlightSourceManager.remove(player, FlightSourceIds.YING_JIE_THREE_FLOWERS);
        FlightSourceManager.reconcile(player);
    }

    private static void recalculateDomain(ServerPlayer owner, PlayerState state) {
        // While a run exists the domain is held at null and never rebuilt.
        if (state.daluo != null) {
            state.domain = null;
            return;
        }
        if (!YingJieAscension.hasAttunement(owner, 4)) {
            clearDomain(state);
            return;
        }
        List<XuanDuSpearEntity> spears = validEmbeddedSpears(state);
        // The domain needs exactly five embedded spears; spears still in flight do not count.
        if (spears.size() != 5) {
            clearDomain(state);
            return;
        }
        List<FiveQiDomain.RawSpear> points = spears.stream()
                .map(spear -> new FiveQiDomain.RawSpear(spear.m_20148_(), spear.m_19879_(), spear.m_20182_()))
                .toList();
        // FiveQiDomain.create may reject the five positions, in which case every spear loses its
        // colour and no domain exists.
        Optional<FiveQiDomain> domain = FiveQiDomain.create(points);
        // newlyFormed is true only on the change from no domain to a domain, so lifetimes,
        // appearance, visuals and sound happen once; later recalculations only reassign colours.
        boolean newlyFormed = state.domain == null && domain.isPresent();
        state.domain = domain.orElse(null);
        if (state.domain == null) {
            spears.forEach(spear -> spear.setQiColor(-1));
            return;
        }
        long now = owner.m_284548_().m_46467_();
        // Colours come from the domain's spear points and are matched back to tracked entities by
        // id; a point whose spear is no longer tracked is skipped.
        for (FiveQiDomain.SpearPoint point : state.domain.spears()) {
            XuanDuSpearEntity spear = state.spears.get(point.id());
            if (spear != null) {
                spear.setQiColor(point.qiColor());
                if (newlyFormed) {
                    spear.resetLifetime(now);
                }
            }
        }
        if (newlyFormed) {
            // The first embedded spear's appearance becomes the state's if the lock is free.
            lockAppearanceProfile(
                    state,
                    now,
                    spears.get(0).getAppearanceProfile(),
                    spears.get(0).getAppearanceInstanceId());
            // The formation visual is centred on the average of the five spear positions, rises 5
            // blocks, and is sent with a range argument of 128.
            Vec3 center = averagePosition(state.domain.spears().stream()
                    .map(FiveQiDomain.SpearPoint::position).toList());
            ModMessages.sendToAllAround(
                    new YingJieAscensionVisualPacket(YingJieAscensionVisualPacket.Type.DOMAIN_FORMED,
                            center.m_82520_(0.0D, 0.1D, 0.0D), center.m_82520_(0.0D, 5.0D, 0.0D),
                            0xFFF0A0, owner.m_217043_().m_188505_(), state.appearanceProfile),
                    owner.m_9236_().m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 128.0D);
            owner.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_11860_,
                    SoundSource.PLAYERS, 0.8F, 1.55F);
        }
        state.forceSync = true;
    }

    // ----------------------------------------------------------------------
    // Per-player server tick.
    // ----------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of a server-side player tick is handled, so each player is processed
        // once per tick.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        UUID playerId = player.m_20148_();
        // Sealing cleans up once, on the first sealed tick; every later sealed tick returns early
        // without touching state.
        if (YingJieAscension.isSealed(player)) {
            if (SEALED_PLAYERS.add(playerId)) {
                cleanupPlayer(player, CleanupReason.SEALED);
                clearBaseAbilities(player);
            }
            return;
        }
        // The first unsealed tick resends the snapshot so clients see the seal lifted.
        if (SEALED_PLAYERS.remove(playerId)) {
            sync(player, STATES.get(playerId));
        }

        PlayerState state = STATES.get(playerId);
        // Qing Yun needs attunement level 5 while the held stack's m_41619_() is false; that alone
        // is enough to keep state alive.
        boolean needsQingyun = YingJieAscension.hasAttunement(player, 5)
                && !YingJieAscension.heldStack(player).m_41619_();
        if (state == null && !needsQingyun) {
            // Passive players allocate no module state and do no ascension work.
            return;
        }
        if (state == null) {
            // Qing Yun still needs state for its appearance profile.
            state = state(player);
        }
        long now = player.m_284548_().m_46467_();
        if (state.xuanChargeStartedAt >= 0L
                && (!(player.m_21205_().m_41720_() instanceof YingJie)
                || !YingJieAscension.hasAttunement(player, 3))) {
            // A charge is dropped once the weapon leaves the main hand or the attunement is lost.
            state.xuanChargeStartedAt = -1L;
        }
        // Expired volleys and spears that are gone are dropped before any timer or domain logic
        // reads them.
        pruneVolleys(state, now);
        pruneSpears(state);

        // A Daluo run owns the tick: Three Flowers expiry and domain upkeep are skipped until it
        // finishes.
        if (state.daluo != null) {
            tickDaluo(player, state);
        } else {
            // The expiry branch is tested first, so on the tick equal to threeFlowersUntil the
            // window ends here even though threeFlowersActive would still report true for that
            // tick.
            if (state.threeFlowersUntil > 0L && now >= state.threeFlowersUntil) {
                state.threeFlowersUntil = 0L;
                restoreThreeFlowersFlight(player, state);
                state.forceSync = true;
            } else if (state.threeFlowersActive(now)) {
                // Flight stays granted and fall distance is reset while Three Flowers lasts.
                grantThreeFlowersFlight(player, state);
                player.f_19789_ = 0.0F;
            }
            if (state.domain != null) {
                // The domain is rechecked when f_19797_ is a multiple of 5, catching spears that
                // moved, vanished or stopped being embedded.
                if ((player.f_19797_ % 5) == 0) {
                    recalculateDomain(player, state);
                }
                // Every 20 ticks the player gets a 30-tick instance of MobEffects.f_19607_ and a
                // call to m_5634_(1.0F); the effect outlasts the interval, so it does not lapse
                // between refreshes while the domain holds.
                if (state.domain != null && (player.f_19797_ % SNAPSHOT_SAFETY_INTERVAL) == 0) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 30, 0, true, false, true));
                    player.m_5634_(1.0F);
                }
            } else if (state.spears.size() == 5 && (player.f_19797_ % 5) == 0) {
                // Five already-valid spears may have been loaded before this tick.
                recalculateDomain(player, state);
            }
        }

        // Appearance is recomputed before syncing so the snapshot carries this tick's profile.
        refreshAppearanceProfile(player, state, now, needsQingyun);
        syncIfChanged(player, state);
        // State that holds nothing is removed after the sync, so a passive player's later ticks
        // return early.
        if (state.empty(player, now)) {
            STATES.remove(player.m_20148_());
        }
    }

    private static void tickDaluo(ServerPlayer player, PlayerState state) {
        DaluoState daluo = state.daluo;
        if (daluo == null) {
            return;
        }
        // The run aborts when m_6084_() is false, m_5833_() is true, the player is sealed, or the
        // player is in a different dimension from the one the route was built in.
        if (!player.m_6084_() || player.m_5833_() || YingJieAscension.isSealed(player)
                || player.m_284548_().m_46472_() != daluo.dimension) {
            finishDaluo(player, state, true);
            return;
        }

        // Movement, the hotbar slot and fall distance are re-applied every tick for as long as the
        // run lasts.
        enableDaluoMovement(player);
        player.m_150109_().f_35977_ = daluo.lockedHotbarSlot;
        player.m_5810_();
        player.f_19789_ = 0.0F;
        if (daluo.phase == DaluoPhase.TRAVERSE) {
            tickTraverse(player, state, daluo);
        } else if (daluo.phase == DaluoPhase.CELESTIAL_FORM) {
            tickCelestialForm(player, state, daluo);
        } else if (daluo.phase == DaluoPhase.RETURN_TO_TRUTH) {
            tickReturnToTruth(player, state, daluo);
        }
    }

    private static void tickTraverse(ServerPlayer player, PlayerState state, DaluoState daluo) {
        // An exhausted route moves straight to Celestial Form.
        if (daluo.routeIndex >= daluo.route.size()) {
            beginCelestialForm(player, state, daluo);
            return;
        }
        XuanDuSpearEntity destinationSpear = daluo.route.get(daluo.routeIndex);
        // Each destination is 0.35 above its spear; segments start from the previous destination,
        // or from the player's start position for the first.
        Vec3 destination = destinationSpear.m_20182_().m_82520_(0.0D, 0.35D, 0.0D);
        Vec3 previous = player.m_20182_();
        // Segment length is fixed on the segment's first tick from the distance between routeStart
        // and this destination.
        if (daluo.routeTick == 0) {
            daluo.segmentDurationTicks = traverseDuration(daluo.routeStart, destination);
        }
        daluo.routeTick++;
        // The dash visual and sound fire once per segment, on its first tick, coloured by the
        // destination spear's qi colour.
        if (daluo.routeTick == 1) {
            int color = FiveQiDomain.QiColor.byId(destinationSpear.getQiColor()).rgb();
            sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.TRAVERSE_DASH,
                    daluo.routeStart, destination, color);
            player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12519_,
                    SoundSource.PLAYERS, 0.82F, 1.48F);
        }
        // Progress is routeTick over the segment length, passed through Mth.m_14036_ with 0 and 1,
        // then eased with p·p·(3 − 2p): 0.25 becomes 0.15625 and 0.5 stays 0.5, so motion starts
        // and ends slowly.
        float progress = Mth.m_14036_((float) daluo.routeTick / (float) daluo.segmentDurationTicks, 0.0F, 1.0F);
        float eased = progress * progress * (3.0F - 2.0F * progress);
        Vec3 next = daluo.routeStart.m_165921_(destination, eased);
        // The player is placed on the eased point, then anything between the old and new positions
        // is struck.
        moveDaluoPlayer(player, next);
        damageTraversePath(player, daluo, previous, next);

        if (daluo.routeTick < daluo.segmentDurationTicks) {
            return;
        }

        // On arrival the area around the spear is struck, the spear's colour bit joins
        // collectedQiMask when it is 0 to 4 (colourless -1 adds nothing), the spear is discarded,
        // and the next segment starts from this destination with an empty hit set.
        int qiColor = destinationSpear.getQiColor();
        damageTraverseArrival(player, daluo, destination, qiColor);
        if (qiColor >= 0 && qiColor < 5) {
            daluo.collectedQiMask |= 1 << qiColor;
        }
        destinationSpear.m_146870_();
        daluo.routeIndex++;
        daluo.routeTick = 0;
        daluo.segmentDurationTicks = DALUO_TRAVERSE_BASE_TICKS;
        daluo.routeStart = destination;
        daluo.segmentHits.clear();
        state.forceSync = true;
        if (daluo.routeIndex >= daluo.route.size()) {
            beginCelestialForm(player, state, daluo);
        }
    }

    private static void damageTraversePath(ServerPlayer player, DaluoState daluo, Vec3 start, Vec3 end) {
        // Broad phase: the box spanning this step, grown by DALUO_TRAVERSE_HIT_RADIUS, supplies
        // candidates not yet hit on this segment.
        AABB path = new AABB(start, end).m_82400_(DALUO_TRAVERSE_HIT_RADIUS);
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, path,
                candidate -> !daluo.segmentHits.contains(candidate.m_20148_())
                        && YingJieTargeting.isValidTarget(player, candidate, true, false))) {
            AABB sweptTarget = target.m_20191_().m_82400_(DALUO_TRAVERSE_HIT_RADIUS);
            // Narrow phase: the candidate's grown box must pass m_82390_ for the step's start or
            // give a present m_82371_ result for the start-to-end segment. Only a hit that
            // dealPhysical reports as landed is recorded, so a refused or failed hit may be tried
            // again next tick.
            if ((sweptTarget.m_82390_(start) || sweptTarget.m_82371_(start, end).isPresent())
                    && dealPhysical(player, target, daluo, 0.8F)) {
                daluo.segmentHits.add(target.m_20148_());
            }
        }
    }

    private static void damageTraverseArrival(ServerPlayer player, DaluoState daluo, Vec3 center, int qiColor) {
        // Every valid target within 3 blocks of the destination is hit with YingJieDamage.magic
        // for baseAttack × 1.2 × yuhuaMultiplier, so base 10 with multiplier 1.5 deals 18.
        AABB area = new AABB(center, center).m_82400_(3.0D);
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, area,
                candidate -> YingJieTargeting.isValidTarget(player, candidate, true, false))) {
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            prepareDaluoHit(target);
            // The training context is pushed in try-with-resources so its label covers only this
            // one damage call.
            try (var ignored = TrainingDamageContext.push(player, "ying_jie.daluo.arrival")) {
                target.m_6469_(YingJieDamage.magic(player), daluo.baseAttack * 1.20F * daluo.yuhuaMultiplier);
            }
        }
        ModMessages.sendToAllAround(
                new YingJieAscensionVisualPacket(YingJieAscensionVisualPacket.Type.SPEAR_UPROOT,
                        center, center.m_82520_(0.0D, 5.5D, 0.0D),
                        FiveQiDomain.QiColor.byId(qiColor).rgb(),
                        player.m_217043_().m_188505_(), daluo.appearanceProfile),
                player.m_9236_().m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 96.0D);
        player.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_12516_,
                SoundSource.PLAYERS, 0.95F, 1.18F);
        player.m_284548_().m_5594_(null, BlockPos.m_274446_(center), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 0.82F, 1.42F);
    }

    private static void beginCelestialForm(ServerPlayer player, PlayerState state, DaluoState daluo) {
        // phaseTick restarts at 0 so the form's 5, 10, 20 and 30 tick cadences count from its
        // start.
        daluo.phase = DaluoPhase.CELESTIAL_FORM;
        daluo.phaseTick = 0;
        state.domain = null;
        // Spears and flowers are consumed only once Celestial Form actually begins.
        state.spears.clear();
        state.threeFlowersUntil = 0L;
        state.luoCastsDuringThree = 0;
        for (int index = 0; index < state.flowerExpires.length; index++) {
            state.flowerExpires[index] = 0L;
        }
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11860_,
                SoundSource.PLAYERS, 1.25F, 0.72F);
        state.forceSync = true;
    }

    private static void tickCelestialForm(ServerPlayer player, PlayerState state, DaluoState daluo) {
        // Whenever the current position passes isSafePosition it becomes lastSafe; the persisted
        // recovery copy is refreshed only every 20 ticks.
        daluo.phaseTick++;
        if (isSafePosition(player.m_284548_(), player, player.m_20182_())) {
            daluo.lastSafe = player.m_20182_();
            if (daluo.phaseTick % 20 == 0) {
                updateRecoverySafe(player, daluo.lastSafe);
            }
        }
        // Attack cadence: a direct strike every 5 ticks, cloud rain every 10, and up to two
        // tribulation strikes every 30.
        if ((daluo.phaseTick % 5) == 0) {
            fireDaluoDirect(player, daluo);
        }
        if ((daluo.phaseTick % 10) == 0) {
            fireCloudRain(player, daluo);
        }
        if ((daluo.phaseTick % 30) == 0) {
            callTribulation(player, 2);
        }
        // With no kills the form ends at phaseTick 200; three kills add 60 bonus ticks, ending it
        // at 260.
        if (daluo.phaseTick >= DALUO_FORM_TICKS + daluo.bonusDurationTicks) {
            beginReturnToTruth(player, state, daluo);
        }
    }

    private static void fireDaluoDirect(ServerPlayer player, DaluoState daluo) {
        // Direct strikes need line of sight; targets arrive sorted ascending by the player's
        // m_20280_.
        List<LivingEntity> targets = findDaluoTargets(player, true);
        if (targets.isEmpty()) {
            return;
        }
        long now = player.m_284548_().m_46467_();
        // Targets picked within the last 15 ticks are passed over: one chosen at tick 100 is
        // skipped at 105 and 110 and eligible again at 115. If every target is that recent, the
        // first target overall is used.
        List<LivingEntity> fresh = targets.stream()
                .filter(candidate -> daluo.lastDirectSelection.getOrDefault(candidate.m_20148_(), Long.MIN_VALUE) <= now - 15L)
                .toList();
        LivingEntity target = (fresh.isEmpty() ? targets : fresh).get(0);
        // A target refused by the sanctuary rules ends this strike without being recorded as
        // selected or hit.
        if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
            return;
        }
        daluo.lastDirectSelection.put(target.m_20148_(), now);
        // directHits counts strikes per target; three or more mark it for Return to Truth.
        daluo.directHits.merge(target.m_20148_(), 1, Integer::sum);
        Vec3 start = randomCloudOrigin(player.m_20182_(), daluo.phaseTick);
        Vec3 end = target.m_20191_().m_82399_();
        prepareDaluoHit(target);
        YingJieDebuffHandler.applyFatigue(target);
        // Both contexts close when the block ends, so the fatigue damage context with value 60
        // covers only this 5-point physical hit.
        try (var ignored = TrainingDamageContext.push(player, "ying_jie.daluo.direct");
                var ignoredFatigue = YingJieDebuffHandler.beginFatigueDamage(target, 60)) {
            target.m_6469_(YingJieDamage.physical(player), 5.0F);
        }
        sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.DIRECT, start, end, 0xE8FFF4);
    }

    private static void fireCloudRain(ServerPlayer player, DaluoState daluo) {
        // Rain ignores line of sight and sends five clouds cycling through the sorted targets:
        // with two targets the clouds go to the first, second, first, second and first.
        List<LivingEntity> targets = findDaluoTargets(player, false);
        if (targets.isEmpty()) {
            return;
        }
        for (int cloud = 0; cloud < 5; cloud++) {
            LivingEntity target = targets.get(cloud % targets.size());
            // Each cloud's origin uses its own salt (cloud × 17 + phaseTick), so the five origins
            // differ within one volley, and is raised a further 1.8 blocks.
            Vec3 start = randomCloudOrigin(player.m_20182_(), cloud * 17 + daluo.phaseTick)
                    .m_82520_(0.0D, 1.8D, 0.0D);
            Vec3 end = target.m_20191_().m_82399_();
            AABB impact = new AABB(end, end).m_82400_(1.0D);
            // Each impact hits every valid target inside a 1-block box around the aimed point for
            // 1 magic damage, so clustered targets can be hit by several clouds.
            for (LivingEntity nearby : player.m_284548_().m_6443_(LivingEntity.class, impact,
                    entity -> YingJieTargeting.isValidTarget(player, entity, true, false))) {
                if (!DoriaSanctuaryRules.checkEntities(player, player, nearby).allowed()) {
                    continue;
                }
                prepareDaluoHit(nearby);
                try (var ignored = TrainingDamageContext.push(player, "ying_jie.daluo.rain")) {
                    nearby.m_6469_(YingJieDamage.magic(player), 1.0F);
                }
            }
            // The cloud index 0 to 4 picks the visual's qi colour.
            sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.CLOUD_RAIN,
                    start, end, FiveQiDomain.QiColor.byId(cloud).rgb());
        }
    }

    private static void callTribulation(ServerPlayer player, int maxStrikes) {
        // Tribulation skips players and picks up to maxStrikes distinct targets at random,
        // removing each pick from the pool; a sanctuary refusal still uses up that strike.
        List<LivingEntity> candidates = new ArrayList<>(findDaluoTargets(player, false).stream()
                .filter(candidate -> !(candidate instanceof Player))
                .toList());
        int strikes = Math.min(maxStrikes, candidates.size());
        for (int strike = 0; strike < strikes; strike++) {
            LivingEntity target = candidates.remove(RANDOM.nextInt(candidates.size()));
            if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            // Damage is half the target's maximum health capped at 20: 10 for a 20-health target,
            // 20 for a 100-health one, dealt through TrueDamageService.
            float damage = Math.min(20.0F, TrainingTargetRules.maxHealth(target) * 0.5F);
            prepareDaluoHit(target);
            try (var ignored = TrainingDamageContext.push(player, "ying_jie.daluo.tribulation")) {
                TrueDamageService.deal(target, YingJieDamage.trueDamage(player), damage);
            }
            Vec3 end = target.m_20191_().m_82399_();
            // When the entity type creates a lightning bolt, it is placed at the target, given
            // m_20874_(true) and passed to m_7967_.
            LightningBolt lightning = EntityType.f_20465_.m_20615_(player.m_284548_());
            if (lightning != null) {
                lightning.m_20219_(target.m_20182_());
                lightning.m_20874_(true);
                player.m_284548_().m_7967_(lightning);
            }
            sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.TRIBULATION,
                    end.m_82520_(0.0D, 18.0D, 0.0D), end, 0xFFF4B0);
        }
    }

    private static void beginReturnToTruth(ServerPlayer player, PlayerState state, DaluoState daluo) {
        // Entering Return to Truth resets phaseTick and marks every target struck directly at
        // least three times that the level still finds by UUID and that reports m_6084_().
        daluo.phase = DaluoPhase.RETURN_TO_TRUTH;
        daluo.phaseTick = 0;
        daluo.returnTargets.clear();
        ServerLevel level = player.m_284548_();
        for (Map.Entry<UUID, Integer> entry : daluo.directHits.entrySet()) {
            if (entry.getValue() < 3) {
                continue;
            }
            Entity entity = level.m_8791_(entry.getKey());
            if (entity instanceof LivingEntity target && target.m_6084_()) {
                daluo.returnTargets.add(entry.getKey());
                Vec3 end = target.m_20191_().m_82399_();
                sendDaluoVisual(player, YingJieAscensionVisualPacket.Type.RETURN_TO_TRUTH,
                        end.m_82520_(0.0D, 12.0D, 0.0D), end, 0xDDFEF1);
            }
        }
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_276532_,
                SoundSource.PLAYERS, 1.4F, 0.55F);
        state.forceSync = true;
    }

    private static void tickReturnToTruth(ServerPlayer player, PlayerState state, DaluoState daluo) {
        daluo.phaseTick++;
        // Nothing happens until 15 ticks have passed; then each marked target still present and
        // allowed by the sanctuary rules is hit for 15 magic damage and the run finishes as
        // completed.
        if (daluo.phaseTick < DALUO_RETURN_TICKS) {
            return;
        }
        for (UUID targetId : daluo.returnTargets) {
            Entity entity = player.m_284548_().m_8791_(targetId);
            if (!(entity instanceof LivingEntity target) || !target.m_6084_()
                    || !DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                continue;
            }
            prepareDaluoHit(target);
            try (var ignored = TrainingDamageContext.push(player, "ying_jie.daluo.return")) {
                target.m_6469_(YingJieDamage.magic(player), 15.0F);
            }
        }
        finishDaluo(player, state, false);
    }

    private static List<LivingEntity> findDaluoTargets(ServerPlayer player, boolean requireLineOfSight) {
        // Results are sorted ascending by player::m_20280_, so callers take index 0 as their first
        // pick.
        AABB area = player.m_20191_().m_82400_(DALUO_TARGET_RANGE);
        return player.m_284548_().m_6443_(LivingEntity.class, area,
                        target -> YingJieTargeting.isValidTarget(player, target, true, requireLineOfSight))
                .stream()
                .sorted(Comparator.comparingDouble(player::m_20280_))
                .toList();
    }

    private static void finishDaluo(ServerPlayer player, PlayerState state, boolean aborted) {
        // Ends a run from any phase. Aborted runs get no exit invulnerability and no returned
        // spear; completed runs get DALUO_EXIT_IMMUNITY_TICKS of protection and a planted spear.
        DaluoState daluo = state.daluo;
        if (daluo == null) {
            return;
        }
        state.daluoInvulnerableUntil = aborted ? 0L : player.m_284548_().m_46467_() + DALUO_EXIT_IMMUNITY_TICKS;
        // state.daluo is cleared before the rest so isDaluoActive, the flight and lock validators
        // and restoreThreeFlowersFlight all see the run as over.
        state.daluo = null;
        ActionLockManager.remove(player, ActionLockIds.YING_JIE_DALUO);
        restoreDaluoMovement(player);

        // The player is restored in the run's dimension when the server still has that level,
        // otherwise in the current one.
        ServerLevel storedLevel = player.m_20194_().m_129880_(daluo.dimension);
        ServerLevel restoreLevel = storedLevel == null ? player.m_284548_() : storedLevel;
        // Candidate order: the current position if it is in that level and passes isSafePosition,
        // else lastSafe; then a search around the candidate, a search around the fallback, and
        // finally the raw fallback.
        Vec3 candidate = player.m_284548_() == restoreLevel
                && isSafePosition(restoreLevel, player, player.m_20182_()) ? player.m_20182_() : daluo.lastSafe;
        Vec3 safe = findSafePosition(restoreLevel, player, candidate)
                .or(() -> findSafePosition(restoreLevel, player, daluo.fallback))
                .orElse(daluo.fallback);
        // A same-level move goes through the connection as in moveDaluoPlayer; otherwise m_8999_
        // is called with the restore level.
        if (player.m_284548_() == restoreLevel) {
            player.f_8906_.m_9774_(safe.f_82479_, safe.f_82480_, safe.f_82481_, player.m_146908_(), player.m_146909_());
        } else {
            player.m_8999_(restoreLevel, safe.f_82479_, safe.f_82480_, safe.f_82481_, player.m_146908_(),
                    player.m_146909_());
        }
        player.f_19789_ = 0.0F;
        // The persisted recovery record is cleared only after the player is placed, so an
        // interruption before this point leaves it for recoverAfterInterruptedDaluo.
        clearRecovery(player);

        // Flowers, any remaining spears and the domain are all consumed by the run, whether
        // completed or aborted.
        clearThreeFlowers(player, state);
        removeAllSpears(state);
        state.domain = null;
        if (!aborted) {
            // A completed run turns the captured weapon copy into a spear planted at the final
            // position.
            plantReturnSpear(player, state, daluo.weapon, safe);
        }
        state.forceSync = true;
        syncIfChanged(player, state);
        player.m_284548_().m_5594_(null, player.m_20183_(),
                aborted ? SoundEvents.f_11738_ : SoundEvents.f_11736_,
                SoundSource.PLAYERS, 1.0F, aborted ? 0.70F : 1.40F);
    }

    private static void plantReturnSpear(ServerPlayer player, PlayerState state, ItemStack weapon, Vec3 safePosition) {
        // No spear is planted when weapon.m_41619_() is true or the player lacks attunement level
        // 3.
        if (weapon.m_41619_() || !YingJieAscension.hasAttunement(player, 3)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        Vec3 plantPosition = findReturnSpearPosition(level, player, safePosition);
        XuanDuSpearEntity spear = new XuanDuSpearEntity(
                level, player, weapon, plantPosition, new Vec3(0.0D, -1.0D, 0.0D));
        // The spear is planted, passed to m_7967_ and then registered, which still applies the
        // session and epoch check.
        spear.plant(player, plantPosition);
        level.m_7967_(spear);
        registerSpear(player, spear);
        onSpearImpact(player, plantPosition, spear.getAppearanceProfile());
        state.forceSync = true;
    }

    /**
     * Places the returned Xuan Du on the surface below the safe position when one is found
     * within reach, otherwise at the safe position itself.
     */
    private static Vec3 findReturnSpearPosition(ServerLevel level, ServerPlayer player, Vec3 safePosition) {
        // The downward ray starts the larger of 1 block and the player's m_20206_() above the
        // position and ends 6 below it; at 1.8 it spans 7.8 blocks.
        Vec3 start = safePosition.m_82520_(0.0D, Math.max(1.0D, player.m_20206_()), 0.0D);
        BlockHitResult hit = level.m_45547_(new ClipContext(
                start, safePosition.m_82520_(0.0D, -6.0D, 0.0D),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // A hit places the spear 0.08 above hit.m_82450_(); a miss leaves it at the given
        // position.
        return hit.m_6662_() == HitResult.Type.MISS
                ? safePosition
                : hit.m_82450_().m_82520_(0.0D, 0.08D, 0.0D);
    }

    private static void enableDaluoMovement(ServerPlayer player) {
        // Called at activation and on every Daluo tick, so f_19794_, the gravity hold conditioned
        // on isDaluoActive, the action lock and the forced-flight source are re-applied each time.
        player.f_19794_ = true;
        GravityHoldManager.hold(player, "ying_jie.daluo", YingJieAscensionManager::isDaluoActive);
        ActionLockManager.register(player, DALUO_ACTION_LOCK);
        FlightSourceManager.register(player, DALUO_FLIGHT);
        FlightSourceManager.reconcile(player);
    }

    private static void restoreDaluoMovement(ServerPlayer player) {
        // Reverses the flag, gravity hold and flight source set by enableDaluoMovement; the action
        // lock is removed separately by finishDaluo.
        player.f_19794_ = false;
        GravityHoldManager.release(player, "ying_jie.daluo");
        FlightSourceManager.remove(player, FlightSourceIds.YING_JIE_DALUO);
        FlightSourceManager.reconcile(player);
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
    }

    /**
     * Used for every traverse step, placing the player on the eased point computed by
     * tickTraverse.
     */
    private static void moveDaluoPlayer(ServerPlayer player, Vec3 position) {
        // Teleport through the connection so the client follows the server position.
        player.f_8906_.m_9774_(position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(),
                player.m_146909_());
        player.m_20256_(Vec3.f_82478_);
        player.f_19864_ = true;
    }

    /**
     * Traverse path damage is (baseAttack × multiplier + enchantment bonus) × yuhuaMultiplier, so
     * base 10, multiplier 0.8, bonus 2 and Yuhua 1.5 give 15. Returns false when the sanctuary
     * rules refuse, otherwise whatever hurtWithResolvedBaseBonuses reports.
     */
    private static boolean dealPhysical(
            ServerPlayer player,
            LivingEntity target,
            DaluoState daluo,
            float multiplier) {
        if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
            return false;
        }
        // The enchantment bonus uses the weapon copy captured at activation against the target's
        // m_6336_().
        float enchantment = EnchantmentHelper.m_44833_(daluo.weapon, target.m_6336_());
        float amount = (daluo.baseAttack * multiplier + enchantment) * daluo.yuhuaMultiplier;
        prepareDaluoHit(target);
        try (var ignored = TrainingDamageContext.push(player, "ying_jie.daluo.traverse")) {
            return PlayerAttackDamageService.hurtWithResolvedBaseBonuses(
                    player, target, YingJieDamage.physical(player), amount);
        }
    }

    /** Clears the target's hurt cooldown so every Daluo hit can land. */
    private static void prepareDaluoHit(LivingEntity target) {
        target.f_19802_ = 0;
    }

    /** Broadcasts a Daluo visual with the player's current Daluo appearance profile. */
    private static void sendDaluoVisual(
            ServerPlayer player,
            YingJieAscensionVisualPacket.Type type,
            Vec3 start,
            Vec3 end,
            int color) {
        // The packet is sent around the player's position rather than the visual's endpoints, with
        // a range argument of 96.
        ModMessages.sendToAllAround(
                new YingJieAscensionVisualPacket(
                        type,
                        start,
                        end,
                        color,
                        player.m_217043_().m_188505_(),
                        stateDaluoProfile(player)),
                player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), 96.0D);
    }

    private static int stateDaluoProfile(ServerPlayer player) {
        // Profile order: the running Daluo's own profile, else the state's profile, else the
        // inventory Ying Jie's profile when no state exists.
        PlayerState state = STATES.get(player.m_20148_());
        if (state != null && state.daluo != null) {
            return state.daluo.appearanceProfile;
        }
        return state == null ? YingJieAppearanceResolver.inventoryProfile(player) : state.appearanceProfile;
    }

    /**
     * The origin depends only on salt: the angle advances by a fixed step per salt, wrapped to one
     * turn, the radius is 1.8 + (salt mod 5) × 0.38 and the height 1.2 + (7·salt mod 6) × 0.28.
     * Salt 7 gives radius 2.56 and height 1.48.
     */
    private static Vec3 randomCloudOrigin(Vec3 center, int salt) {
        double angle = (salt * 2.399963229728653D) % (Math.PI * 2.0D);
        double radius = 1.8D + Math.floorMod(salt, 5) * 0.38D;
        double height = 1.2D + Math.floorMod(salt * 7, 6) * 0.28D;
        return center.m_82520_(Math.cos(angle) * radius, height, Math.sin(angle) * radius);
    }

    // ----------------------------------------------------------------------
    // Authoritative protection, damage cap, and forbidden action cancellations.
    // ----------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDaluoAttacked(LivingAttackEvent event) {
        // The same invulnerability test cancels the attack, hurt and damage events, each at
        // highest priority.
        if (event.getEntity() instanceof ServerPlayer player && isDaluoInvulnerable(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDaluoHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoInvulnerable(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDaluoDamaged(LivingDamageEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoInvulnerable(player)) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs at lowest priority so it sees the amount after other handlers; unmitigable sources and
     * cancelled events pass unchanged, and anything else reaching a player inside the domain is
     * capped at 5: 12 becomes 5, 3 stays 3.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void capFiveQiDamage(LivingDamageEvent event) {
        if (DamageTraits.unmitigable(event.getSource())) {
            return;
        }
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)
                || !isInsideFiveQiDomain(player)) {
            return;
        }
        event.setAmount(Math.min(5.0F, event.getAmount()));
    }

    @SubscribeEvent
    public static void onTravel(EntityTravelToDimensionEvent event) {
        // While a run exists the player cannot change dimension.
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        // Melee attacks, item tossing, item use and block or entity interactions are all cancelled
        // for the whole run by this and the handlers that follow.
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onItemToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseItem(LivingEntityUseItemEvent.Start event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
            // Right-click cancellations also report FAIL as the interaction result.
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
            // Left-clicking a block is denied for both block use and item use besides being
            // cancelled.
            event.setUseBlock(Event.Result.DENY);
            event.setUseItem(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getEntity() instanceof ServerPlayer player && isDaluoActive(player)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
        }
    }

    // ----------------------------------------------------------------------
    // Death, disconnect, sealing, and dimension cleanup.
    // ----------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        // Death ends any run as aborted and forgets the sealed marker so a later seal is handled
        // afresh.
        if (event.getEntity() instanceof ServerPlayer player) {
            cleanupPlayer(player, CleanupReason.DEATH);
            SEALED_PLAYERS.remove(player.m_20148_());
        }
    }

    /** Each kill during Celestial Form extends it by one second, up to the maximum form length. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDaluoKill(LivingDeathEvent event) {
        // Cancelled deaths give no extension; the killer must be the ServerPlayer returned by the
        // source's m_7639_().
        if (event.isCanceled()) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null || state.daluo == null
                || state.daluo.phase != DaluoPhase.CELESTIAL_FORM) {
            return;
        }
        DaluoState daluo = state.daluo;
        // Each kill adds 20 ticks until the bonus reaches 1,000: at 990 it becomes 1,000, and at
        // 1,000 it stays and nothing is synced.
        int maximumBonus = DALUO_MAX_FORM_TICKS - DALUO_FORM_TICKS;
        int extended = Math.min(maximumBonus, daluo.bonusDurationTicks + 20);
        if (extended == daluo.bonusDurationTicks) {
            return;
        }
        daluo.bonusDurationTicks = extended;
        state.forceSync = true;
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drop any stale runtime entry and recover from an interrupted Daluo first.
            STATES.remove(player.m_20148_());
            recoverAfterInterruptedDaluo(player);
            // The sealed marker follows the persisted seal so onPlayerTick does not run sealing
            // cleanup a second time; unsealed players have it cleared.
            if (YingJieAscension.isSealed(player)) {
                SEALED_PLAYERS.add(player.m_20148_());
                clearBaseAbilities(player);
            } else {
                SEALED_PLAYERS.remove(player.m_20148_());
            }
            // Meng Zhao stays active only when its key exists and its stored long is greater than
            // the current time; otherwise the key is removed, and the client is told the result
            // either way.
            boolean mengZhaoActive = player.getPersistentData().m_128441_("mymod:meng_zhao_active")
                    && player.m_284548_().m_46467_()
                    < player.getPersistentData().m_128454_("mymod:meng_zhao_active");
            if (!mengZhaoActive) {
                player.getPersistentData().m_128473_("mymod:meng_zhao_active");
            }
            ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(mengZhaoActive), player);
            // A default snapshot is sent because no state exists after the removal above.
            sync(player, null);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout aborts any run, removes the state and forgets the sealed marker.
            cleanupPlayer(player, CleanupReason.LOGOUT);
            SEALED_PLAYERS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A dimension change cleans up like logout but keeps the sealed marker.
            cleanupPlayer(player, CleanupReason.DIMENSION);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // A player who starts tracking another receives that player's current snapshot, or the
        // default one when no state exists.
        if (event.getEntity() instanceof ServerPlayer observer
                && event.getTarget() instanceof ServerPlayer tracked) {
            PlayerState state = STATES.get(tracked.m_20148_());
            ModMessages.sendToPlayer(snapshot(tracked, state), observer);
        }
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Each start draws a new session id and empties the epoch map, so epoch counting for every
        // owner begins again at zero.
        spearSession = UUID.randomUUID();
        SPEAR_EPOCHS.clear();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // For each online player: bump the spear epoch, then abort any run, or else drop Three
        // Flowers flight and discard the spears. States stay in the map until onServerStopped
        // clears it.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            invalidateSpearLifecycle(player.m_20148_());
            PlayerState state = STATES.get(player.m_20148_());
            if (state == null) {
                continue;
            }
            if (state.daluo != null) {
                finishDaluo(player, state, true);
            } else {
                restoreThreeFlowersFlight(player, state);
                removeAllSpears(state);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // All static state is emptied so nothing carries over to the next server start in the same
        // process.
        STATES.clear();
        SEALED_PLAYERS.clear();
        SPEAR_EPOCHS.clear();
    }

    private static void cleanupPlayer(ServerPlayer player, CleanupReason reason) {
        // The epoch bump comes first so spears still in flight cannot register afterwards.
        invalidateSpearLifecycle(player.m_20148_());
        PlayerState state = STATES.remove(player.m_20148_());
        // With no state, a persisted interrupted run is still unwound except when sealing; a
        // default snapshot is sent either way.
        if (state == null) {
            if (reason != CleanupReason.SEALED) {
                recoverAfterInterruptedDaluo(player);
            }
            sync(player, null);
            return;
        }
        // An active run is aborted, which also clears flowers, spears and the domain; otherwise
        // flight, spears and domain are dropped directly.
        if (state.daluo != null) {
            finishDaluo(player, state, true);
        } else {
            restoreThreeFlowersFlight(player, state);
            removeAllSpears(state);
            state.domain = null;
        }
        STATES.remove(player.m_20148_());
        // The final sync sends the default snapshot now that the state is gone.
        sync(player, null);
    }

    private static void clearBaseAbilities(ServerPlayer player) {
        // If Bing Jie was active, nearby clients get an end packet at its stored centre with its
        // stored profile and a range argument of 64, before its keys are removed.
        if (player.getPersistentData().m_128441_("mymod:bing_jie_active_until")) {
            Vec3 center = new Vec3(
                    player.getPersistentData().m_128459_("mymod:bing_jie_center_x"),
                    player.getPersistentData().m_128459_("mymod:bing_jie_center_y"),
                    player.getPersistentData().m_128459_("mymod:bing_jie_center_z"));
            ModMessages.sendToAllAround(
                    new BingJieEffectPacket(player.m_20148_(), center, 0, false, 0L,
                            player.getPersistentData().m_128451_("mymod:bing_jie_appearance_profile")),
                    player.m_9236_().m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 64.0D);
        }
        // Persistent keys for Ge Fa, Meng Zhao, Bing Jie, gliding and fall immunity are removed,
        // then gliding is stopped and the client is told gliding and Meng Zhao are off.
        player.getPersistentData().m_128473_("mymod:gefa_active_until");
        player.getPersistentData().m_128473_("mymod:gefa_appearance_profile");
        player.getPersistentData().m_128473_("mymod:meng_zhao_active");
        player.getPersistentData().m_128473_("mymod:bing_jie_active_until");
        player.getPersistentData().m_128473_("mymod:bing_jie_center_x");
        player.getPersistentData().m_128473_("mymod:bing_jie_center_y");
        player.getPersistentData().m_128473_("mymod:bing_jie_center_z");
        player.getPersistentData().m_128473_("mymod:bing_jie_dao_consumed");
        player.getPersistentData().m_128473_("mymod:bing_jie_appearance_profile");
        player.getPersistentData().m_128473_("mymod:can_glide_until");
        player.getPersistentData().m_128473_("mymod:ying_jie_fall_immunity_until");
        player.getPersistentData().m_128473_("mymod:gefa_reward_claimed");
        YingJieMovementHandler.setPlayerGliding(player, false);
        ModMessages.sendToPlayer(new SyncGlideStatePacket(false, 0L), player);
        ModMessages.sendToPlayer(new SyncMengZhaoStatePacket(false), player);
    }

    private static void beginRecovery(ServerPlayer player, DaluoState daluo) {
        // The dimension is stored as its id string; the start position is saved as the first
        // recovery position along with rotation and the fallback.
        String dimension = player.m_284548_().m_46472_().m_135782_().toString();
        PlayerDataAccess.update(player, data -> data.beginYingJieDaluoRecovery(
                dimension, daluo.lastSafe.f_82479_, daluo.lastSafe.f_82480_, daluo.lastSafe.f_82481_,
                player.m_146908_(), player.m_146909_(), daluo.fallback.f_82479_, daluo.fallback.f_82480_,
                daluo.fallback.f_82481_, false, false), false);
    }

    private static void updateRecoverySafe(ServerPlayer player, Vec3 position) {
        // Refreshes the persisted position and rotation, called from Celestial Form every 20
        // ticks.
        PlayerDataAccess.update(player, data -> data.updateYingJieDaluoSafePosition(
                position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(), player.m_146909_()), false);
    }

    private static void clearRecovery(ServerPlayer player) {
        PlayerDataAccess.update(player, PlayerData::clearYingJieDaluoRecovery, false);
    }

    private static void recoverAfterInterruptedDaluo(ServerPlayer player) {
        // Acts only when a recovery record is pending: it undoes the Daluo movement state, moves
        // the player back and clears the record.
        PlayerDataAccess.get(player).ifPresent(data -> {
            if (!data.isYingJieDaluoRecoveryPending()) {
                return;
            }
            player.f_19794_ = false;
            GravityHoldManager.release(player, "ying_jie.daluo");
            FlightSourceManager.remove(player, FlightSourceIds.YING_JIE_DALUO);
            FlightSourceManager.reconcile(player);
            ResourceLocation dimensionId = ResourceLocation.m_135820_(data.getYingJieDaluoDimension());
            // When parsing the stored dimension yields null, Level.f_46428_ is used instead.
            ResourceKey<Level> dimension = dimensionId == null ? Level.f_46428_
                    : ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
            ServerLevel level = player.m_20194_().m_129880_(dimension);
            Vec3 safeCandidate = new Vec3(data.getYingJieDaluoSafeX(), data.getYingJieDaluoSafeY(),
                    data.getYingJieDaluoSafeZ());
            Vec3 fallback = new Vec3(data.getYingJieDaluoFallbackX(), data.getYingJieDaluoFallbackY(),
                    data.getYingJieDaluoFallbackZ());
            // Placement tries the saved position, then the fallback, each with its neighbourhood
            // searched; if the level no longer exists the player is not moved but the record is
            // still cleared.
            if (level != null) {
                Vec3 safe = findSafePosition(level, player, safeCandidate)
                        .or(() -> findSafePosition(level, player, fallback))
                        .orElse(fallback);
                player.m_8999_(level, safe.f_82479_, safe.f_82480_, safe.f_82481_,
                        data.getYingJieDaluoSafeYaw(), data.getYingJieDaluoSafePitch());
            }
            data.clearYingJieDaluoRecovery();
        });
    }

    /**
     * Tries the origin itself, then cube shells of radius 1 to 6 around its block; only cells on
     * each shell's surface are tested, 26 at radius 1 and 866 at radius 6, lower y first. Each
     * candidate comes from its block through Vec3.m_82539_. Returns empty when all 2,196 cells
     * fail.
     */
    private static Optional<Vec3> findSafePosition(ServerLevel level, ServerPlayer player, Vec3 origin) {
        if (isSafePosition(level, player, origin)) {
            return Optional.of(origin);
        }
        BlockPos center = BlockPos.m_274446_(origin);
        for (int radius = 1; radius <= 6; radius++) {
            for (int y = -radius; y <= radius; y++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (Math.max(Math.max(Math.abs(x), Math.abs(y)), Math.abs(z)) != radius) {
                            continue;
                        }
                        Vec3 candidate = Vec3.m_82539_(center.m_7918_(x, y, z));
                        if (isSafePosition(level, player, candidate)) {
                            return Optional.of(candidate);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A position passes when its coordinates are finite, its y is above level.m_141937_() + 1 and
     * below level.m_151558_() − 2, a standing-pose box there passes m_45756_ and fails m_46855_,
     * and, scanning down from just below the feet, the first of at most 12 blocks whose m_60812_
     * shape is not m_83281_ is none of the four listed blocks.
     */
    private static boolean isSafePosition(ServerLevel level, ServerPlayer player, Vec3 position) {
        if (!Double.isFinite(position.f_82479_) || !Double.isFinite(position.f_82480_)
                || !Double.isFinite(position.f_82481_)
                || position.f_82480_ <= level.m_141937_() + 1
                || position.f_82480_ >= level.m_151558_() - 2) {
            return false;
        }
        AABB box = player.m_6972_(Pose.STANDING).m_20393_(position);
        if (!level.m_45756_(player, box) || level.m_46855_(box)) {
            return false;
        }
        BlockPos feet = BlockPos.m_274561_(position.f_82479_, position.f_82480_ - 0.01D, position.f_82481_);
        for (int depth = 0; depth < 12; depth++) {
            BlockPos support = feet.m_6625_(depth);
            BlockState state = level.m_8055_(support);
            if (!state.m_60812_(level, support).m_83281_()) {
                return !state.m_60713_(Blocks.f_50450_)
                        && !state.m_60713_(Blocks.f_50128_)
                        && !state.m_60713_(Blocks.f_50683_)
                        && !state.m_60713_(Blocks.f_50684_);
            }
        }
        return false;
    }

    private static PlayerState state(ServerPlayer player) {
        // Creates state on first use; only callers that must store something use it, while the
        // rest read STATES directly and treat null as nothing held.
        return STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerState());
    }

    private static void pruneVolleys(PlayerState state, long now) {
        // Drops volleys whose 80-tick window has passed, so later hits for them are ignored.
        state.volleys.values().removeIf(volley -> volley.expiresAt < now);
    }

    private static void pruneSpears(PlayerState state) {
        // Null spears and those reporting m_213877_() leave the map.
        state.spears.values().removeIf(spear -> spear == null || spear.m_213877_());
        // An incomplete set of spears cannot keep the domain alive outside Daluo.
        if (state.spears.size() != 5 && state.daluo == null) {
            clearDomain(state);
        }
    }

    /**
     * Locks the appearance of the first contribution while any flower, spear, domain or Daluo
     * state remains; later contributions do not change it.
     */
    private static void lockAppearanceProfile(
            PlayerState state,
            long now,
            int appearanceProfile,
            UUID appearanceInstanceId) {
        // Once no flower, spear, domain or Daluo run remains, the lock is released so the next
        // contribution can set a new appearance.
        if (!hasAppearanceAnchor(state, now)) {
            state.appearanceProfileLocked = false;
        }
        if (state.appearanceProfileLocked) {
            return;
        }
        int sanitized = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
        // forceSync is set only when the sanitized profile actually changes.
        if (state.appearanceProfile != sanitized) {
            state.appearanceProfile = sanitized;
            state.forceSync = true;
        }
        state.appearanceInstanceId = appearanceInstanceId;
        state.appearanceProfileLocked = true;
    }

    /** Updates the state and its live spears after a Ying Jie has been reforged. */
    public static void refreshAppearanceAfterReforge(ServerPlayer player, ItemStack changedStack) {
        UUID changedId = YingJieAppearanceResolver.instanceId(changedStack);
        // Nothing happens for a stack without an instance id or a player without state.
        if (changedId == null) {
            return;
        }
        PlayerState state = STATES.get(player.m_20148_());
        if (state == null) {
            return;
        }
        int profile = YingJieAppearanceResolver.visualProfile(changedStack);
        // The state, its tracked spears and the Daluo run are each matched by instance id; any
        // match updates the profile, and the lock is re-derived from whether an anchor remains.
        boolean stateMatches = changedId.equals(state.appearanceInstanceId);
        if (stateMatches) {
            state.appearanceProfile = profile;
            state.appearanceProfileLocked = hasAppearanceAnchor(state, player.m_284548_().m_46467_());
        }
        for (XuanDuSpearEntity spear : state.spears.values()) {
            if (spear == null || spear.m_213877_()
                    || !changedId.equals(spear.getAppearanceInstanceId())) {
                continue;
            }
            spear.setAppearanceProfile(profile);
            stateMatches = true;
        }
        if (stateMatches) {
            state.appearanceProfile = profile;
            state.appearanceInstanceId = changedId;
            state.appearanceProfileLocked = hasAppearanceAnchor(state, player.m_284548_().m_46467_());
        }
        if (state.daluo != null
                && changedId.equals(state.daluo.appearanceInstanceId)) {
            state.daluo.appearanceProfile = profile;
            // A running Daluo also swaps its captured weapon for a copy of the reforged stack, so
            // later damage and the returned spear use it.
            state.daluo.weapon = changedStack.m_41777_();
            stateMatches = true;
        }
        // No match means nothing is sent.
        if (!stateMatches) {
            return;
        }
        state.forceSync = true;
        sync(player, state);
    }

    /**
     * Acts only when nothing anchors the appearance: the profile follows the held Ying Jie while
     * Qing Yun applies, otherwise it falls back to the default 585, with the instance id taken
     * from the same stack.
     */
    private static void refreshAppearanceProfile(
            ServerPlayer player,
            PlayerState state,
            long now,
            boolean needsQingyun) {
        if (hasAppearanceAnchor(state, now)) {
            return;
        }
        state.appearanceProfileLocked = false;
        ItemStack appearanceStack = needsQingyun
                ? YingJieAscension.heldStack(player)
                : ItemStack.f_41583_;
        int profile = needsQingyun
                ? YingJieAppearanceResolver.visualProfile(appearanceStack) : 585;
        profile = YingJieAppearanceResolver.sanitizeProfile(profile);
        if (state.appearanceProfile == profile) {
            return;
        }
        state.appearanceProfile = profile;
        state.appearanceInstanceId = YingJieAppearanceResolver.instanceId(appearanceStack);
        state.forceSync = true;
    }

    private static boolean hasAppearanceAnchor(PlayerState state, long now) {
        // Anything that keeps the first contribution's look: a live flower, Three Flowers, a
        // domain, a Daluo run or any live spear.
        return state.flowerMask(now) != 0
                || state.threeFlowersActive(now)
                || state.domain != null
                || state.daluo != null
                || state.spears.values().stream().anyMatch(spear -> spear != null && !spear.m_213877_());
    }

    private static void clearDomain(PlayerState state) {
        // Only live spears that still carry a colour are set back to -1.
        state.domain = null;
        state.spears.values().forEach(spear -> {
            if (spear != null && !spear.m_213877_() && spear.getQiColor() != -1) {
                spear.setQiColor(-1);
            }
        });
    }

    /**
     * Package-private accessors; isSpearLifecycleValid compares a spear's lifecycleSession() and
     * ownerEpoch() against these values.
     */
    static UUID currentSpearSession() {
        return spearSession;
    }

    static long currentSpearEpoch(UUID ownerId) {
        return SPEAR_EPOCHS.getOrDefault(ownerId, 0L);
    }

    static boolean isSpearLifecycleValid(ServerPlayer owner, XuanDuSpearEntity spear) {
        return spearSession.equals(spear.lifecycleSession())
                && spear.ownerEpoch() == currentSpearEpoch(owner.m_20148_());
    }

    /** Makes every spear created for this owner before the call invalid. */
    private static void invalidateSpearLifecycle(UUID ownerId) {
        // The first call for an owner stores 1 and each later one adds 1, so any spear carrying
        // the previous epoch stops matching.
        SPEAR_EPOCHS.merge(ownerId, 1L, Long::sum);
    }

    private static List<XuanDuSpearEntity> validEmbeddedSpears(PlayerState state) {
        // Prunes first, then keeps only spears reporting isEmbedded.
        pruneSpears(state);
        return state.spears.values().stream()
                .filter(XuanDuSpearEntity::isEmbedded)
                .toList();
    }

    private static void removeAllSpears(PlayerState state) {
        // Iterates a copy taken before the map is cleared, so the map is already empty while each
        // live spear is discarded.
        List<XuanDuSpearEntity> spears = List.copyOf(state.spears.values());
        state.spears.clear();
        for (XuanDuSpearEntity spear : spears) {
            if (spear != null && !spear.m_213877_()) {
                spear.m_146870_();
            }
        }
    }

    private static void discardOldestSpear(PlayerState state) {
        // The insertion-ordered map's first entry is the earliest registered spear; remove(key,
        // value) removes it only if that id still maps to the same entity.
        XuanDuSpearEntity oldest = state.spears.values().stream().findFirst().orElse(null);
        if (oldest == null) {
            return;
        }
        state.spears.remove(oldest.m_20148_(), oldest);
        if (!oldest.m_213877_()) {
            oldest.m_146870_();
        }
    }

    /** Repeated farthest-neighbor selection creates a long-jump route without needing shape-specific paths. */
    private static List<XuanDuSpearEntity> crossingRoute(Vec3 start, List<XuanDuSpearEntity> spears) {
        // Greedy: from the current point it jumps to the farthest remaining spear. From the origin
        // with spears at (12,0,0), (−10,0,0) and (0,0,4), the route is (12,0,0), then (−10,0,0) at
        // distance 22, then (0,0,4).
        List<XuanDuSpearEntity> remaining = new ArrayList<>(spears);
        List<XuanDuSpearEntity> route = new ArrayList<>(spears.size());
        Vec3 current = start;
        while (!remaining.isEmpty()) {
            Vec3 from = current;
            XuanDuSpearEntity farthest = remaining.stream()
                    .max(Comparator.comparingDouble(spear -> spear.m_20182_().m_82557_(from)))
                    .orElseThrow();
            route.add(farthest);
            remaining.remove(farthest);
            current = farthest.m_20182_();
        }
        return route;
    }

    private static int traverseDuration(Vec3 start, Vec3 end) {
        // The segment length rises by one tick per 11 blocks beyond 16, passed through
        // Mth.m_14165_ and then Mth.m_14045_ with bounds 4 and 13: 16 blocks give 6 and 38 give 8,
        // both already whole and inside those bounds.
        double distance = start.m_82554_(end);
        int adjusted = Mth.m_14165_(6.0D + (distance - 16.0D) / 11.0D);
        return Mth.m_14045_(adjusted, 4, 13);
    }

    private static Vec3 averagePosition(List<Vec3> positions) {
        // An empty list returns Vec3.f_82478_ instead of dividing by zero.
        if (positions.isEmpty()) {
            return Vec3.f_82478_;
        }
        return positions.stream().reduce(Vec3.f_82478_, Vec3::m_82549_).m_82490_(1.0D / positions.size());
    }

    private static void failSound(ServerPlayer player) {
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12346_,
                SoundSource.PLAYERS, 0.65F, 1.65F);
    }

    // ----------------------------------------------------------------------
    // Compact live synchronization.
    // ----------------------------------------------------------------------

    private static void syncIfChanged(ServerPlayer player, PlayerState state) {
        // Two gates: an observable hash skips building a packet while nothing changed and no
        // periodic resend is due; otherwise a packet is built and sent only when forced or when
        // its hash differs from the last one sent.
        long now = player.m_284548_().m_46467_();
        int observableHash = observableStateHash(player, state, now);
        if (!state.forceSync && state.lastObservableHash == observableHash
                && now < state.nextSafetySnapshotAt) {
            // Nothing observable changed and the periodic safety snapshot is not due yet.
            return;
        }

        SyncYingJieAscensionPacket packet = snapshot(player, state);
        int hash = packet.hashCode();
        state.lastObservableHash = observableHash;
        state.nextSafetySnapshotAt = now + SNAPSHOT_SAFETY_INTERVAL;
        // Even a due periodic resend is skipped when the packet hash matches; the resend time has
        // still moved forward by 20 ticks.
        if (!state.forceSync && state.lastSnapshotHash == hash) {
            return;
        }
        state.forceSync = false;
        state.lastSnapshotHash = hash;
        ModMessages.sendToTrackingAndSelf(packet, player);
    }

    private static void sync(ServerPlayer player, PlayerState state) {
        // Sends unconditionally; with state it also records both hashes and the next resend time
        // so syncIfChanged does not resend the same data.
        SyncYingJieAscensionPacket packet = snapshot(player, state);
        if (state != null) {
            long now = player.m_284548_().m_46467_();
            state.forceSync = false;
            state.lastObservableHash = observableStateHash(player, state, now);
            state.nextSafetySnapshotAt = now + SNAPSHOT_SAFETY_INTERVAL;
            state.lastSnapshotHash = packet.hashCode();
        }
        ModMessages.sendToTrackingAndSelf(packet, player);
    }

    /**
     * Covers every player-observable field except continuously computed floating-point
     * movement. That keeps packet/allocation churn off the tick path while a safety
     * snapshot still corrects any writer that forgets to request a sync.
     */
    private static int observableStateHash(ServerPlayer player, PlayerState state, long now) {
        // Folds each value in with the factor 31; spears are hashed by id, entity id, exact
        // position bits, colour and profile, only embedded ones and at most five in map order,
        // with the count added last.
        int hash = 1;
        hash = 31 * hash + state.flowerMask(now);
        hash = 31 * hash + (state.threeFlowersActive(now) ? 1 : 0);
        hash = 31 * hash + (state.domain != null ? 1 : 0);
        boolean qingyun = YingJieAscension.hasAttunement(player, 5)
                && !YingJieAscension.heldStack(player).m_41619_();
        hash = 31 * hash + (qingyun ? 1 : 0);
        hash = 31 * hash + (YingJieAscension.isSealed(player) ? 1 : 0);
        DaluoPhase phase = state.daluo == null ? DaluoPhase.NONE : state.daluo.phase;
        hash = 31 * hash + phase.id;
        hash = 31 * hash + (state.daluo == null ? 0 : state.daluo.bonusDurationTicks);
        hash = 31 * hash + (state.daluo == null ? 0 : state.daluo.collectedQiMask);
        hash = 31 * hash + (state.daluo == null ? state.appearanceProfile : state.daluo.appearanceProfile);
        int spearCount = 0;
        for (XuanDuSpearEntity spear : state.spears.values()) {
            if (spear == null || spear.m_213877_() || !spear.isEmbedded()) {
                continue;
            }
            hash = 31 * hash + spear.m_20148_().hashCode();
            hash = 31 * hash + spear.m_19879_();
            Vec3 position = spear.m_20182_();
            hash = 31 * hash + Long.hashCode(Double.doubleToLongBits(position.f_82479_));
            hash = 31 * hash + Long.hashCode(Double.doubleToLongBits(position.f_82480_));
            hash = 31 * hash + Long.hashCode(Double.doubleToLongBits(position.f_82481_));
            hash = 31 * hash + spear.getQiColor();
            hash = 31 * hash + spear.getAppearanceProfile();
            if (++spearCount >= 5) {
                break;
            }
        }
        return 31 * hash + spearCount;
    }

    private static SyncYingJieAscensionPacket snapshot(ServerPlayer player, PlayerState state) {
        // Without state the default snapshot carries no flowers, domain, Qing Yun or Daluo phase,
        // the default profile 585 and an empty spear list, but still the real sealed flag.
        if (state == null) {
            return new SyncYingJieAscensionPacket(player.m_19879_(), player.m_20148_(), 0, false,
                    false, false, YingJieAscension.isSealed(player), (byte) 0, 0, 0, 585, List.of());
        }
        long now = player.m_284548_().m_46467_();
        // At most five live embedded spears are sent, in the map's insertion order.
        List<SyncYingJieAscensionPacket.SpearSnapshot> spears = state.spears.values().stream()
                .filter(spear -> spear != null && !spear.m_213877_() && spear.isEmbedded())
                .limit(5L)
                .map(spear -> new SyncYingJieAscensionPacket.SpearSnapshot(
                        spear.m_20148_(), spear.m_19879_(), spear.m_20182_(),
                        (byte) spear.getQiColor(), spear.getAppearanceProfile()))
                .toList();
        DaluoPhase phase = state.daluo == null ? DaluoPhase.NONE : state.daluo.phase;
        // Phase duration reported to clients: 30 ticks for the traverse whatever the real segment
        // lengths, 200 plus bonus for the form, 15 for Return to Truth.
        int phaseDuration = switch (phase) {
            case TRAVERSE -> DALUO_TRAVERSE_BASE_TICKS * 5;
            case CELESTIAL_FORM -> DALUO_FORM_TICKS + state.daluo.bonusDurationTicks;
            case RETURN_TO_TRUTH -> DALUO_RETURN_TICKS;
            case NONE -> 0;
        };
        boolean qingyun = YingJieAscension.hasAttunement(player, 5)
                && !YingJieAscension.heldStack(player).m_41619_();
        int collectedQiMask = state.daluo == null ? 0 : state.daluo.collectedQiMask;
        int appearanceProfile = state.daluo == null
                ? state.appearanceProfile : state.daluo.appearanceProfile;
        return new SyncYingJieAscensionPacket(
                player.m_19879_(), player.m_20148_(), state.flowerMask(now), state.threeFlowersActive(now),
                state.domain != null, qingyun, YingJieAscension.isSealed(player), phase.id, phaseDuration,
                collectedQiMask, appearanceProfile, spears);
    }

    // ----------------------------------------------------------------------
    // Internal data.
    // ----------------------------------------------------------------------

    private enum Flower {
        /**
         * Each flower's index selects both its slot in flowerExpires and its bit in flowerMask;
         * all three bits together, 0b111, start Three Flowers.
         */
        ESSENCE(0), QI(1), SPIRIT(2);

        private final int index;

        Flower(int index) {
            this.index = index;
        }
    }

    /**
     * Only SEALED changes behaviour: it skips unwinding an interrupted run when no state exists.
     */
    private enum CleanupReason {
        DEATH, LOGOUT, DIMENSION, SEALED
    }

    /**
     * Each phase's id is sent in the sync packet and mixed into the observable hash.
     */
    private enum DaluoPhase {
        NONE((byte) 0),
        TRAVERSE((byte) 1),
        CELESTIAL_FORM((byte) 2),
        RETURN_TO_TRUTH((byte) 3);

        private final byte id;

        DaluoPhase(byte id) {
            this.id = id;
        }
    }

    /**
     * One Luo volley's progress: hitMask has bit n set once projectile n hits, and completed stops
     * it awarding a second Qi flower.
     */
    private static final class VolleyRecord {
        private final long expiresAt;
        private final int appearanceProfile;
        private int hitMask;
        private boolean completed;

        private VolleyRecord(long expiresAt, int appearanceProfile) {
            this.expiresAt = expiresAt;
            this.appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
        }
    }

    private static final class PlayerState {
        /**
         * Expiry tick per flower, indexed by Flower; 0 means never collected or already consumed.
         */
        private final long[] flowerExpires = new long[3];
        private final Map<UUID, VolleyRecord> volleys = new HashMap<>();
        /**
         * Insertion order doubles as age, which discardOldestSpear relies on.
         */
        private final LinkedHashMap<UUID, XuanDuSpearEntity> spears = new LinkedHashMap<>();
        /**
         * 0 means inactive; otherwise the tick at which Three Flowers ends.
         */
        private long threeFlowersUntil;
        private int luoCastsDuringThree;
        private boolean threeFlightGranted;
        private FiveQiDomain domain;
        private DaluoState daluo;
        private long daluoInvulnerableUntil;
        /**
         * -1 means no charge in progress; otherwise the tick the charge began.
         */
        private long xuanChargeStartedAt = -1L;
        /**
         * Starts true so the first syncIfChanged for new state always sends.
         */
        private boolean forceSync = true;
        private int lastSnapshotHash;
        private int lastObservableHash;
        private long nextSafetySnapshotAt;
        /**
         * Default appearance profile used until a contribution sets one.
         */
        private int appearanceProfile = 585;
        private UUID appearanceInstanceId;
        private boolean appearanceProfileLocked;

        /**
         * Bit n is set while flower n's expiry is at or after now: expiries 500, 0 and 900 at tick
         * 600 give 0b100.
         */
        private int flowerMask(long now) {
            int mask = 0;
            for (int index = 0; index < flowerExpires.length; index++) {
                if (flowerExpires[index] >= now) {
                    mask |= 1 << index;
                }
            }
            return mask;
        }

        /**
         * The extra > 0 test keeps a cleared value of 0 inactive even when now is 0 or negative.
         */
        private boolean threeFlowersActive(long now) {
            return threeFlowersUntil >= now && threeFlowersUntil > 0L;
        }

        /**
         * True when nothing remains that the tick or sync needs: no flowers, volleys, spears,
         * domain, Daluo run, invulnerability window or charge, and Qing Yun does not apply.
         */
        private boolean empty(ServerPlayer player, long now) {
            return flowerMask(now) == 0
                    && !threeFlowersActive(now)
                    && volleys.isEmpty()
                    && spears.isEmpty()
                    && domain == null
                    && daluo == null
                    && daluoInvulnerableUntil <= now
                    && xuanChargeStartedAt < 0L
                    && (!YingJieAscension.hasAttunement(player, 5)
                    || YingJieAscension.heldStack(player).m_41619_());
        }
    }

    /**
     * Everything one Daluo run captured at activation plus its phase progress; finishDaluo drops
     * it.
     */
    private static final class DaluoState {
        private final ResourceKey<Level> dimension;
        private final List<XuanDuSpearEntity> route;
        private ItemStack weapon;
        private final float baseAttack;
        private final float yuhuaMultiplier;
        private final Vec3 fallback;
        private final int lockedHotbarSlot;
        private int appearanceProfile;
        private final UUID appearanceInstanceId;
        /**
         * Targets already hit on the current traverse segment; emptied on each arrival.
         */
        private final Set<UUID> segmentHits = new HashSet<>();
        /**
         * Time each target was last picked for a direct strike, used for the 15-tick skip.
         */
        private final Map<UUID, Long> lastDirectSelection = new HashMap<>();
        private final Map<UUID, Integer> directHits = new HashMap<>();
        /**
         * Insertion-ordered set of targets marked at the start of Return to Truth.
         */
        private final Set<UUID> returnTargets = new LinkedHashSet<>();
        private DaluoPhase phase = DaluoPhase.TRAVERSE;
        private Vec3 routeStart;
        private Vec3 lastSafe;
        private int routeIndex;
        private int routeTick;
        private int segmentDurationTicks = DALUO_TRAVERSE_BASE_TICKS;
        private int phaseTick;
        private int bonusDurationTicks;
        private int collectedQiMask;

        private DaluoState(List<XuanDuSpearEntity> route, ItemStack weapon, float baseAttack,
                           float yuhuaMultiplier, Vec3 start, Vec3 fallback, int lockedHotbarSlot,
                           int appearanceProfile, UUID appearanceInstanceId) {
            // The run's dimension is the first route spear's level, so the route must be
            // non-empty; activation always passes five spears.
            this.dimension = route.get(0).m_9236_().m_46472_();
            // The route is copied so later changes to the caller's list do not reach the run.
            this.route = List.copyOf(route);
            this.weapon = weapon;
            this.baseAttack = baseAttack;
            this.yuhuaMultiplier = yuhuaMultiplier;
            this.routeStart = start;
            this.lastSafe = start;
            this.fallback = fallback;
            this.lockedHotbarSlot = lockedHotbarSlot;
            this.appearanceProfile = YingJieAppearanceResolver.sanitizeProfile(appearanceProfile);
            this.appearanceInstanceId = appearanceInstanceId;
        }
    }
}
