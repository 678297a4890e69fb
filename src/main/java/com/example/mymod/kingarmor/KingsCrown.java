/*
 * Builds the crown as a helmet-type armor item on the shared KINGS material, with EPIC rarity and
 * one fixed model texture.
 */
package com.example.mymod.kingarmor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/** The King's crown; its bonuses are computed by KingsRegaliaEffectHandler. */
public class KingsCrown extends ArmorItem {

    public KingsCrown() {
        super(KingsArmorMaterial.KINGS, ArmorItem.Type.HELMET,
                new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    /**
     * Ignores all four arguments, so every crown renders with the layer-1 texture, whoever wears
     * it.
     */
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "fantasyweapons:textures/models/armor/kings_layer_1.png";
    }
}
