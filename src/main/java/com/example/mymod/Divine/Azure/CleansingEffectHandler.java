/*
 * Retaliates when a player wearing the Azure Command chestplate at armor index 2 is hurt by
 * another living entity that sanctuary rules allow. Each wearer-attacker pair has a 200-tick
 * cooldown. When the pair is free, the attacker is knocked away, given an effect, marked with a
 * circle packet sent within 96 blocks, and handed to CleansingEffectHandlerHelper for the delayed
 * part. Then the time is recorded. The cooldown map is pruned every 200 server ticks and cleared
 * when the server stops.
 */
package com.example.mymod.Divine.Azure;

import com.example.mymod.MyMod;
import com.example.mymod.doria.DoriaSanctuaryRules;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TriggerMagicalCirclePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class CleansingEffectHandler {

    /**
     * Keyed on the wearer and attacker together, so one attacker hitting two wearers is tracked
     * separately for each.
     */
    private record CleansingKey(UUID wearerId, UUID attackerId) {}
    private static final Map<CleansingKey, Long> lastCleansingTime = new HashMap<>();
    private static final long COOLDOWN_TICKS = 200L;

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (player.m_150109_().m_36052_(2).m_41619_() ||
                    player.m_150109_().m_36052_(2).m_41720_() != MyMod.AZURE_COMMAND_CHESTPLATE.get()) {
                return;
            }
            LivingEntity attacker = null;
            // A source entity that is null or not living leaves attacker null, and the handler
            // returns.
            if (event.getSource().m_7639_() instanceof LivingEntity) {
                attacker = (LivingEntity) event.getSource().m_7639_();
            }

            if (attacker == null) return;
            // Self-inflicted damage never triggers retaliation.
            if (attacker == player) return;
            if (!DoriaSanctuaryRules.checkEntities(player, player, attacker).allowed()) return;
            UUID attackerId = attacker.m_20148_();
            CleansingKey cleansingKey = new CleansingKey(player.m_20148_(), attackerId);
            long currentTick = player.m_20193_().m_46467_();
            // Example: a last trigger at 500 blocks ticks 500 to 699 and allows 700 again.
            if (lastCleansingTime.getOrDefault(cleansingKey, 0L) + COOLDOWN_TICKS > currentTick) {
                return;
            }

            double dx = attacker.m_20185_() - player.m_20185_();
            double dz = attacker.m_20189_() - player.m_20189_();
            double distance = Math.sqrt(dx * dx + dz * dz);
            // Skips the push when attacker and wearer share a horizontal position, which avoids
            // dividing by zero.
            if (distance != 0) {
                double knockbackStrength = 1.0;
                attacker.m_20256_(attacker.m_20184_().m_82520_(dx / distance * knockbackStrength, 0.5, dz / distance * knockbackStrength));
            }

            // Lasts 65 ticks at amplifier 0, with both boolean flags false.
            attacker.m_7292_(new MobEffectInstance(MobEffects.f_19620_, 65, 0, false, false));

            // 计算攻击者身后的方向
            Vec3 attackerPos = attacker.m_20182_();
            Vec3 playerPos = player.m_20182_();
            Vec3 diff = attackerPos.m_82546_(playerPos);
            // A zero-length difference skips only the packet. The helper is still scheduled and
            // the cooldown still recorded.
            if (diff.m_82556_() > 0) {
                Vec3 behindDirection = diff.m_82541_();

                // 在96格范围内的所有玩家同步法阵效果
                ModMessages.sendToAllAround(
                        new TriggerMagicalCirclePacket(attacker.m_19879_(), behindDirection),
                        player.m_9236_().m_46472_(),
                        attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(),
                        96.0
                );
            }

            // 调度延迟效果处理任务
            CleansingEffectHandlerHelper.scheduleCleansingEffect(attacker, player);

            // The time is recorded after scheduling, so the cooldown starts on this hit even
            // though the helper's effect lands later.
            lastCleansingTime.put(cleansingKey, currentTick);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 200 != 0) return;
        long now = event.getServer().m_129783_().m_46467_();
        // Removes pairs whose 200-tick window has passed, using the time of the m_129783_() level.
        lastCleansingTime.values().removeIf(lastUse -> lastUse + COOLDOWN_TICKS < now);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing on stop keeps stale pairs out of the next server started in the same process.
        lastCleansingTime.clear();
    }
}
