/*
 * Server-to-client message that opens the codex screen with the total entry count and the player's
 * discovery list. Each CodexDiscovery is written by writeDiscovery and rebuilt by readDiscovery
 * field for field. handle gives both values to ClientPacketHandler.openCodexScreen on the client
 * main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoverySource;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Opens the codex on the client with the entry total and the player's discoveries, first-discovered
 * first.
 */
public record OpenCodexPacket(int totalEntries, List<CodexDiscovery> discoveries) {
    /**
     * Copying makes the list immutable and detached from the caller's; a null list or a null
     * element throws here.
     */
    public OpenCodexPacket { discoveries = List.copyOf(discoveries); }
    public OpenCodexPacket(FriendlyByteBuf buf) { this(buf.m_130242_(), buf.m_236845_(OpenCodexPacket::readDiscovery)); }
    public void toBytes(FriendlyByteBuf buf) { buf.m_130130_(totalEntries); buf.m_236828_(discoveries, OpenCodexPacket::writeDiscovery); }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) { NetworkEvent.Context context = contextSupplier.get(); context.enqueueWork(() -> ClientPacketHandler.openCodexScreen(totalEntries, discoveries)); context.setPacketHandled(true); }
    /**
     * Field order here must match readDiscovery exactly.
     */
    private static void writeDiscovery(FriendlyByteBuf buf, CodexDiscovery d) { buf.m_130072_(d.itemId(), 256); buf.m_130103_(d.day()); buf.m_130072_(d.dimensionId(), 256); buf.m_130072_(d.biomeId(), 256); buf.m_130068_(d.source()); buf.writeBoolean(d.revealed()); }
    /**
     * Three strings of up to 256 characters, the day as a var-long, the source ordinal and the
     * revealed flag, in the same order writeDiscovery uses.
     */
    private static CodexDiscovery readDiscovery(FriendlyByteBuf buf) { return new CodexDiscovery(buf.m_130136_(256), buf.m_130258_(), buf.m_130136_(256), buf.m_130136_(256), buf.m_130066_(CodexDiscoverySource.class), buf.readBoolean()); }
}
