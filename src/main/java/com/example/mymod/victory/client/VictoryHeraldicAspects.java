/*
 * Draws and ticks five heraldic aspects of a victory cast: a colonnade, a hovering seal, two
 * crossed greatswords, a sun wheel and a crown. Each aspect has a render method that draws through
 * the frame's brush and a tick method that spawns motes, bursts and sounds. Both branch the same
 * way: before the first stage they grow with form(), during it they animate from t1(), and once
 * second() is set they also read t2(). Shared position helpers (forward, waveArrival, sealStamp,
 * sunLandingPoint, jewelTarget) keep the tick effects on the same spots the render methods draw.
 * One-off effects are gated by cast().fire with the EVT ids.
 */
package com.example.mymod.victory.client;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * 纹章类神相的渲染与逐 tick 效果：回廊、凯旋圣纹、战誓双刃、日轮、加冕。
 */
final class VictoryHeraldicAspects {
	private VictoryHeraldicAspects() {
	}

	private static final Vec3 UP = VictoryBrush.UP;
	/**
	 * Shared with the renderer, so every random draw here advances the same sequence the renderer
	 * uses.
	 */
	private static final RandomSource RANDOM = VictoryDivineAspectRenderer.RANDOM;
	private static final float TWO_PI = (float) (Math.PI * 2.0);

	/**
	 * Per-aspect event ids passed to cast().fire. The court and coronation use EVT_A + k for k =
	 * 0..4, which covers 30..34 (the same values as EVT_B..EVT_E), so those loops must stay at
	 * five entries to keep clear of EVT_FORMED.
	 */
	private static final int EVT_A = 30;
	private static final int EVT_B = 31;
	private static final int EVT_C = 32;
	private static final int EVT_D = 33;
	private static final int EVT_E = 34;
	private static final int EVT_FORMED = 35;

	/**
	 * Uses firstForward() while the first stage is active and the live forward() otherwise, so
	 * layouts built from it switch basis when the first stage begins.
	 */
	private static Vec3 forward(VictoryDivineAspectRenderer.Frame frame) {
		return frame.first() ? frame.firstForward() : frame.forward();
	}

	/**
	 * 冲击波到达某一距离的时间：距离越远越晚，按三次根缓动。
	 */
	private static double waveArrival(double distance) {
		// Distance is mapped linearly from 0.8..20.0 onto x in 0..1 and clamped, then 1 - cbrt(1 -
		// x) makes arrival rise steeply near the end. Results range from 3.0 to 5.5: NAVE
		// distances 3.0, 10.0 and 17.0 give about 3.10, 3.49 and 4.15, so the nearest pillar pair
		// breaks first.
		double x = Mth.m_14008_((distance - 0.8) / 19.2, 0.0, 1.0);
		return 3.0 + 2.5 * (1.0 - Math.cbrt(1.0 - x));
	}

	// ——— 回廊：列柱与拱 ——————————————————————
	// 未进第一段时逐列立起；第一段中随冲击波依次折断。

	private static final double[] NAVE = {3.0, 6.5, 10.0, 13.5, 17.0};
	/**
	 * Half the spacing between the two pillar rows; each row sits this far to the left or right of
	 * the forward axis.
	 */
	private static final double NAVE_WIDTH = 2.8;
	/**
	 * Base pillar height before the per-pillar hash jitter of ±0.2 used in renderCourt.
	 */
	private static final double PILLAR = 4.2;
	private static final int IVORY = 0xFFE7B8;
	private static final int CANDLE = 0xFFB050;

	/**
	 * Draws five pillar pairs at the NAVE distances, the arches along each row and the arch across
	 * each pair. Before the first stage they are built up by form(); once t1() passes a pillar's
	 * waveArrival it switches to the broken look with candle flames and falling arch pieces.
	 */
	static void renderCourt(VictoryDivineAspectRenderer.Frame frame) {
		VictoryBrush brush = frame.brush();
		Vec3 f = forward(frame);
		Vec3 r = VictoryBrush.right(f);
		Vec3 ground = frame.feet().m_82520_(0.0, 0.03, 0.0);
		float fade = frame.fade();
		// A slow sine pulse between 0.7 and 1.0; its frequency grows with heat().
		float breath = 0.85F + 0.15F * Mth.m_14031_(
			(float) (frame.now() * (0.12 + 0.2 * frame.heat()))
		);
		float glow = fade * breath * (0.6F + 0.4F * frame.heat());
		// Outside the second stage this is 1, so broken stumps keep full alpha; in the second
		// stage it eases them out over t2 of 1..8.
		float secondFade = frame.second() ? 1.0F - VictoryBrush.smooth(VictoryBrush.span(frame.t2(), 1.0, 8.0)) : 1.0F;
		for (int k = 0; k < NAVE.length; k++) {
			double distance = NAVE[k];
			double height = PILLAR + (VictoryBrush.hash(frame.cast().seed, k) - 0.5) * 0.4;
			// Pair k starts building when form*1.3 reaches k*0.14 and its argument reaches 1 at
			// k*0.14 + 0.3. For k = 4 that is form 0.43 to 0.66, so farther pairs rise later.
			float build = VictoryBrush.smooth((frame.form() * 1.3F - k * 0.14F) / 0.3F);
			// Arches lag the pillars by 0.28 in the same scaled form; for k = 4 the argument runs
			// from 0 to 1 as form goes from about 0.65 to 0.88.
			float arch = VictoryBrush.smooth((frame.form() * 1.3F - k * 0.14F - 0.28F) / 0.3F);
			// Time since the wave reached this distance; -1 outside the first stage keeps isBroken
			// false.
			double broken = frame.first() ? frame.t1() - waveArrival(distance) : -1.0;
			boolean isBroken = broken >= 0.0;
			float flare = isBroken ? VictoryBrush.envelope(broken, 4.0, 0.3, 3.0) : 0.0F;
			float stub = isBroken ? (1.0F - VictoryBrush.smooth(VictoryBrush.span(broken, 18.0, 40.0))) * secondFade : 1.0F;
			for (int side = -1; side <= 1; side += 2) {
				Vec3 foot = ground.m_82549_(f.m_82490_(distance)).m_82549_(r.m_82490_(side * NAVE_WIDTH));
				// Broken pillars keep a stump of 0.35 to 0.5 of their height, depending on
				// hash(seed, k*2 + side); standing ones grow with build.
				double standing = isBroken ? height * (0.35 + 0.15 * VictoryBrush.hash(frame.cast().seed, k * 2 + side)) : height * build;
				// Skips pillars that have not started building, so no zero-length lines are drawn.
				if (standing > 0.01) {
					Vec3 top = foot.m_82520_(0.0, standing, 0.0);
					float alpha = (isBroken ? 0.75F * stub : 0.8F) * glow + flare;
					brush.line(brush.glow, foot, top, 0.07, 0.05, IVORY, alpha, isBroken ? CANDLE : IVORY, alpha);
					// A second, wider and fainter line over the same span gives the pillar a soft
					// halo.
					brush.line(brush.glow, foot, top, 0.30, 0.20, 0xFFB86A, 0.12F * alpha, 0xFFB86A, 0.05F * alpha);
					brush.groundCircle(brush.glow, foot, 0.45, 0.05, IVORY, 0.5F * alpha);
					if (isBroken) {
						float flicker = 0.7F + 0.3F * Mth.m_14031_((float) (frame.now() * 0.9 + k * 1.7 + side));
						brush.sprite(brush.glow, top, 0.35, CANDLE, 0.5F * stub * flicker * fade);
					} else if (build >= 0.999F) {
						Vec3 capital = foot.m_82520_(0.0, height, 0.0);
						brush.line(brush.glow, capital.m_82546_(f.m_82490_(0.3)), capital.m_82549_(f.m_82490_(0.3)), 0.05, IVORY, 0.7F * glow);
						brush.line(brush.glow, capital.m_82546_(r.m_82490_(0.3)), capital.m_82549_(r.m_82490_(0.3)), 0.05, IVORY, 0.7F * glow);
					}
				}
				// Row arches link pair k to pair k+1, so the last pair (k = 4) has none; arches
				// vanish as soon as this pair breaks.
				if (!isBroken && k < NAVE.length - 1 && arch > 0.0F) {
					Vec3 next = ground.m_82549_(f.m_82490_(NAVE[k + 1])).m_82549_(r.m_82490_(side * NAVE_WIDTH));
					arc(brush, foot.m_82520_(0.0, height, 0.0), next.m_82520_(0.0, height, 0.0), 0.9, arch, 0.55F * glow, 8);
				}
			}
			if (!isBroken && arch > 0.0F) {
				Vec3 left = ground.m_82549_(f.m_82490_(distance)).m_82549_(r.m_82490_(-NAVE_WIDTH)).m_82520_(0.0, height, 0.0);
				Vec3 right = ground.m_82549_(f.m_82490_(distance)).m_82549_(r.m_82490_(NAVE_WIDTH)).m_82520_(0.0, height, 0.0);
				// The cross arch rises NAVE_WIDTH * 0.95 = 2.66 above the capitals and uses 14
				// segments, compared with 8 for the shorter row arches.
				arc(brush, left, right, NAVE_WIDTH * 0.95, arch, 0.75F * glow, 14);
			} else if (isBroken && broken < 14.0) {
				float falling = VictoryBrush.span(broken, 0.0, 14.0);
				for (int piece = 0; piece < 5; piece++) {
					// Each fragment spans 0.8 of a 36° slice, leaving small gaps between pieces
					// along the half circle from 0 to π.
					double a0 = Math.PI * piece / 5.0;
					double a1 = Math.PI * (piece + 0.8) / 5.0;
					// The drop grows with the square of falling, so pieces speed up as they fall;
					// the hash scales it by 0.8 to 1.2 so the five pieces fall at different rates.
					double drop = 9.0 * falling * falling * (0.8 + 0.4 * VictoryBrush.hash(frame.cast().seed, k * 7 + piece));
					Vec3 center = ground.m_82549_(f.m_82490_(distance)).m_82520_(0.0, height - drop, 0.0);
					// Fragment points trace the same half ellipse as the intact arch: -cos spans
					// the width along r and sin lifts by up to 2.66.
					Vec3 a = center.m_82549_(r.m_82490_(-Math.cos(a0) * NAVE_WIDTH)).m_82520_(0.0, Math.sin(a0) * NAVE_WIDTH * 0.95, 0.0);
					Vec3 b = center.m_82549_(r.m_82490_(-Math.cos(a1) * NAVE_WIDTH)).m_82520_(0.0, Math.sin(a1) * NAVE_WIDTH * 0.95, 0.0);
					float alpha = (1.0F - falling) * fade;
					brush.line(brush.glow, a, b, 0.06, 0xFFF3D0, 0.8F * alpha);
				}
			}
			if (flare > 0.0F) {
				Vec3 center = ground.m_82549_(f.m_82490_(distance)).m_82520_(0.0, height * 0.5, 0.0);
				brush.sprite(brush.glow, center, 3.0, IVORY, 0.35F * flare * fade);
			}
		}
	}

	/**
	 * Draws the first round(steps * reveal) segments of a sine-lifted line from a to b, with at
	 * least one. For example, with steps 14 and reveal 0.5, seven segments reach s = 0.5, which is
	 * the apex at full rise.
	 */
	private static void arc(VictoryBrush brush, Vec3 a, Vec3 b, double rise, float reveal, float alpha, int steps) {
		int visible = Math.max(1, Math.round(steps * reveal));
		Vec3 previous = a;
		for (int i = 1; i <= visible; i++) {
			// s is taken over the full steps, not over visible, so a partial reveal shows the
			// start of the final curve rather than a squashed copy of it.
			double s = i / (double) steps;
			Vec3 point = a.m_165921_(b, s).m_82520_(0.0, Math.sin(Math.PI * s) * rise, 0.0);
			brush.line(brush.glow, previous, point, 0.05, IVORY, alpha);
			previous = point;
		}
	}

	/**
	 * Before the first stage, the tick only plays the formed sound. During it, each pair gets a
	 * one-off debris burst when its wave arrives, plus random candle motes for 50 time units
	 * after.
	 */
	static void tickCourt(VictoryDivineAspectRenderer.Frame frame) {
		if (!frame.first()) {
			// The formed sound is requested only once form() is essentially complete; every
			// aspect's tick uses the same 0.999 threshold.
			if (frame.form() >= 0.999F && frame.cast().fire(EVT_FORMED)) {
				VictoryDivineAspectRenderer.sound(frame.feet().m_82549_(forward(frame).m_82490_(8.0)), SoundEvents.f_11699_, 0.9F, 0.7F);
			}
			return;
		}
		Vec3 f = forward(frame);
		Vec3 r = VictoryBrush.right(f);
		for (int k = 0; k < NAVE.length; k++) {
			double broken = frame.t1() - waveArrival(NAVE[k]);
			// The same waveArrival test as renderCourt, so debris bursts line up with the moment a
			// pillar is drawn broken.
			if (broken >= 0.0 && frame.cast().fire(EVT_A + k)) {
				Vec3 center = frame.feet().m_82549_(f.m_82490_(NAVE[k])).m_82520_(0.0, PILLAR * 0.6, 0.0);
				for (int side = -1; side <= 1; side += 2) {
					Vec3 top = center.m_82549_(r.m_82490_(side * NAVE_WIDTH));
					// Eight ivory motes per pillar drift down and outward, then fade to candle
					// colour.
					for (int i = 0; i < 8; i++) {
						VictoryMotes.spawn(
							1,
							top.m_82520_(0.0, RANDOM.m_188500_() * 1.5, 0.0),
							new Vec3((RANDOM.m_188500_() - 0.5) * 0.12, -0.05 - RANDOM.m_188500_() * 0.10, (RANDOM.m_188500_() - 0.5) * 0.12),
							0.07F, 0.03F, IVORY, 0.9F, 14 + RANDOM.m_188503_(8), true
						).fadeTo(CANDLE).physics(0.95F, -0.02F);
					}
				}
				// Only the nearest pair plays the collapse sound, so five simultaneous pairs do
				// not stack five sounds.
				if (k == 0) {
					VictoryDivineAspectRenderer.sound(center, SoundEvents.f_11983_, 1.0F, 0.7F);
				}
			}
			// Each tick has a 15% chance per broken pair to emit candle flames, for broken values
			// in 0..50.
			if (broken >= 0.0 && broken < 50.0 && RANDOM.m_188501_() < 0.15F) {
				for (int side = -1; side <= 1; side += 2) {
					// Uses the same hash and the 0.35 to 0.5 range as the drawn stump, but based
					// on PILLAR, so flames sit near the stump tops.
					double standing = PILLAR * (0.35 + 0.15 * VictoryBrush.hash(frame.cast().seed, k * 2 + side));
					Vec3 top = frame.feet().m_82549_(f.m_82490_(NAVE[k])).m_82549_(r.m_82490_(side * NAVE_WIDTH)).m_82520_(0.0, standing, 0.0);
					VictoryMotes.light(top, new Vec3(0.0, 0.03, 0.0), 0.08F, 0.02F, CANDLE, 0.8F, 22).flicker(0.3F).sway(0.006F, 0.3F);
				}
			}
		}
	}

	// ——— 凯旋圣纹 ———————————————————————
	// 悬停在前方空中；第一段中落到地面并逐渐冷却。

	private static final int SEAL = 0xFFD27A;
	/**
	 * Brighter tone used for the outer ring, the centre mark and the landing flash.
	 */
	private static final int SEAL_BRIGHT = 0xFFF6DC;

	/**
	 * 圣纹：外圈、内圈、刻度、花环与中心标记，随 reveal 依次显现。
	 */
	private static void drawSeal(
		VictoryBrush brush,
		Vec3 center,
		Vec3 a,
		Vec3 b,
		double radius,
		float reveal,
		float alpha,
		int color,
		double spin
	) {
		// Fully transparent or degenerate seals return early, which also avoids normalising zero
		// vectors in the wreath.
		if (alpha <= 0.003F || radius <= 0.01) {
			return;
		}
		// The rings sweep to a full circle once reveal reaches 1/1.2 ≈ 0.83; the inner ring spins
		// the opposite way.
		double sweep = TWO_PI * VictoryBrush.clamp01(reveal * 1.2F);
		brush.disc(brush.glow, center, a, b, radius, color, 0.08F * alpha, color, 0.02F * alpha);
		brush.circle(brush.glow, center, a, b, radius, 0.07, spin, spin + sweep, SEAL_BRIGHT, 0.85F * alpha);
		brush.circle(brush.glow, center, a, b, radius * 0.78, 0.04, -spin, -spin + sweep, color, 0.7F * alpha);
		// 36 道刻度，超出已扫过角度的不画。
		int ticks = 36;
		for (int k = 0; k < ticks; k++) {
			double angle = spin + k * TWO_PI / ticks;
			// The loop stops at the first tick past the swept angle. With reveal 0.5, sweep is 0.6
			// of a turn, so ticks k = 0..21 are drawn; every third tick starts further in (0.83
			// rather than 0.87) and so looks longer.
			if (angle - spin > sweep) {
				break;
			}
			Vec3 dir = a.m_82490_(Math.cos(angle)).m_82549_(b.m_82490_(Math.sin(angle)));
			double inner = k % 3 == 0 ? 0.83 : 0.87;
			brush.line(
				brush.glow,
				center.m_82549_(dir.m_82490_(radius * inner)),
				center.m_82549_(dir.m_82490_(radius * 0.95)),
				0.025, color, 0.7F * alpha
			);
		}
		// 花环。
		float wreath = VictoryBrush.smooth((reveal - 0.35F) / 0.4F);
		for (int side = -1; side <= 1; side += 2) {
			int leaves = 7;
			Vec3 previous = null;
			for (int i = 0; i < leaves; i++) {
				float leafReveal = VictoryBrush.smooth(wreath * leaves - i);
				if (leafReveal <= 0.0F) {
					break;
				}
				Vec3 stem = wreathPoint(center, a, b, radius, side, i);
				// A point 0.3 of a leaf step ahead gives the tangent along the wreath curve at
				// this stem.
				Vec3 ahead = wreathPoint(center, a, b, radius, side, i + 0.3);
				if (previous != null) {
					brush.line(brush.glow, previous, stem, 0.025, color, 0.7F * alpha);
				}
				previous = stem;
				// 叶：从茎向外张开的菱形。
				Vec3 tangent = ahead.m_82546_(stem).m_82541_();
				// Odd leaves flip the outward direction, so leaves alternate between the outer and
				// inner side of the stem.
				Vec3 outward = stem.m_82546_(center).m_82541_().m_82490_((i & 1) == 0 ? 1.0 : -1.0);
				// Leaf length is 0.13 of the radius at full leafReveal; width, set below, is 0.035
				// of the radius.
				double length = 0.26 * radius / 2.0 * leafReveal;
				Vec3 tip = stem.m_82549_(tangent.m_82490_(length * 0.8)).m_82549_(outward.m_82490_(length * 0.6));
				// The seal's plane normal is a × b; leaf() needs it to find the leaf's sideways
				// direction.
				leaf(brush, stem, tip, a.m_82537_(b).m_82541_(), 0.07 * radius / 2.0, color, 0.75F * alpha * leafReveal);
			}
		}
		// 中心标记：V 形与其上方的四角星。
		float mark = VictoryBrush.smooth((reveal - 0.6F) / 0.3F);
		if (mark > 0.0F) {
			// In units of the radius, the V runs from (-0.3, 0.25) down to (0, -0.3) and back up
			// to (0.3, 0.25), and the star sits at (0, 0.5).
			Vec3 left = center.m_82549_(a.m_82490_(-0.30 * radius)).m_82549_(b.m_82490_(0.25 * radius));
			Vec3 low = center.m_82549_(b.m_82490_(-0.30 * radius));
			Vec3 right = center.m_82549_(a.m_82490_(0.30 * radius)).m_82549_(b.m_82490_(0.25 * radius));
			brush.line(brush.glow, left, low, 0.09, SEAL_BRIGHT, 0.9F * alpha * mark);
			brush.line(brush.glow, low, right, 0.09, SEAL_BRIGHT, 0.9F * alpha * mark);
			Vec3 star = center.m_82549_(b.m_82490_(0.50 * radius));
			brush.glint(brush.glow, star, 0.35 * radius * mark, 4, 0.0, SEAL_BRIGHT, 0.9F * alpha * mark);
		}
	}

	/** 花环上的一点：左右两侧沿圆弧各排 7 叶。 */
	private static Vec3 wreathPoint(Vec3 center, Vec3 a, Vec3 b, double radius, int side, double i) {
		// Leaves run from 255° down to 153° in steps of 17° on a circle of 0.62 × radius. For side
		// > 0 the angle is mirrored with π - angle, so leaf 0 sits at -75° and the right branch
		// mirrors the left across the b axis.
		double angle = Math.toRadians(255.0 - i * 17.0);
		angle = side < 0 ? angle : Math.PI - angle;
		return center.m_82549_(a.m_82490_(Math.cos(angle) * radius * 0.62)).m_82549_(b.m_82490_(Math.sin(angle) * radius * 0.62));
	}

	private static void leaf(VictoryBrush brush, Vec3 base, Vec3 tip, Vec3 normal, double width, int color, float alpha) {
		Vec3 axis = tip.m_82546_(base);
		// Degenerate leaves are skipped, because a zero axis or an axis parallel to the normal
		// cannot be normalised into a side vector.
		if (axis.m_82556_() < 1e-8 || alpha <= 0.003F) {
			return;
		}
		Vec3 side = axis.m_82537_(normal);
		if (side.m_82556_() < 1e-8) {
			return;
		}
		side = side.m_82541_().m_82490_(width);
		// The leaf is widest at 45% of its length; the base is half as bright as the rest and the
		// tip is white.
		Vec3 mid = base.m_165921_(tip, 0.45);
		brush.quad(
			brush.glow,
			base, color, alpha * 0.5F,
			mid.m_82549_(side), color, alpha,
			tip, 0xFFFFFF, alpha,
			mid.m_82546_(side), color, alpha
		);
	}

	/**
	 * Landing spot of the seal, shared by the drawn seal and the landing burst in tickVictorMark;
	 * it sits 9 ahead and 0.06 up to avoid z-fighting with the ground.
	 */
	private static Vec3 sealStamp(VictoryDivineAspectRenderer.Frame frame) {
		return frame.feet().m_82549_(forward(frame).m_82490_(9.0)).m_82520_(0.0, 0.06, 0.0);
	}

	/**
	 * Before the first stage, the seal hovers 6 ahead and 5 up and is revealed by form(). During
	 * the first stage it falls over t1 0..3.2 onto sealStamp, rotating flat, then cools and fades.
	 * In the second stage it flares, then clears while a large ring spreads out from the feet.
	 */
	static void renderVictorMark(VictoryDivineAspectRenderer.Frame frame) {
		VictoryBrush brush = frame.brush();
		Vec3 f = forward(frame);
		Vec3 r = VictoryBrush.right(f);
		double radius = 2.2;
		double spin = frame.now() * (0.01 + 0.03 * frame.heat());
		// 悬停在前方空中。
		Vec3 hover = frame.feet().m_82549_(f.m_82490_(6.0)).m_82520_(0.0, 5.0, 0.0);
		if (!frame.first()) {
			float pulse = 0.85F + 0.15F * Mth.m_14031_((float) (frame.now() * 0.3));
			// The hover radius scales from 1.76 at form 0 to 2.2 at form 1.
			drawSeal(brush, hover, r, UP, radius * (0.8 + 0.2 * frame.form()), frame.form(), frame.fade() * (0.7F + 0.3F * frame.heat() * pulse), SEAL, spin);
			return;
		}
		// 第一段：圣纹自悬停点落下并翻平到地面 (3.2s)。
		double t = frame.t1();
		Vec3 stamp = sealStamp(frame);
		float fall = VictoryBrush.easeIn(VictoryBrush.span(t, 0.0, 3.2));
		if (fall < 1.0F) {
			Vec3 center = hover.m_165921_(stamp, fall);
			double tilt = fall * Math.PI * 0.5;
			// tilt goes from 0 to π/2 as fall goes from 0 to 1, which turns the seal's second axis
			// from UP to forward. The seal therefore starts upright and ends lying flat on the
			// ground, matching the r/f plane used after landing.
			Vec3 b = UP.m_82490_(Math.cos(tilt)).m_82549_(f.m_82490_(Math.sin(tilt)));
			// The radius grows from 2.2 to 2.86 during the fall, which is the radius * 1.3 used
			// after landing.
			drawSeal(brush, center, r, b, radius * (1.0 + 0.3 * fall), 1.0F, frame.fade(), SEAL, spin);
			return;
		}
		// 落地后 30s 内由白热渐冷，20-30s 淡出；第二段先闪亮再消散。
		double after = t - 3.2;
		float heat = 1.0F - VictoryBrush.span(after, 0.0, 30.0);
		// ramp is fed 1 - heat, which goes from 0 at landing to 1 at after = 30, so the colour
		// passes through the four listed colours in order.
		int color = VictoryBrush.ramp(1.0F - heat, 0xFFFFFF, SEAL, 0xE08A3A, 0xA0501A);
		float alpha = frame.fade() * (1.0F - VictoryBrush.smooth(VictoryBrush.span(after, 20.0, 30.0)));
		if (frame.second()) {
			// The second stage first multiplies alpha by up to 1.8 through the envelope, then
			// fades it out over t2 of 4..10.
			alpha *= 1.0F + 0.8F * VictoryBrush.envelope(frame.t2(), 6.0, 0.5, 5.0);
			alpha *= 1.0F - VictoryBrush.smooth(VictoryBrush.span(frame.t2(), 4.0, 10.0));
		}
		drawSeal(brush, stamp, r, f, radius * 1.3, 1.0F, alpha, color, spin * 0.3);
		// 落地冲击环。
		float shock = VictoryBrush.span(after, 0.0, 8.0);
		if (shock < 1.0F) {
			// The shock ring grows from the seal's 2.86 radius by up to 4 more as shock runs 0..1,
			// fading as it goes.
			brush.groundCircle(brush.glow, stamp, radius * 1.3 + VictoryBrush.easeOut(shock) * 4.0, 0.25, SEAL_BRIGHT, 0.7F * (1.0F - shock) * frame.fade());
			brush.sprite(brush.glow, stamp.m_82520_(0.0, 0.5, 0.0), 3.5, SEAL_BRIGHT, 0.4F * (1.0F - shock) * frame.fade());
		}
		if (frame.second()) {
			float ring = VictoryBrush.span(frame.t2(), 0.5, 9.0);
			if (ring > 0.0F && ring < 1.0F) {
				Vec3 ground = frame.feet().m_82520_(0.0, 0.06, 0.0);
				// The second-stage ring grows from radius 1.5 to 14 around the feet while its
				// alpha falls with ring.
				drawSeal(brush, ground, r, f, 1.5 + VictoryBrush.easeOut(ring) * 12.5, 1.0F, (1.0F - ring) * frame.fade() * 0.8F, SEAL, spin);
			}
		}
	}

	static void tickVictorMark(VictoryDivineAspectRenderer.Frame frame) {
		if (!frame.first()) {
			if (frame.form() >= 0.999F && frame.cast().fire(EVT_FORMED)) {
				VictoryDivineAspectRenderer.sound(frame.feet().m_82520_(0.0, 5.0, 0.0), SoundEvents.f_276532_, 1.2F, 0.8F);
			}
			return;
		}
		// The threshold 3.2 is the end of the fall in renderVictorMark, so the landing sound and
		// dust match the seal touching down.
		if (frame.t1() >= 3.2 && frame.cast().fire(EVT_A)) {
			Vec3 stamp = sealStamp(frame);
			VictoryDivineAspectRenderer.sound(stamp, SoundEvents.f_11668_, 1.0F, 0.6F);
			for (int i = 0; i < 24; i++) {
				double angle = RANDOM.m_188500_() * TWO_PI;
				Vec3 dir = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
				// Twenty-four dust motes start on a circle of radius 2.6 around the stamp and move
				// outward with a slight lift.
				VictoryMotes.spawn(0, stamp.m_82549_(dir.m_82490_(2.6)), dir.m_82490_(0.08).m_82520_(0.0, 0.02, 0.0), 0.35F, 1.1F, 0x6A5A48, 0.3F, 30, false).physics(0.92F, 0.0F);
			}
			VictoryUltimateRenderer.burst(stamp.m_82520_(0.0, 0.3, 0.0), 20, 0.2, SEAL_BRIGHT, SEAL, 14);
		}
		// The second-stage sound is timed to t2 = 0.5, the point where the expanding ring starts
		// in renderVictorMark.
		if (frame.second() && frame.t2() >= 0.5 && frame.cast().fire(EVT_B)) {
			VictoryDivineAspectRenderer.sound(frame.feet(), SoundEvents.f_11699_, 1.4F, 0.5F);
		}
	}

	// ——— 战誓双刃 ——————————————————————
	// 两把巨刃在胸前交叉，第一段中弧线落下插在前方两侧。

	private static final VictoryGreatsword.Palette OATH = new VictoryGreatsword.Palette(
		0xB88A48, 0xE8D6A8, 0xFFF8E8, 0xFFFFFF, 0xC0904A, 0xFFF0C8
	);
	/**
	 * The blade length passed to VictoryGreatsword.draw; oathPose uses it to place the grip so the
	 * blade ends at the planted point.
	 */
	private static final double OATH_REACH = 5.0;
	private static final double OATH_SCALE = 0.5;

	/**
	 * Pose for one blade: grip position, blade axis, flat direction across the blade, reveal
	 * amount and alpha.
	 */
	private record OathPose(Vec3 grip, Vec3 axis, Vec3 flat, float reveal, float alpha) {
	}

	/**
	 * 双刃的位姿：未进第一段时从身侧举到胸前交叉；第一段 0.4-3.1s 弧线落下插地；
	 * 第二段时升空并淡出。
	 */
	private static OathPose oathPose(VictoryDivineAspectRenderer.Frame frame, int side) {
		// side is -1 or +1 and mirrors every offset along r, so the two blades are built from the
		// same code.
		Vec3 f = forward(frame);
		Vec3 r = VictoryBrush.right(f);
		Vec3 cross = frame.feet().m_82520_(0.0, 3.6, 0.0).m_82549_(f.m_82490_(1.2));
		// Raised blades lean 0.75 outward on their own side and point through the cross point;
		// their grip sits 2 back along the axis.
		Vec3 raisedAxis = UP.m_82549_(r.m_82490_(side * 0.75)).m_82549_(f.m_82490_(0.1)).m_82541_();
		Vec3 raisedGrip = cross.m_82546_(raisedAxis.m_82490_(2.0));
		// The planted point is 8 ahead, 2.4 to each side and 0.5 below the feet. The planted axis
		// points mostly down, and the grip is placed OATH_REACH back along it.
		Vec3 planted = frame.feet().m_82549_(f.m_82490_(8.0)).m_82549_(r.m_82490_(side * 2.4)).m_82520_(0.0, -0.5, 0.0);
		Vec3 plantedAxis = UP.m_82490_(-1.0).m_82549_(r.m_82490_(side * 0.18)).m_82549_(f.m_82490_(0.12)).m_82541_();
		Vec3 plantedGrip = planted.m_82546_(plantedAxis.m_82490_(OATH_REACH));
		if (!frame.first()) {
			// 从身侧举起，两刃在胸前交叉。
			float form = frame.form();
			// Each blade starts at hip height, 0.6 to its side and 0.8 behind, then eases to the
			// raised grip as form() grows.
			Vec3 start = frame.feet()
				.m_82520_(0.0, 1.5, 0.0)
				.m_82549_(r.m_82490_(side * 0.6))
				.m_82546_(f.m_82490_(0.8));
			Vec3 grip = start.m_165921_(raisedGrip, VictoryBrush.easeOut(form));
			// reveal reaches its full value at form 0.8, and smooth's argument is -0.2 at form 0,
			// so the blade starts appearing a little after the lift begins.
			return new OathPose(grip, raisedAxis, f.m_82537_(raisedAxis).m_82541_(), VictoryBrush.smooth(form * 1.5F - 0.2F), frame.fade());
		}
		// 第一段：弧线落下插地。
		double t = frame.t1();
		float flight = VictoryBrush.easeInOut(VictoryBrush.span(t, 0.4, 3.1));
		// The flight adds sin(flight·π)·3 of height, so at mid-flight the blades are 3 above the
		// straight path between grips.
		Vec3 grip = raisedGrip.m_165921_(plantedGrip, flight).m_82520_(0.0, Math.sin(flight * Math.PI) * 3.0, 0.0);
		Vec3 axis = raisedAxis.m_165921_(plantedAxis, VictoryBrush.smooth(flight)).m_82541_();
		Vec3 flat = f.m_82537_(axis);
		// When the axis is nearly parallel to forward, f × axis collapses to zero; r is used
		// instead so flat stays a unit vector.
		flat = flat.m_82556_() < 1e-4 ? r : flat.m_82541_();
		float alpha = frame.fade() * (1.0F - VictoryBrush.smooth(VictoryBrush.span(t, 30.0, 24.0)));
		if (frame.second()) {
			// 第二段：双刃向上、向两侧飞起并淡出。
			float lift = VictoryBrush.easeIn(VictoryBrush.span(frame.t2(), 0.5, 8.0));
			// By the end of the lift each blade has risen 6 and moved 5 outward, while alpha falls
			// to 0.
			grip = grip.m_82520_(0.0, lift * 6.0, 0.0).m_82549_(r.m_82490_(side * lift * 5.0));
			alpha *= 1.0F - lift;
		}
		return new OathPose(grip, axis, flat, 1.0F, alpha);
	}

	/**
	 * Draws both blades from oathPose. Before the first stage it adds rings and a star at the
	 * cross point; once they have landed it adds a landing ring, ground glow and a thread between
	 * the blades.
	 */
	static void renderBattleOath(VictoryDivineAspectRenderer.Frame frame) {
		VictoryBrush brush = frame.brush();
		float heat = frame.heat();
		for (int side = -1; side <= 1; side += 2) {
			OathPose pose = oathPose(frame, side);
			if (pose.alpha <= 0.003F) {
				continue;
			}
			VictoryGreatsword.draw(
				brush, pose.grip, pose.axis, pose.flat, OATH_REACH, OATH_SCALE,
				pose.reveal, 0.4F + 0.6F * heat, pose.alpha * 0.9F, frame.now(), OATH
			);
		}
		Vec3 f = forward(frame);
		Vec3 r = VictoryBrush.right(f);
		if (!frame.first()) {
			// 交叉处的双环与星芒。
			Vec3 cross = frame.feet().m_82520_(0.0, 3.6, 0.0).m_82549_(f.m_82490_(1.2));
			// The knot's smooth argument turns positive at form 0.375 and reaches 1 at form 1, so
			// the rings close only when the blades have fully crossed.
			float knot = VictoryBrush.smooth(frame.form() * 1.6F - 0.6F) * frame.fade();
			double spin = frame.now() * 0.05;
			brush.circle(brush.glow, cross, r, UP, 0.55, 0.05, spin, spin + TWO_PI * knot, 0xFFF3D0, 0.85F * knot);
			brush.circle(brush.glow, cross, r, UP, 0.80, 0.03, -spin, -spin + TWO_PI * knot, 0xD8A860, 0.6F * knot);
			brush.glint(brush.glow, cross, 0.9 * knot, 4, Math.PI / 4.0, 0xFFFFFF, 0.8F * knot * (0.6F + 0.4F * heat));
			return;
		}
		// 插地后：冲击环与地面灼光。
		double landed = frame.t1() - 3.1;
		for (int side = -1; side <= 1; side += 2) {
			Vec3 foot = frame.feet().m_82549_(f.m_82490_(8.0)).m_82549_(r.m_82490_(side * 2.4)).m_82520_(0.0, 0.05, 0.0);
			float ring = VictoryBrush.span(landed, 0.0, 8.0);
			if (landed >= 0.0 && ring < 1.0F) {
				// The landing ring grows from radius 0.4 to 3.0.
				brush.groundCircle(brush.glow, foot, 0.4 + VictoryBrush.easeOut(ring) * 2.6, 0.2, 0xFFF3D0, 0.7F * (1.0F - ring) * frame.fade());
			}
			if (landed >= 0.0) {
				float glow = frame.fade() * (1.0F - VictoryBrush.smooth(VictoryBrush.span(frame.t1(), 30.0, 24.0)));
				brush.groundDisc(brush.glow, foot, 1.1, 0xE0A850, 0.25F * glow, 0.0F);
			}
		}
		// 两刃之间的金线（未进第二段时）。
		if (landed >= 0.0 && !frame.second()) {
			// The thread is anchored at the two planted points, 1.2 above the ground.
			Vec3 left = frame.feet().m_82549_(f.m_82490_(8.0)).m_82549_(r.m_82490_(-2.4)).m_82520_(0.0, 1.2, 0.0);
			Vec3 right = frame.feet().m_82549_(f.m_82490_(8.0)).m_82549_(r.m_82490_(2.4)).m_82520_(0.0, 1.2, 0.0);
			float thread = VictoryBrush.envelope(landed, 40.0, 2.0, 20.0) * frame.fade();
			brush.line(brush.glow, left, right, 0.04, 0xFFF3D0, 0.7F * thread);
		}
	}

	static void tickBattleOath(VictoryDivineAspectRenderer.Frame frame) {
		if (!frame.first()) {
			if (frame.form() >= 0.999F && frame.cast().fire(EVT_FORMED)) {
				VictoryDivineAspectRenderer.sound(frame.feet().m_82520_(0.0, 3.6, 0.0), SoundEvents.f_11679_, 1.2F, 0.7F);
			}
			return;
		}
		Vec3 f = forward(frame);
		Vec3 r = VictoryBrush.right(f);
		// The 3.1 threshold matches the end of the flight in oathPose, so the impact sound and
		// dust come at touchdown.
		if (frame.t1() >= 3.1 && frame.cast().fire(EVT_A)) {
			for (int side = -1; side <= 1; side += 2) {
				Vec3 foot = frame.feet().m_82549_(f.m_82490_(8.0)).m_82549_(r.m_82490_(side * 2.4)).m_82520_(0.0, 0.1, 0.0);
				VictoryDivineAspectRenderer.sound(foot, SoundEvents.f_12515_, 1.4F, 0.6F);
				for (int i = 0; i < 12; i++) {
					double angle = RANDOM.m_188500_() * TWO_PI;
					Vec3 dir = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
					// Twelve dust motes per blade start 0.4 from the blade foot and spread
					// outward.
					VictoryMotes.spawn(0, foot.m_82549_(dir.m_82490_(0.4)), dir.m_82490_(0.07).m_82520_(0.0, 0.02, 0.0), 0.25F, 0.8F, 0x6A5A48, 0.3F, 26, false).physics(0.9F, 0.0F);
				}
				VictoryUltimateRenderer.burst(foot.m_82520_(0.0, 0.4, 0.0), 10, 0.15, 0xFFF8E8, 0xE0A850, 12);
			}
		}
	}

	// ——— 日轮 ——————————————————————
	// 刀尖托着日轮；第一段中落在前方地面，横扫时回到刀尖并被甩出。

	private static final int SUN = 0xFFB23A;
	private static final int SUN_CORE = 0xFFF6D6;

	/**
	 * Widths are multiplied by radius / 2.4, so the wheel keeps its proportions at any radius and
	 * matches the base widths at radius 2.4. form sweeps the rings, then extends spokes from 0.3
	 * and rays from 0.55.
	 */
	private static void drawWheel(
		VictoryBrush brush, Vec3 center, Vec3 a, Vec3 b, double radius, double spin, float form, float alpha, float heat
	) {
		if (alpha <= 0.003F || radius <= 0.01) {
			return;
		}
		// 外层光晕。
		brush.halo(brush.glow, center, radius * 0.30, radius * 1.9, SUN, 0.22F * alpha * (0.6F + 0.4F * heat), 0xFF6A1A, 0.0F);
		double sweep = TWO_PI * VictoryBrush.clamp01(form * 1.2F);
		// 外环、内环与轮心。
		brush.circle(brush.glow, center, a, b, radius, 0.12 * radius / 2.4, spin, spin + sweep, SUN, 0.9F * alpha);
		brush.circle(brush.glow, center, a, b, radius * 0.82, 0.05, -spin, -spin + sweep, SUN_CORE, 0.7F * alpha);
		brush.disc(brush.glow, center, a, b, radius * 0.26, SUN_CORE, 0.9F * alpha, SUN, 0.3F * alpha);
		// 辐条 12 道。
		float spokes = VictoryBrush.smooth((form - 0.3F) / 0.4F);
		for (int k = 0; k < 12; k++) {
			double angle = spin + k * TWO_PI / 12.0;
			Vec3 dir = a.m_82490_(Math.cos(angle)).m_82549_(b.m_82490_(Math.sin(angle)));
			brush.line(
				brush.glow,
				center.m_82549_(dir.m_82490_(radius * 0.28)),
				center.m_82549_(dir.m_82490_(radius * (0.28 + 0.54 * spokes))),
				0.05 * radius / 2.4, 0.035 * radius / 2.4, SUN_CORE, 0.8F * alpha, SUN, 0.6F * alpha
			);
		}
		// 日芒 24 道，长短相间。
		float rays = VictoryBrush.smooth((form - 0.55F) / 0.4F);
		for (int k = 0; k < 24; k++) {
			// The 24 rays are offset half a step from the spokes and turn the other way at 0.6 of
			// the speed. Even rays are 0.42 of the radius long and odd ones 0.24, both lengthened
			// up to 25% by heat.
			double angle = -spin * 0.6 + (k + 0.5) * TWO_PI / 24.0;
			Vec3 dir = a.m_82490_(Math.cos(angle)).m_82549_(b.m_82490_(Math.sin(angle)));
			double length = ((k & 1) == 0 ? 0.42 : 0.24) * radius * rays * (1.0 + 0.25 * heat);
			brush.line(
				brush.glow,
				center.m_82549_(dir.m_82490_(radius * 1.04)),
				center.m_82549_(dir.m_82490_(radius * 1.04 + length)),
				0.09 * radius / 2.4, 0.0, SUN_CORE, 0.85F * alpha, SUN, 0.0F
			);
		}
	}

	/**
	 * Picks where the wheel is drawn. Before the first stage, it sits in front of the sword tip in
	 * the blade plane. After t1 = 3 or during a sweep, it lies on the ground at sunLandingPoint;
	 * during a sweep a second wheel is also carried on the tip, and it is flung away once t2
	 * passes 4.
	 */
	static void renderSunWheel(VictoryDivineAspectRenderer.Frame frame) {
		VictoryBrush brush = frame.brush();
		VictoryCast cast = frame.cast();
		double spin = frame.now() * (0.03 + 0.12 * frame.heat());
		VictoryUltimateRenderer.SwordPose pose = VictoryUltimateRenderer.pose(cast, frame.now(), frame.partial());
		// A second stage, or a non-NaN tf() of 0 or more, counts as sweeping.
		boolean sweeping = frame.second() || (!Double.isNaN(frame.tf()) && frame.tf() >= 0.0);
		// 第一段 3s 后或横扫中：地面日轮；横扫时另有日轮托在刀尖上。
		if (frame.first() && (!(frame.t1() < 3.0) || sweeping)) {
			Vec3 f = forward(frame);
			if (sweeping && (!frame.second() || !(frame.t2() < 0.0))) {
				renderSunLanding(frame, brush, f, spin);
				if (pose == null && !frame.second()) {
					return;
				}
			} else {
				renderSunLanding(frame, brush, f, spin);
				return;
			}
			// 第二段 4s 后日轮从刀尖甩出，10s 内淡去。
			double ts = frame.second() ? frame.t2() : -1.0;
			// The flung wheel starts 17.4 along the sweep axis at height 1.45, then moves 1.2 per
			// unit of flung along the reversed tangent and 0.6 outward. It fades out over flung
			// 0..10.
			if (ts >= 0.0 && ts > 4.0) {
				double flung = ts - 4.0;
				Vec3 axis = VictoryUltimateRenderer.sweepAxis(frame.secondForward(), VictoryUltimateRenderer.SWEEP_HALF_ANGLE);
				Vec3 tangent = UP.m_82537_(axis).m_82541_().m_82490_(-1.0);
				Vec3 center = frame.feet().m_82520_(0.0, 1.45, 0.0)
					.m_82549_(axis.m_82490_(17.4))
					.m_82549_(tangent.m_82490_(flung * 1.2))
					.m_82549_(axis.m_82490_(flung * 0.6));
				float alpha = frame.fade() * (1.0F - VictoryBrush.smooth(VictoryBrush.span(flung, 0.0, 10.0)));
				drawWheel(brush, center, tangent, UP, 1.8, spin * 3.0, 1.0F, alpha, 1.0F);
				return;
			}
			if (pose == null) {
				return;
			}
			// The tip wheel stands upright and faces along the sword's horizontal direction, 1.8
			// past the revealed blade end; it grows with the sword's reveal.
			Vec3 horizontal = new Vec3(pose.axis().f_82479_, 0.0, pose.axis().f_82481_).m_82541_();
			Vec3 tangent = UP.m_82537_(horizontal).m_82541_();
			Vec3 center = pose.grip().m_82549_(pose.axis().m_82490_(pose.reach() * pose.reveal() + 1.8));
			float grow = VictoryBrush.easeOut(VictoryBrush.clamp01(pose.reveal()));
			// The spin triples once the second stage has started, which matches the flung wheel's
			// spin.
			drawWheel(brush, center, tangent, UP, 1.8 * grow, spin * (ts >= 0.0 ? 3.0 : 1.0), grow, frame.fade(), pose.heat());
			return;
		}
		if (pose == null) {
			return;
		}
		// 刀尖前方的日轮，轮面与刃面平行。
		Vec3 center = pose.grip().m_82549_(pose.axis().m_82490_(pose.reach() * pose.reveal() + 1.9));
		Vec3 a = pose.flat();
		Vec3 b = pose.axis();
		// The radius scales from 1.2 at form 0 to 2.4 at form 1.
		drawWheel(brush, center, a, b, 2.4 * (0.5 + 0.5 * frame.form()), spin, frame.form(), frame.fade(), frame.heat());
	}

	/**
	 * 日轮的落地点：按斩落的终止角推到前方地面，渲染、粒子与声音共用。
	 */
	private static Vec3 sunLandingPoint(VictoryDivineAspectRenderer.Frame frame, Vec3 f) {
		// The distance ahead is 0.7 + 17.5·sin(end) + 1.5. For example, an end angle of π/2 would
		// give 19.7, and π/6 would give 10.95.
		double reach = 17.5;
		double end = VictoryUltimateRenderer.fallEndAngle();
		return frame.feet()
			.m_82549_(f.m_82490_(0.7 + reach * Math.sin(end) + 1.5))
			.m_82520_(0.0, 0.06, 0.0);
	}

	/**
	 * 地面日轮：第一段 3s 后出现，之后 40s 内绘制。
	 */
	private static void renderSunLanding(VictoryDivineAspectRenderer.Frame frame, VictoryBrush brush, Vec3 f, double spin) {
		// The ground wheel exists for t1 between 3 and 43; outside that window nothing is drawn.
		double t = frame.t1() - 3.0;
		if (t < 0.0 || t > 40.0) {
			return;
		}
		Vec3 r = VictoryBrush.right(f);
		Vec3 ground = sunLandingPoint(frame, f);
		// 12-26s 淡出。
		float fade = frame.fade() * (1.0F - VictoryBrush.smooth(VictoryBrush.span(t, 12.0, 26.0)));
		// The radius grows from 2.4 to 3.8 over the first 3 units, while the heat passed to
		// drawWheel cools from 1 to 0 over 20.
		double radius = Mth.m_14139_(VictoryBrush.easeOut(VictoryBrush.span(t, 0.0, 3.0)), 2.4, 3.8);
		drawWheel(brush, ground, r, f, radius, spin * 0.4, 1.0F, fade, 1.0F - VictoryBrush.span(t, 0.0, 20.0));
		// 地面日芒 24 道：6s 内伸出，2-14s 淡出。
		float rays = VictoryBrush.easeOut(VictoryBrush.span(t, 0.0, 6.0));
		float rayFade = (1.0F - VictoryBrush.span(t, 2.0, 14.0)) * frame.fade();
		for (int k = 0; k < 24; k++) {
			double angle = k * TWO_PI / 24.0;
			Vec3 dir = r.m_82490_(Math.cos(angle)).m_82549_(f.m_82490_(Math.sin(angle)));
			// Every third ray (k = 0, 3, …, 21: 8 of 24) reaches 9 past the rim; the other 16
			// reach 5.
			double length = (k % 3 == 0 ? 9.0 : 5.0) * rays;
			brush.groundStrip(brush.glow, ground.m_82549_(dir.m_82490_(radius)), ground.m_82549_(dir.m_82490_(radius + length)), 0.2, 0.0, SUN_CORE, 0.7F * rayFade, SUN, 0.0F);
		}
		// 轮心光柱。
		float pillar = VictoryBrush.envelope(t, 18.0, 1.0, 14.0) * frame.fade();
		// The light pillar grows to a height of 16 over the first 4 units. It is drawn as a wide
		// faint line with a thin bright core.
		Vec3 top = ground.m_82520_(0.0, 16.0 * VictoryBrush.easeOut(VictoryBrush.span(t, 0.0, 4.0)), 0.0);
		brush.line(brush.glow, ground, top, radius * 0.5, 0.3, SUN, 0.35F * pillar, SUN, 0.0F);
		brush.line(brush.glow, ground, top, radius * 0.15, 0.05, SUN_CORE, 0.8F * pillar, SUN_CORE, 0.0F);
	}

	static void tickSunWheel(VictoryDivineAspectRenderer.Frame frame) {
		// Uses a partial tick of 1.0, so the sword pose here is taken at the end of the tick.
		VictoryUltimateRenderer.SwordPose pose = VictoryUltimateRenderer.pose(frame.cast(), frame.now(), 1.0F);
		if (!frame.first()) {
			if (pose != null && frame.form() > 0.5F && RANDOM.m_188501_() < 0.5F) {
				// Same tip-wheel centre as in renderSunWheel before the first stage. Motes start
				// 2.5 out in the blade plane, just past the wheel's largest radius of 2.4.
				Vec3 center = pose.grip().m_82549_(pose.axis().m_82490_(pose.reach() * pose.reveal() + 1.9));
				double angle = RANDOM.m_188500_() * TWO_PI;
				Vec3 dir = pose.flat().m_82490_(Math.cos(angle)).m_82549_(pose.axis().m_82490_(Math.sin(angle)));
				VictoryMotes.light(center.m_82549_(dir.m_82490_(2.5)), dir.m_82490_(0.05), 0.1F, 0.03F, SUN_CORE, 0.8F, 14).fadeTo(SUN);
			}
			if (frame.form() >= 0.999F && frame.cast().fire(EVT_FORMED)) {
				VictoryDivineAspectRenderer.sound(frame.feet().m_82520_(0.0, 18.0, 0.0), SoundEvents.f_11739_, 1.4F, 0.9F);
			}
			return;
		}
		// 日轮落地。
		if (frame.t1() >= 3.0 && frame.cast().fire(EVT_A)) {
			Vec3 ground = sunLandingPoint(frame, forward(frame));
			VictoryDivineAspectRenderer.sound(ground, SoundEvents.f_11874_, 1.6F, 0.5F);
			VictoryDivineAspectRenderer.sound(ground, SoundEvents.f_11705_, 1.2F, 0.6F);
			VictoryUltimateRenderer.burst(ground.m_82520_(0.0, 0.5, 0.0), 36, 0.35, SUN_CORE, SUN, 18);
		}
		// 第二段 4s 后日轮被甩出。
		if (frame.second() && frame.t2() >= 4.0 && frame.cast().fire(EVT_B)) {
			VictoryDivineAspectRenderer.sound(frame.feet(), SoundEvents.f_11874_, 1.4F, 0.8F);
		}
	}

	// ——— 加冕 ——————————————————
	// 头顶的八尖冠；第一段中冠缩去，五颗宝石依次飞落到前方地面。

	private static final int CROWN = 0xFFD060;
	/**
	 * One colour per falling jewel (k = 0..4); the crown spikes cycle through the same array.
	 */
	private static final int[] JEWELS = {0xFF4A6A, 0x5A8AFF, 0x4AE08A, 0xFFFFFF, 0xFF4A6A};

	private static Vec3 crownCenter(VictoryDivineAspectRenderer.Frame frame) {
		// The crown bobs ±0.08 around a height of 3.2 above the feet.
		return frame.feet().m_82520_(0.0, 3.2 + 0.08 * Math.sin(frame.now() * 0.1), 0.0);
	}

	private static Vec3 jewelTarget(VictoryDivineAspectRenderer.Frame frame, int k) {
		// Jewel k lands 4.0 + 3.5k ahead: 4, 7.5, 11, 14.5 and 18, so the five jewels form a line
		// in front.
		return frame.feet().m_82549_(forward(frame).m_82490_(4.0 + k * 3.5)).m_82520_(0.0, 0.06, 0.0);
	}

	static void renderCoronation(VictoryDivineAspectRenderer.Frame frame) {
		VictoryBrush brush = frame.brush();
		Vec3 f = forward(frame);
		Vec3 center = crownCenter(frame);
		float fade = frame.fade();
		double spin = frame.now() * 0.015;
		float crownScale = 1.0F;
		float crownAlpha = fade;
		if (frame.first()) {
			// In the first stage the crown shrinks to nothing as t1 goes from 2 to 6; below a
			// scale of 0.01 it is not drawn.
			crownScale = 1.0F - VictoryBrush.easeIn(VictoryBrush.span(frame.t1(), 2.0, 6.0));
		}
		float form = frame.form();
		// 未进第一段：六道光束从地面伸向冠心。
		if (!frame.first()) {
			for (int k = 0; k < 6; k++) {
				double angle = k * TWO_PI / 6.0 + 0.3;
				// Six beams start on a circle of radius 4.5, offset by 0.3 rad, and run towards
				// the crown centre.
				Vec3 foot = frame.feet().m_82520_(Math.cos(angle) * 4.5, 0.05, Math.sin(angle) * 4.5);
				float reveal = VictoryBrush.easeOut(VictoryBrush.span(form, k * 0.05, 0.5));
				Vec3 tip = foot.m_165921_(center, reveal);
				float alpha = fade * (1.0F - VictoryBrush.smooth((form - 0.75F) / 0.25F) * 0.6F);
				brush.line(brush.glow, foot, tip, 0.05, 0.03, 0xFFF3D0, 0.7F * alpha, CROWN, 0.8F * alpha);
				brush.groundCircle(brush.glow, foot, 0.35, 0.05, CROWN, 0.6F * alpha * reveal);
			}
		}
		if (crownScale > 0.01F) {
			// 八尖冠：冠沿、长短相间的冠尖与冠尖上的宝石。
			float appear = VictoryBrush.smooth((form - 0.4F) / 0.45F);
			double radius = 0.95 * crownScale;
			int spikes = 8;
			Vec3 previous = null;
			// k runs from 0 to 16 over half-spike steps of π/8; point 16 lands back on point 0,
			// closing the ring. Spikes stand on the even k values 0..14 (eight spikes): multiples
			// of 4 are tall (0.75) and the others short (0.48). Jewel index (k/2) % 5 gives
			// colours 0, 1, 2, 3, 4, 0, 1, 2.
			for (int k = 0; k <= spikes * 2; k++) {
				double angle = spin + (k * Math.PI) / spikes;
				Vec3 base = center.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
				if (previous != null) {
					brush.line(brush.glow, previous, base, 0.05, CROWN, 0.9F * crownAlpha * appear);
				}
				previous = base;
				if ((k & 1) == 0 && k < spikes * 2) {
					double height = ((k & 3) == 0 ? 0.75 : 0.48) * crownScale * appear;
					Vec3 tip = base.m_82520_(0.0, height, 0.0);
					brush.line(brush.glow, base, tip, 0.045, 0.02, CROWN, 0.9F * crownAlpha, 0xFFF3D0, 0.9F * crownAlpha);
					int jewel = JEWELS[(k / 2) % JEWELS.length];
					brush.sprite(brush.glow, tip, 0.13 * crownScale, jewel, 0.9F * crownAlpha * appear);
				}
			}
			// An upper ring 0.22 above the base, with the same 17 points, so its 16 segments also
			// close.
			Vec3[] ring = new Vec3[spikes * 2 + 1];
			for (int k = 0; k <= spikes * 2; k++) {
				double angle = spin + (k * Math.PI) / spikes;
				ring[k] = center.m_82520_(Math.cos(angle) * radius, 0.22 * crownScale, Math.sin(angle) * radius);
			}
			for (int k = 0; k < spikes * 2; k++) {
				brush.line(brush.glow, ring[k], ring[k + 1], 0.03, 0xFFF3D0, 0.6F * crownAlpha * appear);
			}
			brush.sprite(brush.glow, center.m_82520_(0.0, 0.3, 0.0), 1.6 * crownScale, CROWN, 0.18F * crownAlpha * (0.6F + 0.4F * frame.heat()));
		}
		if (!frame.first()) {
			return;
		}
		// 第一段：五颗宝石每隔 0.4s 从冠上飞出，3s 后落到前方地面。
		double t = frame.t1();
		for (int k = 0; k < 5; k++) {
			// Jewel k launches 0.4k after t1 starts and lands 3 later; the last jewel lands at t1
			// = 4.6.
			double start = 0.4 * k;
			double local = t - start;
			if (local < 0.0) {
				continue;
			}
			Vec3 target = jewelTarget(frame, k);
			float flight = VictoryBrush.easeInOut(VictoryBrush.span(local, 0.0, 3.0));
			int jewel = JEWELS[k];
			if (flight < 1.0F) {
				Vec3 from = center.m_82520_(0.0, 0.6, 0.0);
				// The flight arc peaks at 2 + 0.4k, so farther jewels fly higher.
				Vec3 at = from.m_165921_(target, flight).m_82520_(0.0, Math.sin(flight * Math.PI) * (2.0 + k * 0.4), 0.0);
				brush.sprite(brush.glow, at, 0.3, jewel, 0.9F * fade);
				brush.glint(brush.glow, at, 0.6, 4, local, 0xFFFFFF, 0.8F * fade);
			} else {
				// 落地后：扩张的地环与光刺，10-20s 淡出。
				double landed = local - 3.0;
				float alpha = fade * (1.0F - VictoryBrush.smooth(VictoryBrush.span(landed, 10.0, 20.0)));
				// After landing, the ring and its five spikes grow from radius 0.4 to 1.2, and the
				// spikes rise to a height of 0.7.
				float ring = VictoryBrush.easeOut(VictoryBrush.span(landed, 0.0, 4.0));
				brush.groundCircle(brush.glow, target, 0.4 + ring * 0.8, 0.06, CROWN, 0.8F * alpha);
				for (int s = 0; s < 5; s++) {
					double a = s * TWO_PI / 5.0 + spin;
					Vec3 foot = target.m_82520_(Math.cos(a) * (0.4 + ring * 0.8), 0.0, Math.sin(a) * (0.4 + ring * 0.8));
					brush.line(brush.glow, foot, foot.m_82520_(0.0, 0.7 * ring, 0.0), 0.04, 0.01, CROWN, 0.8F * alpha, 0xFFF3D0, 0.3F * alpha);
				}
				brush.sprite(brush.glow, target.m_82520_(0.0, 0.3, 0.0), 0.5, jewel, 0.7F * alpha);
			}
		}
		// 头顶光环：3-5s 显现。
		float halo = VictoryBrush.smooth(VictoryBrush.span(t, 3.0, 5.0))
			* (1.0F - VictoryBrush.smooth(VictoryBrush.span(t, 24.0, 24.0))) * fade;
		Vec3 haloCenter = frame.feet().m_82520_(0.0, 2.25, 0.0);
		if (frame.second()) {
			// 第二段：巨型光环向外扩散，头顶光环随之消失。
			float expand = VictoryBrush.span(frame.t2(), 0.5, 8.0);
			double radius = 0.55 + VictoryBrush.easeOut(expand) * 13.5;
			float alpha = fade * (1.0F - expand);
			Vec3 ringCenter = frame.feet().m_82520_(0.0, 1.2, 0.0);
			brush.groundCircle(brush.glow, ringCenter, radius, 0.12 + expand * 0.4, CROWN, 0.8F * alpha);
			for (int s = 0; s < 16; s++) {
				double angle = s * TWO_PI / 16.0;
				Vec3 foot = ringCenter.m_82520_(Math.cos(angle) * radius, 0.0, Math.sin(angle) * radius);
				brush.line(brush.glow, foot, foot.m_82520_(0.0, (s & 1) == 0 ? 1.2 : 0.7, 0.0), 0.06, 0.0, 0xFFF3D0, 0.8F * alpha, CROWN, 0.0F);
			}
			halo *= 1.0F - expand;
		}
		if (halo > 0.003F) {
			brush.groundCircle(brush.glow, haloCenter, 0.55, 0.05, 0xFFF3D0, 0.8F * halo);
		}
	}

	static void tickCoronation(VictoryDivineAspectRenderer.Frame frame) {
		if (!frame.first()) {
			// 冠周飘散的光点。
			if (frame.form() > 0.3F && RANDOM.m_188501_() < 0.4F) {
				Vec3 center = crownCenter(frame);
				VictoryMotes.spawn(
					3,
					center.m_82520_(
						(RANDOM.m_188500_() - 0.5) * 2.0,
						RANDOM.m_188500_() * 0.9,
						(RANDOM.m_188500_() - 0.5) * 2.0
					),
					new Vec3(0.0, 0.01, 0.0), 0.18F, 0.04F, 0xFFF3D0, 0.8F, 14, true
				);
			}
			if (frame.form() >= 0.999F && frame.cast().fire(EVT_FORMED)) {
				VictoryDivineAspectRenderer.sound(crownCenter(frame), SoundEvents.f_11700_, 1.2F, 1.2F);
			}
			return;
		}
		// 宝石逐颗落地。
		for (int k = 0; k < 5; k++) {
			// The threshold 0.4k + 3.0 is the same landing time renderCoronation uses. Each
			// jewel's sound is pitched 0.1 higher than the one before, from 0.9 up to 1.3.
			if (frame.t1() >= 0.4 * k + 3.0 && frame.cast().fire(EVT_A + k)) {
				Vec3 target = jewelTarget(frame, k);
				VictoryDivineAspectRenderer.sound(target, SoundEvents.f_144050_, 1.0F, 0.9F + k * 0.1F);
				VictoryUltimateRenderer.burst(target.m_82520_(0.0, 0.3, 0.0), 10, 0.15, 0xFFFFFF, JEWELS[k], 12);
			}
		}
	}
}
