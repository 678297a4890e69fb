/*
 * Keeps a player wearing LAVA_WALKER_BOOTS supplied with a short MobEffects.f_19607_ effect and,
 * each server tick, replaces a matching fluid block under their feet with the default state of
 * Blocks.f_50080_. Each replacement is recorded in ACTIVE_CONVERSIONS under its dimension and
 * packed position, and a delayed task puts the original state back after REVERT_DELAY_TICKS. The
 * tick, restore, break and shutdown handlers all share that map: breaking a tracked block is
 * cancelled, and server shutdown reverts every tracked block at once before clearing the map.
 */
package com.example.mymod.adventurer.armor;

import com.example.mymod.MyMod;
import com.example.mymod.server.DelayedTaskScheduler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class LavaWalkerBootsHandler {
    /**
     * 100 ticks is five seconds at the usual 20 ticks per second between a conversion and its
     * revert.
     */
    private static final int REVERT_DELAY_TICKS = 100;
    /**
     * Refreshed near expiry by refreshFireResistance, so the effect ends within 25 ticks of the
     * boots coming off.
     */
    private static final int FIRE_RESISTANCE_DURATION_TICKS = 25;
    /**
     * Holds only the latest conversion per dimension and position; a scheduled restore acts only
     * while its own instance is still the stored value.
     */
    private static final Map<ConversionKey, LavaConversion> ACTIVE_CONVERSIONS = new HashMap<>();

    private LavaWalkerBootsHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick in the END phase, on the server only, and only while the FEET slot
        // holds the boots; the pattern binding supplies the ServerLevel used below.
        if (event.phase != TickEvent.Phase.END
                || !(event.player.m_9236_() instanceof ServerLevel level)
                || !event.player.m_6844_(EquipmentSlot.FEET).m_150930_(MyMod.LAVA_WALKER_BOOTS.get())) {
            return;
        }

        refreshFireResistance(event.player);
        transformLavaBelow(event.player, level);
    }

    private static void refreshFireResistance(Player player) {
        MobEffectInstance current = player.m_21124_(MobEffects.f_19607_);
        // Adds a new instance only when none exists or an amplifier-0 instance has 5 or fewer
        // ticks left, so a higher amplifier is never overwritten; with a 25-tick grant this
        // re-applies about every 20 ticks.
        if (current == null || (current.m_19564_() == 0 && current.m_19557_() <= 5)) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19607_,
                    FIRE_RESISTANCE_DURATION_TICKS,
                    0,
                    true,
                    false,
                    true));
        }
    }

    private static void transformLavaBelow(Player player, ServerLevel level) {
        // Samples 0.05 below the bottom of the bounding box so the block under the feet is found
        // even on an exact boundary: a bottom at y 64.0 gives 63.95, which is block row 63.
        BlockPos pos = BlockPos.m_274561_(
                player.m_20185_(),
                player.m_20191_().f_82289_ - 0.05D,
                player.m_20189_());
        BlockState originalState = level.m_8055_(pos);
        if (!originalState.m_60819_().m_205070_(FluidTags.f_13132_)) {
            return;
        }

        ConversionKey key = new ConversionKey(level.m_46472_(), pos.m_121878_());
        LavaConversion conversion = new LavaConversion(level, pos.m_7949_(), originalState);
        // If the call reports failure, nothing is tracked or scheduled.
        if (!level.m_7731_(pos, Blocks.f_50080_.m_49966_(), 3)) {
            return;
        }

        // The block is reverted after the delay unless a newer conversion replaced this one.
        ACTIVE_CONVERSIONS.put(key, conversion);
        DelayedTaskScheduler.scheduleTask(REVERT_DELAY_TICKS, () -> restore(key, conversion));
    }

    private static void restore(ConversionKey key, LavaConversion conversion) {
        // Identity check, not equals: records with equal fields compare equal, so only the exact
        // instance this task was scheduled for may revert the block.
        if (ACTIVE_CONVERSIONS.get(key) != conversion) {
            return;
        }
        ACTIVE_CONVERSIONS.remove(key);
        restoreBlock(conversion);
    }

    private static void restoreBlock(LavaConversion conversion) {
        // Restores only while the block is still the replacement, so anything that has changed it
        // since is left in place.
        if (conversion.level().m_8055_(conversion.pos()).m_60713_(Blocks.f_50080_)) {
            conversion.level().m_7731_(conversion.pos(), conversion.originalState(), 3);
        }
    }

    /**
     * HIGHEST priority so the cancel happens before other listeners handle the break.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        ConversionKey key = new ConversionKey(level.m_46472_(), event.getPos().m_121878_());
        // Cancels only while the position is tracked and still holds the replacement block.
        if (ACTIVE_CONVERSIONS.containsKey(key)
                && level.m_8055_(event.getPos()).m_60713_(Blocks.f_50080_)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Iterates over a snapshot of the values and then clears the map; tasks still pending
        // afterwards find no entry and do nothing.
        for (LavaConversion conversion : List.copyOf(ACTIVE_CONVERSIONS.values())) {
            restoreBlock(conversion);
        }
        ACTIVE_CONVERSIONS.clear();
    }

    /**
     * Dimension plus packed long position, so the same coordinates in different dimensions are
     * kept apart.
     */
    private record ConversionKey(ResourceKey<Level> dimension, long position) {
    }

    private record LavaConversion(ServerLevel level, BlockPos pos, BlockState originalState) {
    }
}
