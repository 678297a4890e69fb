/*
 * Draws a client-side HUD for the tianshu sword from the locally cached state packet: a pixel-art
 * sword whose blade fills with intent, a seven-star guardian dipper, five sequence glyphs under
 * the crosshair and, while a formation runs, a vector reticle with the locked target's health.
 * Both entry points, renderStatus and renderFocus, first call track, which updates static fade
 * levels and change timestamps. track advances only once per distinct time value, so two calls in
 * one frame don't double the fades. Pixel art goes through pixel, one filled rectangle per pixel,
 * while the reticle uses Painter, which batches soft-edged triangles and must be closed with end.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.networking.TianshuStatePacket;
import com.example.mymod.tianshu.TianshuEdictSwordItem;
import com.example.mymod.tianshu.TianshuItemData;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeGui;

import org.joml.Matrix4f;

import java.util.Arrays;

/**
 * Client HUD for the tianshu sword: the intent gauge drawn as the sword itself, the
 * seven-star guardian dipper, the five-step sequence glyphs and the formation lock-on
 * reticle. Purely cosmetic.
 */
public final class TianshuHud {
    // Sword palette.
    private static final int OUTLINE = 0x120e08;
    /**
     * Blade colors come in lit and dim pairs: drawGauge blends each 'e', 'f' or 'b' cell from the
     * _DIM color toward the bright one by how far the fill frontier has passed that column.
     */
    private static final int EDGE = 0xfff1bc;
    private static final int EDGE_DIM = 0x4a5162;
    private static final int BODY = 0xe8b444;
    private static final int BODY_DIM = 0x394050;
    private static final int FULLER = 0xc9821f;
    private static final int FULLER_DIM = 0x2b3040;
    private static final int AURA = 0xffe39a;
    private static final int GUARD = 0xd9a443;
    private static final int GUARD_LIGHT = 0xf6d987;
    private static final int GRIP_A = 0x8a4b26;
    private static final int GRIP_B = 0x5e2f18;
    private static final int POMMEL = 0xc48e3a;
    /**
     * STAR_GEM colors the guard and pommel gems while the gauge is ready, and STAR_GEM_DIM colors
     * them otherwise; the STAR_ colors below are shared by the point star beside the tip and by
     * the dipper stars.
     */
    private static final int STAR_GEM = 0xbfeaff;
    private static final int STAR_GEM_DIM = 0x2e4a66;
    private static final int STAR_CORE = 0xfffbea;
    private static final int STAR_ARM = 0xffd466;
    private static final int STAR_HALO = 0xe9a93a;
    private static final int STAR_SPENT = 0x7a6542;
    private static final int STAR_SPENT_ARM = 0x4a3d29;
    private static final int STAR_LOCKED = 0x5a6070;
    private static final int LINK_LIT = 0xc99a45;
    private static final int LINK_DIM = 0x5a4e38;

    /**
     * Finished thrust glyphs use THRUST and finished slash glyphs use SLASH; PENDING is the grey
     * for glyphs not yet reached, and it is also blended in when a lapsed sequence fades.
     */
    private static final int THRUST = 0x8fd8ff;
    private static final int SLASH = 0xffd466;
    private static final int PENDING = 0x6a6e7a;

    /**
     * EMBER tints the reticle during the focus grace period, and CRIMSON colors the target health
     * bar at or below 30%.
     */
    private static final int EMBER = 0xe08a2e;
    private static final int CRIMSON = 0xe65036;

    /**
     * The art is 81 columns wide, the whole sword. Its first 64 columns (BLADE) are blade, running
     * from the tip at column 0 to the guard at column 64, so art columns and fill positions share
     * one axis.
     */
    private static final int COLUMN = 81;
    private static final int SWORD = COLUMN;
    private static final int BLADE = SWORD - 17;
    private static final int ROWS = 9;
    /**
     * Built once at class load; buildSword reads ROWS, COLUMN and BLADE, which are compile-time
     * constants.
     */
    private static final char[][] SWORD_ART = buildSword();

    // Seven-star dipper: a four-star bowl followed by a three-star handle.
    private static final int[][] DIPPER = {
            {74, 2}, {77, 7}, {61, 7}, {57, 3}, {41, 3}, {27, 2}, {7, 6}
    };
    /**
     * Pairs of DIPPER indices: the first four links close the bowl 0-1-2-3-0 and the last three
     * run the handle 3-4-5-6. DIPPER entries are x,y offsets from the gauge's left and top.
     */
    private static final int[][] DIPPER_LINKS = {
            {0, 1}, {1, 2}, {2, 3}, {3, 0}, {3, 4}, {4, 5}, {5, 6}
    };
    /**
     * Five-by-five masks where '#' is a lit pixel; glyph draws a shadow for each '#' before
     * drawing the color.
     */
    private static final String[] GLYPH_THRUST = {"..#..", ".###.", "..#..", "..#..", "..#.."};
    private static final String[] GLYPH_HEAVY = {"..#..", ".###.", "..#..", ".###.", "..#.."};
    private static final String[] GLYPH_SLASH = {"...##", "..#..", ".#...", ".#...", "#...."};

    /**
     * Identity of the level last seen; when it changes, track resets every animation field, so
     * timestamps from another world never replay.
     */
    private static Object trackedLevel;
    /**
     * Time of the last processed frame in ticks; -1 means none yet, which makes the first frame's
     * dt zero.
     */
    private static double lastFrame = -1.0;
    /**
     * Fade levels from 0 to 1, eased by approach; each element is skipped while its level is at or
     * below 0.03.
     */
    private static float bladeShown;
    private static float starsShown;
    private static float sequenceShown;
    /**
     * Smoothed intent shown by the blade; it stays at -1 until the first frame snaps it to the
     * real value.
     */
    private static double displayedIntent = -1.0;
    private static int lastIntent = -1;
    /**
     * Timestamps start at -100 so the flashes keyed on them have long expired before any change is
     * seen.
     */
    private static double intentGainAt = -100.0;
    private static boolean lastReady;
    private static double readyAt = -100.0;
    private static int lastGuardian = -1;
    /**
     * Per-star times of the last gain and loss, indexed like DIPPER; a zero stamp gives a large
     * age, which the drawing code treats as long past.
     */
    private static final double[] STAR_LIT_AT = new double[7];
    private static final double[] STAR_LOST_AT = new double[7];
    private static int lastSequence;
    /**
     * Last sequence count worth showing; it survives the sequence lapsing, so the glyphs can fade
     * out while still showing what was done.
     */
    private static int shownSequence;
    private static double sequenceAdvancedAt = -100.0;
    /**
     * Integer.MIN_VALUE differs from the -1 no-lock value, so the first id read, lock or not, sets
     * lockChangedAt.
     */
    private static int lastLockId = Integer.MIN_VALUE;
    private static double lockChangedAt = -100.0;

    private TianshuHud() {
    }

    /** The sword gauge and the star dipper, stacked above the right side of the hotbar. */
    static void renderStatus(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) {
            return;
        }
        // Time in ticks with the frame's partial tick added, so animations move smoothly between
        // ticks; every timestamp field is in this unit.
        double now = mc.f_91073_.m_46467_() + partial;
        ClientTianshuState.Entry entry = ClientTianshuState.local();
        TianshuStatePacket state = entry == null ? null : entry.packet();
        // track runs before the visibility check so fades and change times keep advancing while
        // nothing is drawn, and a null state fades everything out.
        track(mc, state, now);
        if (mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_() || state == null) {
            return;
        }
        // Right-aligns the 81-column sword so it ends at width / 2 + 91, the right edge of the
        // 182-pixel vanilla hotbar.
        int left = width / 2 + 91 - SWORD;
        if (bladeShown > 0.03F) {
            // Reading rightHeight before raising it stacks this element above whatever the right
            // side already holds; the gauge claims its 9 rows plus a one-row gap.
            int top = height - gui.rightHeight;
            gui.rightHeight += 10;
            drawGauge(g, mc, state, left, top, bladeShown, now);
        }
        if (starsShown > 0.03F) {
            // When both show, the dipper sits above the gauge. Stars sit at rows 2 to 7, and their
            // arms and shadows reach row 10, which fits in the 11 rows claimed.
            int top = height - gui.rightHeight;
            gui.rightHeight += 11;
            // The maximum is capped at 7 because DIPPER and the star timestamp arrays hold seven
            // entries.
            drawDipper(g, left, top, starsShown, state.guardianCurrent(),
                    Math.min(7, state.guardianMaximum()), now);
        }
    }

    /** Advances the fades and records when the state changed, which the animations key off. */
    private static void track(Minecraft mc, TianshuStatePacket state, double now) {
        // A new level clears every animation field, so timestamps from the old world can't trigger
        // flashes in the new one.
        if (trackedLevel != mc.f_91073_) {
            trackedLevel = mc.f_91073_;
            lastFrame = -1.0;
            sequenceShown = 0.0F;
            starsShown = 0.0F;
            bladeShown = 0.0F;
            displayedIntent = -1.0;
            lastIntent = -1;
            lastReady = false;
            readyAt = -100.0;
            intentGainAt = -100.0;
            sequenceAdvancedAt = -100.0;
            Arrays.fill(STAR_LIT_AT, 0.0);
            Arrays.fill(STAR_LOST_AT, 0.0);
            lastGuardian = -1;
            shownSequence = 0;
            lastSequence = 0;
            lastLockId = Integer.MIN_VALUE;
        }
        // dt is clamped to 0..2 ticks so a long pause or hitch can't jump the fades; the first
        // frame after a reset uses 0.
        double dt = lastFrame < 0.0 ? 0.0 : Mth.m_14008_(now - lastFrame, 0.0, 2.0);
        // Returns when time hasn't moved. renderStatus and renderFocus both call track with the
        // same now in one frame, and only the first call should advance fades and record changes;
        // a backwards time step also lands here because it clamps to 0.
        if (dt <= 0.0 && lastFrame >= 0.0) {
            return;
        }
        lastFrame = now;
        boolean holding = mc.f_91074_.m_21205_().m_41720_() instanceof TianshuEdictSwordItem;
        boolean formation = formationActive(state);
        // The gauge shows while the sword is in the main hand or a formation is active. With a
        // 2-tick constant, a fade from 0 reaches about 0.39 after one tick.
        bladeShown = approach(bladeShown, holding || formation ? 1.0F : 0.0F, dt, 2.0);
        starsShown = approach(starsShown, state != null && state.guardianActive()
                && state.guardianMaximum() > 0 ? 1.0F : 0.0F, dt, 2.0);
        int intent = intent(mc, state);
        // Only a rise counts as a gain; lastIntent is -1 after a reset, which keeps the first
        // reading from flashing.
        if (lastIntent >= 0 && intent > lastIntent) {
            intentGainAt = now;
        }
        lastIntent = intent;
        // Exponential smoothing with a 1.6-tick constant. For example, going from 40 toward 100
        // with dt 1 uses a factor of 1 - e^-0.625, about 0.465, which gives about 67.9.
        displayedIntent = displayedIntent < 0.0 ? intent
                : displayedIntent + (intent - displayedIntent) * (1.0 - Math.exp(-dt / 1.6));
        // Ready compares the raw intent, not the smoothed value, with the cost, and it is never
        // true during a formation.
        boolean ready = !formation && intent >= cost(mc);
        // The dt > 0 test stops the first frame after a reset from counting as becoming ready, so
        // a gauge that is already full on joining doesn't play the awakening sweep.
        if (ready && !lastReady && dt > 0.0) {
            readyAt = now;
        }
        lastReady = ready;
        // -1 marks the guardian as inactive. The loops need a valid previous and current count, so
        // stars that appear when the guardian turns on don't pop.
        int guardian = state != null && state.guardianActive() ? state.guardianCurrent() : -1;
        if (lastGuardian >= 0 && guardian >= 0) {
            // Stamps each newly gained star; for example, going from 2 to 4 stamps indices 2 and
            // 3. The second loop does the same for losses, so going from 4 to 1 stamps 1 to 3.
            // Capping at 7 keeps indices inside the arrays.
            for (int index = lastGuardian; index < Math.min(7, guardian); index++) {
                STAR_LIT_AT[index] = now;
            }
            for (int index = guardian; index < Math.min(7, lastGuardian); index++) {
                STAR_LOST_AT[index] = now;
            }
        }
        lastGuardian = guardian;
        // The sequence is forced to 0 during a formation, so the glyphs fade out then.
        int sequence = state != null && !formation ? state.sequenceState() : 0;
        // Only forward steps record an advance time, which drawSequence uses to flash the newest
        // glyph.
        if (sequence > lastSequence) {
            sequenceAdvancedAt = now;
        }
        lastSequence = sequence;
        // Glyphs appear from the second step on, and only with the sword in hand.
        boolean showSequence = holding && sequence >= 2;
        if (showSequence) {
            shownSequence = sequence;
        }
        // The glyphs fade in with a 1.2-tick constant, twice as fast as they fade out at 2.4.
        sequenceShown = approach(sequenceShown, showSequence ? 1.0F : 0.0F, dt, showSequence ? 1.2 : 2.4);
    }

    /** The sword itself: its blade lights from the hilt toward the tip as intent fills, with a tick at the cost. */
    private static void drawGauge(GuiGraphics g, Minecraft mc, TianshuStatePacket state,
                                  int left, int top, float alpha, double now) {
        // capacity is at least 1, so the divisions below are always defined.
        int capacity = capacity(mc, state);
        int cost = cost(mc);
        boolean ready = !formationActive(state) && intent(mc, state) >= cost;
        // Uses the smoothed intent so the fill slides rather than jumps.
        float fill = (float) Mth.m_14008_(displayedIntent / capacity, 0.0, 1.0);
        // The cost tick column is counted from the hilt, like the fill; for example, cost 90 and
        // capacity 100 give 64 - round(57.6) = 6. When the cost is at least 98% of capacity, the
        // tick would sit on the tip, so it is left out (-1).
        int costColumn = cost >= capacity * 0.98F ? -1
                : BLADE - Math.round((float) (BLADE * cost) / capacity);
        // litFrom is the first lit column counted from the tip side; a fill of 0.5 gives 32, which
        // lights columns 32 to 63.
        float litFrom = BLADE - fill * BLADE;
        float breath = 0.5F + 0.5F * Mth.m_14031_((float) now * 0.12F);
        // readyAt starts at -100, so without a ready transition sinceReady is large and both
        // effects below are off.
        double sinceReady = now - readyAt;
        // The awakening front starts at the hilt column 64 and moves 13.6 columns per tick toward
        // the tip, passing -4 at five ticks; NaN switches it off outside 0 to 14 ticks.
        double awakening = sinceReady >= 0.0 && sinceReady < 14.0
                ? BLADE - sinceReady / 5.0 * (BLADE + 4) : Double.NaN;
        // The afterglow holds at 1 for five ticks, then falls linearly to 0 at 14.
        float afterglow = sinceReady >= 0.0
                ? 1.0F - (float) Mth.m_14008_((sinceReady - 5.0) / 9.0, 0.0, 1.0) : 0.0F;
        // While ready, a glint sweeps from hilt to tip (64 down to -6) over the first 30 ticks of
        // each 70-tick cycle and stays off the blade for the other 40. A value of -100 when not
        // ready keeps it away.
        double glint = ready ? BLADE - (now % 70.0) / 30.0 * (BLADE + 6) : -100.0;
        // 1 at the moment intent rose, fading to 0 over 6 ticks.
        double gainFlash = 1.0 - Mth.m_14008_((now - intentGainAt) / 6.0, 0.0, 1.0);
        // The aura is drawn first so the sword pixels sit over it.
        if (ready) {
            drawAura(g, left, top, alpha, now);
        }
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMN; column++) {
                char part = SWORD_ART[row][column];
                if (part == '.') {
                    continue;
                }
                int color;
                float a = alpha;
                // The outline is drawn slightly translucent.
                if (part == 'o') {
                    color = OUTLINE;
                    a *= 0.92F;
                } else if (part == 'e' || part == 'f' || part == 'b') {
                    // lit ramps across one column at the frontier: with litFrom at 32.4, column 31
                    // gets 0, column 32 gets 0.6, and column 33 onward gets 1. Unlit cells skip
                    // all the highlights below.
                    float lit = Mth.m_14036_(column + 1.0F - litFrom, 0.0F, 1.0F);
                    int litColor = part == 'e' ? EDGE : part == 'f' ? FULLER : BODY;
                    int dimColor = part == 'e' ? EDGE_DIM : part == 'f' ? FULLER_DIM : BODY_DIM;
                    color = mix(dimColor, litColor, lit);
                    if (lit > 0.0F) {
                        // near is positive only within three columns of the glint and is strongest
                        // at its center.
                        double near = 1.0 - Math.abs(column - glint) / 3.0;
                        if (near > 0.0) {
                            color = mix(color, 0xffffff, (float) (near * 0.72));
                        }
                        if (!Double.isNaN(awakening)) {
                            // Cells the front has passed, on the hilt side, keep 65% of the
                            // afterglow, while cells within 2.5 columns of the front whiten by
                            // closeness; the stronger of the two wins.
                            float behind = column >= awakening ? afterglow : 0.0F;
                            float front = (float) Math.max(0.0, 1.0 - Math.abs(column - awakening) / 2.5);
                            color = mix(color, 0xffffff, Math.max(front, behind * 0.65F));
                        }
                        // Whitens only the cells at the fill frontier.
                        if (gainFlash > 0.0 && column - litFrom < 1.5F) {
                            color = mix(color, 0xffffff, (float) gainFlash * 0.8F);
                        }
                    }
                } else if (part == 'g') {
                    // Guard rows 0 and 1 always use the light color as a highlight, and when ready
                    // the whole guard lights.
                    color = !ready && row > 1 ? GUARD : GUARD_LIGHT;
                } else if (part == 'j') {
                    color = ready ? mix(STAR_GEM, 0xffffff, breath * 0.45F) : STAR_GEM_DIM;
                } else if (part == 'h') {
                    // The grip alternates two browns by column parity.
                    color = (column & 1) == 0 ? GRIP_A : GRIP_B;
                } else if (part == 'q') {
                    color = ready ? STAR_GEM : STAR_GEM_DIM;
                } else {
                    // Any other part, which is 'p', is the pommel.
                    color = POMMEL;
                }
                pixel(g, left + column, top + row, color, a);
            }
        }
        // The tick marks go on rows 0 and 8, which the blade never fills, so they show just above
        // and below it.
        if (costColumn >= 0) {
            int tick = ready ? 0xffe7a0 : 0x9c8660;
            pixel(g, left + costColumn, top, tick, alpha * 0.9F);
            pixel(g, left + costColumn, top + ROWS - 1, tick, alpha * 0.9F);
        }
        if (ready) {
            // A point star sits three columns left of the tip, on the middle row.
            drawPointStar(g, left - 3, top + 4, alpha, now, afterglow);
        }
        // A while after becoming ready, a spark drifts off the tip and fades.
        if (sinceReady >= 4.0 && sinceReady < 14.0) {
            // From 4 to 14 ticks after ready, the spark fades linearly and moves left by one
            // column plus about 0.6 per tick, while its two side pixels spread outward.
            float fade = 1.0F - (float) ((sinceReady - 4.0) / 10.0);
            int travel = 1 + (int) Math.round((sinceReady - 4.0) * 0.6);
            pixel(g, left - 3 - travel, top + 4, 0xffffff, alpha * fade);
            pixel(g, left - 2 - travel, top + 4 - (travel + 1) / 2, AURA, alpha * fade * 0.8F);
            pixel(g, left - 2 - travel, top + 4 + (travel + 1) / 2, AURA, alpha * fade * 0.8F);
        }
    }

    /** A shimmering glow along both sides of the blade while the gauge is ready. */
    private static void drawAura(GuiGraphics g, int left, int top, float alpha, double now) {
        for (int column = 0; column < BLADE; column++) {
            // The row offset follows the blade's taper: 3 at the two tip columns, 2 up to column
            // 4, and 1 after that, mirrored at the bottom. This keeps the glow one pixel outside
            // the outline.
            int above = column <= 1 ? 3 : column <= 4 ? 2 : 1;
            // The sine phase shifts by column, so the shimmer travels along the blade.
            float wave = 0.55F + 0.45F * Mth.m_14031_((float) now * 0.22F + column * 0.32F);
            float a = alpha * (0.14F + 0.26F * wave);
            pixel(g, left + column, top + above, AURA, a);
            pixel(g, left + column, top + ROWS - 1 - above, AURA, a);
        }
    }

    /**
     * A twinkling cross with halo pixels; adding the afterglow keeps it at full strength just
     * after becoming ready.
     */
    private static void drawPointStar(GuiGraphics g, int x, int y, float alpha, double now, float afterglow) {
        float twinkle = 0.6F + 0.4F * Mth.m_14031_((float) now * 0.17F);
        float a = alpha * Math.min(1.0F, twinkle + afterglow);
        pixel(g, x, y, 0xffffff, a);
        pixel(g, x - 1, y, STAR_ARM, a * 0.9F);
        pixel(g, x + 1, y, STAR_ARM, a * 0.9F);
        pixel(g, x, y - 1, STAR_ARM, a * 0.9F);
        pixel(g, x, y + 1, STAR_ARM, a * 0.9F);
        pixel(g, x - 2, y, STAR_HALO, a * 0.45F);
        pixel(g, x, y - 2, STAR_HALO, a * 0.45F);
        pixel(g, x, y + 2, STAR_HALO, a * 0.45F);
    }

    /** The guardian stars, lit, spent or locked, joined by their constellation links. */
    private static void drawDipper(GuiGraphics g, int left, int top, float alpha,
                                   int current, int maximum, double now) {
        for (int[] link : DIPPER_LINKS) {
            // Links that touch a locked star, meaning an index at or past maximum, are not drawn.
            if (link[0] >= maximum || link[1] >= maximum) {
                continue;
            }
            // A link is lit only if both of its ends are live stars.
            boolean lit = link[0] < current && link[1] < current;
            line(g, left + DIPPER[link[0]][0], top + DIPPER[link[0]][1],
                    left + DIPPER[link[1]][0], top + DIPPER[link[1]][1],
                    lit ? LINK_LIT : LINK_DIM, alpha * (lit ? 0.5F : 0.28F));
        }
        for (int index = 0; index < DIPPER.length; index++) {
            int x = left + DIPPER[index][0];
            int y = top + DIPPER[index][1];
            // Each star is locked at or beyond maximum, live below current, and spent otherwise.
            if (index >= maximum) {
                pixel(g, x, y, STAR_LOCKED, alpha * 0.35F);
            } else if (index < current) {
                // Live stars twinkle at staggered rates; fresh stars flash white.
                float twinkle = 0.82F + 0.18F * Mth.m_14031_((float) now * 0.11F + index * 1.9F);
                // pop is 1 when the star was just gained and fades to 0 over 12 ticks.
                float pop = 1.0F - (float) Mth.m_14008_((now - STAR_LIT_AT[index]) / 12.0, 0.0, 1.0);
                litStar(g, x, y, index == 0, twinkle, pop, alpha);
            } else {
                double lostAge = now - STAR_LOST_AT[index];
                spentStar(g, x, y, lostAge, alpha);
            }
        }
    }

    /** A lit star with shadow, halo and cross arms; the first star's horizontal arms reach further. */
    private static void litStar(GuiGraphics g, int x, int y, boolean tianshu,
                                float twinkle, float pop, float alpha) {
        // Shadow pixels go first, offset down and right, so the star pixels drawn later cover them
        // where they overlap.
        pixel(g, x + 1, y + 1, 0x000000, alpha * 0.35F);
        for (int d = 1; d <= 2; d++) {
            pixel(g, x + d + 1, y + 1, 0x000000, alpha * 0.18F);
            pixel(g, x + 1, y + d + 1, 0x000000, alpha * 0.18F);
        }
        pixel(g, x - 1, y - 1, STAR_HALO, alpha * 0.26F * twinkle);
        pixel(g, x + 1, y - 1, STAR_HALO, alpha * 0.26F * twinkle);
        pixel(g, x - 1, y + 1, STAR_HALO, alpha * 0.26F * twinkle);
        pixel(g, x + 1, y + 1, STAR_HALO, alpha * 0.26F * twinkle);
        // The first star's horizontal arms reach 3 pixels and the others reach 2; vertical arms
        // always stop at 2.
        int reach = tianshu ? 3 : 2;
        for (int d = 1; d <= reach; d++) {
            int color = d == 1 ? STAR_ARM : STAR_HALO;
            float a = alpha * (d == 1 ? 0.95F : d == 2 ? 0.55F * twinkle : 0.28F * twinkle);
            pixel(g, x - d, y, color, a);
            pixel(g, x + d, y, color, a);
            if (d <= 2) {
                pixel(g, x, y - d, color, a);
                pixel(g, x, y + d, color, a);
            }
        }
        // The core is drawn last so it sits on top of the halo and arms.
        pixel(g, x, y, STAR_CORE, alpha);
        // Newly gained stars get white arms overlaid, weakening by 28% for each step outward.
        if (pop > 0.0F) {
            for (int d = 1; d <= 3; d++) {
                float a = alpha * pop * (1.0F - (d - 1) * 0.28F);
                pixel(g, x - d, y, 0xffffff, a);
                pixel(g, x + d, y, 0xffffff, a);
                if (d <= 2) {
                    pixel(g, x, y - d, 0xffffff, a);
                    pixel(g, x, y + d, 0xffffff, a);
                }
            }
        }
    }

    /** A dimmed star; shortly after being lost it flashes and throws diagonal sparks. */
    private static void spentStar(GuiGraphics g, int x, int y, double lostAge, float alpha) {
        pixel(g, x, y, STAR_SPENT, alpha * 0.9F);
        pixel(g, x - 1, y, STAR_SPENT_ARM, alpha * 0.6F);
        pixel(g, x + 1, y, STAR_SPENT_ARM, alpha * 0.6F);
        pixel(g, x, y - 1, STAR_SPENT_ARM, alpha * 0.6F);
        pixel(g, x, y + 1, STAR_SPENT_ARM, alpha * 0.6F);
        // Outside 0 to 10 ticks after the loss, only the dim cross is drawn.
        if (lostAge < 0.0 || lostAge >= 10.0) {
            return;
        }
        float fade = 1.0F - (float) (lostAge / 10.0);
        if (lostAge < 3.0) {
            pixel(g, x, y, 0xffffff, alpha * fade);
        }
        // Sparks drift outward in proportion to age.
        int d = 1 + (int) Math.round(lostAge * 0.32);
        pixel(g, x - d, y - d, 0xffe2a0, alpha * fade);
        pixel(g, x + d, y - d, 0xffe2a0, alpha * fade);
        pixel(g, x - d, y + d, 0xffe2a0, alpha * fade * 0.7F);
        pixel(g, x + d, y + d, 0xffe2a0, alpha * fade * 0.7F);
    }

    /** Crosshair overlay: the formation reticle while a formation is active, otherwise the sequence glyphs. */
    static void renderFocus(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null
                || mc.f_91066_.f_92062_ || mc.f_91074_.m_5833_()) {
            return;
        }
        double now = mc.f_91073_.m_46467_() + partial;
        ClientTianshuState.Entry entry = ClientTianshuState.local();
        TianshuStatePacket state = entry == null ? null : entry.packet();
        // Shares the once-per-time guard in track with renderStatus, so a frame that calls both
        // advances the animations only once.
        track(mc, state, now);
        if (state == null) {
            return;
        }
        // The float center keeps the reticle's vector lines at sub-pixel accuracy; the glyphs use
        // it rounded.
        float cx = width / 2.0F;
        float cy = height / 2.0F;
        // The formation view replaces the sequence glyphs entirely.
        if (formationActive(state)) {
            drawFormationFocus(g, mc, entry, cx, cy, now);
            return;
        }
        drawSequence(g, mc, state, Math.round(cx), Math.round(cy), now);
    }

    private static void drawSequence(GuiGraphics g, Minecraft mc, TianshuStatePacket state, int cx, int cy, double now) {
        if (sequenceShown <= 0.03F) {
            return;
        }
        // Uses the latched count, so lapsed glyphs still show how far the player got.
        int sequence = shownSequence;
        // Once the sequence lapses, completed symbols fade toward grey and sink while fading out.
        boolean live = state.sequenceState() >= 2;
        boolean affordable = intent(mc, state) >= cost(mc);
        float alpha = sequenceShown;
        // When lapsed, the glyphs sink by up to 3 pixels as the fade completes.
        int drop = live ? 0 : Math.round((1.0F - sequenceShown) * 3.0F);
        for (int index = 0; index < 5; index++) {
            // The slot order is thrust, slash, thrust, heavy, slash.
            String[] glyph = index == 3 ? GLYPH_HEAVY : index == 1 || index == 4 ? GLYPH_SLASH : GLYPH_THRUST;
            int doneColor = index == 1 || index == 4 ? SLASH : THRUST;
            // Slots are 7 pixels apart, a 5-column glyph plus a 2-column gap, spanning cx - 16 to
            // cx + 16 and starting 11 pixels below the center.
            int x = cx - 16 + index * 7;
            int y = cy + 11 + drop;
            float a = alpha;
            int color;
            if (index < sequence) {
                color = live ? doneColor : mix(doneColor, PENDING, 0.6F);
                double age = now - sequenceAdvancedAt;
                // The newest completed glyph flashes white for 6 ticks after an advance.
                if (live && index == sequence - 1 && age < 6.0) {
                    color = mix(color, 0xffffff, (float) (1.0 - age / 6.0));
                }
            } else if (index == sequence && live) {
                // The fifth step shows a muted orange instead of pulsing while intent is below the
                // cost.
                if (index == 4 && !affordable) {
                    color = 0xb0603a;
                    a *= 0.85F;
                } else {
                    float pulse = 0.5F + 0.5F * Mth.m_14031_((float) now * 0.26F);
                    color = mix(PENDING, doneColor, 0.3F + 0.35F * pulse);
                    a *= 0.55F + 0.4F * pulse;
                }
            } else {
                color = PENDING;
                a *= 0.45F;
            }
            glyph(g, glyph, x, y, color, a);
            // Four connectors, each in the gap column 6 pixels right of a glyph on its middle row;
            // a connector is lit only when the glyph after it is also done.
            if (index < 4) {
                boolean joined = index + 1 < sequence && live;
                pixel(g, x + 6, y + 2, joined ? doneColor : PENDING, a * (joined ? 0.55F : 0.3F));
            }
        }
    }

    /**
     * Two passes, so every shadow, offset one pixel down and right, lies under every colored
     * pixel.
     */
    private static void glyph(GuiGraphics g, String[] glyph, int x, int y, int color, float alpha) {
        for (int row = 0; row < glyph.length; row++) {
            for (int column = 0; column < glyph[row].length(); column++) {
                if (glyph[row].charAt(column) == '#') {
                    pixel(g, x + column + 1, y + row + 1, 0x000000, alpha * 0.4F);
                }
            }
        }
        for (int row = 0; row < glyph.length; row++) {
            for (int column = 0; column < glyph[row].length(); column++) {
                if (glyph[row].charAt(column) == '#') {
                    pixel(g, x + column, y + row, color, alpha);
                }
            }
        }
    }

    /** Opening seal, guard hexagon, and the lock-on reticle with the target's health. */
    private static void drawFormationFocus(GuiGraphics g, Minecraft mc, ClientTianshuState.Entry entry,
                                           float cx, float cy, double now) {
        TianshuStatePacket state = entry.packet();
        // Time since the formation started, taken from the client entry, drives a 12-tick opening
        // seal.
        double opened = now - entry.formationStartedAt();
        Painter p = Painter.begin(g);
        if (opened >= 0.0 && opened < 12.0) {
            float seal = (float) (opened / 12.0);
            // The ring grows from 4 to 20 with an ease-out while thinning from 1.8 to 0.4 and
            // fading; the star's spikes shrink from 9 to 3.6.
            float radius = 4.0F + 16.0F * easeOut(seal);
            p.arc(cx, cy, radius, 0.0, 6.2831855F, 1.4F * (1.0F - seal) + 0.4F,
                    0xffe7a0, 0.85F * (1.0F - seal));
            p.star(cx, cy, 9.0F * (1.0F - seal * 0.6F), 0xfff4c0, 1.0F - seal);
        }
        // The guard shows on the packet's flag or on the local request, so it can appear before
        // the packet reports it.
        boolean guarding = state.formationGuarding() || TianshuClientInputHandler.isFormationGuardRequested();
        if (guarding) {
            // A hexagon of radius 11 rotating at 0.02 radians per tick, with a short spoke from
            // radius 13 to 16 at each vertex.
            double spin = now * 0.02;
            for (int side = 0; side < 6; side++) {
                double a0 = spin + side * 6.2831855F / 6.0;
                double a1 = spin + (side + 1) * 6.2831855F / 6.0;
                p.line(cx + (float) Math.cos(a0) * 11.0F, cy + (float) Math.sin(a0) * 11.0F,
                        cx + (float) Math.cos(a1) * 11.0F, cy + (float) Math.sin(a1) * 11.0F,
                        0.9F, 0x9fdfff, 0.55F);
                p.line(cx + (float) Math.cos(a0) * 13.0F, cy + (float) Math.sin(a0) * 13.0F,
                        cx + (float) Math.cos(a0) * 16.0F, cy + (float) Math.sin(a0) * 16.0F,
                        0.9F, 0xe8f7ff, 0.45F);
            }
            // end closes every path that began a Painter, here and below, uploading the triangles
            // and restoring culling and blending.
            p.end();
            return;
        }
        int lockedId = state.targetEntityId();
        int candidateId = TianshuClientInputHandler.lockCandidateEntityId();
        boolean switching = TianshuClientInputHandler.isSwitchingFrom(lockedId);
        boolean grace = TianshuClientInputHandler.isInFocusGrace(lockedId);
        // The change is recorded only when not guarding, so a lock change made during the guard
        // starts its snap once the guard drops.
        if (lockedId != lastLockId) {
            lastLockId = lockedId;
            lockChangedAt = now;
        }
        // A negative id means no lock: four ticks at the compass points, tight and bright when a
        // candidate exists, wide and breathing otherwise.
        if (lockedId < 0) {
            float breath = 0.5F + 0.5F * Mth.m_14031_((float) now * 0.09F);
            int color = candidateId >= 0 ? AURA : 0xb9a67a;
            float alpha = candidateId >= 0 ? 0.8F : 0.28F + 0.14F * breath;
            float radius = candidateId >= 0 ? 15.0F : 20.0F;
            for (int index = 0; index < 4; index++) {
                double angle = index * 1.5707964F;
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);
                p.line(cx + cos * radius, cy + sin * radius,
                        cx + cos * (radius + 4.0F), cy + sin * (radius + 4.0F), 1.0F, color, alpha);
            }
            p.end();
            return;
        }
        // The reticle snaps in from radius 26 to 12 over 4 ticks after the lock changes, eased by
        // smoothstep; for example, 2 ticks in, smooth(0.5) = 0.5 gives 19.
        float snap = smooth((float) ((now - lockChangedAt) / 4.0));
        float radius = Mth.m_14179_(snap, 26.0F, 12.0F);
        int color = 0xffc444;
        float alpha = 0.92F;
        if (grace) {
            // The reticle widens by up to 4 more pixels as the grace progress runs.
            float lost = TianshuClientInputHandler.focusGraceProgress((long) now);
            // The reticle widens and flickers while the lock is about to be lost.
            radius += 4.0F * lost;
            color = EMBER;
            alpha = 0.55F + 0.2F * (0.5F + 0.5F * Mth.m_14031_((float) now * 0.5F));
        }
        // The 45-degree offset starts the four markers on the diagonals.
        double spin = now * 0.035 + 0.7853982F;
        for (int index = 0; index < 4; index++) {
            double angle = spin + index * 1.5707964F;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float tipX = cx + cos * radius;
            float tipY = cy + sin * radius;
            float baseX = cx + cos * (radius + 6.0F);
            float baseY = cy + sin * (radius + 6.0F);
            // Each marker is an inward-pointing triangle with its tip at radius and a 4.8-pixel
            // base six pixels further out, built on the perpendicular (-sin, cos), plus a tail
            // line out to radius + 9.5.
            p.triangle(tipX, tipY, baseX - sin * 2.4F, baseY + cos * 2.4F,
                    baseX + sin * 2.4F, baseY - cos * 2.4F, color, alpha);
            p.line(baseX, baseY, cx + cos * (radius + 9.5F), cy + sin * (radius + 9.5F),
                    0.8F, color, alpha * 0.7F);
        }
        p.arc(cx, cy, 4.5F, 0.0, 6.2831855F, 0.7F, 0xffe7a0, alpha * 0.6F);
        // While switching, a faint full ring is drawn, and over it a bright arc grows from the
        // top, clockwise on screen since y grows downward, with the candidate progress.
        if (switching) {
            float progress = TianshuClientInputHandler.lockCandidateProgress((long) now);
            p.arc(cx, cy, 23.0F, 0.0, 6.2831855F, 0.8F, 0xffe7a0, 0.16F);
            p.arc(cx, cy, 23.0F, -1.5707964F,
                    -1.5707964F + 6.2831855F * progress, 1.3F, 0xffe7a0, 0.85F);
        }
        // The Painter is closed before the health bar, which draws through GuiGraphics fills
        // instead.
        p.end();
        // The bar is drawn only for an entity that resolves to a LivingEntity passing the m_6084_
        // check, 24 pixels below the center.
        Entity focus = mc.f_91073_.m_6815_(lockedId);
        if (focus instanceof LivingEntity living && living.m_6084_()) {
            drawTargetHealth(g, living, Math.round(cx), Math.round(cy) + 24, now);
        }
    }

    /** A 56px health bar with a marker at 5% health; it pulses once below that mark. */
    private static void drawTargetHealth(GuiGraphics g, LivingEntity target, int cx, int y, double now) {
        int width = 56;
        int left = cx - width / 2;
        // A max-health floor of 1 avoids dividing by zero; for example, 10 of 20 gives 0.5 and 28
        // filled pixels.
        float ratio = Mth.m_14036_(target.m_21223_() / Math.max(1.0F, target.m_21233_()), 0.0F, 1.0F);
        // The background is one pixel larger on each side, with 0xc0 alpha.
        g.m_280509_(left - 1, y - 1, left + width + 1, y + 3, 0xc00b0906);
        int filled = Math.round(width * ratio);
        int color;
        // Below 5% the bar pulses between crimson and pale gold; up to 30% it is crimson, and
        // above that gold.
        if (ratio < 0.05F) {
            float pulse = 0.5F + 0.5F * Mth.m_14031_((float) now * 0.35F);
            color = mix(CRIMSON, 0xffe7a0, pulse);
        } else {
            color = ratio > 0.3F ? 0xe1a52f : CRIMSON;
        }
        // At least one pixel fills even at zero health, so the bar stays visible.
        g.m_280509_(left, y, left + Math.max(1, filled), y + 2, 0xff000000 | color);
        // The marker sits at 5% of the width, round(2.8) = 3 pixels in, and sticks out 2 pixels
        // above and below the bar.
        int execution = left + Math.max(1, Math.round(width * 0.05F));
        g.m_280509_(execution, y - 2, execution + 1, y + 4, 0xe6ffe7a0);
    }

    /**
     * Active only while the packet says so and ticks remain, so a set flag with 0 ticks left
     * counts as inactive.
     */
    private static boolean formationActive(TianshuStatePacket state) {
        return state != null && state.formationActive() && state.remainingTicks() > 0;
    }

    /**
     * The cost is 90 when TianshuItemData.hasAttunement reports attunement 2, and 100 otherwise.
     */
    private static int cost(Minecraft mc) {
        return TianshuItemData.hasAttunement(mc.f_91074_, 2) ? 90 : 100;
    }

    /**
     * The held sword's own data takes precedence over the packet, so the gauge follows the item in
     * hand; with neither, intent is 0.
     */
    private static int intent(Minecraft mc, TianshuStatePacket state) {
        ItemStack held = mc.f_91074_.m_21205_();
        if (held.m_41720_() instanceof TianshuEdictSwordItem) {
            return TianshuItemData.intent(held);
        }
        return state == null ? 0 : state.intent();
    }

    /**
     * Same precedence as intent, with a floor of 1; it is 100 when there is neither a sword nor a
     * state.
     */
    private static int capacity(Minecraft mc, TianshuStatePacket state) {
        ItemStack held = mc.f_91074_.m_21205_();
        if (held.m_41720_() instanceof TianshuEdictSwordItem) {
            return Math.max(1, TianshuItemData.capacity(held));
        }
        return state == null ? 100 : Math.max(1, state.intentCapacity());
    }

    /** '.' empty, 'o' outline, 'e' edge, 'f' fuller, 'b' blade body, 'g' guard,
     *  'j' guard gem, 'h' grip, 'q' pommel gem, 'p' pommel. */
    private static char[][] buildSword() {
        // The first pass marks, for each column, the rows from..to that lie inside the silhouette.
        boolean[][] mask = new boolean[ROWS][COLUMN];
        for (int x = 0; x < SWORD; x++) {
            int from;
            int to;
            if (x < BLADE) {
                // The blade tapers: columns 0-1 span one row, columns 2-4 three rows, then five
                // rows up to column 63.
                if (x <= 1) {
                    from = 4;
                    to = 4;
                } else if (x <= 4) {
                    from = 3;
                    to = 5;
                } else {
                    from = 2;
                    to = 6;
                }
            } else if (x == BLADE || x == SWORD - 14) {
                // The guard spans columns 64-67; its end columns take rows 1-7, and the middle two
                // take all nine rows.
                from = 1;
                to = 7;
            } else if (x <= SWORD - 15) {
                from = 0;
                to = 8;
            } else if (x <= SWORD - 5) {
                // The grip spans columns 68-76 over three rows.
                from = 3;
                to = 5;
            } else if (x == SWORD - 4 || x == SWORD - 1) {
                from = 3;
                to = 5;
            } else {
                // The pommel widens to five rows at columns 78-79, with three-row caps at 77 and
                // 80.
                from = 2;
                to = 6;
            }
            for (int y = from; y <= to; y++) {
                mask[y][x] = true;
            }
        }
        char[][] art = new char[ROWS][COLUMN];
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLUMN; x++) {
                if (!mask[y][x]) {
                    art[y][x] = '.';
                    continue;
                }
                // The border checks come first so that short-circuiting keeps the neighbour
                // lookups inside the arrays.
                boolean edge = y == 0 || y == ROWS - 1 || x == 0 || x == COLUMN - 1
                        || !mask[y - 1][x] || !mask[y + 1][x] || !mask[y][x - 1] || !mask[y][x + 1];
                if (edge) {
                    art[y][x] = 'o';
                } else if (x < BLADE) {
                    // Inside the blade from column 5 on, row 3 is edge, row 4 is the fuller and
                    // row 5 is body; the narrower columns before that are all edge.
                    art[y][x] = x > 4 && y != 3 ? y == 4 ? 'f' : 'b' : 'e';
                } else if (x <= BLADE + 3) {
                    // The guard gem takes the middle row at columns 65-66.
                    art[y][x] = y == 4 && (x == BLADE + 1 || x == BLADE + 2) ? 'j' : 'g';
                } else if (x <= SWORD - 5) {
                    art[y][x] = 'h';
                } else {
                    // The pommel gem sits on the middle row at columns 78-79.
                    art[y][x] = y == 4 && (x == SWORD - 2 || x == SWORD - 3) ? 'q' : 'p';
                }
            }
        }
        return art;
    }

    /**
     * An integer Bresenham line. Pixels within 2 of either endpoint, by the larger axis distance,
     * are skipped so the links stop short of the stars they join.
     */
    private static void line(GuiGraphics g, int x0, int y0, int x1, int y1, int color, float alpha) {
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        int x = x0;
        int y = y0;
        for (;;) {
            if (Math.max(Math.abs(x - x0), Math.abs(y - y0)) > 2
                    && Math.max(Math.abs(x - x1), Math.abs(y - y1)) > 2) {
                pixel(g, x, y, color, alpha);
            }
            if (x == x1 && y == y1) {
                break;
            }
            // Steps x when twice the error is at least dy and y when it is at most dx, so both can
            // step on a diagonal move.
            int doubled = 2 * error;
            if (doubled >= dy) {
                error += dy;
                x += sx;
            }
            if (doubled <= dx) {
                error += dx;
                y += sy;
            }
        }
    }

    /**
     * Maps alpha from 0..1 to 0..255; values of 2 or below are skipped because they would be
     * invisible.
     */
    private static void pixel(GuiGraphics g, int x, int y, int rgb, float alpha) {
        int a = Mth.m_14045_(Math.round(alpha * 255.0F), 0, 255);
        if (a <= 2) {
            return;
        }
        // A one-pixel fill with the alpha packed above the rgb, which is masked to 24 bits.
        g.m_280509_(x, y, x + 1, y + 1, (a << 24) | (rgb & 0xffffff));
    }

    /**
     * A per-channel linear blend with the amount clamped; for example, black to white at 0.5 gives
     * 128 per channel, which is 0x808080.
     */
    private static int mix(int from, int to, float amount) {
        amount = Mth.m_14036_(amount, 0.0F, 1.0F);
        int r = Math.round(Mth.m_14179_(amount, (from >> 16) & 255, (to >> 16) & 255));
        int g = Math.round(Mth.m_14179_(amount, (from >> 8) & 255, (to >> 8) & 255));
        int b = Math.round(Mth.m_14179_(amount, from & 255, to & 255));
        return (r << 16) | (g << 8) | b;
    }

    /**
     * An exponential ease that depends only on the total elapsed time, so the frame rate doesn't
     * change the result; time is the constant in ticks, and dt 2 with time 2 covers about 63% of
     * the gap.
     */
    private static float approach(float value, float target, double dt, double time) {
        return value + (target - value) * (float) (1.0 - Math.exp(-dt / time));
    }

    /**
     * Smoothstep, 3v² - 2v³, on a clamped input.
     */
    private static float smooth(float value) {
        value = Mth.m_14036_(value, 0.0F, 1.0F);
        return value * value * (3.0F - 2.0F * value);
    }

    /**
     * A cubic ease-out; for example, 0.5 gives 0.875.
     */
    private static float easeOut(float value) {
        float inverse = 1.0F - Mth.m_14036_(value, 0.0F, 1.0F);
        return 1.0F - inverse * inverse * inverse;
    }

    /** Batches soft-edged lines, arcs and triangles into a single triangle buffer. */
    private static final class Painter {
        /**
         * A copy of the pose matrix taken at begin, so later pose changes don't move the vertices
         * already queued.
         */
        private final Matrix4f matrix;
        private final BufferBuilder buffer;

        private Painter(Matrix4f matrix) {
            this.matrix = new Matrix4f(matrix);
            // Blending is on for the soft alpha rims, and culling is off so triangles draw
            // whatever their winding.
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            this.buffer = Tesselator.m_85913_().m_85915_();
            // Triangle mode, with vertex writing a position and then a color for each vertex.
            this.buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        }

        static Painter begin(GuiGraphics g) {
            g.m_280262_();
            return new Painter(g.m_280168_().m_85850_().m_252922_());
        }

        /**
         * Draws everything queued in one upload, then re-enables culling and turns blending off.
         */
        void end() {
            BufferUploader.m_231202_(this.buffer.m_231175_());
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }

        void arc(float cx, float cy, float r, double from, double to, float width,
                 int color, float alpha) {
            if (alpha <= 0.005F || to <= from) {
                return;
            }
            // The segment count keeps each chord near 1.5 pixels, with a minimum of 6; a full
            // circle of radius 20 takes 84 segments, and one of radius 4.5 takes 19.
            int n = Math.max(6, (int) Math.ceil((to - from) * r / 1.5));
            for (int i = 0; i < n; i++) {
                double a = from + (to - from) * i / n;
                double b = from + (to - from) * (i + 1) / n;
                line(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                        cx + (float) Math.cos(b) * r, cy + (float) Math.sin(b) * r,
                        width, color, alpha);
            }
        }

        void line(float x0, float y0, float x1, float y1, float width, int color, float alpha) {
            float dx = x1 - x0;
            float dy = y1 - y0;
            float length = Mth.m_14116_(dx * dx + dy * dy);
            if (length < 0.001F || alpha <= 0.005F) {
                return;
            }
            // The unit normal to the segment.
            float ux = -dy / length;
            float uy = dx / length;
            // A solid core of half-width at least 0.25, plus a 0.7-pixel rim on each side whose
            // alpha falls to 0 outward, which smooths the edge. For example, width 1.4 gives a
            // core of 0.7 and a rim out to 1.4.
            float core = Math.max(0.25F, width / 2.0F);
            float rim = core + 0.7F;
            band(x0, y0, x1, y1, ux * -core, uy * -core, alpha, ux * core, uy * core, alpha, color);
            band(x0, y0, x1, y1, ux * core, uy * core, alpha, ux * rim, uy * rim, 0.0F, color);
            band(x0, y0, x1, y1, ux * -rim, uy * -rim, 0.0F, ux * -core, uy * -core, alpha, color);
        }

        void triangle(float x0, float y0, float x1, float y1, float x2, float y2, int color, float alpha) {
            tri(x0, y0, alpha, x1, y1, alpha, x2, y2, alpha, color);
            // Thin lines along both sides from the tip soften the filled triangle's slanted edges.
            line(x0, y0, x1, y1, 0.4F, color, alpha * 0.8F);
            line(x0, y0, x2, y2, 0.4F, color, alpha * 0.8F);
        }

        /** A four-point star whose spikes fade out toward their tips. */
        void star(float x, float y, float radius, int color, float alpha) {
            if (alpha <= 0.005F) {
                return;
            }
            // The spike base's half-width is 14% of the radius, with a minimum of 0.6.
            float thin = Math.max(0.6F, radius * 0.14F);
            // The tip vertices carry alpha 0, so each spike fades out toward its point.
            tri(x - radius, y, 0.0F, x, y - thin, alpha, x, y + thin, alpha, color);
            tri(x + radius, y, 0.0F, x, y - thin, alpha, x, y + thin, alpha, color);
            tri(x, y - radius, 0.0F, x - thin, y, alpha, x + thin, y, alpha, color);
            tri(x, y + radius, 0.0F, x - thin, y, alpha, x + thin, y, alpha, color);
        }

        private void band(float x0, float y0, float x1, float y1,
                          float ax, float ay, float aa, float bx, float by, float ba, int color) {
            // A strip between offsets a and b along the whole segment, built from two triangles;
            // the vertex alpha blends across it from aa to ba.
            tri(x0 + ax, y0 + ay, aa, x1 + ax, y1 + ay, aa, x1 + bx, y1 + by, ba, color);
            tri(x0 + ax, y0 + ay, aa, x1 + bx, y1 + by, ba, x0 + bx, y0 + by, ba, color);
        }

        private void tri(float x0, float y0, float a0, float x1, float y1, float a1,
                         float x2, float y2, float a2, int color) {
            vertex(x0, y0, a0, color);
            vertex(x1, y1, a1, color);
            vertex(x2, y2, a2, color);
        }

        /**
         * The position goes through the copied matrix, the rgb is split into bytes, and the alpha
         * is clamped to 0..255.
         */
        private void vertex(float x, float y, float a, int rgb) {
            this.buffer.m_252986_(this.matrix, x, y, 0.0F)
                    .m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255,
                            Mth.m_14045_(Math.round(a * 255.0F), 0, 255))
                    .m_5752_();
        }
    }
}
