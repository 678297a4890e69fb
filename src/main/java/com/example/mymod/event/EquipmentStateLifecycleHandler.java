/*
 * On login, respawn and dimension change, each server player is reconciled at once and again after
 * a delay of 2 through DelayedTaskScheduler. reconcile refreshes godform, starlight and stasis
 * attunement and aerial flight in that fixed order, then calls m_6885_ on the player. Login and
 * dimension change also run the gravity recovery inside the delayed pass, before its reconcile;
 * respawn skips it.
 */
package com.example.mymod.event;

import com.example.mymod.Divine.Azure.AerialCommandEffectHandler;
import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.armor.StarlightArmorHandler;
import com.example.mymod.flight.GravityHoldManager;
import com.example.mymod.server.DelayedTaskScheduler;
import com.example.mymod.stasisarmor.StasisArmorHandler;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Re-applies equipment-driven state after login, respawn and dimension changes.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class EquipmentStateLifecycleHandler {

    private EquipmentStateLifecycleHandler() {
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcileTwice(player, true);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcileTwice(player, true);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            reconcileTwice(player, false);
        }
    }

    /**
     * recoverGravity only affects the delayed pass; the immediate reconcile runs the same way for
     * every caller.
     */
    private static void reconcileTwice(ServerPlayer player, boolean recoverGravity) {
        reconcile(player);
        MinecraftServer server = player.m_20194_();
        // Without a server the delayed pass cannot be scheduled, so only the immediate reconcile
        // happens.
        if (server == null) {
            return;
        }
        UUID playerId = player.m_20148_();
        // Re-apply after a short delay, looking the player up again by id
        // instead of holding on to the entity.
        DelayedTaskScheduler.scheduleTask(2L, () -> {
            ServerPlayer current = server.m_6846_().m_11259_(playerId);
            // If the lookup finds no player by then, the delayed pass does nothing.
            if (current != null) {
                if (recoverGravity) {
                    recoverInterruptedMotion(current);
                }
                reconcile(current);
            }
        });
    }

    /**
     * Called only from the delayed pass of login and dimension-change events, after the player is
     * looked up again.
     */
    private static void recoverInterruptedMotion(ServerPlayer player) {
        // Clear a leftover no-gravity flag unless the player is flying,
        // has no physics, or another effect still holds gravity.
        if (player.m_20068_() && !player.f_19794_ && !player.m_150110_().f_35935_
                && !GravityHoldManager.isHeld(player)) {
            player.m_20242_(false);
            player.f_19864_ = true;
        }
    }

    private static void reconcile(ServerPlayer player) {
        GodformHandler.refreshGodformState(player);
        StarlightArmorHandler.refreshAttunement(player);
        StasisArmorHandler.refreshAttunement(player);
        // reconcileFlight runs after the three attunement refreshes, so it sees whatever state
        // they set.
        AerialCommandEffectHandler.reconcileFlight(player);
        player.m_6885_();
    }
}
