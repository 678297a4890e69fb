package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.kingarmor.boss.client.KingCavalryFx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Iron Cavalry HUD: a gold charge ring that fills while the ride is running and glows once
 * ready, sweep and stomp labels flanking it, and a slim bar that runs down with the ride's age.
 * Vanilla mount health is hidden while the ride is active.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class IronCavalryHud {
    private IronCavalryHud() {}

    private static final int GOLD = 0xF0C45A;
    private static final int GOLD_DIM = 0x8A6A2E;
    private static final int WHITE = 0xFFF4D8;
    private static final int AMBER = 0xE0782A;
    private static final int NIGHT = 0x15110C;
    private static final int GREY = 0x6F665A;

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        // Draws just above the air bubbles so the layout can read the heights vanilla rows have
        // already taken.
        event.registerAbove(VanillaGuiOverlay.AIR_LEVEL.id(), "iron_cavalry",
                IronCavalryHud::render);
    }

    /** Hides vanilla mount health while the ride is active. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class MountHealth {
        private MountHealth() {}

        @SubscribeEvent
        public static void hide(RenderGuiOverlayEvent.Pre event) {
            // Cancels only the vanilla mount health bar, and only while the ride is active.
            if (event.getOverlay() == VanillaGuiOverlay.MOUNT_HEALTH.type()
                    && ClientIronCavalryState.isActive()) event.setCanceled(true);
        }
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91066_.f_92062_
                || !ClientIronCavalryState.isActive()) return;

        // Sit above the vanilla status rows and reserve the space for them.
        int bottom = height - Math.max(gui.leftHeight, gui.rightHeight) - 4;
        int top = bottom - 26;
        gui.leftHeight = gui.rightHeight = height - top + 2;

        float cx = width / 2.0F;
        float time = client.f_91073_ == null ? 0F : client.f_91073_.m_46467_() + partialTick;
        float progress = ClientIronCavalryState.chargeProgress();
        // Counts as ready only with a full charge while running, so a charge left over after the
        // ride stops does not glow.
        boolean ready = progress >= 1F && ClientIronCavalryState.isRunning();
        boolean windup = ClientIronCavalryState.isWindingUp();
        double rideAge = KingCavalryFx.rideAge(client.f_91074_, partialTick);

        HudPainter h = HudPainter.begin(graphics, false);

        // Backing plate with a gold rule fading out from the centre.
        h.ribbon(cx - 94, top + 2, cx + 94, bottom - 2, 3.0F, NIGHT, 0.60F, 0.60F);
        h.line(cx - 82, top + 1, cx, top + 1, 0.7F, GOLD, 0.0F, GOLD, 0.7F);
        h.line(cx, top + 1, cx + 82, top + 1, 0.7F, GOLD, 0.7F, GOLD, 0.0F);

        // === Personal skill meter: the brow rune ring ====================================
        float mx = cx, my = top + 11;
        // Pulses the glow alpha between 0.5 and 1.0 of its base while ready.
        float breathe = ready ? 0.75F + 0.25F * Mth.m_14031_(time * 0.25F) : 0F;
        int core = windup ? WHITE : ready ? GOLD : GOLD_DIM;
        if (ready || windup) h.glow(mx, my, 13F, windup ? WHITE : GOLD, windup ? 0.45F : 0.30F * breathe);
        h.circle(mx, my, 8.5F, 0.8F, GREY, 0.55F);
        // Charge fill arc, starting at twelve o'clock.
        if (progress > 0F) {
            // The arc sweeps clockwise from the top, with 6.2831855 (2π) times progress as the
            // angle. Example: progress 0.5 fills half the ring.
            h.ring(mx, my, 8.5F, 1.6F, -Math.PI / 2, -Math.PI / 2 + 6.2831855F * progress,
                    ready ? GOLD : GOLD_DIM, 0.95F);
        }
        h.disc(mx, my, 3.6F, core, 0.95F);

        // Eight ticks around the core, cardinals longer; they turn slowly once ready.
        for (int i = 0; i < 8; i++) {
            double base = i * Math.PI / 4;
            double a = base + (ready ? time * 0.020D : 0D);
            // Even indices are the cardinal ticks and get the longer reach.
            h.radial(mx, my, a, 4.6F, (i % 2 == 0) ? 6.6F : 5.8F, 0.8F, core,
                    (ready || windup) ? 0.9F : 0.50F);
        }

        // Ride duration: a slim bar that shrinks with the ride's age and turns amber near its end.
        if (rideAge >= 0D) {
            // A ride lasts 400 ticks. Example: age 300 leaves 0.25, a bar 41 pixels wide; below
            // 0.06 it turns amber. A negative age means no ride, and the bar is hidden.
            float remaining = (float) Mth.m_14008_(1.0D - rideAge / KingCavalryFx.RIDE_TICKS, 0D, 1D);
            float by = bottom - 3;
            h.rect(cx - 82, by, cx + 82, by + 1.2F, 0, 0.45F);
            h.rect(cx - 82 * remaining, by, cx + 82 * remaining, by + 1.2F,
                    remaining < 0.06F ? AMBER : GOLD, 0.85F);
            h.diamond(cx - 82 * remaining, by + 0.6F, 1.8F, WHITE, 0.8F);
            h.diamond(cx + 82 * remaining, by + 0.6F, 1.8F, WHITE, 0.8F);
        }
        h.end();

        Font font = client.f_91062_;
        int labelColor = windup ? 0xFF8C826F : ready ? 0xFFF6E3B0 : 0xFF9C9282;
        Component sweepLabel = Component.m_237115_("hud.fantasyweapons.iron_cavalry.sweep");
        Component stompLabel = Component.m_237115_("hud.fantasyweapons.iron_cavalry.stomp");
        // The sweep label is right-aligned 16 pixels left of the centre and the stomp label starts
        // 16 pixels right of it, framing the ring.
        graphics.m_280614_(font, sweepLabel, (int) (cx - 16 - font.m_92852_(sweepLabel)), top + 7, labelColor, true);
        graphics.m_280614_(font, stompLabel, (int) (cx + 16), top + 7, labelColor, true);
    }
}
