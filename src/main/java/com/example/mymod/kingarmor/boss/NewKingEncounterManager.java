/*
 * Runs party boss encounters in a shared arena dimension. startParty prepares an encounter and
 * queues a staged start, and the static tick method drives the staged transfers, activation,
 * per-encounter ticking and teardown. Static maps link players to live or practice encounters. A
 * persisted sub-compound on each player mirrors that binding and also stores a return location, an
 * experience snapshot, the original scoreboard team and a pre-revive game mode. Nearby owned
 * companions travel with their owner and carry their own return tags. Exit paths such as abandon,
 * exhausted revives, finishing, stopAll and unauthorized presence call the same restore helpers,
 * which undo these tags and teleport the player out.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.GoldenRush.GoldenRushDashHandler;
import com.example.mymod.GoldenRush.GoldenRushServerHandler;
import com.example.mymod.Ochokochi.OchokochiHandler;
import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.server.DelayedTaskScheduler;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetExperiencePacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Team;

import org.slf4j.Logger;

public final class NewKingEncounterManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Chunk ticket that keeps the arena centre loaded while an encounter runs. tick re-adds it
     * each time the arena's game time is a multiple of 20, which is well inside the 100-tick
     * lifespan given here, so the ticket lapses soon after the encounter leaves ENCOUNTERS.
     */
    private static final TicketType<ChunkPos> ARENA_TICKET = TicketType.m_9465_(
            "fantasyweapons_ember_throne_arena", Comparator.comparingLong(ChunkPos::m_45588_), 100);
    /**
     * Ticket radius, in chunks, around the chunk that holds the encounter centre.
     */
    private static final int ARENA_TICKET_RADIUS = 9;
    /**
     * Return-point and experience-snapshot keys. rememberReturn writes them under the player's
     * PlayerPersisted compound and clearReturn removes them together. RETURN_PRESENT decides
     * whether restoreReturn and recoverPlayer treat the rest as valid.
     */
    private static final String RETURN_DIMENSION = "fantasyweapons:new_king_return_dimension";
    private static final String RETURN_X = "fantasyweapons:new_king_return_x";
    private static final String RETURN_Y = "fantasyweapons:new_king_return_y";
    private static final String RETURN_Z = "fantasyweapons:new_king_return_z";
    private static final String RETURN_YAW = "fantasyweapons:new_king_return_yaw";
    private static final String RETURN_PITCH = "fantasyweapons:new_king_return_pitch";
    private static final String RETURN_PRESENT = "fantasyweapons:new_king_return_present";
    private static final String RETURN_XP_PROGRESS = "fantasyweapons:new_king_return_xp_progress";
    private static final String RETURN_XP_TOTAL = "fantasyweapons:new_king_return_xp_total";
    private static final String RETURN_XP_LEVEL = "fantasyweapons:new_king_return_xp_level";
    /**
     * Original team name recorded by the first joinCollisionTeam call. COLLISION_TEAM_PRESENT
     * stops later joins from overwriting it with the encounter team.
     */
    private static final String COLLISION_TEAM_ORIGINAL = "fantasyweapons:ember_throne_original_team";
    private static final String COLLISION_TEAM_PRESENT = "fantasyweapons:ember_throne_original_team_present";
    /**
     * These keys live on the companion entity's own persistent data, so companions can be found
     * and sent home by tag alone, whether or not their owner is online.
     */
    private static final String COMPANION_OWNER = "fantasyweapons:new_king_companion_owner";
    private static final String COMPANION_RETURN_DIMENSION = "fantasyweapons:new_king_companion_return_dimension";
    private static final String COMPANION_RETURN_X = "fantasyweapons:new_king_companion_return_x";
    private static final String COMPANION_RETURN_Y = "fantasyweapons:new_king_companion_return_y";
    private static final String COMPANION_RETURN_Z = "fantasyweapons:new_king_companion_return_z";
    private static final String COMPANION_RETURN_PRESENT =
            "fantasyweapons:new_king_companion_return_present";
    /**
     * Persisted copy of the player's encounter binding. resolveEncounter falls back to it when
     * ENCOUNTER_BY_PLAYER no longer holds the player.
     */
    private static final String ACTIVE_ENCOUNTER =
            "fantasyweapons:ember_throne_active_encounter";
    /**
     * Game mode to restore after a revive wait, stored as its numeric id. A stored spectator mode
     * is turned into survival on restore.
     */
    private static final String REVIVE_MODE_PRESENT =
            "fantasyweapons:ember_throne_revive_mode_present";
    private static final String REVIVE_RETURN_MODE =
            "fantasyweapons:ember_throne_revive_return_mode";
    /**
     * The tick loop skips a player for counts 1 to 59 of consecutive unbound ticks in the arena
     * and removes them on the 60th.
     */
    private static final int ARENA_ADMISSION_GRACE_TICKS = 60;
    /**
     * Staged start timing in overworld ticks. With three players queued at tick t, transfers land
     * at t+1, t+6 and t+11. Activation is first tried at t+31, and the party must be in place by
     * t+211.
     */
    private static final int PARTY_TRANSFER_INTERVAL_TICKS = 5;
    private static final int PARTY_SETTLE_TICKS = 20;
    private static final int PARTY_TRANSFER_TIMEOUT_TICKS = 200;

    /**
     * Live party encounters keyed by the room id passed to startParty. An entry exists from arena
     * preparation until teardown, including while its start is still pending.
     */
    private static final Map<UUID, NewKingEncounter> ENCOUNTERS = new HashMap<>();
    /**
     * Practice encounters are kept apart from live ones. activeEncounterId and encounterAt ignore
     * them, while encounter(...) and encounterForPlayer still find them.
     */
    private static final Map<UUID, NewKingEncounter> PRACTICE_ENCOUNTERS = new HashMap<>();
    private static final Map<UUID, UUID> PRACTICE_BY_PLAYER = new HashMap<>();
    /**
     * Player to live-encounter binding. handleArenaDeath keeps it after a defeat. It is removed by
     * unbindParticipant, expiry, stale-entry cleanup in resolveEncounter, teardown and stopAll.
     */
    private static final Map<UUID, UUID> ENCOUNTER_BY_PLAYER = new HashMap<>();
    /**
     * Consecutive ticks a player has spent in the arena without a valid binding. bindParticipant
     * and clearAdmission both reset it.
     */
    private static final Map<UUID, Integer> UNAUTHORIZED_ARENA_TICKS = new HashMap<>();
    /**
     * Staged starts keyed by encounter id. While an entry exists, tick does not tick that
     * encounter.
     */
    private static final Map<UUID, PendingPartyStart> PENDING_PARTY_STARTS = new HashMap<>();
    /**
     * One delayed experience re-application per player. Queuing again replaces the earlier entry.
     */
    private static final Map<UUID, PendingExperienceSync> PENDING_EXPERIENCE_SYNCS =
            new HashMap<>();
    /**
     * Holds a player id only for the duration of a transfer call, and is exposed through
     * isAuthorizedTransfer.
     */
    private static final Set<UUID> AUTHORIZED_TRANSFERS = new HashSet<>();

    private NewKingEncounterManager() {
    }

    /**
     * Rejects the start and changes nothing when the party is empty or larger than six, the room
     * already has an encounter, or any player is busy in another dungeon or already bound or
     * queued here. On success the encounter is registered, its delayed-task scope opened and its
     * arena prepared. Moving players is left to tickPendingPartyStarts from the next overworld
     * tick onward, so true means queued, not started.
     */
    public static boolean startParty(UUID roomId, List<ServerPlayer> players) {
        if (players.isEmpty() || players.size() > 6 || ENCOUNTERS.containsKey(roomId)
                || players.stream().anyMatch(player -> DungeonParticipation
                .occupiedElsewhere("fantasyweapons:ember_throne", player.m_20148_())
                || hasReservedParticipant(player.m_20148_()))) {
            return false;
        }

        // The first player's server and arena level are used for the whole party.
        MinecraftServer server = players.get(0).m_20194_();
        if (server == null) {
            return false;
        }
        ServerLevel arena = server.m_129880_(NewKingArena.DIMENSION);
        if (arena == null) {
            players.get(0).m_213846_(Component
                    .m_237115_("message.fantasyweapons.new_king.dimension_missing"));
            return false;
        }

        // Lowest slot index not held by a live encounter. The full-set flag passed to the
        // constructor is true when any member wears the full King's set.
        int slot = firstFreeSlot();
        NewKingEncounter encounter = new NewKingEncounter(roomId, slot, arena, players.size(),
                players.stream().anyMatch(KingsFullSetBonusHandler::isWearingFullKingsSet));
        // The encounter is registered before the arena is prepared, so the failure path both
        // disposes it and removes the map entry.
        ENCOUNTERS.put(roomId, encounter);
        DelayedTaskScheduler.openScope(roomId);
        LOGGER.info("Starting Ember Throne encounter {} in slot {} for {} player(s)",
                roomId, slot, players.size());
        try {
            encounter.prepareArena();
        } catch (RuntimeException exception) {
            LOGGER.error("Could not prepare Ember Throne encounter {}", roomId, exception);
            encounter.dispose();
            ENCOUNTERS.remove(roomId);
            return false;
        }
        // Only player ids are kept. Each step looks players up again, so a disconnect shows up as
        // a missing player rather than a stale reference.
        PENDING_PARTY_STARTS.put(roomId, new PendingPartyStart(
                encounter,
                players.stream().map(Entity::m_20148_).toList(),
                server.m_129783_().m_46467_() + 1L));
        return true;
    }

    /**
     * Undoes transferNextPartyMember, but only for players whose state was actually changed. Each
     * one is unbound, their companions and team are restored, and they are teleported back only
     * when a return point was recorded. Afterwards, any companions still tagged inside the arena
     * bounds are sent home whoever owns them, and then the encounter is disposed.
     */
    private static void rollbackStart(NewKingEncounter encounter,
            List<ServerPlayer> preparedPlayers) {
        for (ServerPlayer player : preparedPlayers) {
            ENCOUNTER_BY_PLAYER.remove(player.m_20148_());
            clearAdmission(player);
            restoreCompanions(player);
            restoreCollisionTeam(player);
            if (persistent(player).m_128471_(RETURN_PRESENT)) {
                restoreReturn(player);
            }
        }
        restoreEncounterCompanions(encounter);
        encounter.dispose();
    }

    // Party members are moved into the arena one at a time; the boss is spawned
    // only once every member has arrived.
    private static void tickPendingPartyStarts(MinecraftServer server) {
        // Uses the overworld clock, the same one that set nextActionAt in startParty and in the
        // transfer steps.
        long now = server.m_129783_().m_46467_();
        // Iterates over a copy because activation and failure remove entries during the loop. Each
        // pending start takes at most one step per tick: either one member transfer or one
        // activation attempt.
        for (PendingPartyStart pending : List.copyOf(PENDING_PARTY_STARTS.values())) {
            if (now < pending.nextActionAt) {
                continue;
            }
            try {
                if (pending.nextPlayerIndex < pending.playerIds.size()) {
                    transferNextPartyMember(server, pending, now);
                } else {
                    tryActivateParty(server, pending, now);
                }
            } catch (RuntimeException exception) {
                // Any runtime failure, including the IllegalStateExceptions thrown for departures,
                // missing players and timeouts, rolls back the whole start.
                failPendingStart(server, pending, exception);
            }
        }
    }

    /**
     * Moves the member at nextPlayerIndex. It throws if that player is offline or no longer in
     * this encounter's room, and failPendingStart turns that into a rollback. Companions are
     * collected in the origin level, and the return point is recorded, before the teleport
     * happens.
     */
    private static void transferNextPartyMember(MinecraftServer server,
            PendingPartyStart pending, long now) {
        int index = pending.nextPlayerIndex;
        UUID playerId = pending.playerIds.get(index);
        ServerPlayer player = server.m_6846_().m_11259_(playerId);
        if (player == null || EmberThroneRoomManager.roomIdForPlayer(playerId)
                .filter(pending.encounter.id()::equals).isEmpty()) {
            throw new IllegalStateException("Party member " + playerId
                    + " left before dimension transfer");
        }

        ServerLevel origin = player.m_284548_();
        List<LivingEntity> companions = findOwnedCompanions(player, origin);
        rememberReturn(player);
        EmberThroneEpilogueManager.departForBattle(player);
        // The player is marked prepared before any binding, team or teleport step, so a failure in
        // a later step still restores this player's return point and team.
        pending.preparedPlayerIds.add(playerId);
        // The spawn depends only on the member's list index and the party size, so a retry in
        // tryActivateParty lands on the same spot.
        Vec3 spawn = partySpawn(pending.encounter, index, pending.playerIds.size());
        pending.encounter.addParticipant(player, spawn);
        bindParticipant(player, pending.encounter.id());
        joinCollisionTeam(player, pending.encounter.id());
        transfer(player, pending.encounter.level(), spawn, 180.0f, 0.0f);
        transferCompanions(player, origin, pending.encounter.level(), spawn, companions);
        // Clears momentum carried through the teleport.
        player.m_20256_(Vec3.f_82478_);
        pending.nextPlayerIndex++;
        pending.nextActionAt = now + PARTY_TRANSFER_INTERVAL_TICKS;
        // After the last member, the first activation check waits PARTY_SETTLE_TICKS and the
        // transfer timeout clock starts.
        if (pending.nextPlayerIndex >= pending.playerIds.size()) {
            pending.activationDeadline = now + PARTY_TRANSFER_TIMEOUT_TICKS;
            pending.nextActionAt = now + PARTY_SETTLE_TICKS;
        }
        LOGGER.info("Transferred player {} to Ember Throne encounter {} slot {} ({}/{})",
                player.m_36316_().getName(), pending.encounter.id(), pending.encounter.slot(),
                pending.nextPlayerIndex, pending.playerIds.size());
    }

    /**
     * Checks that every member is in the arena level and inside the encounter bounds. A stray
     * member is rebound and teleported to their spawn again, and the check repeats every
     * PARTY_SETTLE_TICKS until the deadline, after which the start fails. Only when everyone is in
     * place is the boss spawned and the pending entry dropped.
     */
    private static void tryActivateParty(MinecraftServer server,
            PendingPartyStart pending, long now) {
        boolean allArrived = true;
        for (int index = 0; index < pending.playerIds.size(); index++) {
            UUID playerId = pending.playerIds.get(index);
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            // Any missing member aborts the start at once, because the thrown exception reaches
            // failPendingStart.
            if (player == null) {
                throw new IllegalStateException("Party member " + playerId
                        + " disconnected during dimension transfer");
            }
            if (player.m_284548_() != pending.encounter.level()
                    || !pending.encounter.arenaBounds().m_82390_(player.m_20182_())) {
                allArrived = false;
                Vec3 spawn = partySpawn(pending.encounter, index, pending.playerIds.size());
                bindParticipant(player, pending.encounter.id());
                transfer(player, pending.encounter.level(), spawn, 180.0f, 0.0f);
                LOGGER.warn("Retrying Ember Throne transfer for player {} in encounter {}",
                        player.m_36316_().getName(), pending.encounter.id());
            }
        }
        if (!allArrived) {
            if (now >= pending.activationDeadline) {
                throw new IllegalStateException(
                        "Party did not reach the shared arena before the transfer timeout");
            }
            pending.nextActionAt = now + PARTY_SETTLE_TICKS;
            return;
        }

        if (!pending.encounter.spawnBoss()) {
            throw new IllegalStateException("Boss entity could not be spawned");
        }
        NewKingBossEntity boss = pending.encounter.boss();
        // Removing the pending entry is what lets tick include this encounter in its per-encounter
        // loop from the next tick on.
        PENDING_PARTY_STARTS.remove(pending.encounter.id());
        EmberThroneRoomManager.onEncounterActivated(pending.encounter.id(), server);
        LOGGER.info("Activated Ember Throne encounter {} in slot {} at {} for {} player(s)"
                        + " (bossHealth={}/{})",
                pending.encounter.id(), pending.encounter.slot(), pending.encounter.center(),
                pending.playerIds.size(), boss == null ? -1.0f : boss.m_21223_(),
                boss == null ? -1.0f : boss.m_21233_());
    }

    /**
     * Only players in preparedPlayerIds are looked up, and those offline are skipped, so their
     * persisted return data is left in place. The room manager is told about the failure after the
     * encounter is removed from both maps.
     */
    private static void failPendingStart(MinecraftServer server, PendingPartyStart pending,
            RuntimeException exception) {
        LOGGER.error("Rolling back Ember Throne encounter {} because staged party transfer failed",
                pending.encounter.id(), exception);
        List<ServerPlayer> preparedPlayers = pending.preparedPlayerIds.stream()
                .map(server.m_6846_()::m_11259_).filter(Objects::nonNull).toList();
        rollbackStart(pending.encounter, preparedPlayers);
        PENDING_PARTY_STARTS.remove(pending.encounter.id());
        ENCOUNTERS.remove(pending.encounter.id());
        EmberThroneRoomManager.onEncounterStartFailed(pending.encounter.id(), server);
    }

    /**
     * Lines the party up along x, 2.5 blocks apart, centred on the block 28 blocks along +z from
     * the encounter centre. A party of 3 gets offsets -2.5, 0 and 2.5. A party of 4 gets -3.75,
     * -1.25, 1.25 and 3.75.
     */
    private static Vec3 partySpawn(NewKingEncounter encounter, int index, int partySize) {
        Vec3 baseSpawn = Vec3.m_82539_(encounter.center().m_7918_(0, 0, 28));
        double lateral = (index - (partySize - 1) * 0.5) * 2.5;
        return baseSpawn.m_82520_(lateral, 0.0, 0.0);
    }

    /**
     * A player already defeated is only restored, because defeat already removed their arena
     * entities and admission. Otherwise their owned arena entities are removed, their binding is
     * dropped and the encounter is told they abandoned before companions, team and location are
     * restored. With no live encounter found, only the restore steps run.
     */
    public static void abandon(ServerPlayer player) {
        UUID encounterId = ENCOUNTER_BY_PLAYER.get(player.m_20148_());
        NewKingEncounter encounter = encounterId == null ? null : ENCOUNTERS.get(encounterId);
        if (encounter != null && encounter.isDefeated(player.m_20148_())) {
            restoreCompanions(player);
            restoreCollisionTeam(player);
            restoreReturn(player);
            return;
        }
        if (encounter != null) {
            cleanupOwnedArenaEntities(encounter, player.m_20148_());
        }
        unbindParticipant(player);
        if (encounter != null) {
            encounter.markAbandoned(player.m_20148_());
        }
        restoreCompanions(player);
        restoreCollisionTeam(player);
        restoreReturn(player);
    }

    /**
     * Returns false when the player has no live or practice encounter.
     */
    public static boolean canReturnToBattle(UUID playerId) {
        return encounterForPlayer(playerId)
                .map(encounter -> encounter.canRejoin(playerId)).orElse(false);
    }

    /**
     * Does nothing unless an encounter accepts the rejoin, it is neither won nor resetting, and
     * the arena level exists. The combat timer is synced right away and again 3 ticks later, the
     * second time only if the player is still in the arena level. A player still waiting for a
     * revive goes back to spectator at full health.
     */
    public static void returnToBattle(ServerPlayer player) {
        NewKingEncounter encounter = encounterForPlayer(player.m_20148_()).orElse(null);
        MinecraftServer server = player.m_20194_();
        if (encounter == null || server == null
                || !encounter.canRejoin(player.m_20148_())
                || encounter.phase() == NewKingEncounterPhase.VICTORY
                || encounter.phase() == NewKingEncounterPhase.RESETTING) {
            return;
        }
        ServerLevel arena = server.m_129880_(NewKingArena.DIMENSION);
        if (arena == null) {
            return;
        }
        encounter.markReconnected(player.m_20148_());
        bindParticipant(player, encounter.id());
        Vec3 spawn = encounter.entryPoint(player.m_20148_());
        transfer(player, arena, spawn, 180.0f, 0.0f);
        player.m_20256_(Vec3.f_82478_);
        encounter.syncCombatTimer(player);
        UUID returningPlayerId = player.m_20148_();
        DelayedTaskScheduler.scheduleTask(3L, () -> {
            ServerPlayer current = server.m_6846_().m_11259_(returningPlayerId);
            if (current != null && current.m_284548_() == arena) {
                encounter.syncCombatTimer(current);
            }
        });
        if (encounter.isAwaitingRevive(player.m_20148_())) {
            player.m_21153_(player.m_21233_());
            player.m_143403_(GameType.SPECTATOR);
        }
    }

    /**
     * True means the death was handled here, and false means the player has no encounter. After
     * victory the player is healed in place. Otherwise a queued revive takes over. Failing that,
     * the player's revives are exhausted: they are marked defeated, their arena entities and
     * admission are removed, and they are healed, shown a title and sent back to their return
     * point. The ENCOUNTER_BY_PLAYER entry stays, which is how abandon and recoverPlayer still see
     * them as defeated.
     */
    static boolean handleArenaDeath(ServerPlayer player) {
        NewKingEncounter encounter =
                encounterForPlayer(player.m_20148_()).orElse(null);
        if (encounter == null) {
            return false;
        }
        if (encounter.phase() == NewKingEncounterPhase.VICTORY) {
            // After victory, deaths are cancelled and the player is healed in place.
            player.m_21153_(player.m_21233_());
            player.m_20095_();
            player.f_19789_ = 0.0f;
            player.m_20256_(Vec3.f_82478_);
            // Effect lasts 80 ticks at amplifier 4, with ambient off and particles hidden but the
            // icon shown.
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19606_, 80, 4, false, false, true));
            return true;
        }
        if (encounter.queueRevive(player)) {
            return true;
        }
        encounter.markDefeated(player.m_20148_());
        cleanupOwnedArenaEntities(encounter, player.m_20148_());
        clearAdmission(player);
        restoreCompanions(player);
        restoreCollisionTeam(player);
        player.m_8127_();
        player.m_21153_(player.m_21233_());
        player.m_21219_();
        player.m_20095_();
        player.f_19789_ = 0.0f;
        player.m_20256_(Vec3.f_82478_);
        // A player left in spectator is put back into survival before leaving the arena.
        if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            player.m_143403_(GameType.SURVIVAL);
        }
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(5, 50, 10));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component
                .m_237115_("message.fantasyweapons.ember_throne.revive.exhausted")));
        player.m_5661_(Component
                .m_237115_("message.fantasyweapons.ember_throne.revive.exhausted.detail"), true);
        // restoreReturn also restores any remembered revive mode before teleporting.
        restoreReturn(player);
        return true;
    }

    /**
     * Rebinds the player, marks them reconnected, moves them to their entry point and applies the
     * remembered mode, with spectator turned into survival. The remembered revive-mode tags are
     * then cleared, so a later restoreReturn does not switch the mode again. Health and hunger are
     * reset, and the revive is announced with a title, particles and a sound.
     */
    static void reviveParticipant(NewKingEncounter encounter, ServerPlayer player,
            GameType returnMode) {
        bindParticipant(player, encounter.id());
        encounter.markReconnected(player.m_20148_());
        transfer(player, encounter.level(),
                encounter.entryPoint(player.m_20148_()), 180.0f, 0.0f);
        GameType restoredMode = returnMode == GameType.SPECTATOR ? GameType.SURVIVAL : returnMode;
        player.m_143403_(restoredMode);
        clearReviveMode(player);
        player.m_8127_();
        player.m_21219_();
        player.m_21153_(player.m_21233_());
        player.m_36324_().m_38705_(20);
        player.m_36324_().m_38717_(5.0f);
        player.m_20095_();
        player.f_19789_ = 0.0f;
        player.m_20256_(Vec3.f_82478_);
        // Short, visible invulnerability window after revival.
        player.f_19802_ = 60;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60, 4, false, false, true));
        player.f_8906_.m_9829_(new ClientboundSetTitlesAnimationPacket(3, 28, 8));
        player.f_8906_.m_9829_(new ClientboundSetTitleTextPacket(Component
                .m_237115_("message.fantasyweapons.ember_throne.revive.ready")));
        encounter.level().m_8767_(ParticleTypes.f_123767_, player.m_20185_(),
                player.m_20186_() + 1.0, player.m_20189_(), 48, 0.8, 1.1, 0.8, 0.12);
        encounter.level().m_5594_(null, player.m_20183_(),
                SoundEvents.f_12376_, SoundSource.PLAYERS, 1.0f, 1.15f);
    }

    /**
     * Forwards to the encounter, and does nothing when the player has no live or practice
     * encounter.
     */
    static void markDisconnected(ServerPlayer player) {
        NewKingEncounter encounter =
                encounterForPlayer(player.m_20148_()).orElse(null);
        if (encounter != null) {
            encounter.markDisconnected(player.m_20148_());
        }
    }

    static void markReconnected(ServerPlayer player) {
        NewKingEncounter encounter =
                encounterForPlayer(player.m_20148_()).orElse(null);
        if (encounter != null) {
            encounter.markReconnected(player.m_20148_());
        }
    }

    /**
     * Works from a player id alone, so only encounter and world state change. The encounter marks
     * the player abandoned, their owned arena entities are removed, and their tagged companions
     * inside the arena bounds are sent home. Persisted player tags are not touched here.
     */
    static void expireDisconnected(UUID playerId) {
        UUID encounterId = ENCOUNTER_BY_PLAYER.get(playerId);
        NewKingEncounter encounter = encounterId == null ? null : ENCOUNTERS.get(encounterId);
        if (encounter != null) {
            encounter.markAbandoned(playerId);
            cleanupOwnedArenaEntities(encounter, playerId);
        }
        ENCOUNTER_BY_PLAYER.remove(playerId);
        if (encounter != null) {
            restoreCompanions(encounter, playerId);
        }
    }

    /**
     * Live encounters are checked first, then practice encounters with the same id.
     */
    public static Optional<NewKingEncounter> encounter(UUID encounterId) {
        NewKingEncounter encounter = ENCOUNTERS.get(encounterId);
        return Optional.ofNullable(encounter == null
                ? PRACTICE_ENCOUNTERS.get(encounterId)
                : encounter);
    }

    /**
     * Boss-faction entities resolve through the encounter id they carry. Any other entity resolves
     * through its player binding, live first, then practice.
     */
    public static Optional<NewKingEncounter> encounter(Entity entity) {
        if (entity instanceof BossFactionEntity faction) {
            return encounter(faction.getEncounterId());
        }
        UUID id = ENCOUNTER_BY_PLAYER.get(entity.m_20148_());
        if (id == null) {
            id = PRACTICE_BY_PLAYER.get(entity.m_20148_());
        }
        return id == null ? Optional.empty() : encounter(id);
    }

    /**
     * Unlike encounter(Entity), this never consults practice bindings, so a practice player yields
     * empty.
     */
    public static Optional<UUID> encounterId(Entity entity) {
        if (entity instanceof BossFactionEntity faction) {
            return Optional.of(faction.getEncounterId());
        }
        return Optional.ofNullable(ENCOUNTER_BY_PLAYER.get(entity.m_20148_()));
    }

    public static Optional<NewKingEncounter> encounterForPlayer(UUID playerId) {
        UUID id = ENCOUNTER_BY_PLAYER.get(playerId);
        if (id == null) {
            id = PRACTICE_BY_PLAYER.get(playerId);
        }
        return id == null ? Optional.empty() : encounter(id);
    }

    /**
     * Present only during the LONE_KING phase and only while the boss is alive.
     */
    public static Optional<NewKingBossEntity> loneKingBoss(Entity owner) {
        return encounter(owner)
                .filter(encounter -> encounter.phase() == NewKingEncounterPhase.LONE_KING)
                .map(NewKingEncounter::boss)
                .filter(LivingEntity::m_6084_);
    }

    /**
     * Refuses when the player is busy in another dungeon, when the id is already used by a live or
     * practice encounter, or when the player is already bound to either kind. Otherwise both
     * practice maps are updated together.
     */
    static boolean registerPractice(NewKingEncounter encounter, UUID playerId) {
        if (DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", playerId)
                || ENCOUNTERS.containsKey(encounter.id()) || PRACTICE_ENCOUNTERS.containsKey(encounter.id())
                || ENCOUNTER_BY_PLAYER.containsKey(playerId) || PRACTICE_BY_PLAYER.containsKey(playerId)) {
            return false;
        }
        PRACTICE_ENCOUNTERS.put(encounter.id(), encounter);
        PRACTICE_BY_PLAYER.put(playerId, encounter.id());
        return true;
    }

    static void unregisterPractice(UUID encounterId, UUID playerId) {
        PRACTICE_ENCOUNTERS.remove(encounterId);
        // The two-argument remove drops the player binding only if it still points at this
        // encounter.
        PRACTICE_BY_PLAYER.remove(playerId, encounterId);
    }

    /**
     * Only live encounters count, so a binding that points at a removed encounter yields empty.
     */
    public static Optional<UUID> activeEncounterId(UUID playerId) {
        UUID id = ENCOUNTER_BY_PLAYER.get(playerId);
        return id != null && ENCOUNTERS.containsKey(id) ? Optional.of(id) : Optional.empty();
    }

    /**
     * Also counts players listed in a staged start who have not been bound yet, which keeps them
     * from joining a second start.
     */
    static boolean hasReservedParticipant(UUID playerId) {
        return encounterForPlayer(playerId).isPresent()
                || PENDING_PARTY_STARTS.values().stream()
                .anyMatch(pending -> pending.playerIds.contains(playerId));
    }

    public static Optional<Vec3> arenaCenterForPlayer(UUID playerId) {
        return encounterForPlayer(playerId)
                .map(encounter -> Vec3.m_82512_(encounter.center()));
    }

    /**
     * Tests the block's centre against each live encounter's bounds in the same level. The first
     * match in map iteration order wins.
     */
    static Optional<NewKingEncounter> encounterAt(ServerLevel level, BlockPos position) {
        Vec3 center = Vec3.m_82512_(position);
        return ENCOUNTERS.values().stream()
                .filter(encounter -> encounter.level() == level)
                .filter(encounter -> encounter.arenaBounds().m_82390_(center))
                .findFirst();
    }

    public static boolean isAuthorizedTransfer(UUID entityId) {
        return AUTHORIZED_TRANSFERS.contains(entityId);
    }

    /**
     * Per-server-tick driver, in this order: staged starts and XP syncs, then policing of players
     * in the arena, then ticking of every live encounter that is not pending. Encounters whose
     * tick returned false are torn down after the loop, so ENCOUNTERS is not changed while it is
     * being iterated.
     */
    static void tick(MinecraftServer server) {
        tickPendingPartyStarts(server);
        tickPendingExperienceSyncs(server);
        ServerLevel arena = server.m_129880_(NewKingArena.DIMENSION);
        if (arena != null) {
            for (ServerPlayer player : List.copyOf(arena.m_6907_())) {
                // Epilogue visitors are exempt, and any count they built up is dropped.
                if (EmberThroneEpilogueManager.isVisiting(player.m_20148_())) {
                    UNAUTHORIZED_ARENA_TICKS.remove(player.m_20148_());
                    continue;
                }
                NewKingEncounter encounter = resolveEncounter(player).orElse(null);
                // A rejoinable player is rebound every tick, which also resets their unauthorized
                // counter.
                if (encounter != null && encounter.canRejoin(player.m_20148_())) {
                    bindParticipant(player, encounter.id());
                    continue;
                }
                // Players without a valid admission are sent back after a short
                // grace period.
                int invalidTicks = UNAUTHORIZED_ARENA_TICKS.merge(
                        player.m_20148_(), 1, Integer::sum);
                if (invalidTicks < ARENA_ADMISSION_GRACE_TICKS) {
                    continue;
                }
                LOGGER.warn(
                        "Removing player {} from Ember Throne arena after {} ticks without a valid encounter admission",
                        player.m_36316_().getName(), invalidTicks);
                // Restoring also clears the counter, so a player who comes back later gets a fresh
                // 60-tick grace period.
                clearAdmission(player);
                restoreCompanions(player);
                restoreCollisionTeam(player);
                restoreReturn(player);
            }
        }
        List<UUID> finished = new ArrayList<>();
        for (Map.Entry<UUID, NewKingEncounter> entry : List.copyOf(ENCOUNTERS.entrySet())) {
            if (PENDING_PARTY_STARTS.containsKey(entry.getKey())) {
                continue;
            }
            NewKingEncounter encounter = entry.getValue();
            ServerLevel arenaLevel = encounter.level();
            if (arenaLevel != null && arenaLevel.m_46467_() % 20L == 0L) {
                ChunkPos middle = new ChunkPos(encounter.center());
                arenaLevel.m_7726_().m_8387_(ARENA_TICKET, middle, ARENA_TICKET_RADIUS, middle);
            }
            // A false result from the encounter's own tick marks it as finished.
            if (!encounter.tick()) {
                finished.add(entry.getKey());
            }
        }
        for (UUID encounterId : finished) {
            NewKingEncounter encounter = ENCOUNTERS.get(encounterId);
            if (encounter == null) {
                continue;
            }
            // Teardown order: stop the combat timer, notify the room manager with the arena time,
            // remove team and transient entities, then unbind and clear the counter for each
            // participant. Participants who are online are also restored. Finally, remaining
            // tagged companions are returned, the encounter is disposed and the map entry is
            // removed.
            encounter.cancelCombatTimer();
            LOGGER.info("Finishing Ember Throne encounter {} in phase {} "
                            + "(victory={}, activePlayers={}, bossPresent={})",
                    encounter.id(), encounter.phase(), encounter.wasVictorious(),
                    encounter.activePlayers().size(), encounter.boss() != null);
            EmberThroneRoomManager.onEncounterFinished(
                    encounter.id(), encounter.wasVictorious(),
                    encounter.level().m_46467_(), server);
            cleanupEncounterTeamEntities(encounter);
            for (UUID participant : encounter.participantIds()) {
                ENCOUNTER_BY_PLAYER.remove(participant);
                UNAUTHORIZED_ARENA_TICKS.remove(participant);
                ServerPlayer player = server.m_6846_().m_11259_(participant);
                if (player != null) {
                    clearAdmission(player);
                    restoreCompanions(player);
                    restoreCollisionTeam(player);
                    restoreReturn(player);
                }
            }
            restoreEncounterCompanions(encounter);
            encounter.dispose();
            ENCOUNTERS.remove(encounterId);
        }
    }

    /**
     * Practice encounters only have their ability runtime cancelled and their arena mounts cleaned
     * up before both practice maps are cleared. Live encounters get the same participant teardown
     * as tick, but without the room-manager finish callback. All staged starts, transfer flags and
     * pending XP syncs are then dropped, and the epilogue and room managers are stopped.
     */
    static void stopAll(MinecraftServer server) {
        for (NewKingEncounter practice : List.copyOf(PRACTICE_ENCOUNTERS.values())) {
            NewKingAbilityRuntime.cancelEncounter(practice.id());
            NewKingAbilityRuntime.cleanupArenaMounts(practice.level(), practice.arenaBounds());
        }
        PRACTICE_ENCOUNTERS.clear();
        PRACTICE_BY_PLAYER.clear();
        for (NewKingEncounter encounter : List.copyOf(ENCOUNTERS.values())) {
            cleanupEncounterTeamEntities(encounter);
            encounter.participantIds().forEach(ENCOUNTER_BY_PLAYER::remove);
            for (UUID participant : encounter.participantIds()) {
                ServerPlayer player = server.m_6846_().m_11259_(participant);
                if (player != null) {
                    clearAdmission(player);
                    restoreCompanions(player);
                    restoreCollisionTeam(player);
                    restoreReturn(player);
                }
            }
            restoreEncounterCompanions(encounter);
            encounter.dispose();
        }
        ENCOUNTERS.clear();
        ENCOUNTER_BY_PLAYER.clear();
        UNAUTHORIZED_ARENA_TICKS.clear();
        PENDING_PARTY_STARTS.clear();
        AUTHORIZED_TRANSFERS.clear();
        EmberThroneEpilogueManager.stopAll(server);
        EmberThroneRoomManager.stopAll();
        PENDING_EXPERIENCE_SYNCS.clear();
    }

    /**
     * Four cases. A player awaiting revive is rebound, pulled back into the bounds if needed and
     * held in spectator at full health. A defeated player loses admission and is sent to their
     * return point. A player with no encounter but a recorded return point is fully restored. A
     * player with neither has only revive mode, admission and team cleared.
     */
    static void recoverPlayer(ServerPlayer player) {
        NewKingEncounter encounter = resolveEncounter(player).orElse(null);
        if (encounter != null && encounter.isAwaitingRevive(player.m_20148_())) {
            bindParticipant(player, encounter.id());
            if (player.m_284548_() != encounter.level()
                    || !encounter.arenaBounds().m_82390_(player.m_20182_())) {
                transfer(player, encounter.level(),
                        encounter.entryPoint(player.m_20148_()), 180.0f, 0.0f);
            }
            player.m_21153_(player.m_21233_());
            player.m_20256_(Vec3.f_82478_);
            player.m_143403_(GameType.SPECTATOR);
            return;
        }
        if (encounter != null && encounter.isDefeated(player.m_20148_())) {
            clearAdmission(player);
            restoreReturn(player);
            return;
        }
        if (encounter == null
                && persistent(player).m_128471_(RETURN_PRESENT)) {
            clearAdmission(player);
            restoreCompanions(player);
            restoreCollisionTeam(player);
            restoreReturn(player);
        } else if (encounter == null) {
            restoreReviveMode(player);
            clearAdmission(player);
            restoreCollisionTeam(player);
        }
    }

    /**
     * Writes the binding both in memory and in persisted data, which lets resolveEncounter rebuild
     * it later, and resets the unauthorized counter.
     */
    private static void bindParticipant(ServerPlayer player, UUID encounterId) {
        ENCOUNTER_BY_PLAYER.put(player.m_20148_(), encounterId);
        persistent(player).m_128362_(ACTIVE_ENCOUNTER, encounterId);
        UNAUTHORIZED_ARENA_TICKS.remove(player.m_20148_());
    }

    private static void unbindParticipant(ServerPlayer player) {
        ENCOUNTER_BY_PLAYER.remove(player.m_20148_());
        clearAdmission(player);
    }

    /**
     * Removes the persisted binding and the unauthorized counter, but leaves ENCOUNTER_BY_PLAYER
     * alone.
     */
    private static void clearAdmission(ServerPlayer player) {
        persistent(player).m_128473_(ACTIVE_ENCOUNTER);
        UNAUTHORIZED_ARENA_TICKS.remove(player.m_20148_());
    }

    /**
     * Three lookups in turn. First the in-memory binding, accepted only if the encounter still
     * lists the player. Then the persisted binding, accepted if the player can rejoin. Then the
     * player's room, accepted if the player can rejoin. Stale in-memory and persisted entries are
     * removed along the way, and the two fallback hits rebind the player.
     */
    private static Optional<NewKingEncounter> resolveEncounter(ServerPlayer player) {
        UUID playerId = player.m_20148_();
        UUID mappedId = ENCOUNTER_BY_PLAYER.get(playerId);
        NewKingEncounter mapped = mappedId == null ? null : ENCOUNTERS.get(mappedId);
        if (mapped != null && mapped.containsParticipant(playerId)) {
            return Optional.of(mapped);
        }
        if (mappedId != null) {
            ENCOUNTER_BY_PLAYER.remove(playerId);
        }

        CompoundTag data = persistent(player);
        if (data.m_128403_(ACTIVE_ENCOUNTER)) {
            UUID persistedId = data.m_128342_(ACTIVE_ENCOUNTER);
            NewKingEncounter persisted = ENCOUNTERS.get(persistedId);
            if (persisted != null && persisted.canRejoin(playerId)) {
                ENCOUNTER_BY_PLAYER.put(playerId, persistedId);
                return Optional.of(persisted);
            }
            // A persisted id whose encounter is gone or refuses the rejoin is removed, so later
            // calls skip straight to the room lookup.
            data.m_128473_(ACTIVE_ENCOUNTER);
        }

        // Fall back to the encounter of the player's room.
        UUID roomId = EmberThroneRoomManager.roomIdForPlayer(playerId).orElse(null);
        NewKingEncounter roomEncounter = roomId == null ? null : ENCOUNTERS.get(roomId);
        if (roomEncounter != null && roomEncounter.canRejoin(playerId)) {
            bindParticipant(player, roomId);
            return Optional.of(roomEncounter);
        }
        return Optional.empty();
    }

    /**
     * Returns the smallest slot not used by a live encounter. With slots 0, 1 and 3 in use, this
     * returns 2.
     */
    private static int firstFreeSlot() {
        Set<Integer> used = new HashSet<>();
        ENCOUNTERS.values().forEach(encounter -> used.add(encounter.slot()));
        int slot = 0;
        while (used.contains(slot)) {
            slot++;
        }
        return slot;
    }

    /**
     * Returns a name only for players bound to a live encounter. Practice players yield empty.
     */
    public static Optional<String> collisionTeamNameForOwner(UUID ownerId) {
        UUID encounterId = ENCOUNTER_BY_PLAYER.get(ownerId);
        return encounterId == null ? Optional.empty() : Optional.of(collisionTeamName(encounterId));
    }

    /**
     * Stores the player's current team name once, or an empty name when they have no team. It then
     * moves them into a per-encounter team, created on demand, whose collision rule is NEVER, so
     * party members do not push each other.
     */
    private static void joinCollisionTeam(ServerPlayer player, UUID encounterId) {
        ServerScoreboard scoreboard = player.m_20194_().m_129896_();
        PlayerTeam original = scoreboard.m_83500_(player.m_6302_());
        CompoundTag data = persistent(player);
        if (!data.m_128471_(COLLISION_TEAM_PRESENT)) {
            data.m_128379_(COLLISION_TEAM_PRESENT, true);
            data.m_128359_(COLLISION_TEAM_ORIGINAL, original == null ? "" : original.m_5758_());
        }
        String teamName = collisionTeamName(encounterId);
        PlayerTeam team = scoreboard.m_83489_(teamName);
        if (team == null) {
            team = scoreboard.m_83492_(teamName);
        }
        team.m_83344_(Team.CollisionRule.NEVER);
        team.m_83355_(false);
        scoreboard.m_6546_(player.m_6302_(), team);
    }

    /**
     * Acts only if joinCollisionTeam recorded an original team. The player leaves any team whose
     * name starts with fw, and that team is deleted once empty. The player then rejoins the
     * original team if it still exists, and the tags are cleared either way.
     */
    private static void restoreCollisionTeam(ServerPlayer player) {
        CompoundTag data = persistent(player);
        if (!data.m_128471_(COLLISION_TEAM_PRESENT)) {
            return;
        }
        String originalName = data.m_128461_(COLLISION_TEAM_ORIGINAL);
        ServerScoreboard scoreboard = player.m_20194_().m_129896_();
        PlayerTeam current = scoreboard.m_83500_(player.m_6302_());
        if (current != null && current.m_5758_().startsWith("fw")) {
            scoreboard.m_6519_(player.m_6302_(), current);
            if (current.m_6809_().isEmpty()) {
                scoreboard.m_83475_(current);
            }
        }
        if (!originalName.isEmpty()) {
            PlayerTeam original = scoreboard.m_83489_(originalName);
            if (original != null) {
                scoreboard.m_6546_(player.m_6302_(), original);
            }
        }
        data.m_128473_(COLLISION_TEAM_PRESENT);
        data.m_128473_(COLLISION_TEAM_ORIGINAL);
    }

    /**
     * Builds fw followed by the first 14 hex digits of the encounter id with the dashes removed,
     * 16 characters in all. restoreCollisionTeam matches on the fw prefix.
     */
    private static String collisionTeamName(UUID encounterId) {
        return "fw" + encounterId.toString().replace("-", "").substring(0, 14);
    }

    /**
     * An existing return point is kept unless it points at the arena dimension. This way a player
     * who is moved again keeps the outside location recorded on their first departure.
     */
    private static void rememberReturn(ServerPlayer player) {
        CompoundTag data = persistent(player);
        if (data.m_128471_(RETURN_PRESENT)
                && !data.m_128461_(RETURN_DIMENSION)
                        .equals(NewKingArena.DIMENSION.m_135782_().toString())) {
            return;
        }
        data.m_128379_(RETURN_PRESENT, true);
        data.m_128359_(RETURN_DIMENSION, player.m_9236_().m_46472_().m_135782_().toString());
        data.m_128347_(RETURN_X, player.m_20185_());
        data.m_128347_(RETURN_Y, player.m_20186_());
        data.m_128347_(RETURN_Z, player.m_20189_());
        data.m_128350_(RETURN_YAW, player.m_146908_());
        data.m_128350_(RETURN_PITCH, player.m_146909_());
        // Only the location fields are replaced, and only when the epilogue anchor is marked
        // present. Otherwise the arena position is kept, and restoreReturn will send the player to
        // the overworld spawn instead.
        if (player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
            // When starting from inside the arena, prefer the epilogue's outside
            // return anchor over the arena position.
            CompoundTag outside = EmberThroneEpilogueManager.outsideReturnAnchor(player);
            String prefix = "fantasyweapons:epilogue_return_";
            if (outside.m_128471_(prefix + "present")) {
                data.m_128359_(RETURN_DIMENSION, outside.m_128461_(prefix + "dimension"));
                data.m_128347_(RETURN_X, outside.m_128459_(prefix + "x"));
                data.m_128347_(RETURN_Y, outside.m_128459_(prefix + "y"));
                data.m_128347_(RETURN_Z, outside.m_128459_(prefix + "z"));
                data.m_128350_(RETURN_YAW, outside.m_128457_(prefix + "yaw"));
                data.m_128350_(RETURN_PITCH, outside.m_128457_(prefix + "pitch"));
            }
        }
        // Snapshot experience so it can be restored if it is lost on the way back.
        data.m_128350_(RETURN_XP_PROGRESS, player.f_36080_);
        data.m_128405_(RETURN_XP_TOTAL, player.f_36079_);
        data.m_128405_(RETURN_XP_LEVEL, player.f_36078_);
    }

    /**
     * Revive mode is restored first. With no return point and not in the arena, only a client
     * resync is done. Otherwise combat runtime is cleared, and the player goes to the stored
     * dimension and position. If that dimension does not resolve or is the arena itself, they go
     * instead to one block above the centre of the overworld's spawn block. The return tags are
     * removed last.
     */
    private static void restoreReturn(ServerPlayer player) {
        restoreReviveMode(player);
        CompoundTag data = persistent(player);
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        if (!data.m_128471_(RETURN_PRESENT) && !player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
            syncPlayerAfterTransfer(player);
            return;
        }
        clearParticipantCombatRuntime(player);
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_(RETURN_DIMENSION));
        ServerLevel destination = id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        boolean fallback = destination == null
                || destination.m_46472_().equals(NewKingArena.DIMENSION);
        if (fallback) {
            destination = server.m_129783_();
        }
        double x = data.m_128459_(RETURN_X);
        double y = data.m_128459_(RETURN_Y);
        double z = data.m_128459_(RETURN_Z);
        if (fallback) {
            BlockPos spawn = destination.m_220360_();
            x = spawn.m_123341_() + 0.5;
            y = spawn.m_123342_() + 1.0;
            z = spawn.m_123343_() + 0.5;
        }
        float yaw = data.m_128457_(RETURN_YAW);
        float pitch = data.m_128457_(RETURN_PITCH);
        boolean hasXpSnapshot = data.m_128441_(RETURN_XP_PROGRESS)
                && data.m_128441_(RETURN_XP_TOTAL)
                && data.m_128441_(RETURN_XP_LEVEL);
        float xpProgress = data.m_128457_(RETURN_XP_PROGRESS);
        int totalXp = data.m_128451_(RETURN_XP_TOTAL);
        int xpLevel = data.m_128451_(RETURN_XP_LEVEL);
        // Touches the destination chunk so it is loaded before the teleport.
        destination.m_46865_(BlockPos.m_274561_(x, y, z));
        transfer(player, destination, new Vec3(x, y, z), yaw, pitch);
        // The XP snapshot is reapplied only when all three values were stored and the player
        // arrives with zero progress, zero total and zero level. Non-zero experience is never
        // overwritten.
        if (hasXpSnapshot && isEmptyExperienceState(player)) {
            player.f_36080_ = xpProgress;
            player.f_36079_ = totalXp;
            player.f_36078_ = xpLevel;
        }
        syncPlayerAfterTransfer(player);
        clearReturn(data);
    }

    /**
     * Clears per-player state held by other ability handlers before the player leaves the
     * encounter.
     */
    private static void clearParticipantCombatRuntime(ServerPlayer player) {
        GoldenRushServerHandler.setHymning(player, false);
        GoldenRushDashHandler.clearRuntimeData(player.m_20148_());
        OchokochiHandler.clearEncounterRuntime(player);
    }

    /**
     * Pushes the current experience to the client, runs m_6885_, broadcasts the inventory menu,
     * and queues a second experience push two ticks later.
     */
    private static void syncPlayerAfterTransfer(ServerPlayer player) {
        player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                player.f_36080_, player.f_36079_, player.f_36078_));
        player.m_6885_();
        player.f_36095_.m_38946_();
        queueExperienceSync(player);
    }

    private static boolean isEmptyExperienceState(ServerPlayer player) {
        return player.f_36080_ <= 0.0f
                && player.f_36079_ <= 0
                && player.f_36078_ <= 0;
    }

    /**
     * Snapshots the experience as it stands now, not the return snapshot, and schedules its
     * re-application two overworld ticks ahead.
     */
    static void queueExperienceSync(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        if (server == null) {
            return;
        }
        // Re-apply the current experience two ticks later.
        PENDING_EXPERIENCE_SYNCS.put(player.m_20148_(), new PendingExperienceSync(
                server.m_129783_().m_46467_() + 2L,
                player.f_36080_, player.f_36079_, player.f_36078_));
    }

    /**
     * Due entries are applied and removed. Entries for offline players are simply removed, so a
     * sync is never retried after a disconnect.
     */
    private static void tickPendingExperienceSyncs(MinecraftServer server) {
        long now = server.m_129783_().m_46467_();
        for (Map.Entry<UUID, PendingExperienceSync> entry
                : List.copyOf(PENDING_EXPERIENCE_SYNCS.entrySet())) {
            PendingExperienceSync pending = entry.getValue();
            if (now < pending.executeAt()) {
                continue;
            }
            UUID playerId = entry.getKey();
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player == null) {
                PENDING_EXPERIENCE_SYNCS.remove(playerId);
                continue;
            }
            if (ENCOUNTER_BY_PLAYER.containsKey(playerId)
                    || player.m_284548_().m_46472_().equals(NewKingArena.DIMENSION)) {
                // The player is back in the encounter; do not overwrite live
                // arena XP with the older snapshot.
                PENDING_EXPERIENCE_SYNCS.remove(playerId);
                continue;
            }
            player.f_36080_ = pending.progress();
            player.f_36079_ = pending.totalExperience();
            player.f_36078_ = pending.level();
            player.f_8906_.m_9829_(new ClientboundSetExperiencePacket(
                    pending.progress(), pending.totalExperience(), pending.level()));
            player.m_6885_();
            player.f_36095_.m_38946_();
            PENDING_EXPERIENCE_SYNCS.remove(playerId);
        }
    }

    /**
     * Records the mode to restore once a revive wait ends or the player leaves.
     */
    static void rememberReviveMode(ServerPlayer player, GameType gameType) {
        CompoundTag data = persistent(player);
        data.m_128379_(REVIVE_MODE_PRESENT, true);
        data.m_128405_(REVIVE_RETURN_MODE, gameType.m_46392_());
    }

    /**
     * Changes the mode only if the player is currently in spectator. A null lookup or a stored
     * spectator mode becomes survival, and the tags are cleared in every branch that finds them.
     */
    private static void restoreReviveMode(ServerPlayer player) {
        CompoundTag data = persistent(player);
        if (!data.m_128471_(REVIVE_MODE_PRESENT)) {
            return;
        }
        GameType mode = GameType.m_46393_(data.m_128451_(REVIVE_RETURN_MODE));
        if (mode == null || mode == GameType.SPECTATOR) {
            mode = GameType.SURVIVAL;
        }
        if (player.f_8941_.m_9290_() == GameType.SPECTATOR) {
            player.m_143403_(mode);
        }
        clearReviveMode(player);
    }

    private static void clearReviveMode(ServerPlayer player) {
        CompoundTag data = persistent(player);
        data.m_128473_(REVIVE_MODE_PRESENT);
        data.m_128473_(REVIVE_RETURN_MODE);
    }

    /**
     * The player's id sits in AUTHORIZED_TRANSFERS only while the teleport call runs. The finally
     * block removes it even if the teleport throws.
     */
    private static void transfer(ServerPlayer player, ServerLevel destination, Vec3 position, float yaw, float pitch) {
        AUTHORIZED_TRANSFERS.add(player.m_20148_());
        try {
            player.m_8999_(destination, position.f_82479_, position.f_82480_, position.f_82481_, yaw, pitch);
        } finally {
            AUTHORIZED_TRANSFERS.remove(player.m_20148_());
        }
    }

    /**
     * Searches a box grown by 32 blocks on x and z and 16 on y around the player. It matches
     * living entities, other than the player and boss-faction entities, that either report this
     * player as owner or are iron golems for which m_28876_ is true, whoever built them.
     */
    private static List<LivingEntity> findOwnedCompanions(ServerPlayer player, ServerLevel origin) {
        AABB area = player.m_20191_().m_82377_(32.0, 16.0, 32.0);
        return origin.m_6443_(LivingEntity.class, area, entity ->
                entity != player && entity.m_6084_()
                        && !(entity instanceof BossFactionEntity)
                        && (NewKingCombatRules.ownerId(entity)
                                .filter(player.m_20148_()::equals).isPresent()
                                || (entity instanceof IronGolem golem
                                        && golem.m_28876_())));
    }

    /**
     * Each companion is tagged with its owner and origin before it is moved, then placed on a ring
     * around the owner's spawn. With 4 companions the angles are 0, 90, 180 and 270 degrees at
     * radii 3, 4, 5 and 3. The ring index advances only for companions that arrived.
     */
    private static void transferCompanions(ServerPlayer owner, ServerLevel origin, ServerLevel arena,
                                           Vec3 spawn, List<LivingEntity> companions) {
        int index = 0;
        for (LivingEntity companion : companions) {
            CompoundTag data = companion.getPersistentData();
            data.m_128379_(COMPANION_RETURN_PRESENT, true);
            data.m_128362_(COMPANION_OWNER, owner.m_20148_());
            data.m_128359_(COMPANION_RETURN_DIMENSION, origin.m_46472_().m_135782_().toString());
            data.m_128347_(COMPANION_RETURN_X, companion.m_20185_());
            data.m_128347_(COMPANION_RETURN_Y, companion.m_20186_());
            data.m_128347_(COMPANION_RETURN_Z, companion.m_20189_());

            Entity moved = companion.m_5489_(arena);
            if (!(moved instanceof LivingEntity living)) {
                // If the move did not produce a living entity, the return tags are removed from
                // the original's data so it is not treated as a companion later.
                clearCompanionReturn(data);
                continue;
            }
            double angle = Math.PI * 2.0 * index / Math.max(1, companions.size());
            double radius = 3.0 + (index % 3);
            living.m_6021_(spawn.f_82479_ + Math.cos(angle) * radius, spawn.f_82480_,
                    spawn.f_82481_ + Math.sin(angle) * radius);
            living.m_20256_(Vec3.f_82478_);
            index++;
        }
    }

    /**
     * Cancels the owner's pending meteor and cavalry abilities, then returns every companion
     * tagged with this owner in the arena level. The search box is 224 blocks on x and z and 256
     * on y around the owner's block position.
     */
    private static void restoreCompanions(ServerPlayer owner) {
        MeteorFallHandler.cancelOwnedBy(owner.m_20148_());
        IronCavalryHandler.cancelOwnedBy(owner.m_20148_());
        MinecraftServer server = owner.m_20194_();
        if (server == null) {
            return;
        }
        ServerLevel arena = server.m_129880_(NewKingArena.DIMENSION);
        if (arena == null) {
            return;
        }
        AABB search = new AABB(owner.m_20183_()).m_82377_(224.0, 256.0, 224.0);
        List<LivingEntity> companions = arena.m_6443_(LivingEntity.class, search,
                entity -> hasCompanionOwner(entity, owner.m_20148_()));
        companions.forEach(entity -> restoreCompanion(server, entity));
    }

    /**
     * The id-only variant, for when no player object is available. It searches just the
     * encounter's arena bounds.
     */
    private static void restoreCompanions(NewKingEncounter encounter, UUID ownerId) {
        MeteorFallHandler.cancelOwnedBy(ownerId);
        IronCavalryHandler.cancelOwnedBy(ownerId);
        List<LivingEntity> companions = encounter.level().m_6443_(LivingEntity.class,
                encounter.arenaBounds(), entity -> hasCompanionOwner(entity, ownerId));
        companions.forEach(entity -> restoreCompanion(encounter.level().m_7654_(), entity));
    }

    /**
     * Returns every tagged companion inside the arena bounds, whatever its owner.
     */
    private static void restoreEncounterCompanions(NewKingEncounter encounter) {
        MinecraftServer server = encounter.level().m_7654_();
        List<LivingEntity> companions = encounter.level().m_6443_(LivingEntity.class,
                encounter.arenaBounds(),
                entity -> entity.getPersistentData().m_128471_(COMPANION_RETURN_PRESENT));
        companions.forEach(entity -> restoreCompanion(server, entity));
    }

    /**
     * True only when the return flag is set and the stored owner UUID equals ownerId.
     */
    private static boolean hasCompanionOwner(LivingEntity entity, UUID ownerId) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128471_(COMPANION_RETURN_PRESENT)
                && data.m_128403_(COMPANION_OWNER)
                && data.m_128342_(COMPANION_OWNER).equals(ownerId);
    }

    /**
     * Sends the companion to its recorded dimension and position, or to the overworld if that
     * dimension does not resolve or is the arena. Tags are cleared on the moved entity. When the
     * move does not yield a living entity, the tags stay on the original.
     */
    private static void restoreCompanion(MinecraftServer server, LivingEntity companion) {
        CompoundTag data = companion.getPersistentData();
        if (!data.m_128471_(COMPANION_RETURN_PRESENT)) {
            return;
        }
        ResourceLocation id = ResourceLocation.m_135820_(data.m_128461_(COMPANION_RETURN_DIMENSION));
        ServerLevel destination = id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (destination == null || destination.m_46472_().equals(NewKingArena.DIMENSION)) {
            destination = server.m_129783_();
        }
        double x = data.m_128459_(COMPANION_RETURN_X);
        double y = data.m_128459_(COMPANION_RETURN_Y);
        double z = data.m_128459_(COMPANION_RETURN_Z);
        Entity moved = companion.m_5489_(destination);
        if (moved instanceof LivingEntity living) {
            living.m_6021_(x, y, z);
            living.m_20256_(Vec3.f_82478_);
            clearCompanionReturn(living.getPersistentData());
            return;
        }
    }

    private static void clearCompanionReturn(CompoundTag data) {
        data.m_128473_(COMPANION_RETURN_PRESENT);
        data.m_128473_(COMPANION_OWNER);
        data.m_128473_(COMPANION_RETURN_DIMENSION);
        data.m_128473_(COMPANION_RETURN_X);
        data.m_128473_(COMPANION_RETURN_Y);
        data.m_128473_(COMPANION_RETURN_Z);
    }

    /**
     * Removes non-player, non-boss, untagged entities in the arena bounds whose ownership chain
     * leads back to ownerId. Tagged companions are skipped so they can be sent home instead.
     */
    private static void cleanupOwnedArenaEntities(NewKingEncounter encounter, UUID ownerId) {
        MeteorFallHandler.cancelOwnedBy(ownerId);
        IronCavalryHandler.cancelOwnedBy(ownerId);
        for (Entity entity : encounter.level().m_6249_(null, encounter.arenaBounds(),
                candidate -> !(candidate instanceof Player)
                        && !(candidate instanceof BossFactionEntity)
                        && !candidate.getPersistentData().m_128471_(
                        COMPANION_RETURN_PRESENT)
                        && sourcePlayerId(candidate, new HashSet<>())
                        .filter(ownerId::equals).isPresent())) {
            entity.m_146870_();
        }
    }

    /**
     * Removes every projectile, effect cloud, primed TNT and lightning bolt in the bounds, whoever
     * made it, together with any entity whose team id is this encounter. Players, boss-faction
     * entities and tagged companions are kept.
     */
    private static void cleanupEncounterTeamEntities(NewKingEncounter encounter) {
        for (Entity entity : encounter.level().m_6249_(null, encounter.arenaBounds(),
                candidate -> !(candidate instanceof Player)
                        && !(candidate instanceof BossFactionEntity)
                        && !candidate.getPersistentData()
                        .m_128471_(COMPANION_RETURN_PRESENT)
                        && (isTransientAttackEntity(candidate)
                        || EmberThroneTeamRules.teamId(candidate)
                        .filter(encounter.id()::equals).isPresent()))) {
            entity.m_146870_();
        }
    }

    private static boolean isTransientAttackEntity(Entity entity) {
        return entity instanceof Projectile
                || entity instanceof AreaEffectCloud
                || entity instanceof PrimedTnt
                || entity instanceof LightningBolt;
    }

    /**
     * Follows ownership chains. A server player is its own source, and a living entity with an
     * owner id reports that id. Projectiles, clouds, TNT and lightning defer to their source
     * entity. The visited set stops cycles, such as two entities naming each other, and a null
     * entity ends the chain with empty.
     */
    private static Optional<UUID> sourcePlayerId(Entity entity, Set<UUID> visited) {
        if (entity == null || !visited.add(entity.m_20148_())) {
            return Optional.empty();
        }
        if (entity instanceof ServerPlayer player) {
            return Optional.of(player.m_20148_());
        }
        if (entity instanceof LivingEntity living) {
            Optional<UUID> owner = NewKingCombatRules.ownerId(living);
            if (owner.isPresent()) {
                return owner;
            }
        }
        Entity source = null;
        if (entity instanceof Projectile projectile) {
            source = projectile.m_19749_();
        } else if (entity instanceof AreaEffectCloud cloud) {
            source = cloud.m_19749_();
        } else if (entity instanceof PrimedTnt tnt) {
            source = tnt.m_19749_();
        } else if (entity instanceof LightningBolt lightning) {
            source = lightning.m_147158_();
        }
        return sourcePlayerId(source, visited);
    }

    /**
     * Returns the PlayerPersisted compound inside the player's persistent data, creating it if it
     * is absent or not a compound. Every player tag in this class is stored there.
     */
    private static CompoundTag persistent(ServerPlayer player) {
        CompoundTag forgeData = player.getPersistentData();
        // 10 is the compound tag type id.
        if (!forgeData.m_128425_("PlayerPersisted", Tag.TAG_COMPOUND)) {
            forgeData.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return forgeData.m_128469_("PlayerPersisted");
    }

    /**
     * Removes every return and experience-snapshot key, so RETURN_PRESENT and the snapshot checks
     * read false afterwards.
     */
    private static void clearReturn(CompoundTag data) {
        data.m_128473_(RETURN_PRESENT);
        data.m_128473_(RETURN_DIMENSION);
        data.m_128473_(RETURN_X);
        data.m_128473_(RETURN_Y);
        data.m_128473_(RETURN_Z);
        data.m_128473_(RETURN_YAW);
        data.m_128473_(RETURN_PITCH);
        data.m_128473_(RETURN_XP_PROGRESS);
        data.m_128473_(RETURN_XP_TOTAL);
        data.m_128473_(RETURN_XP_LEVEL);
    }

    /**
     * Mutable progress of one staged start. It is only read and advanced from
     * tickPendingPartyStarts and its helpers.
     */
    private static final class PendingPartyStart {
        private final NewKingEncounter encounter;
        private final List<UUID> playerIds;
        /**
         * Ids whose return point and binding were already written. failPendingStart restores only
         * these players.
         */
        private final Set<UUID> preparedPlayerIds = new HashSet<>();
        private int nextPlayerIndex;
        private long nextActionAt;
        /**
         * Stays at Long.MAX_VALUE until the last member is transferred, so activation cannot time
         * out before then.
         */
        private long activationDeadline = Long.MAX_VALUE;

        private PendingPartyStart(NewKingEncounter encounter, List<UUID> playerIds,
                                  long nextActionAt) {
            this.encounter = encounter;
            this.playerIds = List.copyOf(playerIds);
            this.nextActionAt = nextActionAt;
        }
    }

    /**
     * Experience values captured at queue time, applied once the overworld time reaches executeAt.
     */
    private record PendingExperienceSync(long executeAt, float progress,
                                         int totalExperience, int level) {
    }
}
