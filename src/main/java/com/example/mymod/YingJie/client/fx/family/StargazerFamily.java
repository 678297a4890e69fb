/*
 * Draws the star-and-moon look for one effect family: each overridden hook reads a frame record
 * (age or progress, seed, positions) and paints glow lines, stars, circles and crescents through
 * the shared brush, and two hooks paint HUD overlays with HudPainter. Three static helpers are
 * reused across hooks: crescent draws a moon shape, constellation a linked star chain, and
 * armillary a set of tilted rings. Most hooks turn time into 0..1 ramps with smooth, easeOut or
 * easeOutBack, so parts come in one after another under a common opacity factor. Placement that
 * looks random comes from hashing the frame seed, so one seed gives the same layout on every
 * frame. No mutable state is kept; each call recomputes everything from its frame.
 */
package com.example.mymod.YingJie.client.fx.family;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.YingJie.client.fx.YingJieShapes;
import com.example.mymod.client.hud.HudPainter;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 夜观星象一系：以月牙、星阵与浑仪作纹。
 */
public class StargazerFamily extends YingJieFamily {

    /**
     * Palette colours are 0xRRGGBB with no alpha byte; every draw call takes its opacity as a
     * separate float.
     */
    static final int NIGHT = 0x0E1A4A;
    static final int ULTRA = 0x3F58C8;
    static final int STAR = 0xF6F8FF;
    static final int MOON = 0xE6EEFF;
    static final int GOLD = 0xFFE3A0;
    static final int LILAC = 0xC4B2FF;
    static final int HAZE = 0x7F9CFF;
    /**
     * Outer rim radius of the domain in bingJie; the radial lines run from 3.2 out to it, and the
     * inner rings and edge ticks are set as offsets inward from it.
     */
    private static final double DOMAIN_RADIUS = 9.6;

    /** 月牙：外弧半径 R，内弧沿朝向压扁为 R·(1−thickness)；cut 转动月牙的朝向。 */
    static void crescent(YingJieBrush brush, Vec3 center, Vec3 a, Vec3 b, double radius, double thickness,
            double cut, int color, float alpha) {
        // Skips near-invisible draws so faded-out callers cost nothing.
        if (alpha <= .003f) return;
        // Rotates the (a, b) basis by cut inside its own plane; with cut 0, toward is a and across
        // is b, and with cut π/2, toward becomes b and across becomes −a, so cut chooses which way
        // the bulge points.
        Vec3 toward = a.m_82490_(Math.cos(cut)).m_82549_(b.m_82490_(Math.sin(cut)));
        Vec3 across = a.m_82490_(-Math.sin(cut)).m_82549_(b.m_82490_(Math.cos(cut)));
        int pieces = 20;
        Vec3 prevOuter = null, prevInner = null;
        for (int i = 0; i <= pieces; i++) {
            // t runs from −π/2 to π/2 in 20 steps, tracing half an ellipse; at both ends cos t is
            // 0, so the outer and inner arcs share their two tips.
            double t = -Math.PI / 2 + Math.PI * i / pieces;
            double ct = Math.cos(t), st = Math.sin(t);
            Vec3 outer = center.m_82549_(toward.m_82490_(radius * ct)).m_82549_(across.m_82490_(radius * st));
            // The inner arc shrinks only along toward, so thickness 1 puts it on the straight
            // chord (a half disc) and thickness 0 puts it on the outer arc (nothing visible); with
            // R .42 and thickness .3 the apexes sit at .42 and .294.
            Vec3 inner = center.m_82549_(toward.m_82490_(radius * (1 - thickness) * ct))
                    .m_82549_(across.m_82490_(radius * st));
            // A quad is emitted from the second sample on, giving 20 strips; the inner edge gets
            // half alpha, so the shape fades toward its hollow side.
            if (prevOuter != null) {
                brush.quad(brush.glow, prevInner, color, alpha * .5f, prevOuter, color, alpha,
                        outer, color, alpha, inner, color, alpha * .5f);
            }
            prevOuter = outer;
            prevInner = inner;
        }
        // A faint halo is centred at 0.7 R toward the bulge, about where the lit band is thickest.
        brush.sprite(brush.glow, center.m_82549_(toward.m_82490_(radius * .7)), radius * 1.3, HAZE, alpha * .18f);
    }

    /**
     * 星阵：5–7 颗星沿两轴撒开，相邻两星连线，首星最大且带金色。
     * reveal：0..1 的铺展进度，星位由 seed 决定。
     */
    static void constellation(YingJieBrush brush, Vec3 center, Vec3 across, Vec3 up, double size,
            long seed, float reveal, float alpha, float t) {
        if (alpha <= .003f) return;
        // The star count comes from the seed; for example a hash of .5 gives 5 + 1 = 6 stars.
        int n = 5 + (int) (YingJieBrush.hash(seed, 0) * 3);
        Vec3[] pts = new Vec3[n];
        for (int i = 0; i < n; i++) {
            // Before jitter, u runs evenly from −1 at the first star to +1 at the last, so the
            // stars spread over about 2·size along across; the seeded jitter and the v offset make
            // the shape uneven.
            double u = (i / (double) (n - 1) - .5) * 2 + YingJieBrush.signedHash(seed, 10 + i) * .25;
            double v = YingJieBrush.signedHash(seed, 30 + i) * .7;
            pts[i] = center.m_82549_(across.m_82490_(u * size)).m_82549_(up.m_82490_(v * size));
        }
        // Reveal sets how many stars show: with n 6 and reveal .5 the ceiling gives 3, and reveal
        // 0 or less draws nothing.
        int shown = Math.min(n, net.minecraft.util.Mth.m_14167_(n * reveal));
        for (int i = 0; i < shown; i++) {
            float twinkle = .75f + .25f * net.minecraft.util.Mth.m_14031_(t * .2f + i * 1.7f);
            // Star 0 is drawn larger and with a gold tint so the chain has a clear head; twinkle
            // keeps alpha between .5 and 1 of the given value.
            brush.star(pts[i], size * (i == 0 ? .09 : .06), STAR, i == 0 ? GOLD : HAZE, alpha * twinkle, t * .02);
            if (i > 0) brush.line(brush.glow, pts[i - 1], pts[i], size * .008 + .004, MOON, alpha * .5f);
        }
        // The extra diagonal, from star 2 to the midpoint of the last and second stars, is added
        // only once every star is shown.
        if (shown == n && n > 4) {
            // 全阵现齐后补一道斜向连线
            brush.line(brush.glow, pts[2], pts[n - 1].m_165921_(pts[1], .5), size * .008 + .004, MOON, alpha * .3f);
        }
    }

    /** 三环浑仪：三道斜环各自缓转，外加一道竖环与芯星。 */
    static void armillary(YingJieBrush brush, Vec3 center, double radius, float t, float alpha) {
        for (int r = 0; r < 3; r++) {
            // The three ring tilts are π/2 (a horizontal axis, so an upright ring), .41 and −.9
            // rad, each yawing at its own rate: .004, .01 and .02 per tick.
            double tilt = r == 0 ? Math.PI / 2 : r == 1 ? 0.41 : -0.9;
            double yaw = t * (r == 0 ? .004 : .01 * r);
            Vec3 axis = new Vec3(Math.sin(tilt) * Math.cos(yaw), Math.cos(tilt), Math.sin(tilt) * Math.sin(yaw));
            Vec3 a = YingJieBrush.perpendicular(axis);
            // a and b span the plane at right angles to the axis, so the circle lies flat across
            // the turning axis.
            Vec3 b = axis.m_82537_(a).m_82541_();
            // Each ring is 6% smaller than the one before (1, .94, .88 of radius) so they don't
            // overlap, and the middle ring is gold.
            brush.circle(brush.glow, center, a, b, radius * (1 - r * .06), radius * .018,
                    r == 1 ? GOLD : MOON, .7f * alpha);
        }
        // 竖环与芯星
        brush.circle(brush.glow, center, YingJieBrush.X, YingJieBrush.UP, radius * 1.08, radius * .012, HAZE, .5f * alpha);
        brush.star(center, radius * .12, STAR, GOLD, alpha, t * .03);
    }

    @Override
    public void luo(YingJieBrush brush, YingJieFrames.Luo f) {
        // live is 1 minus fade, and it dims the whole trail together while the body is already
        // hidden.
        float live = 1f - f.fade();

        // ── 余影：沿轨迹每隔三点留一星，越靠后越暗 ──
        java.util.List<Vec3> trail = f.trail();
        Vec3 prev = null;
        // Walks back from the last trail entry, taking every third point; k counts stars drawn,
        // and the weight steps 1, 5/6, … down to 0 at k 6, so at most six stars are drawn.
        for (int i = trail.size() - 1, k = 0; i >= 0; i -= 3, k++) {
            float w = 1f - k / 6f;
            if (w <= 0) break;
            // The jitter is keyed by seed and list index, so a point keeps the same offset from
            // frame to frame while its index doesn't change.
            Vec3 p = trail.get(i).m_82520_(
                    YingJieBrush.signedHash(f.seed(), i) * .15,
                    YingJieBrush.signedHash(f.seed(), i + 50) * .15, 0);
            brush.star(p, .07, STAR, HAZE, .8f * w * live, i);
            // Each drawn star links back to the one drawn before it, so the trail reads as a
            // chain.
            if (prev != null) brush.line(brush.glow, prev, p, .008, MOON, .45f * w * live);
            prev = p;
        }

        // The body, the head stars and the reticle are drawn only while fade is exactly 0; after
        // that only the trail is left.
        if (f.fade() > 0) return;

        // Offsets passed to local.at are measured in a frame built from the projectile position
        // and direction.
        var local = YingJieShapes.Local.along(f.position(), f.direction());
        float t = f.age();
        // 本体：长尾渐隐，芯星居首
        brush.line(brush.glow, local.at(0, 0, .3), local.at(0, 0, -2.2), .07, 0, HAZE, .35f, NIGHT, 0);
        brush.line(brush.glow, local.at(0, 0, .5), local.at(0, 0, -1.8), .018, .004, STAR, .95f, MOON, .2f);
        // Four stars step back along the frame at z .35, −.2, −.75 and −1.3, shrinking from .13 to
        // .064 and dimming from alpha 1 to .46; only the first is gold.
        for (int i = 0; i < 4; i++) {
            Vec3 p = local.at(0, 0, .35 - i * .55);
            brush.star(p, .13 - i * .022, STAR, i == 0 ? GOLD : HAZE, 1f - i * .18f, t * .3 + i);
        }
        // 制导中：前方一圈准星
        if (f.guided()) {
            // The reticle sits 1.4 along the frame, and the billboard axes keep it facing the
            // camera.
            Vec3 tip = local.at(0, 0, 1.4);
            Vec3[] cam = brush.billboard(tip);
            brush.circle(brush.glow, tip, cam[0], cam[1], .22, .01, LILAC, .7f);
            // The two ticks run from .14 to .32 out along the camera's first axis, one on each
            // side of the ring.
            brush.line(brush.glow, tip.m_82549_(cam[0].m_82490_(.32)), tip.m_82549_(cam[0].m_82490_(.14)), .008, LILAC, .7f);
            brush.line(brush.glow, tip.m_82546_(cam[0].m_82490_(.32)), tip.m_82546_(cam[0].m_82490_(.14)), .008, LILAC, .7f);
        }
    }

    @Override
    public void luoImpact(YingJieBrush brush, YingJieFrames.LuoImpact f) {
        float t = f.age();
        Vec3 o = f.position();
        Vec3[] cam = brush.billboard(o);
        float u = t / 16f;
        // Opacity starts to drop once t passes 5, and the smooth argument reaches 1 at t 16, the
        // same age at which u shrinks the central star to size 0.
        float opacity = 1f - YingJieBrush.smooth((t - 5) / 11f);

        // 落星涟漪
        double r = 0.9 * YingJieBrush.easeOutBack(t / 3f);
        // r is .9 times easeOutBack of t/3, so the ripple reaches its size within about three
        // ticks; the gold inner ring follows at 60% of r.
        brush.circle(brush.glow, o, cam[0], cam[1], r, .02, MOON, .9f * opacity);
        brush.circle(brush.glow, o, cam[0], cam[1], r * .6, .01, GOLD, .7f * opacity);
        // The four ticks sit at 0°, 90°, 180° and 270° in the camera plane, from .75 r to 1.3 r.
        for (int i = 0; i < 4; i++) {
            Vec3 d = cam[0].m_82490_(Math.cos(i * Math.PI * .5)).m_82549_(cam[1].m_82490_(Math.sin(i * Math.PI * .5)));
            brush.line(brush.glow, o.m_82549_(d.m_82490_(r * .75)), o.m_82549_(d.m_82490_(r * 1.3)), .012, MOON, .9f * opacity);
        }
        brush.star(o, .35 * (1 - u), STAR, GOLD, opacity, t * .1);

        // 六道折线星芒向外散开
        float fan = YingJieBrush.easeOut((t - 1f) / 7f);
        // fan is easeOut of (t−1)/7, so the spokes begin at t 1 and their argument reaches 1 at t
        // 8.
        if (fan > 0) {
            for (int i = 0; i < 6; i++) {
                // The six spokes sit 60° apart, each turned by up to .6 rad of seeded offset.
                double a = i / 6.0 * Math.PI * 2 + YingJieBrush.hash(f.seed(), i) * .6;
                Vec3 d = cam[0].m_82490_(Math.cos(a)).m_82549_(cam[1].m_82490_(Math.sin(a)));
                // The knee moves out from .6 to 1.9 as fan grows.
                Vec3 knee = o.m_82549_(d.m_82490_(.6 + fan * 1.3));
                // The tip bends away from the spoke by turning d about the camera's third axis
                // through a seeded angle of at most .6 rad.
                Vec3 tip = knee.m_82549_(YingJieBrush.rotate(d, cam[2], .6 * YingJieBrush.signedHash(f.seed(), i + 9)).m_82490_(.7 * fan));
                brush.line(brush.glow, o.m_82549_(d.m_82490_(.5 * fan)), knee, .01, MOON, .6f * opacity);
                brush.line(brush.glow, knee, tip, .008, MOON, .45f * opacity);
                brush.star(knee, .08, STAR, HAZE, opacity, t * .2 + i);
                brush.star(tip, .05, STAR, HAZE, .7f * opacity, t * .3 + i);
            }
        }
    }

    @Override
    public void bingJie(YingJieBrush brush, YingJieFrames.BingJie f) {
        float t = f.age();
        // closing is the domain's fold-out progress; as it rises, everything is scaled down
        // through o.
        float fade = f.closing();
        // The 1.2 factor makes the smooth argument reach 1 when closing is about .83, before
        // closing itself ends.
        float o = 1f - YingJieBrush.smooth(fade * 1.2f);
        // Returns early only when the domain is both fully closed and invisible.
        if (o <= .003f && fade >= 1) return;
        // Lifts the centre .05 so ground rings don't sit inside the ground surface.
        Vec3 c = f.center().m_82520_(0, .05, 0);
        long seed = f.seed();
        // sh is 0 until progress passes 2/3 and then rises to 1 at progress 1; progress .9 gives
        // .7. It brightens the constellations and armillary and adds meteors.
        float sh = f.progress() > 2f / 3 ? (f.progress() - 2f / 3) * 3 : 0;
        // The constellations and the meteor rain are drawn only when the viewer is within 56.
        boolean near = f.distance() < 56;

        // grow sweeps each ring's arc from 0 to a full 2π over t/16, so the rings draw themselves
        // in.
        float grow = YingJieBrush.easeOut(t / 16f);
        // spin turns the radial lines and the ecliptic ring .003 rad per tick.
        double spin = t * .003;
        // 天穹
        brush.groundDisc(brush.matter, c, 9.9, NIGHT, .26f * o * grow, .08f * o * grow);
        // These are concentric rings at 9.6, 8.3 and 8.05, with a hub ring at 3.2 where the radial
        // lines start.
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z,
                DOMAIN_RADIUS, .04, 0, (float) (Math.PI * 2) * grow, MOON, .8f * o);
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z,
                DOMAIN_RADIUS - 1.3, .025, 0, (float) (Math.PI * 2) * grow, MOON, .6f * o);
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z,
                DOMAIN_RADIUS - 1.55, .015, 0, (float) (Math.PI * 2) * grow, GOLD, .5f * o);
        brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z,
                3.2, .02, 0, (float) (Math.PI * 2) * grow, HAZE, .6f * o);
        // 十二道放射线依次亮起，每道配一星与一组边缘刻度
        for (int i = 0; i < 12; i++) {
            float on = YingJieBrush.smooth((t - 4 - i) / 5f) * o;
            if (on <= 0) continue;
            double a = spin + i / 12.0 * Math.PI * 2;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            brush.line(brush.glow, c.m_82549_(d.m_82490_(3.2)), c.m_82549_(d.m_82490_(DOMAIN_RADIUS)), .015, MOON, .35f * on);
            // Each line's star is half a sector (π/12, 15°) past the line and .65 inside the rim,
            // so stars fall between the lines.
            double mid = a + Math.PI / 12;
            Vec3 m = new Vec3(Math.cos(mid), 0, Math.sin(mid));
            Vec3 star = c.m_82549_(m.m_82490_(DOMAIN_RADIUS - .65)).m_82520_(0, .03, 0);
            brush.star(star, .14, STAR, i % 3 == 0 ? GOLD : HAZE,
                    on * (.7f + .3f * net.minecraft.util.Mth.m_14031_(t * .1f + i)), t * .02 + i);
            // Five rim ticks k 1..5 split the 30° sector between this line and the next into
            // sixths, one every 5°, each .18 long.
            for (int k = 1; k < 6; k++) {
                double ra = a + Math.PI / 6 * k / 6.0;
                Vec3 rd = new Vec3(Math.cos(ra), 0, Math.sin(ra));
                brush.line(brush.glow, c.m_82549_(rd.m_82490_(DOMAIN_RADIUS - .18)), c.m_82549_(rd.m_82490_(DOMAIN_RADIUS)),
                        .01, MOON, .5f * on);
            }
        }
        // 黄道圈
        brush.circle(brush.glow, c.m_82520_(0, .04, 0), YingJieBrush.X, YingJieBrush.Z.m_82490_(.62),
                5.6, .02, spin * 3, spin * 3 + (float) (Math.PI * 2) * grow, GOLD, .45f * o);

        // ── 月相：八轮月环绕，盈亏各异 ──
        float phase = YingJieBrush.smooth((t - 10) / 14f) * o;
        // Moons fade in once t passes 10, reaching full phase at t 24.
        if (phase > 0) {
            for (int i = 0; i < 8; i++) {
                // Eight moons sit 45° apart on a 7.4 orbit at height 2.6, drifting backward slowly
                // and bobbing up to .15.
                double angle = i / 8.0 * Math.PI * 2 - t * .005;
                Vec3 p = c.m_82520_(Math.cos(angle) * 7.4, 2.6 + Math.sin(t * .04 + i) * .15, Math.sin(angle) * 7.4);
                Vec3[] cam = brush.billboard(p);
                // Thickness follows |cos(πi/8)|: i 0 gives 1, i 1 about .93, i 2 about .74, and i
                // 4 gives .12, which the next line replaces with a full half disc.
                double waxed = .12 + .88 * Math.abs(Math.cos(Math.PI * i / 8));
                boolean dark = i == 4; // 第五轮厚度取满
                // Moons 0–3 use cut 0 and moons 4–7 use π, so the bulge flips on the far half of
                // the ring.
                crescent(brush, p, cam[0], cam[1], .42, dark ? 1 : waxed,
                        i < 4 ? 0 : Math.PI, MOON, .85f * phase);
            }
            // 月轨
            brush.circle(brush.glow, c.m_82520_(0, 2.6, 0), YingJieBrush.X, YingJieBrush.Z, 7.4, .012, HAZE, .3f * phase);
        }

        // ── 五组星阵（仅近处） ──
        if (near) {
            // The five constellations sit at seeded angles plus spin, radius 5, height 6.2 plus up
            // to 1.5 times a seeded hash.
            for (int i = 0; i < 5; i++) {
                double a = spin + YingJieBrush.hash(seed, 100 + i) * Math.PI * 2;
                Vec3 p = c.m_82520_(Math.cos(a) * 5, 6.2 + YingJieBrush.hash(seed, 110 + i) * 1.5, Math.sin(a) * 5);
                // The across axis is tangent to the circle so each chain faces the centre;
                // constellation i starts revealing at t 20 + 4i over 10 ticks, and its alpha
                // climbs from .6 toward 1 with sh.
                constellation(brush, p, new Vec3(-Math.sin(a), 0, Math.cos(a)), YingJieBrush.UP, 1.4,
                        seed + i, YingJieBrush.smooth((t - 20 - i * 4) / 10f), (.6f + .4f * sh) * o, t);
            }
        }

        // ── 浑仪 ──
        float sphere = YingJieBrush.easeOutBack((t - 6) / 12f);
        // The armillary starts at t 6; min(1, sphere) keeps the easeOutBack overshoot from making
        // the radius larger than 1.1.
        if (sphere > 0) {
            armillary(brush, c.m_82520_(0, 1.6, 0), 1.1 * Math.min(1, sphere), t, o * (.8f + .2f * sh));
        }

        // ── 脉动：每三十刻一道金环向外扩散 ──
        int beat = (int) (t / 30f);
        // since counts ticks from the last multiple of 30; at t 37, beat is 1 and since is 7,
        // giving bt .4375.
        float since = t - beat * 30f;
        // The first pulse comes at t 30, never at t 0; each lasts 16 ticks, growing from radius
        // 3.2 to the rim, and stops once t passes the frame's duration.
        if (beat >= 1 && since < 16 && t <= f.duration()) {
            float bt = since / 16f;
            brush.circle(brush.glow, c.m_82520_(0, .05, 0), YingJieBrush.X, YingJieBrush.Z,
                    3.2 + (DOMAIN_RADIUS - 3.2) * YingJieBrush.easeOut(bt),
                    .05, GOLD, .55f * (1 - bt) * o);
        }

        // 流星雨（仅近处），收束阶段加密
        float rain = YingJieBrush.smooth((t - 16) / 12f) * o;
        // The rain starts at t 16, ramps over 12 ticks, and is drawn only when near.
        if (rain > 0 && near) {
            // One seeded wind heading per domain tilts every meteor the same way; the horizontal
            // part .55 is set against −1 downward before normalising.
            double wind = YingJieBrush.hash(seed, 299) * Math.PI * 2;
            Vec3 fall = new Vec3(Math.cos(wind) * .55, -1, Math.sin(wind) * .55).m_82541_();
            // The meteor count goes from 7 to 12 as sh goes from 0 to 1.
            int shooters = 7 + Math.round(5 * sh);
            for (int i = 0; i < shooters; i++) {
                // Each meteor has its own seeded period of 26 plus up to 22 times a hash, and a
                // seeded phase offset, so the meteors don't fall in step.
                float period = 26 + YingJieBrush.hash(seed, 300 + i) * 22;
                float lt = t + YingJieBrush.hash(seed, 310 + i) * period;
                // With period 30 and lt 70, cycle is 2 and p is .333, which is under .42, so it is
                // rescaled to about .79.
                int cycle = (int) (lt / period);
                float p = (lt - cycle * period) / period;
                // A meteor is visible only in the first 42% of its period and is idle for the
                // rest.
                if (p > .42f) continue;
                p /= .42f;
                // Mixing cycle into the seed gives each pass a new start point and length.
                long s = seed + i * 31L + cycle * 977L;
                // Taking the square root of the hash spreads the start points evenly over the
                // disc's area, out to radius 8.6.
                double ox = Math.sqrt(YingJieBrush.hash(s, 1)) * 8.6;
                double oz = YingJieBrush.hash(s, 2) * Math.PI * 2;
                // Start points are 9 to 12 up, then pulled back 3 along fall, so each streak
                // begins outside the dome and slants in.
                Vec3 start = c.m_82520_(Math.cos(oz) * ox, 9 + YingJieBrush.hash(s, 3) * 3, Math.sin(oz) * ox)
                        .m_82546_(fall.m_82490_(3)); // 自穹顶之上起落
                // The head moves 7.5 along fall, eased so it slows near the end of its visible
                // window.
                Vec3 tip = start.m_82549_(fall.m_82490_(7.5 * YingJieBrush.easeOut(p)));
                double len = 1.6 + YingJieBrush.hash(s, 4) * 1.4;
                // sin(pπ) brings each meteor up from 0 and back down to 0 over its window; every
                // fourth meteor has full brightness and a gold head.
                float vis = rain * net.minecraft.util.Mth.m_14031_(p * 3.1415927f) * (i % 4 == 0 ? 1 : .75f);
                brush.line(brush.glow, tip.m_82546_(fall.m_82490_(len)), tip, 0, .035, HAZE, 0, STAR, vis);
                brush.sprite(brush.glow, tip, .12, i % 4 == 0 ? GOLD : STAR, vis);
            }
        }
    }

    @Override
    public void combo(YingJieBrush brush, YingJieFrames.Combo f) {
        // Each combo step is driven by one 0..1 progress value.
        float p = f.progress();
        Vec3 fwd = f.forward();
        Vec3 right = YingJieBrush.right(fwd);
        // The whole swing holds full opacity until p .45 and fades out by p 1.
        float o = 1f - YingJieBrush.smooth((p - .45f) / .55f);
        // sweep reaches its end at p .3, so each blade is fully drawn in the first 30% of the
        // step.
        float sweep = YingJieBrush.easeOut(p / .3f);
        long seed = f.seed();

        // Steps 0 and 1 are crescent slashes, step 2 is a thrust, and any other value takes the
        // default finisher.
        switch (f.step()) {
            case 0, 1 -> { // 前两式：弯月弧刃，缀一排星
                boolean second = f.step() == 1;
                // The second slash is lower, wider and rolled the other way, with its arc ends
                // swapped, so the two swings mirror each other.
                Vec3 center = f.origin().m_82520_(0, second ? 1.0 : 1.25, 0).m_82549_(fwd.m_82490_(.2));
                double radius = second ? 2.9 : 2.5;
                double roll = second ? -.3 : .45;
                double from = second ? -1.3 : 1.25;
                double to = second ? 1.35 : -1.25;
                YingJieShapes.crescent(brush, brush.glow, center, fwd, right, YingJieBrush.UP, radius, roll,
                        from, to, sweep, sweep - .55f, .12, MOON, HAZE, .6f * o, 24);
                // 点点星光缀于弧上
                Vec3 prev = null;
                for (int i = 0; i < 5; i++) {
                    // The five stars sit at u .1, .3, .5, .7 and .9 along the arc, and each
                    // appears only once sweep has passed it.
                    float u = (i + .5f) / 5;
                    // break rather than continue keeps prev pointing at the last star shown, so
                    // the linking lines never skip a gap.
                    if (u > sweep) break;
                    // The star angle interpolates from the same from and to as the blade, so the
                    // stars follow the slash, with seeded radial and vertical jitter up to .25.
                    Vec3 s = YingJieShapes.flatArcPoint(center, fwd, right, YingJieBrush.UP, net.minecraft.util.Mth.m_14139_(u, from, to),
                            radius + YingJieBrush.signedHash(seed, i) * .25, roll)
                            .m_82520_(0, YingJieBrush.signedHash(seed, i + 7) * .25, 0);
                    brush.star(s, .12, STAR, i == 2 ? GOLD : HAZE, o, p * 4 + i);
                    if (prev != null) brush.line(brush.glow, prev, s, .01, MOON, .55f * o);
                    prev = s;
                }
            }
            case 2 -> { // 第三式：一线星光向前贯出
                Vec3 tip = f.origin().m_82520_(0, 1.1, 0).m_82549_(fwd.m_82490_(.5));
                // The thrust is at least .8 long even when reach is smaller.
                Vec3 end = tip.m_82549_(fwd.m_82490_(Math.max(.8, f.reach())));
                // pierce reaches 1 at p .2, and the head star slides from tip to end as it grows.
                float pierce = YingJieBrush.easeOut(p / .2f);
                Vec3 head = tip.m_165921_(end, pierce);
                brush.line(brush.glow, tip, head, .01, .05, HAZE, 0, STAR, .9f * o);
                for (int i = 0; i < 4; i++) {
                    // Side stars are offset from the quarter points of the line by seeded jitter
                    // up to .3 sideways and up.
                    Vec3 s = tip.m_165921_(end, (i + 1) / 4.0)
                            .m_82549_(right.m_82490_(YingJieBrush.signedHash(seed, i) * .3))
                            .m_82520_(0, YingJieBrush.signedHash(seed, i + 3) * .3, 0);
                    // A side star shows only once the head has passed its quarter point, so they
                    // appear one by one behind it.
                    if ((i + 1) / 4f > pierce) break;
                    brush.star(s, .1, STAR, HAZE, o, i);
                    brush.line(brush.glow, tip.m_165921_(end, (i + 1) / 4.0), s, .006, MOON, .5f * o);
                }
                brush.star(head, .3, STAR, GOLD, o, p * 5);
            }
            default -> { // 末式：升月落星，星阵随现
                // The finisher moon is centred 3.2 ahead and 2.2 up.
                Vec3 o3 = f.origin().m_82549_(fwd.m_82490_(3.2)).m_82520_(0, 2.2, 0);
                float in = YingJieBrush.easeOutBack(p / .25f);
                // The moon rises from .6 below its rest point, and its radius grows with in; both
                // stop at 1 so the overshoot doesn't carry past the rest point.
                Vec3 moon = o3.m_82520_(0, -.6 * (1 - Math.min(1, in)), 0);
                // With cut −π/2, toward is −UP, so the bulge hangs downward.
                crescent(brush, moon, right, YingJieBrush.UP, 1.8 * Math.min(1, in), .32, -Math.PI / 2, MOON, .9f * o);
                // 一星自天坠地
                Vec3 ground = f.origin().m_82549_(fwd.m_82490_(3.6)).m_82520_(0, .06, 0);
                // The falling star starts at p .15, and its smooth argument reaches 1 at p .27.
                float fall = YingJieBrush.smooth((p - .15f) / .12f);
                if (fall > 0) {
                    // The drop starts 7 above and 1.5 behind the landing point, so the star slants
                    // in toward the player's front.
                    Vec3 dropFrom = ground.m_82549_(fwd.m_82490_(-1.5)).m_82520_(0, 7, 0);
                    Vec3 head = dropFrom.m_165921_(ground, fall);
                    // The tail starts .4 of the path behind the head, clamped at the drop point.
                    brush.line(brush.glow, dropFrom.m_165921_(ground, Math.max(0, fall - .4f)), head, 0, .08, HAZE, 0, STAR, o);
                    brush.star(head, .3, STAR, GOLD, o, p * 5);
                }
                if (fall >= 1) {
                    // ring maps the rest of the step, p .27 to 1, onto 0..1 for the ground rings
                    // and constellations.
                    float ring = (p - .27f) / .73f;
                    brush.circle(brush.glow, ground, YingJieBrush.X, YingJieBrush.Z,
                            .4 + 3.6 * YingJieBrush.easeOut(ring), .05, MOON, .8f * o);
                    brush.circle(brush.glow, ground, YingJieBrush.X, YingJieBrush.Z,
                            .3 + 2.4 * YingJieBrush.easeOut(ring), .02, GOLD, .7f * o);
                    // 三组星阵依次铺开
                    Vec3 anchor = f.origin().m_82549_(fwd.m_82490_(2.6)).m_82520_(0, 1.6, 0);
                    // The three constellations start revealing at ring 0, .1 and .2 and finish at
                    // ring .33, .43 and .53.
                    constellation(brush, anchor.m_82549_(right.m_82490_(-1.4)).m_82520_(0, .5, 0),
                            right, YingJieBrush.UP, 1.0, seed, YingJieBrush.smooth(ring * 3), .8f * o, p * 20);
                    constellation(brush, anchor.m_82549_(right.m_82490_(1.3)).m_82520_(0, .9, 0),
                            right, YingJieBrush.UP, .9, seed + 1, YingJieBrush.smooth(ring * 3 - .3f), .8f * o, p * 20);
                    constellation(brush, anchor.m_82520_(0, -.3, 0),
                            right, YingJieBrush.UP, 1.1, seed + 2, YingJieBrush.smooth(ring * 3 - .6f), .8f * o, p * 20);
                }
            }
        }
    }

    @Override
    public void gefa(YingJieBrush brush, YingJieFrames.Gefa f) {
        float t = f.age();
        Vec3 fwd = f.forward();
        Vec3 right = YingJieBrush.right(fwd);
        // The moon centre sits .75 ahead of the feet and 1.1 up.
        Vec3 c = f.feet().m_82549_(fwd.m_82490_(.75)).m_82520_(0, 1.1, 0);

        // 身前升起一弯残月
        float grow = YingJieBrush.easeOutBack(t / 2.5f);
        // The cast holds full opacity until t 6 and fades over the next 7 ticks.
        float o = 1f - YingJieBrush.smooth((t - 6) / 7f);
        // With cut 3π/2, toward is −UP, so the arc bulges downward as the moon rises from .4
        // below.
        crescent(brush, c.m_82520_(0, -.4 * (1 - Math.min(1, grow)), 0), right, YingJieBrush.UP,
                .95, .2, 3 * Math.PI / 2, MOON, .65f * o);

        // 两星自月下沿弧滑向两侧
        float go = YingJieBrush.smooth((t - 1.5f) / 5f);
        // s −1 and +1 mirror the two stars across the moon.
        for (int s = -1; s <= 1; s += 2) {
            // At go 0 the angle is π/2, so both stars start .95 below the centre; at go 1 the
            // angle is 0, so each ends .95 out to its side, sliding along the lower rim as they
            // dim to half alpha.
            Vec3 rim = c.m_82549_(right.m_82490_(Math.cos((1 - go) * Math.PI / 2) * .95 * s))
                    .m_82549_(YingJieBrush.UP.m_82490_(-Math.sin((1 - go) * Math.PI / 2) * .95));
            brush.star(rim, .12, STAR, HAZE, o * (1 - go * .5f), t);
        }
        // The gold star above appears from t 5 over 3 ticks.
        brush.star(c.m_82520_(0, 1.25, 0), .1, STAR, GOLD, YingJieBrush.smooth((t - 5) / 3f) * o, t * .4);
    }

    @Override
    public void flowers(YingJieBrush brush, YingJieFrames.Flowers f) {
        // Crowned raises the centre from 2.35 to 2.9 and widens the orbit from .45 to .72.
        boolean three = f.crowned();
        float time = f.time();
        Vec3 c = f.feet().m_82520_(0, three ? 2.9 : 2.35, 0);
        int count = 3;
        for (int i = 0; i < count; i++) {
            // Bit i of mask chooses whether star i shows; the slot stays empty otherwise, so lit
            // stars keep fixed places 120° apart.
            if ((f.mask() & (1 << i)) == 0) continue;
            // The stars turn .025 rad per time unit.
            double a = time * .025 + i * Math.PI * 2 / count;
            double r = three ? .72 : .45;
            Vec3 p = c.m_82520_(Math.cos(a) * r, Math.sin(time * .07 + i) * .06, Math.sin(a) * r);
            brush.star(p, three ? .2 : .15, STAR, i == 1 ? GOLD : HAZE, .95f, time * .05 + i);
        }
        if (three) {
            // Crowned adds a flat ring on the orbit and a tilted ring whose second axis leans .3
            // upward.
            brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, .72, .01, MOON, .5f);
            brush.circle(brush.glow, c.m_82520_(0, .15, 0), YingJieBrush.X,
                    YingJieBrush.Z.m_82490_(.5).m_82549_(YingJieBrush.UP.m_82490_(.3)).m_82541_(), 1, .01, GOLD, .45f);
        }
    }

    @Override
    public void spear(YingJieBrush brush, YingJieFrames.Spear f) {
        float t = f.age();
        // The tint comes from HeritageFamily.qiColor of the spear's qi colour.
        int jade = HeritageFamily.qiColor(f.qiColor());
        // In flight only a streak and two stars are drawn, and the method returns before the
        // planted visuals.
        if (!f.embedded()) {
            // 飞行中：星芒一线，首尾两星
            var local = YingJieShapes.Local.along(f.position(), f.direction());
            // The streak runs from 1.2 ahead to 2.6 behind and fades to zero alpha at the rear.
            brush.line(brush.glow, local.at(0, 0, 1.2), local.at(0, 0, -2.6), .02, 0, STAR, .95f, HAZE, 0);
            brush.star(local.at(0, 0, 1.2), .25, STAR, GOLD, 1f, t * .2);
            brush.star(local.at(0, 0, .2), .12, STAR, jade, .9f, t * .3);
            return;
        }
        // 插地：立杆顶一星，托一座浑仪
        Vec3 base = new Vec3(f.position().f_82479_, Math.floor(f.position().f_82480_) + .05, f.position().f_82481_);
        // y is snapped down to the block floor plus .05, and the core star sits 2.6 above that.
        Vec3 core = base.m_82520_(0, 2.6, 0);
        brush.line(brush.glow, base, core, .02, .008, MOON, .8f, STAR, .9f);
        brush.star(core, .3, STAR, jade, 1f, t * .05);
        // A small armillary of radius .42 circles the core.
        armillary(brush, core, .42, t, .85f);
        // 地面一圈刻度
        brush.circle(brush.glow, base, YingJieBrush.X, YingJieBrush.Z, .7, .015, MOON, .6f);
        // Eight ticks 45° apart: even ones run .55 to .95 and odd ones stop at .8.
        for (int i = 0; i < 8; i++) {
            double a = Math.PI * 2 * i / 8;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            brush.line(brush.glow, base.m_82549_(d.m_82490_(.55)), base.m_82549_(d.m_82490_(i % 2 == 0 ? .95 : .8)), .01, MOON, .6f);
        }
    }

    @Override
    public void qiDomain(YingJieBrush brush, YingJieFrames.QiDomain f) {
        float time = f.time();
        // rimOrder gives the node indices in the order they are linked round the rim.
        int[] order = HeritageFamily.rimOrder(f);
        java.util.List<Vec3> nodes = f.nodes();
        // The modulo joins the last node back to the first, closing the loop; the links are raised
        // 2.6.
        for (int i = 0; i < order.length; i++) {
            Vec3 a = nodes.get(order[i]).m_82520_(0, 2.6, 0);
            Vec3 b = nodes.get(order[(i + 1) % order.length]).m_82520_(0, 2.6, 0);
            brush.line(brush.glow, a, b, .018, MOON, .55f);
            // Three stars sit at the quarter points of each link, with a vertical offset seeded by
            // seed + i, so each edge gets its own pattern.
            for (int k = 1; k < 4; k++) {
                Vec3 p = a.m_165921_(b, k / 4.0).m_82520_(0, YingJieBrush.signedHash(f.seed() + i, k) * .3, 0);
                brush.star(p, .06, STAR, HAZE, .6f + .3f * net.minecraft.util.Mth.m_14031_(time * .1f + k + i), time * .02);
            }
        }
        // 中心上空一道金色拱弧
        Vec3 centroid = f.centroid();
        // span is at least 3, so a small domain still gets a visible arch.
        double span = Math.max(3, f.radius());
        Vec3 prevArc = null;
        for (int i = 0; i <= 24; i++) {
            double t = i / 24.0;
            // x runs from −span to +span and z from −.2 to +.2 span, while the height peaks in the
            // middle; with span 3 the top is 3 + 1.35 = 4.35 above the centroid.
            Vec3 pos = centroid.m_82520_((t - .5) * 2 * span, 3 + Math.sin(Math.PI * t) * span * .45, (t - .5) * span * .4);
            // Alpha follows sin(πt), so the arch fades to nothing at both feet.
            if (prevArc != null) brush.line(brush.glow, prevArc, pos, .012, GOLD, .22f * (float) Math.sin(Math.PI * t));
            prevArc = pos;
        }
        // ── 边界星点：离主人越近越亮 ──
        for (int i = 0; i < order.length; i++) {
            Vec3 a = nodes.get(order[i]);
            Vec3 b = nodes.get(order[(i + 1) % order.length]);
            Vec3 to = b.m_82546_(a);
            double run = to.m_82553_();
            // About one star per .6 of edge length and at least two segments; an edge of length 3
            // gives 5 segments, so 6 points.
            int pts = Math.max(2, (int) (run / .6));
            for (int k = 0; k <= pts; k++) {
                Vec3 base = a.m_82549_(to.m_82490_(k / (double) pts));
                // Horizontal distance to the owner, less 1.5, so stars within 1.5 are at full
                // brightness.
                double near = Math.sqrt((base.f_82479_ - f.owner().f_82479_) * (base.f_82479_ - f.owner().f_82479_)
                        + (base.f_82481_ - f.owner().f_82481_) * (base.f_82481_ - f.owner().f_82481_)) - 1.5;
                // Brightness falls as the smooth argument goes from 0 to 1 over the next 4 units;
                // near-zero stars are skipped.
                float show = 1f - YingJieBrush.smooth((float) (near / 4));
                if (show <= .02f) continue;
                // The star is set 1.3 above the floor of the block just under the rim point.
                brush.star(new Vec3(base.f_82479_, Math.floor(base.f_82480_ - .2) + 1.3, base.f_82481_),
                        .05, STAR, HAZE, .8f * show, k);
            }
        }
    }

    @Override
    public void qiStrike(YingJieBrush brush, YingJieFrames.Strike f) {
        float p = f.progress();
        // Strikes hold full opacity until p .4 and fade out by p 1.
        float o = 1f - YingJieBrush.smooth((p - .4f) / .6f);
        if (f.type() == YingJieFrames.StrikeType.DOMAIN_FORMED) {
            Vec3 c = f.start();
            // When a domain forms, the ring at start grows from radius 1 to 8, and the star at end
            // shrinks to half size.
            brush.circle(brush.glow, c, YingJieBrush.X, YingJieBrush.Z, 1 + 7 * YingJieBrush.easeOut(p), .06, MOON, .8f * o);
            brush.star(f.end(), .6 * (1 - p * .5f), STAR, GOLD, o, p * 3);
            // 起点到终点一道连线
            brush.line(brush.glow, c, f.end(), .02, .004, MOON, .6f * o, STAR, .8f * o);
            return;
        }
        // 其余：一星坠落，落地起环
        float fall = YingJieBrush.easeOut(p / .3f);
        // The star reaches the end point at p .3.
        Vec3 end = f.start().m_165921_(f.end(), fall);
        // The tail starts at the midpoint between start and the current head, so it lengthens as
        // the star falls.
        brush.line(brush.glow, f.start().m_165921_(end, .5), end, 0, .06, HAZE, 0, STAR, o);
        brush.star(end, .25, STAR, GOLD, o, p * 4);
        // The ground ring starts at p .3, once the star has landed, growing from .3 to 1.9.
        if (p > .3f) {
            brush.circle(brush.glow, f.end().m_82520_(0, .05, 0), YingJieBrush.X, YingJieBrush.Z,
                    .3 + 1.6 * YingJieBrush.easeOut((p - .3f) / .7f), .03, MOON, .8f * o);
        }
    }

    // ================= HUD =================

    @Override
    public void qiHud(GuiGraphics g, YingJieFrames.QiHud f) {
        // The HUD uses the game's default font for its label.
        Font font = Minecraft.m_91087_().f_91062_;
        float cx = f.centerX();
        float top = f.top() + 10;
        HudPainter v = HudPainter.begin(g, true);
        // 三花：已开的放光，未开的暗
        for (int i = 0; i < 3; i++) {
            // Bit i of flowerMask marks flower i as open; the three sit 22 px apart, with index 1
            // in the middle.
            boolean on = (f.flowerMask() & (1 << i)) != 0;
            float fx = cx + (i - 1) * 22;
            // twinkle varies the open star's long rays by ±8%.
            float twinkle = 1 + .08f * net.minecraft.util.Mth.m_14031_(f.time() * .12f + i * 2);
            if (on) {
                v.glow(fx, top, 10, i == 1 ? GOLD : HAZE, .35f);
                v.star(fx, top, 4, 8 * twinkle, 1.6f, -Math.PI / 2, STAR, .95f);
                v.star(fx, top, 4, 4, 1f, -Math.PI / 4, STAR, .6f);
            } else {
                // A closed flower is drawn as a small dim star in place of the glow.
                v.star(fx, top, 4, 5, 1.2f, -Math.PI / 2, 0x55608A, .6f);
            }
        }
        // Crowned joins the three flower centres with a thin line.
        if (f.crowned()) {
            v.line(cx - 22, top, cx, top, .8f, MOON, .35f);
            v.line(cx, top, cx + 22, top, .8f, MOON, .35f);
        }

        // 五气：弧上五点，已得者着色
        float moonY = top + 15;
        // The arc's centre is 44 above moonY with radius 46, so its lowest point lies at moonY + 2
        // (screen y grows downward), spanning ±.5 rad about straight down.
        v.ring(cx, moonY - 44, 46f, .8f, Math.PI / 2 - .5, Math.PI / 2 + .5, 0x55608A, .6f);
        for (int i = 0; i < 5; i++) {
            // fiveQi lights all five dots whatever the mask says.
            boolean charted = f.fiveQi() || (f.qiMask() & (1 << i)) != 0;
            // 五点沿弧排开
            double a = Math.PI / 2 + (2 - i) * .2;
            // Dot angles are π/2 + (2 − i)·.2, from +.4 for i 0 (left) to −.4 for i 4 (right),
            // inside the ±.5 arc.
            float sx = cx + (float) Math.cos(a) * 46;
            float sy = moonY - 44 + (float) Math.sin(a) * 46;
            // Each dot takes the colour that QiColor gives for its index.
            int col = FiveQiDomain.QiColor.byId(i).rgb();
            if (charted) {
                v.glow(sx, sy, 5, col, .45f);
                v.disc(sx, sy, 2.4f, col, 1f);
            } else {
                v.circle(sx, sy, 2.2f, .8f, 0x55608A, .7f);
            }
        }
        // The painter is ended before the label text is drawn.
        v.end();
        // Both states give the combined label, one alone gives its own, and neither gives no text.
        String tag = f.crowned() && f.fiveQi() ? "hud.fantasyweapons.ying_jie.three_five"
                : f.crowned() ? "hud.fantasyweapons.ying_jie.three_flowers"
                : f.fiveQi() ? "hud.fantasyweapons.ying_jie.five_qi" : null;
        if (tag != null) {
            var line = Component.m_237115_(tag);
            // The label is centred on cx at moonY + 8, in opaque MOON (FF alpha prefix) with a
            // shadow.
            g.m_280614_(font, line, Math.round(cx - font.m_92852_(line) / 2f), Math.round(moonY + 8), 0xFFE6EEFF, true);
        }
    }

    // ================= 分支 =================

    @Override
    public void qingyun(YingJieBrush brush, YingJieFrames.Qingyun f) {
        // fwd is the horizontal facing from yaw alone, and across is its horizontal perpendicular.
        Vec3 fwd = Vec3.m_82498_(0, f.yaw());
        Vec3 across = new Vec3(-fwd.f_82481_, 0, fwd.f_82479_);
        float t = f.time();
        // 身后头顶：一弯月与四点星
        Vec3 c = f.feet().m_82549_(fwd.m_82490_(-.45)).m_82520_(0, 2.05 + Math.sin(t * .04) * .04, 0);
        // cut π/2 + .35 makes toward mostly UP, tilted a little along across, so the moon's bulge
        // points up and slightly sideways.
        crescent(brush, c, across, YingJieBrush.UP, .55, .3, Math.PI / 2 + .35, MOON, .85f);
        for (int i = 0; i < 4; i++) {
            double a = t * .015 + i * 1.4;
            // The four stars trace an ellipse .95 wide and .5 tall, centred .2 below the moon, 1.4
            // rad apart.
            Vec3 p = c.m_82549_(across.m_82490_(Math.cos(a) * .95)).m_82520_(0, Math.sin(a) * .5 - .2, 0);
            brush.star(p, .05, STAR, HAZE, .8f, t * .1 + i);
        }
    }

    @Override
    public void traverse(YingJieBrush brush, YingJieFrames.Traverse f) {
        java.util.List<Vec3> trail = f.trail();
        // 奔星之尾：越靠前越粗越亮
        for (int i = 0; i < trail.size() - 1; i++) {
            // w rises along the list; with 10 points the first segment gets .1 and the last .9,
            // and a list of fewer than two points draws no tail.
            float w = (i + 1f) / trail.size();
            brush.line(brush.glow, trail.get(i), trail.get(i + 1), .1 * w, HAZE, .35f * w);
            brush.line(brush.glow, trail.get(i), trail.get(i + 1), .02 * w, STAR, .8f * w);
            // Sparkles go on even indices, with jitter keyed by index alone, not by seed.
            if (i % 2 == 0) {
                Vec3 p = trail.get(i).m_82520_(
                        YingJieBrush.signedHash(i, 1) * .4, YingJieBrush.signedHash(i, 2) * .4,
                        YingJieBrush.signedHash(i, 3) * .4);
                brush.star(p, .05, STAR, HAZE, w, i);
            }
        }
        // 已拾得的五色小星绕身
        brush.star(f.center(), .4, STAR, GOLD, 1f, f.time() * .1);
        for (int i = 0; i < 5; i++) {
            // Bits 0..4 of collectedMask choose which of the five coloured stars circle the centre
            // on a tilted .7 by .3 ellipse.
            if ((f.collectedMask() & (1 << i)) == 0) continue;
            double a = f.time() * .25 + i * Math.PI * 2 / 5;
            brush.star(f.center().m_82520_(Math.cos(a) * .7, Math.sin(a) * .3, Math.sin(a) * .7),
                    .1, STAR, FiveQiDomain.QiColor.byId(i).rgb(), .95f, i);
        }
    }

    @Override
    public void daluo(YingJieBrush brush, YingJieFrames.Daluo f) {
        Vec3 feet = f.feet();
        float time = f.time();
        // Phase 3 and above counts as closing.
        boolean closing = f.phase() >= 3;
        // fill ramps from 0 to 1 over 14 ticks of closing and stays 0 before that.
        float fill = closing ? YingJieBrush.smooth(f.phaseAge() / 14f) : 0;
        // Before closing, away ramps over 12 ticks of phaseAge; while closing it is held at 1.
        float away = closing ? 1f : YingJieBrush.smooth(f.phaseAge() / 12f);
        // open scales every radius, so the whole figure draws in toward the feet as fill grows.
        float open = 1f - fill;
        // self marks the first-person view of one's own effect, where pieces near the camera are
        // dropped.
        boolean self = f.self();
        Vec3 eye = brush.camera();

        Vec3 core = feet.m_82520_(0, 1.3, 0);
        // ── 大月：收束时月牙渐细 ──
        Vec3 moonC = feet.m_82520_(0, 3.6 * away, 0);
        // The moon rises to 3.6 above the feet as away goes to 1, using upright axes.
        Vec3[] moon = brush.upright(moonC);
        // 月心沿背离镜头的水平方向后移一点
        Vec3 toEye = moonC.m_82546_(eye);
        // Only the horizontal part of the camera-to-moon vector is used, so the push never moves
        // the moon up or down.
        Vec3 flat = new Vec3(toEye.f_82479_, 0, toEye.f_82481_);
        // When the camera is almost straight above or below, this vector is near zero, so no push
        // is applied and normalising a zero vector is avoided.
        Vec3 back = flat.m_82556_() < 1e-4 ? Vec3.f_82478_ : flat.m_82541_().m_82490_(.6);
        // Thickness goes from .49 when open down to .04 when closed, thinning the moon to a
        // sliver.
        double waxThickness = .45 * open + .04;
        // cut π/2 + .4 points the bulge mostly along moon[1].
        crescent(brush, moonC.m_82549_(back), moon[0], moon[1], 1.5, waxThickness, Math.PI / 2 + .4, MOON, .9f * away);
        brush.circle(brush.glow, moonC.m_82549_(back), moon[0], moon[1], 1.5, .01, HAZE, .3f * away);

        // ── 浑仪：自身视角不画 ──
        if (!self) armillary(brush, core, 1.4 * open + .2, time, away);
        // ── 地面圆环与刻度 ──
        brush.circle(brush.glow, feet.m_82520_(0, .06, 0), YingJieBrush.X, YingJieBrush.Z, 2.6 * open + .2, .03, MOON, .6f * away);
        // Twelve ground ticks run from 2.3·open + .1 to 2.6·open + .2, so they stay just inside
        // the ring radius.
        for (int i = 0; i < 12; i++) {
            double a = time * .004 + i / 12.0 * Math.PI * 2;
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            brush.line(brush.glow, feet.m_82549_(d.m_82490_(2.3 * open + .1)).m_82520_(0, .06, 0),
                    feet.m_82549_(d.m_82490_(2.6 * open + .2)).m_82520_(0, .06, 0), .012, MOON, .5f * away);
        }
        // 四组星阵环绕；自身视角下贴近镜头的不画
        for (int i = 0; i < 4; i++) {
            // Four constellations orbit at 2.4·open, at alternating heights 2.2 and 2.8, facing
            // outward along the tangent.
            double a = time * .012 + i / 4.0 * Math.PI * 2;
            Vec3 p = feet.m_82520_(Math.cos(a) * 2.4 * open, 2.2 + (i % 2) * .6, Math.sin(a) * 2.4 * open);
            // In self view, constellations within 3 of the camera (squared distance 9) are
            // skipped.
            if (self && p.m_82557_(eye) < 9) continue;
            constellation(brush, p, new Vec3(-Math.sin(a), 0, Math.cos(a)), YingJieBrush.UP, .8,
                    f.seed() + i, 1, .8f * away * open, time);
        }
        // ── 五色小星环绕；自身视角下贴近镜头的不画 ──
        for (int i = 0; i < 5; i++) {
            double a = -time * .02 + i / 5.0 * Math.PI * 2;
            Vec3 p = feet.m_82520_(Math.cos(a) * 1.2 * open, .5 + i * .4, Math.sin(a) * 1.2 * open);
            // In self view the coloured stars use a tighter 2.2 cutoff, given squared.
            if (self && p.m_82557_(eye) < 2.2 * 2.2) continue;
            brush.star(p, .1, STAR, FiveQiDomain.QiColor.byId(i).rgb(), .9f * away, time * .05 + i);
        }

        // ── 收束：八道光线汇向芯星 ──
        if (fill > 0) {
            // The core star grows from .3 to .9, and its alpha sin(fill·π) peaks at fill .5 and is
            // gone at fill 1.
            brush.star(core, .3 + fill * .6, STAR, GOLD, net.minecraft.util.Mth.m_14031_(fill * 3.1415927f), time * .2);
            for (int i = 0; i < 8; i++) {
                double a = i / 8.0 * Math.PI * 2;
                // Eight rays start 3 out, and sin(2a) lifts and lowers them in turn up to 1.2
                // before they converge.
                Vec3 start = core.m_82520_(Math.cos(a) * 3, Math.sin(a * 2) * 1.2, Math.sin(a) * 3);
                Vec3 now = start.m_165921_(core, fill);
                // Each ray's tail trails .25 of the path behind its head, and the rays dim as fill
                // nears 1.
                brush.line(brush.glow, start.m_165921_(core, Math.max(0, fill - .25f)), now, .015, MOON, .6f * (1 - fill));
            }
        }
    }

    @Override
    public void daluoStrike(YingJieBrush brush, YingJieFrames.Strike f) {
        float p = f.progress();
        // Opacity holds until p .45 and fades out by p 1.
        float o = 1f - YingJieBrush.smooth((p - .45f) / .55f);
        Vec3 down = f.end().m_82546_(f.start());
        // If start and end coincide, straight down is used so normalising never sees a zero
        // vector.
        Vec3 fwd = down.m_82556_() < 1e-8 ? new Vec3(0, -1, 0) : down.m_82541_();

        switch (f.type()) {
            // DIRECT lines up three stars across the path, then fires a fourth along it.
            case DIRECT -> { // 三星成列，随后一星射出
                Vec3 across = YingJieBrush.perpendicular(fwd);
                Vec3 up = fwd.m_82537_(across).m_82541_();
                for (int i = 0; i < 3; i++) {
                    // Stars appear at p 0, .08 and .16, each over .08, then all fade between p .4
                    // and .6.
                    float appear = YingJieBrush.smooth((p - i * .08f) / .08f) * (1 - YingJieBrush.smooth((p - .4f) / .2f));
                    // The stars sit at −.4, 0 and +.4 across, with the middle one raised .35 to
                    // form a shallow arch.
                    Vec3 s = f.start().m_82549_(across.m_82490_((i - 1) * .4)).m_82549_(up.m_82490_(i == 1 ? .35 : 0));
                    brush.star(s, .08, STAR, HAZE, appear, i);
                    // Recomputes the previous star's position to link it to this one.
                    if (i > 0) brush.line(brush.glow, f.start().m_82549_(across.m_82490_((i - 2) * .4)).m_82549_(up.m_82490_(i == 2 ? .35 : 0)), s, .006, MOON, .5f * appear);
                }
                // The fired star starts at p .25 and reaches the end when its argument hits 1 at p
                // .65.
                float fall = YingJieBrush.smooth((p - .25f) / .4f);
                if (fall > 0) {
                    Vec3 star = f.start().m_165921_(f.end(), fall);
                    brush.line(brush.glow, star.m_82546_(fwd.m_82490_(1.4)), star, 0, .05, HAZE, 0, STAR, o);
                    brush.star(star, .16, STAR, GOLD, o, p * 5);
                }
            }
            case CLOUD_RAIN -> { // 一星沿线飞去
                // CLOUD_RAIN moves a single star the full length by p .7.
                float fall = YingJieBrush.smooth(p / .7f);
                Vec3 star = f.start().m_165921_(f.end(), fall);
                brush.line(brush.glow, star.m_82546_(fwd.m_82490_(1.1)), star, 0, .04, HAZE, 0, STAR, o);
                brush.star(star, .1, STAR, HAZE, o, p * 5);
            }
            case TRIBULATION -> { // 起点聚光，随后一道光柱落向目标
                // TRIBULATION gathers at the start over the first .2 of progress.
                float gather = YingJieBrush.smooth(p / .2f);
                brush.star(f.start(), .5 * gather, STAR, GOLD, o, p * 3);
                Vec3[] cam = brush.billboard(f.start());
                brush.circle(brush.glow, f.start(), cam[0], cam[1], .8 * gather, .02, GOLD, .8f * o);
                // After p .3 the beam strikes, reaching its target by p .42.
                if (p > .3f) {
                    float strike = YingJieBrush.smooth((p - .3f) / .12f);
                    // The beam targets 1 below the end point, where the ground ring is also
                    // centred.
                    Vec3 foe = f.end().m_82520_(0, -1, 0);
                    brush.line(brush.glow, f.start(), f.start().m_165921_(foe, strike), .25, HAZE, .3f * o);
                    brush.line(brush.glow, f.start(), f.start().m_165921_(foe, strike), .05, STAR, .95f * o);
                    brush.circle(brush.glow, foe.m_82520_(0, .05, 0), YingJieBrush.X, YingJieBrush.Z,
                            .4 + 2 * YingJieBrush.easeOut((p - .3f) / .6f), .04, MOON, .8f * o);
                }
            }
            case RETURN_TO_TRUTH -> { // 月牙收拢为一星
                // RETURN_TO_TRUTH closes by p .6.
                float close = YingJieBrush.smooth(p / .6f);
                Vec3[] cam = brush.upright(f.end());
                // The radius shrinks from 2 to .6 and the thickness from .53 to .03, while the
                // central star grows and brightens with close.
                crescent(brush, f.end(), cam[0], cam[1], 2 * (1 - close * .7), .5 * (1 - close) + .03,
                        Math.PI / 2, MOON, o);
                brush.star(f.end(), .2 + close * .5, STAR, GOLD, o * close, p * 4);
            }
            case TRAVERSE_DASH -> { // 一线连起止，沿线五星
                // TRAVERSE_DASH draws its head over the first .8 of progress.
                float dash = YingJieBrush.easeOut(p / .8f);
                Vec3 head = f.start().m_165921_(f.end(), dash);
                brush.line(brush.glow, f.start(), head, .015, MOON, .7f * o);
                for (int i = 0; i <= 4; i++) {
                    // Stars at the five quarter points appear only once the head has passed them,
                    // tinted with the strike's colour.
                    if (i / 4f > dash) break;
                    brush.star(f.start().m_165921_(f.end(), i / 4.0), .1, STAR, f.color(), o, i);
                }
            }
            case SPEAR_UPROOT -> { // 光线升起，底部浑仪收小
                // SPEAR_UPROOT rises from p .15, and its argument reaches 1 at p .75.
                float tear = YingJieBrush.smooth((p - .15f) / .6f);
                Vec3 to = f.start().m_165921_(f.end(), tear);
                brush.line(brush.glow, f.start(), to, .02, MOON, .7f * o);
                brush.star(to, .25, STAR, f.color(), o, p * 4);
                // The base armillary shrinks to half size, and p·40 stands in for time, so its
                // rings turn as progress advances.
                armillary(brush, f.start().m_82520_(0, .6, 0), .5 * (1 - tear * .5), p * 40, o);
            }
            // Other strike types draw nothing.
            default -> {
            }
        }
    }

    @Override
    public void daluoHud(GuiGraphics g, YingJieFrames.DaluoHud f) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The title key ends in the phase number, so each phase shows its own text.
        var text = Component.m_237115_("hud.fantasyweapons.ying_jie.daluo." + f.phase());
        float cx = f.centerX();
        float y = f.top() + 4;
        // w is half the text width plus 12 px of margin for the end stars.
        float w = font.m_92852_(text) / 2f + 12;
        // 标题底条：两侧渐隐的深蓝底，下缘一道金线，两端各一星
        HudPainter v = HudPainter.begin(g, false);
        // Two gradient halves meet at cx, with their alpha arguments swapped (0 and .8), so the
        // bar is darkest behind the middle of the title.
        v.rectH(cx - w - 10, y - 3, cx, y + 12, NIGHT, 0, NIGHT, .8f);
        v.rectH(cx, y - 3, cx + w + 10, y + 12, NIGHT, .8f, NIGHT, 0);
        // The gold underline spans the text plus margin along the bar's lower edge.
        v.line(cx - w, y + 12, cx + w, y + 12, .8f, GOLD, .7f);
        v.end();
        // The end stars use a second painter begun with the other flag value, ended before the
        // text is drawn.
        HudPainter star = HudPainter.begin(g, true);
        star.star(cx - w + 2, y + 4.5f, 4, 4, .8f, -Math.PI / 2, STAR, .95f);
        star.star(cx + w - 2, y + 4.5f, 4, 4, .8f, -Math.PI / 2, STAR, .95f);
        star.end();
        // The title is drawn last, centred on cx in opaque MOON, without a shadow.
        g.m_280614_(font, text, Math.round(cx - font.m_92852_(text) / 2f), Math.round(y), 0xFFE6EEFF, false);
    }
}
