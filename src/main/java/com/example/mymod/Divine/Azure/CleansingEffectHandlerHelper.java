/*
 * Queues a delayed strike against an attacking entity on behalf of a player source. When the delay
 * of 60 runs out, the checks are made again. If they pass, a lightning bolt spawns at the
 * attacker's position and the attacker gets the LIGHT_BLESSING_CURSE effect. A godified source
 * also starts AzureGodformEffectHandler.applyCleansingChain. The task is tied to the source's
 * active king encounter when one exists.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import com.example.mymod.server.DelayedTaskScheduler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class CleansingEffectHandlerHelper {

    public static void scheduleCleansingEffect(LivingEntity attacker, Player source) {
        Runnable effect = () -> {
            // The task runs later, so both entities are checked when it runs, not when it is
            // queued: each must pass m_6084_ and both must share the same Level object.
            if (attacker.m_6084_() && source.m_6084_() && attacker.m_9236_() == source.m_9236_()) {
                Level level = attacker.m_9236_();
                if (level instanceof ServerLevel serverLevel) {
                    // The source is passed as both of the first two arguments; a refusal stops
                    // everything, the bolt, the curse and the chain alike.
                    if (!DoriaSanctuaryRules.checkEntities(source, source, attacker).allowed()) {
                        return;
                    }
                    // A null bolt skips only the strike; the curse and the chain below still
                    // apply.
                    LightningBolt lightning = EntityType.f_20465_.m_20615_(serverLevel);
                    if (lightning != null) {
                        lightning.m_6027_(attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_());
                        // Ownership is set only for a ServerPlayer source; any other source gets a
                        // bolt spawned with no owner.
                        if (source instanceof ServerPlayer playerSource) {
                            CombatOwner.assign(lightning, playerSource);
                            lightning.m_20879_(playerSource);
                        }
                        serverLevel.m_7967_(lightning);
                    }

                    attacker.m_7292_(new MobEffectInstance(MyMod.LIGHT_BLESSING_CURSE.get(), 200, 0, false, false));

                    if (GodformHandler.isGodified(source)) {
                        AzureGodformEffectHandler.applyCleansingChain(attacker, source);
                    }
                }
            }
        };
        // With an active encounter id, the task goes to scheduleScopedTask under that scope;
        // otherwise it goes to the unscoped scheduler with the same delay.
        NewKingEncounterManager.activeEncounterId(source.m_20148_())
                .ifPresentOrElse(
                        scope -> DelayedTaskScheduler.scheduleScopedTask(scope, 60, effect),
                        () -> DelayedTaskScheduler.scheduleTask(60, effect));
    }
}
