/*
 * Draws two HUD overlays for the guanlan item: a row of ten crest icons with a cooldown drop in
 * the right status column, and rings, arcs and text around the crosshair. Both overlays are drawn
 * each frame through renderTide and renderFocus, which read the shared static state kept here. The
 * other inputs are the client snapshot from GuanlanClient and the local performance from
 * GuanlanPresentation. track eases the displayed values and records when waves rise or fall, and
 * it clears everything when the level object changes. onBeat and showBlockedDamage feed server
 * beats and blocked hits into the same fields. Painter batches the crosshair shapes into one
 * triangle buffer between begin and end.
 */
package com.example.mymod.guanlan.client;

import com.example.mymod.guanlan.GuanlanAttunements;
import com.example.mymod.guanlan.GuanlanBlade;
import com.example.mymod.guanlan.GuanlanItem;
import com.example.mymod.networking.GuanlanStatePacket;
import com.example.mymod.networking.GuanlanVisualPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.joml.Matrix4f;

/** Client HUD for the guanlan blade: a tide meter in the status column and
 * focus marks around the crosshair. */
public final class GuanlanHud {
    private static final int OUTLINE = 0x0B2530;
    private static final int BED = 0x123846;
    private static final int WATER = 0x2B97AB;
    private static final int WATER_DEEP = 0x1D6F84;
    private static final int FOAM = 0xE6F6F3;
    private static final int GOLD = 0xF1D08E;
    private static final int CALM = 0xA8E4E6;
    private static final int WARN = 0xE8B97A;

    private static final String[] CREST = {
            "...###...",
            "..#www#..",
            ".#ww##w#.",
            ".#f#..#..",
            "#ff#.....",
            "#fff#....",
            "#ffff####",
            "#########",
    };

    private static final String[] DROP = {
            "...##...",
            "..#ff#..",
            "..#ff#..",
            ".#ffff#.",
            "#ffffff#",
            "#ffffff#",
            ".#ffff#.",
            "..####..",
    };

    /**
     * Fade-in factor for the tide meter, eased toward 1 while the item is held and toward 0
     * otherwise; below 0.03 the meter is not drawn.
     */
    private static double shown;
    /** The wave count, eased toward the current value. */
    private static double displayedWaves;
    /**
     * Set to -1 so the first frame, or the first frame after a level change, gets a dt of 0 and
     * nothing jumps.
     */
    private static double lastFrame = -1;
    /**
     * Set to -1 so the first snapshot after a reset is not counted as a wave gain or loss.
     */
    private static int lastWaves = -1;
    /** Times of the last wave gain and the last wave loss. */
    private static double gainedAt = -100;
    /**
     * Both times start at -100 so the gain lift (under 5) and the drain sweep (under 8) cannot
     * show before a real change.
     */
    private static double drainedAt = -100;
    /** The last visual beat received from the server. */
    private static int beat = -1;
    /**
     * Time the beat arrived; it drives the release ripple, the block flash and the ring radius
     * timing.
     */
    private static double beatAt = -100;
    /**
     * Wave count carried by the beat, used both for the ring ticks and for the multiplier text.
     */
    private static int beatWaves;
    private static boolean beatHeaven;
    /**
     * Only compared by reference, to notice that the client world has been replaced.
     */
    private static Object level;
    /** Blocked-damage number currently floating above the crosshair. */
    private static DamagePopup damagePopup;

    private record DamagePopup(float amount, double startedAt) {
    }

    private GuanlanHud() {
    }

    /** Shows a popup for blocked damage; a new popup replaces the previous one. */
    public static void showBlockedDamage(float amount) {
        // NaN, infinite, zero and negative amounts are ignored, so the popup only ever shows a
        // positive finite number.
        if (!Float.isFinite(amount) || amount <= 0.0f) {
            return;
        }
        // The start time uses a partial tick of 0, and drawBlockedDamage measures the popup's age
        // from it.
        damagePopup = new DamagePopup(amount, GuanlanPresentation.now(0.0f));
    }

    /**
     * The caller supplies the time, so every beat-based animation measures its age from the moment
     * the packet was handled.
     */
    static void onBeat(GuanlanVisualPacket packet, double now) {
        beat = packet.beat();
        beatAt = now;
        beatWaves = packet.waves();
        // A combo of 6 is shown as heaven even when the packet's heaven flag is false.
        beatHeaven = packet.heaven() || packet.combo() == 6;
    }

    /** Updates the eased values once per frame; everything resets when the level changes. */
    private static void track(Minecraft mc, double now) {
        // On a level change every eased value, popup and beat is cleared, so nothing from the
        // previous world carries over.
        if (level != mc.f_91073_) {
            level = mc.f_91073_;
            displayedWaves = 0;
            shown = 0;
            lastFrame = -1;
            lastWaves = -1;
            damagePopup = null;
            beat = -1;
            gainedAt = -100;
            drainedAt = -100;
        }

        // The frame gap is clamped to 0..2, so a long pause moves the eased values at most as far
        // as two ticks would: a gap of 5 becomes 2.
        double dt = lastFrame < 0 ? 0 : Mth.m_14008_(now - lastFrame, 0, 2);
        lastFrame = now;
        boolean held = mc.f_91074_ != null && mc.f_91074_.m_6084_()
                && !mc.f_91074_.m_5833_()
                && mc.f_91074_.m_21205_().m_41720_() instanceof GuanlanItem;
        // Exponential ease with time constant 2: with dt 1 about 39% of the remaining distance is
        // covered, whatever the frame rate.
        shown += ((held ? 1 : 0) - shown) * (1 - Math.exp(-dt / 2.0));

        GuanlanStatePacket state = GuanlanClient.snapshot();
        int waves = state == null ? 0 : state.waves();
        // A gain and a loss are recognised only by comparing with the previous frame's count, so
        // several changes between frames count as one.
        if (lastWaves >= 0 && waves > lastWaves) {
            gainedAt = now;
        }
        if (lastWaves >= 0 && waves < lastWaves) {
            drainedAt = now;
        }
        lastWaves = waves;
        // Faster ease with time constant 1.4: with dt 1 about 51% of the gap closes, so crests
        // fill in gradually instead of popping.
        displayedWaves += (waves - displayedWaves) * (1 - Math.exp(-dt / 1.4));
    }

    /** The crest row, drawn in the right status column above the food bar. */
    static void renderTide(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        double now = GuanlanPresentation.now(partial);
        track(mc, now);
        // track runs before this return, so the eased values and the change times stay current
        // even on frames where the meter is hidden.
        if (mc.f_91066_.f_92062_ || shown < 0.03) {
            return;
        }

        // The crest row ends 91 px right of screen centre; crest i sits at right-9-8i, so i=0 is
        // rightmost and neighbouring 9-wide crests share one column.
        int right = width / 2 + 91;
        int top = height - gui.rightHeight;
        // Reserving 10 px pushes any status overlays stacked after this one upward.
        gui.rightHeight += 10;
        float alpha = (float) shown;

        GuanlanStatePacket state = GuanlanClient.snapshot();
        int waves = state == null ? 0 : state.waves();
        GuanlanPresentation.Performance performance = GuanlanPresentation.local();
        GuanlanBlade.Action action = performance == null ? null : performance.action;
        boolean still = action == GuanlanBlade.Action.STILL;
        boolean struck = action == GuanlanBlade.Action.BLOCK_RING
                || action == GuanlanBlade.Action.BLOCK_HEAVEN;
        boolean released = action != null && action.isRelease();
        double sinceGain = now - gainedAt;
        double sinceDrain = now - drainedAt;

        for (int i = 0; i < 10; i++) {
            int x = right - 9 - i * 8;
            // How full each crest is: with displayedWaves 3.4, crests 0-2 are 1, crest 3 is 0.4
            // and crest 4 onward are 0.
            double lit = Mth.m_14008_(displayedWaves - i, 0, 1);

            // The newest wave lifts briefly after it is gained.
            int y = top;
            // Only the crest for the newest wave lifts: 2 px for the first 2.5 time units, then 1
            // px until 5.
            if (i == waves - 1 && sinceGain < 5) {
                y -= sinceGain < 2.5 ? 2 : 1;
            }
            // After a release the crests ripple, fading out over ten ticks.
            if (released) {
                double age = now - beatAt;
                // The phase shifts by 0.55 per crest, so the lift travels along the row; negative
                // sine values are dropped, so crests only rise.
                y -= (int) Math.round(Math.max(0, Math.sin(age * 0.9 - i * 0.55))
                        * 2.0 * (1 - GuanlanPresentation.smooth(age / 10.0)));
            }

            // Lip colour precedence: gold for a full row, otherwise calm while holding still,
            // otherwise foam; a fresh block flash then overrides all of these.
            int lip = waves >= 10 ? GOLD
                    : still ? CALM : FOAM;
            if (struck && now - beatAt < 3) {
                lip = 0xFFFFFF;
            }
            // A highlight sweeps across a full crest row.
            if (waves >= 10 && !still) {
                // The sweep runs from -2 to 12 and repeats about every 117 time units. Compared
                // against 9-i, it starts off the left end and moves rightward, staying off the row
                // at both ends for a while.
                double sweep = (now * 0.12) % 14 - 2;
                if (Math.abs(sweep - (9 - i)) < 0.8) {
                    lip = 0xFFF6D8;
                }
            }
            drawCrest(g, x, y, lit, lip, alpha);
        }

        // A line sweeps across the row and fades after waves are lost.
        if (sinceDrain < 8) {
            // The line fades over 8 time units but reaches its full 72 px after 6, ending near the
            // rightmost crest.
            float a = (float) (alpha * (1 - GuanlanPresentation.smooth(sinceDrain / 8.0)));
            int reach = (int) (72 * GuanlanPresentation.smooth(sinceDrain / 6.0));
            g.m_280509_(right - 81, top + 7, right - 81 + reach, top + 8, argb(FOAM, a * 0.7f));
        }
        // The drop sits 2 px to the right of the crest row, level with its top.
        drawDrop(g, right + 2, top, now, partial, alpha, action);
    }

    private static void drawCrest(GuiGraphics g, int x, int y, double lit, int lip, float alpha) {
        for (int row = 0; row < CREST.length; row++) {
            String line = CREST[row];
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                if (c == '.') {
                    continue;
                }
                float a = alpha;
                // Legend: '#' is always outline; an unlit crest draws every other cell in the bed
                // colour; a lit 'w' takes the lip colour; other cells are water, deeper from row 5
                // down.
                int color = c == '#' ? OUTLINE
                        : lit <= 0 ? BED
                        : c == 'w' ? lip
                        : row >= 5 ? WATER_DEEP : WATER;
                // A partly lit crest fades its inner cells between 35% and 100% opacity, while the
                // outline stays at full alpha.
                if (c != '#' && lit > 0 && lit < 1) {
                    a *= (float) (0.35 + 0.65 * lit);
                }
                g.m_280509_(x + col, y + row, x + col + 1, y + row + 1, argb(color, a));
            }
        }
    }

    /** The cooldown as a drop that fills from the bottom. */
    private static void drawDrop(GuiGraphics g, int x, int y, double now, float partial,
                                 float alpha, GuanlanBlade.Action action) {
        GuanlanStatePacket state = GuanlanClient.snapshot();
        double cooldown = GuanlanClient.cooldown(partial);
        // Without a snapshot the duration defaults to 50, and a floor of 1 keeps the division
        // below from dividing by zero.
        double duration = state == null ? 50.0 : Math.max(1L, state.cooldown());
        // Remaining cooldown at or below 0.05 counts as ready. For example, cooldown 25 of 50
        // gives ready 0.5 and fillRows 3.
        double ready = cooldown <= 0.05 ? 1 : 1 - Mth.m_14008_(cooldown / duration, 0, 1);
        // The outline turns gold while holding still or blocking.
        boolean active = action == GuanlanBlade.Action.STILL
                || action == GuanlanBlade.Action.BLOCK_RING
                || action == GuanlanBlade.Action.BLOCK_HEAVEN;

        int fillRows = (int) Math.round(ready * 6);
        for (int row = 0; row < DROP.length; row++) {
            String line = DROP[row];
            for (int col = 0; col < line.length(); col++) {
                char c = line.charAt(col);
                if (c == '.') {
                    continue;
                }
                int color;
                if (c == '#') {
                    color = active ? GOLD : OUTLINE;
                } else if (DROP.length - 1 - row <= fillRows) {
                    color = ready >= 1 ? CALM : WATER_DEEP;
                } else {
                    color = BED;
                }
                g.m_280509_(x + col, y + row, x + col + 1, y + row + 1, argb(color, alpha));
            }
        }
        // A single white pixel marks a ready drop, but only when no gold outline is showing.
        if (ready >= 1 && !active) {
            g.m_280509_(x + 3, y + 3, x + 4, y + 4, argb(0xFFFFFF, alpha));
        }
    }

    /** Marks around the crosshair for the local performance, plus the blocked-damage popup. */
    static void renderFocus(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_) {
            return;
        }
        double now = GuanlanPresentation.now(partial);
        float cx = width / 2.0f;
        float cy = height / 2.0f;

        // Drawn before the performance check so the popup shows without one.
        drawBlockedDamage(g, mc, now, cx, cy);

        GuanlanPresentation.Performance performance = GuanlanPresentation.local();
        if (performance == null) {
            return;
        }
        // Age is measured from the performance's own start, not from the last beat.
        double age = performance.age(now);
        // begin changes the render state and opens a triangle buffer; end below must run before
        // any text is drawn.
        Painter p = Painter.begin(g);

        switch (performance.action) {
            case STILL -> {
                // Two arcs that close over forty ticks.
                double window = Mth.m_14008_(age / 40.0, 0, 1);
                float appear = (float) GuanlanPresentation.smooth(age / 3.0);
                // Each arc starts 70° either side of its centre and closes over 40 time units: at
                // age 20 it spans 35°, and after age 30 it turns to the warning colour.
                double span = Math.toRadians(70) * (1 - window);
                int color = window > 0.75 ? WARN : CALM;
                for (int side = -1; side <= 1; side += 2) {
                    double center = side < 0 ? Math.PI : 0;
                    // A wider, fainter outline stroke is drawn first, so the coloured stroke drawn
                    // over it reads against any background.
                    p.arc(cx, cy, 11, center - span, center + span, 2.6f, OUTLINE, 0.45f * appear);
                    p.arc(cx, cy, 11, center - span, center + span, 1.1f, color, 0.95f * appear);
                }
            }
            case BLOCK_RING, BLOCK_HEAVEN -> {
                double flash = 1 - GuanlanPresentation.smooth(age / 3.0);
                double gather = GuanlanPresentation.smooth(age / 7.0);
                // The radius starts at 16 (13 + 3 from the flash) and settles at 8 once the flash
                // ends and the gather completes.
                float radius = (float) (13 - 5 * gather + 3 * flash);
                int color = performance.awakened() ? GOLD : CALM;
                p.arc(cx, cy, radius, 0, Math.PI * 2, 2.8f, OUTLINE, 0.5f);
                p.arc(cx, cy, radius, 0, Math.PI * 2, 1.2f, flash > 0.3 ? 0xFFFFFF : color, 0.95f);
                // One tick per wave of the beat.
                for (int tick = 0; tick < 10 && tick < beatWaves; tick++) {
                    // Ticks start at the top (-π/2) and are placed 36° apart; the loop caps them
                    // at ten.
                    double a = -Math.PI / 2 + tick * Math.PI * 2 / 10;
                    p.line(cx + (float) Math.cos(a) * (radius + 2), cy + (float) Math.sin(a) * (radius + 2),
                            cx + (float) Math.cos(a) * (radius + 4.5f), cy + (float) Math.sin(a) * (radius + 4.5f),
                            1.1f, color, (float) (0.9 * gather));
                }
            }
            case RELEASE_RING, RELEASE_HEAVEN -> {
                double burst = GuanlanPresentation.smooth(age / 6.0);
                // The ring expands from radius 8 to 26 over 6 time units while both strokes fade
                // to zero.
                float radius = (float) (8 + 18 * burst);
                p.arc(cx, cy, radius, 0, Math.PI * 2, 2.4f, OUTLINE, (float) (0.4 * (1 - burst)));
                p.arc(cx, cy, radius, 0, Math.PI * 2, 1.3f,
                        performance.awakened() ? GOLD : FOAM, (float) (1 - burst));
            }
            default -> {
            }
        }
        // The buffer is flushed and the state restored here, so the text below draws with normal
        // render settings.
        p.end();

        // The damage multiplier above the crosshair while blocking and shortly after a release.
        if (performance.action == GuanlanBlade.Action.BLOCK_RING
                || performance.action == GuanlanBlade.Action.BLOCK_HEAVEN
                || performance.action.isRelease() && age < 8) {
            // For a release the text fades out over 8; for a block it fades in over 2.
            double shownFor = performance.action.isRelease()
                    ? 1 - GuanlanPresentation.smooth(age / 8.0)
                    : GuanlanPresentation.smooth(age / 2.0);
            // The multiplier shown uses the beat's wave count, not the live snapshot, together
            // with the local player's attunement mask.
            double multiplier = GuanlanAttunements.multiplier(beatWaves,
                    GuanlanAttunements.mask(mc.f_91074_));
            // Locale.ROOT keeps the decimal separator a dot whatever the system language.
            String text = String.format(Locale.ROOT, "×%.1f", multiplier);
            int y = (int) (cy - 26);
            if (beatHeaven) {
                MutableComponent name = Component.m_237115_("hud.fantasyweapons.guanlan.heaven");
                g.m_280653_(mc.f_91062_, name, (int) cx, y - 10, argb(GOLD, (float) shownFor));
            }
            g.m_280137_(mc.f_91062_, text, (int) cx, y, argb(beatHeaven ? GOLD : FOAM, (float) shownFor));
        }
    }

    /** The blocked-damage number: pops in, drifts up and fades out over 25 ticks. */
    private static void drawBlockedDamage(GuiGraphics g, Minecraft mc, double now, float cx, float cy) {
        if (damagePopup == null) {
            return;
        }
        // Age is floored at 0 in case the clock reads earlier than the popup's start time.
        double age = Math.max(0, now - damagePopup.startedAt());
        if (age >= 25.0) {
            damagePopup = null;
            return;
        }
        // The fade argument is 0 at age 16 and reaches 1 at age 25, where the popup is removed.
        float alpha = (float) (1 - GuanlanPresentation.smooth((age - 16.0) / 9.0));
        // Grows quickly, then shrinks slightly.
        float scale = (float) (0.8
                + 0.35 * (1 - Math.pow(1 - Mth.m_14008_(age / 3.0, 0, 1), 3))
                - 0.1 * GuanlanPresentation.smooth((age - 3) / 6.0));
        // The popup sits 44 px above centre and drifts up a further 6 px over its life.
        float y = cy - 44 - (float) (6 * GuanlanPresentation.smooth(age / 25.0));

        String amount = String.format(Locale.ROOT, "%.1f", damagePopup.amount());
        // Translating first and then scaling makes the number grow around its own centre; the pop
        // restores the shared pose for later drawing.
        PoseStack pose = g.m_280168_();
        pose.m_85836_();
        pose.m_252880_(cx, y, 0);
        pose.m_85841_(scale, scale, 1);
        g.m_280137_(mc.f_91062_, amount, 0, 0, argb(0xF1FFF8, alpha));
        pose.m_85849_();

        // The label is drawn outside the scaled pose, so it keeps its normal size 10 px above the
        // number.
        MutableComponent blocked = Component.m_237115_("hud.fantasyweapons.guanlan.blocked_damage");
        g.m_280653_(mc.f_91062_, blocked, (int) cx, (int) (y - 10),
                argb(0xA9D7D0, alpha * 0.92f));
    }

    private static int argb(int rgb, float alpha) {
        // Alpha is rounded and clamped to 0..255 in the top byte, and any high bits in rgb are
        // masked off.
        return Mth.m_14045_(Math.round(alpha * 255), 0, 255) << 24 | (rgb & 0xFFFFFF);
    }

    /** Batches untextured triangles through the position-colour shader; strokes
     * have a solid core and rims that fade to transparent. */
    private static final class Painter {
        private final Matrix4f matrix;
        private final BufferBuilder buffer;

        private Painter(Matrix4f matrix) {
            // The pose matrix is copied, so later pose changes cannot shift vertices that are
            // already queued.
            this.matrix = new Matrix4f(matrix);
            // Blending lets the fading rims blend smoothly; culling is turned off, so triangles
            // draw whatever their winding. end restores both settings.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            buffer = Tesselator.m_85913_().m_85915_();
            // One buffer collects every shape until end uploads it, so each performance costs a
            // single draw.
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        }

        static Painter begin(GuiGraphics g) {
            return new Painter(g.m_280168_().m_85850_().m_252922_());
        }

        void end() {
            // Finishing and uploading the buffer is what actually draws; each begin needs exactly
            // one end.
            BufferUploader.m_231202_(buffer.m_231175_());
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }

        void arc(float cx, float cy, float r, double from, double to, float width, int color, float alpha) {
            if (alpha <= 0.005f || to <= from) {
                return;
            }
            // Roughly one segment per 1.5 px of arc, with at least 4: a full circle of radius 11
            // gives ceil(46.07) = 47.
            int n = Math.max(4, (int) Math.ceil((to - from) * r / 1.5));
            for (int i = 0; i < n; i++) {
                double a = from + (to - from) * i / n;
                double b = from + (to - from) * (i + 1) / n;
                line(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                        cx + (float) Math.cos(b) * r, cy + (float) Math.sin(b) * r,
                        width, color, alpha);
            }
        }

        /** A segment of the given width: a solid core band with a fading band on each side. */
        void line(float x0, float y0, float x1, float y1, float width, int color, float alpha) {
            float dx = x1 - x0;
            float dy = y1 - y0;
            float length = Mth.m_14116_(dx * dx + dy * dy);
            if (length < 0.001f || alpha <= 0.005f) {
                return;
            }
            // Unit normal to the segment, used to offset the bands to either side.
            float ux = -dy / length;
            float uy = dx / length;
            // Core half-width is at least 0.25; the rim adds 0.7 px of fade. Width 2.6 gives a
            // core of 1.3 and a rim edge at 2.0.
            float core = Math.max(0.25f, width / 2.0f);
            float rim = core + 0.7f;
            // A core band at full alpha, then a rim band on each side that falls from full alpha
            // to 0 at its outer edge.
            band(x0, y0, x1, y1, ux * -core, uy * -core, alpha, ux * core, uy * core, alpha, color);
            band(x0, y0, x1, y1, ux * core, uy * core, alpha, ux * rim, uy * rim, 0, color);
            band(x0, y0, x1, y1, ux * -rim, uy * -rim, 0, ux * -core, uy * -core, alpha, color);
        }

        private void band(float x0, float y0, float x1, float y1,
                          float ax, float ay, float aa, float bx, float by, float ba, int color) {
            // Two triangles cover the quad between the offset edges at both ends; alpha is blended
            // across it by the vertex values.
            tri(x0 + ax, y0 + ay, aa, x1 + ax, y1 + ay, aa, x1 + bx, y1 + by, ba, color);
            tri(x0 + ax, y0 + ay, aa, x1 + bx, y1 + by, ba, x0 + bx, y0 + by, ba, color);
        }

        private void tri(float x0, float y0, float a0, float x1, float y1, float a1,
                         float x2, float y2, float a2, int color) {
            vertex(x0, y0, a0, color);
            vertex(x1, y1, a1, color);
            vertex(x2, y2, a2, color);
        }

        private void vertex(float x, float y, float a, int rgb) {
            // Each vertex is transformed by the copied pose matrix; the colour is split into bytes
            // and the alpha clamped to 0..255.
            buffer.m_252986_(matrix, x, y, 0)
                    .m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, Mth.m_14045_(Math.round(a * 255), 0, 255))
                    .m_5752_();
        }
    }
}
