package com.example.mymod.networking;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server: the Superlight lock-on charge started (true) or ended without a volley
 * (false). The server remembers who is charging; a volley is fired only out of an open charge.
 */
public class SuperlightLockPacket {
    /**
     * One set shared by all players, keyed by UUID. An entry lives from a true lock message until
     * a false one, a volley, or clearLockState.
     */
    private static final Set<UUID> LOCKING = new HashSet<>();
    private final boolean locking;

    public SuperlightLockPacket(boolean locking) {
        this.locking = locking;
    }

    public SuperlightLockPacket(FriendlyByteBuf buf) {
        this.locking = buf.readBoolean();
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.writeBoolean(locking);
    }

    /** Ends the player's open lock-on charge, so a volley sent after it is ignored. */
    public static void clearLockState(ServerPlayer player) {
        LOCKING.remove(player.m_20148_());
    }

    /** True once for an open charge, which the volley closes. */
    static boolean consumeLockState(ServerPlayer player) {
        // Set.remove returns true only if the UUID was present, so checking and closing the charge
        // happen in one step and a second volley gets false.
        return LOCKING.remove(player.m_20148_());
    }

    public boolean handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            // A repeated true keeps one entry, since the set ignores duplicates, so one volley
            // closes it.
            if (locking) {
                LOCKING.add(player.m_20148_());
            } else {
                clearLockState(player);
            }
        });
        context.setPacketHandled(true);
        return true;
    }
}
