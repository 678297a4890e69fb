/*
 * Delivers the title catalogue to a client: two flags, the selected and effective title ids, and a
 * list of entries. Each entry is a nested record that writes and reads its own nine fields. handle
 * queues ClientPacketHandler.openTitleCatalog with the whole packet on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.NetworkEvent;

/**
 * The title catalogue as the player sees it. The effective title is the one worn, blank when
 * hidden; openScreen asks the client to turn to the catalogue.
 */
public record TitleCatalogPacket(boolean openScreen, boolean autoMode, String selectedTitleId, String effectiveTitleId,
                                 List<Entry> entries) {
    public TitleCatalogPacket { entries = List.copyOf(entries); }
    /**
     * Field order here matches toBytes: openScreen, autoMode, selected id, effective id, then
     * entries, each read by the private Entry constructor.
     */
    public TitleCatalogPacket(FriendlyByteBuf buf) { this(buf.readBoolean(), buf.readBoolean(), buf.m_130136_(64), buf.m_130136_(64), buf.m_236845_(Entry::new)); }
    public void toBytes(FriendlyByteBuf buf) { buf.writeBoolean(openScreen); buf.writeBoolean(autoMode); buf.m_130072_(selectedTitleId, 64); buf.m_130072_(effectiveTitleId, 64); buf.m_236828_(entries, (b, e) -> e.write(b)); }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) { NetworkEvent.Context context = contextSupplier.get(); context.enqueueWork(() -> ClientPacketHandler.openTitleCatalog(this)); context.setPacketHandled(true); }

    /**
     * color is 0xRRGGBB; active marks the worn title.
     */
    public record Entry(String id, Component name, Component description, Component unlockHint, int color, boolean bold,
                        boolean countsTowardCollection, boolean unlocked, boolean active) {
        /**
         * Entry's reader and writer are private and reached only through the outer packet's list
         * calls; their nine fields must keep the same order on both sides.
         */
        private Entry(FriendlyByteBuf buf) { this(buf.m_130136_(64), buf.m_130238_(), buf.m_130238_(), buf.m_130238_(), buf.readInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean()); }
        private void write(FriendlyByteBuf buf) { buf.m_130072_(id, 64); buf.m_130083_(name); buf.m_130083_(description); buf.m_130083_(unlockHint); buf.writeInt(color); buf.writeBoolean(bold); buf.writeBoolean(countsTowardCollection); buf.writeBoolean(unlocked); buf.writeBoolean(active); }
    }
}
