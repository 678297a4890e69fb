/*
 * Builds a wireframe throne once, as static lists of line segments, translucent panels and jewels
 * in a local frame: x runs sideways, y up and z forward from the caster. Each frame, state turns
 * the cast's timing into a growth height, split offsets and rotation angles. render and tick then
 * clip each piece against the x = 0 plane, the SECOND_CUT_HEIGHT plane and the growth ceiling, and
 * move the pieces with move. State.world maps every result into the world. tick shares that
 * geometry so sparks, dust and fragments appear where the pieces are drawn that frame.
 */
package com.example.mymod.victory.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * 天命御座：施法者前方显现的御座之厅，由高台、台座、椅背、立柱、扶手与冠冕组成。
 *
 * <p>第一劈沿 x=0 竖直劈开，两半各自向外倾倒，冠冕翻滚坠落；第二劈在固定高度横切，
 * 上半部绕切线向后翻转并碎裂成粒子。
 */
final class VictoryThroneAspect {

    private VictoryThroneAspect() {}

    /** 御座位于施法者前方 12 格。 */
    private static final double DISTANCE = 12.0;

    /** 第二劈的水平切面高度。 */
    private static final double SECOND_CUT_HEIGHT = 2.65;

    private static final int GOLD = 0xFFC860;

    private static final int BRIGHT = 0xFFF3D0;

    private static final int DIM = 0xC07A28;

    private static final int PANEL = 0xFF9A30;

    /** 线段色调表：0 金、1 亮、2 暗。 */
    private static final int[] TONES = { GOLD, BRIGHT, DIM };

    /** 高台部件：劈开后只横向拉开，不随第二劈翻转。 */
    private static final int DAIS = 0;

    /**
     * Everything not in DAIS: it splits at x = 0, topples outward and shears above the second cut.
     */
    private static final int BODY = 1;

    /**
     * tone indexes TONES; width is the line width passed to the brush; part is DAIS or BODY and
     * picks the motion rules in move.
     */
    private record Segment(Vec3 a, Vec3 b, int tone, double width, int part) {}

    /**
     * points form a planar polygon that render fans into triangles from its first vertex after
     * clipping; alpha scales the panel's glow.
     */
    private record Panel(Vec3[] points, float alpha, int part) {}

    private record Jewel(Vec3 at, double radius) {}

    /**
     * Filled by build in the static initializer; the shown code only reads these lists after that.
     */
    private static final List<Segment> SEGMENTS = new ArrayList<>();

    private static final List<Panel> PANELS = new ArrayList<>();

    private static final List<Jewel> JEWELS = new ArrayList<>();

    // ==================== 事件编号 ====================
    private static final int EVT_CUT_ONE = 20;

    /**
     * Event ids are passed to cast().fire so that each one-off sound or burst in tick is gated
     * separately.
     */
    private static final int EVT_LANDED = 21;

    private static final int EVT_CROWN = 22;

    private static final int EVT_CUT_TWO = 23;

    private static final int EVT_SHATTER = 24;

    /** 御座完全成形。 */
    private static final int EVT_FORMED = 25;

    static {
        build();
    }

    private static void build() {
        // 1. 三级高台：每级顶面描边、四角立边，并铺顶面与正面的半透明面板。
        for (int k = 0; k < 3; k++) {
            // Step k spans y 0.3k to 0.3(k+1), so the top step ends at 0.9, where the pedestal box
            // starts.
            double y0 = 0.30 * k;
            double y1 = 0.30 * (k + 1);
            // The steps narrow upward: half-widths are 3.6, 3.0 and 2.4, and depths shrink in the
            // same way.
            double hx = 3.6 - 0.6 * k;
            double z0 = -(2.6 - 0.45 * k);
            double z1 = 2.2 - 0.3 * k;
            // Only the top step's rim uses tone 0 (gold); the lower rims use the dim tone 2.
            rect(y1, hx, z0, z1, k == 2 ? 0 : 2, 0.05, DAIS);
            for (double cx : new double[] { -hx, hx }) {
                for (double cz : new double[] { z0, z1 }) {
                    seg(cx, y0, cz, cx, y1, cz, 2, 0.04, DAIS);
                }
            }
            PANELS.add(new Panel(new Vec3[] { v(-hx, y1, z0), v(hx, y1, z0), v(hx, y1, z1), v(-hx, y1, z1) }, 0.06F, DAIS));
            PANELS.add(new Panel(new Vec3[] { v(-hx, y0, z0), v(hx, y0, z0), v(hx, y1, z0), v(-hx, y1, z0) }, 0.08F, DAIS));
        }

        // 2. 御座台座：线框箱体，顶面与正面铺面板。
        box(-2.2, 0.9, -1.3, 2.2, 1.6, 1.2, 0, 0.06);
        // The pedestal spans y 0.9–1.6; the backrest rectangle panel below starts at its top edge,
        // y 1.6.
        PANELS.add(new Panel(new Vec3[] { v(-2.2, 1.6, -1.3), v(2.2, 1.6, -1.3), v(2.2, 1.6, 1.2), v(-2.2, 1.6, 1.2) }, 0.10F, BODY));
        PANELS.add(new Panel(new Vec3[] { v(-2.2, 0.9, -1.3), v(2.2, 0.9, -1.3), v(2.2, 1.6, -1.3), v(-2.2, 1.6, -1.3) }, 0.12F, BODY));

        // 椅背：外层尖拱与内层细拱。
        Vec3[] outer = ogive(2.2, 1.6, 7.0, 8.8, 1.20);
        polyline(outer, 0, 0.07);
        Vec3[] inner = ogive(1.75, 2.0, 6.9, 8.2, 1.15);
        polyline(inner, 2, 0.04);
        // 椅背面板：矩形部分之上以扇形三角补齐拱顶。
        PANELS.add(new Panel(new Vec3[] { v(-2.2, 1.6, 1.2), v(2.2, 1.6, 1.2), v(2.2, 7.0, 1.2), v(-2.2, 7.0, 1.2) }, 0.12F, BODY));
        // Fills the pointed top of the arch: edges with both ends below 6.99 are skipped, and the
        // other edges form fan quads around (0, 7.0).
        for (int i = 0; i < outer.length - 1; i++) {
            Vec3 a = outer[i];
            Vec3 b = outer[i + 1];
            if (a.f_82480_ < 6.99 && b.f_82480_ < 6.99) continue;
            // The repeated centre point turns this four-point panel into a triangle once render
            // fans it.
            PANELS.add(new Panel(new Vec3[] { v(0, 7.0, 1.2), a, b, v(0, 7.0, 1.2) }, 0.12F, BODY));
        }

        // 3. 两侧立柱：柱身、柱头与柱脚方框、柱顶四棱尖顶与宝石。
        for (double px : new double[] { -2.75, 2.75 }) {
            // Pillar shaft from 0.9 to 9.0, with a capital square at 8.6 and a base square at 1.0.
            seg(px, 0.9, 1.3, px, 9.0, 1.3, 0, 0.07, BODY);
            square(px, 8.6, 1.3, 0.25, 1);
            square(px, 1.0, 1.3, 0.30, 2);
            Vec3 top = v(px, 9.9, 1.3);
            // Four ridge lines run from the shaft top, through points 0.2 out at y 9.35 spaced a
            // quarter turn apart, to a tip at 9.9; the jewel sits just above, at 10.05.
            for (int k = 0; k < 4; k++) {
                double a = k * Math.PI * 0.5;
                Vec3 side = v(px + Math.cos(a) * 0.2, 9.35, 1.3 + Math.sin(a) * 0.2);
                seg(v(px, 9.0, 1.3), side, 1, 0.035);
                seg(side, top, 1, 0.035);
            }
            JEWELS.add(new Jewel(v(px, 10.05, 1.3), 0.28));
        }

        // 4. 扶手：横杆、前立杆与前端的涡卷。
        for (double ax : new double[] { -2.45, 2.45 }) {
            // The rail at y 2.5 is just below the second cut at 2.65, so the armrests stay with
            // the lower half.
            seg(ax, 2.5, -1.5, ax, 2.5, 1.2, 0, 0.06, BODY);
            seg(ax, 1.6, -1.3, ax, 2.5, -1.3, 0, 0.05, BODY);
            // Nine points over a full turn give eight chords of a circle with radius 0.22 around
            // (2.3, −1.55); the last point lands back on the first.
            Vec3[] scroll = new Vec3[9];
            for (int i = 0; i < scroll.length; i++) {
                double a = i * 6.2831855F / (scroll.length - 1);
                scroll[i] = v(ax, 2.3 + Math.sin(a) * 0.22, -1.55 + Math.cos(a) * 0.22);
            }
            polyline(scroll, 1, 0.035);
        }

        // 5. 椅背上的日轮：双环、十二道长短交替的光芒、上方冠饰与中心宝石。
        polyline(circleXY(0.0, 5.6, 1.15, 0.95, 20), 1, 0.05);
        polyline(circleXY(0.0, 5.6, 1.15, 0.55, 14), 0, 0.04);
        for (int k = 0; k < 12; k++) {
            double a = k * 6.2831855F / 12.0;
            // Rays start at radius 1.05; even k (0°, 60°, …) reach 1.60 and odd k reach 1.32,
            // giving twelve rays 30° apart.
            double length = (k & 1) == 0 ? 1.60 : 1.32;
            seg(v(Math.cos(a) * 1.05, 5.6 + Math.sin(a) * 1.05, 1.15), v(Math.cos(a) * length, 5.6 + Math.sin(a) * length, 1.15), 1, 0.04);
        }
        // Closed crest above the disc: the last point repeats the first, and the peaks are at 7.35
        // and 7.5.
        polyline(new Vec3[] { v(-0.7, 6.85, 1.15), v(-0.55, 7.35, 1.15), v(-0.3, 7.05, 1.15), v(0.0, 7.5, 1.15), v(0.3, 7.05, 1.15), v(0.55, 7.35, 1.15), v(0.7, 6.85, 1.15), v(-0.7, 6.85, 1.15) }, 1, 0.04);
        JEWELS.add(new Jewel(v(0.0, 5.6, 1.10), 0.40));
    }

    /** 构造局部坐标点。 */
    private static Vec3 v(double x, double y, double z) {
        return new Vec3(x, y, z);
    }

    /** 添加一段指定部件的线段。 */
    private static void seg(double x0, double y0, double z0, double x1, double y1, double z1, int tone, double width, int part) {
        SEGMENTS.add(new Segment(v(x0, y0, z0), v(x1, y1, z1), tone, width, part));
    }

    /** 添加一段属于御座本体的线段。 */
    private static void seg(Vec3 a, Vec3 b, int tone, double width) {
        SEGMENTS.add(new Segment(a, b, tone, width, BODY));
    }

    private static void polyline(Vec3[] points, int tone, double width) {
        for (int i = 0; i < points.length - 1; i++) {
            seg(points[i], points[i + 1], tone, width);
        }
    }

    /**
     * Horizontal rectangle outline at height y, centred on x = 0; unlike square, the caller
     * chooses the part.
     */
    private static void rect(double y, double hx, double z0, double z1, int tone, double width, int part) {
        seg(-hx, y, z0, hx, y, z0, tone, width, part);
        seg(hx, y, z0, hx, y, z1, tone, width, part);
        seg(hx, y, z1, -hx, y, z1, tone, width, part);
        seg(-hx, y, z1, -hx, y, z0, tone, width, part);
    }

    /** 水平方框，属于御座本体。 */
    private static void square(double x, double y, double z, double half, int tone) {
        seg(x - half, y, z - half, x + half, y, z - half, tone, 0.03, BODY);
        seg(x + half, y, z - half, x + half, y, z + half, tone, 0.03, BODY);
        seg(x + half, y, z + half, x - half, y, z + half, tone, 0.03, BODY);
        seg(x - half, y, z + half, x - half, y, z - half, tone, 0.03, BODY);
    }

    /** 线框长方体，属于御座本体。 */
    private static void box(double x0, double y0, double z0, double x1, double y1, double z1, int tone, double width) {
        for (double y : new double[] { y0, y1 }) {
            seg(x0, y, z0, x1, y, z0, tone, width, BODY);
            seg(x1, y, z0, x1, y, z1, tone, width, BODY);
            seg(x1, y, z1, x0, y, z1, tone, width, BODY);
            seg(x0, y, z1, x0, y, z0, tone, width, BODY);
        }
        for (double x : new double[] { x0, x1 }) {
            for (double z : new double[] { z0, z1 }) {
                seg(x, y0, z, x, y1, z, tone, width, BODY);
            }
        }
    }

    /** 尖拱：两侧自 bottom 立起，自 spring 起弯向中线处的 apex。 */
    private static Vec3[] ogive(double halfWidth, double bottom, double spring, double apex, double z) {
        // The array holds 1 + 8 + 7 + 1 = 17 points: left foot, left curve s = 0..1, right curve
        // without the shared apex, right foot.
        int arc = 7;
        Vec3[] points = new Vec3[arc * 2 + 3];
        int n = 0;
        points[n++] = v(-halfWidth, bottom, z);
        for (int i = 0; i <= arc; i++) {
            double s = i / (double) arc;
            // At s = 0 the height is spring and x is −halfWidth; at s = 1 the height is apex and x
            // is 0. The 1 − (1 − s)² term rises fast at first and flattens near the apex.
            points[n++] = v(-halfWidth * (1 - s), spring + (apex - spring) * (1 - (1 - s) * (1 - s)), z);
        }
        for (int i = arc - 1; i >= 0; i--) {
            double s = i / (double) arc;
            points[n++] = v(halfWidth * (1 - s), spring + (apex - spring) * (1 - (1 - s) * (1 - s)), z);
        }
        points[n++] = v(halfWidth, bottom, z);
        return Arrays.copyOf(points, n);
    }

    /** XY 平面上的闭合圆环。 */
    private static Vec3[] circleXY(double cx, double cy, double z, double r, int n) {
        // n + 1 points, so the last one repeats the first and polyline closes the ring.
        Vec3[] points = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            double a = i * 6.2831855F / n;
            points[i] = v(cx + Math.cos(a) * r, cy + Math.sin(a) * r, z);
        }
        return points;
    }

    private record State(Vec3 origin, Vec3 right, Vec3 forward, double visibleHeight,
                         boolean cut1, boolean cut2, double topple, double shear,
                         double daisGap, float alpha, float daisAlpha) {
        /**
         * Local x is scaled along right, y is added straight to world height and z is scaled along
         * forward, all added to origin.
         */
        Vec3 world(Vec3 local) { return origin.m_82549_(right.m_82490_(local.f_82479_)).m_82520_(0.0, local.f_82480_, 0.0).m_82549_(forward.m_82490_(local.f_82481_)); }
    }

    private static State state(VictoryDivineAspectRenderer.Frame frame) {
        // During the first cut the throne uses the forward direction captured for that cut, so it
        // does not turn with the caster.
        Vec3 forward = frame.first() ? frame.firstForward() : frame.forward();
        Vec3 origin = frame.feet().m_82549_(forward.m_82490_(DISTANCE));
        // tau1 is the time since the first cut reaches the throne; it is NaN outside the first
        // cut, so cut1 stays false.
        double tau1 = frame.first() ? frame.t1() - cutDelay(frame) : Double.NaN;
        boolean cut1 = !Double.isNaN(tau1) && tau1 >= 0.0;
        double tau2 = frame.second() ? frame.t2() - VictoryDivineAspectRenderer.secondCutDelay(frame, origin) : Double.NaN;
        boolean cut2 = !Double.isNaN(tau2) && tau2 >= 0.0;

        double topple = 0.0;
        float alpha = frame.fade();
        if (cut1) {
            // In a follow-up the split halves only tilt to 0.16 rad and keep their alpha, leaving
            // the body for the second cut.
            if (frame.followUp()) {
                // 接续第二劈时只轻微倾斜，不淡出。
                topple = 0.16 * VictoryBrush.easeOut(VictoryBrush.span(tau1, 0.5, 5.0));
            } else {
                // Without a follow-up the halves topple to 1.45 rad, and alpha fades through a
                // window that starts at tau1 = 16.
                topple = 1.45 * VictoryBrush.easeIn(VictoryBrush.span(tau1, 1.5, 10.0));
                alpha *= 1.0F - VictoryBrush.smooth(VictoryBrush.span(tau1, 16.0, 24.0));
            }
        }
        // The upper piece turns about the cut line by up to 1.35 rad, and alpha fades from tau2 =
        // 8, which is when tick fires EVT_SHATTER.
        double shear = cut2 ? 1.35 * VictoryBrush.easeIn(VictoryBrush.span(tau2, 0.8, 7.0)) : 0.0;
        if (cut2) alpha *= 1.0F - VictoryBrush.smooth(VictoryBrush.span(tau2, 8.0, 6.0));

        double gap = cut1 ? 0.18 * VictoryBrush.easeOut(VictoryBrush.span(tau1, 0.0, 4.0)) : 0.0;
        // 99 switches off the growth ceiling, because planes only adds it below 50. While forming,
        // form 0.5 gives a visible height of 0.5 × 11.5 = 5.75.
        double visible = frame.first() ? 99.0 : frame.form() * 11.5;
        // The dais uses the same alpha as the body, but not the glow pulse that render applies to
        // BODY pieces.
        return new State(origin, VictoryBrush.right(forward), forward, visible, cut1, cut2, topple, shear, gap, alpha, alpha);
    }

    private static double cutDelay(VictoryDivineAspectRenderer.Frame frame) {
        Vec3 forward = frame.firstForward();
        // The first-cut delay is measured at a point 8 above the throne origin, using the captured
        // first-cut forward.
        return VictoryDivineAspectRenderer.firstCutDelay(frame, frame.feet().m_82549_(forward.m_82490_(DISTANCE)).m_82520_(0.0, 8.0, 0.0));
    }

    private static Vec3 move(State s, Vec3 p, int part, int xs, int ys) {
        // Dais pieces only slide sideways by the full gap and never rotate.
        if (part == DAIS) {
            return p.m_82520_(xs * s.daisGap, 0.0, 0.0);
        }
        Vec3 q = p;
        // Upper pieces turn about the line y = 2.65, z = 1.35. Example: with shear 1.35, a point
        // at y 5.65 on that z goes to about y 3.31, z 4.28, tipping toward +z.
        if (ys > 0 && s.shear > 0.0) {
            double dy = q.f_82480_ - SECOND_CUT_HEIGHT;
            double dz = q.f_82481_ - 1.35;
            double c = Math.cos(s.shear);
            double sn = Math.sin(s.shear);
            q = new Vec3(q.f_82479_, SECOND_CUT_HEIGHT - dz * sn + dy * c, 1.35 + dz * c + dy * sn);
        }
        // The shear runs first, so a sheared upper piece still topples with its half. Example: on
        // the right half with topple 1.45, a point at (2.8, 5.9) pivots about (2.8, 0.9) to about
        // (7.76, 1.5), outward and down.
        if (xs != 0 && s.topple > 0.0) {
            double hx = xs * 2.8;
            double hy = 0.90;
            double dx = q.f_82479_ - hx;
            double dy = q.f_82480_ - hy;
            double beta = -xs * s.topple;
            double c = Math.cos(beta);
            double sn = Math.sin(beta);
            q = new Vec3(hx + dx * c - dy * sn, hy + dx * sn + dy * c, q.f_82481_);
        }
        // The body slides by 60% of the dais gap, so the halves part a little less than the steps
        // do.
        return q.m_82520_(xs * s.daisGap * 0.60, 0.0, 0.0);
    }

    // ==================== 渲染 ====================

    static void render(VictoryDivineAspectRenderer.Frame frame) {
        VictoryBrush brush = frame.brush();
        State s = state(frame);
        // Skips all drawing once fades have taken alpha below this threshold.
        if (s.alpha <= 0.003F) return;
        // 辉光呼吸，heat 越高节拍越快、越亮。
        float pulse = 0.85F + 0.15F * Mth.m_14031_((float) (frame.now() * (0.10 + 0.20 * frame.heat())));
        float glow = s.alpha * (0.55F + 0.45F * frame.heat()) * pulse;
        // 劈开后按各侧分别裁剪并移动。
        int[] xsOptions = s.cut1 ? new int[] { -1, 1 } : new int[] { 0 };
        int[] ysOptions = s.cut2 ? new int[] { -1, 1 } : new int[] { 0 };

        for (Segment segment : SEGMENTS) {
            for (int xs : xsOptions) {
                for (int ys : ysOptions) {
                    // Dais pieces are never split by the second cut. The ys > 0 pass is skipped so
                    // they are not drawn twice.
                    Vec3[] clipped = clipSegment(segment.a, segment.b, xs, segment.part == DAIS ? 0 : ys, s.visibleHeight);
                    if (clipped == null || (segment.part == DAIS && ys > 0)) {
                        continue;
                    }
                    Vec3 a = s.world(move(s, clipped[0], segment.part, xs, ys));
                    Vec3 b = s.world(move(s, clipped[1], segment.part, xs, ys));
                    int color = TONES[segment.tone];
                    // Dim tone 2 lines are drawn at 60% strength and the rest at 90%.
                    float alpha = (segment.part == DAIS ? s.daisAlpha : glow) * (segment.tone == 2 ? 0.60F : 0.90F);
                    brush.line(brush.glow, a, b, segment.width, color, alpha);
                    // A second line four times wider at 12% alpha makes a soft halo around the
                    // core line.
                    brush.line(brush.glow, a, b, segment.width * 4.0, color, alpha * 0.12F);
                }
            }
        }
        for (Panel panel : PANELS) {
            for (int xs : xsOptions) {
                for (int ys : ysOptions) {
                    if (panel.part == DAIS && ys > 0) continue;
                    List<Vec3> polygon = clipPolygon(panel.points, xs, panel.part == DAIS ? 0 : ys, s.visibleHeight);
                    // Clipping can remove a polygon or shrink it below a triangle.
                    if (polygon.size() < 3) continue;
                    Vec3 first = s.world(move(s, polygon.get(0), panel.part, xs, ys));
                    float alpha = panel.alpha * (panel.part == DAIS ? s.daisAlpha : glow);
                    // Fan triangulation from the first vertex; this is correct for the convex
                    // shapes that clipping of convex input produces.
                    for (int i = 1; i < polygon.size() - 1; i++) {
                        Vec3 b = s.world(move(s, polygon.get(i), panel.part, xs, ys));
                        Vec3 c = s.world(move(s, polygon.get(i + 1), panel.part, xs, ys));
                        brush.tri(brush.glow, first, PANEL, alpha, b, PANEL, alpha, c, PANEL, alpha);
                    }
                }
            }
        }
        // 宝石：随所在一侧移动；超出可见高度或劈开后位于中线上的不再绘制。
        for (Jewel jewel : JEWELS) {
            if (jewel.at.f_82480_ > s.visibleHeight) continue;
            // Jewels are not clipped, so one on the centre line (the sun-disc jewel) would
            // straddle both halves and is hidden once the first cut lands.
            if (s.cut1 && Math.abs(jewel.at.f_82479_) < 0.5) continue;
            int xs = s.cut1 ? (jewel.at.f_82479_ < 0.0 ? -1 : 1) : 0;
            int ys = s.cut2 ? (jewel.at.f_82480_ > SECOND_CUT_HEIGHT ? 1 : -1) : 0;
            Vec3 at = s.world(move(s, jewel.at, BODY, xs, ys));
            brush.sprite(brush.glow, at, jewel.radius * 1.8, GOLD, 0.35F * glow);
            brush.glint(brush.glow, at, jewel.radius * 2.2, 4, frame.now() * 0.03, BRIGHT, 0.80F * glow);
        }

        // 成形中：在当前可见高度画一圈生长边框。
        if (!frame.first() && frame.form() < 0.999F) {
            double h = s.visibleHeight;
            float a = (1.0F - frame.form()) * s.alpha;
            Vec3[] ring = { v(-3, h, -1.8), v(3, h, -1.8), v(3, h, 1.8), v(-3, h, 1.8), v(-3, h, -1.8) };
            for (int i = 0; i < 4; i++) {
                brush.line(brush.glow, s.world(ring[i]), s.world(ring[i + 1]), 0.08, BRIGHT, 0.8F * a);
            }
        }

        renderCrown(frame, s, glow);
        if (s.cut1) {
            // 第一劈：从 y=10.5 向下生长的竖直裂痕。
            double tau1 = frame.t1() - cutDelay(frame);
            float line = VictoryBrush.envelope(tau1, 9.0, 0.2, 7.0) * frame.fade();
            double reveal = VictoryBrush.easeOut(VictoryBrush.span(tau1, 0.0, 1.2));
            Vec3 top = s.world(v(0.0, 10.5, 0.6));
            // The crack runs from y 10.5 down to y 0 as reveal goes from 0 to 1.
            Vec3 bottom = top.m_82492_(0.0, 10.5 * reveal, 0.0);
            VictoryDivineAspectRenderer.slit(brush, top, bottom, 0.14, 0xFFFFFF, GOLD, line);
        }
        if (s.cut2) {
            // 第二劈：在切面高度水平贯穿的裂痕。
            double tau2 = frame.t2() - VictoryDivineAspectRenderer.secondCutDelay(frame, s.origin);
            float line = VictoryBrush.envelope(tau2, 7.0, 0.2, 5.0) * frame.fade();
            Vec3 left = s.world(v(-4.2, SECOND_CUT_HEIGHT, 0.4));
            Vec3 right = s.world(v(4.2, SECOND_CUT_HEIGHT, 0.4));
            VictoryDivineAspectRenderer.slit(brush, left, right, 0.14, 0xFFFFFF, GOLD, line);
        }
    }

    /** 悬于御座上方的冠冕：成形后期自上方降下，第一劈后翻滚坠落并淡出。 */
    private static void renderCrown(VictoryDivineAspectRenderer.Frame frame, State s, float glow) {
        VictoryBrush brush = frame.brush();
        // The crown uses its own tau1 test, because it falls whether or not the halves topple.
        double tau1 = frame.first() ? frame.t1() - cutDelay(frame) : Double.NaN;
        boolean falling = !Double.isNaN(tau1) && tau1 >= 0.0;
        double y;
        double tumble = 0.0;
        float alpha = s.alpha;
        if (falling) {
            // 坠落至高台并翻转，落地后淡出。
            float drop = VictoryBrush.easeIn(VictoryBrush.span(tau1, 0.0, 9.0));
            // Eased drop from 0 to 1 moves the crown from height 10.6 down to 0.75 on the dais;
            // tick fires EVT_CROWN at tau1 = 9.
            y = Mth.m_14139_(drop, 10.6, 0.75);
            tumble = drop * 1.1;
            // Here alpha restarts from frame.fade(), so the crown fades on its own window after
            // landing instead of with the halves.
            alpha = frame.fade() * (1.0F - VictoryBrush.smooth(VictoryBrush.span(tau1, 9.0, 3.0)));
        } else {
            // 成形后期自上方降入。
            float arrive = VictoryBrush.smooth(VictoryBrush.span(frame.form(), 0.70, 0.30));
            if (arrive <= 0.0F) return;
            // While arriving, the crown descends from 14.6 to its resting height of 10.6.
            y = 10.6 + 4.0 * (1.0 - arrive);
            alpha *= arrive;
        }
        if (alpha <= 0.003F) return;
        double spin = frame.now() * 0.02;
        // While falling, the crown also drifts toward the caster, from z 0.8 to −0.4, which
        // matches where tick bursts on landing.
        Vec3 center = s.world(v(0.0, y, 0.8 + (falling ? -1.2 * VictoryBrush.span(tau1, 0.0, 9.0) : 0.0)));
        // 自转轴随坠落倾倒，冠环绕轴自转。
        Vec3 axisUp = VictoryBrush.rotate(VictoryBrush.UP, s.right, tumble);
        Vec3 a = VictoryBrush.rotate(s.right, axisUp, spin);
        // a and b span the ring's plane, perpendicular to the tilted axis, so the ring stays round
        // as it tumbles.
        Vec3 b = axisUp.m_82537_(a).m_82541_();
        double radius = 0.85;
        // 冠环上每隔一点立一根尖刺，长短交替。
        int spikes = 8;
        Vec3 previousBase = null;
        // k runs 0..16 in steps of π/8, so point 16 coincides with point 0 and closes the ring.
        for (int k = 0; k <= spikes * 2; k++) {
            double angle = k * Math.PI / spikes;
            Vec3 dir = a.m_82490_(Math.cos(angle)).m_82549_(b.m_82490_(Math.sin(angle)));
            Vec3 base = center.m_82549_(dir.m_82490_(radius));
            if (previousBase != null) {
                brush.line(brush.glow, previousBase, base, 0.05, GOLD, 0.9F * alpha * glow);
            }
            previousBase = base;
            // Spikes sit at the eight even k below 16; k = 0, 4, 8 and 12 get the long 0.75 spikes
            // and the others 0.50.
            if ((k & 1) == 0 && k < spikes * 2) {
                Vec3 tip = base.m_82549_(axisUp.m_82490_(k % 4 == 0 ? 0.75 : 0.50));
                brush.line(brush.glow, base, tip, 0.045, BRIGHT, 0.85F * alpha * glow);
                brush.sprite(brush.glow, tip, 0.14, BRIGHT, 0.7F * alpha * glow);
            }
        }
        brush.sprite(brush.glow, center, 1.4, GOLD, 0.18F * alpha);
    }

    /** 将线段裁剪到各裁剪平面的保留侧；完全被裁掉时返回 null。 */
    private static Vec3[] clipSegment(Vec3 a, Vec3 b, int xs, int ys, double maxHeight) {
        // Parametric clipping: the kept part is a + (b − a)t for t in [t0, t1], narrowed by each
        // plane in turn.
        double t0 = 0.0;
        double t1 = 1.0;
        double[] from = { a.f_82479_, a.f_82480_, a.f_82481_ };
        double[] delta = { b.f_82479_ - a.f_82479_, b.f_82480_ - a.f_82480_, b.f_82481_ - a.f_82481_ };
        for (double[] plane : planes(xs, ys, maxHeight)) {
            int axis = (int) plane[0];
            double sign = plane[1];
            double value = plane[2];
            double start = sign * (from[axis] - value);
            double change = sign * delta[axis];
            // A segment parallel to a plane is kept whole if its start is on the kept side and
            // dropped otherwise.
            if (Math.abs(change) < 1e-9) {
                if (start < 0) return null;
                continue;
            }
            // t is where the signed distance reaches 0. Example: y from 1 to 5 against ys = +1
            // gives start −1.65, change 4 and t 0.4125, so only y 2.65..5 is kept.
            double t = -start / change;
            if (change > 0) {
                t0 = Math.max(t0, t);
            } else {
                t1 = Math.min(t1, t);
            }
            // An empty interval means the whole segment is on the cut side.
            if (t0 >= t1) return null;
        }
        return new Vec3[] { a.m_82549_(b.m_82546_(a).m_82490_(t0)), a.m_82549_(b.m_82546_(a).m_82490_(t1)) };
    }

    /** 逐平面裁剪多边形。 */
    private static List<Vec3> clipPolygon(Vec3[] points, int xs, int ys, double maxHeight) {
        // Each plane keeps vertices on the non-negative side and inserts the crossing point on
        // every edge whose ends lie on opposite sides.
        List<Vec3> polygon = new ArrayList<>(List.of(points));
        for (double[] plane : planes(xs, ys, maxHeight)) {
            int axis = (int) plane[0];
            double sign = plane[1];
            double value = plane[2];
            List<Vec3> next = new ArrayList<>();
            for (int i = 0; i < polygon.size(); i++) {
                Vec3 p = polygon.get(i);
                Vec3 q = polygon.get((i + 1) % polygon.size());
                double dp = sign * (coordinate(p, axis) - value);
                double dq = sign * (coordinate(q, axis) - value);
                if (dp >= 0) {
                    next.add(p);
                }
                if ((dp >= 0) != (dq >= 0)) {
                    // dp / (dp − dq) is the fraction along p→q where the signed distance reaches
                    // zero.
                    next.add(p.m_82549_(q.m_82546_(p).m_82490_(dp / (dp - dq))));
                }
            }
            polygon = next;
            // Fewer than three vertices can no longer form a triangle, so the remaining planes are
            // skipped.
            if (polygon.size() < 3) break;
        }
        return polygon;
    }

    /** 裁剪平面 {轴, 方向, 位置}：方向 ×（坐标 − 位置）为负的一侧被裁掉。 */
    private static double[][] planes(int xs, int ys, double maxHeight) {
        List<double[]> planes = new ArrayList<>(3);
        // The sign xs keeps the right half for 1 and the left half for −1.
        if (xs != 0) planes.add(new double[] { 0, xs, 0.0 });
        if (ys != 0) planes.add(new double[] { 1, ys, SECOND_CUT_HEIGHT });
        // The ceiling plane keeps only y ≤ maxHeight, which hides the part of the throne not yet
        // grown.
        if (maxHeight < 50.0) planes.add(new double[] { 1, -1, maxHeight });
        return planes.toArray(new double[0][]);
    }

    private static double coordinate(Vec3 p, int axis) {
        return axis == 0 ? p.f_82479_ : axis == 1 ? p.f_82480_ : p.f_82481_;
    }

    static void tick(VictoryDivineAspectRenderer.Frame frame) {
        State s = state(frame);
        // While forming, tick emits rising motes from random points on the growth rectangle and
        // plays one sound when form reaches 0.999.
        if (!frame.first()) {
            // 成形中：生长边缘上飘起光点。
            if (frame.form() > 0.02F && frame.form() < 0.999F) {
                for (int i = 0; i < 2; i++) {
                    Vec3 at = s.world(v((VictoryDivineAspectRenderer.RANDOM.m_188500_() - 0.5) * 6.0, s.visibleHeight, (VictoryDivineAspectRenderer.RANDOM.m_188500_() - 0.5) * 3.6));
                    VictoryMotes.light(at, new Vec3(0, 0.03, 0), 0.10F, 0.03F, BRIGHT, 0.80F, 16).fadeTo(GOLD);
                }
            }
            if (frame.form() >= 0.999F && frame.cast().fire(EVT_FORMED)) {
                VictoryDivineAspectRenderer.sound(s.origin, SoundEvents.f_12326_, 1.4F, 0.6F);
            }
            return;
        }
        // From here on the cast is in its first cut, so tau1 is a real number.
        double tau1 = frame.t1() - cutDelay(frame);
        if (tau1 >= 0.0 && frame.cast().fire(EVT_CUT_ONE)) {
            // 第一劈：沿劈线向两侧迸出火花。
            VictoryDivineAspectRenderer.sound(s.origin, SoundEvents.f_11668_, 1.2F, 0.5F);
            VictoryDivineAspectRenderer.sound(s.origin, SoundEvents.f_12521_, 1.2F, 0.8F);
            // Forty sparks along the crack at heights 0..9, flung sideways at speeds 0.10–0.40
            // along right with a slight upward push.
            for (int i = 0; i < 40; i++) {
                Vec3 at = s.world(v(0.0, VictoryDivineAspectRenderer.RANDOM.m_188500_() * 9.0, 0.6));
                Vec3 velocity = s.right.m_82490_((VictoryDivineAspectRenderer.RANDOM.m_188499_() ? 1 : -1) * (0.10 + VictoryDivineAspectRenderer.RANDOM.m_188500_() * 0.30)).m_82520_(0.0, 0.05, 0.0);
                VictoryMotes.spawn(1, at, velocity, 0.07F, 0.02F, BRIGHT, 0.95F, 12 + VictoryDivineAspectRenderer.RANDOM.m_188503_(10), true).fadeTo(0xE0561B).physics(0.88F, -0.02F);
            }
        }
        // The threshold 9 matches the end of the crown's drop, and the burst point matches its
        // landing position.
        if (tau1 >= 9.0 && frame.cast().fire(EVT_CROWN)) {
            // 冠冕落地，迸出光爆。
            Vec3 at = s.world(v(0.0, 0.9, -0.4));
            VictoryDivineAspectRenderer.sound(at, SoundEvents.f_144050_, 1.6F, 0.6F);
            VictoryUltimateRenderer.burst(at, 24, 0.25, BRIGHT, GOLD, 16);
        }
        // 11.5 comes after the topple window; in a follow-up the halves barely tilt, so there is
        // no dust.
        if (!frame.followUp() && tau1 >= 11.5 && frame.cast().fire(EVT_LANDED)) {
            // 两半倒地，两侧扬起尘土。
            VictoryDivineAspectRenderer.sound(s.origin, SoundEvents.f_11913_, 1.4F, 0.6F);
            for (int side = -1; side <= 1; side += 2) {
                for (int i = 0; i < 16; i++) {
                    // Dust falls beside each half, 3 to 11 out from the centre and ±1.5 in depth.
                    Vec3 at = s.world(v(side * (3.0 + VictoryDivineAspectRenderer.RANDOM.m_188500_() * 8.0), 0.2, (VictoryDivineAspectRenderer.RANDOM.m_188500_() - 0.5) * 3.0));
                    VictoryMotes.spawn(0, at, new Vec3(0, 0.03, 0), 0.40F, 1.4F, 0x6A5A48, 0.30F, 40, false).physics(0.95F, 0.0F);
                }
            }
        }
        // 倒地后的消散阶段。
        boolean dissolving = !frame.followUp() && tau1 >= 16 && tau1 <= 38;
        // −1 outside the second cut keeps every tau2 threshold below false.
        double tau2 = frame.second() ? frame.t2() - VictoryDivineAspectRenderer.secondCutDelay(frame, s.origin) : -1.0;
        if (tau2 >= 0.0 && frame.cast().fire(EVT_CUT_TWO)) {
            VictoryDivineAspectRenderer.sound(s.origin, SoundEvents.f_11668_, 1.2F, 0.7F);
        }
        if (tau2 >= 8.0 && frame.cast().fire(EVT_SHATTER)) {
            // 第二劈后碎裂：沿随机线段迸出碎片。
            VictoryDivineAspectRenderer.sound(s.origin, SoundEvents.f_11983_, 2.0F, 0.5F);
            VictoryDivineAspectRenderer.sound(s.origin, SoundEvents.f_11913_, 1.5F, 0.7F);
            for (int i = 0; i < 80; i++) {
                // Fragments start at random points on random segments; move places them where that
                // piece is currently drawn.
                Segment segment = SEGMENTS.get(VictoryDivineAspectRenderer.RANDOM.m_188503_(SEGMENTS.size()));
                Vec3 local = segment.a.m_165921_(segment.b, VictoryDivineAspectRenderer.RANDOM.m_188500_());
                Vec3 at = s.world(move(s, local, segment.part, local.f_82479_ < 0.0 ? -1 : 1, local.f_82480_ > SECOND_CUT_HEIGHT ? 1 : -1));
                VictoryMotes.spawn(3, at, VictoryDivineAspectRenderer.randomUnit().m_82490_(0.08), 0.20F, 0.05F, BRIGHT, 0.9F, 24 + VictoryDivineAspectRenderer.RANDOM.m_188503_(20), true).physics(0.93F, -0.004F).spin(0.2F);
            }
        }
        // Ambient motes during the slow dissolve after the topple, or for the 8 ticks after
        // shattering.
        if (dissolving || (tau2 >= 8.0 && tau2 <= 16.0)) {
            for (int i = 0; i < 4; i++) {
                Segment segment = SEGMENTS.get(VictoryDivineAspectRenderer.RANDOM.m_188503_(SEGMENTS.size()));
                Vec3 local = segment.a.m_165921_(segment.b, VictoryDivineAspectRenderer.RANDOM.m_188500_());
                int xs = local.f_82479_ < 0.0 ? -1 : 1;
                // xs is always ±1 here, but before the first cut topple and gap are 0, so move
                // leaves the point in place.
                int ys = s.cut2 ? (local.f_82480_ > SECOND_CUT_HEIGHT ? 1 : -1) : 0;
                Vec3 at = s.world(move(s, local, segment.part, xs, ys));
                VictoryMotes.light(at, new Vec3(0, 0.04, 0), 0.10F, 0.03F, GOLD, 0.80F, 28).fadeTo(BRIGHT).physics(0.96F, 0.001F);
            }
        }
    }
}
