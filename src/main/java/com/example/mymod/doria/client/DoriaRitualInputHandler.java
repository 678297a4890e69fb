/*
 * Turns an attack on the upward face of a block, made while holding DORIAS_CONSECRATION with no
 * screen open, into one START packet for that block and later one CANCEL packet. onAttack
 * suppresses the normal attack and swing and sets a latch, so repeated triggers during a hold send
 * START only once. At the end of each client tick, onClientTick calls cancel when the level
 * changes or when the player, screen, held item or f_92096_ check fails. attackLatched and target
 * are static state shared by all three methods.
 */
package com.example.mymod.doria.client;

import com.example.mymod.MyMod;
import com.example.mymod.networking.DoriaRitualInputPacket;
import com.example.mymod.networking.ModMessages;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaRitualInputHandler {
    /**
     * True between a sent START and its matching CANCEL.
     */
    private static boolean attackLatched;
    private static BlockPos target = BlockPos.f_121853_;
    private static ClientLevel lastLevel;

    private DoriaRitualInputHandler() {}

    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Clicks that do not qualify return before any cancellation, so the normal attack still
        // happens for them.
        if (minecraft.f_91074_ == null || minecraft.f_91080_ != null
                || !minecraft.f_91074_.m_21205_().m_150930_(MyMod.DORIAS_CONSECRATION.get())
                || !(minecraft.f_91077_ instanceof BlockHitResult hit)
                || hit.m_82434_() != Direction.UP) {
            return;
        }

        // Cancelled even while already latched, so repeated triggers during the hold still do not
        // attack or swing.
        event.setCanceled(true);
        event.setSwingHand(false);
        if (attackLatched) {
            return;
        }
        attackLatched = true;
        // Stored so that the later CANCEL names the same block as the START.
        target = hit.m_82425_().m_7949_();
        ModMessages.sendToServer(new DoriaRitualInputPacket(
                DoriaRitualInputPacket.Action.START,
                target));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // A level swap, including to null, ends any latch from the old level before the new one is
        // tracked.
        if (minecraft.f_91073_ != lastLevel) {
            cancel();
            lastLevel = minecraft.f_91073_;
        }

        boolean valid = minecraft.f_91074_ != null
                && minecraft.f_91080_ == null
                && minecraft.f_91074_.m_21205_().m_150930_(MyMod.DORIAS_CONSECRATION.get())
                && minecraft.f_91066_.f_92096_.m_90857_();
        if (attackLatched && !valid) {
            cancel();
        }
    }

    private static void cancel() {
        if (!attackLatched) {
            return;
        }
        attackLatched = false;
        ModMessages.sendToServer(new DoriaRitualInputPacket(
                DoriaRitualInputPacket.Action.CANCEL,
                target));
        // Reset only after sending, so the CANCEL packet still carries the started position.
        target = BlockPos.f_121853_;
    }
}
