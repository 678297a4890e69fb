package com.example.mymod.kingarmor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;

/** The King's chestplate; its bonuses are computed by KingsRegaliaEffectHandler. */
public class KingsChestplate extends ArmorItem {

    public KingsChestplate() {
        super(KingsArmorMaterial.KINGS, ArmorItem.Type.CHESTPLATE,
                new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    /**
     * Constant result: stack, entity, slot and type are all ignored, so every texture request for
     * this piece gets layer_1.
     */
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        return "fantasyweapons:textures/models/armor/kings_layer_1.png";
    }
}
