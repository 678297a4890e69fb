/*
 * Server-to-client snapshot for the weapon appearance screen: which view to show, whether to open
 * the screen, candidate items, the selected stack, counters and result flags. The candidate list
 * is written inline right after entryId. toBytes and the buffer constructor must keep the same
 * field order. handle queues ClientPacketHandler.updateWeaponAppearance on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.client.ClientPacketHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

public record WeaponAppearanceSnapshotPacket(
        byte view,
        boolean openScreen,
        String entryId,
        List<Candidate> candidates,
        UUID instanceId,
        ItemStack selectedStack,
        int currencyCount,
        int lootTokenCount,
        boolean critical,
        boolean confirmationRequired,
        int changedMask,
        int unlockedSlot,
        String messageKey) {
    /**
     * Values carried in the view byte.
     */
    public static final byte SELECTION = 0;
    public static final byte REFORGE = 1;
    private static final UUID EMPTY_ID = new UUID(0L, 0L);

    /**
     * Runs for both construction paths. candidates becomes an unmodifiable copy, selectedStack is
     * replaced by its m_41777_ result, and a null messageKey becomes an empty string. A null
     * candidates list or selectedStack fails here.
     */
    public WeaponAppearanceSnapshotPacket { candidates = List.copyOf(candidates); selectedStack = selectedStack.m_41777_(); messageKey = messageKey == null ? "" : messageKey; }
    /**
     * Java evaluates arguments left to right, which makes this a sequential read in the same order
     * as toBytes.
     */
    public WeaponAppearanceSnapshotPacket(FriendlyByteBuf buf) { this(buf.readByte(), buf.readBoolean(), buf.m_130136_(128), readCandidates(buf), buf.m_130259_(), buf.m_130267_(), buf.m_130242_(), buf.m_130242_(), buf.readBoolean(), buf.readBoolean(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(256)); }
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeByte(view); buf.writeBoolean(openScreen); buf.m_130072_(entryId, 128);
        // Only the first 64 candidates are sent; any extras are dropped without error.
        int count = Math.min(64, candidates.size()); buf.m_130130_(count);
        for (int i = 0; i < count; i++) { Candidate c=candidates.get(i); buf.m_130072_(c.entryId(),128); buf.m_130077_(c.instanceId()); buf.m_130130_(c.inventorySlot()); buf.m_130055_(c.stack()); }
        buf.m_130077_(instanceId == null ? EMPTY_ID : instanceId); buf.m_130055_(selectedStack); buf.m_130130_(currencyCount); buf.m_130130_(lootTokenCount); buf.writeBoolean(critical); buf.writeBoolean(confirmationRequired); buf.m_130130_(changedMask); buf.m_130130_(unlockedSlot); buf.m_130072_(messageKey, 256);
    }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) { NetworkEvent.Context context = contextSupplier.get(); context.enqueueWork(() -> ClientPacketHandler.updateWeaponAppearance(this)); context.setPacketHandled(true); }
    /**
     * A bad count is clamped rather than rejected, e.g. -5 reads zero candidates and 100 reads 64.
     */
    private static List<Candidate> readCandidates(FriendlyByteBuf buf) { int count=Math.min(64,Math.max(0,buf.m_130242_())); List<Candidate> candidates=new ArrayList<>(count); for(int i=0;i<count;i++) candidates.add(new Candidate(buf.m_130136_(128),buf.m_130259_(),buf.m_130242_(),buf.m_130267_())); return List.copyOf(candidates); }
    /**
     * A null entryId becomes empty. The stack is replaced by its own m_41777_ result, so a null
     * stack fails construction.
     */
    public record Candidate(String entryId, UUID instanceId, int inventorySlot, ItemStack stack) { public Candidate { entryId=entryId==null?"":entryId; stack=stack.m_41777_(); } }
}
