/*
 * Describes a lock as an id, a priority and a set of permissions. By default a source denies every
 * action, forces no hotbar slot and closes containers.
 */
package com.example.mymod.action;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface ActionLockSource {
    String id();

    default int priority() {
        return 0;
    }

    default boolean allows(ActionType action) {
        return false;
    }

    default boolean allowsItemUse(ItemStack stack) {
        return allows(ActionType.USE_ITEM);
    }

    default int lockedHotbarSlot(ServerPlayer player) {
        return -1;
    }

    default boolean closesContainers() {
        return true;
    }

    /**
     * Every prune calls this method, and a false result removes the source before any lock
     * decision is made.
     */
    boolean isStillValid(ServerPlayer player);
}
