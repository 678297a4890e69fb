package com.example.mymod.kingarmor;

import com.example.mymod.kingarmor.legion.LegionRelations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/**
 * The living things each crowned King holds under his aura. Everything friendly to the King inside
 * the aura (his guards, his allies, any creature that is no Enemy) counts as conquered; the set is
 * rebuilt on every refresh.
 */
public final class KingConquestTracker {
    /**
     * Keyed by the King's UUID. Entries stay until clearOwner, and the plain HashMap has no
     * locking, so all use must stay on one thread.
     */
    private static final Map<UUID, Set<UUID>> CONQUERED = new HashMap<>();

    private KingConquestTracker() {}

    /**
     * Rebuilds the King's conquered set from the aura candidates and returns how many of them
     * stand inside the attribute area, the count his piece bonuses scale with.
     */
    public static int refresh(Player king, List<LivingEntity> auraCandidates, AABB attributeArea) {
        UUID owner = king.m_20148_();
        // A fresh set replaces the old one, so an entity that left the aura or turned unfriendly
        // drops out at once.
        Set<UUID> conquered = new HashSet<>();
        int inArea = 0;
        for (LivingEntity entity : auraCandidates) {
            // The King himself, dead entities and anything unfriendly are skipped.
            if (entity == king || !entity.m_6084_() || !LegionRelations.isFriendlyTo(owner, entity)) {
                continue;
            }
            conquered.add(entity.m_20148_());
            // Outside the attribute area an entity is still conquered but adds nothing: 5 friendly
            // in the aura with 2 in the area returns 2.
            if (attributeArea.m_82381_(entity.m_20191_())) {
                inArea++;
            }
        }
        CONQUERED.put(owner, conquered);
        return inArea;
    }

    public static void clearOwner(UUID owner) {
        CONQUERED.remove(owner);
    }

    public static boolean isConqueredBy(UUID owner, LivingEntity entity) {
        Set<UUID> conquered = CONQUERED.get(owner);
        return conquered != null && conquered.contains(entity.m_20148_());
    }

    /** Whether some King holds the entity and still counts it as friendly. */
    public static boolean hasFriendlyConqueror(LivingEntity entity) {
        for (Map.Entry<UUID, Set<UUID>> entry : CONQUERED.entrySet()) {
            // Friendship is checked again, so an entity that turned unfriendly since the last
            // refresh is not reported.
            if (entry.getValue().contains(entity.m_20148_())
                    && LegionRelations.isFriendlyTo(entry.getKey(), entity)) {
                return true;
            }
        }
        return false;
    }
}
