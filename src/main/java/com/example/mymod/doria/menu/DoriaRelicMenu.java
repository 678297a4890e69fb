/*
 * Shows the player's own inventory through slots that refuse every pickup and placement. It also
 * carries ids describing where the menu was opened from. The buffer constructor reads the source
 * slot, source id, active flag and session id in that order and passes them to the main
 * constructor, which lays out the slots. Callers map a menu slot to an inventory index with
 * inventorySlotForMenuSlot and then fetch the stack with inventoryStack.
 */
package com.example.mymod.doria.menu;

import com.example.mymod.MenuTypeInit;
import com.example.mymod.doria.DoriaRelicService;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Read-only player inventory host; no item may enter or leave this menu. */
public final class DoriaRelicMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final int sourceInventorySlot;
    private final UUID sourceId;
    private final boolean openedWithActiveRelic;
    private final UUID menuSessionId;

    public DoriaRelicMenu(int containerId, Inventory inventory, FriendlyByteBuf data) {
        this(containerId, inventory, data.m_130242_(), data.m_130259_(), data.readBoolean(),
                data.m_130259_());
    }

    public DoriaRelicMenu(int containerId, Inventory inventory, int sourceInventorySlot,
                          UUID sourceId, boolean openedWithActiveRelic, UUID menuSessionId) {
        super(MenuTypeInit.DORIA_RELIC_MENU.get(), containerId);
        this.inventory = inventory;
        this.sourceInventorySlot = sourceInventorySlot;
        this.sourceId = sourceId;
        this.openedWithActiveRelic = openedWithActiveRelic;
        this.menuSessionId = menuSessionId;
        // Menu slots 0 to 26 show inventory indices 9 to 35 in three rows of nine, 18 pixels
        // apart. For example, menu slot 10 is row 1, column 1, which is index 19 drawn at (35,
        // 86).
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new ReadOnlySlot(inventory, column + row * 9 + 9, 17 + column * 18, 68 + row * 18));
            }
        }
        // Menu slots 27 to 35 show indices 0 to 8 in one row at y 126.
        for (int column = 0; column < 9; column++) {
            m_38897_(new ReadOnlySlot(inventory, column, 17 + column * 18, 126));
        }
        // Menu slots 36 to 39 run down a column at x 188 with their indices reversed, so menu slot
        // 36 maps to index 39. Menu slot 40 then holds index 40.
        for (int armor = 0; armor < 4; armor++) {
            m_38897_(new ReadOnlySlot(inventory, 39 - armor, 188, 68 + armor * 18));
        }
        m_38897_(new ReadOnlySlot(inventory, 40, 212, 68));
    }

    /**
     * On the client, where f_46443_ is true, the menu always stays valid. On the server only a
     * ServerPlayer accepted by DoriaRelicService keeps it valid.
     */
    @Override
    public boolean m_6875_(Player player) {
        return player.m_9236_().f_46443_
                || (player instanceof ServerPlayer serverPlayer && DoriaRelicService.isMenuValid(serverPlayer, this));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    /**
     * Returns the inventory index behind a menu slot, or -1 for any index outside the slot list.
     * For example, menu slot 36 gives 39.
     */
    public int inventorySlotForMenuSlot(int menuSlot) {
        return menuSlot >= 0 && menuSlot < f_38839_.size() ? f_38839_.get(menuSlot).getSlotIndex() : -1;
    }

    /**
     * Reads straight from the inventory and returns the empty stack for any index outside its
     * size.
     */
    public ItemStack inventoryStack(int inventorySlot) {
        return inventorySlot >= 0 && inventorySlot < inventory.m_6643_()
                ? inventory.m_8020_(inventorySlot) : ItemStack.f_41583_;
    }

    public int sourceInventorySlot() { return sourceInventorySlot; }
    public UUID sourceId() { return sourceId; }
    public boolean openedWithActiveRelic() { return openedWithActiveRelic; }
    public UUID menuSessionId() { return menuSessionId; }

    /**
     * Both overrides answer false, so no stack can be taken from or placed into any of the 41
     * slots.
     */
    private static final class ReadOnlySlot extends Slot {
        private ReadOnlySlot(Inventory inventory, int index, int x, int y) {
            super(inventory, index, x, y);
        }

        @Override
        public boolean m_8010_(Player player) {
            return false;
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return false;
        }
    }
}
