/*
 * Server-to-client result of one draw: the pulled stacks in order, the pool id, and the pity and
 * token counts after it. All four go to LootTokenScreen.receiveLoot on the client main thread.
 */
package com.example.mymod.networking;

import com.example.mymod.LootToken.LootTokenScreen;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * The results of one draw, in pull order, with the pity and token count after it.
 */
public record SendLootResultPacket(List<ItemStack> items, ResourceLocation poolId, int pity, int tokens) {
    /**
     * The immutable copy keeps later changes to the sender's list out of the packet; a null list
     * or element throws.
     */
    public SendLootResultPacket { items = List.copyOf(items); }
    public SendLootResultPacket(FriendlyByteBuf buf) { this(buf.m_236845_(FriendlyByteBuf::m_130267_), buf.m_130281_(), buf.m_130242_(), buf.m_130242_()); }
    /**
     * Stacks go as a length-prefixed list, each through the item stack writer, followed by the
     * pool id and two var-ints.
     */
    public void toBytes(FriendlyByteBuf buf) { buf.m_236828_(items, FriendlyByteBuf::m_130055_); buf.m_130085_(poolId); buf.m_130130_(pity); buf.m_130130_(tokens); }
    public void handle(Supplier<NetworkEvent.Context> contextSupplier) { NetworkEvent.Context context = contextSupplier.get(); context.enqueueWork(() -> LootTokenScreen.receiveLoot(items, poolId, pity, tokens)); context.setPacketHandled(true); }
}
