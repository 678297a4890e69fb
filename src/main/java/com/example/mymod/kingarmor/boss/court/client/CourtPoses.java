/*
 * Poses epilogue court NPCs by editing a HumanoidModel's part fields and the render PoseStack from
 * each figure's CourtState. apply is the main entry: it lowers and bends the figure into its seat,
 * sets idle arm motion, sets the gaze, adds breathing and then layers any running gesture on top,
 * so each later step builds on the angles the earlier ones leave. rotate tips recliners over and
 * headroom gives the matching vertical offset, both read from the same seat value. The static
 * portrait flag is shared by every call and turns off seating and reclining.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.OldKingdomLegionEntity;
import com.example.mymod.kingarmor.boss.court.CourtFigure;
import com.example.mymod.kingarmor.boss.court.CourtGesture;
import com.example.mymod.kingarmor.boss.court.CourtPose;
import com.example.mymod.kingarmor.boss.court.CourtState;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

/**
 * Seated poses, hand idles and gestures for epilogue NPCs.
 */
public final class CourtPoses {

    /** Set while rendering a portrait; seating and reclining are skipped then. */
    static boolean portrait;

    private CourtPoses() {
    }

    /**
     * True only for NewKingBossEntity or OldKingdomLegionEntity instances flagged as epilogue
     * NPCs; apply, rotate and headroom all return early or give 0 when this is false.
     */
    public static boolean active(LivingEntity entity) {
        return entity instanceof NewKingBossEntity king && king.isEpilogueNpc()
                || entity instanceof OldKingdomLegionEntity legion && legion.isEpilogueNpc();
    }

    /** Clear the head and body x/z offsets and roll. */
    public static void reset(HumanoidModel<?> model) {
        model.f_102808_.f_104200_ = 0.0F;
        model.f_102808_.f_104202_ = 0.0F;
        model.f_102808_.f_104205_ = 0.0F;
        model.f_102810_.f_104200_ = 0.0F;
        model.f_102810_.f_104202_ = 0.0F;
        model.f_102810_.f_104205_ = 0.0F;
        // Runs after the head fields are cleared, so whatever m_104315_ takes from f_102808_
        // reflects the reset values.
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /** Pose the model from the figure's court state. */
    public static void apply(HumanoidModel<?> model, LivingEntity entity, float age) {
        // Needs both an epilogue NPC and a CourtFigure; an active entity that is not a CourtFigure
        // is left unposed.
        if (!active(entity) || !(entity instanceof CourtFigure figure)) {
            return;
        }
        final CourtState state = figure.courtState();
        CourtPose pose = state.pose();
        Minecraft mc = Minecraft.m_91087_();
        // With no client level loaded the game time falls back to 0; it is only used, with the
        // partial tick, to ask the state for the gesture's age.
        long gameTime = mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        float partial = mc.m_91296_();
        float time = age;
        // Limb movement above 0.05 counts as walking; a walking figure keeps its own leg and arm
        // animation and only gets gaze, breathing and gestures.
        boolean walking = entity.f_267362_.m_267731_() > 0.05F;

        // Portraits skip seating, but the hand idles below still run for them.
        if (!portrait && !walking) {
            seat(model, pose, time);
        }
        if (!walking) {
            hands(model, pose, time);
        }
        // Gaze is only forced when the figure is not attending; DOWN and UP set a constant pitch,
        // while any other gaze writes the current pitch back unchanged.
        if (!state.attending()) {
            ModelPart head = model.f_102808_;
            float look;
            switch (pose.gaze) {
                case DOWN -> look = 0.3F;
                // If toss(time) reaches 1 the pitch is -0.58 - 0.25 = -0.83; during the resting
                // half of the toss cycle it stays at -0.58.
                case UP -> look = -0.58F + (pose.hands == CourtPose.Hands.TOSS ? -0.25F * toss(time) : 0.0F);
                default -> look = head.f_104203_;
            }
            head.f_104203_ = look;
        }
        // Slow breathing on the body and arms.
        float breath = Mth.m_14031_(time * 0.055F);
        // Breathing is added on top of the seat and hand angles rather than replacing them, and
        // the two arms get opposite roll offsets.
        model.f_102810_.f_104203_ += breath * 0.012F;
        model.f_102811_.f_104205_ += breath * 0.018F;
        model.f_102812_.f_104205_ -= breath * 0.018F;
        // A negative gesture time means no gesture is running; the gesture comes last so it can
        // add to or blend over the seated and idle angles.
        float gestureTime = state.gestureAge(gameTime, partial);
        if (gestureTime >= 0.0F) {
            gesture(model, state.gesture(), gestureTime);
        }
        // Repeated here because seating, gaze, breathing and gestures may all have changed
        // f_102808_ since the start of apply.
        model.f_102809_.m_104315_(model.f_102808_);
    }

    /** Tip a reclining figure onto its back. */
    public static void rotate(LivingEntity entity, PoseStack pose) {
        if (portrait || !active(entity) || !(entity instanceof CourtFigure figure)) {
            return;
        }
        // Only the RECLINE seat is tipped; headroom's -1.55 offset belongs to the same seat.
        if (figure.courtState().pose().seat != CourtPose.Seat.RECLINE) {
            return;
        }
        // Order matters: shift up 0.16, rotate -90 degrees about Axis.f_252529_, then shift -0.95,
        // so the last shift runs along the rotated frame rather than straight down.
        pose.m_252880_(0.0F, 0.16F, 0.0F);
        pose.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
        pose.m_252880_(0.0F, -0.95F, 0.0F);
    }

    /** Vertical offset for the figure's current seat. */
    public static float headroom(LivingEntity entity) {
        if (!active(entity) || !(entity instanceof CourtFigure figure)) {
            return 0.0F;
        }
        // Ledge, bench and ground share one drop, crouch drops less and recline the most; any
        // other seat gets 0, as do inactive entities.
        return switch (figure.courtState().pose().seat) {
            case LEDGE, BENCH, GROUND -> -0.72F;
            case CROUCH -> -0.4F;
            case RECLINE -> -1.55F;
            default -> 0.0F;
        };
    }

    /** Lower the parts and set the legs for the seat type. */
    private static void seat(HumanoidModel<?> model, CourtPose pose, float time) {
        // LEDGE, BENCH and GROUND drop every part by 12 and CROUCH by 6, the same amount for each
        // part so they stay aligned; RECLINE leaves heights alone.
        switch (pose.seat) {
            case LEDGE -> {
                lower(model, 12F);
                legs(model, -1.02F, 0.14F);
                // Both edits are relative, so the ledge lean and the 0.6 head pull add to whatever
                // the model already held.
                model.f_102810_.f_104203_ += 0.08F;
                model.f_102808_.f_104202_ -= 0.6F;
            }
            case BENCH -> {
                lower(model, 12F);
                legs(model, -1.4F, 0.1F);
            }
            case GROUND -> {
                lower(model, 12F);
                legs(model, -1.5F, 0.34F);
                // Turn the legs outward.
                model.f_102813_.f_104205_ = 0.08F;
                model.f_102814_.f_104205_ = -0.08F;
            }
            case CROUCH -> {
                lower(model, 6F);
                // Crouch sets the body pitch outright to 0.46 instead of adding to it, and moves
                // the head back 1.5 and both arms 1.0 along z.
                model.f_102810_.f_104203_ = 0.46F;
                model.f_102808_.f_104202_ -= 1.5F;
                model.f_102811_.f_104202_ -= 1.0F;
                model.f_102812_.f_104202_ -= 1.0F;
                model.f_102813_.f_104203_ = -1.05F;
                model.f_102814_.f_104203_ = -0.35F;
                // Stagger the legs front to back.
                model.f_102813_.f_104202_ = -1.5F;
                model.f_102814_.f_104202_ = 1.0F;
            }
            case RECLINE -> {
                // The body is tipped over in rotate(); the legs stretch out and turn slightly apart.
                model.f_102813_.f_104203_ = -0.38F + Mth.m_14031_(time * 0.03F) * 0.04F;
                model.f_102814_.f_104203_ = 0.06F;
                model.f_102813_.f_104204_ = 0.1F;
                model.f_102814_.f_104204_ = -0.12F;
            }
            default -> { }
        }
    }

    private static void lower(HumanoidModel<?> model, float dy) {
        for (ModelPart part : new ModelPart[] {model.f_102808_, model.f_102810_, model.f_102811_, model.f_102812_, model.f_102813_, model.f_102814_}) {
            // Adds rather than sets, so every call moves each of the six parts a further dy.
            part.f_104201_ += dy;
        }
    }

    private static void legs(HumanoidModel<?> model, float x, float splay) {
        model.f_102813_.f_104203_ = x;
        model.f_102814_.f_104203_ = x;
        model.f_102813_.f_104204_ = splay;
        // Both legs get the same pitch and opposite yaw, so a positive splay spreads them
        // symmetrically.
        model.f_102814_.f_104204_ = -splay;
    }

    private static void hands(HumanoidModel<?> model, CourtPose pose, float time) {
        switch (pose.hands) {
            // Each case passes the f_102811_ angles first, then the f_102812_ angles; most mirror
            // yaw and roll, so those signs flip between the two triples.
            case AT_SIDES -> arms(model, 0.0F, 0.0F, 0.04F, 0.0F, 0.0F, -0.04F);
            case CROSSED -> arms(model, -1.02F, -0.72F, 0.12F, -0.98F, 0.72F, -0.12F);
            case BEHIND -> arms(model, 0.38F, 0.1F, 0.14F, 0.38F, -0.1F, -0.14F);
            case ON_KNEES -> arms(model, -0.72F, -0.08F, 0.06F, -0.72F, 0.08F, -0.06F);
            case POLISH -> {
                float wipe = Mth.m_14031_(time * 0.33F);
                // With m_14031_ in -1..1 the wiping arm's pitch swings from -1.11 to -0.79 and its
                // yaw from -0.52 to -0.08, while the other arm holds still.
                arms(model, -0.95F + wipe * 0.16F, -0.3F + wipe * 0.22F, 0.08F, -0.88F, 0.42F, -0.08F);
            }
            case WRITE -> {
                // Fast small strokes over a slower sideways drift.
                float light = Mth.m_14031_(time * 0.9F) * 0.05F;
                float scribble = Mth.m_14031_(time * 0.21F) * 0.1F;
                arms(model, -0.86F + light, -0.28F + scribble, 0.05F, -0.98F, 0.38F, -0.06F);
            }
            case MEND -> {
                float pull = Mth.m_14031_(time * 0.24F);
                // Math.max drops the negative half of the wave, so the arm rests at -0.92 for half
                // of each cycle and pulls up to -0.57 in the other half.
                arms(model, -0.92F + Math.max(0.0F, pull) * 0.35F, -0.22F, 0.06F, -0.92F, 0.26F, -0.06F);
            }
            // Since toss returns 0 in its resting half, the arm waits at -0.9 and lifts to -1.65
            // if toss reaches 1.
            case TOSS -> arms(model, -0.9F - 0.75F * toss(time), -0.12F, 0.1F, -0.7F, 0.1F, -0.06F);
            case POKE -> {
                // Clamped at 0 like MEND's pull, so the jabbing arm's pitch stays between -1.15
                // and -0.93.
                float jab = Math.max(0.0F, Mth.m_14031_(time * 0.16F));
                arms(model, -1.15F + jab * 0.22F, -0.1F, 0.06F, -0.55F, 0.2F, -0.08F);
            }
            case BEHIND_HEAD -> arms(model, -2.75F, 0.2F, 0.55F, -2.75F, -0.2F, -0.55F);
            default -> { }
        }
    }

    /** Toss arc on a 40-tick cycle: a half sine in the first half, at rest in the second. */
    private static float toss(float time) {
        // Example: time 10 gives cycle 0.25 and m_14031_(pi/2); time 30 gives cycle 0.75, so the
        // result is 0. A negative time keeps a negative remainder, which still takes the first
        // branch.
        float cycle = (time % 40.0F) / 40.0F;
        return cycle < 0.5F ? Mth.m_14031_(cycle * 2.0F * 3.1415927F) : 0.0F;
    }

    /** Set the rotations of both arms. */
    private static void arms(HumanoidModel<?> model, float rx, float ry, float rz, float lx, float ly, float lz) {
        model.f_102811_.f_104203_ = rx;
        model.f_102811_.f_104204_ = ry;
        model.f_102811_.f_104205_ = rz;
        model.f_102812_.f_104203_ = lx;
        model.f_102812_.f_104204_ = ly;
        model.f_102812_.f_104205_ = lz;
    }

    private static void gesture(HumanoidModel<?> model, CourtGesture gesture, float gestureTime) {
        float duration = gesture.duration;
        // Weight ramps in over the first 5 ticks and out over the last 6; at gestureTime 0, or at
        // or past duration, it is 0 and nothing is applied. Example: duration 40, gestureTime 2.5
        // gives smooth(0.5) = 0.5 times smooth(6.25) = 1, so weight 0.5.
        float weight = smooth(gestureTime / 5.0F) * smooth((duration - gestureTime) / 6.0F);
        if (weight <= 0.0F) {
            return;
        }
        ModelPart right = model.f_102811_;
        ModelPart left = model.f_102812_;
        switch (gesture) {
            case TALK -> {
                // Additive cases like TALK scale an offset by weight and add it, so the idle pose
                // shows through; cases using Mth.m_14179_ pass weight, the current angle and a
                // target angle instead.
                right.f_104203_ += weight * (-0.32F + Mth.m_14031_(gestureTime * 0.23F) * 0.12F);
                right.f_104205_ += weight * 0.08F;
                model.f_102808_.f_104203_ += Mth.m_14031_(gestureTime * 0.31F) * 0.05F * weight;
            }
            case NOD -> model.f_102808_.f_104203_ += 0.26F * sq(Mth.m_14031_(3.1415927F * gestureTime / 9.0F)) * weight;
            case SHAKE -> model.f_102808_.f_104204_ += 0.34F * Mth.m_14031_(gestureTime * 0.62F) * weight;
            case BOW -> {
                model.f_102810_.f_104203_ += weight * 0.42F;
                model.f_102808_.f_104203_ += weight * 0.3F;
                right.f_104203_ += weight * 0.2F;
                left.f_104203_ += weight * 0.2F;
            }
            case WAVE -> {
                right.f_104203_ = Mth.m_14179_(weight, right.f_104203_, -2.7F);
                right.f_104205_ = Mth.m_14179_(weight, right.f_104205_, 0.35F + Mth.m_14031_(gestureTime * 0.7F) * 0.3F);
            }
            case SHRUG -> {
                right.f_104205_ += weight * 0.45F;
                left.f_104205_ -= weight * 0.45F;
                right.f_104203_ += weight * -0.25F;
                left.f_104203_ += weight * -0.25F;
                model.f_102808_.f_104205_ += weight * 0.12F;
            }
            case LAUGH -> {
                float shake = Mth.m_14031_(gestureTime * 0.95F);
                model.f_102810_.f_104203_ += 0.1F * shake * weight;
                model.f_102808_.f_104203_ += weight * (-0.22F + shake * 0.08F);
                right.f_104203_ += weight * -0.45F;
                left.f_104203_ += weight * -0.45F;
            }
            case PAGE -> {
                right.f_104203_ = Mth.m_14179_(weight, right.f_104203_, -0.95F);
                // PAGE, like TOSS, scales time by the gesture's own duration, so its curve spans
                // the whole gesture rather than running at a constant rate.
                right.f_104204_ = Mth.m_14179_(weight, right.f_104204_, -0.35F + Mth.m_14031_(3.1415927F * gestureTime / duration) * 0.7F);
            }
            case POINT -> {
                right.f_104203_ = Mth.m_14179_(weight, right.f_104203_, -1.95F);
                right.f_104204_ = Mth.m_14179_(weight, right.f_104204_, -0.15F);
                right.f_104205_ = Mth.m_14179_(weight, right.f_104205_, 0.0F);
            }
            case LOOK -> model.f_102808_.f_104205_ += weight * 0.08F;
            case SIGH -> {
                model.f_102810_.f_104203_ += weight * 0.08F;
                model.f_102808_.f_104203_ += weight * 0.16F;
                right.f_104205_ -= weight * 0.05F;
                left.f_104205_ += weight * 0.05F;
            }
            case RUB_NOSE -> {
                right.f_104203_ = Mth.m_14179_(weight, right.f_104203_, -2.2F);
                right.f_104204_ = Mth.m_14179_(weight, right.f_104204_, 0.55F);
                right.f_104205_ = Mth.m_14179_(weight, right.f_104205_, Mth.m_14031_(gestureTime * 1.2F) * 0.06F);
                model.f_102808_.f_104203_ += weight * 0.1F;
            }
            case WRITE -> right.f_104203_ += Mth.m_14031_(gestureTime * 1.1F) * 0.1F * weight;
            case SALUTE -> {
                right.f_104203_ = Mth.m_14179_(weight, right.f_104203_, -1.3F);
                right.f_104204_ = Mth.m_14179_(weight, right.f_104204_, 0.95F);
                right.f_104205_ = Mth.m_14179_(weight, right.f_104205_, 0.0F);
                model.f_102808_.f_104203_ = Mth.m_14179_(weight, model.f_102808_.f_104203_, 0.05F);
            }
            case TOSS -> right.f_104203_ += -0.8F * Mth.m_14031_(3.1415927F * gestureTime / duration) * weight;
            case YAWN -> {
                // Both arms raised overhead, head tipped back.
                right.f_104203_ = Mth.m_14179_(weight, right.f_104203_, -2.9F);
                left.f_104203_ = Mth.m_14179_(weight, left.f_104203_, -2.9F);
                right.f_104205_ = Mth.m_14179_(weight, right.f_104205_, 0.3F);
                left.f_104205_ = Mth.m_14179_(weight, left.f_104205_, -0.3F);
                model.f_102808_.f_104203_ += weight * -0.3F;
            }
        }
    }

    private static float smooth(float t) {
        // Clamping first keeps the result in 0..1 for any input; 3t^2 - 2t^3 then gives 0 at 0,
        // 0.5 at 0.5 and 1 at 1, with zero slope at both ends.
        t = Mth.m_14036_(t, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }

    private static float sq(float v) {
        return v * v;
    }
}
