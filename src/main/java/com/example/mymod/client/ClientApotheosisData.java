package com.example.mymod.client;

import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.world.entity.player.Player;

/**
 * The local player's apotheosis path as the server last synced it in PlayerData: 0 none,
 * 1 watcher, 2 azure, 3 rejects, 4 divine.
 */
public final class ClientApotheosisData {
    private ClientApotheosisData() {
    }

    public static int getFirstApotheosisType() {
        Player player = ClientTooltipContext.getPlayer();
        // With no local player, as before joining a world, or with no synced data, the path reads
        // as 0, none.
        return player == null ? 0 : PlayerDataAccess.get(player).map(PlayerData::getApotheosisPath).orElse(0);
    }
}
