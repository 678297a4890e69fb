/*
 * Wires the PlayerData capability into the player lifecycle. It is registered on the mod bus, then
 * attached to each player entity and copied from the old entity to the new one when the player is
 * cloned. Login, respawn and dimension change each sync the player's data, and tracking sends a
 * player's data to an observer. Per-UUID runtime state is cleared on login, on logout and after a
 * death clone.
 */
package com.example.mymod.playerdata;

import com.example.mymod.LootToken.LootTokenHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class PlayerDataEvents {
    private PlayerDataEvents() {
    }

    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Capability registration must happen on the mod bus, which is why this handler sits in
        // the outer class rather than the Forge-bus inner class.
        event.register(PlayerData.class);
    }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class ForgeEvents {
        private ForgeEvents() {
        }

        @SubscribeEvent
        public static void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
            // Only players receive the capability, and all other entities are skipped.
            if (!(event.getObject() instanceof Player)) return;
            PlayerDataProvider provider = new PlayerDataProvider();
            event.addCapability(PlayerDataProvider.ID, provider);
            // Invalidating the provider when the entity's capabilities are invalidated keeps stale
            // references from outliving the entity.
            event.addListener(provider::invalidate);
        }

        @SubscribeEvent
        public static void clonePlayer(PlayerEvent.Clone event) {
            LootTokenHandler.copyPityOnClone(event.getOriginal(), event.getEntity());
            // The original entity's capabilities are revived first so that the lookup below can
            // find its data. Without this step the copy would find nothing and the new entity
            // would start empty.
            event.getOriginal().reviveCaps();
            event.getOriginal().getCapability(PlayerDataProvider.CAPABILITY).ifPresent(oldData ->
                    event.getEntity().getCapability(PlayerDataProvider.CAPABILITY).ifPresent(newData ->
                            newData.deserializeNBT(oldData.serializeNBT())));
            // The original's capabilities are invalidated again once the copy is done.
            event.getOriginal().invalidateCaps();
            // Only a death clone resets the paladin combat state and the runtime state. Other
            // clones keep both.
            if (event.isWasDeath()) {
                event.getEntity().getCapability(PlayerDataProvider.CAPABILITY)
                        .ifPresent(PlayerData::clearPaladinCombatState);
                PlayerRuntimeState.clear(event.getEntity().m_20148_());
            }
        }

        @SubscribeEvent
        public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                // Runtime state is cleared before the sync, so a fresh login never carries over
                // values from a previous session.
                PlayerRuntimeState.clear(player.m_20148_());
                PlayerDataAccess.sync(player);
            }
        }

        @SubscribeEvent
        public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
            PlayerRuntimeState.clear(event.getEntity().m_20148_());
        }

        @SubscribeEvent
        public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                PlayerDataAccess.sync(player);
            }
        }

        @SubscribeEvent
        public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
            if (event.getEntity() instanceof ServerPlayer player) {
                PlayerDataAccess.sync(player);
            }
        }

        @SubscribeEvent
        public static void onStartTracking(PlayerEvent.StartTracking event) {
            if (event.getEntity() instanceof ServerPlayer observer
                    && event.getTarget() instanceof ServerPlayer trackedPlayer) {
                // Sends the tracked player's data to the observer only, and only when both are
                // server players.
                PlayerDataAccess.syncTo(trackedPlayer, observer);
            }
        }
    }
}
