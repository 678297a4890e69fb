/*
 * Awards shatter_gods_crown to the server player who kills either a godified player or a living
 * entity that GodformSuppressionHandler reports as a godform target. The handler listens at lowest
 * priority, so other handlers see the death event first. It returns early on the client side.
 */
package com.example.mymod.Divine;

import com.example.mymod.YingJie.AdvancementHelper;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GodformSlayerAdvancementHandler {
    private GodformSlayerAdvancementHandler() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onGodformKill(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().f_46443_) {
            return;
        }

        if (victim instanceof Player player) {
            if (!GodformHandler.isGodified(player)) {
                return;
            }
        } else if (!GodformSuppressionHandler.isGodformTarget(victim)) {
            return;
        }

        Entity attacker = event.getSource().m_7639_();
        // When the credited entity is not a server player, the owner of the direct projectile is
        // used instead, so a player's arrow still counts for the kill.
        if (!(attacker instanceof ServerPlayer) && event.getSource().m_7640_() instanceof Projectile projectile) {
            attacker = projectile.m_19749_();
        }

        // A player who kills themselves earns nothing.
        if (attacker instanceof ServerPlayer serverPlayer && serverPlayer != victim) {
            AdvancementHelper.awardAdvancement(serverPlayer, "shatter_gods_crown");
        }
    }
}
