/*
 * Maps entities to dungeon factions through resolvers registered per dungeon id, then derives the
 * relation between two entities from DungeonFaction.relation. A pair with no managed relation
 * falls back to EmberThroneTeamRules, which can only upgrade it to ALLIED. areAllied and
 * blocksAttack are thin readings of that relation.
 */
package com.example.mymod.dungeon;

import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;

public final class DungeonAffiliations {
    private static final Map<String, Function<Entity, Optional<DungeonFaction>>> RESOLVERS = new LinkedHashMap<>();

    private DungeonAffiliations() {
    }

    public static void register(String dungeonId, Function<Entity, Optional<DungeonFaction>> resolver) {
        if (dungeonId == null || dungeonId.isBlank()) throw new IllegalArgumentException("dungeonId");
        Objects.requireNonNull(resolver);
        if (RESOLVERS.putIfAbsent(dungeonId, resolver) != null) {
            throw new IllegalStateException("Duplicate faction resolver: " + dungeonId);
        }
    }

    public static DungeonFaction.Relation relation(Entity first, Entity second) {
        DungeonFaction.Relation relation = DungeonFaction.relation(resolve(first), resolve(second));
        if (relation != DungeonFaction.Relation.UNMANAGED) return relation;
        return EmberThroneTeamRules.areAllied(first, second)
                ? DungeonFaction.Relation.ALLIED
                : DungeonFaction.Relation.UNMANAGED;
    }

    public static boolean areAllied(Entity first, Entity second) {
        return relation(first, second) == DungeonFaction.Relation.ALLIED;
    }

    public static boolean blocksAttack(Entity first, Entity second) {
        DungeonFaction.Relation relation = relation(first, second);
        // Attacks are blocked between allies and across an ISOLATED pair, such as a faction member
        // and an entity with no faction; HOSTILE and UNMANAGED pairs are not blocked.
        return relation == DungeonFaction.Relation.ALLIED || relation == DungeonFaction.Relation.ISOLATED;
    }

    private static DungeonFaction resolve(Entity entity) {
        if (entity == null) return null;
        DungeonFaction found = null;
        for (Map.Entry<String, Function<Entity, Optional<DungeonFaction>>> entry : RESOLVERS.entrySet()) {
            Optional<DungeonFaction> faction = entry.getValue().apply(entity);
            if (faction.isEmpty()) continue;
            // Each resolver may only return factions of its own dungeon id, and at most one
            // resolver may claim a given entity; either breach throws.
            if (!entry.getKey().equals(faction.get().dungeonId()) || found != null) {
                throw new IllegalStateException("Conflicting dungeon faction resolver");
            }
            found = faction.get();
        }
        // null means no resolver claimed the entity, or the entity itself was null.
        return found;
    }
}
