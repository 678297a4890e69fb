/*
 * Forge event subscriber that ties the Doria services to server start, player login, player ticks
 * and logout. At start it loads the world data and repairs every online player. At login it
 * applies queued collapse cooldowns and flushes pending returns. It then repairs the player's
 * summary and inventory and syncs sanctuary state. Server players are checked every tick, with a
 * full inventory pass once a second.
 */
package com.example.mymod.doria;

import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaLifecycleHandler {
    private DoriaLifecycleHandler() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Called only for its side effect of obtaining the world data before online players are
        // repaired; the returned value is discarded.
        DoriaConsecrationSavedData.get(event.getServer());
        DoriaPersistenceService.repairOnlinePlayers(event.getServer());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Drains the cooldown queued for this player in world data, so it is applied only once.
        // The max keeps an existing later cooldown: stored 500 and pending 300 leaves 500.
        long pendingCollapseCooldown = DoriaConsecrationSavedData.get(player.server)
                .drainCollapseCooldown(player.getUUID());
        if (pendingCollapseCooldown > 0L) {
            PlayerDataAccess.update(player, data ->
                    data.setDoriaCollapseCooldownUntil(Math.max(
                            data.getDoriaCollapseCooldownUntil(),
                            pendingCollapseCooldown)), true);
        }
        DoriaReturnService.flushPending(player);
        DoriaPersistenceService.repairPlayerSummary(player);
        DoriaPersistenceService.reconcileInventory(player);
        DoriaSanctuaryService.syncState(player);
        DoriaSanctuaryVisualSync.syncNearby(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts only in the END phase and only for server players, so client-side ticks do nothing.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        DoriaRelicEffectService.refreshAttributes(player);
        // Attributes are refreshed every tick, but the full inventory pass runs only when
        // tickCount is a multiple of 20. floorMod keeps the remainder non-negative.
        if (Math.floorMod(player.tickCount, 20) == 0) {
            DoriaPersistenceService.reconcileInventory(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            DoriaRelicEffectService.clearAttributes(player);
        }
    }
}
