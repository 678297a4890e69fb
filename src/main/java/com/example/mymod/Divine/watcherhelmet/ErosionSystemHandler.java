package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncErosionLevelToClientPacket;

import net.minecraft.server.level.ServerPlayer;

/**
 * The Watcher's erosion: a level kept in the player's persistent data, mirrored to the client's
 * copy under the same key.
 */
public final class ErosionSystemHandler {
    private static final String KEY = "mymod:erosion_level";

    private ErosionSystemHandler() {
    }

    public static void increaseErosion(ServerPlayer player, int amount) {
        // No bounds are applied. The sum is stored as is, and the client is sent the same value.
        int level = player.getPersistentData().m_128451_(KEY) + amount;
        player.getPersistentData().m_128405_(KEY, level);
        ModMessages.sendToPlayer(new SyncErosionLevelToClientPacket(level), player);
    }
}
