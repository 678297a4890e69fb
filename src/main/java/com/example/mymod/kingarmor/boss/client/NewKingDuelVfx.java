/*
 * Draws the New King boss's duel effects on the client. It covers the slash arcs of the current
 * attack, slashes recorded earlier at fixed world positions, a replay of the victory finisher, and
 * the long victory greatsword sequence. render is the entry point: it always draws the echo, the
 * recorded slashes and the shared RoyalDuelEffects, then draws the live move under the boss's yaw.
 * Every shape comes down to ribbon, rim or quad, which send four coloured vertices through the
 * current pose matrix. Timing is read from ages in ticks plus partialTick, shaped by ease, and
 * each helper pushes and pops the pose so the caller's transform is restored.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.example.mymod.kingarmor.boss.RoyalMeleeProfile;
import com.example.mymod.victory.client.VictoryVisualRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class NewKingDuelVfx {
    /**
     * Mirror signs used to place the victory rails and the impact side streaks on both sides of x
     * = 0.
     */
    private static final int[] SIDES = {-1, 1};
    /**
     * Ages in ticks at which a ring pulse starts climbing the victory blade; each pulse lasts 11
     * ticks, so the one at 64 shows from age 64 to 75.
     */
    private static final int[] CHARGE_PULSES = {32, 64, 96};
    private static final float[] MOON_COLOR = {0.61F, 0.73F, 1.0F};
    private static final float[] ROYAL_COLOR = {1.0F, 0.69F, 0.3F};

    private NewKingDuelVfx() {
    }

    /**
     * The echo, the recorded slashes and RoyalDuelEffects are drawn before the NONE check, so they
     * still appear after the move has ended.
     */
    static void render(NewKingBossEntity king, PoseStack pose, MultiBufferSource buffers, float partialTick) {
        RoyalDuelMove move = king.duelMove();
        renderEcho(king, pose, buffers, partialTick);
        renderSlashes(king, pose, buffers, partialTick);
        RoyalDuelEffects.render(king, pose, buffers, partialTick);
        if (move == RoyalDuelMove.NONE) {
            return;
        }
        float age = king.duelAge(partialTick);
        VertexConsumer output = buffers.m_6299_(RenderType.m_110502_());
        pose.m_85836_();
        // Once VICTORY passes its lock tick, the stored strike yaw pins the effect so it no longer
        // turns with the body. Otherwise the previous and current yaw are interpolated by
        // rotation, which handles wrap-around. The angle is negated for the rotation about +Y.
        float yaw = move == RoyalDuelMove.VICTORY && age >= RoyalDuelMove.VICTORY_LOCK_TICK
                ? king.duelStrikeYaw()
                : Mth.m_14189_(partialTick, king.f_19859_, king.m_146908_());
        pose.m_252781_(Axis.f_252436_.m_252977_(-yaw));
        if (move == RoyalDuelMove.VICTORY) {
            victory(pose, output, age);
        }
        // External moves get no in-hand preview. For the others, each hit is drawn only while
        // delay is in [-4, 0): with a hit tick of 20 and age 17.5, delay is -2.5 and the arc is
        // drawn, while at age 20 it is skipped. VICTORY is excluded because victory() draws it.
        if (!move.external) {
            for (int index = 0; index < move.hitCount(); index++) {
                float delay = age - move.hitTick(index);
                if (delay < -4.0F || delay >= 0.0F || move == RoyalDuelMove.VICTORY) {
                    continue;
                }
                slash(pose, output, move, index, delay);
            }
        }
        // Matches the push before the yaw rotation, so the caller's pose comes back unchanged.
        pose.m_85849_();
    }

    /**
     * Each list entry holds Tick, Move, Index, X/Y/Z and Yaw. Age is game time minus Tick plus
     * partialTick, and entries are kept only for ages 0 to 13, the same window in which slash's
     * fade argument runs from 0 to 1.
     */
    private static void renderSlashes(NewKingBossEntity king, PoseStack pose, MultiBufferSource buffers, float partialTick) {
        ListTag slashes = king.duelSlashes();
        for (int index = 0; index < slashes.size(); index++) {
            CompoundTag slash = slashes.m_128728_(index);
            float age = king.m_9236_().m_46467_() - slash.m_128454_("Tick") + partialTick;
            if (age < 0.0F || age > 13.0F) {
                continue;
            }
            RoyalDuelMove move = RoyalDuelMove.decode(slash.m_128451_("Move"));
            pose.m_85836_();
            // The pose is already at the boss, so the boss's interpolated position is subtracted
            // to leave the arc fixed in the world while the boss moves away.
            pose.m_85837_(
                    slash.m_128459_("X") - Mth.m_14139_(partialTick, king.f_19790_, king.m_20185_()),
                    slash.m_128459_("Y") - Mth.m_14139_(partialTick, king.f_19791_, king.m_20186_()),
                    slash.m_128459_("Z") - Mth.m_14139_(partialTick, king.f_19792_, king.m_20189_()));
            pose.m_252781_(Axis.f_252436_.m_252977_(-slash.m_128457_("Yaw")));
            slash(pose, buffers.m_6299_(RenderType.m_110502_()), move, slash.m_128451_("Index"), age);
            pose.m_85849_();
        }
    }

    private static void slash(PoseStack pose, VertexConsumer output, RoyalDuelMove move, int index, float age) {
        // draw's argument goes from 0 at age -4 to 1 at age 0, matching the preview window in
        // render. fade's argument stays at 0 until the hit and reaches 1 at age 13.
        float draw = ease((age + 4.0F) / 4.0F);
        float fade = 1.0F - ease(Math.max(0.0F, age) / 13.0F);
        // Thrust hits use a straight spear shape and never reach the arc code below.
        if (RoyalMeleeProfile.thrust(move, index)) {
            thrust(pose, output, move, draw, fade);
            return;
        }
        boolean slam = RoyalMeleeProfile.slam(move, index);
        boolean axe = move == RoyalDuelMove.AXE || move == RoyalDuelMove.AXE_PURSUIT || move == RoyalDuelMove.AXE_BREAKER;
        pose.m_85836_();
        // Horizontal swings are raised to 1.55 and rolled about Z: -78 for AXE_BREAKER, 80 for the
        // third SWORD hit, -18 for a first hit, 18 otherwise. Slams stay flat just above the
        // ground at 0.09.
        if (!slam) {
            pose.m_85837_(0.0, 1.55, 0.0);
            pose.m_252781_(Axis.f_252403_.m_252977_(
                    move == RoyalDuelMove.AXE_BREAKER ? -78.0F : move == RoyalDuelMove.SWORD && index == 2 ? 80.0F : index == 0 ? -18.0F : 18.0F));
        } else {
            pose.m_85837_(0.0, 0.09, 0.0);
        }
        float reach = move == RoyalDuelMove.MOON ? 9.0F : (float) RoyalMeleeProfile.reach(move, index);
        // MOON hits shift colour by index: index 0 gives red 1.0 and green 0.94, while index 2
        // gives 0.54 and 0.76.
        float red = move == RoyalDuelMove.MOON ? 1.0F - index * 0.23F : 1.0F;
        float green = move == RoyalDuelMove.MOON ? 0.94F - index * 0.09F : axe ? 0.43F : 0.78F;
        float blue = move == RoyalDuelMove.MOON ? 1.0F : axe ? 0.14F : 0.43F;
        // A swing sweeps symmetrically from start towards -start as draw grows. With start -1.52,
        // draw 0 gives finish = start, so ribbon draws nothing, and draw 1 gives 1.52. A slam is a
        // full circle whatever draw is.
        float start = slam ? 0.0F : move == RoyalDuelMove.MOON ? -1.75F : -1.52F;
        float finish = slam ? (float) (Math.PI * 2.0) : start + draw * (-2.0F * start);
        float width = slam ? 0.22F : axe ? 0.74F : move == RoyalDuelMove.MOON ? 0.38F : 0.27F;
        // Layered from the outside in: a wide coloured band at 55% of fade, a thin near-white core
        // 0.1 inside it, an upright rim, then three short streaks 0.33 rad long, each shifted 0.6
        // rad. Passing index == 1 mirrors the second hit to the other side.
        ribbon(pose.m_85850_().m_252922_(), output, reach, start, finish, width, fade * 0.55F,
                red, green, blue, index == 1);
        ribbon(pose.m_85850_().m_252922_(), output, reach - 0.1F, start, finish,
                0.055F, fade, 1.0F, 0.98F, 0.9F, index == 1);
        rim(pose.m_85850_().m_252922_(), output, reach - 0.06F, start, finish, slam ? 0.12F : 0.18F,
                fade * 0.75F, red, green, blue, index == 1);
        for (int layer = 0; layer < 3; layer++) {
            ribbon(pose.m_85850_().m_252922_(), output, reach - 0.3F - layer * 0.13F,
                    -0.8F + layer * 0.6F, -0.47F + layer * 0.6F, 0.016F, fade * 0.3F,
                    red, green, blue, index == 1);
        }
        pose.m_85849_();
        // Axe slams add an upright arc for their first 6 ticks. The 90° roll stands the ribbon on
        // edge, and its end grows from -1.15 by 2.5 × draw.
        if (slam && axe && age < 6.0F) {
            pose.m_85836_();
            pose.m_85837_(0.0, 1.6, 0.0);
            pose.m_252781_(Axis.f_252403_.m_252977_(90.0F));
            ribbon(pose.m_85850_().m_252922_(), output, 3.2F, -1.15F,
                    -1.15F + draw * 2.5F, 0.45F, fade * 0.55F, 1.0F, 0.5F, 0.15F, false);
            pose.m_85849_();
        }
    }

    private static void thrust(PoseStack pose, VertexConsumer output, RoyalDuelMove move, float draw, float fade) {
        float start = 0.6F;
        // The tip slides from 0.6 out to the profile's reach for hit 0 as draw grows, and the beam
        // always starts at z 0.6.
        float finish = start + (((float) RoyalMeleeProfile.reach(move, 0)) - start) * draw;
        float green = move == RoyalDuelMove.SPEAR_DRIVE ? 0.53F : 0.85F;
        Matrix4f matrix = pose.m_85850_().m_252922_();
        RoyalDuelEffects.beam(matrix, output, new Vec3(0.0, 1.35F, 0.6), new Vec3(0.0, 1.35F, finish),
                0.045F, fade, 1.0F, 0.96F, 0.76F);
        // For each side, two fins share the tip and the base at start: one flat in X, one upright
        // in Y, so together they form a cross-shaped head. The widest point sits 0.9 behind the
        // tip but never behind start. SPEAR_DRIVE uses less green, which gives a deeper orange.
        for (int side : new int[]{-1, 1}) {
            quad(matrix, output,
                    0.0F, 1.35F, finish,
                    side * 0.26F, 1.35F, Math.max(start, finish - 0.9F),
                    side * 0.07F, 1.35F, start,
                    0.0F, 1.35F, start,
                    1.0F, green, 0.2F, fade * 0.65F);
            quad(matrix, output,
                    0.0F, 1.35F, finish,
                    0.0F, 1.35F + side * 0.24F, Math.max(start, finish - 0.9F),
                    0.0F, 1.35F + side * 0.06F, start,
                    0.0F, 1.35F, start,
                    1.0F, green, 0.2F, fade * 0.65F);
        }
    }

    private static void renderEcho(NewKingBossEntity king, PoseStack pose, MultiBufferSource buffers, float partialTick) {
        // Skipped while the live VICTORY move runs, so the finisher never appears twice.
        if (!king.hasVictoryEcho() || king.duelMove() == RoyalDuelMove.VICTORY) {
            return;
        }
        CompoundTag echo = king.victoryEcho();
        // Age is offset by VICTORY_HIT_TICK so the replay resumes at the hit moment. Three ticks
        // after Tick, age is VICTORY_HIT_TICK + 3 plus partialTick, which lands in the afterglow
        // branch of victory().
        float age = RoyalDuelMove.VICTORY_HIT_TICK + (king.m_9236_().m_46467_() - echo.m_128454_("Tick")) + partialTick;
        pose.m_85836_();
        pose.m_85837_(
                echo.m_128459_("X") - Mth.m_14139_(partialTick, king.f_19790_, king.m_20185_()),
                echo.m_128459_("Y") - Mth.m_14139_(partialTick, king.f_19791_, king.m_20186_()),
                echo.m_128459_("Z") - Mth.m_14139_(partialTick, king.f_19792_, king.m_20189_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(-echo.m_128457_("Yaw")));
        victory(pose, buffers.m_6299_(RenderType.m_110502_()), age);
        pose.m_85849_();
    }

    /**
     * Draws nothing before age 8 or after the move's duration. Ages 8 to 30 show the hand-held
     * greatsword rising and being thrown; from 30 on, the scene shows the giant blade, rails,
     * charge pulses, convergence until the hit tick, and the impact afterglow after it.
     */
    private static void victory(PoseStack pose, VertexConsumer output, float age) {
        if (age < 8.0F || age > RoyalDuelMove.VICTORY.duration) {
            return;
        }
        if (age < 30.0F) {
            // rise covers ages 14 to 18 and launch covers 20 to 30. The pose pitches to -82 ×
            // launch while handPitch fades the blade's own swing to zero, and the scale shrinks
            // from 0.91 to 0.32. The sword's alpha fades in over ages 8 to 13.
            float rise = ease((age - 14.0F) / 4.0F);
            float launch = ease((age - 20.0F) / 10.0F);
            float bladePitch = Mth.m_14179_(rise, -82.0F, 82.0F);
            float handPitch = bladePitch * (1.0F - launch);
            pose.m_85836_();
            pose.m_85837_(0.0, 1.45 + 0.55 * launch, 0.25 * launch);
            pose.m_252781_(Axis.f_252529_.m_252977_(-82.0F * launch));
            float scale = Mth.m_14179_(launch, 0.9102564F, 0.32F);
            pose.m_85841_(scale, scale, scale);
            VictoryVisualRenderer.renderRoyalGreatsword(output, pose.m_85850_().m_252922_(),
                    handPitch * (float) (Math.PI / 180.0), ease((age - 8.0F) / 5.0F));
            // Between ages 14 and 21, two ghost swords lag 0.65 and 1.3 ticks behind, with base
            // alpha 0.095 and 0.06, fading out after age 18.
            if (age >= 14.0F && age <= 21.0F) {
                for (int echo = 1; echo <= 2; echo++) {
                    float delay = echo * 0.65F;
                    float echoRise = ease((age - 14.0F - delay) / 4.0F);
                    float echoPitch = Mth.m_14179_(echoRise, -82.0F, 82.0F);
                    float alpha = (1.0F - ease((age - 18.0F) / 3.0F)) * (0.13F - echo * 0.035F);
                    VictoryVisualRenderer.renderRoyalGreatsword(output, pose.m_85850_().m_252922_(),
                            echoPitch * (float) (Math.PI / 180.0), alpha);
                }
            }
            pose.m_85849_();
            if (age >= 14.0F) {
                pose.m_85836_();
                pose.m_85837_(0.0, 1.45, 0.0);
                float fade = 1.0F - ease((age - 18.0F) / 10.0F);
                // A mirrored arc of radius 14.2 spreads over ±1.43 rad as rise completes and fades
                // over ages 18 to 28.
                ribbon(pose.m_85850_().m_252922_(), output, 14.2F, -1.43F,
                        -1.43F + 2.86F * rise, 0.42F, fade * 0.48F,
                        1.0F, 0.55F, 0.09F, true);
                rim(pose.m_85850_().m_252922_(), output, 14.2F, -1.43F,
                        -1.43F + 2.86F * rise, 0.1F, fade * 0.9F,
                        1.0F, 0.95F, 0.7F, true);
                pose.m_85849_();
            }
            // Returning here keeps the later-phase geometry from being drawn before age 30.
            return;
        }

        // raise runs over ages 30 to 90. torrentFade dims the blade from age 122 over 24 ticks.
        float raise = ease((age - 30.0F) / 60.0F);
        float torrentFade = 1.0F - ease((age - 122.0F) / 24.0F);
        boolean launchedCharge = age >= RoyalDuelMove.VICTORY_LOCK_TICK;

        if (age < RoyalDuelMove.VICTORY_HIT_TICK) {
            convergence(pose.m_85850_().m_252922_(), output, age);
        }
        if (age < 119.0F) {
            float railAlpha = (launchedCharge ? 0.66F : 0.18F) * raise;
            Matrix4f matrix = pose.m_85850_().m_252922_();
            for (int side : SIDES) {
                // ceil(16.5) gives 17 dashes per rail, each 1.3 long on a 2.0 pitch. The last one
                // starts at 32 and is clipped to end at 33, the same far edge as the impact
                // streak. Alpha is 0.18 before the lock tick and 0.66 after, both scaled by raise.
                for (int step = 0; step < Math.ceil(16.5); step++) {
                    float backZ = step * 2.0F;
                    float frontZ = Math.min(backZ + 1.3F, 33.0F);
                    float x = side * 2.6F;
                    quad(matrix, output, x - 0.025F, 0.07F, backZ, x + 0.025F, 0.07F, backZ,
                            x + 0.025F, 0.07F, frontZ, x - 0.025F, 0.07F, frontZ,
                            1.0F, 0.71F, 0.3F, railAlpha);
                }
            }
        }

        pose.m_85836_();
        pose.m_85837_(0.0, 2.0, 0.25);
        // The pivot is at height 2.0, z 0.25. Dropping 1.9 over 32.75 aims the tip at height 0.1,
        // z 33, the far end of the impact streak, at about 3.3°.
        float targetPitch = (float) Math.toDegrees(Math.atan2(1.9, 32.75));
        float strike = ease((age - 113.0F) / 5.0F);
        float bladePitch = Mth.m_14179_(strike, -82.0F, targetPitch);
        pose.m_252781_(Axis.f_252529_.m_252977_(bladePitch));
        pose.m_85836_();
        // Over ages 113 to 118, strike lerps the scale to 32.75 / (15.6 × cos pitch), about 2.1.
        // That makes 15.6 × scale, the bladeLength used below, equal the slanted distance to that
        // target point.
        float bladeScale = Mth.m_14179_(strike,
                (float) RoyalDuelMove.victoryBladeScale(age),
                (float) (32.75 / (15.6
                        * Math.cos(targetPitch * (float) (Math.PI / 180.0)))));
        pose.m_85841_(bladeScale, bladeScale, bladeScale);
        VictoryVisualRenderer.renderRoyalGreatsword(output, pose.m_85850_().m_252922_(),
                0.0, torrentFade);
        pose.m_85849_();
        // The scale is popped but the pitch is kept, then a further 90° turn about X lets
        // risingLight and the pulses climb along local +Y up to bladeLength.
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));

        float bladeLength = 15.6F * bladeScale;
        if (age < RoyalDuelMove.VICTORY_HIT_TICK) {
            risingLight(pose.m_85850_().m_252922_(), output, age, bladeLength);
        }
        for (int pulseStart : CHARGE_PULSES) {
            float pulseAge = (age - pulseStart) / 11.0F;
            if (pulseAge < 0.0F || pulseAge > 1.0F) {
                continue;
            }
            pose.m_85836_();
            // Each pulse rises along the blade as ease(pulseAge) and peaks at alpha 0.7 halfway
            // through. Its six 0.3 rad spokes, 60° apart, widen from radius 0.7 to 2.4.
            pose.m_252880_(0.0F, bladeLength * ease(pulseAge), 0.0F);
            float alpha = (float) Math.sin(pulseAge * Math.PI) * 0.7F;
            for (int spoke = 0; spoke < 6; spoke++) {
                float angle = spoke * (float) Math.PI / 3.0F + 0.12F;
                ribbon(pose.m_85850_().m_252922_(), output, 0.7F + ease(pulseAge) * 1.7F,
                        angle, angle + 0.3F, 0.035F, alpha, 1.0F, 0.85F, 0.5F, false);
            }
            pose.m_85849_();
        }
        pose.m_85849_();

        if (age >= RoyalDuelMove.VICTORY_HIT_TICK) {
            // The afterglow is normalised over 28 ticks. The centre streak tapers from 0.15 wide
            // at the origin to 0.11 at z 33, and the two side streaks drift from 0.25 to 2.65
            // outwards at half its alpha.
            float afterglow = (age - RoyalDuelMove.VICTORY_HIT_TICK) / 28.0F;
            float impactFade = 1.0F - ease(afterglow);
            float farEdge = 33.0F;
            quad(pose.m_85850_().m_252922_(), output,
                    -0.075F, 0.1F, 0.0F, 0.075F, 0.1F, 0.0F,
                    0.055F, 0.1F, farEdge, -0.055F, 0.1F, farEdge,
                    1.0F, 0.95F, 0.75F, impactFade * 0.85F);
            for (int side : SIDES) {
                float spread = side * (0.25F + 2.4F * ease(afterglow));
                quad(pose.m_85850_().m_252922_(), output,
                        spread, 0.14F, 1.0F,
                        spread + side * 0.06F, 0.14F, 1.0F,
                        spread + side * 0.12F, 0.14F, farEdge - 1.0F,
                        spread, 0.14F, farEdge - 1.0F,
                        1.0F, 0.6F, 0.2F, impactFade * 0.85F * 0.5F);
            }
        }
    }

    private static void risingLight(Matrix4f matrix, VertexConsumer output, float age, float bladeLength) {
        // Fades in over ages 30 to 38 and out over the 10 ticks after the lock tick. Both the
        // spirals and the sparks are scaled by this value.
        float emergence = ease((age - 30.0F) / 8.0F)
                * (1.0F - ease((age - RoyalDuelMove.VICTORY_LOCK_TICK) / 10.0F));
        for (int vortex = 0; vortex < 8; vortex++) {
            // Each of the 8 spirals loops up the blade about every 30 ticks, with phase and angle
            // offset per index so they stay spread out. Radius is 0.24, 0.44 or 0.64 by vortex %
            // 3.
            float travel = (age * 0.033F + vortex * 0.618034F) % 1.0F;
            for (int segment = 0; segment < 10; segment++) {
                float back = travel - segment * 0.025F;
                float front = back + 0.025F;
                // The 10 trailing segments sit 0.025 apart behind the head. Pieces outside 0..1
                // are skipped rather than wrapped, so no segment spans the loop seam.
                if (back < 0.0F || front > 1.0F) {
                    continue;
                }
                float backAngle = vortex * 2.399963F + back * 4.0F;
                float frontAngle = vortex * 2.399963F + front * 4.0F;
                float radius = 0.24F + (vortex % 3) * 0.2F;
                float segmentFade = (float) Math.sin(Math.PI * back) * emergence
                        * (1.0F - segment / 10.0F);
                float backX = Mth.m_14089_(backAngle) * radius;
                float backZ = Mth.m_14031_(backAngle) * radius;
                float frontX = Mth.m_14089_(frontAngle) * radius;
                float frontZ = Mth.m_14031_(frontAngle) * radius;
                float width = 0.024F;
                quad(matrix, output,
                        backX - width, back * bladeLength, backZ,
                        backX + width, back * bladeLength, backZ,
                        frontX + width, front * bladeLength, frontZ,
                        frontX - width, front * bladeLength, frontZ,
                        1.0F, 0.83F, 0.43F, segmentFade * 0.8F);
            }
        }
        // Each of the 28 sparks is two crossed diamonds, one in the XY plane and one in the ZY
        // plane, at radius 0.45 to 0.96 by spark % 4. They climb the blade with alpha peaking
        // halfway up.
        for (int spark = 0; spark < 28; spark++) {
            float drift = (age * 0.026F + spark * 0.618034F) % 1.0F;
            float angle = spark * 2.399963F + drift * 2.0F;
            float radius = 0.45F + (spark % 4) * 0.17F;
            float x = Mth.m_14089_(angle) * radius;
            float z = Mth.m_14031_(angle) * radius;
            float y = drift * bladeLength;
            float alpha = (float) Math.sin(Math.PI * drift) * emergence;
            float s = 0.04F;
            quad(matrix, output, x - s, y, z, x, y + 0.22F, z, x + s, y, z, x, y - 0.22F, z,
                    1.0F, 0.97F, 0.76F, alpha);
            quad(matrix, output, x, y, z - s, x, y + 0.22F, z, x, y, z + s, x, y - 0.22F, z,
                    1.0F, 0.84F, 0.48F, alpha);
        }
    }

    private static void convergence(Matrix4f matrix, VertexConsumer output, float age) {
        // Ramps in over ages 30 to 48 and out over the 10 ticks after the lock tick. The early
        // return skips all 12 × 8 + 48 × 2 quads whenever this value is not positive.
        float gather = ease((age - 30.0F) / 18.0F)
                * (1.0F - ease((age - RoyalDuelMove.VICTORY_LOCK_TICK) / 10.0F));
        if (gather <= 0.0F) {
            return;
        }
        for (int filament = 0; filament < 12; filament++) {
            float travel = (age * 0.026F + filament * 0.618034F) % 1.0F;
            float birth = (float) Math.sin(Math.PI * travel) * gather;
            float angle = filament * 2.399963F + travel * 0.65F;
            for (int piece = 0; piece < 8; piece++) {
                // Clamping to [0, 1] collapses trailing pieces at the start of a loop to zero
                // length instead of wrapping them. Each filament spirals inward from radius 7.5 to
                // 0 while rising 2.4.
                float backT = Mth.m_14036_(travel - piece * 0.027F, 0.0F, 1.0F);
                float frontT = Mth.m_14036_(backT + 0.027F, 0.0F, 1.0F);
                float backRadius = 7.5F * (1.0F - ease(backT));
                float frontRadius = 7.5F * (1.0F - ease(frontT));
                float backAngle = angle + backT * 0.65F;
                float frontAngle = angle + frontT * 0.65F;
                float backY = 0.35F + (filament % 4) * 0.35F + ease(backT) * 2.4F;
                float frontY = 0.35F + (filament % 4) * 0.35F + ease(frontT) * 2.4F;
                float width = 0.02F + 0.035F * (1.0F - piece / 8.0F);
                quad(matrix, output,
                        Mth.m_14089_(backAngle) * backRadius, backY - width,
                        Mth.m_14031_(backAngle) * backRadius,
                        Mth.m_14089_(backAngle) * backRadius, backY + width,
                        Mth.m_14031_(backAngle) * backRadius,
                        Mth.m_14089_(frontAngle) * frontRadius, frontY + width,
                        Mth.m_14031_(frontAngle) * frontRadius,
                        Mth.m_14089_(frontAngle) * frontRadius, frontY - width,
                        Mth.m_14031_(frontAngle) * frontRadius,
                        0.94F, 0.76F, 0.4F, birth * (1.0F - piece / 8.0F) * 0.55F);
            }
        }
        // Forty-eight motes move at speeds that vary by mote % 5, starting at radius 5 to 8 by
        // mote % 4. Their final rise differs by mote % 3, and each one grows as it nears the
        // centre.
        for (int mote = 0; mote < 48; mote++) {
            float travel = (age * (0.021F + (mote % 5) * 0.0015F) + mote * 0.618034F) % 1.0F;
            float radius = (5 + mote % 4) * (1.0F - ease(travel));
            float angle = mote * 2.399963F + travel * 0.8F;
            float x = Mth.m_14089_(angle) * radius;
            float z = Mth.m_14031_(angle) * radius;
            float y = 0.35F + (mote % 7) * 0.42F + ease(travel) * (1 + mote % 3);
            float size = 0.025F + 0.045F * ease(travel);
            float alpha = (float) Math.sin(Math.PI * travel) * gather;
            quad(matrix, output, x - size, y, z, x, y + size * 2.0F, z,
                    x + size, y, z, x, y - size * 2.0F, z,
                    1.0F, 0.95F, 0.73F, alpha);
            quad(matrix, output, x, y, z - size, x, y + size * 2.0F, z,
                    x, y, z + size, x, y - size * 2.0F, z,
                    1.0F, 0.87F, 0.53F, alpha);
        }
    }

    /**
     * Draws a flat arc in the local XZ plane, with angles measured from +Z towards +X. It draws
     * nothing when the span is empty or reversed or alpha is not positive. Segment count is
     * ceil(span × 12) clamped to 4..64, so a span of 3.04 gives 37. Width and alpha both follow
     * sin(π t), which pinches the ends to zero.
     */
    static void ribbon(Matrix4f matrix, VertexConsumer output, float radius, float start, float end,
            float thickness, float alpha, float red, float green, float blue, boolean mirrored) {
        if (end <= start || alpha <= 0.0F) {
            return;
        }
        int segments = Mth.m_14045_(Mth.m_14167_((end - start) * 12.0F), 4, 64);
        for (int segment = 0; segment < segments; segment++) {
            float backT = segment / (float) segments;
            float frontT = (segment + 1) / (float) segments;
            float backAngle = Mth.m_14179_(backT, start, end);
            float frontAngle = Mth.m_14179_(frontT, start, end);
            if (mirrored) {
                backAngle = -backAngle;
                frontAngle = -frontAngle;
            }
            float middle = (backT + frontT) * 0.5F;
            float arc = (float) Math.sin(Math.PI * middle);
            float outerRadius = radius;
            float innerRadius = radius - thickness * arc;
            float segmentAlpha = alpha * arc;
            quad(matrix, output,
                    Mth.m_14031_(backAngle) * innerRadius, 0.0F, Mth.m_14089_(backAngle) * innerRadius,
                    Mth.m_14031_(backAngle) * outerRadius, 0.0F, Mth.m_14089_(backAngle) * outerRadius,
                    Mth.m_14031_(frontAngle) * outerRadius, 0.0F, Mth.m_14089_(frontAngle) * outerRadius,
                    Mth.m_14031_(frontAngle) * innerRadius, 0.0F, Mth.m_14089_(frontAngle) * innerRadius,
                    red, green, blue, segmentAlpha);
        }
    }

    /**
     * Same arc sampling as ribbon, but the band stands upright at a fixed radius, reaching
     * ±thickness × taper in y, with alpha tapered the same way.
     */
    static void rim(Matrix4f matrix, VertexConsumer output, float radius, float start, float end,
            float thickness, float alpha, float red, float green, float blue, boolean mirrored) {
        if (end <= start || alpha <= 0.0F) {
            return;
        }
        int segments = Mth.m_14045_(Mth.m_14167_((end - start) * 12.0F), 4, 64);
        for (int segment = 0; segment < segments; segment++) {
            float backT = segment / (float) segments;
            float frontT = (segment + 1) / (float) segments;
            float backAngle = Mth.m_14179_(backT, start, end);
            float frontAngle = Mth.m_14179_(frontT, start, end);
            if (mirrored) {
                backAngle = -backAngle;
                frontAngle = -frontAngle;
            }
            float taper = (float) Math.sin(Math.PI * (backT + frontT) * 0.5F);
            float y = thickness * taper;
            float backX = Mth.m_14031_(backAngle) * radius;
            float backZ = Mth.m_14089_(backAngle) * radius;
            float frontX = Mth.m_14031_(frontAngle) * radius;
            float frontZ = Mth.m_14089_(frontAngle) * radius;
            quad(matrix, output, backX, -y, backZ, backX, y, backZ,
                    frontX, y, frontZ, frontX, -y, frontZ,
                    red, green, blue, alpha * taper);
        }
    }

    /**
     * Emits a, b, c and d in that order with one colour, transformed by matrix. The caller's
     * vertex order decides the quad's winding.
     */
    static void quad(Matrix4f matrix, VertexConsumer output,
                     float ax, float ay, float az, float bx, float by, float bz,
                     float cx, float cy, float cz, float dx, float dy, float dz,
                     float red, float green, float blue, float alpha) {
        output.m_252986_(matrix, ax, ay, az).m_85950_(red, green, blue, alpha).m_5752_();
        output.m_252986_(matrix, bx, by, bz).m_85950_(red, green, blue, alpha).m_5752_();
        output.m_252986_(matrix, cx, cy, cz).m_85950_(red, green, blue, alpha).m_5752_();
        output.m_252986_(matrix, dx, dy, dz).m_85950_(red, green, blue, alpha).m_5752_();
    }

    /**
     * Every timing curve in this class goes through RoyalDuelMove.smooth, narrowed from double to
     * float.
     */
    private static float ease(float value) {
        return (float) RoyalDuelMove.smooth(value);
    }
}
