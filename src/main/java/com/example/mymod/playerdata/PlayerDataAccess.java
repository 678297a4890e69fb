package com.example.mymod.playerdata;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncPlayerDataPacket;

import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;

/**
 * The one way into a player's PlayerData: read it, change it and send its synced part to clients.
 */
public final class PlayerDataAccess {
    /**
     * No instances; every entry point is static.
     */
    private PlayerDataAccess() {
    }

    /** Empty when the capability is missing or already invalidated, e.g. on a removed player. */
    public static LazyOptional<PlayerData> get(Player player) {
        return player.getCapability(PlayerDataProvider.CAPABILITY);
    }

    /**
     * Applies the change if the player has data. With sync true a server player's synced fields
     * are sent afterwards; on the client the flag does nothing.
     */
    public static void update(Player player, Consumer<PlayerData> change, boolean sync) {
        get(player).ifPresent(change::accept);
        // Runs even when get found no data; sync then sends nothing, since it also goes through
        // get.
        if (sync && player instanceof ServerPlayer serverPlayer) {
            sync(serverPlayer);
        }
    }

    /** Sends the player's synced fields to the player and to every client tracking them. */
    public static void sync(ServerPlayer player) {
        get(player).ifPresent(data -> ModMessages.sendToTrackingAndSelf(packet(player, data), player));
    }

    /** Sends the tracked player's synced fields to one observer only. */
    public static void syncTo(ServerPlayer tracked, ServerPlayer observer) {
        get(tracked).ifPresent(data -> ModMessages.sendToPlayer(packet(tracked, data), observer));
    }

    /**
     * Carries serializeSyncNBT, the synced part only, not the full tag that serializeNBT writes
     * into the save.
     */
    private static SyncPlayerDataPacket packet(ServerPlayer player, PlayerData data) {
        return new SyncPlayerDataPacket(player.m_19879_(), player.m_20148_(), data.serializeSyncNBT());
    }
}
