/*
 * Forwards a concept-page request to ConceptDeconstructionService on the server thread, with the
 * entry id, the action and an attunement value.
 */
package com.example.mymod.networking;

import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * A fuse or toggle asked for from the concept page; the attunement is only read by TOGGLE.
 */
public record ConceptDeconstructionActionPacket(String entryId, ConceptDeconstructionService.Action action, int attunement) {
    /**
     * The entry id is capped at 256 characters on both sides, the action travels by ordinal, and
     * the attunement travels as a variable-length int. The attunement is written for every action.
     */
    public ConceptDeconstructionActionPacket(FriendlyByteBuf buf) { this(buf.m_130136_(256), buf.m_130066_(ConceptDeconstructionService.Action.class), buf.m_130242_()); }
    public void toBytes(FriendlyByteBuf buf) { buf.m_130072_(entryId, 256); buf.m_130068_(action); buf.m_130130_(attunement); }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A request without a server player sender does nothing.
            if (player != null) ConceptDeconstructionService.handle(player, entryId, action, attunement);
        });
        context.setPacketHandled(true);
    }
}
