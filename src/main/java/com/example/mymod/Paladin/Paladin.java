/*
 * Item side of the Paladin. Using it on the server hands off to PaladinHandler.swearOath, the
 * tooltip appends the paladin legendary text, and the static refresh forwards to the handler's
 * attunement clamp.
 */
package com.example.mymod.Paladin;

import com.example.mymod.client.LegendaryTooltip;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The paladin's relic and weapon: using it swears the oath that PaladinHandler keeps (see there).
 */
public class Paladin extends Item {
    public Paladin(Properties properties) {
        super(properties);
    }

    /**
     * Re-applies the attunement-dependent shield size to a running crusade.
     */
    public static void refreshAttunement(ServerPlayer player) {
        // This only lowers the layer count of a running stage-2 crusade to the new maximum; it
        // never adds layers.
        PaladinHandler.refreshAttunement(player);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // The client reports success without checking anything; only the server runs swearOath.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(held, true);
        }
        // swearOath refuses when the player has no data, the stage is not 0, or either cooldown is
        // still running. The use then falls through to a fail result.
        if (player instanceof ServerPlayer serverPlayer && PaladinHandler.swearOath(serverPlayer)) {
            return InteractionResultHolder.m_19092_(held, false);
        }
        return InteractionResultHolder.m_19100_(held);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        super.m_7373_(stack, level, tooltip, flag);
        LegendaryTooltip.summaryOrDetail(tooltip, "tooltip.fantasyweapons.paladin");
    }
}
