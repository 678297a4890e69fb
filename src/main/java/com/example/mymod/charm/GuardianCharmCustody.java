/*
 * Finds the actual stack of the bound charm, not a copy, by checking the inventory, then the
 * offhand, then the cursor. A stack matches when its item is of the given class and its stored
 * instance id equals boundId. A null boundId or no match returns the empty stack.
 */
package com.example.mymod.charm;

import java.util.UUID;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class GuardianCharmCustody {

    private GuardianCharmCustody() {
    }

    public static ItemStack findBound(UUID boundId, Class<? extends Item> charmClass, Iterable<ItemStack> inventory,
            Iterable<ItemStack> offhand, ItemStack cursor) {
        if (boundId == null) {
            return ItemStack.f_41583_;
        }
        for (ItemStack stack : inventory) {
            if (isBoundCharm(stack, boundId, charmClass)) {
                return stack;
            }
        }
        for (ItemStack stack : offhand) {
            if (isBoundCharm(stack, boundId, charmClass)) {
                return stack;
            }
        }
        return isBoundCharm(cursor, boundId, charmClass) ? cursor : ItemStack.f_41583_;
    }

    private static boolean isBoundCharm(ItemStack stack, UUID boundId, Class<? extends Item> charmClass) {
        // Stacks without an instance id never match.
        return stack != null && charmClass.isInstance(stack.m_41720_())
                && GuardianCharmIdentity.readInstanceId(stack).filter(boundId::equals).isPresent();
    }
}
