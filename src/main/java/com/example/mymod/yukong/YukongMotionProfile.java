package com.example.mymod.yukong;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Horizontal travel and vertical arc profile of a single stride. */
public final class YukongMotionProfile {
    private YukongMotionProfile() {
    }

    public static Vec3 stepVelocity(int stepIndex, int tick, float lockedYaw) {
        return stepVelocity(stepIndex, tick, lockedYaw, 0);
    }

    /** Per-tick velocity of a stride whose duration, distance and speed come from the attunement mask. */
    public static Vec3 stepVelocity(int stepIndex, int tick, float lockedYaw, int attunementMask) {
        // The tick is clamped into the stride's duration, so ticks outside it repeat the first or
        // last tick's velocity.
        int safeTick = Mth.m_14045_(tick, 0,
                YukongAttunements.duration(attunementMask) - 1);
        double horizontalDistance = YukongAttunements.distance(attunementMask);
        // This is the stride's length in ticks at the attuned speed; once progress passes 1, start
        // and end are both capped and movement stops.
        double modifiedDuration = horizontalDistance / YukongAttunements.speed(attunementMask);
        double start = Math.min(1.0, safeTick / modifiedDuration);
        double end = Math.min(1.0, (safeTick + 1) / modifiedDuration);
        // Each tick moves by the change in travel, so the ticks of a stride add up to exactly the
        // full distance.
        double horizontalDelta = horizontalDistance * (travel(end) - travel(start));
        // Height uses the same per-tick differences, so the total rise over a finished stride is
        // zero.
        double heightDelta = stepHeight(end) - stepHeight(start);
        Vec3 forward = forward(lockedYaw);
        return new Vec3(forward.f_82479_ * horizontalDelta, heightDelta, forward.f_82481_ * horizontalDelta);
    }

    /** Fraction of the stride distance covered at the given progress; starts fast and eases out. */
    public static double travel(double progress) {
        double t = Mth.m_14008_(progress, 0.0, 1.0);
        // At t=0 the slope is 1.16 and at t=1 it is 0.84, and travel(1) is exactly 1.0.
        return 1.16 * t - 0.16 * t * t;
    }

    /** Relative speed at the given progress, the derivative of {@link #travel(double)}. */
    public static double speedFactor(double progress) {
        double t = Mth.m_14008_(progress, 0.0, 1.0);
        return 1.0 + 0.16 * (1.0 - 2.0 * t);
    }

    /** Height of the stride arc, peaking at the apex progress and returning to zero at the end. */
    public static double stepHeight(double progress) {
        double t = Mth.m_14008_(progress, 0.0, 1.0);
        double apex = YukongTuning.STEP_ARC_APEX;
        // Splitting the arc at the apex makes the sine peak at apex progress; with apex 0.38 the
        // rise takes 38% of the stride.
        double arcProgress = t < apex
                ? 0.5 * t / apex
                : 0.5 + 0.5 * (t - apex) / (1.0 - apex);
        return YukongTuning.STEP_ARC_HEIGHT * Math.sin(Math.PI * arcProgress);
    }

    /** Sign of the slope of {@link #stepHeight(double)}: positive before the apex, negative after. */
    public static double verticalTendency(double progress) {
        double t = Mth.m_14008_(progress, 0.0, 1.0);
        double apex = YukongTuning.STEP_ARC_APEX;
        return t < apex
                ? Math.cos(0.5 * Math.PI * t / apex)
                : -Math.sin(0.5 * Math.PI * (t - apex) / (1.0 - apex));
    }

    /** Vanilla Minecraft forward vector for the camera's locked yaw. */
    public static Vec3 forward(float lockedYaw) {
        double radians = Math.toRadians(lockedYaw);
        // Yaw 0 points toward +Z and yaw 90 toward -X.
        return new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
    }

    /** Sums the stride's displacement from the given tick to the end of the stride. */
    public static Vec3 remainingDisplacement(int stepIndex, int fromTick, float lockedYaw,
            int attunementMask) {
        Vec3 displacement = Vec3.f_82478_;
        // A negative fromTick starts at 0, and a fromTick at or past the duration returns zero.
        for (int tick = Math.max(0, fromTick); tick < YukongAttunements.duration(attunementMask); tick++) {
            displacement = displacement.m_82549_(stepVelocity(stepIndex, tick, lockedYaw, attunementMask));
        }
        return displacement;
    }

    /**
     * This uses the base stride with no attunements, summing horizontal length over STEP_TICKS.
     */
    public static double horizontalDistancePerStep() {
        double distance = 0.0;
        for (int tick = 0; tick < YukongTuning.STEP_TICKS; tick++) {
            Vec3 velocity = stepVelocity(0, tick, 0.0f);
            distance += Math.hypot(velocity.f_82479_, velocity.f_82481_);
        }
        return distance;
    }
}
