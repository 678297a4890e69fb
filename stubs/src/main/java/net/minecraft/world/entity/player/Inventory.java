// Stand-in for Minecraft's Inventory: just what this mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** The player's 36 slots (0-8 the hotbar), 4 armour slots (feet to head) and the offhand. */
public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35975_ = NonNullList.m_122780_(4, ItemStack.f_41583_);
    public final NonNullList<ItemStack> f_35976_ = NonNullList.m_122780_(1, ItemStack.f_41583_);
    private final List<NonNullList<ItemStack>> compartments = List.of(f_35974_, f_35975_, f_35976_);
    public int f_35977_;
    /** Official names, as victory/VictoryCombatHandler uses them: the same list, and the selected slot kept in step. */
    public final NonNullList<ItemStack> items = f_35974_;
    public int selected;
    private int syncedSelected;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) { this.f_35978_ = player; }

    /** Reconciles selected and f_35977_: the one written since the last call wins. */
    public int standInSelected() {
        // If both fields were written since the last call, the write to selected wins and the
        // other is lost; a read of either before this runs may still see the old slot.
        if (selected != syncedSelected) f_35977_ = selected;
        syncedSelected = selected = f_35977_;
        return f_35977_;
    }

    public ItemStack m_36056_() { standInSelected(); return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_; }
    public static int m_36059_() { return 9; }
    public static boolean m_36045_(int slot) { return slot >= 0 && slot < 9; }

    public int m_36050_() {
        for (int i = 0; i < f_35974_.size(); i++) if (f_35974_.get(i).m_41619_()) return i;
        return -1;
    }

    private int slotWithRemainingSpace(ItemStack stack) {
        if (fits(m_8020_(f_35977_), stack)) return f_35977_;
        if (fits(m_8020_(40), stack)) return 40;
        for (int i = 0; i < f_35974_.size(); i++) if (fits(f_35974_.get(i), stack)) return i;
        return -1;
    }

    private static boolean fits(ItemStack into, ItemStack stack) {
        return !into.m_41619_() && ItemStack.m_150942_(into, stack) && into.m_41753_() && into.m_41613_() < into.m_41741_();
    }

    /** Adds as much of the stack as fits (merging first, then free slots); true when all of it went in. */
    public boolean m_36054_(ItemStack stack) { return m_36040_(-1, stack); }

    /**
     * Unlike the game, the slot argument counts only in the first branch, and other stacks are
     * placed by search alone; the game also returns true once any part was taken, while this
     * returns true only when none is left.
     */
    public boolean m_36040_(int slot, ItemStack stack) {
        if (stack.m_41619_()) return false;
        if (stack.m_41768_()) {
            if (slot == -1) slot = m_36050_();
            if (slot < 0) return false;
            f_35974_.set(slot, stack.m_41777_());
            stack.m_41764_(0);
            return true;
        }
        while (!stack.m_41619_()) {
            int target = slotWithRemainingSpace(stack);
            if (target == -1) target = m_36050_();
            if (target == -1) break;
            ItemStack there = m_8020_(target);
            if (there.m_41619_()) {
                m_6836_(target, stack.m_41777_());
                stack.m_41764_(0);
            } else {
                int moved = Math.min(stack.m_41613_(), there.m_41741_() - there.m_41613_());
                there.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        return stack.m_41619_();
    }

    public void m_150079_(ItemStack stack) {
        m_36054_(stack);
        if (!stack.m_41619_()) f_35978_.m_36176_(stack, false);
    }

    public void m_36057_(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == stack) {
                    list.set(i, ItemStack.f_41583_);
                    return;
                }
            }
        }
    }

    public boolean m_36063_(ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack s : list) if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) return true;
        }
        return false;
    }

    public boolean m_216874_(Predicate<ItemStack> predicate) {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack s : list) if (predicate.test(s)) return true;
        }
        return false;
    }

    /** Removes up to max matching items (all when max is -1) and returns how many matched. */
    public int m_36022_(Predicate<ItemStack> predicate, int max, Container crafting) {
        // Unlike the game, the stack carried in the player's open menu is neither counted nor
        // cleared.
        int count = 0;
        boolean countOnly = max == 0;
        for (int slot = 0; slot < m_6643_(); slot++) {
            ItemStack stack = m_8020_(slot);
            if (stack.m_41619_() || !predicate.test(stack)) continue;
            int take = max < 0 ? stack.m_41613_() : Math.min(max - count, stack.m_41613_());
            count += countOnly ? stack.m_41613_() : take;
            if (!countOnly) {
                stack.m_41774_(take);
                if (stack.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
                if (max > 0 && count >= max) return count;
            }
        }
        if (crafting != null) {
            for (int slot = 0; slot < crafting.m_6643_(); slot++) {
                ItemStack stack = crafting.m_8020_(slot);
                if (stack.m_41619_() || !predicate.test(stack)) continue;
                int take = max < 0 ? stack.m_41613_() : Math.min(max - count, stack.m_41613_());
                count += countOnly ? stack.m_41613_() : take;
                if (!countOnly) {
                    stack.m_41774_(take);
                    if (max > 0 && count >= max) return count;
                }
            }
        }
        return count;
    }

    public ItemStack m_36052_(int slot) { return f_35975_.get(slot); }

    public void m_36068_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                // The game passes the selected flag for a matching index in every compartment, not
                // only in the main list.
                if (!stack.m_41619_()) stack.m_41666_(f_35978_.m_9236_(), f_35978_, i, f_35977_ == i && list == f_35974_);
            }
        }
    }

    public void m_36071_() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                ItemStack stack = list.get(i);
                if (!stack.m_41619_()) {
                    f_35978_.standInDeathDrop(stack);
                    list.set(i, ItemStack.f_41583_);
                }
            }
        }
    }

    public void m_36006_(Inventory other) {
        for (int i = 0; i < m_6643_(); i++) m_6836_(i, other.m_8020_(i));
        this.f_35977_ = other.f_35977_;
    }

    /**
     * The game writes Slot as a byte, with armour from 100 and the offhand from 150; this writes
     * the container index (36-39 armour, 40 offhand), so the two formats do not match.
     */
    public ListTag m_36026_(ListTag list) {
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("Slot", i);
            stack.m_41739_(tag);
            list.add(tag);
        }
        return list;
    }

    public void m_36035_(ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            ItemStack stack = ItemStack.m_41712_(tag);
            if (!stack.m_41619_()) m_6836_(tag.m_128451_("Slot"), stack);
        }
    }

    // ---- Container: slots 0-35 items, 36-39 armour, 40 offhand

    @Override
    public int m_6643_() { return f_35974_.size() + f_35975_.size() + f_35976_.size(); }

    @Override
    public boolean m_7983_() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack s : list) if (!s.m_41619_()) return false;
        return true;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list.get(slot);
            slot -= list.size();
        }
        return ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || amount <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.m_41620_(amount);
        if (stack.m_41619_()) m_6836_(slot, ItemStack.f_41583_);
        return taken;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        ItemStack stack = m_8020_(slot);
        m_6836_(slot, ItemStack.f_41583_);
        return stack;
    }

    @Override
    public void m_6596_() { ++this.timesChanged; }

    public int m_36072_() { return timesChanged; }

    @Override
    public boolean m_6542_(Player player) { return !f_35978_.m_213877_() && player.m_20280_(f_35978_) <= 64.0D; }

    @Override
    public void m_6211_() {
        for (NonNullList<ItemStack> list : compartments) for (int i = 0; i < list.size(); i++) list.set(i, ItemStack.f_41583_);
    }

    // Official names, as victory/VictoryCombatHandler calls them.
    public ItemStack getItem(int slot) { return m_8020_(slot); }
    public void setChanged() { m_6596_(); }
    public int getContainerSize() { return m_6643_(); }
    public void setItem(int slot, ItemStack stack) { m_6836_(slot, stack); }
}
