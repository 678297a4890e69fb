/*
 * Draws the visual effects of one themed family as world-space geometry (jade boxes, gabled roofs,
 * gates, seals, clouds) plus two HUD plaques. The world callbacks take a brush and a frame record;
 * they read timing values such as age, progress, fade or phase from the frame, turn them into
 * eased factors, and combine the shared static builders (box, roof, gate, seal, cloud, square,
 * spear, palaceOutline) at positions derived from the frame. Solid surfaces go through
 * brush.matter, and lines, sprites, circles and ground strips go through brush.glow. The class
 * holds only constant colours, so animation comes entirely from the frame's time values.
 * Per-effect variation such as seal glyphs, courtyard facing and cloud jitter comes from the
 * frame's seed.
 */
package com.example.mymod.YingJie.client.fx.family;

import com.example.mymod.YingJie.ascension.FiveQiDomain;
import com.example.mymod.YingJie.client.fx.YingJieBrush;
import com.example.mymod.YingJie.client.fx.YingJieFamily;
import com.example.mymod.YingJie.client.fx.YingJieFrames;
import com.example.mymod.YingJie.client.fx.YingJieShapes;
import com.example.mymod.YingJie.client.fx.motif.SealGlyphs;
import com.example.mymod.client.hud.HudPainter;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The Jade Capital family: gates, palaces, seals and clouds drawn in jade and gilt.
 */
public class JadeCapitalFamily extends YingJieFamily {
    /**
     * Colours are packed as 0xRRGGBB with no alpha byte; alpha is passed separately at every draw
     * call.
     */
    static final int JADE = 0xEEF5EC;
    static final int JADE_SHADE = 0xC9D8CF;
    static final int GILT = 0xFFC94A;
    static final int GILT_LIGHT = 0xFFE9A8;
    static final int AZURE = 0x3F8FD8;
    static final int VERMILION = 0xD4452C;
    static final int CLOUD = 0xFFF8EA;

    /** A shaded box: each pair of faces gets its own shade so the shape reads as mass. */
    static void box(YingJieBrush brush, Vec3 center, Vec3 right, Vec3 up, Vec3 depth,
                    double hx, double hy, double hz, int rgb, float alpha) {
        if (alpha <= 0.003f) return;
        // Turns the unit axes into half-extent vectors. Each face is placed at center plus or
        // minus one of them and spans the other two, so the box measures 2·hx by 2·hy by 2·hz.
        Vec3 x = right.m_82490_(hx);
        Vec3 y = up.m_82490_(hy);
        Vec3 z = depth.m_82490_(hz);
        // Shading is a fixed factor on the base colour: 0.86 for far and east, 0.74 for west and
        // bottom, and the top is blended 30% toward white. The shading follows the passed axes,
        // not the camera or any light.
        int side = YingJieBrush.scale(rgb, 0.86f);
        int dark = YingJieBrush.scale(rgb, 0.74f);
        face(brush, center.m_82549_(z), x, y, rgb, alpha);          // near
        face(brush, center.m_82546_(z), x, y, side, alpha);         // far
        face(brush, center.m_82549_(x), z, y, side, alpha);         // east
        face(brush, center.m_82546_(x), z, y, dark, alpha);         // west
        // Top and bottom are offset along y, so they span x and z instead.
        face(brush, center.m_82549_(y), x, z, YingJieBrush.blend(rgb, 0xFFFFFF, 0.3f), alpha);
        face(brush, center.m_82546_(y), x, z, dark, alpha);
    }

    /**
     * Emits one quad with corners c−a−b, c+a−b, c+a+b and c−a+b, so a and b are half-extents: the
     * quad is 2|a| by 2|b| and centred on c. All four vertices share one colour and alpha.
     */
    private static void face(YingJieBrush brush, Vec3 c, Vec3 a, Vec3 b, int rgb, float alpha) {
        brush.quad(brush.matter,
                c.m_82546_(a).m_82546_(b), rgb, alpha,
                c.m_82549_(a).m_82546_(b), rgb, alpha,
                c.m_82549_(a).m_82549_(b), rgb, alpha,
                c.m_82546_(a).m_82549_(b), rgb, alpha);
    }

    /**
     * A gable cap: two slopes and a ridge line. {@code right}: ridge and eave axis; {@code depth}:
     * slope run direction.
     */
    static void roof(YingJieBrush brush, Vec3 base, Vec3 right, Vec3 depth, double halfWidth,
                     double height, float alpha) {
        // Ten strips per slope. Each strip pairs an eave segment with the same fraction of the
        // shorter ridge, so every slope is a trapezoid.
        int n = 10;
        // Ridge runs along right at the crest height: two endpoints, we stripe along it.
        Vec3 ridgeL = base.m_82549_(YingJieBrush.UP.m_82490_(height)).m_82546_(right.m_82490_(halfWidth * 0.62));
        Vec3 ridgeR = base.m_82549_(YingJieBrush.UP.m_82490_(height)).m_82549_(right.m_82490_(halfWidth * 0.62));
        // side −1 and +1 build the two slopes. Their eaves are pushed 0.35·halfWidth either way
        // along depth, while the ridge stays on the centre line.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 d = depth.m_82490_(side * halfWidth * 0.35);
            for (int i = 0; i < n; i++) {
                double t0 = i / (double) n;
                double t1 = (i + 1) / (double) n;
                // Eaves curl up toward the corners.
                Vec3 e0 = eave(base, right, halfWidth, t0).m_82549_(d);
                Vec3 e1 = eave(base, right, halfWidth, t1).m_82549_(d);
                Vec3 r0 = ridgeL.m_165921_(ridgeR, t0);
                Vec3 r1 = ridgeL.m_165921_(ridgeR, t1);
                // Eave vertices take full AZURE and ridge vertices AZURE scaled by 0.75, so each
                // slope darkens toward the crest.
                brush.quad(brush.matter,
                        e0, AZURE, alpha,
                        e1, AZURE, alpha,
                        r1, YingJieBrush.scale(AZURE, 0.75f), alpha,
                        r0, YingJieBrush.scale(AZURE, 0.75f), alpha);
                // Gilt eave rail.
                brush.line(brush.glow, e0, e1, 0.03, GILT, 0.8f * alpha);
            }
        }
        // The ridge line and its two end sprites are drawn once, after both slopes.
        brush.line(brush.glow, ridgeL, ridgeR, 0.04, GILT_LIGHT, 0.9f * alpha);
        brush.sprite(brush.glow, ridgeL, 0.12, GILT, 0.8f * alpha);
        brush.sprite(brush.glow, ridgeR, 0.12, GILT, 0.8f * alpha);
    }

    /**
     * Maps t in 0..1 to u in −1..1 across the eave and lifts the point by u⁴·0.18·halfWidth. t of
     * 0 or 1 gives the full corner lift (0.18 for halfWidth 1) and t 0.5 gives none. t 0.25 gives
     * u −0.5 and only 1/16 of the corner lift, so the curl stays flat near the middle.
     */
    private static Vec3 eave(Vec3 base, Vec3 right, double halfWidth, double t) {
        double u = t * 2 - 1;
        return base.m_82549_(right.m_82490_(u * halfWidth))
                .m_82549_(YingJieBrush.UP.m_82490_(Math.pow(Math.abs(u), 4) * halfWidth * 0.18));
    }

    /** Gate portal: two pillars, lintel, plaque and roof. */
    static void gate(YingJieBrush brush, Vec3 base, Vec3 right, Vec3 depth,
                     double width, double height, float alpha) {
        if (alpha <= 0.003f) return;
        // Pillar half-thickness is 7% of the width; the lintel depth and the plaque offset are
        // derived from it.
        double pillar = width * 0.07;
        for (int side = -1; side <= 1; side += 2) {
            // Pillar centres sit at ±width/2 and half the height up. With half-height height/2,
            // each pillar stands from the base to the full height.
            Vec3 at = base.m_82549_(right.m_82490_(side * width * 0.5)).m_82549_(YingJieBrush.UP.m_82490_(height * 0.5));
            box(brush, at, right, YingJieBrush.UP, depth, pillar, height * 0.5, pillar, JADE, alpha);
            // A thin gilt line runs the full height of the pillar's centre axis.
            brush.line(brush.glow, at.m_82549_(YingJieBrush.UP.m_82490_(height * 0.5)),
                    at.m_82546_(YingJieBrush.UP.m_82490_(height * 0.5)), 0.015, GILT, 0.3f * alpha);
        }
        // The lintel is centred at 0.92 of the height with half-height 0.05, so it spans 0.87 to
        // 0.97. Its half-width of 0.62·width overhangs the pillar centres at 0.5·width.
        Vec3 lintel = base.m_82549_(YingJieBrush.UP.m_82490_(height * 0.92));
        box(brush, lintel, right, YingJieBrush.UP, depth,
                width * 0.62, height * 0.05, pillar * 0.9, JADE_SHADE, alpha);
        // The gilt rail follows the lintel's top edge across its full half-width.
        brush.line(brush.glow, lintel.m_82549_(right.m_82490_(width * 0.62)).m_82549_(YingJieBrush.UP.m_82490_(height * 0.05)),
                lintel.m_82546_(right.m_82490_(width * 0.62)).m_82549_(YingJieBrush.UP.m_82490_(height * 0.05)),
                0.03, GILT, 0.9f * alpha);
        // Plaque: vermilion field, gilt letter stroke.
        Vec3 plaque = base.m_82549_(YingJieBrush.UP.m_82490_(height * 0.78)).m_82549_(depth.m_82490_(pillar + 0.02));
        // The field's half-extents are 0.14·width by 0.07·height. The gilt stroke spans
        // ±0.1·width, which keeps it inside the field.
        face(brush, plaque, right.m_82490_(width * 0.14), YingJieBrush.UP.m_82490_(height * 0.07), VERMILION, alpha);
        brush.line(brush.glow, plaque.m_82546_(right.m_82490_(width * 0.1)),
                plaque.m_82549_(right.m_82490_(width * 0.1)), 0.02, GILT_LIGHT, 0.8f * alpha);
        // The roof base at 0.98 of the height sits just above the lintel top at 0.97. Its eaves
        // reach 0.7·width to each side, wider than the lintel.
        roof(brush, base.m_82549_(YingJieBrush.UP.m_82490_(height * 0.98)), right, depth,
                width * 0.7, height * 0.2, alpha);
    }

    /** Jade seal: a double gilt border plus glyph strokes chosen by the seed. */
    static void seal(YingJieBrush brush, Vec3 center, Vec3 a, Vec3 b, double size, float alpha, long seed) {
        // A size of zero or less draws nothing, so callers can pass an eased size before that
        // value turns positive.
        if (alpha <= 0.003f || size <= 0) return;
        double h = size * 0.5;
        // The jade backing fills the whole square, with half-size h along both a and b, at 85% of
        // the alpha.
        face(brush, center, a.m_82490_(h), b.m_82490_(h), JADE, 0.85f * alpha);
        // k=0 draws the outer border at full half-size and width 0.04·size. k=1 draws an inner
        // border at 86% of that size and width 0.015·size, which makes the double frame.
        for (int k = 0; k < 2; k++) {
            double s = h * (k == 0 ? 1.0 : 0.86);
            Vec3 p0 = center.m_82549_(a.m_82490_(-s)).m_82549_(b.m_82490_(-s));
            Vec3 p1 = center.m_82549_(a.m_82490_(s)).m_82549_(b.m_82490_(-s));
            Vec3 p2 = center.m_82549_(a.m_82490_(s)).m_82549_(b.m_82490_(s));
            Vec3 p3 = center.m_82549_(a.m_82490_(-s)).m_82549_(b.m_82490_(s));
            double w = size * (k == 0 ? 0.04 : 0.015);
            brush.line(brush.glow, p0, p1, w, GILT, alpha);
            brush.line(brush.glow, p1, p2, w, GILT, alpha);
            brush.line(brush.glow, p2, p3, w, GILT, alpha);
            brush.line(brush.glow, p3, p0, w, GILT, alpha);
        }
        // A glyph is a flat array of x,y pairs, and consecutive points are joined. A 6-float
        // polyline runs j=0 and j=2, giving two segments; the j+3 bound also stops before an odd
        // trailing value. A coordinate of 0.5 maps to the centre, and 0 or 1 maps to ±0.35·size
        // along a or b.
        for (float[] polyline : SealGlyphs.seal(seed)) {
            for (int j = 0; j + 3 < polyline.length; j += 2) {
                Vec3 p = center.m_82549_(a.m_82490_((polyline[j] - 0.5) * size * 0.7))
                        .m_82549_(b.m_82490_((polyline[j + 1] - 0.5) * size * 0.7));
                Vec3 q = center.m_82549_(a.m_82490_((polyline[j + 2] - 0.5) * size * 0.7))
                        .m_82549_(b.m_82490_((polyline[j + 3] - 0.5) * size * 0.7));
                brush.line(brush.glow, p, q, size * 0.03, GILT_LIGHT, alpha);
            }
        }
        // A broad, faint gilt glow (0.8·size, 20% alpha) is laid over the whole seal.
        brush.sprite(brush.glow, center, size * 0.8, GILT, 0.2f * alpha);
    }

    /** Three overlapping puffs with gilt rim arcs drawn in the camera-upright plane. */
    static void cloud(YingJieBrush brush, Vec3 center, Vec3 right, double size, float alpha) {
        if (alpha <= 0.003f) return;
        // Only the first two upright axes are used here, as the plane of the rim arcs.
        Vec3[] b = brush.upright(center);
        // Each row is {offset along right, offset up, radius}, all as fractions of size. The
        // middle puff is the largest and sits 0.18 higher.
        double[][] puffs = {{-0.55, 0.0, 0.42}, {0.0, 0.18, 0.55}, {0.55, 0.0, 0.4}};
        for (double[] puff : puffs) {
            Vec3 at = center.m_82549_(right.m_82490_(puff[0] * size)).m_82549_(YingJieBrush.UP.m_82490_(puff[1] * size));
            // The puff radius feeds both blob sizes, 0.6 and 1.0 times radius·size. For the middle
            // puff at size 1 that gives 0.33 and 0.55.
            brush.blob(brush.matter, at, puff[2] * size * 0.6, puff[2] * size, CLOUD, 0.55f * alpha);
            // The arc runs from 0.1π to 0.9π at 85% of the puff radius, so it is a partial ring
            // rather than a full circle.
            brush.circle(brush.glow, at, b[0], b[1], puff[2] * size * 0.85, size * 0.02,
                    Math.PI * 0.1, Math.PI * 0.9, GILT, 0.5f * alpha);
        }
    }

    // ---- Luo ----
    @Override
    public void luo(YingJieBrush brush, YingJieFrames.Luo frame) {
        // alive falls from 1 to 0 as the frame fades, and it scales every wake plate.
        float alive = 1.0f - frame.fade();
        // Wake: jade plates with gilt edges on every other trail point, fading toward the tail.
        List<Vec3> trail = frame.trail();
        // Walks back from the last trail point two entries at a time; k counts the plates drawn.
        // t=1−k/7 reaches 0 at k=7, so at most seven plates are drawn, at strengths 1 down to 1/7,
        // whatever the trail length.
        for (int i = trail.size() - 1, k = 0; i >= 0; i -= 2, k++) {
            float t = 1.0f - k / 7f;
            if (t <= 0) break;
            Vec3 at = trail.get(i).m_82520_(0, -0.25, 0);
            // The plate faces along the step to the following point. The last point has no
            // following point, so it uses the frame's direction.
            Vec3 dir = (i + 1 < trail.size()) ? trail.get(i + 1).m_82546_(trail.get(i)) : frame.direction();
            Vec3 f = YingJieBrush.horizontal(dir);
            Vec3 r = YingJieBrush.right(f);
            // Plates are 0.64 across the path and 0.32 along it. The gilt edge lies on the +f
            // side.
            face(brush, at, r.m_82490_(0.32), f.m_82490_(0.16), JADE, 0.55f * t * alive);
            brush.line(brush.glow, at.m_82549_(r.m_82490_(0.32)).m_82549_(f.m_82490_(0.16)),
                    at.m_82546_(r.m_82490_(0.32)).m_82549_(f.m_82490_(0.16)), 0.02, GILT, 0.8f * t * alive);
        }
        // The spear is drawn only while fade is exactly zero; once fading starts, only the wake
        // remains.
        if (frame.fade() > 0) return;
        spear(brush, frame.position(), frame.direction(), 1.0f, frame.guided());
    }

    /** The spear shape, shared by the spear effects. */
    private static void spear(YingJieBrush brush, Vec3 position, Vec3 direction, float alpha, boolean guided) {
        // All positions below are local: z runs along direction, and x and y lie across it.
        YingJieShapes.Local l = YingJieShapes.Local.along(position, direction);
        // Shaft: shaded jade rod along z.
        box(brush, l.at(0, 0, -1.0), l.x(), l.y(), l.z(), 0.035, 0.035, 1.35, JADE, alpha);
        // The shaft box above is centred at z −1.0 with half-length 1.35, so it spans −2.35 to
        // 0.35, just behind the guard at 0.38. This gilt core line runs from 0.3 to −2.3.
        brush.line(brush.glow, l.at(0, 0, 0.3), l.at(0, 0, -2.3), 0.012, GILT, 0.8f * alpha);
        // Guard bar.
        box(brush, l.at(0, 0, 0.38), l.x(), l.y(), l.z(), 0.2, 0.05, 0.05, GILT, alpha);
        brush.sprite(brush.glow, l.at(0, 0, 0.38), 0.3, GILT, 0.5f * alpha);
        // Head: lenticular blade in two crossed planes, tip at +1.42.
        for (int plane = 0; plane < 2; plane++) {
            // Plane 0 uses local x and plane 1 local y as the blade's width axis, so the head is
            // two crossed lenses.
            Vec3 across = plane == 0 ? l.x() : l.y();
            Vec3[] rim = new Vec3[9];
            for (int i = 0; i < rim.length; i++) {
                // t sweeps 0..2π over nine points. along=(1−cos t)/2 is 0 at t=0, 1 at π and 0
                // again at 2π, while sin t changes sign at π. The first half therefore traces one
                // edge from base to point and the second half the other edge back.
                // sin(π·along^0.8) pinches the width to zero at both ends; at t=π/2 the offset is
                // about 0.146.
                double t = i / (double) (rim.length - 1) * 6.2831855f;
                double along = (1 - Math.cos(t)) * 0.5; // 0 at the base -> 1 at the point
                rim[i] = l.at(0, 0, 0.42 + along * 1.0)
                        .m_82549_(across.m_82490_(Math.sin(t) * 0.15 * Math.sin(Math.PI * Math.pow(along, 0.8))));
            }
            // The fan is centred at z 0.8, inside the lens, and spans all nine rim points.
            brush.fan(brush.matter, l.at(0, 0, 0.8), rim, rim.length,
                    JADE, alpha, JADE_SHADE, alpha);
            // Eight gilt segments outline the rim; its first and last points meet at the base, so
            // the outline closes.
            for (int i = 0; i < rim.length - 1; i++) {
                brush.line(brush.glow, rim[i], rim[i + 1], 0.012, GILT, 0.8f * alpha);
            }
        }
        brush.sprite(brush.glow, l.at(0, 0, 1.4), 0.35, GILT_LIGHT, 0.6f * alpha);
        // Guided spears add an azure ring around the guard.
        if (guided) {
            brush.circle(brush.glow, l.at(0, 0, 0.38), l.x(), l.y(), 0.4, 0.015, AZURE, 0.8f * alpha);
        }
    }

    // ---- Luo impact ----
    @Override
    public void luoImpact(YingJieBrush brush, YingJieFrames.LuoImpact frame) {
        float age = frame.age();
        Vec3 p = frame.position();
        // Only axes 0 and 2 are used: 0 spans the doorway and 2 is the direction the leaves swing
        // toward.
        Vec3[] b = brush.upright(p);
        // Two door leaves swing open, then close again.
        float open = YingJieBrush.easeOut(age / 4f) * (1 - YingJieBrush.smooth((age - 6) / 6f));
        float fade = 1 - YingJieBrush.smooth((age - 7) / 9f);
        for (int side = -1; side <= 1; side += 2) {
            // At full open the swing reaches 1.3 radians.
            double angle = open * 1.3;
            Vec3 hinge = p.m_82549_(b[0].m_82490_(side * 0.55));
            // At angle 0 the leaf vector is −side·0.55 along b[0], so it reaches from its hinge at
            // side·0.55 exactly to p and the two leaves meet closed. As the angle grows, the leaf
            // rotates about its hinge toward −b[2].
            Vec3 leaf = b[0].m_82490_(-side * Math.cos(angle)).m_82549_(b[2].m_82490_(-Math.sin(angle))).m_82490_(0.55);
            Vec3 c = hinge.m_82549_(leaf.m_82490_(0.5));
            // The face is centred halfway along the leaf with half-extents leaf/2 and 0.7 up. It
            // therefore spans hinge to leaf tip and is 1.4 tall, and the two gilt lines edge its
            // top and bottom.
            face(brush, c, leaf.m_82490_(0.5), YingJieBrush.UP.m_82490_(0.7), JADE, 0.85f * fade);
            brush.line(brush.glow, hinge.m_82520_(0, 0.7, 0), hinge.m_82549_(leaf).m_82520_(0, 0.7, 0), 0.02, GILT, fade);
            brush.line(brush.glow, hinge.m_82492_(0, 0.7, 0), hinge.m_82549_(leaf).m_82492_(0, 0.7, 0), 0.02, GILT, fade);
        }
        // The centre glow follows open, so it dims as the doors close.
        brush.sprite(brush.glow, p, 1.2, GILT_LIGHT, 0.6f * open);
        // The jade seal drops to the ground with a spreading ring beneath.
        float drop = YingJieBrush.easeOutBack((age - 3) / 4f);
        // The seal appears from age 3 and settles over about 4 ticks.
        if (drop > 0) {
            Vec3 ground = p.m_82520_(0, -0.9, 0);
            // The seal sits 1.2·(1−min(1, drop)) above a ground point 0.9 below p. The min keeps
            // it from sinking below that point when drop overshoots 1.
            seal(brush, ground.m_82520_(0, 1.2 * (1 - Math.min(1f, drop)), 0), YingJieBrush.X, YingJieBrush.Z,
                    1.2, fade, frame.seed());
            // The ground ring widens from 0.5 toward 2.7 over ten ticks starting at age 3.
            brush.circle(brush.glow, ground, YingJieBrush.X, YingJieBrush.Z,
                    0.5 + 2.2 * YingJieBrush.easeOut((age - 3) / 10f), 0.05, GILT, 0.7f * fade);
        }
    }

    // ---- BingJie ----
    @Override
    public void bingJie(YingJieBrush brush, YingJieFrames.BingJie frame) {
        float age = frame.age();
        // Everything is lifted 0.05 above the centre, and layers step up by further hundredths so
        // overlapping ground pieces stay apart.
        Vec3 c = frame.center().m_82520_(0, 0.05, 0);
        float closing = frame.closing();
        // closing is multiplied by 1.2, so the courtyard fades ahead of closing reaching 1.
        float fade = 1.0f - YingJieBrush.smooth(closing * 1.2f);
        // Returns only when the courtyard has faded and closing has finished.
        if (fade <= 0.003f && closing >= 1.0f) return;
        long seed = frame.seed();
        // surge ramps from 0 at two thirds of progress toward 1 at the end; for example, progress
        // 0.8 gives 0.4.
        float surge = frame.progress() > 0.6666667f ? (frame.progress() - 0.6666667f) * 3.0f : 0f;
        // A distance below 56 counts as near, which brings denser posts and the cloud ring.
        boolean near = frame.distance() < 56;
        // The seeded hash is scaled by a quarter turn; the square layout looks the same after a
        // quarter turn.
        double facing = YingJieBrush.hash(seed, 1) * Math.PI * 0.5;
        Vec3 ax = new Vec3(Math.cos(facing), 0, Math.sin(facing)); // the building's facing
        // az is ax turned a quarter in the horizontal plane, so together they are the square's
        // axes.
        Vec3 az = new Vec3(-ax.f_82481_, 0, ax.f_82479_);

        // 1. Three nested gilt squares draw in, staggered.
        double[] halves = {6.8, 5.2, 3.4};
        for (int k = 0; k < halves.length; k++) {
            // Square k starts at age 3k, eases in over 10 ticks and grows from 60% to full size.
            // Its alpha drops by 0.15 per ring inward.
            float draw = YingJieBrush.easeOut((age - k * 3) / 10f);
            if (draw <= 0) continue;
            double h = halves[k] * (0.6 + 0.4 * draw);
            square(brush, c.m_82520_(0, 0.01 * k, 0), ax, az, h, k == 0 ? 0.08 : 0.04, GILT,
                    (0.85f - k * 0.15f) * fade * draw);
        }
        // Translucent terrace plates along each side.
        float stamp = YingJieBrush.smooth((age - 4) / 10f) * fade;
        // s picks a side: even s uses ax as the outward axis and odd s uses az. s 0 and 1 lie on
        // the positive side and 2 and 3 on the negative, so the four values cover all sides; rails
        // and gates reuse this scheme.
        for (int s = 0; s < 4; s++) {
            Vec3 e = s % 2 == 0 ? ax : az;
            Vec3 t = s % 2 == 0 ? az : ax;
            double sign = s < 2 ? 1 : -1;
            Vec3 mid = c.m_82549_(e.m_82490_(sign * 6.0));
            // Each terrace plate is centred 6.0 out, with half-extents 0.8 outward and 6.8 along
            // the side, so it reaches the outer square at 6.8.
            face(brush, mid.m_82520_(0, 0.005, 0), e.m_82490_(0.8), t.m_82490_(6.8), JADE, 0.22f * stamp);
        }

        // 2. Central seal grows in and brightens in the final third.
        seal(brush, c.m_82520_(0, 0.03, 0), ax, az, 2.4 * YingJieBrush.easeOutBack((age - 6) / 6f),
                fade * (0.9f + 0.1f * surge), seed);
        // The centre glow rises from 0.12 to 0.42 alpha as surge goes to 1.
        brush.sprite(brush.glow, c.m_82520_(0, 0.4, 0), 2.0, GILT, (0.12f + 0.3f * surge) * fade);

        // 3. Perimeter: jade posts and a gilt rail on each side, leaving a gap for the gate;
        //    more posts when near.
        float rail = YingJieBrush.smooth((age - 8f) / 10f) * fade;
        // Posts and rails start at age 8. Post height scales with rail, so the posts grow up from
        // the ground.
        if (rail > 0) {
            // With 10 posts u steps by 1.36, and i=4, 5, 6 (−1.36, 0, 1.36) fall inside the 1.4
            // gate gap, leaving 8 posts per side. With 5 posts u steps by 2.72, so only i=2 and 3
            // (±1.36) are skipped, leaving 4.
            int posts = near ? 10 : 5;
            for (int s = 0; s < 4; s++) {
                Vec3 e = s % 2 == 0 ? ax : az;
                Vec3 t = s % 2 == 0 ? az : ax;
                double sign = s < 2 ? 1 : -1;
                Vec3 edge = c.m_82549_(e.m_82490_(sign * 6.8));
                for (int i = 0; i <= posts; i++) {
                    double u = (i / (double) posts * 2 - 1) * 6.8;
                    if (Math.abs(u) < 1.4) continue; // gate gap
                    Vec3 base = edge.m_82549_(t.m_82490_(u));
                    // The box centre is 0.35·rail up with half-height 0.35·rail, so the post
                    // bottom stays on the ground at every stage of growth.
                    box(brush, base.m_82520_(0, 0.35 * rail, 0), e, YingJieBrush.UP, t,
                            0.07, 0.35 * rail, 0.07, JADE, fade);
                }
                // Rail along the perimeter.
                for (int side = -1; side <= 1; side += 2) {
                    // Two rail runs per side go from ±1.4 to ±6.8, matching the gate gap.
                    Vec3 a = edge.m_82549_(t.m_82490_(side * 1.4)).m_82520_(0, 0.62 * rail, 0);
                    Vec3 b = edge.m_82549_(t.m_82490_(side * 6.8)).m_82520_(0, 0.62 * rail, 0);
                    brush.line(brush.glow, a, b, 0.025, GILT, 0.75f * rail);
                }
            }
        }

        // 4. Gates rise from below on each side, one after another.
        for (int s = 0; s < 4; s++) {
            // Gate s starts rising at age 12+2s, so the four sides follow two ticks apart. The 1.5
            // factor on closing makes the gates drop out faster than the rest fades.
            float rise = YingJieBrush.easeOutBack((age - 12f - s * 2f) / 10f) * (1 - YingJieBrush.smooth(closing * 1.5f));
            if (rise <= 0) continue;
            Vec3 e = s % 2 == 0 ? ax : az;
            Vec3 t = s % 2 == 0 ? az : ax;
            double sign = s < 2 ? 1 : -1;
            // Until rise reaches 1 the gate is sunk up to 3.2 below the edge; the min stops it
            // rising above the edge on overshoot.
            Vec3 base = c.m_82549_(e.m_82490_(sign * 6.8)).m_82520_(0, -3.2 * (1 - Math.min(1f, rise)), 0);
            // The gate's width axis runs along the side, and its depth points outward as e times
            // sign.
            gate(brush, base, t, e.m_82490_(sign), 2.6, 3.0, fade);
        }

        // 5. Clouds drifting around the courtyard, only when near.
        if (near) {
            // Sixteen clouds are evenly spaced with a small seeded jitter and drift slowly around;
            // cloud i fades in from age 6+i.
            for (int i = 0; i < 16; i++) {
                double angle = age * 0.004 + i * 6.2831855f / 16.0 + YingJieBrush.hash(seed, 50 + i) * 0.2;
                double radius = 9.4 + YingJieBrush.hash(seed, 70 + i) * 0.8;
                Vec3 at = c.m_82520_(Math.cos(angle) * radius,
                        0.35 + YingJieBrush.hash(seed, 90 + i) * 0.4 + Math.sin(age * 0.03 + i) * 0.08,
                        Math.sin(angle) * radius);
                // The cloud's right axis is the circle's tangent, so its puffs line up along the
                // path.
                cloud(brush, at, new Vec3(-Math.sin(angle), 0, Math.cos(angle)),
                        0.9 + YingJieBrush.hash(seed, 110 + i) * 0.4,
                        0.8f * fade * YingJieBrush.smooth((age - 6 - i) / 10f));
            }
        }

        // 6. Phase breaths: a square wave of light rolls every 30 ticks.
        int beat = (int) (age / 30f);
        float since = age - beat * 30f;
        // beat counts whole 30-tick periods. A pulse plays during the first 16 ticks of each
        // period from the second one on, and never after the frame's duration; for example, age 45
        // gives beat 1, since 15 and t 0.9375.
        if (beat >= 1 && since < 16 && age <= frame.duration()) {
            float t = since / 16f;
            // The pulse square grows from half-size 1.2 to 6.8, the outer square's size, while its
            // alpha drops to 0.
            square(brush, c.m_82520_(0, 0.04, 0), ax, az, 1.2 + 5.6 * YingJieBrush.easeOut(t), 0.12, GILT_LIGHT,
                    0.55f * (1 - t) * fade);
        }
    }

    /**
     * Outlines a square of half-size h in the ax–az plane with four ground strips of the given
     * width. The strips join the corners p0, p1, p2, p3 in order and back to p0, so the outline
     * closes.
     */
    private static void square(YingJieBrush brush, Vec3 c, Vec3 ax, Vec3 az, double h, double width,
                               int rgb, float alpha) {
        Vec3 p0 = c.m_82549_(ax.m_82490_(-h)).m_82549_(az.m_82490_(-h));
        Vec3 p1 = c.m_82549_(ax.m_82490_(h)).m_82549_(az.m_82490_(-h));
        Vec3 p2 = c.m_82549_(ax.m_82490_(h)).m_82549_(az.m_82490_(h));
        Vec3 p3 = c.m_82549_(ax.m_82490_(-h)).m_82549_(az.m_82490_(h));
        brush.groundStrip(brush.glow, p0, p1, width, width, rgb, alpha, rgb, alpha);
        brush.groundStrip(brush.glow, p1, p2, width, width, rgb, alpha, rgb, alpha);
        brush.groundStrip(brush.glow, p2, p3, width, width, rgb, alpha, rgb, alpha);
        brush.groundStrip(brush.glow, p3, p0, width, width, rgb, alpha, rgb, alpha);
    }

    // ---- Combo ----
    @Override
    public void combo(YingJieBrush brush, YingJieFrames.Combo frame) {
        float p = frame.progress();
        Vec3 f = frame.forward();
        Vec3 r = YingJieBrush.right(f);
        // Fades out over the second half of the step.
        float fade = 1.0f - YingJieBrush.smooth((p - 0.45f) / 0.55f);
        // fade holds at 1 until progress 0.45 and falls over the rest of the step. sweep uses the
        // first 30% of progress to carry the blade through its arc.
        float sweep = YingJieBrush.easeOut(p / 0.3f);
        switch (frame.step()) {
            // Steps 0 and 1 are mirrored cuts. Step 1 sits lower, is larger, and sweeps from the
            // opposite side with the opposite roll.
            case 0, 1 -> {
                // Crescent cuts: a jade blade sweep with three gilt trailing arcs.
                boolean second = frame.step() == 1;
                Vec3 center = frame.origin().m_82520_(0, second ? 1.0 : 1.25, 0).m_82549_(f.m_82490_(0.2));
                double radius = second ? 2.9 : 2.5;
                double roll = second ? -0.3 : 0.45;
                double from = second ? -1.3 : 1.25, to = second ? 1.35 : -1.25;
                // The solid crescent's trailing end lags sweep by 0.7. The three gilt arcs lag by
                // only 0.5 and stand 0.36, 0.50 and 0.64 outside the radius.
                YingJieShapes.crescent(brush, brush.matter, center, f, r, YingJieBrush.UP, radius, roll,
                        from, to, sweep, sweep - 0.7f, 0.3, JADE, JADE_SHADE, 0.85f * fade, 26);
                for (int k = 0; k < 3; k++) {
                    YingJieShapes.crescent(brush, brush.glow, center, f, r, YingJieBrush.UP,
                            radius + 0.36 + k * 0.14, roll, from, to, sweep, sweep - 0.5f, 0.018,
                            GILT_LIGHT, GILT, 0.8f * fade, 22);
                }
            }
            case 2 -> {
                // Thrust: crossed jade slabs extend forward between two gilt rails.
                Vec3 start = frame.origin().m_82520_(0, 1.05, 0).m_82549_(f.m_82490_(0.5));
                // A reach below 0.8 is raised to 0.8, so the thrust always has length.
                Vec3 end = start.m_82549_(f.m_82490_(Math.max(0.8, frame.reach())));
                // go carries the tip to its full reach over the first 20% of progress.
                float go = YingJieBrush.easeOut(p / 0.2f);
                Vec3 tip = start.m_165921_(end, go);
                double half = 0.16;
                // The two slabs share start and tip but use UP and r as their cross axis, so they
                // cross each other.
                brush.slab(brush.matter, start, tip, YingJieBrush.UP, 0.05, half, 0.03, JADE_SHADE,
                        0.3f * fade, JADE, 0.9f * fade);
                brush.slab(brush.matter, start, tip, r, 0.05, half, 0.03, JADE_SHADE,
                        0.3f * fade, JADE, 0.9f * fade);
                for (int side = -1; side <= 1; side += 2) {
                    Vec3 o = r.m_82490_(side * 0.5).m_82520_(0, -0.35, 0);
                    brush.line(brush.glow, start.m_82549_(o), tip.m_82549_(o), 0.02, GILT, 0.8f * fade);
                    // Rail posts appear as the thrust passes them.
                    for (int i = 0; i <= 5 && i / 5f <= go; i++) {
                        // Post i stands at fraction i/5 of the full reach and appears only once go
                        // reaches it; go 0.5 shows posts 0, 1 and 2.
                        Vec3 post = start.m_165921_(end, i / 5.0).m_82549_(o);
                        brush.line(brush.glow, post, post.m_82520_(0, -0.3, 0), 0.015, GILT, 0.7f * fade);
                    }
                }
                brush.sprite(brush.glow, tip, 0.5, GILT_LIGHT, 0.8f * fade);
            }
            // Any step other than 0, 1 and 2 plays this finisher.
            default -> {
                // A gate rises ahead, a streak drives through it and a seal lands beyond.
                Vec3 base = frame.origin().m_82549_(f.m_82490_(2.4));
                // The gate rises from 2 below over the first 22% of progress and fades out between
                // 0.55 and 0.9.
                float rise = YingJieBrush.easeOutBack(p / 0.22f);
                float gateFade = 1.0f - YingJieBrush.smooth((p - 0.55f) / 0.35f);
                // The gate's depth axis is −f, pointing back toward the origin.
                gate(brush, base.m_82520_(0, -2.0 * (1 - Math.min(1f, rise)), 0), r, f.m_82490_(-1),
                        2.6, 3.2, gateFade);
                // The press: a quick streak through the gate toward the landing point.
                float thrust = YingJieBrush.smooth((p - 0.18f) / 0.14f);
                if (thrust > 0) {
                    // The streak runs from just in front of the gate's middle to a point 4.8 ahead
                    // and grows between progress 0.18 and 0.32. A wide faint line and a narrow
                    // bright one are stacked.
                    Vec3 s = base.m_82520_(0, 1.3, 0).m_82546_(f.m_82490_(0.4));
                    Vec3 e = frame.origin().m_82549_(f.m_82490_(4.8)).m_82520_(0, 0.8, 0);
                    brush.line(brush.glow, s, s.m_165921_(e, thrust), 0.35, GILT, 0.35f * fade);
                    brush.line(brush.glow, s, s.m_165921_(e, thrust), 0.08, GILT_LIGHT, 0.95f * fade);
                }
                // The seal lands 3.6 ahead once progress passes 0.3. Its axes r and f lay it flat
                // on the ground.
                float land = YingJieBrush.smooth((p - 0.3f) / 0.1f);
                if (land > 0) {
                    Vec3 g = frame.origin().m_82549_(f.m_82490_(3.6)).m_82520_(0, 0.05, 0);
                    seal(brush, g, r, f, 2.6 * YingJieBrush.easeOutBack(land), fade, frame.seed());
                    square(brush, g, r, f, 1.3 + 2.6 * YingJieBrush.easeOut((p - 0.3f) / 0.6f), 0.06, GILT,
                            0.7f * fade);
                }
            }
        }
    }

    // ---- Gefa ----
    @Override
    public void gefa(YingJieBrush brush, YingJieFrames.Gefa frame) {
        float age = frame.age();
        Vec3 f = frame.forward();
        Vec3 r = YingJieBrush.right(f);
        // c floats 0.7 ahead of the feet and 1.05 above them.
        Vec3 c = frame.feet().m_82549_(f.m_82490_(0.7)).m_82520_(0, 1.05, 0); // anchor point floats ahead
        // The slats rise over about 2.2 ticks. shatter runs from age 5.5 to 10.5 and fade from 7
        // to 13.
        float rise = YingJieBrush.easeOutBack(age / 2.2f);
        float shatter = YingJieBrush.smooth((age - 5.5f) / 5.0f);
        float fade = 1 - YingJieBrush.smooth((age - 7) / 6f);
        // The tablet is drawn while shatter is under 0.5, with alpha 1−2·shatter going from 1 to
        // 0. Shards start as soon as shatter is positive, so the two overlap briefly.
        if (shatter < 0.5f) {
            // Five jade slats rise into a tablet with a seal on its face.
            for (int i = 0; i < 5; i++) {
                // Five slats sit at −0.34, −0.17, 0, 0.17 and 0.34 across and rise from 0.5 below
                // as rise completes.
                Vec3 at = c.m_82549_(r.m_82490_((i - 2) * 0.17)).m_82520_(0, -0.5 * (1 - Math.min(1f, rise)), 0);
                box(brush, at, r, YingJieBrush.UP, f, 0.075, 0.55, 0.02, JADE, 1 - shatter * 2);
            }
            // The seal's second axis is −UP, so higher glyph coordinates land lower on the tablet.
            // It sits 0.04 from c along −f.
            seal(brush, c.m_82546_(f.m_82490_(0.04)).m_82520_(0, 0.1, 0), r, YingJieBrush.UP.m_82490_(-1),
                    0.42, 1 - shatter * 2, frame.seed());
            brush.sprite(brush.glow, c.m_82546_(f.m_82490_(0.05)), 0.6, GILT,
                    0.15f * (1 - YingJieBrush.smooth(age / 4f)));
        }
        if (shatter > 0) {
            // Fourteen shards fly out along seeded directions pushed at least 0.3 backward along
            // −f. They also drop by 0.6·shatter², so their paths curve down.
            for (int i = 0; i < 14; i++) {
                Vec3 dir = r.m_82490_(YingJieBrush.signedHash(frame.seed(), i))
                        .m_82549_(YingJieBrush.UP.m_82490_(YingJieBrush.signedHash(frame.seed(), i + 20) * 0.8))
                        .m_82549_(f.m_82490_(-0.3 - YingJieBrush.hash(frame.seed(), i + 40) * 0.5));
                Vec3 at = c.m_82549_(dir.m_82490_(shatter * 1.2)).m_82520_(0, -shatter * shatter * 0.6, 0);
                double s = 0.05 + YingJieBrush.hash(frame.seed(), i + 60) * 0.05;
                face(brush, at, r.m_82490_(s), YingJieBrush.UP.m_82490_(s * 1.4), JADE, fade);
                brush.sprite(brush.glow, at, s * 3, GILT_LIGHT, 0.5f * fade);
            }
        }
    }

    // ---- Flowers ----
    @Override
    public void flowers(YingJieBrush brush, YingJieFrames.Flowers frame) {
        boolean crowned = frame.crowned();
        float time = frame.time();
        for (int i = 0; i < 3; i++) {
            // Bit i of the mask shows flower i; an unset bit leaves a gap instead of shifting the
            // others.
            if ((frame.mask() & (1 << i)) == 0) continue;
            // The flowers sit a third of a turn apart and orbit slowly with time. Crowned widens
            // the orbit from 0.45 to 0.72 and lifts them from 2.35 to 2.9.
            double angle = time * 0.025 + i * 6.2831855f / 3.0;
            double radius = crowned ? 0.72 : 0.45;
            Vec3 at = frame.feet().m_82520_(Math.cos(angle) * radius,
                    (crowned ? 2.9 : 2.35) + Math.sin(time * 0.07 + i) * 0.06,
                    Math.sin(angle) * radius);
            // Jade base plate under a gilt lotus.
            face(brush, at.m_82520_(0, -0.04, 0), YingJieBrush.X.m_82490_(0.2), YingJieBrush.Z.m_82490_(0.2),
                    JADE, 0.7f);
            // The lotus comes from the shared helper at the orbit angle and is larger when
            // crowned.
            HeritageFamily.drawLotus(brush, at, angle, crowned ? 0.30 : 0.22, GILT, 0.95f);
        }
        if (crowned) {
            // Crowned adds a gilt square just under the flowers.
            square(brush, frame.feet().m_82520_(0, 2.75, 0), YingJieBrush.X, YingJieBrush.Z, 0.8, 0.02,
                    GILT, 0.7f);
        }
    }

    // ---- Spear ----
    @Override
    public void spear(YingJieBrush brush, YingJieFrames.Spear frame) {
        float age = frame.age();
        // The frame's qi colour id is converted to RGB by the shared helper.
        int qi = HeritageFamily.qiColor(frame.qiColor());
        // A spear in flight draws the shared spear shape plus a glow in its qi colour, then
        // returns.
        if (!frame.embedded()) {
            spear(brush, frame.position(), frame.direction(), 1.0f, false);
            brush.sprite(brush.glow, frame.position(), 0.5, qi, 0.4f);
            return;
        }
        // Embedded: a small jade tomb on the floor below the impact point.
        Vec3 base = new Vec3(frame.position().f_82479_, Math.floor(frame.position().f_82480_) + 0.02,
                frame.position().f_82481_);
        // The tomb stands on the block floor under the impact (y floored, plus 0.02) and faces the
        // spear's horizontal direction. A near-vertical spear has almost no horizontal part, so X
        // is used instead.
        Vec3 face = YingJieBrush.horizontal(frame.direction());
        if (face.m_82556_() < 1.0e-4) face = YingJieBrush.X;
        Vec3 side = YingJieBrush.right(face);
        // Plinth.
        box(brush, base.m_82520_(0, 0.12, 0), side, YingJieBrush.UP, face, 0.42, 0.12, 0.28, JADE_SHADE, 0.95f);
        // Body.
        box(brush, base.m_82520_(0, 1.05, 0), side, YingJieBrush.UP, face, 0.26, 0.82, 0.1, JADE, 0.95f);
        // The plinth spans 0 to 0.24 and the body 0.23 to 1.87, so the roof base at 1.87 caps the
        // body.
        roof(brush, base.m_82520_(0, 1.87, 0), side, face, 0.42, 0.16, 0.95f);
        // Two qi-coloured strokes inscribed on the body.
        for (int k = -1; k <= 1; k += 2) {
            // The body's half-depth along face is 0.1, so strokes at ±0.11 sit just off its front
            // and back.
            Vec3 at = base.m_82520_(0, 1.1, 0).m_82549_(face.m_82490_(k * 0.11));
            brush.line(brush.glow, at.m_82520_(0, 0.55, 0), at.m_82520_(0, -0.55, 0), 0.03, qi, 0.9f);
        }
        brush.sprite(brush.glow, base.m_82520_(0, 2.1, 0), 0.4, qi, 0.5f + 0.2f * Mth.m_14031_(age * 0.1f));
    }

    // ---- Qi domain: cloud bridges between the nodes ----
    @Override
    public void qiDomain(YingJieBrush brush, YingJieFrames.QiDomain frame) {
        float time = frame.time();
        // order lists node indices around the rim. Each entry is bridged to the next, and the
        // modulo joins the last back to the first, closing the loop.
        int[] order = HeritageFamily.rimOrder(frame);
        List<Vec3> nodes = frame.nodes();
        for (int k = 0; k < order.length; k++) {
            // Bridge ends sit 1.9 above their nodes.
            Vec3 a = nodes.get(order[k]).m_82520_(0, 1.9, 0);
            Vec3 b = nodes.get(order[(k + 1) % order.length]).m_82520_(0, 1.9, 0);
            double span = a.m_82554_(b);
            // About 1.2 segments per block, kept between 8 and 36: span 10 gives 12, span 3 gives
            // 8 and span 40 gives 36.
            int n = Mth.m_14045_((int) (span * 1.2), 8, 36);
            Vec3 across = YingJieBrush.right(YingJieBrush.horizontal(b.m_82546_(a)));
            Vec3 prev = null;
            for (int i = 0; i <= n; i++) {
                double t = i / (double) n;
                // Shallow arch so the bridge reads as a bridge.
                Vec3 at = a.m_165921_(b, t).m_82520_(0, Math.sin(Math.PI * t) * Math.min(2.2, span * 0.18), 0);
                // prev is null at i=0, so n+1 points produce n slabs.
                if (prev != null) {
                    brush.slab(brush.matter, prev, at, across, 0.3, 0.3, 0.05,
                            CLOUD, 0.5f, CLOUD, 0.5f);
                    for (int side = -1; side <= 1; side += 2) {
                        // The gilt handrails sit 0.32 to each side, just past the slab's 0.3, and
                        // 0.2 up.
                        brush.line(brush.glow, prev.m_82549_(across.m_82490_(side * 0.32)).m_82520_(0, 0.2, 0),
                                at.m_82549_(across.m_82490_(side * 0.32)).m_82520_(0, 0.2, 0), 0.015, GILT, 0.8f);
                    }
                }
                prev = at;
            }
            // Walker: a mote in the starting node's colour travels the bridge.
            float travel = (time * 0.012f + k * 0.3f) % 1.0f;
            // travel loops through 0..1 and is offset 0.3 per bridge so the walkers move out of
            // step; time 50 at k 1 gives 0.9. The walker follows the same arch, 0.15 higher.
            Vec3 walker = a.m_165921_(b, travel)
                    .m_82520_(0, Math.sin(Math.PI * travel) * Math.min(2.2, span * 0.18) + 0.15, 0);
            brush.sprite(brush.glow, walker, 0.2, HeritageFamily.qiColor(frame.colors().get(order[k])), 0.9f);
        }
        // Seal over the centroid.
        Vec3 heart = new Vec3(frame.centroid().f_82479_, Math.floor(frame.centroid().f_82480_ - 0.2) + 1.03,
                frame.centroid().f_82481_);
        // The seal sits at the floored centroid height plus 1.03. Its size is a quarter of the
        // radius kept within 1.2..3.0: radius 8 gives 2.0 and radius 20 gives 3.0.
        seal(brush, heart, YingJieBrush.X, YingJieBrush.Z, Mth.m_14008_(frame.radius() * 0.25, 1.2, 3.0), 0.9f,
                frame.seed());
    }

    // ---- Qi strike ----
    @Override
    public void qiStrike(YingJieBrush brush, YingJieFrames.Strike frame) {
        float p = frame.progress();
        // fade holds until progress 0.4 and reaches zero at the end.
        float fade = 1 - YingJieBrush.smooth((p - 0.4f) / 0.6f);
        // Only DOMAIN_FORMED draws the palace; every other strike type gets the bolt and seal.
        if (frame.type() == YingJieFrames.StrikeType.DOMAIN_FORMED) {
            // Domain formed: a palace outline rises beyond the centre, on the far side from the camera.
            Vec3 c = frame.start();
            float rise = YingJieBrush.easeOut(p / 0.4f);
            Vec3 camera = brush.camera();
            // away points horizontally from the camera through the centre, so the palace stands 12
            // blocks beyond the centre. A camera directly above or below falls back to Z.
            Vec3 away = YingJieBrush.horizontal(c.m_82546_(camera));
            if (away.m_82556_() < 1.0e-4) away = YingJieBrush.Z;
            // The palace rises from 2 below to 1 above over the first 40% of progress.
            Vec3 at = c.m_82549_(away.m_82490_(12)).m_82520_(0, -2.0 + 3.0 * rise, 0);
            Vec3 side = YingJieBrush.right(away);
            // Line-only outline.
            float a = 0.5f * fade * rise;
            // Alpha scales with rise, so the outline fades in as it climbs.
            palaceOutline(brush, at, side, 5.0, a);
            // A square spreads at the centre.
            square(brush, c, YingJieBrush.X, YingJieBrush.Z, 1.0 + 5.0 * YingJieBrush.easeOut(p), 0.1, GILT,
                    0.7f * fade);
        } else {
            // Other strikes: a falling gilt bolt that stamps a seal where it lands.
            float fall = YingJieBrush.easeOut(p / 0.3f);
            Vec3 tip = frame.start().m_165921_(frame.end(), fall);
            // The bolt runs from 40% of the way toward the tip up to the tip. The line takes
            // widths 0.02 and 0.1 and a colour and alpha for each end, with zero alpha at the
            // start.
            brush.line(brush.glow, frame.start().m_165921_(tip, 0.4), tip, 0.02, 0.1, GILT, 0.0f, GILT_LIGHT, fade);
            // The seal appears when the bolt lands at progress 0.3 and grows over the next 0.3.
            if (p > 0.3f) {
                seal(brush, frame.end().m_82520_(0, 0.05, 0), YingJieBrush.X, YingJieBrush.Z,
                        1.2 * YingJieBrush.easeOutBack((p - 0.3f) / 0.3f), fade, frame.seed());
            }
        }
    }

    /**
     * Line outline of a distant palace: base lines, a colonnade and two roof tiers, all in the
     * vertical plane along {@code side}.
     */
    private static void palaceOutline(YingJieBrush brush, Vec3 base, Vec3 side, double width, float alpha) {
        if (alpha <= 0.003f) return;
        // w is half the width. The ground line spans the full width, and the second line, 0.6 up,
        // is inset to 90%.
        double w = width * 0.5;
        Vec3 l0 = base.m_82546_(side.m_82490_(w)), r0 = base.m_82549_(side.m_82490_(w));
        brush.line(brush.glow, l0, r0, 0.05, GILT, alpha);
        Vec3 l1 = base.m_82546_(side.m_82490_(w * 0.9)).m_82520_(0, 0.6, 0),
                r1 = base.m_82549_(side.m_82490_(w * 0.9)).m_82520_(0, 0.6, 0);
        brush.line(brush.glow, l1, r1, 0.04, GILT, alpha);
        // Seven columns at steps of 0.2·w, out to ±0.6·w, rise 1.3 from the second line.
        for (int i = -3; i <= 3; i++) { // colonnade
            Vec3 col = base.m_82549_(side.m_82490_(i * w * 0.2)).m_82520_(0, 0.6, 0);
            brush.line(brush.glow, col, col.m_82520_(0, 1.3, 0), 0.025, GILT, alpha * 0.8f);
        }
        // Tier 0 sits at y 1.9 with half-width 1.05·w, and tier 1 at 2.9 with 0.75·w. The eave
        // ends stand 0.15 above the inner line at 0.85 of the half-width, so they flick up, and
        // the ridge lies 0.7 above at 0.55 of it.
        for (int tier = 0; tier < 2; tier++) {
            double y = 1.9 + tier * 1.0;
            double hw = w * (1.05 - tier * 0.3);
            Vec3 el = base.m_82546_(side.m_82490_(hw)).m_82520_(0, y + 0.15, 0);
            Vec3 er = base.m_82549_(side.m_82490_(hw)).m_82520_(0, y + 0.15, 0);
            Vec3 rl = base.m_82546_(side.m_82490_(hw * 0.55)).m_82520_(0, y + 0.7, 0);
            Vec3 rr = base.m_82549_(side.m_82490_(hw * 0.55)).m_82520_(0, y + 0.7, 0);
            Vec3 il = base.m_82546_(side.m_82490_(hw * 0.85)).m_82520_(0, y, 0);
            Vec3 ir = base.m_82549_(side.m_82490_(hw * 0.85)).m_82520_(0, y, 0);
            brush.line(brush.glow, el, il, 0.04, GILT_LIGHT, alpha); // eaves
            brush.line(brush.glow, il, ir, 0.04, GILT_LIGHT, alpha);
            brush.line(brush.glow, ir, er, 0.04, GILT_LIGHT, alpha);
            brush.line(brush.glow, el, rl, 0.04, GILT_LIGHT, alpha); // roof
            brush.line(brush.glow, rl, rr, 0.05, GILT_LIGHT, alpha);
            brush.line(brush.glow, rr, er, 0.04, GILT_LIGHT, alpha);
            // Two upper-storey columns rise 1.0 from tier 0's inner eave, inset 0.2 of its
            // half-width, reaching tier 1's height.
            if (tier == 0) { // upper-storey columns
                brush.line(brush.glow, il.m_82549_(side.m_82490_(hw * 0.2)).m_82520_(0, 0, 0),
                        il.m_82549_(side.m_82490_(hw * 0.2)).m_82520_(0, 1.0, 0), 0.025, GILT, alpha);
            }
            if (tier == 0) {
                brush.line(brush.glow, ir.m_82546_(side.m_82490_(hw * 0.2)),
                        ir.m_82546_(side.m_82490_(hw * 0.2)).m_82520_(0, 1.0, 0), 0.025, GILT, alpha);
            }
        }
        // A faint glow 0.8 of the width wide sits behind the middle of the outline.
        brush.sprite(brush.glow, base.m_82520_(0, 1.8, 0), width * 0.8, GILT, alpha * 0.25f);
    }

    // ---- Qi HUD: flower satellites and five-qi chips ----
    @Override
    public void qiHud(GuiGraphics graphics, YingJieFrames.QiHud frame) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The layout is in screen units around centerX, starting 10 below the frame's top.
        float cx = frame.centerX(), y = frame.top() + 10;
        HudPainter p = HudPainter.begin(graphics, false);
        // The plaque is 72 wide and 32 tall, with gilt lines on its top and bottom and two slanted
        // corner marks.
        p.rect(cx - 36, y - 9, cx + 36, y + 23, 0x1E2A26, 0.55f); // soft plaque
        p.line(cx - 36, y - 9, cx + 36, y - 9, 1, GILT, 0.8f);
        p.line(cx - 36, y + 23, cx + 36, y + 23, 1, GILT, 0.8f);
        p.line(cx - 40, y - 11, cx - 32, y - 9, 1, GILT, 0.8f); // corner marks
        p.line(cx + 40, y - 11, cx + 32, y - 9, 1, GILT, 0.8f);
        // Three flowers: a fan of petal diamonds over a bar, lit when active.
        for (int i = 0; i < 3; i++) {
            // Bit i of flowerMask lights flower i. The flowers sit at −20, 0 and +20 from the
            // centre.
            boolean active = (frame.flowerMask() & (1 << i)) != 0;
            float x = cx + (i - 1) * 20;
            int rgb = active ? GILT : 0x6B6A5E;
            float a = active ? 0.95f : 0.6f;
            // Five petal diamonds fan out around straight up (−π/2) in 0.42-radian steps, 3.2 from
            // the flower point, each rotated to follow its angle.
            for (int k = -2; k <= 2; k++) {
                double angle = -Math.PI / 2 + k * 0.42;
                p.diamond(x + (float) Math.cos(angle) * 3.2f, y + 2 + (float) Math.sin(angle) * 3.2f,
                        1.8f, 4.0f, angle + Math.PI / 2, rgb, a);
            }
            p.rect(x - 5, y + 4.5f, x + 5, y + 5.5f, active ? JADE : 0x6B6A5E, a);
            // Only active flowers get a glow.
            if (active) p.glow(x, y, 9, GILT, 0.25f);
        }
        // Five qi chips, each showing its colour when active.
        float chips = y + 13;
        for (int i = 0; i < 5; i++) {
            // fiveQi lights all five chips regardless of qiMask; otherwise bit i lights chip i.
            boolean active = frame.fiveQi() || (frame.qiMask() & (1 << i)) != 0;
            // Chips are 7 wide and 11 apart, centred at −22, −11, 0, 11 and 22.
            float x = cx + (i - 2) * 11;
            p.rect(x - 3.5f, chips, x + 3.5f, chips + 7, active ? JADE : 0x3A4642, active ? 0.95f : 0.7f);
            // An active chip shows an inner square in the colour of the qi with that id.
            if (active) p.rect(x - 1.5f, chips + 2, x + 1.5f, chips + 5,
                    FiveQiDomain.QiColor.byId(i).rgb(), 1.0f);
            p.line(x - 3.5f, chips, x + 3.5f, chips, 0.8f, GILT, active ? 0.9f : 0.4f);
        }
        // The painter is ended before the caption, which is drawn straight through graphics.
        p.end();
        // Caption for the current state.
        String label = null;
        // Crowned with five qi takes precedence. Otherwise whichever of the two holds picks the
        // caption, and if neither holds, no caption is drawn.
        if (frame.crowned() && frame.fiveQi()) label = "hud.fantasyweapons.ying_jie.three_five";
        else if (frame.crowned()) label = "hud.fantasyweapons.ying_jie.three_flowers";
        else if (frame.fiveQi()) label = "hud.fantasyweapons.ying_jie.five_qi";
        if (label != null) {
            Component text = Component.m_237115_(label);
            // The caption is centred using half its measured width and placed 26 below the plaque
            // top. Its colour carries full alpha in the top byte.
            graphics.m_280614_(font, text, Math.round(cx - font.m_92852_(text) / 2f), Math.round(y + 26),
                    0xFFFFE3A0, true);
        }
    }

    // ---- Qingyun: clouds behind the player ----
    @Override
    public void qingyun(YingJieBrush brush, YingJieFrames.Qingyun frame) {
        Vec3 forward = Vec3.m_82498_(0, frame.yaw());
        // side is forward turned a quarter in the horizontal plane, as in bingJie.
        Vec3 side = new Vec3(-forward.f_82481_, 0, forward.f_82479_);
        float time = frame.time();
        // The clouds are anchored 0.55 behind the feet and 1.35 up.
        Vec3 anchor = frame.feet().m_82549_(forward.m_82490_(-0.55)).m_82520_(0, 1.35, 0);
        for (int i = 0; i < 3; i++) {
            // Three clouds sit 0.6 apart across the back. The middle one is 0.45 higher and larger
            // (0.5 against 0.38), and each bobs by 0.05.
            Vec3 at = anchor.m_82549_(side.m_82490_((i - 1) * 0.6))
                    .m_82520_(0, (i == 1 ? 0.45 : 0) + Math.sin(time * 0.04 + i) * 0.05, 0);
            cloud(brush, at, side, i == 1 ? 0.5 : 0.38, 0.9f);
        }
    }

    // ---- Traverse ----
    @Override
    public void traverse(YingJieBrush brush, YingJieFrames.Traverse frame) {
        List<Vec3> trail = frame.trail();
        // A trail of fewer than two points skips this loop and draws only the spear and motes.
        for (int i = 0; i < trail.size() - 1; i++) {
            // t grows from 1/size at the first segment toward 1 at the last, so the ribbon fades
            // toward the start of the list.
            float t = (i + 1f) / trail.size();
            Vec3 across = YingJieBrush.right(YingJieBrush.horizontal(trail.get(i + 1).m_82546_(trail.get(i))));
            // Light ribbon edges along the trail, sparse jade footprints.
            for (int side = -1; side <= 1; side += 2) {
                brush.line(brush.glow, trail.get(i).m_82549_(across.m_82490_(side * 0.3)),
                        trail.get(i + 1).m_82549_(across.m_82490_(side * 0.3)), 0.02, GILT, 0.8f * t);
            }
            // Footprints go only on even-indexed segments.
            if (i % 2 == 0) {
                face(brush, trail.get(i).m_82520_(0, -0.1, 0), across.m_82490_(0.3),
                        YingJieBrush.horizontal(trail.get(i + 1).m_82546_(trail.get(i))).m_82490_(0.15),
                        JADE, 0.5f * t);
            }
        }
        spear(brush, frame.center(), frame.forward(), 1.0f, false);
        // Collected qi orbit the spear as coloured motes.
        for (int i = 0; i < 5; i++) {
            // Bit i of collectedMask shows the mote for qi i. The motes orbit 0.7 out and 0.3
            // above the spear centre, a fifth of a turn apart.
            if ((frame.collectedMask() & (1 << i)) == 0) continue;
            double angle = frame.time() * 0.25 + i * 6.2831855f / 5.0;
            brush.sprite(brush.glow, frame.center().m_82520_(Math.cos(angle) * 0.7, 0.3, Math.sin(angle) * 0.7),
                    0.14, FiveQiDomain.QiColor.byId(i).rgb(), 0.95f);
        }
    }

    // ---- Daluo ----
    @Override
    public void daluo(YingJieBrush brush, YingJieFrames.Daluo frame) {
        Vec3 feet = frame.feet();
        float time = frame.time();
        // Phases 3 and later count as returning.
        boolean returning = frame.phase() >= 3;
        // From phase 3 on the scene gathers inward and fades.
        float gather = returning ? YingJieBrush.smooth(frame.phaseAge() / 14f) : 0f;
        // While returning, gather runs over 14 ticks of the phase and presence drops to 0.4 as
        // gather reaches 1. Before that, presence fades in over 12 ticks.
        float presence = returning ? 1 - gather * 0.6f : YingJieBrush.smooth(frame.phaseAge() / 12f);
        // At gather 1, inward is 0, so radii fall to their constant terms: 0.3 for the clouds, 0.2
        // for the square and the arcs.
        float inward = 1 - gather; // shrinks the layout as the scene gathers
        boolean self = frame.self();
        Vec3 camera = brush.camera();

        // Nine clouds circling the feet.
        for (int i = 0; i < 9; i++) {
            double angle = -time * 0.01 + i * 6.2831855f / 9.0;
            // Even clouds use radius 1.6 and odd ones 2.0 before scaling, giving 1.9 and 2.3 at
            // inward 1.
            double radius = (1.6 + (i % 2) * 0.4) * inward + 0.3;
            Vec3 at = feet.m_82520_(Math.cos(angle) * radius, 0.25 + Math.sin(time * 0.04 + i) * 0.05,
                    Math.sin(angle) * radius);
            // In the player's own view, clouds within 3 blocks of the camera (squared distance
            // under 9) are skipped.
            if (self && at.m_82557_(camera) < 9) continue; // skip clouds right at the camera in first person
            cloud(brush, at, new Vec3(-Math.sin(angle), 0, Math.cos(angle)), 0.7, 0.85f * presence);
        }

        // Gilt square at the feet.
        square(brush, feet.m_82520_(0, 0.06, 0), YingJieBrush.X, YingJieBrush.Z, 1.5 * inward + 0.2,
                0.05, GILT, 0.8f * presence);

        // Onlookers see a hall turned toward their camera; a camera straight above it falls back
        // to Z.
        if (!self) { // for onlookers: a small hall facing the camera
            Vec3 hall = feet.m_82520_(0, 0.9, 0);
            Vec3 face = YingJieBrush.horizontal(camera.m_82546_(hall));
            if (face.m_82556_() < 1.0e-4) face = YingJieBrush.Z;
            Vec3 side = YingJieBrush.right(face);
            // s is 1 at full presence with no gathering. At gather 1 it becomes 0.4·0.4=0.16.
            float s = presence * (0.4f + 0.6f * inward); // scales with presence and gathering
            // podium, body, door and two roofs
            box(brush, hall.m_82520_(0, -0.5, 0), side, YingJieBrush.UP, face, 0.8 * s, 0.12 * s, 0.6 * s, JADE_SHADE, presence);
            box(brush, hall.m_82520_(0, 0.1, 0), side, YingJieBrush.UP, face, 0.55 * s, 0.5 * s, 0.4 * s, JADE, presence);
            // The vermilion door sits 0.41·s in front, just past the body's 0.4·s half-depth.
            face(brush, hall.m_82520_(0, 0, 0).m_82549_(face.m_82490_(0.41 * s)), side.m_82490_(0.14 * s),
                    YingJieBrush.UP.m_82490_(0.3 * s), VERMILION, presence);
            // Two roof tiers sit on the body, the upper one narrower.
            roof(brush, hall.m_82520_(0, 0.6 * s, 0), side, face, 0.85 * s, 0.35 * s, presence);
            roof(brush, hall.m_82520_(0, 0.98 * s, 0), side, face, 0.55 * s, 0.28 * s, presence);
            brush.sprite(brush.glow, hall.m_82520_(0, 0.3, 0), 1.4, GILT, 0.2f * presence);
            // steps toward the camera
            for (int st = 0; st < 5; st++) {
                // Five steps lead toward the camera, each 0.22·s further out and 0.07 lower.
                Vec3 at = feet.m_82549_(face.m_82490_((0.9 + st * 0.22) * s)).m_82520_(0, 0.35 - st * 0.07, 0);
                face(brush, at, side.m_82490_(0.35 * s), face.m_82490_(0.11 * s), JADE, 0.9f * presence);
                brush.line(brush.glow, at.m_82549_(face.m_82490_(0.11 * s)).m_82546_(side.m_82490_(0.35 * s)),
                        at.m_82549_(face.m_82490_(0.11 * s)).m_82549_(side.m_82490_(0.35 * s)), 0.012, GILT,
                        0.7f * presence);
            }
        }

        // Five qi-coloured arcs rotating at stacked heights.
        // In first person, arcs the camera is inside draw shorter and fainter.
        for (int i = 0; i < 5; i++) {
            int rgb = FiveQiDomain.QiColor.byId(i).rgb();
            // Ring radii grow by 0.12 and heights by 0.45 per ring. Even rings turn one way and
            // odd rings the other, each offset by its index.
            double radius = (2.2 + i * 0.12) * inward + 0.2;
            double y = 0.6 + i * 0.45;
            double start = time * 0.03 * (i % 2 == 0 ? 1 : -1) + i;
            Vec3 center = feet.m_82520_(0, y, 0);
            // In first person, an arc whose centre is within r²+1 squared distance of the camera
            // draws as a quarter turn at lower alpha. Other arcs cover 0.9π.
            if (self && center.m_82557_(camera) < radius * radius + 1) {
                brush.circle(brush.glow, center, YingJieBrush.X, YingJieBrush.Z, radius,
                        0.02, start, start + Math.PI * 0.5, rgb, 0.5f * presence);
            } else {
                brush.circle(brush.glow, center, YingJieBrush.X, YingJieBrush.Z, radius,
                        0.025, start, start + Math.PI * 0.9, rgb, 0.75f * presence);
            }
        }

        // While gathering, a gate narrows and fades and a seal grows at the feet.
        if (gather > 0) {
            // The gate stands at the feet facing the camera. Its width shrinks by up to 30% as
            // close rises after gather 0.3, and it fades over the last fifth of gather.
            Vec3 face = YingJieBrush.horizontal(camera.m_82546_(feet));
            if (face.m_82556_() < 1.0e-4) face = YingJieBrush.Z;
            Vec3 side = YingJieBrush.right(face);
            float close = YingJieBrush.smooth((gather - 0.3f) / 0.5f);
            gate(brush, feet, side, face, 2.2 * (1 - close * 0.3), 2.8,
                    1 - YingJieBrush.smooth((gather - 0.8f) / 0.2f));
            // The seal grows in over the last 40% of gather, up to 2.2.
            seal(brush, feet.m_82520_(0, 0.08, 0), YingJieBrush.X, YingJieBrush.Z,
                    2.2 * YingJieBrush.easeOutBack((gather - 0.6f) / 0.4f), 1.0f, frame.seed());
        }
    }

    // ---- Daluo strikes ----
    @Override
    public void daluoStrike(YingJieBrush brush, YingJieFrames.Strike frame) {
        float p = frame.progress();
        // fade holds until progress 0.45.
        float fade = 1 - YingJieBrush.smooth((p - 0.45f) / 0.55f);
        Vec3 travel = frame.end().m_82546_(frame.start());
        // forward is the unit start-to-end direction; a zero-length travel points straight down
        // instead.
        Vec3 forward = travel.m_82556_() < 1.0e-8 ? new Vec3(0, -1, 0) : travel.m_82541_();
        switch (frame.type()) {
            case DIRECT -> { // a small gate at the start, then the spear flies to the target
                // The gate sits 0.8 below the start, faces the horizontal travel, and fades
                // between progress 0.3 and 0.6. The spear flies from start to end between 0.1 and
                // 0.6.
                Vec3 face = YingJieBrush.horizontal(forward);
                if (face.m_82556_() < 1.0e-4) face = YingJieBrush.Z;
                gate(brush, frame.start().m_82520_(0, -0.8, 0), YingJieBrush.right(face), face,
                        1.1, 1.4, fade * (1 - YingJieBrush.smooth((p - 0.3f) / 0.3f)));
                float flight = YingJieBrush.smooth((p - 0.1f) / 0.5f);
                if (flight > 0) spear(brush, frame.start().m_165921_(frame.end(), flight), forward, fade, false);
            }
            case CLOUD_RAIN -> { // a gilt streak falls from a fading cloud
                // The streak trails 0.9 behind the tip, and the cloud at the start fades over the
                // first 30% of progress.
                float flight = YingJieBrush.smooth(p / 0.7f);
                Vec3 tip = frame.start().m_165921_(frame.end(), flight);
                brush.line(brush.glow, tip.m_82546_(forward.m_82490_(0.9)), tip, 0, 0.05, GILT, 0.0f, GILT_LIGHT, fade);
                brush.sprite(brush.glow, tip, 0.15, GILT_LIGHT, fade);
                if (p < 0.3f) cloud(brush, frame.start(), YingJieBrush.X, 0.5, 1 - p / 0.3f);
            }
            case TRIBULATION -> { // a large seal falls, then a square spreads where it lands
                // A size-4 seal falls from the start to 0.95 below the end between progress 0.1
                // and 0.35. Only once fall reaches 1 do the square and glow play, with t going
                // from 0 at 0.35 to 1 at the end.
                float fall = YingJieBrush.smooth((p - 0.1f) / 0.25f);
                Vec3 g = frame.end().m_82520_(0, -0.95, 0);
                Vec3 at = frame.start().m_165921_(g, fall);
                seal(brush, at, YingJieBrush.X, YingJieBrush.Z, 4.0, fade, frame.seed());
                if (fall >= 1) {
                    float t = (p - 0.35f) / 0.65f;
                    square(brush, g.m_82520_(0, 0.02, 0), YingJieBrush.X, YingJieBrush.Z,
                            2.0 + 3.0 * YingJieBrush.easeOut(t), 0.12, GILT_LIGHT, 0.8f * fade);
                    brush.sprite(brush.glow, g.m_82520_(0, 0.5, 0), 3.0, GILT, 0.4f * fade * (1 - t));
                }
            }
            case RETURN_TO_TRUTH -> { // a gate whose leaves close at the target
                // The gate faces the camera, with Z as the fallback when the camera is straight
                // above or below the target.
                Vec3 face = YingJieBrush.horizontal(brush.camera().m_82546_(frame.end()));
                if (face.m_82556_() < 1.0e-4) face = YingJieBrush.Z;
                float close = YingJieBrush.smooth(p / 0.6f);
                gate(brush, frame.end().m_82520_(0, -1.0, 0), YingJieBrush.right(face), face,
                        2.4, 3.0, fade);
                // leaves hinged at each jamb
                for (int side = -1; side <= 1; side += 2) {
                    // Hinges sit at ±1.1 across and 0.3 up. Each leaf is 1.1·close long toward the
                    // middle, so at close 0 the leaves have no width and at 1 they meet at the
                    // centre.
                    Vec3 hinge = frame.end().m_82549_(YingJieBrush.right(face).m_82490_(side * 1.1)).m_82520_(0, 0.3, 0);
                    Vec3 leaf = YingJieBrush.right(face).m_82490_(-side * 1.1 * close);
                    face(brush, hinge.m_82549_(leaf.m_82490_(0.5)), leaf.m_82490_(0.5), YingJieBrush.UP.m_82490_(1.2),
                            JADE, 0.9f * fade);
                }
            }
            case TRAVERSE_DASH -> { // twin gilt lines drawn along the dash
                // Both lines run from the start to the tip, which reaches the end over 80% of
                // progress.
                float write = YingJieBrush.easeOut(p / 0.8f);
                Vec3 tip = frame.start().m_165921_(frame.end(), write);
                Vec3 across = YingJieBrush.right(YingJieBrush.horizontal(forward));
                for (int side = -1; side <= 1; side += 2) {
                    brush.line(brush.glow, frame.start().m_82549_(across.m_82490_(side * 0.3)),
                            tip.m_82549_(across.m_82490_(side * 0.3)), 0.02, GILT, 0.85f * fade);
                }
                brush.sprite(brush.glow, tip, 0.4, frame.color(), 0.7f * fade);
            }
            case SPEAR_UPROOT -> { // the spear rises straight up
                // The spear rises pointing up between progress 0.15 and 0.75. The square beneath
                // shrinks to 40% of its size, from 1.2 to 0.48.
                float rise = YingJieBrush.smooth((p - 0.15f) / 0.6f);
                spear(brush, frame.start().m_165921_(frame.end(), rise), YingJieBrush.UP, fade, false);
                // shrinking square under the spear
                square(brush, frame.start().m_82520_(0, -0.3, 0), YingJieBrush.X, YingJieBrush.Z,
                        1.2 * (1 - rise * 0.6), 0.05, frame.color(), 0.8f * fade);
            }
            // Other strike types draw nothing here.
            default -> { }
        }
    }

    // ---- Daluo HUD: phase title plaque ----
    @Override
    public void daluoHud(GuiGraphics graphics, YingJieFrames.DaluoHud frame) {
        Font font = Minecraft.m_91087_().f_91062_;
        // The title key is the phase number appended to a fixed prefix.
        Component title = Component.m_237115_("hud.fantasyweapons.ying_jie.daluo." + frame.phase());
        float cx = frame.centerX(), y = frame.top() + 4;
        // The plaque extends 10 past each side of the title's measured width.
        float half = font.m_92852_(title) / 2f + 10;
        HudPainter p = HudPainter.begin(graphics, false);
        // Vermilion plaque under an azure roof.
        p.rect(cx - half, y - 2, cx + half, y + 11, VERMILION, 0.85f);
        // The roof's bottom edge at y−3 reaches 8 past the plaque and its top edge at y−7 only 2
        // past, forming a trapezoid.
        float[] sx = {cx - half - 8, cx + half + 8, cx + half + 2, cx - half - 2};
        float[] sy = {y - 3, y - 3, y - 7, y - 7};
        p.polygon(sx, sy, 4, AZURE, 0.9f);
        p.line(cx - half - 8, y - 3, cx + half + 8, y - 3, 1, GILT, 0.95f);
        p.line(cx - half, y + 11, cx + half, y + 11, 1, GILT, 0.95f);
        p.line(cx - half, y - 2, cx - half, y + 11, 1, GILT, 0.95f);
        p.line(cx + half, y - 2, cx + half, y + 11, 1, GILT, 0.95f);
        p.end();
        // The title is drawn after the painter ends, centred on cx, in a colour with full alpha.
        graphics.m_280614_(font, title, Math.round(cx - font.m_92852_(title) / 2f), Math.round(y),
                0xFFFFE9A8, false);
    }
}
