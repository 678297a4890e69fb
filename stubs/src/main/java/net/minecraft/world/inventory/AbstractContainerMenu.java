// Stand-in for Minecraft's AbstractContainerMenu: just what this mod calls.
package net.minecraft.world.inventory;

import javax.annotation.Nullable;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    @Nullable
    private final MenuType<?> menuType;
    public final int f_38840_;
    private ItemStack carried = ItemStack.f_41583_;
    private int stateId;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    public MenuType<?> m_6772_() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    public Slot m_38853_(int index) { return f_38839_.get(index); }

    public ItemStack m_142621_() { return carried; }
    public void m_142503_(ItemStack stack) { this.carried = stack; }
    public int m_182424_() { return stateId; }
    public int m_182425_() { return stateId = stateId + 1 & 32767; }

    /**
     * Empty here, so slot changes never reach listeners as they do in the game's broadcast.
     */
    public void m_38946_() { }
    public void broadcastChanges() { m_38946_(); }
    public void m_182423_() { m_182425_(); }

    public abstract ItemStack m_7648_(Player player, int index);

    public abstract boolean m_6875_(Player player);

    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            player.m_150109_().m_150079_(carried);
            carried = ItemStack.f_41583_;
        }
    }

    /** A click on a slot: pick up, place, swap and quick-move, as the game's inventory handles them. */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        if (slotId < 0 || slotId >= f_38839_.size()) {
            // A stack dropped outside the window is deleted here, not thrown into the world as in
            // the game.
            if (slotId == -999 && clickType == ClickType.PICKUP && !carried.m_41619_()) {
                carried = ItemStack.f_41583_;
            }
            return;
        }
        Slot slot = f_38839_.get(slotId);
        if (clickType == ClickType.QUICK_MOVE) {
            if (slot.m_8010_(player)) {
                // Runs once; the game repeats the quick-move while the slot keeps the same item.
                m_7648_(player, slotId);
            }
            return;
        }
        if (clickType == ClickType.SWAP) {
            ItemStack hotbar = player.m_150109_().m_8020_(button);
            ItemStack inSlot = slot.m_7993_();
            if ((hotbar.m_41619_() || slot.m_5857_(hotbar)) && (inSlot.m_41619_() || slot.m_8010_(player))) {
                player.m_150109_().m_6836_(button, inSlot.m_41777_());
                slot.m_5852_(hotbar.m_41777_());
            }
            return;
        }
        // Clone, throw and drag clicks are ignored, and pickup-all never gathers matching stacks
        // as it does in the game.
        if (clickType != ClickType.PICKUP && clickType != ClickType.PICKUP_ALL) {
            return;
        }
        ItemStack inSlot = slot.m_7993_();
        if (inSlot.m_41619_()) {
            if (!carried.m_41619_() && slot.m_5857_(carried)) {
                int amount = button == 0 ? carried.m_41613_() : 1;
                slot.m_5852_(carried.m_41620_(Math.min(amount, slot.m_5866_(carried))));
            }
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                int amount = button == 0 ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                carried = slot.m_6201_(amount);
                slot.m_142406_(player, carried);
            } else if (slot.m_5857_(carried)) {
                if (ItemStack.m_150942_(inSlot, carried)) {
                    int moved = Math.min(button == 0 ? carried.m_41613_() : 1, slot.m_5866_(carried) - inSlot.m_41613_());
                    if (moved > 0) {
                        inSlot.m_41769_(moved);
                        carried.m_41774_(moved);
                        slot.m_6654_();
                    }
                } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                    slot.m_5852_(carried);
                    carried = inSlot;
                }
            }
        }
    }
}
