/*
 * On every fourth tick of a helmet-wearing server player's own tick count, snapshots are taken of
 * other players in the same level within 128 blocks that pass m_6084_ and m_5833_. The list is
 * then sent to that player alone.
 */
package com.example.mymod.Divine.watcherhelmet;

import com.example.mymod.MyMod;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.WatcherSpectatorSnapshotPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class WatcherSpectatorSyncHandler {
    private static final int SYNC_INTERVAL_TICKS = 4;
    /**
     * Compared with the squared distance, so no square root is needed; 16384 corresponds to 128
     * blocks.
     */
    private static final double VIEW_DISTANCE_SQR = 128.0 * 128.0;

    private WatcherSpectatorSyncHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer viewer)) {
            return;
        }

        // Uses each viewer's own tick count, so different viewers may be sent on different ticks,
        // each on every fourth one.
        if (viewer.f_19797_ % SYNC_INTERVAL_TICKS != 0) {
            return;
        }

        if (viewer.m_6844_(EquipmentSlot.HEAD).m_41720_() != MyMod.WATCHER_HELMET.get()) {
            return;
        }

        List<WatcherSpectatorSnapshotPacket.SpectatorSnapshot> snapshots = new ArrayList<>();
        for (ServerPlayer target : viewer.m_284548_().m_6907_()) {
            if (target == viewer || !target.m_6084_() || !target.m_5833_()) {
                continue;
            }
            if (target.m_20280_(viewer) > VIEW_DISTANCE_SQR) {
                continue;
            }

            // One copied stack per EquipmentSlot in enum order, matching the client's read by
            // ordinal.
            List<ItemStack> equipment = new ArrayList<>(EquipmentSlot.values().length);
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                equipment.add(target.m_6844_(slot).m_41777_());
            }

            snapshots.add(new WatcherSpectatorSnapshotPacket.SpectatorSnapshot(
                    target.m_20148_(),
                    target.m_36316_().getName(),
                    target.m_20185_(),
                    target.m_20186_(),
                    target.m_20189_(),
                    target.m_146908_(),
                    target.m_146909_(),
                    target.f_20883_,
                    target.f_20885_,
                    target.m_20089_(),
                    target.m_6144_(),
                    target.f_19797_,
                    List.copyOf(equipment)
            ));
        }

        // Sent even when the list is empty, so the client drops every spectator it was showing.
        ModMessages.sendToPlayer(new WatcherSpectatorSnapshotPacket(List.copyOf(snapshots)), viewer);
    }
}
