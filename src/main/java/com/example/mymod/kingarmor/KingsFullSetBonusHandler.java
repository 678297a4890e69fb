package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;

import net.minecraft.world.entity.player.Player;

/** The one test, shared by the legion and encounter code, for a player in the full King's set. */
public final class KingsFullSetBonusHandler {
    private KingsFullSetBonusHandler() {}

    /**
     * Pieces match by item alone. An empty or different stack in any of the four slots makes the
     * whole test false.
     */
    public static boolean isWearingFullKingsSet(Player player) {
        // Armor slots are indexed boots 0, leggings 1, chestplate 2, crown 3.
        return player.m_150109_().f_35975_.get(3).m_150930_(MyMod.KINGS_CROWN.get())
                && player.m_150109_().f_35975_.get(2).m_150930_(MyMod.KINGS_CHESTPLATE.get())
                && player.m_150109_().f_35975_.get(1).m_150930_(MyMod.KINGS_LEGGINGS.get())
                && player.m_150109_().f_35975_.get(0).m_150930_(MyMod.KINGS_BOOTS.get());
    }
}
