/*
 * Turns a player's Ember throne standing and banner-appearance unlock into an optional party
 * insignia tagged with SOURCE.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.party.PartyInsignia;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;

/** Party insignia built from the player's Ember throne record. */
public final class EmberThroneInsignia {
    public static final String SOURCE = "ember_throne";

    private EmberThroneInsignia() {}

    public static Optional<PartyInsignia> of(ServerPlayer player) {
        // A player whose data does not resolve counts as lacking the ornament.
        boolean ornament = PlayerDataAccess.get(player).resolve()
                .map(PlayerData::isEmberBannerAppearanceUnlocked).orElse(false);
        return of(ornament, EmberThroneRunRecords.standing(player));
    }

    static Optional<PartyInsignia> of(boolean ornament, EmberThroneRunRecords.Standing standing) {
        // There is no insignia without the ornament and with zero or fewer clears. Otherwise the
        // tier rank carries over: without the ornament it is always PLAIN's rank 0, and with the
        // ornament and 0 clears it is EMBER's rank 1.
        if (!ornament && standing.clears() <= 0) return Optional.empty();
        return Optional.of(new PartyInsignia(SOURCE,
                EmberNameplateTier.of(ornament, standing.clears()).rank(),
                standing.clears(), standing.bestMalice(), standing.solo()));
    }
}
