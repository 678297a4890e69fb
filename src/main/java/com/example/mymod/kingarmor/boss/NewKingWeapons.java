/*
 * Maps each royal duel move to the item the boss holds in its main hand, with a default weapon for
 * unlisted moves such as WAR_STOMP. The slot is replaced only when the current main-hand item
 * differs, so calling it again with the same move leaves the existing stack in place.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Selects the weapon the King holds for each royal duel move. */
public final class NewKingWeapons {
    private NewKingWeapons() {
    }

    public static void equip(NewKingBossEntity boss, RoyalDuelMove move) {
        Item weapon = switch (move) {
            case FOX -> MyMod.SPIRIT_FOX.get();
            case MOON -> MyMod.MOON_RITE.get();
            case SWORD, SWORD_LUNGE, VICTORY -> MyMod.VICTORY.get();
            case METEOR, HEAVY_LEAP, CAVALRY, SPEAR_DRIVE -> MyMod.BLAZING_SUN.get();
            default -> MyMod.Ochokochi.get();
        };
        // Skipping an equal item keeps the current stack instead of swapping in a fresh copy.
        if (!boss.m_21205_().m_150930_(weapon)) {
            boss.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(weapon));
        }
    }
}
