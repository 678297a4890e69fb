/*
 * Drives the legion abilities tied to a player wearing the full kings set, and to the skeleton
 * leaders and guards that KingGuardTracker holds for that player. On a player tick every tenth
 * f_19797_ value, three army effects and a Jinjun attack modifier are granted or stripped,
 * depending on which high-rank leaders stand within 40. On every twentieth server tick count, the
 * Yueshen recovery passive runs and each high-rank leader's active ability is started. Two
 * listeners redirect mobs targeting the king onto a nearby jinjun guard and raise guard damage on
 * targets a huguan guard has marked. Cooldowns and marks are kept in persistent data tags on
 * leaders and targets.
 */
package com.example.mymod.kingarmor.legion;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.KingGuardTracker;
import com.example.mymod.kingarmor.KingsFullSetBonusHandler;
import com.example.mymod.kingarmor.boss.IronCavalryHandler;
import com.example.mymod.kingarmor.legion.ability.HuguanBlinkAssaultHandler;
import com.example.mymod.kingarmor.legion.ability.MeteorFallHandler;
import com.example.mymod.kingarmor.legion.ability.YueshenMoonWardHandler;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LegionAbilityHandler {

    /**
     * Stored on each yueshen leader: the m_46467_ time at which its recovery passive may fire
     * again, set to now plus TEN_SECONDS after each firing.
     */
    private static final String PASSIVE_READY_AT_KEY = "fantasyweapons:legion_passive_ready_at";
    /**
     * Exposure mark written onto a damaged entity by huguan guard hits: whose guards get the
     * damage bonus and, in the next key, the last time value the mark still holds.
     */
    private static final String EXPOSED_OWNER_KEY = "fantasyweapons:huguan_exposed_owner";
    private static final String EXPOSED_UNTIL_KEY = "fantasyweapons:huguan_exposed_until";
    /**
     * A fixed id lets applyJinjunDamageBonus detect an existing modifier and lets
     * removeJinjunDamageBonus remove exactly this one.
     */
    private static final UUID JINJUN_DAMAGE_BONUS_UUID = UUID.fromString("a1f9a0c1-74f7-4b8a-8a5f-2b62d38e7f1a");
    private static final int ARMY_BUFF_DURATION = 30;
    private static final double ARMY_LEADER_BUFF_RANGE = 40.0D;
    private static final int TEN_SECONDS = 200;

    private LegionAbilityHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Continues only in END phase, only when f_46443_ of the player's level is false, and only
        // on every tenth value, e.g. at f_19797_ 0, 10 and 20.
        if (event.phase != TickEvent.Phase.END
                || event.player.m_9236_().f_46443_
                || event.player.f_19797_ % 10 != 0) {
            return;
        }

        syncArmyLeaderBuffs(event.player);
    }

    private static void syncArmyLeaderBuffs(Player player) {
        // Without the full set, every army effect and the attack modifier are stripped, even while
        // leaders are still close by.
        if (!KingsFullSetBonusHandler.isWearingFullKingsSet(player)) {
            removeArmyBuff(player, MyMod.JINJUN_SHU_WEI_EFFECT.get());
            removeArmyBuff(player, MyMod.YUESHEN_JI_SI_EFFECT.get());
            removeArmyBuff(player, MyMod.HUGUAN_GUI_CE_EFFECT.get());
            removeJinjunDamageBonus(player);
            return;
        }

        boolean hasJinjunLeader = false;
        boolean hasYueshenLeader = false;
        boolean hasHuguanLeader = false;
        // Leaders count only in the same level, within 40 (squared distance compared against 1600)
        // and at high rank; several leaders of one type still give one buff.
        List<Skeleton> nearbyLeaders = KingGuardTracker.ownedLeaders(player.m_20148_()).stream()
                .filter(leader -> leader.m_9236_() == player.m_9236_())
                .filter(leader -> leader.m_20280_(player)
                        <= ARMY_LEADER_BUFF_RANGE * ARMY_LEADER_BUFF_RANGE)
                .filter(LegionManager::isHighRank)
                .toList();

        for (Skeleton leader : nearbyLeaders) {
            // Unknown or empty LegionType values fall into default and grant nothing.
            switch (leader.getPersistentData().m_128461_("LegionType")) {
                case "jinjun" -> hasJinjunLeader = true;
                case "yueshen" -> hasYueshenLeader = true;
                case "huguan" -> hasHuguanLeader = true;
                default -> {
                }
            }
        }

        // Each buff is set or cleared on every run, so it follows leader presence at the ten-count
        // cadence.
        if (hasJinjunLeader) {
            refreshArmyBuff(player, MyMod.JINJUN_SHU_WEI_EFFECT.get());
            applyJinjunDamageBonus(player);
        } else {
            removeArmyBuff(player, MyMod.JINJUN_SHU_WEI_EFFECT.get());
            removeJinjunDamageBonus(player);
        }

        if (hasYueshenLeader) {
            refreshArmyBuff(player, MyMod.YUESHEN_JI_SI_EFFECT.get());
        } else {
            removeArmyBuff(player, MyMod.YUESHEN_JI_SI_EFFECT.get());
        }

        if (hasHuguanLeader) {
            refreshArmyBuff(player, MyMod.HUGUAN_GUI_CE_EFFECT.get());
        } else {
            removeArmyBuff(player, MyMod.HUGUAN_GUI_CE_EFFECT.get());
        }
    }

    private static void refreshArmyBuff(net.minecraft.world.entity.LivingEntity entity,
                                        net.minecraft.world.effect.MobEffect effect) {
        MobEffectInstance current = entity.m_21124_(effect);
        // Reapplies only when the effect is absent or its m_19557_ value is below 25 (30 minus 5),
        // so a still-fresh instance is not replaced on every run.
        if (current == null || current.m_19557_() < ARMY_BUFF_DURATION - 5) {
            entity.m_7292_(new MobEffectInstance(effect, ARMY_BUFF_DURATION, 0, true, false, true));
        }
    }

    private static void removeArmyBuff(net.minecraft.world.entity.LivingEntity entity,
                                       net.minecraft.world.effect.MobEffect effect) {
        // Removal is attempted only for an effect the entity currently has.
        if (entity.m_21023_(effect)) {
            entity.m_21195_(effect);
        }
    }

    private static void applyJinjunDamageBonus(net.minecraft.world.entity.LivingEntity entity) {
        AttributeInstance attack = entity.m_21051_(Attributes.f_22281_);
        // The UUID check keeps the bonus from stacking: a second call while the modifier is
        // present returns early.
        if (attack == null || attack.m_22111_(JINJUN_DAMAGE_BONUS_UUID) != null) {
            return;
        }
        // MULTIPLY_BASE adds 20% of the base value, so a base of 2.0 gains 0.4.
        attack.m_22118_(new AttributeModifier(
                JINJUN_DAMAGE_BONUS_UUID,
                "Jinjun Shu Wei",
                0.20D,
                AttributeModifier.Operation.MULTIPLY_BASE
        ));
    }

    private static void removeJinjunDamageBonus(net.minecraft.world.entity.LivingEntity entity) {
        AttributeInstance attack = entity.m_21051_(Attributes.f_22281_);
        if (attack != null) {
            attack.m_22120_(JINJUN_DAMAGE_BONUS_UUID);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // One pass per 20 counts of m_129921_.
        if (event.phase != TickEvent.Phase.END || (event.getServer().m_129921_() % 20) != 0) {
            return;
        }

        for (Skeleton leader : KingGuardTracker.leaders()) {
            // Leaders lacking a legion id or an owner tag, or not in a ServerLevel, are skipped.
            if (!leader.getPersistentData().m_128403_("fantasyweapons:legion_id")
                    || !leader.getPersistentData().m_128403_("OwnerUUID")
                    || !(leader.m_9236_() instanceof ServerLevel level)) {
                continue;
            }

            ServerPlayer owner = event.getServer().m_6846_()
                    .m_11259_(leader.getPersistentData().m_128342_("OwnerUUID"));
            // The owner lookup must find a player who is in the leader's level and wears the full
            // set.
            if (owner == null || owner.m_9236_() != level || !KingsFullSetBonusHandler.isWearingFullKingsSet(owner)) {
                continue;
            }

            long now = level.m_46467_();
            String type = leader.getPersistentData().m_128461_("LegionType");

            // Yueshen recovery runs before the rank check, so it also fires for leaders that are
            // not high rank, at most once per TEN_SECONDS of m_46467_ time.
            if ("yueshen".equals(type)
                    && now >= leader.getPersistentData().m_128454_(PASSIVE_READY_AT_KEY)) {
                applyYueshenRecovery(owner, leader);
                leader.getPersistentData().m_128356_(PASSIVE_READY_AT_KEY, now + TEN_SECONDS);
            }

            // The active abilities below are kept for high-rank leaders only.
            if (!LegionManager.isHighRank(leader)) {
                continue;
            }

            switch (type) {
                case "jinjun" -> tryJinjunMountedUltimate(owner, leader);
                case "yueshen" -> YueshenMoonWardHandler.tryStart(owner, leader);
                case "huguan" -> HuguanBlinkAssaultHandler.tryStart(owner, leader);
                default -> {
                }
            }
        }
    }

    private static void tryJinjunMountedUltimate(ServerPlayer owner, Skeleton leader) {
        // Returns early when neither ability is ready; otherwise tries one and falls back to the
        // other.
        boolean ironReady = IronCavalryHandler.isReadyForLegion(leader);
        boolean meteorReady = MeteorFallHandler.isReadyForLegion(leader);
        if (!ironReady && !meteorReady) {
            return;
        }

        // When both are ready, pick one at random and fall back to the other if it fails to start
        boolean ironFirst = ironReady && (!meteorReady || leader.m_217043_().m_188499_());
        // ironFirst is true when only iron is ready and false when only meteor is ready; when both
        // are ready it comes from m_188499_. For example, iron ready and meteor not ready gives
        // true whatever the random value is.
        if (ironFirst) {
            if (!tryIronCavalry(leader) && meteorReady) {
                MeteorFallHandler.tryStart(owner, leader);
            }
        } else if (!MeteorFallHandler.tryStart(owner, leader) && ironReady) {
            tryIronCavalry(leader);
        }
    }

    private static boolean tryIronCavalry(Skeleton leader) {
        // Iron cavalry needs a live current target that LegionRelations lets the leader attack;
        // the && chain stops before tryStartLegion otherwise.
        LivingEntity target = leader.m_5448_();
        return target != null
                && target.m_6084_()
                && LegionRelations.canTarget(leader, target)
                && IronCavalryHandler.tryStartLegion(leader, target);
    }

    /**
     * True when the leader's target is alive and allowed, is at least 7 away by m_20270_, and
     * either mounted ability is ready; this starts nothing.
     */
    public static boolean shouldReserveMountedUltimate(Skeleton leader) {
        LivingEntity target = leader.m_5448_();
        return target != null
                && target.m_6084_()
                && LegionRelations.canTarget(leader, target)
                && leader.m_20270_(target) >= 7.0D
                && (IronCavalryHandler.isReadyForLegion(leader) || MeteorFallHandler.isReadyForLegion(leader));
    }

    private static void applyYueshenRecovery(ServerPlayer owner, Skeleton leader) {
        // Buff up to five of the weakest nearby guards that lack a long-lasting recovery effect
        KingGuardTracker.ownedGuards(owner.m_20148_()).stream()
                .filter(guard -> guard.m_9236_() == leader.m_9236_())
                .filter(guard -> guard.m_20280_(leader) <= 24.0D * 24.0D)
                .filter(guard -> {
                    MobEffectInstance effect = guard.m_21124_(MyMod.YUESHEN_JI_SI_EFFECT.get());
                    return effect == null || effect.m_19557_() < 180;
                })
                .sorted(Comparator.comparingDouble(net.minecraft.world.entity.LivingEntity::m_21223_))
                .limit(5)
                .forEach(guard -> guard.m_7292_(new MobEffectInstance(
                        MyMod.YUESHEN_JI_SI_EFFECT.get(),
                        TEN_SECONDS,
                        0,
                        true,
                        false,
                        true
                )));

        // The particle burst plays whenever the passive fires, even if no guard qualified.
        if (leader.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123810_,
                    leader.m_20185_(), leader.m_20186_() + 1.2D, leader.m_20189_(),
                    8, 0.8D, 0.4D, 0.8D, 0.01D);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onMonsterTargetKing(LivingChangeTargetEvent event) {
        // Only mobs switching their target to a ServerPlayer who wears the full set are handled;
        // HIGH priority runs this before normal-priority listeners.
        if (!(event.getEntity() instanceof Mob attacker)
                || !(event.getNewTarget() instanceof ServerPlayer king)
                || !KingsFullSetBonusHandler.isWearingFullKingsSet(king)) {
            return;
        }

        // Redirect the mob onto the closest nearby jinjun guard instead of the king
        KingGuardTracker.ownedGuards(king.m_20148_()).stream()
                .filter(guard -> guard.m_9236_() == king.m_9236_() && guard.m_6084_())
                .filter(guard -> "jinjun".equals(guard.getPersistentData().m_128461_("LegionType")))
                .filter(guard -> guard.m_20280_(attacker) <= 12.0D * 12.0D)
                .min(Comparator.comparingDouble(guard -> guard.m_20280_(attacker)))
                .ifPresent(event::setNewTarget);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onGuardDamage(LivingHurtEvent event) {
        // Only hits whose m_7639_ is a skeleton flagged IsKingGuard with an owner tag are changed.
        if (!(event.getSource().m_7639_() instanceof Skeleton guard)
                || !guard.getPersistentData().m_128471_("IsKingGuard")
                || !guard.getPersistentData().m_128403_("OwnerUUID")) {
            return;
        }

        UUID ownerId = guard.getPersistentData().m_128342_("OwnerUUID");
        CompoundTag targetData = event.getEntity().getPersistentData();
        long now = event.getEntity().m_9236_().m_46467_();
        // The bonus applies when the mark names this guard's owner and the stored time has not yet
        // passed; for example, 10 damage becomes 11.5.
        if (targetData.m_128403_(EXPOSED_OWNER_KEY)
                && targetData.m_128342_(EXPOSED_OWNER_KEY).equals(ownerId)
                && targetData.m_128454_(EXPOSED_UNTIL_KEY) >= now) {
            event.setAmount(event.getAmount() * 1.15F);
        }

        // Huguan hits mark the target as exposed to the same owner's guards for a short time
        if ("huguan".equals(guard.getPersistentData().m_128461_("LegionType"))) {
            // The check above runs before marking, so a huguan hit's own mark boosts only later
            // hits. Each huguan hit rewrites the owner and sets the window to now plus 120,
            // replacing any other owner's mark.
            targetData.m_128362_(EXPOSED_OWNER_KEY, ownerId);
            targetData.m_128356_(EXPOSED_UNTIL_KEY, now + 120L);
        }
    }
}
