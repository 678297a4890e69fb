// Stand-in for Minecraft's InventoryMenu: just what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");
    private static final EquipmentSlot[] SLOT_IDS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private final TransientCraftingContainer craftSlots = new TransientCraftingContainer(this, 2, 2);
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        // A plain one-slot container, so no crafting result ever appears, unlike the game's result
        // slot.
        m_38897_(new Slot(new net.minecraft.world.SimpleContainer(1), 0, 154, 28));
        for (int i = 0; i < 4; i++) {
            m_38897_(new Slot(craftSlots, i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        }
        for (int i = 0; i < 4; i++) {
            EquipmentSlot slot = SLOT_IDS[i];
            // Armor can be taken off even with curse of binding, which the game forbids outside
            // creative mode.
            m_38897_(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override
                public int m_6641_() { return 1; }

                @Override
                public boolean m_5857_(ItemStack stack) { return stack.m_41720_() instanceof ArmorItem armor && armor.m_40402_() == slot; }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(inventory, column + (row + 1) * 9, 8 + column * 18, 84 + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, 8 + column * 18, 142));
        }
        m_38897_(new Slot(inventory, 40, 77, 62));
    }

    public CraftingContainer m_39730_() { return craftSlots; }

    @Override
    public boolean m_6875_(Player player) { return true; }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        int from = index >= 9 && index < 36 ? 36 : 9;
        int to = index >= 9 && index < 36 ? 45 : 36;
        // Moves only into empty slots and never merges into partial stacks as the game does.
        for (int i = from; i < to && !stack.m_41619_(); i++) {
            Slot target = f_38839_.get(i);
            if (!target.m_6657_() && target.m_5857_(stack)) {
                target.m_5852_(stack.m_41620_(stack.m_41613_()));
            }
        }
        slot.m_6654_();
        return stack.m_41613_() == copy.m_41613_() ? ItemStack.f_41583_ : copy;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        for (int i = 0; i < craftSlots.m_6643_(); i++) {
            ItemStack left = craftSlots.m_8016_(i);
            if (!left.m_41619_()) {
                player.m_150109_().m_150079_(left);
            }
        }
    }
}
