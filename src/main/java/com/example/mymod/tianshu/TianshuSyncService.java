/*
 * Pushes each server player's Tianshu state to that player and to everyone tracking them. On every
 * fifth end-phase tick, sendIfNeeded gathers the displayed sword's intent and capacity, the
 * guardian values, the TianshuFormationManager snapshot and the TianshuCombatManager sequence
 * ordinal. It compares them with the key last stored for that player UUID in LAST. onStartTracking
 * sends a new observer a full packet at once. LAST loses a player's entry on logout and is emptied
 * when the server stops.
 */
package com.example.mymod.tianshu;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TianshuStatePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuSyncService {
    private static final Map<UUID, SnapshotKey> LAST = new HashMap<>();
    private TianshuSyncService() {}
    // Checks every 5 ticks; every 20 ticks the state is resent even if unchanged.
    @SubscribeEvent public static void onTick(TickEvent.PlayerTickEvent event) { if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) { return; } long now = player.m_9236_().m_46467_(); if (now % 5L != 0L) { return; } sendIfNeeded(player, now % 20L == 0L); }
    public static void sendIfNeeded(ServerPlayer player, boolean heartbeat) {
        // The displayed sword is the main-hand one if present, else guardianController's pick.
        // With none, intent is 0 and capacity falls back to the player's maxIntent.
        ItemStack display = TianshuInventory.mainHand(player); if (display.m_41619_()) { display = TianshuInventory.guardianController(player); }
        int intent = display.m_41619_() ? 0 : TianshuItemData.intent(display); int capacity = display.m_41619_() ? TianshuItemData.maxIntent(player) : TianshuItemData.capacity(display);
        // Guardian values come from TianshuGuardianService only while hasGuardianSword holds;
        // otherwise both are 0.
        boolean guardianActive = TianshuInventory.hasGuardianSword(player); int guardian = guardianActive ? TianshuGuardianService.current(player) : 0; int guardianMaximum = guardianActive ? TianshuGuardianService.maximum(player) : 0;
        TianshuFormationManager.FormationSnapshot formation = TianshuFormationManager.snapshot(player); boolean post = TianshuFormationManager.isPostFormationActive(player); int sequence = TianshuCombatManager.sequence(player).ordinal();
        // Remaining ticks are divided by 5 in the key so a countdown alone does not register as a
        // change. For example, 598 and 595 both give 119, while the packet still carries the exact
        // ticks.
        SnapshotKey key = new SnapshotKey(guardianActive, guardian, guardianMaximum, formation.active(), formation.guarding(), formation.castId(), formation.swordCount(), formation.targetEntityId(), formation.remainingTicks() / 5, post, sequence, intent, capacity);
        // LAST is updated before either early return, so the key is stored even when no packet
        // goes out. A heartbeat bypasses the comparison.
        SnapshotKey previous = LAST.put(player.m_20148_(), key); if (!heartbeat && key.equals(previous)) { return; }
        // Nothing to show and nothing sent before: skip the packet.
        if (!guardianActive && !formation.active() && !post && display.m_41619_() && previous == null) { return; }
        ModMessages.sendToTrackingAndSelf(new TianshuStatePacket(player.m_19879_(), player.m_20148_(), guardianActive, guardian, guardianMaximum, formation.active(), formation.guarding(), formation.castId(), formation.swordCount(), formation.targetEntityId(), formation.remainingTicks(), post, sequence, intent, capacity), player);
    }
    /**
     * Builds the packet from current state for this one observer without reading or updating LAST.
     * It queries TianshuGuardianService even when hasGuardianSword is false.
     */
    @SubscribeEvent public static void onStartTracking(PlayerEvent.StartTracking event) { if (event.getEntity() instanceof ServerPlayer observer && event.getTarget() instanceof ServerPlayer target) { ItemStack display = TianshuInventory.guardianController(target); TianshuFormationManager.FormationSnapshot formation = TianshuFormationManager.snapshot(target); ModMessages.sendToPlayer(new TianshuStatePacket(target.m_19879_(), target.m_20148_(), TianshuInventory.hasGuardianSword(target), TianshuGuardianService.current(target), TianshuGuardianService.maximum(target), formation.active(), formation.guarding(), formation.castId(), formation.swordCount(), formation.targetEntityId(), formation.remainingTicks(), TianshuFormationManager.isPostFormationActive(target), TianshuCombatManager.sequence(target).ordinal(), display.m_41619_() ? 0 : TianshuItemData.intent(display), display.m_41619_() ? TianshuItemData.maxIntent(target) : TianshuItemData.capacity(display)), observer); } }
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) { LAST.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) { LAST.clear(); }
    /**
     * Equality of this record decides whether a non-heartbeat check sends. It mirrors the packet
     * fields except the player's own ids, and it holds the remaining ticks bucketed by 5.
     */
    private record SnapshotKey(boolean guardianActive, int guardian, int guardianMaximum, boolean formation, boolean formationGuarding, UUID castId, int swordCount, int targetId, int remainingBucket, boolean post, int sequence, int intent, int capacity) {}
}
