/*
 * Sends one of five ascension actions from a client to the server as an enum. On the server's main
 * thread, the switch maps each constant to one YingJieAscensionManager call for the sending
 * player, and a missing sender ends the task early.
 */
package com.example.mymod.networking;

import com.example.mymod.YingJie.ascension.YingJieAscensionManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server Ying Jie ascension input: Daluo cast and end, and the Xuan Du charge. */
public record YingJieAscensionActionPacket(Action action) {
    public YingJieAscensionActionPacket(FriendlyByteBuf buf) {
        // Read and write both go through Action.class, so client and server must share the same
        // constant list.
        this(buf.m_130066_(Action.class));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(action);
    }

    public boolean handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            // The manager checks attunement, weapon and state for every action.
            switch (action) {
                case CAST_DALUO -> YingJieAscensionManager.tryActivateDaluo(player);
                case END_DALUO -> YingJieAscensionManager.requestDaluoEnd(player);
                case BEGIN_XUAN_DU -> YingJieAscensionManager.beginXuanDuCharge(player);
                case RELEASE_XUAN_DU -> YingJieAscensionManager.releaseXuanDuCharge(player);
                case CANCEL_XUAN_DU -> YingJieAscensionManager.cancelXuanDuCharge(player);
            }
        });
        context.setPacketHandled(true);
        return true;
    }

    /**
     * Each constant has one case in the switch in handle; a new constant without a case would do
     * nothing on the server.
     */
    public enum Action {
        CAST_DALUO,
        END_DALUO,
        BEGIN_XUAN_DU,
        RELEASE_XUAN_DU,
        CANCEL_XUAN_DU
    }
}
