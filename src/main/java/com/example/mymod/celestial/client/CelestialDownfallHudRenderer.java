/*
 * Client aiming HUD for one bow item, driven by Forge event handlers plus one overlay registered
 * on the mod bus. Each client tick at END phase updates eased values (presence, displayed charge,
 * mark blend), keeping the previous value of each beside it, and plays a single chime when full
 * draw is reached; a change of level object resets everything. The overlay callback blends each
 * previous/current pair by the partial tick and paints chevrons, charge dashes, the mark
 * countdown, ammo pips and a short ready flash through HudPainter. A target mark arrives through
 * updateTarget as an entity id, a UUID and an expiry game time, and is cleared on expiry, on a
 * non-positive duration, on a level change and on logout.
 */
package com.example.mymod.celestial.client;

import com.example.mymod.celestial.CelestialAmmoHandler;
import com.example.mymod.celestial.CelestialDownfallBowItem;
import com.example.mymod.client.hud.HudPainter;

import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Aim HUD for the Celestial Downfall bow. Side chevrons close in as the bow
 * draws, five dashes below the reticle show the charge, and a chime and flash
 * mark full draw. While a target is marked, five dashes above the reticle show
 * how much of the mark remains.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialDownfallHudRenderer
{
    /**
     * Used only as the denominator in markRatio; a mark longer than 200 ticks shows as full until
     * it falls below that length.
     */
    private static final int MARK_DURATION = 200;
    /**
     * While marked, rawCharge divides bow power by 0.5, so power 0.5 already counts as full draw.
     */
    private static final float OBLITERATION_POWER = 0.5F;

    /**
     * Flash length measured in wall-clock milliseconds, not ticks.
     */
    private static final long READY_PULSE_MILLIS = 380L;
    private static final float STROKE = 2.0F;

    /**
     * Each colour has an unmarked and a marked variant, blended by the mark factor when the
     * Palette is built.
     */
    private static final int QUIET = 0x82785A; private static final int QUIET_MARKED = 0x7B4030;
    private static final int FRAME = 0xD8CEA7; private static final int FRAME_MARKED = 0xD7A45B;
    private static final int LIGHT = 0xFFF0C1; private static final int LIGHT_MARKED = 0xFFD996;
    private static final int VERDICT = 0xE14D3F;

    /**
     * -1 means no entity; a null targetId means there is no mark at all.
     */
    private static int targetEntityId = -1;
    private static UUID targetId;
    /**
     * Game time in ticks at which the mark ends; strictly later times count as expired.
     */
    private static long markExpiresAt;

    private static ClientLevel lastLevel;
    private static boolean wasAiming;
    private static boolean readyChimePlayed;
    /**
     * -1 means no ready flash is pending; otherwise it holds the wall-clock time of the last
     * chime.
     */
    private static long readyAt = -1L;

    /**
     * Each previous/current pair is written once per tick so renderOverlay can blend between them
     * by partialTick.
     */
    private static float previousPresence;
    private static float presence;
    private static float previousCharge;
    private static float displayedCharge;
    private static float previousMarkBlend;
    private static float markBlend;

    private CelestialDownfallHudRenderer() { }

    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration
    {
        private Registration() { }

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event)
        {
            event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "celestial_downfall_aim",
                    CelestialDownfallHudRenderer::renderOverlay);
        }
    }

    /**
     * Called from outside with the mark's lifetime. For example, with game time 1000 and a
     * duration of 200, the expiry is 1200; the mark is live up to 1200 and dropped at 1201.
     */
    public static void updateTarget(int entityId, UUID id, int durationTicks)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        // A zero or negative duration acts as a request to drop the mark.
        if (durationTicks <= 0)
        {
            clearTarget();
            return;
        }
        targetEntityId = entityId;
        targetId = id;
        // With no level loaded, the raw duration is stored, and it is later compared against
        // absolute game time.
        markExpiresAt = minecraft.f_91073_ == null ? durationTicks : minecraft.f_91073_.m_46467_() + durationTicks;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft minecraft = Minecraft.m_91087_();
        // A different level object wipes marks and animation state, so neither carries across
        // worlds.
        if (minecraft.f_91073_ != lastLevel)
        {
            resetPresentation();
            lastLevel = minecraft.f_91073_;
        }

        LocalPlayer player = minecraft.f_91074_;
        boolean aiming = isAiming(player);
        boolean marked = hasLiveMark(minecraft);
        float rawCharge = aiming ? rawCharge(player, marked) : 0.0F;

        previousPresence = presence;
        // Presence rises at a rate of 0.32 while aiming and falls faster, at 0.48, when aiming
        // stops.
        presence = approach(presence, aiming ? 1.0F : 0.0F, aiming ? 0.32F : 0.48F);

        previousCharge = displayedCharge;
        // Displayed charge follows the raw charge with weight 0.38 while aiming and decays toward
        // 0 with weight 0.55 once aiming stops.
        displayedCharge = aiming ? Mth.m_14179_(0.38F, displayedCharge, rawCharge) : Mth.m_14179_(0.55F, displayedCharge, 0.0F);

        previousMarkBlend = markBlend;
        markBlend = approach(markBlend, marked ? 1.0F : 0.0F, 0.30F);

        // Clearing the flag when aiming stops and on the first aiming tick lets each new draw
        // chime once. If that first tick is already at full charge, the chime still plays, because
        // this reset happens before the check.
        if (!aiming || !wasAiming && aiming) readyChimePlayed = false;

        // Readiness uses the raw charge, not the eased displayed value, so the chime is not
        // delayed by easing.
        boolean ready = aiming && rawCharge >= 1.0F;
        if (ready && !readyChimePlayed)
        {
            // The marked chime is louder and an octave lower: pitch 0.68 against 1.36.
            player.m_5496_(SoundEvents.f_144243_, marked ? 0.34F : 0.24F, marked ? 0.68F : 1.36F);
            readyChimePlayed = true;
            // The flash is timed by wall clock so it lasts 380 ms whatever the tick rate.
            readyAt = Util.m_137550_();
        }
        wasAiming = aiming;
    }

    /**
     * Hides the vanilla crosshair while the bow is being drawn.
     */
    @SubscribeEvent
    public static void onCrosshair(RenderGuiOverlayEvent.Pre event)
    {
        if (event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type() && isAiming(Minecraft.m_91087_().f_91074_))
        {
            event.setCanceled(true); // prevents only vanilla's crosshair from rendering
        }
    }

    private static void renderOverlay(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        float visible = Mth.m_14179_(partialTick, previousPresence, presence);
        // Skipped once presence has eased to about zero, when there is no player, or when the
        // options flag read here is set.
        if (visible <= 0.002F || player == null || minecraft.f_91066_.f_92062_) return;

        float charge = Mth.m_14036_(Mth.m_14179_(partialTick, previousCharge, displayedCharge), 0.0F, 1.0F);
        // The mark blend is eased again by smooth, so the marked colours ease in and out.
        float mark = smooth(Mth.m_14179_(partialTick, previousMarkBlend, markBlend));
        render(graphics, minecraft, player, width * 0.5F, height * 0.5F, visible, charge, mark);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event)
    {
        resetPresentation();
        // Forgetting the level makes the first tick after the next login see a change and reset
        // once more.
        lastLevel = null;
    }

    /**
     * Colours already blended toward their marked variants, with alphas scaled by reveal; built
     * once per frame and shared by every part.
     */
    private record Palette(int quiet, float quietAlpha, int frame, float frameAlpha,
            int light, float lightAlpha, float verdictAlpha) { }

    private static void render(GuiGraphics graphics, Minecraft minecraft, LocalPlayer player,
            float cx, float cy, float visible, float charge, float mark)
    {
        float reveal = smooth(visible);
        float settledCharge = smooth(charge);
        // Zero up to charge 0.86 and 1 at full charge; for example, charge 0.93 gives x = 0.5 and
        // smooth(0.5) = 0.5.
        float ready = smooth((charge - 0.86F) / 0.14F);
        // Each alpha climbs with ready, for example the frame alpha goes from 0.78 to 0.94 at full
        // draw. The verdict alpha stays zero unless a mark is present.
        Palette colors = new Palette(
                HudPainter.blend(QUIET, QUIET_MARKED, mark),
                reveal * (0.48F + ready * 0.16F),
                HudPainter.blend(FRAME, FRAME_MARKED, mark),
                reveal * (0.78F + ready * 0.16F),
                HudPainter.blend(LIGHT, LIGHT_MARKED, mark),
                reveal * (0.76F + ready * 0.24F),
                reveal * mark * (0.70F + ready * 0.30F));

        // All line and rect drawing happens between begin and end; the flash afterwards opens its
        // own painter with the other flag.
        HudPainter painter = HudPainter.begin(graphics, false);

        renderAim(painter, cx, cy, reveal, settledCharge, ready, mark, colors);
        if (mark > 0.002F) renderSentence(painter, cx, cy, markRatio(minecraft), mark, colors);
        ItemStack bowStack = displayedBow(player);
        if (!bowStack.m_41619_())
        {
            // Ammo pips sit 24 units below the centre; the next-shot highlight switches on once
            // the mark blend passes one half.
            renderAmmo(painter, bowStack, cx, cy + 24.0F, reveal * Mth.m_14179_(mark, 0.62F, 0.72F), mark > 0.5F, colors);
        }

        painter.end();
        renderReadyPulse(graphics, cx, cy, reveal, mark, colors);
    }

    /** Two side chevrons close in as the bow draws; five dashes below the reticle fill with the charge. */
    private static void renderAim(HudPainter painter, float cx, float cy, float reveal,
            float charge, float ready, float mark, Palette colors)
    {
        // At reveal 0 the chevrons sit 4 units further out, so they slide inward as the HUD
        // appears.
        float opening = (1.0F - reveal) * 4.0F;
        // Unmarked, the radius goes from 12 to 7.5 as charge rises; marked, it starts wider at 13
        // and closes tighter at 6.5.
        float radius = Mth.m_14179_(mark, Mth.m_14179_(charge, 12.0F, 7.5F), Mth.m_14179_(charge, 13.0F, 6.5F)) + opening;
        float guideLength = Mth.m_14179_(mark, 3.5F, 4.0F);
        float barb = Mth.m_14179_(mark, 2.2F, 2.4F);
        float guideAlpha = colors.quietAlpha * Mth.m_14179_(mark, 0.72F, 0.76F);
        float edgeAlpha = colors.frameAlpha * Mth.m_14179_(mark, 0.88F, 0.92F);
        for (float side : new float[] { -1.0F, 1.0F })
        {
            // Side -1 is the left chevron and +1 the right. The guide stroke extends outward from
            // the tip, and two barbs run from the tip back toward the centre, one up and one down.
            float tip = cx + side * radius;
            painter.line(tip + side * guideLength, cy, tip, cy, STROKE, colors.quiet, guideAlpha);
            painter.line(tip, cy, tip - side * barb, cy - barb, STROKE, colors.frame, edgeAlpha);
            painter.line(tip, cy, tip - side * barb, cy + barb, STROKE, colors.frame, edgeAlpha);
        }

        // The centre pixel lights up near full draw and shifts toward the verdict red while a target is marked.
        int point = ready > 0.01F ? HudPainter.blend(colors.light, VERDICT, mark) : colors.frame;
        float pointAlpha = ready > 0.01F ? Mth.m_14179_(mark, colors.lightAlpha, Math.max(colors.lightAlpha, colors.verdictAlpha))
                : colors.frameAlpha;
        float px = Mth.m_14143_(cx);
        float py = Mth.m_14143_(cy);
        painter.rect(px, py, px + 1, py + 1, point, pointAlpha);

        // Each dash fills by scaled - index. At charge 0.5 (scaled 2.5), dashes 0 and 1 are full,
        // dash 2 is half full, and dashes 3 and 4 are empty. The dashes are 3 units apart and 1.5
        // long, spanning cx - 6 to cx + 7.5.
        float scaled = charge * 5.0F;
        float start = cx - 6.0F;
        for (int index = 0; index < 5; index++)
        {
            float x = start + index * 3.0F;
            float fill = Mth.m_14036_(scaled - index, 0.0F, 1.0F);
            // The faint background dash fades out as the dash fills.
            painter.line(x, cy + 11.0F, x + 1.5F, cy + 11.0F, STROKE, colors.quiet, colors.quietAlpha * 0.42F * (1.0F - fill));
            if (fill <= 0.0F) continue;

            // Only the fifth dash takes the verdict colour, and only near full draw.
            boolean verdict = index == 4 && ready > 0.01F;
            int color = verdict ? HudPainter.blend(colors.light, VERDICT, mark) : colors.light;
            float alpha = verdict ? Mth.m_14179_(mark, colors.lightAlpha, colors.verdictAlpha) : colors.lightAlpha;
            painter.line(x, cy + 11.0F, x + 1.5F, cy + 11.0F, STROKE, color, alpha * fill);
        }
    }

    /** Five dashes above the reticle show the remaining mark time; the leading dash pulses shortly before expiry. */
    private static void renderSentence(HudPainter painter, float cx, float cy, float remaining,
            float mark, Palette colors)
    {
        float scaled = remaining * 5.0F;
        float start = cx - 6.0F;
        // The breathing factor applies only in the last 15 percent of the mark and is driven by
        // wall-clock seconds times 5.5.
        float breathe = remaining < 0.15F ? 0.72F + 0.28F * Mth.m_14031_(Util.m_137550_() / 1000.0F * 5.5F) : 1.0F;
        for (int index = 0; index < 5; index++)
        {
            float x = start + index * 3.0F;
            float fill = Mth.m_14036_(scaled - index, 0.0F, 1.0F);
            painter.line(x, cy - 11.0F, x + 1.5F, cy - 11.0F, STROKE, colors.quiet, colors.quietAlpha * 0.20F * mark * (1.0F - fill));
            if (fill <= 0.0F) continue;
            // The pulsing dash is the leading, partly filled one; for example, remaining 0.1 gives
            // scaled 0.5, so dash 0 pulses.
            float alpha = colors.verdictAlpha * 0.68F * fill * (index == Mth.m_14143_(scaled) ? breathe : 1.0F);
            painter.line(x, cy - 11.0F, x + 1.5F, cy - 11.0F, STROKE, VERDICT, alpha);
        }
    }

    private static void renderAmmo(HudPainter painter, ItemStack stack, float cx, float y,
            float visible, boolean marked, Palette colors)
    {
        int maximum = CelestialAmmoHandler.getMaxAmmo(stack);
        // Ammo is clamped into 0..maximum, so a stored count above the maximum still shows only
        // maximum pips.
        int ammo = Mth.m_14045_(CelestialAmmoHandler.getAmmo(stack), 0, maximum);
        float spacing = 6.0F;
        // Pips are centred on cx. With a maximum of 5, start is cx - 12 and the pips fall at -12,
        // -6, 0, 6 and 12. A maximum of 0 or less draws nothing.
        float start = cx - (maximum - 1) * spacing * 0.5F;
        for (int index = 0; index < maximum; index++)
        {
            float x = start + index * spacing;
            boolean loaded = index < ammo;
            // While marked, the highest loaded pip is highlighted; for example, ammo 3 highlights
            // index 2.
            boolean next = marked && index == ammo - 1;
            int color = loaded ? (next ? colors.light : colors.frame) : colors.quiet;
            float tone = loaded ? (next ? colors.lightAlpha : colors.frameAlpha) : colors.quietAlpha;
            float alpha = tone * visible * (loaded ? 0.92F : 0.38F);
            // Each pip is a vertical stroke with two arms meeting at its top, forming an upward
            // arrowhead.
            painter.line(x, y - 2.0F, x, y + 2.5F, STROKE, color, alpha);
            painter.line(x - 1.7F, y - 0.2F, x, y - 2.0F, STROKE, color, alpha);
            painter.line(x + 1.7F, y - 0.2F, x, y - 2.0F, STROKE, color, alpha);
        }
    }

    /** A brief expanding flash at the reticle centre after full draw is reached. */
    private static void renderReadyPulse(GuiGraphics graphics, float cx, float cy, float reveal,
            float mark, Palette colors)
    {
        // Nothing is drawn until a chime has set readyAt.
        if (readyAt < 0L) return;
        float t = (Util.m_137550_() - readyAt) / (float) READY_PULSE_MILLIS;
        // A negative t covers a clock reading earlier than readyAt.
        if (t >= 1.0F || t < 0.0F) return;

        // Quadratic fade: at t = 0.5 only a quarter of reveal remains.
        float fade = (1.0F - t) * (1.0F - t) * reveal;
        int color = HudPainter.blend(colors.light, VERDICT, mark * 0.7F);
        HudPainter light = HudPainter.begin(graphics, true);
        // The glow radius grows from 2.5 to 6.5; the ring grows from 3.5 to 9.5 along the smoothed
        // t.
        light.glow(cx + 0.5F, cy + 0.5F, 2.5F + 4.0F * t, color, 0.42F * fade);
        light.circle(cx + 0.5F, cy + 0.5F, 3.5F + 6.0F * smooth(t), 0.8F, color, 0.34F * fade);
        light.end();
    }

    private static boolean isAiming(LocalPlayer player)
    {
        // Both the use-state check and the item in use being this bow are required.
        return player != null && player.m_6117_()
                && player.m_21211_().m_41720_() instanceof CelestialDownfallBowItem;
    }

    private static ItemStack displayedBow(LocalPlayer player)
    {
        ItemStack using = player.m_21211_();
        // Preference order is the item in use, then the main hand, then the offhand, else the
        // empty stack, so pips stay drawn while presence fades after release.
        if (using.m_41720_() instanceof CelestialDownfallBowItem) return using;
        ItemStack mainHand = player.m_21205_();
        if (mainHand.m_41720_() instanceof CelestialDownfallBowItem) return mainHand;
        ItemStack offhand = player.m_21206_();
        return offhand.m_41720_() instanceof CelestialDownfallBowItem ? offhand : ItemStack.f_41583_;
    }

    private static float rawCharge(LocalPlayer player, boolean marked)
    {
        // This tick count is passed to the bow item's power function. While marked, a power of 0.4
        // gives 0.8 and a power of 0.6 gives 1.2, which is clamped to 1.
        int ticks = player.m_21211_().m_41779_() - player.m_21212_();
        float bowPower = CelestialDownfallBowItem.m_40661_(ticks);
        return Mth.m_14036_(bowPower / (marked ? OBLITERATION_POWER : 1.0F), 0.0F, 1.0F);
    }

    private static boolean hasLiveMark(Minecraft minecraft)
    {
        if (targetId == null || minecraft.f_91073_ == null || minecraft.f_91073_.m_46467_() > markExpiresAt)
        {
            // Passing the expiry clears the mark for good, whereas a missing level only returns
            // false and keeps it.
            if (targetId != null && minecraft.f_91073_ != null && minecraft.f_91073_.m_46467_() > markExpiresAt) clearTarget();
            return false;
        }
        Entity entity = resolveTarget(minecraft);
        // The mark stays live when the target cannot be resolved or is not a LivingEntity; only a
        // resolved living target that fails its check ends it.
        return !(entity instanceof LivingEntity living) || living.m_6084_();
    }

    private static Entity resolveTarget(Minecraft minecraft)
    {
        if (minecraft.f_91073_ == null || targetEntityId < 0 || targetId == null) return null;
        Entity entity = minecraft.f_91073_.m_6815_(targetEntityId);
        // The UUID comparison rejects a different entity that now holds the same numeric id.
        return entity != null && targetId.equals(entity.m_20148_()) ? entity : null;
    }

    private static float markRatio(Minecraft minecraft)
    {
        // Remaining ticks divided by 200; for example, 50 ticks left gives 0.25.
        return minecraft.f_91073_ == null || targetId == null ? 0.0F
                : Mth.m_14036_((markExpiresAt - minecraft.f_91073_.m_46467_()) / (float) MARK_DURATION, 0.0F, 1.0F);
    }

    private static float approach(float current, float target, float speed)
    {
        float next = Mth.m_14179_(speed, current, target);
        // Snapping within 0.002 lets values reach exactly 0 or 1, so the 0.002 cut-off in
        // renderOverlay can actually hide the HUD.
        return Math.abs(next - target) < 0.002F ? target : next;
    }

    private static float smooth(float value)
    {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        // Smoothstep, 3x^2 - 2x^3, applied to the input clamped into 0..1; for example, 0.25 gives
        // 0.15625.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }

    private static void clearTarget()
    {
        targetEntityId = -1;
        targetId = null;
        markExpiresAt = 0L;
    }

    private static void resetPresentation()
    {
        // Returns the HUD to its hidden start state; used on a level change and on logout.
        clearTarget();
        wasAiming = false;
        readyChimePlayed = false;
        readyAt = -1L;
        previousPresence = 0.0F;
        presence = 0.0F;
        previousCharge = 0.0F;
        displayedCharge = 0.0F;
        previousMarkBlend = 0.0F;
        markBlend = 0.0F;
    }
}
