/*
 * Client-to-server request naming an appearance entry and an action, with an optional instance id
 * and slot. handle runs on the main thread and forwards to WeaponAppearanceService.handle only
 * when the context has a sending player.
 */
package com.example.mymod.networking;

import com.example.mymod.appearance.WeaponAppearanceService;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record WeaponAppearanceActionPacket(String entryId, WeaponAppearanceService.Action action, UUID instanceId, int slot) {
    /**
     * All-zero UUID used when no instance is given. Both toBytes and handle replace a null
     * instanceId with it, so neither the wire nor the service sees null.
     */
    private static final UUID EMPTY_ID = new UUID(0L, 0L);
    /**
     * Short form for actions without a target: the instance becomes EMPTY_ID and the slot -1.
     */
    public WeaponAppearanceActionPacket(String entryId, WeaponAppearanceService.Action action) { this(entryId, action, EMPTY_ID, -1); }
    /**
     * Reads the fields in the order toBytes writes them, with the same 128 limit on entryId.
     */
    public WeaponAppearanceActionPacket(FriendlyByteBuf buf) { this(buf.m_130136_(128), buf.m_130066_(WeaponAppearanceService.Action.class), buf.m_130259_(), buf.m_130242_()); }
    public void toBytes(FriendlyByteBuf buf) { buf.m_130072_(entryId, 128); buf.m_130068_(action); buf.m_130077_(instanceId == null ? EMPTY_ID : instanceId); buf.m_130130_(slot); }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player != null) WeaponAppearanceService.handle(player, entryId, action, instanceId == null ? EMPTY_ID : instanceId, slot);
        });
        context.setPacketHandled(true);
    }
}
