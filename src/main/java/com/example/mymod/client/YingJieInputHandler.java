package com.example.mymod.client;

import com.example.mymod.YingJie.YingJie;
import com.example.mymod.YingJie.ascension.client.ClientYingJieAscensionState;
import com.example.mymod.YingJie.client.YingJieComboVisualEffects;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.YingJieAscensionActionPacket;
import com.example.mymod.networking.YingJieAttackPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Ying Jie's attack key. During Daluo it ends Daluo; sneaking it charges a Xuan Du spear,
 * thrown when the key is let go; otherwise it is one combo input, swung at once with the step the
 * client expects and corrected by the server's step.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieInputHandler {
    /** Combo steps run 0 to 3 and wrap after the finisher, as on the server. */
    private static final int COMBO_STEPS = 4;
    /** As on the server, an input after this many idle ticks opens the combo at step 0 again. */
    private static final long COMBO_RESET_TICKS = 30L;
    /**
     * Client-side guess of the server's combo for the local player. resetAtTick is the last tick
     * on which an input still continues the combo.
     */
    private static int nextStep;
    private static long resetAtTick;
    /**
     * True from BEGIN_XUAN_DU until RELEASE or CANCEL is sent, so each charge is begun and ended
     * exactly once.
     */
    private static boolean charging;

    private YingJieInputHandler() {
    }

    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Only an attack with a Ying Jie in the main hand and no screen open is taken over;
        // everything else keeps the normal attack.
        if (!event.isAttack() || player == null || minecraft.f_91080_ != null
                || !(player.m_21205_().m_41720_() instanceof YingJie)) {
            return;
        }
        // The swing comes back with the server's combo visual.
        event.setCanceled(true);
        event.setSwingHand(false);
        // Daluo is checked before sneaking, so during Daluo the key only ends it. A player with no
        // known state counts as not in Daluo.
        if (ClientYingJieAscensionState.get(player.m_20148_()).map(state -> state.daluoPhase() != 0).orElse(false)) {
            send(YingJieAscensionActionPacket.Action.END_DALUO);
        } else if (player.m_6144_()) {
            // Repeated triggers while the key is held send BEGIN only once per charge.
            if (!charging) {
                charging = true;
                send(YingJieAscensionActionPacket.Action.BEGIN_XUAN_DU);
            }
        } else {
            long now = player.m_9236_().m_46467_();
            // Strictly after, so an input on the reset tick itself still continues the combo.
            if (now > resetAtTick) {
                nextStep = 0;
            }
            // Posed at once with the guessed step; the server's accepted step later reaches
            // reconcileServerStep.
            YingJieComboVisualEffects.playPredictedPose(player.m_19879_(), nextStep,
                    YingJieComboVisualEffects.animationDuration(nextStep));
            // Advanced before the server answers, so quick repeated inputs each predict the
            // following step.
            expectAfter(nextStep, now);
            ModMessages.sendToServer(new YingJieAttackPacket());
        }
    }

    /** A charge ends thrown when the key is let go, and cancelled when the stance breaks. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !charging) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || !(player.m_21205_().m_41720_() instanceof YingJie) || !player.m_6144_()) {
            charging = false;
            // With no player there is no connection left to tell.
            if (player != null) {
                send(YingJieAscensionActionPacket.Action.CANCEL_XUAN_DU);
            }
        } else if (!minecraft.f_91066_.f_92096_.m_90857_()) {
            charging = false;
            send(YingJieAscensionActionPacket.Action.RELEASE_XUAN_DU);
        }
    }

    /**
     * The server accepted this step for the local player, so a local guess that drifted (a dropped
     * input, a lockout) gives way and the next input expects the step after it.
     */
    public static void reconcileServerStep(int step) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // With no player the window is counted from tick 0, so an input in a world past tick 30
        // opens the combo at step 0.
        expectAfter(step, player == null ? 0L : player.m_9236_().m_46467_());
    }

    private static void expectAfter(int step, long now) {
        // floorMod keeps a negative or out-of-range step within 0..3; after step 3 comes step 0.
        nextStep = Math.floorMod(step + 1, COMBO_STEPS);
        resetAtTick = now + COMBO_RESET_TICKS;
    }

    private static void send(YingJieAscensionActionPacket.Action action) {
        ModMessages.sendToServer(new YingJieAscensionActionPacket(action));
    }
}
