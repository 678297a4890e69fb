/*
 * Defines an axe whose tier, damage, speed and properties all come from its caller, plus a static
 * Forge hurt listener. When a hurt event's m_7640_ entity is a player on the server whose m_21205_
 * stack is the registered axe, the hurt entity is set on fire.
 */
package com.example.mymod.adventurer.weapon;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Tier;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adventurer axe from the loot token pool. Every blow struck with it sets the target alight for
 * 4 seconds.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class IncendiaryAxe extends AxeItem {
    private static final int BURN_SECONDS = 4;

    public IncendiaryAxe(Tier tier, float attackDamage, float attackSpeed, Properties properties) {
        super(tier, attackDamage, attackSpeed, properties);
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getSource().m_7640_() instanceof Player player
                && !player.m_9236_().f_46443_
                && player.m_21205_().m_150930_(MyMod.INCENDIARY_AXE.get())) {
            // The count is passed as seconds, 4, not ticks; each qualifying hurt event applies it
            // again.
            event.getEntity().m_20254_(BURN_SECONDS);
        }
    }
}
