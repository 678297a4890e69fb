/*
 * Builds first-person hand poses for sword gestures. Each visual's four authored keys become a
 * six-entry track per arm, with x mirrored for the left, that starts and ends at the rest pose.
 * sample eases progress through wind-up, strike, follow-through and return spans, then
 * interpolates grip with Catmull-Rom and rotation with slerp. apply pushes the result onto a
 * PoseStack, and blade reports the rotated blade direction. Rotations are relative to the rest
 * frame, so identity means the rest orientation, and the lookup maps are filled only in the static
 * initializer.
 */
package com.example.mymod.tianshu.client;

import com.example.mymod.networking.TianshuVisualPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class TianshuFirstPersonRig {
	/**
	 * Arm anchor for the right side; absoluteGrip negates its x for the left.
	 */
	private static final Vector3f ARM_ORIGIN = new Vector3f(0.56F, -0.52F, -0.72F);
	/**
	 * Distance along the blade from the grip, used for the default face hint in faceFor.
	 */
	private static final float BLADE_MID = 0.42F;
	private static final RestFrame RIGHT_REST = RestFrame.of(1.0F);
	private static final RestFrame LEFT_REST = RestFrame.of(-1.0F);
	private static final Map<TianshuVisualPacket.Visual, Action> RIGHT = new EnumMap<>(TianshuVisualPacket.Visual.class);
	private static final Map<TianshuVisualPacket.Visual, Action> LEFT = new EnumMap<>(TianshuVisualPacket.Visual.class);

	private TianshuFirstPersonRig() {
	}

	record Pose(Vector3f grip, Quaternionf rotation) {
		/**
		 * Lerps grip and slerps rotation into new objects, leaving both inputs unchanged; amount 0
		 * gives this pose and 1 gives the other.
		 */
		Pose blend(Pose other, float amount) {
			return new Pose(new Vector3f(grip).lerp(other.grip, amount), new Quaternionf(rotation).slerp(other.rotation, amount));
		}
	}

	/**
	 * Identity rotation plus the absolute rest grip, which matches the first and last entries of
	 * every built action, so a visual with no action sits exactly where actions start and end.
	 */
	static Pose rest(HumanoidArm arm) {
		return new Pose(restFrame(side(arm)).absoluteGrip(), new Quaternionf());
	}

	static Pose sample(HumanoidArm arm, TianshuVisualPacket.Visual visual, float progress) {
		// Visuals without an entry fall back to rest.
		Action action = (arm == HumanoidArm.RIGHT ? RIGHT : LEFT).get(visual);
		return action == null ? rest(arm) : action.sample(Mth.m_14036_(progress, 0.0F, 1.0F));
	}

	/**
	 * Rotates a copy of the side's rest blade direction by the sample rotation, giving the current
	 * blade direction without altering the shared rest frame.
	 */
	static Vector3f blade(HumanoidArm arm, Pose sample) {
		return sample.rotation.transform(new Vector3f(restFrame(side(arm)).blade));
	}

	static void apply(PoseStack pose, HumanoidArm arm, Pose sample, float equipProgress) {
		Vector3f grip = restFrame(side(arm)).grip;
		// equipProgress lowers y by 0.6 per unit, so 0.5 lowers it by 0.3.
		pose.m_252880_(sample.grip.x, sample.grip.y - equipProgress * 0.6F, sample.grip.z);
		pose.m_252781_(sample.rotation);
		pose.m_252880_(-grip.x, -grip.y, -grip.z);
	}

	private static float side(HumanoidArm arm) {
		return arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
	}

	private static RestFrame restFrame(float side) {
		return side > 0.0F ? RIGHT_REST : LEFT_REST;
	}

	/**
	 * Rest pose per side: grip is the handle end relative to the arm origin, blade is the unit
	 * handle-to-tip direction, and face is a unit vector perpendicular to it; together they fix
	 * the orientation that keyed rotations are measured from.
	 */
	private record RestFrame(float side, Vector3f grip, Vector3f blade, Vector3f face) {
		private static RestFrame of(float side) {
			Quaternionf display = new Quaternionf().rotationXYZ(0.0F, (float) Math.toRadians(-90.0), (float) Math.toRadians(25.0));
			// Only x follows side, so the two frames mirror each other in x; scaling by 0.0625
			// divides the offsets by 16.
			Vector3f translation = new Vector3f(1.13F * side, 3.2F, 1.13F).mul(0.0625F);
			float pommel = -0.2975F;
			float point = 0.2975F;
			// Handle and tip are opposite ends of the same diagonal, so blade points from handle
			// to tip.
			Vector3f handle = display.transform(new Vector3f(pommel, pommel, 0.0F)).add(translation);
			Vector3f tip = display.transform(new Vector3f(point, point, 0.0F)).add(translation);
			Vector3f blade = tip.sub(handle, new Vector3f()).normalize();
			// display is a rotation, so face stays perpendicular to blade, which frame needs in
			// order to be orthonormal.
			Vector3f face = display.transform(new Vector3f(0.0F, 0.0F, 1.0F)).normalize();
			return new RestFrame(side, handle, blade, face);
		}

		private Vector3f absoluteGrip() {
			return new Vector3f(ARM_ORIGIN.x * side, ARM_ORIGIN.y, ARM_ORIGIN.z).add(grip);
		}
	}

	private static final class Action {
		private final float[] times;
		private final Vector3f[] grips;
		private final Quaternionf[] rotations;

		private Action(float[] times, Vector3f[] grips, Quaternionf[] rotations) {
			this.times = times;
			this.grips = grips;
			this.rotations = rotations;
		}

		/**
		 * Layout is rest, the authored keys, then rest at time 1.0. sample reads times[1],
		 * times[3], times[4] and entry 5, so exactly four keys are expected, as define supplies.
		 */
		private static Action build(float side, Key... authored) {
			int count = authored.length + 2;
			float[] times = new float[count];
			Vector3f[] grips = new Vector3f[count];
			Quaternionf[] rotations = new Quaternionf[count];
			RestFrame rest = restFrame(side);
			Vector3f restFace = rest.face;
			// Transposing the orthonormal rest frame inverts it, so a key frame times this maps
			// the rest blade and face onto the key's blade and face.
			Matrix3f restFrame = frame(rest.blade, restFace).transpose();

			times[0] = 0.0F;
			grips[0] = rest.absoluteGrip();
			rotations[0] = new Quaternionf();
			// Each face is chosen relative to the previous one so that successive rotations do not
			// flip.
			Vector3f previousFace = restFace;

			for (int index = 0; index < authored.length; index++) {
				Key key = authored[index].mirrored(side);
				Vector3f face = faceFor(key, previousFace);
				previousFace = face;
				times[index + 1] = key.time;
				grips[index + 1] = key.grip;
				Matrix3f rotation = frame(key.blade, face).mul(restFrame);
				// setFromNormalized expects an orthonormal matrix; this holds because blade, face
				// and their cross product are unit length and mutually perpendicular.
				rotations[index + 1] = new Quaternionf().setFromNormalized(rotation).normalize();
			}

			times[count - 1] = 1.0F;
			grips[count - 1] = rest.absoluteGrip();
			rotations[count - 1] = new Quaternionf();
			return new Action(times, grips, rotations);
		}

		private static Vector3f faceFor(Key key, Vector3f previousFace) {
			Vector3f blade = key.blade;
			// Without a hint, the hint points from the blade's midpoint (grip plus BLADE_MID along
			// the blade) back toward the origin.
			Vector3f hint = key.faceHint != null ? new Vector3f(key.faceHint) : new Vector3f(key.grip).fma(BLADE_MID, blade).negate();
			// Removes the blade component so that face is perpendicular to the blade.
			Vector3f face = hint.sub(new Vector3f(blade).mul(blade.dot(hint)));
			// A hint nearly parallel to the blade leaves almost nothing after projection, so the
			// previous face is projected instead.
			if (face.lengthSquared() < 0.0001F) {
				face = new Vector3f(previousFace).sub(new Vector3f(blade).mul(blade.dot(previousFace)));
			}
			face.normalize();
			// Flipping a face that opposes the previous one keeps the sign consistent between
			// keys, so slerp takes the short way.
			if (face.dot(previousFace) < 0.0F) {
				face.negate();
			}
			return face;
		}

		private static Matrix3f frame(Vector3f blade, Vector3f face) {
			// The columns are blade, face and their cross product, forming a right-handed basis.
			Vector3f third = new Vector3f(blade).cross(face).normalize();
			return new Matrix3f(blade, face, third);
		}

		private Pose sample(float progress) {
			int from;
			int to;
			float eased;
			// Piecewise easing: wind-up, strike, follow-through, then return to rest.
			if (progress < times[1]) {
				from = 0;
				to = 1;
				eased = easeOut(progress / times[1]);
			} else if (progress < times[3]) {
				from = 1;
				to = 3;
				eased = strike((progress - times[1]) / (times[3] - times[1]));
			} else if (progress < times[4]) {
				from = 3;
				to = 4;
				eased = easeOut((progress - times[3]) / (times[4] - times[3]));
			} else {
				from = 4;
				to = 5;
				eased = smooth((progress - times[4]) / (1.0F - times[4]));
			}

			float warped = Mth.m_14179_(eased, times[from], times[to]);
			int segment = from;
			while (segment < to - 1 && warped > times[segment + 1]) segment++;
			// The 0.0001 floor avoids dividing by zero when neighbouring times are equal.
			float local = (warped - times[segment]) / Math.max(0.0001F, times[segment + 1] - times[segment]);
			// Neighbour indices are held within the array, so at either end the endpoint itself
			// serves as the outer control point.
			Vector3f grip = catmullRom(grips[Math.max(0, segment - 1)], grips[segment], grips[segment + 1],
					grips[Math.min(grips.length - 1, segment + 2)], local);
			Quaternionf rotation = new Quaternionf(rotations[segment]).slerp(rotations[segment + 1], local);
			return new Pose(grip, rotation);
		}

		private static Vector3f catmullRom(Vector3f p0, Vector3f p1, Vector3f p2, Vector3f p3, float t) {
			float t2 = t * t;
			float t3 = t2 * t;
			return new Vector3f(catmull(p0.x, p1.x, p2.x, p3.x, t, t2, t3), catmull(p0.y, p1.y, p2.y, p3.y, t, t2, t3),
					catmull(p0.z, p1.z, p2.z, p3.z, t, t2, t3));
		}

		private static float catmull(float a, float b, float c, float d, float t, float t2, float t3) {
			// Uniform Catmull-Rom: t = 0 returns b and t = 1 returns c, while a and d shape the
			// tangents.
			return 0.5F * ((2.0F * b) + (c - a) * t + (2.0F * a - 5.0F * b + 4.0F * c - d) * t2 + (3.0F * b - a - 3.0F * c + d) * t3);
		}
	}

	private static Key key(float time, float gx, float gy, float gz, float bx, float by, float bz) {
		return new Key(time, new Vector3f(gx, gy, gz), new Vector3f(bx, by, bz).normalize(), null);
	}

	private static Key key(float time, float gx, float gy, float gz, float bx, float by, float bz, float fx, float fy, float fz) {
		return new Key(time, new Vector3f(gx, gy, gz), new Vector3f(bx, by, bz).normalize(), new Vector3f(fx, fy, fz));
	}

	/**
	 * The same authored keys serve both arms; build mirrors them for the left.
	 */
	private static void define(TianshuVisualPacket.Visual visual, Key wind, Key mid, Key strike, Key follow) {
		RIGHT.put(visual, Action.build(1.0F, wind, mid, strike, follow));
		LEFT.put(visual, Action.build(-1.0F, wind, mid, strike, follow));
	}

	private record Key(float time, Vector3f grip, Vector3f blade, Vector3f faceHint) {
		/**
		 * For the left side, negates x of grip, blade and hint; the right side returns this same
		 * instance.
		 */
		private Key mirrored(float side) {
			if (side > 0.0F) {
				return this;
			}
			return new Key(time, new Vector3f(-grip.x, grip.y, grip.z), new Vector3f(-blade.x, blade.y, blade.z),
					faceHint == null ? null : new Vector3f(-faceHint.x, faceHint.y, faceHint.z));
		}
	}

	/**
	 * Cubic ease-out: for example, 0.5 gives 1 - 0.5³ = 0.875.
	 */
	private static float easeOut(float value) {
		float inverse = 1.0F - Mth.m_14036_(value, 0.0F, 1.0F);
		return 1.0F - inverse * inverse * inverse;
	}

	/**
	 * Ease-out with exponent 2.5: for example, 0.5 gives 1 - 0.5^2.5 ≈ 0.823.
	 */
	private static float strike(float value) {
		return 1.0F - (float) Math.pow(1.0F - Mth.m_14036_(value, 0.0F, 1.0F), 2.5);
	}

	/**
	 * Smoothstep: for example, 0.25 gives 0.0625 × 2.5 ≈ 0.156.
	 */
	private static float smooth(float value) {
		value = Mth.m_14036_(value, 0.0F, 1.0F);
		return value * value * (3.0F - 2.0F * value);
	}

	static {
		// Arguments are time, grip xyz, blade xyz, plus a face hint for L2. Times rise within each
		// call and stay below 1.0, which the span divisions in sample rely on.
		define(TianshuVisualPacket.Visual.L1,
				key(.12f, .50f, -.58f, -.64f, -.10f, .16f, -1f),
				key(.22f, .36f, -.46f, -1.00f, -.06f, .10f, -1f),
				key(.34f, .26f, -.38f, -1.26f, -.04f, .07f, -1f),
				key(.52f, .28f, -.40f, -1.20f, -.05f, .09f, -1f));

		define(TianshuVisualPacket.Visual.L2,
				key(.18f, .60f, -.46f, -.52f, -.16f, .12f, -1f, .20f, 1f, 0f),
				key(.26f, .40f, -.40f, -.95f, -.08f, .06f, -1f, -.50f, .85f, 0f),
				key(.36f, .16f, -.32f, -1.48f, -.02f, .04f, -1f, -1.00f, .15f, 0f),
				key(.54f, .18f, -.34f, -1.40f, -.03f, .05f, -1f, -1.00f, .20f, 0f));

		define(TianshuVisualPacket.Visual.R1,
				key(.10f, .62f, -.30f, -.85f, .35f, .90f, .10f),
				key(.24f, .22f, -.40f, -.95f, -.25f, .15f, -1f),
				key(.42f, -.36f, -.62f, -.86f, -.80f, -.38f, -.48f),
				key(.60f, -.42f, -.69f, -.82f, -.84f, -.50f, -.30f));

		define(TianshuVisualPacket.Visual.R2,
				key(.10f, -.40f, -.68f, -.80f, -.88f, -.42f, -.22f),
				key(.24f, .10f, -.46f, -.98f, .15f, .05f, -1f),
				key(.42f, .62f, -.22f, -.86f, .70f, .65f, -.30f),
				key(.60f, .70f, -.14f, -.82f, .60f, .78f, -.12f));

		define(TianshuVisualPacket.Visual.R3,
				key(.12f, .08f, .30f, -.66f, -.05f, .90f, .35f),
				key(.26f, .12f, -.28f, -1.00f, .02f, .30f, -1f),
				key(.44f, .26f, -.78f, -.92f, .10f, -.75f, -.60f),
				key(.62f, .30f, -.86f, -.88f, .12f, -.85f, -.45f));

		define(TianshuVisualPacket.Visual.R4,
				key(.16f, .60f, -.74f, -.68f, .70f, -.50f, -.50f),
				key(.30f, .10f, -.46f, -1.05f, -.10f, .00f, -1f),
				key(.48f, -.50f, -.12f, -.95f, -.66f, .70f, -.28f),
				key(.66f, -.58f, -.04f, -.92f, -.55f, .80f, -.20f));
	}
}
