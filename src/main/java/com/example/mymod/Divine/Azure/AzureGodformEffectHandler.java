/*
 * Runs a chain of delayed strikes for a godified player, moving from one monster to the next.
 * applyCleansingChain searches 12 blocks around a target for another living MONSTER-category
 * entity that is not a player, animal or villager and is off cooldown for this source. It then
 * checks sanctuary rules, knocks the entity away from the source, applies an effect, broadcasts a
 * circle packet, and schedules a strike 60 ticks later. The strike spawns lightning, applies the
 * curse, records the cooldown and calls applyCleansingChain again from the struck target.
 * Cooldowns are pruned every 200 server ticks and cleared when the server stops.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.MyMod;
import com.example.mymod.combat.CombatOwner;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.kingarmor.boss.NewKingEncounterManager;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerMagicalCirclePacket;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public class AzureGodformEffectHandler {

    /**
     * Keys on the source and target together, so one player's cooldown on a monster does not block
     * another player's chain.
     */
    private record CleansingTargetKey(UUID sourceId, UUID targetId) {}

    private static final Map<CleansingTargetKey, Long> godformCleansingCooldowns = new HashMap<>();
    /**
     * Measured in game ticks and compared against m_46467_ values.
     */
    private static final long COOLDOWN_TICKS = 100L;

    public static void applyCleansingChain(LivingEntity originalTarget, Player source) {
        if (!GodformHandler.isGodified(source)) return;
        Level level = source.m_9236_();
        if (!(level instanceof ServerLevel serverLevel)) return;

        // now comes from the source's level and is compared with times stored from the same call.
        long now = source.m_9236_().m_46467_();
        AABB area = originalTarget.m_20191_().m_82400_(12.0D);
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, area,
                e -> e != originalTarget && e != source && e.m_6084_() && !(e instanceof Player) && !(e instanceof Animal) && !(e instanceof Villager) && e.m_6095_().m_20674_() == MobCategory.MONSTER);

        if (targets.isEmpty()) return;

        // Example: a strike recorded at tick 1000 keeps the target excluded at 1050 (1100 > 1050)
        // and frees it at 1100. A missing entry defaults to 0, so it only blocks while now is
        // below 100.
        targets.removeIf(e -> godformCleansingCooldowns.getOrDefault(new CleansingTargetKey(source.m_20148_(), e.m_20148_()), 0L) + COOLDOWN_TICKS > now);
        if (targets.isEmpty()) return;

        // The first entry in list order is chosen, not the nearest one.
        LivingEntity newTarget = targets.get(0);
        // The sanctuary check runs before any knockback, effect or packet, so a refused target is
        // left untouched.
        if (!DoriaSanctuaryRules.checkEntities(source, source, newTarget).allowed()) return;
        // Apply knockback
        double dx = newTarget.m_20185_() - source.m_20185_();
        double dz = newTarget.m_20189_() - source.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Guards against dividing by zero when the two are at the same horizontal spot. Example:
        // dx=3 and dz=4 give distance 5, so the push is (0.6, 0.5, 0.8).
        if (distance != 0) {
            double knockbackStrength = 1.0D;
            newTarget.m_20256_(newTarget.m_20184_().m_82520_(dx / distance * knockbackStrength, 0.5D, dz / distance * knockbackStrength));
        }

        // Lasts 65 ticks at amplifier 0, with both boolean flags false.
        newTarget.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 65, 0, false, false));

        Vec3 targetPos = newTarget.m_20182_();
        Vec3 sourcePos = source.m_20182_();
        Vec3 dir = targetPos.m_82546_(sourcePos);
        // Normalizing a zero-length vector is skipped, so no packet is sent when the positions
        // coincide.
        if (dir.m_82556_() > 0) {
            Vec3 behind = dir.m_82541_();
            ModMessages.sendToAllAround(
                    new TriggerMagicalCirclePacket(newTarget.m_19879_(), behind),
                    serverLevel.m_46472_(),
                    newTarget.m_20185_(), newTarget.m_20186_(), newTarget.m_20189_(),
                    96.0
            );
        }

        // Runs 60 ticks later, so it re-checks that both are alive, that they share a level, and
        // that sanctuary rules still allow the strike.
        Runnable chainedStrike = () -> {
            if (source.m_6084_() && newTarget.m_6084_() && source.m_9236_() == newTarget.m_9236_()) {
                if (newTarget.m_9236_() instanceof ServerLevel) {
                    if (!DoriaSanctuaryRules.checkEntities(source, source, newTarget).allowed()) return;
                    // Uses the level captured when applyCleansingChain was called. A null bolt
                    // skips the spawn, but the curse and cooldown still apply.
                    LightningBolt lightning = EntityType.f_20465_.m_20615_(level);
                    if (lightning != null) {
                        lightning.m_6027_(newTarget.m_20185_(), newTarget.m_20186_(), newTarget.m_20189_());
                        if (source instanceof ServerPlayer serverPlayer) {
                            CombatOwner.assign(lightning, serverPlayer);
                            lightning.m_20879_(serverPlayer);
                        }
                        level.m_7967_(lightning);
                    }

                    newTarget.m_7292_(new MobEffectInstance(MyMod.LIGHT_BLESSING_CURSE.get(), 200, 0, false, false));
                    // The cooldown is written only when the strike lands. This excludes the target
                    // from later hops for 100 ticks, so the chain ends once no unstruck monster is
                    // in range.
                    godformCleansingCooldowns.put(new CleansingTargetKey(source.m_20148_(), newTarget.m_20148_()), source.m_9236_().m_46467_());

                    // The recursion passes through the scheduler, so each hop is a new task 60
                    // ticks apart rather than a deeper call stack.
                    applyCleansingChain(newTarget, source);
                }
            }
        };
        // While the source has an active encounter, the strike is scheduled under that encounter's
        // scope. Otherwise it uses the unscoped scheduler.
        NewKingEncounterManager.activeEncounterId(source.m_20148_())
                .ifPresentOrElse(
                        scope -> DelayedTaskScheduler.scheduleScopedTask(scope, 60L, chainedStrike),
                        () -> DelayedTaskScheduler.scheduleTask(60L, chainedStrike)
                );
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase of every 200th server tick, which keeps the sweep cheap.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 200 != 0) return;
        long now = event.getServer().m_129783_().m_46467_();
        // Drops entries whose cooldown has passed. An entry that expires exactly at now stays
        // until the next sweep, which does no harm because the check in applyCleansingChain
        // already treats it as free.
        godformCleansingCooldowns.values().removeIf(lastUse -> lastUse + COOLDOWN_TICKS < now);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing on stop keeps cooldowns from carrying into the next server started in the same
        // process.
        godformCleansingCooldowns.clear();
    }
}
