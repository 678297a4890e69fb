/*
 * Keeps client-side static copies of three packet groups: mode, cooldown and integrity; ritual
 * kind, activity and timing; and a tracked sanctuary's dimension, core position and name. Each
 * accept method overwrites only its own group, and the getters read the stored values.
 * ritualProgress turns the stored ritual timing into a fraction in 0..1 from the client world's
 * game time. clear puts every field back to its initial value.
 */
package com.example.mymod.doria.client;

import com.example.mymod.networking.DoriaRitualVisualPacket;
import com.example.mymod.networking.DoriaSanctuaryTrackingPacket;
import com.example.mymod.networking.DoriaStatePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class DoriaClientState {
    private static DoriaStatePacket.Mode mode = DoriaStatePacket.Mode.NONE;
    private static int cooldownTicks;
    private static int integrity;
    private static boolean ritualActive;
    private static long ritualStartClientTick;
    /**
     * Kept at 1 or above, both here and in acceptRitual, so ritualProgress never divides by zero.
     */
    private static int ritualTotalTicks = 1;
    private static DoriaRitualVisualPacket.Kind ritualKind = DoriaRitualVisualPacket.Kind.CONSECRATION;
    private static boolean trackingActive;
    private static ResourceLocation trackingDimension;
    private static BlockPos trackingCorePos = BlockPos.f_121853_;
    private static String trackingName = "";

    private DoriaClientState() {
    }

    public static void accept(DoriaStatePacket packet) {
        mode = packet.mode();
        // Negative cooldown or integrity values from the packet are raised to 0.
        cooldownTicks = Math.max(0, packet.cooldownTicks());
        integrity = Math.max(0, packet.integrity());
    }

    public static DoriaStatePacket.Mode mode() {
        return mode;
    }

    public static int cooldownTicks() {
        return cooldownTicks;
    }

    public static int integrity() {
        return integrity;
    }

    public static void acceptRitual(DoriaRitualVisualPacket packet) {
        ritualKind = packet.kind();
        ritualActive = packet.active();
        ritualTotalTicks = Math.max(1, packet.totalTicks());
        var minecraft = Minecraft.m_91087_();
        // With no client world the current time counts as 0. For example, at client tick 1000 with
        // 40 ticks already elapsed, the start becomes 960.
        long clientNow = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        // Back-date the start so the local progress matches the time already elapsed on the server.
        ritualStartClientTick = clientNow - Math.max(0, packet.elapsedTicks());
    }

    public static boolean ritualActive() {
        return ritualActive;
    }

    public static DoriaRitualVisualPacket.Kind ritualKind() {
        return ritualKind;
    }

    public static void acceptTracking(DoriaSanctuaryTrackingPacket packet) {
        trackingActive = packet.active();
        trackingDimension = packet.dimension();
        trackingCorePos = packet.corePos().m_7949_();
        trackingName = packet.sanctuaryName();
    }

    public static boolean trackingActive() {
        return trackingActive;
    }

    public static ResourceLocation trackingDimension() {
        return trackingDimension;
    }

    public static BlockPos trackingCorePos() {
        return trackingCorePos;
    }

    public static String trackingName() {
        return trackingName;
    }

    public static float ritualProgress(float partialTick) {
        if (!ritualActive) {
            return 0.0F;
        }
        var minecraft = Minecraft.m_91087_();
        // With no world, clientNow equals the start, so only partialTick counts as elapsed.
        long clientNow = minecraft.f_91073_ == null ? ritualStartClientTick : minecraft.f_91073_.m_46467_();
        // Example: start 960, now 1010, partialTick 0.5, total 100 gives (1010.5 - 960) / 100 =
        // 0.505. The clamp keeps the result at 0 before the start and at 1 past the end.
        return Math.max(0.0F, Math.min(1.0F,
                (clientNow + partialTick - ritualStartClientTick) / ritualTotalTicks));
    }

    /**
     * Every value matches its field initializer, so client state after clear is the same as before
     * any packet arrived.
     */
    public static void clear() {
        mode = DoriaStatePacket.Mode.NONE;
        cooldownTicks = 0;
        integrity = 0;
        ritualActive = false;
        ritualStartClientTick = 0L;
        ritualTotalTicks = 1;
        ritualKind = DoriaRitualVisualPacket.Kind.CONSECRATION;
        trackingActive = false;
        trackingDimension = null;
        trackingCorePos = BlockPos.f_121853_;
        trackingName = "";
    }
}
