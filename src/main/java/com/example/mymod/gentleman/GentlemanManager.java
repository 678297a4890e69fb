/*
 * Runs lobbies for a party trial and drives each lobby's attempt from the server tick. Players
 * holding the invitation item create or join a room, get invited or kicked, and ready up. The
 * owner's start locks the party, resets the room's lane of the shared arena dimension and queues
 * the members, and tick then moves one member every five ticks within a 200-tick deadline, rolling
 * everything back on failure. After that, tick keeps members inside their lane, advances the run
 * and encounter, and sends state packets; once both the run and the encounter have ended, it
 * releases the attempt's scheduler scope, entities and blocks. Entities are linked to an attempt
 * by a UUID in their persistent data, and room lookup, faction resolution, guardian counting and
 * cleanup all go through that tag and the static maps below, which only stop clears wholesale.
 */
package com.example.mymod.gentleman;

import com.example.mymod.GoldenRush.GoldenRushDashHandler;
import com.example.mymod.GoldenRush.GoldenRushServerHandler;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.AdvancementHelper;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.baoshi.BaoshiRuntime;
import com.example.mymod.dungeon.DungeonAccess;
import com.example.mymod.dungeon.DungeonAffiliations;
import com.example.mymod.dungeon.DungeonFaction;
import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;
import com.example.mymod.gentleman.reward.GentlemanRewardService;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.relic.PlayerMeteorFallHandler;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.party.PartyPlate;
import com.example.mymod.party.PartyPlates;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.title.PlayerTitleService;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/** Owns gentleman lobbies and their phase/cleanup coordination. */
public final class GentlemanManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Chunk ticket type ordered by the chunk position's long key; tick re-adds it around the lane
     * centre every 20 ticks while the encounter runs, so the lane stays loaded.
     */
    private static final TicketType<ChunkPos> ARENA_TICKET = TicketType.m_9465_(
            "fantasyweapons_gentleman_arena",
            Comparator.comparingLong(ChunkPos::m_45588_),
            100);
    /**
     * Radius passed along with each arena ticket request.
     */
    private static final int ARENA_TICKET_RADIUS = 6;

    /**
     * Key under which this dungeon registers participation and factions, and the dungeon name
     * carried by every faction it returns.
     */
    public static final String ID = "fantasyweapons:gentleman";
    /**
     * Persistent-data key holding the run id that an entity belongs to; roomOf, stale and cleanup
     * read it, and enlist, track and tagAttempt write it.
     */
    public static final String ATTEMPT_TAG = "fantasyweapons:gentleman_attempt";
    /**
     * Persistent-data key naming an entity's side, resolved against the current run phase in
     * faction.
     */
    public static final String SIDE_TAG = "fantasyweapons:gentleman_side";
    /**
     * Package-visible set that only stop touches in this class, clearing it with the other maps.
     */
    static final Set<UUID> AUTHORIZED = new HashSet<>();
    /**
     * Rooms by party id, kept in insertion order, so lobby snapshots list rooms in creation order
     * and liveRoom scans them in that order.
     */
    private static final Map<UUID, Room> ROOMS = new LinkedHashMap<>();
    /**
     * Member id to room. Removals use the two-argument remove, so a room only unmaps players that
     * still point at it.
     */
    private static final Map<UUID, Room> BY_PLAYER = new HashMap<>();
    /**
     * Players whose lobby screen is open; tick sends each one a fresh snapshot every 20 ticks.
     */
    private static final Set<UUID> VIEWERS = new HashSet<>();
    /**
     * Player id to the tick at which spawn protection ends; tick purges expired entries, and
     * attack, down, remove and logout drop entries early.
     */
    private static final Map<UUID, Long> PROTECTED = new HashMap<>();
    /**
     * Last tick on which each player had a lobby action accepted, used to accept at most one
     * action per player per tick.
     */
    private static final Map<UUID, Long> ACTION_AT = new HashMap<>();
    /** Game-test guardians, mapped to the attempt whose players they side with. */
    private static final Map<UUID, UUID> TEST_GUARDIANS = new HashMap<>();

    /**
     * Per-lobby state. The run and encounter stay null until the first start, and cleaned marks
     * that the current run's scope, entities and blocks were released; once it is set, liveRoom no
     * longer resolves the run id to this room.
     */
    private static final class Room {
        final GentlemanParty party;
        /**
         * Lane index into the arena, used for spawn points, bounds, the centre and resets.
         */
        final int slot;
        /**
         * Display names cached at create or join time so that offline members still show a name in
         * snapshots.
         */
        final Map<UUID, String> names = new HashMap<>();
        /**
         * Logout tick of members who disconnected while the party was locked; tick removes them
         * after 6000 ticks, or closes the room if the owner timed out.
         */
        final Map<UUID, Long> offline = new HashMap<>();
        /**
         * Positions of blocks placed by players during the run; only these may be broken, and the
         * encounter's destroy helpers clear them.
         */
        final Set<BlockPos> placed = new HashSet<>();
        /**
         * Last trial packet sent to each member, so unchanged views are only resent on the
         * periodic refresh.
         */
        final Map<UUID, GentlemanTrialPacket> trialSent = new HashMap<>();
        /**
         * Members still waiting to be moved into the arena; while this is non-empty, the run and
         * encounter do not tick and players count as protected.
         */
        final ArrayDeque<UUID> transfer = new ArrayDeque<>();
        GentlemanRun run;
        GentlemanEncounter encounter;
        /**
         * Last state packet broadcast, compared against the new one to skip duplicate sends.
         */
        GentlemanStatePacket sent;
        /**
         * Tick after which an unfinished transfer is rolled back.
         */
        long deadline;
        boolean cleaned;
        /**
         * Set for retries so that each player is refreshed and protected when they land in the
         * arena.
         */
        boolean refreshOnArrival;

        /**
         * Picks the lowest lane not used by any existing room, for example 2 when rooms hold lanes
         * 0, 1 and 3. The constructor does not register the room, so callers must put it into
         * ROOMS and BY_PLAYER themselves.
         */
        Room(ServerPlayer owner) {
            party = new GentlemanParty(owner.m_20148_());
            int available = 0;
            Set<Integer> used = new HashSet<>();
            ROOMS.values().forEach(r -> used.add(r.slot));
            while (used.contains(available)) available++;
            slot = available;
            names.put(owner.m_20148_(), owner.m_36316_().getName());
        }
    }

    private GentlemanManager() {
    }

    /**
     * Any member counts as occupied by this dungeon, but an attempt id is reported only while a
     * run exists and has not been cleaned up.
     */
    public static void register() {
        DungeonParticipation.register(ID,
                new DungeonAccess.Provider(BY_PLAYER::containsKey,
                        id -> Optional.ofNullable(BY_PLAYER.get(id))
                                .filter(r -> r.run != null && !r.cleaned)
                                .map(r -> r.run.id())));
        // Hands entity faction lookups for this dungeon to faction.
        DungeonAffiliations.register(ID, GentlemanManager::faction);
    }

    /**
     * Tick counter read from a server level; every deadline, timeout and protection window in this
     * class is compared against it.
     */
    private static long now(MinecraftServer s) {
        return s.m_129783_().m_46467_();
    }

    /**
     * True when the invitation item appears in the inventory's item list or in either of the two
     * other stacks checked.
     */
    private static boolean invitation(ServerPlayer p) {
        return p.m_150109_().f_35974_.stream().anyMatch(s -> s.m_150930_(MyMod.GENTLEMAN_INVITATION.get()))
                || p.m_21206_().m_150930_(MyMod.GENTLEMAN_INVITATION.get())
                || p.f_36096_.m_142621_().m_150930_(MyMod.GENTLEMAN_INVITATION.get());
    }

    /**
     * Entering requires that no other dungeon claims the player, that no return point is stored
     * for them, that one more player-state check is false, and that they are not already in the
     * arena dimension.
     */
    private static boolean eligible(ServerPlayer p) {
        return !DungeonParticipation.occupiedElsewhere(ID, p.m_20148_())
                && !GentlemanReturn.present(p)
                && !p.m_5833_()
                && !p.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION);
    }

    /**
     * Lobby access is granted to invitation holders, to current room members, and to anyone
     * invited to any room.
     */
    private static boolean allowedLobby(ServerPlayer p) {
        return invitation(p)
                || BY_PLAYER.containsKey(p.m_20148_())
                || ROOMS.values().stream().anyMatch(r -> r.party.invited(p.m_20148_()));
    }

    /**
     * Sends the snapshot with its open flag set so the client shows the screen; the viewer set
     * then keeps it refreshed.
     */
    public static void open(ServerPlayer p) {
        if (!allowedLobby(p)) return;
        VIEWERS.add(p.m_20148_());
        snapshot(p, true);
    }

    /**
     * CLOSE is handled before the access check so that a player who lost access can still close
     * the screen. For every other action the ACTION_AT check drops a second action in the same
     * tick; the Long.MIN_VALUE default lets a player's first action through. Only the acting
     * player gets an immediate snapshot, and other viewers catch up on the 20-tick refresh.
     */
    public static void action(ServerPlayer p, GentlemanActionPacket.Action action, UUID target) {
        UUID id = p.m_20148_();
        if (action == GentlemanActionPacket.Action.CLOSE) {
            VIEWERS.remove(id);
            return;
        }
        if (!allowedLobby(p)) return;
        long tick = now(p.f_8924_);
        if (ACTION_AT.getOrDefault(id, Long.MIN_VALUE) == tick) return;
        ACTION_AT.put(id, tick);
        VIEWERS.add(id);
        Room room = BY_PLAYER.get(id);
        switch (action) {
            case CREATE -> {
                // Creation needs no current room, the invitation item, eligibility, and fewer than
                // 128 rooms in total.
                if (room == null && invitation(p) && eligible(p) && ROOMS.size() < 128) {
                    Room made = new Room(p);
                    ROOMS.put(made.party.id, made);
                    BY_PLAYER.put(id, made);
                }
            }
            case JOIN -> {
                // The target is a party id; joining needs the invitation item or an invite from
                // that room, and party.join must accept the player.
                Room chosen = ROOMS.get(target);
                if (room == null && chosen != null && eligible(p)
                        && (invitation(p) || chosen.party.invited(id))
                        && chosen.party.join(id)) {
                    chosen.names.put(id, p.m_36316_().getName());
                    BY_PLAYER.put(id, chosen);
                }
            }
            case READY -> {
                if (room != null) room.party.toggleReady(id);
            }
            case ACCESS -> {
                if (room != null) room.party.toggleAccess(id);
            }
            case INVITE -> {
                // Invites only reach online, eligible players who are not in any room, and the
                // chat line carries a click action that runs the lobby command.
                ServerPlayer guest = target == null ? null : p.f_8924_.m_6846_().m_11259_(target);
                if (room != null && guest != null && !BY_PLAYER.containsKey(target)
                        && eligible(guest) && room.party.invite(id, target)) {
                    guest.m_213846_(Component.m_237110_("message.fantasyweapons.gentleman.invited", p.m_36316_().getName())
                            .m_130938_(style -> style.m_131142_(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND, "/fwgentleman lobby"))));
                }
            }
            case KICK -> {
                // Only the owner of an unlocked party may kick, and never themselves.
                if (room != null && room.party.owner.equals(id) && !room.party.locked()
                        && target != null && !target.equals(id) && room.party.remove(target)) {
                    BY_PLAYER.remove(target, room);
                }
            }
            case START -> {
                if (room != null) start(p, room, false);
            }
            case RETRY -> {
                if (room != null) start(p, room, true);
            }
            case LEAVE -> leave(p);
        }
        snapshot(p, false);
    }

    /**
     * Returns silently if any member is offline, fails the m_6084_ check, is claimed by another
     * dungeon, or, on a fresh start only, is ineligible; only a missing arena dimension produces a
     * message. A retry needs the previous run in the FAILED phase, and a fresh start needs no run
     * at all.
     */
    private static void start(ServerPlayer owner, Room room, boolean retry) {
        if (!room.party.owner.equals(owner.m_20148_()) || !invitation(owner)) return;
        if (retry && (room.run == null || room.run.phase() != GentlemanRun.Phase.FAILED)) return;
        if (!retry && room.run != null) return;
        List<ServerPlayer> players = new ArrayList<>();
        for (UUID id : room.party.members()) {
            ServerPlayer p = owner.f_8924_.m_6846_().m_11259_(id);
            if (p == null || !p.m_6084_()
                    || DungeonParticipation.occupiedElsewhere(ID, id)
                    || (!retry && !eligible(p))) return;
            players.add(p);
        }
        ServerLevel arena = owner.f_8924_.m_129880_(GentlemanArena.DIMENSION);
        if (arena == null) {
            message(owner, "unavailable");
            return;
        }
        Set<UUID> online = new HashSet<>(room.party.members());
        // Only a fresh start locks the party with every member; a retry does not call lock.
        if (!retry && !room.party.lock(owner.m_20148_(), online)) return;
        // The checkpoint flag has to be read from the failed run before the new run replaces it.
        boolean checkpoint = retry && room.run.duelCheckpoint();
        // On a retry, the failed run's scope, entities and lane are released first; on a fresh
        // start, cleanup would return early because there is no run.
        if (retry) cleanup(room, owner.f_8924_);
        room.run = new GentlemanRun(room.party.members(), checkpoint);
        room.encounter = new GentlemanEncounter(room.run, room.slot);
        room.sent = null;
        room.cleaned = false;
        room.refreshOnArrival = retry;
        // Opens the delayed-task scope keyed by the new run id; cleanup closes it.
        DelayedTaskScheduler.openScope(room.run.id());
        // Allows 200 ticks for the whole transfer; at one member every five ticks, that covers up
        // to 40 moves.
        room.deadline = now(owner.f_8924_) + 200L;
        try {
            GentlemanArena.reset(arena, room.slot);
            for (ServerPlayer p : players) {
                // A return point is recorded only if none is stored yet, so a retry keeps the
                // point taken before the first attempt.
                if (!GentlemanReturn.present(p)) GentlemanReturn.remember(p);
                room.transfer.add(p.m_20148_());
            }
        } catch (RuntimeException ex) {
            rollback(room, owner.f_8924_);
            LOGGER.error("Gentleman transfer preparation failed", ex);
        }
    }

    /**
     * Releases the attempt, empties the transfer queue, and sends every online member back to
     * their return point with a notice. The run is then failed, so the owner can still use RETRY.
     */
    private static void rollback(Room room, MinecraftServer server) {
        cleanup(room, server);
        room.transfer.clear();
        for (UUID id : room.party.members()) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) {
                GentlemanReturn.restore(p);
                message(p, "transfer_failed");
            }
        }
        room.run.fail();
    }

    /**
     * Per room, the steps run in order: offline timeouts, the transfer step, keeping members in
     * bounds, the run and encounter tick, state broadcast, and either end-of-run cleanup or checks
     * for departures and revives. After all rooms it purges expired protection, and every 20 ticks
     * it refreshes viewers and sends back stray players in the arena.
     */
    public static void tick(MinecraftServer server) {
        long tick = now(server);
        for (Room room : List.copyOf(ROOMS.values())) {
            for (Map.Entry<UUID, Long> entry : List.copyOf(room.offline.entrySet())) {
                // An offline member is dropped once 6000 ticks have passed since logout.
                if (tick - entry.getValue() < 6_000L) continue;
                if (room.party.owner.equals(entry.getKey())) {
                    // When the owner times out, the whole room closes, and the loop breaks because
                    // the room's entries no longer matter.
                    close(room, server);
                    break;
                }
                remove(room, entry.getKey(), tick);
            }
            // Skips rooms that closed above and rooms that never started a run.
            if (!ROOMS.containsKey(room.party.id) || room.run == null) continue;
            if (!room.transfer.isEmpty()) {
                if (tick > room.deadline) {
                    rollback(room, server);
                    continue;
                }
                // One queued member is moved every fifth tick, so four members land over about 15
                // to 20 ticks.
                if (tick % 5L == 0L) {
                    UUID id = room.transfer.peek();
                    ServerPlayer p = server.m_6846_().m_11259_(id);
                    if (p == null) {
                        // A queued member who went offline aborts the whole transfer.
                        rollback(room, server);
                        continue;
                    }
                    ServerLevel arena = server.m_129880_(GentlemanArena.DIMENSION);
                    try {
                        if (arena != null && moveToSpawn(p, room, arena)) {
                            room.transfer.remove();
                            if (room.refreshOnArrival) refreshPlayer(p, true);
                        } else rollback(room, server);
                    } catch (RuntimeException ex) {
                        LOGGER.error("Gentleman transfer failed", ex);
                        rollback(room, server);
                    }
                }
                // Nothing else runs for the room while members are still in transit, so the run
                // clock does not advance.
                continue;
            }
            // Members who are in the arena dimension but outside their lane are put back on their
            // spawn point.
            for (UUID id : room.party.members()) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p != null && p.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)
                        && !GentlemanArena.inside(room.slot, p.m_20182_())) {
                    moveToSpawn(p, room, p.m_284548_());
                }
            }
            room.run.tick(tick);
            ServerLevel arenaLevel = server.m_129880_(GentlemanArena.DIMENSION);
            // The encounter ticks only while the arena level is loaded, the run has not been
            // cleaned up, and the run and encounter have not both finished; the chunk ticket is
            // renewed on the same condition.
            if (arenaLevel != null && !room.cleaned && !(room.run.ended() && room.encounter.finished())) {
                if (tick % 20L == 0L) {
                    ChunkPos middle = new ChunkPos(BlockPos.m_274446_(GentlemanArena.center(room.slot)));
                    arenaLevel.m_7726_().m_8387_(ARENA_TICKET, middle, ARENA_TICKET_RADIUS, middle);
                }
                room.encounter.tick(arenaLevel, tick, onlineMembers(room, server));
            }
            // State is still broadcast on the tick the run finishes, so clients see the final
            // phase before cleanup.
            broadcastState(room, server, tick);
            if (room.run.ended() && room.encounter.finished()) {
                // The run's end unlocks the room once, before its cleanup, so the party can ready again.
                if (!room.cleaned) room.party.unlock();
                cleanup(room, server);
                // Members for whom m_5833_ is true get the game mode stored by GentlemanReturn
                // back.
                for (UUID id : room.party.members()) {
                    ServerPlayer p = server.m_6846_().m_11259_(id);
                    if (p != null && p.m_5833_()) p.m_143403_(GentlemanReturn.mode(p));
                }
                continue;
            }
            // A member found outside the arena dimension is made to leave, and the loop breaks
            // right after, because leave either closes the room or removes the member from the
            // collection being iterated.
            for (UUID id : room.party.members()) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                if (p == null) continue;
                if (!p.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
                    leave(p);
                    break;
                }
                // A revive happens only when the member's revive timer reaches 0 and the move to
                // spawn succeeds; the member is then refreshed with spawn protection.
                if (room.run.remainingReviveTicks(id, tick) == 0L && moveToSpawn(p, room, p.m_284548_())
                        && room.run.revive(id, tick)) refreshPlayer(p, true);
            }
        }
        // Drops every protection window whose end tick has been reached.
        PROTECTED.entrySet().removeIf(e -> tick >= e.getValue());

        if (tick % 20L == 0L) {
            for (UUID id : List.copyOf(VIEWERS)) {
                ServerPlayer p = server.m_6846_().m_11259_(id);
                // Viewers who went offline or lost lobby access stop getting snapshots.
                if (p == null || !allowedLobby(p)) VIEWERS.remove(id);
                else snapshot(p, false);
            }
            ServerLevel arena = server.m_129880_(GentlemanArena.DIMENSION);
            if (arena != null) for (ServerPlayer p : List.copyOf(arena.m_6907_())) {
                // Any player in the arena dimension who has no room is sent back to their return
                // point.
                if (!BY_PLAYER.containsKey(p.m_20148_())) GentlemanReturn.restore(p);
            }
        }
    }

    /**
     * Counts online members, but never returns less than 1, so the encounter gets 1 even when
     * every member is offline.
     */
    private static int onlineMembers(Room room, MinecraftServer server) {
        int count = 0;
        for (UUID id : room.party.members()) if (server.m_6846_().m_11259_(id) != null) count++;
        return Math.max(1, count);
    }

    /**
     * The knight's id from m_19879_ is sent when the entity is found in the arena, and -1
     * otherwise.
     */
    private static GentlemanStatePacket state(Room room, ServerLevel arena) {
        int knight = -1;
        if (arena != null && room.encounter.knightId() != null
                && arena.m_8791_(room.encounter.knightId()) != null) {
            knight = arena.m_8791_(room.encounter.knightId()).m_19879_();
        }
        return new GentlemanStatePacket(true, room.run.phase().ordinal(),
                room.encounter.phaseStart(), room.encounter.phaseTicks(),
                room.run.remaining(), knight);
    }

    /**
     * Trial packets are built per member and state packets once per room. Each is sent only to
     * members inside the arena dimension, and only when it differs from the last one sent or on
     * every 40th tick as a resend.
     */
    private static void broadcastState(Room room, MinecraftServer server, long tick) {
        ServerLevel arena = server.m_129880_(GentlemanArena.DIMENSION);
        for (UUID id : room.party.members()) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p == null || !p.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) continue;
            GentlemanTrialPacket view = trialView(room, id);
            if (!view.equals(room.trialSent.get(id)) || tick % 40L == 0L) {
                room.trialSent.put(id, view);
                ModMessages.sendToPlayer(view, p);
            }
        }
        GentlemanStatePacket now = state(room, arena);
        if (now.equals(room.sent) && (tick % 40L) != 0L) return;
        room.sent = now;
        for (UUID id : room.party.members()) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null && p.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
                ModMessages.sendToPlayer(now, p);
            }
        }
    }

    /**
     * True only for entities whose tagged run is live and currently in the DUEL phase.
     */
    public static boolean inDuel(Entity entity) {
        Room room = roomOf(entity);
        return room != null && room.run != null && room.run.phase() == GentlemanRun.Phase.DUEL;
    }

    /** Logs a warning through the manager's logger. */
    static void warn(String message) {
        LOGGER.warn(message);
    }

    /**
     * Ignores knights without a live room and runs that have already ended. Outside the duel, a
     * knight death fails the run and every online member is told.
     */
    public static void knightFell(GentlemanKnightEntity knight) {
        Room room = roomOf(knight);
        if (room == null || room.run.ended()) return;
        // A knight dying during the duel is treated as if it had yielded.
        if (room.run.phase() == GentlemanRun.Phase.DUEL) {
            LOGGER.warn("Gentleman knight died in the duel instead of yielding (yields={}); counted as victory",
                    knight.yields());
            knightYielded(knight);
            return;
        }
        room.run.fail();
        for (UUID id : room.party.members()) {
            ServerPlayer p = knight.m_20194_().m_6846_().m_11259_(id);
            if (p != null) message(p, "knight_fell");
        }
    }

    /**
     * Rewards depend on run.victory() returning true, and go only to members who are online and
     * inside the arena dimension. The first-clear flag is read before the advancement is awarded,
     * so it is true only for a player who did not already have that advancement.
     */
    public static void knightYielded(GentlemanKnightEntity knight) {
        Room room = roomOf(knight);
        if (room == null || !room.run.victory()) return;
        for (UUID id : room.party.members()) {
            ServerPlayer p = knight.m_20194_().m_6846_().m_11259_(id);
            if (p == null || !p.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) continue;
            boolean first = !AdvancementHelper.hasAdvancementPath(p,
                    "boss_battles/gentleman_first_clear");
            GentlemanRewardService.grantClearRewards(p, first);
            GentlemanCourier.promise(p, first);
            AdvancementHelper.awardAdvancementPath(p, "boss_battles/gentleman_first_clear");
            PlayerTitleService.refresh(p, true);
        }
    }

    /**
     * Forwarded only while the tagged run is live, has not ended, and has an encounter.
     */
    public static void eliteFell(Entity elite) {
        Room room = roomOf(elite);
        if (room == null || room.run.ended() || room.encounter == null) return;
        if (elite.m_9236_() instanceof ServerLevel level) room.encounter.eliteFell(level, elite);
    }

    /** Sends one script line to every party member inside the arena. */
    public static void say(UUID attempt, String id, boolean narration, int stay) {
        // Builds the translation key by prefixing the id with the line namespace; nothing is sent
        // if the run is no longer live or no server is running.
        Room room = liveRoom(attempt);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (room == null || server == null) return;
        GentlemanLinePacket packet = new GentlemanLinePacket(narration, "gentleman.line." + id, stay);
        for (UUID member : room.party.members()) {
            ServerPlayer p = server.m_6846_().m_11259_(member);
            if (p != null && p.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
                ModMessages.sendToPlayer(packet, p);
            }
        }
    }

    /** Speaks a knight line for the attempt tagged on the entity. */
    public static void knightSays(Entity knight, String id, int stay) {
        // Entities without an attempt tag say nothing.
        CompoundTag data = knight.getPersistentData();
        if (data.m_128403_(ATTEMPT_TAG)) say(data.m_128342_(ATTEMPT_TAG), id, false, stay);
    }

    /** Restores every living, non-spectating party member in the level to full health. */
    static void blessParty(UUID attempt, ServerLevel level) {
        // Members are skipped if they are offline, in another level, flagged by m_5833_, dead
        // according to the run, or have BaoshiLifeBridge active.
        Room room = liveRoom(attempt);
        if (room == null) return;
        for (UUID id : room.party.members()) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
            if (p == null || p.m_9236_() != level || p.m_5833_() || !room.run.alive(id)
                    || BaoshiLifeBridge.active(p)) {
                continue;
            }
            p.m_21153_(p.m_21233_());
            level.m_8767_(ParticleTypes.f_123810_, p.m_20185_(), p.m_20186_() + 1, p.m_20189_(),
                    30, 0.4, 0.8, 0.4, 0.05);
            level.m_8767_(ParticleTypes.f_123750_, p.m_20185_(), p.m_20186_() + 2.1,
                    p.m_20189_(), 3, 0.3, 0.1, 0.3, 0);
            level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                    SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.6F);
        }
    }

    /**
     * The breaker is passed as null when the damage did not come from a party member.
     */
    public static void statueBroken(GentlemanStatueEntity statue, DamageSource source) {
        Room room = roomOf(statue);
        if (room == null || room.encounter == null) return;
        if (statue.m_9236_() instanceof ServerLevel level) {
            room.encounter.statueBroken(level, statue, breaker(room, source));
        }
    }

    /**
     * Credits the direct attacker when it is a player; otherwise it credits the online player that
     * NewKingCombatRules names as the living attacker's owner. Anyone outside the party yields
     * null.
     */
    private static ServerPlayer breaker(Room room, DamageSource source) {
        net.minecraft.world.entity.Entity entity = source.m_7639_();
        ServerPlayer player = entity instanceof ServerPlayer p ? p : null;
        if (player == null && entity instanceof net.minecraft.world.entity.LivingEntity living
                && entity.m_9236_() instanceof ServerLevel level) {
            player = NewKingCombatRules.ownerId(living)
                    .map(id -> level.m_7654_().m_6846_().m_11259_(id)).orElse(null);
        }
        return player != null && room.party.members().contains(player.m_20148_()) ? player : null;
    }

    /** The authoritative trial state, or empty when no live encounter is underway for this entity. */
    public static Optional<GentlemanTrial> trialOf(Entity entity) {
        if (entity == null) return Optional.empty();
        // Players resolve through their membership, and all other entities through their attempt
        // tag.
        Room room = entity instanceof ServerPlayer p ? BY_PLAYER.get(p.m_20148_()) : roomOf(entity);
        if (room == null || room.run == null || room.cleaned || room.encounter == null
                || !entity.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            return Optional.empty();
        }
        return Optional.ofNullable(room.encounter.trial());
    }

    /** Game-test door: starts the trial of the owner's encounter. */
    static void startTrialForGameTest(ServerPlayer owner) {
        // Expects the owner to already have a room with an encounter.
        Room room = BY_PLAYER.get(owner.m_20148_());
        room.encounter.startTrial(owner.m_284548_(), now(owner.f_8924_));
    }

    /** Per-member trial projection sent to the client. */
    private static GentlemanTrialPacket trialView(Room room, UUID member) {
        // Each virtue's byte means 0 for no holder, 1 for this member, 2 for another member, and 3
        // for the NOBODY marker. For example, a virtue held by a teammate shows 2 to this member
        // and 1 to that teammate. The three-slot array matches the packet's three state fields.
        GentlemanTrial trial = room.encounter == null ? null : room.encounter.trial();
        if (trial == null) return GentlemanTrialPacket.INACTIVE;
        byte[] states = new byte[3];
        for (GentlemanTrial.Virtue v : GentlemanTrial.Virtue.values()) {
            UUID holder = trial.holder(v);
            states[v.ordinal()] = holder == null ? (byte) 0 : holder.equals(member) ? (byte) 1
                    : holder.equals(GentlemanTrial.NOBODY) ? (byte) 3 : (byte) 2;
        }
        return new GentlemanTrialPacket(true, trial.end(), states[0], states[1], states[2],
                trial.shield(member), trial.shieldMax(member), trial.knightShield());
    }

    private static Room roomOf(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        // Goes through liveRoom, so entities of cleaned-up or closed runs map to no room.
        return data.m_128403_(ATTEMPT_TAG) ? liveRoom(data.m_128342_(ATTEMPT_TAG)) : null;
    }

    private static boolean moveToSpawn(ServerPlayer p, Room room, ServerLevel level) {
        // The spawn index is the player's position in the member order, and -1 if they are not a
        // member.
        int index = new ArrayList<>(room.party.members()).indexOf(p.m_20148_());
        Vec3 spawn = GentlemanArena.spawn(room.slot, index);
        BlockPos feet = BlockPos.m_274446_(spawn);
        // Sets every block in the 3×3×3 box from one below and beside the feet up to two above, 27
        // blocks in total, to the default state of Blocks.f_50016_ before moving the player there
        // facing yaw 180.
        for (BlockPos pos : BlockPos.m_121940_(feet.m_7918_(-1, 0, -1), feet.m_7918_(1, 2, 1))) level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        return GentlemanReturn.transfer(p, level, spawn, 180.0F, 0.0F);
    }

    /**
     * Clears item-driven actions and retry state, restores the stored game mode and full health,
     * and optionally opens a 60-tick protection window.
     */
    private static void refreshPlayer(ServerPlayer p, boolean protection) {
        clearPlayerAction(p);
        BaoshiRuntime.resetForDungeonRetry(p);
        p.m_143403_(GentlemanReturn.mode(p));
        p.m_21153_(p.m_21233_());
        p.m_20095_();
        p.f_19789_ = 0.0F;
        if (protection) PROTECTED.put(p.m_20148_(), now(p.f_8924_) + 60L);
    }

    /**
     * Returns true for any member inside the arena during a run, so the caller treats the death as
     * handled here. If the run accepts the down, the player is left at health 1 in spectator mode
     * with protection removed; otherwise health is only raised to at least 1.
     */
    public static boolean down(ServerPlayer p) {
        Room room = BY_PLAYER.get(p.m_20148_());
        if (room == null || room.run == null || !p.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) return false;
        if (room.run.down(p.m_20148_(), now(p.f_8924_))) {
            clearPlayerAction(p);
            p.m_21153_(1.0F);
            p.m_20095_();
            p.m_143403_(GameType.SPECTATOR);
            PROTECTED.remove(p.m_20148_());
            message(p, "down");
        } else p.m_21153_(Math.max(1.0F, p.m_21223_()));
        return true;
    }

    public static boolean protectedPlayer(ServerPlayer p) {
        Room room = BY_PLAYER.get(p.m_20148_());
        // Members are protected while the transfer runs, outside the combat phases, while downed,
        // and until their protection tick; a missing entry defaults to 0, which never protects.
        return room != null && room.run != null && p.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)
                && (!room.transfer.isEmpty() || !room.run.combat() || !room.run.alive(p.m_20148_())
                || PROTECTED.getOrDefault(p.m_20148_(), 0L) > now(p.f_8924_));
    }

    public static void attack(ServerPlayer p) {
        // Attacking ends spawn protection early.
        PROTECTED.remove(p.m_20148_());
    }

    public static boolean mayAttack(ServerPlayer p) {
        Room room = BY_PLAYER.get(p.m_20148_());
        // Players outside a running arena room are never restricted; members may attack only after
        // the transfer, during combat, and while alive.
        return room == null || room.run == null || !p.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)
                || (room.transfer.isEmpty() && room.run.combat() && room.run.alive(p.m_20148_()));
    }

    /**
     * Without a room, the player is just sent back. When the owner leaves, the whole room closes.
     * If sending a member back fails, they stay in the room and get a notice.
     */
    public static void leave(ServerPlayer p) {
        Room room = BY_PLAYER.get(p.m_20148_());
        if (room == null) {
            GentlemanReturn.restore(p);
            return;
        }
        if (room.party.owner.equals(p.m_20148_())) {
            close(room, p.f_8924_);
            return;
        }
        if (room.run != null) clearPlayerAction(p);
        if (!GentlemanReturn.restore(p)) { message(p, "transfer_failed"); return; }
        remove(room, p.m_20148_(), now(p.f_8924_));
        hideState(p.f_8924_, p.m_20148_());
    }

    /**
     * Sends the inactive state and trial packets so the client hides the arena display.
     */
    private static void hideState(MinecraftServer server, UUID id) {
        ServerPlayer p = server.m_6846_().m_11259_(id);
        if (p != null) {
            ModMessages.sendToPlayer(GentlemanStatePacket.INACTIVE, p);
            ModMessages.sendToPlayer(GentlemanTrialPacket.INACTIVE, p);
        }
    }

    /**
     * Also tells the run that the member abandoned it, when there is a run.
     */
    private static void remove(Room room, UUID id, long tick) {
        room.party.remove(id);
        room.offline.remove(id);
        BY_PLAYER.remove(id, room);
        PROTECTED.remove(id);
        if (room.run != null) room.run.abandon(id, tick);
    }

    /**
     * Iterates over a copy of the members and removes the room last, which frees its lane for the
     * next Room.
     */
    private static void close(Room room, MinecraftServer server) {
        cleanup(room, server);
        for (UUID id : List.copyOf(room.party.members())) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) GentlemanReturn.restore(p);
            BY_PLAYER.remove(id, room);
            PROTECTED.remove(id);
            hideState(server, id);
        }
        ROOMS.remove(room.party.id);
    }

    private static void cleanup(Room room, MinecraftServer server) {
        // Runs at most once per run: the cleaned flag stops repeat calls, and a new run resets it.
        if (room.run == null || room.cleaned) return;
        DelayedTaskScheduler.closeScope(room.run.id());
        for (UUID id : room.party.members()) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) clearPlayerAction(p);
        }
        ServerLevel level = server.m_129880_(GentlemanArena.DIMENSION);
        if (level != null) {
            net.minecraft.world.phys.Vec3 c = GentlemanArena.center(room.slot);
            // The purge box spans 65 blocks each way from the lane centre on the horizontal axes
            // and heights 0 to 384.
            net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(
                    c.f_82479_ - 65, 0, c.f_82481_ - 65, c.f_82479_ + 65, 384, c.f_82481_ + 65);
            if (room.encounter != null) room.encounter.stopSkills(level);
            PlayerMeteorFallHandler.cancelInArea(level, area);
            IronCavalryHandler.cancelInArea(level, area);
            List<net.minecraft.world.entity.Entity> discarded =
                    new ArrayList<>();
            // Non-player entities tagged with this run's id are collected first and discarded
            // afterwards, so the level's entity iteration is not changed while it is walked.
            for (net.minecraft.world.entity.Entity entity : level.m_8583_()) {
                if (!(entity instanceof net.minecraft.world.entity.player.Player)
                        && entity.getPersistentData().m_128403_(ATTEMPT_TAG)
                        && entity.getPersistentData().m_128342_(ATTEMPT_TAG).equals(room.run.id())) discarded.add(entity);
            }
            discarded.forEach(net.minecraft.world.entity.Entity::m_146870_);
            // Resets the lane and forgets placed blocks only when the arena level is loaded; the
            // cleaned flag is set either way.
            GentlemanArena.reset(level, room.slot);
            room.placed.clear();
        }
        room.cleaned = true;
    }

    /**
     * Stops the effects from other handlers that a player may still have running.
     */
    private static void clearPlayerAction(ServerPlayer p) {
        GoldenRushServerHandler.setHymning(p, false);
        GoldenRushDashHandler.clearRuntimeData(p.m_20148_());
        IronCavalryHandler.cancelOwnedBy(p.m_20148_());
    }
    /**
     * A member of a started run who logs in outside the arena is made to leave, unless the run has
     * ended or the member is still waiting in the transfer queue. Inside the arena, a member who
     * is dead in a still-running run is put in spectator mode.
     */
    public static void login(ServerPlayer p) {
        Room room = BY_PLAYER.get(p.m_20148_());
        if (room == null || room.run == null) { GentlemanReturn.restore(p); return; }
        room.offline.remove(p.m_20148_());
        if (!p.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) {
            if (!room.run.ended() && !room.transfer.contains(p.m_20148_())) leave(p);
            return;
        }
        room.run.reconnect(p.m_20148_());
        p.m_143403_(!room.run.ended() && !room.run.alive(p.m_20148_()) ? GameType.SPECTATOR : GentlemanReturn.mode(p));
    }

    public static void logout(ServerPlayer p) {
        VIEWERS.remove(p.m_20148_());
        ACTION_AT.remove(p.m_20148_());
        PROTECTED.remove(p.m_20148_());
        Room room = BY_PLAYER.get(p.m_20148_());
        if (room == null) return;
        // Leaving an unlocked lobby takes effect at once, and an owner logout closes the room; in
        // a locked party the member is only marked offline, starting the 6000-tick timeout.
        if (!room.party.locked()) {
            if (room.party.owner.equals(p.m_20148_())) close(room, p.f_8924_); else remove(room, p.m_20148_(), now(p.f_8924_));
        } else {
            room.offline.put(p.m_20148_(), now(p.f_8924_));
            if (room.run != null) room.run.disconnect(p.m_20148_(), now(p.f_8924_));
        }
    }

    public static void stop(MinecraftServer server) {
        // Closes every room first, so players are sent back and lanes released, before the maps
        // are emptied.
        for (Room room : List.copyOf(ROOMS.values())) close(room, server);
        ROOMS.clear(); BY_PLAYER.clear(); VIEWERS.clear(); PROTECTED.clear(); ACTION_AT.clear(); AUTHORIZED.clear();
    }

    public static boolean development(ServerPlayer p, String operation) {
        Room room = BY_PLAYER.get(p.m_20148_());
        // Refused while there is no run or members are still being transferred; the result is
        // whatever the run operation reports.
        if (room == null || room.run == null || !room.transfer.isEmpty()) return false;
        return switch (operation) {
            case "advance" -> room.run.advance();
            case "fail" -> { room.run.fail(); yield true; }
            case "victory" -> room.run.victory();
            case "down" -> down(p);
            default -> false;
        };
    }

    public static boolean place(ServerPlayer p, BlockPos pos) {
        Room r = BY_PLAYER.get(p.m_20148_());
        // Only blocks inside the lane's buildable area, placed by a member who may attack, are
        // allowed and recorded.
        if (r == null || r.run == null || !mayAttack(p) || !GentlemanArena.buildable(r.slot, pos)) return false;
        r.placed.add(pos.m_7949_());
        return true;
    }

    public static boolean breakBlock(ServerPlayer p, BlockPos pos) {
        Room r = BY_PLAYER.get(p.m_20148_());
        // Breaking is allowed only for recorded placements, and a successful break also forgets
        // the position.
        return r != null && mayAttack(p) && r.placed.remove(pos);
    }

    public static Optional<DungeonFaction> faction(Entity entity) {
        // The visited set stops owner chains that loop back on themselves.
        return faction(entity, new HashSet<>());
    }

    private static Optional<DungeonFaction> faction(Entity entity, Set<UUID> visited) {
        // Resolution tries, in order: players in a running arena room, test guardians of a live
        // attempt, entities tagged with both attempt and side, the owners of projectiles, clouds,
        // TNT and lightning, and finally the owner that NewKingCombatRules names for living
        // entities.
        if (entity == null || !visited.add(entity.m_20148_())) return Optional.empty();
        if (entity instanceof ServerPlayer p) {
            Room r = BY_PLAYER.get(p.m_20148_());
            return r == null || r.run == null || !p.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)
                    ? Optional.empty() : Optional.of(new DungeonFaction(ID, r.run.id(), "players"));
        }
        // Game-test guardians side with the players of their live attempt.
        UUID guardianOf = TEST_GUARDIANS.get(entity.m_20148_());
        if (guardianOf != null && liveRoom(guardianOf) != null) {
            return Optional.of(new DungeonFaction(ID, guardianOf, "players"));
        }
        CompoundTag data = entity.getPersistentData();
        if (data.m_128403_(ATTEMPT_TAG) && data.m_128441_(SIDE_TAG)) {
            UUID attempt = data.m_128342_(ATTEMPT_TAG);
            Room r = liveRoom(attempt);
            // A dead attempt, or a side that GentlemanSides does not resolve for the current
            // phase, yields no faction.
            String side = r == null ? null : GentlemanSides.resolve(data.m_128461_(SIDE_TAG), r.run.phase());
            return side == null ? Optional.empty() : Optional.of(new DungeonFaction(ID, attempt, side));
        }
        Entity owner = null;
        if (entity instanceof net.minecraft.world.entity.projectile.Projectile projectile) owner = projectile.m_19749_();
        else if (entity instanceof net.minecraft.world.entity.AreaEffectCloud cloud) owner = cloud.m_19749_();
        else if (entity instanceof net.minecraft.world.entity.item.PrimedTnt tnt) owner = tnt.m_19749_();
        else if (entity instanceof net.minecraft.world.entity.LightningBolt bolt) owner = bolt.m_147158_();
        if (owner != null) return faction(owner, visited);
        if (entity instanceof net.minecraft.world.entity.LivingEntity living && entity.m_9236_() instanceof ServerLevel level) {
            Optional<UUID> ownerId = NewKingCombatRules.ownerId(living);
            // Owner ids that do not belong to an online player resolve to null, and null ends the
            // lookup as empty.
            if (ownerId.isPresent()) return faction(level.m_7654_().m_6846_().m_11259_(ownerId.get()), visited);
        }
        return Optional.empty();
    }

    /**
     * Stamps the run id onto non-player arena entities that resolve to a faction, for example a
     * projectile fired by a member, so that cleanup and stale can find them later.
     */
    public static void track(Entity entity) {
        if (entity instanceof net.minecraft.world.entity.player.Player
                || !entity.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)) return;
        faction(entity).ifPresent(f -> entity.getPersistentData().m_128362_(ATTEMPT_TAG, f.attemptId()));
    }

    /**
     * True for tagged non-player arena entities whose run is no longer live.
     */
    public static boolean stale(Entity entity) {
        if (entity instanceof net.minecraft.world.entity.player.Player
                || !entity.m_9236_().m_46472_().equals(GentlemanArena.DIMENSION)
                || !entity.getPersistentData().m_128403_(ATTEMPT_TAG)) return false;
        return liveRoom(entity.getPersistentData().m_128342_(ATTEMPT_TAG)) == null;
    }

    public static void enlist(Entity entity, UUID attempt, String side) {
        // The players side can only be derived, never assigned, so it is rejected together with
        // unknown sides.
        if (!GentlemanSides.known(side) || "players".equals(side)) {
            throw new IllegalArgumentException(side);
        }
        entity.getPersistentData().m_128362_(ATTEMPT_TAG, attempt);
        entity.getPersistentData().m_128359_(SIDE_TAG, side);
        // Mobs also get m_21530_ and m_21553_(false), plus a 0 value set through m_21409_ for
        // every equipment slot.
        if (entity instanceof Mob mob) {
            mob.m_21530_();
            mob.m_21553_(false);
            for (EquipmentSlot slot : EquipmentSlot.values()) mob.m_21409_(slot, 0.0F);
        }
    }

    /**
     * Counts living members in the arena level who are not flagged by m_5833_, plus living
     * non-horse mobs on the players' side of this attempt within 60 blocks horizontally of the
     * centre and at heights 0 to 128.
     */
    public static int effectiveGuardians(UUID attempt) {
        Room room = liveRoom(attempt);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.m_129880_(GentlemanArena.DIMENSION);
        if (room == null || level == null) return 0;
        int count = 0;
        for (UUID id : room.party.members()) {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null && p.m_9236_() == level && room.run.alive(id) && !p.m_5833_()) count++;
        }
        net.minecraft.world.phys.Vec3 c = GentlemanArena.center(room.slot);
        net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(
                c.f_82479_ - 60, 0, c.f_82481_ - 60, c.f_82479_ + 60, 128, c.f_82481_ + 60);
        for (Entity e : level.m_6249_(null, area, e
                -> e instanceof Mob && e.m_6084_() && !(e instanceof AbstractHorse))) {
            if (faction(e).filter(f -> f.attemptId().equals(attempt)
                    && "players".equals(f.side())).isPresent()) count++;
        }
        return count;
    }

    public static void breakIn(UUID attempt, net.minecraft.world.phys.AABB box) {
        Room room = liveRoom(attempt);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.m_129880_(GentlemanArena.DIMENSION);
        if (room == null || level == null) return;
        Vec3 c = GentlemanArena.center(room.slot);
        for (BlockPos pos : BlockPos.m_121940_(
                BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_))) {
            // Only buildable blocks above the floor are cleared; hall fixtures stay.
            if (pos.m_123342_() < 4 || !GentlemanArena.buildable(room.slot, pos)) continue;
            net.minecraft.world.level.block.state.BlockState state = level.m_8055_(pos);
            // Air, two specific block kinds, and hall fixtures are kept; every other block is
            // replaced and dropped from the placed record.
            if (state.m_60795_() || state.m_60713_(Blocks.f_152480_) || state.m_60713_(Blocks.f_50375_)
                    || GentlemanHall.fixture(c, pos)) continue;
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
            room.placed.remove(pos);
        }
    }

    public static void razeField(UUID attempt) {
        Room room = liveRoom(attempt);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.m_129880_(GentlemanArena.DIMENSION);
        if (room == null || level == null) return;
        // Empties the placed record along with the field, so later break checks do not refer to
        // blocks that are gone.
        GentlemanArena.razeField(level, room.slot);
        room.placed.clear();
    }

    public static Optional<Vec3> centerOf(UUID attempt) {
        Room room = liveRoom(attempt);
        // Empty once the attempt is no longer live.
        return room == null ? Optional.empty() : Optional.of(GentlemanArena.center(room.slot));
    }

    public static void tagAttempt(Entity entity, UUID attempt) {
        // Writes only the attempt tag and no side, so faction does not use the tag path for this
        // entity.
        entity.getPersistentData().m_128362_(ATTEMPT_TAG, attempt);
    }

    public static boolean hasPlacedNear(UUID attempt, Vec3 point, double radius) {
        Room room = liveRoom(attempt);
        if (room == null) return false;
        for (BlockPos pos : room.placed) {
            double dx = pos.m_123341_() + 0.5 - point.f_82479_;
            double dz = pos.m_123343_() + 0.5 - point.f_82481_;
            // Distance is measured in the horizontal plane from block centres, within a height
            // band from one below to three above the point. For example, with the point at (10.5,
            // 64, 10.5) and radius 2, a block at (11, 64, 10) is 1 block away and inside the 63–67
            // band, so the result is true.
            if (dx * dx + dz * dz <= radius * radius
                    && pos.m_123342_() >= point.f_82480_ - 1
                    && pos.m_123342_() <= point.f_82480_ + 3) return true;
        }
        return false;
    }

    public static void destroyPlaced(UUID attempt, Vec3 origin, double radius, double height) {
        Room room = liveRoom(attempt);
        if (room == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null
                : server.m_129880_(GentlemanArena.DIMENSION);
        if (level == null) return;
        // Each recorded block within the radius, and from one below the origin up to the given
        // height above it, is replaced and dropped from the record in the same pass.
        room.placed.removeIf(pos -> {
            double dx = pos.m_123341_() + 0.5 - origin.f_82479_;
            double dz = pos.m_123343_() + 0.5 - origin.f_82481_;
            if (dx * dx + dz * dz > radius * radius || pos.m_123342_() < origin.f_82480_ - 1
                    || pos.m_123342_() > origin.f_82480_ + height) {
                return false;
            }
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
            return true;
        });
    }

    private static Room liveRoom(UUID attempt) {
        // Linear scan; a run counts as live only while its room still exists and has not been
        // cleaned up.
        for (Room r : ROOMS.values()) {
            if (r.run != null && !r.cleaned && r.run.id().equals(attempt)) return r;
        }
        return null;
    }

    /** Game-test door: claims a lane and opens the per-attempt delayed-task scope directly. */
    static GentlemanRun beginForGameTest(ServerPlayer owner) {
        // Skips the lobby checks, the party lock and the transfer queue, so the run starts with
        // the owner wherever they stand.
        Room room = new Room(owner);
        ROOMS.put(room.party.id, room);
        BY_PLAYER.put(owner.m_20148_(), room);
        room.run = new GentlemanRun(room.party.members(), false);
        room.encounter = new GentlemanEncounter(room.run, room.slot);
        room.cleaned = false;
        DelayedTaskScheduler.openScope(room.run.id());
        GentlemanArena.reset(owner.m_284548_(), room.slot);
        return room.run;
    }

    /** Game-test door: the party's lane. */
    static int slotForGameTest(ServerPlayer owner) {
        // Expects the owner to be in a room.
        return BY_PLAYER.get(owner.m_20148_()).slot;
    }

    /** Game-test door: the knight of this party's encounter. */
    static UUID knightForGameTest(ServerPlayer owner) {
        return BY_PLAYER.get(owner.m_20148_()).encounter.knightId();
    }

    /** Game-test door: the start tick of the encounter's current phase. */
    static long phaseStartForGameTest(ServerPlayer owner) {
        return BY_PLAYER.get(owner.m_20148_()).encounter.phaseStart();
    }

    /** Game-test door: whether the persistent party has already released its authoritative run. */
    static boolean cleanedForGameTest(ServerPlayer owner) {
        Room room = BY_PLAYER.get(owner.m_20148_());
        return room == null || room.cleaned;
    }

    /** Game-test door: simulates a player placement. */
    static void placeForGameTest(ServerPlayer owner, BlockPos pos) {
        Room room = BY_PLAYER.get(owner.m_20148_());
        owner.m_284548_().m_7731_(pos, Blocks.f_50705_.m_49966_(), 3);
        room.placed.add(pos.m_7949_());
    }

    /** Preview door: the encounter of the player's room, if any. */
    static GentlemanEncounter encounterForPreview(ServerPlayer owner) {
        Room room = BY_PLAYER.get(owner.m_20148_());
        return room == null ? null : room.encounter;
    }

    /** Preview door: the run of the player's room, if any. */
    static GentlemanRun runForPreview(ServerPlayer owner) {
        Room room = BY_PLAYER.get(owner.m_20148_());
        return room == null ? null : room.run;
    }

    /** Game-test door: records an entity as a guardian of the owner's attempt. */
    static void guardianForGameTest(ServerPlayer owner, Entity stand) {
        // Expects the owner's room to have a running attempt.
        TEST_GUARDIANS.put(stand.m_20148_(), BY_PLAYER.get(owner.m_20148_()).run.id());
    }

    /** Game-test door: forgets the attempt's guardians and closes the owner's room. */
    static void endForGameTest(ServerPlayer owner) {
        Room room = BY_PLAYER.get(owner.m_20148_());
        if (room != null && room.run != null) {
            // Forgets only the guardians linked to this room's run.
            TEST_GUARDIANS.values().removeIf(room.run.id()::equals);
        }
        if (room != null) close(room, owner.f_8924_);
    }

    private static GentlemanLobbyPacket.Member member(ServerPlayer p, UUID id,
                                                      String name, boolean ready) {
        // Offline members fall back to the cached name, an empty title and the NONE plate, and are
        // flagged as offline.
        return new GentlemanLobbyPacket.Member(id, p == null ? name : p.m_36316_().getName(),
                p == null ? Component.m_237119_()
                        : PlayerTitleService.decoratedTitle(p).orElse(Component.m_237119_()),
                p == null ? PartyPlate.NONE : PartyPlates.of(p), p != null, ready);
    }

    private static void snapshot(ServerPlayer p, boolean open) {
        Room own = BY_PLAYER.get(p.m_20148_());
        List<GentlemanLobbyPacket.Room> views = new ArrayList<>();
        for (Room room : ROOMS.values()) {
            // Invite-only rooms are hidden unless they are the viewer's own room or the viewer was
            // invited.
            if (room.party.inviteOnly() && own != room && !room.party.invited(p.m_20148_())) continue;
            List<GentlemanLobbyPacket.Member> members = new ArrayList<>();
            for (UUID id : room.party.members()) members.add(member(p.f_8924_.m_6846_().m_11259_(id), id,
                    room.names.getOrDefault(id, "?"), room.party.ready(id)));
            // The phase label reads transferring while members are in transit, lobby before any
            // run, and otherwise the lower-cased run phase; the revive count falls back to
            // GentlemanRun.REVIVES before a run exists.
            String phase = !room.transfer.isEmpty() ? "transferring"
                    : room.run == null ? "lobby" : room.run.phase().name().toLowerCase(Locale.ROOT);
            views.add(new GentlemanLobbyPacket.Room(room.party.id, room.party.owner,
                    room.party.inviteOnly(), own == null && eligible(p) && room.party.canJoin(p.m_20148_()),
                    room.party.locked(), phase, room.run == null ? GentlemanRun.REVIVES : room.run.remaining(), members));
        }

        // Invite candidates are listed only for the owner of an unlocked party: up to 128 online,
        // eligible players who are in no room.
        List<GentlemanLobbyPacket.Member> candidates = own != null && own.party.owner.equals(p.m_20148_())
                && !own.party.locked() ? p.f_8924_.m_6846_().m_11314_().stream()
                .filter(q -> !BY_PLAYER.containsKey(q.m_20148_()) && eligible(q)).limit(128)
                .map(q -> member(q, q.m_20148_(), q.m_36316_().getName(), false)).toList() : List.of();
        // The create flag needs no current room, the invitation item, and eligibility, the same
        // test that CREATE applies.
        ModMessages.sendToPlayer(new GentlemanLobbyPacket(open, own == null && invitation(p) && eligible(p),
                own == null ? null : own.party.id, views, candidates,
                member(p, p.m_20148_(), p.m_36316_().getName(), false)), p);
    }

    private static void message(ServerPlayer p, String key) {
        // Every message key gets the same gentleman message prefix.
        p.m_213846_(Component.m_237115_("message.fantasyweapons.gentleman." + key));
    }
}
