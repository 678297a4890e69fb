/*
 * Registers an iron helmet item and a LivingHurtEvent listener that scales damage. The damage is
 * raised when its wearer strikes directly while below half of max health.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adventurer helmet from the loot token pool. Below half health its wearer's blows land 30%
 * harder.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BerserkerHelmet extends ArmorItem {
    /**
     * Example: a 6-damage blow becomes 7.8.
     */
    private static final float FURY_MULTIPLIER = 1.3F;

    public BerserkerHelmet() {
        // Iron armor stats, a stack size of 1 and rare rarity.
        super(ArmorMaterials.IRON, Type.HELMET, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    /**
     * Every check must pass: the direct and causing entity are the same player, that player wears
     * this helmet, and their health is under half of max. With max 20, health 9 qualifies but 10
     * does not.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Only the wearer's own blows count, not their projectiles.
        if (event.getSource().m_7640_() instanceof Player player
                && event.getSource().m_7639_() == player
                && player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.BERSERKER_HELMET.get())
                && player.m_21223_() < player.m_21233_() * 0.5F) {
            event.setAmount(event.getAmount() * FURY_MULTIPLIER);
        }
    }
}
