/*
 * Draws the mod's HUD overlays on the client once the hotbar overlay has rendered. These are a
 * ritual progress bar, a banner for the sanctuary the player stands in, a brief departure banner
 * after leaving it, and a tracking panel toward a sanctuary core. Ritual and tracking data come
 * from DoriaClientState, and the sanctuary under the player comes from
 * DoriaSanctuaryRenderer.presenceAt. updatePresence runs each frame before drawing and records the
 * current and departed presences and the client times they changed; the banner fades are timed
 * from these. Logging out resets this state along with DoriaClientState.
 */
package com.example.mymod.doria.client;

import com.example.mymod.networking.DoriaRitualVisualPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "fantasyweapons",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoriaHudRenderer {
    /**
     * The progress track fills at most RITUAL_WIDTH - 39 = 113 pixels, leaving the right side of
     * the frame for the percent text.
     */
    private static final int RITUAL_WIDTH = 152;
    private static DoriaSanctuaryRenderer.SanctuaryPresence currentPresence;
    private static DoriaSanctuaryRenderer.SanctuaryPresence departedPresence;
    /**
     * Client time, in ticks plus partial tick, when the current presence was entered; the full
     * banner's fade is measured from it.
     */
    private static double presenceChangedAt;
    /**
     * Negative infinity makes now - departedAt infinite, so no departure banner shows before a
     * real departure.
     */
    private static double departedAt = Double.NEGATIVE_INFINITY;

    private DoriaHudRenderer() {
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Drawing is tied to the hotbar overlay's Post event, so it runs once per frame and not
        // after every overlay.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
            return;
        }
        var minecraft = Minecraft.m_91087_();
        var player = minecraft.f_91074_;
        // Nothing is drawn without a local player or while the f_92062_ option flag is set.
        if (player == null || minecraft.f_91066_.f_92062_) {
            return;
        }

        var graphics = event.getGuiGraphics();
        // Blending is turned on for the translucent colors below and turned off again at the end
        // of the handler.
        RenderSystem.enableBlend();
        if (DoriaClientState.ritualActive()) {
            renderRitual(graphics, minecraft, event.getPartialTick());
        }

        var presence = DoriaSanctuaryRenderer.presenceAt(player.m_20185_(), player.m_20189_());
        // Without a world the time stays 0, so banner ages stop advancing.
        double clientTime = minecraft.f_91073_ == null ? 0.0D
                : minecraft.f_91073_.m_46467_() + event.getPartialTick();
        // This must run before the branch below, because it decides which of currentPresence and
        // departedPresence is set.
        updatePresence(presence, clientTime);
        if (currentPresence != null) {
            renderSanctuaryPresence(graphics, minecraft, currentPresence, clientTime);
        } else if (departedPresence != null && clientTime - departedAt < 34.0D) {
            renderDeparture(graphics, minecraft, departedPresence, clientTime - departedAt);
        }
        if (DoriaClientState.trackingActive()) {
            renderTracking(graphics, minecraft, player);
        }
        RenderSystem.disableBlend();
    }

    private static void renderRitual(GuiGraphics graphics, Minecraft minecraft, float partialTick) {
        int screenWidth = minecraft.m_91268_().m_85445_();
        int screenHeight = minecraft.m_91268_().m_85446_();
        float progress = DoriaClientState.ritualProgress(partialTick);
        int percent = Math.min(100, Math.round(progress * 100.0F));
        int x = screenWidth / 2 - RITUAL_WIDTH / 2;
        int y = screenHeight - 72;
        // Pulse swings between 0 and 1 about every 39 ticks (2π / 0.16); above 0.45 it switches
        // the glint to the gold color.
        float pulse = 0.5F + 0.5F * (float) Math.sin((
                minecraft.f_91073_ == null ? 0.0 : minecraft.f_91073_.m_46467_() + partialTick) * 0.16D);
        var label = Component.m_237115_(
                DoriaClientState.ritualKind() == DoriaRitualVisualPacket.Kind.REMOTE_RECALL
                        ? "hud.fantasyweapons.doria.remote_recall.ritual"
                        : "hud.fantasyweapons.doria.ritual");
        graphics.m_280653_(minecraft.f_91062_, label, screenWidth / 2, y - 13, 0xFFEAFBF8);

        graphics.m_280509_(x + 3, y + 3, x + RITUAL_WIDTH + 3, y + 16,
                0x70000000);
        graphics.m_280509_(x, y, x + RITUAL_WIDTH, y + 14, 0xD8142428);
        graphics.m_280637_(x, y, RITUAL_WIDTH, 14, 0xFF4D7475);
        graphics.m_280509_(x + 6, y + 5, x + RITUAL_WIDTH - 31, y + 9, 0xFF263A3D);
        // Example: progress 0.5 gives round(113 × 0.5) = 57 filled pixels.
        int fillWidth = Math.round((RITUAL_WIDTH - 39) * progress);
        if (fillWidth > 0) {
            graphics.m_280024_(x + 6, y + 5, x + 6 + fillWidth, y + 9,
                    0xFFB9FFF8, 0xFF65CFCB);
            // The glint is one pixel wide and sits on the last filled column, x + 6 + fillWidth -
            // 1.
            int glintX = x + 5 + fillWidth;
            graphics.m_280509_(glintX, y + 3, glintX + 1, y + 11,
                    pulse > 0.45F ? 0xFFF1DA9E : 0xFF8FE3DE);
        }
        // Nine marks divide the 113-pixel track into tenths; mark 5 sits at x + 6 + 565 / 10 = x +
        // 62 with integer division.
        for (int mark = 1; mark < 10; mark++) {
            int markerX = x + 6 + (RITUAL_WIDTH - 39) * mark / 10;
            graphics.m_280509_(markerX, y + 5, markerX + 1, y + 9, 0x66425D5E);
        }
        graphics.m_280056_(minecraft.f_91062_, percent + "%", x + RITUAL_WIDTH - 27, y + 3,
                0xFFF1DA9E, false);
        DoriaUiTheme.drawDiamond(graphics, x, y + 7, 3, 0xFFD8BA76);
        DoriaUiTheme.drawDiamond(graphics, x + RITUAL_WIDTH, y + 7, 3, 0xFFD8BA76);
    }

    private static void renderTracking(GuiGraphics graphics, Minecraft minecraft, Player player) {
        // The panel waits until a dimension has been received; clear sets it back to null.
        if (DoriaClientState.trackingDimension() == null) {
            return;
        }
        boolean sameDimension = player.m_9236_().m_46472_().m_135782_().equals(DoriaClientState.trackingDimension());
        var title = Component.m_237110_("hud.fantasyweapons.doria.tracking", DoriaClientState.trackingName());
        double distance = 0.0D;
        Component detail;
        if (sameDimension) {
            // Distance is measured flat from the block's center at +0.5, ignoring height.
            double dx = DoriaClientState.trackingCorePos().m_123341_() + 0.5D - player.m_20185_();
            double dz = DoriaClientState.trackingCorePos().m_123343_() + 0.5D - player.m_20189_();
            distance = Math.sqrt(dx * dx + dz * dz);
            // Within 8 blocks the panel shows the arrived text; otherwise it shows the rounded
            // distance, so dx 30 and dz 40 show 50.
            detail = distance <= 8.0D
                    ? Component.m_237115_("hud.fantasyweapons.doria.tracking.arrived")
                    : Component.m_237110_("hud.fantasyweapons.doria.tracking.distance", Math.round(distance));
        } else {
            detail = Component.m_237115_("hud.fantasyweapons.doria.tracking.other_dimension");
        }
        // The wider of the two text lines plus 35 pixels for the sigil and padding; the panel sits
        // 9 pixels from the right edge.
        int width = Math.max(minecraft.f_91062_.m_92852_(title), minecraft.f_91062_.m_92852_(detail)) + 35;
        int x = minecraft.m_91268_().m_85445_() - width - 9;
        int y = 9;
        graphics.m_280509_(x + 2, y + 2, x + width + 2, y + 31, 0x55000000);
        graphics.m_280509_(x, y, x + width, y + 29, 0xB8142428);
        graphics.m_280509_(x + 3, y + 3, x + 4, y + 26, 0x887BABA8);

        int sigilX = x + 15;
        int sigilY = y + 14;
        // An arrow is drawn only when the core is in this dimension and more than 8 blocks away.
        // Otherwise a diamond is drawn: gold when arrived, muted when the core is in another
        // dimension.
        if (sameDimension && distance > 8.0D) {
            double dx = DoriaClientState.trackingCorePos().m_123341_() + 0.5D - player.m_20185_();
            double dz = DoriaClientState.trackingCorePos().m_123343_() + 0.5D - player.m_20189_();
            // A core due +x of the player gives atan2(-dx, 0) = -90 degrees; the player's
            // m_146908_ value is subtracted and the result passed through m_14177_ to set the
            // arrow's rotation.
            float targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
            float relativeYaw = Mth.m_14177_(targetYaw - player.m_146908_());
            graphics.m_280168_().m_85836_();
            // Translating to the sigil center before rotating makes the arrow turn about its own
            // center, since its parts are laid out around the origin.
            graphics.m_280168_().m_252880_(sigilX, sigilY, 0.0F);
            graphics.m_280168_().m_252781_(Axis.f_252403_.m_252977_(relativeYaw));
            // With no rotation the arrow points toward negative y, with its head near the top of
            // the shaft.
            graphics.m_280509_(-1, -7, 1, 5, 0xFFF1DA9E);
            graphics.m_280509_(-4, -3, 5, -1, 0xFFF1DA9E);
            graphics.m_280509_(-3, -5, 4, -3, 0xFFF1DA9E);
            graphics.m_280168_().m_85849_();
        } else {
            DoriaUiTheme.drawDiamond(graphics, sigilX, sigilY, 4,
                    sameDimension ? 0xFFF1DA9E : 0xFF568E8B);
        }

        graphics.m_280614_(minecraft.f_91062_, title, x + 27, y + 5, 0xFFEAFBF8, false);
        graphics.m_280614_(minecraft.f_91062_, detail, x + 27, y + 16,
                sameDimension ? 0xFF568E8B : 0xFF9CB5B3, false);
    }

    private static void renderSanctuaryPresence(
            GuiGraphics graphics,
            Minecraft minecraft,
            DoriaSanctuaryRenderer.SanctuaryPresence presence,
            double now) {
        double age = now - presenceChangedAt;
        // After 70 ticks inside a sanctuary, the full banner is replaced by a compact one-line
        // label drawn at full opacity.
        if (age >= 70.0D) {
            var title = Component.m_237110_("hud.fantasyweapons.doria.compact", presence.sanctuaryName());
            int width = minecraft.f_91062_.m_92852_(title) + 22;
            graphics.m_280509_(9, 9, 9 + width, 24, 0x88142428);
            DoriaUiTheme.drawDiamond(graphics, 17, 16, 2, 0xFFD8BA76);
            graphics.m_280614_(minecraft.f_91062_, title, 24, 12, 0xFFEAFBF8, false);
            return;
        }
        // Fades in over 8 ticks, holds until 48, then fades out by 70; for example age 4 gives 0.5
        // and age 59 gives (70 - 59) / 22 = 0.5.
        float alpha = age < 8.0D
                ? (float) (age / 8.0D)
                : age < 48.0D ? 1.0F : (float) ((70.0D - age) / 22.0D);
        var nameLine = Component.m_237110_(
                "hud.fantasyweapons.doria.sanctuary", presence.sanctuaryName());
        var ownerLine = Component.m_237110_(
                "hud.fantasyweapons.doria.owner", presence.ownerName());
        // A blank inscription becomes an empty component, so it adds no width in the measurement
        // below.
        var inscription = presence.inscription().isBlank() ? Component.m_237119_()
                : Component.m_237113_("「" + presence.inscription() + "」");
        int textWidth = Math.max(minecraft.f_91062_.m_92852_(nameLine), minecraft.f_91062_.m_92852_(ownerLine));
        textWidth = Math.max(textWidth, minecraft.f_91062_.m_92852_(inscription)) + 30;
        int x = 9;
        int y = 9;
        // An inscription adds an 11-pixel row, which also moves the owner line down from y + 17 to
        // y + 28.
        int height = presence.inscription().isBlank() ? 31 : 42;
        graphics.m_280509_(x + 3, y + 3, x + textWidth + 3, y + height + 2, alpha(0x55000000, alpha));
        graphics.m_280509_(x, y, x + textWidth, y + height, alpha(0xD8142428, alpha));
        graphics.m_280509_(x, y, x + 2, y + height, alpha(0xFF8FE3DE, alpha));
        graphics.m_280509_(x + 5, y + 2, x + textWidth - 4, y + 3, alpha(0x887BABA8, alpha));
        DoriaUiTheme.drawDiamond(graphics, x + 12, y + 10, 3, alpha(0xFFD8BA76, alpha));
        graphics.m_280614_(minecraft.f_91062_, nameLine, x + 22, y + 5, alpha(0xFFEAFBF8, alpha), false);
        if (!presence.inscription().isBlank()) {
            graphics.m_280614_(minecraft.f_91062_, inscription, x + 22, y + 16,
                    alpha(0xFF9CB5B3, alpha), false);
        }
        graphics.m_280614_(minecraft.f_91062_, ownerLine, x + 22, y + (presence.inscription().isBlank() ? 17 : 28),
                alpha(0xFF9CB5B3, alpha), false);
    }

    private static void updatePresence(DoriaSanctuaryRenderer.SanctuaryPresence presence, double now) {
        // The same record keeps presenceChangedAt, so the fade does not restart, but the stored
        // presence is replaced so changed names show at once.
        if (presence != null && currentPresence != null
                && presence.recordId().equals(currentPresence.recordId())) {
            currentPresence = presence;
            return;
        }
        // Leaving, or moving straight to another record, keeps the old presence as departed from
        // this moment.
        if (currentPresence != null) {
            departedPresence = currentPresence;
            departedAt = now;
        }
        currentPresence = presence;
        // Entering a sanctuary restarts the banner timer and drops the departure banner. Moving
        // directly between two sanctuaries therefore shows only the new banner.
        if (presence != null) {
            presenceChangedAt = now;
            departedPresence = null;
        }
    }

    private static void renderDeparture(
            GuiGraphics graphics,
            Minecraft minecraft,
            DoriaSanctuaryRenderer.SanctuaryPresence presence,
            double age) {
        // Fades in over 5 ticks, then (34 - age) / 16 goes above 1 until age 18 and alpha clamps
        // it; age 26 gives 0.5 and age 34 gives 0.
        float alpha = age < 5.0D
                ? (float) (age / 5.0D)
                : (float) Math.max(0.0D, (34.0D - age) / 16.0D);
        var title = Component.m_237110_("hud.fantasyweapons.doria.departed", presence.sanctuaryName());
        int width = minecraft.f_91062_.m_92852_(title) + 22;
        graphics.m_280509_(9, 9, 9 + width, 28, alpha(0xB5142428, alpha));
        DoriaUiTheme.drawDiamond(graphics, 17, 18, 2, alpha(0xFFD8BA76, alpha));
        graphics.m_280614_(minecraft.f_91062_, title, 25, 14, alpha(0xFFEAFBF8, alpha), false);
    }

    // Scales only the alpha channel of an ARGB color.
    private static int alpha(int color, float multiplier) {
        // The unsigned shift gives the top byte as 0..255 even when the color int is negative, as
        // with 0xFF colors.
        int original = color >>> 24;
        // The multiplier is clamped to 0..1 first; for example alpha 0xD8 (216) at 0.5 becomes
        // 108.
        int alpha = Mth.m_14045_(Math.round(original * Mth.m_14036_(multiplier, 0.0F, 1.0F)), 0, 255);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Resetting departedAt to negative infinity and clearing both presences means no banner or
        // departure carries over into the next session.
        DoriaClientState.clear();
        currentPresence = null;
        departedPresence = null;
        presenceChangedAt = 0.0D;
        departedAt = Double.NEGATIVE_INFINITY;
    }
}
