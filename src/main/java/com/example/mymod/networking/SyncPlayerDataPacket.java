package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A player's synced PlayerData fields (PlayerData.serializeSyncNBT) for the clients that see that
 * player. The entity id finds the player; the UUID guards against a reused id.
 */
public class SyncPlayerDataPacket {
    private final int playerId;
    private final UUID playerUuid;
    private final CompoundTag data;

    /**
     * The tag is stored as given, not copied.
     */
    public SyncPlayerDataPacket(int playerId, UUID playerUuid, CompoundTag data) {
        this.playerId = playerId;
        this.playerUuid = playerUuid;
        this.data = data;
    }

    public SyncPlayerDataPacket(FriendlyByteBuf buf) {
        this.playerId = buf.m_130242_();
        this.playerUuid = buf.m_130259_();
        // A missing tag reads as null; an empty one keeps the client's fields at their defaults.
        CompoundTag tag = buf.m_130260_();
        this.data = tag == null ? new CompoundTag() : tag;
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130130_(playerId);
        buf.m_130077_(playerUuid);
        // The tag is written last, after id and UUID, the same order the decoding constructor
        // reads.
        buf.m_130079_(data);
    }

    /**
     * The id and UUID go to the client handler together. It runs on the main thread, and only on a
     * client, so client classes stay off a server.
     */
    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandler.syncPlayerData(playerId, playerUuid, data)));
        context.setPacketHandled(true);
        return true;
    }
}
