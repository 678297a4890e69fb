package com.example.mymod.adventurer.weapon;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adventurer sword from the loot token pool. It drains the soul of what it strikes: the wielder
 * heals a fifth of the damage each blow deals.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SoulDrainSword extends SwordItem {
    private static final float DRAIN_RATIO = 0.2F;

    public SoulDrainSword() {
        super(Tiers.IRON, 3, -2.4F, new Item.Properties().m_41497_(Rarity.RARE));
    }

    /**
     * Lowest priority so the heal follows the damage actually dealt after every reduction.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        // Self-inflicted hits and blows reduced to 0 heal nothing. The held item is checked when
        // the damage lands.
        if (event.getSource().m_7640_() instanceof Player player
                && !player.m_9236_().f_46443_
                && event.getEntity() != player
                && event.getAmount() > 0.0F
                && player.m_21205_().m_150930_(MyMod.SOUL_DRAIN_SWORD.get())) {
            // A 10-damage blow heals the wielder 2.
            player.m_5634_(event.getAmount() * DRAIN_RATIO);
        }
    }
}
