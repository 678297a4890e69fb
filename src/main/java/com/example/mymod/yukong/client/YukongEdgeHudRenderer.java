/*
 * Draws a client-side HUD in two layers from the local player's HUD sample: strokes, arcs and a
 * scroll glyph in the four screen corners, and a row of footprints with a charge bar below the
 * crosshair. The END-phase client tick eases two visibility values and a scroll value toward
 * targets and keeps each previous value, so the two render entry points can interpolate with the
 * partial tick. Both render methods fall back to the last non-null sample so the HUD can fade out
 * after the live sample ends. Each render call opens one Painter, adds triangles to its buffer,
 * then must call end to upload them and restore render state. All static state is cleared when the
 * observed client level changes, on logout and on unload of a level that passes the check in
 * onLevelUnload, and onLocalLanding sets the time that starts the landing breath.
 */
package com.example.mymod.yukong.client;

import com.example.mymod.yukong.YukongMotionProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-only Yukong HUD: screen-space airflow strokes in the four screen corners and a
 * footprint cadence row below the crosshair, all drawn with one shared brush.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YukongEdgeHudRenderer {
    /** Ink, pale, jade and gold palette. */
    private static final int INK = 0x0E252B;
    private static final int PALE = 0xE4F4EF;
    private static final int JADE = 0x8FD3C4;
    private static final int GOLD = 0xF2D39A;
    /**
     * Streams drawn per corner during a stride, and the divisor in streamAngle, so the slot
     * indices 1 to 4 used by charge and settle stay inside the angle range.
     */
    private static final int STREAMS_PER_CORNER = 6;
    /**
     * Easing fractions for approach: rising values close 55% of the remaining gap per tick,
     * falling values only 22%, so the HUD appears quickly and fades slowly.
     */
    private static final float ATTACK = 0.55F;
    private static final float RELEASE = 0.22F;
    /**
     * Length of the landing breath in ticks, counted from onLocalLanding in game time plus partial
     * tick.
     */
    private static final int LANDING_BREATH_TICKS = 14;

    /**
     * Level seen on the previous tick; when the client's level differs, reset runs so that no
     * state from an old world carries over.
     */
    private static ClientLevel observedLevel;
    /**
     * Last non-null sample, used by both render methods while the live sample is null; cleared
     * only once both visibilities have reached zero.
     */
    private static ClientYukongState.HudSample retained;
    /**
     * Each previous/current pair holds a value one tick apart, so render can interpolate between
     * them with the partial tick.
     */
    private static float previousVisibility;
    private static float visibility;
    private static float previousCadenceVisibility;
    private static float cadenceVisibility;
    private static float previousFlow;
    private static float flow;
    /**
     * Long.MIN_VALUE means no landing is recorded, and landingBreath then returns zero.
     */
    private static long localLandingAt = Long.MIN_VALUE;

    private YukongEdgeHudRenderer() {}

    /** Records the game time of the local landing that starts the landing breath. */
    static void onLocalLanding(long gameTime) {
        // Stored without checks; a time ahead of the current game time gives zero breath until it
        // is reached, because landingBreath rejects negative ages.
        localLandingAt = gameTime;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each value is stepped once per tick and not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != observedLevel) {
            reset();
            observedLevel = minecraft.f_91073_;
        }
        // Previous values must be copied before the update, or the render interpolation would span
        // zero ticks or two.
        previousVisibility = visibility;
        previousCadenceVisibility = cadenceVisibility;
        previousFlow = flow;

        // Sampled at partial tick 0 so the tick state matches whole-tick time.
        ClientYukongState.HudSample active = ClientYukongState.localHudSample(0F);
        // RESERVE counts as not flowing: the corner strokes fade out while the cadence row stays
        // up as long as any sample exists.
        boolean flowing = active != null && active.phase() != ClientYukongState.HudPhase.RESERVE;
        if (active != null) {
            retained = active;
        }
        visibility = approach(visibility, flowing ? 1F : 0F);
        cadenceVisibility = approach(cadenceVisibility, active != null ? 1F : 0F);
        // Dropping the retained sample only after both fades reach zero keeps something to draw
        // during the fade; this relies on approach snapping to exactly 0.
        if (visibility <= 0F && cadenceVisibility <= 0F) {
            retained = null;
        }

        // The flow scroll advances each tick at a phase-dependent rate.
        float rate = active == null ? 0.012F : switch (active.phase()) {
            case CHARGE -> 0.020F;
            case STRIDE -> 0.075F * (float) YukongMotionProfile.speedFactor(active.progress());
            case SETTLE -> Mth.m_14179_(active.progress(), 0.05F, 0.015F);
            case RESERVE -> 0F;
        };
        flow += rate;
    }

    /**
     * Moves a value a fixed fraction toward the target and snaps once within 0.01. Rising from 0
     * to 1 gives 0.55, 0.7975, 0.909, 0.959, 0.982, then 0.9917, which snaps to 1 on the sixth
     * tick. Falling from 1 at 0.22 takes 19 ticks, because 0.78^19 ≈ 0.0089 is the first value
     * under 0.01. Without the snap an exponential decay would never reach the exact 0 that the
     * tick and render checks test for.
     */
    private static float approach(float value, float target) {
        float next = value + (target - value) * (target > value ? ATTACK : RELEASE);
        return Math.abs(next - target) < 0.01F ? target : next;
    }

    static void renderAirflow(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Returns early when the client flag is set or either of the two client fields is null,
        // since the level's game time is read below.
        if (minecraft.f_91066_.f_92062_ || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        float shown = Mth.m_14179_(partialTick, previousVisibility, visibility);
        // Game time plus partial tick lets the breath advance smoothly between ticks.
        float breath = landingBreath(minecraft.f_91073_.m_46467_() + partialTick);
        ClientYukongState.HudSample live = ClientYukongState.localHudSample(partialTick);
        // The retained sample keeps the fade-out drawable after the live sample has gone.
        ClientYukongState.HudSample sample = live != null ? live : retained;
        // The breath can draw on its own even when no sample exists or the strokes have faded.
        if ((sample == null || shown <= 0.003F) && breath <= 0F) {
            return;
        }

        float time = Mth.m_14179_(partialTick, previousFlow, flow);
        // One Painter per call: begin sets render state and opens the buffer, and the end call at
        // the bottom must run to upload every shape added here.
        Painter painter = Painter.begin(graphics);
        Field field = new Field(width, height);

        // RESERVE draws neither wash nor strokes, even while the visibility is still fading.
        if (sample != null && shown > 0.003F && sample.phase() != ClientYukongState.HudPhase.RESERVE) {
            for (int index = 0; index < 4; index++) {
                Corner corner = Corner.of(index);
                float weight = cornerWeight(corner, sample);
                // The wash takes at most 1.25 times the weight, so a heavy stepping-side corner
                // cannot overdarken: 0.20 × shown × min(1.25, weight).
                painter.cornerWash(field, corner, 0.20F * shown * Math.min(1.25F, weight));
                switch (sample.phase()) {
                    case CHARGE -> renderChargeCorner(painter, field, corner,
                            sample.progress(), shown, time);
                    case STRIDE -> renderStrideCorner(painter, field, corner, sample,
                            shown * weight, time);
                    case SETTLE -> renderSettleCorner(painter, field, corner,
                            sample.progress(), shown, time);
                    case RESERVE -> { }
                }
            }
        }
        if (breath > 0F) {
            // The landing breath is drawn on the two lower corners only.
            for (int index = 2; index < 4; index++) {
                renderLandingBreath(painter, field, Corner.of(index), breath);
            }
        }
        painter.end();
    }

    /** During a stride, corners matching the vertical tendency and the stepping side weigh more. */
    private static float cornerWeight(Corner corner, ClientYukongState.HudSample sample) {
        // Outside a stride every corner weighs 1.
        if (sample.phase() != ClientYukongState.HudPhase.STRIDE) {
            return 1F;
        }
        float vertical = (float) YukongMotionProfile.verticalTendency(sample.progress());
        // Low corners gain from a positive vertical tendency and upper corners from a negative
        // one; the opposite sign adds nothing.
        float lane = corner.low ? Math.max(0F, vertical) : Math.max(0F, -vertical);
        // Contact falls from 1 at progress 0 to 0 at progress 0.26 along the smooth curve.
        float contact = 1F - smooth(sample.progress() / 0.26F);
        boolean steppingSide = corner.left == sample.leftStride();
        // Example: at progress 0 with no vertical tendency the stepping-side weight is 0.82 + 0.45
        // = 1.27 and the other side 0.94; from progress 0.26 on both are 0.82 plus the lane term.
        return 0.82F + 0.34F * lane + contact * (steppingSide ? 0.45F : 0.12F);
    }

    private static void renderStrideCorner(Painter painter, Field field, Corner corner,
                                           ClientYukongState.HudSample sample, float strength,
                                           float time) {
        float progress = sample.progress();
        float surge = (float) YukongMotionProfile.speedFactor(progress);
        float contact = 1F - smooth(progress / 0.26F);
        boolean steppingSide = corner.left == sample.leftStride();
        // The pulse is full on the stepping side and 45% on the other side.
        float pulse = contact * (steppingSide ? 1F : 0.45F);
        int accent = sample.finalStride() ? GOLD : PALE;

        // Streams rush radially outward from each corner, brighter on the stepping side at contact.
        for (int stream = 0; stream < STREAMS_PER_CORNER; stream++) {
            float angle = streamAngle(field, corner, stream);
            // A fixed hashed offset per stream plus scroll time at a per-stream speed between 0.80
            // and 1.25; wrapping the sum makes each stream loop.
            float phase = fract(hash(corner.index * 13 + stream)
                    + time * (0.80F + 0.45F * hash(stream * 7 + 3)));
            // The head runs from 0.74 to 1.16 in units where 1 reaches the screen edge along the
            // stroke's direction, so heads past 1 leave the screen.
            float head = 0.74F + phase * 0.42F;
            float length = (0.10F + 0.08F * hash(stream * 5 + corner.index)) * (0.70F + surge * 0.55F);
            // Streams fade in while the head moves from 0.74 to 0.82, hiding the jump when the
            // phase wraps.
            float enter = smooth((head - 0.74F) / 0.08F);
            float alpha = strength * enter * (0.55F + 0.45F * hash(stream * 11 + 1)) * (1F + 0.6F * pulse);
            float thickness = (0.80F + 0.60F * hash(stream * 3 + 2)) * (1F + 0.5F * pulse);
            // Every third stream uses the accent, which is gold on the final stride; the rest
            // alternate pale and jade.
            int core = stream % 3 == 0 ? accent : (stream % 3 == 1 ? PALE : JADE);
            // The bend sign flips between left and right corners so the curves mirror.
            painter.radialStroke(field, corner, angle, head - length, head,
                    (corner.left ? 1F : -1F) * 0.05F, thickness, core, alpha);
        }

        // A contact-synchronised arc pulses over that side and widens as the contact fades.
        if (pulse > 0.01F) {
            // The arc radius grows from 1.06 at contact to 1.36 once contact has faded.
            float radius = 1.06F + 0.30F * easeOut(1F - contact);
            painter.cornerArc(field, corner, radius, 0.28F, field.maxAngle(),
                    2.2F * (0.6F + 0.4F * pulse), sample.finalStride() ? GOLD : PALE,
                    strength * pulse * 0.95F);
        }
    }

    /**
     * Charge: inward-drifting jade strands plus a scroll glyph that forms with progress and
     * turns gold near full charge.
     */
    private static void renderChargeCorner(Painter painter, Field field, Corner corner,
                                           float progress, float strength, float time) {
        // Strands are visible from the start and thin out as the charge forms.
        float formed = smooth(progress);
        // Charge strands use slots 1 to 4 of the stride spread.
        for (int stream = 0; stream < 4; stream++) {
            float angle = streamAngle(field, corner, stream + 1);
            // Subtracting time makes the head move from 1.10 down to 0.76, so strands drift
            // inward, the reverse of stride streams.
            float phase = fract(hash(corner.index * 17 + stream) - time * 1.60F);
            float head = 0.76F + phase * 0.34F;
            // Alpha halves as the charge becomes fully formed.
            float alpha = strength * 0.55F * smooth((head - 0.76F) / 0.08F)
                    * (1F - 0.5F * formed);
            painter.radialStroke(field, corner, angle,
                    head, head + 0.07F, (corner.left ? -1F : 1F) * 0.07F,
                    1.10F, JADE, alpha);
        }
        // The snap ramps from 0 at progress 0.86 to 1 at progress 1, and any non-zero snap turns
        // the glyph gold.
        float snap = progress > 0.86F ? smooth((progress - 0.86F) / 0.14F) : 0F;
        int color = snap > 0F ? GOLD : PALE;
        // As formation rises the glyph moves in from radius 1.20 to 1.15, shrinks from size 20 to
        // 15, reveals from 25% to all of its points and thickens from 1.4 to 2.0 plus the snap.
        painter.cornerScroll(field, corner, 1.20F - 0.05F * formed, 20F - 5F * formed,
                0.25F + 0.75F * formed,
                1.40F + 0.60F * formed + snap, color,
                strength * (0.55F + 0.35F * formed + 0.30F * snap));
    }

    private static void renderSettleCorner(Painter painter, Field field, Corner corner,
                                           float progress, float strength, float time) {
        // Settle strands fade out over the phase while their length grows from 0.09 to 0.16.
        float fade = 1F - smooth(progress);
        for (int stream = 0; stream < 4; stream++) {
            float angle = streamAngle(field, corner, stream + 1);
            float phase = fract(hash(corner.index * 13 + stream) + time * 0.90F);
            float head = 0.74F + phase * 0.42F;
            float length = 0.09F + 0.07F * progress;
            float alpha = strength * fade * 0.80F * smooth((head - 0.74F) / 0.08F);
            painter.radialStroke(field, corner, angle, head - length, head,
                    (corner.left ? 1F : -1F) * 0.03F, 1.0F, stream % 2 == 0 ? PALE : JADE, alpha);
        }
    }

    /** Two arcs that spread outward and fade after a landing. */
    private static void renderLandingBreath(Painter painter, Field field, Corner corner,
                                            float breath) {
        // The spread rises quickly as the breath falls, so both arcs jump outward early and then
        // slow.
        float spread = easeOut(1F - breath);
        float edge = field.maxAngle();
        painter.cornerArc(field, corner, 1.04F + 0.20F * spread, 0.72F, edge, 2.0F,
                PALE, breath * 0.85F);
        painter.cornerArc(field, corner, 1.10F + 0.26F * spread, 0.82F, edge - 0.05F, 1.4F,
                JADE, breath * 0.60F);
    }

    /**
     * Example: a landing 7 ticks ago gives 1 − smooth(0.5) = 0.5; at age 0 the result is 1, and
     * past 14 ticks it is 0.
     */
    private static float landingBreath(float now) {
        if (localLandingAt == Long.MIN_VALUE) {
            return 0F;
        }
        float age = now - localLandingAt;
        if (age < 0F || age > LANDING_BREATH_TICKS) {
            return 0F;
        }
        return 1F - smooth(age / LANDING_BREATH_TICKS);
    }

    /** Spreads a corner's streams over the safe angle range with a hashed jitter. */
    private static float streamAngle(Field field, Corner corner, int stream) {
        // Angles run from 0.28 up to just under the centre-column limit; angle 0 points at a side
        // edge and larger angles turn toward the top or bottom edge.
        float minimum = 0.28F;
        float maximum = field.maxAngle() - 0.04F;
        // Each slot takes one sixth of the range plus up to half a slot of fixed jitter; slots 1
        // to 4 reach at most 4.5/6 = 0.75 of the range.
        float braided = (stream + 0.5F * hash(corner.index * 5 + stream))
                / STREAMS_PER_CORNER;
        return Mth.m_14179_(braided, minimum, maximum);
    }

    static void renderCadence(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91066_.f_92062_ || minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            return;
        }
        float shown = Mth.m_14179_(partialTick, previousCadenceVisibility, cadenceVisibility);
        ClientYukongState.HudSample live = ClientYukongState.localHudSample(partialTick);
        ClientYukongState.HudSample sample = live != null ? live : retained;
        if (sample == null || shown <= 0.01F) {
            return;
        }

        // At least three footprints are always drawn, even when fewer strides are reported.
        int total = Math.max(3, sample.totalStrides());
        float spacing = 7F;
        // Footprints from index 3 on are reserve strides, set off by an extra 3 px gap when any
        // exist.
        float reserveGap = total > 3 ? 3F : 0F;
        float span = (total - 1) * spacing + reserveGap;
        // Example: 5 strides give span 4 × 7 + 3 = 31, so the footprints sit at offsets 0, 7, 14,
        // 24 and 31 from a left edge 15.5 px left of centre.
        float left = width * 0.5F - span * 0.5F;
        float y = height * 0.5F + 20F;
        float time = minecraft.f_91073_.m_46467_() + partialTick;
        Painter painter = Painter.begin(graphics);
        // Only a stride has a live footprint; every other phase uses -1 so no index matches.
        int current = sample.phase() == ClientYukongState.HudPhase.STRIDE ? sample.stepIndex() : -1;
        for (int index = 0; index < total; index++) {
            float x = left + index * spacing + (index >= 3 ? reserveGap : 0F);
            // Even indices are left feet, so the row alternates feet starting with the left.
            boolean leftFoot = (index & 1) == 0;
            boolean reserve = index >= 3;
            float size = reserve ? 0.82F : 1F;
            CadenceState state;
            if (sample.phase() == ClientYukongState.HudPhase.CHARGE) {
                // While charging, every footprint is still ahead.
                state = CadenceState.AHEAD;
            } else if (index < sample.usedStrides() - (current >= 0 ? 1 : 0)) {
                state = CadenceState.SPENT;
            } else if (index == current) {
                state = CadenceState.LIVE;
            } else if (index < sample.usedStrides()) {
                state = CadenceState.SPENT;
            } else {
                state = CadenceState.AHEAD;
            }
            switch (state) {
                case SPENT -> painter.footprint(x, y, size, leftFoot, true, JADE, 0.42F * shown);
                case LIVE -> {
                    // The live footprint swells by up to 25% and its ring expands from radius 3 to
                    // 8 as contact fades over the first 0.30 of progress.
                    float contact = 1F - smooth(sample.progress() / 0.30F);
                    int color = sample.finalStride() ? GOLD : PALE;
                    painter.footprint(x, y, size * (1F + 0.25F * contact), leftFoot, true, color, shown);
                    if (contact > 0.01F) {
                        painter.ring(x, y + 1F, 3F + 5F * (1F - contact), 0.9F, color,
                                0.80F * contact * shown);
                    }
                }
                case AHEAD -> {
                    // In RESERVE the waiting footprints pulse with world time; otherwise they stay
                    // at a fixed 0.62.
                    float ready = sample.phase() == ClientYukongState.HudPhase.RESERVE
                            ? 0.72F + 0.28F * Mth.m_14031_(time * 0.22F) : 0.62F;
                    painter.footprint(x, y, size, leftFoot, false,
                            reserve ? GOLD : PALE, ready * shown);
                }
            }
        }
        if (sample.phase() == ClientYukongState.HudPhase.CHARGE) {
            float fill = smooth(sample.progress());
            // Charge bar under the footprints, growing outward from the centre.
            float half = (span * 0.5F + 3F) * fill;
            float centre = width * 0.5F;
            float waitY = y + 6.5F;
            int barColour = sample.progress() > 0.86F ? GOLD : PALE;
            // A wider dark line under the coloured one keeps the bar readable over bright
            // backgrounds.
            painter.line(centre - half, waitY, centre + half, waitY, 2.6F, INK, 0.45F * shown);
            painter.line(centre - half, waitY, centre + half, waitY, 1.00F,
                    barColour, 0.95F * shown);
        }
        painter.end();
    }

    private enum CadenceState { SPENT, LIVE, AHEAD }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Forgetting the level as well makes the next tick treat whatever level exists as new.
        reset();
        observedLevel = null;
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Only a level passing this check resets the HUD state.
        if (event.getLevel().m_5776_()) {
            reset();
            observedLevel = null;
        }
    }

    /**
     * Leaves observedLevel alone; each caller sets it afterwards.
     */
    private static void reset() {
        retained = null;
        visibility = 0F;
        previousVisibility = 0F;
        cadenceVisibility = 0F;
        previousCadenceVisibility = 0F;
        flow = 0F;
        previousFlow = 0F;
        localLandingAt = Long.MIN_VALUE;
    }

    /**
     * Smoothstep: with the input in 0..1, 0.25 maps to 0.15625 and 0.5 to 0.5, with zero slope at
     * both ends.
     */
    private static float smooth(float value) {
        float x = Mth.m_14036_(value, 0F, 1F);
        return x * x * (3F - 2F * x);
    }

    /**
     * Cubic ease-out: 0.5 maps to 1 − 0.125 = 0.875.
     */
    private static float easeOut(float value) {
        float inverse = 1F - Mth.m_14036_(value, 0F, 1F);
        return 1F - inverse * inverse * inverse;
    }

    /**
     * Keeps only the part after the value returned by the call, so phases that grow or shrink with
     * scroll time wrap and repeat.
     */
    private static float fract(float value) {
        return value - Mth.m_14143_(value);
    }

    /**
     * Deterministic per key, so every stream keeps the same jitter from frame to frame; 16 bits
     * over 65536 give a value from 0 up to just below 1.
     */
    private static float hash(int key) {
        int h = key * 0x27D4EB2D;
        h ^= h >>> 15;
        h *= 0x165667B1;
        h ^= h >>> 13;
        return (h & 0xFFFF) / 65536F;
    }

    /** Maps normalised corner positions through the live screen extents and safe clearance. */
    private record Field(float width, float height) {
        // Half-width and depth of the centre-bottom region the corner effects keep clear of.
        private static final float CENTER_COLUMN_HALF_WIDTH = 107F;
        private static final float CENTER_COLUMN_DEPTH = 52F;

        /**
         * Maps −1..1 onto 0..width and, in y, onto 0..height with −1 at the top of the screen.
         */
        float x(float u) {
            return width * 0.5F * (1F + u);
        }

        float y(float v) {
            return height * 0.5F * (1F + v);
        }

        /** Largest corner angle that stays clear of the centre column. */
        float maxAngle() {
            // The fraction of the half-width taken by the centre column and the fraction of the
            // half-height above it; on a 480 × 270 screen these are 0.446 and 0.615, both already
            // inside the passed bounds, giving about 0.94 rad.
            float clearU = Mth.m_14036_(CENTER_COLUMN_HALF_WIDTH / (width * 0.5F), 0.20F, 0.95F);
            float clearV = Mth.m_14036_(1F - CENTER_COLUMN_DEPTH / (height * 0.5F), 0.30F, 0.95F);
            return (float) Math.atan2(clearV, clearU);
        }
    }

    /**
     * The signs sx and sy point toward a corner: index 0 is top-left, 1 top-right, 2 bottom-left
     * and 3 bottom-right.
     */
    private record Corner(int index, float sx, float sy, boolean left, boolean low) {
        static Corner of(int index) {
            return switch (index) {
                case 0 -> new Corner(0, -1F, -1F, true, false);
                case 1 -> new Corner(1, 1F, -1F, false, false);
                case 2 -> new Corner(2, -1F, 1F, true, true);
                // Any index other than 0 to 2 yields the bottom-right corner.
                default -> new Corner(3, 1F, 1F, false, true);
            };
        }

        /**
         * The corner signs mirror one angle into each corner's quadrant.
         */
        float dx(float angle) {
            return sx * Mth.m_14089_(angle);
        }

        float dy(float angle) {
            return sy * Mth.m_14031_(angle);
        }
    }

    /** One GUI brush shared by every Yukong HUD element. */
    private static final class Painter {
        /**
         * Capacity of the shared point arrays; strokes use 9, arcs 16, rings 24 and the scroll
         * glyph at most 30 points.
         */
        private static final int MAX_POINTS = 48;
        private final Matrix4f matrix;
        private final BufferBuilder buffer;
        private final float[] xs = new float[MAX_POINTS];
        private final float[] ys = new float[MAX_POINTS];

        private Painter(Matrix4f matrix) {
            // The pose matrix is copied, so later changes to the graphics pose do not move
            // vertices added after begin.
            this.matrix = new Matrix4f(matrix);
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            // Depth testing and culling are off so triangles of either winding draw over the
            // scene; end turns them back on.
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172811_);
            buffer = Tesselator.m_85913_().m_85915_();
            // Triangle mode means every shape must add its vertices in groups of three.
            buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        }

        static Painter begin(GuiGraphics graphics) {
            return new Painter(graphics.m_280168_().m_85850_().m_252922_());
        }

        void end() {
            // Uploading the built buffer draws everything added since begin; end must be called
            // once for each begin.
            BufferUploader.m_231202_(buffer.m_231175_());
            RenderSystem.enableCull();
            RenderSystem.enableDepthTest();
            RenderSystem.disableBlend();
        }

        /**
         * Fan of 10 triangles over a quarter turn: opaque ink at the corner fading to zero alpha
         * at the rim, reaching 34% of the shorter screen side, 1.25 times that horizontally.
         */
        void cornerWash(Field field, Corner corner, float alpha) {
            if (alpha <= 0.003F) {
                return;
            }
            float cx = field.x(corner.sx);
            float cy = field.y(corner.sy);
            float reach = Math.min(field.width, field.height) * 0.34F;
            int segments = 10;
            for (int segment = 0; segment < segments; segment++) {
                float a = 1.5707964F * segment / segments;
                float b = 1.5707964F * (segment + 1) / segments;
                vertex(cx, cy, INK, alpha);
                vertex(cx - corner.sx * Mth.m_14089_(a) * reach * 1.25F,
                        cy - corner.sy * Mth.m_14031_(a) * reach, INK, 0F);
                vertex(cx - corner.sx * Mth.m_14089_(b) * reach * 1.25F,
                        cy - corner.sy * Mth.m_14031_(b) * reach, INK, 0F);
            }
        }

        /**
         * Stroke points lie along one angle, bent quadratically toward the far end, between
         * distances from and to.
         */
        void radialStroke(Field field, Corner corner, float angle, float from, float to,
                          float bend, float thickness, int core, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            int count = 9;
            for (int index = 0; index < count; index++) {
                float s = (float) index / (count - 1);
                // The bend grows quadratically along the stroke.
                float a = angle + bend * s * s;
                // Dividing by the larger of the two components makes distance 1 land on the screen
                // edge along that direction, not on a circle.
                float exit = 1F / Math.max(Math.abs(Mth.m_14089_(a)), Math.abs(Mth.m_14031_(a)));
                float r = Mth.m_14179_(s, from, to) * exit;
                xs[index] = field.x(corner.dx(a) * r);
                ys[index] = field.y(corner.dy(a) * r);
            }
            // The dark halo goes in first at 2.2 times the width and 34% alpha, so the coloured
            // core is drawn on top of it.
            brush(count, thickness * 2.2F, INK, alpha * 0.34F);
            brush(count, thickness, core, alpha);
        }

        /**
         * Without the edge factor the arc is a circle in field units, which appears stretched on a
         * screen that is not square.
         */
        void cornerArc(Field field, Corner corner, float radius, float from, float to,
                       float thickness, int core, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            int count = 16;
            for (int index = 0; index < count; index++) {
                float a = Mth.m_14179_((float) index / (count - 1), from, to);
                xs[index] = field.x(corner.dx(a) * radius);
                ys[index] = field.y(corner.dy(a) * radius);
            }
            brush(count, thickness * 2.2F, INK, alpha * 0.34F);
            brush(count, thickness, core, alpha);
        }

        /**
         * A scroll glyph near the corner: a curved arm followed by a shrinking hook, revealed
         * progressively as formation rises.
         */
        void cornerScroll(Field field, Corner corner, float radius, float size, float formation,
                          float thickness, int core, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            // The glyph is anchored near the corner's diagonal, at angle 0.79 and the given
            // radius.
            float anchorX = field.x(corner.dx(0.79F) * radius);
            float anchorY = field.y(corner.dy(0.79F) * radius);
            // The u axis points diagonally from the corner toward the screen centre, and v is
            // perpendicular to it; 0.7071 keeps both axes of unit length.
            float ux = -corner.sx * 0.7071F;
            float uy = -corner.sy * 0.7071F;
            float vx = corner.sx * 0.7071F;
            float vy = -corner.sy * 0.7071F;
            float orientation = 1F;
            // 30 points: indices 0 to 16 form the arm and 17 to 29 the hook, so the hook first
            // shows at formation ≈ 0.58, when round(30 × formation) reaches 18.
            int total = MAX_POINTS - 18;
            int visible = Math.max(2, Math.round(total * Mth.m_14036_(formation, 0F, 1F)));
            int bow = (int) (total * 0.55F);
            float armEndU = 0F;
            float armEndV = 0F;
            for (int index = 0; index < visible; index++) {
                float u;
                float v;
                if (index <= bow) {
                    // The arm sweeps from −1.2 to 0.7 rad while its radius grows from 25% to the
                    // full size.
                    float t = (float) index / bow;
                    float r = size * (0.25F + 0.75F * smooth(t));
                    float a = -1.2F + 1.9F * t;
                    u = Mth.m_14089_(a) * r;
                    v = Mth.m_14031_(a) * r * orientation;
                    armEndU = u;
                    armEndV = v;
                } else {
                    // The hook's t runs from 1/13 at index 17 to 1 at index 29; it reads the arm's
                    // end values, which are always set first because index 16 comes before any
                    // hook index.
                    float t = (float) (index - bow) / (total - bow - 1);
                    // The hook spirals inward around a fixed centre, starting from the arm's end.
                    float ca = 1.05F;
                    float cu = Mth.m_14089_(ca) * size * 0.62F;
                    float cv = Mth.m_14031_(ca) * size * 0.62F * orientation;
                    float px = armEndU - cu;
                    float pv = armEndV - cv;
                    // The hook turns up to 4 rad about its centre while shrinking to 32% of its
                    // starting distance.
                    float phi = 4F * t * orientation;
                    float shrink = 1F - 0.68F * t;
                    u = cu + (px * Mth.m_14089_(phi) - pv * Mth.m_14031_(phi)) * shrink;
                    v = cv + (pv * Mth.m_14089_(phi) + px * Mth.m_14031_(phi)) * shrink;
                }
                xs[index] = anchorX + ux * u + vx * v;
                ys[index] = anchorY + uy * u + vy * v;
            }
            // A slightly wider halo (2.4 times) sits under the glyph to set it off from the
            // background.
            brush(visible, thickness * 2.4F, INK, alpha * 0.38F);
            brush(visible, thickness, core, alpha);
        }

        /** A diamond footprint tilted according to the foot side. */
        void footprint(float x, float y, float size, boolean leftFoot, boolean filled,
                       int color, float alpha) {
            // The diamond tilts 0.32 rad one way for the left foot and the other way for the
            // right.
            float lean = leftFoot ? -0.32F : 0.32F;
            float hw = 3F * size;
            float hh = 1.5F * size;
            float sin = Mth.m_14031_(lean);
            float cos = Mth.m_14089_(lean);
            float[] px = new float[4];
            float[] py = new float[4];
            // At size 1 the diamond is 6 px long and 3 px wide before rotation.
            float[][] local = { {0F, -hw}, {hh, 0F}, {0F, hw}, {-hh, 0F} };
            for (int index = 0; index < 4; index++) {
                px[index] = x + local[index][0] * cos - local[index][1] * sin;
                py[index] = y + local[index][0] * sin + local[index][1] * cos;
            }
            for (int edge = 0; edge < 4; edge++) {
                int next = (edge + 1) % 4;
                // A dark outline at half alpha goes under every footprint, filled or not.
                line(px[edge], py[edge], px[next], py[next], 2.6F, INK, alpha * 0.50F);
            }
            if (filled) {
                // The two triangles 0-1-2 and 0-2-3 fill the diamond.
                vertex(px[0], py[0], color, alpha);
                vertex(px[1], py[1], color, alpha);
                vertex(px[2], py[2], color, alpha);
                vertex(px[0], py[0], color, alpha);
                vertex(px[2], py[2], color, alpha);
                vertex(px[3], py[3], color, alpha);
            } else {
                for (int edge = 0; edge < 4; edge++) {
                    int next = (edge + 1) % 4;
                    line(px[edge], py[edge], px[next], py[next], 0.9F, color, alpha);
                }
            }
        }

        void ring(float x, float y, float radius, float thickness, int color, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            int count = 24;
            for (int index = 0; index < count; index++) {
                // Dividing by count − 1 makes the last point repeat the first, closing the ring;
                // the brush taper still thins the stroke at that seam.
                float a = 6.2831855F * index / (count - 1);
                xs[index] = x + Mth.m_14089_(a) * radius;
                // The brush reads the first count entries of the shared arrays, so they must be
                // filled right before each call.
                ys[index] = y + Mth.m_14031_(a) * radius * 0.45F; // flattened ellipse
            }
            brush(count, thickness, color, alpha);
        }

        void line(float x0, float y0, float x1, float y1, float thickness,
                  int color, float alpha) {
            if (alpha <= 0.004F) {
                return;
            }
            float dx = x1 - x0;
            float dy = y1 - y0;
            float length = Mth.m_14116_(dx * dx + dy * dy);
            // A near-zero length would divide by zero in the normal, so such lines are skipped.
            if (length < 0.01F) {
                return;
            }
            // Half-width never drops below 0.3 px, keeping hairlines visible.
            float half = Math.max(0.3F, thickness * 0.5F);
            // Offsetting along the normal keeps the strip rectangular.
            float nx = -dy / length * half;
            float ny = dx / length * half;
            vertex(x0 + nx, y0 + ny, color, alpha);
            vertex(x1 + nx, y1 + ny, color, alpha);
            vertex(x1 - nx, y1 - ny, color, alpha);
            vertex(x0 + nx, y0 + ny, color, alpha);
            vertex(x1 - nx, y1 - ny, color, alpha);
            vertex(x0 - nx, y0 - ny, color, alpha);
        }

        /**
         * Builds a feathered strip along the first count points: the centre line carries the alpha
         * and both outer edges carry zero, so edges blend softly.
         */
        private void brush(int count, float thickness, int color, float alpha) {
            if (count < 2 || alpha <= 0.004F) {
                return;
            }
            float previousLx = 0F;
            float previousLy = 0F;
            float previousRx = 0F;
            float previousRy = 0F;
            float previousAlpha = 0F;
            for (int index = 0; index < count; index++) {
                // A central difference gives the tangent; the two endpoints use one-sided
                // differences.
                int before = Math.max(0, index - 1);
                int after = Math.min(count - 1, index + 1);
                float tx = xs[after] - xs[before];
                float ty = ys[after] - ys[before];
                float length = Mth.m_14116_(tx * tx + ty * ty);
                // Repeated points would give a zero tangent, so the length is floored to avoid
                // dividing by zero.
                if (length < 0.0001F) {
                    length = 0.0001F;
                }
                float t = (float) index / (count - 1);
                // The width tapers toward both ends of the stroke.
                float taper = 0.20F + 0.80F * Mth.m_14031_(3.1415927F * Mth.m_14036_(t * 0.90F + 0.05F, 0F, 1F));
                float half = Math.max(0.35F, thickness * 0.5F * taper);
                float nx = -ty / length * half;
                float ny = tx / length * half;
                float lx = xs[index] + nx;
                float ly = ys[index] + ny;
                float rx = xs[index] - nx;
                float ry = ys[index] - ny;
                // Fade only near the two tips.
                float localAlpha = alpha * Math.min(1F, Mth.m_14031_(3.1415927F * t) * 1.8F + 0.08F);
                if (index > 0) {
                    float cx0 = xs[index - 1];
                    float cy0 = ys[index - 1];
                    float cx1 = xs[index];
                    float cy1 = ys[index];
                    // Four triangles per segment: two fill between the left edge and the centre
                    // line, two between the centre line and the right edge; the previous point's
                    // edges and alpha are carried over from the last pass.
                    triangle(previousLx, previousLy, 0F, lx, ly, 0F, cx1, cy1,
                            localAlpha, color);
                    triangle(previousLx, previousLy, 0F, cx1, cy1, localAlpha, cx0, cy0,
                            previousAlpha, color);
                    triangle(cx0, cy0, previousAlpha, cx1, cy1, localAlpha, rx, ry, 0F, color);
                    triangle(cx0, cy0, previousAlpha, rx, ry, 0F, previousRx, previousRy, 0F, color);
                }
                previousLx = lx;
                previousLy = ly;
                previousRx = rx;
                previousRy = ry;
                previousAlpha = localAlpha;
            }
        }

        private void triangle(float x0, float y0, float a0, float x1, float y1, float a1,
                              float x2, float y2, float a2, int color) {
            vertex(x0, y0, color, a0);
            vertex(x1, y1, color, a1);
            vertex(x2, y2, color, a2);
        }

        private void vertex(float x, float y, int rgb, float alpha) {
            // Splits the packed RGB into bytes and scales alpha to 0..255, bounded so that alphas
            // above 1 cannot overflow the byte.
            buffer.m_252986_(matrix, x, y, 0F)
                    .m_6122_(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255,
                            Mth.m_14045_(Math.round(alpha * 255F), 0, 255))
                    .m_5752_();
        }
    }
}
