// Stand-in for Forge's IForgeItemStack: just what this mod calls.
package net.minecraftforge.common.extensions;

import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

/** Implemented by ItemStack. */
public interface IForgeItemStack {
    /** What the stack's item can do: axes dig as axes, swords as swords. */
    default boolean canPerformAction(ToolAction toolAction) {
        // Forge asks the item; here only digging counts.
        Object item = ((ItemStack) (Object) this).m_41720_();
        return item instanceof AxeItem ? toolAction == ToolActions.AXE_DIG
                : item instanceof SwordItem && toolAction == ToolActions.SWORD_DIG;
    }
}
