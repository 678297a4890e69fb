/*
 * Decides each player's step height on the server at the end of every player tick and pushes it to
 * the client only when it changes. A forced height from forceStepHeight overrides the boots rules;
 * otherwise DIVINE_BOOTS and TRAVELER_BOOTS choose the value, and sneaking caps any result at 0.6.
 * lastSyncedStepHeight remembers what was last applied, so repeated ticks send nothing.
 */
package com.example.mymod.event;

import com.example.mymod.Divine.DivineEquipmentContext;
import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.SyncStepHeightPacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class StepHeightHandler {

    /**
     * Holds the value last applied and sent per player; an absent entry forces the next tick to
     * apply and send.
     */
    private static final Map<UUID, Float> lastSyncedStepHeight = new HashMap<>();
    /**
     * Forced heights persist through respawn and dimension change and are dropped only by
     * clearForcedStepHeight or logout.
     */
    private static final Map<UUID, Float> forcedStepHeight = new HashMap<>();

    public static void forceStepHeight(Player player, float height) {
        forcedStepHeight.put(player.m_20148_(), height);
    }

    public static void clearForcedStepHeight(Player player) {
        forcedStepHeight.remove(player.m_20148_());
    }

    public static void clearRuntimeData(UUID playerId) {
        forcedStepHeight.remove(playerId);
        lastSyncedStepHeight.remove(playerId);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_()) return;

        ServerPlayer player = (ServerPlayer) event.player;
        UUID playerUUID = player.m_20148_();

        float finalStepHeight;

        if (forcedStepHeight.containsKey(playerUUID)) {
            finalStepHeight = forcedStepHeight.get(playerUUID);
        } else {
            // Divine boots give 10.0 unless hasBootsApotheosis holds, in which case 1.0; traveler
            // boots give 1.0 once JourneyLayers reaches 6 and 0.6 below that.
            if (player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.DIVINE_BOOTS.get())) {
                if (!DivineEquipmentContext.hasBootsApotheosis(player, player.m_6844_(EquipmentSlot.FEET))) {
                    finalStepHeight = 10.0F;
                } else {
                    finalStepHeight = 1.0F;
                }
            } else if (player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.TRAVELER_BOOTS.get())) {
                if (player.m_6844_(EquipmentSlot.FEET).m_41784_().m_128451_("JourneyLayers") >= 6) {
                    finalStepHeight = 1.0F;
                } else {
                    finalStepHeight = 0.6F;
                }
            } else {
                finalStepHeight = 0.6F;
            }
        }

        // Sneaking caps step height at the default.
        if (player.m_6144_()) {
            // Applies to forced values too, so a forced 2.0 while sneaking becomes 0.6.
            finalStepHeight = Math.min(finalStepHeight, 0.6F);
        }

        // -1 acts as never synced, which differs from all the boots-rule heights.
        float lastSynced = lastSyncedStepHeight.getOrDefault(playerUUID, -1.0F);
        if (lastSynced != finalStepHeight) {
            player.m_274367_(finalStepHeight);
            // The server-side value and the client packet are updated together, then recorded, so
            // the map matches what the client was sent.
            ModMessages.sendToPlayer(new SyncStepHeightPacket(finalStepHeight), player);
            lastSyncedStepHeight.put(playerUUID, finalStepHeight);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearRuntimeData(event.getEntity().m_20148_());
    }

    // A respawned player is a new entity, and a dimension change gives the client a new player:
    // both start at the default step height, so the next tick must apply and send it again.
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        lastSyncedStepHeight.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        lastSyncedStepHeight.remove(event.getEntity().m_20148_());
    }
}
