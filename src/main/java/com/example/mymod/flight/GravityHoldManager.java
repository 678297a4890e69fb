package com.example.mymod.flight;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Tracks which systems currently keep a player weightless.
 *
 * <p>Every hold carries a stable id: two hold calls with the same id are one
 * hold, not two. {@link #release} revokes by id regardless of which call
 * applied it. Holds belong to a player, not to a caller.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GravityHoldManager {
	public static final String VICTORY_ULTIMATE = "victory.ultimate";
	public static final String VICTORY_SELF_CHARGE = "victory.self_charge";
	public static final String BLAZING_SUN_LEAP = "blazing_sun.leap";
	public static final String YUKONG_AIR_STEP = "yukong.air_step";
	public static final String YING_JIE_DALUO = "ying_jie.daluo";
	public static final String BAOSHI_TRANSITION = "baoshi.transition";

	/** Audit cadence in ticks. */
	private static final int ORPHAN_CHECK_INTERVAL = 10;
	/**
	 * Holds by player and hold id; each predicate reports whether that hold is still alive.
	 */
	private static final Map<UUID, Map<String, Predicate<ServerPlayer>>> HOLDS = new HashMap<>();
	/**
	 * Tick at which each hold was last freshly applied, used by the limit check.
	 */
	private static final Map<UUID, Map<String, Long>> SINCE = new HashMap<>();
	private static final Logger LOGGER = LogUtils.getLogger();

	/**
	 * Ceilings in ticks: a hold still alive past its ceiling is dropped and
	 * logged, so a stuck hold cannot last forever.
	 */
	private static final Map<String, Integer> LIMITS = new HashMap<>(Map.of(
			BAOSHI_TRANSITION, 200,
			"gentleman_lance.court", 1000));
	private static final int DEFAULT_LIMIT = 2400;
	private static final Map<UUID, Long> RESYNC_UNTIL = new HashMap<>();
	private static final int RESYNC_TICKS = 60;

	private GravityHoldManager() {}

	/**
	 * Applies hold {@code holdId}. Re-applying an INACTIVE hold (one whose
	 * predicate no longer holds) is a fresh start and resets its timer;
	 * re-applying an ACTIVE one renews nothing.
	 */
	public static void hold(ServerPlayer player, String holdId, Predicate<ServerPlayer> stillActive) {
		Map<String, Predicate<ServerPlayer>> holds = HOLDS.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
		// A hold that is still alive keeps its original start tick, so calling hold again cannot
		// push back its limit.
		if (!holds.containsKey(holdId) || !holds.get(holdId).test(player)) {
			holds.put(holdId, stillActive);
			SINCE.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>()).put(holdId, player.m_9236_().m_46467_());
		}
		// Turns gravity off on every call, even when the hold already existed.
		if (!player.m_20068_())
			player.m_20242_(true);
	}

	/** Revokes hold {@code holdId}; weightlessness ends once no hold remains. */
	public static void release(ServerPlayer player, String holdId) {
		Map<String, Predicate<ServerPlayer>> holds = HOLDS.get(player.m_20148_());
		if (holds != null) {
			holds.remove(holdId);
			if (holds.isEmpty())
				HOLDS.remove(player.m_20148_());
		}
		Map<String, Long> since = SINCE.get(player.m_20148_());
		if (since != null) {
			since.remove(holdId);
			if (since.isEmpty())
				SINCE.remove(player.m_20148_());
		}
		// Gravity comes back only when no other hold remains.
		if (!isHeld(player) && player.m_20068_())
			player.m_20242_(false);
		// Force a noGravity toggle so the client re-syncs even when its own
		// prediction already decided gravity was back on.
		resync(player);
		// Re-syncing continues for 60 ticks after a release, run on each audit tick.
		RESYNC_UNTIL.put(player.m_20148_(), player.m_9236_().m_46467_() + RESYNC_TICKS);
	}

	/**
	 * Toggles noGravity twice in one call, ending on the SAME value, so the
	 * client's state is re-baselined to the server's.
	 */
	private static void resync(ServerPlayer player) {
		// Setting the opposite value and then the current one forces a change the client must
		// receive, while leaving the server value as it was.
		boolean value = player.m_20068_();
		player.m_20242_(!value);
		player.m_20242_(value);
	}

	public static boolean isHeld(ServerPlayer player) {
		Map<String, Predicate<ServerPlayer>> holds = HOLDS.get(player.m_20148_());
		return holds != null && !holds.isEmpty();
	}

	public static boolean isHeld(ServerPlayer player, String holdId) {
		Map<String, Predicate<ServerPlayer>> holds = HOLDS.get(player.m_20148_());
		return holds != null && holds.containsKey(holdId);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// The audit runs only on server players, and only every 10 ticks of their tick count.
		if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
				|| player.f_19797_ % ORPHAN_CHECK_INTERVAL != 0)
			return;
		Map<String, Predicate<ServerPlayer>> holds = HOLDS.get(player.m_20148_());
		Map<String, Long> since = SINCE.getOrDefault(player.m_20148_(), Map.of());
		long now = player.m_9236_().m_46467_();
		// ONE audit: retire dead holds AND ones outliving their limit...
		if (holds != null) {
			holds.entrySet().removeIf(entry -> {
				String id = entry.getKey();
				if (!entry.getValue().test(player))
					return true;
				Long from = since.get(id);
				// A hold with no start tick is never dropped by age; ceilings are 200 ticks for
				// the transition hold, 1000 for the court hold and 2400 for all others.
				if (from != null && now - from > LIMITS.getOrDefault(id, DEFAULT_LIMIT)) {
					LOGGER.warn("Gravity hold '{}' on {} outlived its limit ({} ticks); dropped",
							id, player.m_36316_().getName(), now - from);
					return true;
				}
				return false;
			});
			if (holds.isEmpty())
				HOLDS.remove(player.m_20148_());
			Map<String, Long> times = SINCE.get(player.m_20148_());
			if (times != null) {
				// Start ticks are pruned to match the holds that remain, so a hold applied again
				// later starts a fresh timer.
				times.keySet().retainAll(holds.keySet());
				if (times.isEmpty())
					SINCE.remove(player.m_20148_());
			}
		}
		// ...then restore gravity for a player left weightless without any
		// hold (noclip players and spectators excepted).
		if (player.m_20068_() && !isHeld(player) && !player.f_19794_ && !player.m_5833_()) {
			LOGGER.warn("{} was weightless with no gravity hold; gravity restored",
					player.m_36316_().getName());
			player.m_20242_(false);
		}
		// Post-release resync window: keep re-syncing until it expires.
		Long resyncUntil = RESYNC_UNTIL.get(player.m_20148_());
		if (resyncUntil != null) {
			if (now > resyncUntil)
				RESYNC_UNTIL.remove(player.m_20148_());
			else
				resync(player);
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntity() instanceof ServerPlayer player)
			forget(player.m_20148_());
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		forget(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		forget(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		HOLDS.clear();
		SINCE.clear();
		RESYNC_UNTIL.clear();
	}

	/**
	 * Drops holds, timers and resync windows but leaves the entity's no-gravity flag unchanged;
	 * the next audit restores gravity.
	 */
	private static void forget(UUID id) {
		HOLDS.remove(id);
		SINCE.remove(id);
		RESYNC_UNTIL.remove(id);
	}
}
