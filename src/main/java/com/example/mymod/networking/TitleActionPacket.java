/*
 * Sends a title-screen action and a title id from a client to the server. On the server's main
 * thread, PlayerTitleService.handle applies them for the sending player; a packet without a sender
 * is ignored.
 */
package com.example.mymod.networking;

import com.example.mymod.title.PlayerTitleService;
import com.example.mymod.title.TitleScreenAction;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A title catalogue action; the title id is only read by EQUIP and is empty otherwise.
 */
public record TitleActionPacket(TitleScreenAction action, String titleId) {
    /**
     * Reader and writer both pass the same bound, 64, alongside the id, and the two values must
     * stay equal.
     */
    public TitleActionPacket(FriendlyByteBuf buf) { this(buf.m_130066_(TitleScreenAction.class), buf.m_130136_(64)); }
    public void toBytes(FriendlyByteBuf buf) { buf.m_130068_(action); buf.m_130072_(titleId, 64); }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) PlayerTitleService.handle(player, action, titleId);
        });
        context.setPacketHandled(true);
    }
}
