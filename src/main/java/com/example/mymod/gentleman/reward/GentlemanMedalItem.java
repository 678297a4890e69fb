package com.example.mymod.gentleman.reward;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Gentleman's medal: the duel's reward and the shop's currency. Using it opens the medal shop.
 */
public final class GentlemanMedalItem extends Item {
    public GentlemanMedalItem(Properties properties) { super(properties); }

    /**
     * No medal is spent by opening the shop; only a purchase takes them.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer sp) GentlemanRewardService.openShop(sp, "");
        // The held stack comes back unchanged, so using the medal never lowers its count.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }
}
