package com.example.mymod.MirrorShield;

import net.minecraft.world.item.ShieldItem;

/**
 * Loot token pool shield: a plain shield, drawn with the mirror barrier while raised
 * (AbstractShieldBarrierRenderer).
 */
public class MirrorShield extends ShieldItem {
    /**
     * Behaves as a plain shield; only its type sets it apart.
     */
    public MirrorShield(Properties properties) {
        super(properties);
    }
}
