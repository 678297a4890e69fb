/*
 * Server-side logic of the Bing Jie field, held entirely in each caster's persistent NBT under the
 * mymod:bing_jie_* keys. At the end of each server tick, onServerTick either ends an expired
 * field, or runs a live one: damage pulses, projectile reversal, healing and self buffs. Ending
 * clears those keys and sends a zero-layer BingJieEffectPacket to clients within 64 blocks. Two
 * damage listeners act only while a player is inside their own field. A living-tick listener
 * removes the attacker armor modifier once no qualifying field covers the entity holding it.
 * cancelTrainingField ends a field early with the same key removal and packet.
 */
package com.example.mymod.YingJie;

import com.example.mymod.ModDamageSources;
import com.example.mymod.YingJie.ascension.YingJieAscension;
import com.example.mymod.baoshi.BaoshiLifeBridge;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.combat.DamageTraits;
import com.example.mymod.combat.ExecutionDamageTraits;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.EmberThroneTeamRules;
import com.example.mymod.kingarmor.boss.training.TrainingDamageContext;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.BingJieEffectPacket;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.trident.GrandJudgmentManager;
import com.example.mymod.trident.ThunderTridentEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 霜天寒界逻辑处理器
 * <p>
 * 核心逻辑：
 * 1. 领域伤害：每 10 tick 对范围内其他生物造成 (基础 1点 * 层数) 伤害，命中后施加缓慢 II。
 * 2. 弹射物反制：领域内非己方弹射物被反向弹回并改归施法者所有。
 * 3. 5 层时施法者在领域内每秒回复 1 点生命；领域内清除自身缓慢并获得抗火。
 * 4. 4 层及以上：领域内受到的伤害减免 20%，攻击者护甲削弱 5 点（覆盖值）。
 * 5. 终末加护：拥有 5 层寒界时，若伤害将导致血量降至 0 或以下，则该次伤害无效，血量设为 1。
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class BingJieHandler {

    /**
     * Fixed UUID so the modifier can be found and removed by id; an entity carries at most one
     * copy, whichever caster applied it.
     */
    private static final UUID BING_JIE_ARMOR_REDUCTION_ID = UUID.fromString("bf151594-0f1d-458d-8681-c59bb41d4353");

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // Walks every online player; a field exists only while its caster's data holds the
        // active-until key.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            CompoundTag data = player.getPersistentData();
            String bingJieKey = "mymod:bing_jie_active_until";

            // When canUseAbilities is false the whole block is skipped, including the expiry
            // check, so the keys stay and the field resumes once the check passes again.
            if (data.m_128441_(bingJieKey) && YingJieAscension.canUseAbilities(player)) {
                long endTime = data.m_128454_(bingJieKey);
                long currentTime = player.m_9236_().m_46467_();

                double centerX = data.m_128459_("mymod:bing_jie_center_x");
                double centerY = data.m_128459_("mymod:bing_jie_center_y");
                double centerZ = data.m_128459_("mymod:bing_jie_center_z");
                int appearanceProfile = data.m_128451_("mymod:bing_jie_appearance_profile");

                // 1. 结算领域结束
                if (currentTime >= endTime) {
                    // All six keys are removed before the packet goes out, so the next tick sees
                    // no field. The packet carries zero layers, false and zero duration, with the
                    // center and profile read above.
                    data.m_128473_(bingJieKey);
                    data.m_128473_("mymod:bing_jie_center_x");
                    data.m_128473_("mymod:bing_jie_center_y");
                    data.m_128473_("mymod:bing_jie_center_z");
                    data.m_128473_("mymod:bing_jie_dao_consumed");
                    data.m_128473_("mymod:bing_jie_appearance_profile");

                    BingJieEffectPacket packet = new BingJieEffectPacket(
                            player.m_20148_(), new Vec3(centerX, centerY, centerZ),
                            0, false, 0L, appearanceProfile
                    );
                    ModMessages.sendToAllAround(packet, player.m_9236_().m_46472_(), centerX, centerY, centerZ, 64.0D);
                    // Nothing else runs for this player on the tick the field ends.
                    continue;
                }

                // 2. 领域常驻逻辑
                int consumedLayers = data.m_128451_("mymod:bing_jie_dao_consumed");
                // The field box spans 10 blocks each way horizontally and from 2 below to 4 above
                // the center (20 x 6 x 20). isPlayerInBingJieArea, onArmorReductionTick and
                // cancelTrainingField build the same box and must match it.
                int radius = 10;

                // 扫描范围
                AABB area = new AABB(centerX - radius, centerY - 2, centerZ - radius,
                        centerX + radius, centerY + 4, centerZ + radius);

                // --- A. 每 10 tick AOE 伤害 ---
                if (currentTime % 10 == 0) {
                    // 攻击范围内除自身与己方军团外的实体
                    List<LivingEntity> targets = player.m_9236_().m_6443_(LivingEntity.class, area,
                            e -> e != player && e.m_6084_() && !LegionRelations.isOwnedLegionMember(player, e));

                    // Pulses fall on game ticks divisible by 10, twice a second, so the first may
                    // come 0 to 9 ticks after the cast. Each deals the layer count times
                    // getYuhuaDamageMultiplier, and 0 layers means 0 damage. With 3 layers and a
                    // multiplier of 1.5 a pulse deals 4.5, so 9 per second.
                    float baseDamage = 1.0f * consumedLayers;

                    // 应用驭华加成
                    baseDamage *= YingJieHelper.getYuhuaDamageMultiplier(player);

                    for (LivingEntity target : targets) {
                        // Sanctuary rules can veto each target separately; a vetoed target is
                        // neither damaged nor slowed.
                        if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()) {
                            continue;
                        }
                        // Built for each target with the player as source, from the damage type
                        // registered under ModDamageSources.BING_JIE.
                        DamageSource bingJieSource = new DamageSource(
                                player.m_9236_().m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_268580_)
                                        .m_246971_(ModDamageSources.BING_JIE), player
                        );

                        boolean damaged;
                        // The scope tags the hurt call with the caster and "ying_jie.bing_jie",
                        // and try-with-resources closes it even if the call throws.
                        try (TrainingDamageContext.Scope ignored =
                                         TrainingDamageContext.push(player, "ying_jie.bing_jie")) {
                            damaged = target.m_6469_(bingJieSource, baseDamage);
                        }
                        // Slowness (30 ticks, amplifier 1) follows only a hit the target actually
                        // took.
                        if (damaged) {
                            // 范围减速
                            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 1)); // SLOWNESS II
                        }
                    }
                }

                // --- B. 领域反制与壁垒 (反弹弹射物) ---
                List<net.minecraft.world.entity.projectile.Projectile> projectiles = new java.util.ArrayList<>(player.m_9236_().m_6443_(net.minecraft.world.entity.projectile.Projectile.class, area,
                        p -> (p.m_19749_() == null || !p.m_19749_().m_20148_().equals(player.m_20148_()))
                                && !EmberThroneTeamRules.areAllied(player, p)
                ));

                // The projectile list is a mutable copy, so tridents that GrandJudgmentManager
                // releases inside the box can be appended. They pass the same owner and ally
                // rules, and contains() stops one already found from being added twice.
                // Projectiles with no owner count as hostile.
                if (player.m_9236_() instanceof ServerLevel serverLevel) {
                    for (ThunderTridentEntity trident : GrandJudgmentManager.releaseInside(serverLevel, area)) {
                        if ((trident.m_19749_() != null && trident.m_19749_().m_20148_().equals(player.m_20148_()))
                                || EmberThroneTeamRules.areAllied(player, trident)
                                || projectiles.contains(trident)) {
                            continue;
                        }
                        projectiles.add(trident);
                    }
                }

                for (net.minecraft.world.entity.projectile.Projectile proj : projectiles) {
                    // A ThunderTridentEntity has its grand projection dispelled and is reassigned
                    // to the caster only when it is not a grand judgment; every other projectile
                    // is reassigned unconditionally.
                    if (proj instanceof ThunderTridentEntity trident) {
                        trident.dispelGrandProjection();
                        if (!trident.isGrandJudgment()) {
                            CombatOwner.assign(proj, player);
                        }
                    } else {
                        CombatOwner.assign(proj, player);
                    }
                    // Velocity is reversed and scaled by 1.6: (0.5, 0, -0.2) becomes (-0.8, 0,
                    // 0.32).
                    proj.m_20256_(proj.m_20184_().m_82490_(-1.6));
                }

                // --- C. 持续回血 (5 层时每秒 1 点) ---
                if (consumedLayers >= 5) {
                    // Needs 5 layers and the caster's box overlapping the field; healing 1 on
                    // every 20th game tick comes to 1 health per second.
                    if (player.m_20191_().m_82381_(area)) { // 自身也需要在领域内
                        if (currentTime % 20 == 0) {
                            player.m_5634_(1.0f);
                        }
                    }
                }

                // --- D. 寒气侵蚀 ---
                if (player.m_20191_().m_82381_(area)) {
                    // Each tick inside the field, any slowness is cleared and a 10-tick fire
                    // resistance without particles is reapplied, so it lapses within 10 ticks of
                    // leaving.
                    player.m_21195_(MobEffects.f_19597_); // 清除缓慢
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 10, 0, true, false)); // 抗火 I
                }
            }
        }
    }

    // --- 事件监听：被动 ---

    /**
     * 领域内承伤减免与攻击惩罚
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerHurtInBingJie(LivingHurtEvent event) {
        // Unmitigable damage gets neither the reduction nor the attacker penalty.
        if (DamageTraits.unmitigable(event.getSource())) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!YingJieAscension.canUseAbilities(player)) {
                return;
            }
            // Damage of the CELESTIAL_JUDGMENT type is also left untouched.
            if (event.getSource().m_276093_(ModDamageSources.CELESTIAL_JUDGMENT)) {
                return;
            }
            CompoundTag data = player.getPersistentData();
            int consumedLayers = data.m_128451_("mymod:bing_jie_dao_consumed");
            // Applies only inside the player's own field; outside it the layer count read above
            // has no effect.
            if (!isPlayerInBingJieArea(player)) return;

            // 减伤
            if (consumedLayers >= 4) {
                // HIGH priority puts this 20% cut ahead of normal-priority hurt listeners; 10
                // damage becomes 8.
                event.setAmount(event.getAmount() * 0.8f);

                // 攻击惩罚：引发攻击的实体护甲削弱
                Entity attacker = event.getSource().m_7639_();
                // Only a living entity returned by m_7639_ is penalized.
                if (attacker instanceof LivingEntity livingAttacker) {
                    // 护甲削弱修饰符
                    AttributeModifier armorReduction = new AttributeModifier(
                            BING_JIE_ARMOR_REDUCTION_ID,
                            "BingJie Armor Reduction",
                            -5.0, // 减 5
                            AttributeModifier.Operation.ADDITION
                    );
                    // 覆盖或添加修饰符
                    livingAttacker.m_21051_(Attributes.f_22284_).m_22120_(BING_JIE_ARMOR_REDUCTION_ID);
                    // Removing the id first leaves a single −5 modifier, so repeated hits refresh
                    // it instead of stacking.
                    livingAttacker.m_21051_(Attributes.f_22284_).m_22118_(armorReduction);
                }
            }
        }
    }

    /**
     * 攻击者离开 4 层及以上的领域或领域结束后，护甲削弱随之移除
     */
    @SubscribeEvent
    public static void onArmorReductionTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        AttributeInstance armor = entity.m_21051_(Attributes.f_22284_);
        // Exits early on the client side, for entities without an armor attribute, and for any
        // entity without the modifier, so only holders reach the player scan.
        if (entity.m_9236_().m_5776_() || armor == null || armor.m_22111_(BING_JIE_ARMOR_REDUCTION_ID) == null) return;
        // The modifier stays while the entity overlaps any online caster's active field of 4 or
        // more layers in the same level, not only the field of the caster who applied it.
        for (ServerPlayer caster : entity.m_9236_().m_7654_().m_6846_().m_11314_()) {
            CompoundTag data = caster.getPersistentData();
            if (caster.m_9236_() == entity.m_9236_() && data.m_128441_("mymod:bing_jie_active_until")
                    && data.m_128451_("mymod:bing_jie_dao_consumed") >= 4) {
                double centerX = data.m_128459_("mymod:bing_jie_center_x");
                double centerY = data.m_128459_("mymod:bing_jie_center_y");
                double centerZ = data.m_128459_("mymod:bing_jie_center_z");
                if (entity.m_20191_().m_82381_(new AABB(centerX - 10, centerY - 2, centerZ - 10,
                        centerX + 10, centerY + 4, centerZ + 10))) return;
            }
        }
        // No qualifying field covers the entity, so the −5 armor is removed.
        armor.m_22120_(BING_JIE_ARMOR_REDUCTION_ID);
    }

    /**
     * 终末加护：5层领域内，致死伤害无效，留1血
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlayerTakingFatalDamageInBingJie(LivingDamageEvent event) {
        // Skipped entirely while BaoshiLifeBridge reports active for the entity.
        if (BaoshiLifeBridge.active(event.getEntity())) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!YingJieAscension.canUseAbilities(player)) {
                return;
            }
            // Damage that ExecutionDamageTraits marks as bypassing persistent immortality goes
            // through.
            if (ExecutionDamageTraits.bypassesPersistentImmortality(event)) {
                return;
            }
            CompoundTag data = player.getPersistentData();
            // 检查领域状态
            if (!data.m_128441_("mymod:bing_jie_active_until")) return;
            // 检查是否在领域内
            if (!isPlayerInBingJieArea(player)) return;

            // Besides 5 layers, this needs the active key and the player inside their own field,
            // both checked above.
            int consumedLayers = data.m_128451_("mymod:bing_jie_dao_consumed");

            // 检查领域层数
            if (consumedLayers >= 5) {
                 // LivingDamageEvent carries the amount left after armor and the earlier
                 // hurt-stage cuts, so this is what would actually be applied.
                 float finalDamage = event.getAmount();
                 // 此时 getEntity().getHealth() 依然是受击前的血量
                 if (player.m_21223_() - finalDamage <= 0) {
                     // The test is health minus damage at or below 0, so exactly lethal hits count
                     // too: at 6 health, 6 damage is canceled.
                     event.setCanceled(true); // 抵消伤害
                     // Health becomes 1 whatever it was, so the player at 6 ends at 1.
                     player.m_21153_(1.0f);   // 强制保留 1 点血量
                     // 效果反馈
                     player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0f, 1.5f);

                 }
            }
        }
    }

    /**
     * 辅助方法：判断玩家是否在自己的领域内
     */
    private static boolean isPlayerInBingJieArea(Player player) {
        CompoundTag data = player.getPersistentData();
        // Checks only the player's own field, by bounding-box overlap, so touching the edge counts
        // as inside.
        if (!data.m_128441_("mymod:bing_jie_active_until")) return false;

        double centerX = data.m_128459_("mymod:bing_jie_center_x");
        double centerY = data.m_128459_("mymod:bing_jie_center_y");
        double centerZ = data.m_128459_("mymod:bing_jie_center_z");

        int radius = 10;
        AABB area = new AABB(centerX - radius, centerY - 2, centerZ - radius,
                centerX + radius, centerY + 4, centerZ + radius);

        return player.m_20191_().m_82381_(area);
    }

    /**
     * Ends the caster's Bing Jie field if it overlaps the given training bounds.
     *
     * @param player caster whose Bing Jie state should be cleaned up
     * @param trainingBounds training field bounds checked against the Bing Jie field
     */
    public static void cancelTrainingField(ServerPlayer player, AABB trainingBounds) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_("mymod:bing_jie_active_until")) {
            return;
        }
        Vec3 center = new Vec3(
                data.m_128459_("mymod:bing_jie_center_x"),
                data.m_128459_("mymod:bing_jie_center_y"),
                data.m_128459_("mymod:bing_jie_center_z"));
        // Center and profile go into locals, so the packet below can be sent before the keys are
        // removed.
        int appearanceProfile = data.m_128451_("mymod:bing_jie_appearance_profile");
        AABB field = new AABB(
                center.f_82479_ - 10.0, center.f_82480_ - 2, center.f_82481_ - 10.0,
                center.f_82479_ + 10.0, center.f_82480_ + 4, center.f_82481_ + 10.0);
        // A field that does not overlap the training bounds keeps running.
        if (!field.m_82381_(trainingBounds)) {
            return;
        }
        ModMessages.sendToAllAround(new BingJieEffectPacket(
                player.m_20148_(), center, 0, false, 0L, appearanceProfile),
                player.m_9236_().m_46472_(), center.f_82479_, center.f_82480_, center.f_82481_, 64.0D);
        // Same six-key removal as the expiry in onServerTick, so the next server tick finds no
        // field.
        data.m_128473_("mymod:bing_jie_active_until");
        data.m_128473_("mymod:bing_jie_center_x");
        data.m_128473_("mymod:bing_jie_center_y");
        data.m_128473_("mymod:bing_jie_center_z");
        data.m_128473_("mymod:bing_jie_dao_consumed");
        data.m_128473_("mymod:bing_jie_appearance_profile");
    }
}
