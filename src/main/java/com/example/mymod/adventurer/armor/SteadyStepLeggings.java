/*
 * Declares leggings on the vanilla iron armour material and, through a static Forge listener,
 * halves the knockback strength of any entity whose legs slot holds the registered leggings.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adventurer leggings from the loot token pool. The wearer keeps a steady footing: knockback is
 * halved.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SteadyStepLeggings extends ArmorItem {
    public SteadyStepLeggings() {
        super(ArmorMaterials.IRON, Type.LEGGINGS, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (event.getEntity().m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.STEADY_STEP_LEGGINGS.get())) {
            // E.g. a strength of 0.4 goes on as 0.2; no side check is made, so it applies wherever
            // the event fires.
            event.setStrength(event.getStrength() * 0.5F);
        }
    }
}
