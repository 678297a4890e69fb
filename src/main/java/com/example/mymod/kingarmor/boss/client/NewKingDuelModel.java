/*
 * Poses the king's humanoid model each frame. Setup resets every part and runs the standard
 * humanoid setup. It then either applies a keyframed KingChoreo track or builds arm, body and leg
 * angles from the current RoyalDuelMove and the meteor cue and release timing, and CourtPoses
 * adjusts the result last. Procedural targets are mixed into the standard pose by a weight that
 * eases in at the start of the move and out near its end. A per-entity Transition keeps the last
 * rendered pose, so a new move or restart cross-fades over four ticks instead of snapping.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.boss.court.client.CourtPoses;
import com.example.mymod.kingarmor.relic.client.MeteorVfxRenderer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;

final class NewKingDuelModel extends HumanoidModel<NewKingBossEntity> {
    /**
     * Cleared on every setup and set only when a keyframed track exists, so it always reflects the
     * path taken on the latest frame.
     */
    KingChoreo.Solve solved;
    private final ModelPart root;
    /**
     * Weak keys let an entity's transition state go away once nothing else references the entity.
     */
    private final Map<NewKingBossEntity, Transition> transitions = new WeakHashMap<>();

    /**
     * move and stamp identify one run of a move; began is the age the fade started; lastRendered
     * is the age of the last blend; from is the pose being faded out of; previous is the last pose
     * produced.
     */
    private static final class Transition {
        RoyalDuelMove move;
        long stamp;
        float began;
        float lastRendered;
        PartPose[] from;
        PartPose[] previous;
    }

    NewKingDuelModel(ModelPart root) {
        super(root);
        this.root = root;
    }

    @Override
    public void m_6973_(NewKingBossEntity king, float limbSwing, float limbSwingAmount, float age, float yaw, float pitch) {
        setupDuel(king, limbSwing, limbSwingAmount, age, yaw, pitch);
        CourtPoses.apply(this, king, age);
    }

    private void setupDuel(NewKingBossEntity king, float limbSwing, float limbSwingAmount, float age, float yaw, float pitch) {
        // Every descendant part is reset first, because later steps add to the body's values with
        // +=; without the reset those offsets would pile up from frame to frame.
        root.m_171331_().forEach(ModelPart::m_233569_);
        super.m_6973_(king, limbSwing, limbSwingAmount, age, yaw, pitch);

        // age minus f_19797_ leaves only the partial tick. Swing amount is scaled by 1.6 and
        // clamped, so 0.5 becomes 0.8 and 0.7 becomes 1.0.
        KingChoreo.Pose track = KingChoreo.sample(king, age - king.f_19797_, limbSwing,
                Mth.m_14036_(limbSwingAmount * 1.6F, 0.0F, 1.0F));
        solved = null;
        if (track != null) {
            solved = KingChoreo.solve(track, KingChoreo.weapon(king));
            boolean horsed = KingRide.mounted(king);
            // The track is applied guarded while mounted or while any duel move is active.
            apply(solved, horsed || king.duelMove() != RoyalDuelMove.NONE, horsed);
            this.f_102809_.m_104315_(this.f_102808_);
            // Returning here skips blend, so Transition state is not updated while a keyframed
            // track is playing.
            return;
        }

        // No keyframed track: pose procedurally from the current duel move and the meteor cue/release timing
        RoyalDuelMove move = king.duelMove();
        float animTick = age - king.f_19797_;
        // Negative cue values mean no seal or release is under way, as the idle check below relies
        // on.
        float sealPull = MeteorVfxRenderer.preThrowAge(king, animTick);
        float burstPull = MeteorVfxRenderer.releaseAge(king, animTick);
        // With no move and no meteor cue there is nothing to pose, but blend still runs so the
        // model can fade out of the previous move.
        if (move == RoyalDuelMove.NONE && sealPull < 0.0F && burstPull < 0.0F) {
            blend(king, age);
            this.f_102809_.m_104315_(this.f_102808_);
            return;
        }

        float tick = king.duelAge(animTick);
        // The intro ease input runs from 0 at tick -6 to 1 at tick 0. For a non-external move of
        // duration 40, the fade-out input runs from 0 at tick 30 to 1 at tick 40. Without a move
        // the weight is pinned to 1, so meteor cues pose at full strength.
        float intro = ease((tick + 6.0F) / 6.0F);
        float recoverTicks = move.external ? 3.0F : 10.0F;
        float weight = move == RoyalDuelMove.NONE ? 1.0F : intro * (1.0F - ease((tick - move.duration + recoverTicks) / recoverTicks));
        // Resting targets that any branch below may leave unchanged; recover steps also lerp back
        // toward -0.55 and -0.45.
        float rightX = -0.55F;
        float rightY = -0.15F;
        float rightZ = 0.12F;
        float leftX = -0.45F;
        float leftY = 0.18F;
        float leftZ = -0.12F;
        float bodyX = 0.0F;
        float bodyY = 0.0F;
        float guardLift = 0.0F;

        if (move == RoyalDuelMove.LEAP || move == RoyalDuelMove.HEAVY_LEAP) {
            // HEAVY_LEAP winds up for 20 ticks and hangs 18; a plain LEAP uses 8 and 14.
            float windup = move == RoyalDuelMove.HEAVY_LEAP ? 20.0F : 8.0F;
            float hang = move == RoyalDuelMove.HEAVY_LEAP ? 18.0F : 14.0F;
            float gather = ease(tick / (windup - 2.0F)) * (1.0F - ease((tick - windup) / 7.0F));
            // The arch is a half sine over the hang, peaking midway: with windup 8 and hang 14 it
            // peaks at tick 15.
            float arch = (float) Math.sin(Math.PI * Mth.m_14036_((tick - windup) / hang, 0.0F, 1.0F));
            rightX = -0.7F - gather * 1.8F;
            leftX = -0.4F - gather * 1.6F;
            bodyX = gather * 0.25F;
            guardLift = gather * 0.5F + arch * 0.7F;
            // Only the body's y offset moves here; the arms and f_102808_ follow later because
            // their y is rebuilt from the body's.
            this.f_102810_.f_104201_ += gather * 1.5F;
        } else if (move == RoyalDuelMove.VICTORY && tick >= 20.0F) {
            // Raise the blade overhead, cut down once, then settle into the held posture
            float lift = ease((tick - 20.0F) / 10.0F);
            // Victory timeline: lift over ticks 20 to 30, cut over 113 to 118, settle over 122 to
            // 146.
            float cut = ease((tick - 113.0F) / 5.0F);
            float settle = ease((tick - 122.0F) / 24.0F);
            rightX = Mth.m_14179_(lift, -0.6F, -2.95F) + cut * 2.3F - settle * 0.05F;
            // The left arm tracks the right with a 0.08 offset, keeping both hands together on the
            // blade.
            leftX = rightX + 0.08F;
            rightY = -0.18F;
            leftY = 0.25F;
            rightZ = 0.09F;
            leftZ = -0.09F;
            bodyX = -0.09F * lift + cut * 0.42F * (1.0F - settle);
            guardLift = 0.22F * cut;
        } else if (move == RoyalDuelMove.MOON) {
            float raise = ease(tick / 30.0F);
            rightX = -0.8F - raise * 0.9F;
            leftX = -0.7F - raise * 0.6F;
            bodyY = -0.2F * raise;
            if (tick >= 27.0F) {
                // Ticks 27 to 31 use slash 0, 32 to 34 slash 1, and 35 onward slash 2; slash 1
                // mirrors the arc to the other side.
                int slash = tick < 32.0F ? 0 : tick < 35.0F ? 1 : 2;
                // Each arc starts 3 ticks before its hit tick and finishes on it.
                float arc = ease((tick - (move.hitTick(slash) - 3)) / 3.0F);
                float side = slash == 1 ? -1.0F : 1.0F;
                rightY = side * (-1.0F + arc * 2.0F);
                rightZ = side * (0.3F - arc * 0.6F);
                bodyY = side * (-0.3F + arc * 0.6F);
                rightX = -1.1F;
            }
        } else if (move == RoyalDuelMove.AXE_BREAKER) {
            // Raise, hold at the top, then drop and recover to rest
            if (tick < 26.0F) {
                // The raise input runs from 0 at tick 14 to 1 at tick 20, and the held top
                // position takes over at tick 26.
                float raise = ease((tick - 14.0F) / 6.0F);
                rightX = 0.1F - raise * 2.1F;
                leftX = -0.3F - raise * 1.5F;
                bodyX = 0.28F - raise * 0.42F;
                bodyY = -0.2F + raise * 0.35F;
                guardLift = 0.25F;
            } else {
                float hold = ease((tick - 26.0F) / 10.0F);
                float drop = ease((tick - 46.0F) / 4.0F);
                float recover = ease((tick - 54.0F) / 14.0F);
                // The drop input runs over ticks 46 to 50; recovery over 54 to 68 lerps the arms
                // to the resting values and scales body pitch and leg lift down to zero.
                rightX = -2.0F - hold * 0.95F + drop * 2.8F;
                leftX = rightX + 0.13F;
                bodyX = -0.18F * hold + drop * 0.58F;
                guardLift = drop * 0.48F;
                rightX = Mth.m_14179_(recover, rightX, -0.55F);
                leftX = Mth.m_14179_(recover, leftX, -0.45F);
                bodyX *= 1.0F - recover;
                guardLift *= 1.0F - recover;
            }
        } else if (move == RoyalDuelMove.SWORD_LUNGE || move == RoyalDuelMove.SPEAR_DRIVE) {
            // Both lunge moves share a thrust followed by a sweep; the spear only changes the off-hand grip
            int stab = move.hitTick(0);
            int sweep = move.hitTick(1);
            boolean spear = move == RoyalDuelMove.SPEAR_DRIVE;
            if (tick < stab + 9) {
                // The set input reaches 1 six ticks before the stab, for example at tick 10 when
                // the stab lands at 16.
                float set = ease(tick / (stab - 6));
                float thrust = ease((tick - stab + 6.0F) / 6.0F);
                float recover = ease((tick - stab - 2.0F) / 7.0F);
                rightX = -0.7F - set * 0.4F - thrust * 0.45F;
                rightY = -set * 0.45F + thrust * 0.4F;
                leftX = spear ? -1.25F : -0.6F;
                leftY = spear ? 0.45F : 0.2F;
                bodyY = -set * 0.42F + thrust * 0.65F;
                bodyX = thrust * 0.28F * (1.0F - recover);
                guardLift = thrust * 0.5F * (1.0F - recover);
            } else {
                // Relative to the sweep hit: wind up from 14 to 6 ticks before it, slash across
                // the last 4 ticks, recover from 3 to 15 ticks after.
                float wind = ease((tick - sweep + 14.0F) / 8.0F);
                float slash = ease((tick - sweep + 4.0F) / 4.0F);
                float recover = ease((tick - sweep - 3.0F) / 12.0F);
                rightX = -1.05F;
                leftX = spear ? -1.0F : -0.6F;
                rightY = 0.95F * wind - slash * 1.9F;
                leftY = -rightY * 0.5F;
                rightZ = -0.22F + slash * 0.44F;
                bodyY = 0.4F * wind - slash * 0.85F;
                bodyX = slash * 0.12F;
                guardLift = slash * 0.25F;
                rightX = Mth.m_14179_(recover, rightX, -0.55F);
                rightY *= 1.0F - recover;
                bodyY *= 1.0F - recover;
            }
        } else if (!move.external) {
            // Each hit is posed only within 14 ticks before and 15 after it; when windows overlap,
            // the later slash in the loop overwrites the earlier one's values.
            for (int slash = 0; slash < move.hitCount(); slash++) {
                float strike = tick - move.hitTick(slash);
                if (strike < -14.0F || strike > 15.0F) continue;
                float wind = ease((strike + 14.0F) / 9.0F);
                float crash = ease((strike + 4.0F) / 4.0F);
                float recover = ease((strike - 3.0F) / 12.0F);
                float side = slash == 1 ? -1.0F : 1.0F;
                // The third hit of AXE and SWORD is an overhead chop with both arms, not a side
                // swing.
                if ((move == RoyalDuelMove.AXE && slash == 2) || (move == RoyalDuelMove.SWORD && slash == 2)) {
                    rightX = -0.55F - wind * 2.25F + crash * 2.05F;
                    leftX = rightX + 0.15F;
                    bodyX = crash * 0.32F;
                    guardLift = crash * 0.24F;
                } else {
                    rightX = -0.55F - wind * 0.95F + crash * 0.3F;
                    rightY = side * (-wind * 0.9F + crash * 1.9F);
                    rightZ = side * (0.22F + wind * 0.45F - crash * 0.85F);
                    leftX = -0.5F - wind * 0.48F;
                    leftY = -rightY * 0.45F;
                    bodyY = side * (-wind * 0.38F + crash * 0.77F);
                    bodyX = crash * 0.08F;
                    guardLift = crash * 0.18F;
                }
                // Recovery lerps every target back toward rest, so by 15 ticks after the hit the
                // arms are nearly neutral.
                rightX = Mth.m_14179_(recover, rightX, -0.55F);
                rightY *= 1.0F - recover;
                rightZ *= 1.0F - recover;
                leftX = Mth.m_14179_(recover, leftX, -0.45F);
                leftY *= 1.0F - recover;
                bodyX *= 1.0F - recover;
                bodyY *= 1.0F - recover;
            }
        } else if (move == RoyalDuelMove.FOX) {
            float gather = ease((tick - 10.0F) / 30.0F);
            float release = ease((tick - 50.0F) / 3.0F) * (1.0F - ease((tick - 54.0F) / 6.0F));
            rightX = -1.25F - gather * 0.25F + release * 0.35F;
            leftX = -1.4F;
            rightY = -0.12F - gather * 0.4F;
            leftY = 0.55F;
            leftZ = -0.08F;
            bodyY = -gather * 0.24F;
            bodyX = 0.22F * (1.0F - ease(tick / 10.0F));
            if (tick >= 70.0F) {
                CompoundTag mark = king.duelMotion();
                // Ticks elapsed since the dash recorded in the motion snapshot
                float current = king.m_9236_().m_46467_() - mark.m_128454_("Tick") + age - king.f_19797_;
                float impact = ease((current - 3.0F) / 3.0F);
                rightX = -1.8F + impact * 1.3F;
                rightY = -0.7F + impact * 1.4F;
                leftX = -0.6F;
                bodyX = 0.4F;
                bodyY = -0.3F + impact * 0.6F;
                guardLift = 0.45F;
            }
        } else if (move == RoyalDuelMove.METEOR || sealPull >= 0.0F || burstPull >= 0.0F) {
            rightX = -1.4F;
            leftX = -0.9F;
            rightZ = 0.18F;
            // Charging applies only before release; once burstPull is non-negative the release
            // block below overrides these values.
            if (sealPull >= 0.0F && burstPull < 0.0F) {
                // Gather the charge before the throw
                float kindle = ease((sealPull + 0.25F) / 3.5F);
                rightX -= 0.95F * kindle;
                rightY = -0.12F - 0.52F * kindle;
                rightZ += 0.38F * kindle;
                leftX -= 0.55F * kindle;
                leftY = 0.15F + 0.13F * kindle;
                bodyY = -0.16F * kindle;
            }
            if (burstPull >= 0.0F) {
                // Sweep the arms forward on release, then settle back to the baseline
                float cast = ease((burstPull + 0.25F) / 1.8F);
                float relax = ease((burstPull - 2.0F) / 5.0F);
                // Nested lerp: cast sweeps the arm from -2.35 to -0.45, then relax eases it back
                // to the -1.4 baseline.
                rightX = Mth.m_14179_(relax, Mth.m_14179_(cast, -2.35F, -0.45F), -1.4F);
                rightY = Mth.m_14179_(relax, -0.64F + 0.9F * cast, 0.0F);
                rightZ = Mth.m_14179_(relax, 0.56F * (1.0F - cast), 0.18F);
                leftX = Mth.m_14179_(relax, -1.45F, -0.9F);
                bodyX = 0.18F * cast * (1.0F - relax);
                bodyY = -0.16F * (1.0F - cast) * (1.0F - relax);
            }
        }

        // Arm rotations are lerped from the standard pose toward the targets by weight, while body
        // angles are added on top of the standard ones.
        this.f_102811_.f_104203_ = Mth.m_14179_(weight, this.f_102811_.f_104203_, rightX);
        this.f_102811_.f_104204_ = Mth.m_14179_(weight, this.f_102811_.f_104204_, rightY);
        this.f_102811_.f_104205_ = Mth.m_14179_(weight, this.f_102811_.f_104205_, rightZ);
        this.f_102812_.f_104203_ = Mth.m_14179_(weight, this.f_102812_.f_104203_, leftX);
        this.f_102812_.f_104204_ = Mth.m_14179_(weight, this.f_102812_.f_104204_, leftY);
        this.f_102812_.f_104205_ = Mth.m_14179_(weight, this.f_102812_.f_104205_, leftZ);
        this.f_102810_.f_104203_ += bodyX * weight;
        this.f_102810_.f_104204_ += bodyY * weight;
        // The shoulder pivots sit on a radius-5 circle around the body's yaw, so they turn with
        // the torso; at yaw 0 the right pivot is at x -5 and the left at x 5, both with z 0.
        this.f_102811_.f_104200_ = -5.0F * Mth.m_14089_(this.f_102810_.f_104204_);
        this.f_102811_.f_104202_ = 5.0F * Mth.m_14031_(this.f_102810_.f_104204_);
        this.f_102812_.f_104200_ = 5.0F * Mth.m_14089_(this.f_102810_.f_104204_);
        this.f_102812_.f_104202_ = -5.0F * Mth.m_14031_(this.f_102810_.f_104204_);
        // Lunges also push the arm pivot forward on z, peaking at the stab and gone 9 ticks later;
        // the spear adds a smaller push to the off hand.
        if (move == RoyalDuelMove.SWORD_LUNGE || move == RoyalDuelMove.SPEAR_DRIVE) {
            float stab = ease((tick - move.hitTick(0) + 6.0F) / 6.0F)
                    * (1.0F - ease((tick - move.hitTick(0) - 2.0F) / 7.0F));
            this.f_102811_.f_104202_ -= 3.0F * stab * weight;
            if (move == RoyalDuelMove.SPEAR_DRIVE) this.f_102812_.f_104202_ -= 2.0F * stab * weight;
        }
        // The arms sit 2 units below the body's y offset and f_102808_ matches it, so a leap
        // crouch carries them down with the body.
        this.f_102811_.f_104201_ = 2.0F + this.f_102810_.f_104201_;
        this.f_102812_.f_104201_ = 2.0F + this.f_102810_.f_104201_;
        this.f_102808_.f_104201_ = this.f_102810_.f_104201_;
        // Guard lift bends the two leg parts in opposite directions, the second at 0.7 of the
        // first.
        this.f_102813_.f_104203_ -= guardLift * weight;
        this.f_102814_.f_104203_ += guardLift * 0.7F * weight;
        blend(king, age);
        this.f_102809_.m_104315_(this.f_102808_);
    }

    private void apply(KingChoreo.Solve s, boolean guarded, boolean mounted) {
        KingChoreo.applyTo(this, s, guarded, mounted);
    }

    private void blend(NewKingBossEntity king, float age) {
        ModelPart[] parts = {this.f_102808_, this.f_102810_, this.f_102811_, this.f_102812_, this.f_102813_, this.f_102814_};
        Transition state = transitions.computeIfAbsent(king, ignored -> new Transition());
        // A new move, or the same move restarted with a new start tick, begins a fade. It fades
        // only if the last render was within 5 ticks; otherwise the stored pose is treated as
        // stale and the new pose shows at once.
        if (state.move != king.duelMove() || state.stamp != king.duelStartTick()) {
            state.from = age - state.lastRendered > 5.0F ? null : state.previous;
            state.began = age;
            state.move = king.duelMove();
            state.stamp = king.duelStartTick();
        }
        // Alpha goes from 0 to 1 over the four ticks after the change.
        float alpha = ease((age - state.began) / 4.0F);
        if (state.from != null && alpha < 1.0F) {
            for (int i = 0; i < parts.length; i++) {
                ModelPart part = parts[i];
                PartPose from = state.from[i];
                // Each of the six parts is lerped from its snapshot toward the pose just computed,
                // for position and rotation.
                part.f_104200_ = Mth.m_14179_(alpha, from.f_171405_, part.f_104200_);
                part.f_104201_ = Mth.m_14179_(alpha, from.f_171406_, part.f_104201_);
                part.f_104202_ = Mth.m_14179_(alpha, from.f_171407_, part.f_104202_);
                part.f_104203_ = Mth.m_14179_(alpha, from.f_171408_, part.f_104203_);
                part.f_104204_ = Mth.m_14179_(alpha, from.f_171409_, part.f_104204_);
                part.f_104205_ = Mth.m_14179_(alpha, from.f_171410_, part.f_104205_);
            }
        }
        state.lastRendered = age;
        // A fresh array each call means from keeps the old snapshot, untouched by later frames.
        state.previous = new PartPose[parts.length];
        for (int i = 0; i < parts.length; i++) state.previous[i] = parts[i].m_171308_();
        // Once the fade completes, from is dropped so later frames skip the lerp until the next
        // change.
        if (alpha >= 1.0F) state.from = null;
    }

    /**
     * All easing goes through RoyalDuelMove.smooth, so pose curves share the duel move's shape.
     */
    private static float ease(float value) {
        return (float) RoyalDuelMove.smooth(value);
    }
}
