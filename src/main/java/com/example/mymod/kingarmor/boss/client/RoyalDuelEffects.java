/*
 * Draws the new king's duel effects as glowing beams and arcs, only in the LONE_KING phase and
 * while boss.m_6084_() holds. All effects share one vertex consumer. The ground impact and the
 * motion trail are read from tags the boss exposes and are anchored at a world point through
 * world(). Each move's held effect is drawn in a frame turned by the boss's yaw, with timing
 * windows in ticks of duelAge. Every shape reduces to NewKingDuelVfx ribbons and rims or to
 * beam(), which builds two crossed quads. currents() is also reused by RoyalMoonFx.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.NewKingEncounterPhase;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The royal-duel effects: held spear currents, the Fox flight-nock,
 * and the moon crescent, built from the vfx ribbon/rim ring ops
 * plus world-space beam quads.
 */
final class RoyalDuelEffects {

    private RoyalDuelEffects() {
    }

    static void render(NewKingBossEntity boss, PoseStack pose,
                       MultiBufferSource buffers, float partialTick) {
        // Outside the lone-king phase, or when m_6084_() is false, nothing at all is drawn,
        // including impacts and trails.
        if (boss.getEncounterPhase() != NewKingEncounterPhase.LONE_KING
                || !boss.m_6084_()) {
            return;
        }
        // A single render type and consumer carries every effect below.
        VertexConsumer out = buffers.m_6299_(RenderType.m_110502_());
        // Impact and motion run before the move check, so they keep drawing when the move is NONE
        // or METEOR.
        impact(boss, pose, out, partialTick);
        motion(boss, pose, out, partialTick);
        RoyalDuelMove move = boss.duelMove();
        if (move == RoyalDuelMove.NONE
                || move == RoyalDuelMove.METEOR) {
            return;
        }
        // A negative age means the current move has not started yet.
        float ticks = boss.duelAge(partialTick);
        if (ticks < 0.0F) {
            return;
        }
        // Pushes a frame turned by the negated interpolated yaw, so offsets below are local to the
        // boss's facing. The pop at the end of the method closes it.
        pose.m_85836_();
        pose.m_252781_(Axis.f_252436_.m_252977_(
                -Mth.m_14189_(partialTick, boss.f_19859_, boss.m_146908_())));
        // m is captured here, so currents in the MOON branch use the yaw frame rather than the
        // per-ring transforms pushed inside the loop.
        Matrix4f m = pose.m_85850_().m_252922_();

        // Spear drive shows warm inward currents for its first 20 ticks only.
        if (move == RoyalDuelMove.SPEAR_DRIVE && ticks < 20.0F) {
            currents(m, out, ticks, 1.2F, 1.8F,
                    1.0F, 0.60F, 0.15F, 0.38F);
        } else if (move == RoyalDuelMove.AXE_BREAKER
                && ticks >= 28.0F && ticks < 50.0F) {
            // Six orange danger-ring arcs rise at the cleave's radius.
            float ramp = ease((ticks - 28.0F) / 18.0F);
            for (int ring = 0; ring < 6; ring++) {
                // Each arc starts a sixth of a turn after the last, offset by 0.15 rad. Ring 1
                // starts at about 1.197 rad and spans 0.40 rad at radius 4.8.
                float start = ring * (float) (Math.PI * 2.0) / 6.0F
                        + 0.15F;
                NewKingDuelVfx.ribbon(m, out, 4.8F, start, start + 0.40F,
                        0.025F, ramp * 0.28F,
                        1.0F, 0.42F, 0.12F, false);
            }
        } else if (move == RoyalDuelMove.MOON
                && ticks < 31.0F) {
            // Charge scales the ring radius from 1.2 to 1.9 over the first 30 ticks.
            float charge = ease(ticks / 30.0F);
            for (int ring = 0; ring < 3; ring++) {
                // Rings appear one after another: ring 0 grows over ticks 0–5, ring 1 over 10–15
                // and ring 2 over 20–25.
                float grow = ease((ticks - ring * 10) / 5.0F);
                pose.m_85836_();
                // Rings stack 0.45 apart in height, 0.30 forward, and tilt 25, 0 and -25 degrees.
                // The geometry matches RoyalMoonFx.charge at scale 1.
                pose.m_85837_(0.0D,
                        (0.45D + ring * 0.45D), 0.30D);
                pose.m_252781_(Axis.f_252403_.m_252977_(25 - ring * 25));
                NewKingDuelVfx.ribbon(pose.m_85850_().m_252922_(), out,
                        1.2F + charge * 0.7F, -0.95F, 1.15F, 0.035F,
                        grow * 0.45F, 0.70F, 0.85F, 1.0F, ring == 1);
                pose.m_85849_();
            }
            currents(m, out, ticks, 1.9F, 2.2F,
                    0.60F, 0.78F, 1.0F, 0.50F);
        } else if (move == RoyalDuelMove.FOX
                && ticks >= 10.0F && ticks < 58.0F) {
            // Wielder-local flight line: bow string drawn back to the
            // nock, turning with the body.
            float build = ease((ticks - 10.0F) / 34.0F);
            float linger = 1.0F - ease((ticks - 50.0F) / 8.0F);
            Vec3 nock = new Vec3(0.12D, 1.65D, 0.65D);
            Vec3 bowTop = new Vec3(-0.35D, 1.10D, 0.95D);
            Vec3 bowBottom = new Vec3(-0.35D, 2.20D, 0.95D);
            // Two string beams meet at the nock. The arrow beam then runs from the nock straight
            // forward to z 2.0.
            beam(m, out, bowTop, nock,
                    0.015F, build * linger, 0.35F, 0.85F, 1.0F);
            beam(m, out, nock, bowBottom,
                    0.015F, build * linger, 0.35F, 0.85F, 1.0F);
            Vec3 arrow = new Vec3(0.12D, 1.65D, 2.0D);
            // The arrow thickens from tick 44 on.
            float waver = ticks >= 44.0F ? 0.032F : 0.015F;
            beam(m, out, nock, arrow,
                    waver, build * linger, 0.75F, 0.95F, 1.0F);
        } else if (move == RoyalDuelMove.HEAVY_LEAP
                || move == RoyalDuelMove.LEAP) {
            boolean heavy = move == RoyalDuelMove.HEAVY_LEAP;
            // The heavy leap uses its own timings of 20 and 38 ticks. The plain leap reads its
            // timings from RoyalDuelMove.
            float takeoff = heavy ? 20.0F : RoyalDuelMove.LEAP_TAKEOFF;
            float landing = heavy ? 38.0F : RoyalDuelMove.LEAP_LAND;
            if (ticks < takeoff) {
                // Currents surge inward before the takeoff.
                currents(m, out, ticks,
                        heavy ? 2.4F : 1.1F,
                        heavy ? 2.7F : 1.2F,
                        1.0F, 0.65F, 0.18F,
                        heavy ? 0.70F : 0.22F);
            } else if (ticks < landing) {
                // The flame wake shows only between takeoff and landing. After landing this branch
                // draws nothing.
                flameWake(m, out, ticks, heavy ? 1.0F : 0.38F);
            }
        }
        // Closes the yaw frame pushed before the move branches.
        pose.m_85849_();
    }

    /**
     * Draws eight streaks spiralling inward and upward. Together with beam, this is the only
     * member of the class that RoyalMoonFx calls.
     */
    static void currents(Matrix4f m, VertexConsumer out,
                         float ticks, float radius, float top,
                         float red, float green, float blue, float alpha) {
        for (int i = 0; i < 8; i++) {
            // Each streak cycles through phase 0–1 about every 28.6 ticks, and the streaks are
            // offset from each other by the golden ratio. For example, ticks 10 and i 0 give phase
            // 0.35.
            float phase = (ticks * 0.035F + i * 0.618034F) % 1.0F;
            // Golden-angle spacing spreads the eight streaks around the circle without lining up.
            float angle = i * 2.399963F;
            // A streak starts at the full radius and closes in toward the axis as its phase
            // advances, while it rises by phase × top.
            float r = radius * (1.0F - ease(phase));
            Vec3 a = new Vec3(
                    Mth.m_14089_(angle) * r,
                    0.10D + phase * top,
                    Mth.m_14031_(angle) * r);
            // The streak's tip sits 0.22 higher and 15% closer to the axis.
            Vec3 b = a.m_82520_(
                    -a.f_82479_ * 0.15D,
                    0.22D,
                    -a.f_82481_ * 0.15D);
            // sin(phase·π) brings the alpha to zero at both ends of a cycle, so the wrap from 1
            // back to 0 does not pop.
            beam(m, out, a, b, 0.020F,
                    alpha * (float)
                            Math.sin(phase * Math.PI),
                    red, green, blue);
        }
    }

    /**
     * Six backward flame beams, whose length and width scale with strength.
     */
    private static void flameWake(Matrix4f m, VertexConsumer out,
                                  float ticks, float strength) {
        for (int i = 0; i < 6; i++) {
            // Offsets spread the beams across x from -0.45 to 0.45, and heights cycle through
            // 0.20, 0.42 and 0.64.
            double xO = (i - 2.5D) * 0.18D;
            // Flicker swings between 0.7 and 1.0, so the beam lengths pulse.
            float flicker = 0.85F
                    + 0.15F * Mth.m_14031_(ticks * 0.5F + i * 2.399963F);
            Vec3 a = new Vec3(
                    xO, 0.20D + (i % 3) * 0.22D, -0.20D);
            // Each beam trails toward -z, and later indices run longer. At strength 1, beam 5
            // reaches up to 2.25 behind its start.
            Vec3 b = a.m_82520_(
                    xO * 0.8D, 0.25D,
                    -(1.4D + i * 0.17D) * strength * flicker);
            // Green rises with the index, so outer beams look yellower.
            beam(m, out, a, b, 0.055F * strength, 0.45F,
                    1.0F, 0.42F + i * 0.035F, 0.08F);
        }
    }

    /** The 14-tick ground impact: a warm contraction ring and radial
     *  shards, with flying chips for the heavy hits. */
    private static void impact(NewKingBossEntity boss, PoseStack pose,
                               VertexConsumer out, float partialTick) {
        // Age is the level's m_46467_() minus the stored Tick, plus partialTick.
        CompoundTag imp = boss.duelImpact();
        float ticks = boss.m_9236_().m_46467_() - imp.m_128454_("Tick")
                + partialTick;
        // Skips an empty tag, or any age outside the 0–14 tick window.
        if (imp.m_128456_() || ticks < 0.0F || ticks > 14.0F) {
            return;
        }
        float t = ticks / 14.0F;
        float fade = 1.0F - ease(t);
        float radius = (float) imp.m_128459_("Radius");
        RoyalDuelMove move = RoyalDuelMove.decode(imp.m_128451_("Move"));
        // This return comes before world(), so no pose entry is pushed and none needs popping.
        if (move == RoyalDuelMove.WAR_STOMP) {
            return;      // the war stomp draws no ground impact
        }
        boolean leap = move == RoyalDuelMove.LEAP;
        // Pushes a frame at the stored impact point. The pop at the end of the method closes it.
        world(pose, boss, imp, partialTick);
        Matrix4f m = pose.m_85850_().m_252922_();
        // Leap impacts draw at roughly half the strength of the others.
        float warm = leap ? 0.35F : 0.65F;
        // Twelve 0.32 rad arcs sit on the full radius. Their rims contract from half the radius
        // out to the full radius and rise highest mid-way through the window.
        for (int i = 0; i < 12; i++) {
            float phase = i * (float)(Math.PI * 2.0D) / 12.0F + 0.08F;
            NewKingDuelVfx.ribbon(m, out, radius, phase,
                    phase + 0.32F, 0.025F, fade * warm,
                    1.0F, 0.68F, 0.25F, false);
            NewKingDuelVfx.rim(m, out, radius * (0.50F + 0.50F * ease(t)),
                    phase, phase + 0.32F, 0.10F + Mth.m_14031_(t * (float)Math.PI)
                            * 0.22F, fade * warm,
                    1.0F, 0.44F, 0.12F, false);
        }
        // Leap impacts get 6 shards. Every other move that is drawn here gets 14 shards plus
        // flying chips.
        int shards = leap ? 6 : 14;
        for (int i = 0; i < shards; i++) {
            // Shard angles follow the golden angle, turned by the stored Yaw converted from
            // degrees to radians.
            float angle = i * 2.399963F
                    + imp.m_128457_("Yaw") * 0.017453292F;
            // Shard reach cycles through 38%, 53%, 68% and 83% of the radius. For example, radius
            // 4 and i 3 give 3.32.
            float reach = radius * (0.38F + (i % 4) * 0.15F);
            // Each shard has two segments: from 0.5 out to a kink at 65% of its reach, 0.09 rad
            // off the line, then on to the full reach.
            Vec3 a = new Vec3(
                    Mth.m_14031_(angle) * 0.5D, 0.02D,
                    Mth.m_14089_(angle) * 0.5D);
            Vec3 b = new Vec3(
                    Mth.m_14031_(angle + 0.09F) * reach * 0.65D,
                    0.025D,
                    Mth.m_14089_(angle + 0.09F) * reach * 0.65D);
            Vec3 c = new Vec3(
                    Mth.m_14031_(angle) * reach, 0.02D,
                    Mth.m_14089_(angle) * reach);
            beam(m, out, a, b, 0.025F, fade * warm,
                    1.0F, 0.55F, 0.18F);
            beam(m, out, b, c, 0.012F, fade * warm,
                    1.0F, 0.70F, 0.30F);
            if (!leap) {
                // Chips rise and fall along a sine arc over the window and fly outward from 40% to
                // 85% of their shard's reach.
                float rise = 0.06F + Mth.m_14031_(t * (float)Math.PI)
                        * (0.25F + (i % 3) * 0.18F);
                float flight = reach * (0.40F + 0.45F * t);
                Vec3 d = new Vec3(
                        Mth.m_14031_(angle) * flight, rise,
                        Mth.m_14089_(angle) * flight);
                beam(m, out, d,
                        d.m_82520_(0.07D, 0.10D, -0.03D), 0.045F,
                        fade * 0.55F, 0.65F, 0.39F, 0.17F);
            }
        }
        pose.m_85849_();
    }

    /** The dash, volley and heavy-leap trails, drawn relative to the
     *  motion's origin. */
    private static void motion(NewKingBossEntity boss, PoseStack pose,
                               VertexConsumer out, float partialTick) {
        CompoundTag mo = boss.duelMotion();
        // Age is counted the same way as in impact, from the motion tag's Tick.
        float ageNow = boss.m_9236_().m_46467_() - mo.m_128454_("Tick")
                + partialTick;
        if (mo.m_128456_() || ageNow < 0.0F) {
            return;
        }
        boolean charge = mo.m_128471_("Volley");
        // The heavy leap is recognised by comparing the stored Move with the enum ordinal, and
        // only when Volley is not set.
        boolean leap = !charge && mo.m_128451_("Move")
                == RoyalDuelMove.HEAVY_LEAP.ordinal();
        // A volley lingers for 6 ticks. Other motions last for their Duration plus 6 ticks of
        // fade.
        int span = charge ? 6 : mo.m_128451_("Duration") + 6;
        if (ageNow > span) {
            return;
        }
        // Every branch below ends at the shared pop at the end of the method. The early returns
        // above it happen before this push.
        world(pose, boss, mo, partialTick);
        Matrix4f m = pose.m_85850_().m_252922_();
        Vec3 start = new Vec3(
                mo.m_128459_("X"), mo.m_128459_("Y"),
                mo.m_128459_("Z"));
        float life = ageNow / span;
        float fade = 1.0F - ease(life);
        if (leap) {
            Vec3 delta = new Vec3(
                    mo.m_128459_("EndX"),
                    mo.m_128459_("EndY"),
                    mo.m_128459_("EndZ")).m_82546_(start);
            // Flight progress runs from 0 to 1 over Duration. The Math.max(1, …) keeps a Duration
            // of zero from dividing by zero.
            float local = Math.min(1.0F,
                    ageNow / Math.max(1, mo.m_128451_("Duration")));
            // While the leap is still in flight, a ring of ten arcs at radius 7 marks the landing
            // point.
            if (ageNow < mo.m_128451_("Duration")) {
                pose.m_85836_();
                pose.m_85837_(delta.f_82479_, delta.f_82480_, delta.f_82481_);
                for (int i = 0; i < 10; i++) {
                    float phase = i * (float)(Math.PI * 2.0D) / 10.0F;
                    NewKingDuelVfx.ribbon(pose.m_85850_().m_252922_(),
                            out, 7.0F, phase, phase + 0.35F, 0.035F,
                            0.40F, 1.0F, 0.64F, 0.18F, false);
                }
                pose.m_85849_();
            }
            // Nine segments trail along a parabola that peaks 5.8 above the straight path. Each
            // segment lags the one before by 0.028 of progress and tapers in width and alpha. For
            // example, at progress 0.5 the head sits 6.25 high.
            for (int i = 0; i < 9; i++) {
                double p = Math.max(0.0D, local - i * 0.028D);
                double q = Math.max(0.0D, p - 0.028D);
                Vec3 a = delta.m_82490_(p).m_82520_(0.0D,
                        Math.sin(Math.PI * p) * 5.8D + 0.45D, 0.0D);
                Vec3 b = delta.m_82490_(q).m_82520_(0.0D,
                        Math.sin(Math.PI * q) * 5.8D + 0.45D, 0.0D);
                beam(m, out, a, b, 0.10F * (1.0F - i / 10.0F),
                        fade * (1.0F - i / 10.0F), 1.0F, 0.55F, 0.12F);
            }
        } else if (charge) {
            ListTag trail = mo.m_128437_("Rays", Tag.TAG_COMPOUND);
            // Draws at most the first five stored rays, each from the motion start to its point.
            for (int i = 0; i < Math.min(5, trail.size()); i++) {
                CompoundTag ghost = trail.m_128728_(i);
                Vec3 point = new Vec3(
                        ghost.m_128459_("X"),
                        ghost.m_128459_("Y"),
                        ghost.m_128459_("Z")).m_82546_(start);
                // Each ray is a thin bright core, and the next beam adds a wider, fainter halo.
                beam(m, out, Vec3.f_82478_,
                        point, 0.023F, fade * 0.90F,
                        0.70F, 0.94F, 1.0F);
                beam(m, out, Vec3.f_82478_,
                        point, 0.075F, fade * 0.22F,
                        0.25F, 0.65F, 1.0F);
            }
        } else {
            Vec3 end = new Vec3(
                    mo.m_128459_("EndX"),
                    mo.m_128459_("EndY"),
                    mo.m_128459_("EndZ")).m_82546_(start);
            // The dash trail uses eased progress. Each of its five streaks spans from 0.32 behind
            // the progress up to the progress, and the streaks are stacked and splayed in x and
            // height.
            float local = ease(ageNow / Math.max(1, mo.m_128451_("Duration")));
            for (int i = 0; i < 5; i++) {
                Vec3 p = end
                        .m_82490_(Math.max(0.0D, local - 0.32D)).m_82520_(
                                (i - 2) * 0.07D, 0.65D + i * 0.20D, 0.0D);
                Vec3 q = end
                        .m_82490_(local).m_82520_((i - 2) * 0.045D,
                                0.75D + i * 0.18D, 0.0D);
                beam(m, out, p, q, 0.020F, fade * 0.55F,
                        0.35F, 0.82F, 1.0F);
            }
        }
        pose.m_85849_();
    }

    /**
     * Pushes a translation from the boss's render origin to the tag's X, Y and Z, lifted 0.035 up.
     * The boss position used here is blended from f_19790_–f_19792_ to the current coordinates by
     * partialTick. The caller must pop.
     */
    private static void world(PoseStack pose, NewKingBossEntity boss,
                              CompoundTag tag, float partialTick) {
        pose.m_85836_();
        pose.m_85837_(
                tag.m_128459_("X") - Mth.m_14139_(
                        partialTick, boss.f_19790_, boss.m_20185_()),
                tag.m_128459_("Y") - Mth.m_14139_(
                        partialTick, boss.f_19791_, boss.m_20186_()) + 0.035D,
                tag.m_128459_("Z") - Mth.m_14139_(
                        partialTick, boss.f_19792_, boss.m_20189_()));
    }

    /** A beam from a to b: two crossed faces around the segment. */
    static void beam(Matrix4f m, VertexConsumer out,
                     Vec3 a, Vec3 b,
                     float halfWidth, float alpha,
                     float red, float green, float blue) {
        // Beams with zero or negative alpha add no vertices.
        if (alpha <= 0.0F) {
            return;
        }
        Vec3 axis = b.m_82546_(a).m_82541_();
        // The side axis is horizontal and perpendicular to the beam. A near-vertical beam makes
        // the cross product almost zero, so x is used instead.
        Vec3 side = axis.m_82537_(new Vec3(0.0D, 1.0D, 0.0D));
        if (side.m_82556_() < 0.01D) {
            side = new Vec3(1.0D, 0.0D, 0.0D);
        }
        side = side.m_82541_().m_82490_(halfWidth);
        // The second face is perpendicular to both the beam and the first face, so the beam keeps
        // some width from most view angles.
        Vec3 up = axis.m_82537_(side).m_82541_().m_82490_(halfWidth);
        face(m, out, a.m_82546_(side), a.m_82549_(side),
                b.m_82549_(side), b.m_82546_(side),
                red, green, blue, alpha);
        face(m, out, a.m_82546_(up), a.m_82549_(up),
                b.m_82549_(up), b.m_82546_(up),
                red, green, blue, alpha);
    }

    /**
     * Casts the four corners to float and emits them as one quad in the order a, b, c, d.
     */
    private static void face(Matrix4f m, VertexConsumer out,
                             Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float red, float green, float blue,
                             float alpha) {
        NewKingDuelVfx.quad(m, out,
                (float) a.f_82479_, (float) a.f_82480_, (float) a.f_82481_,
                (float) b.f_82479_, (float) b.f_82480_, (float) b.f_82481_,
                (float) c.f_82479_, (float) c.f_82480_, (float) c.f_82481_,
                (float) d.f_82479_, (float) d.f_82480_, (float) d.f_82481_,
                red, green, blue, alpha);
    }

    private static float ease(float value) {
        return (float) RoyalDuelMove.smooth(value);
    }
}
