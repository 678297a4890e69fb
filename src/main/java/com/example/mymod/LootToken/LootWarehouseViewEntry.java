package com.example.mymod.LootToken;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * One archived warehouse entry as the client sees it. The count may exceed a stack's size.
 */
public record LootWarehouseViewEntry(long id, ItemStack stack, int count) {
    public LootWarehouseViewEntry(FriendlyByteBuf buf) {
        this(buf.m_130258_(), buf.m_130267_(), buf.m_130242_());
    }

    /**
     * Fields are written in the order the buffer constructor reads them, so changing one order
     * breaks the other.
     */
    public void write(FriendlyByteBuf buf) {
        buf.m_130103_(id);
        buf.m_130055_(stack);
        buf.m_130130_(count);
    }
}
