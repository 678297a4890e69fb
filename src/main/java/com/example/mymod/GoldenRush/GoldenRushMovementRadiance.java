/*
 * Gives radiance for moving. At the end of each server player tick, a player carrying a Golden
 * Rush anywhere in the inventory builds up a count of consecutive moving ticks. Every 20 such
 * ticks, MOVEMENT_RADIANCE is added to each Golden Rush stack they hold. Progress is kept in a
 * static map keyed by player UUID. The entry is dropped when the player stops carrying the item,
 * is not alive, when m_5833_ is true, on logout and when the server stops.
 */
package com.example.mymod.GoldenRush;

import com.example.mymod.MyMod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public final class GoldenRushMovementRadiance {
    /**
     * Holds the last position, level, player object and tick count for each player UUID, and is
     * read and written only by the handlers below.
     */
    private static final Map<UUID, Motion> MOTION = new HashMap<>();

    private GoldenRushMovementRadiance() {}

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server players counts, so each game tick is counted once per
        // player.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        boolean carrying = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            carrying |= player.m_150109_().m_8020_(slot).m_150930_(MyMod.GOLDEN_RUSH.get());
        }
        if (!carrying || !player.m_6084_() || player.m_5833_()) {
            MOTION.remove(player.m_20148_());
            return;
        }
        Motion previous = MOTION.get(player.m_20148_());
        // The count carries on only if the stored entry is for the same player object in the same
        // level. Any other case restarts it at 0.
        int ticks = previous != null && previous.player == player && previous.level == player.m_284548_()
                ? nextTicks(previous.ticks, player.m_20182_().m_82557_(previous.position)) : 0;
        // Example: after 20 consecutive moving ticks, every carried stack gains radiance once and
        // the count returns to 0 to build up again.
        if (ticks >= 20) {
            ticks = 0;
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                ItemStack stack = player.m_150109_().m_8020_(slot);
                if (stack.m_150930_(MyMod.GOLDEN_RUSH.get())) {
                    RadianceHelper.addRadiance(stack, player, GoldenRushBalance.MOVEMENT_RADIANCE);
                }
            }
        }
        // Stored every tick, so the next call measures a single tick's displacement.
        MOTION.put(player.m_20148_(), new Motion(player, player.m_284548_(), player.m_20182_(), ticks));
    }

    // Counts consecutive ticks of movement; standing still or jumping more than 8 blocks resets it.
    static int nextTicks(int ticks, double distanceSquared) {
        // The limits are squared distances: 0.000001 is 0.001 blocks and 64 is 8 blocks. Example:
        // moving 0.2 blocks gives 0.04, so the count goes up by one.
        return distanceSquared > 0.000001D && distanceSquared <= 64.0D ? ticks + 1 : 0;
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        MOTION.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        MOTION.clear();
    }

    /**
     * Keeps the player object itself so that a different object for the same UUID restarts the
     * count.
     */
    private record Motion(ServerPlayer player, ServerLevel level, Vec3 position, int ticks) {
    }
}
