/*
 * Draws a two-strike golden greatsword ultimate on the client and spawns its particles, all timed
 * from a VictoryCast's timestamps. pose works out the sword's grip, axis, face, reveal, heat and
 * alpha for the current phase, and both render and tick use it. render draws the ground sigil, the
 * sword, its spiral light, the ready flash and the two strike trails. tick spawns gathering motes
 * and one-off bursts, each gated by a cast.fire event ID. renderScar and tickScar draw and feed
 * the lingering burn marks from only an origin, direction, age and seed, and one shared
 * RandomSource drives all particle scatter.
 */
package com.example.mymod.victory.client;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * 首胜奥义·黄金圣剑的表现：剑的姿态、地面纹路、两次斩击的光痕、余痕与粒子。
 *
 * <ul>
 *   <li>{@link #pose} 给出各阶段共用的剑姿态：剑柄、剑轴、剑面、长度、显现度、热度、透明度。</li>
 *   <li>阶段：显现 / 蓄力 → 第一斩（向前落下）→ 跟进 → 第二斩（横扫）。</li>
 * </ul>
 */
final class VictoryUltimateRenderer {
    private VictoryUltimateRenderer() {}

    // ===== 剑的几何 =====

    static final Vec3 UP = VictoryBrush.UP;
    /** 显现姿态下剑柄离脚的高度。 */
    static final double RAISED_GRIP_HEIGHT = 2.15;
    /** 显现姿态与落下时的剑长。 */
    static final double RAISED_REACH = 17.5;
    /** 显现姿态中剑轴向前的倾斜量。 */
    static final double RAISED_TILT = 0.10;

    // ===== 横扫与落下 =====

    /** 横扫时剑柄离脚的高度。 */
    static final double SWEEP_GRIP_HEIGHT = 1.45;
    /** 横扫时的剑长。 */
    static final double SWEEP_REACH = 15.6;
    /** 横扫的半角。 */
    static final double SWEEP_HALF_ANGLE = Math.toRadians(82);
    /** 横扫时剑轴的仰角。 */
    static final double SWEEP_ELEVATION = Math.toRadians(6);
    /** 落下所用的 tick 数。 */
    static final double FALL_TICKS = 3;
    /** 横扫所用的 tick 数。 */
    static final double SWEEP_TICKS = 4;

    private static final int GOLD = 0xFFB443;
    private static final int PALE = 0xFFF1CC;
    private static final int WHITE = 0xFFFBEE;
    private static final int EMBER = 0xE0561B;

    /**
     * Used by tick, burst and tickScar only for particle scatter; the drawing code hashes
     * cast.seed instead, so drawn shapes stay the same from frame to frame while particles vary.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    // 一次性事件编号，交给 cast.fire 去重
    private static final int EVT_READY = 0;
    /**
     * Each of these IDs is checked at one site in tick: READY at full charge, FIRST_IMPACT when
     * the fall lands, SECOND_START once a second strike exists, and SELF_READY when an uncharged
     * raise completes.
     */
    private static final int EVT_FIRST_IMPACT = 1;
    private static final int EVT_SECOND_START = 2;
    private static final int EVT_SELF_READY = 3;

    /** 落下结束时剑轴与竖直向上的夹角（略低于水平）。 */
    static double fallEndAngle() {
        return Math.acos(-0.054285714285714284);
    }

    /** 落下过程中剑轴与竖直向上的夹角。 */
    static double fallAngle(double t) {
        // When forward is a horizontal unit vector, atan(0.10) is exactly the tilt of raisedAxis
        // (UP plus 0.10 forward), so the falling blade starts where the raised pose left it and is
        // eased to fallEndAngle by t = FALL_TICKS.
        double start = Math.atan(0.10); // 显现姿态的倾角
        return Mth.m_14139_(VictoryBrush.easeIn((float) (t / FALL_TICKS)), start, fallEndAngle());
    }

    /** 横扫角：0 = 正前，±SWEEP_HALF_ANGLE = 两端，缓入缓出。 */
    static double sweepAngle(double t) {
        // t runs from 0 to SWEEP_TICKS, and the eased fraction maps it from -SWEEP_HALF_ANGLE to
        // +SWEEP_HALF_ANGLE, a 164° swing in total.
        return Mth.m_14139_(VictoryBrush.easeInOut((float) (t / SWEEP_TICKS)), -SWEEP_HALF_ANGLE, SWEEP_HALF_ANGLE);
    }

    /** 横扫时的剑轴：水平摆角加上仰角。 */
    static Vec3 sweepAxis(Vec3 forward, double angle) {
        // Turns forward toward VictoryBrush.right(forward) by angle, so positive angles swing to
        // the right side, then lifts the result by SWEEP_ELEVATION (6°).
        Vec3 horizontal =
            forward.m_82490_(Math.cos(angle)).m_82549_(VictoryBrush.right(forward).m_82490_(Math.sin(angle)));
        return horizontal.m_82490_(Math.cos(SWEEP_ELEVATION)).m_82549_(UP.m_82490_(Math.sin(SWEEP_ELEVATION))).m_82541_();
    }

    /** 显现姿态的剑柄位置。 */
    static Vec3 raisedGrip(Vec3 feet, Vec3 forward) {
        // The grip sits RAISED_GRIP_HEIGHT above the feet and 0.05 behind them; the first strike
        // interpolates away from this same point, so the fall begins without a jump.
        return feet.m_82520_(0, RAISED_GRIP_HEIGHT, 0).m_82546_(forward.m_82490_(0.05));
    }

    /**
     * UP is tilted forward by RAISED_TILT and normalized; with a horizontal unit forward, the lean
     * is atan(0.10), about 5.7°.
     */
    static Vec3 raisedAxis(Vec3 forward) {
        return UP.m_82549_(forward.m_82490_(RAISED_TILT)).m_82541_();
    }

    /** 某一时刻的剑姿态。 */
    record SwordPose(Vec3 grip, Vec3 axis, Vec3 flat, double reach, float reveal, float heat, float alpha) {
        /**
         * tip scales reach by reveal, so a half-revealed blade (reveal 0.5) ends 8.75 along the
         * axis at RAISED_REACH; pointAt ignores reveal and measures straight from the grip.
         */
        Vec3 tip() {
            return grip.m_82549_(axis.m_82490_(reach * reveal));
        }

        Vec3 pointAt(double distance) {
            return grip.m_82549_(axis.m_82490_(distance));
        }
    }

    /**
     * Phases are tested latest first: once secondAt has passed, the sweep branch wins even though
     * firstAt has also passed. Returns null when the cast has dissolved, when a strike's sword has
     * expired, or when there is neither a charge nor a raise, so callers must check for null.
     */
    static SwordPose pose(VictoryCast cast, double now, float partial) {
        Vec3 feet = cast.feet;
        float dissolve = cast.dissolve(now);
        if (dissolve <= 0f) return null;

        // 第二斩：横扫
        if (cast.hasSecond() && now >= cast.secondAt) {
            double t = now - cast.secondAt;
            if (t > 14) return null; // 横扫结束后不再画剑
            Vec3 forward = cast.secondDir;
            Vec3 axis = sweepAxis(forward, sweepAngle(t));
            // flat is UP with its component along the axis removed, which leaves the part of UP
            // perpendicular to the blade; the blade face therefore stays upright through the
            // swing, and at 6° elevation it is close to UP itself.
            Vec3 flat = UP.m_82546_(axis.m_82490_(axis.m_82526_(UP))).m_82541_();
            // The grip is pushed 0.35 toward the blade's horizontal heading, so the hilt follows
            // the swing instead of staying over the feet.
            Vec3 horizontal = new Vec3(axis.f_82479_, 0, axis.f_82481_).m_82541_();
            Vec3 grip = feet.m_82520_(0, SWEEP_GRIP_HEIGHT, 0).m_82549_(horizontal.m_82490_(0.35));
            // Reveal starts shrinking at t = 6.5 (the 4-tick sweep plus 2.5) and takes 4.5 ticks;
            // alpha fades between 9.5 and 12.5, before the 14-tick cutoff above.
            float reveal = 1f - VictoryBrush.easeIn(VictoryBrush.span(t, SWEEP_TICKS + 2.5, 4.5));
            float alpha = (1f - VictoryBrush.smooth(VictoryBrush.span(t, 9.5, 3.0))) * dissolve;
            return new SwordPose(grip, axis, flat, SWEEP_REACH, reveal, 1f, alpha);
        }

        // 跟进：剑停在横扫起点，逐渐显现并升温
        if (cast.hasFollow() && now >= cast.followAt) {
            double t = now - cast.followAt;
            // Falls back to the live cast direction while secondDir is not yet set.
            Vec3 forward = cast.secondDir != null ? cast.secondDir : cast.direction(now, partial);
            // Holds the blade at the sweep's starting angle, -SWEEP_HALF_ANGLE, with a 0.04-rad
            // tremor, so the second strike begins where this pose leaves off.
            Vec3 axis = sweepAxis(forward, -SWEEP_HALF_ANGLE - 0.04 * Math.sin(t * 0.7)); // 起点处微微颤动
            Vec3 flat = UP.m_82546_(axis.m_82490_(axis.m_82526_(UP))).m_82541_();
            Vec3 horizontal = new Vec3(axis.f_82479_, 0, axis.f_82481_).m_82541_();
            Vec3 grip = feet.m_82520_(0, SWEEP_GRIP_HEIGHT, 0).m_82549_(horizontal.m_82490_(0.35));
            // The blade grows in over 4.5 ticks while heat rises from t = 2 to t = 10; alpha is
            // just dissolve, so this phase has no fade of its own.
            float reveal = VictoryBrush.easeOut(VictoryBrush.span(t, 0, 4.5));
            float heat = VictoryBrush.smooth(VictoryBrush.span(t, 2.0, 8.0));
            return new SwordPose(grip, axis, flat, SWEEP_REACH, reveal, heat, dissolve);
        }

        // 第一斩：剑从头顶向前落下
        if (cast.hasFirst() && now >= cast.firstAt) {
            double t = now - cast.firstAt;
            if (t > 12) return null; // 落下结束后不再画剑
            Vec3 forward = cast.firstDir;
            double theta = fallAngle(t);
            // Uses the same easing as fallAngle, so the grip and the angle arrive together: the
            // grip slides from the raised grip to a point 1.2 above the feet and 0.7 ahead.
            float fall = VictoryBrush.easeIn((float) (t / FALL_TICKS));
            Vec3 grip =
                raisedGrip(feet, forward).m_165921_(feet.m_82520_(0, 1.2, 0).m_82549_(forward.m_82490_(0.7)), fall);
            // Rotates UP toward forward by theta; once theta passes 90° at the end of the fall,
            // the tip dips below horizontal.
            Vec3 axis = UP.m_82490_(Math.cos(theta)).m_82549_(forward.m_82490_(Math.sin(theta))).m_82541_();
            // 落下后剑身逐渐隐去
            float reveal = 1f - VictoryBrush.easeIn(VictoryBrush.span(t, 5.0, 5.0));
            // Reveal shrinks from t = 5 to t = 10 and alpha fades from 8.5 to 11.5, so the sword
            // is already invisible at the t > 12 cutoff.
            float alpha = (1f - VictoryBrush.smooth(VictoryBrush.span(t, 8.5, 3.0))) * dissolve;
            // The face uses the sideways vector, so the blade's width lies across the direction of
            // the fall.
            return new SwordPose(grip, axis, VictoryBrush.right(forward), RAISED_REACH, reveal, 1f, alpha);
        }

        // 显现 / 蓄力：剑举在头顶
        Vec3 forward = cast.direction(now, partial);
        Vec3 grip = raisedGrip(feet, forward);
        // 第一人称：把位置前推到视野前方，否则会被身体/相机挡住
        if (isFirstPersonSelf(cast)) grip = grip.m_82549_(forward.m_82490_(1.3)).m_82520_(0, 0.35, 0);
        float reveal;
        float heat;
        double bob = 0;
        if (cast.hasCharge()) {
            float p = cast.chargeProgress(now);
            // Reveal starts from formedAtCharge and eases to 1 over charge progress 0.06 to 0.58.
            // A sword that was fully formed before charging keeps heat at 0.55 or more; otherwise
            // heat ramps in from progress 0.42.
            reveal = Mth.m_14179_(VictoryBrush.easeOut(VictoryBrush.span(p, 0.06, 0.52)), cast.formedAtCharge, 1f);
            heat = Math.max(cast.formedAtCharge >= 0.99f ? 0.55f : 0f, VictoryBrush.smooth(VictoryBrush.span(p, 0.42, 0.50)));
            // The bob amplitude shrinks linearly with progress, from 0.04 at p = 0 to 0 at full
            // charge, so the sword settles as it becomes ready.
            bob = Math.sin((now - cast.chargeAt) * 0.35) * 0.04 * (1 - p);
        } else if (cast.raised()) {
            // Formation takes 80% of the raise, capped at 24 ticks: a 20-tick raise forms in 16
            // ticks, a 40-tick raise in 24.
            double formTime = Math.min(24, cast.raiseDuration * 0.8);
            reveal = VictoryBrush.easeOut(VictoryBrush.span(now, cast.raiseAt, formTime));
            heat = VictoryBrush.smooth(cast.raiseProgress(now)) * 0.85f;
            bob = Math.sin((now - cast.raiseAt) * 0.12) * 0.06;
        } else {
            // With neither a charge nor a raise there is nothing to draw.
            return null;
        }
        // Bob moves only the grip, and only vertically; the axis stays the raised axis.
        return new SwordPose(grip.m_82520_(0, bob, 0), raisedAxis(forward), VictoryBrush.right(forward), RAISED_REACH, reveal, heat, dissolve);
    }

    /** 本地玩家是施法者且处于第一人称视角。 */
    static boolean isFirstPersonSelf(VictoryCast cast) {
        // True only when a local player exists, its entity id equals the cast's actorId, and the
        // camera is first-person.
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ != null
            && minecraft.f_91074_.m_19879_() == cast.actorId
            && minecraft.f_91066_.m_92176_().m_90612_();
    }

    // ===== 顶层渲染 =====

    /** 按 coreColor 的饱和度给光晕、剑身和护手染色；芯、刃、符文保持不变。 */
    static VictoryGreatsword.Palette palette(int coreColor) {
        VictoryGreatsword.Palette base = VictoryGreatsword.HOLY;
        // Saturation is (max - min) / max over the three channels; black is given 0 so the
        // division never sees a zero max.
        int r = (coreColor >> 16) & 0xFF, g = (coreColor >> 8) & 0xFF, b = coreColor & 0xFF;
        float saturation = Math.max(r, Math.max(g, b)) == 0 ? 0 :
            (float) (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b))) / Math.max(r, Math.max(g, b));
        // Example: a core of r=200, g=180, b=160 has saturation 40/200 = 0.2 and keeps the base
        // palette, while r=255, g=128, b=0 has saturation 1 and blends halo, body and guard with
        // weights 0.28, 0.20 and 0.35.
        if (saturation < 0.25f) return base; // 饱和度低 → 原色
        return new VictoryGreatsword.Palette(
            VictoryBrush.blend(base.halo(), coreColor, 0.28f * saturation),
            VictoryBrush.blend(base.body(), coreColor, 0.20f * saturation),
            base.core(), base.edge(),
            VictoryBrush.blend(base.guard(), coreColor, 0.35f * saturation),
            base.rune());
    }

    static void render(VictoryBrush brush, VictoryCast cast, double now, float partial) {
        float dissolve = cast.dissolve(now);
        if (dissolve <= 0f) return;
        // This direction is used only for the ground sigil; the sword and the strike trails take
        // theirs from pose and from firstDir or secondDir.
        Vec3 forward = cast.direction(now, partial);

        renderGround(brush, cast, now, forward, dissolve);

        SwordPose pose = pose(cast, now, partial);
        // Near-zero alpha skips both the sword and its spiral light; 0.003 is the same cutoff that
        // the ground sigil and scars use.
        if (pose != null && pose.alpha() > 0.003f) {
            VictoryGreatsword.draw(brush, pose.grip(), pose.axis(), pose.flat(), pose.reach(),
                1.0, pose.reveal(), pose.heat(), pose.alpha(), now, palette(cast.coreColor));
            // The spiral light belongs to the raise and charge only; it appears once the blade is
            // over 20% revealed, and for an uncharged raise it is dimmed to 70%.
            if (!cast.hasFirst() && pose.reveal() > 0.2f) {
                renderAscendingLight(brush, pose, now, dissolve * (cast.hasCharge() ? 1f : 0.7f));
            }
        }

        // The strike trails do not depend on pose, so they keep drawing after pose returns null,
        // for up to 40 ticks after the first strike and 30 after the second.
        if (!cast.hasFirst() && cast.hasCharge()) renderReadyFlash(brush, cast, pose, now);
        if (cast.hasFirst()) renderFirstSlash(brush, cast, now);
        if (cast.hasSecond()) renderSecondSlash(brush, cast, now);
    }

    // ===== 地面纹路 =====

    private static void renderGround(VictoryBrush brush, VictoryCast cast, double now, Vec3 forward, float dissolve) {
        // With no charge, a NaN selfStart means nothing is gathering yet, so no sigil is drawn.
        if (cast.hasFirst()) return; // 第一斩开始后不再画地面纹路
        Vec3 ground = cast.feet.m_82520_(0, 0.04, 0);
        float reveal;
        float strength;
        if (cast.hasCharge()) {
            float p = cast.chargeProgress(now);
            // While charging, the sigil never shows less than formedAtCharge, and its strength
            // climbs from 0.75 to 1 late in the charge.
            reveal = Math.max(cast.formedAtCharge, VictoryBrush.easeOut(VictoryBrush.span(p, 0.0, 0.30)));
            strength = 0.75f + 0.25f * VictoryBrush.smooth(VictoryBrush.span(p, 0.6, 0.35));
        } else if (Double.isNaN(cast.selfStart)) {
            return;
        } else {
            // 无蓄力：随 selfStart 后的时间逐渐成形
            float gather = VictoryBrush.smooth(VictoryBrush.span(now, cast.selfStart, 20.0));
            // Energy grows by 0.0025 per tick from selfEnergy and is clamped to 1: starting from
            // 0, it saturates after 400 ticks, giving a strength from 0.35 to 0.80.
            float energy = Mth.m_14036_(cast.selfEnergy + (float) (now - cast.selfStart) * 0.0025f, 0, 1);
            // Without a raise the sigil stays under 45% revealed; during a raise it can follow
            // three times the raise progress.
            reveal = cast.raised() ? Math.max(gather, VictoryBrush.easeOut(cast.raiseProgress(now) * 3f)) : gather * 0.45f;
            strength = 0.35f + energy * 0.45f;
        }
        float alpha = reveal * strength * dissolve;
        if (alpha <= 0.003f) return;
        double spin = now * 0.012;
        // Sets the arc length shared by the rings and ticks: reveal 0.5 gives 0.55 of a circle,
        // and any reveal of about 0.91 or more closes it.
        double sweep = (float) (Math.PI * 2) * VictoryBrush.clamp01(reveal * 1.1f);
        Vec3 x = new Vec3(1, 0, 0), z = new Vec3(0, 0, 1);
        brush.groundDisc(brush.glow, ground, 3.4, GOLD, 0.07f * alpha, 0f);
        brush.circle(brush.glow, ground, x, z, 3.1, 0.06, spin, spin + sweep, GOLD, 0.7f * alpha);
        // The inner ring turns the other way at 1.6 times the speed.
        brush.circle(brush.glow, ground, x, z, 2.55, 0.035, -spin * 1.6, -spin * 1.6 + sweep, PALE, 0.55f * alpha);
        // The innermost ring is a full circle whose alpha is scaled by reveal a second time, so it
        // lags behind the others.
        brush.circle(brush.glow, ground, x, z, 1.05, 0.05, PALE, 0.50f * alpha * reveal);
        // 外圈刻度，随 reveal 依次出现
        for (int k = 0; k < 32; k++) {
            double a = spin + k * (float) (Math.PI * 2) / 32.0;
            // Ticks are 11.25° apart starting at the spin angle; the loop stops at the first tick
            // beyond the arc, so ticks appear in order as the rings grow.
            if (a - spin > sweep) break;
            Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
            // Every fourth tick, 8 in total, is longer (out to 3.05 instead of 2.85) and gets a
            // tangential bar and a short radial stub at radius 3.45.
            boolean major = k % 4 == 0;
            brush.groundStrip(brush.glow,
                ground.m_82549_(dir.m_82490_(2.62)), ground.m_82549_(dir.m_82490_(major ? 3.05 : 2.85)),
                0.025, 0.020, PALE, 0.6f * alpha, GOLD, 0.4f * alpha);
            if (major) { // 主刻度外的标记
                Vec3 tangent = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
                Vec3 mark = ground.m_82549_(dir.m_82490_(3.45));
                brush.groundStrip(brush.glow, mark.m_82546_(tangent.m_82490_(0.22)), mark.m_82549_(tangent.m_82490_(0.22)),
                    0.03, 0.03, GOLD, 0.55f * alpha, GOLD, 0.55f * alpha);
                brush.groundStrip(brush.glow, mark, mark.m_82549_(dir.m_82490_(0.30)), 0.03, 0, PALE, 0.6f * alpha, PALE, 0f);
            }
        }
        // 前方的方向箭头
        Vec3 right = VictoryBrush.right(forward);
        // Two strips starting 3.3 ahead and 0.5 to either side meet 4.2 ahead, forming an
        // arrowhead along the cast direction.
        Vec3 tip = ground.m_82549_(forward.m_82490_(4.2));
        brush.groundStrip(brush.glow, ground.m_82549_(forward.m_82490_(3.3)).m_82549_(right.m_82490_(0.5)), tip, 0.05, 0.03, GOLD, 0.5f * alpha, PALE, 0.8f * alpha);
        brush.groundStrip(brush.glow, ground.m_82549_(forward.m_82490_(3.3)).m_82546_(right.m_82490_(0.5)), tip, 0.05, 0.03, GOLD, 0.5f * alpha, PALE, 0.8f * alpha);
    }

    /** 绕剑轴螺旋上升的两股光带。 */
    private static void renderAscendingLight(VictoryBrush brush, SwordPose pose, double now, float alpha) {
        // a and b span the plane perpendicular to the axis (b = axis × flat), so the strands
        // circle around the blade.
        Vec3 axis = pose.axis(), a = pose.flat(), b = axis.m_82537_(a).m_82541_();
        int count = 22;
        for (int strand = 0; strand < 2; strand++) {
            Vec3[] points = new Vec3[count];
            float[] widths = new float[count];
            float[] alphas = new float[count];
            int[] colors = new int[count];
            for (int i = 0; i < count; i++) {
                double t = (double) i / (count - 1);
                // Each strand runs from 0.8 along the blade to 0.4 short of the revealed tip; with
                // the caller's reveal > 0.2 and RAISED_REACH, that end lies at 3.1 or beyond, past
                // the start.
                double along = 0.8 + t * (pose.reach() * pose.reveal() - 1.2);
                // Each strand winds 9 radians over its length and turns 0.22 rad per tick; the
                // second strand is offset by π so it sits opposite the first.
                double angle = now * 0.22 + t * 9 + strand * Math.PI;
                // The radius tapers from 1.15 at the base to 0.6 at the top.
                double radius = 1.15 - t * 0.55;
                points[i] = pose.grip().m_82549_(axis.m_82490_(along))
                    .m_82549_(a.m_82490_(Math.cos(angle) * radius))
                    .m_82549_(b.m_82490_(Math.sin(angle) * radius));
                widths[i] = 0.06f;
                float wave = 0.5f + 0.5f * Mth.m_14031_((float) (t * 14 - now * 0.5));
                // sin(tπ) is zero at both ends, so each strand fades in and out along its length,
                // while wave sends a travelling brightness pulse along it.
                alphas[i] = alpha * 0.28f * wave * (float) Math.sin(t * Math.PI) * pose.alpha();
                colors[i] = strand == 0 ? PALE : GOLD;
            }
            brush.ribbon(brush.glow, points, count, widths, alphas, colors);
        }
    }

    /** 蓄力接近完成时在剑尖的闪光。 */
    private static void renderReadyFlash(VictoryBrush brush, VictoryCast cast, SwordPose pose, double now) {
        if (pose == null) return;
        // The flash lasts 8 ticks from 90% of the charge duration; this 0.9 matches the 0.90
        // chargeProgress threshold of the READY burst in tick.
        double readyAt = cast.chargeAt + cast.chargeDuration * 0.9;
        double t = now - readyAt;
        if (t < 0 || t > 8) return;
        float fade = 1f - VictoryBrush.span(t, 0, 8);
        Vec3 tip = pose.tip();
        // The ring grows from 0.6 to 5.1 around the tip while it fades out.
        double radius = 0.6 + VictoryBrush.easeOut((float) (t / 8)) * 4.5;
        // depth completes flat into a plane perpendicular to the axis, so the ring encircles the
        // blade at its tip.
        Vec3 depth = pose.axis().m_82537_(pose.flat()).m_82541_();
        brush.circle(brush.glow, tip, pose.flat(), depth, radius, 0.12, WHITE, 0.7f * fade);
        brush.glint(brush.glow, tip, 3.5 * fade + 0.8, 4, Math.PI / 4, WHITE, 0.9f * fade);
    }

    // ===== 第一斩 =====

    private static void renderFirstSlash(VictoryBrush brush, VictoryCast cast, double now) {
        double t = now - cast.firstAt;
        // Everything drawn for the first strike ends 40 ticks after firstAt.
        if (t < 0 || t > 40) return;
        Vec3 forward = cast.firstDir;
        Vec3 right = VictoryBrush.right(forward);
        Vec3 feet = cast.feet;
        float dissolve = cast.dissolve(now);

        // --- 落下的剑光轨迹 ---
        if (t < FALL_TICKS + 1.5) {
            // The trail samples the fall between lag and lead, covering the last 1.3 ticks of
            // blade motion: at t = 2 it spans times 0.7 to 2. After the fall, lead stays at 3 and
            // the trail fades over 1.5 ticks.
            double lead = Math.min(t, FALL_TICKS), lag = Math.max(0, lead - 1.3);
            float fade = 1f - VictoryBrush.span(t, FALL_TICKS, 1.5);
            int steps = 18;
            Vec3[] inner = new Vec3[steps], outer = new Vec3[steps], edge = new Vec3[steps];
            int[] innerColors = new int[steps], outerColors = new int[steps];
            float[] innerAlphas = new float[steps], outerAlphas = new float[steps];
            for (int i = 0; i < steps; i++) {
                double u = (double) i / (steps - 1);
                double time = Mth.m_14139_(u, lag, lead);
                double theta = fallAngle(time);
                float fall = VictoryBrush.easeIn((float) (time / FALL_TICKS));
                // Recomputes the grip and angle exactly as pose does for the first strike, so at
                // each sampled time the trail lines up with the drawn blade.
                Vec3 grip = raisedGrip(feet, forward).m_165921_(feet.m_82520_(0, 1.2, 0).m_82549_(forward.m_82490_(0.7)), fall);
                Vec3 axis = UP.m_82490_(Math.cos(theta)).m_82549_(forward.m_82490_(Math.sin(theta)));
                inner[i] = grip.m_82549_(axis.m_82490_(3.0));
                outer[i] = grip.m_82549_(axis.m_82490_(RAISED_REACH));
                edge[i] = grip.m_82549_(axis.m_82490_(14.0)); // 内外两段光带的分界
                // weight = u^1.6 makes the oldest sample transparent and the newest one the
                // brightest and whitest.
                float weight = (float) Math.pow(u, 1.6);
                innerColors[i] = GOLD;
                outerColors[i] = VictoryBrush.blend(GOLD, WHITE, weight);
                innerAlphas[i] = 0; // 内侧透明
                outerAlphas[i] = 0.55f * weight * fade * dissolve;
            }
            // The first band runs from 3.0 to 14.0 and goes from transparent up to 70% of the
            // outer alpha; the second runs from 14.0 to the tip and goes from 70% to full, which
            // concentrates the light near the tip.
            brush.band(brush.glow, inner, edge, steps, innerColors, innerAlphas, outerColors, scaledArray(outerAlphas, 0.7f));
            brush.band(brush.glow, edge, outer, steps, outerColors, scaledArray(outerAlphas, 0.7f), outerColors, outerAlphas);
        }

        // --- 地面光痕：沿前方延伸 ---
        if (t < FALL_TICKS) return;
        // The ground streak starts once the blade lands at t = FALL_TICKS; after counts ticks
        // since that impact.
        double after = t - FALL_TICKS;
        Vec3 ground = feet.m_82520_(0, 0.06, 0);
        float grow = VictoryBrush.easeOut(VictoryBrush.span(after, 0, 2.5));
        float lineFade = (1f - VictoryBrush.smooth(VictoryBrush.span(after, 2.0, 12.0))) * dissolve;
        Vec3 start = ground.m_82549_(forward.m_82490_(0.8));
        // The streak grows from 0.8 to 20 ahead over 2.5 ticks, narrows from 1.2 to 0.35 wide over
        // 8 ticks, and fades out between 2 and 14 ticks after impact.
        Vec3 end = ground.m_82549_(forward.m_82490_(0.8 + 19.2 * grow));
        double width = Mth.m_14139_(VictoryBrush.span(after, 0, 8.0), 1.2, 0.35);
        brush.groundStrip(brush.glow, start, end, width, width * 0.6, WHITE, 0.85f * lineFade, GOLD, 0.6f * lineFade);
        brush.groundStrip(brush.glow, start, end, width * 3, width * 2, GOLD, 0.22f * lineFade, EMBER, 0.12f * lineFade);
        brush.line(brush.glow, start.m_82520_(0, 0.3, 0), end.m_82520_(0, 0.3, 0), 0.35 * lineFade + 0.05, WHITE, 0.45f * lineFade);

        // --- 光柱：沿前方依次升起 ---
        for (int k = 0; k < 5; k++) {
            // Five pillars rise 0.55 ticks apart at 3.5, 7.1, 10.7, 14.3 and 17.9 ahead, and each
            // lasts 9 ticks.
            double at = k * 0.55;
            double age = after - at;
            if (age < 0 || age > 9.0) continue;
            float envelope = VictoryBrush.envelope(age, 9.0, 0.8, 6.5) * dissolve;
            double distance = 3.5 + k * 3.6;
            // The lateral offset (±0.25) and the height (3 to 5.5) come from hashing cast.seed
            // with k, so every frame of the same cast draws the same pillars.
            double lateral = (VictoryBrush.hash(cast.seed, k) - 0.5) * 0.5;
            Vec3 foot = ground.m_82549_(forward.m_82490_(distance)).m_82549_(right.m_82490_(lateral));
            double height = (3 + VictoryBrush.hash(cast.seed, k + 11) * 2.5) * VictoryBrush.easeOut((float) (age / 2.0));
            Vec3 top = foot.m_82520_(0, height, 0);
            brush.line(brush.glow, foot, top, 0.55, 0.08, GOLD, 0.35f * envelope, GOLD, 0);
            brush.line(brush.glow, foot, top, 0.14, 0.02, WHITE, 0.9f * envelope, PALE, 0.1f * envelope);
            // 环
            double ring = 0.4 + VictoryBrush.easeOut((float) (age / 6.0)) * 2.2;
            brush.groundCircle(brush.glow, foot, ring, 0.12, PALE, 0.6f * envelope);
        }
        // 落点冲击
        float shock = VictoryBrush.span(after, 0, 7.0);
        // The impact ring expands from 0.8 to 6.8 over 7 ticks and is skipped once it has
        // finished.
        if (shock < 1) brush.groundCircle(brush.glow, ground, 0.8 + VictoryBrush.easeOut(shock) * 6.0, 0.25, GOLD, 0.55f * (1 - shock) * dissolve);
    }

    // ===== 第二斩 =====

    private static void renderSecondSlash(VictoryBrush brush, VictoryCast cast, double now) {
        double t = now - cast.secondAt;
        // Everything drawn for the second strike ends 30 ticks after secondAt.
        if (t < 0 || t > 30) return;
        Vec3 forward = cast.secondDir;
        Vec3 feet = cast.feet;
        float dissolve = cast.dissolve(now);
        Vec3 grip = feet.m_82520_(0, SWEEP_GRIP_HEIGHT, 0);

        // 横扫的剑光轨迹
        if (t < SWEEP_TICKS + 2) {
            // Uses the same lag scheme as the first strike, with a 1.5-tick tail and a 2-tick fade
            // after the 4-tick sweep.
            double lead = Math.min(t, SWEEP_TICKS), lag = Math.max(0, lead - 1.5);
            float fade = 1f - VictoryBrush.span(t, SWEEP_TICKS, 2.0);
            int steps = 24;
            Vec3[] inner = new Vec3[steps], edge = new Vec3[steps], outer = new Vec3[steps];
            int[] innerColors = new int[steps], outerColors = new int[steps];
            float[] innerAlphas = new float[steps], outerAlphas = new float[steps];
            for (int i = 0; i < steps; i++) {
                double u = (double) i / (steps - 1);
                Vec3 axis = sweepAxis(forward, sweepAngle(Mth.m_14139_(u, lag, lead)));
                inner[i] = grip.m_82549_(axis.m_82490_(2.5));
                edge[i] = grip.m_82549_(axis.m_82490_(12.168)); // 内外两段光带的分界
                outer[i] = grip.m_82549_(axis.m_82490_(SWEEP_REACH));
                float weight = (float) Math.pow(u, 1.5);
                innerColors[i] = GOLD;
                outerColors[i] = VictoryBrush.blend(GOLD, WHITE, weight);
                // innerAlphas is never written here; Java zero-fills new arrays, so the inner edge
                // is transparent, as it is in the first strike.
                outerAlphas[i] = 0.5f * weight * fade * dissolve;
            }
            brush.band(brush.glow, inner, edge, steps, innerColors, innerAlphas, outerColors, scaledArray(outerAlphas, 0.65f));
            brush.band(brush.glow, edge, outer, steps, outerColors, scaledArray(outerAlphas, 0.65f), outerColors, outerAlphas);
        }

        // 地面弧痕
        double reached = sweepAngle(Math.min(t, SWEEP_TICKS));
        float groundFade = (1f - VictoryBrush.smooth(VictoryBrush.span(t, SWEEP_TICKS, 14.0))) * dissolve;
        Vec3 ground = feet.m_82520_(0, 0.06, 0);
        // 扇形弧：从起点到当前横扫角
        Vec3 right = VictoryBrush.right(forward);
        double baseYaw = Math.atan2(forward.f_82481_, forward.f_82479_);
        // sign is the vertical component of right × forward in x/z; it shows whether turning
        // toward right raises or lowers the atan2 yaw, so the arc covers the side the blade
        // sweeps. A zero result falls back to 1.
        double sign = Math.signum(right.f_82481_ * forward.f_82479_ - right.f_82479_ * forward.f_82481_);
        if (sign == 0) sign = 1;
        double from = baseYaw + sign * (-SWEEP_HALF_ANGLE);
        double to = baseYaw + sign * reached;
        Vec3 x = new Vec3(1, 0, 0), z = new Vec3(0, 0, 1);
        // from and to are passed in ascending order; radius 13.6 matches the arc that renderScar
        // burns for the sweep.
        brush.circle(brush.glow, ground, x, z, 13.6, 0.5, Math.min(from, to), Math.max(from, to), GOLD, 0.4f * groundFade);
        brush.circle(brush.glow, ground, x, z, 13.6, 0.12, Math.min(from, to), Math.max(from, to), WHITE, 0.75f * groundFade);
        // 向外扩散的冲击环
        float shock = VictoryBrush.span(t, 1.0, 9.0);
        if (shock > 0 && shock < 1) {
            brush.groundCircle(brush.glow, ground, 1.0 + VictoryBrush.easeOut(shock) * 14.0, 0.35, GOLD, 0.45f * (1 - shock) * dissolve);
        }
    }

    // ===== 粒子 =====

    static void tick(VictoryCast cast, double now) {
        if (cast.dissolve(now) <= 0f) return;
        // partial 1 evaluates the pose at the end of the tick.
        SwordPose pose = pose(cast, now, 1f);
        Vec3 feet = cast.feet;
        // --- 第一斩前：光点从四周向剑汇聚 ---
        if (!cast.hasFirst()) {
            // Charging gathers motes until 85% progress; selfCharging covers the uncharged mode
            // while selfActive is set.
            boolean charging = cast.hasCharge() && cast.chargeProgress(now) < 0.85f;
            boolean selfCharging = !cast.hasCharge() && cast.selfActive;
            if (charging || selfCharging) {
                // Motes are pulled toward a point 1.2 along the blade once it is over 10%
                // revealed, otherwise toward chest height slightly ahead along liveDir.
                Vec3 target = pose != null && pose.reveal() > 0.1f ? pose.pointAt(1.2) : feet.m_82520_(0, 1.1, 0).m_82549_(cast.liveDir.m_82490_(0.35));
                // Charging spawns 3 motes per tick; self mode spawns 1, plus a second with
                // probability selfEnergy.
                int count = charging ? 3 : 1 + (RANDOM.m_188501_() < cast.selfEnergy ? 1 : 0);
                for (int i = 0; i < count; i++) {
                    double angle = RANDOM.m_188500_() * (float) (Math.PI * 2);
                    double radius = 3.5 + RANDOM.m_188500_() * 2.5;
                    // Spawn points lie on a ring 3.5 to 6 from the feet and 0.1 to 2.5 high, each
                    // with a small tangential push so it swirls in.
                    Vec3 at = feet.m_82520_(Math.cos(angle) * radius, 0.1 + RANDOM.m_188500_() * 2.4, Math.sin(angle) * radius);
                    Vec3 swirl = new Vec3(-Math.sin(angle), 0.02, Math.cos(angle)).m_82490_(0.06);
                    VictoryMotes.light(at, swirl, 0.07f, 0.03f, 0xFFC860, 0.85f, 40).fadeTo(0xFFF4D0).attract(target, 0.02f).physics(0.90f, 0f).envelope(0.2f, 0.7f);
                }
            }
            // 蓄满迸射
            if (cast.hasCharge() && cast.chargeProgress(now) >= 0.90f && pose != null && cast.fire(EVT_READY)) {
                burst(pose.tip(), 18, 0.18, 0xFFF4D0, GOLD, 14);
            }
            // 无蓄力时举剑完成：迸射
            if (!cast.hasCharge() && cast.raised() && cast.raiseProgress(now) >= 1f && pose != null && cast.fire(EVT_SELF_READY)) {
                burst(pose.tip(), 12, 0.12, 0xFFF4D0, GOLD, 12);
            }
            // Before the first strike, none of the code below applies.
            return;
        }
        double t = now - cast.firstAt;
        Vec3 forward = cast.firstDir;
        // --- 落下：沿光痕迸出火花与尘土 ---
        if (t >= FALL_TICKS && cast.fire(EVT_FIRST_IMPACT)) {
            Vec3 ground = feet.m_82520_(0, 0.1, 0);
            for (int i = 0; i < 44; i++) {
                double d = 1 + RANDOM.m_188500_() * 18.5;
                Vec3 at = ground.m_82549_(forward.m_82490_(d)).m_82549_(VictoryBrush.right(forward).m_82490_((RANDOM.m_188500_() - 0.5) * 0.8));
                Vec3 velocity = new Vec3((RANDOM.m_188500_() - 0.5) * 0.25, 0.18 + RANDOM.m_188500_() * 0.3, (RANDOM.m_188500_() - 0.5) * 0.25);
                VictoryMotes.spawn(1, at, velocity, 0.05f, 0.02f, 0xFFE9B0, 0.9f, 12 + RANDOM.m_188503_(12), true)
                    .fadeTo(EMBER).physics(0.90f, -0.03f).streak(1.5f);
            }
            for (int i = 0; i < 22; i++) {
                double d = 1 + RANDOM.m_188500_() * 18.0;
                Vec3 at = ground.m_82549_(forward.m_82490_(d));
                VictoryMotes.spawn(0, at, new Vec3((RANDOM.m_188500_() - 0.5) * 0.05, 0.02 + RANDOM.m_188500_() * 0.03, (RANDOM.m_188500_() - 0.5) * 0.05), 0.35f, 1.3f, 0x5E5040, 0.22f, 40 + RANDOM.m_188503_(20), false).physics(0.95f, 0f);
            }
        }
        // --- 剑显现或隐去时剑尖散出光点 ---
        if (pose != null && pose.reveal() < 0.999f && pose.reveal() > 0.02f) {
            Vec3 front = pose.tip();
            for (int i = 0; i < 4; i++) {
                VictoryMotes.light(front.m_82520_((RANDOM.m_188500_() - 0.5) * 0.8, (RANDOM.m_188500_() - 0.5) * 0.8, (RANDOM.m_188500_() - 0.5) * 0.8),
                    new Vec3((RANDOM.m_188500_() - 0.5) * 0.04, 0.05 + RANDOM.m_188500_() * 0.04, (RANDOM.m_188500_() - 0.5) * 0.04), 0.12f, 0.03f, PALE, 0.8f, 26).fadeTo(GOLD);
            }
        }
        // --- 横扫：沿剑轴地面溅起火花 ---
        if (cast.hasSecond()) {
            double ts = now - cast.secondAt;
            // For 4.5 ticks the sparks follow the blade's horizontal heading, 6 per tick at 4 to
            // 14 out, thrown outward and up.
            if (ts >= 0 && ts <= 4.5) {
                Vec3 axis = sweepAxis(cast.secondDir, sweepAngle(ts));
                Vec3 horizontal = new Vec3(axis.f_82479_, 0, axis.f_82481_).m_82541_();
                for (int i = 0; i < 6; i++) {
                    double d = 4 + RANDOM.m_188500_() * 10;
                    Vec3 at = feet.m_82549_(horizontal.m_82490_(d)).m_82520_(0, 0.15, 0);
                    Vec3 velocity = horizontal.m_82490_(0.12).m_82520_(0, 0.15 + RANDOM.m_188500_() * 0.2, 0);
                    VictoryMotes.spawn(1, at, velocity, 0.05f, 0.02f, 0xFFE9B0, 0.85f, 12 + RANDOM.m_188503_(10), true).fadeTo(EMBER).physics(0.90f, -0.03f).streak(1.4f);
                }
            }
            // This chest-height burst is gated only by hasSecond and fire, not by the ts window
            // above.
            if (cast.fire(EVT_SECOND_START)) burst(feet.m_82520_(0, 1.4, 0), 10, 0.20, 0xFFF4D0, GOLD, 12);
        }
    }

    /**
     * Spawns up to count sparks in random directions at 0.5 to 1.5 times speed; a near-zero random
     * vector is skipped rather than normalized, so fewer than count may appear. Each lifetime is
     * life plus 0 to 5 ticks.
     */
    static void burst(Vec3 at, int count, double speed, int from, int to, int life) {
        for (int i = 0; i < count; i++) {
            Vec3 dir = new Vec3(RANDOM.m_188583_(), RANDOM.m_188583_(), RANDOM.m_188583_());
            if (dir.m_82556_() < 1.0E-4) continue;
            dir = dir.m_82541_().m_82490_(speed * (0.5 + RANDOM.m_188500_()));
            VictoryMotes.spawn(1, at, dir, 0.06f, 0.02f, from, 0.9f, life + RANDOM.m_188503_(6), true).fadeTo(to).physics(0.86f, 0f).streak(1.2f);
        }
    }

    // ===== 余痕 =====

    /** 地面焦痕：fan 为 false 时是直线裂痕，为 true 时是横扫弧痕。 */
    static void renderScar(VictoryBrush brush, Vec3 origin, Vec3 forward, boolean fan, double age, double life, long seed) {
        // t is the fraction of life that has elapsed; ages outside 0 to life draw nothing.
        float t = (float) (age / life);
        if (t < 0 || t > 1) return;
        // 前 4 tick 点燃，最后 30% 寿命淡出
        float ignite = VictoryBrush.easeOut(VictoryBrush.span(age, 0, 4.0));
        float fade = 1f - VictoryBrush.smooth((t - 0.7f) / 0.3f);
        float alpha = ignite * fade;
        if (alpha <= 0.003f) return;
        // The color moves through four stops as t reaches about 0.71 (t × 1.4, clamped to 1), then
        // holds the last stop through the fade.
        int molten = VictoryBrush.ramp(Math.min(1f, t * 1.4f), 0xFFF3C8, 0xFFB035, 0xE0561B, 0x8A220C);
        // pulse swings between 0.7 and 1.0, phased by seed % 97, so scars with different seeds
        // flicker out of step.
        float pulse = 0.85f + 0.15f * Mth.m_14031_((float) (age * 0.25 + seed % 97));
        Vec3 ground = origin.m_82520_(0, -0.09, 0);
        Vec3 right = VictoryBrush.right(forward);
        if (!fan) {
            // 直线裂痕
            int segments = 22;
            Vec3 previous = ground.m_82549_(forward.m_82490_(0.6));
            for (int i = 1; i <= segments; i++) {
                // 22 segments run from 0.6 to 20 ahead with a hashed sideways jag of ±0.21, and
                // the width tapers from about 0.98 to 0.5 of its base.
                double d = 0.6 + 19.4 * i / segments;
                double jag = (VictoryBrush.hash(seed, i) - 0.5) * 0.42;
                Vec3 next = ground.m_82549_(forward.m_82490_(d)).m_82549_(right.m_82490_(jag));
                float taper = 1f - (float) i / segments * 0.5f;
                // The dark base goes on the matter layer; the molten core and its halo go on the
                // glow layer.
                brush.groundStrip(brush.matter, previous, next, 0.55 * taper, 0.55 * taper, 0x160A05, 0.4f * alpha, 0x160A05, 0.4f * alpha); // 焦黑底
                brush.groundStrip(brush.glow, previous, next, 0.13 * taper, 0.12 * taper, molten, 0.9f * alpha * pulse, molten, 0.9f * alpha * pulse);
                brush.groundStrip(brush.glow, previous, next, 0.50 * taper, 0.45 * taper, molten, 0.15f * alpha, molten, 0.15f * alpha);
                if (i % 3 == 0) { // 每三段一道分叉，只有熔线
                    // i = 3, 6, … 21 gives 7 branches, each reaching 0.6 to 1.5 to a hashed side
                    // and 0.35 forward, and tapering to zero width.
                    double sign = VictoryBrush.hash(seed, i + 50) > 0.5 ? 1 : -1;
                    Vec3 branch = next.m_82549_(right.m_82490_(sign * (0.6 + VictoryBrush.hash(seed, i + 80) * 0.9))).m_82549_(forward.m_82490_(0.35));
                    brush.groundStrip(brush.glow, next, branch, 0.06, 0, molten, 0.7f * alpha, molten, 0f);
                }
                previous = next;
            }
        } else {
            // 横扫弧痕及放射状裂纹
            int segments = 40;
            Vec3 previous = null;
            for (int i = 0; i <= segments; i++) {
                // 41 points make 40 segments across the full ±82° arc at radius 13.6 ± 0.2;
                // previous is null only for the first point, so no segment is drawn there.
                double angle = Mth.m_14139_((double) i / segments, -SWEEP_HALF_ANGLE, SWEEP_HALF_ANGLE);
                double radius = 13.6 + (VictoryBrush.hash(seed, i) - 0.5) * 0.4;
                Vec3 next = ground.m_82549_(forward.m_82490_(Math.cos(angle) * radius)).m_82549_(right.m_82490_(Math.sin(angle) * radius));
                if (previous != null) {
                    brush.groundStrip(brush.matter, previous, next, 0.5, 0.5, 0x160A05, 0.35f * alpha, 0x160A05, 0.35f * alpha);
                    brush.groundStrip(brush.glow, previous, next, 0.12, 0.12, molten, 0.85f * alpha * pulse, molten, 0.85f * alpha * pulse);
                }
                previous = next;
            }
            for (int k = 0; k < 9; k++) {
                // 9 radial cracks spread over 95% of the half angle, each starting 3 to 5 out and
                // running 3.5 to 7.5 further, transparent at the inner end.
                double angle = Mth.m_14139_((double) k / 8, -SWEEP_HALF_ANGLE * 0.95, SWEEP_HALF_ANGLE * 0.95);
                Vec3 dir = forward.m_82490_(Math.cos(angle)).m_82549_(right.m_82490_(Math.sin(angle)));
                double a = 3.0 + VictoryBrush.hash(seed, k + 100) * 2.0, b = a + 3.5 + VictoryBrush.hash(seed, k + 120) * 4.0;
                brush.groundStrip(brush.glow, ground.m_82549_(dir.m_82490_(a)), ground.m_82549_(dir.m_82490_(b)), 0.02, 0.08, molten, 0, molten, 0.6f * alpha);
            }
        }
    }

    /** 沿余痕冒出的余烬。 */
    static void tickScar(Vec3 origin, Vec3 forward, boolean fan, double age, double life) {
        // Embers appear only in the first 65% of the scar's life, and on about 45% of calls.
        if (age > life * 0.65 || RANDOM.m_188501_() > 0.45f) return;
        Vec3 right = VictoryBrush.right(forward);
        Vec3 at;
        if (fan) {
            double angle = (RANDOM.m_188500_() * 2 - 1) * SWEEP_HALF_ANGLE;
            // Fan embers sit on the 13.6 arc at a random angle within the sweep; line embers sit 1
            // to 20 ahead on the crack's center line.
            at = origin.m_82549_(forward.m_82490_(Math.cos(angle) * 13.6)).m_82549_(right.m_82490_(Math.sin(angle) * 13.6));
        } else {
            at = origin.m_82549_(forward.m_82490_(1 + RANDOM.m_188500_() * 19.0));
        }
        VictoryMotes.spawn(0, at.m_82520_(0, -0.05, 0),
            new Vec3((RANDOM.m_188500_() - 0.5) * 0.01, 0.03 + RANDOM.m_188500_() * 0.03, (RANDOM.m_188500_() - 0.5) * 0.01),
            0.05f, 0.02f, 0xFFB035, 0.8f, 30 + RANDOM.m_188503_(20), true).fadeTo(0xB0300E).flicker(0.4f).physics(0.98f, 0f).sway(0.01f, 0.2f);
    }

    // ===== 工具 =====

    static float[] scaledArray(float[] values, float factor) {
        float[] out = new float[values.length];
        for (int i = 0; i < values.length; i++) out[i] = values[i] * factor;
        return out;
    }
}
