/*
 * Turns a damaging hit from a flagged arrow into a delayed two-stage ambush on the struck entity.
 * The lowest-priority damage listener accepts the hit, marks the arrow as processed and passes
 * shooter and target to scheduleAmbush. Six ticks later strike picks a point beside the target,
 * checks the sanctuary rules and broadcasts the effect. Six ticks after that, impact rechecks
 * everything and deals the damage. Only UUIDs and a level key cross each delay, so every stage
 * re-resolves both entities and quietly drops out if either is gone, dead, in another level or no
 * longer harmable.
 */
package com.example.mymod.kingarmor.relic;

import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.BossFactionEntity;
import com.example.mymod.kingarmor.boss.NewKingCombatRules;
import com.example.mymod.kingarmor.legion.LegionRelations;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.PlayEffectPacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpiritFoxBowHandler {
    /**
     * Boolean set in the arrow's persistent data after its first qualifying hit; the listener
     * rejects arrows carrying it, so one arrow starts at most one ambush even if it hits again.
     */
    private static final String PROCESSED_KEY = "fantasyweapons:spirit_fox_processed";

    private SpiritFoxBowHandler() {}

    /**
     * Lowest priority runs after the other listeners have adjusted the amount, so a hit they
     * reduced to zero or below is skipped by the amount check.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onArrowDamage(LivingDamageEvent event) {
        Entity source = event.getSource().m_7640_();
        Entity owner = event.getSource().m_7639_();
        if (event.getAmount() <= 0.0F || !(source instanceof AbstractArrow arrow)
                || !arrow.getPersistentData().m_128471_("fantasyweapons:spirit_fox_arrow")
                || arrow.getPersistentData().m_128471_(PROCESSED_KEY)
                || !(owner instanceof LivingEntity player) || !canHarm(player, event.getEntity())) {
            return;
        }
        // The flag is set before scheduling, so even an ambush that later aborts uses up the
        // arrow.
        arrow.getPersistentData().m_128379_(PROCESSED_KEY, true);
        scheduleAmbush(player, event.getEntity());
    }

    private static boolean canHarm(LivingEntity player, LivingEntity target) {
        // Rules are picked by shooter kind in this order: server player, then boss faction entity,
        // then anything else through legion relations.
        return player instanceof ServerPlayer serverPlayer
                ? OldKingdomCombat.canHarm(serverPlayer, target)
                : player instanceof BossFactionEntity bossFaction
                        ? NewKingCombatRules.canBossHarm(bossFaction, target)
                        : LegionRelations.canTarget(player, target);
    }

    private static void schedule(MinecraftServer server, LivingEntity shooter, int delay, Runnable task) {
        if (shooter instanceof ServerPlayer player) {
            DelayedTaskScheduler.schedulePlayerTask(player, delay, task);
        } else if (shooter instanceof BossFactionEntity boss) {
            // Boss tasks are scoped to the boss's encounter id rather than to a player.
            DelayedTaskScheduler.scheduleScopedTask(boss.getEncounterId(), delay, task);
        } else {
            // Other shooters need an owner id that the server resolves to a player; with no owner,
            // or none found, the task is dropped and no ambush happens.
            LegionRelations.ownerId(shooter)
                    .map(server.m_6846_()::m_11259_)
                    .ifPresent(player -> DelayedTaskScheduler.schedulePlayerTask(player, delay, task));
        }
    }

    public static void scheduleAmbush(LivingEntity player, LivingEntity impactTarget) {
        if (!player.m_6084_() || !canHarm(player, impactTarget)) return;
        MinecraftServer server = player.m_20194_();
        if (server == null) return;

        // The entities are reduced to ids and a level key, so the delayed tasks hold no entity
        // references.
        UUID playerId = player.m_20148_();
        UUID targetId = impactTarget.m_20148_();
        ResourceKey<Level> levelKey = player.m_9236_().m_46472_();
        schedule(server, player, 6,
                () -> strike(server, playerId, targetId, levelKey));
    }

    private static void strike(MinecraftServer server, UUID playerId, UUID targetId,
            ResourceKey<Level> levelKey) {
        ServerLevel level = server.m_129880_(levelKey);
        if (level == null || !(level.m_8791_(playerId) instanceof LivingEntity player)
                || !player.m_6084_() || player.m_9236_() != level
                || !(level.m_8791_(targetId) instanceof LivingEntity target)
                || !canHarm(player, target)) return;

        Vec3 impact = target.m_20182_().m_82520_(0.0D, target.m_20206_() * 0.55D, 0.0D);
        // The random boolean picks which side of the shooter-to-target line the fox comes from.
        double side = level.f_46441_.m_188499_() ? 1.0D : -1.0D;
        // atan2 of the z and x offsets gives the bearing from shooter to target, turned 1.05 to
        // 1.70 radians to one side; with the shooter due west (bearing 0), side +1 and a random
        // 0.5, the angle is 1.375.
        double angle = Math.atan2(target.m_20189_() - player.m_20189_(), target.m_20185_() - player.m_20185_())
                + side * (1.05D + level.f_46441_.m_188500_() * 0.65D);
        // Continuing that example, the point sits 3.2 blocks out: cos 1.375 ≈ 0.195 and sin ≈
        // 0.981 give an offset of about (0.62, 0.2, 3.14).
        Vec3 emergence = impact.m_82520_(Math.cos(angle) * 3.2D, 0.2D, Math.sin(angle) * 3.2D);
        // If either sanctuary check refuses, no effect is sent and no impact is scheduled.
        if (!DoriaSanctuaryRules.checkEntities(player, player, target).allowed()
                || !DoriaSanctuaryRules.checkEntityFromPosition(player, level, emergence, target).allowed()) return;

        // The packet carries the emergence point, the impact point and the target's m_19879_ value
        // in the x of a third vector; it goes to clients within 64 blocks of the target.
        ModMessages.sendToAllAround(new PlayEffectPacket(PlayEffectPacket.EffectType.SPIRIT_FOX_STRIKE,
                emergence, impact, new Vec3(target.m_19879_(), 0.0D, 0.0D), 1.0F),
                level.m_46472_(), target.m_20185_(), target.m_20186_(), target.m_20189_(), 64.0D);
        // Chained through schedule again, so the damage lands 12 ticks after the arrow hit.
        schedule(server, player, 6,
                () -> impact(server, playerId, targetId, levelKey, emergence));
    }

    private static void impact(MinecraftServer server, UUID playerId, UUID targetId,
            ResourceKey<Level> levelKey, Vec3 emergence) {
        ServerLevel level = server.m_129880_(levelKey);
        // Six ticks have passed, so every check is repeated; the same emergence point is checked
        // that the effect showed.
        if (level == null || !(level.m_8791_(playerId) instanceof LivingEntity player)
                || !player.m_6084_() || player.m_9236_() != level
                || !(level.m_8791_(targetId) instanceof LivingEntity target)
                || !canHarm(player, target)
                || !DoriaSanctuaryRules.checkEntities(player, player, target).allowed()
                || !DoriaSanctuaryRules.checkEntityFromPosition(player, level, emergence, target).allowed()) return;

        level.m_5594_(null, target.m_20183_(), SoundEvents.f_12317_,
                player instanceof ServerPlayer ? SoundSource.PLAYERS : SoundSource.HOSTILE, 0.9F, 1.65F);
        target.f_19802_ = 0;
        // The damage is always 3.0, whatever the arrow's own hit dealt.
        target.m_6469_(player.m_269291_().m_269425_(), 3.0F);
    }
}
