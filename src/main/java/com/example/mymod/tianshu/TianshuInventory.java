/*
 * Finds Tianshu sword stacks on a server player. A stack counts only when m_41619_ is false and
 * its item is a TianshuEdictSwordItem. mainHand and guardianController each pick one stack to act
 * on. carriedSwords collects every match from the f_35974_ and f_35976_ lists of the player's
 * inventory, and findByInstance searches that list by instance id. A miss returns
 * ItemStack.f_41583_, never null.
 */
package com.example.mymod.tianshu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class TianshuInventory {
    private TianshuInventory() {}
    public static boolean isSword(ItemStack stack) { return !stack.m_41619_() && stack.m_41720_() instanceof TianshuEdictSwordItem; }
    public static ItemStack mainHand(ServerPlayer player) { ItemStack stack = player.m_21205_(); return isSword(stack) ? stack : ItemStack.f_41583_; }
    // Priority: main hand, selected hotbar slot, off hand, then the rest of the hotbar.
    public static ItemStack guardianController(ServerPlayer player) {
        ItemStack main = player.m_21205_(); if (isSword(main)) return main;
        // Once the main hand misses, the selected slot f_35977_ is read by index; the hotbar loop
        // below then skips that index so it is not checked twice.
        int selected = player.m_150109_().f_35977_; ItemStack stack = player.m_150109_().m_8020_(selected); if (isSword(stack)) return stack;
        stack = player.m_21206_(); if (isSword(stack)) return stack;
        for (int i = 0; i < 9; i++) if (i != selected) { stack = player.m_150109_().m_8020_(i); if (isSword(stack)) return stack; }
        return ItemStack.f_41583_;
    }
    public static List<ItemStack> carriedSwords(ServerPlayer player) {
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack stack : player.m_150109_().f_35974_) if (isSword(stack)) result.add(stack);
        for (ItemStack stack : player.m_150109_().f_35976_) if (isSword(stack)) result.add(stack);
        return result;
    }
    /**
     * Uses the same slots as guardianController but does not read the main hand on its own: the
     * off hand first, then slots 0 to 8, stopping at the first sword.
     */
    public static boolean hasGuardianSword(ServerPlayer player) {
        if (isSword(player.m_21206_())) return true;
        for (int i = 0; i < 9; i++) if (isSword(player.m_150109_().m_8020_(i))) return true;
        return false;
    }
    public static ItemStack findByInstance(ServerPlayer player, UUID instanceId) {
        if (instanceId == null) return ItemStack.f_41583_;
        // A null id returns early. Otherwise each carried sword goes through instanceId, which
        // gives the tag a UUID.randomUUID() when INSTANCE_ID_KEY is missing, so the search can
        // alter stacks it does not return.
        for (ItemStack stack : carriedSwords(player)) if (instanceId.equals(TianshuItemData.instanceId(stack))) return stack;
        return ItemStack.f_41583_;
    }
}
