/*
 * Applies a sanctuary state packet to the local player's open DoriaRangeMenu, passing integrity,
 * name, inscription, size and boundary preview to applySanctuaryState.
 */
package com.example.mymod.doria.client;

import com.example.mymod.doria.menu.DoriaRangeMenu;
import com.example.mymod.networking.DoriaSanctuaryMenuStatePacket;

import net.minecraft.client.Minecraft;

public final class DoriaClientMenuSync {
    private DoriaClientMenuSync() {
    }

    public static void accept(DoriaSanctuaryMenuStatePacket packet) {
        // Both the container id and the record id must match the open menu, so a packet for
        // another menu or another record is ignored.
        if (Minecraft.m_91087_().f_91074_ != null
                && Minecraft.m_91087_().f_91074_.f_36096_ instanceof DoriaRangeMenu menu
                && menu.f_38840_ == packet.containerId()
                && menu.recordId().equals(packet.recordId())) {
            menu.applySanctuaryState(
                    packet.integrity(),
                    packet.sanctuaryName(),
                    packet.inscription(),
                    packet.size(),
                    packet.boundaryPreview());
        }
    }
}
