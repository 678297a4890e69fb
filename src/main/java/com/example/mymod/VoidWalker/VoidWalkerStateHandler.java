/*
 * Runs the void walk session: a timed switch to spectator mode with night vision, a flight source
 * and an action lock. The state lives in PlayerData: a snapshot taken by begin, plus absolute
 * game-time deadlines for the active period and the cooldown. begin records the snapshot and
 * enters spectator mode. The tick handler keeps the session going until its deadline, or until the
 * player leaves spectator mode. finish restores the snapshot, starts a manual cooldown where due
 * and clears the state. Login, logout, respawn and server stop all end a session that is still
 * active.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockIds;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionLockSource;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.flight.FlightSource;
import com.example.mymod.flight.FlightSourceIds;
import com.example.mymod.flight.FlightSourceManager;
import com.example.mymod.flight.FlightSpeedOperation;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoidWalkerStateHandler {
    public static final String ENTRY_ID = "fantasyweapons:void_walker";
    /**
     * Names of PlayerData skill timers; each stores an absolute game time, not a count of ticks
     * left.
     */
    private static final String ACTIVE_UNTIL_TIMER = "void_walker_active_until";
    private static final String COOLDOWN_UNTIL_TIMER = "void_walker_cooldown_until";
    /**
     * Keys from older persistent-data storage, read only by migrateLegacyState and removed
     * whenever a session begins or ends.
     */
    private static final String LEGACY_ACTIVE_KEY = "VoidWalkerActive";
    private static final String LEGACY_MODE_KEY = "VoidWalkerOriginalMode";

    /**
     * Durations in ticks, since they are added to game time. Manual cooldown is 600, less 100 for
     * each of attunements 3 and 5 (so 600, 500 or 400). Automatic cooldown is 6000, or 3000 with
     * attunement 4.
     */
    private static final int ACTIVE_DURATION = 120;
    private static final int MANUAL_COOLDOWN = 600;
    private static final int MANUAL_COOLDOWN_REDUCTION = 100;
    private static final int AUTOMATIC_COOLDOWN = 6000;
    private static final int AUTOMATIC_RESONANCE_COOLDOWN = 3000;
    /**
     * Overrides flight speed with 0.05 times flightSpeedMultiplier, which gives 0.05, 0.0665 or
     * 0.083. It stays valid only while isActive holds, so it lapses once the session ends.
     */
    private static final FlightSource VOID_WALKER_FLIGHT = new FlightSource() {
        @Override
        public String id() {
            return FlightSourceIds.VOID_WALKER;
        }

        @Override
        public boolean grantsMayfly() {
            return true;
        }

        @Override
        public FlightSpeedOperation speedOperation() {
            return FlightSpeedOperation.OVERRIDE;
        }

        @Override
        public float speedValue(ServerPlayer player) {
            return 0.05F * VoidWalkerStateHandler.flightSpeedMultiplier(player);
        }

        @Override
        public int priority() {
            return 50;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            return VoidWalkerStateHandler.isActive(player);
        }
    };
    /**
     * Blocks other actions for the whole session; like the flight source, it reports itself valid
     * only while the session is active.
     */
    private static final ActionLockSource VOID_WALKER_ACTION_LOCK = new ActionLockSource() {
        @Override
        public String id() {
            return ActionLockIds.VOID_WALKER;
        }

        @Override
        public int priority() {
            return 100;
        }

        @Override
        public boolean isStillValid(ServerPlayer player) {
            return VoidWalkerStateHandler.isActive(player);
        }
    };

    private VoidWalkerStateHandler() {
    }

    /**
     * A manual start sets no cooldown here; finish sets it when the session ends.
     */
    public static boolean startManual(ServerPlayer player) {
        if (isActive(player) || isCoolingDown(player) || player.f_8941_.m_9290_() == GameType.SPECTATOR || !ActionLockManager.canStart(player, ActionLockIds.VOID_WALKER)) {
            return false;
        }
        begin(player, false);
        return true;
    }

    /**
     * The checks match startManual. An automatic start also begins its cooldown at once. With
     * attunement 4 it sets health to the value of m_21233_.
     */
    public static boolean startAutomatic(ServerPlayer player) {
        if (isActive(player) || isCoolingDown(player) || player.f_8941_.m_9290_() == GameType.SPECTATOR || !ActionLockManager.canStart(player, ActionLockIds.VOID_WALKER)) {
            return false;
        }
        begin(player, true);
        startCooldown(player, automaticCooldown(player));
        if (hasAttunement(player, 4)) {
            player.m_21153_(player.m_21233_());
        }
        return true;
    }

    /**
     * Only players with attunement 2 or 6 may end a session early.
     */
    public static boolean requestReturn(ServerPlayer player) {
        if (!isActive(player) || !canManuallyReturn(player)) {
            return false;
        }
        finish(player, true, true);
        return true;
    }

    public static boolean isActive(Player player) {
        return PlayerDataAccess.get(player).resolve().map(PlayerData::isVoidWalkerActive).orElse(false);
    }

    public static boolean canManuallyReturn(Player player) {
        return isActive(player) && (hasAttunement(player, 2) || hasAttunement(player, 6));
    }

    /**
     * Returns 1.0 outside a session; inside one it adds 0.33 for each of attunements 1 and 6, up
     * to 1.66.
     */
    public static float flightSpeedMultiplier(Player player) {
        if (!isActive(player)) {
            return 1.0F;
        }
        float multiplier = 1.0F;
        if (hasAttunement(player, 1)) {
            multiplier += 0.33F;
        }
        if (hasAttunement(player, 6)) {
            multiplier += 0.33F;
        }
        return multiplier;
    }

    /**
     * With no player data the timer reads 0, so the result is 0. The difference is clamped to 0
     * through Integer.MAX_VALUE before the cast.
     */
    public static int remainingCooldownTicks(Player player) {
        long remaining = timer(player, COOLDOWN_UNTIL_TIMER) - gameTime(player);
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, remaining));
    }

    /**
     * First ends a session whose deadline has passed, unless attunement 6 lifts the limit. Then it
     * adds or removes the flight source to match the result, and reconciles flight either way.
     */
    public static void refreshAttunement(ServerPlayer player) {
        if (isActive(player) && !hasAttunement(player, 6) && gameTime(player) >= timer(player, ACTIVE_UNTIL_TIMER)) {
            finish(player, true, true);
        }
        if (isActive(player)) {
            FlightSourceManager.register(player, VOID_WALKER_FLIGHT);
        } else {
            FlightSourceManager.remove(player, FlightSourceIds.VOID_WALKER);
        }
        FlightSourceManager.reconcile(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server players with an active session is handled.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !isActive(player)) {
            return;
        }
        // The lock and flight source are registered again on every tick of the session.
        ActionLockManager.register(player, VOID_WALKER_ACTION_LOCK);
        FlightSourceManager.register(player, VOID_WALKER_FLIGHT);
        // Leaving spectator mode by any means other than finish ends the session, which restores
        // the saved mode.
        if (player.f_8941_.m_9290_() != GameType.SPECTATOR) {
            finish(player, true, true);
            return;
        }
        maintainNightVision(player);
        // With attunement 6 the deadline is ignored, so the session lasts until the player returns
        // or another path calls finish.
        if (!hasAttunement(player, 6) && gameTime(player) >= timer(player, ACTIVE_UNTIL_TIMER)) {
            finish(player, true, true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Legacy state is migrated first, and a session saved as active is then ended, so no
        // player logs in mid-session.
        migrateLegacyState(player);
        if (isActive(player)) {
            finish(player, true, true);
        }
        // Puts the stored cooldown back on the item's cooldown tracker, or clears the timer once
        // it has run out.
        applyVisibleCooldown(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && isActive(player)) {
            // Ends the session without a client sync, since the player is leaving.
            finish(player, true, false);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (isActive(player)) {
            finish(player, true, true);
        }
        applyVisibleCooldown(player);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Ends every online player's session without a sync before shutdown.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (isActive(player)) {
                finish(player, true, false);
            }
        }
    }

    private static void begin(ServerPlayer player, boolean automatic) {
        // The original night vision is read before maintainNightVision adds its own, so the
        // snapshot holds the player's real effect and not the session's.
        GameType originalMode = player.f_8941_.m_9290_();
        MobEffectInstance originalNightVision = player.m_21124_(MobEffects.f_19611_);
        boolean hadNightVision = originalNightVision != null;
        String dimension = player.m_9236_().m_46472_().m_135782_().toString();

        PlayerDataAccess.update(player, data -> {
            data.beginVoidWalker(
                originalMode.m_46405_(), automatic, hadNightVision,
                originalNightVision == null ? 0 : originalNightVision.m_19557_(),
                originalNightVision == null ? 0 : originalNightVision.m_19564_(),
                originalNightVision != null && originalNightVision.m_19571_(),
                originalNightVision != null && originalNightVision.m_19572_(),
                originalNightVision != null && originalNightVision.m_19575_(),
                dimension, player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_()
            );
            // The session deadline is the current time plus 120 ticks; finish works the start time
            // back from this value.
            data.setSkillTimer(ACTIVE_UNTIL_TIMER, gameTime(player) + ACTIVE_DURATION);
        }, true);
        player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
        player.getPersistentData().m_128473_(LEGACY_MODE_KEY);

        // Night vision is applied before the switch to spectator mode, and the flight source is
        // reconciled after it.
        maintainNightVision(player);
        player.m_143403_(GameType.SPECTATOR);
        ActionLockManager.register(player, VOID_WALKER_ACTION_LOCK);
        FlightSourceManager.register(player, VOID_WALKER_FLIGHT);
        FlightSourceManager.reconcile(player);
        if (canManuallyReturn(player)) {
            player.m_5661_(Component.m_237115_("message.fantasyweapons.void_walker.return_hint"), true);
        }
    }

    private static void finish(ServerPlayer player, boolean grantFallImmunity, boolean sync) {
        // Does nothing when no session is active, so repeated calls from several events are
        // harmless.
        PlayerData state = PlayerDataAccess.get(player).resolve().orElse(null);
        if (state == null || !state.isVoidWalkerActive()) {
            return;
        }

        boolean automatic = state.isVoidWalkerAutomatic();
        // The start time is worked back from the deadline. Example: a deadline of 1120 gives a
        // start of 1000; at game time 1050 elapsedTicks is 50, so a saved 300-tick night vision
        // comes back with 250.
        long startedAt = Math.max(0L, timer(player, ACTIVE_UNTIL_TIMER) - ACTIVE_DURATION);
        int elapsedTicks = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, gameTime(player) - startedAt));
        GameType originalMode = GameType.m_46400_(state.getVoidWalkerOriginalMode());
        // A stored mode that is missing, unknown or spectator falls back to survival, so finish
        // never leaves the player in spectator mode.
        if (originalMode == null || originalMode == GameType.SPECTATOR) {
            originalMode = GameType.SURVIVAL;
        }

        player.m_9213_(player);
        player.m_143403_(originalMode);
        player.f_19789_ = 0.0F;
        restoreNightVision(player, state, elapsedTicks);
        // Sets the VoidWalkerFallImmune flag in persistent data; every caller here passes true.
        if (grantFallImmunity) {
            player.getPersistentData().m_128379_("VoidWalkerFallImmune", true);
        }
        // Only manual sessions get a cooldown at the end, and only when none is running; automatic
        // ones set theirs at start.
        if (!automatic && remainingCooldownTicks(player) <= 0) {
            startCooldown(player, manualCooldown(player));
        }
        // The state is cleared only after restoreNightVision has read its snapshot fields.
        PlayerDataAccess.update(player, data -> {
            data.clearVoidWalkerState();
            data.clearSkillTimer(ACTIVE_UNTIL_TIMER);
        }, sync);
        player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
        player.getPersistentData().m_128473_(LEGACY_MODE_KEY);
        ActionLockManager.remove(player, ActionLockIds.VOID_WALKER);
        FlightSourceManager.remove(player, FlightSourceIds.VOID_WALKER);
        FlightSourceManager.reconcile(player);
    }

    private static void maintainNightVision(ServerPlayer player) {
        MobEffectInstance current = player.m_21124_(MobEffects.f_19611_);
        // Reapplies a hidden 260-tick effect only when it is missing or below 220 ticks, so it is
        // refreshed about every 40 ticks and not on every tick.
        if (current == null || current.m_19557_() < 220) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 260, 0, false, false, true));
        }
    }

    private static void restoreNightVision(ServerPlayer player, PlayerData state, int elapsedTicks) {
        // The effect is always removed first; the original comes back only if one was saved and
        // time remains on it.
        player.m_21195_(MobEffects.f_19611_);
        if (!state.hadVoidWalkerNightVision()) {
            return;
        }
        int remaining = state.getVoidWalkerNightVisionDuration() - elapsedTicks;
        if (remaining <= 0) {
            return;
        }
        player.m_7292_(new MobEffectInstance(
            MobEffects.f_19611_, remaining, state.getVoidWalkerNightVisionAmplifier(),
            state.isVoidWalkerNightVisionAmbient(), state.isVoidWalkerNightVisionVisible(), state.isVoidWalkerNightVisionIcon()
        ));
    }

    private static int manualCooldown(Player player) {
        int cooldown = MANUAL_COOLDOWN;
        if (hasAttunement(player, 3)) {
            cooldown -= MANUAL_COOLDOWN_REDUCTION;
        }
        if (hasAttunement(player, 5)) {
            cooldown -= MANUAL_COOLDOWN_REDUCTION;
        }
        return cooldown;
    }

    private static int automaticCooldown(Player player) {
        return hasAttunement(player, 4) ? AUTOMATIC_RESONANCE_COOLDOWN : AUTOMATIC_COOLDOWN;
    }

    private static void startCooldown(ServerPlayer player, int duration) {
        PlayerDataAccess.update(player, data -> data.setSkillTimer(COOLDOWN_UNTIL_TIMER, gameTime(player) + duration), false);
        player.m_36335_().m_41524_(MyMod.VOID_WALKER.get(), duration);
    }

    /**
     * A positive remainder is mirrored onto the item's cooldown tracker; otherwise the expired
     * timer is cleared without a sync.
     */
    private static void applyVisibleCooldown(ServerPlayer player) {
        int remaining = remainingCooldownTicks(player);
        if (remaining > 0) {
            player.m_36335_().m_41524_(MyMod.VOID_WALKER.get(), remaining);
        } else {
            PlayerDataAccess.update(player, data -> data.clearSkillTimer(COOLDOWN_UNTIL_TIMER), false);
        }
    }

    /**
     * Either the stored timer or the item cooldown counts, matching the check in VoidWalker.
     */
    private static boolean isCoolingDown(ServerPlayer player) {
        return remainingCooldownTicks(player) > 0 || player.m_36335_().m_41519_(MyMod.VOID_WALKER.get());
    }

    /**
     * Old saves kept the session in persistent data. A player still in spectator mode is put back
     * in the saved mode and marked fall-immune; the keys are removed in every case.
     */
    private static void migrateLegacyState(ServerPlayer player) {
        if (!player.getPersistentData().m_128471_(LEGACY_ACTIVE_KEY)) {
            return;
        }
        String modeName = player.getPersistentData().m_128461_(LEGACY_MODE_KEY);
        GameType mode = GameType.m_46400_(modeName);
        if (mode == null || mode == GameType.SPECTATOR) {
            mode = GameType.SURVIVAL;
        }
        if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            player.m_9213_(player);
            player.m_143403_(mode);
            player.f_19789_ = 0.0F;
            player.getPersistentData().m_128379_("VoidWalkerFallImmune", true);
        }
        player.getPersistentData().m_128473_(LEGACY_ACTIVE_KEY);
        player.getPersistentData().m_128473_(LEGACY_MODE_KEY);
    }

    private static boolean hasAttunement(Player player, int attunement) {
        return ConceptDeconstructionService.active(player, ENTRY_ID, attunement);
    }

    private static long timer(Player player, String key) {
        return PlayerDataAccess.get(player).resolve().map(data -> data.getSkillTimer(key)).orElse(0L);
    }

    /**
     * Takes the time from the level that the server's m_129783_ returns when the server is
     * available, and from the player's own level otherwise.
     */
    private static long gameTime(Player player) {
        if (player instanceof ServerPlayer serverPlayer && serverPlayer.m_20194_() != null) {
            return serverPlayer.m_20194_().m_129783_().m_46467_();
        }
        return player.m_9236_().m_46467_();
    }
}
