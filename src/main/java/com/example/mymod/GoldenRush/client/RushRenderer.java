/*
 * Draws the client-side visuals of a dash called a rush: a jittered lightning trail behind the
 * moving actor, a glowing head or first-person speed lines, a diamond brand on a marked entity,
 * and short one-shot flashes. A Rush records where its actor has been; renderRush adds the live
 * position, resample spaces those points evenly, and renderFilaments jitters and draws them.
 * Timing is shared through start, end and ended: close pulls end earlier, and fade, finished and
 * poseWeight all count from end, with LINGER ticks of fade-out after it. renderFlash dispatches
 * each RadianceFlash by kind to its own drawing routine.
 */
package com.example.mymod.GoldenRush.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class RushRenderer {
    /**
     * Default rush length in ticks; a Rush's end starts this far after its start.
     */
    static final double RUSH_TICKS = 14.0;
    /**
     * Ticks of fade-out after end, used by fade, finished and the trail break-up.
     */
    static final double LINGER = 10.0;
    static final double BRAND_TICKS = 100.0;
    /**
     * Spacing between resampled trail points; renderFilaments also uses it to turn a point index
     * into a distance from the head.
     */
    private static final double STEP = 0.45;
    /**
     * Cap on stored samples; once exceeded, the oldest sample is dropped.
     */
    private static final int MAX_SAMPLES = 40;

    private RushRenderer() {
    }

    record Sample(Vec3 position, double tick) {
    }

    /**
     * Per-rush state. end starts at start + RUSH_TICKS and can only move earlier, through close.
     */
    static final class Rush {
        final int actorId;
        final Vec3 direction;
        final double start;
        final boolean upward;
        final long seed;
        final List<Sample> samples = new ArrayList<>();
        double end;
        boolean ended;
        double nextRing;

        Rush(int actorId, Vec3 origin, Vec3 direction, double start, boolean upward, long seed) {
            this.actorId = actorId;
            this.direction = direction;
            this.start = start;
            this.end = start + RUSH_TICKS;
            this.upward = upward;
            this.seed = seed;
            this.nextRing = start + 2.0;
            // Seeding the history with the origin keeps samples non-empty: sample never removes
            // below MAX_SAMPLES and re-adds right after clearing, which lets sample and resample
            // read the first and last entries without checks.
            this.samples.add(new Sample(origin, start));
        }

        /**
         * Stays true one tick past end so the head is still drawn on the last frame. For start 100
         * and no close, end is 114 and the rush moves through tick 115.
         */
        boolean moving(double tick) {
            return !ended && tick <= end + 1.0;
        }

        /**
         * Only shortens the rush: with end 114, close at 108 sets end to 108, while close at 120
         * keeps 114. Once ended is set, later calls change nothing.
         */
        void close(double tick) {
            if (!ended) end = Math.min(end, tick);
            ended = true;
        }

        /**
         * Full opacity up to end, then fading over LINGER ticks; with end 114, tick 119 gives 1 -
         * smooth(0.5).
         */
        float fade(double tick) {
            return tick <= end ? 1.0F
                    : 1.0F - RadianceBrush.smooth((float) ((tick - end) / LINGER));
        }

        /**
         * True once the LINGER fade after end has run out.
         */
        boolean finished(double tick) {
            return tick > end + LINGER;
        }

        /**
         * The new position is compared with the last sample: below 0.01 it is ignored, and above
         * 64.0 the history is cleared so no trail segment spans the jump.
         */
        void sample(Vec3 position, double tick) {
            Sample last = samples.get(samples.size() - 1);
            double jump = last.position.m_82557_(position);
            if (jump < 0.01) return;
            if (jump > 64.0) samples.clear();
            samples.add(new Sample(position, tick));
            if (samples.size() > MAX_SAMPLES) samples.remove(0);
        }

        /**
         * Ramps in over 2 ticks after start and out over 3 ticks after end, taking the smaller of
         * the two; the speed lines are scaled by this weight.
         */
        float poseWeight(double tick) {
            float in = RadianceBrush.smooth((float) ((tick - start) / 2.0));
            float out = 1.0F - RadianceBrush.smooth((float) ((tick - end) / 3.0));
            return Math.min(in, out);
        }
    }

    /**
     * A timed mark on an entity that lasts BRAND_TICKS from start.
     */
    static final class Brand {
        final int ownerId;
        final double start;
        final long seed;

        Brand(int ownerId, double start, long seed) {
            this.ownerId = ownerId;
            this.start = start;
            this.seed = seed;
        }

        float alpha(double tick) {
            // Opacity comes from RadianceBrush.envelope applied to the age since start, over the
            // brand's full life.
            return RadianceBrush.envelope(tick - start, BRAND_TICKS, 4.0, 20.0);
        }

        boolean finished(double tick) {
            return tick > start + BRAND_TICKS;
        }
    }

    /**
     * Walks the polyline of samples plus the optional head and emits a point every STEP of length,
     * carrying leftover distance across segment boundaries so the spacing stays even. Ticks are
     * blended between the segment's two sample ticks. Example: segments of 0.3 and 0.6 give no
     * point on the first (carried 0.3), then points at 0.15 and 0.6 into the second, leaving
     * carried 0.
     */
    static PathPoints resample(List<Sample> samples, Vec3 head, double headTick) {
        List<Vec3> points = new ArrayList<>();
        List<Double> ticks = new ArrayList<>();
        List<Sample> all = new ArrayList<>(samples);
        // head is null when the rush no longer moves; the path then ends at the last recorded
        // sample.
        if (head != null) all.add(new Sample(head, headTick));

        double carried = 0.0;
        points.add(all.get(0).position);
        ticks.add(all.get(0).tick);
        for (int i = 1; i < all.size(); i++) {
            Sample a = all.get(i - 1);
            Sample b = all.get(i);
            Vec3 segment = b.position.m_82546_(a.position);
            double length = segment.m_82553_();
            // Zero-length segments are skipped before the division by length, and carried is kept
            // for the next segment.
            if (length < 1.0e-5) continue;
            double at = STEP - carried;
            while (at <= length) {
                double t = at / length;
                points.add(a.position.m_82549_(segment.m_82490_(t)));
                ticks.add(Mth.m_14139_(t, a.tick, b.tick));
                at += STEP;
            }
            carried = length - (at - STEP);
        }
        Sample last = all.get(all.size() - 1);
        // The last sample is appended unless a stepped point already lies on it, so the path ends
        // exactly at the head or last sample.
        if (points.get(points.size() - 1).m_82557_(last.position) > 1.0e-4) {
            points.add(last.position);
            ticks.add(last.tick);
        }
        double[] tickArray = new double[ticks.size()];
        for (int i = 0; i < tickArray.length; i++) {
            tickArray[i] = ticks.get(i);
        }
        return new PathPoints(points.toArray(new Vec3[0]), tickArray);
    }

    record PathPoints(Vec3[] points, double[] ticks) {
    }

    static void renderRush(RadianceBrush brush, ClientLevel level, Rush rush,
            double tick, float partialTick, boolean firstPersonSelf) {
        // The actor is looked up every frame; if it is missing, the rush counts as not moving and
        // only the trail is drawn.
        Entity actor = level.m_6815_(rush.actorId);
        boolean moving = rush.moving(tick) && actor != null;
        Vec3 head = moving ? GoldenRushVisualEffects.center(actor, partialTick) : null;
        PathPoints path = resample(rush.samples, head, tick);
        int count = path.points.length;
        float fade = rush.fade(tick);
        // A strip needs at least two points, and a nearly faded trail is skipped.
        if (count >= 2 && fade > 0.003F)
            renderFilaments(brush, rush, path, tick, fade, firstPersonSelf);
        // Third person gets the glowing head; the actor's own first-person view gets speed lines
        // around the camera instead.
        if (moving && !firstPersonSelf)
            renderHead(brush, rush, head, tick);
        if (moving && firstPersonSelf)
            renderSpeedLines(brush, rush, tick);
    }

    private static void renderFilaments(RadianceBrush brush, Rush rush, PathPoints path,
            double tick, float fade, boolean firstPersonSelf) {
        int count = path.points.length;
        Vec3 axisA = RadianceBrush.perpendicular(rush.direction);
        Vec3 axisB = rush.direction.m_82537_(axisA).m_82541_();
        // Jitter is re-rolled every 2 ticks: flooring tick / 2 holds the pattern steady between.
        long frame = (long) Math.floor(tick / 2.0);
        // Break-up only starts after close; a rush that simply passed end without close keeps
        // breakUp at 0.
        float breakUp = rush.ended ? RadianceBrush.clamp01((float) ((tick - rush.end) / LINGER)) : 0.0F;

        Vec3[] main = new Vec3[count];
        Vec3[] second = new Vec3[count];
        float[] alphas = new float[count];
        float[] glowAlphas = new float[count];
        float[] glowWidths = new float[count];
        int[] glowColors = new int[count];
        for (int i = 0; i < count; i++) {
            // fromHead is 0 at the last point, the head, and grows by STEP per index back; calm
            // depends on fromHead / 1.4, so the jitter amplitude near the head differs from that a
            // few points back.
            double fromHead = (count - 1 - i) * STEP;
            double calm = RadianceBrush.smooth((float) (fromHead / 1.4));
            // Mixing the frame into the rush seed gives each rush its own pattern, which changes
            // with each new frame value.
            long s = rush.seed ^ (frame * 2685821657736338717L);
            // Four hash slots per point keep the two filaments independent; the second filament
            // swings wider (0.42 against 0.30).
            double a = RadianceBrush.signedHash(s, i * 4) * 0.30 * calm;
            double b = RadianceBrush.signedHash(s, i * 4 + 1) * 0.30 * calm;
            main[i] = path.points[i].m_82549_(axisA.m_82490_(a)).m_82549_(axisB.m_82490_(b));
            double c = RadianceBrush.signedHash(s, i * 4 + 2) * 0.42 * calm;
            double d = RadianceBrush.signedHash(s, i * 4 + 3) * 0.42 * calm;
            second[i] = path.points[i].m_82549_(axisA.m_82490_(c)).m_82549_(axisB.m_82490_(d));

            double age = Math.max(0.0, tick - path.ticks[i]);
            // Brightness decays from 1 toward 0.35 as a point ages: at age 3, 0.35 + 0.65·e⁻¹ ≈
            // 0.59, then times fade.
            float life = (float) (0.35 + 0.65 * Math.exp(-age / 3.0)) * fade;
            if (breakUp > 0.0F
                    && RadianceBrush.hash(rush.seed ^ frame, i / 3) < breakUp * 1.2F) {
                life = 0.0F;
            }
            // In first person, points close to the camera are faded out by nearFade.
            if (firstPersonSelf) life *= brush.nearFade(path.points[i], 1.2, 3.0);
            alphas[i] = life;
            glowAlphas[i] = life * 0.22F;
            // Glow width shrinks with age from 0.55 toward 0.10; the last point is cut to 30% so
            // the glow tapers at the head.
            glowWidths[i] = (float) (0.10 + 0.45 * Math.exp(-age / 4.0))
                    * (i == count - 1 ? 0.3F : 1.0F);
            glowColors[i] = 15763998;
        }
        // The glow follows the undisplaced path points, not the jittered ones.
        brush.ribbon(brush.glow, path.points, count, glowWidths, glowAlphas, glowColors);

        brush.filament(main, count, alphas, 0.16, 0.045, true);
        float[] secondAlphas = new float[count];
        for (int i = 0; i < count; i++) secondAlphas[i] = alphas[i] * 0.45F;
        // The second filament is thinner and drawn at 45% of the main alphas.
        brush.filament(second, count, secondAlphas, 0.09, 0.022, false);

        // Short forked branches splitting off the main filament.
        long forkSeed = rush.seed * 31L + frame;
        // Up to three forks, only when the path has more than six points; each starts at index 2
        // plus a hash scaled by count - 4.
        for (int f = 0; f < 3 && count > 6; f++) {
            int at = 2 + (int) (RadianceBrush.hash(forkSeed, f) * (count - 4));
            float alpha = alphas[at] * 0.7F;
            if (alpha <= 0.02F) continue;
            Vec3 out = axisA.m_82490_(RadianceBrush.signedHash(forkSeed, f + 10))
                    .m_82549_(axisB.m_82490_(RadianceBrush.signedHash(forkSeed, f + 20)));
            // A near-zero sideways vector is skipped rather than normalized.
            if (out.m_82556_() < 1.0e-4) continue;
            // Subtracting 0.6 of the rush direction before normalizing makes forks lean back
            // against the motion.
            out = out.m_82541_().m_82546_(rush.direction.m_82490_(0.6)).m_82541_();
            double length = 0.6 + 0.7 * RadianceBrush.hash(forkSeed, f + 30);
            Vec3[] fork = new Vec3[4];
            float[] forkAlphas = new float[4];
            for (int k = 0; k < 4; k++) {
                double t = k / 3.0;
                // The jag grows with t, so each fork's root stays on the main filament while its
                // tip wanders; alpha falls to 10% at the tip.
                Vec3 jag = axisA.m_82490_(RadianceBrush.signedHash(forkSeed, f * 8 + k) * 0.12 * t);
                fork[k] = main[at].m_82549_(out.m_82490_(length * t)).m_82549_(jag);
                forkAlphas[k] = alpha * (1.0F - (float) t * 0.9F);
            }
            brush.filament(fork, 4, forkAlphas, 0.08, 0.020, false);
        }
    }

    private static void renderHead(RadianceBrush brush, Rush rush, Vec3 head, double tick) {
        Vec3 dir = rush.direction;
        // Flicker swings between 0.8 and 1.0.
        float flicker = 0.9F + 0.1F * (float) Math.sin(tick * 3.1);
        Vec3 back = head.m_82546_(dir.m_82490_(0.35));
        Vec3 tip = head.m_82549_(dir.m_82490_(1.75));
        brush.sprite(brush.glow, head.m_82549_(dir.m_82490_(0.30)), 1.0,
                16761415, 0.34F * flicker);
        // The dark kite reaches 0.08 past the tip and is drawn before the bright kite, so it backs
        // it with a darker edge.
        brush.kite(brush.shade, back, tip.m_82549_(dir.m_82490_(0.08)), 0.25, 0.34,
                3807746, 0.22F,
                3807746, 0.0F);
        brush.kite(brush.glow, back, tip, 0.25, 0.26,
                16771238, 0.85F * flicker,
                16761415, 0.25F);
        brush.line(brush.glow, head, tip, 0.06, 0.010,
                16776174, 0.95F,
                16776174, 0.5F);
        Vec3 axisA = RadianceBrush.perpendicular(dir);
        // Eight wing lines, 45 degrees apart, turn with tick * 0.2 and run from just behind the
        // tip to 1.35 back and 0.6 out.
        for (int i = 0; i < 8; i++) {
            Vec3 radial = RadianceBrush.rotate(axisA, dir, i * Math.PI / 4.0 + tick * 0.2);
            Vec3 wing = tip.m_82546_(dir.m_82490_(1.35)).m_82549_(radial.m_82490_(0.6));
            brush.line(brush.glow, tip.m_82546_(dir.m_82490_(0.15)), wing,
                    0.020, 0.008, 16771238, 0.32F,
                    16761415, 0.0F);
        }
    }

    private static void renderSpeedLines(RadianceBrush brush, Rush rush, double tick) {
        Vec3 camera = brush.camera();
        Vec3 dir = rush.direction;
        Vec3 axisA = RadianceBrush.perpendicular(dir);
        float weight = rush.poseWeight(tick);
        // Twelve lines, nominally 30 degrees apart with up to 0.4 radians of hashed offset, at
        // radii from 0.95 upward.
        for (int i = 0; i < 12; i++) {
            double angle = i * Math.PI / 6.0 + RadianceBrush.hash(rush.seed, i) * 0.4;
            double radius = 0.95 + 0.7 * RadianceBrush.hash(rush.seed, i + 20);
            // phase advances 1.7 per tick and wraps at 7, so along sweeps from 5.5 down to -1.5
            // ahead of the camera before jumping back; each line is 1.6 long.
            double phase = (tick * 1.7 + RadianceBrush.hash(rush.seed, i + 40) * 7.0) % 7.0;
            double along = 5.5 - phase;
            Vec3 radial = RadianceBrush.rotate(axisA, dir, angle).m_82490_(radius);
            Vec3 a = camera.m_82549_(dir.m_82490_(along)).m_82549_(radial);
            Vec3 b = camera.m_82549_(dir.m_82490_(along + 1.6)).m_82549_(radial);
            float alpha = 0.26F * weight * brush.nearFade(a, 0.6, 1.4);
            brush.line(brush.glow, a, b, 0.012, 0.020,
                    16771238, 0.0F,
                    16771238, alpha);
        }
    }

    static void renderBrand(RadianceBrush brush, Entity target, Brand brand,
            double tick, float partialTick) {
        // The pulse factor ranges from 0.56 to 1.0, and seed % 7 offsets its phase per brand.
        float alpha = brand.alpha(tick)
                * (0.78F + 0.22F * (float) Math.sin(tick * 0.35 + (brand.seed % 7L)));
        if (alpha <= 0.003F) return;
        // The center is raised by 0.08 times the target's m_20206_ value before being moved to a
        // surface point.
        Vec3 center = GoldenRushVisualEffects.center(target, partialTick)
                .m_82520_(0.0, target.m_20206_() * 0.08, 0.0);
        Vec3 at = HymnRenderer.surfacePoint(brush, target, center, partialTick);
        Vec3[] b = brush.billboard(at);
        double r = 0.22;

        brush.sprite(brush.shade, at, 0.30, 3807746, alpha * 0.30F);
        brush.sprite(brush.glow, at, 0.38, 15763998, alpha * 0.30F);

        // A diamond with half-extent r along b[1] and 0.72 r along b[0], drawn as four edges.
        Vec3 top = at.m_82549_(b[1].m_82490_(r));
        Vec3 bottom = at.m_82546_(b[1].m_82490_(r));
        Vec3 left = at.m_82546_(b[0].m_82490_(r * 0.72));
        Vec3 right = at.m_82549_(b[0].m_82490_(r * 0.72));
        brush.line(brush.glow, top, right, 0.016, 16771238, alpha);
        brush.line(brush.glow, right, bottom, 0.016, 16771238, alpha);
        brush.line(brush.glow, bottom, left, 0.016, 16771238, alpha);
        brush.line(brush.glow, left, top, 0.016, 16771238, alpha);

        // Z-shaped glyph inside the diamond.
        Vec3 z0 = at.m_82549_(b[1].m_82490_(r * 0.80)).m_82549_(b[0].m_82490_(r * 0.12));
        Vec3 z1 = at.m_82549_(b[1].m_82490_(r * 0.08)).m_82546_(b[0].m_82490_(r * 0.22));
        Vec3 z2 = at.m_82546_(b[1].m_82490_(r * 0.08)).m_82549_(b[0].m_82490_(r * 0.22));
        Vec3 z3 = at.m_82546_(b[1].m_82490_(r * 0.80)).m_82546_(b[0].m_82490_(r * 0.12));
        brush.line(brush.glow, z0, z1, 0.020, 16776174, alpha);
        brush.line(brush.glow, z1, z2, 0.020, 16776174, alpha);
        brush.line(brush.glow, z2, z3, 0.020, 16776174, alpha);
    }

    static void renderFlash(RadianceBrush brush, ClientLevel level, RadianceFlash flash,
            double tick, boolean firstPersonSelf) {
        double age = flash.age(tick);
        // Flashes outside their own life are not drawn.
        if (age < 0.0 || age > flash.life()) return;
        switch (flash.kind()) {
            case RUSH_START -> renderStart(brush, flash, age, firstPersonSelf);
            case RUSH_RING -> {
                // Rings, hits and detonations are hidden in the actor's own first-person view;
                // start and end pass the flag on instead.
                if (firstPersonSelf) return;
                // p runs 0 to 1 over the flash life; the ring grows from the eased p with bounds
                // 0.35 and 1.4 while its alpha falls linearly from 0.5 to 0.
                float p = (float) (age / flash.life());
                double radius = Mth.m_14139_(RadianceBrush.easeOut(p), 0.35, 1.4);
                Vec3 axisA = RadianceBrush.perpendicular(flash.dir());
                Vec3 axisB = flash.dir().m_82537_(axisA).m_82541_();
                brush.circle(brush.glow, flash.center(), axisA, axisB, radius,
                        Mth.m_14139_(p, 0.07, 0.02),
                        16771238, 0.5F * (1.0F - p));
            }
            case RUSH_HIT -> {
                if (!firstPersonSelf) renderPierce(brush, level, flash, age);
            }
            case RUSH_DETONATE -> {
                if (!firstPersonSelf) renderDetonation(brush, level, flash, age);
            }
            case RUSH_END -> renderEnd(brush, flash, age, firstPersonSelf);
            default -> {
            }
        }
    }

    private static void renderStart(RadianceBrush brush, RadianceFlash flash, double age,
            boolean firstPersonSelf) {
        Vec3 dir = flash.dir();
        Vec3 axisA = RadianceBrush.perpendicular(dir);
        Vec3 axisB = dir.m_82537_(axisA).m_82541_();
        if (!firstPersonSelf) {
            // The burst, glint and ring are third-person only; the ring uses its own 7-tick span,
            // independent of the flash life.
            float burst = RadianceBrush.envelope(age, 4.0, 0.4, 3.4);
            brush.sprite(brush.glow, flash.center(), 1.6,
                    16771238, burst * 0.85F);
            brush.glint(brush.glow, flash.center(), 2.2, 4, Math.PI / 4,
                    16776174, burst * 0.7F);
            float p = (float) (age / 7.0);
            if (p < 1.0F) {
                brush.circle(brush.glow, flash.center().m_82549_(dir.m_82490_(0.4)),
                        axisA, axisB, Mth.m_14139_(RadianceBrush.easeOut(p), 0.3, 2.6),
                        Mth.m_14139_(p, 0.14, 0.03),
                        16761415, 0.75F * (1.0F - p));
            }
        }
        // The seven radial forks are drawn in first person too.
        float forks = RadianceBrush.envelope(age, 5.0, 0.2, 3.0);
        if (forks <= 0.003F) return;
        // Jag offsets change once per whole tick of age.
        long frame = (long) Math.floor(age);
        for (int f = 0; f < 7; f++) {
            // Seven forks spaced a seventh of a turn apart, each shifted by up to 0.6 radians of
            // hash.
            double azimuth = f * (float) (Math.PI * 2.0) / 7.0 + RadianceBrush.hash(flash.seed(), f) * 0.6;
            double tilt = 0.6 + 0.55 * RadianceBrush.hash(flash.seed(), f + 10);
            Vec3 radial = RadianceBrush.rotate(axisA, dir, azimuth);
            // out mixes the radial by sin(tilt) with the reversed direction by cos(tilt); with
            // tilt 0.6 that is about 0.56 sideways and 0.83 backward, so forks spray back from the
            // start point.
            Vec3 out = radial.m_82490_(Math.sin(tilt)).m_82546_(dir.m_82490_(Math.cos(tilt))).m_82541_();
            double length = 1.4 + 1.2 * RadianceBrush.hash(flash.seed(), f + 20);
            Vec3[] points = new Vec3[5];
            float[] alphas = new float[5];
            for (int k = 0; k < 5; k++) {
                double t = k / 4.0;
                Vec3 jag = radial.m_82537_(out)
                        .m_82490_(RadianceBrush.signedHash(flash.seed() + frame, f * 8 + k) * 0.22 * t);
                points[k] = flash.center().m_82549_(out.m_82490_(length * t)).m_82549_(jag);
                alphas[k] = forks * (1.0F - (float) t * 0.85F);
            }
            brush.filament(points, 5, alphas, 0.10, 0.025, false);
        }
    }

    private static void renderPierce(RadianceBrush brush, ClientLevel level,
            RadianceFlash flash, double age) {
        float strength = flash.strength();
        // Unlike the detonation, the pierce's alpha is scaled by the flash strength and skips
        // drawing when near zero.
        float alpha = RadianceBrush.envelope(age, flash.life(), 0.3, flash.life() - 1.0) * strength;
        if (alpha <= 0.003F) return;
        Entity target = level.m_6815_(flash.entityId());
        Vec3 center = flash.center();
        // If the target entity is gone, the recorded center is used instead of a surface point.
        Vec3 at = target == null ? center : HymnRenderer.surfacePoint(brush, target, center, 1.0F);
        Vec3 dir = flash.dir();
        float p = (float) (age / flash.life());
        // A single lance: a streak along the rush axis plus a focused hot flash.
        brush.glint(brush.glow, at, Mth.m_14139_(RadianceBrush.easeOut(p), 0.6, 1.1), 6,
                RadianceBrush.hash(flash.seed(), 1) * Math.PI, 16776174, alpha);
        brush.sprite(brush.glow, at, 0.7, 16761415, alpha * 0.4F);
        // A broad streak 1.3 each side of the center whose width falls from 0.14 to 0.056 as p
        // reaches 1, with a thin bright core over it.
        brush.line(brush.glow, center.m_82546_(dir.m_82490_(1.3)), center.m_82549_(dir.m_82490_(1.3)),
                0.14 * (1.0F - p * 0.6F), 16761415, alpha * 0.5F);
        brush.line(brush.glow, center.m_82546_(dir.m_82490_(1.1)), center.m_82549_(dir.m_82490_(1.2)),
                0.035, 16776174, alpha);
        // A few sparks flung sideways from the blow.
        Vec3 aside = RadianceBrush.right(dir);
        for (int i = 0; i < 6; i++) {
            // Sparks alternate sides, lean forward by 0.3 plus up to 0.4, and get vertical jitter
            // from a signed hash; reach grows with eased p.
            double sign = (i % 2 == 0) ? 1.0 : -1.0;
            Vec3 spark = aside.m_82490_(sign)
                    .m_82549_(dir.m_82490_(0.3 + 0.4 * RadianceBrush.hash(flash.seed(), i)))
                    .m_82520_(0.0, RadianceBrush.signedHash(flash.seed(), i + 10) * 0.5, 0.0).m_82541_();
            double reach = 0.4 + 0.8 * RadianceBrush.easeOut(p) * (0.6 + 0.4 * RadianceBrush.hash(flash.seed(), i + 20));
            brush.line(brush.glow, at.m_82549_(spark.m_82490_(0.15)), at.m_82549_(spark.m_82490_(reach)),
                    0.030, 0.004, 16771238, alpha,
                    16761415, 0.0F);
        }
    }

    private static void renderDetonation(RadianceBrush brush, ClientLevel level,
            RadianceFlash flash, double age) {
        float p = (float) (age / flash.life());
        // No early return here: the glow, ring and shards are always submitted while the flash
        // lives.
        float alpha = RadianceBrush.envelope(age, flash.life(), 0.3, flash.life() - 1.0);
        Entity target = level.m_6815_(flash.entityId());
        Vec3 center = flash.center();
        Vec3 at = target == null ? center : HymnRenderer.surfacePoint(brush, target, center, 1.0F);
        // A soft glow and a glint at the impact point.
        brush.sprite(brush.glow, at, Mth.m_14139_(RadianceBrush.easeOut(p), 0.5, 1.0),
                16761415, alpha * 0.22F);
        brush.glint(brush.glow, at, Mth.m_14139_(RadianceBrush.easeOut(p), 0.6, 0.95), 6,
                RadianceBrush.hash(flash.seed(), 2) * Math.PI, 16771238, alpha * 0.4F);
        // A quick expanding ring for the concussion.
        Vec3[] b = brush.billboard(center);
        brush.circle(brush.glow, center, b[0], b[1], Mth.m_14139_(RadianceBrush.easeOut(p), 0.3, 1.6),
                Mth.m_14139_(p, 0.05, 0.015), 16761415, 0.38F * (1.0F - p));
        // Crystalline shards flung outward.
        int shards = 4;
        for (int i = 0; i < shards; i++) {
            // Four shards at 45, 135, 225 and 315 degrees, travelling from 0.2 out to 0.95 as p
            // eases to 1.
            double angle = Math.PI * 0.25 + i * Math.PI * 0.5;
            Vec3 out = b[0].m_82490_(Math.cos(angle)).m_82549_(b[1].m_82490_(Math.sin(angle)));
            double travel = 0.2 + 0.75 * RadianceBrush.easeOut(p);
            Vec3 shard = at.m_82549_(out.m_82490_(travel));
            brush.kite(brush.glow, shard.m_82546_(out.m_82490_(0.15)), shard.m_82549_(out.m_82490_(0.08)),
                    0.40, 0.035, 16771238, alpha * 0.7F,
                    16761415, alpha * 0.25F);
        }
    }

    private static void renderEnd(RadianceBrush brush, RadianceFlash flash, double age,
            boolean firstPersonSelf) {
        float p = (float) (age / flash.life());
        Vec3 dir = flash.dir();
        Vec3 axisA = RadianceBrush.perpendicular(dir);
        Vec3 axisB = dir.m_82537_(axisA).m_82541_();
        // The flash sprite and ring are third-person only.
        if (!firstPersonSelf) {
            // A faint flash and an expanding ring where the rush came to rest.
            brush.sprite(brush.glow, flash.center(), 0.9,
                    16771238, RadianceBrush.envelope(age, 3.0, 0.2, 2.6) * 0.7F);
            brush.circle(brush.glow, flash.center().m_82549_(dir.m_82490_(0.3)), axisA, axisB,
                    Mth.m_14139_(RadianceBrush.easeOut(p), 0.3, 1.7), Mth.m_14139_(p, 0.08, 0.02),
                    16761415, 0.6F * (1.0F - p));
        }
        // Embers streaming on along the rush direction; also drawn in first person.
        for (int i = 0; i < 6; i++) {
            // Six embers 60 degrees apart, each offset by a hash used as radians.
            Vec3 radial = RadianceBrush.rotate(axisA, dir, i * Math.PI / 3.0 + RadianceBrush.hash(flash.seed(), i));
            // Adding 0.55 of the radial to the direction tilts the embers into a forward cone.
            Vec3 out = dir.m_82490_(1.0).m_82549_(radial.m_82490_(0.55)).m_82541_();
            // Embers move out from 0.4 to 2.6 while their length shrinks from 0.55 to 0 and alpha
            // falls from 0.7; in first person they also fade near the camera.
            double from = 0.4 + 2.2 * RadianceBrush.easeOut(p);
            Vec3 a = flash.center().m_82549_(out.m_82490_(from));
            Vec3 b = flash.center().m_82549_(out.m_82490_(from + 0.55 * (1.0F - p)));
            float alpha = 0.7F * (1.0F - p) * (firstPersonSelf ? brush.nearFade(a, 1.0, 2.2) : 1.0F);
            brush.line(brush.glow, a, b, 0.004, 0.028, 16761415,
                    0.0F, 16771238, alpha);
        }
    }
}
