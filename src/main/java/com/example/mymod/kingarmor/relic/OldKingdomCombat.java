package com.example.mymod.kingarmor.relic;

import com.example.mymod.combat.CombatTargetingService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Who the old-kingdom relics let their wielder strike. */
public final class OldKingdomCombat {
    private OldKingdomCombat() {}

    /** The mod's common harm rule: never the wielder, his guards, allies or court. */
    public static boolean canHarm(ServerPlayer player, LivingEntity target) {
        // Delegates entirely, so relics follow any change to the common rule.
        return CombatTargetingService.canHarm(player, target);
    }
}
