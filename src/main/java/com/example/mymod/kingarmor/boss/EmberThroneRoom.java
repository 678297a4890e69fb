/*
 * Holds one lobby room's data: the owner, the members keyed by player id in join order, the
 * invited ids, the access mode, the lifecycle state, and the encounter and banner tied to the
 * room. The fields are package-visible and changed directly. The room itself only answers
 * questions about joining, readiness and ownership.
 */
package com.example.mymod.kingarmor.boss;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** One party room of the Ember Throne lobby; EmberThroneRoomManager owns and mutates it. */
final class EmberThroneRoom {
    /**
     * Cap on members, owner included; only canJoin checks it.
     */
    private static final int MAX_MEMBERS = 6;

    final UUID id;
    final UUID ownerId;
    final String ownerName;
    final long createdAt;
    /**
     * The LinkedHashMap keeps join order, with the owner first.
     */
    final Map<UUID, Member> members = new LinkedHashMap<>();
    final Set<UUID> invitedPlayers = new HashSet<>();
    /**
     * A new room starts out preparing and public.
     */
    EmberThroneRoomState state = EmberThroneRoomState.PREPARING;
    EmberThroneRoomAccess access = EmberThroneRoomAccess.PUBLIC;
    UUID encounterId;
    long closeAt;
    String selectedBanner;
    boolean royalBannerPreview;

    EmberThroneRoom(UUID id, UUID ownerId, String ownerName, long createdAt) {
        this.id = id;
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.createdAt = createdAt;
        // The owner is a member from the start, online and not yet ready.
        this.members.put(ownerId, new Member(ownerId, ownerName, false, true));
    }

    boolean isOwner(UUID playerId) {
        return ownerId.equals(playerId);
    }

    /** Open to a newcomer only while preparing, below six members, and if public or invited. */
    boolean canJoin(UUID playerId) {
        // A player already in the room cannot join again; a public, preparing room with six
        // members refuses everyone, invited or not.
        return state == EmberThroneRoomState.PREPARING
                && members.size() < MAX_MEMBERS
                && !members.containsKey(playerId)
                && (access == EmberThroneRoomAccess.PUBLIC || invitedPlayers.contains(playerId));
    }

    boolean allReady() {
        // An empty room never counts as all ready, since allMatch on an empty stream would return
        // true.
        return !members.isEmpty() && members.values().stream().allMatch(member -> member.ready);
    }

    Collection<UUID> memberIds() {
        // Returns a copy, so callers may change the members map while they iterate over it.
        return List.copyOf(members.keySet());
    }

    static final class Member {
        final UUID playerId;
        String name;
        boolean ready;
        boolean online;
        long disconnectedAt = -1L;

        Member(UUID playerId, String name, boolean ready, boolean online) {
            this.playerId = playerId;
            this.name = name;
            this.ready = ready;
            this.online = online;
        }
    }
}
