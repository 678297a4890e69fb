/*
 * Raises the damage that a player with MyMod.GIANT_BUTCHER_CHESTPLATE from m_36052_(2) deals to
 * large targets. Large targets are iron golems, zombified piglins, ravagers and anything
 * BossTargetRules.isBoss accepts. The amount is multiplied by 1.5, and bosses also get a flat 2
 * added after the multiplier.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.MyMod;
import com.example.mymod.combat.BossTargetRules;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GiantButcherChestplateEffectHandler {

    private static final float DAMAGE_MULTIPLIER = 1.5F;
    private static final float BOSS_EXTRA_DAMAGE = 2.0F;

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        Object sourceAttacker = event.getSource().m_7639_();
        // Any non-Player value from m_7639_, including null, leaves the event untouched.
        if (!(sourceAttacker instanceof Player attacker)) return;

        ItemStack chestplate = attacker.m_150109_().m_36052_(2);
        if (chestplate.m_41619_() || chestplate.m_41720_() != MyMod.GIANT_BUTCHER_CHESTPLATE.get()) {
            return;
        }

        LivingEntity target = event.getEntity();
        if (target == null) {
            return;
        }

        // isBoss is kept on its own because it both widens the target set and selects the flat
        // bonus below.
        boolean isBoss = BossTargetRules.isBoss(target);
        boolean isGiantEnemy = (target instanceof IronGolem)
                || (target instanceof ZombifiedPiglin)
                || (target instanceof Ravager)
                || isBoss;

        if (!isGiantEnemy) {
            return;
        }

        // Example: a 10-point hit on a ravager becomes 15, while the same hit on a boss becomes 10
        // × 1.5 + 2 = 17, because the bonus is added after multiplying.
        float originalDamage = event.getAmount();
        float newDamage = originalDamage * DAMAGE_MULTIPLIER;
        if (isBoss) {
            newDamage += BOSS_EXTRA_DAMAGE;
        }

        event.setAmount(newDamage);
    }
}
