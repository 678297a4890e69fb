package com.example.mymod.victory.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The victory greatsword: a glowing blade built from glow quads sent through a {@link Sink}. The hilt is
 * always drawn whole; the blade grows along its own axis with the reveal, with a star flare at its leading
 * edge while it is still forming and a pulsing flare at the tip once it is fully drawn and still hot.
 */
public final class VictoryGreatsword
{
	/** The glow sink that receives every quad. */
	public interface Sink
	{

		/**
		 * Emit one glow quad. A corner with {@code alpha == 0} fades out, which gives the ribbons their soft
		 * outer edges.
		 */
		void glow(Vec3 va, int ca, float aa, Vec3 vb, int cb, float ab, Vec3 vc, int cc, float ac, Vec3 vd, int cd, float ad);
	}

	/** A blade's palette (RGB ints). */
	public record Palette(int halo, int body, int core, int edge, int guard, int rune) {}

	public static final Palette HOLY = new Palette(0xFF8A1E, 0xFFB443, 0xFFF1CC, 0xFFF8E4, 0xE8A036, 0xFFFFFF);
	public static final Palette SPECTRAL = new Palette(0x3E6CC8, 0x8FB8F0, 0xE4F0FF, 0xF2F8FF, 0x9FB6D8, 0xFFFFFF);

	private static final int STATIONS = 26;
	private static final double GUARD = 0.45;       // crossguard offset from the grip
	private static final double BLADE_START = 0.62; // blade base offset from the grip

	private VictoryGreatsword() {}

	/**
	 * Draw the greatsword with hilt at {@code grip}, point along {@code axis}, {@code flat} spanning the blade
	 * width and {@code axis×flat} the thickness direction; {@code reach} is the full tip distance from the grip.
	 */
	public static void draw(Sink sink, Vec3 grip, Vec3 axis, Vec3 flat, double reach, double s,
			float reveal, float forgeHeat, float sworn, double time, Palette p)
	{
		// A near-zero sworn means nothing is drawn, hilt included.
		if (sworn <= 0.003F) return;
		reveal = VictoryBrush.clamp01(reveal);
		forgeHeat = VictoryBrush.clamp01(forgeHeat);
		// The normal is unit length only when axis and flat are not parallel; parallel inputs give
		// a zero vector.
		Vec3 normal = axis.m_82537_(flat).m_82541_(); // blade thickness direction, orthogonal to flat and axis

		drawHilt(sink, grip, axis, flat, normal, s, sworn, forgeHeat, time, p);

		// The hilt is drawn before this return so it still shows while sheathed.
		if (reveal <= 0.002F) return;                 // sheathed: hilt only

		Vec3 start = grip.m_82549_(axis.m_82490_(BLADE_START * s));
		// The floor of 0.5 keeps a blade visible when reach does not clear the hilt.
		double len = Math.max(0.5, reach - BLADE_START * s);
		// Width is scaled down for short blades: at len 7 the factor is 0.85, and at len 9.1 or
		// more it reaches 1.
		double baseHalfWidth = BLADE_START * s * Math.min(1.0, len / 14.0 + 0.35); // narrower at short reach

		// ---- blade carriers ------------------------------------------------------------------------------------
		Vec3[] pos = new Vec3[STATIONS];
		Vec3[] side = new Vec3[STATIONS];
		Vec3[] thick = new Vec3[STATIONS];
		float[] half = new float[STATIONS];
		for (int i = 0; i < STATIONS; i++)
		{
			// Stations are spread over only the revealed part of the blade, so a partly drawn
			// blade keeps its full station count and grows rather than being cut off.
			float t = reveal * i / (STATIONS - 1);
			pos[i] = start.m_82549_(axis.m_82490_(len * t));
			side[i] = flat;
			thick[i] = normal;
			half[i] = (float) (baseHalfWidth * profile(t));
		}
		// With heat from 0 to 1 this ranges from 0.85 to 1.2, so halo and haze alpha can go past
		// the base factors.
		float aMul = 0.85F + forgeHeat * 0.35F; // heat drives the glow sheets harder
		int core = VictoryBrush.blend(p.core, 0xFFFFFF, forgeHeat * 0.5F); // core colour whitens with heat

		// wide halo across the flat, narrower haze in the thickness plane
		float[] haloW = new float[STATIONS];
		float[] haloA = new float[STATIONS];
		float[] hazeW = new float[STATIONS];
		float[] hazeA = new float[STATIONS];
		int[] hotC = fill(STATIONS, p.halo);
		for (int i = 0; i < STATIONS; i++)
		{
			float fade = tipFade(i, STATIONS, reveal);
			haloW[i] = half[i] * 2.5F + (float) (0.32 * s);
			haloA[i] = 0.12F * sworn * aMul * fade;
			hazeW[i] = half[i] * 0.95F + (float) (0.20 * s);
			hazeA[i] = 0.09F * sworn * aMul * fade;
		}
		sheet(sink, pos, side, STATIONS, haloW, hotC, haloA);
		sheet(sink, pos, thick, STATIONS, hazeW, hotC, hazeA);

		// body: blends further toward the core colour near the hilt end
		float[] bodyA = new float[STATIONS];
		int[] bodyC = new int[STATIONS];
		for (int i = 0; i < STATIONS; i++)
		{
			// This t runs over stations 0 to 1 whatever the reveal, unlike the t above, which is
			// scaled by reveal.
			float t = (float) i / (STATIONS - 1);
			bodyA[i] = (0.50F + forgeHeat * 0.18F) * sworn * tipFade(i, STATIONS, reveal);
			bodyC[i] = VictoryBrush.blend(p.body, core, 0.25F + 0.2F * (1.0F - t));
		}
		sheet(sink, pos, side, STATIONS, half, bodyC, bodyA);

		// bright edges on both sides
		float[] edgeW = fill(STATIONS, (float) (0.055 * s));
		int[] edgeC = fill(STATIONS, p.edge);
		float[] edgeA = fill(STATIONS, 0.80F * sworn * (0.8F + forgeHeat * 0.2F));
		for (int sgn = -1; sgn <= 1; sgn += 2)
		{
			Vec3[] edge = new Vec3[STATIONS];
			for (int i = 0; i < STATIONS; i++) edge[i] = pos[i].m_82549_(flat.m_82490_(sgn * half[i]));
			sheet(sink, edge, side, STATIONS, edgeW, edgeC, edgeA);
			// The width comes from edgeW[0] because every element of edgeW holds the same value.
			sheet(sink, edge, thick, STATIONS, fill(STATIONS, edgeW[0] * 1.6F), edgeC,
				scaled(edgeA, 0.45F)); // softer glow along the edge in the thickness plane
		}

		// ---- the fuller: a bright core line down the middle, stopping at 0.8 of the full blade length -------
		int fullerN = Math.max(2, Math.round((STATIONS - 1) * Math.min(1.0F, 0.80F / Math.max(reveal, 0.001F))) + 1);
		// The sum can only exceed STATIONS by rounding, but the clamp keeps every pos index in
		// range.
		fullerN = Math.min(STATIONS, fullerN);
		{
			float[] fw = fill(fullerN, (float) (0.085 * s));
			int[] fc = fill(fullerN, core);
			float[] fa = fill(fullerN, 0.85F * sworn);
			sheet(sink, pos, side, fullerN, fw, fc, fa);
		}
		for (int sgn = -1; sgn <= 1; sgn += 2) // faint grooves to each side of the core line
		{
			Vec3[] groove = new Vec3[fullerN];
			for (int i = 0; i < fullerN; i++) groove[i] = pos[i].m_82549_(flat.m_82490_(sgn * half[i] * 0.34));
			float[] gw = fill(fullerN, (float) (0.03 * s));
			sheet(sink, groove, side, fullerN, gw, fill(fullerN, p.edge), fill(fullerN, 0.32F * sworn));
		}
		// core line in the thickness plane
		sheet(sink, pos, thick, STATIONS, fill(STATIONS, (float) (0.12 * s)), fill(STATIONS, core),
			scaled(bodyA, 0.9F));

		drawRunes(sink, start, axis, flat, len, baseHalfWidth, s, reveal, forgeHeat, sworn, time, p);

		// ---- the star tip: a four-point flare at the leading edge while the blade forms ---------------------
		Vec3 tip = start.m_82549_(axis.m_82490_(len * reveal));
		// A growing blade gets a leading-edge star with a slow spin and a second star fixed at 45
		// degrees. A full blade gets a single flare whose size pulses between 0.9 and 1.0, and
		// only while forgeHeat is above 0.02.
		if (reveal < 0.999F)
		{
			// The star is scaled by the blade width so it covers the tip at any reach.
			double tipR = baseHalfWidth * 1.5 + 0.60 * s;
			star(sink, tip, flat, normal, axis, tipR, 4, time * 0.2, core, 0.95F * sworn);
			star(sink, tip, flat, normal, axis, tipR * 0.55, 4, Math.PI / 4.0, p.halo, 0.6F * sworn); // rotated 45°
		}
		else if (forgeHeat > 0.02F) // fully drawn: a pulsing flare just past the tip while heat remains
		{
			double pulse = 0.9 + 0.1 * Math.sin(time * 0.9);
			star(sink, tip.m_82549_(axis.m_82490_(0.15 * s)), flat, normal, axis, (1.2 + 1.6 * forgeHeat) * s * pulse, 4,
				time * 0.035, core, forgeHeat * 0.9F * sworn);
		}
	}

	/**
	 * Width multiplier along the blade, with t from 0 at the base to 1 at the full tip. It rises
	 * from 0.86 to 1 over the first 3%, tapers linearly back to 0.86 by 0.82, then narrows to 0 at
	 * t = 1. The max with 0 keeps pow from receiving a negative base.
	 */
	private static double profile(float t)
	{
		if (t < 0.03F) return 0.86 + 0.14 * (t / 0.03F);
		if (t < 0.82F) return 1.0 - 0.14 * (t - 0.03F) / 0.79F;
		return 0.86 * Math.pow(Math.max(0.0, 1.0 - ((t - 0.82F) / 0.18F)), 0.9);
	}

	/** While the blade is still growing, its leading station is dimmed. */
	private static float tipFade(int i, int n, float reveal)
	{
		// Once the blade is fully drawn, no station is dimmed.
		return reveal >= 0.999F ? 1F : (i == n - 1 ? 0.35F : 1F);
	}

	// ---- hilt: always whole -------------------------------------------------------------------------------

	private static void drawHilt(Sink sink, Vec3 grip, Vec3 axis, Vec3 flat, Vec3 normal, double s,
			float sworn, float forgeHeat, double time, Palette p)
	{
		Vec3 junction = grip.m_82549_(axis.m_82490_(GUARD * s));
		int plate = p.guard, plateHi = VictoryBrush.blend(p.edge, p.core, 0.4F);
		// ---- crossguard: two curved arms sweeping out and toward the blade ------------------------------------
		for (int sgn = -1; sgn <= 1; sgn += 2)
		{
			Vec3[] arm = new Vec3[10];
			Vec3[] armAxes = new Vec3[10];
			Vec3[] armNormals = new Vec3[10];
			float[] armW = new float[10];
			float[] armT = new float[10];
			for (int i = 0; i < 10; i++)
			{
				double t = i / 9.0;
				arm[i] = junction.m_82549_(flat.m_82490_(sgn * (0.2 + 1.75 * t) * s))
					.m_82549_(axis.m_82490_((0.62 * Math.pow(t, 2.3) - 0.06 * Math.sin(t * Math.PI)) * s));
				armAxes[i] = axis;
				armNormals[i] = normal;
				armW[i] = (float) ((0.20 - 0.15 * t) * s);
				armT[i] = (float) ((0.05 - 0.03 * t) * s); // arms taper toward their tips
			}
			sheet(sink, arm, armAxes, arm.length, armW, fill(arm.length, plate), fill(arm.length, 0.70F * sworn));
			sheet(sink, arm, armNormals, arm.length, scaled(armW, 0.55F), fill(arm.length, plate),
				fill(arm.length, 0.35F * sworn));
			sheet(sink, arm, armAxes, arm.length, armT, fill(arm.length, plateHi), fill(arm.length, 0.80F * sworn));
			star(sink, arm[arm.length - 1], flat, normal, axis, 0.28 * s, 4, 0, plateHi, 0.70F * sworn);
		}
		// ---- the gem at the guard ---------------------------------------------------------------------------
		Vec3 gem = junction.m_82549_(axis.m_82490_(0.06 * s));
		double gemRadius = 0.34 * s;
		disc(sink, gem, flat, axis, gemRadius, VictoryBrush.blend(p.core, 0xFFFFFF, forgeHeat), 0.95F * sworn,
			p.halo, 0.25F * sworn);
		disc(sink, gem, normal, axis, gemRadius * 0.7, p.core, 0.50F * sworn, p.halo, 0.0F); // thickness-plane disc
		ringLine(sink, gem, flat, axis, gemRadius * 1.3, 0.04 * s, plateHi, 0.75F * sworn);   // the setting's rim
		// rotating spokes around the gem, alternating long and short
		double spin = time * 0.05;
		for (int i = 0; i < 8; i++)
		{
			double a = spin + i * 6.2831855F / 8.0;
			Vec3 d = flat.m_82490_(Math.cos(a)).m_82549_(axis.m_82490_(Math.sin(a)));
			Vec3 ins = gem.m_82549_(d.m_82490_(gemRadius * 1.45));
			Vec3 outs = gem.m_82549_(d.m_82490_(gemRadius * (i % 2 == 0 ? 2.1 : 1.75)));
			// The spokes lie in the flat-axis plane. Crossing flat with axis gives the normal, and
			// segment then widens each spoke within that plane.
			segment(sink, ins, outs, flat.m_82537_(axis).m_82541_(), 0.03 * s, plateHi, 0.55F * sworn * (0.6F + forgeHeat * 0.4F));
		}
		// ---- grip: tapered, in both planes --------------------------------------------------------------------
		Vec3 gripTop = junction.m_82546_(axis.m_82490_(0.10 * s));
		Vec3 gripBot = grip.m_82546_(axis.m_82490_(1.05 * s));
		int gripC = VictoryBrush.blend(plate, 0x3A1A06, 0.45F);
		sheet(sink, new Vec3[]{gripTop, gripBot}, new Vec3[]{flat, flat}, 2,
			new float[]{(float) (0.11 * s), (float) (0.10 * s)}, new int[]{gripC, gripC},
			new float[]{0.6F * sworn, 0.6F * sworn});
		sheet(sink, new Vec3[]{gripTop, gripBot}, new Vec3[]{normal, normal}, 2,
			new float[]{(float) (0.10 * s), (float) (0.09 * s)}, new int[]{gripC, gripC},
			new float[]{0.45F * sworn, 0.45F * sworn});
		for (int i = 0; i < 5; i++) // wraps
		{
			// Wrap centres sit at the midpoints of five equal slices of the grip: 0.1, 0.3, 0.5,
			// 0.7 and 0.9.
			Vec3 wrap = gripTop.m_82549_(gripBot.m_82546_(gripTop).m_82490_((i + 0.5) / 5.0));
			segment(sink, wrap.m_82546_(flat.m_82490_(0.12 * s)).m_82546_(axis.m_82490_(0.05 * s)),
				wrap.m_82549_(flat.m_82490_(0.12 * s)).m_82549_(axis.m_82490_(0.05 * s)), normal, 0.025 * s, plate, 0.6F * sworn);
		}
		// pommel: a diamond in each plane
		Vec3 pommel = grip.m_82546_(axis.m_82490_(1.24 * s));
		{
			Vec3 top = pommel.m_82549_(axis.m_82490_(0.26 * s));
			Vec3 bot = pommel.m_82546_(axis.m_82490_(0.26 * s));
			Vec3 arm = pommel.m_82549_(flat.m_82490_(0.20 * s));
			Vec3 arm2 = pommel.m_82546_(flat.m_82490_(0.20 * s));
			Vec3 arm3 = pommel.m_82549_(normal.m_82490_(0.20 * s));
			Vec3 arm4 = pommel.m_82546_(normal.m_82490_(0.20 * s));
			sink.glow(top, plateHi, 0.8F * sworn, arm, plate, 0.5F * sworn, bot, plateHi, 0.8F * sworn, arm2, plate, 0.5F * sworn);
			sink.glow(top, plateHi, 0.5F * sworn, arm3, plate, 0.35F * sworn, bot, plateHi, 0.5F * sworn, arm4, plate, 0.35F * sworn);
		}
	}

	// ---- runes: mirrored stroke sigils that light up as the reveal passes them ---------------------------

	private static void drawRunes(Sink sink, Vec3 start, Vec3 axis, Vec3 side, double len, double halfWidth,
			double s, float reveal, float forgeHeat, float sworn, double time, Palette p)
	{
		int slots = 7;
		Vec3 normal = axis.m_82537_(side).m_82541_();
		for (int i = 0; i < slots; i++)
		{
			// The seven slots sit at t from 0.10 to 0.67, which is inside the fuller's 0.8.
			float t = 0.10F + i * 0.095F;       // position along the blade
			// Each rune fades in across a 0.07 span of reveal after the blade front passes its
			// position t.
			float lit = VictoryBrush.smooth((reveal - t) / 0.07F);
			if (lit <= 0.01F) continue;
			float flicker = 0.72F + 0.28F * Mth.m_14031_((float) (time * 0.33 + i * 1.9));
			float a = lit * flicker * (0.5F + 0.5F * forgeHeat) * sworn;
			Vec3 at = start.m_82549_(axis.m_82490_(len * t));
			double fit = Math.min(halfWidth * 0.62, 0.34 * s);
			// The seed is fixed per slot, so glyph shapes stay the same from frame to frame; only
			// the flicker changes with time.
			long seed = 0x5F3759DFL + i * 31L;
			// Each rune has 3 or 4 strokes, assuming hash returns values in [0, 1).
			int n = 3 + (int) (VictoryBrush.hash(seed, 0) * 2);
			for (int sgl = 0; sgl < n; sgl++)
			{
				float px0 = VictoryBrush.hash(seed, sgl * 4 + 1), py0 = VictoryBrush.hash(seed, sgl * 4 + 2);
				float px1 = VictoryBrush.hash(seed, sgl * 4 + 3), py1 = VictoryBrush.hash(seed, sgl * 4 + 4);
				// each stroke is mirrored across the blade's centre line
				for (int sgn = -1; sgn <= 1; sgn += 2)
				{
					// The side offset is at least 0.25 * fit, so mirrored strokes never cross the
					// centre line.
					Vec3 u0 = at.m_82549_(axis.m_82490_((px0 * 2 - 1) * fit)).m_82549_(side.m_82490_(sgn * (py0 * 0.7F + 0.25F) * fit));
					Vec3 u1 = at.m_82549_(axis.m_82490_((px1 * 2 - 1) * fit)).m_82549_(side.m_82490_(sgn * (py1 * 0.7F + 0.25F) * fit));
					segment(sink, u0, u1, normal, 0.028 * s, p.rune, a);
				}
			}
		}
	}

	// ---- glow-quad plumbing --------------------------------------------------------------------------------

	/**
	 * Ribbon through the first {@code count} stations: each span is two quads that fade from the centre line
	 * out to the half-width on either side along {@code side}. Spans invisible at both ends are skipped.
	 */
	static void sheet(Sink sink, Vec3[] pos, Vec3[] side, int count, float[] halfWidths, int[] rgb, float[] alpha)
	{
		for (int i = 0; i < count - 1; i++)
		{
			// A span is skipped only when both of its ends are invisible, so a fade from or to
			// zero is still drawn.
			if (alpha[i] <= 0.003F && alpha[i + 1] <= 0.003F) continue;
			Vec3 w0 = side[i].m_82490_(halfWidths[i]);
			Vec3 w1 = side[i + 1].m_82490_(halfWidths[i + 1]);
			sink.glow(pos[i].m_82549_(w0), rgb[i], 0F, pos[i + 1].m_82549_(w1), rgb[i + 1], 0F,
				pos[i + 1], rgb[i + 1], alpha[i + 1], pos[i], rgb[i], alpha[i]);
			sink.glow(pos[i], rgb[i], alpha[i], pos[i + 1], rgb[i + 1], alpha[i + 1],
				pos[i + 1].m_82546_(w1), rgb[i + 1], 0F, pos[i].m_82546_(w0), rgb[i], 0F);
		}
	}

	/** Straight ribbon from {@code a} to {@code b}, spread across the direction perpendicular to {@code side}. */
	static void segment(Sink sink, Vec3 a, Vec3 b, Vec3 side, double width, int rgb, float alpha)
	{
		// Zero length or a side parallel to a-b would give a zero cross product, and normalising
		// it would produce NaN.
		if (alpha <= 0.003F) return;
		Vec3 along = b.m_82546_(a);
		if (along.m_82556_() < 1.0E-10) return;
		// The ribbon is spread across along × side, which is perpendicular to both the segment and
		// the given side.
		side = along.m_82537_(side);
		if (side.m_82556_() < 1.0E-10) return; // degenerate: vanish rather than NaN
		side = side.m_82541_();
		float w = (float) width;
		sheet(sink, new Vec3[]{a, b}, new Vec3[]{side, side}, 2, new float[]{w, w},
			new int[]{rgb, rgb}, new float[]{alpha, alpha});
	}

	/** Star of rays in the {@code a}-{@code normal} plane, with a smaller, dimmer copy in the {@code b}-{@code normal} plane. */
	static void star(Sink sink, Vec3 c, Vec3 a, Vec3 b, Vec3 normal, double size, int points, double phase, int rgb, float alpha)
	{
		if (alpha <= 0.003F || size <= 0.0) return;
		starPlane(sink, c, a, normal, size, points, phase, rgb, alpha);
		// The second plane gets 80% of the size and 70% of the alpha.
		starPlane(sink, c, b, normal, size * 0.80, points, phase, rgb, alpha * 0.7F);
	}

	private static void starPlane(Sink sink, Vec3 c, Vec3 a, Vec3 b, double size, int points, double phase,
		int rgb, float alpha)
	{
		// Each ray is 18% of its length wide at the centre and narrows to a point at its tip.
		double wt = size * 0.09;
		for (int q = 0; q < points; q++)
		{
			double ang0 = phase + 6.2831855F * q / points;
			Vec3 axis = a.m_82490_(Math.cos(ang0)).m_82549_(b.m_82490_(Math.sin(ang0)));
			Vec3 axt = a.m_82490_(-Math.sin(ang0)).m_82549_(b.m_82490_(Math.cos(ang0)));
			Vec3 tip = c.m_82549_(axis.m_82490_(size));
			// The tip is repeated so the quad collapses into a triangle.
			sink.glow(c.m_82549_(axt.m_82490_(wt)), rgb, alpha, tip, rgb, 0F, tip, rgb, 0F,
				c.m_82546_(axt.m_82490_(wt)), rgb, alpha);
		}
	}

	/** Filled disc in the {@code a}-{@code b} plane as a 14-segment fan from the centre. */
	static void disc(Sink sink, Vec3 c, Vec3 a, Vec3 b, double radius, int rgbC, float alphaC, int rgbEdge, float alphaEdge)
	{
		int n = 14;
		for (int i = 0; i < n; i++)
		{
			double t0 = 6.2831855F * i / n, t1 = 6.2831855F * (i + 1) / n;
			Vec3 p0 = c.m_82549_(a.m_82490_(Math.cos(t0) * radius)).m_82549_(b.m_82490_(Math.sin(t0) * radius));
			Vec3 p1 = c.m_82549_(a.m_82490_(Math.cos(t1) * radius)).m_82549_(b.m_82490_(Math.sin(t1) * radius));
			// The centre is repeated to make each fan quad a triangle.
			sink.glow(c, rgbC, alphaC, p0, rgbEdge, alphaEdge, p1, rgbEdge, alphaEdge, c, rgbC, alphaC);
		}
	}

	/** Closed ring line on the {@code a}-{@code b} plane. */
	static void ringLine(Sink sink, Vec3 center, Vec3 a, Vec3 b, double radius, double halfWidth, int rgb, float alpha)
	{
		int seg = 20;
		for (int i = 0; i < seg; i++)
		{
			double t0 = 6.2831855F * i / seg, t1 = 6.2831855F * (i + 1) / seg;
			Vec3 d0 = a.m_82490_(Math.cos(t0)).m_82549_(b.m_82490_(Math.sin(t0)));
			Vec3 d1 = a.m_82490_(Math.cos(t1)).m_82549_(b.m_82490_(Math.sin(t1)));
			Vec3 rim0 = center.m_82549_(d0.m_82490_(radius)), rim1 = center.m_82549_(d1.m_82490_(radius));
			// The ring is split into inner and outer quads that peak at the rim and fade to zero
			// halfWidth away on each side.
			sink.glow(center.m_82549_(d0.m_82490_(radius - halfWidth)), rgb, 0F,
				center.m_82549_(d1.m_82490_(radius - halfWidth)), rgb, 0F, rim1, rgb, alpha, rim0, rgb, alpha);
			sink.glow(rim0, rgb, alpha, rim1, rgb, alpha,
				center.m_82549_(d1.m_82490_(radius + halfWidth)), rgb, 0F,
				center.m_82549_(d0.m_82490_(radius + halfWidth)), rgb, 0F);
		}
	}

	static float[] fill(int n, float v) { float[] a = new float[n]; Arrays.fill(a, v); return a; }

	static int[] fill(int n, int v) { int[] a = new int[n]; Arrays.fill(a, v); return a; }

	private static float[] scaled(float[] src, float k) { float[] a = new float[src.length];
		for (int i = 0; i < a.length; i++) a[i] = src[i] * k; return a; }

	// ---- sink that writes into a vertex consumer -----------------------------------------------------------

	public static final class ConsumerSink implements Sink
	{

		private final VertexConsumer consumer;
		private final Matrix4f pose;

		public ConsumerSink(VertexConsumer consumer, Matrix4f pose)
		{
			this.consumer = consumer;
			this.pose = pose;
		}

		@Override
		public void glow(Vec3 a, int ca, float aa, Vec3 b, int cb, float ab, Vec3 c, int cc, float ac, Vec3 d, int cd, float ad)
		{
			vertex(a, ca, aa);
			vertex(b, cb, ab);
			vertex(c, cc, ac);
			vertex(d, cd, ad);
			// Reversing the order flips the facing, so the glow shows even when back faces are
			// culled. The cost is eight vertices per glow call.
			vertex(d, cd, ad); // same quad again in reversed winding so it shows from both sides
			vertex(c, cc, ac);
			vertex(b, cb, ab);
			vertex(a, ca, aa);
		}

		private void vertex(Vec3 pos, int rgb, float alpha)
		{
			// The top byte of rgb is ignored. Alpha is clamped because several callers multiply
			// factors that can exceed 1.
			this.consumer.m_252986_(this.pose, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
				.m_85950_((rgb >> 16 & 255) / 255F, (rgb >> 8 & 255) / 255F, (rgb & 255) / 255F,
					Mth.m_14036_(alpha, 0F, 1F)).m_5752_();
		}
	}
}
