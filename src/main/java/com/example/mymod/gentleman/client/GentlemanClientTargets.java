package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.example.mymod.gentleman.entity.GentlemanStatueEntity;

import net.minecraft.world.entity.Entity;

/**
 * Client-side check for which arena entities count as hostile.
 */
public final class GentlemanClientTargets {

    private GentlemanClientTargets() {}

    /** Statues always; the knight only in its Blessed look while standing. */
    public static boolean hostile(Entity entity) {
        // Statues count as hostile in any state, checked before the knight's look and stance.
        if (entity instanceof GentlemanStatueEntity) {
            return true;
        }
        // A knight in any other look, or Blessed but not standing, is not hostile.
        return entity instanceof GentlemanKnightEntity knight
                && knight.look() == GentlemanKnightEntity.Look.BLESSED
                && knight.stance() == GentlemanKnightEntity.Stance.STAND;
    }
}
