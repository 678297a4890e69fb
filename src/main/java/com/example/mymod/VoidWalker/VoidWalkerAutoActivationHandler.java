/*
 * Starts a void walk in place of a killing blow. Lethal damage to a server player who carries the
 * item, and who has no other source of survival ready, is cancelled once
 * VoidWalkerStateHandler.startAutomatic accepts. The automatic cooldown and any health change are
 * left to that handler.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.Paladin.PaladinHandler;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.charm.GuardianCharmHandler;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoidWalkerAutoActivationHandler {
    private VoidWalkerAutoActivationHandler() {
    }

    /**
     * Lowest priority makes this listener run after the others, so the amount compared with health
     * is the one those listeners leave behind.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Only lethal damage (at or above health plus absorption) triggers the automatic escape
        if (BaoshiLifeBridge.active(event.getEntity()) || !(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()
            || event.getAmount() <= 0.0F || event.getAmount() < player.m_21223_() + player.m_6103_() || player.m_21224_()) {
            return;
        }
        // Damage from the tribulation lightning source is never escaped this way.
        if (event.getSource().m_276093_(ModDamageSources.TRIBULATION_LIGHTNING)) {
            return;
        }
        // If the guardian charm can resurge, or a paladin sacrifice is active, those take the hit
        // instead and no session starts.
        if (GuardianCharmHandler.canResurge(player) || PaladinHandler.isSacrificeActive(player)) {
            return;
        }

        ItemStack walker = findVoidWalker(player);
        // With no Void Walker carried, or when startAutomatic refuses, the damage goes through.
        // Example: 6 health plus 4 absorption against a 10-damage hit passes the lethal test, and
        // the hit is cancelled only if a session starts.
        if (walker.m_41619_() || !VoidWalkerStateHandler.startAutomatic(player)) {
            return;
        }
        // Cancelling discards the whole hit, so the player enters the session at the health they
        // had before it.
        event.setCanceled(true);
    }

    /**
     * Searches two inventory lists in order and returns the first matching stack, or the empty
     * stack when neither holds the item.
     */
    private static ItemStack findVoidWalker(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(MyMod.VOID_WALKER.get())) {
                return stack;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(MyMod.VOID_WALKER.get())) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }
}
