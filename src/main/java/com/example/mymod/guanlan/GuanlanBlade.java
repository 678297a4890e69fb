/*
 * Produces keyframed first-person blade poses for each Guanlan action, using only JOML math.
 * sample prepends the caller's entry pose at time 0 to the action's authored keys. It interpolates
 * position with Catmull-Rom, rotation with slerp and scale linearly. After the last key it holds
 * until the action's hold time, then blends back to VANILLA with a downward dip. The other public
 * helpers derive blade points, the flat normal, and mirrored or offset poses from a Pose.
 */
package com.example.mymod.guanlan;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Pure Guanlan blade poses. It imports no Minecraft client or entity type. */
public final class GuanlanBlade {
    public static final double MODEL_GRIP = 0.19;
    public static final double MODEL_TIP = 0.97;

    public
    record Pose(double x, double y, double z, Quaterniond rotation, double scale) {
        public Vector3d position() {
            return new Vector3d(x, y, z);
        }
    }

    public

    enum Action {
        /**
         * The arguments are hold, ret and dip. hold is the age at which the return to VANILLA
         * starts, ret is how long that return lasts, and dip is the peak drop of that arc. They
         * use the same time units as key times and sample's age.
         */
        SLASH_1(10, 6, 0.50), SLASH_2(10, 6, 0.50), SLASH_3(11, 7, 0.50), STILL(40, 5, 0.25),
        BLOCK_RING(12, 5, 0.50), RELEASE_RING(6, 6, 0.55), BLOCK_HEAVEN(12, 5, 0.50),
        RELEASE_HEAVEN(7, 6, 0.30), RETURN(0, 5, 0.25);

        public final double hold;
        public final double ret;
        public final double dip;

        Action(double hold, double ret, double dip) {
            this.hold = hold;
            this.ret = ret;
            this.dip = dip;
        }

        /**
         * At age hold + ret the return blend reaches u = 1, so the pose equals VANILLA from then
         * on.
         */
        public double life() {
            return hold + ret;
        }

        public boolean isSlash() {
            return this == SLASH_1 || this == SLASH_2 || this == SLASH_3;
        }

        public boolean isRelease() {
            return this == RELEASE_RING || this == RELEASE_HEAVEN;
        }
    }

    private

    enum Ease {
        IN_OUT, IN, OUT, OUT3, LINEAR
    }

    private

    record Key(double t, Pose pose, Ease ease) {
    }

    /**
     * Every action's return blend ends at this pose.
     */
    public static final Pose VANILLA = key(0.6306, -0.6001, -0.7513, 0, -20, -90, 0.68);

    /**
     * Key times must rise strictly within each array, because sample divides by the gap between
     * neighbouring keys. Each action's hold also sits at or beyond its last key time.
     */
    private static final Key[] SLASH_1 = {
            k(1.30, 0.50, -0.26, -0.68, -100, -25, -60, 0.72, Ease.IN_OUT),
            k(1.95, 0.32, -0.30, -0.84, -92, 45, -30, 0.72, Ease.IN),
            k(2.25, 0.14, -0.32, -0.88, 0, 86, -15, 0.72, Ease.LINEAR),
            k(2.55, -0.06, -0.33, -0.88, 90, 62, 0, 0.72, Ease.LINEAR),
            k(3.10, -0.32, -0.34, -0.78, 100, 20, 0, 0.72, Ease.OUT),
            k(5.30, -0.36, -0.37, -0.74, 108, 8, 0, 0.72, Ease.OUT)
    };
    private static final Key[] SLASH_2 = {
            k(1.20, -0.36, -0.40, -0.72, 138, -18, 4, 0.72, Ease.IN_OUT),
            k(2.10, -0.02, -0.24, -0.86, 20, 10, 8, 0.72, Ease.IN),
            k(3.10, 0.34, -0.30, -0.76, -58, 8, 6, 0.72, Ease.OUT),
            k(5.30, 0.38, -0.33, -0.72, -62, 6, 0, 0.72, Ease.OUT)
    };
    private static final Key[] SLASH_3 = {
            k(1.60, 0.46, 0.00, -0.62, -25, -30, -70, 0.72, Ease.IN_OUT),
            k(2.40, 0.16, -0.16, -0.84, 40, 15, -30, 0.72, Ease.IN),
            k(3.20, -0.22, -0.38, -0.80, 120, 14, -12, 0.72, Ease.OUT),
            k(5.80, -0.28, -0.38, -0.76, 114, 8, -8, 0.72, Ease.OUT)
    };

    public static final Pose GUARD = key(0.36, -0.40, -0.56, 86, 12, -12, 0.90);
    /**
     * This single key eases from the entry pose into GUARD, and the pose is held there until age
     * 40.
     */
    private static final Key[] STILL = {new Key(2.50, GUARD, Ease.OUT3)};
    private static final Pose STRUCK = key(0.40, -0.44, -0.52, 86, 16, -16, 0.90);
    /**
     * The block keys snap to the struck pose by time 1.0 with a cubic ease-out, then drift to a
     * ready pose.
     */
    private static final Key[] BLOCK_RING = {
            new Key(1.00, STRUCK, Ease.OUT3),
            k(6.50, 0.52, -0.26, -0.62, -35, -24, -70, 0.80, Ease.IN_OUT)
    };
    private static final Key[] RELEASE_RING = {
            k(0.55, 0.36, -0.34, -0.82, -92, 45, -30, 0.80, Ease.IN),
            k(0.95, 0.14, -0.38, -0.88, 0, 86, -15, 0.80, Ease.LINEAR),
            k(1.35, -0.10, -0.40, -0.86, 90, 58, 0, 0.80, Ease.LINEAR),
            k(1.90, -0.40, -0.40, -0.72, 104, 14, 0, 0.80, Ease.OUT),
            k(4.00, -0.44, -0.43, -0.68, 110, 6, 0, 0.80, Ease.OUT)
    };
    private static final Key[] BLOCK_HEAVEN = {
            new Key(1.00, STRUCK, Ease.OUT3),
            k(6.50, 0.44, 0.06, -0.52, 20, -50, -80, 0.80, Ease.IN_OUT)
    };
    private static final Key[] RELEASE_HEAVEN = {
            k(0.80, 0.22, -0.14, -0.80, 10, 40, -80, 0.80, Ease.IN),
            k(1.50, 0.06, -0.50, -0.80, -5, 120, -85, 0.80, Ease.OUT),
            k(4.50, 0.05, -0.53, -0.78, -5, 126, -85, 0.80, Ease.OUT)
    };
    /**
     * With no keys, sample's only key is the entry pose at time 0. Since hold is 0, any age from 0
     * blends straight from the entry pose to VANILLA over 5.
     */
    private static final Key[] RETURN = {};

    private

    GuanlanBlade() {
    }

    /**
     * Angles are in degrees. Because JOML post-multiplies, a transformed vector gets twist about Y
     * first, then the negated depth about X, then clock about Z.
     */
    public static Pose key(double x, double y, double z, double clock, double depth, double twist, double scale) {
        Quaterniond rotation = new Quaterniond()
                .rotateZ(Math.toRadians(clock)).rotateX(Math.toRadians(-depth)).rotateY(Math.toRadians(twist));
        return new Pose(x, y, z, rotation, scale);
    }

    private static Key k(
            double t,
            double x,
            double y,
            double z,
            double clock,
            double depth,
            double twist,
            double scale,
            Ease ease
    ) {
        return new Key(t, key(x, y, z, clock, depth, twist, scale), ease);
    }

    private static Key[] keys(Action action) {
        return switch (action) {
            case SLASH_1 -> SLASH_1;
            case SLASH_2 -> SLASH_2;
            case SLASH_3 -> SLASH_3;
            case STILL -> STILL;
            case BLOCK_RING -> BLOCK_RING;
            case RELEASE_RING -> RELEASE_RING;
            case BLOCK_HEAVEN -> BLOCK_HEAVEN;
            case RELEASE_HEAVEN -> RELEASE_HEAVEN;
            case RETURN -> RETURN;
        };
    }

    /**
     * Returns the time of the first authored key, or 0 for RETURN.
     */
    public static double entryTime(Action action) {
        Key[] keys = keys(action);
        return keys.length == 0 ? 0.0 : keys[0].t;
    }

    /**
     * Returns the age at which each slash or release is taken to land, and 0 for actions with no
     * strike.
     */
    public static double strikeTime(Action action) {
        return switch (action) {
            case SLASH_1 -> 2.30;
            case SLASH_2 -> 2.10;
            case SLASH_3 -> 2.50;
            case RELEASE_RING -> 1.00;
            case RELEASE_HEAVEN -> 1.20;
            default -> 0.0;
        };
    }

    /**
     * The entry pose becomes a linear key at time 0, so motion always starts from where the blade
     * currently is.
     */
    public static Pose sample(Action action, double age, Pose entry) {
        Key[] authored = keys(action);
        Key[] keys = new Key[authored.length + 1];
        keys[0] = new Key(0.0, entry, Ease.LINEAR);
        System.arraycopy(authored, 0, keys, 1, authored.length);
        Key last = keys[keys.length - 1];
        // The first branch holds the final key until hold. After that, position, rotation and
        // scale are smoothstepped toward VANILLA. As an example, STILL at age 42.5 has u = 0.5 and
        // dip = 0.25, which lowers y by 0.25 and raises z by 0.075.
        if (age >= last.t) {
            if (age < action.hold) return last.pose;
            double u = smooth(Math.min(1.0, (age - action.hold) / action.ret));
            Pose from = last.pose;
            double dip = Math.sin(Math.PI * u) * action.dip;
            return new Pose(
                    lerp(from.x, VANILLA.x, u), lerp(from.y, VANILLA.y, u) - dip,
                    lerp(from.z, VANILLA.z, u) + dip * 0.30, new Quaterniond(from.rotation).slerp(VANILLA.rotation, u),
                    lerp(from.scale, VANILLA.scale, u)
            );
        }

        int i = 0;
        while (i < keys.length - 2 && age >= keys[i + 1].t) i++;
        Key start = keys[i];
        Key end = keys[i + 1];
        double u = ease(end.ease, (age - start.t) / (end.t - start.t));
        // The outer neighbours are clamped at both ends, so the first and last spans reuse their
        // endpoint as the missing control point.
        Pose before = keys[Math.max(0, i - 1)].pose;
        Pose after = keys[Math.min(keys.length - 1, i + 2)].pose;
        return new Pose(
                catmull(before.x, start.pose.x, end.pose.x, after.x, u),
                catmull(before.y, start.pose.y, end.pose.y, after.y, u),
                catmull(before.z, start.pose.z, end.pose.z, after.z, u),
                new Quaterniond(start.pose.rotation).slerp(end.pose.rotation, u),
                lerp(start.pose.scale, end.pose.scale, u)
        );
    }

    /**
     * Measures along the blade's local +Y, scaled by pose.scale. A fraction of 1 at scale 0.72
     * gives about 0.794, which is then rotated and moved to the pose position.
     */
    public static Vector3d bladePoint(Pose pose, double fraction) {
        double along = 0.78 * Math.sqrt(2.0) * fraction * pose.scale;
        Vector3d local = new Vector3d(0.0, along, 0.0);
        pose.rotation.transform(local);
        return local.add(pose.x, pose.y, pose.z);
    }

    /**
     * Returns the blade's local +Z rotated into the pose, which is the normal of the flat of the
     * blade.
     */
    public static Vector3d flatNormal(Pose pose) {
        return pose.rotation.transform(new Vector3d(0.0, 0.0, 1.0));
    }

    /**
     * Reflects the pose across the x = 0 plane by negating x and the quaternion's y and z
     * components.
     */
    public static Pose mirrored(Pose pose) {
        Quaterniond q = pose.rotation;
        return new Pose(-pose.x, pose.y, pose.z, new Quaterniond(q.x, -q.y, -q.z, q.w), pose.scale);
    }

    public static Pose offset(Pose pose, double dx, double dy, double dz, Quaterniond extra) {
        // extra is post-multiplied, so it rotates in the pose's local frame.
        return new Pose(pose.x + dx, pose.y + dy, pose.z + dz, new Quaterniond(pose.rotation).mul(extra), pose.scale);
    }

    private static double ease(Ease ease, double t) {
        // Input is clamped to [0, 1] so that ages slightly outside a span cannot overshoot.
        double u = Math.max(0.0, Math.min(1.0, t));
        return switch (ease) {
            case IN -> u * u;
            case OUT -> 1 - (1 - u) * (1 - u);
            case OUT3 -> 1 - Math.pow(1 - u, 3);
            case IN_OUT -> smooth(u);
            case LINEAR -> u;
        };
    }

    private static double smooth(double u) {
        // Smoothstep has zero slope at both ends, mapping 0, 0.5 and 1 to themselves.
        return u * u * (3 - 2 * u);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * This is a uniform Catmull-Rom segment that returns p1 at u = 0 and p2 at u = 1, with
     * tangents taken from p0 and p3.
     */
    private static double catmull(double p0, double p1, double p2, double p3, double u) {
        return 0.5 * (2 * p1 + (-p0 + p2) * u + (2 * p0 - 5 * p1 + 4 * p2 - p3) * u * u + (-p0 + 3 * p1 - 3 * p2 + p3) * u * u * u);
    }
}
