/*
 * Carries one player's form phase, bao value, form health and maximum from server to clients, and
 * keeps the received values in a static client-side map. The buffer constructor reads the fields
 * in the order encode writes them, so the two must change together. handle defers applyClient to
 * the work queue.
 */
package com.example.mymod.baoshi;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public record BaoshiSyncPacket(UUID player, int phase, int bao, float health, float maximum) {
    // Client-side mirror of the bodies currently in a form, with their synced
    // maximum health, keyed by player.
    private static final Map<UUID, BaoshiSyncPacket> CLIENT =
            new ConcurrentHashMap<>();

    public BaoshiSyncPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.m_130242_(), buffer.m_130242_(),
                buffer.readFloat(), buffer.readFloat());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(player);
        buffer.m_130130_(phase);
        buffer.m_130130_(bao);
        buffer.writeFloat(health);
        buffer.writeFloat(maximum);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(this::applyClient);
        context.get().setPacketHandled(true);
    }

    void applyClient() {
        // Phase 0 removes the entry. Packets with an out-of-range phase, a non-finite value or a
        // maximum of 0 or less change nothing.
        if (phase == 0) {
            CLIENT.remove(player);
        } else if (phase > 0 && phase < BaoshiBodyState.Phase.values().length
                && Float.isFinite(health) && Float.isFinite(maximum) && maximum > 0f) {
            CLIENT.put(player, this);
        }
    }

    public static void forgetClient(UUID player) {
        CLIENT.remove(player);
    }

    public static boolean clientActive(UUID player) {
        return CLIENT.containsKey(player);
    }

    public static BaoshiSyncPacket clientState(UUID player) {
        return CLIENT.get(player);
    }

    public static float clientMaximum(UUID player) {
        // Requires an entry for the player, so call it only while clientActive is true.
        return CLIENT.get(player).maximum;
    }

    public static void clearClient() {
        CLIENT.clear();
    }
}
