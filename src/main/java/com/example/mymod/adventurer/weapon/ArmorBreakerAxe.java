package com.example.mymod.adventurer.weapon;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adventurer axe from the loot token pool. It breaks through armour: each blow deals extra damage
 * equal to half the target's armour value, so armoured foes lose the protection they would have.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ArmorBreakerAxe extends AxeItem {
    private static final float ARMOR_RATIO = 0.5F;

    public ArmorBreakerAxe() {
        super(Tiers.IRON, 6.0F, -3.1F, new Item.Properties().m_41497_(Rarity.RARE));
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // The held item is read at hit time, so any blow the player deals directly with the axe in
        // hand gets the bonus.
        if (event.getSource().m_7640_() instanceof Player player
                && !player.m_9236_().f_46443_
                && player.m_21205_().m_150930_(MyMod.ARMOR_BREAKER_AXE.get())) {
            // Against 20 armour a blow gains 10. This runs at the hurt stage, before armour
            // reduction, so armour still cuts the total.
            event.setAmount(event.getAmount() + event.getEntity().m_21230_() * ARMOR_RATIO);
        }
    }
}
