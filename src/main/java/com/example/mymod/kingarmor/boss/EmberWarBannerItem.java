/*
 * Using the item on the server opens the Ember Throne party lobby for that player; on the client,
 * use only returns a result for the same stack.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** The key of the Ember Throne: using it opens the party lobby. It is not used up. */
public final class EmberWarBannerItem extends Item {
    public EmberWarBannerItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The lobby opens only for a server player, so the client-side call skips straight to the
        // result.
        if (player instanceof ServerPlayer serverPlayer) {
            EmberThroneRoomManager.openLobby(serverPlayer);
        }
        // Hands back the same stack unshrunk on both sides.
        return InteractionResultHolder.m_19092_(stack, level.m_5776_());
    }
}
