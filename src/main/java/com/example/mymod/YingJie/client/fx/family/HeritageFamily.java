/*
 * Renders one effect family's visuals on the client. Each overridden hook reads a frame record's
 * age, progress, positions, masks and seed and turns them into layered glow geometry, textured
 * planes and ground decals through YingJieBrush and YingJieShapes. qiHud and daluoHud instead
 * paint onto GuiGraphics through HudPainter and Font. The class keeps no mutable fields, so hooks
 * do not depend on one another and each call recomputes its picture from its own frame. Timing
 * comes from smooth, easeOut and easeOutBack applied to shifted and scaled time arguments. Scatter
 * comes from YingJieBrush.hash, keyed by the frame seed and an element index.
 */
package com.example.mymod.YingJie.client.fx.family;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.YingJie.client.fx.YingJieShapes;
import com.example.mymod.YingJie.client.fx.YingJieTexture;
import com.example.mymod.client.hud.HudPainter;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class HeritageFamily extends YingJieFamily {

    /**
     * Palette shared by the hooks and, being protected, by subclasses. The values carry no alpha
     * byte, because every draw call passes alpha separately; qiHud ORs 0xFF000000 onto its own
     * colour array before drawing text.
     */
    protected static final int JADE = 0x1AE0AD;
    protected static final int JADE_DEEP = 0x126F55;
    protected static final int JADE_LIGHT = 0x72F4C6;
    protected static final int IVORY = 0xF0FFEB;
    protected static final int IVORY_WARM = 0xFAFFF0;
    protected static final int GOLD = 0xFFB82E;
    protected static final int GOLD_LIGHT = 0xFFE9A0;
    protected static final int GOLD_RIBBON = 0xFFD65C;
    protected static final int MINT = 0xB8FFD1;
    protected static final int ART = 0x99E6FF;

    /**
     * WORD tints only the rising script strips. FLOWER is indexed 0 to 2, so the flower drawn for
     * mask bit i in flowers and the i-th lotus in daluo share a colour.
     */
    protected static final int WORD = 0x66E6FF;
    protected static final int[] FLOWER = {0xFFE8A1, 0x77F6D0, 0xD8A7FF};

    /**
     * Scales the hash that places each rising script strip, so a strip lands hash times 10 from
     * the domain centre. This matches the 10.0 edge radius of the domain halo band.
     */
    private static final float ARRAY_RADIUS = 10.0f;

    // ═══════════════════════════════════════════════ 飞行中的矛 ═══════════════════════════════════════════════

    @Override
    public void luo(YingJieBrush brush, YingJieFrames.Luo frame) {
        // alive is 1 until fading starts and then falls with frame.fade(). The trail is drawn
        // before the early return, so it keeps tapering out after the spear body is gone. It needs
        // at least two points to form a segment. The two passes lay a wide dim jade sheath under a
        // narrow bright core.
        float alive = 1f - frame.fade();
        if (frame.trail().size() >= 2) {
            YingJieShapes.trail(brush, brush.glow, frame.trail(), 0.28, JADE_DEEP, JADE, 0.24f * alive, 0.25f);
            YingJieShapes.trail(brush, brush.glow, frame.trail(), 0.06, JADE, IVORY, 0.78f * alive, 0.3f);
        }
        // The body is drawn only while fade is exactly zero; any positive fade leaves just the
        // trail.
        if (frame.fade() > 0f) return;

        float age = frame.age();
        YingJieShapes.Local l = YingJieShapes.Local.along(frame.position(), frame.direction());
        // drift grows 0.2 per unit of age and serves as the shared phase for the rings, seals,
        // guard and ribbons, each with its own multiplier, so they turn at fixed ratios to one
        // another. breathe is only ever passed to the two cross axes, never to the length axis.
        float drift = age * 0.2f;
        float breathe = 1f + Mth.m_14031_(age * 0.45f) * 0.025f;
        // Staggered reveal: each ramp argument is negative before its start age and reaches 1
        // later. The spear runs from 0.15 to 1.5, the rings from 0.75 to 2.5 and the wake from
        // 1.25 to 3.5. At age 1.0 the arguments are 0.63, 0.14 and -0.11.
        float spear = YingJieBrush.smooth((age - 0.15f) / 1.35f);
        float ring = YingJieBrush.smooth((age - 0.75f) / 1.75f);
        float nine = YingJieBrush.smooth((age - 1.25f) / 2.25f);

        // The wake frame is scaled on all three axes by nine, so its negative z offsets start
        // collapsed at the head and stretch back to full length as the ramp completes. The 0.001
        // thresholds here and below skip work while a part would be invisible.
        if (nine > 0.001f) {
            YingJieShapes.Local rear = l.scaled(breathe * nine, breathe * nine, nine);
            drawLuoWake(brush, rear, drift);
        }

        if (spear > 0.001f) {
            // drawLuoGuard gets drift*0.18, so the guard turns far slower than the rings. The two
            // glow sprites use the unscaled frame l at z 1.1 and 0.6, so they fade in with spear
            // instead of growing.
            YingJieShapes.Local spearLocal = l.scaled(breathe * spear, breathe * spear, spear);
            drawLuoSpear(brush, spearLocal);
            drawLuoGuard(brush, spearLocal, drift * 0.18f);
            // 枪尖附近的两层辉光
            brush.sprite(brush.glow, l.at(0, 0, 1.1), 0.95, JADE, 0.18f * spear);
            brush.sprite(brush.glow, l.at(0, 0, 0.6), 0.5, GOLD_LIGHT, 0.22f * spear);
        }

        if (ring > 0.001f) {
            // The rings sit behind the tip at z -0.82 and -1.08 and turn opposite ways through
            // drift and -drift*1.35. A guided frame adds a third, faster ring at -1.28 and the
            // four guidance stars at -1.3.
            YingJieShapes.Local s = l.scaled(breathe * ring, breathe * ring, ring);
            YingJieShapes.brokenRing(brush, brush.glow, s, -0.82, 0.43, 0.033, drift, 24, 4, GOLD, 0.88f);
            YingJieShapes.brokenRing(brush, brush.glow, s, -1.08, 0.29, 0.024, -drift * 1.35, 20, 5, MINT, 0.72f);
            drawEightSeals(brush, s, -0.86, drift * 0.28);
            if (frame.guided()) {
                YingJieShapes.brokenRing(brush, brush.glow, s, -1.28, 0.19, 0.021, drift * 2.05, 16, 4, 0xE6FFEB, 0.92f);
                drawGuidanceStars(brush, s, -1.3, -drift * 0.92);
            }
        }
    }

    /**
     * Builds the flying spear from frustums stacked along the frame's z axis. The shaft runs from
     * -1.48 to about 0.6 and a gold collar from 0.49 to 0.72. The blade widens to 0.37 at 1.16,
     * then narrows to a point near 1.88. Each part pairs a wide dim layer with a narrower bright
     * layer inside it. comboLunge reuses this shape for its ghost spears through a shrunken frame.
     */
    private static void drawLuoSpear(YingJieBrush brush, YingJieShapes.Local l) {
        VertexConsumer c = brush.glow;
        // 枪身主轴
        YingJieShapes.frustum(brush, c, l, -1.48, 0.145, 0.58, 0.145, JADE, 0.34f);
        YingJieShapes.frustum(brush, c, l, -1.42, 0.055, 0.61, 0.055, IVORY, 0.98f);

        // 枪颈金环
        YingJieShapes.frustum(brush, c, l, 0.49, 0.18, 0.72, 0.18, GOLD, 0.9f);

        // 枪刃：青玉外锋 + 暖白内脊
        YingJieShapes.frustum(brush, c, l, 0.72, 0.16, 1.16, 0.37, JADE, 0.72f);
        YingJieShapes.frustum(brush, c, l, 1.16, 0.37, 1.88, 0.008, JADE, 0.82f);
        YingJieShapes.frustum(brush, c, l, 0.79, 0.075, 1.21, 0.17, IVORY_WARM, 0.96f);
        YingJieShapes.frustum(brush, c, l, 1.21, 0.17, 1.83, 0.006, IVORY_WARM, 1f);
    }

    /**
     * Four blades at quarter turns around the axis at z 0.49. rx, ry is the radial unit vector and
     * tx, ty the tangent a quarter turn ahead. Each quad runs from a gold base corner offset +w
     * sideways and -0.08 in z, to the bright tip at radius 0.51, to the mirrored base corner, and
     * back through a jade point at radius 0.14.
     */
    private static void drawLuoGuard(YingJieBrush brush, YingJieShapes.Local l, double phase) {
        for (int i = 0; i < 4; i++) {
            // 1.5707964f is a quarter turn in float precision; phase rotates all four blades
            // together.
            double angle = phase + 1.5707964f * i;
            double rx = Math.cos(angle), ry = Math.sin(angle), tx = -ry, ty = rx;
            double r0 = 0.14, r1 = 0.51, w = 0.075, z = 0.49;
            brush.quad(brush.glow,
                    l.at(rx * r0 + tx * w, ry * r0 + ty * w, z - 0.08), GOLD, 0.34f,
                    l.at(rx * r1, ry * r1, z), 0xEBFFE6, 0.92f,
                    l.at(rx * r0 - tx * w, ry * r0 - ty * w, z + 0.08), GOLD, 0.34f,
                    l.at(rx * r0, ry * r0, z), JADE, 0.7f);
        }
    }

    /**
     * Two narrow cones trail behind the spear from z -3.70 and -3.12 to about -1.2. Two spiral
     * ribbons then wind along the same stretch. The gold ribbon is offset by Math.PI, so it always
     * sits opposite the jade one.
     */
    private static void drawLuoWake(YingJieBrush brush, YingJieShapes.Local l, double phase) {
        // 矛尾的尾迹与两条螺旋飘带
        YingJieShapes.frustum(brush, brush.glow, l, -3.70, 0.006, -1.22, 0.24, JADE, 0.22f);
        YingJieShapes.frustum(brush, brush.glow, l, -3.12, 0.004, -1.15, 0.075, IVORY, 0.72f);
        drawSpiralRibbon(brush, l, -3.25, -0.92, phase, 0.19, 0.045, JADE, 0.48f);
        drawSpiralRibbon(brush, l, -3.02, -0.92, phase + Math.PI, 0.15, 0.032, GOLD_RIBBON, 0.44f);
    }

    /**
     * Approximates a widening helix with n = 14 quads. For segment i, p0 and p1 are the fractions
     * i/14 and (i+1)/14 of the ribbon. Angle, radius, width and alpha are all linear in that
     * fraction, so the ribbon starts thin, near the axis and transparent at z0 and ends at full
     * size at z1. The z values come from Mth.m_14139_ on those fractions.
     */
    private static void drawSpiralRibbon(YingJieBrush brush, YingJieShapes.Local l, double z0, double z1,
                                         double phase, double radius, double width, int color, float alpha) {
        int n = 14;
        for (int i = 0; i < n; i++) {
            double p0 = i / (double) n, p1 = (i + 1) / (double) n;
            // Across the 14 segments the angle advances 1.45 full turns. For i = 7, p0 = 0.5, so
            // a0 = phase + 0.5*6.283*1.45, about phase + 4.56. At the same point r0 = radius*0.59
            // and w0 = width*0.625.
            double a0 = phase + p0 * 6.2831855f * 1.45, a1 = phase + p1 * 6.2831855f * 1.45;
            double r0 = radius * (0.18 + p0 * 0.82), r1 = radius * (0.18 + p1 * 0.82);
            double z0b = Mth.m_14139_(p0, z0, z1), z1b = Mth.m_14139_(p1, z0, z1);
            double w0 = width * (0.25 + p0 * 0.75), w1 = width * (0.25 + p1 * 0.75);
            // Each corner is the helix point (cos a*r, sin a*r) pushed by plus or minus w along
            // the tangent (-sin a, cos a), giving a strip 2w wide. Alpha is alpha*p, so the first
            // edge, at p0 = 0, is fully transparent.
            brush.quad(brush.glow,
                    l.at(Math.cos(a0) * r0 - Math.sin(a0) * w0, Math.sin(a0) * r0 + Math.cos(a0) * w0, z0b), color, (float) (alpha * p0),
                    l.at(Math.cos(a1) * r1 - Math.sin(a1) * w1, Math.sin(a1) * r1 + Math.cos(a1) * w1, z1b), color, (float) (alpha * p1),
                    l.at(Math.cos(a1) * r1 + Math.sin(a1) * w1, Math.sin(a1) * r1 - Math.cos(a1) * w1, z1b), color, (float) (alpha * p1),
                    l.at(Math.cos(a0) * r0 + Math.sin(a0) * w0, Math.sin(a0) * r0 - Math.cos(a0) * w0, z0b), color, (float) (alpha * p0));
        }
    }

    /**
     * Eight short radial bars at one z, an eighth of a turn apart. Even bars run from 0.49 to 0.67
     * and odd bars from 0.51 to 0.61, so long and short alternate. Each bar is 2*0.027 wide and
     * shades from dim gold at the inner end to bright at the outer end.
     */
    private static void drawEightSeals(YingJieBrush brush, YingJieShapes.Local l, double z, double phase) {
        for (int i = 0; i < 8; i++) {
            double angle = phase + 6.2831855f * i / 8.0, rx = Math.cos(angle), ry = Math.sin(angle);
            double tx = -ry, ty = rx;
            double inner = i % 2 == 0 ? 0.49 : 0.51, outer = i % 2 == 0 ? 0.67 : 0.61;
            double w = 0.027;
            brush.quad(brush.glow,
                    l.at(rx * inner + tx * w, ry * inner + ty * w, z), GOLD, 0.34f,
                    l.at(rx * outer + tx * w, ry * outer + ty * w, z), 0xF0FFE6, 0.82f,
                    l.at(rx * outer - tx * w, ry * outer - ty * w, z), 0xF0FFE6, 0.82f,
                    l.at(rx * inner - tx * w, ry * inner - ty * w, z), GOLD, 0.34f);
        }
    }

    /**
     * Four small diamond stars on the quarter turns around radius 0.29. Their radial points sit at
     * 0.17 and 0.41, and their side points 0.035 to each side of the centre. The inner point is
     * faint and the outer one gold, so each star reads as pointing outward.
     */
    private static void drawGuidanceStars(YingJieBrush brush, YingJieShapes.Local l, double z, double phase) {
        for (int i = 0; i < 4; i++) {
            double angle = phase + 1.5707964f * i, rx = Math.cos(angle), ry = Math.sin(angle);
            double tx = -ry, ty = rx, center = 0.29, in = 0.035, out = 0.12;
            brush.quad(brush.glow,
                    l.at(rx * (center - out), ry * (center - out), z), 0xE6FFEB, 0.18f,
                    l.at(rx * center + tx * in, ry * center + ty * in, z), 0xE6FFEB, 0.9f,
                    l.at(rx * (center + out), ry * (center + out), z), GOLD, 0.34f,
                    l.at(rx * center - tx * in, ry * center - ty * in, z), 0xE6FFEB, 0.9f);
        }
    }

    // ═══════════════════════════════════════════════ 矛的命中 ═══════════════════════════════════════════════

    @Override
    public void luoImpact(YingJieBrush brush, YingJieFrames.LuoImpact frame) {
        // All timing here is in the frame's age. flash's argument reaches 1 at age 5 and bloom's
        // at 10. fade's argument is negative before age 5 and reaches 1 at age 16. The spark
        // spread uses age/12, so sparks keep travelling after the flash has run its course.
        float age = frame.age();
        Vec3 at = frame.position();
        YingJieShapes.Local local = YingJieShapes.Local.along(at, frame.direction());
        float flash = 1f - YingJieBrush.smooth(age / 5f);
        float bloom = YingJieBrush.easeOut(age / 10f);
        float fade = 1f - YingJieBrush.smooth((age - 5f) / 11f);

        // Two flash sprites at the hit. The core's size also shrinks with flash, from 1.6 toward
        // 0.7. The 3.0 jade haze keeps its size. Both dim with flash.
        brush.sprite(brush.glow, at, 0.7 + 0.9 * flash, IVORY, 0.85f * flash);
        brush.sprite(brush.glow, at, 3.0, JADE, 0.3f * flash);

        // 命中处弹出的印环
        float seal = YingJieBrush.easeOutBack(age / 6f);
        // The seal ring grows with easeOutBack over six ticks to 2.3 per side and turns 0.04
        // radians per tick. It fades on its own timer, whose argument runs from age 3 to age 14.
        brush.textureBillboard(YingJieTexture.SEAL_RING, YingJieBrush.Blend.ADDITIVE, at,
                2.3 * seal, 2.3 * seal, age * 0.04, ART,
                0.9f * (1f - YingJieBrush.smooth((age - 3f) / 11f)));

        // Three expanding circles. The first two lie flat in the world X-Z plane and grow from 0.4
        // to 3.0 and from 0.3 to 2.5 as bloom goes from 0 to 1. The third uses local.x() and
        // local.y(), the frame's cross axes, so it stands across the hit direction. The jade ring
        // also thins from 0.14 to 0.056 over the same span.
        brush.circle(brush.glow, at, YingJieBrush.X, YingJieBrush.Z, 0.4 + 2.6 * bloom, 0.14 * (1.0 - bloom * 0.6), JADE, 0.75f * fade);
        brush.circle(brush.glow, at, YingJieBrush.X, YingJieBrush.Z, 0.3 + 2.2 * bloom, 0.045, GOLD, 0.7f * fade);
        brush.circle(brush.glow, at, local.x(), local.y(), 0.25 + 1.5 * bloom, 0.05, GOLD_LIGHT, 0.8f * fade);

        // Eight ground spokes at eighth turns, each shifted by hash*0.3 radians from the seed so
        // impacts differ. The inner end moves out with bloom while the length 0.55*(1 - bloom)
        // shrinks. At bloom 0.5 a spoke spans 1.5 to 1.775; at bloom 1 it has zero length.
        for (int i = 0; i < 8; i++) {
            double angle = 6.2831855f * i / 8.0 + YingJieBrush.hash(frame.seed(), i) * 0.3;
            Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
            double r0 = 0.5 + 2.0 * bloom, r1 = r0 + 0.55 * (1.0 - bloom);
            brush.line(brush.glow, at.m_82549_(direction.m_82490_(r0)), at.m_82549_(direction.m_82490_(r1)), 0.035, GOLD, 0.8f * fade);
        }

        // Seven sparks fly out along seed-derived directions. The y component gets 0.3 added
        // before m_82541_ is applied, biasing sparks upward. Hash indices 20+i, 30+i and 40+i keep
        // the three components apart from each other and from the spoke indices 0 to 7. Each spark
        // is a jade halo with a small ivory core.
        for (int i = 0; i < 7; i++) {
            Vec3 d = new Vec3(YingJieBrush.signedHash(frame.seed(), 20 + i),
                    0.3 + YingJieBrush.hash(frame.seed(), 30 + i), YingJieBrush.signedHash(frame.seed(), 40 + i)).m_82541_();
            Vec3 p = at.m_82549_(d.m_82490_(0.3 + 2.4 * YingJieBrush.easeOut(age / 12f)));
            brush.sprite(brush.glow, p, 0.12, JADE_LIGHT, 0.8f * fade);
            brush.sprite(brush.glow, p, 0.05, IVORY, fade);
        }
    }

    // ═══════════════════════════════════════════════ 冰结领域 ═══════════════════════════════════════════════

    @Override
    public void bingJie(YingJieBrush brush, YingJieFrames.BingJie frame) {
        // amp multiplies nearly every alpha in the domain. It is the opening ramp, with argument
        // age/16, times the closing ramp 1 - smooth(close). At 0.003 or below nothing is drawn,
        // and that early return also skips the dome, strips and clouds.
        float age = frame.age(), progress = frame.progress(), close = frame.closing();
        float open = YingJieBrush.smooth(age / 16f);
        float shut = 1f - YingJieBrush.smooth(close);
        float amp = open * shut;
        if (amp <= 0.003f) {
            return;
        }
        // The centre sits 0.05 above frame.center(). Each ground decal further down the method is
        // raised another 0.004, so no two stacked textures lie in the same plane.
        Vec3 c = frame.center().m_82520_(0, 0.05, 0);
        int wave = frame.layers();
        // intensity stays 1 for the first two thirds of progress, then climbs 4.5 per unit of
        // progress: 1.75 at progress 5/6 and 2.5 at progress 1. Above 1 it brightens the halos and
        // glyphs up to the clamp01 ceiling, turns on the gold halo overlay and adds gold sprites
        // on each glyph.
        float intensity = progress > 2f / 3f ? 1f + (progress - 2f / 3f) * 3f * 1.5f : 1f;
        // The seven glyphs unfurl during the first half of progress, so unfurl is 1 from progress
        // 0.5 on.
        float unfurl = YingJieBrush.clamp01(progress / 0.5f);
        // A frame seen from a distance of 56 or more passes keep 0.5 to drawRisingScript, which
        // then skips every odd-numbered strip.
        boolean near = frame.distance() < 56.0;

        // 地表
        brush.ring(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, 8.4, 10.0, 0, 6.2831855f, JADE, 0f, JADE, 0.1f * amp);
        // Paired with the ring above it. That ring's alphas go from 0 at radius 8.4 to 0.1*amp at
        // 10.0, and this one's from 0.1*amp at 10.0 back to 0 at 11.2. Together they make one soft
        // band peaking at radius 10.
        brush.ring(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, 10.0, 11.2, 0, 6.2831855f, JADE, 0.1f * amp, JADE, 0f);
        brush.groundDisc(brush.glow, c, 7.0, JADE_DEEP, 0.07f * amp, 0f);

        // 领域边缘——两层光环以不同相位明暗
        float openBack = YingJieBrush.easeOutBack(open);
        // The outer halo starts at radius 8.6 and settles at 10 as openBack reaches 1. The inner
        // halo starts at 10.08 and shrinks to 9, so the two cross while opening. While closing,
        // both swell by up to 6 and 4 percent when close is 1.
        double outer = 10.0 * (0.86 + 0.14 * openBack) * (1 + 0.06 * close);
        double inner = 9.0 * (1.12 - 0.12 * YingJieBrush.easeOut(open)) * (1 + 0.04 * close);
        // Both halo alphas flicker at the same rate, the second shifted by 3.1415927 in its
        // argument. intensity scales both before clamp01, and amp is applied after.
        float flicker = 0.4f + (Mth.m_14031_(age * 0.05f) + 1f) * 0.1f;
        float flicker2 = 0.5f + Mth.m_14031_(age * 0.05f + 3.1415927f) * 0.1f;
        brush.textureGround(YingJieTexture.HALO_DASHED, YingJieBrush.Blend.ADDITIVE, c,
                outer, 0, ART, YingJieBrush.clamp01(flicker * intensity) * amp);
        brush.textureGround(YingJieTexture.HALO_DOUBLE, YingJieBrush.Blend.ADDITIVE, c.m_82520_(0, 0.004, 0),
                inner, 0, ART, YingJieBrush.clamp01(flicker2 * intensity) * amp);
        // hl maps intensity from the range 1 to 2.5 onto 0 to 1, so the gold copy of the dashed
        // halo reaches 0.35*amp at progress 1.
        if (intensity > 1f) {
            float hl = (intensity - 1f) / 1.5f;
            brush.textureGround(YingJieTexture.HALO_DASHED, YingJieBrush.Blend.ADDITIVE, c.m_82520_(0, 0.008, 0),
                    outer, 0, GOLD_LIGHT, 0.35f * hl * amp);
        }

        // 绕行展开的古字
        drawAncientTexts(brush, c.m_82520_(0, 0.012, 0), age, unfurl, intensity, close, wave, amp);

        // 中央的冰字
        double rotation = -Math.toRadians(age * (0.05 + 0.02 * wave));
        // The central character turns by a negative angle of age*(0.05 + 0.02*wave) degrees,
        // faster with more layers. Its size drops to 65 percent of 8.5 as smooth(close) reaches 1.
        double symbolSize = 8.5 * (1.0 - 0.35 * YingJieBrush.smooth(close));
        brush.textureGround(YingJieTexture.BING_CHARACTER, YingJieBrush.Blend.ADDITIVE, c.m_82520_(0, 0.016, 0),
                symbolSize, rotation, ART, YingJieBrush.clamp01(intensity) * amp);
        // 开场与收场时冰字上的金色叠层
        float beat = (1f - YingJieBrush.smooth(age / 22f)) * 0.9f + Mth.m_14031_(3.1415927f * close) * 0.80f;
        // beat adds an opening flash, 0.9 at age 0 and falling on the argument age/22, to a
        // closing term 0.8*Mth.m_14031_(π*close). The gold copy of the character is skipped once
        // the sum is 0.01 or less.
        if (beat > 0.01f) {
            brush.textureGround(YingJieTexture.BING_CHARACTER, YingJieBrush.Blend.ADDITIVE, c.m_82520_(0, 0.02, 0),
                    symbolSize, rotation, GOLD_LIGHT, beat);
        }

        // 开场时的光柱
        float pillar = 1f - YingJieBrush.smooth(age / 12f);
        // An opening light pillar whose ramp argument reaches 1 at age 12. The jade column narrows
        // from 0.6 toward 0.1 as pillar falls, and both lines are skipped once pillar is 0.01 or
        // less.
        if (pillar > 0.01f) {
            brush.line(brush.glow, c, c.m_82520_(0, 7.0, 0), 0.5 * pillar + 0.1, JADE, 0.5f * pillar);
            brush.line(brush.glow, c, c.m_82520_(0, 6.0, 0), 0.12, IVORY, 0.9f * pillar);
        }

        // 每 30 刻一次向外扩散的冲击环
        int burst = (int) (age / 30f);
        // Shock rings repeat every 30 ticks: burst counts the completed periods and phase is the
        // age within the current one. At age 75, burst = 2 and phase = 15, so t = 15/18 = 0.83.
        // The jade ring, thinned to about 0.077, has then expanded most of the way toward radius
        // 10.2.
        float phase = age - 30f * burst;
        // burst >= 1 leaves out the first period, so no ring fires at age 0. phase < 18 shows each
        // ring for 18 of every 30 ticks, leaving a 12-tick gap. age <= duration stops new rings
        // once the duration has passed.
        if (burst >= 1 && phase < 18f && age <= frame.duration()) {
            float t = phase / 18f;
            double radius = 1.0 + 9.2 * YingJieBrush.easeOut(t);
            brush.circle(brush.glow, c.m_82520_(0, 0.03, 0), YingJieBrush.X, YingJieBrush.Z, radius, 0.22 * (1.0 - t) + 0.04, JADE, 0.55f * (1.0f - t) * amp);
            brush.circle(brush.glow, c.m_82520_(0, 0.035, 0), YingJieBrush.X, YingJieBrush.Z, radius * 0.94, 0.04, GOLD_LIGHT, 0.6f * (1.0f - t) * amp);
        }

        // The dome takes the raw centre and computes its own rise. The rising strips get keep 1
        // near the viewer and 0.5 far away.
        drawDome(brush, frame.center(), age, wave, open, close, amp);
        drawRisingScript(brush, frame, near ? 1f : 0.5f, amp);
        drawArrayClouds(brush, frame, amp);
    }

    /**
     * 一圈七个古字，面向阵心依次展开；刚亮起的字叠一层金色闪光。
     */
    private static void drawAncientTexts(YingJieBrush brush, Vec3 base, float age, float unfurl, float intensity, float close, int wave, float amp) {
        // The glyph ring spins at age*(0.08 + 0.1*wave) degrees, faster with more layers. Its
        // radius pulls in from 6.5 toward 1.95 as smooth(close) rises to 1.
        double rotation = Math.toRadians(age * (0.08 + 0.1 * wave));
        double radius = 6.5 * (1.0 - 0.7 * YingJieBrush.smooth(close));
        double size = 1.45;
        // sweep runs from 0 to 7 as unfurl runs from 0 to 1, and glyph i fades in while sweep
        // passes from i to i+1. With unfurl 0.5, sweep is 3.5: glyphs 0 to 2 are full, glyph 3 is
        // at 0.5, and glyphs 4 to 6 are skipped by the 0.01 cutoff. Once unfurl is 1, every glyph
        // is forced to 1.
        float sweep = unfurl * 7f;
        for (int i = 0; i < 7; i++) {
            float local = unfurl >= 1f ? 1f : YingJieBrush.clamp01(sweep - i);
            if (local <= 0.01f) continue;
            // pop enlarges a freshly lit glyph by up to 25 percent and settles as local rises. Its
            // ramp argument is 0 at local 0.1875 and 1 at local 0.8125.
            float pop = 1f + 0.25f * (1f - YingJieBrush.smooth(local * 1.6f - 0.3f));
            double angle = 6.2831855f * i / 7.0 + rotation;
            Vec3 at = base.m_82520_(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            // q points from the glyph toward the centre, and right is q turned a quarter turn in
            // the horizontal plane. Both plane axes are horizontal, so the glyph lies flat on the
            // ground, with its second axis, q*-1, pointing away from the centre.
            Vec3 q = new Vec3(-Math.cos(angle), 0, -Math.sin(angle));
            Vec3 right = new Vec3(-q.f_82481_, 0, q.f_82479_);
            brush.texturePlane(YingJieTexture.ancientText(i), YingJieBrush.Blend.ADDITIVE, at, right,
                    q.m_82490_(-1), size * pop, size * pop, ART, YingJieBrush.clamp01(local * intensity) * amp);
            // 尚在展开中的字叠一层金色闪光
            float flash = 1f - YingJieBrush.smooth(local * 2f);
            // The gold flash copy appears only while unfurling is still under way. flash's
            // argument, local*2, reaches 1 when the glyph is half lit.
            if (unfurl < 1f && flash > 0.01f) {
                brush.texturePlane(YingJieTexture.ancientText(i), YingJieBrush.Blend.ADDITIVE, at.m_82520_(0, 0.003, 0),
                        right, q.m_82490_(-1), size * pop, size * pop, GOLD_LIGHT, flash * amp);
            }
            if (intensity > 1f) {
                brush.sprite(brush.glow, at.m_82520_(0, 0.1, 0), 0.9, GOLD, 0.12f * (intensity - 1f) * amp);
            }
        }
    }

    /**
     * 半球穹顶：按纬度带逐层升起，贴滚动的波纹贴图，越靠顶越淡。
     */
    private static void drawDome(YingJieBrush brush, Vec3 center, float age, int wave, float open, float close, float amp) {
        // The dome is 16 latitude bands by 32 longitude quads at radius 10. rise's argument
        // reaches 1 at age 24, and rise is cut by the closing ramp, so bands appear from the
        // ground up and withdraw again on close.
        int lat = 16, lon = 32;
        float rise = YingJieBrush.smooth(age / 24f) * (1f - YingJieBrush.smooth(close));
        // visible is the band count Mth.m_14167_ gives for lat*rise. Zero bands ends the call
        // before the rim ring is drawn.
        int visible = Mth.m_14167_(lat * rise);
        if (visible <= 0) {
            return;
        }
        // Base alpha grows with layers, 0.1 at wave 0 and 0.2 at wave 2, and is then scaled by
        // amp.
        float fade = (0.1f + 0.05f * wave) * amp;
        // u0 and v0 scroll the wave texture, wrapping through % 1.0 every 200 and 100 ticks
        // respectively.
        double u0 = (age * 0.005) % 1.0;
        double v0 = (age * 0.01) % 1.0;
        double r = 10;
        for (int i = 0; i < visible; i++) {
            double a0 = 1.5707964f * i / lat, a1 = 1.5707964f * (i + 1) / lat;
            // rim = 1 - h*h, where h is the sine of the band's middle latitude, so bands near the
            // ground are nearly opaque and the top fades out. Band 0 gets about 0.998 and band 15
            // about 0.002.
            double h = Math.sin((a0 + a1) * 0.5);
            float rim = (float) (1.0 - h * h);
            // The top visible band is scaled by lat*rise - i, so the dome grows smoothly rather
            // than a whole band at a time. With rise 0.47, lat*rise is 7.52, and band 7, when it
            // is the last, is drawn at 0.52 of its alpha.
            float alpha = fade * rim * (i == visible - 1 ? lat * rise - i : 1f);
            if (alpha <= 0.004f) continue;
            // v starts at (lat + i)/(2*lat), so the 16 bands map onto the 0.5 to 1.0 half of the
            // texture before the v0 scroll. u spans 0 to 1 once around the dome.
            float v = (float) ((lat + i) / (double) (lat * 2) + v0);
            float v1 = (float) ((lat + i + 1) / (double) (lat * 2) + v0);
            for (int j = 0; j < lon; j++) {
                double b0 = 6.2831855f * j / lon, b1 = 6.2831855f * (j + 1) / lon;
                float u = (float) (j / (double) lon + u0);
                float u1 = (float) ((j + 1) / (double) lon + u0);
                brush.texture(YingJieTexture.WAVE_DOME, YingJieBrush.Blend.TRANSLUCENT,
                        sphere(center, r, a0, b0), sphere(center, r, a0, b1),
                        sphere(center, r, a1, b1), sphere(center, r, a1, b0),
                        u, v, u1, v1, ART, alpha);
            }
        }
        // 穹顶与地面相接处的一圈光
        brush.ring(brush.glow, center.m_82520_(0, 0.06, 0), YingJieBrush.X, YingJieBrush.Z, r - 0.6, r, 0, 6.2831855f, JADE, 0f, JADE_LIGHT, 0.22f * amp * rise);
    }

    /**
     * Point on a sphere around c, with lat measured up from the horizontal plane. Horizontal
     * distance is r*cos(lat) and height r*sin(lat), so lat 0 lies on the ground circle and lat π/2
     * at the apex.
     */
    private static Vec3 sphere(Vec3 c, double r, double lat, double lon) {
        double cl = r * Math.cos(lat);
        return c.m_82520_(cl * Math.cos(lon), r * Math.sin(lat), cl * Math.sin(lon));
    }

    /**
     * 领域内每 2 刻生成一条字带，在随机位置缓缓上升并淡出。
     */
    private static void drawRisingScript(YingJieBrush brush, YingJieFrames.BingJie frame, float keep, float amp) {
        // Strip i is born at tick 2*i and lives 40 + 40*hash ticks. Its life, position, speed and
        // texture come from hashes keyed at i*7 to i*7+4, so each strip keeps the same look on
        // every frame that draws it.
        float age = frame.age();
        float fall = Math.min(age, frame.duration());
        // Only strips born within the last 80 ticks can still be alive, 80 being the life for a
        // hash of 1, so the loop starts there. last uses min(age, duration), so no strips are born
        // after the duration. At age 100 with duration 60, the loop covers i = 10 to 30.
        int first = Math.max(0, (int) ((age - 80f) / 2f));
        int last = (int) (fall / 2f);
        for (int i = first; i <= last; i++) {
            // 稀疏模式下只画偶数序号的字带
            if (keep < 1f && (i & 1) == 1) {
                continue;
            }
            long s = frame.seed();
            // local is the strip's own age. Strips not yet born, or past their life, are skipped.
            float life = 40f + YingJieBrush.hash(s, i * 7) * 40f;
            float start = i * 2f;
            float local = age - start;
            if (local < 0f || local > life) {
                continue;
            }
            float t = local / life;
            // Envelope over the strip's life: it fades in over the first quarter, holds until
            // half, then falls linearly to 0 at the end. At t = 0.1 fade is 0.4; at t = 0.75 it is
            // 0.5.
            float fade = t < 0.25f ? t / 0.25f : t > 0.5f ? 1f - (t - 0.5f) / 0.5f : 1f;
            double angle = YingJieBrush.hash(s, i * 7 + 1) * 6.2831855f;
            double r = YingJieBrush.hash(s, i * 7 + 2) * ARRAY_RADIUS;
            // 每条字带的上升速度各不相同
            double drop = 0.015 + YingJieBrush.hash(s, i * 7 + 3) * 0.2;
            // Height is 1.6 plus drop*local, so a strip starts 1.6 above the centre and climbs at
            // its own hashed rate. At drop 0.115 and local 40 it is 6.2 up.
            Vec3 p = frame.center().m_82520_(Math.cos(angle) * r, 0.1 + drop * local + 1.5, Math.sin(angle) * r);
            // brush.upright supplies the two axes for a standing strip. The second is negated
            // before use, as drawArrayClouds does with UP.
            Vec3[] mat = brush.upright(p);
            // (int)(hash*3) picks strip texture 0, 1 or 2 for hashes in [0, 1). Each strip is
            // drawn 0.75 by 1.5.
            brush.texturePlane(YingJieTexture.scriptStrip((int) (YingJieBrush.hash(s, i * 7 + 4) * 3f)),
                    YingJieBrush.Blend.ADDITIVE, p, mat[0], mat[1].m_82490_(-1), 0.75, 1.5, WORD, fade * amp);
        }
    }

    /**
     * 领域边缘绕行的云片，随领域持续时间淡入淡出。
     */
    private static void drawArrayClouds(YingJieBrush brush, YingJieFrames.BingJie frame, float amp) {
        // One cloud per index, 8 plus the layer count. The seed is offset by 91 so cloud hashes
        // differ from the strip hashes of the same frame. For hashes in 0 to 1, each cloud orbits
        // at radius 7 to 10 and height 1 to 3.
        int clouds = 8 + frame.layers();
        float duration = frame.duration();
        float age = frame.age();
        for (int i = 0; i < clouds; i++) {
            long s = frame.seed() + 91L;
            double r = 7.0 + YingJieBrush.hash(s, i * 5) * 3.0;
            double start = YingJieBrush.hash(s, i * 5 + 1) * 6.2831855f;
            double y0 = 1.0 + YingJieBrush.hash(s, i * 5 + 2) * 2.0;
            // Angular speed shrinks as the radius grows. With hash 0.5 and r = 9 it is 0.7/10 =
            // 0.07 degrees per tick, converted to radians. dir, from another hash, sets the sign
            // of the orbit.
            double speed = Math.toRadians((0.5 + YingJieBrush.hash(s, i * 5 + 3) * 0.4) / (r + 1.0));
            double dir = YingJieBrush.hash(s, i * 5 + 4) < 0.5f ? 1 : -1;
            double size = 2.1 + YingJieBrush.hash(s, i * 5 + 5) * 1.8;
            float life = YingJieBrush.clamp01(age / duration);
            // Clouds fade in over the first 20 percent of the duration and out over the last 20
            // percent, and vanish once age passes the duration. With duration 200, a cloud is at
            // 0.5 at both age 20 and age 180. amp then applies, and clouds at 0.01 or below are
            // skipped.
            float alpha = life < 0.2f ? life / 0.2f : life > 0.8f ? 1f - (life - 0.8f) / 0.2f : 1f;
            if (age > duration) alpha = 0f;
            alpha *= amp;
            if (alpha <= 0.01f) continue;
            double theta = start + dir * speed * age;
            Vec3 p = frame.center().m_82520_(Math.cos(theta) * r, y0, Math.sin(theta) * r);
            Vec3 q = new Vec3(Math.cos(theta), 0, Math.sin(theta));
            Vec3 right = new Vec3(-q.f_82481_, 0, q.f_82479_);
            brush.texturePlane(YingJieTexture.cloud((int) (YingJieBrush.hash(s, i * 5 + 6) * 4f)),
                    YingJieBrush.Blend.TRANSLUCENT, p, right, YingJieBrush.UP.m_82490_(-1), size * 0.5, size * 0.5, 0xFFFFFF, alpha);
        }
    }

    // ═══════════════════════════════════════════════ 连招 ═══════════════════════════════════════════════

    @Override
    public void combo(YingJieBrush brush, YingJieFrames.Combo frame) {
        // Steps 0 and 1 share comboArc, which mirrors itself on step 1, and step 2 is the lunge.
        // Every other step value, including those above 3 or below 0, draws the heaven gate
        // finisher.
        switch (frame.step()) {
            case 0 -> comboArc(brush, frame);
            case 1 -> comboArc(brush, frame);
            case 2 -> comboLunge(brush, frame);
            default -> comboHeavenGate(brush, frame);
        }
    }

    /** 第一、二式：方向相反的横扫弧光。 */
    private static void comboArc(YingJieBrush brush, YingJieFrames.Combo frame) {
        // Step 1 is the mirrored second swing. It has a larger radius, the opposite sweep tilt and
        // a lower centre, and its arc runs from -1.40 to 1.48 instead of from 1.30 to -1.30.
        float p = frame.progress();
        boolean second = frame.step() == 1;
        Vec3 forward = frame.forward();
        Vec3 right = YingJieBrush.right(forward);
        double radius = second ? 3.0 : 2.6;
        double sweep = second ? -0.22 : 0.3;
        Vec3 center = frame.origin().m_82520_(0, second ? 0.95 : 1.1, 0).m_82549_(forward.m_82490_(0.3));
        double from = second ? -1.40 : 1.30, to = second ? 1.48 : -1.30;

        // head and tail are the arc fractions where the lit crescent begins and ends. head's
        // argument reaches 1 at p 0.3, tail's runs from p 0.26 to 0.88, and fade's from 0.55 to 1.
        // The jade, gold and ivory crescents are laid at slightly smaller radii over each other.
        float head = YingJieBrush.easeOut(p / 0.3f);
        float tail = YingJieBrush.smooth((p - 0.26f) / 0.62f);
        float fade = 1f - YingJieBrush.smooth((p - 0.55f) / 0.45f);

        YingJieShapes.crescent(brush, brush.glow, center, forward, right, YingJieBrush.UP, radius, sweep, from, to,
                head, tail, 0.62, JADE, JADE_DEEP, 0.38f * fade, 32);
        YingJieShapes.crescent(brush, brush.glow, center, forward, right, YingJieBrush.UP, radius - 0.02, sweep, from, to,
                head, tail, 0.21, GOLD, GOLD, 0.90f * fade, 32);
        YingJieShapes.crescent(brush, brush.glow, center, forward, right, YingJieBrush.UP, radius - 0.05, sweep, from, to,
                head, tail, 0.06, IVORY, GOLD_LIGHT, fade, 32);
        float echoHead = YingJieBrush.easeOut((p - 0.08f) / 0.34f);
        // The echo crescent starts 0.08 later in p and sits slightly above or below depending on
        // the step. Its tail is at least echoHead - 0.55, so its lit part never spans more than
        // 0.55 of the arc.
        YingJieShapes.crescent(brush, brush.glow, center.m_82520_(0, second ? 0.18 : -0.16, 0), forward, right, YingJieBrush.UP, radius * 0.8, sweep * 1.4, from, to,
                echoHead, Math.max(tail, echoHead - 0.55f), 0.06, JADE_LIGHT, JADE, 0.5f * fade, 24);

        Vec3 ground = frame.origin().m_82520_(0, 0.04, 0).m_82549_(forward.m_82490_(0.3));
        YingJieShapes.crescent(brush, brush.glow, ground, forward, right, YingJieBrush.UP, radius * 0.95, 0,
                from, to, head, tail, 0.35, JADE, JADE_DEEP, 0.14f * fade, 24);

        // Nine gold tick marks at fractions (i + 0.5)/9, drawn only inside the lit part between
        // tail and head. Their outer ends alternate between 0.60 and 0.44 beyond the radius. With
        // head 0.6 and tail 0.1, marks 1 to 4, at 0.17, 0.28, 0.39 and 0.5, are drawn.
        for (int i = 0; i < 9; i++) {
            float q = (i + 0.5f) / 9f;
            if (q > head || q < tail) continue;
            double angle = Mth.m_14139_(q, from, to);
            Vec3 inner = YingJieShapes.flatArcPoint(center, forward, right, YingJieBrush.UP, angle, radius + 0.24, sweep);
            Vec3 outer = YingJieShapes.flatArcPoint(center, forward, right, YingJieBrush.UP, angle, radius + (i % 2 == 0 ? 0.60 : 0.44), sweep);
            brush.line(brush.glow, inner, outer, 0.032, GOLD, 0.80f * fade);
        }

        // The tip flare follows head along the arc and fades out between p 0.24 and 0.44.
        Vec3 tip = YingJieShapes.flatArcPoint(center, forward, right, YingJieBrush.UP, Mth.m_14139_(head, from, to), radius, sweep);
        float burst = 1f - YingJieBrush.smooth((p - 0.24f) / 0.2f);
        brush.sprite(brush.glow, tip, 0.5, IVORY, 0.8f * burst);
        brush.glint(brush.glow, tip, 0.8, 4, 0.3, GOLD_LIGHT, 0.75f * burst);
    }

    /** 第三式：向前直刺的长线，沿途留下矛影和波纹。 */
    private static void comboLunge(YingJieBrush brush, YingJieFrames.Combo frame) {
        // The thrust line grows from start toward start + forward*reach and is full length by p
        // 0.22. It is drawn in three layers, from wide dim jade to a thin ivory core, each with
        // its own width and alpha at the start and head ends.
        float p = frame.progress();
        Vec3 forward = frame.forward();
        Vec3 start = frame.origin().m_82520_(0, 1.0, 0);
        Vec3 end = start.m_82549_(forward.m_82490_(frame.reach()));
        float extension = YingJieBrush.easeOut(p / 0.22f);
        float fade = 1f - YingJieBrush.smooth((p - 0.45f) / 0.55f);
        Vec3 head = start.m_165921_(end, extension);
        brush.line(brush.glow, start, head, 0.26, 0.05, JADE_DEEP, 0.10f * fade, JADE, 0.32f * fade);
        brush.line(brush.glow, start, head, 0.09, 0.03, GOLD, 0.30f * fade, GOLD, 0.85f * fade);
        brush.line(brush.glow, start, head, 0.028, 0.02, IVORY, 0.40f * fade, IVORY, fade);

        float burst = 1f - YingJieBrush.smooth((p - 0.10f) / 0.30f);
        // 起手处的出力环
        YingJieShapes.Local spear = YingJieShapes.Local.along(start, forward);
        // Two circles at start, in the plane across forward given by spear.x() and spear.y(). Both
        // expand with argument p/0.18 and dim with burst, whose argument runs from p 0.10 to 0.40.
        brush.circle(brush.glow, start, spear.x(), spear.y(), 0.2 + 1.1 * YingJieBrush.easeOut(p / 0.18f), 0.05, GOLD, 0.85f * burst);
        brush.circle(brush.glow, start.m_82546_(forward.m_82490_(0.06)), spear.x(), spear.y(), 0.14 + 0.72 * YingJieBrush.easeOut(p / 0.18f), 0.025, JADE_LIGHT, 0.7f * burst);

        // Three ghost spears at 30, 54 and 78 percent of the reach. Each appears 0.05 later in p
        // than the previous one and starts fading 0.20 after its own start. The second scaled call
        // shrinks only the cross-section by ghost, keeping the length at 0.7.
        for (int i = 0; i < 3; i++) {
            float at = 0.05f + i * 0.05f;
            float ghost = YingJieBrush.smooth((p - at) / 0.18f) * (1f - YingJieBrush.smooth((p - at - 0.20f) / 0.35f));
            if (ghost <= 0.01f) continue;
            Vec3 c = start.m_165921_(end, 0.30 + i * 0.24);
            YingJieShapes.Local local = YingJieShapes.Local.along(c, forward).scaled(0.7, 0.7, 0.7);
            drawLuoSpear(brush, local.scaled(ghost, ghost, 1));
        }

        // Four ripples at 20, 40, 60 and 80 percent of the reach, triggered 0.055 apart in p. Odd
        // ripples are light jade and even ones gold. A ripple is skipped until its growth is
        // positive and again once its fade reaches 0.
        for (int i = 1; i <= 4; i++) {
            float k = i * 0.055f;
            float ripple = YingJieBrush.easeOut((p - k) / 0.28f);
            float rippleFade = 1f - YingJieBrush.smooth((p - k - 0.14f) / 0.30f);
            if (ripple <= 0 || rippleFade <= 0) {
                continue;
            }
            Vec3 c = start.m_165921_(end, i / 5.0);
            brush.circle(brush.glow, c, spear.x(), spear.y(), 0.18 + 0.8 * ripple, 0.03, (i % 2 == 0 ? GOLD : JADE_LIGHT), 0.6f * rippleFade * fade);
        }

        float burst2 = YingJieBrush.smooth((p - 0.14f) / 0.2f) * (1f - YingJieBrush.smooth((p - 0.42f) / 0.4f));
        if (burst2 > 0.01f) {
            Vec3 side = YingJieBrush.right(forward);
            Vec3 spread1 = side.m_82549_(YingJieBrush.UP.m_82490_(0.7)).m_82541_();
            Vec3 spread2 = side.m_82490_(-1).m_82549_(YingJieBrush.UP.m_82490_(0.7)).m_82541_();
            brush.line(brush.glow, end.m_82546_(spread1.m_82490_(1.1)), end.m_82549_(spread1.m_82490_(1.1)), 0.05, GOLD, 0.9f * burst2);
            brush.line(brush.glow, end.m_82546_(spread2.m_82490_(1.1)), end.m_82549_(spread2.m_82490_(1.1)), 0.05, JADE_LIGHT, 0.8f * burst2);
            brush.sprite(brush.glow, end, 0.8, IVORY, 0.5f * burst2);
        }
    }

    /** 终式：身前张开一道印门，天上劈下一道裂光，两道弧光交叉落下，最后在地面印出冰字。 */
    private static void comboHeavenGate(YingJieBrush brush, YingJieFrames.Combo frame) {
        // The finisher centres on a point 3.55 ahead and 1.72 up. right and UP span the gate's
        // plane, so the seal ring faces along forward.
        float p = frame.progress();
        Vec3 forward = frame.forward(), right = YingJieBrush.right(forward);
        Vec3 at = frame.origin().m_82549_(forward.m_82490_(3.55)).m_82520_(0, 1.72, 0);

        // 印门：印环贴图与两道圆环
        float open = YingJieBrush.easeOutBack(p / 0.20f);
        // The gate opens with easeOutBack over p 0 to 0.2, and alive fades the gate from p 0.62 to
        // 1. clamp01 on open keeps the texture alpha within 0 to 1 even if open exceeds 1.
        float alive = 1f - YingJieBrush.smooth((p - 0.62f) / 0.38f);
        double r = 0.3 + 2.3 * open;
        brush.texturePlane(YingJieTexture.SEAL_RING, YingJieBrush.Blend.ADDITIVE, at, right,
                YingJieBrush.UP.m_82490_(-1), r * 1.2, r * 1.2, ART, 0.95f * alive * YingJieBrush.clamp01(open));
        brush.circle(brush.glow, at, right, YingJieBrush.UP, r, 0.09, JADE, 0.4f * alive);
        brush.circle(brush.glow, at, right, YingJieBrush.UP, r * 0.72, 0.045, GOLD, 0.8f * alive);
        brush.sprite(brush.glow, at, r * 0.5, JADE_LIGHT, 0.18f * alive);

        // 自上而下的裂光
        float split = YingJieBrush.easeOut((p - 0.07f) / 0.20f);
        // The split beam runs from top, 5.25 above the gate and 0.45 behind it, toward nose, 2.42
        // below and 0.28 ahead, so it slants forward. Its growth starts at p 0.07, and its fade
        // runs from p 0.30 to 0.75.
        float splitFade = 1f - YingJieBrush.smooth((p - 0.30f) / 0.45f);
        Vec3 top = at.m_82520_(0, 5.25, 0).m_82546_(forward.m_82490_(0.45));
        Vec3 nose = at.m_82492_(0, 2.42, 0).m_82549_(forward.m_82490_(0.28));
        if (split > 0) {
            Vec3 tip = top.m_165921_(nose, split);
            brush.line(brush.glow, top, tip, 0.45, JADE, 0.25f * splitFade);
            brush.line(brush.glow, top, tip, 0.17, GOLD, 0.85f * splitFade);
            brush.line(brush.glow, top, tip, 0.05, IVORY, splitFade);
        }

        // 两道交叉的斜扫弧光
        float descend = YingJieBrush.easeOut((p - 0.14f) / 0.20f);
        // Two diagonal sweeps, tilted +42 and -42 degrees and running in opposite directions,
        // cross in front of the gate. Both start descending at p 0.14 and share the split beam's
        // fade.
        YingJieShapes.sweep(brush, brush.glow, at, right, YingJieBrush.UP, forward, 3.05, 0.72,
                Math.toRadians(42), 0.10, -1.20, 1.20, descend, 0.0f, 0.07, JADE_LIGHT, JADE, 0.75f * splitFade, 24);
        YingJieShapes.sweep(brush, brush.glow, at, right, YingJieBrush.UP, forward, 3.05, 0.72,
                Math.toRadians(-42), 0.10, 1.20, -1.20, descend, 0.0f, 0.05, GOLD_LIGHT, GOLD, 0.75f * splitFade, 24);

        // 落地：冰字印记与冲击环
        float strike = YingJieBrush.easeOut((p - 0.16f) / 0.32f);
        // Ground strike 3.6 ahead. strike's argument starts at p 0.16, and fade's runs from p 0.42
        // to 0.84. The impact radius uses strike*1.4, so it finishes before strike does.
        float strikeFade = 1f - YingJieBrush.smooth((p - 0.42f) / 0.42f);
        Vec3 ground = frame.origin().m_82549_(forward.m_82490_(3.6)).m_82520_(0, 0.06, 0);
        if (strike > 0) {
            double impactRadius = 3.4 * YingJieBrush.easeOutBack(strike * 1.4f);
            // The character is rotated by atan2(z, x) of forward plus π/2, tying its orientation
            // to the swing heading. The gold copy dims as strike reaches 1, so it shows only while
            // the mark is still spreading.
            brush.textureGround(YingJieTexture.BING_CHARACTER, YingJieBrush.Blend.ADDITIVE, ground,
                    impactRadius, Math.atan2(forward.f_82481_, forward.f_82479_) + Math.PI / 2, ART, strikeFade);
            brush.textureGround(YingJieTexture.BING_CHARACTER, YingJieBrush.Blend.ADDITIVE, ground.m_82520_(0, 0.004, 0),
                    impactRadius, Math.atan2(forward.f_82481_, forward.f_82479_) + Math.PI / 2, GOLD_LIGHT, strikeFade * (1f - strike));
            // rr grows from 0.2 to 4.8. Ten cracks fan out from 20 percent of rr, reaching
            // alternately 92 and 70 percent, each turned by hash*0.2 radians.
            double rr = 0.2 + 4.6 * strike;
            brush.circle(brush.glow, ground, YingJieBrush.X, YingJieBrush.Z, rr, 0.08, GOLD, 0.8f * strikeFade);
            brush.circle(brush.glow, ground.m_82520_(0, 0.01, 0), YingJieBrush.X, YingJieBrush.Z, rr * 0.64, 0.035, JADE_LIGHT, 0.6f * strikeFade);
            for (int i = 0; i < 10; i++) {
                double angle = 6.2831855f * i / 10.0 + YingJieBrush.hash(frame.seed(), i) * 0.2;
                Vec3 direction = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                brush.groundStrip(brush.glow, ground.m_82549_(direction.m_82490_(rr * 0.2)), ground.m_82549_(direction.m_82490_(rr * (i % 2 == 0 ? 0.92 : 0.7))),
                        0.05, 0.01, IVORY, 0.7f * strikeFade, JADE, 0f);
            }
        }
    }

    // ═══════════════════════════════════════════════ 格挡 ═══════════════════════════════════════════════

    @Override
    public void gefa(YingJieBrush brush, YingJieFrames.Gefa frame) {
        // Parry flash in front of the player at chest height, timed by gefaLife(). open's argument
        // reaches 1 at age 3, and fade runs from 45 to 100 percent of life. With life 20, fade's
        // argument is (age - 9)/11.
        float age = frame.age(), life = gefaLife();
        Vec3 forward = frame.forward(), right = YingJieBrush.right(forward);
        Vec3 c = frame.feet().m_82549_(forward.m_82490_(0.56)).m_82520_(0, 0.95, 0);
        float open = YingJieBrush.easeOut(age / 3f);
        float fade = 1f - YingJieBrush.smooth((age - life * 0.45f) / (life * 0.55f));
        // A brief ivory flash, gone by age 4, sits under a jade circle growing from 70 percent to
        // the full 0.62. A gold circle also pushes 0.14 further out.
        brush.sprite(brush.glow, c, 0.9, IVORY, 0.55f * (1f - YingJieBrush.smooth(age / 4f)));
        brush.circle(brush.glow, c, right, YingJieBrush.UP, 0.62 * (0.7 + 0.3 * open), 0.05, JADE, 0.75f * fade);
        brush.circle(brush.glow, c, right, YingJieBrush.UP, 0.62 * (0.7 + 0.3 * open) + 0.14 * open, 0.02, GOLD, 0.6f * fade);
        // A cross of two ivory lines along right and UP, each arm 0.72*open long. Eight gold ticks
        // follow at eighth turns offset by π/8, so none lies on a cross arm.
        double arm = 0.72 * open;
        brush.line(brush.glow, c.m_82546_(right.m_82490_(arm)), c.m_82549_(right.m_82490_(arm)), 0.035, IVORY, 0.95f * fade);
        brush.line(brush.glow, c.m_82546_(YingJieBrush.UP.m_82490_(arm)), c.m_82549_(YingJieBrush.UP.m_82490_(arm)), 0.035, IVORY, 0.95f * fade);
        for (int i = 0; i < 8; i++) {
            double angle = 6.2831855f * i / 8.0 + Math.PI / 8, rx = Math.cos(angle), ry = Math.sin(angle);
            Vec3 direction = right.m_82490_(rx).m_82549_(YingJieBrush.UP.m_82490_(ry));
            double r0 = 0.66 + 0.18 * open;
            brush.line(brush.glow, c.m_82549_(direction.m_82490_(r0)), c.m_82549_(direction.m_82490_(r0 + 0.16)), 0.025, GOLD, 0.8f * fade);
        }
        // 两侧向后滑开的残影线
        float slide = YingJieBrush.easeOut(age / life);
        // side takes only -1 and +1. Each line starts 0.7 out on its side and slides 0.9 further
        // out and 0.5 backward as slide grows over the whole life.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 start = c.m_82549_(right.m_82490_(side * 0.7));
            Vec3 end = start.m_82549_(right.m_82490_(side * 0.9 * slide)).m_82546_(forward.m_82490_(0.5 * slide));
            brush.line(brush.glow, start, end, 0.04, 0.01, JADE_LIGHT, 0.7f * fade, JADE, 0f);
        }
    }

    // ═══════════════════════════════════════════════ 三花 ═══════════════════════════════════════════════

    @Override
    public void flowers(YingJieBrush brush, YingJieFrames.Flowers frame) {
        // Crowned flowers orbit wider (0.72 against 0.42), sit higher (3.05 against 2.35), turn
        // faster and are larger. The three stay 120 degrees apart and bob separately because i
        // enters the bob argument.
        boolean crowned = frame.crowned();
        double radius = crowned ? 0.72 : 0.42;
        double height = crowned ? 3.05 : 2.35;
        float time = frame.time();
        for (int i = 0; i < 3; i++) {
            // Bit i of the mask lights flower i. A missing bit leaves a gap rather than respacing
            // the others.
            if ((frame.mask() & (1 << i)) == 0) {
                continue;
            }
            double angle = time * (crowned ? 0.032 : 0.021) + i * 6.2831855f / 3.0;
            Vec3 c = frame.feet().m_82520_(Math.cos(angle) * radius, height + Math.sin(time * 0.075 + i) * 0.08, Math.sin(angle) * radius);
            drawLotus(brush, c, angle, crowned ? 0.30 : 0.22, FLOWER[i], crowned ? 0.95f : 0.78f);
            brush.line(brush.glow, c.m_82520_(0, -0.22, 0), c.m_82520_(0, 0.04, 0), 0.02, FLOWER[i], 0.55f);
        }
        // The crowned halo sits at 2.88, just under the crowned flowers at 3.05. Twelve gold lines
        // join YingJieBrush.ground points at 0.88 and 1.02 and rotate with time*0.018.
        if (crowned) {
            // 头顶的光圈与刻度
            Vec3 vacancy = frame.feet().m_82520_(0, 2.88, 0);
            brush.circle(brush.glow, vacancy, YingJieBrush.X, YingJieBrush.Z, 0.95, 0.03, 0xE9FFF3, 0.55f);
            for (int i = 0; i < 12; i++) {
                double angle = time * 0.018 + 6.2831855f * i / 12.0;
                brush.line(brush.glow, YingJieBrush.ground(vacancy, 0.88, angle), YingJieBrush.ground(vacancy, 1.02, angle), 0.018, GOLD_LIGHT, 0.5f);
            }
        }
    }

    /**
     * Two rings of six petals around c. The outer ring is full size; the inner one is 0.62 size,
     * raised 0.05 and rotated half a petal, so inner petals fall between outer ones. Each petal is
     * one quad from a faint root, through two side points, to an ivory tip. A glow sprite and a
     * small ivory core sit in the middle.
     */
    protected static void drawLotus(YingJieBrush brush, Vec3 c, double rotation, double size, int color, float alpha) {
        for (int layer = 0; layer < 2; layer++) {
            double radius = layer == 0 ? 1.0 : 0.62;
            double lift = layer == 0 ? 0.0 : 0.05;
            for (int i = 0; i < 6; i++) {
                double angle = rotation + (i + layer * 0.5) * 6.2831855f / 6.0;
                Vec3 outward = new Vec3(Math.cos(angle), 0, Math.sin(angle));
                Vec3 side = new Vec3(-outward.f_82481_, 0, outward.f_82479_);
                Vec3 root = c.m_82549_(outward.m_82490_(size * 0.14 * radius)).m_82520_(0, lift, 0);
                // The tip rises 0.28 of the petal length, so the petals cup upward. The side
                // points sit 45 percent of the way from root to tip, spread 0.24*size*radius to
                // each side.
                Vec3 tip = c.m_82549_(outward.m_82490_(size * radius)).m_82520_(0, size * 0.28 * radius + lift, 0);
                Vec3 mid = root.m_165921_(tip, 0.45);
                brush.quad(brush.glow,
                        root, color, alpha * 0.4f,
                        mid.m_82549_(side.m_82490_(size * 0.24 * radius)), color, alpha * 0.7f,
                        tip, IVORY, alpha,
                        mid.m_82546_(side.m_82490_(size * 0.24 * radius)), color, alpha * 0.7f);
            }
        }
        brush.sprite(brush.glow, c.m_82520_(0, 0.04, 0), size * 0.55, color, alpha * 0.45f);
        brush.sprite(brush.glow, c.m_82520_(0, 0.05, 0), size * 0.18, IVORY, alpha);
    }

    // ═══════════════════════════════════════════════ 插在地上的矛 ═══════════════════════════════════════════════

    @Override
    public void spear(YingJieBrush brush, YingJieFrames.Spear frame) {
        // The planted spear, with every part scaled together by sleep, which is 1 plus 0.025 times
        // Mth.m_14031_ of age*0.16. Layers stack along the frame's z axis from the tail near -3.2
        // to the blade tip near 3.26. Wide translucent shells wrap narrower, brighter cores.
        float age = frame.age();
        float sleep = 1 + Mth.m_14031_(age * 0.16f) * 0.025f;
        YingJieShapes.Local l = YingJieShapes.Local.along(frame.position(), frame.direction()).scaled(sleep, sleep, sleep);
        VertexConsumer c = brush.glow;

        // 整支矛的外层辉光
        YingJieShapes.frustum(brush, c, l, -2.78, 0.22, 1.80, 0.22, 0x1FEBAD, 0.16f);

        // 矛尾
        YingJieShapes.frustum(brush, c, l, -3.18, 0.008, -2.76, 0.23, GOLD, 0.96f);
        YingJieShapes.frustum(brush, c, l, -2.76, 0.23, -2.50, 0.13, 0x2EEBAD, 0.94f);
        YingJieShapes.frustum(brush, c, l, -3.10, 0.006, -2.60, 0.085, IVORY, 0.98f);

        // 矛杆
        YingJieShapes.frustum(brush, c, l, -2.58, 0.145, 1.50, 0.145, 0x0F7A61, 0.98f);
        YingJieShapes.frustum(brush, c, l, -2.55, 0.105, 1.47, 0.105, JADE, 0.98f);
        YingJieShapes.frustum(brush, c, l, -2.50, 0.047, 1.44, 0.047, IVORY, 1.00f);

        // 杆上的五道金箍
        for (int i = 0; i < 5; i++) {
            // Five gold bands at z -2.10, -1.32, -0.54, 0.24 and 1.02, each 0.10 long with a
            // narrower ivory ring centred inside.
            double z = -2.10 + i * 0.78;
            YingJieShapes.frustum(brush, c, l, z, 0.18, z + 0.10, 0.18, GOLD, 0.9f);
            YingJieShapes.frustum(brush, c, l, z + 0.025, 0.13, z + 0.075, 0.13, IVORY, 0.94f);
        }

        // 矛颈处缓慢旋转的四片护翼
        double burn = age * 0.012;
        // Four guard blades at z 1.46, shaped like drawLuoGuard but larger, turning 0.012 radians
        // per tick.
        for (int i = 0; i < 4; i++) {
            double angle = burn + i * 1.5707964f;
            double rx = Math.cos(angle), ry = Math.sin(angle), tx = -ry, ty = rx;
            double r0 = 0.14, r1 = 0.58, w = 0.09, z = 1.46;
            brush.quad(brush.glow,
                    l.at(rx * r0 + tx * w, ry * r0 + ty * w, z - 0.10), GOLD, 0.52f,
                    l.at(rx * r1, ry * r1, z), 0xF0FFF0, 0.98f,
                    l.at(rx * r0 - tx * w, ry * r0 - ty * w, z + 0.10), GOLD, 0.52f,
                    l.at(rx * r0, ry * r0, z), 0x14E0A3, 0.88f);
        }

        // 枪刃
        YingJieShapes.frustum(brush, c, l, 1.38, 0.18, 1.72, 0.30, GOLD, 0.96f);
        YingJieShapes.frustum(brush, c, l, 1.62, 0.34, 3.20, 0.006, 0x14D19E, 0.96f);
        YingJieShapes.frustum(brush, c, l, 1.72, 0.22, 3.15, 0.004, IVORY, 1.00f);
        YingJieShapes.frustum(brush, c, l, 1.78, 0.42, 3.26, 0.004, 0x4DFFC2, 0.32f);

        // A spear that is not embedded gets only its tail trail and returns, so the qi-coloured
        // rings are drawn only while it is planted.
        if (!frame.embedded()) {
            // 未插入地面时只画矛尾的尾迹
            float breath = 0.82f + Mth.m_14031_(age * 0.35f) * 0.08f;
            YingJieShapes.frustum(brush, c, l, -4.65, 0.004, -2.71, 0.22, 0x1AF2B3, 0.24f * breath);
            YingJieShapes.frustum(brush, c, l, -4.10, 0.003, -2.67, 0.065, IVORY, 0.62f * breath);
            return;
        }

        // The rings use the unscaled frame s, so they do not follow sleep. Their colour comes from
        // the frame's qi colour id.
        int color = qiColor(frame.qiColor());
        YingJieShapes.Local s = YingJieShapes.Local.along(frame.position(), frame.direction());
        // 矛尾附近两道反向旋转的环
        YingJieShapes.brokenRing(brush, c, s, -1.72, 0.52, 0.026, age * 0.025, 28, 0, color, 0.72f);
        YingJieShapes.brokenRing(brush, c, s, -1.72, 0.33, 0.026, -age * 0.041, 28, 0, 0xFFEDA3, 0.5f);
        // 矛杆中段的断环
        YingJieShapes.brokenRing(brush, c, s, -0.42, 0.40, 0.025, age * 0.018, 24, 4, color, 0.48f);
        brush.sprite(c, s.at(0, 0, -1.72), 0.8, color, 0.18f);
    }

    /** 气色编号对应的颜色；编号为负时用默认色。 */
    protected static int qiColor(int qiColorId) {
        // A negative id yields the fixed default colour; any other id is looked up through
        // FiveQiDomain.QiColor.byId.
        return qiColorId < 0 ? 0xA9FFE0 : FiveQiDomain.QiColor.byId(qiColorId).rgb();
    }

    // ═══════════════════════════════════════════════ 五气领域 ═══════════════════════════════════════════════

    @Override
    public void qiDomain(YingJieBrush brush, YingJieFrames.QiDomain frame) {
        // The rim order links nodes into a ring. Every node then gets a ribbon to the centre,
        // beams and pedestal rings, and the centre gets two rings and a lotus. colors() is read
        // with the same index as nodes(), so the two lists must line up.
        float time = frame.time();
        List<Vec3> nodes = frame.nodes();
        Vec3 floor = frame.centroid().m_82520_(0, 0.1, 0);
        int[] rim = rimOrder(frame);

        // 节点之间连成的外环
        for (int i = 0; i < rim.length; i++) {
            // The modulo closes the ring by linking the last rim node back to the first. Each edge
            // is a wide faint line under a thinner, brighter one, in the colour of its starting
            // node.
            int j = rim[i], k = rim[(i + 1) % rim.length];
            int color = qiColor(frame.colors().get(j));
            Vec3 from = nodes.get(j).m_82520_(0, 0.25, 0), to = nodes.get(k).m_82520_(0, 0.25, 0);
            float pulse = 0.045f + Mth.m_14031_(time * 0.09f + i) * 0.01f;
            brush.line(brush.glow, from, to, pulse * 2.8, color, 0.14f);
            brush.line(brush.glow, from, to, pulse * 0.9, color, 0.55f);
            // 沿环边移动的能量菱形
            float k0 = (time * 0.018f + i * 0.23f) % 1f;
            // k0 cycles from 0 to 1 about every 55.6 ticks, offset by 0.23 per edge, and places
            // one diamond along each edge.
            energyDiamond(brush, from.m_165921_(to, k0), 0.10, color, 0.75f);
            // With four or more rim nodes, each node also gets a faint chord to the node two
            // places ahead. With three, that node would be a neighbour already joined by a ring
            // edge.
            if (rim.length >= 4) {
                brush.line(brush.glow, from, nodes.get(rim[(i + 2) % rim.length]).m_82520_(0, 0.16, 0), 0.02, color, 0.14f);
            }
        }

        // Every node, yellow or not, gets a ribbon arching to 0.32 above the centre, a tall faint
        // beam whose height sways per node and a thin 2.25 beam. It also gets a pedestal circle
        // and a 16-slot segmented ring turning the opposite way.
        for (int i = 0; i < nodes.size(); i++) {
            int color = qiColor(frame.colors().get(i));
            Vec3 node = nodes.get(i).m_82520_(0, 0.42, 0);
            // 节点到中心的弯曲丝带
            curvedRibbon(brush, node, floor.m_82520_(0, 0.32, 0), color, 0.5f, time * 0.05f + i, 0.03);
            brush.line(brush.glow, node, node.m_82520_(0, 3.2 + Math.sin(time * 0.04 + i) * 0.35, 0), 0.08, color, 0.12f);
            brush.line(brush.glow, node, node.m_82520_(0, 2.25, 0), 0.022, 0xF3FFF8, 0.46f);
            Vec3 pedestal = nodes.get(i).m_82520_(0, 0.08, 0);
            brush.circle(brush.glow, pedestal, YingJieBrush.X, YingJieBrush.Z, 0.58, 0.026, color, 0.6f);
            segmentedRing(brush, pedestal.m_82520_(0, 0.02, 0), 0.86, 0.026, -time * 0.018, color, 0.42f, 16, 4);
        }

        // 中心的内外环与莲花
        float breath = 1 + Mth.m_14031_(time * 0.035f) * 0.035f;
        // The centre radii are 0.30 and 0.62 of frame.radius(), passed through Mth.m_14008_ with
        // the limits shown and then multiplied by breath.
        double innerRadius = Mth.m_14008_(frame.radius() * 0.30, 1.4, 6.5) * breath;
        double outerRadius = Mth.m_14008_(frame.radius() * 0.62, 2.6, 13.0) * breath;
        brush.circle(brush.glow, floor, YingJieBrush.X, YingJieBrush.Z, innerRadius, 0.06, 0xFFE46B, 0.42f);
        segmentedRing(brush, floor.m_82520_(0, 0.025, 0), outerRadius, 0.045, -time * 0.008, 0xB8FFE2, 0.32f, 40, 5);
        drawLotus(brush, floor.m_82520_(0, 0.05, 0), time * 0.012, 0.5, 0xFFE46B, 0.66f);

        // 施法者在领域范围内时，从中心连一条线到施法者
        Vec3 shadow = frame.owner().m_82546_(frame.centroid());
        // Only the horizontal distance from the centroid counts. The owner link appears within
        // 1.25 times the domain radius, so radius 8 allows up to 10.
        if (Math.sqrt(shadow.f_82479_ * shadow.f_82479_ + shadow.f_82481_ * shadow.f_82481_) <= frame.radius() * 1.25) {
            brush.line(brush.glow, floor.m_82520_(0, 0.3, 0), frame.owner().m_82520_(0, 0.95, 0), 0.025, 0xE9FFF3, 0.18f);
        }
    }

    /** 外环节点的绕行顺序（按绕质心的角度排序，保证环边不交叉）。 */
    protected static int[] rimOrder(YingJieFrames.QiDomain frame) {
        // Counts non-yellow nodes. With three or more, they alone form the rim. With fewer than
        // three, every node joins instead. For five nodes with one yellow, size is 4 and the rim
        // holds the other four; with three yellows, size becomes 5 and all nodes join.
        int size = 0;
        for (int color : frame.colors()) {
            if (color != FiveQiDomain.QiColor.YELLOW.id()) {
                size++;
            }
        }
        // 非黄色节点不足三个时，所有节点都参与外环
        if (size < 3) {
            size = frame.nodes().size();
        }
        Integer[] order = new Integer[size];
        int index = 0;
        // skipYellow is true only when the non-yellow count was kept. The filling loop therefore
        // stores exactly size indices in either case, given that colors and nodes have the same
        // length.
        boolean skipYellow = size < frame.nodes().size();
        for (int i = 0; i < frame.nodes().size(); i++) {
            if (skipYellow && frame.colors().get(i) == FiveQiDomain.QiColor.YELLOW.id()) {
                continue;
            }
            order[index++] = i;
        }
        Vec3 centroid = frame.centroid();
        // Sorting by atan2 of the offset from the centroid, z then x, orders rim nodes by angle
        // from -π to π, so consecutive edges go round the centroid in one direction.
        Arrays.sort(order, Comparator.comparingDouble(i -> Math.atan2(
                frame.nodes().get(i).f_82481_ - centroid.f_82481_, frame.nodes().get(i).f_82479_ - centroid.f_82479_)));
        int[] result = new int[order.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = order[i];
        }
        return result;
    }

    // ═══════════════════════════════════════════════ 五气打击 ═══════════════════════════════════════════════

    @Override
    public void qiStrike(YingJieBrush brush, YingJieFrames.Strike frame) {
        // DOMAIN_FORMED centres a large shockwave, pillar and growing lotus on start. Every other
        // type centres a smaller ring in frame.color() on end, with a line falling from start that
        // completes by p 0.3.
        float p = frame.progress();
        float fade = 1f - YingJieBrush.smooth((p - 0.45f) / 0.55f);
        boolean domain = frame.type() == YingJieFrames.StrikeType.DOMAIN_FORMED;
        Vec3 ground = domain ? frame.start() : frame.end().m_82520_(0, 0.06, 0);
        double radius = domain ? 6.0 : 2.8;

        // Ring radii grow linearly with p, from 0.4 to 6.4 for a domain and from 0.4 to 3.2
        // otherwise. fade runs from p 0.45 to 1.
        brush.circle(brush.glow, ground, YingJieBrush.X, YingJieBrush.Z, 0.4 + p * radius, 0.09, domain ? 0xFFF0A0 : frame.color(), 0.8f * fade);
        brush.circle(brush.glow, ground.m_82520_(0, 0.02, 0), YingJieBrush.X, YingJieBrush.Z, 0.85 + p * radius * 0.58, 0.03, 0xF4FFF8, 0.55f * fade);
        if (domain) {
            float pillar = YingJieBrush.easeOut(p / 0.5f);
            brush.line(brush.glow, ground, ground.m_82520_(0, 6.0 * pillar, 0), 0.3 * (1 - p) + 0.05, JADE, 0.4f * fade);
            brush.line(brush.glow, ground, ground.m_82520_(0, 5.0 * pillar, 0), 0.06, IVORY, 0.8f * fade);
            drawLotus(brush, ground.m_82520_(0, 0.05, 0), p * 2.0, 0.6 + 1.4 * YingJieBrush.easeOut(p), 0xFFE46B, 0.7f * fade);
        } else {
            Vec3 start = frame.start();
            float fall = YingJieBrush.easeOut(p / 0.3f);
            brush.line(brush.glow, start, start.m_165921_(ground, fall), 0.06, frame.color(), 0.7f * fade);
            brush.sprite(brush.glow, ground, 1.2 * (1 - p), IVORY, 0.6f * fade);
        }
    }

    // ═══════════════════════════════════════════════ 三花 / 五气 HUD ═══════════════════════════════════════════════

    @Override
    public void qiHud(GuiGraphics g, YingJieFrames.QiHud frame) {
        // Painted in three passes. A HudPainter begun with false holds the flower discs and the
        // crown marks. A second begun with true holds glows for lit flowers only. Labels then go
        // through GuiGraphics on top. Flowers sit at cx - 26, cx and cx + 26, 10 pixels below
        // frame.top().
        Font font = Minecraft.m_91087_().f_91062_;
        float cx = frame.centerX(), top = frame.top() + 10.0f;

        String[] names = {
                "hud.fantasyweapons.ying_jie.flower.essence",
                "hud.fantasyweapons.ying_jie.flower.qi",
                "hud.fantasyweapons.ying_jie.flower.spirit"};
        int[] colors = {0xFFC96B, 0x78E8D0, 0xC8A8FF};
        float pulse = 0.5f + 0.5f * Mth.m_14031_(frame.time() * 0.08f);
        HudPainter panel = HudPainter.begin(g, false);
        for (int i = 0; i < 3; i++) {
            // Bit i of flowerMask lights flower i. Unlit flowers get a grey outline at 0.55 alpha
            // and no arc. Lit ones get a coloured outline and an arc spanning 1.2 in angle that
            // turns with time.
            boolean lit = (frame.flowerMask() & (1 << i)) != 0;
            float fx = cx + (i - 1) * 26f;
            panel.softDisc(fx, top, 6f, 9.5f, 0x0B1A18, 0.55f);
            panel.circle(fx, top, 8.5f, 1f, lit ? colors[i] : 0x55605E, lit ? 0.95f : 0.55f);
            if (lit) {
                panel.ring(fx, top, 10.5f, 0.8f, frame.time() * 0.04f + i, frame.time() * 0.04f + i + 1.2f, colors[i], 0.6f);
            }
        }
        if (frame.crowned()) {
            // The crown arc is centred 35.8 below the flowers with radius 51.8, and its angle
            // range of -2.096 to -1.045 brackets -π/2. Since 35.8 - 51.8 = -16, the crown diamond
            // drawn at top - 16 lies at that same height.
            panel.ring(cx, top + 35.8f, 51.8f, 0.9f, -2.096, -1.045, GOLD_LIGHT, 0.6f + 0.3f * pulse);
            panel.diamond(cx, top - 16f, 2.2f, GOLD_LIGHT, 0.8f + 0.2f * pulse);
        }
        panel.end();
        HudPainter beacon = HudPainter.begin(g, true);
        for (int i = 0; i < 3; i++) {
            if ((frame.flowerMask() & (1 << i)) != 0) {
                beacon.glow(cx + (i - 1) * 26f, top, 11f, colors[i], 0.35f + 0.15f * pulse);
            }
        }
        beacon.end();
        // Labels are centred on each flower by half the font width of the text. Lit labels OR a
        // full alpha byte onto the flower colour, and lit is also passed as the call's last
        // argument.
        for (int i = 0; i < 3; i++) {
            boolean lit = (frame.flowerMask() & (1 << i)) != 0;
            Component text = Component.m_237115_(names[i]);
            g.m_280614_(font, text, Math.round(cx + (i - 1) * 26f - font.m_92852_(text) / 2f), Math.round(top - 4f),
                    lit ? 0xFF000000 | colors[i] : 0xFF6E7A78, lit);
        }

        float ty = top + 17f;
        HudPainter qi = HudPainter.begin(g, false);
        // Five qi dots 10 apart, from cx - 20 to cx + 20, coloured by QiColor ids 0 to 4. fiveQi
        // lights all of them regardless of qiMask.
        for (int i = 0; i < 5; i++) {
            boolean lit = (frame.qiMask() & (1 << i)) != 0 || frame.fiveQi();
            float fx = cx + (i - 2) * 10f;
            int color = FiveQiDomain.QiColor.byId(i).rgb();
            if (lit) {
                qi.disc(fx, ty, 2.6f, color, 0.95f);
            } else {
                qi.circle(fx, ty, 2.4f, 0.8f, 0x6E7A78, 0.6f);
            }
        }
        qi.end();
        // Accent key: both states give three_five; otherwise crowned or fiveQi alone selects its
        // own key. With neither, no text is drawn.
        String accent = frame.crowned() && frame.fiveQi() ? "hud.fantasyweapons.ying_jie.three_five"
                : frame.crowned() ? "hud.fantasyweapons.ying_jie.three_flowers"
                : frame.fiveQi() ? "hud.fantasyweapons.ying_jie.five_qi" : null;
        if (accent != null) {
            Component text = Component.m_237115_(accent);
            g.m_280614_(font, text, Math.round(cx - font.m_92852_(text) / 2f), Math.round(ty + 6f), 0xE0FFF1B8, true);
        }
    }

    // ═══════════════════════════════════════════════ 青云 ═══════════════════════════════════════════════

    @Override
    public void qingyun(YingJieBrush brush, YingJieFrames.Qingyun frame) {
        // heading comes from Vec3.m_82498_ given 0.0 and the yaw, and right is heading turned a
        // quarter turn in the horizontal plane. The halo and clouds hang 1.28 up and 0.42 behind
        // the feet, in the plane of right and UP.
        Vec3 heading = Vec3.m_82498_(0.0f, frame.yaw());
        Vec3 backward = heading.m_82490_(-1);
        Vec3 right = new Vec3(-heading.f_82481_, 0, heading.f_82479_);
        float time = frame.time();
        // 身后的光环与一圈云片
        Vec3 feet = frame.feet().m_82520_(0, 1.28, 0).m_82549_(backward.m_82490_(0.42));
        brush.sprite(brush.glow, feet.m_82520_(0, 0.25, 0), 1.35, JADE, 0.1f);
        brush.circle(brush.glow, feet.m_82549_(backward.m_82490_(0.05)), right, YingJieBrush.UP, 1.02, 0.035, GOLD_LIGHT, 0.32f);
        brush.circle(brush.glow, feet.m_82549_(backward.m_82490_(0.05)), right, YingJieBrush.UP, 0.86, 0.018, MINT, 0.26f);

        double burn = time * 0.011;
        int blades = 8;
        for (int i = 0; i < blades; i++) {
            double angle = burn + 6.2831855f * i / blades;
            double rx = Math.cos(angle), ry = Math.sin(angle);
            // Eight clouds sit on an ellipse 0.98 wide and 0.72 tall around the halo centre,
            // raised 0.08. Lower clouds are pushed further back, by 0.18 - ry*0.14. Size grows at
            // the sides, where |ry| is small, and odd clouds get 0.12 extra.
            Vec3 c = feet.m_82549_(right.m_82490_(rx * 0.98)).m_82549_(YingJieBrush.UP.m_82490_(ry * 0.72 + 0.08)).m_82549_(backward.m_82490_(0.18 - ry * 0.14));
            float drift = 1f + Mth.m_14031_(time * 0.035f + i * 0.72f) * 0.045f;
            double size = (1.18 + 0.22 * (1 - Math.abs(ry)) + (i % 2) * 0.12) * drift;
            // Tints come in pairs: clouds 0, 1, 4 and 5 get one colour and 2, 3, 6 and 7 the
            // other. roll sways each cloud by up to 6 degrees over time and tilts it by up to 8
            // degrees according to its sideways position.
            int tint = (i % 4) < 2 ? 0xFFE8A8 : 0xC9FFE8;
            double roll = Math.toRadians(Math.sin(time * 0.020 + i) * 6.0 - rx * 8.0);
            brush.textureBillboard(YingJieTexture.cloud(i), YingJieBrush.Blend.TRANSLUCENT, c,
                    size * 0.5, size * 0.5, roll, tint, 0.44f);
        }
    }

    // ═══════════════════════════════════════════════ 穿行 ═══════════════════════════════════════════════

    @Override
    public void traverse(YingJieBrush brush, YingJieFrames.Traverse frame) {
        // Draws the dash body at the centre: a bright line, a trailing line, a white diamond and a
        // face circle. Then come the trail and one orbiter and one cloud per collected qi.
        Vec3 c = frame.center(), forward = frame.forward(), right = YingJieBrush.right(forward);
        float time = frame.time();
        List<Vec3> trail = frame.trail();

        brush.line(brush.glow, c.m_82546_(forward.m_82490_(1.45)), c.m_82549_(forward.m_82490_(0.82)), 0.18, 0xF5FFF9, 0.9f);
        brush.line(brush.glow, c.m_82546_(forward.m_82490_(2.35)), c.m_82546_(forward.m_82490_(0.18)), 0.08, 0x9BFFE0, 0.7f);
        energyDiamond(brush, c, 0.34, 0xFFFFFF, 0.96f);
        brush.faceCircle(brush.glow, c, 0.46, 0.045, 0.0, 6.2831855f, 0xDFFFF1, 0.74f);

        // age is the segment's fraction through the trail list, so later points draw wider and
        // brighter. The main line widens from 0.018 toward 0.123, and the wings open from 0.32 to
        // 0.94 apart. Each wing starts at 72 percent of its span at the earlier point, so it
        // flares outward along the segment.
        for (int i = 1; i < trail.size(); i++) {
            float age = (float) i / trail.size();
            Vec3 from = trail.get(i - 1), to = trail.get(i);
            // 拖尾主线与两侧向外张开的翼线
            brush.line(brush.glow, from, to, 0.018 + age * 0.105, 0xDFFFF1, 0.04f + age * 0.62f);
            double span = 0.32 + age * 0.62;
            brush.line(brush.glow, from.m_82549_(right.m_82490_(span * 0.72)), to.m_82549_(right.m_82490_(span)), 0.018 + age * 0.03, GOLD_LIGHT, 0.03f + age * 0.36f);
            brush.line(brush.glow, from.m_82546_(right.m_82490_(span * 0.72)), to.m_82546_(right.m_82490_(span)), 0.018 + age * 0.03, 0x9BFFE0, 0.03f + age * 0.36f);
        }

        // Bit i of collectedMask adds qi i: an orbiting diamond with a streak 1.35 + 0.14*i long
        // behind it, and a cloud in the same colour on a wider ring. Even clouds orbit one way and
        // odd ones the other, with odd ones 0.34 higher.
        for (int i = 0; i < 5; i++) {
            if ((frame.collectedMask() & (1 << i)) == 0) {
                continue;
            }
            // 已收集的每种气在身周绕行
            double angle = time * 0.24 + i * 6.2831855f / 5.0;
            Vec3 atTrue = c.m_82520_(Math.cos(angle) * 0.38, Math.sin(time * 0.17 + i) * 0.24, Math.sin(angle) * 0.38);
            int color = FiveQiDomain.QiColor.byId(i).rgb();
            brush.line(brush.glow, atTrue.m_82546_(forward.m_82490_(1.35 + i * 0.14)), atTrue, 0.042, color, 0.76f);
            energyDiamond(brush, atTrue, 0.075, color, 0.82f);
            // 同色的云片
            double c2 = time * (i % 2 == 0 ? 0.024 : -0.021) + i * 6.2831855f / 5.0;
            Vec3 cp = c.m_82520_(Math.cos(c2) * 0.92, -0.33 + (i % 2) * 0.34 + Math.sin(time * 0.07 + i) * 0.08, Math.sin(c2) * 0.92);
            brush.textureBillboard(YingJieTexture.cloud(i), YingJieBrush.Blend.TRANSLUCENT,
                    cp, 0.72, 0.72, c2 + i * 0.4, color, 0.48f);
        }
    }

    // ═══════════════════════════════════════════════ 大罗 ═══════════════════════════════════════════════

    @Override
    public void daluo(YingJieBrush brush, YingJieFrames.Daluo frame) {
        Vec3 feet = frame.feet();
        float time = frame.time();
        // Before phase 3, alpha fades in over 12 ticks of phaseAge. From phase 3, alpha starts at
        // 1 while enter rises over 14 ticks, so alpha falls as 1 - enter*enter and collapse = 1 -
        // enter shrinks every radius toward its small fixed offset. At enter 0.5, alpha is 0.75
        // and collapse 0.5.
        float enter = frame.phase() >= 3 ? YingJieBrush.smooth(frame.phaseAge() / 14f) : 0f;
        boolean reveal = frame.phase() >= 3;
        float alpha = (reveal ? 1f : YingJieBrush.smooth(frame.phaseAge() / 12f)) * (1f - enter * enter);
        float collapse = 1f - enter;
        // self marks the viewer's own form. Then the pillar, core, face halos and ribbons are
        // skipped, and diamonds, rain spears, clouds and motes too close to the camera are left
        // out.
        boolean self = frame.self();
        Vec3 eye = brush.camera();
        Vec3 heart = feet.m_82520_(0, 1.30, 0);
        if (!self) {
            // 他人视角才画的光柱、核心与面向镜头的光环
            brush.line(brush.glow, feet.m_82520_(0, 0.20, 0), feet.m_82520_(0, 2.70, 0), 0.42, JADE, 0.16f * alpha);
            brush.line(brush.glow, feet.m_82520_(0, 0.30, 0), feet.m_82520_(0, 2.50, 0), 0.10, IVORY, 0.55f * alpha);
            brush.sprite(brush.glow, heart, 0.9, JADE_LIGHT, 0.35f * alpha);
            brush.sprite(brush.glow, heart, 0.32, IVORY, 0.9f * alpha);
            float pulse = 1f + Mth.m_14031_(time * 0.045f) * 0.05f;
            brush.faceCircle(brush.glow, heart, 1.9 * pulse * collapse, 0.07, 0.0, 6.2831855f, 0xDFFFF1, 0.22f * alpha);
            brush.faceCircle(brush.glow, heart, 1.22 * pulse * collapse, 0.03, 0.0, 6.2831855f, GOLD_LIGHT, 0.32f * alpha);
        }
        segmentedRing(brush, feet.m_82520_(0, 0.12, 0), 2.75 * collapse + 0.2, 0.055, time * 0.014, 0xE8FFF2, 0.42f * alpha, 48, 6);
        brush.groundDisc(brush.glow, feet.m_82520_(0, 0.10, 0), 2.6, JADE, 0.12f * alpha, 0f);

        // 五色螺旋上升的丝带
        for (int i = 0; i < 5; i++) {
            int color = FiveQiDomain.QiColor.byId(i).rgb();
            int segments = 18;
            Vec3[] centers = new Vec3[segments];
            float[] width = new float[segments];
            float[] alphas = new float[segments];
            int[] colors = new int[segments];
            for (int s = 0; s < segments; s++) {
                // Five ribbons, one per qi colour, each with 18 points. t runs from 0 to 1 up the
                // ribbon; the angle turns 1.6π, the radius narrows from 1.05 to 0.5 times collapse
                // plus 0.05, and the height rises from 0.35 to 2.65. Colours blend halfway to
                // ivory at the top.
                float t = (float) s / (segments - 1);
                double angle = time * 0.060 + i * 6.2831855f / 5.0 + t * Math.PI * 1.6;
                double r = (1.05 - 0.55 * t) * collapse + 0.05;
                centers[s] = feet.m_82520_(Math.cos(angle) * r, 0.35 + t * 2.3, Math.sin(angle) * r);
                width[s] = 0.05f + 0.04f * Mth.m_14031_(3.1415927f * t);
                alphas[s] = 0.75f * alpha * Mth.m_14031_(3.1415927f * Mth.m_14036_(t * 1.1f, 0.0f, 1.0f));
                colors[s] = YingJieBrush.blend(color, IVORY, t * 0.5f);
            }
            if (!self) {
                brush.ribbon(brush.glow, centers, segments, width, alphas, colors);
            }
            // The diamond rides at the third point from the top, index 15 of 17. On the viewer's
            // own form it shows only while head.m_82557_(eye) exceeds 4.0.
            Vec3 head = centers[segments - 3];
            if (!self || head.m_82557_(eye) > 4.0) {
                energyDiamond(brush, head, 0.10, color, 0.80f * alpha);
            }
        }

        // Twelve small spears circle at 1.95*collapse + 0.2, each aimed along the tangent (-sin,
        // 0.06, cos) with its tip pushed 0.45 ahead. Indices 1, 5 and 9 get the yellow tint.
        int rainCount = 12;
        for (int i = 0; i < rainCount; i++) {
            double angle = time * 0.030 + 6.2831855f * i / rainCount;
            double r = 1.95 * collapse + 0.2;
            Vec3 spear = feet.m_82520_(Math.cos(angle) * r, 1.25 + Math.sin(time * 0.05 + i) * 0.08, Math.sin(angle) * r);
            if (self && spear.m_82557_(eye) < 2.6 * 2.6) {
                continue;
            }
            Vec3 direction = new Vec3(-Math.sin(angle), 0.06, Math.cos(angle)).m_82541_();
            rainSpear(brush, spear.m_82549_(direction.m_82490_(0.45)), direction, 0.5, i % 4 == 1 ? 0xFFE46B : 0xC9FFE8, 0.55f * alpha);
        }

        // 脚边反向绕行的云片
        final int CLOUD_COUNT = 10;
        // Ten clouds turn the opposite way to the rain, on radii 1.35, 1.63 and 1.91 times
        // collapse plus 0.2, alternating between two heights.
        for (int i = 0; i < CLOUD_COUNT; i++) {
            double angle = -time * 0.012 + 6.2831855f * i / CLOUD_COUNT;
            double ringR = (1.35 + (i % 3) * 0.28) * collapse + 0.2;
            Vec3 c = feet.m_82520_(Math.cos(angle) * ringR, 0.18 + (i % 2) * 0.22 + Math.sin(time * 0.040 + i) * 0.06, Math.sin(angle) * ringR);
            if (self && c.m_82557_(eye) < 3.2 * 3.2) {
                continue; // 自己视角下不画贴近镜头的云片
            }
            double size = 1.5 + (i % 4) * 0.18;
            int tint = (i % 5) == 2 ? 0xFFF0B0 : 0xC9FFE8;
            double roll = Math.toRadians(Math.sin(time * 0.03 + i) * 7.0);
            brush.textureBillboard(YingJieTexture.cloud(i), YingJieBrush.Blend.TRANSLUCENT,
                    c, size * 0.5, size * 0.5, roll, tint, 0.46f * alpha);
        }

        // 头顶绕行的三朵莲花
        for (int i = 0; i < 3; i++) {
            // The three lotuses sink by 1.8 as enter reaches 1, and their orbit of 0.78*collapse
            // closes toward the axis.
            double angle = -time * 0.040 + i * 6.2831855f / 3.0;
            Vec3 c = feet.m_82520_(Math.cos(angle) * 0.78 * collapse, 3.20 - enter * 1.8 + Math.sin(time * 0.06 + i) * 0.10, Math.sin(angle) * 0.78 * collapse);
            drawLotus(brush, c, angle, 0.32, FLOWER[i], 0.9f * alpha);
        }

        // Twelve motes rise from 0.2 to 3.4 and restart. age is (time*0.02 + hash) mod 1, so each
        // loops every 50 ticks from its own hashed offset. Mth.m_14031_(π*age) shapes its alpha
        // over the climb.
        for (int i = 0; i < 12; i++) {
            float age = (float) ((time * 0.020 + YingJieBrush.hash(frame.seed(), i)) % 1.0);
            double angle = YingJieBrush.hash(frame.seed(), 40 + i) * 6.2831855f + time * 0.01;
            double r = (0.6 + YingJieBrush.hash(frame.seed(), 80 + i) * 1.8) * collapse;
            Vec3 p = feet.m_82520_(Math.cos(angle) * r, 0.20 + age * 3.2, Math.sin(angle) * r);
            if (self && p.m_82557_(eye) < 4.0) {
                continue;
            }
            brush.sprite(brush.glow, p, 0.07, (i % 4 == 0 ? GOLD_LIGHT : MINT), 0.7f * alpha * Mth.m_14031_(3.1415927f * age));
        }

        // During the entry burst, an ivory flash shrinks from 2.8 to 0.6 and a ground ring closes
        // from 3.5 to 0.3 while dimming with 1 - enter.
        if (enter > 0) {
            float burst = Mth.m_14031_(3.1415927f * enter);
            brush.sprite(brush.glow, heart, 0.6 + 2.2 * (1 - enter), IVORY, 0.75f * burst);
            brush.circle(brush.glow, feet.m_82520_(0, 0.1, 0), YingJieBrush.X, YingJieBrush.Z, 3.2 * (1 - enter) + 0.3, 0.07, GOLD_LIGHT, 0.8f * (1 - enter));
        }
    }

    @Override
    public void daluoStrike(YingJieBrush brush, YingJieFrames.Strike frame) {
        // fade runs from p 0.45 to 1 for every type. direction falls back to straight down when
        // start and end coincide, with length squared below 1e-8, so the spear helpers still get
        // an axis.
        float p = frame.progress();
        float fade = 1f - YingJieBrush.smooth((p - 0.45f) / 0.55f);
        Vec3 delta = frame.end().m_82546_(frame.start());
        Vec3 direction = delta.m_82556_() < 1.0e-8 ? new Vec3(0, -1, 0) : delta.m_82541_();

        switch (frame.type()) {
            // DIRECT: the spear flies from start to end over p 0 to 0.68, and its trail line stops
            // 2.4 short of the head. After p 0.58, the slash burst at end fades in over 0.22.
            case DIRECT -> {
                float flight = YingJieBrush.smooth(p / 0.68f);
                Vec3 head = frame.start().m_165921_(frame.end(), flight);
                brush.line(brush.glow, frame.start(), head.m_82546_(direction.m_82490_(2.4)), 0.075, 0x77F6D0, 0.34f * fade);
                luoSpear(brush, head, direction, 1.05, frame.color(), fade, p * 5.5);
                if (p > 0.58f) {
                    slashBurst(brush, frame.end(), frame.color(), fade * YingJieBrush.smooth((p - 0.58f) / 0.22f), frame.seed());
                }
            }
            // CLOUD_RAIN: a thinner trail and a rain spear that arrives by p 0.72. A cloud at
            // start fades out over the first 0.3 of p, its texture chosen by (int)(hash*4) from
            // the seed.
            case CLOUD_RAIN -> {
                float flight = YingJieBrush.smooth(p / 0.72f);
                Vec3 head = frame.start().m_165921_(frame.end(), flight);
                brush.line(brush.glow, frame.start(), head.m_82546_(direction.m_82490_(0.9)), 0.035, frame.color(), 0.3f * fade);
                rainSpear(brush, head, direction, 0.92, frame.color(), fade);
                if (p < 0.3f) {
                    brush.textureBillboard(YingJieTexture.cloud((int) (YingJieBrush.hash(frame.seed(), 1) * 4f)),
                            YingJieBrush.Blend.TRANSLUCENT, frame.start(), 0.9, 0.9, 0, frame.color(), 0.5f * (1f - p / 0.3f));
                }
            }
            // TRIBULATION: no moving spear. The start-to-end line is drawn whole and thins as
            // total falls, while one ground ring at end grows from 0.65 and another shrinks from
            // 1.45.
            case TRIBULATION -> {
                float total = 1f - YingJieBrush.smooth(p);
                Vec3 ground = frame.end().m_82520_(0, 0.06, 0);
                brush.circle(brush.glow, ground, YingJieBrush.X, YingJieBrush.Z, 0.65 + p * 2.6, 0.075, frame.color(), 0.8f * fade);
                brush.circle(brush.glow, ground.m_82520_(0, 0.03, 0), YingJieBrush.X, YingJieBrush.Z, 1.45 - p * 0.72, 0.035, 0xFFFFFF, 0.58f * fade);
                brush.line(brush.glow, frame.start(), frame.end(), 0.055 + total * 0.09, frame.color(), 0.32f * fade);
                brush.line(brush.glow, frame.start(), frame.end(), 0.02, 0xFFFFFF, 0.8f * fade * total);
            }
            // RETURN_TO_TRUTH: a larger 1.55-scale spear at 0.72 of fade, with a white broken ring
            // on the head's own frame behind the tip. The slash burst follows once p passes 0.62.
            case RETURN_TO_TRUTH -> {
                float flight = YingJieBrush.smooth(p / 0.72f);
                Vec3 head = frame.start().m_165921_(frame.end(), flight);
                luoSpear(brush, head, direction, 1.55, frame.color(), fade * 0.72f, p * 4.0);
                YingJieShapes.Local ritual = YingJieShapes.Local.along(head, direction);
                YingJieShapes.brokenRing(brush, brush.glow, ritual, -1.7360000000000002, 1.0230000000000001, 0.036, -p * 3.2, 24, 4, 0xFFFFFF, fade * 0.48f);
                if (p > 0.62f) {
                    slashBurst(brush, frame.end(), frame.color(), fade, frame.seed());
                }
            }
            case TRAVERSE_DASH -> traverseDash(brush, frame, p, fade);
            case SPEAR_UPROOT -> spearUproot(brush, frame, p, fade);
        }
    }

    /** 冲刺：沿起终点的拖尾、两侧翼线、斜向切痕与头部的菱形光点。 */
    private static void traverseDash(YingJieBrush brush, YingJieFrames.Strike frame, float p, float fade) {
        // When start equals end there is no direction, so nothing is drawn. up is built from side
        // and forward and replaced by UP when that result is near zero length.
        Vec3 delta = frame.end().m_82546_(frame.start());
        if (delta.m_82556_() < 1.0e-8) {
            return;
        }
        Vec3 forward = delta.m_82541_();
        Vec3 side = YingJieBrush.right(forward);
        Vec3 up = side.m_82537_(forward);
        up = up.m_82556_() < 1.0e-8 ? YingJieBrush.UP : up.m_82541_();
        // head reaches the end at p 0.82, and tail trails it by up to 0.48 of the path, never
        // below 0. With head 0.6, the lit window is 0.12 to 0.6, split into ten segments that
        // widen from 0.041 to 0.185 toward the head.
        float head = YingJieBrush.smooth(p / 0.82f);
        float tail = Math.max(0, head - 0.48f);
        Vec3 last = frame.start().m_165921_(frame.end(), tail);
        for (int i = 1; i <= 10; i++) {
            float u = Mth.m_14179_(i / 10f, tail, head);
            Vec3 current = frame.start().m_165921_(frame.end(), u);
            float age = i / 10f;
            brush.line(brush.glow, last, current, 0.025 + age * 0.16, frame.color(), fade * (0.10f + age * 0.72f));
            last = current;
        }
        // Two wing lines, one per side in its own colour, spread from 0.324 beside the tail to
        // 0.72 beside the head.
        for (int side_ = 0; side_ < 2; side_++) {
            double sign = side_ == 0 ? 1 : -1;
            Vec3 tailWing = frame.start().m_165921_(frame.end(), tail).m_82549_(side.m_82490_(sign * 0.72 * 0.45));
            Vec3 headWing = frame.start().m_165921_(frame.end(), head).m_82549_(side.m_82490_(sign * 0.72));
            brush.line(brush.glow, tailWing, headWing, 0.045, side_ == 0 ? 0xFFE8A1 : 0x9BFFE0, fade * 0.48f);
        }
        // Three slashes at head - 0.08, head - 0.185 and head - 0.29, alternately tilted to either
        // side and raised by 0.34, each 0.24 shorter per half than the last. Any that would fall
        // at or behind tail is skipped. With head 0.1 and tail 0, only the first, at 0.02, is
        // drawn.
        for (int i = 0; i < 3; i++) {
            float age = head - 0.08f - i * 0.105f;
            if (age <= tail) continue;
            Vec3 center = frame.start().m_165921_(frame.end(), age);
            Vec3 slash = side.m_82490_(i % 2 == 0 ? 1 : -1).m_82549_(up.m_82490_(0.34)).m_82541_();
            double half = 1.85 - i * 0.24;
            brush.line(brush.glow, center.m_82546_(slash.m_82490_(half)), center.m_82549_(slash.m_82490_(half)),
                    0.052 - i * 0.007, i == 1 ? 0xFFFFFF : frame.color(), fade * (0.64f - i * 0.11f));
        }
        // The head gets a white diamond that shrinks as p rises and a ring in frame.color() across
        // the path.
        Vec3 bright = frame.start().m_165921_(frame.end(), head);
        energyDiamond(brush, bright, 0.28 + (1.0 - p) * 0.15, 0xFFFFFF, fade * 0.96f);
        YingJieShapes.Local trueEye = YingJieShapes.Local.along(bright, forward);
        brush.circle(brush.glow, bright, trueEye.x(), trueEye.y(), 0.62,
                0.048, frame.color(), fade * 0.7f);

        // A launch burst 0.25 past start: two rings across the path expand as burst falls, its
        // argument reaching 1 at p 0.32.
        float burst = 1f - YingJieBrush.smooth(p / 0.32f);
        if (burst > 0.01f) {
            Vec3 origin = frame.start().m_82549_(forward.m_82490_(0.25));
            brush.circle(brush.glow, origin, trueEye.x(), trueEye.y(), 0.38 + (1.0 - burst) * 1.25,
                    0.052, frame.color(), burst * 0.78f);
            brush.circle(brush.glow, origin, trueEye.x(), trueEye.y(), 0.82 + (1.0 - burst) * 1.65,
                    0.026, 0xF4FFF8, burst * 0.48f);
        }
    }

    /** 拔矛：地面收拢的环，矛从起点升向终点，途中一次闪爆，五道光线向中心汇聚。 */
    private static void spearUproot(YingJieBrush brush, YingJieFrames.Strike frame, float p, float fade) {
        // Uprooting runs in overlapping stages. gather pulls the rings inward by p 0.38, tensile
        // carries the spear from start to end between p 0.24 and 0.76, and release fades the spear
        // and lines from p 0.62. direction falls back to UP when start and end coincide.
        Vec3 start = frame.start();
        Vec3 delta = frame.end().m_82546_(start);
        Vec3 direction = delta.m_82556_() < 1.0e-8 ? YingJieBrush.UP : delta.m_82541_();
        float gather = YingJieBrush.smooth(p / 0.38f);
        float tensile = YingJieBrush.smooth((p - 0.24f) / 0.52f);
        float release = 1f - YingJieBrush.smooth((p - 0.62f) / 0.38f);
        // impact peaks at p 0.42, where the subtracted ratio is 0. The ratio is 1 at p 0.26 and
        // 0.58, so the flash ring and slash burst show only in that window.
        float impact = 1f - Mth.m_14036_(Math.abs(p - 0.42f) / 0.16f, 0.0f, 1.0f);

        // As gather completes, the solid ring closes from 2.75 to 0.55 and the segmented ring from
        // 3.35 to 0.93.
        brush.circle(brush.glow, start.m_82520_(0, 0.08, 0), YingJieBrush.X, YingJieBrush.Z,
                2.75 - 2.20 * gather, 0.065, frame.color(), fade * 0.82f);
        segmentedRing(brush, start.m_82520_(0, 0.11, 0), 3.35 - 2.42 * gather, 0.032,
                p * 2.10, 0xF4FFF8, fade * 0.58f, 32, 4);

        Vec3 leader = start.m_165921_(frame.end(), tensile);
        rainSpear(brush, leader, direction, 1.28, frame.color(), fade * release);
        brush.line(brush.glow, start.m_82520_(0, 0.20, 0), leader, 0.10 + tensile * 0.08,
                frame.color(), fade * release * 0.72f);
        brush.line(brush.glow, start.m_82520_(0, 0.20, 0), leader, 0.035, 0xFFFFFF, fade * release * 0.92f);

        if (impact > 0.01f) {
            YingJieShapes.Local eye = YingJieShapes.Local.along(leader, direction);
            brush.circle(brush.glow, leader, eye.x(), eye.y(), 0.45 + impact * 0.88,
                    0.055, 0xFFFFFF, fade * impact * 0.82f);
            slashBurst(brush, start.m_82520_(0, 0.70, 0), frame.color(), fade * impact * 0.78f, frame.seed());
        }
        // Five spokes run from outer points closing from 2.90 to 1.60 up into a bowl 0.42 out,
        // whose rim rises from 0.62 to 1.20. Each spoke sits 0.08 higher than the last, spoke 2 is
        // white, and the seed adds a small shared rotation. A ribbon also links each outer point
        // to the rising spear.
        for (int i = 0; i < 5; i++) {
            double angle = i * 6.2831855f / 5.0 + frame.seed() * 0.0001;
            Vec3 outer = start.m_82520_(Math.cos(angle) * (2.90 - gather * 1.30),
                    0.24 + i * 0.08, Math.sin(angle) * (2.90 - gather * 1.30));
            Vec3 bowl = start.m_82520_(Math.cos(angle) * 0.42, 0.62 + gather * 0.58, Math.sin(angle) * 0.42);
            brush.line(brush.glow, outer, bowl, 0.035, i == 2 ? 0xFFFFFF : frame.color(), fade * (0.28f + gather * 0.48f));
            curvedRibbon(brush, outer, leader, frame.color(), fade * release * 0.20f, p * 3.0f + i, 0.022);
        }
    }

    @Override
    public void daluoHud(GuiGraphics g, YingJieFrames.DaluoHud frame) {
        // The title key is built from phase, so each phase needs its own translation entry. Gold
        // diamonds mark both ends, 12 past half the text width, and a line joins them just below
        // before the text is drawn.
        Font font = Minecraft.m_91087_().f_91062_;
        Component name = Component.m_237115_("hud.fantasyweapons.ying_jie.daluo." + frame.phase());
        float cx = frame.centerX(), top = frame.top() + 6.0f;
        float half = font.m_92852_(name) / 2f + 12;
        float pulse = 0.5f + 0.5f * Mth.m_14031_(frame.time() * 0.10f);
        HudPainter painter = HudPainter.begin(g, false);
        painter.diamond(cx - half, top + 4, 3f, GOLD, 0.8f + 0.2f * pulse);
        painter.diamond(cx + half, top + 4, 3f, GOLD, 0.8f + 0.2f * pulse);
        painter.line(cx - half + 5, top + 12.5f, cx + half - 5, top + 12.5f, 0.8f, 0x78E8D0, 0.55f);
        painter.end();
        g.m_280614_(font, name, Math.round(cx - font.m_92852_(name) / 2f), Math.round(top), 0xFFE8FFF4, true);
    }

    /**
     * An octahedron around c. Four quads each join top, a waist corner, bottom and the next waist
     * corner, at alpha 1, 0.72 and 0.38 of alpha. An alpha of 0.003 or less skips it.
     */
    protected static void energyDiamond(YingJieBrush brush, Vec3 c, double size, int color, float alpha) {
        if (alpha <= 0.003f) {
            return;
        }
        Vec3 top = c.m_82520_(0, size, 0), bottom = c.m_82520_(0, -size, 0);
        Vec3[] waist = {c.m_82520_(size, 0, 0), c.m_82520_(0, 0, size), c.m_82520_(-size, 0, 0), c.m_82520_(0, 0, -size)};
        for (int i = 0; i < 4; i++) {
            brush.quad(brush.glow, top, color, alpha, waist[i], color, alpha * 0.72f,
                    bottom, color, alpha * 0.38f, waist[(i + 1) % 4], color, alpha * 0.72f);
        }
    }

    /**
     * Twelve line segments from from to to. Each point is bowed up by 0.42*sin(t*π), highest at
     * the middle, and swung 0.12 around the path by phase. Alpha grows from 0.5875 of alpha on the
     * first segment to the full value at to.
     */
    protected static void curvedRibbon(YingJieBrush brush, Vec3 from, Vec3 to, int color, float alpha, float phase, double width) {
        Vec3 last = from;
        int segments = 12;
        for (int i = 1; i <= segments; i++) {
            double t = i / (double) segments;
            Vec3 next = from.m_165921_(to, t).m_82520_(Math.sin(t * Math.PI * 2 + phase) * 0.12,
                    Math.sin(t * Math.PI) * 0.42, Math.cos(t * Math.PI * 2 + phase) * 0.12);
            brush.line(brush.glow, last, next, width, color, alpha * (0.55f + 0.45f * (float) t));
            last = next;
        }
    }

    /**
     * Draws up to segments arcs, each covering 72 percent of its slot, and skips the last slot of
     * every group of gap. With 16 segments and gap 4, slots 3, 7, 11 and 15 are empty, leaving 12
     * arcs in four groups of three.
     */
    protected static void segmentedRing(YingJieBrush brush, Vec3 c, double radius, double width, double phase,
                                        int color, float alpha, int segments, int gap) {
        if (alpha <= 0.003f) {
            return;
        }
        for (int i = 0; i < segments; i++) {
            if (i % gap == gap - 1) {
                continue;
            }
            double from = i * 6.2831855f / segments + phase;
            double to = (i + 0.72) * 6.2831855f / segments + phase;
            brush.band(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, radius - width, radius + width,
                    width, from, to, color, alpha);
        }
    }

    /**
     * Spear with its tip at the local origin and its body along negative z, every dimension times
     * scale. It has a three-layer shaft from about -2.85 to -0.57, a collar in the rune colour, a
     * blade tapering to the tip, and two counter-rotating broken rings at -1.28 and -1.58.
     */
    protected static void luoSpear(YingJieBrush brush, Vec3 tip, Vec3 direction, double scale, int rune,
                                   float alpha, double phase) {
        YingJieShapes.Local l = YingJieShapes.Local.along(tip, direction);
        VertexConsumer c = brush.glow;
        YingJieShapes.frustum(brush, c, l, -2.85 * scale, 0.17 * scale, -0.67 * scale,
                0.17 * scale, JADE_DEEP, alpha * 0.90f);
        YingJieShapes.frustum(brush, c, l, -2.78 * scale, 0.095 * scale, -0.62 * scale,
                0.095 * scale, JADE_LIGHT, alpha);
        YingJieShapes.frustum(brush, c, l, -2.72 * scale, 0.038 * scale, -0.57 * scale,
                0.038 * scale, 0xF4FFF8, alpha);
        YingJieShapes.frustum(brush, c, l, -0.76 * scale, 0.28 * scale, -0.48 * scale,
                0.38 * scale, rune, alpha * 0.94f);
        YingJieShapes.frustum(brush, c, l, -0.53 * scale, 0.42 * scale, 0, 0.004, 0x42DDA8, alpha * 0.94f);
        YingJieShapes.frustum(brush, c, l, -0.48 * scale, 0.22 * scale, -0.015 * scale, 0.002, 0xF6FFF9, alpha);
        YingJieShapes.brokenRing(brush, c, l, -1.28 * scale, 0.42 * scale, 0.023 * scale,
                phase, 24, 4, rune, alpha * 0.74f);
        YingJieShapes.brokenRing(brush, c, l, -1.58 * scale, 0.29 * scale, 0.018 * scale,
                -phase * 1.35, 24, 4, 0xA7FFE0, alpha * 0.56f);
    }

    /**
     * Slimmer spear with the same tip-at-origin layout: a shaft from -1.55 to -0.30 times scale
     * and a blade from -0.41 to the tip, each in two layers. It has no rings and takes a single
     * colour.
     */
    protected static void rainSpear(YingJieBrush brush, Vec3 tip, Vec3 direction, double scale, int color, float alpha) {
        YingJieShapes.Local l = YingJieShapes.Local.along(tip, direction);
        VertexConsumer c = brush.glow;
        YingJieShapes.frustum(brush, c, l, -1.55 * scale, 0.075 * scale, -0.36 * scale, 0.075 * scale, color, alpha * 0.88f);
        YingJieShapes.frustum(brush, c, l, -1.48 * scale, 0.028 * scale, -0.30 * scale, 0.028 * scale, 0xF8FFFA, alpha);
        YingJieShapes.frustum(brush, c, l, -0.41 * scale, 0.18 * scale, 0, 0.003, color, alpha);
        YingJieShapes.frustum(brush, c, l, -0.34 * scale, 0.075 * scale, -0.01 * scale, 0.002, 0xFFFFFF, alpha);
    }

    /**
     * Three slashes 1.8 long through c. The middle one tilts up by 0.42 and the others down by
     * 0.18, at 0.8, 0.64 and 0.48 of alpha. A seed byte of 64 gives a yaw of 64/255 of a full
     * turn, about 1.58 radians.
     */
    protected static void slashBurst(YingJieBrush brush, Vec3 c, int color, float alpha, long seed) {
        for (int i = 0; i < 3; i++) {
            // 每道斩痕的朝向取自种子的一个字节
            double yaw = ((seed >>> (i * 8)) & 255L) / 255.0 * Math.PI * 2.0;
            Vec3 direction = new Vec3(Math.cos(yaw), i == 1 ? 0.42 : -0.18, Math.sin(yaw)).m_82541_();
            brush.line(brush.glow, c.m_82549_(direction.m_82490_(-0.9)), c.m_82549_(direction.m_82490_(0.9)),
                    0.065, color, alpha * (0.8f - i * 0.16f));
        }
    }
}
