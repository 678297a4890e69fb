/*
 * Server-to-client sync of the apotheosis path number into the local player's data. apply runs on
 * the client main thread and writes the number through PlayerDataAccess.
 */
package com.example.mymod.networking;

import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Apotheosis path (0 none, 1 watcher, 2 azure, 3 rejects, 4 divine) for the local player's copy
 * of its player data, which the client's apotheosis readers use.
 */
public record SyncApotheosisPathPacket(int path) {
    public SyncApotheosisPathPacket(FriendlyByteBuf buf) {
        this(buf.m_130242_());
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(path);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> apply(path)));
        context.setPacketHandled(true);
    }

    private static void apply(int path) {
        Player player = Minecraft.m_91087_().f_91074_;
        // When there is no local player, the value is dropped and stored nowhere else.
        if (player != null) {
            // If the player has no data attached, ifPresent skips the update.
            PlayerDataAccess.get(player).ifPresent(data -> data.setApotheosisPath(path));
        }
    }
}
