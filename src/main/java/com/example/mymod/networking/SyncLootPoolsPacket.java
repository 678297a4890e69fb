/*
 * Ships the whole loot-token screen state to a client in one message: three lists, two counters
 * and the active pool id. These are written and read in one fixed order, then handed to
 * LootTokenScreen.receivePoolSync on the main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenPoolInfo;
import com.example.mymod.LootToken.LootTokenScreen;
import com.example.mymod.LootToken.LootWarehouseViewEntry;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Everything the loot token screen shows: the unlocked pools, pity, token count, the archived
 * warehouse, and the active batch with the pool it came from.
 */
public record SyncLootPoolsPacket(List<LootTokenPoolInfo> pools, int pity, int tokens,
                                  List<LootWarehouseViewEntry> warehouse, List<ItemStack> active,
                                  ResourceLocation activePoolId) {
    /**
     * List.copyOf gives the packet its own unmodifiable lists, so later changes to the caller's
     * lists do not reach a built packet. It also throws a NullPointerException for a null list or
     * null element.
     */
    public SyncLootPoolsPacket { pools = List.copyOf(pools); warehouse = List.copyOf(warehouse); active = List.copyOf(active); }
    /**
     * Reads in exactly the order toBytes writes: pools, pity, tokens, warehouse, active stacks,
     * pool id.
     */
    public SyncLootPoolsPacket(FriendlyByteBuf buf) { this(buf.m_236845_(LootTokenPoolInfo::new), buf.m_130242_(), buf.m_130242_(), buf.m_236845_(LootWarehouseViewEntry::new), buf.m_236845_(FriendlyByteBuf::m_130267_), buf.m_130281_()); }
    public void toBytes(FriendlyByteBuf buf) {
        buf.m_236828_(pools, (b, pool) -> pool.write(b)); buf.m_130130_(pity); buf.m_130130_(tokens);
        buf.m_236828_(warehouse, (b, entry) -> entry.write(b)); buf.m_236828_(active, FriendlyByteBuf::m_130055_); buf.m_130085_(activePoolId);
    }
    /**
     * receivePoolSync runs in the queued task on the main thread, not on the network thread.
     */
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) { NetworkEvent.Context context = contextSupplier.get(); context.enqueueWork(() -> LootTokenScreen.receivePoolSync(pools, pity, tokens, warehouse, active, activePoolId)); context.setPacketHandled(true); }
}
