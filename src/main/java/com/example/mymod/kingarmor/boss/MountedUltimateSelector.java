package com.example.mymod.kingarmor.boss;

import net.minecraft.world.entity.LivingEntity;

/** Chooses between the two mounted ultimates, the iron cavalry charge and the meteor fall. */
final class MountedUltimateSelector {
    private MountedUltimateSelector() {}

    /**
     * Only one ready: that one. Both ready: the charge while the rider is above half health, the
     * meteor once it is hurt worse. Neither ready: not the charge.
     */
    static boolean selectsIron(LivingEntity actor, boolean ironReady, boolean meteorReady) {
        if (!ironReady) return false;
        if (!meteorReady) return true;
        // Exactly half health picks the meteor. For example, 20 of 40 is not above 20.
        return actor.m_21223_() > actor.m_21233_() * 0.5F;
    }
}
