/*
 * Server-to-client message with a chat component and a success flag, decoded in write order and
 * passed to LootTokenScreen.receiveWarehouseFeedback on the client main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/**
 * The outcome of a draw or warehouse action, shown by the open loot token screen.
 */
public record LootWarehouseFeedbackPacket(Component message, boolean success) {
    public LootWarehouseFeedbackPacket(FriendlyByteBuf buf) { this(buf.m_130238_(), buf.readBoolean()); }
    public void toBytes(FriendlyByteBuf buf) { buf.m_130083_(message); buf.writeBoolean(success); }
    /**
     * The screen call is queued so it runs on the main thread rather than the network thread that
     * decoded the message.
     */
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) { NetworkEvent.Context context = contextSupplier.get(); context.enqueueWork(() -> LootTokenScreen.receiveWarehouseFeedback(message, success)); context.setPacketHandled(true); }
}
