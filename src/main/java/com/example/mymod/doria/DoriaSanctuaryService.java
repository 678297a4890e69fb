/*
 * Runs the server side of sanctuary records. Players deploy them from a pending ritual placement,
 * hit their cores to drain integrity, recall them at the core or from afar, and they collapse at
 * zero integrity. The saved record store is the authority; the overlap index, the core block
 * entity's mirrored fields, open range menus and client visual packets are refreshed from it after
 * each change. Every ending goes through finishRecord, which drops the record and index entry,
 * closes menus, queues the stored item for return and removes the core block. On server start and
 * on deferred overworld chunk loads, records and cores are reconciled, and static hit-timestamp
 * and chunk-queue maps are cleared when the server stops.
 */
package com.example.mymod.doria;

import com.example.mymod.MyMod;
import com.example.mymod.action.ActionLockManager;
import com.example.mymod.action.ActionType;
import com.example.mymod.doria.block.DoriaSanctuaryCoreBlockEntity;
import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.example.mymod.networking.DoriaSanctuaryMenuStatePacket;
import com.example.mymod.networking.DoriaSanctuaryTrackingPacket;
import com.example.mymod.networking.DoriaSanctuaryVisualPacket;
import com.example.mymod.networking.DoriaStatePacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkHooks;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaSanctuaryService {

	/**
	 * Last game tick at which each attacker hit each record's core, keyed by attacker and record
	 * so cooldowns are independent per sanctuary; entries for a record are pruned when
	 * finishRecord ends it.
	 */
	private static final Map<CoreHitKey, Long> LAST_CORE_HITS = new HashMap<>();
	/**
	 * Cap on queued chunk positions repaired in one server tick, so a burst of chunk loads is
	 * spread over several ticks instead of stalling one.
	 */
	private static final int CHUNK_REPAIRS_PER_TICK = 64;
	/**
	 * Per-server queue of loaded overworld chunks awaiting repair, keyed by server identity; the
	 * entry is dropped once drained empty or when that server stops.
	 */
	private static final Map<MinecraftServer, DoriaDeferredChunkQueue> PENDING_CHUNK_REPAIRS = new IdentityHashMap<>();

	private DoriaSanctuaryService() {
	}

	/**
	 * The later of the recall and collapse cooldown ends, in game ticks, so either one blocks
	 * deployment; e.g. recall 1200 and collapse 900 give 1200. Missing player data yields 0, which
	 * never blocks.
	 */
	public static long cooldownUntil(ServerPlayer player) {
		return PlayerDataAccess.get(player)
				.resolve()
				.map(data -> Math.max(data.getDoriaRecallCooldownUntil(),
						data.getDoriaCollapseCooldownUntil()))
				.orElse(0L);
	}

	/**
	 * Sends the client its mode, remaining cooldown and integrity, then its tracking state.
	 * Remaining is clamped at zero and capped to int: cooldown end 1200 at time 1000 sends 200, at
	 * time 1500 sends 0. Integrity is reported only for sanctuary records; every other mode is
	 * shown as RELIC with integrity 0.
	 */
	public static void syncState(ServerPlayer player) {
		DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_)
				.findByOwner(player.m_20148_())
				.orElse(null);
		long remaining = Math.max(0L, cooldownUntil(player) - player.f_8924_.m_129783_().m_46467_());
		DoriaStatePacket.Mode mode;
		if (record == null) {
			mode = DoriaStatePacket.Mode.NONE;
		} else if (record.mode() == DoriaConsecrationMode.SANCTUARY) {
			mode = DoriaStatePacket.Mode.SANCTUARY;
		} else {
			mode = DoriaStatePacket.Mode.RELIC;
		}
		int integrity = record != null && record.mode() == DoriaConsecrationMode.SANCTUARY ? record.integrity() : 0;
		ModMessages.sendToPlayer(new DoriaStatePacket(mode, (int) Math.min(Integer.MAX_VALUE, remaining), integrity), player);
		syncTracking(player);
	}

	/**
	 * Extends the red-name expiry to now plus RED_NAME_TICKS; the max keeps an existing later
	 * expiry from being shortened by a fresh mark.
	 */
	public static void markRedNamed(ServerPlayer player) {
		long now = player.f_8924_.m_129783_().m_46467_();
		PlayerDataAccess.update(player, data -> data.setDoriaRedNameUntil(
				Math.max(data.getDoriaRedNameUntil(), now + DoriaRules.RED_NAME_TICKS)), true);
	}

	/**
	 * Applies damage to a sanctuary record by id, for damage that does not come through onCoreHit.
	 * Non-positive damage, an unknown id or a non-sanctuary record returns false with nothing
	 * changed; otherwise it returns true even when the hit collapses the record.
	 */
	public static boolean damageIntegrity(MinecraftServer server, UUID recordId, int damage) {
		if (damage <= 0) {
			return false;
		}
		DoriaConsecrationSavedData records = DoriaConsecrationSavedData.get(server);
		DoriaConsecrationRecord record = records.find(recordId).orElse(null);
		if (record == null || record.mode() != DoriaConsecrationMode.SANCTUARY) {
			return false;
		}
		ServerLevel level = server.m_129783_();
		// The record also keeps the damage time, which the remote-recall attack lock reads later.
		record.damageIntegrity(damage, level.m_46467_());
		records.markRecordChanged();
		// The core block entity is only touched when its chunk is loaded, so damage never forces a
		// chunk load; the mirror keeps its copy of id, owner and integrity in step with the
		// record.
		if (level.m_46749_(record.corePos()) && level.m_7702_(record.corePos()) instanceof DoriaSanctuaryCoreBlockEntity core) {
			core.mirror(record.recordId(), record.ownerId(), record.ownerName(), record.integrity());
		}
		DoriaSanctuaryVisualSync.broadcastUpsert(level, record, DoriaSanctuaryVisualPacket.Effect.CORE_HIT);
		syncOpenMenus(level, record);
		// Collapse runs after the hit visuals and menu sync, so clients see the final hit before
		// the removal broadcast.
		if (record.integrity() <= 0) {
			finishRecord(level, record, FinishReason.COLLAPSE);
		}
		return true;
	}

	/**
	 * Turns a pending ritual placement into a live sanctuary. Checks run in order: overworld,
	 * placement not expired, no existing record for the owner, no cooldown; then the held stack
	 * must be the consecration item with the pending source id and a count of exactly one; then
	 * reach and target validity; then no overlap. Each failure sends a feedback key and returns
	 * false before any state changes.
	 */
	public static boolean deploy(ServerPlayer player, DoriaRitualManager.PendingPlacement pending) {
		long now = player.f_8924_.m_129783_().m_46467_();
		DoriaConsecrationSavedData records = DoriaConsecrationSavedData.get(player.f_8924_);
		if (!player.m_9236_().m_46472_().equals(Level.f_46428_) || now > pending.expiresAt()
				|| records.findByOwner(player.m_20148_()).isPresent() || cooldownUntil(player) > now) {
			feedback(player, "message.fantasyweapons.doria.deployment_failed");
			return false;
		}
		ItemStack source = player.m_21205_();
		if (!source.m_150930_(MyMod.DORIAS_CONSECRATION.get()) || DoriaItemIdentity.readSourceId(source)
				.filter(pending.sourceId()::equals).isEmpty() || source.m_41613_() != 1) {
			feedback(player, "message.fantasyweapons.doria.invalid_source");
			return false;
		}
		if (player.m_20275_(pending.corePos().m_123341_() + 0.5, pending.corePos().m_123342_() + 0.5,
				pending.corePos().m_123343_() + 0.5) > 36.0
				|| !DoriaRitualManager.validateTarget(player, pending.surfacePos(), pending.corePos()).valid()) {
			feedback(player, "message.fantasyweapons.doria.invalid_target");
			return false;
		}
		// Bounds are centred on the core's x and z only, using the size chosen at placement time.
		DoriaBounds bounds = DoriaBounds.centeredAt(pending.corePos().m_123341_(), pending.corePos().m_123343_(),
				pending.selectedSize());
		DoriaSanctuaryIndex index = DoriaSanctuaryIndex.get(player.f_8924_);
		if (index.overlaps(Level.f_46428_.m_135782_(), bounds)) {
			feedback(player, "message.fantasyweapons.doria.overlap");
			return false;
		}
		// The record keeps a single-item copy stamped with the next revision, and the same
		// revision is stored on the record itself.
		long revision = DoriaItemIdentity.nextRevision(source);
		ItemStack storedSource = source.m_41777_();
		storedSource.m_41764_(1);
		DoriaItemIdentity.setRevisionCounter(storedSource, revision);
		DoriaConsecrationRecord record = DoriaConsecrationRecord.sanctuary(UUID.randomUUID(),
				player.m_20148_(), player.m_36316_().getName(), pending.sourceId(), revision,
				now, storedSource, Level.f_46428_.m_135782_(), pending.corePos(),
				pending.selectedSize(), DoriaRules.CORE_MAX_INTEGRITY);
		// The stored item's preset supplies the new sanctuary's name, inscription and
		// boundary-preview setting.
		var preset = DoriaItemIdentity.readSanctuaryPreset(storedSource);
		record.updateSanctuaryProfile(preset.name(), preset.inscription(), now);
		record.setBoundaryPreview(preset.boundaryPreview(), now);
		// Nothing is in the index or the world yet, so a refused activation needs no rollback.
		if (!records.activate(record)) {
			feedback(player, "message.fantasyweapons.doria.deployment_failed");
			return false;
		}
		// The index entry is added before placing the block so that a failed placement below can
		// roll back the record and the index entry together.
		index.add(record);
		ServerLevel level = player.f_8924_.m_129783_();
		boolean placedCore = level.m_7731_(pending.corePos(),
				DoriaContent.SANCTUARY_CORE.get().m_49966_(), 3);
		// Rollback when the core block or its entity did not appear: remove any core block that
		// was placed, then the record and its index entry, leaving the held item untouched.
		if (!placedCore || !(level.m_7702_(pending.corePos()) instanceof DoriaSanctuaryCoreBlockEntity core)) {
			if (level.m_8055_(pending.corePos()).m_60713_(DoriaContent.SANCTUARY_CORE.get())) {
				level.m_7471_(pending.corePos(), false);
			}
			records.remove(record.recordId());
			index.remove(record.recordId());
			feedback(player, "message.fantasyweapons.doria.deployment_failed");
			return false;
		}
		core.mirror(record.recordId(), record.ownerId(), record.ownerName(), record.integrity());
		// The main hand is cleared only after the core is confirmed; the item now lives in the
		// record's stored stack and comes back through the pending-return queue when the record
		// ends.
		player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
		player.f_36095_.m_38946_();
		PlayerDataAccess.update(player, data -> data.setDoriaActiveRecordId(record.recordId()), true);
		level.m_5594_(null, pending.corePos(), DoriaContent.SANCTUARY_ESTABLISH.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
		DoriaSanctuaryVisualSync.broadcastUpsert(level, record, DoriaSanctuaryVisualPacket.Effect.ESTABLISH);
		// Cooldown is sent as 0 because deployment already required no cooldown to be running.
		ModMessages.sendToPlayer(new DoriaStatePacket(DoriaStatePacket.Mode.SANCTUARY, 0, record.integrity()), player);
		feedback(player, "message.fantasyweapons.doria.established");
		return true;
	}

	/**
	 * Opens the sanctuary menu for any player using a core block. If the block does not resolve to
	 * a matching record, the core is removed as an orphan and FAIL is returned. Only the owner
	 * gets ownerView. The buffer carries the same values as the server-side constructor, in the
	 * same order, with names capped at 64 characters and the inscription at 96.
	 */
	public static InteractionResult openRecall(ServerPlayer player, BlockPos corePos) {
		DoriaConsecrationRecord record = canonicalCoreRecord(player.f_8924_.m_129783_(), corePos);
		if (record == null) {
			cleanupOrphanCore(player.f_8924_.m_129783_(), corePos);
			return InteractionResult.FAIL;
		}
		boolean ownerView = record.ownerId().equals(player.m_20148_());
		// A fresh session id per opening is shared by both sides of the menu.
		UUID menuSessionId = UUID.randomUUID();
		MenuProvider provider = new SimpleMenuProvider((containerId, inventory, unusedPlayer) ->
				new DoriaRangeMenu(containerId, inventory, DoriaRangeMenu.Context.SANCTUARY, corePos,
						record.integrity(), record.recordId(), menuSessionId, ownerView,
						record.ownerName(), record.sanctuaryName(), record.inscription(), record.size(),
						record.createdAt(), record.boundaryPreview(),
						DoriaRangeMenu.CoreStatus.PRESENT, 0, false),
				Component.m_237115_("gui.fantasyweapons.doria.sanctuary.title"));
		NetworkHooks.openScreen(player, provider, buffer -> {
			buffer.m_130068_(DoriaRangeMenu.Context.SANCTUARY);
			buffer.m_130064_(corePos);
			buffer.m_130130_(record.integrity());
			buffer.m_130077_(menuSessionId);
			buffer.m_130077_(record.recordId());
			buffer.writeBoolean(ownerView);
			buffer.m_130072_(record.ownerName(), 64);
			buffer.m_130072_(record.sanctuaryName(), 64);
			buffer.m_130072_(record.inscription(), 96);
			buffer.m_130068_(record.size());
			buffer.m_130103_(record.createdAt());
			buffer.writeBoolean(record.boundaryPreview());
			buffer.m_130068_(DoriaRangeMenu.CoreStatus.PRESENT);
			// The sanctuary context carries no attack lock and no tracking flag; those only matter
			// in the resonance menu.
			buffer.m_130130_(0);
			buffer.writeBoolean(false);
		});
		return InteractionResult.CONSUME;
	}

	/**
	 * Opens the owner's resonance menu from anywhere, without a core block. Core status can be
	 * UNVERIFIED when the core chunk is unloaded; lockTicks is the time left before remote recall
	 * is allowed after damage, and trackingActive tells whether the player currently tracks this
	 * record. ownerView is always true because only the caller's own record is looked up.
	 */
	public static void openResonance(ServerPlayer player) {
		DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_)
				.findByOwner(player.m_20148_())
				.orElse(null);
		if (record == null || record.mode() != DoriaConsecrationMode.SANCTUARY) {
			feedback(player, "message.fantasyweapons.doria.no_sanctuary");
			return;
		}
		ServerLevel level = player.f_8924_.m_129783_();
		DoriaRangeMenu.CoreStatus coreStatus = coreStatus(level, record);
		int lockTicks = DoriaRemoteRecallPolicy.remainingAttackLock(level.m_46467_(),
				record.lastIntegrityDamageAt());
		boolean trackingActive = PlayerDataAccess.get(player)
				.resolve()
				.map(data -> record.recordId().equals(data.getDoriaTrackedRecordId()))
				.orElse(false);
		UUID menuSessionId = UUID.randomUUID();
		MenuProvider provider = new SimpleMenuProvider((containerId, inventory, unusedPlayer) ->
				new DoriaRangeMenu(containerId, inventory, DoriaRangeMenu.Context.RESONANCE,
						record.corePos(), record.integrity(), record.recordId(), menuSessionId, true,
						record.ownerName(), record.sanctuaryName(), record.inscription(), record.size(),
						record.createdAt(), record.boundaryPreview(), coreStatus, lockTicks,
						trackingActive),
				Component.m_237115_("gui.fantasyweapons.doria.resonance.title"));
		NetworkHooks.openScreen(player, provider, buffer -> {
			buffer.m_130068_(DoriaRangeMenu.Context.RESONANCE);
			buffer.m_130064_(record.corePos());
			buffer.m_130130_(record.integrity());
			buffer.m_130077_(menuSessionId);
			buffer.m_130077_(record.recordId());
			buffer.writeBoolean(true);
			buffer.m_130072_(record.ownerName(), 64);
			buffer.m_130072_(record.sanctuaryName(), 64);
			buffer.m_130072_(record.inscription(), 96);
			buffer.m_130068_(record.size());
			buffer.m_130103_(record.createdAt());
			buffer.writeBoolean(record.boundaryPreview());
			buffer.m_130068_(coreStatus);
			buffer.m_130130_(lockTicks);
			buffer.writeBoolean(trackingActive);
		});
	}

	/**
	 * Owner check against the canonical record at the core position; unlike canInspectFromMenu
	 * there is no distance limit.
	 */
	public static boolean canRecallFromMenu(ServerPlayer player, BlockPos expectedCorePos) {
		DoriaConsecrationRecord record = canonicalCoreRecord(player.f_8924_.m_129783_(), expectedCorePos);
		return record != null && record.ownerId().equals(player.m_20148_());
	}

	/**
	 * Any player may inspect, but the core must still belong to the expected record and the player
	 * must stay within a squared distance of 36.0 (six blocks) of the core centre.
	 */
	public static boolean canInspectFromMenu(ServerPlayer player, BlockPos expectedCorePos, UUID expectedRecord) {
		DoriaConsecrationRecord record = canonicalCoreRecord(player.f_8924_.m_129783_(), expectedCorePos);
		return record != null && record.recordId().equals(expectedRecord)
				&& player.m_20275_(expectedCorePos.m_123341_() + 0.5, expectedCorePos.m_123342_() + 0.5,
						expectedCorePos.m_123343_() + 0.5) <= 36.0;
	}

	/**
	 * Ownership and sanctuary mode only; neither core presence nor distance is checked here.
	 */
	public static boolean canInspectResonance(ServerPlayer player, UUID recordId) {
		DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_).find(recordId).orElse(null);
		return record != null && record.mode() == DoriaConsecrationMode.SANCTUARY
				&& record.ownerId().equals(player.m_20148_());
	}

	/**
	 * Accepts only RECALL or SANCTUARY menus and re-checks ownership against the current core at
	 * the menu's position. markCommitted comes before completeRecall, which closes the container.
	 */
	public static void recallFromMenu(ServerPlayer player, DoriaRangeMenu menu) {
		if (menu.context() != DoriaRangeMenu.Context.RECALL
				&& menu.context() != DoriaRangeMenu.Context.SANCTUARY) {
			return;
		}
		DoriaConsecrationRecord record = canonicalCoreRecord(player.f_8924_.m_129783_(), menu.corePos());
		if (record == null || !record.ownerId().equals(player.m_20148_())) {
			return;
		}
		menu.markCommitted();
		completeRecall(player, record, "message.fantasyweapons.doria.recalled");
	}

	/**
	 * Flips tracking: if the player already tracks this record it is cleared to null, otherwise it
	 * is set to this record, replacing any other tracked record. The menu flag and the client
	 * packet are updated to match.
	 */
	public static void toggleTrackingFromMenu(ServerPlayer player, DoriaRangeMenu menu) {
		if (menu.context() != DoriaRangeMenu.Context.RESONANCE || !canInspectResonance(player, menu.recordId())) {
			return;
		}
		DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_)
				.find(menu.recordId())
				.orElse(null);
		if (record == null) {
			return;
		}
		boolean active = !PlayerDataAccess.get(player)
				.resolve()
				.map(data -> record.recordId().equals(data.getDoriaTrackedRecordId()))
				.orElse(false);
		PlayerDataAccess.update(player, data ->
				data.setDoriaTrackedRecordId(active ? record.recordId() : null), true);
		menu.setTrackingActive(active);
		syncTracking(player);
		feedback(player, active ? "message.fantasyweapons.doria.tracking_enabled"
				: "message.fantasyweapons.doria.tracking_disabled");
	}

	/**
	 * Three outcomes. A core confirmed MISSING (chunk loaded, no matching core) ends the record as
	 * REPAIR with no cooldown. Recent damage refuses the recall. Otherwise DoriaRitualManager
	 * starts a remote ritual, which finishes later through completeRemoteRecall. An UNVERIFIED
	 * core falls through to the lock check.
	 */
	public static void startRemoteRecallFromMenu(ServerPlayer player, DoriaRangeMenu menu) {
		if (menu.context() != DoriaRangeMenu.Context.RESONANCE || !canInspectResonance(player, menu.recordId())) {
			return;
		}
		DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_)
				.find(menu.recordId())
				.orElse(null);
		if (record == null) {
			return;
		}
		ServerLevel level = player.f_8924_.m_129783_();
		DoriaRangeMenu.CoreStatus status = coreStatus(level, record);
		if (status == DoriaRangeMenu.CoreStatus.MISSING) {
			menu.markCommitted();
			// finishRecord returns false when the record was already removed, and then the player
			// data, screen and feedback are left alone.
			if (finishRecord(level, record, FinishReason.REPAIR)) {
				PlayerDataAccess.update(player, data -> {
					data.setDoriaActiveRecordId(null);
					data.setDoriaTrackedRecordId(null);
				}, true);
				player.m_6915_();
				syncState(player);
				feedback(player, "message.fantasyweapons.doria.missing_core_recovered");
			}
			return;
		}
		int lockTicks = DoriaRemoteRecallPolicy.remainingAttackLock(level.m_46467_(),
				record.lastIntegrityDamageAt());
		if (lockTicks > 0) {
			feedback(player, "message.fantasyweapons.doria.remote_recall_attacked");
			return;
		}
		if (DoriaRitualManager.startRemoteRecall(player, record)) {
			menu.markCommitted();
			player.m_6915_();
		}
	}

	/**
	 * Everything is checked again at completion because state can change while the ritual runs:
	 * the record must still exist, be a sanctuary, be owned by this player and have no attack
	 * lock.
	 */
	public static boolean completeRemoteRecall(ServerPlayer player, UUID recordId) {
		DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(player.f_8924_)
				.find(recordId)
				.orElse(null);
		if (record == null || record.mode() != DoriaConsecrationMode.SANCTUARY
				|| !record.ownerId().equals(player.m_20148_())
				|| !DoriaRemoteRecallPolicy.canBegin(player.f_8924_.m_129783_().m_46467_(),
						record.lastIntegrityDamageAt())) {
			return false;
		}
		return completeRecall(player, record, "message.fantasyweapons.doria.remote_recalled");
	}

	/**
	 * Shared end of menu recall and remote recall. The cooldown is written only after finishRecord
	 * succeeds, so a record someone else already removed costs no cooldown; e.g. at time 5000 the
	 * cooldown ends at 5000 plus ACTIVE_RECALL_COOLDOWN_TICKS.
	 */
	private static boolean completeRecall(ServerPlayer player, DoriaConsecrationRecord record, String feedbackKey) {
		if (!finishRecord(player.f_8924_.m_129783_(), record, FinishReason.RECALL)) {
			return false;
		}
		long cooldownUntil = player.f_8924_.m_129783_().m_46467_() + DoriaRules.ACTIVE_RECALL_COOLDOWN_TICKS;
		PlayerDataAccess.update(player, data -> {
			data.setDoriaActiveRecordId(null);
			data.setDoriaTrackedRecordId(null);
			data.setDoriaRecallCooldownUntil(cooldownUntil);
		}, true);
		player.m_6915_();
		syncState(player);
		feedback(player, feedbackKey);
		return true;
	}

	/**
	 * Sends the tracking packet. A stale tracked id (record gone, no longer a sanctuary, or not
	 * owned by this player) is cleared from player data and an inactive packet is sent instead.
	 */
	public static void syncTracking(ServerPlayer player) {
		java.util.UUID trackedId = PlayerDataAccess.get(player)
				.resolve()
				.map(data -> data.getDoriaTrackedRecordId())
				.orElse(null);
		DoriaConsecrationRecord tracked = trackedId == null
				? null : DoriaConsecrationSavedData.get(player.f_8924_).find(trackedId).orElse(null);
		if (tracked == null || tracked.mode() != DoriaConsecrationMode.SANCTUARY
				|| !tracked.ownerId().equals(player.m_20148_())) {
			if (trackedId != null) {
				PlayerDataAccess.update(player, data -> data.setDoriaTrackedRecordId(null), true);
			}
			ModMessages.sendToPlayer(DoriaSanctuaryTrackingPacket.inactive(), player);
			return;
		}
		ModMessages.sendToPlayer(DoriaSanctuaryTrackingPacket.active(tracked), player);
	}

	/**
	 * The payload is split at the first newline only: "Home\nWelcome\nall" gives name "Home" and
	 * inscription "Welcome\nall"; text with no newline gives an empty inscription, and null gives
	 * both empty.
	 */
	public static void updateSanctuaryProfile(ServerPlayer player, DoriaRangeMenu menu, String payload) {
		DoriaConsecrationRecord record = ownedMenuRecord(player, menu);
		if (record == null) {
			return;
		}
		String[] parts = (payload == null ? "" : payload).split("\\n", 2);
		String name = parts.length > 0 ? parts[0] : "";
		String inscription = parts.length > 1 ? parts[1] : "";
		record.updateSanctuaryProfile(name, inscription, player.f_8924_.m_129783_().m_46467_());
		DoriaConsecrationSavedData.get(player.f_8924_).markRecordChanged();
		DoriaSanctuaryVisualSync.broadcastUpsert(player.f_8924_.m_129783_(), record, DoriaSanctuaryVisualPacket.Effect.NONE);
		syncOpenMenus(player.f_8924_.m_129783_(), record);
		feedback(player, "message.fantasyweapons.doria.settings_saved");
	}

	/**
	 * Out-of-range ordinals are ignored, and so is the current size. The overlap check skips the
	 * record's own entry. The index entry is removed and re-added around the resize so it holds
	 * the new bounds. On overlap the unchanged state is pushed to open menus so they show the
	 * stored size again.
	 */
	public static void resizeFromMenu(ServerPlayer player, DoriaRangeMenu menu, int sizeOrdinal) {
		DoriaConsecrationRecord record = ownedMenuRecord(player, menu);
		DoriaSanctuarySize[] sizes = DoriaSanctuarySize.values();
		if (record == null || sizeOrdinal < 0 || sizeOrdinal >= sizes.length) {
			return;
		}
		DoriaSanctuarySize size = sizes[sizeOrdinal];
		if (record.size() == size) {
			return;
		}
		DoriaBounds bounds = DoriaBounds.centeredAt(record.corePos().m_123341_(), record.corePos().m_123343_(), size);
		DoriaSanctuaryIndex index = DoriaSanctuaryIndex.get(player.f_8924_);
		if (index.overlapsExcept(record.dimension(), bounds, record.recordId())) {
			feedback(player, "message.fantasyweapons.doria.overlap");
			syncOpenMenus(player.f_8924_.m_129783_(), record);
			return;
		}
		index.remove(record.recordId());
		record.resize(size, player.f_8924_.m_129783_().m_46467_());
		index.add(record);
		DoriaConsecrationSavedData.get(player.f_8924_).markRecordChanged();
		DoriaSanctuaryVisualSync.broadcastUpsert(player.f_8924_.m_129783_(), record, DoriaSanctuaryVisualPacket.Effect.NONE);
		syncOpenMenus(player.f_8924_.m_129783_(), record);
		feedback(player, "message.fantasyweapons.doria.range_changed");
	}

	public static void toggleBoundaryFromMenu(ServerPlayer player, DoriaRangeMenu menu, boolean visible) {
		DoriaConsecrationRecord record = ownedMenuRecord(player, menu);
		if (record == null) {
			return;
		}
		record.setBoundaryPreview(visible, player.f_8924_.m_129783_().m_46467_());
		DoriaConsecrationSavedData.get(player.f_8924_).markRecordChanged();
		DoriaSanctuaryVisualSync.broadcastUpsert(player.f_8924_.m_129783_(), record, DoriaSanctuaryVisualPacket.Effect.NONE);
		syncOpenMenus(player.f_8924_.m_129783_(), record);
	}

	/**
	 * Only SANCTUARY menus qualify. The menu's record id must still be the canonical record at its
	 * core position and the player must own it, so a menu left open after its core changed cannot
	 * edit another record.
	 */
	private static DoriaConsecrationRecord ownedMenuRecord(ServerPlayer player, DoriaRangeMenu menu) {
		if (menu.context() != DoriaRangeMenu.Context.SANCTUARY) {
			return null;
		}
		DoriaConsecrationRecord record = canonicalCoreRecord(player.f_8924_.m_129783_(), menu.corePos());
		return record == null || !record.recordId().equals(menu.recordId())
				|| !record.ownerId().equals(player.m_20148_()) ? null : record;
	}

	/**
	 * Resolves a position to a record only when everything agrees: the block entity is a core with
	 * a record id, the record exists, is a sanctuary, and names this dimension and this exact
	 * position. Any mismatch gives null, which callers treat as an orphan core.
	 */
	private static DoriaConsecrationRecord canonicalCoreRecord(ServerLevel level, BlockPos pos) {
		if (!(level.m_7702_(pos) instanceof DoriaSanctuaryCoreBlockEntity core)
				|| core.recordId() == null) {
			return null;
		}
		DoriaConsecrationRecord record = DoriaConsecrationSavedData.get(level.m_7654_())
				.find(core.recordId())
				.orElse(null);
		return record != null && record.mode() == DoriaConsecrationMode.SANCTUARY
				&& record.dimension().equals(level.m_46472_().m_135782_())
				&& record.corePos().equals(pos) ? record : null;
	}

	/**
	 * Runs at high priority and cancels every server-side left click on a core block, even one
	 * rejected later, so the block cannot be mined normally. A hit counts only from a
	 * non-spectator who may break blocks and can reach the core, and only once coreHitReady allows
	 * it for that attacker and record. Non-owners are marked red-named. Each accepted hit removes
	 * 1 integrity, so a core at full CORE_MAX_INTEGRITY collapses after that many accepted hits.
	 */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onCoreHit(PlayerInteractEvent.LeftClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player)
				|| !event.getLevel().m_8055_(event.getPos()).m_60713_(DoriaContent.SANCTUARY_CORE.get())) {
			return;
		}
		event.setCanceled(true);
		event.setUseBlock(Event.Result.DENY);
		event.setUseItem(Event.Result.DENY);
		if (player.m_5833_() || !ActionLockManager.canPerform(player, ActionType.BREAK_BLOCK)
				|| !canReachCore(player, event.getPos())) {
			return;
		}
		ServerLevel level = (ServerLevel) player.m_9236_();
		DoriaConsecrationRecord record = canonicalCoreRecord(level, event.getPos());
		if (record == null) {
			cleanupOrphanCore(level, event.getPos());
			return;
		}
		long now = player.f_8924_.m_129783_().m_46467_();
		CoreHitKey hitKey = new CoreHitKey(player.m_20148_(), record.recordId());
		// Far-past default so the first hit on a core is always ready
		long lastHit = LAST_CORE_HITS.getOrDefault(hitKey, -4611686018427387904L);
		if (!DoriaRitualPolicy.coreHitReady(lastHit, now)) {
			return;
		}
		// The timestamp is stored before the damage, so a hit that collapses the core is still
		// rate-limited until finishRecord prunes its entries.
		LAST_CORE_HITS.put(hitKey, now);
		if (!record.ownerId().equals(player.m_20148_())) {
			markRedNamed(player);
		}
		record.damageIntegrity(1, now);
		DoriaConsecrationSavedData.get(player.f_8924_).markRecordChanged();
		if (level.m_7702_(event.getPos()) instanceof DoriaSanctuaryCoreBlockEntity core) {
			core.mirror(record.recordId(), record.ownerId(), record.ownerName(), record.integrity());
		}
		level.m_5594_(null, event.getPos(), DoriaContent.CORE_HIT.get(), SoundSource.BLOCKS, 0.9F, 1.0F);
		DoriaSanctuaryVisualSync.broadcastUpsert(level, record, DoriaSanctuaryVisualPacket.Effect.CORE_HIT);
		syncOpenMenus(level, record);
		player.m_240418_(Component.m_237110_("message.fantasyweapons.doria.integrity",
				new Object[]{record.integrity(), DoriaRules.CORE_MAX_INTEGRITY}), true);
		if (record.integrity() <= 0) {
			finishRecord(level, record, FinishReason.COLLAPSE);
		}
	}

	/**
	 * Needs both a squared distance of at most 36.0 and the player's own view ray
	 * (CORE_INTERACTION_REACH, fluids ignored) landing on exactly this block. A click on a core
	 * behind another block, or on one the player is not looking at, is rejected.
	 */
	private static boolean canReachCore(ServerPlayer player, BlockPos position) {
		if (player.m_20275_(position.m_123341_() + 0.5, position.m_123342_() + 0.5, position.m_123343_() + 0.5) > 36.0) {
			return false;
		}
		HitResult targeted = player.m_19907_(DoriaRules.CORE_INTERACTION_REACH, 0.0F, false);
		return targeted instanceof BlockHitResult blockHit
				&& blockHit.m_6662_() == HitResult.Type.BLOCK
				&& blockHit.m_82425_().equals(position);
	}

	/**
	 * At the END phase of every fifth tick, red-named server players emit dust on a circle of
	 * radius 0.42 around them. The angle is tickCount times 0.31 radians, e.g. 3.1 at tick 10, and
	 * the height is a random 0.25 to 1.70 blocks above the feet.
	 */
	@SubscribeEvent
	public static void onRedNameVisualTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END
				|| !(event.player instanceof ServerPlayer player)
				|| player.f_19797_ % 5 != 0
				|| !DoriaSanctuaryRules.isRedNamed(player)) {
			return;
		}
		double angle = player.f_19797_ * 0.31;
		player.m_284548_().m_8624_(player, DustParticleOptions.f_123656_, false,
				player.m_20185_() + Math.cos(angle) * 0.42,
				player.m_20186_() + 0.25 + player.m_217043_().m_188500_() * 1.45,
				player.m_20189_() + Math.sin(angle) * 0.42,
				2, 0.08, 0.18, 0.08, 0.0);
	}

	/**
	 * The single teardown path. It returns false and does nothing if the record was already
	 * removed, so repeated calls for one record have no further effect. The visual effect follows
	 * the reason, and menus are closed before the core block goes. COLLAPSE puts the owner on
	 * cooldown, or queues the cooldown when the owner is offline; REPAIR clears an online owner's
	 * active and tracked ids; RECALL leaves player data to completeRecall.
	 */
	private static boolean finishRecord(ServerLevel workLevel, DoriaConsecrationRecord record, FinishReason reason) {
		MinecraftServer server = workLevel.m_7654_();
		DoriaConsecrationSavedData records = DoriaConsecrationSavedData.get(server);
		if (records.remove(record.recordId()).isEmpty()) {
			return false;
		}
		DoriaSanctuaryIndex.get(server).remove(record.recordId());
		DoriaSanctuaryVisualPacket.Effect visualEffect = switch (reason) {
			case RECALL -> DoriaSanctuaryVisualPacket.Effect.RECALL;
			case COLLAPSE -> DoriaSanctuaryVisualPacket.Effect.COLLAPSE;
			case REPAIR -> DoriaSanctuaryVisualPacket.Effect.NONE;
		};
		DoriaSanctuaryVisualSync.broadcastRemove(workLevel, record, visualEffect);
		closeOpenMenus(workLevel, record.recordId());
		// The item is queued before the online-owner flush below, so an online owner gets it back
		// at once and an offline owner gets it later from the queue.
		records.queuePendingReturn(record.ownerId(), record.storedSourceStack());
		boolean corePosLoaded = workLevel.m_46749_(record.corePos());
		// The core is removed only in a loaded chunk and only if the block is still a core. A core
		// in an unloaded chunk is left behind and later removed as an orphan when its chunk-load
		// repair runs.
		if (corePosLoaded && workLevel.m_8055_(record.corePos()).m_60713_(DoriaContent.SANCTUARY_CORE.get())) {
			workLevel.m_7471_(record.corePos(), false);
		}
		LAST_CORE_HITS.keySet().removeIf(key -> key.recordId().equals(record.recordId()));
		ServerPlayer owner = server.m_6846_().m_11259_(record.ownerId());
		if (reason == FinishReason.COLLAPSE) {
			long cooldownUntil = server.m_129783_().m_46467_() + DoriaRules.COLLAPSE_COOLDOWN_TICKS;
			if (owner != null) {
				PlayerDataAccess.update(owner, data -> {
					data.setDoriaActiveRecordId(null);
					data.setDoriaTrackedRecordId(null);
					data.setDoriaCollapseCooldownUntil(cooldownUntil);
				}, true);
				ModMessages.sendToPlayer(new DoriaStatePacket(DoriaStatePacket.Mode.NONE, DoriaRules.COLLAPSE_COOLDOWN_TICKS, 0), owner);
				feedback(owner, "message.fantasyweapons.doria.collapsed");
			} else {
				// An offline owner cannot be updated directly, so the collapse cooldown is stored
				// in saved data instead.
				records.queueCollapseCooldown(record.ownerId(), cooldownUntil);
			}
			if (corePosLoaded) {
				workLevel.m_5594_(null, record.corePos(), DoriaContent.SANCTUARY_COLLAPSE.get(),
						SoundSource.BLOCKS, 1.0F, 0.85F);
			}
		} else {
			if (owner != null && reason == FinishReason.REPAIR) {
				PlayerDataAccess.update(owner, data -> {
					data.setDoriaActiveRecordId(null);
					data.setDoriaTrackedRecordId(null);
				}, true);
			}
			if (reason == FinishReason.RECALL && corePosLoaded) {
				workLevel.m_5594_(null, record.corePos(), DoriaContent.SANCTUARY_RECALL.get(),
						SoundSource.BLOCKS, 1.0F, 1.0F);
			}
		}
		if (owner != null) {
			DoriaReturnService.flushPending(owner);
			syncTracking(owner);
		}
		return true;
	}

	/**
	 * UNVERIFIED when the core chunk is unloaded, because the block cannot be checked without
	 * loading it; MISSING when the chunk is loaded but no canonical core is there; otherwise
	 * PRESENT.
	 */
	private static DoriaRangeMenu.CoreStatus coreStatus(ServerLevel level, DoriaConsecrationRecord record) {
		if (!level.m_46749_(record.corePos())) {
			return DoriaRangeMenu.CoreStatus.UNVERIFIED;
		}
		return canonicalCoreRecord(level, record.corePos()) == null
				? DoriaRangeMenu.CoreStatus.MISSING : DoriaRangeMenu.CoreStatus.PRESENT;
	}

	/**
	 * Pushes fresh record state to every online player whose open container is a sanctuary or
	 * resonance menu for this record, non-owner viewers included, addressed by the menu's
	 * container id.
	 */
	private static void syncOpenMenus(ServerLevel level, DoriaConsecrationRecord record) {
		for (ServerPlayer watcher : level.m_7654_().m_6846_().m_11314_()) {
			if (watcher.f_36096_ instanceof DoriaRangeMenu menu
					&& (menu.context() == DoriaRangeMenu.Context.SANCTUARY
					|| menu.context() == DoriaRangeMenu.Context.RESONANCE)
					&& menu.recordId().equals(record.recordId())) {
				ModMessages.sendToPlayer(DoriaSanctuaryMenuStatePacket.from(menu.f_38840_, record), watcher);
			}
		}
	}

	/**
	 * Closes every such menu; markCommitted runs first, before the container is closed.
	 */
	private static void closeOpenMenus(ServerLevel level, UUID recordId) {
		for (ServerPlayer watcher : level.m_7654_().m_6846_().m_11314_()) {
			if (watcher.f_36096_ instanceof DoriaRangeMenu menu
					&& (menu.context() == DoriaRangeMenu.Context.SANCTUARY
					|| menu.context() == DoriaRangeMenu.Context.RESONANCE)
					&& menu.recordId().equals(recordId)) {
				menu.markCommitted();
				watcher.m_6915_();
			}
		}
	}

	/**
	 * Rebuilds the overlap index from saved records, then reconciles records whose cores sit in
	 * overworld chunks that are already loaded.
	 */
	@SubscribeEvent
	public static void onServerStarted(ServerStartedEvent event) {
		DoriaSanctuaryIndex.rebuild(event.getServer());
		ServerLevel level = event.getServer().m_129783_();
		repairLoadedRecordsAfterServerStart(level);
	}

	/**
	 * Only overworld chunk loads are queued. The repair is deferred to the end of a server tick
	 * instead of running inside the load event, and each server's queue is created on first use.
	 */
	@SubscribeEvent
	public static void onChunkLoad(ChunkEvent.Load event) {
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !level.m_46472_().equals(Level.f_46428_)) {
			return;
		}
		PENDING_CHUNK_REPAIRS.computeIfAbsent(level.m_7654_(), unusedServer -> new DoriaDeferredChunkQueue())
				.enqueue(event.getChunk().m_7697_());
	}

	/**
	 * Drains at most CHUNK_REPAIRS_PER_TICK positions per tick. Each chunk is looked up again and
	 * skipped if it has unloaded since it was queued. The empty queue is dropped so later ticks
	 * return early.
	 */
	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}
		MinecraftServer server = event.getServer();
		DoriaDeferredChunkQueue queue = PENDING_CHUNK_REPAIRS.get(server);
		if (queue == null) {
			return;
		}
		ServerLevel level = server.m_129783_();
		for (ChunkPos chunkPos : queue.drain(CHUNK_REPAIRS_PER_TICK)) {
			LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
			if (chunk == null) {
				continue;
			}
			repairLoadedChunk(level, chunk);
		}
		if (queue.isEmpty()) {
			PENDING_CHUNK_REPAIRS.remove(server);
		}
	}

	/**
	 * Two passes over one chunk. Records whose core lies in it are ended as REPAIR if the block is
	 * not a core or has no core entity; otherwise the entity's mirror is refreshed. Then every
	 * core block entity in the chunk that no record claims is removed as an orphan.
	 */
	private static void repairLoadedChunk(ServerLevel level, LevelChunk chunk) {
		ChunkPos chunkPos = chunk.m_7697_();
		DoriaConsecrationSavedData records = DoriaConsecrationSavedData.get(level.m_7654_());
		for (DoriaConsecrationRecord record : records.records()) {
			if (record.mode() != DoriaConsecrationMode.SANCTUARY
					|| !record.dimension().equals(level.m_46472_().m_135782_())
					|| !new ChunkPos(record.corePos()).equals(chunkPos)) {
				continue;
			}
			if (!chunk.m_8055_(record.corePos()).m_60713_(DoriaContent.SANCTUARY_CORE.get())) {
				finishRecord(level, record, FinishReason.REPAIR);
				continue;
			}
			if (chunk.m_7702_(record.corePos()) instanceof DoriaSanctuaryCoreBlockEntity core) {
				core.mirror(record.recordId(), record.ownerId(), record.ownerName(), record.integrity());
			} else {
				finishRecord(level, record, FinishReason.REPAIR);
			}
		}
		// Iterates a snapshot because removing an orphan core also removes its entity from the
		// chunk's map.
		for (BlockEntity blockEntity : List.copyOf(chunk.m_62954_().values())) {
			if (blockEntity instanceof DoriaSanctuaryCoreBlockEntity core
					&& !isCanonicalCore(level, records, core)) {
				cleanupOrphanCore(level, core.m_58899_());
			}
		}
	}

	/**
	 * Same agreement rule as canonicalCoreRecord, applied to a block entity already in hand with
	 * its own position.
	 */
	private static boolean isCanonicalCore(ServerLevel level, DoriaConsecrationSavedData records,
			DoriaSanctuaryCoreBlockEntity core) {
		if (core.recordId() == null) {
			return false;
		}
		DoriaConsecrationRecord record = records.find(core.recordId()).orElse(null);
		return record != null && record.mode() == DoriaConsecrationMode.SANCTUARY
				&& record.dimension().equals(level.m_46472_().m_135782_())
				&& record.corePos().equals(core.m_58899_());
	}

	/**
	 * Same record pass as repairLoadedChunk, but over every record whose core position is loaded
	 * at startup; records in unloaded chunks wait for their chunk-load repair.
	 */
	private static void repairLoadedRecordsAfterServerStart(ServerLevel level) {
		DoriaConsecrationSavedData records = DoriaConsecrationSavedData.get(level.m_7654_());
		for (DoriaConsecrationRecord record : records.records()) {
			if (record.mode() != DoriaConsecrationMode.SANCTUARY
					|| !record.dimension().equals(level.m_46472_().m_135782_())
					|| !level.m_46749_(record.corePos())) {
				continue;
			}
			if (!level.m_8055_(record.corePos()).m_60713_(DoriaContent.SANCTUARY_CORE.get())) {
				finishRecord(level, record, FinishReason.REPAIR);
			} else if (level.m_7702_(record.corePos()) instanceof DoriaSanctuaryCoreBlockEntity core) {
				core.mirror(record.recordId(), record.ownerId(), record.ownerName(), record.integrity());
			} else {
				finishRecord(level, record, FinishReason.REPAIR);
			}
		}
	}

	/**
	 * Removes the block only if it is still a core, so a position that has since become something
	 * else is left alone.
	 */
	private static void cleanupOrphanCore(ServerLevel level, BlockPos pos) {
		if (level.m_8055_(pos).m_60713_(DoriaContent.SANCTUARY_CORE.get())) {
			level.m_7471_(pos, false);
		}
	}

	/**
	 * Clears all per-server static state, so hit timestamps and queued repairs do not carry into a
	 * later server in the same process.
	 */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		LAST_CORE_HITS.clear();
		PENDING_CHUNK_REPAIRS.remove(event.getServer());
		DoriaSanctuaryIndex.clear(event.getServer());
	}

	/**
	 * Sent with the overlay flag set, so the translated message shows in the action bar rather
	 * than in chat.
	 */
	private static void feedback(ServerPlayer player, String key) {
		player.m_240418_(Component.m_237115_(key), true);
	}

	/**
	 * Chooses the visual effect and how the owner's cooldown and player data are handled in
	 * finishRecord.
	 */
	private enum FinishReason {
		RECALL,
		COLLAPSE,
		REPAIR
	}

	/**
	 * Key for LAST_CORE_HITS, one entry per pair of attacker and sanctuary.
	 */
	private record CoreHitKey(UUID attackerId, UUID recordId) {
	}
}
