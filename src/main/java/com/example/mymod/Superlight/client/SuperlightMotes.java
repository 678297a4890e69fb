/*
 * Keeps one static, capped list of short-lived client particles. spawn creates a Mote and appends
 * it, and the caller can tune it through the Mote's chained setters. tick moves each mote once per
 * game tick and drops those whose age reaches their life. render places each mote between its
 * previous and current tick state using the partial tick, fades it over its life, and draws it
 * through the brush as a sprite, streak, glint or spinning feather.
 */
package com.example.mymod.Superlight.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Small independent particles drawn on top of the other superlight visuals.
 */
public final class SuperlightMotes {
    /**
     * Shape codes stored in Mote.shape. render draws any value other than STREAK, GLINT or FEATHER
     * the way it draws SOFT, as a plain sprite.
     */
    public static final int SOFT = 0;
    public static final int STREAK = 1;
    public static final int GLINT = 2;
    public static final int FEATHER = 3;

    /**
     * Once the list holds this many motes, spawn removes the oldest one (index 0) before it adds
     * the new one.
     */
    private static final int MAX_MOTES = 900;
    private static final double MAX_RENDER_DISTANCE_SQR = 96.0 * 96.0;
    private static final List<Mote> MOTES = new ArrayList<>();

    private SuperlightMotes() {
    }

    /**
     * life is raised to at least 1, so the age/life division in render has a nonzero divisor. A
     * life of 1 makes tick remove the mote on its first tick. The mote is returned so the caller
     * can chain its setters.
     */
    public static Mote spawn(int type, Vec3 pos, Vec3 vel, float size0, float size1, int rgb, float alpha, int life) {
        Mote mote = new Mote(type, pos, vel, size0, size1, rgb, alpha, Math.max(1, life));
        if (MOTES.size() >= MAX_MOTES) MOTES.remove(0);
        MOTES.add(mote);
        return mote;
    }

    static void tick() {
        // Each mote's tick moves it and reports whether it is still alive, and dead motes are
        // removed in the same pass.
        MOTES.removeIf(mote -> !mote.tick());
    }

    static void clear() {
        MOTES.clear();
    }

    static boolean idle() {
        return MOTES.isEmpty();
    }

    static void render(SuperlightBrush brush, float partial) {
        if (MOTES.isEmpty()) return;
        Vec3 camera = brush.camera();
        for (Mote mote : MOTES) {
            Vec3 position = mote.position(partial);
            double cameraDistance = position.m_82557_(camera);
            // cameraDistance is compared with a squared limit, so this skips motes more than 96
            // blocks away or within 0.2 (the square root of 0.04) of the camera.
            if (cameraDistance > MAX_RENDER_DISTANCE_SQR || cameraDistance < 0.04) continue;

            float age = mote.age + partial;
            // The age within the life, as a fraction from 0 to 1: age 5 with partial 0.5 and life
            // 20 gives 0.275. The clamp keeps the final partial tick from going past 1.
            float life01 = Mth.m_14036_(age / (float) mote.life, 0.0f, 1.0f);
            float fadeIn = SuperlightBrush.smooth(life01 / mote.fadeIn);
            // envelope clamps fadeOutStart to at most 0.98, so this divisor is at least 0.02. The
            // fade-out input stays negative until life01 passes fadeOutStart.
            float fadeOut = 1.0f - SuperlightBrush.smooth((life01 - mote.fadeOutStart) / (1.0f - mote.fadeOutStart));
            float alpha = mote.alpha * (fadeIn * fadeOut);
            if (mote.flicker > 0.0f) {
                // The sine term runs from 0 to 1, so a flicker of 0.5 swings alpha between 50% and
                // 100%. phase keeps motes spawned at different places from pulsing together.
                alpha *= 1.0f - mote.flicker * (0.5f + 0.5f * Mth.m_14031_(age * 1.9f + mote.phase));
            }
            if (alpha <= 0.003f) continue;

            // The size eases from size0 toward size1 over the mote's life.
            float size = Mth.m_14179_(SuperlightBrush.easeOut(life01), mote.size0, mote.size1);
            // endRgb stays -1 unless fadeTo sets it. Any negative value keeps the colour fixed,
            // and any other value blends toward it over the life.
            int rgb = mote.endRgb < 0 ? mote.rgb : SuperlightBrush.blend(mote.rgb, mote.endRgb, life01);
            VertexConsumer buffer = brush.glow;
            switch (mote.shape) {
                case STREAK -> {
                    Vec3 velocity = mote.velocity(partial);
                    double speed = velocity.m_82553_();
                    // A nearly still streak gets a vertical tail twice its size. Otherwise the
                    // tail trails back along the velocity by the larger of streak and size*3/speed
                    // ticks. For example, size 0.1 and speed 0.05 give 6 ticks, so the tail is 0.3
                    // blocks long.
                    Vec3 tail = speed < 0.0001
                            ? position.m_82492_(0.0, size * 2.0f, 0.0)
                            : position.m_82546_(velocity.m_82490_(Math.max(mote.streak, size * 3.0 / speed)));
                    // The streak narrows to 15% of its width at the tail and has zero alpha there,
                    // so it fades out behind the head.
                    brush.line(buffer, tail, position, size * 0.15, size, rgb, 0.0f, rgb, alpha);
                }
                case GLINT -> brush.glint(buffer, position, size, 4, mote.phase + age * mote.spin, rgb, alpha);
                case FEATHER -> feather(brush, buffer, mote, position, age, size, rgb, alpha);
                default -> brush.sprite(buffer, position, size, rgb, alpha);
            }
        }
    }

    /**
     * The shaft axis turns about spinAxis by angle and the cross axis by 0.7 of angle, so the vane
     * appears to twist as it tumbles.
     */
    private static void feather(SuperlightBrush brush, VertexConsumer buffer, Mote mote, Vec3 position,
                                float age, float size, int rgb, float alpha) {
        double angle = mote.phase + age * mote.spin;
        Vec3 length = SuperlightBrush.rotate(mote.leafAxis, mote.spinAxis, angle);
        Vec3 cross = SuperlightBrush.rotate(mote.leafSide, mote.spinAxis, angle * 0.7);
        // Removes from cross its part along length so the vane stays square to the shaft. If that
        // leaves nothing, it falls back to length×UP, then to X.
        cross = cross.m_82546_(length.m_82490_(cross.m_82526_(length)));
        if (cross.m_82556_() < 1.0e-6) cross = length.m_82537_(SuperlightBrush.UP);
        if (cross.m_82556_() < 1.0e-6) cross = SuperlightBrush.X;
        cross = cross.m_82541_().m_82490_(size * 0.34);
        // The tip sits size ahead and the base 0.9·size behind. Its side points are 0.34·size out,
        // with alpha 0.4 at the base, 0.8 at the sides and full at the tip.
        Vec3 tip = position.m_82549_(length.m_82490_(size));
        Vec3 base = position.m_82546_(length.m_82490_(size * 0.9));
        int vane = SuperlightBrush.blend(rgb, 0xFFFFFF, 0.35f);
        brush.quad(buffer,
                base, rgb, alpha * 0.4f,
                position.m_82549_(cross), vane, alpha * 0.8f,
                tip, rgb, alpha,
                position.m_82546_(cross), vane, alpha * 0.8f);
    }

    /**
     * Holds the current and previous-tick position and velocity for interpolation, plus look and
     * motion settings that the chained setters can change after spawn.
     */
    public static final class Mote {
        private final int shape;
        private double x, y, z, px, py, pz;
        private double vx, vy, vz, pvx, pvy, pvz;
        private final float size0, size1, alpha, phase;
        private final int rgb;
        private final int life;
        private int age;
        private int endRgb = -1;
        /**
         * Defaults: fade in over the first 12% of life, start fading out at 45%, no flicker, 0.94
         * drag, no gravity and no spin.
         */
        private float fadeIn = 0.12f, fadeOutStart = 0.45f, flicker;
        private float drag = 0.94f, gravity, spin, streak = 1.0f;
        private final Vec3 spinAxis, leafAxis, leafSide;

        private Mote(int shape, Vec3 pos, Vec3 vel, float size0, float size1, int rgb, float alpha, int life) {
            this.shape = shape;
            this.x = this.px = pos.f_82479_;
            this.y = this.py = pos.f_82480_;
            this.z = this.pz = pos.f_82481_;
            this.vx = this.pvx = vel.f_82479_;
            this.vy = this.pvy = vel.f_82480_;
            this.vz = this.pvz = vel.f_82481_;
            this.size0 = size0;
            this.size1 = size1;
            this.rgb = rgb;
            this.alpha = alpha;
            this.life = life;
            // The phase comes from the spawn position, so motes spawned at the same point share
            // it. The weighted sum is cut to a long, floorMod keeps it from 0 to 6282 even for
            // negative sums, and dividing by 1000 gives about one turn in radians. For example,
            // position (1,0,0) gives 7919 mod 6283 = 1636, so phase is 1.636.
            this.phase = Math.floorMod(
                    (long) (pos.f_82479_ * 7919.0 + pos.f_82481_ * 104729.0 + pos.f_82480_ * 1301.0),
                    6283L
            ) / 1000.0f;
            float a = phase * 1.7f;
            float b = phase * 2.3f;
            this.spinAxis = new Vec3(Math.sin(a), 0.6 + 0.4 * Math.cos(b), Math.cos(a)).m_82541_();
            this.leafAxis = new Vec3(Math.cos(b), Math.sin(a) * 0.4, Math.sin(b)).m_82541_();
            // If the leaf axis is nearly parallel to the spin axis, their cross product is almost
            // zero, so UP is used as the side direction instead.
            this.leafSide = leafAxis.m_82537_(spinAxis).m_82556_() < 1.0e-4
                    ? SuperlightBrush.UP
                    : leafAxis.m_82537_(spinAxis).m_82541_();
        }

        public Mote fadeTo(int rgb) {
            this.endRgb = rgb;
            return this;
        }

        public Mote envelope(float in, float outStart) {
            // The 0.01 floor keeps the fade-in division in render finite, and the 0.98 cap keeps
            // the fade-out divisor above zero.
            this.fadeIn = Math.max(0.01f, in);
            this.fadeOutStart = Mth.m_14036_(outStart, 0.0f, 0.98f);
            return this;
        }

        public Mote flicker(float amount) {
            this.flicker = Mth.m_14036_(amount, 0.0f, 1.0f);
            return this;
        }

        /**
         * Each tick multiplies every velocity component by drag and then adds gravity to vy.
         */
        public Mote physics(float drag, float gravity) {
            this.drag = drag;
            this.gravity = gravity;
            return this;
        }

        public Mote spin(float spin) {
            this.spin = spin;
            return this;
        }

        public Mote streak(float ticks) {
            this.streak = ticks;
            return this;
        }

        /**
         * Copies the current state into the previous fields before moving, so render can
         * interpolate across the tick. The position advances by the old velocity, and the velocity
         * is damped afterward. With life 3 the mote survives two ticks and is dropped on the
         * third.
         */
        private boolean tick() {
            px = x;
            py = y;
            pz = z;
            pvx = vx;
            pvy = vy;
            pvz = vz;
            x += vx;
            y += vy;
            z += vz;
            vx *= drag;
            vy = vy * drag + gravity;
            vz *= drag;
            return ++age < life;
        }

        /**
         * partial 0 gives the previous tick's position and 1 gives the current one.
         */
        private Vec3 position(float partial) {
            return new Vec3(Mth.m_14139_(partial, px, x), Mth.m_14139_(partial, py, y), Mth.m_14139_(partial, pz, z));
        }

        private Vec3 velocity(float partial) {
            return new Vec3(Mth.m_14139_(partial, pvx, vx), Mth.m_14139_(partial, pvy, vy), Mth.m_14139_(partial, pvz, vz));
        }
    }
}
