/*
 * Maps a phase and clamped progress to a Frame holding walk-animation position and speed, body
 * pitch, roll, lift and a first-person pulse. Walk positions form one continuous track: Charge
 * eases up to the left contact, each stride advances by a half stride, and Recovery holds the
 * neutral value where the final stride ended.
 */
package com.example.mymod.yukong;

import net.minecraft.util.Mth;

/**
 * Pose samples for the Charge, Step and Recovery phases, expressed as vanilla walk-animation
 * positions, walk speed, body pitch, roll and lift.
 */
public final class YukongPoseProfile {
    public enum Phase {
        CHARGE,
        STEP,
        RECOVERY
    }

    private static final float VANILLA_WALK_FREQUENCY = 0.6662f;
    /**
     * These positions are HALF_STRIDE times -0.5, 0, 1, 2, 2.5 and 1.5. HALF_STRIDE equals π /
     * 0.6662 to the digits shown.
     */
    private static final float NEUTRAL_BEFORE_LEFT = -2.357845f;
    private static final float LEFT_CONTACT = 0.0f;
    private static final float RIGHT_CONTACT = 4.71569f;
    private static final float SECOND_LEFT_CONTACT = 9.43138f;
    private static final float NEUTRAL_AFTER_LEFT = 11.789226f;
    private static final float NEUTRAL_AFTER_RIGHT = 7.073535f;
    private static final float HALF_STRIDE = 4.71569f;

    private YukongPoseProfile() {
    }

    public static Frame sample(Phase phase, int stepIndex, float progress) {
        // Index 0 gives a left stride, 1 a right stride and 2 the final left stride; higher
        // indexes act as 2 and negatives act as 0.
        int clamped = Mth.m_14045_(stepIndex, 0, 2);
        return sample(phase, clamped != 1, clamped == 2, progress);
    }

    public static Frame sample(Phase phase, boolean leftStride, boolean finalStride, float progress) {
        float x = Mth.m_14036_(progress, 0.0f, 1.0f);
        float ease = smooth(x);
        return switch (phase) {
            case CHARGE -> charge(ease, x);
            case STEP -> step(leftStride, finalStride, x);
            case RECOVERY -> recovery(ease, x, leftStride);
        };
    }

    private static Frame charge(float ease, float x) {
        return new Frame(
                Mth.m_14179_(ease, NEUTRAL_BEFORE_LEFT, LEFT_CONTACT),
                YukongTuning.POSE_WALK_SPEED * ease,
                YukongTuning.POSE_CHARGE_PITCH_DEGREES * ease,
                -YukongTuning.POSE_BODY_ROLL_DEGREES * ease,
                0.0f,
                Mth.m_14031_(x * (float) Math.PI));
    }

    private static Frame step(boolean leftStride, boolean finalStride, float x) {
        float from;
        // Position ranges are: first left 0 to 4.71569, right 4.71569 to 9.43138, and final left
        // 9.43138 to about 11.789226 (NEUTRAL_AFTER_LEFT). A final right stride from the boolean
        // overload ends at 7.073535 (NEUTRAL_AFTER_RIGHT).
        if (leftStride && !finalStride) {
            // Continue from the position where Charge ends.
            from = 0.0f;
        } else {
            from = leftStride ? SECOND_LEFT_CONTACT : RIGHT_CONTACT;
        }
        float to = from + (finalStride ? 0.5f * HALF_STRIDE : HALF_STRIDE);
        float side = leftStride ? -1.0f : 1.0f;
        float fromRoll = side * YukongTuning.POSE_BODY_ROLL_DEGREES;
        float toRoll = finalStride ? 0.0f : -fromRoll;
        // Travel finishes at 82% of progress and then holds. Rush peaks at progress 0.24 and is
        // zero from 0.48 on, so pitch tops out there at 7 + 8 = 15 degrees.
        float travel = smooth(Mth.m_14036_(x / 0.82f, 0.0f, 1.0f));
        float arc = Mth.m_14031_(x * (float) Math.PI);
        float rush = Mth.m_14031_((float) Math.PI * Mth.m_14036_(x / 0.48f, 0.0f, 1.0f));
        float pitch = YukongTuning.POSE_STEP_PITCH_DEGREES + YukongTuning.POSE_STEP_PITCH_BURST_DEGREES * rush;
        if (finalStride) {
            // The final stride blends its pitch toward the 5-degree recovery pitch as travel
            // completes.
            pitch = Mth.m_14179_(travel, pitch, YukongTuning.POSE_RECOVERY_PITCH_DEGREES);
        }
        return new Frame(
                Mth.m_14179_(travel, from, to),
                YukongTuning.POSE_WALK_SPEED * (1.0f - 0.35f * arc) + YukongTuning.POSE_WALK_SPEED_BURST * rush,
                pitch,
                Mth.m_14179_(travel, fromRoll, toRoll),
                YukongTuning.POSE_STEP_LIFT_DISTANCE * arc,
                rush);
    }

    private static Frame recovery(float ease, float x, boolean afterLeft) {
        // At progress 1 calm is 0, so walk speed, pitch and pulse fade to zero while the position
        // stays fixed.
        float calm = 1.0f - ease;
        return new Frame(
                afterLeft ? NEUTRAL_AFTER_LEFT : NEUTRAL_AFTER_RIGHT,
                YukongTuning.POSE_WALK_SPEED * calm,
                YukongTuning.POSE_RECOVERY_PITCH_DEGREES * calm,
                0.0f,
                0.0f,
                Mth.m_14031_(x * (float) Math.PI) * calm);
    }

    /**
     * This is smoothstep 3x² − 2x³: 0 and 1 at the ends with zero slope there, and 0.5 at the
     * middle.
     */
    private static float smooth(float value) {
        return value * value * (3.0f - 2.0f * value);
    }

    public record Frame(
            float walkPosition,
            float walkSpeed,
            float bodyPitchDegrees,
            float bodyRollDegrees,
            float bodyLift,
            float firstPersonPulse) {
    }
}
