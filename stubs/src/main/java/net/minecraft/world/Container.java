// Stand-in for Minecraft's Container: just what this mod calls.
package net.minecraft.world;

import java.util.function.Predicate;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public interface Container extends Clearable {
    int m_6643_();
    boolean m_7983_();
    ItemStack m_8020_(int slot);
    ItemStack m_7407_(int slot, int amount);
    ItemStack m_8016_(int slot);
    void m_6836_(int slot, ItemStack stack);
    void m_6596_();
    boolean m_6542_(Player player);

    default int m_6893_() { return 64; }

    default int getContainerSize() { return m_6643_(); }

    default ItemStack getItem(int slot) { return m_8020_(slot); }

    default void setItem(int slot, ItemStack stack) { m_6836_(slot, stack); }

    default void setChanged() { m_6596_(); }

    default int m_18947_(Item item) {
        int count = 0;
        for (int i = 0; i < m_6643_(); i++) {
            ItemStack stack = m_8020_(i);
            if (stack.m_41720_() == item) {
                count += stack.m_41613_();
            }
        }
        return count;
    }

    default boolean m_216874_(Predicate<ItemStack> predicate) {
        for (int i = 0; i < m_6643_(); i++) {
            if (predicate.test(m_8020_(i))) {
                return true;
            }
        }
        return false;
    }
}
