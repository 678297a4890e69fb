/*
 * Keeps the server-side lobby for the Ember Throne boss fight: players create, join, configure and
 * start party rooms, and the rooms then follow the fight through its later states. Three static
 * maps hold all state: rooms by id, each player's room id, and players who have the lobby open.
 * Client actions come in through handleAction and are gated by mayUseLobby before they reach the
 * private handlers. Encounter callbacks and the per-tick method move rooms from PREPARING through
 * TRANSFERRING and IN_PROGRESS to FINISHING and then close them. After most changes, every
 * interested online player gets a freshly built snapshot packet.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;
import com.example.mymod.dungeon.DungeonParticipation;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.party.PartyPlates;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.example.mymod.title.PlayerTitleService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class EmberThroneRoomManager {
    /**
     * Ticks a finished room stays in FINISHING before tick closes it, so the result stays on
     * screen; at 20 ticks per second that is six seconds.
     */
    private static final int FINISHING_DISPLAY_TICKS = 120;
    /**
     * 20 * 60 * 5 = 6000 ticks, or five minutes at 20 ticks per second, that an offline member of
     * a running fight keeps their place before tick expires it.
     */
    private static final int DISCONNECT_GRACE_TICKS = 20 * 60 * 5;

    /**
     * Rooms keyed by their own id. A room's encounter id is set to this same id when it starts,
     * which is why the encounter callbacks look rooms up here by encounter id.
     */
    private static final Map<UUID, EmberThroneRoom> ROOMS = new HashMap<>();
    /**
     * Reverse index from player UUID to room id, so a player belongs to at most one room; it must
     * be kept in step with each room's member map.
     */
    private static final Map<UUID, UUID> ROOM_BY_PLAYER = new HashMap<>();
    /**
     * Players who currently have the lobby screen open and should get snapshot broadcasts even
     * when they are in no room and invited to none.
     */
    private static final Set<UUID> LOBBY_SUBSCRIBERS = new HashSet<>();

    private EmberThroneRoomManager() {
    }

    /**
     * Subscribes the player and sends a snapshot with openScreen set, with no banner or room
     * check; the gating is done per action in handleAction.
     */
    public static void openLobby(ServerPlayer player) {
        LOBBY_SUBSCRIBERS.add(player.m_20148_());
        sendSnapshot(player, true);
    }

    /**
     * Opens the lobby through an invitation. It is refused with an expiry message when the room is
     * gone or the player is neither invited nor already a member.
     */
    public static void openInvitedLobby(ServerPlayer player, UUID roomId) {
        EmberThroneRoom room = ROOMS.get(roomId);
        if (room == null || !room.invitedPlayers.contains(player.m_20148_()) && !room.members.containsKey(player.m_20148_())) {
            player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.invite_expired"));
            return;
        }
        LOBBY_SUBSCRIBERS.add(player.m_20148_());
        sendSnapshot(player, true);
    }

    /**
     * CLOSE only unsubscribes and skips the permission check, so a player can always close the
     * screen. Every other action is gated, re-subscribes the player and, once dispatched, triggers
     * a broadcast to all recipients, whether or not the handler changed anything.
     */
    public static void handleAction(ServerPlayer player, EmberThroneRoomAction action, UUID subjectId) {
        if (action == EmberThroneRoomAction.CLOSE) {
            LOBBY_SUBSCRIBERS.remove(player.m_20148_());
            return;
        }
        if (!mayUseLobby(player, action, subjectId)) {
            return;
        }
        LOBBY_SUBSCRIBERS.add(player.m_20148_());
        switch (action) {
            case CREATE -> create(player);
            case JOIN -> join(player, subjectId);
            case LEAVE -> leavePreparingRoom(player);
            case TOGGLE_READY -> toggleReady(player);
            case START -> start(player);
            case CYCLE_ACCESS -> cycleAccess(player);
            case CYCLE_BANNER -> cycleBanner(player);
            case INVITE -> invite(player, subjectId);
            case KICK -> kick(player, subjectId);
            case DISBAND -> disbandOwnedRoom(player);
            case REJOIN -> NewKingEncounterManager.returnToBattle(player);
            case WITHDRAW -> withdraw(player);
            case VISIT_THRONE -> EmberThroneEpilogueManager.visit(player);
            case LEAVE_THRONE -> EmberThroneEpilogueManager.leave(player);
            default -> {
            }
        }
        broadcastSnapshots(player.m_20194_());
    }

    /**
     * Empty when the player is in no room.
     */
    public static Optional<UUID> roomIdForPlayer(UUID playerId) {
        return Optional.ofNullable(ROOM_BY_PLAYER.get(playerId));
    }

    /**
     * False when the first player has no room, so two roomless players are never counted as
     * roommates.
     */
    public static boolean areRoommates(UUID first, UUID second) {
        UUID roomId = ROOM_BY_PLAYER.get(first);
        return roomId != null && roomId.equals(ROOM_BY_PLAYER.get(second));
    }

    /**
     * Finds the room by either its encounter id or its room id; these are the same value once
     * started. Returns member names sorted alphabetically, or an empty list when no room matches.
     */
    static List<String> participantNames(UUID encounterId) {
        EmberThroneRoom room = ROOMS.values().stream()
                .filter(candidate -> encounterId.equals(candidate.encounterId) || encounterId.equals(candidate.id))
                .findFirst()
                .orElse(null);
        if (room == null) {
            return List.of();
        }
        return room.members.values().stream()
                .map(member -> member.name)
                .sorted()
                .toList();
    }

    /**
     * Restores a returning member: marks them online, refreshes the stored name and clears the
     * disconnect timestamp so tick will not expire them. The encounter manager is told only when
     * the room's fight is running.
     */
    public static void onLogin(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null) {
            return;
        }
        EmberThroneRoom.Member member = room.members.get(player.m_20148_());
        if (member == null) {
            return;
        }
        member.online = true;
        member.name = player.m_36316_().getName();
        member.disconnectedAt = -1L;
        if (room.state == EmberThroneRoomState.IN_PROGRESS) {
            NewKingEncounterManager.markReconnected(player);
        }
        broadcastSnapshots(player.m_20194_());
    }

    /**
     * The player is unsubscribed in every case. In PREPARING, an owner logging out disbands the
     * whole room and anyone else simply leaves it. In any later state the member stays listed and
     * is marked offline with the current game time, which starts the grace period checked in tick.
     */
    public static void onLogout(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        LOBBY_SUBSCRIBERS.remove(player.m_20148_());
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null) {
            return;
        }
        if (room.state == EmberThroneRoomState.PREPARING) {
            if (room.isOwner(player.m_20148_())) {
                closeRoom(room);
            } else {
                removeMember(room, player.m_20148_());
            }
            broadcastSnapshots(server);
            return;
        }
        EmberThroneRoom.Member member = room.members.get(player.m_20148_());
        if (member != null) {
            member.online = false;
            member.disconnectedAt = player.m_284548_().m_46467_();
        }
        NewKingEncounterManager.markDisconnected(player);
        broadcastSnapshots(server);
    }

    /**
     * Only rooms whose encounterId matches are found, so a room whose start failed or never began
     * is ignored. The room is not closed here: it enters FINISHING with closeAt, for example game
     * time 1000 + 120 = 1120, and tick closes it once that time is reached.
     */
    static void onEncounterFinished(UUID encounterId, boolean victory, long gameTime, MinecraftServer server) {
        EmberThroneRoom room = ROOMS.values().stream()
                .filter(candidate -> encounterId.equals(candidate.encounterId))
                .findFirst()
                .orElse(null);
        if (room == null) {
            return;
        }
        room.state = EmberThroneRoomState.FINISHING;
        room.closeAt = gameTime + FINISHING_DISPLAY_TICKS;
        broadcastSnapshots(server);
    }

    /**
     * Accepted only while the room is TRANSFERRING, so a late or repeated callback cannot move a
     * room backward or forward out of order.
     */
    static void onEncounterActivated(UUID encounterId, MinecraftServer server) {
        EmberThroneRoom room = ROOMS.get(encounterId);
        if (room == null || room.state != EmberThroneRoomState.TRANSFERRING) {
            return;
        }
        room.encounterId = encounterId;
        room.state = EmberThroneRoomState.IN_PROGRESS;
        broadcastSnapshots(server);
    }

    /**
     * Rolls a TRANSFERRING room back to PREPARING. Every member's ready flag is cleared so the
     * owner cannot restart at once without everyone confirming again, and each online member is
     * told.
     */
    static void onEncounterStartFailed(UUID encounterId, MinecraftServer server) {
        EmberThroneRoom room = ROOMS.get(encounterId);
        if (room == null || room.state != EmberThroneRoomState.TRANSFERRING) {
            return;
        }
        room.encounterId = null;
        room.state = EmberThroneRoomState.PREPARING;
        for (EmberThroneRoom.Member member : room.members.values()) {
            member.ready = false;
            ServerPlayer player = server.m_6846_().m_11259_(member.playerId);
            if (player != null) {
                player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.start_failed"));
            }
        }
        broadcastSnapshots(server);
    }

    /**
     * Runs once per server tick. It refreshes the royal banner preview of preparing rooms, expires
     * disconnected members of running fights and closes finished rooms whose display time is over.
     * Snapshots are broadcast only when something changed.
     */
    public static void tick(MinecraftServer server) {
        long gameTime = server.m_129783_().m_46467_();
        boolean changed = false;
        for (EmberThroneRoom room : ROOMS.values()) {
            // The preview is recomputed only when game time is a multiple of 20, so the full-set
            // check over every online member runs once per second, not every tick.
            if (room.state == EmberThroneRoomState.PREPARING && gameTime % 20 == 0) {
                boolean preview = room.members.values().stream()
                        .map(member -> server.m_6846_().m_11259_(member.playerId))
                        .filter(Objects::nonNull)
                        .anyMatch(KingsFullSetBonusHandler::isWearingFullKingsSet);
                if (room.royalBannerPreview != preview) {
                    room.royalBannerPreview = preview;
                    changed = true;
                }
            }
            if (room.state != EmberThroneRoomState.IN_PROGRESS) {
                continue;
            }
            for (EmberThroneRoom.Member member : room.members.values()) {
                // A disconnectedAt of -1 means no pending expiry. It is reset after expiring, so
                // each disconnect triggers expireDisconnected once.
                if (!member.online && member.disconnectedAt >= 0 && gameTime - member.disconnectedAt >= DISCONNECT_GRACE_TICKS) {
                    NewKingEncounterManager.expireDisconnected(member.playerId);
                    member.disconnectedAt = -1L;
                    changed = true;
                }
            }
        }
        // Rooms to close are collected into a list first because closeRoom removes entries from
        // ROOMS, which must not happen while ROOMS is being streamed.
        List<EmberThroneRoom> closing = ROOMS.values().stream()
                .filter(room -> room.state == EmberThroneRoomState.FINISHING && gameTime >= room.closeAt)
                .toList();
        closing.forEach(EmberThroneRoomManager::closeRoom);
        if (changed || !closing.isEmpty()) {
            broadcastSnapshots(server);
        }
    }

    /**
     * Drops every room, mapping and subscription at once without closing rooms one by one or
     * telling any player.
     */
    public static void stopAll() {
        ROOMS.clear();
        ROOM_BY_PLAYER.clear();
        LOBBY_SUBSCRIBERS.clear();
    }

    /**
     * The checks run in order and the first match decides. WITHDRAW is allowed inside the arena
     * dimension and LEAVE_THRONE while visiting. VISIT_THRONE depends only on the epilogue
     * manager. Any player already in a room or carrying the banner may do anything else. Without
     * the banner, a player may only JOIN a room that invited them and can take them, or REFRESH
     * while some room has invited them.
     */
    private static boolean mayUseLobby(ServerPlayer player, EmberThroneRoomAction action, UUID subjectId) {
        if (action == EmberThroneRoomAction.WITHDRAW
                && player.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)) {
            return true;
        }
        if (action == EmberThroneRoomAction.LEAVE_THRONE
                && EmberThroneEpilogueManager.isVisiting(player.m_20148_())) {
            return true;
        }
        if (action == EmberThroneRoomAction.VISIT_THRONE) {
            return EmberThroneEpilogueManager.canVisit(player);
        }
        if (ROOM_BY_PLAYER.containsKey(player.m_20148_())) {
            return true;
        }
        if (hasEmberWarBanner(player)) {
            return true;
        }
        if (action == EmberThroneRoomAction.JOIN && subjectId != null) {
            EmberThroneRoom room = ROOMS.get(subjectId);
            return room != null && room.invitedPlayers.contains(player.m_20148_()) && room.canJoin(player.m_20148_());
        }
        return action == EmberThroneRoomAction.REFRESH
                && ROOMS.values().stream().anyMatch(room -> room.invitedPlayers.contains(player.m_20148_()));
    }

    /**
     * Only the missing banner produces a message. The other reasons for refusing (busy in another
     * dungeon, already in a room, already in an encounter) return without any feedback.
     */
    private static void create(ServerPlayer player) {
        if (DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", player.m_20148_())) {
            return;
        }
        if (ROOM_BY_PLAYER.containsKey(player.m_20148_())
                || NewKingEncounterManager.encounterForPlayer(player.m_20148_()).isPresent()
                || !hasEmberWarBanner(player)) {
            if (!hasEmberWarBanner(player)) {
                player.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.banner_required"));
            }
            return;
        }
        UUID id = UUID.randomUUID();
        EmberThroneRoom room = new EmberThroneRoom(id, player.m_20148_(),
                player.m_36316_().getName(), player.m_284548_().m_46467_());
        // The owner's remembered legion banner is copied in only when player data resolves;
        // otherwise the room keeps whatever the constructor set.
        PlayerDataAccess.get(player).resolve()
                .ifPresent(data -> room.selectedBanner = validSelectedBanner(data));
        ROOMS.put(id, room);
        ROOM_BY_PLAYER.put(player.m_20148_(), id);
    }

    /**
     * The new member starts not ready and online. canJoin decides capacity and access, and the
     * player must not already be in a room, so the reverse index stays one room per player.
     */
    private static void join(ServerPlayer player, UUID roomId) {
        if (DungeonParticipation.occupiedElsewhere("fantasyweapons:ember_throne", player.m_20148_())) {
            return;
        }
        if (roomId == null || ROOM_BY_PLAYER.containsKey(player.m_20148_())) {
            return;
        }
        EmberThroneRoom room = ROOMS.get(roomId);
        if (room == null || !room.canJoin(player.m_20148_())) {
            return;
        }
        room.members.put(player.m_20148_(), new EmberThroneRoom.Member(
                player.m_20148_(), player.m_36316_().getName(), false, true));
        ROOM_BY_PLAYER.put(player.m_20148_(), room.id);
    }

    /**
     * Leaving is allowed only before the fight starts; if the owner leaves, the room is disbanded
     * for everyone.
     */
    private static void leavePreparingRoom(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || room.state != EmberThroneRoomState.PREPARING) {
            return;
        }
        if (room.isOwner(player.m_20148_())) {
            closeRoom(room);
        } else {
            removeMember(room, player.m_20148_());
        }
    }

    /**
     * Readiness can only change while PREPARING, so it cannot be altered during transfer or the
     * fight.
     */
    private static void toggleReady(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || room.state != EmberThroneRoomState.PREPARING) {
            return;
        }
        EmberThroneRoom.Member member = room.members.get(player.m_20148_());
        if (member != null) {
            member.ready = !member.ready;
        }
    }

    /**
     * Only the owner of a PREPARING room may start it, and only once allReady holds. The owner
     * must still carry the banner.
     */
    private static void start(ServerPlayer owner) {
        EmberThroneRoom room = roomFor(owner.m_20148_());
        if (room == null || !room.isOwner(owner.m_20148_()) || room.state != EmberThroneRoomState.PREPARING || !room.allReady()) {
            return;
        }
        if (!hasEmberWarBanner(owner)) {
            owner.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.banner_required"));
            return;
        }
        MinecraftServer server = owner.m_20194_();
        if (server == null) {
            return;
        }
        List<ServerPlayer> players = new ArrayList<>();
        // If any member is offline the start is dropped silently, so no fight begins with a
        // partial party.
        for (UUID memberId : room.memberIds()) {
            ServerPlayer member = server.m_6846_().m_11259_(memberId);
            if (member == null) {
                return;
            }
            players.add(member);
        }
        // TRANSFERRING is set before startParty so onEncounterActivated, which only accepts that
        // state, can move the room on. When startParty reports failure the state is put back to
        // PREPARING.
        room.state = EmberThroneRoomState.TRANSFERRING;
        if (NewKingEncounterManager.startParty(room.id, players)) {
            room.encounterId = room.id;
        } else {
            room.state = EmberThroneRoomState.PREPARING;
            owner.m_213846_(Component.m_237115_("message.fantasyweapons.ember_throne.start_failed"));
        }
    }

    /**
     * Access moves to the next value in the cycle defined by the access type, owner only and only
     * before the start.
     */
    private static void cycleAccess(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || !room.isOwner(player.m_20148_()) || room.state != EmberThroneRoomState.PREPARING) {
            return;
        }
        room.access = room.access.next();
    }

    /**
     * Steps the room banner through the owner's unlocked legion banners in enum order and saves
     * the choice to the owner's data, followed by a sync. indexOf gives -1 for a banner not in the
     * list, so (-1 + 1) % size picks the first entry. With unlocked [a, b, c] and c selected, (2 +
     * 1) % 3 = 0 wraps back to a.
     */
    private static void cycleBanner(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || !room.isOwner(player.m_20148_()) || room.state != EmberThroneRoomState.PREPARING) {
            return;
        }
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        if (data == null || data.getLegionVictoryBanners().isEmpty()) {
            return;
        }
        List<String> unlocked = Arrays.stream(OldKingdomLegionKind.values())
                .map(OldKingdomLegionKind::m_7912_)
                .filter(data::hasLegionVictoryBanner)
                .toList();
        if (unlocked.isEmpty()) {
            return;
        }
        int current = unlocked.indexOf(room.selectedBanner);
        room.selectedBanner = unlocked.get((current + 1) % unlocked.size());
        data.setSelectedLegionBanner(room.selectedBanner);
        PlayerDataAccess.sync(player);
    }

    /**
     * The invite is recorded even when the target is offline; only the chat messages need them
     * online. Players already in this room cannot be invited, so the invite list never includes
     * current members.
     */
    private static void invite(ServerPlayer player, UUID targetId) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || targetId == null || !room.isOwner(player.m_20148_())
                || room.state != EmberThroneRoomState.PREPARING || room.members.containsKey(targetId)) {
            return;
        }
        room.invitedPlayers.add(targetId);
        ServerPlayer target = player.m_20194_() == null ? null : player.m_20194_().m_6846_().m_11259_(targetId);
        if (target != null) {
            target.m_213846_(Component.m_237110_(
                    "message.fantasyweapons.ember_throne.invited", player.m_36316_().getName()));
            // Builds a gold bracketed link whose click runs the view command with this room's id,
            // which is how an invited player reaches openInvitedLobby without holding a banner.
            Component open = Component.m_237113_("[")
                    .m_7220_(Component.m_237115_("message.fantasyweapons.ember_throne.view_formation"))
                    .m_130946_("]")
                    .m_130938_(style -> style.m_131140_(ChatFormatting.GOLD).m_131162_(true)
                            .m_131142_(new ClickEvent(
                                    ClickEvent.Action.RUN_COMMAND, "/fwember view " + room.id))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237115_("message.fantasyweapons.ember_throne.view_formation.hover"))));
            target.m_213846_(open);
        }
    }

    /**
     * The owner cannot kick themselves, and kicks only work while PREPARING.
     */
    private static void kick(ServerPlayer player, UUID targetId) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || targetId == null || targetId.equals(room.ownerId) || !room.isOwner(player.m_20148_())
                || room.state != EmberThroneRoomState.PREPARING) {
            return;
        }
        removeMember(room, targetId);
    }

    /**
     * Disbanding is limited to the owner before the fight; later states end through the encounter
     * callbacks or tick.
     */
    private static void disbandOwnedRoom(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room != null && room.isOwner(player.m_20148_()) && room.state == EmberThroneRoomState.PREPARING) {
            closeRoom(room);
        }
    }

    /**
     * Only valid while the fight is running; the room itself is left alone, and the encounter
     * manager handles leaving the fight.
     */
    private static void withdraw(ServerPlayer player) {
        EmberThroneRoom room = roomFor(player.m_20148_());
        if (room == null || room.state != EmberThroneRoomState.IN_PROGRESS) {
            return;
        }
        NewKingEncounterManager.abandon(player);
    }

    /**
     * Null when the player has no room or the index points to a room that no longer exists.
     */
    private static EmberThroneRoom roomFor(UUID playerId) {
        UUID roomId = ROOM_BY_PLAYER.get(playerId);
        return roomId == null ? null : ROOMS.get(roomId);
    }

    /**
     * Also drops any invitation, so a kicked player cannot rejoin from an old invite. The
     * two-argument remove clears the index only if it still points at this room.
     */
    private static void removeMember(EmberThroneRoom room, UUID playerId) {
        room.members.remove(playerId);
        room.invitedPlayers.remove(playerId);
        ROOM_BY_PLAYER.remove(playerId, room.id);
    }

    /**
     * The room is removed from ROOMS first. Each member's index entry is removed only if it still
     * points here, and then the room's own collections are emptied.
     */
    private static void closeRoom(EmberThroneRoom room) {
        ROOMS.remove(room.id);
        room.memberIds().forEach(playerId -> ROOM_BY_PLAYER.remove(playerId, room.id));
        room.members.clear();
        room.invitedPlayers.clear();
    }

    private static void sendSnapshot(ServerPlayer player, boolean openScreen) {
        ModMessages.sendToPlayer(snapshot(player, openScreen), player);
    }

    /**
     * Recipients are the union of lobby subscribers, every room member and every invited player,
     * so invitees see updates without opening the screen. Offline ids are skipped, and snapshots
     * go out with openScreen false.
     */
    private static void broadcastSnapshots(MinecraftServer server) {
        if (server == null) {
            return;
        }
        Set<UUID> recipients = new HashSet<>(LOBBY_SUBSCRIBERS);
        recipients.addAll(ROOM_BY_PLAYER.keySet());
        for (EmberThroneRoom room : ROOMS.values()) {
            recipients.addAll(room.invitedPlayers);
        }
        for (UUID playerId : recipients) {
            ServerPlayer player = server.m_6846_().m_11259_(playerId);
            if (player != null) {
                sendSnapshot(player, false);
            }
        }
    }

    /**
     * Builds one viewer's snapshot. It holds the rooms they may see, a detailed view of their own
     * room, the players they could invite and their own epilogue and banner flags.
     */
    private static EmberThroneLobbySnapshotPacket snapshot(ServerPlayer viewer, boolean openScreen) {
        UUID viewerId = viewer.m_20148_();
        boolean viewerHasBanner = hasEmberWarBanner(viewer);
        // A room is listed for banner holders, its members and its invitees. A PREPARING room must
        // also be public unless the viewer is a member or invitee; rooms past PREPARING skip that
        // access check. PREPARING rooms sort first, then older rooms before newer.
        List<EmberThroneLobbySnapshotPacket.RoomView> roomViews = ROOMS.values().stream()
                .filter(room -> viewerHasBanner || room.members.containsKey(viewerId)
                        || room.invitedPlayers.contains(viewerId))
                .filter(room -> room.state != EmberThroneRoomState.PREPARING
                        || room.access == EmberThroneRoomAccess.PUBLIC
                        || room.members.containsKey(viewerId)
                        || room.invitedPlayers.contains(viewerId))
                .sorted(Comparator
                        .comparing((EmberThroneRoom room) -> room.state == EmberThroneRoomState.PREPARING ? 0 : 1)
                        .thenComparingLong(room -> room.createdAt))
                .map(room -> new EmberThroneLobbySnapshotPacket.RoomView(
                        room.id, room.ownerId, room.ownerName, room.members.size(),
                        6,
                        room.state, room.access, room.createdAt,
                        room.canJoin(viewerId) && (viewerHasBanner
                                || room.invitedPlayers.contains(viewerId)),
                        room.members.containsKey(viewerId), room.selectedBanner,
                        PartyPlates.of(viewer.m_20194_().m_6846_().m_11259_(room.ownerId)),
                        room.royalBannerPreview,
                        room.invitedPlayers.contains(viewerId)))
                .toList();
        // When the viewer is in a room, the detailed view lists each member's title and plate,
        // using empty values for offline members.
        EmberThroneRoom ownRoom = roomFor(viewerId);
        EmberThroneLobbySnapshotPacket.OwnRoomView ownView = null;
        if (ownRoom != null) {
            List<EmberThroneLobbySnapshotPacket.MemberView> members = ownRoom.members.values().stream()
                    .map(member -> {
                        ServerPlayer onlinePlayer = viewer.m_20194_().m_6846_().m_11259_(member.playerId);
                        Component title = onlinePlayer == null
                                ? Component.m_237119_()
                                : PlayerTitleService.decoratedTitle(onlinePlayer).orElse(Component.m_237119_());
                        return new EmberThroneLobbySnapshotPacket.MemberView(
                                member.playerId, member.name, title,
                                member.ready, member.online, ownRoom.isOwner(member.playerId),
                                PartyPlates.of(onlinePlayer));
                    })
                    .toList();
            // The scale value grows by 0.4 for each member after the first: one member gives 1.0
            // and three give 1.0 + 0.4 * 2 = 1.8. The return option is offered only during the
            // fight, outside the arena, when the encounter manager allows it.
            ownView = new EmberThroneLobbySnapshotPacket.OwnRoomView(
                    ownRoom.id, ownRoom.ownerId, ownRoom.state, ownRoom.access,
                    members, ownRoom.allReady(),
                    1.0F + 0.4F * Math.max(0, members.size() - 1),
                    ownRoom.state == EmberThroneRoomState.IN_PROGRESS
                            && !viewer.m_9236_().m_46472_().equals(NewKingArena.DIMENSION)
                            && NewKingEncounterManager.canReturnToBattle(viewerId),
                    NewKingEncounterManager.encounterForPlayer(viewerId)
                            .map(encounter -> encounter.isDefeated(viewerId)).orElse(false),
                    ownRoom.selectedBanner,
                    ownerAppearance(viewer.m_20194_(), ownRoom),
                    NewKingEncounterManager.encounter(ownRoom.id)
                            .map(NewKingEncounter::isRoyalBannerMode)
                            .orElseGet(() -> ownRoom.members.values().stream()
                                    .map(member -> viewer.m_20194_().m_6846_().m_11259_(member.playerId))
                                    .filter(Objects::nonNull)
                                    .anyMatch(KingsFullSetBonusHandler::isWearingFullKingsSet)),
                    6);
        }
        // Invite candidates are online players other than the viewer who are in no room; the
        // invited flag marks those the viewer's own room has already invited.
        Set<UUID> occupied = Set.copyOf(ROOM_BY_PLAYER.keySet());
        Set<UUID> invited = ownRoom == null ? Set.of() : Set.copyOf(ownRoom.invitedPlayers);
        List<EmberThroneLobbySnapshotPacket.PlayerView> onlinePlayers = viewer.m_20194_().m_6846_()
                .m_11314_().stream()
                .filter(player -> !player.m_20148_().equals(viewerId))
                .filter(player -> !occupied.contains(player.m_20148_()))
                .map(player -> new EmberThroneLobbySnapshotPacket.PlayerView(
                        player.m_20148_(), player.m_36316_().getName(),
                        PartyPlates.of(player), invited.contains(player.m_20148_())))
                .toList();
        return new EmberThroneLobbySnapshotPacket(
                openScreen,
                viewerHasBanner,
                EmberThroneEpilogueManager.canVisit(viewer),
                EmberThroneEpilogueManager.isVisiting(viewerId),
                viewer.m_284548_().m_46467_(),
                roomViews, ownView, onlinePlayers,
                PartyPlates.of(viewer));
    }

    /**
     * Scans every slot of the player's container and matches by item type, so a banner anywhere in
     * it counts regardless of count or data.
     */
    private static boolean hasEmberWarBanner(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_150930_(MyMod.EMBER_WAR_BANNER.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the stored choice when it is still unlocked; otherwise falls back to the first
     * unlocked banner in enum order, or an empty string when none is unlocked.
     */
    private static String validSelectedBanner(PlayerData data) {
        String selected = data.getSelectedLegionBanner();
        if (data.hasLegionVictoryBanner(selected)) {
            return selected;
        }
        return Arrays.stream(OldKingdomLegionKind.values())
                .map(OldKingdomLegionKind::m_7912_)
                .filter(data::hasLegionVictoryBanner)
                .findFirst()
                .orElse("");
    }

    /**
     * False when the server or owner is unavailable or the owner's data does not resolve, so an
     * offline owner's appearance unlock never shows.
     */
    private static boolean ownerAppearance(MinecraftServer server, EmberThroneRoom room) {
        ServerPlayer owner = server == null ? null : server.m_6846_().m_11259_(room.ownerId);
        return owner != null && PlayerDataAccess.get(owner).resolve()
                .map(PlayerData::isEmberBannerAppearanceUnlocked).orElse(false);
    }
}
