/*
 * Keeps client-side state for sword swings and travelling waves, and draws them. onSwing and
 * onWave append records to bounded static lists. render draws each live record every frame through
 * a VictoryBrush, and tick spawns VictoryMotes particles, prunes expired records and forgets stale
 * combo memory. A style id string selects a Style of colors and geometry, and both render and tick
 * branch on that id to add per-style extras. Swings by the same actor in quick succession advance
 * a four-step combo that changes the tilt and direction of the arc, and every timing compares
 * against the same `now` that stamped each record's start.
 */
package com.example.mymod.victory.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

final class VictoryBladeTraceRenderer {
    /**
     * Shared with VictoryBrush, so arc tilts, tongue lifts and crystal frames all use one up
     * vector.
     */
    private static final Vec3 UP = VictoryBrush.UP;

    // ---------------------------------------------------------------- styles

    record Style(
            String id, int edge, int body, int inner,
            float bodyAlpha, float edgeAlpha,
            double radius, double thickness, double halfAngle,
            double sweepTicks, double life, boolean matterBody) {}

    /**
     * Maps a style id to fixed parameters and builds a new Style on each call. Colors are packed
     * 0xRRGGBB. The alphas scale body and rim opacity. radius is the arc's distance from its pivot
     * and thickness its body depth. halfAngle is the sweep half-width in radians, sweepTicks how
     * long the leading edge travels, and life how long a swing stays drawn.
     */
    static Style style(String id) {
        return switch (id) {
            case "level_sever" -> new Style(id, 0xFFFFFF, 0xFFE6AA, 0xFFC45A, 0.0F, 1.00F, 3.6, 0.20, 1.30, 1.2, 12, false);
            case "judgment_arc" -> new Style(id, 0xFFF6DC, 0xFFC45A, 0xE0862A, 0.42F, 0.90F, 3.4, 1.20, 1.28, 2.6, 9, false);
            case "heavy_edge" -> new Style(id, 0xFFB060, 0x3A3029, 0x1C1713, 0.55F, 0.85F, 3.3, 1.70, 1.20, 3.6, 11, true);
            case "sun_splitter" -> new Style(id, 0xFFF0B0, 0xFF7A1C, 0xB0240A, 0.50F, 0.95F, 3.5, 1.35, 1.30, 2.6, 11, false);
            case "falling_petals" -> new Style(id, 0xFFF3F5, 0xFFB0C4, 0xFF7FA6, 0.30F, 0.80F, 3.5, 1.20, 1.30, 2.8, 10, false);
            case "thunder_strike" -> new Style(id, 0xEEF4FF, 0x6E8CFF, 0x5A48D8, 0.26F, 0.95F, 3.5, 0.90, 1.32, 2.0, 9, false);
            case "heaven_sunder" -> new Style(id, 0xF4ECFF, 0x05030C, 0x05030C, 0.90F, 0.95F, 3.6, 0.75, 1.35, 2.6, 14, true);
            case "legion" -> new Style(id, 0xE8F2FF, 0x8FB8F0, 0x3E6CC8, 0.18F, 0.60F, 3.6, 1.10, 1.30, 2.6, 13, false);
            case "frost" -> new Style(id, 0xF6FCFF, 0x9ED8FF, 0x4E9AD8, 0.32F, 0.95F, 3.5, 1.25, 1.30, 2.6, 18, false);
            // Unknown ids fall back to judgment_arc values and also take the id judgment_arc, so
            // render and tick then treat the swing exactly as a judgment_arc swing.
            default -> new Style("judgment_arc", 0xFFF6DC, 0xFFC45A, 0xE0862A, 0.42F, 0.90F, 3.4, 1.20, 1.28, 2.6, 9, false);
        };
    }

    // ---------------------------------------------------------------- config

    private static final int MAX_SWINGS = 24;
    /**
     * Each list is checked right after an add; past its cap the entry at index 0, the oldest, is
     * dropped whatever its age.
     */
    private static final int MAX_WAVES = 16;

    /**
     * One recorded swing. feet and forward are captured when it happens, and start is in the same
     * units as now. combo is the step 0 to 3 assigned by onSwing, hits is read only by the
     * heavy_edge dust burst, and seed keeps hashed per-swing variation stable across frames.
     */
    record Swing(int actorId, Vec3 feet, Vec3 forward, double start, Style style, int combo, int hits, long seed) {
        // blade roll per combo step, radians
        double roll() {
            // Steps 1, 2 and 3 have their own roll, and step 0, the opening swing, takes the
            // default 0.36.
            return switch (combo) {
                case 1 -> -0.32;
                case 2 -> 0.14;
                case 3 -> 0.0;
                default -> 0.36;
            };
        }

        // direction of the strike alternates per step
        double sign() {
            // Steps 0 and 2 return 1.0 and steps 1 and 3 return -1.0, so a four-step chain
            // alternates 1, -1, 1, -1.
            return (combo & 1) == 0 ? 1.0 : -1.0;
        }

        // the fourth step draws out longer
        double sweepTicks() {
            // With judgment_arc's 2.6, step 3 sweeps for 3.12 and each other step for 2.6.
            return style.sweepTicks * (combo == 3 ? 1.2 : 1.0);
        }
    }

    /**
     * Used only for mote jitter in tick. Drawn shapes use VictoryBrush.hash on the swing seed
     * instead, so their variation repeats from frame to frame unless time is mixed into the key,
     * as renderLightning does.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    private static final List<Swing> SWINGS = new ArrayList<>();
    private static final List<Wave> WAVES = new ArrayList<>();
    /**
     * Per actor id, element 0 holds the time of the last swing and element 1 the combo step it
     * got, stored as a double.
     */
    private static final Map<Integer, double[]> COMBOS = new HashMap<>();

    private VictoryBladeTraceRenderer() {
    }

    static void onSwing(ClientLevel level, int actorId, Vec3 feet, Vec3 forward, double now, String styleId, int hits, long seed) {
        double[] memory = COMBOS.get(actorId);
        int combo = 0;
        // A swing strictly less than 40 ticks after the same actor's previous one continues the
        // chain: 0, 1, 2, 3, then back to 0. A gap of 40 or more, or no memory at all (never seen,
        // or evicted by tick), restarts at step 0.
        if (memory != null && now - memory[0] < 40.0) {
            // chain continues while swings follow within 40 ticks
            combo = ((int) memory[1] + 1) % 4;
        }
        // Memory is replaced on every swing, so the 40-tick window is measured from the latest
        // swing, not from the start of the chain.
        COMBOS.put(actorId, new double[]{now, combo});
        SWINGS.add(new Swing(actorId, feet, forward, now, style(styleId), combo, hits, seed));
        // Because the size is checked after adding, the list never holds more than MAX_SWINGS, and
        // a swing still inside its life can be evicted by newer ones.
        if (SWINGS.size() > MAX_SWINGS) {
            SWINGS.remove(0);
        }
    }

    static void onWave(Vec3 origin, Vec3 forward, double distance, double duration, double now, String styleId, long seed) {
        // Distance is raised to at least 1.5 and duration to at least 1.0. This keeps the division
        // by duration in renderWave and tick finite and keeps distance above the 0.8 start offset,
        // so the front moves forward.
        WAVES.add(new Wave(origin, forward, Math.max(1.5, distance), Math.max(1.0, duration), now, style(styleId), seed));
        if (WAVES.size() > MAX_WAVES) {
            WAVES.remove(0);
        }
    }

    /**
     * Also clears combo memory, so each actor's next swing starts again at step 0.
     */
    static void clear() {
        SWINGS.clear();
        WAVES.clear();
        COMBOS.clear();
    }

    static boolean isEmpty() {
        // Combo memory is not consulted, so this can be true while COMBOS still has entries.
        return SWINGS.isEmpty() && WAVES.isEmpty();
    }

    // --------------------------------------------------------------- frames

    // pivot of the arc: chest height, nudged forward
    private static Vec3 center(Swing swing, Vec3 feet) {
        // Feet at (10, 64, 5) with forward (1, 0, 0) give a pivot of (10.2, 65.3, 5). Every arc,
        // rift, crystal and mote position is measured from this point.
        return feet.m_82520_(0.0, 1.3, 0.0).m_82549_(swing.forward.m_82490_(0.2));
    }

    // the arc sweeps in a plane tilted by the step's roll, so each combo
    // step strikes from a different angle
    private static Vec3 arcDir(Swing swing, double s, double halfAngle) {
        // The base side vector comes from VictoryBrush.right for this forward, and the roll then
        // mixes in UP so the sweep plane leans.
        Vec3 right = VictoryBrush.right(swing.forward);
        double roll = swing.roll();
        // skewed = right·cos(roll) + UP·sin(roll)·sign. Step 0 (roll 0.36, sign 1) gives about
        // 0.94·right + 0.35·UP, while step 3 (roll 0) gives right alone, a level sweep.
        Vec3 skewed = right.m_82490_(Math.cos(roll)).m_82549_(UP.m_82490_(Math.sin(roll) * swing.sign()));
        // s from 0 to 1 maps linearly onto -halfAngle..halfAngle and is then mirrored by sign, so
        // odd steps sweep the other way. With s = 0.5, theta is 0 and the result is forward
        // itself.
        double theta = swing.sign() * Mth.m_14139_(s, -halfAngle, halfAngle);
        // Turns forward toward skewed by theta within the plane the two span.
        return swing.forward.m_82490_(Math.cos(theta)).m_82549_(skewed.m_82490_(Math.sin(theta)));
    }

    private static Vec3 livePosition(ClientLevel level, int actorId, Vec3 fallback, float partial) {
        // While the actor still resolves in the level, its position is interpolated by the frame's
        // partial tick, so arcs stay attached to a moving swinger. Once the entity is gone, the
        // recorded feet are used.
        Entity entity = level.m_6815_(actorId);
        return entity == null ? fallback : entity.m_20318_(partial);
    }

    // ----------------------------------------------------------------- draw

    static void render(VictoryBrush brush, ClientLevel level, double now, float partial) {
        // Swings not yet started or past their style life are skipped here, and tick removes them
        // one tick after life.
        for (Swing swing : SWINGS) {
            double age = now - swing.start;
            if (age < 0.0 || age > swing.style.life) {
                continue;
            }
            // Only drawing follows the live position; tick spawns motes around the recorded feet.
            Vec3 feet = livePosition(level, swing.actorId, swing.feet, partial);
            // Three styles own their whole look. Every other id draws the standard crescent, and
            // four of those add an overlay. heavy_edge and falling_petals get the crescent alone
            // here, and their extras come from tick.
            switch (swing.style.id) {
                case "level_sever" -> renderLevelSever(brush, swing, feet, age);
                case "heaven_sunder" -> renderRift(brush, swing, feet, age, now);
                case "legion" -> renderLegion(brush, swing, feet, age, now);
                default -> {
                    renderCrescent(brush, swing, feet, age, 0.0, 1.0F);
                    switch (swing.style.id) {
                        case "sun_splitter" -> renderFlameTongues(brush, swing, feet, age, now);
                        case "thunder_strike" -> renderLightning(brush, swing, feet, age, now);
                        // A fainter second crescent one tick behind, at radius +0.28 and 35%
                        // opacity, gives judgment_arc a trailing echo outside the main arc.
                        case "judgment_arc" -> renderCrescent(brush, swing, feet, age - 1.0, 0.28, 0.35F);
                        case "frost" -> renderIce(brush, swing, feet, age);
                        default -> {
                        }
                    }
                }
            }
        }
        for (Wave wave : WAVES) {
            // renderWave makes its own range check on age.
            renderWave(brush, wave, now - wave.start, now);
        }
    }

    // the flat slash: thin bright rim leading a filled body that drags the
    // arc behind it, all in the step's tilted plane
    private static void renderCrescent(VictoryBrush brush, Swing swing, Vec3 feet, double age, double radiusGain, float grip) {
        // Negative age reaches here from the judgment_arc echo, which is passed age - 1.0.
        if (age < 0.0) {
            return;
        }
        Style style = swing.style;
        double active = swing.sweepTicks();
        float front = VictoryBrush.easeOut((float) (age / active));
        // The fade runs over the span from the end of the sweep to the end of life, but never over
        // less than 1.0. For judgment_arc step 0, active is 2.6 and life 9, so the fade spans 6.4
        // starting at age 2.6.
        float dissolve = 1.0F - VictoryBrush.smooth((float) ((age - active) / Math.max(1.0, style.life - active)));
        // A fully faded crescent draws nothing; the small threshold also skips near-invisible
        // geometry.
        if (dissolve <= 0.003F) {
            return;
        }
        Vec3 center = center(swing, feet);
        int samples = 30;
        Vec3[] tail = new Vec3[samples];
        Vec3[] head = new Vec3[samples];
        int[] tailRgb = new int[samples];
        int[] headRgb = new int[samples];
        float[] tailAlpha = new float[samples];
        float[] headAlpha = new float[samples];
        float[] edgeWidth = new float[samples];
        int kept = 0;
        double radius = style.radius + radiusGain;
        for (int i = 0; i < samples; i++) {
            // Samples cover only the swept part of the arc, 0 to front, so the arc grows from its
            // start and sample 29 always sits on the leading edge.
            double s = front * i / (samples - 1.0);
            double behind = front - s;
            // Opacity falls off behind the leading edge. It is 1 at the edge, and with front at 1
            // the start of the arc (s = 0) gets exp(-2.6), about 0.074.
            float trail = (float) Math.exp(-behind * 2.6);
            // The clamp to 0.02..0.98 keeps the ends from pinching to zero, and the 0.7 power
            // flattens the middle. At s = 0.5, bulge is 1.
            double bulge = Math.pow(Math.sin(Math.PI * Mth.m_14008_(s, 0.02, 0.98)), 0.7);
            // Depth shrinks toward 45% as dissolve falls to 0, plus a 0.06 floor. For judgment_arc
            // (thickness 1.2) at s = 0.5 with full dissolve, depth is 1.26.
            double depth = style.thickness * bulge * (1.0 - 0.55 * (1.0F - dissolve)) + 0.06;
            Vec3 dir = arcDir(swing, s, style.halfAngle);
            tail[i] = center.m_82549_(dir.m_82490_(radius));
            // head lies depth closer to the pivot than tail, so the body fills inward from the rim
            // radius.
            head[i] = center.m_82549_(dir.m_82490_(radius - depth));
            // The body color is pulled toward the edge color by trail × 0.6 through
            // VictoryBrush.blend, most strongly at the leading edge.
            tailRgb[i] = VictoryBrush.blend(style.body, style.edge, trail * 0.6F);
            headRgb[i] = style.inner;
            tailAlpha[i] = style.bodyAlpha * trail * dissolve * grip;
            // The inner side is fully transparent, so the band fades inward from the rim.
            headAlpha[i] = 0.0F;
            // Rim width runs from 0.035 up to 0.095 where bulge and trail are both 1.
            edgeWidth[i] = (float) (0.035 + 0.06 * bulge * trail);
            kept++;
        }
        if (kept < 2) {
            return;
        }
        // Matter-bodied styles put the body on the brush's matter layer; all others use glow.
        brush.band(style.matterBody ? brush.matter : brush.glow, head, tail, kept,
                headRgb, headAlpha, tailRgb, tailAlpha);
        // bright rim hugging the leading edge
        float[] rimAlpha = new float[kept];
        // The rim falls off more steeply (3.4 instead of 2.6) than the body, so it stays bright
        // only near the leading edge. Index i gives the same s as in the body loop because kept
        // equals samples.
        int[] rimRgb = new int[kept];
        for (int i = 0; i < kept; i++) {
            double s = front * i / (samples - 1.0);
            float trail = (float) Math.exp(-(front - s) * 3.4);
            rimAlpha[i] = style.edgeAlpha * trail * dissolve * grip;
            rimRgb[i] = style.edge;
        }
        brush.ribbon(brush.glow, tail, kept, edgeWidth, rimAlpha, rimRgb);
        // Of the styles drawn through this method, only heavy_edge is matter-bodied. It gets an
        // extra faint halo at four times the rim width and 22% of its alpha.
        if (style.matterBody) {
            brush.ribbon(brush.glow, tail, kept,
                    VictoryUltimateRenderer.scaledArray(edgeWidth, 4.0F),
                    VictoryUltimateRenderer.scaledArray(rimAlpha, 0.22F), rimRgb);
        }
    }

    // ---- level_sever: a faint line drawn first, then the cut opens along it

    private static void renderLevelSever(VictoryBrush brush, Swing swing, Vec3 feet, double age) {
        // level_sever sweeps no arc and uses a straight cut across forward instead.
        Vec3 right = VictoryBrush.right(swing.forward);
        // The cut is centered 3.1 ahead of the feet at height 1.35.
        Vec3 middle = feet.m_82520_(0.0, 1.35, 0.0).m_82549_(swing.forward.m_82490_(3.1));
        // The first two ticks show only the guide line, and everything else starts at age 2.
        if (age < 2.0) {
            // a thin line drawn across before the cut opens
            float whisper = VictoryBrush.envelope(age, 2.0, 0.3, 1.2) * 0.3F;
            double s = VictoryBrush.easeOut((float) (age / 1.2));
            // The line starts 4 to one side, chosen by sign, and extends 8 × s across, so at s = 1
            // it ends 4 past the middle on the other side.
            Vec3 a = middle.m_82546_(right.m_82490_(4.0 * swing.sign()));
            Vec3 b = a.m_82549_(right.m_82490_(8.0 * s * swing.sign()));
            brush.line(brush.glow, a, b, 0.02, 0.06, 0xFFE6AA, 0.0F, 0xFFFFFF, whisper);
            return;
        }
        // level_sever's life of 12 leaves open in the range 0 to 10.
        double open = age - 2.0;
        float flash = 1.0F - VictoryBrush.span(open, 0.0, 2.0);
        float dissolve = 1.0F - VictoryBrush.smooth(VictoryBrush.span(open, 2.0, 7.0));
        double split = VictoryBrush.easeOut(VictoryBrush.span(open, 0.8, 4.0)) * 0.32;
        // The cut lengthens slowly, with half-length 4.4 at open 0 and 5.9 at open 10.
        double half = 4.4 + open * 0.15;
        // the two edges of the cut pulling apart above and below
        for (int side = -1; side <= 1; side += 2) {
            Vec3 offset = UP.m_82490_(side * split);
            Vec3 a = middle.m_82546_(right.m_82490_(half)).m_82549_(offset);
            Vec3 b = middle.m_82549_(right.m_82490_(half)).m_82549_(offset);
            // Each edge is two tapering lines that meet at the middle: zero width and alpha at the
            // ends, widest and brightest at the center. A faint 0.12-wide line then spans the
            // whole edge.
            brush.line(brush.glow, a, middle.m_82549_(offset), 0.0, 0.028, 0xFFE6AA, 0.0F, 0xFFFFFF, dissolve);
            brush.line(brush.glow, middle.m_82549_(offset), b, 0.028, 0.0, 0xFFFFFF, dissolve, 0xFFE6AA, 0.0F);
            brush.line(brush.glow, a, b, 0.12, 0.12, 0xFFC45A, 0.14F * dissolve, 0xFFC45A, 0.14F * dissolve);
        }
        // The fill between the edges is drawn only once they have visibly parted, and its width
        // tracks the gap.
        if (split > 0.01) {
            // light filling the gap
            Vec3 a = middle.m_82546_(right.m_82490_(half * 0.8));
            Vec3 b = middle.m_82549_(right.m_82490_(half * 0.8));
            brush.line(brush.glow, a, b, split * 0.9, split * 0.9, 0xFFF3D2, 0.22F * dissolve, 0xFFF3D2, 0.22F * dissolve);
        }
        // This flash at the middle fades over the first 2 ticks of opening.
        if (flash > 0.0F) {
            brush.glint(brush.glow, middle, 1.4 * flash + 0.3, 4, 0.0, 0xFFFFFF, flash);
            brush.sprite(brush.glow, middle, 1.2, 0xFFE6AA, 0.35F * flash);
        }
    }

    // ---- sun_splitter: licking flame tongues rooted in the blade side

    private static void renderFlameTongues(VictoryBrush brush, Swing swing, Vec3 feet, double age, double now) {
        // The tongue fade starts at 60% of the sweep and runs over 5, so flames die before the
        // sun_splitter crescent under them.
        Style style = swing.style;
        double active = swing.sweepTicks();
        float front = VictoryBrush.easeOut((float) (age / active));
        float dissolve = 1.0F - VictoryBrush.smooth((float) ((age - active * 0.6) / 5.0));
        if (dissolve <= 0.01F) {
            return;
        }
        Vec3 center = center(swing, feet);
        int tongues = 11;
        for (int n = 0; n < tongues; n++) {
            // tongues are pinned to fixed angular slots as the arc passes them
            double s = (n + 0.5) / tongues;
            // Slots come in increasing s, so the first slot past the leading edge ends the loop.
            if (s > front) {
                break;
            }
            float timer = (float) ((front - s) * 3.0);
            // A tongue burns out as the edge moves away and hits zero once front - s reaches about
            // 0.74 (1 / (3 × 0.45)). With front at 1, slot 0 (s ≈ 0.045) is gone, while slot 10 (s
            // ≈ 0.955) is at about 0.94.
            float alive = Mth.m_14036_(1.0F - timer * 0.45F, 0.0F, 1.0F) * dissolve;
            // A dead tongue is skipped but the loop continues, because later slots lie closer to
            // the edge.
            if (alive <= 0.02F) {
                continue;
            }
            Vec3 dir = arcDir(swing, s, style.halfAngle);
            double root = style.radius;
            Vec3 spawn = center.m_82549_(dir.m_82490_(root));
            // The tangent along the arc comes from a small step ahead in s, clamped to 1, and sets
            // the side the tongue curls toward.
            Vec3 side = arcDir(swing, Math.min(1.0, s + 0.02), style.halfAngle).m_82546_(dir).m_82541_();
            int verts = 6;
            Vec3[] pts = new Vec3[verts];
            float[] widths = new float[verts];
            float[] alphas = new float[verts];
            int[] rgbs = new int[verts];
            // Length and curl are hashed from the seed and slot, so each tongue keeps its shape
            // for the whole swing. Fading life shortens it to as little as 60%.
            double length = 0.5 + VictoryBrush.hash(swing.seed, n) * 0.7;
            length *= 0.6 + 0.4 * alive;
            double curl = (VictoryBrush.hash(swing.seed, n + 40) - 0.3) * 1.2;
            for (int i = 0; i < verts; i++) {
                double t = i / (verts - 1.0);
                // The time-driven flicker is multiplied by t so the root stays pinned.
                double waver = Math.sin(now * 0.9 + n * 2.1 + t * 3.0) * 0.12 * t;
                // Each vertex goes out along dir, bends sideways by curl·t² and rises 0.35·t², so
                // the tip curls and lifts while the root stays on the arc.
                Vec3 p = spawn.m_82549_(dir.m_82490_(length * t))
                        .m_82549_(side.m_82490_(-curl * t * t * length + waver))
                        .m_82549_(UP.m_82490_(t * t * 0.35));
                pts[i] = p;
                // Width tapers from 0.18 at the root to 0.02 at the tip, and alpha falls to 30% of
                // the root's.
                widths[i] = (float) (0.16 * (1.0 - t) + 0.02);
                alphas[i] = alive * 0.80F * (1.0F - (float) t * 0.70F);
                rgbs[i] = VictoryBrush.ramp((float) t, 0xFFF0B0, 0xFF9A2A, 0xD02E0A);
            }
            brush.ribbon(brush.glow, pts, verts, widths, alphas, rgbs);
        }
        // rooted fire at the arc's start, breathing
        Vec3 start = center.m_82549_(arcDir(swing, 0.0, style.halfAngle).m_82490_(style.radius));
        // The start fire uses its own envelope on age, independent of the tongue fade above.
        float breathe = VictoryBrush.envelope(age, 7.0, 0.5, 5.0);
        brush.sprite(brush.glow, start, 0.9, 0xFF9A2A, 0.45F * breathe);
        brush.glint(brush.glow, start, 1.1, 8, now * 0.05, 0xFFF0B0, 0.6F * breathe);
    }

    // ---- thunder_strike: a forked bolt arcing with the step

    private static void renderLightning(VictoryBrush brush, Swing swing, Vec3 feet, double age, double now) {
        Style style = swing.style;
        double active = swing.sweepTicks();
        float front = VictoryBrush.easeOut((float) (age / active));
        // The bolt fades over 5 after the sweep ends.
        float dissolve = 1.0F - VictoryBrush.smooth((float) ((age - active) / 5.0));
        if (dissolve <= 0.01F) {
            return;
        }
        Vec3 center = center(swing, feet);
        // The flicker key changes whenever floor(now × 1.5) steps, every two thirds of a unit of
        // now. All kink hashes use it, so the bolt shape jumps at that rate and holds still
        // between.
        long flick = swing.seed * 31L + (long) Math.floor(now * 1.5);
        int branches = 3;
        for (int b = 0; b < branches; b++) {
            int verts = 18;
            Vec3[] pts = new Vec3[verts];
            float[] widths = new float[verts];
            float[] alphas = new float[verts];
            int[] rgbs = new int[verts];
            // With thunder_strike's radius 3.5, the three branches run at 3.35, 3.07 and 2.79 from
            // the pivot. Branch 0 is the main bolt: wider, white and brighter.
            double rootOffset = (style.radius - 0.15 - b * 0.28);
            // each branch re-rolls its kinks a few times a second: a strobing bolt
            for (int i = 0; i < verts; i++) {
                double s = front * i / (verts - 1.0);
                Vec3 dir = arcDir(swing, s, style.halfAngle);
                // The different multipliers (97 and 131) give each branch and axis its own kinks
                // from the same key.
                double kinkX = (VictoryBrush.hash(flick + b * 97L, i) - 0.5) * 0.45;
                double kinkY = (VictoryBrush.hash(flick + b * 131L, i) - 0.5) * 0.35;
                Vec3 p = center.m_82549_(dir.m_82490_(rootOffset + kinkX))
                        .m_82549_(UP.m_82490_(kinkY));
                pts[i] = p;
                widths[i] = b == 0 ? 0.07F : 0.04F;
                float trail = (float) Math.exp(-(front - s) * 2.2);
                alphas[i] = dissolve * trail * (b == 0 ? 0.95F : 0.55F);
                rgbs[i] = b == 0 ? 0xFFFFFF : 0xA8BCFF;
            }
            brush.ribbon(brush.glow, pts, verts, widths, alphas, rgbs);
            // Each branch also gets a wide faint copy at five times the width and 16% of the
            // alpha.
            brush.ribbon(brush.glow, pts, verts,
                    VictoryUltimateRenderer.scaledArray(widths, 5.0F),
                    VictoryUltimateRenderer.scaledArray(alphas, 0.16F), fill(verts, 0x6E7CFF));
        }
        // forked sub-bolts shooting off the main arc
        for (int k = 0; k < 3; k++) {
            // Sub-bolts root at s = 0.25, 0.52 and 0.79, and each appears only once the leading
            // edge has passed it.
            double s = 0.25 + k * 0.27;
            if (s > front) {
                break;
            }
            Vec3 dir = arcDir(swing, s, style.halfAngle);
            Vec3 from = center.m_82549_(dir.m_82490_(style.radius));
            Vec3 previous = from;
            for (int j = 1; j <= 4; j++) {
                // Each fork takes four 0.32 steps outward along dir, jittered on all three axes.
                // The vertical term subtracts 0.4 rather than 0.5, which shifts it 0.05 higher
                // than the others.
                Vec3 next = from.m_82549_(dir.m_82490_(j * 0.32))
                        .m_82520_((VictoryBrush.hash(flick + k, j * 3) - 0.5) * 0.5,
                                (VictoryBrush.hash(flick + k, j * 3 + 1) - 0.4) * 0.5,
                                (VictoryBrush.hash(flick + k, j * 3 + 2) - 0.5) * 0.5);
                brush.line(brush.glow, previous, next, 0.035, 0.02, 0xFFFFFF, 0.8F * dissolve, 0xA8BCFF, 0.5F * dissolve);
                previous = next;
            }
        }
        // The flash at the arc start fades over the first 2 ticks of age.
        float flash = 1.0F - VictoryBrush.span(age, 0.0, 2.0);
        if (flash > 0.0F) {
            brush.sprite(brush.glow, center.m_82549_(arcDir(swing, 0.0, style.halfAngle).m_82490_(style.radius)),
                    1.4, 0xB8C8FF, 0.5F * flash);
        }
    }

    // ---- heaven_sunder: the matter of the arc torn away into a void wound

    private static void renderRift(VictoryBrush brush, Swing swing, Vec3 feet, double age, double now) {
        // Instead of a crescent, heaven_sunder draws an opening along the arc as two matter bands
        // with glowing lips and scattered stars.
        Style style = swing.style;
        double active = swing.sweepTicks();
        float front = VictoryBrush.easeOut((float) (age / active));
        Vec3 center = center(swing, feet);
        int samples = 30;
        Vec3[] back = new Vec3[samples];
        Vec3[] front_ = new Vec3[samples];
        Vec3[] center_ = new Vec3[samples];
        float[] openness = new float[samples];
        // Every sample is used; closing shows as width falling to zero, not as dropped samples.
        int kept = samples;
        for (int i = 0; i < samples; i++) {
            double s = front * i / (samples - 1.0);
            // the rift starts closing a tick after the sweep, the start of the arc first
            float close = VictoryBrush.smooth((float) ((age - active - 1.0 - s * 4.0) / 3.0));
            double bulge = Math.pow(Math.sin(Math.PI * Mth.m_14008_(s, 0.03, 0.97)), 0.8);
            // The opening term starts at easeOut(0.25) on the leading edge and grows as the edge
            // moves on, so fresh parts of the wound widen behind the front.
            double width = style.thickness * bulge * VictoryBrush.easeOut((float) ((front - s) * 4.0 + 0.25)) * (1.0F - close);
            Vec3 dir = arcDir(swing, s, style.halfAngle);
            // The wound centers half a thickness inside the radius, at 3.6 - 0.375 = 3.225 for
            // heaven_sunder.
            Vec3 mid = center.m_82549_(dir.m_82490_(style.radius - style.thickness * 0.5));
            center_[i] = mid;
            back[i] = mid.m_82549_(dir.m_82490_(width * 0.5));
            front_[i] = mid.m_82546_(dir.m_82490_(width * 0.5));
            // openness is the fraction of full thickness open at this sample, and it gates the
            // alphas and stars below.
            openness[i] = (float) (width / style.thickness);
        }
        // The fade argument runs from 0 at age 11 to 1 at age 14 for heaven_sunder's life of 14.
        float dissolve = 1.0F - VictoryBrush.smooth((float) ((age - style.life + 3.0) / 3.0));
        // the wound: pitch void body
        int[] voidRgb = fill(kept, 0x05030C);
        float[] voidAlpha = new float[kept];
        for (int i = 0; i < kept; i++) {
            // Void alpha saturates once a sample is a third open.
            voidAlpha[i] = 0.92F * Math.min(1.0F, openness[i] * 3.0F) * dissolve;
        }
        // The two bands meet at the center line. Each is at full alpha there and 35% at its outer
        // lip, so the void is darkest down the middle.
        brush.band(brush.matter, front_, center_, kept, voidRgb,
                VictoryUltimateRenderer.scaledArray(voidAlpha, 0.35F), voidRgb, voidAlpha);
        brush.band(brush.matter, center_, back, kept, voidRgb, voidAlpha,
                voidRgb, VictoryUltimateRenderer.scaledArray(voidAlpha, 0.35F));
        // glowing lips of the wound
        float[] lipA = new float[kept];
        for (int i = 0; i < kept; i++) {
            // Lips keep a trace (0.15) even when closed and saturate at a fifth open.
            lipA[i] = 0.95F * Math.min(1.0F, openness[i] * 5.0F + 0.15F) * dissolve;
        }
        float[] lipW = fill(kept, 0.04F);
        // The outer lip is brightest, the inner lip is at 80%, and a wide 0.45 haze along the
        // center is at 12%.
        brush.ribbon(brush.glow, back, kept, lipW, lipA, fill(kept, 0xF4ECFF));
        brush.ribbon(brush.glow, front_, kept, lipW,
                VictoryUltimateRenderer.scaledArray(lipA, 0.8F), fill(kept, 0xC9B3FF));
        brush.ribbon(brush.glow, center_, kept, fill(kept, 0.45F),
                VictoryUltimateRenderer.scaledArray(lipA, 0.12F), fill(kept, 0x8A6CFF));
        // stars caught in the wound
        for (int k = 0; k < 16; k++) {
            // Sixteen candidate stars each get a fixed arc position from the seed.
            double s = VictoryBrush.hash(swing.seed, k);
            // Maps s onto the sample index within the swept range. The 0.001 floor avoids dividing
            // by zero when front is 0. With front 0.5 and s 0.25, i = round(14.5) = 15.
            int i = (int) Math.round(s / Math.max(front, 0.001) * (samples - 1));
            // Stars show only on swept samples that are at least a quarter open.
            if (s > front || i < 0 || i >= samples || openness[i] < 0.25F) {
                continue;
            }
            // The offset across the wound scales with openness, so stars stay inside the opening
            // as it narrows.
            double across = (VictoryBrush.hash(swing.seed, k + 30) - 0.5) * 0.7 * openness[i];
            Vec3 dir = arcDir(swing, s, style.halfAngle);
            Vec3 at = center_[i].m_82549_(dir.m_82490_(across * style.thickness));
            // The twinkle factor 0.55 + 0.45·sin ranges from 0.10 to 1.0 and is phase-shifted per
            // star by k.
            float a = (0.55F + 0.45F * Mth.m_14031_((float) (now * 0.8 + k * 2.3))) * dissolve * Math.min(1.0F, openness[i]);
            brush.glint(brush.glow, at, 0.12 + VictoryBrush.hash(swing.seed, k + 60) * 0.12,
                    4, k, (k % 3 == 0) ? 0xFFE6B0 : 0xE8E4FF, a);
        }
    }

    // ---- legion: spectral greatswords following the trace

    private static void renderLegion(VictoryBrush brush, Swing swing, Vec3 feet, double age, double now) {
        // the slash itself still cuts; the weapons trail it by a beat each
        renderCrescent(brush, swing, feet, age, 0.0, 0.8F);
        Style style = swing.style;
        Vec3 center = center(swing, feet);
        // The swords sweep in 90% of the crescent's time, 2.34 for legion step 0.
        double active = swing.sweepTicks() * 0.9;
        for (int n = 0; n < 5; n++) {
            // Each of the five swords starts 0.55 after the previous one, so the last starts at
            // 2.2, and each stays for active + 4.
            double delay = n * 0.55;
            double local = age - delay;
            if (local < 0.0 || local > active + 4.0) {
                continue;
            }
            float t = VictoryBrush.easeInOut((float) (local / active));
            // Peak opacity drops 0.06 per sword, from 0.55 for the first to 0.31 for the fifth.
            float fade = VictoryBrush.envelope(local, active + 4.0, 0.6, 3.5) * (0.55F - n * 0.06F);
            // The swords fan out by rolling from -0.26 to +0.26 radians about forward, with the
            // hilt raised or lowered by 0.8 of that amount.
            double fan = (n - 2) * 0.13;
            // The sword's own eased t replaces the crescent's front, over a slightly wider
            // half-angle.
            Vec3 dir = arcDir(swing, t, style.halfAngle + 0.05);
            dir = rotateRoll(dir, swing.forward, fan);
            // Hilts sit 1.0 to 1.48 out from the pivot, further out for later swords.
            Vec3 hilt = center.m_82549_(UP.m_82490_(fan * 0.8)).m_82549_(dir.m_82490_(1.0 + n * 0.12));
            // The second blade axis is perpendicular to dir in the plane of dir and UP. When dir
            // is nearly parallel to UP the cross product vanishes, so the right vector of forward
            // is used instead.
            Vec3 pitch = dir.m_82537_(UP).m_82556_() < 1.0e-4
                    ? VictoryBrush.right(swing.forward) : dir.m_82537_(UP).m_82537_(dir).m_82541_();
            // Blade length grows across the five from radius - 0.2 to radius + 0.4, which is 3.4
            // to 4.0 for legion.
            VictoryGreatsword.draw(brush, hilt, dir, pitch,
                    style.radius - 0.2 + n * 0.15, 0.32, 1.0F, 0.4F, fade, now, VictoryGreatsword.SPECTRAL);
        }
    }

    private static Vec3 rotateRoll(Vec3 dir, Vec3 axis, double angle) {
        // The rotated direction is normalized, so later scaling places points at exactly that
        // distance.
        return VictoryBrush.rotate(dir, axis, angle).m_82541_();
    }

    // ---- frost: drawn ice that holds, then shatters once

    private static void renderIce(VictoryBrush brush, Swing swing, Vec3 feet, double age) {
        Style style = swing.style;
        Vec3 center = center(swing, feet);
        // With frost's life of 18 the ice holds until age 13. tick's frost case bursts motes in
        // the unit after that, so this cutoff and that burst depend on the same value.
        double freeze = style.life - 5.0;
        if (age > freeze) {
            return; // shattered: the burst is the motes
        }
        // the cold trace: a wide pale ribbon along the arc
        int samples = 20;
        Vec3[] pts = new Vec3[samples];
        float[] widths = new float[samples];
        float[] alphas = new float[samples];
        // growth plays the role of front, so the ribbon covers only the swept part of the arc.
        float growth = VictoryBrush.easeOut((float) (age / swing.sweepTicks()));
        for (int i = 0; i < samples; i++) {
            double s = growth * i / (samples - 1.0);
            pts[i] = center.m_82549_(arcDir(swing, s, style.halfAngle).m_82490_(style.radius - 0.35));
            widths[i] = 0.55F;
            // The faint trace fades in the run-up to freeze, measured by span from freeze - 4.
            alphas[i] = 0.12F * (1.0F - VictoryBrush.span(age, freeze - 4.0, 4.0));
        }
        brush.ribbon(brush.matter, pts, samples, widths, alphas, fill(samples, 0xEAF6FF));
        // shards growing out of the trace as it cools
        for (int k = 0; k < 9; k++) {
            // Nine clusters sit at s = 0.08, 0.185 and so on up to 0.92. tick's shatter uses the
            // same slots, so the two sets change together.
            double s = 0.08 + k * 0.105;
            if (s > growth) {
                break;
            }
            // A cluster starts growing 0.3 after the edge reaches its slot, timed linearly as s ×
            // sweepTicks rather than by eased progress.
            float grow = VictoryBrush.easeOut(VictoryBrush.span(age, s * swing.sweepTicks() + 0.3, 2.0));
            if (grow <= 0.0F) {
                continue;
            }
            // Shards dim to half during the last unit before freeze.
            float shimmer = 1.0F - VictoryBrush.span(age, freeze - 1.0, 1.0) * 0.5F;
            Vec3 dir = arcDir(swing, s, style.halfAngle);
            Vec3 root = center.m_82549_(dir.m_82490_(style.radius - 0.1));
            // The spike count is 3 plus a seed-hashed extra, fixed per cluster for the whole
            // swing.
            int spikes = 3 + (int) (VictoryBrush.hash(swing.seed, k) * 3.0F);
            for (int j = 0; j < spikes; j++) {
                double yaw = (VictoryBrush.hash(swing.seed, k * 10 + j) - 0.5) * 1.6;
                double pitch = (VictoryBrush.hash(swing.seed, k * 10 + j + 5) - 0.35) * 1.4;
                // Each spike points along dir turned about UP by a hashed yaw, then lifted by a
                // hashed amount and normalized.
                Vec3 grain = VictoryBrush.rotate(dir, UP, yaw).m_82549_(UP.m_82490_(pitch)).m_82541_();
                // Length and girth both scale with grow, so spikes extend and thicken together
                // from nothing.
                double length = (0.35 + VictoryBrush.hash(swing.seed, k * 10 + j + 7) * 0.55) * grow;
                Vec3 tip = root.m_82549_(grain.m_82490_(length));
                crystal(brush, root, tip, 0.07 * grow + 0.02, shimmer);
            }
        }
    }

    // one faceted crystal spike: four facets running from the root over a shoulder to the tip
    private static void crystal(VictoryBrush brush, Vec3 root, Vec3 tip, double girth, float alpha) {
        Vec3 along = tip.m_82546_(root);
        // A near-zero spike is skipped before its direction is normalized.
        if (along.m_82556_() < 1.0e-6) {
            return;
        }
        Vec3 n = along.m_82541_();
        // u and v frame the spike axis. If the axis is close to UP the cross product degenerates,
        // so the x axis is used instead.
        Vec3 u = n.m_82537_(UP);
        if (u.m_82556_() < 1.0e-4) {
            u = n.m_82537_(new Vec3(1.0, 0.0, 0.0));
        }
        u = u.m_82541_();
        Vec3 v = n.m_82537_(u).m_82541_();
        // The shoulder, where the spike is widest, sits 72% of the way from root to tip.
        Vec3 mid = root.m_82549_(along.m_82490_(0.72));
        // Four quarter-turn facets, each running root, one shoulder corner, tip, next corner,
        // close around the axis. Even and odd facets alternate edge colors.
        for (int f = 0; f < 4; f++) {
            double a0 = f * Math.PI * 0.5;
            Vec3 p0 = u.m_82490_(Math.cos(a0)).m_82549_(v.m_82490_(Math.sin(a0))).m_82490_(girth);
            Vec3 p1 = u.m_82490_(Math.cos(a0 + Math.PI * 0.5)).m_82549_(v.m_82490_(Math.sin(a0 + Math.PI * 0.5))).m_82490_(girth);
            int edgeRgb = (f & 1) == 0 ? 0xCFEFFF : 0x7FC4F0;
            brush.quad(brush.glow,
                    root, 0x5AA8E0, 0.25F * alpha,
                    mid.m_82549_(p0), edgeRgb, 0.45F * alpha,
                    tip, 0xFFFFFF, 0.80F * alpha,
                    mid.m_82549_(p1), edgeRgb, 0.45F * alpha);
        }
        // A thin bright spine runs root to tip and tapers toward the tip.
        brush.line(brush.glow, root, tip, 0.012, 0.004, 0xFFFFFF, 0.6F * alpha, 0xFFFFFF, 0.9F * alpha);
    }

    // --------------------------------------------------------------- waves

    // a crescent wave travelling forward from its origin: a bright leading
    // rim, a fading body behind it and motes along it
    record Wave(Vec3 origin, Vec3 forward, double distance, double duration, double start, Style style, long seed) {
    }

    private static void renderWave(VictoryBrush brush, Wave wave, double age, double now) {
        // A wave stays drawn 4 after reaching its distance, and tick removes it one later.
        double lifetime = wave.duration + 4.0;
        if (age < 0.0 || age > lifetime) {
            return;
        }
        Style style = wave.style;
        // travel goes from 0 to 1 over the duration and then holds at 1.
        float travel = VictoryBrush.clamp01((float) (age / wave.duration));
        // The wave fades in over the first 0.8 and out over the 4 after the duration.
        float dissolve = (1.0F - VictoryBrush.smooth((float) ((age - wave.duration) / 4.0)))
                * VictoryBrush.smooth((float) (age / 0.8));
        Vec3 right = VictoryBrush.right(wave.forward);
        // The front starts 0.8 ahead of the origin and reaches distance at travel 1. Distance 6
        // puts it at 0.8 + 5.2 × travel.
        Vec3 front = wave.origin.m_82549_(wave.forward.m_82490_(0.8 + (wave.distance - 0.8) * travel));
        // The wave widens from a half-span of 1.5 to 2.4 as it travels.
        double halfSpan = 1.5 + 0.9 * travel;
        double bow = 0.9;
        int steps = 22;
        Vec3[] leading = new Vec3[steps];
        Vec3[] dragging = new Vec3[steps];
        float[] rimAlpha = new float[steps];
        float[] tailAlpha = new float[steps];
        float[] widths = new float[steps];
        int[] rimColors = fill(steps, style.edge);
        int[] tailColors = fill(steps, style.inner);
        for (int i = 0; i < steps; i++) {
            // u runs from -1 to 1 across the wave.
            double u = i / (steps - 1.0) * 2.0 - 1.0;
            double lift = (1.0 - u * u) * bow;
            // The body drags 1.45 behind at the middle and 0.15 at the tips.
            double drag = (1.0 - u * u) * 1.3 + 0.15;
            // The forward offset lift - bow is 0 at the middle and -0.9 at the tips, so the
            // crescent bows forward with its tips trailing.
            leading[i] = front.m_82549_(right.m_82490_(u * halfSpan)).m_82549_(wave.forward.m_82490_(lift - bow));
            dragging[i] = leading[i].m_82546_(wave.forward.m_82490_(drag));
            // Rim alpha and width peak at the middle, and alpha reaches zero at the tips where u =
            // ±1.
            float falloff = (float) Math.pow(1.0 - u * u, 0.6);
            rimAlpha[i] = style.edgeAlpha * falloff * dissolve;
            tailAlpha[i] = 0.0F;
            widths[i] = (float) (0.05 + 0.08 * falloff);
        }
        // The body is at least 0.35 opaque, even for styles whose bodyAlpha is lower, such as
        // legion or level_sever.
        float body = Math.max(0.35F, style.bodyAlpha);
        // The band goes from the trailing line, transparent, to the leading line in body color at
        // rim alpha × body.
        brush.band(style.matterBody ? brush.matter : brush.glow, dragging, leading, steps,
                tailColors, tailAlpha, fill(steps, style.body), VictoryUltimateRenderer.scaledArray(rimAlpha, body));
        brush.ribbon(brush.glow, leading, steps, widths, rimAlpha, rimColors);
        // The halo uses the body color, except that 0x05030C is replaced by 0x8A6CFF, the color
        // renderRift gives its center haze.
        brush.ribbon(brush.glow, leading, steps,
                VictoryUltimateRenderer.scaledArray(widths, 5.0F),
                VictoryUltimateRenderer.scaledArray(rimAlpha, 0.18F),
                fill(steps, style.body == 0x05030C ? 0x8A6CFF : style.body));
        // ground strip trailing the wave
        Vec3 groundFront = new Vec3(front.f_82479_, wave.origin.f_82480_ - 0.94, front.f_82481_);
        brush.groundStrip(brush.glow,
                new Vec3(wave.origin.f_82479_, groundFront.f_82480_, wave.origin.f_82481_).m_82549_(wave.forward.m_82490_(0.8)),
                groundFront, 0.10, 0.5, style.inner, 0.0F, style.edge, 0.20F * dissolve);
    }

    // ---------------------------------------------------------------- mote

    static void tick(double now) {
        // Records are pruned one unit past where render stops drawing them: swings after life + 1
        // and waves after duration + 5.
        SWINGS.removeIf(swing -> now - swing.start > swing.style.life + 1.0);
        WAVES.removeIf(wave -> now - wave.start > wave.duration + 5.0);
        // Combo memory is kept for 80, twice the 40-tick chain window, so it outlives every chance
        // to continue a chain.
        COMBOS.values().removeIf(memory -> now - memory[0] > 80.0);
        for (Swing swing : SWINGS) {
            double age = now - swing.start;
            Style style = swing.style;
            // Motes use the recorded feet, not the live position that render uses.
            Vec3 center = center(swing, swing.feet);
            double active = swing.sweepTicks();
            // t0 and t1 are the eased sweep progress one tick ago and now, and falling_petals
            // spawns between them to cover the stretch swept in the last tick.
            double t0 = VictoryBrush.easeOut((float) ((age - 1.0) / active));
            double t1 = VictoryBrush.easeOut((float) (age / active));
            switch (style.id) {
                case "judgment_arc" -> {
                    // One glow mote spawns at the leading edge on each tick of the sweep.
                    if (age >= 0.0 && age <= active) {
                        Vec3 at = center.m_82549_(arcDir(swing, t1, style.halfAngle).m_82490_(style.radius));
                        VictoryMotes.spawn(3, at, Vec3.f_82478_, 0.22F, 0.05F, 0xFFF6DC, 0.8F, 8, true);
                    }
                }
                case "heavy_edge" -> {
                    // sparks riding the arc, dust thrown up on a hit
                    if (age >= 0.0 && age <= active) {
                        for (int i = 0; i < 3; i++) {
                            Vec3 dir = arcDir(swing, t1, style.halfAngle);
                            Vec3 at = center.m_82549_(dir.m_82490_(style.radius));
                            Vec3 velocity = dir.m_82490_(0.12)
                                    .m_82520_((RANDOM.m_188500_() - 0.5) * 0.12,
                                            0.05 + RANDOM.m_188500_() * 0.10,
                                            (RANDOM.m_188500_() - 0.5) * 0.12);
                            VictoryMotes.spawn(1, at, velocity, 0.035F, 0.015F, 0xFFD08A, 0.95F,
                                            8 + RANDOM.m_188503_(6), true)
                                    .fadeTo(0xD0400A).physics(0.88F, -0.035F).streak(1.2F);
                        }
                    }
                    // Dust appears only for swings that hit, within 0.5 of mid-sweep. For
                    // heavy_edge step 0 (active 3.6) that is ages 1.3 to 2.3, and the dust is
                    // thrown up 2.6 ahead of the feet.
                    if (swing.hits > 0 && Math.abs(age - active * 0.5) < 0.5) {
                        Vec3 center2 = swing.feet.m_82549_(swing.forward.m_82490_(2.6)).m_82520_(0.0, 0.1, 0.0);
                        for (int i = 0; i < 8; i++) {
                            Vec3 velocity = new Vec3((RANDOM.m_188500_() - 0.5) * 0.12,
                                    0.02 + RANDOM.m_188500_() * 0.05, (RANDOM.m_188500_() - 0.5) * 0.12);
                            VictoryMotes.spawn(0, center2, velocity, 0.25F, 0.7F, 0x5A5046, 0.35F,
                                    24 + RANDOM.m_188503_(10), false).physics(0.9F, 0.0F);
                        }
                    }
                }
                case "sun_splitter" -> {
                    // Embers rise from anywhere along the swept arc until 3 after the sweep.
                    if (age >= 0.0 && age <= active + 3.0) {
                        for (int i = 0; i < 2; i++) {
                            double s = RANDOM.m_188500_() * t1;
                            Vec3 dir = arcDir(swing, s, style.halfAngle);
                            Vec3 at = center.m_82549_(dir.m_82490_(style.radius));
                            VictoryMotes.light(at, dir.m_82490_(0.03).m_82520_(0.0, 0.04, 0.0),
                                            0.07F, 0.02F, 0xFFC060, 0.9F, 18 + RANDOM.m_188503_(12))
                                    .fadeTo(0xB02808)
                                    .flicker(0.35F)
                                    .physics(0.95F, 0.001F);
                        }
                    }
                }
                case "falling_petals" -> {
                    if (age >= 0.0 && age <= active + 0.5) {
                        for (int i = 0; i < 4; i++) {
                            double s = Mth.m_14139_(RANDOM.m_188500_(), t0, t1);
                            Vec3 dir = arcDir(swing, s, style.halfAngle);
                            // Petals spawn up to 0.9 inside the rim and drift along the tangent in
                            // the sweep direction, outward and upward.
                            Vec3 at = center.m_82549_(dir.m_82490_(style.radius - RANDOM.m_188500_() * 0.9));
                            Vec3 tangent = arcDir(swing, Math.min(1.0, s + 0.05), style.halfAngle).m_82546_(dir);
                            Vec3 velocity = tangent.m_82541_().m_82490_(0.08)
                                    .m_82549_(dir.m_82490_(0.05))
                                    .m_82520_(0.0, 0.03 + RANDOM.m_188500_() * 0.04, 0.0);
                            int color = switch (RANDOM.m_188503_(5)) {
                                case 0 -> 0xFFE7A3;
                                case 1 -> 0xFFFFFF;
                                case 2 -> 0xFFD1DC;
                                default -> 0xFF8FB1;
                            };
                            VictoryMotes.spawn(2, at, velocity, 0.11F, 0.10F, color, 0.95F,
                                            40 + RANDOM.m_188503_(25), false)
                                    .physics(0.93F, -0.0035F)
                                    .sway(0.018F, 0.16F)
                                    .spin(0.18F + RANDOM.m_188501_() * 0.20F)
                                    .envelope(0.05F, 0.7F);
                        }
                    }
                }
                case "thunder_strike" -> {
                    // Sparks scatter from the leading edge until 1 after the sweep.
                    if (age >= 0.0 && age <= active + 1.0) {
                        Vec3 dir = arcDir(swing, t1, style.halfAngle);
                        Vec3 at = center.m_82549_(dir.m_82490_(style.radius));
                        for (int i = 0; i < 2; i++) {
                            Vec3 velocity = new Vec3(RANDOM.m_188583_(), RANDOM.m_188583_(), RANDOM.m_188583_())
                                    .m_82490_(0.12);
                            VictoryMotes.spawn(1, at, velocity, 0.03F, 0.01F, 0xFFFFFF, 0.9F,
                                            6 + RANDOM.m_188503_(4), true)
                                    .fadeTo(0x7C8CFF)
                                    .physics(0.85F, 0.0F)
                                    .streak(1.0F);
                        }
                    }
                }
                case "heaven_sunder" -> {
                    // Motes trace the rift closing. The window opens 3 after the sweep and lasts
                    // 4. s starts at 0.5, reaches 1 at active + 5, then holds at 1.
                    double closeAt = active + 3.0;
                    if (age >= closeAt && age <= closeAt + 4.0) {
                        double s = Mth.m_14008_((age - active - 1.0) / 4.0, 0.0, 1.0);
                        Vec3 at = center.m_82549_(arcDir(swing, s, style.halfAngle).m_82490_(style.radius - style.thickness * 0.5));
                        VictoryMotes.spawn(3, at, new Vec3(0.0, 0.01, 0.0), 0.25F, 0.05F,
                                0xE8E4FF, 0.9F, 12, true).spin(0.10F);
                    }
                }
                case "legion" -> {
                    // There is a 70% chance per tick of one light mote inside the swept arc, at 60
                    // to 100% of the radius, until 2.5 after the sweep.
                    if (age >= 0.0 && age <= active + 2.5 && RANDOM.m_188501_() < 0.7F) {
                        Vec3 at = center.m_82549_(arcDir(swing, RANDOM.m_188500_() * t1, style.halfAngle)
                                .m_82490_(style.radius * (0.6 + RANDOM.m_188500_() * 0.4)));
                        VictoryMotes.light(at, new Vec3(0.0, 0.02, 0.0), 0.10F, 0.04F,
                                        0xCFE3FF, 0.6F, 20)
                                .physics(0.95F, 0.0F);
                    }
                }
                case "frost" -> {
                    double freeze = style.life - 5.0;
                    // The shatter fills the one-unit window from freeze, the same point where
                    // renderIce stops drawing the ice.
                    if (age >= freeze && age < freeze + 1.0) {
                        // the shatter: ice bursting off the standing trace
                        for (int k = 0; k < 9; k++) {
                            // Each of the nine slots throws five ice motes and one glow burst.
                            double s = 0.08 + k * 0.105;
                            Vec3 dir = arcDir(swing, s, style.halfAngle);
                            Vec3 root = center.m_82549_(dir.m_82490_(style.radius - 0.1));
                            for (int i = 0; i < 5; i++) {
                                Vec3 velocity = dir.m_82490_(0.04 + RANDOM.m_188500_() * 0.05)
                                        .m_82520_((RANDOM.m_188500_() - 0.5) * 0.10,
                                                0.05 + RANDOM.m_188500_() * 0.06,
                                                (RANDOM.m_188500_() - 0.5) * 0.10);
                                VictoryMotes.spawn(4, root.m_82549_(dir.m_82490_(RANDOM.m_188500_() * 0.5)),
                                                velocity, 0.12F, 0.08F, 0xCFEFFF, 0.85F,
                                                18 + RANDOM.m_188503_(12), true)
                                        .physics(0.94F, -0.012F)
                                        .spin(0.35F + RANDOM.m_188501_() * 0.3F);
                            }
                            VictoryMotes.spawn(3, root, new Vec3(0.0, -0.01, 0.0), 0.30F, 0.05F,
                                    0xFFFFFF, 0.9F, 10, true);
                        }
                    } else if (age > 0.0 && age < freeze && RANDOM.m_188501_() < 0.35F) {
                        // the trace exhaling cold
                        Vec3 at = center.m_82549_(arcDir(swing, RANDOM.m_188500_() * t1, style.halfAngle)
                                .m_82490_(style.radius - RANDOM.m_188500_() * 0.8));
                        // Before freeze, each tick has a 35% chance of one cold mote.
                        VictoryMotes.spawn(3, at, Vec3.f_82478_, 0.12F, 0.04F, 0xF6FCFF, 0.8F, 10, true)
                                .spin(0.2F);
                    }
                }
                default -> {
                }
            }
        }
        for (Wave wave : WAVES) {
            double age = now - wave.start;
            // Waves spawn motes only while travelling, not during their fade-out.
            if (age < 0.0 || age > wave.duration) {
                continue;
            }
            float travel = VictoryBrush.clamp01((float) (age / wave.duration));
            Vec3 front = wave.origin.m_82549_(wave.forward.m_82490_(0.8 + (wave.distance - 0.8) * travel));
            Vec3 right = VictoryBrush.right(wave.forward);
            Style style = wave.style;
            for (int i = 0; i < 3; i++) {
                // Three motes per tick spread over 3 across the front and sit 0.3 behind it.
                Vec3 at = front.m_82549_(right.m_82490_((RANDOM.m_188500_() - 0.5) * 3.0)).m_82546_(wave.forward.m_82490_(0.3));
                // Styles without their own case, such as sun_splitter and thunder_strike, share a
                // light mote fading from edge to inner color.
                switch (style.id) {
                    case "falling_petals" -> VictoryMotes.spawn(2, at, wave.forward.m_82490_(0.05)
                            .m_82520_(0.0, 0.02, 0.0), 0.10F, 0.10F, i == 0 ? 0xFFE7A3 : 0xFF9EB8, 0.9F,
                            30, false).physics(0.92F, -0.004F).sway(0.015F, 0.2F).spin(0.25F);
                    case "frost" -> VictoryMotes.spawn(4, at, new Vec3(0.0, 0.02, 0.0),
                            0.08F, 0.05F, 0xCFEFFF, 0.8F, 16, true).physics(0.94F, -0.01F).spin(0.4F);
                    case "heavy_edge" -> VictoryMotes.spawn(1, at, wave.forward.m_82490_(0.10).m_82520_(0.0, 0.10, 0.0),
                            0.03F, 0.01F, 0xFFD08A, 0.9F, 8, true).fadeTo(0xD0400A).physics(0.88F, -0.03F);
                    default -> VictoryMotes.light(at, wave.forward.m_82490_(0.02).m_82520_(0.0, 0.015, 0.0),
                            0.08F, 0.02F, style.edge, 0.8F, 14).fadeTo(style.inner).physics(0.93F, 0.0F);
                }
            }
        }
    }

    // ---------------------------------------------------------------- util

    private static int[] fill(int count, int rgb) {
        // Fills an array of count colors, all set to rgb, for brush calls that take per-vertex
        // colors.
        int[] out = new int[count];
        Arrays.fill(out, rgb);
        return out;
    }

    /**
     * Fills an array of count floats, all set to value, used for uniform widths.
     */
    private static float[] fill(int count, float value) {
        float[] out = new float[count];
        Arrays.fill(out, value);
        return out;
    }
}
