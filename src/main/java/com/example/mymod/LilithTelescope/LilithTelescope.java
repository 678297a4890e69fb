package com.example.mymod.LilithTelescope;

import net.minecraft.world.item.SpyglassItem;

/**
 * A spyglass. Carried in the main inventory it changes how the New King addresses its bearer
 * (NewKingEncounter).
 */
public class LilithTelescope extends SpyglassItem {
    public LilithTelescope(Properties properties) {
        // Adds no behaviour of its own. Only its item identity differs from a spyglass.
        super(properties);
    }
}
