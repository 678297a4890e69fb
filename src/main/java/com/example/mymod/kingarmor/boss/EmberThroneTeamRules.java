package com.example.mymod.kingarmor.boss;

import com.example.mymod.combat.CombatOwner;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * The player side of an Ember Throne encounter is one team, named by the encounter id. Players
 * belong to the encounter they are fighting in; everything else carries the id in its persistent
 * data (expedition allies, and summons or projectiles through inheritTeam).
 */
public final class EmberThroneTeamRules {
    /**
     * Stored as a UUID in the entity's persistent data.
     */
    private static final String TEAM_ID_KEY = "fantasyweapons:ember_throne_team_id";

    private EmberThroneTeamRules() {
    }

    public static Optional<UUID> teamId(Entity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        // Players are never tagged. Their team follows whichever encounter they are in now.
        if (entity instanceof Player player) {
            return NewKingEncounterManager.activeEncounterId(player.m_20148_());
        }
        return entity.getPersistentData().m_128403_(TEAM_ID_KEY)
                ? Optional.of(entity.getPersistentData().m_128342_(TEAM_ID_KEY))
                : Optional.empty();
    }

    /** Two different entities on the same team; false when either has none. */
    public static boolean areAllied(Entity first, Entity second) {
        // An entity is not its own ally, so a self check stays false.
        if (first == null || second == null || first == second) {
            return false;
        }
        Optional<UUID> team = teamId(first);
        // Two empty teams would compare equal, so the first one must be present.
        return team.isPresent() && team.equals(teamId(second));
    }

    /** Whether the target is on the team of the encounter this player is fighting in. */
    public static boolean isAlliedWithPlayer(UUID playerId, LivingEntity target) {
        if (target == null || playerId.equals(target.m_20148_())) {
            return false;
        }
        Optional<UUID> team = NewKingEncounterManager.activeEncounterId(playerId);
        return team.isPresent() && team.equals(teamId(target));
    }

    /**
     * A newly joined projectile or summon takes its owner's team: the shooter's team for a
     * projectile, otherwise the team of the player who owns it. An entity with a team keeps it.
     */
    public static void inheritTeam(Entity entity) {
        // A tag set earlier, such as on an expedition ally, wins over the owner's team.
        if (entity instanceof Player || entity.getPersistentData().m_128403_(TEAM_ID_KEY)) {
            return;
        }
        Optional<UUID> team = entity instanceof Projectile projectile
                ? teamId(projectile.m_19749_())
                : Optional.empty();
        if (team.isEmpty()) {
            // Non-projectiles, and projectiles whose shooter has no team, fall back to the owning
            // player's encounter.
            team = CombatOwner.ownerId(entity).flatMap(NewKingEncounterManager::activeEncounterId);
        }
        team.ifPresent(id -> entity.getPersistentData().m_128362_(TEAM_ID_KEY, id));
    }
}
