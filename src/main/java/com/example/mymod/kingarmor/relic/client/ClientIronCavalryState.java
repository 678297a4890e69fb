package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.networking.IronCavalryStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class ClientIronCavalryState {
    /**
     * A full charge takes 30 ticks, 1.5 seconds.
     */
    private static final int CHARGE_TICKS = 30;

    private static boolean active;
    private static boolean running;
    private static boolean windingUp;
    private static int chargeTicks;

    private static Object lastLevel;
    private static Entity stepVehicle;
    /**
     * These defaults are used if a restore runs before any real value was saved.
     */
    private static float originalPlayerStepHeight = 0.6F;
    private static float originalVehicleStepHeight = 1.0F;

    private ClientIronCavalryState() {}

    public static void update(IronCavalryStatePacket.State state) {
        switch (state) {
            case START -> {
                Minecraft mc = Minecraft.m_91087_();
                // Saves the player's step height before the tick handler raises it to 5, so clear
                // can put it back.
                if (mc.f_91074_ != null) originalPlayerStepHeight = mc.f_91074_.m_274421_();
                active = true;
                running = false;
                windingUp = false;
                chargeTicks = 0;
            }
            case GLAIVE_READY -> {
                active = true;
                running = true;
                windingUp = false;
                chargeTicks = CHARGE_TICKS;
            }
            case STRIKE_WINDUP -> {
                // Wind-up in progress: the charge resets and the ready glow is muted.
                active = true;
                running = true;
                windingUp = true;
                chargeTicks = 0;
            }
            case STRIKE_RECOVER -> {
                // Recovery: the wind-up ends and the charge rebuilds from zero.
                active = true;
                running = true;
                windingUp = false;
                chargeTicks = 0;
            }
            // A hit only plays the camera jolt and leaves the ride state unchanged.
            case END -> clear();
            // A strike connected: play the tactile jolt.
            case HIT -> CavalryFeel.hit();
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isRunning() {
        return running;
    }

    /** Whether a strike wind-up is in progress. */
    public static boolean isWindingUp() {
        return windingUp;
    }

    public static float chargeProgress() {
        return Math.min(1F, chargeTicks / (float) CHARGE_TICKS);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();

        // A change of level, or a disconnect, drops an active ride's state and restores step
        // heights, since no END packet may arrive for the old level.
        if (client.f_91073_ != lastLevel) {
            if (active) clear();
            lastLevel = client.f_91073_;
        }

        // The charge builds one step per tick while running and not winding up.
        if (active && running && !windingUp && chargeTicks < CHARGE_TICKS) chargeTicks++;

        if (!active || client.f_91074_ == null) return;

        // Raise the step height of the player and the current mount while the ride is active.
        client.f_91074_.m_274367_(5.0F);

        Entity vehicle = client.f_91074_.m_20202_();
        // When the player switches mounts, the previous mount is restored first and the new one's
        // own step height is saved.
        if (vehicle != null && vehicle != stepVehicle) {
            restoreVehicleStepHeight();
            stepVehicle = vehicle;
            originalVehicleStepHeight = vehicle.m_274421_();
        }
        // Sets the step height every tick so it stays at 5 even if something else resets it.
        if (stepVehicle != null) stepVehicle.m_274367_(5.0F);
    }

    private static void clear() {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ != null) {
            client.f_91074_.m_274367_(originalPlayerStepHeight);
        }
        restoreVehicleStepHeight();
        active = false;
        running = false;
        windingUp = false;
        chargeTicks = 0;
    }

    private static void restoreVehicleStepHeight() {
        // A removed mount is skipped, but the reference is always dropped.
        if (stepVehicle != null && !stepVehicle.m_213877_()) {
            stepVehicle.m_274367_(originalVehicleStepHeight);
        }
        stepVehicle = null;
    }
}
