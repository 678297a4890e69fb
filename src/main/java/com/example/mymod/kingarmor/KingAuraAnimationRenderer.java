package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;

/** Client-side checks for the Lone King aura drawn over crowned players. */
public final class KingAuraAnimationRenderer {
    private KingAuraAnimationRenderer() {}

    /**
     * Whether the player wears all four King's pieces. Reads the equipment slots, which the
     * client also knows for other players.
     */
    public static boolean hasFullSet(Player player) {
        // Checked head to feet, stopping at the first miss; a piece in the wrong slot counts as
        // missing.
        return player.m_6844_(EquipmentSlot.HEAD).m_150930_(MyMod.KINGS_CROWN.get())
                && player.m_6844_(EquipmentSlot.CHEST).m_150930_(MyMod.KINGS_CHESTPLATE.get())
                && player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.KINGS_LEGGINGS.get())
                && player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.KINGS_BOOTS.get());
    }
}
