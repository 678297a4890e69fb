package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Adventurer boots from the loot token pool. Like a cat, the wearer lands on its feet: falls deal
 * no damage.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CatKingBoots extends ArmorItem {
    public CatKingBoots() {
        super(ArmorMaterials.IRON, Type.BOOTS, new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        // Any living entity wearing the boots is covered, not only players.
        if (event.getEntity().m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.CAT_KING_BOOTS.get())) {
            // The event is not cancelled, so other fall listeners still run. Only the damage is
            // zeroed.
            event.setDamageMultiplier(0.0F);
        }
    }
}
