package com.example.mymod.kingarmor.legion;

import com.example.mymod.kingarmor.KingsFullSetBonusHandler;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Relations between kingdoms. A kingdom is a King (a player in the full King's set) with his
 * guards; two Kings are at peace when they are the same or allied, and at war otherwise.
 */
public final class KingDiplomacyManager {
    private KingDiplomacyManager() {}

    /** The King a guard serves, or the King himself. */
    public static Optional<UUID> kingdomOwner(LivingEntity entity) {
        // A guard's owner takes precedence. A player is his own kingdom only while wearing the
        // full King's set.
        Optional<UUID> owner = LegionRelations.ownerId(entity);
        if (owner.isPresent()) {
            return owner;
        }
        return entity instanceof Player player && KingsFullSetBonusHandler.isWearingFullKingsSet(player)
                ? Optional.of(player.m_20148_()) : Optional.empty();
    }

    public static boolean isHostile(UUID ownerA, UUID ownerB, MinecraftServer server) {
        // The same owner is never hostile, even when offline or with no server.
        if (ownerA.equals(ownerB)) {
            return false;
        }
        // An offline King's kingdom keeps no alliance, so it is treated as hostile.
        ServerPlayer kingA = server == null ? null : server.m_6846_().m_11259_(ownerA);
        ServerPlayer kingB = server == null ? null : server.m_6846_().m_11259_(ownerB);
        // With a null server both lookups are null, so any two different owners are hostile.
        return kingA == null || kingB == null || !kingA.m_7307_(kingB);
    }
}
