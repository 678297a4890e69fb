/*
 * Draws up to three relic popups in one overlay above the hotbar, stacking them upward from a
 * cursor 24 pixels above the screen bottom. A zero from a renderer's prepare skips that popup;
 * otherwise its target top is the cursor minus its height. The next popup sits GAP above where the
 * previous one actually drew. Per-slot positions are eased by glide through static arrays kept
 * across frames.
 */
package com.example.mymod.client.hud;

import com.example.mymod.Avalon.client.AvalonHudRenderer;
import com.example.mymod.charm.client.GuardianCharmHudRenderer;
import com.example.mymod.shield.client.KersainHudRenderer;

import java.util.Arrays;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * One shared HUD overlay for the relic popups: it stacks them upward from the
 * bottom-left corner, glides each to its place, and lifts them above the hotbar
 * when they would overlap it.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class RelicCornerHud
{
    private static final int LEFT = 12;
    private static final int GAP = 5;
    private static final float GLIDE_SECONDS = 0.09f;
    private static final int SLOTS = 3;
    /**
     * Last drawn top per slot: 0 for the Guardian charm, 1 for Kersain, 2 for Avalon.
     */
    private static final float[] shownY = new float[SLOTS];
    private static final boolean[] wasShown = new boolean[SLOTS];
    /**
     * Zero means no frame has run yet, so the first frame gets a dt of zero.
     */
    private static long lastFrame;

    private RelicCornerHud() { }

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event)
    {
        event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "relic_corner", RelicCornerHud::render);
    }

    private static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height)
    {
        Minecraft minecraft = Minecraft.m_91087_();
        long now = Util.m_137550_();
        // Capped at a quarter second so a long pause cannot make a popup jump across the whole
        // glide in one frame.
        float dt = lastFrame == 0L ? 0.0f : Math.min(0.25f, (now - lastFrame) / 1000.0f);
        lastFrame = now;
        if (minecraft.f_91066_.f_92062_ || minecraft.f_91074_ == null || minecraft.f_91080_ != null
            || minecraft.f_91074_.m_5833_())
        {
            // Marking every slot unshown makes each popup snap straight to its target when it next
            // appears, rather than gliding from a stale spot.
            Arrays.fill(wasShown, false);
            return;
        }

        int hotbarLeft = width / 2 - 91 - 4;
        int liftedBottom = height - 62;
        float cursor = height - 24;

        int w = AvalonHudRenderer.prepare(partialTick);
        if (w > 0)
        {
            // A popup whose right edge would pass hotbarLeft is raised to at most liftedBottom so
            // it clears the hotbar.
            float bottom = LEFT + AvalonHudRenderer.width() > hotbarLeft ? Math.min(cursor, liftedBottom) : cursor;
            float y = glide(2, bottom - w, dt);
            AvalonHudRenderer.draw(graphics, LEFT, y);
            cursor = y - GAP;
        }
        else
        {
            wasShown[2] = false;
        }

        w = GuardianCharmHudRenderer.prepare(partialTick);
        if (w > 0)
        {
            float bottom = LEFT + GuardianCharmHudRenderer.width() > hotbarLeft
                ? Math.min(cursor, liftedBottom) : cursor;
            float y = glide(0, bottom - w, dt);
            GuardianCharmHudRenderer.draw(graphics, LEFT, y);
            cursor = y - GAP;
        }
        else
        {
            wasShown[0] = false;
        }

        w = KersainHudRenderer.prepare(partialTick);
        if (w > 0)
        {
            float bottom = LEFT + w > hotbarLeft ? Math.min(cursor, liftedBottom) : cursor;
            // This popup's height is fixed at 44, and its top is clamped to at least 4.
            float y = Math.max(4.0f, glide(1, bottom - 44.0f, dt));
            KersainHudRenderer.draw(graphics, LEFT, y);
        }
        else
        {
            wasShown[1] = false;
        }
    }

    private static float glide(int slot, float target, float dt)
    {
        if (!wasShown[slot])
        {
            wasShown[slot] = true;
            shownY[slot] = target;
        }
        else
        {
            // Exponential easing: at dt 0.016 the factor is 1 - exp(-0.178), about 0.163, so a gap
            // of 100 shrinks to about 83.7.
            shownY[slot] += (target - shownY[slot]) * (1.0f - (float) Math.exp(-dt / GLIDE_SECONDS));
            if (Math.abs(target - shownY[slot]) < 0.05f)
            {
                shownY[slot] = target;
            }
        }
        return shownY[slot];
    }
}
