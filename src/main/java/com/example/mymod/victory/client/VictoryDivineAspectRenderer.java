/*
 * Draws and advances the sky-borne objects that a VictoryCast summons, choosing the routine by the
 * cast's aspect string. Each render and tick call first builds a Frame snapshot from the cast and
 * the current time: formation, energy, fade, and the ticks elapsed since the first strike,
 * follow-up and second strike. The Eclipse and Black Hole routines then shift those clocks by the
 * blade's travel time to the object (firstCutDelay, secondCutDelay), so halves, quarters, flashes
 * and sounds begin when the drawn blade reaches the object rather than at the strike. Rendering
 * draws geometry through VictoryBrush each frame, while ticking spawns motes and plays sounds
 * gated by VictoryCast.fire event ids, with a Frame whose brush is null.
 */
package com.example.mymod.victory.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Renders and ticks the divine aspects: the Eclipse and the Black Hole
 * here, the other aspects through their own renderers.
 */
final class VictoryDivineAspectRenderer {
    /**
     * Shared with VictoryBrush; it serves as the vertical axis of every crust and horizon piece
     * and as the fallback direction in randomUnit.
     */
    static final Vec3 UP = VictoryBrush.UP;
    /**
     * One shared random source feeds particle spawning in ticks and the per-frame tremble jitter
     * in renderStar, so those draws differ from frame to frame.
     */
    static final RandomSource RANDOM = RandomSource.m_216327_();

    /** Event ids passed to {@code VictoryCast.fire}. */
    private static final int EVT_CUT_ONE = 10;
    private static final int EVT_CUT_TWO = 11;
    /**
     * Shared by both aspects: the Eclipse attempts it 20 ticks after a first cut with no follow-up
     * and again at its explosion, and the Black Hole when its collapse completes.
     */
    private static final int EVT_FINALE = 12;
    /**
     * Attempted in both aspect ticks on every tick where form has reached 0.999 before any strike.
     */
    private static final int EVT_FORMED = 13;

    /**
     * Used only by the Black Hole, attempted on every tick of its collapse window.
     */
    private static final int EVT_FALL = 14;

    /** Star radius in the sky and after descending. */
    private static final double STAR_RADIUS = 3.2;
    /**
     * renderStar and tickStar pass both radii and descent() to Mth.m_14139_, so the radius only
     * moves off 3.2 while a follow-up descent is under way.
     */
    private static final double STAR_RADIUS_LOW = 2.2;
    /** Ticks after the second cut before the star explodes. */
    private static final double STAR_EXPLODE_AT = 4.0;

    /** Black hole horizon radius in the sky and after descending. */
    private static final double HORIZON = 1.5;
    /**
     * Paired with HORIZON and descent() in the same way as the star radii.
     */
    private static final double HORIZON_LOW = 1.1;

    /** Accretion disc radii, relative to {@link #HORIZON}. */
    private static final double DISC_INNER = 2.0;
    /**
     * With HORIZON at 1.5 these give a disc from 2.0 to 5.2 units; renderAccretionDisc rescales
     * them by the current horizon, so a horizon of 1.1 gives roughly 1.47 to 3.81.
     */
    private static final double DISC_OUTER = 5.2;

    private VictoryDivineAspectRenderer() {
    }

    /** Everything per-aspect functions compute before drawing a single vertex. */
    record Frame(
            VictoryBrush brush,
            VictoryCast cast,
            double now,
            float partial,
            Vec3 feet,
            /** Current aim direction. */
            Vec3 forward,
            Vec3 right,
            /** 0-1 object formation. */
            float form,
            /** 0-1 internal energy: pulses, spins, corona charges. */
            float heat,
            /** 0-1 wind-to-nothing. */
            float fade,
            /** ticks since the first strike ({@code NaN} before) */
            double t1,
            /** ticks since the follow-up ({@code NaN} before) */
            double tf,
            /** ticks since the second strike ({@code NaN} before) */
            double t2
    ) {
        /**
         * True once the first strike time is reached, because frame() leaves t1 as NaN until then;
         * second() tests t2 the same way.
         */
        boolean first() {
            return !Double.isNaN(t1);
        }

        boolean second() {
            return !Double.isNaN(t2);
        }

        /** Whether the cast continues after the first cut (see
         *  {@link VictoryCast#followUp}). */
        boolean followUp() {
            return cast.followUp;
        }

        /** Direction of the first cut, falling back to the live aim (see
         *  {@link VictoryCast#firstDir}). */
        Vec3 firstForward() {
            return cast.firstDir != null ? cast.firstDir : forward;
        }

        /** Direction of the second cut, falling back to the first (see
         *  {@link VictoryCast#secondDir}). */
        Vec3 secondForward() {
            return cast.secondDir != null ? cast.secondDir : firstForward();
        }
    }

    /**
     * form and heat come from the first phase that applies: past the first strike both are pinned
     * at 1; otherwise an active charge, then a raised blade, and failing both they are 0.
     */
    static Frame frame(VictoryBrush brush, VictoryCast cast, double now, float partial) {
        Vec3 forward = cast.direction(now, partial);
        float form;
        float heat;

        // The now >= firstAt test matters: a first strike that is recorded but not yet reached
        // falls through to the charge or raise branches instead of jumping straight to full form.
        if (cast.hasFirst() && now >= cast.firstAt) {
            form = 1.0F;
            heat = 1.0F;
        } else if (cast.hasCharge()) {
            float p = cast.chargeProgress(now);
            float thrust = VictoryBrush.easeOut(VictoryBrush.span(p, 0.02, 0.60));
            form = Mth.m_14179_(thrust, cast.aspectAtCharge, 1.0F);
            // If formedAtCharge is at least 0.99, heat has a floor of 0.5 during the charge;
            // otherwise its floor is 0 and only the smoothed 0.40–0.55 window of charge progress
            // raises it.
            heat = Math.max(cast.formedAtCharge >= 0.99F ? 0.5F : 0.0F,
                            VictoryBrush.smooth(VictoryBrush.span(p, 0.40, 0.55)));
        } else if (cast.raised()) {
            form = selfForm(cast, now);
            // While raised, heat peaks at 0.8, so the full value of 1 is reserved for the branch
            // after the first strike.
            heat = VictoryBrush.smooth(cast.raiseProgress(now)) * 0.8F;
        } else {
            form = 0.0F;
            heat = 0.0F;
        }

        // NaN is used rather than a negative count so first() and second() can test it, and so
        // every clock derived by arithmetic, such as tau1 in the renderers, is NaN as well.
        double t1 = cast.hasFirst() && now >= cast.firstAt ? now - cast.firstAt : Double.NaN;
        double tf = cast.hasFollow() && now >= cast.followAt ? now - cast.followAt : Double.NaN;
        double t2 = cast.hasSecond() && now >= cast.secondAt ? now - cast.secondAt : Double.NaN;

        // right is recomputed from the live aim on every call, and fade comes from cast.dissolve
        // unchanged.
        return new Frame(brush, cast, now, partial, cast.feet, forward, VictoryBrush.right(forward),
                       form, heat, cast.dissolve(now), t1, tf, t2);
    }

    /** Form 0→1 while the blade is raised. */
    static float selfForm(VictoryCast cast, double now) {
        if (!cast.raised()) {
            return 0.0F;
        }
        // The formation window starts at raiseAt and lasts 90% of the raise duration, capped at 30
        // ticks: a 20-tick raise gives an 18-tick window, a 50-tick raise gives 30.
        return VictoryBrush.easeOut(
                VictoryBrush.span(now, cast.raiseAt, Math.min(30.0, cast.raiseDuration * 0.90)));
    }

    // ------------------------------------------------------------------
    // dispatch
    // ------------------------------------------------------------------

    static void render(VictoryBrush brush, VictoryCast cast, double now, float partial) {
        // A blank aspect means the cast summons nothing to draw.
        if (cast.aspect.isBlank()) {
            return;
        }

        Frame frame = frame(brush, cast, now, partial);
        // By Java precedence this skips drawing when fade is at or below 0, or when form is at
        // most 0.002 and there has been no first strike; after a strike the object keeps drawing
        // even at low form.
        if (frame.fade <= 0.0F || frame.form <= 0.002F && !frame.first()) {
            return;
        }

        // Any aspect string not listed here, including unknown ones, falls through to the court
        // renderer.
        switch (cast.aspect) {
            case "eclipse" -> renderStar(frame);
            case "black_hole" -> renderBlackHole(frame);
            case "throne" -> VictoryThroneAspect.render(frame);
            case "sun_wheel" -> VictoryHeraldicAspects.renderSunWheel(frame);
            case "coronation" -> VictoryHeraldicAspects.renderCoronation(frame);
            case "victor_mark" -> VictoryHeraldicAspects.renderVictorMark(frame);
            case "battle_oath" -> VictoryHeraldicAspects.renderBattleOath(frame);
            default -> VictoryHeraldicAspects.renderCourt(frame);
        }
    }

    /**
     * Ticks build the Frame with a partial of 1.0 and a null brush, so tick handlers must not
     * touch frame.brush.
     */
    static void tick(VictoryCast cast, double now) {
        // Unlike render, this does not test form, so pre-formation motes can spawn; each handler
        // applies its own form thresholds.
        if (cast.aspect.isBlank() || cast.dissolve(now) <= 0.0F) {
            return;
        }

        Frame frame = frame(null, cast, now, 1.0F);
        // This switch lists the same aspects as render's, which keeps each aspect's drawing and
        // its particles and sounds paired.
        switch (cast.aspect) {
            case "eclipse" -> tickStar(frame);
            case "black_hole" -> tickBlackHole(frame);
            case "throne" -> VictoryThroneAspect.tick(frame);
            case "sun_wheel" -> VictoryHeraldicAspects.tickSunWheel(frame);
            case "coronation" -> VictoryHeraldicAspects.tickCoronation(frame);
            case "victor_mark" -> VictoryHeraldicAspects.tickVictorMark(frame);
            case "battle_oath" -> VictoryHeraldicAspects.tickBattleOath(frame);
            default -> VictoryHeraldicAspects.tickCourt(frame);
        }
    }

    // ------------------------------------------------------------------
    // anchors & timing shared by both aspects
    // ------------------------------------------------------------------

    /** Ticks after the first strike until the falling blade reaches the
     *  angle of {@code target}, as seen from the raised grip. */
    static double firstCutDelay(Frame frame, Vec3 target) {
        Vec3 forward = frame.firstForward();
        // Angles are measured from the raised grip of the first cut rather than the feet, so the
        // delay follows the drawn swing.
        Vec3 grip = VictoryUltimateRenderer.raisedGrip(frame.feet, forward);
        Vec3 toTarget = target.m_82546_(grip);
        // theta comes from atan2 of the reach along forward, floored at 0, over toTarget's
        // f_82480_ component; a target behind the aim therefore gives theta of 0 or π.
        double theta = Math.atan2(Math.max(0.0, toTarget.m_82526_(forward)), toTarget.f_82480_);
        // hitV is atan(0.10), about 0.0997 rad; a theta at or below it yields a delay of 0.
        double hitV = Math.atan(0.10);
        double maxV = VictoryUltimateRenderer.fallEndAngle();
        double targetV = Mth.m_14008_((theta - hitV) / (maxV - hitV), 0.0, 1.0);
        // The delay is the t that solves (t/3)³ = targetV: targetV 1 gives 3 ticks, 0.125 gives
        // 1.5 ticks, and 0 gives 0.
        return 3.0 * Math.cbrt(targetV);
    }

    /** Ticks after the second strike until the horizontal sweep reaches the
     *  bearing of {@code target}, found by bisection. */
    static double secondCutDelay(Frame frame, Vec3 target) {
        // Only the horizontal offset from the feet matters for a sideways sweep.
        Vec3 flat = new Vec3(target.f_82479_ - frame.feet.f_82479_, 0.0,
                target.f_82481_ - frame.feet.f_82481_);
        // A target almost straight above or below the feet has no bearing, so a fixed delay of 2
        // ticks is returned instead.
        if (flat.m_82556_() < 1.0E-4) {
            return 2.0;
        }
        double theta = VictoryCast.signedAngle(frame.secondForward(), flat.m_82541_());
        // A bearing beyond the sweep is held at the sweep's half angle, so the search settles at
        // the edge of the swing.
        theta = Mth.m_14008_(theta,
                -VictoryUltimateRenderer.SWEEP_HALF_ANGLE, VictoryUltimateRenderer.SWEEP_HALF_ANGLE);
        double low = 0.0;
        double high = 4.0;
        // Fourteen halvings of the 0–4 tick bracket narrow it to 4/16384, about 0.00024 ticks. The
        // search finds the crossing only if sweepAngle rises with time across the bracket; a
        // bearing never reached there returns a value near 4.
        for (int i = 0; i < 14; i++) {
            double mid = (low + high) * 0.5;
            if (VictoryUltimateRenderer.sweepAngle(mid) < theta) {
                low = mid;
            } else {
                high = mid;
            }
        }

        return (low + high) * 0.5;
    }

    /** Where the aspect hangs in the sky: ahead of and above the feet,
     *  along the first cut's direction once it has happened. */
    static Vec3 skyAnchor(Frame frame) {
        // Before the first strike the anchor follows the live aim every call; afterwards it is
        // fixed to the first cut's direction, so the object stops following the player's turning.
        Vec3 baseForward = frame.first() ? frame.firstForward() : frame.forward;
        // The 11.0 and 9.0 factors set how far ahead and how high the object hangs.
        return frame.feet.m_82549_(baseForward.m_82490_(11.0)).m_82520_(0.0, 9.0, 0.0);
    }

    /** The lower position the aspect descends to during a follow-up. */
    static Vec3 lowAnchor(Frame frame) {
        // With 10.0 and 2.6 instead of 11.0 and 9.0, the low anchor is slightly nearer and much
        // lower than the sky anchor.
        return frame.feet.m_82549_(frame.firstForward().m_82490_(10.0)).m_82520_(0.0, 2.6, 0.0);
    }

    /** 0→1 descent from the sky anchor to the low anchor during a follow-up. */
    static float descent(Frame frame) {
        if (!frame.first() || !frame.followUp()) {
            return 0.0F;
        }
        // The descent runs in the 5.0/7.0 window of t1; without a follow-up it stays 0, so both
        // aspects remain at the sky anchor.
        return VictoryBrush.smooth(VictoryBrush.span(frame.t1, 5.0, 7.0));
    }

    // ------------------------------------------------------------------
    // shared: sound, sphere parts, oblique cut geometry
    // ------------------------------------------------------------------

    static void sound(Vec3 at, SoundEvent sound, float volume, float pitch) {
        // Without a loaded client level the call does nothing.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            // Sounds play at the given world position in the PLAYERS category.
            level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, volume, pitch, false);
        }
    }

    /** A whole, half or quarter sphere, chosen by the signs {@code xs} and
     *  {@code ys} (0 keeps both sides of that axis). Each vertex blends from
     *  {@code rimColor} to {@code centerColor} by how directly it faces the
     *  camera. */
    static void spherePart(
            VictoryBrush brush, VertexConsumer layer,
            Vec3 center, double radius,
            Vec3 x, Vec3 y, Vec3 z,
            int xs, int ys, int rimColor, int centerColor,
            float alpha
    ) {
        // Nearly invisible or degenerate pieces are skipped before any vertex work.
        if (alpha <= 0.003F || radius <= 0.01) {
            return;
        }

        // spherePoint puts sin(lambda) on x, so the range [0, π] is the +x half for xs > 0, [−π,
        // 0] is the −x half for xs < 0, and 0 keeps the full circle.
        double lam0 = xs > 0 ? 0.0 : -Math.PI;
        double lam1 = xs < 0 ? 0.0 : Math.PI;
        // The latitude range picks the y side in the same way: [0, π/2] is the +y cap for ys > 0,
        // [−π/2, 0] the −y cap for ys < 0, and 0 keeps both.
        double phi0 = ys > 0 ? 0.0 : -Math.PI * 0.5;
        double phi1 = ys < 0 ? 0.0 : Math.PI * 0.5;
        // Cells are about 15° (π/12): a full longitude gives 24 columns and a half gives 12; a
        // full latitude range gives 12 rows and a half gives 6. With these ranges the minimums of
        // 4 and 3 never apply.
        int lamSteps = Math.max(4, (int) Math.ceil((lam1 - lam0) / (Math.PI / 12.0)));
        int phiSteps = Math.max(3, (int) Math.ceil((phi1 - phi0) / (Math.PI / 12.0)));
        // The camera is read once per call and reused for shading every vertex.
        Vec3 camera = brush.camera();

        for (int i = 0; i < lamSteps; i++) {
            double l0 = Mth.m_14139_((double) i / lamSteps, lam0, lam1);
            double l1 = Mth.m_14139_((double) (i + 1) / lamSteps, lam0, lam1);
            for (int j = 0; j < phiSteps; j++) {
                double p0 = Mth.m_14139_((double) j / phiSteps, phi0, phi1);
                double p1 = Mth.m_14139_((double) (j + 1) / phiSteps, phi0, phi1);

                Vec3 a = spherePoint(center, radius, x, y, z, l0, p0);
                Vec3 b = spherePoint(center, radius, x, y, z, l1, p0);
                Vec3 c = spherePoint(center, radius, x, y, z, l1, p1);
                Vec3 d = spherePoint(center, radius, x, y, z, l0, p1);

                // Each of the four corners is shaded on its own, so the rim-to-core blend varies
                // smoothly across the surface rather than per cell.
                brush.quad(layer,
                    a, shade(a, center, camera, rimColor, centerColor), alpha,
                    b, shade(b, center, camera, rimColor, centerColor), alpha,
                    c, shade(c, center, camera, rimColor, centerColor), alpha,
                    d, shade(d, center, camera, rimColor, centerColor), alpha);
            }
        }
    }

    /** The flat cut faces of one sphere piece, drawn as half or full discs. */
    static void cutFaces(
            VictoryBrush brush, VertexConsumer layer,
            Vec3 center, double radius,
            Vec3 x, Vec3 y, Vec3 z,
            int xs, int ys, int coreColor, float coreAlpha,
            int edgeColor, float edgeAlpha
    ) {
        // A piece split by the first cut (xs nonzero) exposes a face in the z–y plane; ys picks
        // the half from 0 to π, the half from π to 2π, or a full disc when it is 0.
        if (xs != 0) {
            // Piece-cut along y: half-disc spanned by z × y.
            double from = ys > 0 ? 0.0 : ys < 0 ? Math.PI : 0.0;
            double to = ys == 0 ? 6.2831855F : from + Math.PI;
            brush.ring(layer, center, z, y, 0.0, radius, from, to, coreColor, coreAlpha, edgeColor, edgeAlpha);
        }

        // A piece split by the second cut gets a second face in the z–x plane, halved by xs in the
        // same way, so each quarter shows two half discs.
        if (ys != 0) {
            // Piece-cut along x: half-disc spanned by z × x.
            double from = xs > 0 ? 0.0 : xs < 0 ? Math.PI : 0.0;
            double to = xs == 0 ? 6.2831855F : from + Math.PI;
            brush.ring(layer, center, z, x, 0.0, radius, from, to, coreColor, coreAlpha, edgeColor, edgeAlpha);
        }
    }

    /**
     * lambda turns around the y axis from z toward x, and phi lifts from that circle toward y; the
     * axes are used as given, so the result is round only when callers pass unit, mutually
     * perpendicular vectors.
     */
    private static Vec3 spherePoint(Vec3 center, double radius, Vec3 x, Vec3 y, Vec3 z, double lambda, double phi) {
        double cos = Math.cos(phi);
        return center.m_82549_(y.m_82490_(Math.sin(phi) * radius))
                .m_82549_(x.m_82490_(Math.sin(lambda) * cos * radius))
                .m_82549_(z.m_82490_(Math.cos(lambda) * cos * radius));
    }

    /** Limb-darkening by apparent facingness: rims read dimmer. */
    private static int shade(Vec3 point, Vec3 center, Vec3 camera, int rim, int core) {
        Vec3 normal = point.m_82546_(center);
        Vec3 toCamera = camera.m_82546_(point);
        double den = normal.m_82553_() * toCamera.m_82553_();
        // facing is the absolute cosine between the point's outward offset and its direction to
        // the camera: 1 where the surface faces the camera head on, 0 at the silhouette.
        // Back-facing points shade like front-facing ones, and a zero-length case counts as fully
        // facing.
        float facing = den < 1.0E-6 ? 1.0F : (float) Math.abs(normal.m_82526_(toCamera) / den);
        return VictoryBrush.blend(rim, core, facing);
    }

    /** Rotates the x/y axes by {@code angle} within their plane. */
    static Vec3[] tilt(Vec3 x, Vec3 y, double angle) {
        // The rotated pair stays perpendicular with lengths unchanged; an angle of 0 returns the
        // axes as they are, and a positive angle turns x toward −y.
        double c = Math.cos(angle);
        double s = Math.sin(angle);
        return new Vec3[] {
                x.m_82490_(c).m_82546_(y.m_82490_(s)),
                y.m_82490_(c).m_82549_(x.m_82490_(s))
        };
    }

    /** A glowing cut line from {@code a} to {@code b}: a core widest at the
     *  middle and tapering to both ends, over a wider, fainter halo. */
    static void slit(
            VictoryBrush brush,
            Vec3 a, Vec3 b, double mouth,
            int coreColor, int edgeColor,
            float alpha
    ) {
        if (alpha <= 0.003F) {
            return;
        }

        // Core and halo are each drawn as two halves meeting at the midpoint, with zero width and
        // zero alpha at both ends, which produces the taper.
        Vec3 mid = a.m_82549_(b).m_82490_(0.5);
        // Core.
        brush.line(brush.glow, a, mid, 0.0, mouth, coreColor, 0.0F, coreColor, alpha);
        brush.line(brush.glow, mid, b, mouth, 0.0, coreColor, alpha, coreColor, 0.0F);
        // Halo.
        brush.line(brush.glow, a, mid, 0.0, mouth * 5.0, edgeColor, 0.0F, edgeColor, alpha * 0.25F);
        // The halo is five times the core's width at a quarter of its alpha.
        brush.line(brush.glow, mid, b, mouth * 5.0, 0.0, edgeColor, alpha * 0.25F, edgeColor, 0.0F);
    }

    // ------------------------------------------------------------------
    // the Eclipse
    // ------------------------------------------------------------------

    private static void renderStar(Frame frame) {
        VictoryBrush brush = frame.brush;

        float descent = descent(frame);
        // Center and radius move together with descent, so the star shrinks from 3.2 to 2.2 as it
        // comes down.
        Vec3 center = skyAnchor(frame).m_165921_(lowAnchor(frame), descent);
        double radius = Mth.m_14139_(descent, STAR_RADIUS, STAR_RADIUS_LOW);
        // Before the first cut the axis tracks aim; after, it stays on the
        // first cut's direction.
        Vec3 forward = frame.first() ? frame.firstForward() : frame.forward;
        Vec3 x = VictoryBrush.right(forward);
        Vec3 y = UP;
        Vec3 z = forward;
        float form = frame.form;
        float fade = frame.fade;
        double now = frame.now;

        // tau1 and tau2 count from when the blade reaches the star, not from the strikes; they are
        // NaN before their strike and negative while the blade is still on its way. The first is
        // measured against the sky anchor and the second against the low anchor, matching
        // tickStar.
        double tau1 = frame.first()
                ? frame.t1 - firstCutDelay(frame, skyAnchor(frame))
                : Double.NaN;

        boolean cut1 = !Double.isNaN(tau1) && tau1 >= 0.0;
        double tau2 = frame.second() ? frame.t2 - secondCutDelay(frame, lowAnchor(frame)) : Double.NaN;
        boolean cut2 = !Double.isNaN(tau2) && tau2 >= 0.0;
        // Explosion clock, measured from the second cut.
        double explode = cut2 ? tau2 - STAR_EXPLODE_AT : Double.NaN;
        // With STAR_EXPLODE_AT at 4, the star explodes 4 ticks after the second cut reaches it.
        boolean exploded = !Double.isNaN(explode) && explode >= 0.0;

        // dying and gone apply only when the first cut is not followed up: the star then cools
        // through the interior ramp and finally vanishes. With a follow-up both stay 0.
        float dying = cut1 && !frame.followUp() ? VictoryBrush.span(tau1, 6.0, 32.0) : 0.0F;
        float gone = cut1 && !frame.followUp()
                ? VictoryBrush.smooth(VictoryBrush.span(tau1, 22.0, 18.0)) : 0.0F;
        // burst runs across the first 12 ticks of the explosion and fades out the corona and the
        // interior.
        float burst = exploded ? VictoryBrush.span(explode, 0.0, 12.0) : 0.0F;

        // corona is the product of formation, fade, the remaining life and the remaining
        // explosion, so any one of them at zero hides the entire corona block.
        float corona = form * fade
                * (1.0F - VictoryBrush.smooth(dying * 1.6F))
                * (exploded ? 1.0F - burst : 1.0F);
        if (corona > 0.003F) {
            // The pulse speeds up with heat: its time multiplier is 0.12 at heat 0 and 0.37 at
            // heat 1.
            float pulse = 0.88F + 0.12F * Mth.m_14031_((float) (now * (0.12 + frame.heat * 0.25)));
            // reach lengthens the streamers as form grows, up to 1.25 radii at full form.
            double reach = radius * (1.0 + form * 0.25);

            // Outer glow and bright rim.
            brush.halo(brush.glow, center, radius * 0.98, radius * 2.50,
                    0xFFF6E0, 0.55F * corona * pulse, 0xFF9A40, 0.0F);
            brush.halo(brush.glow, center, radius * 0.99, radius * 1.25,
                    0xFFFFFF, 0.50F * corona, 0xFFD890, 0.0F);

            // Corona streamers.
            Vec3[] b = brush.billboard(center);
            // Fourteen streamers are spaced evenly around the billboard, each offset by a hash of
            // the cast seed and slowly turned by now.
            int streamers = 14;
            for (int k = 0; k < streamers; k++) {
                double angle = k * 6.2831855F / streamers
                        + VictoryBrush.hash(frame.cast.seed, k) * 0.35 + now * 0.004;
                double length = reach * (0.7 + VictoryBrush.hash(frame.cast.seed, k + 20) * 1.4) * form;
                int n = 7;
                Vec3[] points = new Vec3[n];
                float[] widths = new float[n];
                float[] alphas = new float[n];
                int[] colors = new int[n];

                for (int i = 0; i < n; i++) {
                    double u = i / (n - 1.0);
                    // bend is scaled by u, so each streamer's base stays on the rim while its tip
                    // sways by up to 0.12 rad.
                    double bend = Math.sin(now * 0.05 + k * 1.3 + u * 2.0) * 0.12 * u;
                    Vec3 dir = b[0].m_82490_(Math.cos(angle + bend)).m_82549_(b[1].m_82490_(Math.sin(angle + bend)));
                    points[i] = center.m_82549_(dir.m_82490_(radius * 0.98 + length * u));
                    // Width tapers from radius·0.16 + 0.02 at the rim to 0.02 at the tip, while
                    // alpha falls to 0; at radius 3.2 the base is 0.532 wide.
                    widths[i] = (float) (radius * 0.16 * (1.0 - u) + 0.02);
                    alphas[i] = 0.40F * corona * (float) (1.0 - u);
                    colors[i] = VictoryBrush.blend(0xFFF3D0, 0xFFA850, (float) u);
                }

                brush.ribbon(brush.glow, points, n, widths, alphas, colors);
            }

            // Prominences: flame arcs cresting over the surface.
            for (int k = 0; k < 3; k++) {
                double angle = VictoryBrush.hash(frame.cast.seed, k + 40) * 6.2831855F;
                // Each prominence covers 0.44 rad of the rim; its lift follows sin(uπ), zero at
                // both ends and highest mid-arc at between 0.22 and 0.34 radii.
                double spread = 0.22;
                int n = 9;
                Vec3[] points = new Vec3[n];
                float[] widths = new float[n];
                float[] alphas = new float[n];
                int[] colors = new int[n];

                for (int i = 0; i < n; i++) {
                    double u = i / (n - 1.0);
                    double a = angle - spread + spread * 2.0 * u;
                    double lift = Math.sin(u * Math.PI) * radius * (0.28 + 0.06 * Math.sin(now * 0.07 + k));
                    Vec3 dir = b[0].m_82490_(Math.cos(a)).m_82549_(b[1].m_82490_(Math.sin(a)));
                    points[i] = center.m_82549_(dir.m_82490_(radius + lift));
                    widths[i] = (float) (radius * 0.05);
                    alphas[i] = 0.7F * corona;
                    colors[i] = 0xFF5A2A;
                }

                brush.ribbon(brush.glow, points, n, widths, alphas, colors);
            }

            // A bright spot circling the rim.
            double bead = now * 0.01 + VictoryBrush.hash(frame.cast.seed, 90) * 6.2831855F;
            Vec3 beadAt = center.m_82549_(b[0].m_82490_(Math.cos(bead) * radius))
                    .m_82549_(b[1].m_82490_(Math.sin(bead) * radius));

            // Heat enlarges the glint from 0.45 to 0.70 radii and raises its brightness.
            brush.glint(brush.glow, beadAt, radius * (0.45 + 0.25 * frame.heat), 4, 0.3,
                    0xFFFFFF, 0.85F * corona * (0.6F + 0.4F * frame.heat));
        }

        // Crust pieces: whole, halved by the first cut, quartered by the second.
        int[][] pieces = !cut1 ? new int[][] {
                {0, 0 }
        } : !cut2 ? new int[][] {
                {1, 0 }, {-1, 0 }
        } : new int[][] {
                {1, 1 }, {-1, 1 }, {1, -1 }, {-1, -1 }
        };

        // How far the pieces spread along each cut axis.
        double open1 = !cut1 ? 0.0
                : frame.followUp()
                    ? radius * (0.06 + 0.26 * VictoryBrush.easeOut(VictoryBrush.span(tau1, 0.0, 6.0)))
                    : radius * (0.06 + 0.55 * VictoryBrush.easeOut(VictoryBrush.span(tau1, 0.0, 16.0)));
        // open1 peaks at radius·0.32 with a follow-up and radius·0.61 without, so at radius 3.2
        // that is about 1.02 versus 1.95. open2 separates the quarters vertically by up to
        // radius·0.25.
        double open2 = !cut2 ? 0.0 : radius * (0.05 + 0.20 * VictoryBrush.easeOut(VictoryBrush.span(tau2, 0.0, 3.0)));
        // Without a follow-up the cut star sinks and its halves lean apart.
        double fall = cut1 && !frame.followUp()
                ? 4.0 * VictoryBrush.easeIn(VictoryBrush.span(tau1, 4.0, 34.0)) : 0.0;
        double lean = cut1 && !frame.followUp()
                ? 0.45 * VictoryBrush.easeOut(VictoryBrush.span(tau1, 2.0, 24.0)) : 0.0;
        // tremble grows during the 4 ticks before the explosion and stops once it starts; because
        // exploded needs tau2 of at least 4, it peaks at 0.04 radii.
        double tremble = cut2 && !exploded ? 0.04 * radius * VictoryBrush.span(tau2, 0.0, 4.0) : 0.0;

        // form·1.4 − 0.25 crosses 0 near form 0.18, below which the crust gets no alpha. The crust
        // then fades with gone and over the first 5 ticks of the explosion.
        float crustAlpha = 0.95F * VictoryBrush.smooth(form * 1.4F - 0.25F) * fade
                * (1.0F - gone) * (exploded ? 1.0F - VictoryBrush.smooth(VictoryBrush.span(explode, 0.0, 5.0)) : 1.0F);
        // The interior colour moves along the five-stop ramp as dying rises from 0 to 1.
        int interior = VictoryBrush.ramp(dying,
                0xFFFFFF, 0xFFE7A0, 0xFF8A2A, 0xB0280A, 0x401008);
        float interiorAlpha = fade * (1.0F - gone) * (exploded ? 1.0F - burst : 1.0F);

        // After the second cut the interior sprites grow by up to 35%.
        float swell = cut2 ? 1.0F + 0.35F * VictoryBrush.span(tau2, 1.0, 3.0) : 1.0F;

        for (int[] piece : pieces) {
            int xs = piece[0];
            int ys = piece[1];
            // Each piece moves by xs·open1 along x and ys·open2 along y, so the whole star (0,0)
            // stays in place, halves part sideways and quarters also part vertically; fall lowers
            // all of them equally.
            Vec3 offset = x.m_82490_(xs * open1).m_82549_(y.m_82490_(ys * open2)).m_82492_(0.0, fall, 0.0);
            if (tremble > 0.0) {
                // The jitter draws from the shared RANDOM on every frame, so it differs from one
                // frame to the next.
                offset = offset.m_82520_(
                        (RANDOM.m_188500_() - 0.5) * tremble,
                        (RANDOM.m_188500_() - 0.5) * tremble,
                        (RANDOM.m_188500_() - 0.5) * tremble);
            }

            double pieceRadius = radius;
            float pieceBurn = 0.0F;
            if (exploded) {
                // exploded implies cut2, so every piece here is a quarter with both signs nonzero,
                // and the direction being normalized is never zero.
                Vec3 away = x.m_82490_(xs).m_82549_(y.m_82490_(ys)).m_82541_();
                // The pieces fly apart, shrinking as they burn out.
                offset = offset.m_82549_(away.m_82490_(radius * 3.2
                        * VictoryBrush.easeOut(VictoryBrush.span(explode, 0.0, 10.0))));

                // Over 10 ticks each piece shrinks to 40% of its radius while its burning shell
                // fades from full to nothing.
                pieceRadius *= 1.0 - 0.60 * VictoryBrush.span(explode, 0.0, 10.0);
                pieceBurn = 1.0F - VictoryBrush.span(explode, 0.0, 10.0);
            }

            Vec3 c = center.m_82549_(offset);
            // The lean angle carries the xs sign, so the halves tilt in opposite directions, and
            // the whole star (xs 0) never tilts.
            Vec3[] tilted = tilt(x, y, xs * lean);
            Vec3 px = tilted[0];
            Vec3 py = tilted[1];

            // Glowing interior behind the cut pieces.
            if (cut1 && interiorAlpha > 0.003F) {
                brush.sprite(brush.under, c, pieceRadius * 1.05 * swell, interior, 0.95F * interiorAlpha);
                brush.sprite(brush.under, c, pieceRadius * 0.65 * swell, 0xFFFFFF,
                        0.90F * interiorAlpha * (1.0F - dying));
            }

            // The crust keeps z as its third axis, so leaning rotates each piece only within its
            // x–y plane.
            spherePart(brush, brush.matter, c, pieceRadius, px, py, z, xs, ys,
                    0x3A1A0A, 0x080504, crustAlpha);

            if (cut1 && interiorAlpha > 0.003F) {
                cutFaces(brush, brush.glow, c, pieceRadius * 0.98, px, py, z, xs, ys,
                        interior, 0.90F * interiorAlpha,
                        VictoryBrush.blend(interior, 0xFF6A1A, 0.5F), 0.40F * interiorAlpha);
            }

            if (pieceBurn > 0.0F) {
                // The burning shell is drawn 1% larger than the crust so that it encloses it.
                spherePart(brush, brush.glow, c, pieceRadius * 1.01, px, py, z, xs, ys,
                        0xFF7A2A, 0xFFE0A0, 0.5F * pieceBurn);
            }

            if (!cut1) {
                // Rim glow while still whole.
                brush.halo(brush.glow, c, pieceRadius * 0.92, pieceRadius * 1.02,
                        0xFF7A2A, 0.0F, 0xFFB060, 0.55F * crustAlpha);
            }
        }

        if (cut1) {
            // The line brightens and decays with its envelope. reveal draws it downward over about
            // 1.2 ticks, from 1.6 radii above the center to 1.6 below, and it sinks with the
            // halves.
            float line = VictoryBrush.envelope(tau1, 10.0, 0.2, 8.0) * fade;
            double reveal = VictoryBrush.easeOut(VictoryBrush.span(tau1, 0.0, 1.2));

            // The cut line, drawn downward as the blade passes.
            Vec3 top = center.m_82549_(y.m_82490_(radius * 1.6)).m_82492_(0.0, fall, 0.0);
            Vec3 bottom = top.m_82546_(y.m_82490_(radius * 3.2 * reveal));
            slit(brush, top, bottom, 0.12 + open1 * 0.3, 0xFFFFFF, 0xFFD890, line);

            // Glow in the gap between the halves.
            float gap = (float) Math.min(1.0, open1 / radius * 2.5) * interiorAlpha
                    * (1.0F - dying) * (cut2 ? 0.6F : 1.0F);
            // The gap glow reaches full strength once the halves are 0.4 radii apart
            // (open1/radius·2.5 = 1), dims as the star dies, and drops to 60% after the second
            // cut.
            slit(brush, center.m_82549_(y.m_82490_(radius * 1.3)).m_82492_(0.0, fall, 0.0),
                    center.m_82546_(y.m_82490_(radius * 1.3)).m_82492_(0.0, fall, 0.0),
                    open1 * 0.8 + 0.05, 0xFFF3D0, 0xFFB050, 0.7F * gap);

            // Filaments stretched across the gap.
            float filaments = (1.0F - VictoryBrush.span(tau1, 1.0, 7.0)) * fade;
            // Six filaments placed by hashes of the cast seed span the gap, each a little longer
            // than the opening, and fade out between ticks 1 and 7 after the cut. The loop ends
            // early once they are invisible.
            for (int k = 0; k < 6 && filaments > 0.0F; k++) {
                double h = (VictoryBrush.hash(frame.cast.seed, k + 70) - 0.5) * 1.6 * radius;
                double depth = (VictoryBrush.hash(frame.cast.seed, k + 80) - 0.5) * radius;
                Vec3 mid = center.m_82549_(y.m_82490_(h)).m_82549_(z.m_82490_(depth))
                        .m_82492_(0.0, fall, 0.0);
                double stretch = open1 * (1.0 + VictoryBrush.hash(frame.cast.seed, k + 90) * 0.4);
                brush.line(brush.glow, mid.m_82546_(x.m_82490_(stretch)), mid.m_82549_(x.m_82490_(stretch)),
                        0.07, 0.07, 0xFFE7A0, 0.8F * filaments, 0xFFE7A0, 0.8F * filaments);
            }
        }

        /* ---- second cut: the cross slit and the charge before the explosion ---- */

        if (cut2 && !exploded) {
            // The horizontal line covers 3.4 radii centered on the star and is drawn from left to
            // right within about a tick.
            float line = VictoryBrush.envelope(tau2, 6.0, 0.2, 4.0) * fade;
            double reveal = VictoryBrush.easeOut(VictoryBrush.span(tau2, 0.0, 1.0));

            // The horizontal cut line.
            Vec3 left = center.m_82546_(x.m_82490_(radius * 1.7));
            Vec3 right = left.m_82549_(x.m_82490_(radius * 3.4 * reveal));
            slit(brush, left, right, 0.14 + open2 * 0.3, 0xFFFFFF, 0xFFD890, line);

            // Charge building up before the explosion.
            float charge = VictoryBrush.span(tau2, 0.5, 3.5);
            // Between 0.5 and 3.5 ticks after the second cut, a central sprite and an 8-point
            // glint build up, just before the explosion at tick 4.
            brush.sprite(brush.glow, center, radius * (0.8 + 0.9 * charge), 0xFFF3D0, 0.5F * charge * fade);
            brush.glint(brush.glow, center, radius * (1.5 + 2.5 * charge), 8, now * 0.08,
                    0xFFFFFF, 0.6F * charge * fade);
        }

        if (exploded) {
            // The explosion is centered on the star's anchor, not on the drifting pieces.
            renderSupernova(brush, center, radius, x, y, z, explode, fade, frame.cast.seed, now);
        }
    }

    /**
     * The star's explosion after the second cut: a flash, expanding shock
     * rings and a slowly fading nebula.
     */
    private static void renderSupernova(
            VictoryBrush brush,
            Vec3 center,
            double radius,
            Vec3 x,
            Vec3 y,
            Vec3 z,
            double e,
            float fade,
            long seed,
            double now
    ) {
        // e counts ticks since the explosion. The two sprites grow to 9 and 12.5 radii over 3 and
        // 6 ticks, and the glint shrinks from 14 radii to nothing over 12.
        float flash = VictoryBrush.envelope(e, 14.0, 0.6, 12.0) * fade;
        brush.sprite(brush.glow, center, radius * (1.5 + 7.5 * VictoryBrush.easeOut(VictoryBrush.span(e, 0.0, 3.0))),
                0xFFF8E8, 0.95F * flash);
        brush.sprite(brush.glow, center, radius * (2.5 + 10.0 * VictoryBrush.easeOut(VictoryBrush.span(e, 0.0, 6.0))),
                0xFF9A40, 0.35F * flash);
        brush.glint(brush.glow, center, radius * 14.0 * (1.0F - VictoryBrush.span(e, 0.0, 12.0)),
                12, 0.2, 0xFFFFFF, 0.8F * flash);

        // Primary shock wave.
        float shell = VictoryBrush.span(e, 0.0, 18.0);
        // The shock wave lasts 18 ticks, expanding to 14.2 radii as its band widens and its alpha
        // falls to 0.
        if (shell < 1.0F) {
            double r = radius * (1.2 + 13.0 * VictoryBrush.easeOut(shell));
            float a = (1.0F - shell) * fade;
            Vec3[] b = brush.billboard(center);
            brush.circle(brush.glow, center, b[0], b[1], r, radius * (0.25 + shell), 0xFFE0B0, 0.7F * a);
            brush.circle(brush.glow, center, b[0], b[1], r * 0.8, radius * 0.15, 0xFF6A9A, 0.35F * a);

            // A second, tilted ring.
            Vec3 ringA = x;
            // The second ring lies in the plane of x and a direction lifted 0.35 rad from z toward
            // y.
            Vec3 ringB = z.m_82490_(Math.cos(0.35)).m_82549_(y.m_82490_(Math.sin(0.35))).m_82541_();
            brush.circle(brush.glow, center, ringA, ringB,
                    radius * (1.2 + 11.0 * VictoryBrush.easeOut(shell)), radius * 0.35, 0xFFD890, 0.5F * a);
        }

        // Nebula clouds drifting outward.
        float nebula = VictoryBrush.envelope(e, 70.0, 6.0, 45.0) * fade;
        // Six clouds drift along directions hashed from the seed, reaching 3.5 radii out over 60
        // ticks, in three colours with sizes of 2.0, 2.8 and 3.6 radii.
        if (nebula > 0.003F) {
            for (int k = 0; k < 6; k++) {
                Vec3 dir = new Vec3(
                        VictoryBrush.hash(seed, k + 200) - 0.5,
                        VictoryBrush.hash(seed, k + 210) - 0.5,
                        VictoryBrush.hash(seed, k + 220) - 0.5).m_82541_();
                double drift = radius * (1.5 + 2.0 * VictoryBrush.easeOut(VictoryBrush.span(e, 0.0, 60.0)));
                int color = switch (k % 3) {
                    case 0 -> 0xFF7A3A;
                    case 1 -> 0xC85AA0;
                    default -> 0x6A6AE0;
                };

                brush.sprite(brush.glow, center.m_82549_(dir.m_82490_(drift)),
                        radius * (2.0 + 0.8 * (k % 3)), color, 0.18F * nebula);
            }
        }
    }

    private static void tickStar(Frame frame) {
        // Ticks recompute the same center and radius as renderStar, so particles match the drawn
        // star.
        Vec3 center = skyAnchor(frame).m_165921_(lowAnchor(frame), descent(frame));
        double radius = Mth.m_14139_(descent(frame), STAR_RADIUS, STAR_RADIUS_LOW);

        if (!frame.first()) {
            // While the star forms, each tick has a 0.5·form chance of one rim mote once form
            // passes 0.1; at form 0.8 the chance is 0.4.
            if (frame.form > 0.1F && RANDOM.m_188501_() < 0.5F * frame.form) {
                Vec3 dir = randomUnit();
                VictoryMotes.light(center.m_82549_(dir.m_82490_(radius * 1.05)),
                        dir.m_82490_(0.04), 0.12F, 0.04F, 0xFFD890, 0.6F, 24).fadeTo(0xFF7A2A);
            }

            // FORMED is attempted on every tick at full form; cast.fire decides whether the sound
            // plays.
            if (frame.form >= 0.999F && frame.cast.fire(EVT_FORMED)) {
                sound(center, SoundEvents.f_11736_, 1.4F, 0.55F);
            }

            return;
        }

        Vec3 x = VictoryBrush.right(frame.firstForward());
        // The same blade-travel delay as in renderStar keeps the burst in step with the drawn cut.
        double tau1 = frame.t1 - firstCutDelay(frame, skyAnchor(frame));
        if (tau1 >= 0.0 && frame.cast.fire(EVT_CUT_ONE)) {
            sound(center, SoundEvents.f_12521_, 1.6F, 0.7F);
            sound(center, SoundEvents.f_11705_, 1.2F, 0.5F);
            // Fifty sparks spread over 2.4 radii vertically and fly sideways along ±x, away from
            // the cut plane, at speeds between 0.15 and 0.5.
            for (int i = 0; i < 50; i++) {
                double h = (RANDOM.m_188500_() - 0.5) * 2.4 * radius;
                Vec3 at = center.m_82520_(0.0, h, 0.0)
                        .m_82549_(frame.firstForward().m_82490_((RANDOM.m_188500_() - 0.5) * radius));
                Vec3 velocity = x.m_82490_((RANDOM.m_188499_() ? 1 : -1) * (0.15 + RANDOM.m_188500_() * 0.35))
                        .m_82520_(0.0, (RANDOM.m_188500_() - 0.3) * 0.2, 0.0);
                VictoryMotes.spawn(1, at, velocity, 0.09F, 0.03F,
                                0xFFF3D0, 0.95F, 14 + RANDOM.m_188503_(14), true)
                        .fadeTo(0xFF6A1A).physics(0.90F, -0.012F).streak(1.6F);
            }
        }

        // For 40 ticks after a cut with no follow-up, embers fall from the halves on about 60% of
        // ticks, lowered by the same fall curve as in renderStar.
        if (tau1 >= 0.0 && !frame.followUp() && tau1 < 40.0 && RANDOM.m_188501_() < 0.6F) {
            double fall = 4.0
                    * VictoryBrush.easeIn(VictoryBrush.span(tau1, 4.0, 34.0));
            Vec3 at = center.m_82549_(x.m_82490_((RANDOM.m_188499_() ? 1 : -1) * radius * (0.4 + RANDOM.m_188500_() * 0.6)))
                    .m_82520_(0.0, (RANDOM.m_188500_() - 0.5) * radius - fall, 0.0);
            VictoryMotes.light(at, new Vec3(0.0, -0.02, 0.0), 0.10F, 0.03F, 0xFFB050, 0.8F, 30).fadeTo(0x801808)
                    .flicker(0.3F).physics(0.97F, -0.002F);
        }

        if (tau1 >= 0.0 && !frame.followUp() && tau1 >= 20.0 && frame.cast.fire(EVT_FINALE)) {
            sound(center, SoundEvents.f_11738_, 1.2F, 0.6F);
        }

        // Without a second strike there is nothing further to time.
        if (!frame.second()) {
            return;
        }

        // tau2 is measured against the low anchor, matching renderStar.
        double tau2 = frame.t2 - secondCutDelay(frame, lowAnchor(frame));
        if (tau2 >= 0.0 && frame.cast.fire(EVT_CUT_TWO)) {
            sound(center, SoundEvents.f_12521_, 1.4F, 0.9F);
            sound(center, SoundEvents.f_11739_, 1.4F, 0.5F);
        }

        // The explosion effects start STAR_EXPLODE_AT ticks into the second cut, the same moment
        // renderStar switches to the supernova.
        if (tau2 >= STAR_EXPLODE_AT && frame.cast.fire(EVT_FINALE)) {
            sound(center, SoundEvents.f_11913_, 2.4F, 0.55F);
            sound(center, SoundEvents.f_11858_, 1.8F, 0.8F);

            // Ninety streaking sparks leave from half a radius out, about 30% of them starting
            // white, followed by 26 large, soft lights in four colours drifting from the surface.
            for (int i = 0; i < 90; i++) {
                Vec3 dir = randomUnit();
                VictoryMotes.spawn(1, center.m_82549_(dir.m_82490_(radius * 0.5)),
                                dir.m_82490_(0.4 + RANDOM.m_188500_() * 0.7), 0.14F, 0.04F,
                                RANDOM.m_188501_() < 0.3F ? 0xFFFFFF : 0xFFD890, 0.95F,
                                18 + RANDOM.m_188503_(18), true)
                        .fadeTo(RANDOM.m_188501_() < 0.5F ? 0xFF4A2A : 0xA050C0)
                        .physics(0.90F, -0.004F).streak(2.0F);
            }

            for (int i = 0; i < 26; i++) {
                Vec3 dir = randomUnit();
                int color = switch (i % 4) {
                    case 0 -> 0xFF9A50;
                    case 1 -> 0xE070B0;
                    case 2 -> 0x8080F0;
                    default -> 0xFFE0A0;
                };

                VictoryMotes.light(center.m_82549_(dir.m_82490_(radius)),
                                dir.m_82490_(0.08 + RANDOM.m_188500_() * 0.1), 0.80F, 2.6F,
                                color, 0.22F, 50 + RANDOM.m_188503_(30))
                        .physics(0.96F, 0.0F).envelope(0.1F, 0.4F);
            }
        }
    }

    // ------------------------------------------------------------------
    // the Black Hole — a lensed disc and two jets
    // ------------------------------------------------------------------

    private static void renderBlackHole(Frame frame) {
        VictoryBrush brush = frame.brush;
        float descent = descent(frame);
        Vec3 center = skyAnchor(frame).m_165921_(lowAnchor(frame), descent);
        // The horizon shrinks from 1.5 to 1.1 along with the descent, the same way as the star
        // radius.
        double horizon = Mth.m_14139_(descent, HORIZON, HORIZON_LOW);

        Vec3 forward = frame.first() ? frame.firstForward() : frame.forward;
        Vec3 x = VictoryBrush.right(forward);
        Vec3 y = UP;
        Vec3 z = forward;
        double now = frame.now;
        float fade = frame.fade;

        double tau1 = frame.first()
                ? frame.t1 - firstCutDelay(frame, skyAnchor(frame))
                : Double.NaN;

        boolean cut1 = !Double.isNaN(tau1) && tau1 >= 0.0;
        // Like the star, both clocks are shifted by blade travel: the first against the sky
        // anchor, the second against the low anchor.
        double tau2 = frame.second() ? frame.t2 - secondCutDelay(frame, lowAnchor(frame)) : Double.NaN;
        boolean cut2 = !Double.isNaN(tau2) && tau2 >= 0.0;

        // Collapse clock: 3 ticks after the second cut, or 13 after the
        // first cut when there is no follow-up.
        double collapseStart = cut2 ? 3.0 : 13.0;
        // The collapse clock runs from the second cut when there is one, otherwise from an
        // unfollowed first cut.
        double collapseLength = cut2 ? 5.0 : 8.0;
        double since = cut2 ? tau2
                : cut1 && !frame.followUp() ? tau1 : Double.NaN;
        // scale stays 1 until the collapse window and then shrinks; with a follow-up but no second
        // cut, since stays NaN and the hole never collapses.
        float scale = Double.isNaN(since)
                ? 1.0F
                : 1.0F - VictoryBrush.easeIn(VictoryBrush.span(since, collapseStart, collapseLength));
        // flashAge reaches 0 when the window ends: 8 ticks after the second cut (3 + 5) or 21
        // ticks after a first cut with no follow-up (13 + 8).
        double flashAge = Double.isNaN(since) ? Double.NaN : since - collapseStart - collapseLength;
        boolean flashed = !Double.isNaN(flashAge) && flashAge >= 0.0;

        // Gap between the pieces along each cut axis.
        double open1 = !cut1
                ? 0.0 : horizon * 0.35 * VictoryBrush.easeOut(VictoryBrush.span(tau1, 0.0, 3.0))
                        * (frame.followUp() ? 1.0 : 1.0 - VictoryBrush.smooth(VictoryBrush.span(tau1, 6.0, 6.0)));
        // open1 reaches 0.35 horizons within 3 ticks and, without a follow-up, closes again from
        // tick 6 so the halves rejoin before the collapse at 13; open2 reaches 0.30 horizons
        // within 2 ticks.
        double open2 = !cut2 ? 0.0 : horizon * 0.30 * VictoryBrush.easeOut(VictoryBrush.span(tau2, 0.0, 2.0));

        // r is the drawn horizon. Spin below ranges from 1 to 8: it gains up to 6 as scale falls
        // to 0 and 1 more once the first cut lands.
        double r = horizon * scale;
        // Spin speeds up as the hole collapses and once it is cut.
        float spin = 1.0F + 6.0F * (1.0F - scale) + (cut1 ? 1.0F : 0.0F);

        // Once the flash starts, or the horizon has shrunk to 0.01, only the cut lines and the
        // flash remain.
        if (!flashed && r > 0.01) {
            float form = frame.form;

            // Disc plane tilted toward a point behind and above the player.
            Vec3 viewer = frame.feet.m_82549_(forward.m_82490_(-4.0)).m_82520_(0.0, 2.4, 0.0);
            Vec3 toCenter = center.m_82546_(viewer).m_82541_();
            Vec3 normal = x.m_82537_(toCenter).m_82541_();
            Vec3 discA = x;
            Vec3 discB = VictoryBrush.rotate(normal.m_82537_(x).m_82541_(), x, -0.22);
            // The jet axis is derived from the two disc axes.
            Vec3 discNormal = discA.m_82537_(discB).m_82541_();

            // The cut axes x and y and their gaps are passed on, so the disc sectors shear with
            // the same openings as the horizon pieces.
            renderAccretionDisc(brush, center, discA, discB, horizon, scale, form, fade, now,
                    spin, frame.cast.seed, x, open1, y, open2);

            // Jets along the disc normal, up and down out of the horizon.
            float jets = frame.heat * form * fade * scale
                    * (0.7F + 0.3F * Mth.m_14031_((float) (now * 0.6)));
            // Jets need heat, form, fade and scale together and are skipped at a strength of 0.01
            // or less.
            if (jets > 0.01F) {
                // side −1 and +1 give two opposite jets, each running from 1.1 radii out to
                // between 5 and 6.5 radii depending on heat, as a narrow core over a wider, faint
                // sheath.
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 from = center.m_82549_(discNormal.m_82490_(side * r * 1.1));
                    Vec3 to = center.m_82549_(discNormal.m_82490_(side * r * (5.0 + 1.5 * frame.heat)));

                    brush.line(brush.glow, from, to, 0.18 * r, 0.0, 0xB0C0FF, 0.45F * jets,
                            0x6A70FF, 0.0F);
                    brush.line(brush.glow, from, to, 0.60 * r, 0.0, 0x6A70FF, 0.12F * jets,
                            0x6A70FF, 0.0F);
                }
            }

            // Horizon pieces: whole, halved by the first cut, quartered by the second.
            int[][] pieces = !cut1 ? new int[][] {
                    {0, 0 }

            } : !cut2 ? new int[][] {
                    {1, 0 }, {-1, 0 }
            } : new int[][] {
                    {1, 1 }, {-1, 1 }, {1, -1 }, {-1, -1 }
            };

            float black = VictoryBrush.smooth(form * 1.5F - 0.3F) * fade;
            for (int[] piece : pieces) {
                // Offsets use open1·scale and open2·scale, so the collapse draws the pieces back
                // together.
                Vec3 c = center.m_82549_(x.m_82490_(piece[0] * open1 * scale))
                        .m_82549_(y.m_82490_(piece[1] * open2 * scale));

                // Dark shadow and the dark sphere itself.
                brush.sprite(brush.matter, c, r * 1.35, 0x000000, 0.55F * black);
                // Horizon pieces use untilted axes; unlike the star's halves, they never lean.
                spherePart(brush, brush.matter, c, r, x, y, z, piece[0], piece[1],
                        0x05030A, 0x000000, 0.98F * black);

                if (cut1) {
                    // Lit cut faces.
                    cutFaces(brush, brush.glow, c, r * 0.95, x, y, z, piece[0], piece[1],
                            0xE6DCFF, 0.35F * fade, 0x6A50FF, 0.10F * fade);
                }
            }

            // Photon ring.
            Vec3[] b = brush.billboard(center);
            float ring = VictoryBrush.smooth(form * 1.3F - 0.3F) * fade;
            // The photon ring sits just outside the horizon at 1.04 r.
            brush.circle(brush.glow, center, b[0], b[1], r * 1.04, r * 0.05,
                    0xFFF3E0, 0.85F * ring);

            // Lensed arcs of light over the top and under the bottom of the
            // event horizon.
            for (int arc = 0; arc < 2; arc++) {
                // The arcs are centered at +π/2 and −π/2 on the billboard; the wide band covers
                // 2.5 rad and the thin band 3.0 rad.
                double mid = arc == 0 ? Math.PI * 0.5 : -Math.PI * 0.5;
                brush.ring(brush.glow, center, b[0], b[1], r * 1.06, r * 1.50,
                        mid - 1.25, mid + 1.25, 0xFFD9A0, 0.55F * ring, 0xFF8A30, 0.0F);
                brush.ring(brush.glow, center, b[0], b[1], r * 1.06, r * 1.22,
                        mid - 1.50, mid + 1.50, 0xFFF3D0, 0.40F * ring, 0xFFB060, 0.0F);
            }

            brush.halo(brush.glow, center, r * 1.10, r * 2.4, 0xFFB060, 0.12F * ring, 0xFF6A20, 0.0F);
        }

        /* ---- the cut lines ---- */

        if (cut1 && !flashed) {
            // The vertical line is sized by horizon rather than r, so it keeps its full
            // six-horizon length while the hole shrinks.
            float line = VictoryBrush.envelope(tau1, 8.0, 0.2, 6.0) * fade;
            double reveal = VictoryBrush.easeOut(VictoryBrush.span(tau1, 0.0, 1.0));

            // The vertical cut line, drawn downward as the blade passes.
            Vec3 top = center.m_82549_(y.m_82490_(horizon * 3.0));
            // The line is drawn downward from 3 horizons above the center over about a tick.
            slit(brush, top, top.m_82546_(y.m_82490_(horizon * 6.0 * reveal)),
                    0.08, 0xF0E8FF, 0x8A6CFF, line);

            // Glow in the gap between the halves.
            slit(brush, center.m_82549_(y.m_82490_(r * 1.1)), center.m_82546_(y.m_82490_(r * 1.1)),
                    open1 * scale * 0.6 + 0.02, 0xE6DCFF, 0x6A50FF,
                    0.5F * fade * (float) Math.min(1.0, open1 / horizon * 3.0));
        }

        if (cut2 && !flashed) {
            float line = VictoryBrush.envelope(tau2, 6.0, 0.2, 4.0) * fade;
            double reveal = VictoryBrush.easeOut(VictoryBrush.span(tau2, 0.0, 1.0));

            // The horizontal cut line.
            Vec3 left = center.m_82546_(x.m_82490_(horizon * 3.0));
            slit(brush, left, left.m_82549_(x.m_82490_(horizon * 6.0 * reveal)),
                    0.08, 0xF0E8FF, 0x8A6CFF, line);
        }

        if (flashed) {
            // A collapse set off by the second cut makes a larger flash with more waves.
            renderCollapseFlash(brush, center, horizon, flashAge, cut2, fade);
        }
    }

    /** The tilted disc: concentric plasma bands of rotating sectors,
     *  opening inside-out with {@code form} and sheared by the current cuts. */
    private static void renderAccretionDisc(
            VictoryBrush brush,
            Vec3 center,
            Vec3 a,
            Vec3 b,
            double horizon,
            float scale,
            float form,
            float fade,
            double now,
            float spin,
            long seed,
            Vec3 cutX,
            double open1,
            Vec3 cutY,
            double open2
    ) {
        // At horizon 1.5 and scale 1 this gives 2.0 to 5.2. As scale falls, the inner edge shrinks
        // linearly but the outer edge only by scale^0.7, so at scale 0.5 the disc spans 1.0 to
        // about 3.2.
        double inner = horizon * DISC_INNER / HORIZON * scale;
        double outer = horizon * DISC_OUTER / HORIZON * Math.pow(scale, 0.7);
        // For scale in (0, 1] the outer radius stays above the inner one, because 5.2·scale^0.7
        // exceeds 2·scale there; at scale 0 both are 0 and nothing is drawn.
        if (outer <= inner) {
            return;
        }

        Vec3 camera = brush.camera();
        Vec3 toCamera = camera.m_82546_(center);
        // Seven bands of 56 sectors give up to 392 quads per call.
        int rings = 7;
        int segments = 56;
        // Bands whose outer edge lies below visibleInner are skipped; it is computed from the
        // smoothed form between outer and inner, so the visible bands change with formation.
        double visibleInner = Mth.m_14139_(VictoryBrush.smooth(form), outer, inner);

        for (int k = 0; k < rings; k++) {
            double r0 = Mth.m_14139_((double) k / rings, inner, outer);
            double r1 = Mth.m_14139_((double) (k + 1) / rings, inner, outer);
            if (r1 < visibleInner) {
                continue;
            }

            double mid = (r0 + r1) * 0.5;
            // Inner rings run hot and bright; outer cool and faint.
            float temperature = (float) ((mid - inner) / (outer - inner));
            int color0 = VictoryBrush.ramp(temperature,
                    0xFFF6E6, 0xFFD27A, 0xFF8A2A, 0xC03A10, 0x5A1206);
            // Keplerian-ish differential rotation: inner rings turn faster.
            double omega = spin * 0.09 * Math.pow(inner / mid, 1.5);
            // Alpha falls with temperature and is softened near visibleInner over 30% of the disc
            // width, so newly revealed bands fade in.
            float radialAlpha = (float) Math.pow(1.0 - temperature, 0.8) * 0.85F
                    * VictoryBrush.smooth((float) ((r1 - visibleInner) / Math.max(0.01, (outer - inner) * 0.3)));

            for (int s = 0; s < segments; s++) {
                double p0 = s * 6.2831855F / segments;
                double p1 = (s + 1) * 6.2831855F / segments;
                double pm = (p0 + p1) * 0.5;

                // Plasma texture: spiral clumps wound by the same spin.
                double swirl = 0.62 + 0.38 * Math.sin(pm * 3.0 - now * omega * 3.0 + Math.log(mid) * 9.0
                        + VictoryBrush.hash(seed, k) * 6.0);
                // Doppler beaming: one side of the disc is brighter.
                double doppler = 1.0 + 0.55 * Math.sin(pm);
                // swirl stays between 0.24 and 1.0, and log(mid)·9 winds the clumps into spirals.
                // doppler uses the unrotated sector angle pm, so its bright side stays fixed to
                // the disc axes while the plasma turns through it; it ranges from 0.45 to 1.55 and
                // is capped at 1.4 in alpha.
                float alpha = (float) (radialAlpha * swirl * Math.min(1.4, doppler)) * fade;
                if (alpha <= 0.004F) {
                    continue;
                }

                // The brightest side is whitened by up to 0.55·0.35, about 0.19.
                int color = VictoryBrush.blend(color0, 0xFFFFFF, (float) Math.max(0.0, doppler - 1.0) * 0.35F);

                // All four corners share the band's rotation, so each band turns as a rigid ring
                // at its own omega.
                double rot = now * omega;
                Vec3 d0 = a.m_82490_(Math.cos(p0 + rot)).m_82549_(b.m_82490_(Math.sin(p0 + rot)));
                Vec3 d1 = a.m_82490_(Math.cos(p1 + rot)).m_82549_(b.m_82490_(Math.sin(p1 + rot)));

                Vec3 q0 = center.m_82549_(d0.m_82490_(r0));
                Vec3 q1 = center.m_82549_(d1.m_82490_(r0));
                Vec3 q2 = center.m_82549_(d1.m_82490_(r1));
                Vec3 q3 = center.m_82549_(d0.m_82490_(r1));

                // Cuts shear the sectors they pass through.
                Vec3 centroid = q0.m_82549_(q2).m_82490_(0.5);
                Vec3 shift = Vec3.f_82478_;
                if (open1 > 0.0) {
                    // Each sector moves bodily by 1.4 times each gap, toward the side of the cut
                    // its centroid lies on; a centroid exactly on a cut line gets signum 0 and
                    // stays put.
                    shift = shift.m_82549_(cutX.m_82490_(Math.signum(centroid.m_82546_(center).m_82526_(cutX)) * open1 * 1.4));
                }
                if (open2 > 0.0) {
                    shift = shift.m_82549_(cutY.m_82490_(Math.signum(centroid.m_82546_(center).m_82526_(cutY)) * open2 * 1.4));
                }
                q0 = q0.m_82549_(shift);
                q1 = q1.m_82549_(shift);
                q2 = q2.m_82549_(shift);
                q3 = q3.m_82549_(shift);

                // Sectors on the far side of the hole go to the under layer.
                boolean far = centroid.m_82546_(center).m_82526_(toCamera) < 0.0;
                // The far-side test uses the unshifted centroid; sectors on the far side of the
                // center from the camera go to the under layer.
                VertexConsumer layer = far ? brush.under : brush.glow;

                // Soften the inner edge and fade out the outer edge.
                float edge0 = k == 0 ? 0.30F : 1.0F;
                // The innermost band starts at 30% alpha on its inner edge and the outermost fades
                // to 0 on its outer edge; all other edges are full, so neighbouring bands meet
                // without seams.
                float edge1 = k == rings - 1 ? 0.0F : 1.0F;
                brush.quad(layer, q0, color, alpha * edge0, q1, color, alpha * edge0,
                        q2, color, alpha * edge1, q3, color, alpha * edge1);
            }
        }
    }

    /** The flash and shock rings when the black hole finishes collapsing;
     *  larger after the second cut. */
    private static void renderCollapseFlash(
            VictoryBrush brush,
            Vec3 center,
            double horizon,
            double e,
            boolean big,
            float fade
    ) {
        double size = big ? 1.6 : 1.0;
        // e counts ticks since the collapse ended; size enlarges the central sprite and glint by
        // 1.6 after a second cut.
        float flash = VictoryBrush.envelope(e, 12.0, 0.4, 10.0) * fade;
        brush.sprite(brush.glow, center, horizon * size * (1.0 + 5.0 * VictoryBrush.easeOut(VictoryBrush.span(e, 0.0, 2.5))),
                0xF4EEFF, 0.95F * flash);
        brush.glint(brush.glow, center, horizon * size * 10.0 * (1.0F - VictoryBrush.span(e, 0.0, 10.0)),
                4, 0.0, 0xFFFFFF, flash);

        Vec3[] b = brush.billboard(center);
        // Waves start 2.2 ticks apart and each lives 20 ticks, growing to 16.5 horizons times
        // size; a wave outside its lifetime is skipped.
        int waves = big ? 5 : 3;
        for (int k = 0; k < waves; k++) {
            float wave = VictoryBrush.span(e - k * 2.2, 0.0, 20.0);
            if (wave <= 0.0F || wave >= 1.0F) {
                continue;
            }

            double radius = horizon * size * (0.5 + 16.0 * VictoryBrush.easeOut(wave));
            float a = (1.0F - wave) * fade;
            // A bright ring with a dark ring just inside it.
            brush.circle(brush.glow, center, b[0], b[1], radius, horizon * 0.25, 0xD8CCFF, 0.45F * a);
            // The dark ring sits at 93% of the bright ring's radius, on the matter layer.
            brush.circle(brush.matter, center, b[0], b[1], radius * 0.93, horizon * 0.45, 0x080418, 0.18F * a);
        }

        // A lingering echo ring.
        float echo = VictoryBrush.envelope(e, 30.0, 2.0, 24.0) * fade;
        // The echo ring keeps a fixed size while its envelope fades it in and out.
        brush.circle(brush.glow, center, b[0], b[1], horizon * size * 1.1, horizon * 0.08,
                0xB8A8FF, 0.5F * echo);
    }

    private static void tickBlackHole(Frame frame) {
        // The center and horizon match renderBlackHole, so particles gather at the drawn hole.
        Vec3 center = skyAnchor(frame).m_165921_(lowAnchor(frame), descent(frame));
        double horizon = Mth.m_14139_(descent(frame), HORIZON, HORIZON_LOW);

        if (!frame.first()) {
            // While forming there are up to three inflow motes per tick, and one once formed. Each
            // spawns with a chance of 0.3 + 0.5·form (0.55 at form 0.5), between 4 and 7 horizons
            // out.
            int count = frame.form < 0.999F ? 3 : 1;
            for (int i = 0; i < count; i++) {
                if (RANDOM.m_188501_() > 0.3F + frame.form * 0.5F) {
                    continue;
                }

                Vec3 dir = randomUnit();
                Vec3 at = center.m_82549_(dir.m_82490_(horizon * (4.0 + RANDOM.m_188500_() * 3.0)));
                Vec3 tangent = dir.m_82537_(UP).m_82541_().m_82490_(0.18);
                VictoryMotes.spawn(1, at, tangent, 0.08F, 0.03F,
                                0xFFB060, 0.8F, 40, true).fadeTo(0xFFF3E0)
                        .attract(center, 0.05F).physics(0.93F, 0.0F)
                        .streak(1.8F).envelope(0.2F, 0.6F);
            }

            if (frame.form >= 0.999F && frame.cast.fire(EVT_FORMED)) {
                sound(center, SoundEvents.f_215762_, 1.5F, 0.5F);
            }

            return;
        }

        // The same blade-travel shift as the renderer keeps the cut sound in step with the drawn
        // line.
        double tau1 = frame.t1 - firstCutDelay(frame, skyAnchor(frame));
        if (tau1 >= 0.0 && frame.cast.fire(EVT_CUT_ONE)) {
            sound(center, SoundEvents.f_12521_, 1.3F, 0.55F);
            sound(center, SoundEvents.f_11860_, 1.0F, 1.4F);
        }

        // cut2 and since repeat renderBlackHole's clocks so the collapse sounds and particles line
        // up with the drawn collapse.
        boolean cut2 = frame.second() && frame.t2 - secondCutDelay(frame, lowAnchor(frame)) >= 0.0;
        double since = cut2 ? frame.t2 - secondCutDelay(frame, lowAnchor(frame))
                : tau1 >= 0.0 && !frame.followUp() ? tau1 : Double.NaN;

        if (cut2 && frame.cast.fire(EVT_CUT_TWO)) {
            sound(center, SoundEvents.f_12521_, 1.3F, 0.75F);
        }

        // The window values must stay equal to those in renderBlackHole, or the effects drift from
        // the drawing.
        double collapseStart = cut2 ? 3.0 : 13.0;
        double collapseLength = cut2 ? 5.0 : 8.0;

        // During the collapse window, four inflow sparks spawn every tick, and FALL is attempted
        // on each of those ticks.
        if (!Double.isNaN(since) && since >= collapseStart && since < collapseStart + collapseLength) {
            if (frame.cast.fire(EVT_FALL)) {
                sound(center, SoundEvents.f_215772_, 1.6F, 0.7F);
            }

            // Matter pulled into the collapsing hole.
            for (int i = 0; i < 4; i++) {
                Vec3 dir = randomUnit();
                VictoryMotes.spawn(1, center.m_82549_(dir.m_82490_(horizon * (3.0 + RANDOM.m_188500_() * 4.0))),
                                dir.m_82490_(-0.3), 0.10F, 0.02F, 0xFFD9A0, 0.9F, 14, true)
                        .attract(center, 0.12F).physics(0.95F, 0.0F).streak(2.5F);
            }
        }

        // After the window, FINALE sets off the completion burst: 70 sparks after a second cut, 40
        // otherwise, with a lower pitch after a second cut.
        if (!Double.isNaN(since) && since >= collapseStart + collapseLength && frame.cast.fire(EVT_FINALE)) {
            sound(center, SoundEvents.f_215771_, 2.0F, cut2 ? 0.6F : 0.8F);
            sound(center, SoundEvents.f_11738_, 1.5F, 0.5F);

            // Burst of sparks when the collapse completes.
            int count = cut2 ? 70 : 40;
            for (int i = 0; i < count; i++) {
                Vec3 dir = randomUnit();
                VictoryMotes.spawn(1, center, dir.m_82490_(0.5 + RANDOM.m_188500_() * 0.6),
                                0.10F, 0.03F, RANDOM.m_188501_() < 0.4F ? 0xFFFFFF : 0xC8B8FF, 0.9F,
                                14 + RANDOM.m_188503_(12), true)
                        .fadeTo(0x5A40D0).physics(0.88F, 0.0F).streak(2.2F);
            }
        }
    }

    /**
     * Builds a direction from three random components; a vector too short to normalize falls back
     * to UP.
     */
    static Vec3 randomUnit() {
        Vec3 dir = new Vec3(RANDOM.m_188583_(), RANDOM.m_188583_(), RANDOM.m_188583_());
        return dir.m_82556_() < 1.0E-6 ? UP : dir.m_82541_();
    }
}
