/*
 * Gives a player wearing STAGGERING_LEGGINGS a 40% chance, when hurt on the server by another
 * living entity, to apply MobEffects.f_19597_ to the attacker for 40 ticks. A 100-tick cooldown
 * follows, kept as a game-time deadline in the player's data; attacks blocked by
 * DoriaSanctuaryRules do nothing.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.playerdata.PlayerDataAccess;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StaggeringLeggingsHandler {
    private static final String COOLDOWN_TIMER = "staggering_leggings_cooldown";
    private static final int COOLDOWN_TICKS = 100;
    private static final int SLOWNESS_TICKS = 40;
    private static final float TRIGGER_CHANCE = 0.4F;

    private StaggeringLeggingsHandler() {
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().f_46443_) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || attacker == player
                || !player.m_6844_(EquipmentSlot.LEGS).m_150930_(MyMod.STAGGERING_LEGGINGS.get())) {
            return;
        }

        long gameTime = player.m_9236_().m_46467_();
        // The stored value is the game time when the cooldown ends; a missing data record counts
        // as 0, meaning no cooldown.
        long cooldownUntil = PlayerDataAccess.get(player)
                .map(data -> data.getSkillTimer(COOLDOWN_TIMER))
                .orElse(0L);
        // The cooldown is set only after a successful trigger, so failed rolls cost nothing; a
        // trigger at game time 1000 stores 1100, and hits before 1100 are skipped.
        if (gameTime < cooldownUntil || player.m_217043_().m_188501_() >= TRIGGER_CHANCE) {
            return;
        }
        if (!DoriaSanctuaryRules.checkEntities(player, player, attacker).allowed()) {
            return;
        }

        attacker.m_7292_(new MobEffectInstance(MobEffects.f_19597_, SLOWNESS_TICKS, 0));
        PlayerDataAccess.update(player, data -> data.setSkillTimer(COOLDOWN_TIMER, gameTime + COOLDOWN_TICKS), false);
    }
}
