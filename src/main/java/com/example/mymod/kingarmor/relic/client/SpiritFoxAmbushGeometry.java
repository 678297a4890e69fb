/*
 * Generates the spirit fox as colored, partly transparent triangles in a local frame where the
 * muzzle lies toward +x, the tail toward −x, y is up and z is sideways, handing each one to a
 * caller-supplied Sink. emit reads fade and approach values from SpiritFoxAmbushTiming for the
 * given age. It then builds the fox from a two-ellipsoid body, a three-triangle head, mirrored
 * ears, eyes and two-segment legs, and three ribbon tails. Every shape ends up in triangle, which
 * drops pieces whose alpha is at most .001, and nothing is kept between calls.
 */
package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.kingarmor.relic.SpiritFoxAmbushTiming;

/** Builds the fox's triangles in model space. */
public final class SpiritFoxAmbushGeometry {
	/**
	 * Immutable point; add returns a shifted copy and leaves the receiver unchanged.
	 */
	public record Point(double x, double y, double z) {
		Point add(double dx, double dy, double dz) { return new Point(x + dx, y + dy, z + dz); }
		Point lerp(Point b, double t) {
			return new Point(x + (b.x - x) * t, y + (b.y - y) * t, z + (b.z - z) * t);
		}
	}

	/**
	 * Receives each visible triangle as three corners, a packed 0xRRGGBB color and an opacity, in
	 * the order emit builds them.
	 */
	@FunctionalInterface
	public interface Sink { void triangle(Point a, Point b, Point c, int rgb, double alpha); }

	private SpiritFoxAmbushGeometry() {}

	public static void emit(double age, Sink sink) {
		double alpha = SpiritFoxAmbushTiming.fade(age);
		// Uses the same .001 cut-off that triangle applies to each piece, so a fully faded fox
		// costs no work at all.
		if (alpha <= 0.001) return;
		double approach = SpiritFoxAmbushTiming.approach(age);
		// Leg swing over 1.6 half-turns of approach: if approach runs 0 to 1, gallop peaks at 1
		// near 0.31, crosses 0 at 0.625 and ends near −0.95.
		double gallop = Math.sin(approach * Math.PI * 1.6);

		// Two overlapping ellipsoids form the body.
		ellipsoid(sink, new Point(-0.76, -0.045, 0), .53, .205, .19, 0xE87657, alpha * 0.28);
		// The paler front ellipsoid overlaps the front of the rear one, whose x range is −1.29 to
		// −0.23, and is drawn more opaque.
		ellipsoid(sink, new Point(-0.30, 0.055, 0), .25, .16, .145, 0xFFE0AF, alpha * 0.48);
		// The three head triangles share the muzzle point, closing a small pyramid that points
		// along +x.
		Point muzzle = new Point(0.035, 0.015, 0);
		Point leftCheek = new Point(-0.20, -0.04, -0.115);
		Point rightCheek = new Point(-0.20, -0.04, 0.115);
		Point jaw = new Point(-0.21, 0.13, 0);
		triangle(sink, muzzle, leftCheek, jaw, 0xFFE7C7, alpha * 0.85);
		triangle(sink, muzzle, jaw, rightCheek, 0xFFD3AA, alpha * 0.70);
		triangle(sink, muzzle, rightCheek, leftCheek, 0xD75B4D, alpha * 0.45);

		// side takes only −1 and 1, mirroring ears, eyes and legs across z.
		for (int side = -1; side <= 1; side += 2) {
			Point apex = new Point(-0.38, 0.46, side * 0.15);
			Point inner = new Point(-0.20, 0.14, side * 0.07);
			Point outer = new Point(-0.48, 0.12, side * 0.19);
			triangle(sink, inner, apex, outer, 0xFFA075, alpha * 0.74);
			// The glow triangle is the ear pulled slightly inward and toward the middle, giving a
			// lighter inner ear.
			Point innerGlow = inner.add(-0.015, 0.04, 0);
			triangle(sink, innerGlow, apex.add(0.01, -0.065, -side * 0.015),
				outer.add(0.02, 0.04, -side * 0.015), 0xFFD5B3, alpha * 0.68);
			Point eye = new Point(-0.16, 0.09, side * 0.117);
			triangle(sink, eye, eye.add(-0.065, 0.026, 0), eye.add(-0.045, -0.013, side * 0.006),
				0xFFF7D6, alpha);

			// Fore and rear knees swing in opposite x directions with gallop, and approach lifts
			// the feet; at approach 1 the fore foot rises from −0.39 to −0.26.
			Point foreShoulder = new Point(-0.50, -0.16, side * 0.12);
			Point foreKnee = new Point(-0.37 + 0.22 * gallop, -0.29, side * 0.15);
			Point foreFoot = new Point(-0.08 + 0.13 * gallop, -0.39 + 0.13 * approach,
				side * 0.16);
			limb(sink, foreShoulder, foreKnee, 0.065, alpha);
			limb(sink, foreKnee, foreFoot, 0.044, alpha);
			Point rearHip = new Point(-1.00, -0.13, side * 0.12);
			Point rearKnee = new Point(-0.86 - 0.18 * gallop, -0.29, side * 0.15);
			Point rearFoot = new Point(-1.27 - 0.15 * gallop, -0.36 + 0.16 * approach,
				side * 0.17);
			limb(sink, rearHip, rearKnee, 0.075, alpha);
			limb(sink, rearKnee, rearFoot, 0.047, alpha);
		}

		for (int trail = 0; trail < 3; trail++) {
			int samples = 20;
			for (int i = 0; i < samples; i++) {
				double s0 = (double) i / samples, s1 = (double) (i + 1) / samples;
				Point p0 = tail(s0, age, trail), p1 = tail(s1, age, trail);
				// sin(πs)^.65 is zero at both ends and widest mid-tail; at s=0.5 the middle trail
				// gets radius .12 and the outer two .09.
				double radius0 = .12 * Math.pow(Math.sin(Math.PI * s0), .65)
					* (trail == 1 ? 1.0 : .75);
				double radius1 = .12 * Math.pow(Math.sin(Math.PI * s1), .65)
					* (trail == 1 ? 1.0 : .75);
				// Two crossed strips, one spread in y and one in z, keep the ribbon visible
				// edge-on; opacity fades from full at the root to 0.05 of its base for the last
				// segment (s0=0.95).
				quad(sink, p0.add(0, radius0, 0), p1.add(0, radius1, 0), p1.add(0, -radius1, 0),
					p0.add(0, -radius0, 0), trail == 1 ? 0xFFD6AA : 0xF56B59,
					alpha * .38 * (1 - s0));
				quad(sink, p0.add(0, 0, radius0), p1.add(0, 0, radius1), p1.add(0, 0, -radius1),
					p0.add(0, 0, -radius0), 0xF78C69, alpha * .22 * (1 - s0));
			}
		}
	}

	/**
	 * Multiplying the waves and the sideways spread by s pins every trail at the rump; (index −
	 * 1)·.30 fans trails 0 and 2 to ∓.30 at the tip, and age shifts the wave phase so the tails
	 * ripple.
	 */
	private static Point tail(double s, double age, int index) {
		return new Point(-1.13 - s * 1.45, .02 + .28 * Math.sin(s * 2.6 - age * .14) * s,
			(index - 1) * .30 * s + .085 * Math.sin(s * 4.0 - age * .30 + index) * s);
	}

	/**
	 * Two crossed strips taper to 40% width at b; a radius of .065 narrows to .026 at the knee.
	 */
	private static void limb(Sink sink, Point a, Point b, double radius, double alpha) {
		quad(sink, a.add(0, 0, radius), b.add(0, 0, radius * .40), b.add(0, 0, -radius * .40),
			a.add(0, 0, -radius), 0xFFD3AC, alpha * .50);
		quad(sink, a.add(radius, 0, 0), b.add(radius * .40, 0, 0), b.add(-radius * .40, 0, 0),
			a.add(-radius, 0, 0), 0xEF957A, alpha * .38);
	}

	private static void ellipsoid(Sink sink, Point c, double rx, double ry, double rz, int rgb,
		double alpha) {
		// A 6 by 10 grid yields 60 quads, that is 120 triangles per ellipsoid.
		int latitudes = 6, longitudes = 10;
		for (int lat = 0; lat < latitudes; lat++)
			for (int lon = 0; lon < longitudes; lon++) {
				double p0 = Math.PI * lat / latitudes, p1 = Math.PI * (lat + 1) / latitudes;
				double t0 = 2 * Math.PI * lon / longitudes,
					t1 = 2 * Math.PI * (lon + 1) / longitudes;
				quad(sink, sphere(c, rx, ry, rz, p0, t0), sphere(c, rx, ry, rz, p1, t0),
					sphere(c, rx, ry, rz, p1, t1), sphere(c, rx, ry, rz, p0, t1), rgb, alpha);
			}
	}
	/**
	 * Polar angle is measured from the +x axis, so polar 0 gives c + (rx, 0, 0) and rx sets the
	 * length along x.
	 */
	private static Point sphere(Point c, double rx, double ry, double rz, double polar, double longitude) {
		return c.add(rx * Math.cos(polar), ry * Math.sin(polar) * Math.cos(longitude),
			rz * Math.sin(polar) * Math.sin(longitude));
	}

	/**
	 * Splits a-b-c-d into a-b-c and a-c-d, so the corners must be passed in order around the quad.
	 */
	private static void quad(Sink sink, Point a, Point b, Point c, Point d, int rgb, double alpha) {
		triangle(sink, a, b, c, rgb, alpha);
		triangle(sink, a, c, d, rgb, alpha);
	}

	private static void triangle(Sink sink, Point a, Point b, Point c, int rgb, double alpha) {
		if (alpha > .001) sink.triangle(a, b, c, rgb, alpha);
	}
}
