/*
 * Registers dungeon providers by id, each pairing an occupancy test with a task-scope lookup for a
 * player. occupiedElsewhere consults every provider except the named one. taskScope consults all
 * of them and allows at most one answer. Ids must be registered before occupiedElsewhere uses
 * them.
 */
package com.example.mymod.dungeon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

public final class DungeonAccess {
    /**
     * Insertion order is kept, so providers are queried in registration order.
     */
    private final Map<String, Provider> providers = new LinkedHashMap<>();

    public record Provider(Predicate<UUID> occupied, Function<UUID, Optional<UUID>> taskScope) {
        public Provider {
            Objects.requireNonNull(occupied);
            Objects.requireNonNull(taskScope);
        }
    }

    public void register(String dungeonId, Provider provider) {
        if (dungeonId == null || dungeonId.isBlank()) throw new IllegalArgumentException("dungeonId");
        Objects.requireNonNull(provider);
        if (providers.putIfAbsent(dungeonId, provider) != null) {
            throw new IllegalStateException("Duplicate dungeon provider: " + dungeonId);
        }
    }

    public boolean occupiedElsewhere(String dungeonId, UUID playerId) {
        requireRegistered(dungeonId);
        Objects.requireNonNull(playerId);
        // Occupied elsewhere means some other provider reports the player occupied or returns a
        // task scope for them.
        return providers.entrySet().stream().anyMatch(entry -> !entry.getKey().equals(dungeonId)
                && (entry.getValue().occupied().test(playerId)
                || entry.getValue().taskScope().apply(playerId).isPresent()));
    }

    public Optional<UUID> taskScope(UUID playerId) {
        Objects.requireNonNull(playerId);
        UUID found = null;
        for (Provider provider : providers.values()) {
            Optional<UUID> scope = provider.taskScope().apply(playerId);
            if (scope.isEmpty()) continue;
            // A second answer throws even if it carries the same UUID as the first.
            if (found != null) throw new IllegalStateException("Player belongs to multiple dungeon scopes");
            found = scope.get();
        }
        return Optional.ofNullable(found);
    }

    private void requireRegistered(String dungeonId) {
        if (!providers.containsKey(dungeonId)) {
            throw new IllegalArgumentException("Unregistered dungeon: " + dungeonId);
        }
    }
}
