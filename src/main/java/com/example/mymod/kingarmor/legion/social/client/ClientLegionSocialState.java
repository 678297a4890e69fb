/*
 * Holds, per client entity id, the gesture a LegionSocialVisualPacket asked for and the ticks it
 * has left, and plays it on each client tick. A new packet for the same entity replaces a running
 * gesture. At each END phase every entry is reapplied and counted down, and it is dropped once no
 * ticks remain or its entity cannot be found in the client world.
 */
package com.example.mymod.kingarmor.legion.social.client;

import com.example.mymod.kingarmor.legion.social.LegionSocialAnimation;
import com.example.mymod.networking.LegionSocialVisualPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gestures playing on this client, by entity id. A formal bow holds the guard's head down for
 * the gesture's ticks.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ClientLegionSocialState {
    private static final float BOW_PITCH = 50.0F;

    /**
     * Immutable, so each tick a new Gesture with one tick fewer replaces the old value.
     */
    private record Gesture(LegionSocialAnimation animation, int ticksLeft) {}

    private static final Map<Integer, Gesture> GESTURES = new HashMap<>();

    private ClientLegionSocialState() {}

    public static void handle(LegionSocialVisualPacket packet) {
        // Example: a packet with 40 ticks holds the pose for 40 client ticks; one with 0 ticks is
        // dropped on the next tick without any pose.
        GESTURES.put(packet.entityId(), new Gesture(packet.animation(), packet.ticks()));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || GESTURES.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // An explicit iterator lets entries be removed while looping.
        Iterator<Map.Entry<Integer, Gesture>> it = GESTURES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Gesture> entry = it.next();
            Gesture gesture = entry.getValue();
            Entity entity = minecraft.f_91073_ == null ? null : minecraft.f_91073_.m_6815_(entry.getKey());
            if (entity == null || gesture.ticksLeft() <= 0) {
                it.remove();
                continue;
            }
            if (gesture.animation() == LegionSocialAnimation.FORMAL_BOW) {
                // Set again on every tick so the entity's own rotation updates do not undo the
                // bow.
                entity.m_146926_(BOW_PITCH);
            }
            // Replacing the value through the entry is allowed mid-iteration, unlike putting into
            // the map.
            entry.setValue(new Gesture(gesture.animation(), gesture.ticksLeft() - 1));
        }
    }
}
