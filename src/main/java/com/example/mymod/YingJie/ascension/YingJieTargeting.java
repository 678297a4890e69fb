package com.example.mymod.YingJie.ascension;

import com.example.mymod.combat.CombatTargetingService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Whom the ascension abilities (spears, Daluo) may strike. */
public final class YingJieTargeting {
    private YingJieTargeting() {
    }

    /**
     * The shared harm rule, plus bosses only when allowed and, when asked, the owner's line of
     * sight.
     */
    public static boolean isValidTarget(ServerPlayer owner, LivingEntity target, boolean allowBosses,
                                        boolean requireLineOfSight) {
        // The checks short-circuit in order. The line-of-sight test runs only when the earlier
        // checks pass and it was asked for.
        return CombatTargetingService.canHarm(owner, target)
                && (allowBosses || !YingJieAscension.isBoss(target))
                && (!requireLineOfSight || owner.m_142582_(target));
    }
}
