/*
 * Client-to-server request to fire the Superlight lock-on volley, with a map from target entity id
 * to arrow count. The map is capped at MAX_ENTRIES on both encode and decode. The server fires
 * only if SuperlightLockPacket.consumeLockState finds an open charge for the sender, and that call
 * also closes the charge, so a repeated volley is ignored.
 */
package com.example.mymod.networking;

import com.example.mymod.Superlight.SuperlightBowHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server: fire the lock-on volley, arrows per locked entity id. */
public class SuperlightFireVolleyPacket {
    /** The volley holds at most 8 arrows, so more entries than that are never needed. */
    private static final int MAX_ENTRIES = 8;
    private final Map<Integer, Integer> targetCounts;

    public SuperlightFireVolleyPacket(Map<Integer, Integer> targetCounts) {
        this.targetCounts = targetCounts;
    }

    public SuperlightFireVolleyPacket(FriendlyByteBuf buf) {
        // The claimed size is clamped before the loop, so a stream claiming 1000 entries yields
        // only 8 pairs; a repeated id keeps the later count.
        int size = Math.min(buf.m_130242_(), MAX_ENTRIES);
        this.targetCounts = new HashMap<>();
        for (int i = 0; i < size; i++) {
            targetCounts.put(buf.m_130242_(), buf.m_130242_());
        }
    }

    public void toBytes(FriendlyByteBuf buf) {
        int size = Math.min(targetCounts.size(), MAX_ENTRIES);
        buf.m_130130_(size);
        int written = 0;
        for (Map.Entry<Integer, Integer> entry : targetCounts.entrySet()) {
            // The post-increment tests the count before this entry: with size 8 the ninth entry
            // sees 8 and stops, so the pairs written match the announced size. Which entries go
            // out follows the map's iteration order.
            if (written++ >= size) break;
            buf.m_130130_(entry.getKey());
            buf.m_130130_(entry.getValue());
        }
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Only a charge the server saw start may fire, once.
            if (player != null && SuperlightLockPacket.consumeLockState(player)) {
                SuperlightBowHandler.fireVolley(player, targetCounts);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
