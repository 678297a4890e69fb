/*
 * Turns a received world-effect type into client FX; only LUO_ZHAO_XING_IMPACT draws anything, and
 * any other type does nothing.
 */
package com.example.mymod.YingJie;

import com.example.mymod.YingJie.client.fx.YingJieFxRenderer;
import com.example.mymod.networking.WorldEffectPacket;

import net.minecraft.world.phys.Vec3;

/**
 * Client-side world effect renderer.
 */
public final class WorldEffectRenderer {

    private WorldEffectRenderer() {}

    /**
     * Passes origin, direction and profile through to the impact renderer unchanged.
     */
    public static void playEffect(WorldEffectPacket.EffectType type, Vec3 origin, Vec3 direction, int appearanceProfile) {
        if (type == WorldEffectPacket.EffectType.LUO_ZHAO_XING_IMPACT) {
            YingJieFxRenderer.luoImpact(origin, direction, appearanceProfile);
        }
    }
}
