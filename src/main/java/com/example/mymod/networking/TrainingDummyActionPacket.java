/*
 * Client-to-server request on a training dummy: start a session, release the player, or save
 * settings. Every action carries an entity id and a TrainingConfig, which are encoded by the
 * shared helpers in TrainingDummySnapshotPacket, and handle chooses the TrainingGroundManager call
 * by action code on the game thread.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record TrainingDummyActionPacket(int action, int entityId, TrainingConfig config) {
    /**
     * Action codes; any other value is still decoded but handle does nothing with it.
     */
    public static final int START = 0;
    public static final int RELEASE = 1;
    public static final int SAVE_CONFIG = 2;

    public TrainingDummyActionPacket(FriendlyByteBuf buffer) {
        // A config is always on the wire, even for RELEASE, and readConfig returns it already
        // sanitized.
        this(buffer.m_130242_(), buffer.m_130242_(), TrainingDummySnapshotPacket.readConfig(buffer));
    }

    public void toBytes(FriendlyByteBuf buffer) {
        buffer.m_130130_(action);
        buffer.m_130130_(entityId);
        TrainingDummySnapshotPacket.writeConfig(buffer, config);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is taken from the context before queuing, and the queued task returns early
        // when it is null.
        ServerPlayer sender = context.getSender();
        context.enqueueWork(() -> {
            if (sender == null) {
                return;
            }
            if (action == START) {
                TrainingGroundManager.start(sender, entityId, config);
            } else if (action == RELEASE) {
                TrainingGroundManager.releasePlayer(sender.m_20148_(), sender.m_20194_());
            } else if (action == SAVE_CONFIG) {
                TrainingGroundManager.saveConfig(sender, config);
            }
        });
        context.setPacketHandled(true);
    }
}
