/*
 * Lets the item start or end a void walk. On server-side use it ends an active session early
 * through VoidWalkerStateHandler, or reports a cooldown, or starts a manual session. The per-slot
 * callback keeps a "Unique" marker on the stack, and the tooltip comes from LegendaryTooltip. The
 * session itself, with its timers and game mode, is kept in VoidWalkerStateHandler and not on the
 * item.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.client.LegendaryTooltip;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class VoidWalker extends Item {
    public VoidWalker(Properties properties) {
        super(properties);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        // The "Unique" string is written only when the stack has no tag or its tag lacks that key,
        // so a value already there is never overwritten.
        if (!stack.m_41782_() || !stack.m_41783_().m_128441_("Unique")) {
            stack.m_41784_().m_128359_("Unique", "void");
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // The client returns at once without checking anything; every state change below happens
        // on the server.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(held, true);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19100_(held);
        }

        if (VoidWalkerStateHandler.isActive(player)) {
            // While a session runs, using the item only ends it when requestReturn accepts;
            // otherwise the player is told the effect is already active.
            if (VoidWalkerStateHandler.requestReturn(serverPlayer)) {
                return InteractionResultHolder.m_19092_(held, false);
            }
            player.m_213846_(Component.m_237115_("message.fantasyweapons.void_walker.already_active"));
            return InteractionResultHolder.m_19100_(held);
        }

        int cooldown = VoidWalkerStateHandler.remainingCooldownTicks(player);
        // Both the stored cooldown timer and the item's cooldown tracker can block a start, so
        // either one alone is enough to refuse.
        if (cooldown > 0 || player.m_36335_().m_41519_(this)) {
            // Ticks are shown as whole seconds rounded up and never below 1: 21 ticks gives (21 +
            // 19) / 20 = 2, and a zero stored timer with only the item cooldown running gives
            // max(1, 0) = 1.
            player.m_213846_(Component.m_237110_("message.fantasyweapons.void_walker.cooldown", new Object[]{Math.max(1, (cooldown + 19) / 20)}));
            return InteractionResultHolder.m_19100_(held);
        }

        // startManual runs its own checks (active, cooldown, spectator mode, action lock) and can
        // still refuse after the checks above pass.
        if (!VoidWalkerStateHandler.startManual(serverPlayer)) {
            player.m_213846_(Component.m_237115_("message.fantasyweapons.void_walker.unavailable"));
            return InteractionResultHolder.m_19100_(held);
        }
        return InteractionResultHolder.m_19092_(held, false);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        super.m_7373_(stack, level, tooltipComponents, isAdvanced);
        LegendaryTooltip.summaryOrDetail(tooltipComponents, "tooltip.fantasyweapons.void_walker");
    }
}
