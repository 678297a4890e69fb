package com.example.mymod.LootToken.client;

import com.example.mymod.networking.LootWarehouseActionPacket;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** The things the warp interface asks of the screen that hosts it. */
public interface WarpHost {
    /** Request loot for the given count and loot id. */
    void requestLoot(int tokens, ResourceLocation loot);

    /** Fire a warehouse action with the given amount. */
    void warehouseAction(LootWarehouseActionPacket.Action action, long tokens);

    /** Close the warp. */
    void close();

    /** The player's id, or null when there is none. */
    @Nullable
    UUID playerId();
}
