package com.example.mymod.flight;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps a map of registered flight sources for each player UUID and merges it with creative or
 * spectator mode into the player's mayfly flag, flying flag and flying speed. Callers register or
 * remove sources. reconcile runs at the end of each player tick and after a dimension change: it
 * drops sources that are no longer valid, computes the wanted values, and writes them only when
 * one differs. Login, respawn and clone wipe a player's sources before reconciling, logout drops
 * the state, and server stop clears it all. Forced flying remembers whether the player was already
 * flying, so that state returns when forcing ends.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FlightSourceManager {
	public static final float DEFAULT_FLYING_SPEED = 0.05F;
	private static final float MIN_FLYING_SPEED = 0.001F;
	private static final float MAX_FLYING_SPEED = 1.0F;
	/**
	 * Filled lazily by state(), so reconciling a player with no sources still leaves an empty
	 * entry until logout, clear or server stop.
	 */
	private static final Map<UUID, PlayerFlightState> STATES = new HashMap<>();

	private FlightSourceManager() {}

	/**
	 * Registering a second source with an existing id replaces the first one.
	 */
	public static void register(ServerPlayer player, FlightSource source) {
		if (player == null || source == null || source.id() == null || source.id().isBlank())
			throw new IllegalArgumentException("Flight sources require a player and stable id");
		state(player).sources.put(source.id(), source);
	}

	/**
	 * The given id must equal source.id(); any mismatch or null throws before anything is stored.
	 */
	public static void register(ServerPlayer player, String sourceId, FlightSource source) {
		if (sourceId == null || source == null || !sourceId.equals(source.id()))
			throw new IllegalArgumentException("Flight source id must match its provider");
		register(player, source);
	}

	/**
	 * Nothing is reconciled here; the player's abilities follow at the next reconcile, at the
	 * latest the end of their next tick.
	 */
	public static void remove(ServerPlayer player, String sourceId) {
		PlayerFlightState state = STATES.get(player.m_20148_());
		if (state != null)
			state.sources.remove(sourceId);
	}

	public static boolean hasSource(ServerPlayer player, String sourceId) {
		GameType gameType = player.f_8941_.m_9290_();
		if (FlightSourceIds.VANILLA_CREATIVE.equals(sourceId))
			return gameType == GameType.CREATIVE;
		if (FlightSourceIds.VANILLA_SPECTATOR.equals(sourceId))
			return gameType == GameType.SPECTATOR;
		PlayerFlightState state = STATES.get(player.m_20148_());
		return state != null && state.sources.containsKey(sourceId);
	}

	/**
	 * The creative or spectator id comes first, then registered ids in sorted order, because the
	 * sources map is a TreeMap.
	 */
	public static Set<String> activeSources(ServerPlayer player) {
		PlayerFlightState state = STATES.get(player.m_20148_());
		LinkedHashSet<String> active = new LinkedHashSet<>();
		GameType gameType = player.f_8941_.m_9290_();
		if (gameType == GameType.CREATIVE)
			active.add(FlightSourceIds.VANILLA_CREATIVE);
		if (gameType == GameType.SPECTATOR)
			active.add(FlightSourceIds.VANILLA_SPECTATOR);
		if (state != null)
			active.addAll(state.sources.keySet());
		return active.isEmpty() ? Set.of() : Collections.unmodifiableSet(active);
	}

	public static void reconcile(ServerPlayer player) {
		PlayerFlightState state = state(player);
		// Invalid sources are removed before anything is computed, so they add no mayfly, no
		// forcing and no speed.
		state.sources.values().removeIf(source -> !source.isStillValid(player));
		GameType gameType = player.f_8941_.m_9290_();
		boolean vanillaFlight = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
		boolean sourceMayfly = state.sources.values().stream().anyMatch(FlightSource::grantsMayfly);
		boolean forceFlying = state.sources.values().stream().anyMatch(FlightSource::forcesFlying);
		boolean desiredMayfly = vanillaFlight || sourceMayfly;
		Abilities abilities = player.m_150110_();
		// flyingBeforeForce is captured only on the reconcile where forcing starts, so later
		// forced ticks do not overwrite it with true.
		if (forceFlying && !state.forceFlyingActive)
			state.flyingBeforeForce = abilities.f_35935_;
		// Once forcing ends, the pre-force value returns if mayfly is still allowed. Example: a
		// walking player is forced into flight and the source expires, so flyingBeforeForce is
		// false and the player stops flying.
		boolean desiredFlying;
		if (forceFlying)
			desiredFlying = true;
		else if (state.forceFlyingActive)
			desiredFlying = desiredMayfly && state.flyingBeforeForce;
		else
			desiredFlying = desiredMayfly && abilities.f_35935_;
		state.forceFlyingActive = forceFlying;
		float desiredSpeed = resolveFlyingSpeed(player, state.sources);
		// Exact comparison means nothing is written, and m_6885_ is not called, when the abilities
		// already match.
		boolean changed = abilities.f_35936_ != desiredMayfly
				|| abilities.f_35935_ != desiredFlying
				|| Float.compare(abilities.m_35942_(), desiredSpeed) != 0;
		if (!changed)
			return;
		abilities.f_35936_ = desiredMayfly;
		abilities.f_35935_ = desiredFlying;
		abilities.m_35943_(desiredSpeed);
		player.m_6885_();
	}

	public static void clear(ServerPlayer player, boolean reconcile) {
		STATES.remove(player.m_20148_());
		if (reconcile)
			reconcile(player);
	}

	/**
	 * Takes the OVERRIDE source with the highest priority (on a tie, the smaller id) as the base,
	 * or 0.05 if there is none, then multiplies by every MULTIPLY value and clamps to 0.001–1.0.
	 * Example: override 0.1 with multiplier 1.5 gives 0.15; a lone multiplier of 30 gives 1.5,
	 * clamped to 1.0.
	 */
	private static float resolveFlyingSpeed(ServerPlayer player, Map<String, FlightSource> sources) {
		FlightSource override = null;
		for (FlightSource source : sources.values()) {
			if (source.speedOperation() != FlightSpeedOperation.OVERRIDE)
				continue;
			if (override == null
					|| source.priority() > override.priority()
					|| (source.priority() == override.priority()
					&& source.id().compareTo(override.id()) < 0))
				override = source;
		}
		float speed = override == null
				? DEFAULT_FLYING_SPEED
				: validValue(override.speedValue(player), DEFAULT_FLYING_SPEED);
		for (FlightSource source : sources.values()) {
			if (source.speedOperation() == FlightSpeedOperation.MULTIPLY)
				speed *= validValue(source.speedValue(player), 1.0F);
		}
		return Math.max(MIN_FLYING_SPEED, Math.min(MAX_FLYING_SPEED, speed));
	}

	/**
	 * A NaN, infinite, zero or negative value falls back: to 0.05 for the override base and to 1
	 * for a multiplier.
	 */
	private static float validValue(float value, float fallback) {
		return Float.isFinite(value) && value > 0.0F ? value : fallback;
	}

	private static PlayerFlightState state(ServerPlayer player) {
		return STATES.computeIfAbsent(player.m_20148_(), ignored -> new PlayerFlightState());
	}

	/**
	 * LOWEST priority lets other handlers of the same tick register or remove sources before the
	 * merge.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayer player)
			reconcile(player);
	}

	/**
	 * HIGHEST priority clears old sources before other handlers of the same event can register new
	 * ones.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clear(player, true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clear(player, true);
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onClone(PlayerEvent.Clone event) {
		if (event.getEntity() instanceof ServerPlayer player)
			clear(player, true);
	}

	/**
	 * No reconcile here; only the stored state is dropped.
	 */
	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		STATES.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			reconcile(player);
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		STATES.clear();
	}

	/**
	 * forceFlyingActive records whether the last reconcile forced flight; flyingBeforeForce is the
	 * flying flag seen when forcing began.
	 */
	private static final class PlayerFlightState {
		private final Map<String, FlightSource> sources = new TreeMap<>();
		private boolean forceFlyingActive;
		private boolean flyingBeforeForce;
	}
}
