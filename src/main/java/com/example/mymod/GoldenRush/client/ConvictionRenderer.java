/*
 * Draws the golden spear, the seal mark left on a struck entity, jagged lightning bolts and
 * short-lived flash effects, by issuing sprite, line, circle, kite, lance, glint and filament
 * calls on a shared RadianceBrush. Every routine takes the current time as a double tick value and
 * derives each shape from that time, its record's fields and hashed seeds. Seal holds the only
 * mutable state: an expiry that can be pulled earlier and a consumption time recorded once, which
 * together drive its fade and collapse. renderFlash is the entry point for flashes and hands each
 * kind to one private routine.
 */
package com.example.mymod.GoldenRush.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class ConvictionRenderer {
    /**
     * Durations in ticks: a seal lasts 200 unless cut short, collapses over 4 once consumed, a
     * bolt shows for 12, and the seal's fast pulse and warning ripple begin when fewer than 60
     * remain.
     */
    static final double SEAL_TICKS = 200.0;
    static final double SEAL_COLLAPSE = 4.0;
    static final double BOLT_TICKS = 12.0;
    static final double SEAL_WARNING = 60.0;

    private ConvictionRenderer() {
    }

    /**
     * Timer for one target's seal. consumed stays -1 until consume is called, and any negative
     * value means not consumed, which collapse and finished both test.
     */
    static final class Seal {
        final int ownerId;
        final double start;
        double expire;
        double consumed = -1.0;

        Seal(int ownerId, double start) {
            this.ownerId = ownerId;
            this.start = start;
            this.expire = start + SEAL_TICKS;
        }

        /**
         * Only the first call records a time, so consuming again does not restart the collapse.
         */
        void consume(double now) {
            if (this.consumed < 0.0) this.consumed = now;
        }

        /**
         * Can move the expiry earlier but never later. Setting it to tick + 5 lines up with the
         * 5-tick fade-out window in alpha, which then starts at tick; created at 100 (expire 300),
         * expireBy(150) gives 155, and a later expireBy(200) leaves 155.
         */
        void expireBy(double tick) {
            this.expire = Math.min(this.expire, tick + 5.0);
        }

        /**
         * Returns -1 before consumption, otherwise the share of the 4-tick collapse elapsed,
         * clamped to 0..1; consumed at 40 and now 42 gives 0.5.
         */
        float collapse(double now) {
            return this.consumed < 0.0 ? -1.0f
                : RadianceBrush.clamp01((float)((now - this.consumed) / SEAL_COLLAPSE));
        }

        /**
         * Product of a 5-tick fade-in window starting 2 ticks after creation and a 5-tick fade-out
         * window starting 5 ticks before expiry. After consumption the fade-out is also capped by
         * a smoothing whose argument runs from 0 at collapse 0.55 to 1 at collapse 1.
         */
        float alpha(double now) {
            float in = RadianceBrush.span(now, this.start + 2.0, 5.0);
            float out = 1.0f - RadianceBrush.span(now, this.expire - 5.0, 5.0);
            float collapse = this.collapse(now);
            if (collapse >= 0.0f)
                out = Math.min(out, 1.0f - RadianceBrush.smooth((collapse - 0.55f) / 0.45f));
            return in * out;
        }

        /**
         * Sine measured from the seal's start and mapped into 0..1. With 60 or more ticks left the
         * rate 0.16 gives a period of about 39 ticks; under 60 it becomes 0.55, about 11.4 ticks.
         */
        float pulse(double now) {
            double left = this.expire - now;
            double rate = left < SEAL_WARNING ? 0.55 : 0.16;
            return 0.5f + 0.5f * (float)Math.sin((now - this.start) * rate);
        }

        /**
         * Done after expiry, or once the 4 ticks after consumption have passed, whichever comes
         * first.
         */
        boolean finished(double now) {
            return now > this.expire || this.consumed >= 0.0 && now > this.consumed + SEAL_COLLAPSE;
        }
    }

    /**
     * A bolt lives 12 ticks from start; its seed feeds the hashes that shape its jitter and
     * dropouts.
     */
    record Bolt(Vec3 from, Vec3 to, double start, long seed) {
        boolean finished(double now) {
            return now > this.start + BOLT_TICKS;
        }
    }

    /**
     * Age times speed is read as the distance the spear has traveled.
     */
    record SpearFrame(Vec3 center, Vec3 dir, double age, double speed) {
    }

    /**
     * The tip sits 1.3 ahead of center, and the body grows with distance traveled from 0.8 up to a
     * cap of 2.9; the blade takes 0.93 of it and the shaft the rest, never negative. Traveled 1.0
     * gives body 1.8 and shaft 0.87, while at traveled 0 the shaft is 0 because 0.8 is shorter
     * than the blade.
     */
    static void renderSpear(RadianceBrush brush, SpearFrame spear, double now) {
        Vec3 dir = spear.dir;
        double traveled = Math.max(0.0, spear.age * spear.speed);
        Vec3 tip = spear.center.m_82549_(dir.m_82490_(1.3));
        double body = Math.min(2.9, 0.8 + traveled);
        double scale = 1.5;
        double blade = 0.62 * scale;
        double shaft = Math.max(0.0, body - blade);
        brush.sprite(brush.glow, tip.m_82546_(dir.m_82490_(0.35)), 0.75, 0xFFC247, 0.32f);
        brush.lance(tip, dir, scale, shaft, 1.0f, true);
        brush.glint(brush.glow, tip, 0.55, 4, now * 0.25, 0xFFFBEE, 0.8f);

        // The guard ring sits 1.05 back from the tip, just behind the blade. axisA and axisB span
        // the plane across the flight direction, axisB being the normalized cross product of dir
        // and axisA.
        Vec3 guard = tip.m_82546_(dir.m_82490_(blade + 0.12));
        Vec3 axisA = RadianceBrush.perpendicular(dir);
        Vec3 axisB = dir.m_82537_(axisA).m_82541_();
        brush.circle(brush.glow, guard, axisA, axisB, 0.2, 0.025, 0xFFC247, 0.7f);
        // Four fins a quarter turn apart spin at 0.42 radians per tick, each leaning 0.2 forward
        // from its inner end.
        double spin = now * 0.42;
        for (int i = 0; i < 4; ++i) {
            Vec3 radial = RadianceBrush.rotate(axisA, dir, spin + Math.PI * 0.5 * i);
            Vec3 from = guard.m_82549_(radial.m_82490_(0.14));
            Vec3 to = guard.m_82549_(radial.m_82490_(0.34)).m_82549_(dir.m_82490_(0.2));
            brush.kite(brush.glow, from, to, 0.35, 0.04, 0xFFE8A6, 0.9f, 0xFFC247, 0.3f);
        }

        Vec3 shaftEnd = tip.m_82546_(dir.m_82490_(body));
        // The trail appears only once traveled minus 1.2 passes 0.05, grows one for one with
        // distance, and is capped at 4.2. It runs back from the shaft end as a wide dim line under
        // a thin bright core.
        double wake = Math.min(4.2, Math.max(0.0, traveled - 1.2));
        if (wake > 0.05) {
            Vec3 tail = shaftEnd.m_82546_(dir.m_82490_(wake));
            brush.line(brush.glow, tail, shaftEnd, 0.0, 0.2, 0xF08A1E, 0.0f, 0xFFC247, 0.38f);
            brush.line(brush.glow, tail, shaftEnd, 0.0, 0.035, 0xFFE8A6, 0.0f, 0xFFFBEE, 0.7f);
        }
    }

    /**
     * Ring, inward fins and a hovering downward lance for the target, all scaled by Seal.alpha and
     * skipped once that is near zero. The ring radius is half the target width plus 0.45, so it
     * clears the hitbox.
     */
    static void renderSeal(RadianceBrush brush, Entity target, Seal seal,
            double now, float partial) {
        float alpha = seal.alpha(now);
        if (alpha <= 0.003f) return;
        Vec3 feet = target.m_20318_(partial);
        double height = target.m_20206_();
        double radius = target.m_20205_() * 0.5 + 0.45;
        float pulse = seal.pulse(now);
        float collapse = seal.collapse(now);
        // squeeze is 0 until consumed and then follows the smoothed collapse, shrinking the ring
        // and lowering the mark.
        float squeeze = collapse < 0.0f ? 0.0f : RadianceBrush.smooth(collapse);

        Vec3 waist = feet.m_82520_(0.0, height * 0.45, 0.0);
        Vec3 x = new Vec3(1.0, 0.0, 0.0);
        Vec3 z = new Vec3(0.0, 0.0, 1.0);
        // ringAlpha runs from 0.45 to 0.70 of alpha with the pulse. Below radius 0.02 the ring and
        // fins are not drawn, which hides them near the end of a collapse.
        double ring = radius * (1.0 - squeeze);
        float ringAlpha = alpha * (0.45f + 0.25f * pulse);
        if (ring > 0.02) {
            brush.circle(brush.glow, waist, x, z, ring, 0.04, 0xFFC247, ringAlpha);
            // Fins turn 0.035 radians per tick and reach from 0.2 outside the ring to 0.12 inside
            // it, pointing inward.
            double turn = (now - seal.start) * 0.035;
            for (int i = 0; i < 4; ++i) {
                double angle = turn + Math.PI * 0.5 * i;
                Vec3 radial = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                brush.kite(brush.glow,
                    waist.m_82549_(radial.m_82490_(ring + 0.2)),
                    waist.m_82549_(radial.m_82490_(ring - 0.12)),
                    0.3, 0.07, 0xFFE8A6, ringAlpha, 0xFFC247, ringAlpha * 0.3f);
            }
        }

        // The mark bobs 0.06 around a point 0.55 above the head and is lerped to mid-height as
        // squeeze goes from 0 to 1, so on consumption it drives down into the target.
        double bob = 0.06 * Math.sin((now - seal.start) * 0.12);
        double hover = height + 0.55 + bob;
        double markY = Mth.m_14139_(squeeze, hover, height * 0.5);
        Vec3 tip = feet.m_82520_(0.0, markY, 0.0);
        Vec3 down = new Vec3(0.0, -1.0, 0.0);
        float markAlpha = alpha * (0.75f + 0.25f * pulse);
        brush.sprite(brush.glow, tip.m_82520_(0.0, 0.28, 0.0),
            0.55, 0xFFC247, markAlpha * 0.35f);
        brush.lance(tip, down, 0.8, 0.18, markAlpha, true);

        // Warning ripple only for an unconsumed seal with under 60 ticks left: its radius goes
        // from 0.12 at pulse 1 to 0.47 at pulse 0 while its alpha is scaled by pulse, so it widens
        // as it fades.
        if (collapse < 0.0f && seal.expire - now < SEAL_WARNING)
            brush.circle(brush.glow, tip.m_82520_(0.0, -0.08, 0.0),
                x, z, 0.12 + 0.35 * (1.0f - pulse), 0.025, 0xFFE8A6, markAlpha * pulse);
    }

    /**
     * Lightning as a filament through evenly spaced, jittered points over a faint straight
     * underglow. The fade's smoothing argument is 0 at age 2 and 1 at age 12, the end of the bolt.
     */
    static void renderBolt(RadianceBrush brush, Bolt bolt, double now) {
        double age = now - bolt.start;
        if (age < 0.0 || age > BOLT_TICKS) return;
        float alpha = 1.0f - RadianceBrush.smooth((float)((age - 2.0) / 10.0));
        Vec3 path = bolt.to.m_82546_(bolt.from);
        double length = path.m_82553_();
        // Bolts shorter than 0.5 are skipped; otherwise the path is divided by its length to get
        // the unit direction.
        if (length < 0.5) return;
        Vec3 dir = path.m_82490_(1.0 / length);
        Vec3 axisA = RadianceBrush.perpendicular(dir);
        Vec3 axisB = dir.m_82537_(axisA).m_82541_();
        // About one point per 0.8 blocks plus one, clamped to 3..200; length 4 gives 5 + 1 = 6
        // points, length 0.6 gives 2, raised to 3.
        int count = Mth.m_14045_((int)Math.ceil(length / 0.8) + 1, 3, 200);
        // The jitter seed changes every 2 ticks, so the shape jumps to a new pattern instead of
        // moving smoothly.
        long frame = (long)Math.floor(age / 2.0);
        Vec3[] points = new Vec3[count];
        float[] alphas = new float[count];
        for (int i = 0; i < count; ++i) {
            double t = (double)i / (count - 1);
            // sin(pi t) is 0 at both ends, keeping the first and last points on from and to while
            // middle points stray farthest, by 0.35 times the signed hash on each cross axis.
            double envelope = Math.sin(Math.PI * t);
            long s = bolt.seed ^ frame * 6364136223846793005L;
            points[i] = bolt.from.m_82549_(path.m_82490_(t))
                .m_82549_(axisA.m_82490_(
                    RadianceBrush.signedHash(s, i * 2) * 0.35 * envelope))
                .m_82549_(axisB.m_82490_(
                    RadianceBrush.signedHash(s, i * 2 + 1) * 0.35 * envelope));
            // The discharge is intermittent: sparse segments wink out while
            // the whole bolt fades, like unstable arc light.
            float cut = RadianceBrush.hash(bolt.seed ^ frame, i / 2)
                < (1.0f - alpha) * 1.1f ? 0.0f : 1.0f;
            // Dropout is decided per pair of points through i / 2, against a cutoff of (1 - alpha)
            // * 1.1 that rises as the bolt fades. Points that stay lit brighten from 0.55 at from
            // to full at to.
            alphas[i] = alpha * cut * (0.55f + 0.45f * (float)t);
        }
        brush.line(brush.glow, bolt.from, bolt.to, 0.3 * alpha,
            0xF08A1E, alpha * 0.14f);
        brush.filament(points, count, alphas, 0.22, 0.05, true);
    }

    /**
     * Draws nothing outside 0..life of the flash. With firstPersonSelf the seal, shatter and
     * judgment effects are skipped, release is drawn from a shifted origin and departure as usual;
     * other kinds draw nothing.
     */
    static void renderFlash(RadianceBrush brush, ClientLevel level,
            RadianceFlash flash, double now, boolean firstPersonSelf) {
        double age = flash.age(now);
        if (age < 0.0 || age > flash.life()) return;
        switch (flash.kind()) {
            case SPEAR_RELEASE -> renderRelease(brush, flash, age, firstPersonSelf);
            case SPEAR_SEAL -> { if (!firstPersonSelf) renderSealing(brush, level, flash, age); }
            case SPEAR_SHATTER -> { if (!firstPersonSelf) renderShatter(brush, flash, age); }
            case PURSUIT_DEPART -> renderDeparture(brush, flash, age);
            case JUDGMENT -> { if (!firstPersonSelf) renderJudgment(brush, level, flash, age); }
            default -> {
            }
        }
    }

    /**
     * In first person the burst moves 1.2 forward and shrinks from 0.7 to 0.3. The ring at 1.3
     * ahead, the spear's tip offset, widens from 0.2 to 1.4 while thinning from 0.08 to 0.02 and
     * fading over the flash life.
     */
    private static void renderRelease(RadianceBrush brush, RadianceFlash flash,
            double age, boolean firstPersonSelf) {
        Vec3 dir = flash.dir();
        Vec3 origin = firstPersonSelf ? flash.center().m_82549_(dir.m_82490_(1.2)) : flash.center();
        float burst = RadianceBrush.envelope(age, 4.0, 0.25, 3.5);
        brush.sprite(brush.glow, origin,
            firstPersonSelf ? 0.3 : 0.7, 0xFFE8A6, burst * 0.8f);

        float p = (float)(age / flash.life());
        Vec3 axisA = RadianceBrush.perpendicular(dir);
        Vec3 axisB = dir.m_82537_(axisA).m_82541_();
        brush.circle(brush.glow, flash.center().m_82549_(dir.m_82490_(1.3)), axisA, axisB,
            Mth.m_14139_(RadianceBrush.easeOut(p), 0.2, 1.4),
            Mth.m_14139_(p, 0.08, 0.02), 0xFFC247, 0.7f * (1.0f - p));

        // The forward streak reaches from 0.9 toward 6.4 ahead, its easing argument hitting 1 at
        // 1.5 ticks, and fades by a smoothing whose argument hits 1 at 4 ticks.
        float streak = 1.0f - RadianceBrush.smooth((float)(age / 4.0));
        Vec3 a = flash.center().m_82549_(dir.m_82490_(0.9));
        Vec3 b = flash.center().m_82549_(dir.m_82490_(
            0.9 + 5.5 * RadianceBrush.easeOut((float)(age / 1.5))));
        brush.line(brush.glow, a, b, 0.01, 0.05, 0xFFE8A6, 0.0f, 0xFFFBEE, streak * 0.8f);
    }

    /**
     * Follows the live target when its id resolves, else falls back to the flash center, where the
     * glint is then placed directly.
     */
    private static void renderSealing(RadianceBrush brush, ClientLevel level,
            RadianceFlash flash, double age) {
        net.minecraft.world.entity.Entity target = level.m_6815_(flash.entityId());
        Vec3 center = target != null
            ? GoldenRushVisualEffects.center(target, 1.0f)
            : flash.center();
        Vec3 at = target != null
            ? HymnRenderer.surfacePoint(brush, target, center, 1.0f) : center;
        float burst = RadianceBrush.envelope(age, 6.0, 0.3, 5.0);
        brush.glint(brush.glow, at, 1.2, 8,
            RadianceBrush.hash(flash.seed(), 0) * Math.PI, 0xFFE8A6, burst);
        brush.sprite(brush.glow, at, 0.8, 0xFFC247, burst * 0.45f);

        // Without a target a width of 0.6 is assumed.
        double width = target != null ? target.m_20205_() : 0.6;
        // Four lances close in on the target from above along the diagonals,
        // accelerating as they arrive, then fade out.
        float slam = RadianceBrush.clamp01((float)(age / 3.0));
        float fade = 1.0f - RadianceBrush.smooth((float)((age - 3.0) / 4.0));
        double yaw = RadianceBrush.hash(flash.seed(), 1) * Math.PI;
        for (int i = 0; i < 4; ++i) {
            // Adding a quarter of pi to the hashed yaw puts the four lances on diagonals. out is
            // close to unit length (0.77 squared plus 0.64 squared is about 1.0), pointing outward
            // and upward, and each lance aims back along -out at the center.
            double angle = yaw + Math.PI * 0.25 + Math.PI * 0.5 * i;
            Vec3 out = new Vec3(Math.cos(angle) * 0.77, 0.64, Math.sin(angle) * 0.77);
            // Cubing slam makes the approach start slow and end fast: with width 0.6 the end
            // distance is 0.45, and at age 1.5 (slam 0.5, cubed 0.125) the distance is 2.6 - 0.125
            // * 2.15, about 2.33.
            double distance = Mth.m_14139_(slam * slam * slam, 2.6, width * 0.5 + 0.15);
            Vec3 tip = center.m_82549_(out.m_82490_(distance));
            brush.lance(tip, out.m_82490_(-1.0), 0.9, 0.6, fade * (0.3f + 0.7f * slam), true);
        }
        // The ring contracts from 2.3 to half width plus 0.45, the radius of the seal ring in
        // renderSeal, and fades from age 4.
        double ringRadius = Mth.m_14139_(RadianceBrush.easeOut((float)(age / 5.0)),
            2.3, width * 0.5 + 0.45);
        float ringAlpha = 0.8f * (1.0f - RadianceBrush.smooth((float)((age - 4.0) / 4.0)));
        brush.circle(brush.glow, center, new Vec3(1.0, 0.0, 0.0), new Vec3(0.0, 0.0, 1.0),
            ringRadius, 0.07, 0xFFE8A6, ringAlpha);
    }

    /**
     * Seven shards spread around the reversed flight direction, evenly spaced plus a hashed offset
     * each; mixing 0.6 of back with 0.8 of a unit perpendicular radial tilts them about 53 degrees
     * off that axis. Each moves out from 0.1 to 1.2 and shortens from 0.35 to nothing as p reaches
     * 1, with alpha falling linearly and scaled by strength.
     */
    private static void renderShatter(RadianceBrush brush, RadianceFlash flash,
            double age) {
        float p = (float)(age / flash.life());
        float alpha = (1.0f - p) * flash.strength();
        brush.glint(brush.glow, flash.center(), 0.7, 6,
            RadianceBrush.hash(flash.seed(), 0) * Math.PI, 0xFFE8A6, alpha);
        Vec3 back = flash.dir().m_82490_(-1.0);
        Vec3 axisA = RadianceBrush.perpendicular(back);
        int shards = 7;
        for (int i = 0; i < shards; ++i) {
            double azimuth = i * (float)(Math.PI * 2.0) / (double)shards + RadianceBrush.hash(flash.seed(), i);
            Vec3 radial = RadianceBrush.rotate(axisA, back, azimuth);
            Vec3 out = back.m_82490_(0.6).m_82549_(radial.m_82490_(0.8)).m_82541_();
            double from = 0.1 + 1.1 * RadianceBrush.easeOut(p);
            brush.line(brush.glow,
                flash.center().m_82549_(out.m_82490_(from)),
                flash.center().m_82549_(out.m_82490_(from + 0.35 * (1.0f - p))),
                0.004, 0.025, 0xFFC247, 0.0f, 0xFFFBEE, alpha);
        }
    }

    /**
     * Vertical column through the center: a wide faint line narrowing to zero, a core keeping at
     * least 0.01 width, and a glow shrinking to half size, all fading with smoothed progress.
     */
    private static void renderDeparture(RadianceBrush brush, RadianceFlash flash,
            double age) {
        float p = (float)(age / flash.life());
        float alpha = 1.0f - RadianceBrush.smooth(p);
        Vec3 center = flash.center();
        brush.line(brush.glow, center.m_82520_(0.0, -1.1, 0.0),
            center.m_82520_(0.0, 1.2, 0.0),
            0.45 * (1.0f - p), 0xFFC247, alpha * 0.55f);
        brush.line(brush.glow, center.m_82520_(0.0, -1.0, 0.0),
            center.m_82520_(0.0, 1.1, 0.0),
            0.06 * (1.0f - p) + 0.01, 0xFFFBEE, alpha);
        brush.sprite(brush.glow, center, 1.0 * (1.0f - p * 0.5f),
            0xFFE8A6, alpha * 0.4f);
    }

    /**
     * feet is center minus half the height, taking a height of 1.8 when the target id no longer
     * resolves.
     */
    private static void renderJudgment(RadianceBrush brush, ClientLevel level,
            RadianceFlash flash, double age) {
        net.minecraft.world.entity.Entity target = level.m_6815_(flash.entityId());
        Vec3 center = target != null
            ? GoldenRushVisualEffects.center(target, 1.0f)
            : flash.center();
        double height = target != null ? target.m_20206_() : 1.8;
        Vec3 feet = center.m_82492_(0.0, height * 0.5, 0.0);
        float strength = flash.strength();
        float p = (float)(age / flash.life());

        // The pillar drops from above with an eased fall, then narrows and
        // fades as an afterglow column.
        float drop = RadianceBrush.easeOut((float)(age / 1.5));
        // The pillar's bottom falls from 14 above the feet, its easing argument reaching 1 at 1.5
        // ticks; then its brightness fades and its width narrows from 0.75 to 0.225 over 7.5
        // ticks. A dark shade line sits under the glow layers, and nothing is drawn below 0.003.
        float pillar = (1.0f - RadianceBrush.smooth((float)((age - 1.5) / 7.5))) * strength;
        Vec3 top = feet.m_82520_(0.0, 14.0, 0.0);
        Vec3 bottom = top.m_82520_(0.0, -14.0 * drop, 0.0);
        if (pillar > 0.003f) {
            double width = 0.75 * (1.0 - 0.7 * RadianceBrush.clamp01((float)((age - 1.5) / 7.5)));
            brush.line(brush.shade, top, bottom, width * 0.5, 0x3A1A02, pillar * 0.18f);
            brush.line(brush.glow, top, bottom, width, width * 1.2, 0xF08A1E,
                pillar * 0.1f, 0xFFC247, pillar * 0.5f);
            brush.line(brush.glow, top, bottom, 0.05, 0.1, 0xFFE8A6,
                pillar * 0.35f, 0xFFFBEE, pillar);
            brush.sprite(brush.glow, bottom.m_82520_(0.0, 0.2, 0.0),
                1.2, 0xFFE8A6, pillar * 0.6f);
        }

        Vec3 x = new Vec3(1.0, 0.0, 0.0);
        Vec3 z = new Vec3(0.0, 0.0, 1.0);
        // Ground effects are lifted 0.06 above the feet. Two rings start at ages 1 and 4, each
        // expanding over 8 ticks to 3.8 and 2.8; outside its window q clamps to 0 or 1 and the
        // ring is skipped.
        Vec3 ground = feet.m_82520_(0.0, 0.06, 0.0);
        for (int ring = 0; ring < 2; ++ring) {
            float q = RadianceBrush.clamp01((float)((age - 1.0 - ring * 3.0) / 8.0));
            if (q <= 0.0f || q >= 1.0f) continue;
            brush.circle(brush.glow, ground, x, z,
                Mth.m_14139_(RadianceBrush.easeOut(q), 0.4, 3.8 - ring),
                Mth.m_14139_(q, 0.14, 0.03),
                ring == 0 ? 0xFFE8A6 : 0xFFC247, 0.8f * (1.0f - q) * strength);
        }

        // Eight rays at 45-degree steps alternate 2.6 and 1.6 long, growing from 60% to full
        // length over the 3 ticks after age 1 and starting 0.35 from the center.
        float rays = RadianceBrush.envelope(age - 1.0, 7.0, 0.4, 5.5) * strength;
        double yaw = RadianceBrush.hash(flash.seed(), 0) * Math.PI;
        for (int i = 0; i < 8; ++i) {
            double angle = yaw + Math.PI * 0.25 * i;
            Vec3 out = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            double length = (i % 2 == 0 ? 2.6 : 1.6)
                * (0.6 + 0.4 * RadianceBrush.easeOut((float)((age - 1.0) / 3.0)));
            Vec3 base = ground.m_82549_(out.m_82490_(0.35)).m_82520_(0.0, 0.05, 0.0);
            brush.kite(brush.glow, base, base.m_82549_(out.m_82490_(length)),
                0.2, 0.09, 0xFFE8A6, rays, 0xFFC247, rays * 0.2f);
        }

        // Only with a live target and during the first 40% of the flash, dimming linearly to zero
        // at that point; reuses the rays' yaw.
        if (target != null && p < 0.4f) {
            Vec3 at = HymnRenderer.surfacePoint(brush, target, center, 1.0f);
            brush.glint(brush.glow, at, 1.6, 8, yaw,
                0xFFFBEE, (1.0f - p / 0.4f) * strength);
        }
    }
}
