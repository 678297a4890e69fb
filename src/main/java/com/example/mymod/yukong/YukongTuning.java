/*
 * Holds tick counts, speeds, pose, collision and sound constants for the Yukong code, plus helpers
 * that shape vertical speed during Charge and set the pitch and volume of stride sounds. Other
 * classes read the extra-input buffer, the airborne gate, the stride arc, the collision sampling
 * and the skim limits from here.
 */
package com.example.mymod.yukong;

/** Tunable presentation and server movement values. */
public final class YukongTuning {
    public static final int CHARGE_TICKS = 10;
    public static final int STEP_TICKS = 12;
    /**
     * ExtraInputPolicy accepts a queued request only in the last 4 ticks of an active step.
     */
    public static final int EXTRA_INPUT_BUFFER_TICKS = 4;
    public static final int RELIABLE_LANDING_TICKS = 2;
    public static final int MIN_AIRBORNE_TICKS_BEFORE_KICKOFF = 2;

    public static final int KICKOFF_LIFT_TICKS = 3;
    public static final double KICKOFF_VERTICAL_SPEED = 0.58;

    // During the first Charge ticks the vertical speed decays but keeps at least a minimum lift.
    public static final double KICKOFF_LIFT_DAMPING = 0.82;
    public static final double KICKOFF_MIN_LIFT_SPEED = 0.16;

    public static final double CHARGE_VERTICAL_DAMPING = 0.36;
    public static final double CHARGE_HOVER_BIAS = 0.012;
    public static final double CHARGE_MIN_VERTICAL_SPEED = -0.045;
    public static final double CHARGE_MAX_VERTICAL_SPEED = 0.105;

    public static final double STEP_HORIZONTAL_SPEED = 1.85;
    public static final double STRIDE_SURGE = 0.16;
    /**
     * MotionProfile's arc peaks at 1.5 blocks at 38% of stride progress.
     */
    public static final double STEP_ARC_HEIGHT = 1.50;
    public static final double STEP_ARC_APEX = 0.38;

    public static final double COLLISION_SAMPLE_DISTANCE = 0.45;
    /**
     * With 0.15 increments, the solver tries at most six lifts, from 0.15 to 0.90.
     */
    public static final double SKIM_MAX_LIFT = 0.90;
    public static final double SKIM_LIFT_INCREMENT = 0.15;
    public static final double COLLISION_REBOUND_SPEED = 0.26;
    public static final double COLLISION_REBOUND_LIFT = 0.12;
    public static final double KNOCKBACK_RESISTANCE = 0.90;
    public static final double FOOTHOLD_LATERAL_OFFSET = 0.36;
    public static final double VISUAL_RENDER_DISTANCE = 96.0;

    // Third- and first-person pose values.
    public static final float POSE_WALK_SPEED = 0.68f;
    public static final float POSE_WALK_SPEED_BURST = 0.08f;
    public static final float POSE_CHARGE_PITCH_DEGREES = 7.0f;
    public static final float POSE_STEP_PITCH_DEGREES = 7.0f;
    public static final float POSE_STEP_PITCH_BURST_DEGREES = 8.0f;
    public static final float POSE_RECOVERY_PITCH_DEGREES = 5.0f;
    public static final float POSE_BODY_ROLL_DEGREES = 7.0f;
    public static final float POSE_STEP_LIFT_DISTANCE = 0.12f;
    public static final int POSE_SETTLE_TICKS = 8;
    public static final float FIRST_PERSON_SWAY_DISTANCE = 0.022f;
    public static final float FIRST_PERSON_DIP_DISTANCE = 0.045f;
    public static final float FIRST_PERSON_ROLL_DEGREES = 2.8f;

    // Sound timing and levels.
    public static final int RUSH_SOUND_DELAY_TICKS = 2;
    public static final float CHARGE_SOUND_VOLUME = 0.44f;
    public static final float CHARGE_SOUND_PITCH = 1.0f;
    public static final float STEP_SOUND_VOLUME = 0.68f;
    public static final float RUSH_SOUND_VOLUME = 0.48f;
    public static final float WIND_SOUND_VOLUME = 0.3f;
    public static final float LAND_SOUND_VOLUME = 0.62f;
    public static final float IMPACT_SOUND_VOLUME = 0.72f;

    private YukongTuning() {
    }

    /**
     * For example, 0.5 gives 0.192, capped to 0.105; -0.3 gives -0.096, raised to -0.045; and 0
     * gives 0.012.
     */
    public static double dampedChargeVerticalSpeed(double currentVerticalSpeed) {
        double damped = currentVerticalSpeed * CHARGE_VERTICAL_DAMPING + CHARGE_HOVER_BIAS;
        return Math.max(CHARGE_MIN_VERTICAL_SPEED, Math.min(CHARGE_MAX_VERTICAL_SPEED, damped));
    }

    /**
     * Keeps a decaying startup lift for the first kickoff ticks, then applies the damped hover speed.
     */
    public static double controlledChargeVerticalSpeed(double currentVerticalSpeed, int chargeTick) {
        // This applies at ticks 0, 1 and 2 only. Fed 0.58 and then each previous result, it gives
        // 0.4756, 0.39 and 0.32, then about 0.127 capped to 0.105 at tick 3. A falling speed is
        // raised to at least 0.16.
        if (chargeTick < KICKOFF_LIFT_TICKS) {
            return Math.max(KICKOFF_MIN_LIFT_SPEED, currentVerticalSpeed * KICKOFF_LIFT_DAMPING);
        }
        return dampedChargeVerticalSpeed(currentVerticalSpeed);
    }

    /**
     * Left and right strides get different base pitches that rise with later steps; the final stride
     * uses a fixed lower pitch.
     */
    public static float stepSoundPitch(int stepIndex, boolean finalStride) {
        if (finalStride) {
            return 0.86f;
        }
        // The base tone follows what isLeftStride reports. From index 3 on, pitch rises 0.025 per
        // step, so a left-reported stride at index 4 gives 0.98 + 0.05 = 1.03.
        float leftRightTone = YukongAttunements.isLeftStride(stepIndex) ? 0.98f : 1.05f;
        return leftRightTone + 0.025f * Math.max(0, stepIndex - 2);
    }

    public static float stepSoundVolume(boolean finalStride) {
        // The final stride gives 0.68 × 1.16 ≈ 0.789.
        return STEP_SOUND_VOLUME * (finalStride ? 1.16f : 1.0f);
    }

    // Same left/right pitch ladder for the rush cue, with its own base tones.
    public static float rushSoundPitch(int stepIndex, boolean finalStride) {
        if (finalStride) {
            return 0.92f;
        }
        float leftRightTone = YukongAttunements.isLeftStride(stepIndex) ? 1.0f : 1.08f;
        // Pitch rises 0.02 per step past index 2, so a right-reported stride at index 3 gives
        // 1.10.
        return leftRightTone + 0.02f * Math.max(0, stepIndex - 2);
    }

    public static float rushSoundVolume(boolean finalStride) {
        // The final stride gives 0.48 × 1.08 ≈ 0.518.
        return RUSH_SOUND_VOLUME * (finalStride ? 1.08f : 1.0f);
    }
}
