/*
 * Defines the Kingdom Iron Guard armour pieces. Each constructor passes its slot type to ArmorItem
 * together with the private material, and that material looks up per-slot durability and defence
 * in two arrays that share the same type-ordinal index.
 */
package com.example.mymod.kingarmor.iron_guard;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * A piece of the Kingdom Iron Guard set, tempered iron a little above plain iron. The set bonuses
 * are counted by KingdomIronGuardHandler.
 */
public class KingdomIronGuardArmorItem extends ArmorItem {

    public KingdomIronGuardArmorItem(ArmorItem.Type type, Item.Properties properties) {
        super(Material.KINGDOM_IRON_GUARD, type, properties);
    }

    private enum Material implements ArmorMaterial {
        KINGDOM_IRON_GUARD;

        /**
         * Indexed by ArmorItem.Type order: helmet, chestplate, leggings, boots.
         */
        private static final int[] DURABILITY = {220, 320, 300, 260};
        /**
         * Uses the same index as DURABILITY, so a full set gives 2 + 7 + 5 + 2 = 16 defence.
         */
        private static final int[] DEFENSE = {2, 7, 5, 2};

        @Override
        public int m_266425_(ArmorItem.Type type) {
            return DURABILITY[type.ordinal()];
        }

        @Override
        public int m_7366_(ArmorItem.Type type) {
            return DEFENSE[type.ordinal()];
        }

        @Override
        public int m_6646_() {
            // Enchantability of the material, the same for every piece.
            return 9;
        }

        @Override
        public SoundEvent m_7344_() {
            return SoundEvents.f_11677_;
        }

        @Override
        public Ingredient m_6230_() {
            return Ingredient.m_43929_(Items.f_42416_);
        }

        @Override
        public String m_6082_() {
            // Material name; the armour layer textures are looked up from this namespaced id.
            return "fantasyweapons:kingdom_iron_guard";
        }

        @Override
        public float m_6651_() {
            // Every piece adds 1.0 toughness, and the next method gives no knockback resistance.
            return 1.0F;
        }

        @Override
        public float m_6649_() {
            return 0.0F;
        }
    }
}
