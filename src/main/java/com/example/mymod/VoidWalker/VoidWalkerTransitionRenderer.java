/*
 * Draws a client-side HUD effect for the void-walker state. When the state starts or ends, a short
 * purple vignette with fracture lines plays in all four screen corners, and while the state lasts,
 * faint marks stay in the two bottom corners. The client tick handler polls
 * VoidWalkerStateHandler.isActive, spots a change, starts an ENTER or EXIT transition and ages it
 * one step per tick. The overlay handler samples that transition using the partial tick and draws
 * everything into one quad buffer per frame. Both handlers share the static fields below, which
 * are reset when the level changes or the player logs out. A use-key handler sends a return packet
 * when a manual return is allowed.
 */
package com.example.mymod.VoidWalker;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.VoidWalkerReturnPacket;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Subscribes to the Forge event bus on the client only, so the static handlers below receive tick,
 * overlay, input and logout events.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class VoidWalkerTransitionRenderer {
    /**
     * Durations are in client ticks; insets, spans and depths share the units of the width and
     * height the overlay handler reads.
     */
    private static final class Tuning {
        private static final float ENTER_DURATION_TICKS = 8.0F;
        private static final float EXIT_DURATION_TICKS = 6.0F;

        /**
         * ENTER slides the corner shapes from 0 to MAX_INSET inward, and EXIT slides them back to
         * 0.
         */
        private static final float MAX_INSET = 18.0F;
        private static final float CORNER_SPAN = 68.0F;
        private static final float CORNER_DEPTH = 18.0F;

        /**
         * These opacities are multiplied by the frame intensity and other factors, then clamped to
         * 0..1 in alpha().
         */
        private static final float PEAK_OPACITY = 0.48F;
        private static final float REFRACTION_OPACITY = 0.21F;
        private static final float PERSISTENT_OPACITY = 0.13F;

        private static final float FRACTURE_THICKNESS = 0.92F;

        /**
         * Colors are ARGB. alpha() replaces the top byte, so only the RGB part of each constant
         * reaches a vertex.
         */
        private static final int VOID_BLACK = 0xff150d1b;
        private static final int DEEP_PURPLE = 0xff3c1b52;
        private static final int VIOLET = 0xff79509a;
        private static final int MAGENTA_FRINGE = 0xff9a4a92;
        private static final int BLUE_FRINGE = 0xff454878;

        private static final float ENTER_SOUND_VOLUME = 0.30F;
        private static final float ENTER_SOUND_PITCH = 0.56F;
        private static final float EXIT_SOUND_VOLUME = 0.22F;
        private static final float EXIT_SOUND_PITCH = 0.92F;
    }

    /**
     * NONE means no animation is playing. ENTER and EXIT select the duration, the sound and the
     * direction of the inset movement.
     */
    private enum Transition {
        NONE,
        ENTER,
        EXIT
    }

    /**
     * intensity scales every alpha of the transition drawing, and inset moves the corner shapes
     * inward from each screen corner.
     */
    private record TransitionFrame(float intensity, float inset) {
        private static final TransitionFrame EMPTY = new TransitionFrame(0.0F, 0.0F);
    }

    private record Point(float x, float y) {
    }

    private VoidWalkerTransitionRenderer() {
    }

    /**
     * Level the state belongs to; when the client's level reference differs from it, everything is
     * reset.
     */
    private static ClientLevel observedLevel;
    /**
     * False right after a reset, so the first tick only records the current state; a player who is
     * already active therefore does not trigger an enter animation.
     */
    private static boolean observationReady;
    private static boolean observedActive;
    private static Transition transition = Transition.NONE;
    private static float transitionAge;
    /**
     * Intensity and inset that were on screen when a transition was interrupted; sampleTransition
     * starts the new transition from them.
     */
    private static float carryIntensity;
    private static float carryInset;
    /**
     * Written by the overlay handler every frame and read by the tick handler when the state flips
     * mid-transition.
     */
    private static float lastRenderedIntensity;
    private static float lastRenderedInset;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // This catches both a new level and the level becoming null. After the reset, the next
        // tick that has a player records the state without animating.
        if (minecraft.f_91073_ != observedLevel) {
            reset();
            observedLevel = minecraft.f_91073_;
        }

        LocalPlayer player = minecraft.f_91074_;
        if (player == null || minecraft.f_91073_ == null) {
            return;
        }

        boolean active = VoidWalkerStateHandler.isActive(player);
        if (!observationReady) {
            observationReady = true;
            observedActive = active;
            return;
        }

        if (active != observedActive) {
            // If a transition is still playing, the new one starts from what was last drawn;
            // otherwise it starts from nothing. Example: exiting while an enter is drawn at
            // intensity 0.4 and inset 10 gives an EXIT that fades from 0.4 and slides from 10 to
            // 0.
            TransitionFrame visibleFrame = transition == Transition.NONE
                    ? TransitionFrame.EMPTY
                    : new TransitionFrame(lastRenderedIntensity, lastRenderedInset);
            // This tick returns before aging, so the new transition starts its first full tick at
            // age 0.
            beginTransition(active ? Transition.ENTER : Transition.EXIT, minecraft, visibleFrame);
            observedActive = active;
            return;
        }

        // Example: an ENTER reaches age 8 on its eighth aging tick and is cleared along with the
        // carried and rendered values.
        if (transition != Transition.NONE) {
            transitionAge += 1.0F;
            if (transitionAge >= duration(transition)) {
                transition = Transition.NONE;
                transitionAge = 0.0F;
                carryIntensity = 0.0F;
                carryInset = 0.0F;
                lastRenderedIntensity = 0.0F;
                lastRenderedInset = 0.0F;
            }
        }
    }

    @SubscribeEvent
    public static void onRenderHud(RenderGuiOverlayEvent.Post event) {
        // Draws once per frame, after the hotbar overlay.
        if (event.getOverlay() != VanillaGuiOverlay.HOTBAR.type()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Skips the frame when the player or level is missing, or when either of the other two
        // client checks fails.
        if (player == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_ || minecraft.f_91080_ != null) {
            return;
        }

        boolean active = VoidWalkerStateHandler.isActive(player);
        // Nothing to draw when inactive and no exit animation is playing.
        if (!active && transition == Transition.NONE) {
            return;
        }

        GuiGraphics graphics = event.getGuiGraphics();
        int width = minecraft.m_91268_().m_85445_();
        int height = minecraft.m_91268_().m_85446_();
        // The batch keeps a copy of the current pose matrix and applies it to every vertex.
        OverlayBatch batch = new OverlayBatch(graphics.m_280168_().m_85850_().m_252922_());

        // Blending is needed because every vertex carries alpha. Culling is disabled because the
        // corners are mirrored on one or both axes, which reverses the winding of some quads.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        // begin() must run before any line or quad call, and end() uploads everything in a single
        // draw.
        batch.begin();

        if (transition != Transition.NONE) {
            // The sampled frame is stored so the tick handler can carry it into a transition that
            // interrupts this one.
            TransitionFrame frame = sampleTransition(minecraft.m_91296_());
            lastRenderedIntensity = frame.intensity();
            lastRenderedInset = frame.inset();
            renderTransition(batch, width, height, frame);
        }

        if (active) {
            renderPersistentHint(batch, width, height);
        }

        // Restores the render state changed above once the buffer has been drawn.
        batch.end();
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    /**
     * A spectator cannot use the item, so while walking the void the use key asks the server for
     * the early return instead.
     */
    @SubscribeEvent
    public static void onUseKey(InputEvent.InteractionKeyMappingTriggered event) {
        // Cancelling the event stops normal use-item handling whenever the packet is sent.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (event.isUseItem() && player != null && VoidWalkerStateHandler.canManuallyReturn(player)) {
            ModMessages.sendToServer(new VoidWalkerReturnPacket());
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
        observedLevel = null;
    }

    private static void beginTransition(
            Transition next,
            Minecraft minecraft,
            TransitionFrame previous
    ) {
        // The carry and last-rendered values are both seeded, so a second flip before the next
        // frame still has a starting frame.
        carryIntensity = previous.intensity();
        carryInset = previous.inset();
        transition = next;
        transitionAge = 0.0F;
        lastRenderedIntensity = previous.intensity();
        lastRenderedInset = previous.inset();

        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }

        // Both directions play the same sound; enter uses a lower pitch and a louder volume.
        if (next == Transition.ENTER) {
            player.m_5496_(
                    SoundEvents.f_11859_,
                    Tuning.ENTER_SOUND_VOLUME,
                    Tuning.ENTER_SOUND_PITCH
            );
        } else {
            player.m_5496_(
                    SoundEvents.f_11859_,
                    Tuning.EXIT_SOUND_VOLUME,
                    Tuning.EXIT_SOUND_PITCH
            );
        }
    }

    /**
     * progress runs from 0 to 1 over the duration. Example: an ENTER at age 2 with partial tick
     * 0.5 gives 2.5 / 8 = 0.3125.
     */
    private static TransitionFrame sampleTransition(float partialTick) {
        if (transition == Transition.NONE) {
            return TransitionFrame.EMPTY;
        }

        float progress = Mth.m_14036_(
                (transitionAge + partialTick) / duration(transition),
                0.0F,
                1.0F
        );
        // attack reaches 1 once progress passes 24%, and release falls from 1 to 0 between 34% and
        // 100%. Example: at progress 0.67, release is 1 - smoother(0.5) = 0.5, so intensity is
        // 0.5.
        float attack = smoother(progress / 0.24F);
        float release = 1.0F - smoother((progress - 0.34F) / 0.66F);
        float baseIntensity = attack * release;

        // The carried intensity fades out over the whole duration. Taking the maximum keeps an
        // interrupted flash from dropping abruptly while the new attack is still low.
        float carry = carryIntensity * (1.0F - smoother(progress));
        float intensity = Math.max(baseIntensity, carry);

        // When something is carried (above 0.001), the inset continues from where it was drawn;
        // otherwise it starts at the edge for ENTER or fully inset for EXIT.
        float startInset = carryIntensity > 0.001F
                ? carryInset
                : transition == Transition.ENTER ? 0.0F : Tuning.MAX_INSET;
        float endInset = transition == Transition.ENTER ? Tuning.MAX_INSET : 0.0F;
        // ENTER moves fast and then settles, while EXIT eases in and out. Example: ENTER at
        // progress 0.5 gives movement 0.875 and inset 0.875 × 18 = 15.75.
        float movement = transition == Transition.ENTER
                ? easeOutCubic(progress)
                : smoother(progress);
        float inset = Mth.m_14179_(movement, startInset, endInset);

        return new TransitionFrame(intensity, inset);
    }

    private static void renderTransition(
            OverlayBatch batch,
            int width,
            int height,
            TransitionFrame frame
    ) {
        float intensity = frame.intensity();
        // Skips all four corners once the frame is effectively invisible.
        if (intensity <= 0.001F) {
            return;
        }

        // The signs mirror local coordinates so positive local x and y always point into the
        // screen from each corner; variant 0 to 3 varies size and bend.
        renderCorner(batch, 0.0F, 0.0F, 1.0F, 1.0F, frame, 0);
        renderCorner(batch, width, 0.0F, -1.0F, 1.0F, frame, 1);
        renderCorner(batch, 0.0F, height, 1.0F, -1.0F, frame, 2);
        renderCorner(batch, width, height, -1.0F, -1.0F, frame, 3);
    }

    private static void renderCorner(
            OverlayBatch batch,
            float originX,
            float originY,
            float signX,
            float signY,
            TransitionFrame frame,
            int variant
    ) {
        float inset = frame.inset();
        // Even variants (left corners) get a span of 68 × 0.98 = 66.64 and odd ones 61.2. Top
        // corners get a depth of 18 × 0.88 = 15.84 and bottom corners 18.
        float span = Tuning.CORNER_SPAN * (0.90F + ((variant & 1) == 0 ? 0.08F : 0.0F));
        float depth = Tuning.CORNER_DEPTH * (0.88F + (variant >= 2 ? 0.12F : 0.0F));
        float intensity = frame.intensity();

        int voidEdge = alpha(Tuning.VOID_BLACK, Tuning.PEAK_OPACITY * intensity * 0.86F);
        int purpleEdge = alpha(Tuning.DEEP_PURPLE, Tuning.PEAK_OPACITY * intensity);
        int purpleFade = alpha(Tuning.VIOLET, Tuning.PEAK_OPACITY * intensity * 0.08F);
        // Vertices with zero alpha let each quad fade to nothing at its far ends through
        // per-vertex color interpolation.
        int transparentPurple = alpha(Tuning.DEEP_PURPLE, 0.0F);

        // The first quad runs along the horizontal edge, the second along the vertical edge, and
        // the third is a smaller, lighter patch at the corner itself.
        Point corner = point(originX, originY, signX, signY, inset, inset);
        Point topFar = point(originX, originY, signX, signY, inset + span, inset);
        Point topInner = point(originX, originY, signX, signY, inset + span * 0.60F, inset + depth);
        Point sideInner = point(originX, originY, signX, signY, inset, inset + depth * 1.22F);
        batch.quad(
                corner, voidEdge,
                topFar, transparentPurple,
                topInner, purpleFade,
                sideInner, purpleEdge
        );

        Point sideFar = point(originX, originY, signX, signY, inset, inset + span * 0.84F);
        Point sideFarInner = point(originX, originY, signX, signY, inset + depth, inset + span * 0.50F);
        Point topShortInner = point(originX, originY, signX, signY, inset + depth * 1.18F, inset);
        batch.quad(
                corner, voidEdge,
                sideInner, purpleEdge,
                sideFarInner, purpleFade,
                sideFar, transparentPurple
        );

        batch.quad(
                corner, alpha(Tuning.VOID_BLACK, Tuning.PEAK_OPACITY * intensity * 0.52F),
                topShortInner, transparentPurple,
                point(originX, originY, signX, signY, inset + depth * 0.62F, inset + depth * 0.70F), purpleFade,
                point(originX, originY, signX, signY, inset, inset + depth * 0.82F), transparentPurple
        );

        renderFractures(batch, originX, originY, signX, signY, inset, intensity, variant);
    }

    private static void renderFractures(
            OverlayBatch batch,
            float originX,
            float originY,
            float signX,
            float signY,
            float inset,
            float intensity,
            int variant
    ) {
        // Left and right corners bend the middle fracture points in opposite directions by one
        // unit.
        float bend = (variant & 1) == 0 ? 1.0F : -1.0F;
        Point a = point(originX, originY, signX, signY, inset + 2.0F, inset + 7.0F);
        Point b = point(originX, originY, signX, signY, inset + 13.0F, inset + 5.5F + bend);
        Point c = point(originX, originY, signX, signY, inset + 23.0F, inset + 12.0F - bend);
        Point d = point(originX, originY, signX, signY, inset + 36.0F, inset + 8.5F);

        int main = alpha(Tuning.VIOLET, Tuning.PEAK_OPACITY * intensity * 0.76F);
        int magenta = alpha(Tuning.MAGENTA_FRINGE, Tuning.REFRACTION_OPACITY * intensity);
        int blue = alpha(Tuning.BLUE_FRINGE, Tuning.REFRACTION_OPACITY * intensity * 0.85F);
        float thickness = Tuning.FRACTURE_THICKNESS;

        // The magenta and blue copies are drawn first, shifted inward vertically by 1.05 and
        // horizontally by 0.90, so the main violet line drawn later sits over them as a color
        // fringe.
        batch.line(
                offset(a, 0.0F, signY * 1.05F),
                offset(b, 0.0F, signY * 1.05F),
                magenta,
                thickness
        );
        batch.line(
                offset(b, 0.0F, signY * 1.05F),
                offset(c, 0.0F, signY * 1.05F),
                magenta,
                thickness
        );
        batch.line(
                offset(a, signX * 0.90F, 0.0F),
                offset(b, signX * 0.90F, 0.0F),
                blue,
                thickness
        );

        batch.line(a, b, main, thickness);
        batch.line(b, c, main, thickness);
        // The last segment uses half the main alpha so the fracture tapers off.
        batch.line(c, d, alpha(Tuning.VIOLET, Tuning.PEAK_OPACITY * intensity * 0.38F), thickness);

        // A side branch leaves from point b toward the screen interior.
        Point branch = point(
                originX,
                originY,
                signX,
                signY,
                inset + 18.0F,
                inset + 22.0F + bend * 2.0F
        );
        batch.line(
                b,
                branch,
                alpha(Tuning.DEEP_PURPLE, Tuning.PEAK_OPACITY * intensity * 0.50F),
                thickness
        );

        // A second fracture runs mostly along the vertical edge, again fading on its final
        // segment.
        Point verticalA = point(originX, originY, signX, signY, inset + 7.0F, inset + 2.0F);
        Point verticalB = point(originX, originY, signX, signY, inset + 5.0F + bend, inset + 15.0F);
        Point verticalC = point(originX, originY, signX, signY, inset + 11.0F, inset + 27.0F);
        batch.line(verticalA, verticalB, main, thickness);
        batch.line(verticalB, verticalC, alpha(Tuning.VIOLET, Tuning.PEAK_OPACITY * intensity * 0.42F), thickness);
    }

    /**
     * Drawn only in the bottom corners at a fixed opacity that does not depend on any transition
     * intensity.
     */
    private static void renderPersistentHint(OverlayBatch batch, int width, int height) {
        int dim = alpha(Tuning.DEEP_PURPLE, Tuning.PERSISTENT_OPACITY);
        int fringe = alpha(Tuning.VIOLET, Tuning.PERSISTENT_OPACITY * 0.55F);

        renderPersistentCorner(batch, 0.0F, height, 1.0F, -1.0F, dim, fringe);
        renderPersistentCorner(batch, width, height, -1.0F, -1.0F, dim, fringe);
    }

    private static void renderPersistentCorner(
            OverlayBatch batch,
            float originX,
            float originY,
            float signX,
            float signY,
            int dim,
            int fringe
    ) {
        // A short stepped mark, 16 units wide, starting 5 in from the side and 3 up from the
        // bottom.
        Point a = point(originX, originY, signX, signY, 5.0F, 3.0F);
        Point b = point(originX, originY, signX, signY, 13.0F, 3.0F);
        Point c = point(originX, originY, signX, signY, 17.0F, 7.0F);
        Point d = point(originX, originY, signX, signY, 21.0F, 7.0F);
        batch.line(a, b, dim, 0.72F);
        batch.line(b, c, fringe, 0.72F);
        batch.line(c, d, dim, 0.72F);
    }

    /**
     * Converts corner-local coordinates to screen space. Example: origin (width, 0) with signs
     * (-1, 1) and local (5, 3) gives (width - 5, 3).
     */
    private static Point point(
            float originX,
            float originY,
            float signX,
            float signY,
            float localX,
            float localY
    ) {
        return new Point(originX + localX * signX, originY + localY * signY);
    }

    private static Point offset(Point point, float x, float y) {
        return new Point(point.x + x, point.y + y);
    }

    /**
     * Example: opacity 0.48 gives round(122.4) = 122 as the alpha byte, which replaces the color's
     * own alpha; values outside 0..1 are clamped first.
     */
    private static int alpha(int color, float opacity) {
        int value = Mth.m_14045_(Math.round(Mth.m_14036_(opacity, 0.0F, 1.0F) * 255.0F), 0, 255);
        return value << 24 | color & 0x00ffffff;
    }

    /**
     * Smootherstep 6t^5 - 15t^4 + 10t^3 on input clamped to 0..1, so 0 maps to 0, 0.5 to 0.5 and 1
     * to 1, with zero slope at both ends.
     */
    private static float smoother(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        return clamped * clamped * clamped * (clamped * (clamped * 6.0F - 15.0F) + 10.0F);
    }

    /**
     * 1 - (1 - t)^3 on input clamped to 0..1, so 0.5 maps to 0.875.
     */
    private static float easeOutCubic(float value) {
        float inverse = 1.0F - Mth.m_14036_(value, 0.0F, 1.0F);
        return 1.0F - inverse * inverse * inverse;
    }

    private static float duration(Transition value) {
        return value == Transition.ENTER
                ? Tuning.ENTER_DURATION_TICKS
                : Tuning.EXIT_DURATION_TICKS;
    }

    /**
     * observedLevel is left untouched here; the tick handler sets it and logout clears it.
     */
    private static void reset() {
        observationReady = false;
        observedActive = false;
        transition = Transition.NONE;
        transitionAge = 0.0F;
        carryIntensity = 0.0F;
        carryInset = 0.0F;
        lastRenderedIntensity = 0.0F;
        lastRenderedInset = 0.0F;
    }

    /**
     * Collects every shape of one frame into a single QUADS buffer of position and color vertices;
     * lines become thin quads.
     */
    private static final class OverlayBatch {
        private final Matrix4f matrix;
        private BufferBuilder buffer;

        private OverlayBatch(Matrix4f matrix) {
            this.matrix = new Matrix4f(matrix);
        }

        private void begin() {
            RenderSystem.setShader(GameRenderer::m_172811_);
            buffer = Tesselator.m_85913_().m_85915_();
            // Each vertex written later supplies exactly a position and a color, in that order, to
            // match this format.
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        }

        private void end() {
            BufferUploader.m_231202_(buffer.m_231175_());
        }

        private void line(Point start, Point end, int color, float thickness) {
            float dx = end.x - start.x;
            float dy = end.y - start.y;
            float length = Mth.m_14116_(dx * dx + dy * dy);
            // Skips segments shorter than 0.01, which would divide by a near-zero length, and
            // fully transparent colors, which would add nothing.
            if (length < 0.01F || color >>> 24 == 0) {
                return;
            }

            // The half width is at least 0.36, so thickness 0.72 and 0.92 give half widths of 0.36
            // and 0.46.
            float half = Math.max(0.36F, thickness * 0.5F);
            // The unit perpendicular is scaled to the half width. Example: a horizontal segment
            // with dx 10 and dy 0 gives a normal of (0, 0.46), and the quad spans y ± 0.46.
            float normalX = -dy / length * half;
            float normalY = dx / length * half;
            vertex(start.x + normalX, start.y + normalY, color);
            vertex(end.x + normalX, end.y + normalY, color);
            vertex(end.x - normalX, end.y - normalY, color);
            vertex(start.x - normalX, start.y - normalY, color);
        }

        private void quad(
                Point first,
                int firstColor,
                Point second,
                int secondColor,
                Point third,
                int thirdColor,
                Point fourth,
                int fourthColor
        ) {
            vertex(first.x, first.y, firstColor);
            vertex(second.x, second.y, secondColor);
            vertex(third.x, third.y, thirdColor);
            vertex(fourth.x, fourth.y, fourthColor);
        }

        /**
         * Splits the ARGB int into red, green, blue and alpha bytes in the order the vertex color
         * call takes them.
         */
        private void vertex(float x, float y, int color) {
            buffer.m_252986_(matrix, x, y, 0.0F)
                    .m_6122_(
                            color >> 16 & 255,
                            color >> 8 & 255,
                            color & 255,
                            color >>> 24 & 255
                    )
                    .m_5752_();
        }
    }
}
