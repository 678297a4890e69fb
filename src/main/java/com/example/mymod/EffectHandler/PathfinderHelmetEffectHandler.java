/*
 * When player.f_19797_ is a multiple of 80, gives MobEffects.f_19619_ for 80 ticks to the nearest
 * Monster in a box around a player wearing a PathfinderHelmet. This runs only in START-phase ticks
 * on the side without f_46443_. Each wearer searches on their own, so two wearers can mark the
 * same monster or different ones.
 */
package com.example.mymod.EffectHandler;

import com.example.mymod.adventurer.armor.PathfinderHelmet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 漠地头盔效果处理器
 * 每4秒光靶：每4秒对着玩家30米内最近的敌对生物添加发光效果（4秒）
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PathfinderHelmetEffectHandler {

    /**
     * Serves both as the refresh period and as the effect duration, so each mark lasts roughly
     * until the next refresh picks a target again.
     */
    private static final int REFRESH_INTERVAL = 80;
    private static final double RADIUS = 30.0;

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || event.player.m_9236_().f_46443_) {
            return;
        }
        
        Player player = event.player;
        if (!isWearingPathfinderHelmet(player)) {
            return;
        }
        
        // 光靶（每REFRESH_INTERVAL）
        if (player.f_19797_ % REFRESH_INTERVAL == 0) {
            BlockPos pos = player.m_20183_();
            // The box extends 30 blocks each way from the block position, so its corners reach
            // beyond 30. The pick below compares squared distances but does not cap them at 30
            // squared.
            AABB searchBox = new AABB(pos).m_82400_(RADIUS);
            List<Monster> monsters = player.m_9236_().m_45976_(Monster.class, searchBox);
            
            LivingEntity closest = null;
            // Starting at Double.MAX_VALUE makes the first monster win. Because the test is
            // strict, ties keep the earlier monster in list order.
            double minDistSq = Double.MAX_VALUE;
            
            for (Monster mob : monsters) {
                double distSq = mob.m_20280_(player);
                if (distSq < minDistSq) {
                    minDistSq = distSq;
                    closest = mob;
                }
            }
            
            // An empty list leaves closest null, and nothing is marked this cycle.
            if (closest != null) {
                // The effect uses amplifier 0 with both boolean flags false.
                closest.m_7292_(new MobEffectInstance(MobEffects.f_19619_, REFRESH_INTERVAL, 0, false, false));
            }
        }
    }
    
    private static boolean isWearingPathfinderHelmet(Player player) {
        // An empty slot is rejected before the instanceof check on its item.
        if (player.m_150109_().m_36052_(3).m_41619_()) {
            return false;
        }
        return player.m_150109_().m_36052_(3).m_41720_() instanceof PathfinderHelmet;
    }
}
