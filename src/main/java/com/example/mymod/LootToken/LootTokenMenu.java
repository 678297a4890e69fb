package com.example.mymod.LootToken;

import com.example.mymod.MenuTypeInit;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * The loot token screen's menu. It has no slots: draws and the warehouse travel as packets.
 */
public class LootTokenMenu extends AbstractContainerMenu {
    public LootTokenMenu(int containerId, Inventory inventory) {
        super(MenuTypeInit.LOOT_TOKEN_MENU.get(), containerId);
    }

    @Override
    public boolean m_6875_(Player player) {
        return true;
    }

    /**
     * There are no slots, so shift-click never moves anything.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Returning the empty stack ends any shift-click loop at once.
        return ItemStack.f_41583_;
    }
}
