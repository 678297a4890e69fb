/*
 * An item that, when used by a server-side player, opens the lobby for that player through
 * GentlemanManager.open; its tooltip shows two grey italic lore lines, a blank line and a gold
 * line, each from a translation key.
 */
package com.example.mymod.gentleman;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The Gentleman's Invitation: using it opens the gentleman's lobby.
 */
public final class GentlemanInvitationItem extends Item {
    public GentlemanInvitationItem(Properties properties) { super(properties); }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        // A client-side player object is ignored, so the lobby is opened only from the server.
        if (player instanceof ServerPlayer sp) GentlemanManager.open(sp);
        // The held stack is returned as the result, with the outcome picked from the level's side
        // flag; nothing here uses up the item.
        return InteractionResultHolder.m_19092_(player.m_21120_(hand), level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.gentleman_invitation.lore1")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.gentleman_invitation.lore2")
                .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.add(Component.m_237119_());
        tooltip.add(Component.m_237115_("tooltip.fantasyweapons.gentleman_invitation").m_130940_(ChatFormatting.GOLD));
    }
}
