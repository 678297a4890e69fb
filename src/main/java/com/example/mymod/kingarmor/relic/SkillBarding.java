/*
 * Builds and recognises horse-armor stacks carrying the boolean TAG, so skill barding can be told
 * apart from plain armor of the same item.
 */
package com.example.mymod.kingarmor.relic;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Horse armor marked with the skill barding tag. */
public final class SkillBarding {
    public static final String TAG = "fantasyweapons_barding";

    private SkillBarding() {}

    public static ItemStack armor() {
        ItemStack armor = new ItemStack(Items.f_42652_);
        armor.m_41784_().m_128379_(TAG, true);
        return armor;
    }

    public static boolean marked(ItemStack stack) {
        // Checks for a tag first, so stacks without a tag return false.
        return stack.m_41782_() && stack.m_41783_().m_128471_(TAG);
    }
}
