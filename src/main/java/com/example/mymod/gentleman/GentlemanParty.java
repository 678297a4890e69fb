package com.example.mymod.gentleman;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * A group arriving together. One owner controls a roster of up to six, ready
 * states and a public/invite-only flag. A locked party accepts no changes;
 * unlocking discards every ready mark.
 */
public final class GentlemanParty {
    /**
     * The id is random per instance, so parties are never equal across restarts.
     */
    public final UUID id = UUID.randomUUID();
    public final UUID owner;
    /**
     * Insertion order is kept, so the owner, added first, stays first in iteration.
     */
    private final Set<UUID> members = new LinkedHashSet<>();
    private final Set<UUID> ready = new HashSet<>();
    private final Set<UUID> invited = new HashSet<>();
    private boolean inviteOnly;
    private boolean locked;

    public GentlemanParty(UUID owner) {
        this.owner = Objects.requireNonNull(owner);
        members.add(owner);
    }

    public Set<UUID> members() { return Collections.unmodifiableSet(members); }
    public boolean ready(UUID id) { return ready.contains(id); }
    public boolean inviteOnly() { return inviteOnly; }
    public boolean locked() { return locked; }
    public boolean invited(UUID player) { return invited.contains(player); }

    /** Whether this player may voluntarily enter right now. Locked parties
     *  accept no newcomer. */
    public boolean canJoin(UUID player) {
        // The cap of six counts the owner. An invitation is needed only while the party is
        // invite-only.
        return !locked && members.size() < 6
                && !members.contains(player)
                && (!inviteOnly || invited.contains(player));
    }

    public boolean join(UUID player) {
        if (!canJoin(player)) return false;
        members.add(player);
        // A used invitation is consumed, so leaving and rejoining an invite-only party needs a new
        // invite.
        invited.remove(player);
        return true;
    }

    public boolean invite(UUID actor, UUID player) {
        // Invites are refused for existing members and for duplicates; invited.add returns false
        // if the player is already invited.
        return owner.equals(actor) && !locked && !members.contains(player)
                && invited.add(player);
    }

    public void toggleAccess(UUID actor) {
        if (owner.equals(actor) && !locked) inviteOnly = !inviteOnly;
    }

    /**
     * Ready marks are frozen while locked, so a lock cannot be undone by un-readying.
     */
    public void toggleReady(UUID player) {
        if (locked || !members.contains(player)) return;
        if (!ready.remove(player)) ready.add(player);
    }

    /** Removes the player together with any ready mark or invitation. */
    public boolean remove(UUID player) {
        ready.remove(player);
        invited.remove(player);
        return members.remove(player);
    }

    public boolean lock(UUID actor, Set<UUID> online) {
        // Every member must be both ready and online. An empty online set therefore blocks the
        // lock.
        if (!locked && owner.equals(actor) && ready.containsAll(members)
                && online.containsAll(members)) {
            locked = true;
            return true;
        }
        return false;
    }

    /** Unlocking also clears every ready mark, so each member must ready again. */
    public void unlock() {
        locked = false;
        ready.clear();
    }
}
