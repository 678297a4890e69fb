package com.example.mymod.kingarmor.legion.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Client copy of which loaded legion guard (by entity id) serves which King. */
public final class ClientLegionIdentityRegistry {
    /**
     * Keyed by client entity id. Entries leave only through update with remove set.
     */
    private static final Map<Integer, UUID> OWNERS = new HashMap<>();

    private ClientLegionIdentityRegistry() {}

    public static void update(int entityId, UUID ownerId, boolean remove) {
        if (remove) {
            OWNERS.remove(entityId);
        } else {
            OWNERS.put(entityId, ownerId);
        }
    }

    public static boolean isOwnedBy(int entityId, UUID playerUuid) {
        // An untracked id gives null, which never equals the player UUID, so it reads as not
        // owned.
        return playerUuid.equals(OWNERS.get(entityId));
    }
}
