/*
 * Carries one pool's display data to the client. write puts the id, title, icon and featured list
 * on the buffer in that order, and the buffer constructor reads them back in the same order.
 */
package com.example.mymod.LootToken;

import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * What the client shows of one pool: the client-side twin of LootTokenPools.PoolDefinition.
 */
public record LootTokenPoolInfo(ResourceLocation id, Component title, ItemStack icon, List<ItemStack> featuredItems) {
    public LootTokenPoolInfo {
        // The featured list is copied into an unmodifiable list, so later changes to the caller's
        // list do not reach the record.
        featuredItems = List.copyOf(featuredItems);
    }

    public LootTokenPoolInfo(FriendlyByteBuf buf) {
        this(buf.m_130281_(), buf.m_130238_(), buf.m_130267_(), buf.m_236845_(FriendlyByteBuf::m_130267_));
    }

    public void write(FriendlyByteBuf buf) {
        buf.m_130085_(id);
        buf.m_130083_(title);
        buf.m_130055_(icon);
        buf.m_236828_(featuredItems, FriendlyByteBuf::m_130055_);
    }

    public boolean isNormalPool() {
        return LootTokenPools.NORMAL_POOL_ID.equals(id);
    }
}
