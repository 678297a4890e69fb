package com.example.mymod.Divine;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side halo over godform players in flight: a ring of light drawn above the head of every
 * player whose flight state the server reported as flying.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GodformHaloRenderer {
    private static final int RING_POINTS = 8;
    private static final double RING_RADIUS = 0.35D;
    /**
     * Keyed by entity id; the UUID guards against the id being reused by another entity.
     */
    private static final Map<Integer, UUID> FLYING = new HashMap<>();
    private static ClientLevel observedLevel;

    private GodformHaloRenderer() {
    }

    /**
     * A true report overwrites any UUID already held for that id. A false report drops the entry.
     */
    public static void updateFlightState(int entityId, UUID uuid, boolean flying) {
        if (flying) {
            FLYING.put(entityId, uuid);
        } else {
            FLYING.remove(entityId);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A new or absent level invalidates every entity id seen so far.
        if (level != observedLevel) {
            observedLevel = level;
            FLYING.clear();
        }
        // Particles spawn only on every fourth level tick, five times a second at 20 ticks per
        // second.
        if (level == null || FLYING.isEmpty() || level.m_46467_() % 4 != 0) {
            return;
        }
        // The ring makes one full turn every 80 ticks.
        double phase = (level.m_46467_() % 80) / 80.0D * Math.PI * 2.0D;
        // An id that no longer resolves to a player with the stored UUID is dropped here, so stale
        // entries clear themselves while the ring is drawn.
        FLYING.entrySet().removeIf(entry -> {
            Entity entity = level.m_6815_(entry.getKey());
            if (!(entity instanceof Player player) || !player.m_20148_().equals(entry.getValue())) {
                return true;
            }
            // The ring sits 0.35 above the head, the same figure as its radius.
            double y = player.m_20186_() + player.m_20206_() + 0.35D;
            for (int i = 0; i < RING_POINTS; i++) {
                // The 8 points sit 45 degrees apart. Each 4-tick step turns the whole ring by 4/80
                // of a turn, which is 18 degrees.
                double angle = phase + i * Math.PI * 2.0D / RING_POINTS;
                level.m_7106_(ParticleTypes.f_123810_,
                        player.m_20185_() + Math.cos(angle) * RING_RADIUS, y,
                        player.m_20189_() + Math.sin(angle) * RING_RADIUS,
                        0.0D, 0.0D, 0.0D);
            }
            return false;
        });
    }
}
