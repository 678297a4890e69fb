/*
 * Forge event handlers for this weapon. Kills credited to it build a counter that restores one
 * layer every two kills. Outgoing weapon hits are scaled before damage is applied, and damage
 * taken while holding the weapon is scaled later. All three handlers act only for server players
 * who currently may use abilities.
 */
package com.example.mymod.YingJie;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.YingJie.ascension.YingJieDamage;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.TrueDamageService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class YingJieCombatHandler {

    @SubscribeEvent
    public static void onEntityKilledByYingJie(LivingDeathEvent event) {
        DamageSource source = event.getSource();
        Entity killer = source.m_7639_();

        // The attacker is the responsible entity, so kills by its projectiles still reach the
        // checks below.
        if (!(killer instanceof ServerPlayer player) || !YingJieAscension.canUseAbilities(player)) return;

        boolean isYingJieKill = YingJieDamage.isYingJie(source);

        if (YingJieDamage.isYingJie(source)) {
            isYingJieKill = true;
        }
        Entity directSource = source.m_7640_();
        // A direct entity marked from_ying_jie, such as a projectile, also counts as a weapon
        // kill.
        if (directSource != null && directSource.getPersistentData().m_128471_("mymod:from_ying_jie")) {
            isYingJieKill = true;
        }
        if (source.m_276093_(ModDamageSources.BING_JIE)) {
            isYingJieKill = true;
        } // 冰芥击杀也计入

        if (!isYingJieKill) return;

        // The counter lives in player persistent data: 0 becomes 1 and is saved, 1 becomes 2,
        // restores a layer and resets to 0.
        int killCount = player.getPersistentData().m_128451_("mymod:ying_jie_kill_counter");
        killCount++;

        // 每两次击杀恢复1层道躯
        if (killCount >= 2) {
            // 当计数器达到2，恢复1层道躯，并重置计数器
            ItemStack yingJieStack = YingJieAscension.inventoryStack(player);
            // With no stack found, no layer is restored but the counter still resets.
            if (!yingJieStack.m_41619_()) {
                YingJieHelper.addDaoBodyLayers(yingJieStack, 1, player);
            }
            player.getPersistentData().m_128405_("mymod:ying_jie_kill_counter", 0);
        } else {
            // 否则，继续累积计数
            player.getPersistentData().m_128405_("mymod:ying_jie_kill_counter", killCount);
        }
    }

    // 辅助函数，检查玩家是否拿着影芥
    private static boolean isHoldingYingJie(Player player) {
        // Either hand counts as holding.
        return player.m_21205_().m_150930_(MyMod.YING_JIE.get()) ||
                player.m_21206_().m_150930_(MyMod.YING_JIE.get());
    }

    /**
     * HIGH priority runs this before normal-priority listeners of the same event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerAttack(LivingHurtEvent event) {
        // 我们只处理玩家作为攻击方的情况
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;

        // 检查玩家是否手持影芥
        if (isHoldingYingJie(player) && YingJieDamage.isYingJie(event.getSource())
                && YingJieAscension.canUseAbilities(player)) {

            // 如果伤害类型是投射物或冰芥，则忽略，因为它们有自己的独立伤害计算
            if (event.getSource().m_7640_() instanceof Projectile || event.getSource().m_276093_(ModDamageSources.BING_JIE)) return;

            float multiplier = YingJieHelper.getYuhuaDamageMultiplier(player);
            // The factor scales direct hits by the weapon that pass the checks above; projectile
            // hits and Bing Jie damage were excluded before this point.
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    // 独立的、高优先级的受伤处理器
    // 技能伤害如雷罚必须穿透所有减伤。
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerDamaged(LivingDamageEvent event) {
        // Damage marked unmitigable is never reduced here.
        if (DamageTraits.unmitigable(event.getSource())) return;
        // 只处理玩家作为受击方的情况
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // 检查玩家是否手持影芥
        if (isHoldingYingJie(player) && YingJieAscension.canUseAbilities(player)) {

            // Celestial judgment and true damage are left at full strength even while holding the
            // weapon.
            if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) return;
            if (TrueDamageService.isTrueDamage(event.getSource())) return;

            float multiplier = YingJieHelper.getYuhuaDamageReductionMultiplier(player);
            // For example, a factor of 0.8 lowers 10 damage to 8.
            event.setAmount(event.getAmount() * multiplier);
        }
    }
}
