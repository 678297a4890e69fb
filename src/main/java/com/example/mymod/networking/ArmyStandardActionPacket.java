/*
 * Carries a summon or dismiss choice from the Army Standard screen to the server, where it runs on
 * the server thread for the sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.kingarmor.standard.ArmyStandardItem;
import com.example.mymod.kingarmor.standard.ArmyStandardSummonMode;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server choice on the Army Standard screen: raise the legion in a mode, or dismiss it. */
public record ArmyStandardActionPacket(Action action, ArmyStandardSummonMode mode) {
    public enum Action { SUMMON, DISMISS }

    public ArmyStandardActionPacket(FriendlyByteBuf buf) {
        // Both enums travel by ordinal, so reordering the Action or ArmyStandardSummonMode
        // constants changes what a sent packet means. toBytes must write them in this same order.
        this(buf.m_130066_(Action.class), buf.m_130066_(ArmyStandardSummonMode.class));
    }

    public void toBytes(FriendlyByteBuf buf) {
        buf.m_130068_(action);
        buf.m_130068_(mode);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet without a sending server player is dropped.
            if (player == null) return;
            switch (action) {
                case SUMMON -> ArmyStandardItem.summon(player, mode);
                case DISMISS -> ArmyStandardItem.dismiss(player);
            }
        });
        context.setPacketHandled(true);
    }
}
