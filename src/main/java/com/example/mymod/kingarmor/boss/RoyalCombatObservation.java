/*
 * Forge handlers that, on the server only, pass shield blocks and damage caused by a
 * NewKingBossEntity on to LoneKingAbilityDirector, reading the events without changing them.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Reports shield blocks against and hits dealt by the King without altering damage calculation. */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class RoyalCombatObservation {
    private RoyalCombatObservation() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void shield(ShieldBlockEvent event) {
        // At LOWEST priority, the blocked amount seen is the one left after other handlers run;
        // levels with f_46443_ set and non-positive amounts are ignored.
        if (event.getEntity().m_9236_().f_46443_ || event.getBlockedDamage() <= 0
                || !(event.getDamageSource().m_7639_() instanceof NewKingBossEntity king)) return;
        LoneKingAbilityDirector.recordBlock(king, event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void damage(LivingDamageEvent event) {
        // Same filters for damage: the source's m_7639_ must be a NewKingBossEntity and the final
        // amount must be positive.
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0
                || !(event.getSource().m_7639_() instanceof NewKingBossEntity king)) return;
        LoneKingAbilityDirector.recordHit(king, event.getEntity());
    }

}
