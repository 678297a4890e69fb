/*
 * Turns the King boss's current duel move into a weapon-led body pose, then into model angles.
 * sample picks the pose each frame from one of three sources: the riding sampler while mounted, a
 * timed blend back to the idle rest pose, or keyed, which walks the move's key list in MOVES by
 * the boss's duel age. A per-boss State in a weak map remembers the last pose and the move's start
 * tick, so a new or restarted move blends in from wherever the body was. solve takes a Pose and a
 * Weapon and places shoulders, hand, blade, tip and off hand without keeping state. applyTo writes
 * the solved values onto a HumanoidModel, and weaponBasis and world turn the solved frame into
 * item and world coordinates.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.NewKingBossEntity;
import com.example.mymod.kingarmor.boss.RoyalDuelMove;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Authors the King's duel animation as keyframed poses rather than raw bone
 * angles. A pose says where the main hand's grip sits and which way the weapon
 * points; the arm angles are then solved from those targets.
 */
public final class KingChoreo {
    /** Geometry of each keyed weapon along its item model axis. */
    public enum Weapon {
        /**
         * Each constant gives its item-plane axis (ax, ay), pommel offset, length, sideways
         * offset, render scale, default grip fraction and off; AXE's axis runs the other way in x
         * from the rest.
         */
        AXE(-1f, 1f, -0.597, 1.144, 0.021, 1.25f, 0.12f, 0.36f),
        GREATSWORD(1f, 1f, -0.646, 1.287, 0.019, 1.35f, 0.12f, 0.045f),
        SABRE(1f, 1f, -0.552, 1.149, 0.0, 1.15f, 0.1f, 0.03f),
        HALBERD(1f, 1f, -0.608, 1.16, 0.015, 2f, 0.26f, 0.52f),
        RIDER_HALBERD(1f, 1f, -0.608, 1.16, 0.015, 1.5f, 0.26f, 0.52f);

        /**
         * Unit direction of the weapon in the item plane, normalised in the constructor so pommel
         * and length act as distances along it.
         */
        final float ax, ay;

        /**
         * pommel is where fraction 0 lies along the axis, length the distance from fraction 0 to
         * fraction 1, and perp a fixed shift along across().
         */
        final double pommel, length, perp;

        /**
         * Multiplies length in span, so HALBERD and RIDER_HALBERD share geometry yet reach 2 and
         * 1.5 times as far.
         */
        final float scale;

        /** Default grip fraction along the weapon when a pose leaves the slide unset. */
        final float grip;

        final float off;

        Weapon(float ax, float ay, double pommel, double length, double perp, float scale, float grip, float off) {
            // (1, 1) becomes about (0.707, 0.707); both inputs must not be zero at once.
            float l = (float) Math.sqrt(ax * ax + ay * ay);
            this.ax = ax / l;
            this.ay = ay / l;
            this.pommel = pommel;
            this.length = length;
            this.perp = perp;
            this.scale = scale;
            this.grip = grip;
            this.off = off;
        }

        /** Model units between two fractions along the weapon, at this weapon's scale. */
        float span(float from, float to) {
            // GREATSWORD from its default grip 0.12 to the tip: 0.88 × 1.287 × 1.35 × 16 ≈ 24.5
            // units. When from is greater than to the span is negative, which places a point
            // behind the main hand.
            return (float) ((to - from) * length * scale * 16.0);
        }

        /** A point at fraction f along the weapon, in item model units. */
        Vector3f itemPoint(float f) {
            // p is the distance along the axis from pommel, and perp is added along across();
            // unlike span, no scale or 16-unit factor is applied.
            double p = pommel + f * length;
            return new Vector3f((float) (ax * p + ay * perp), (float) (ay * p - ax * perp), 0f);
        }

        /** Unit vector down the blade as the item model draws it. */
        Vector3f axis() {
            return new Vector3f(ax, ay, 0f);
        }

        /** Unit vector perpendicular to the axis in the item plane. */
        Vector3f across() {
            return new Vector3f(ay, -ax, 0f);
        }

        /** null for weapons that have no keyed poses. */
        public static Weapon of(ItemStack stack) {
            // Checks the held item against four registered items in order. RIDER_HALBERD is never
            // returned here, and any other item gives null, which makes sample return null.
            if (stack.m_150930_(MyMod.VICTORY.get()))
                return GREATSWORD;
            if (stack.m_150930_(MyMod.MOON_RITE.get()))
                return SABRE;
            if (stack.m_150930_(MyMod.BLAZING_SUN.get()))
                return HALBERD;
            if (stack.m_150930_(MyMod.Ochokochi.get()))
                return AXE;
            return null;
        }
    }

    /** Grip position in model units relative to the neck; blade yaw, pitch and
     * roll in degrees. slide is the main hand's grip fraction (-1 for the
     * weapon's default), off the off hand's fraction on the weapon (-1 for an
     * empty hand aimed at lx/ly/lz). twist, lean, stride, spread and nod are
     * degrees. */
    public record Pose(float x, float y, float z, float yaw, float pitch, float roll,
            float slide,
            float off, float lx, float ly, float lz,
            float twist, float lean,
            float stride, float spread,
            float nod) {
        /**
         * All other fields blend linearly by t, which is not limited here. Example: off going from
         * 0.34 to -1 stays 0.34 at t = 0.4 and becomes -1 at t = 0.6.
         */
        Pose lerp(Pose o, float t) {
            // An empty hand has no grip position to slide, so leaving or
            // taking the weapon is a step at the halfway point.
            float offNow = off < 0 && o.off < 0 ? -1f
                : off < 0 ? (t < 0.5f ? -1f : o.off)
                : o.off < 0 ? (t < 0.5f ? off : -1f) : Mth.m_14179_(t, off, o.off);
            // An unset slide likewise switches rather than blends.
            float slideNow = slide < 0 && o.slide < 0 ? -1f
                : (slide < 0 || o.slide < 0) ? (t < 0.5f ? slide : o.slide) : Mth.m_14179_(t, slide, o.slide);
            return new Pose(Mth.m_14179_(t, x, o.x), Mth.m_14179_(t, y, o.y), Mth.m_14179_(t, z, o.z),
                    Mth.m_14179_(t, yaw, o.yaw), Mth.m_14179_(t, pitch, o.pitch), Mth.m_14179_(t, roll, o.roll),
                    slideNow, offNow,
                    Mth.m_14179_(t, lx, o.lx), Mth.m_14179_(t, ly, o.ly), Mth.m_14179_(t, lz, o.lz),
                    Mth.m_14179_(t, twist, o.twist), Mth.m_14179_(t, lean, o.lean),
                    Mth.m_14179_(t, stride, o.stride), Mth.m_14179_(t, spread, o.spread),
                    Mth.m_14179_(t, nod, o.nod));
        }

        /**
         * grip, blade, hands, left, body, legs and nod each return a copy with one group of fields
         * replaced, so shared base poses are varied without being changed; in a chain, later calls
         * win.
         */
        Pose grip(float nx, float ny, float nz) {
            return new Pose(nx, ny, nz, yaw, pitch, roll, slide, off, lx, ly, lz, twist, lean, stride, spread, nod);
        }

        Pose blade(float nyaw, float npitch, float nroll) {
            return new Pose(x, y, z, nyaw, npitch, nroll, slide, off, lx, ly, lz, twist, lean, stride, spread, nod);
        }

        Pose hands(float nslide, float noff) {
            return new Pose(x, y, z, yaw, pitch, roll, nslide, noff, lx, ly, lz, twist, lean, stride, spread, nod);
        }

        /**
         * Besides setting the free-hand target, left forces off to -1, which releases any weapon
         * grip; a later hands call would restore one.
         */
        Pose left(float nx, float ny, float nz) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, -1f, nx, ny, nz, twist, lean, stride, spread, nod);
        }

        Pose body(float ntwist, float nlean) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz, ntwist, nlean, stride, spread, nod);
        }

        Pose legs(float nstride, float nspread) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz, twist, lean, nstride, nspread, nod);
        }

        Pose nod(float n) {
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, lx, ly, lz, twist, lean, stride, spread, n);
        }
    }

    /** Pose with the default grip, an empty off hand at its rest spot and a neutral body. */
    static Pose p(float x, float y, float z, float yaw, float pitch, float roll) {
        // Defaults are slide and off at -1, a free hand at (-6.5, -12, 1.5) from the neck, no
        // twist, lean, stride or nod, and 7 degrees of spread.
        return new Pose(x, y, z, yaw, pitch, roll, -1f, -1f, -6.5f, -12f, 1.5f, 0f, 0f, 0f, 7f, 0f);
    }

    enum Ease {
        SMOOTH, OUT, IN, LINEAR
    }

    /**
     * t is the move age in ticks at which pose is reached; ease shapes the segment that arrives at
     * this key, not the one leaving it.
     */
    record Key(float t, Pose pose, Ease ease) {
    }

    /**
     * k, out and in pick SMOOTH, OUT and IN. The tables use out for cuts that cover most of their
     * path early, and in for slams that start slow and speed into the hit.
     */
    static Key k(float t, Pose pose) {
        return new Key(t, pose, Ease.SMOOTH);
    }

    static Key out(float t, Pose pose) {
        return new Key(t, pose, Ease.OUT);
    }

    static Key in(float t, Pose pose) {
        return new Key(t, pose, Ease.IN);
    }

    /**
     * Filled once by the static block. Each array must be non-empty and sorted by ascending t,
     * because keyed takes the first key whose t is not below the age.
     */
    private static final Map<RoyalDuelMove, Key[]> MOVES = new EnumMap<>(RoyalDuelMove.class);

    /**
     * MOON_DRAW and MOON_TENSE differ only in twist and lean, so MOON's span from tick 12 to 27
     * just deepens the coil.
     */
    static final Pose MOON_DRAW = p(7f, -4f, -4f, 170f, 10f, 50f)
            .left(-3f, -6f, 8f).body(-45f, 6f).legs(14f, 14f);
    static final Pose MOON_TENSE = MOON_DRAW.body(-52f, 8f);
    /**
     * Three cuts that MOON plays as OUT keys three ticks apart, swinging the grip across the body
     * and back.
     */
    static final Pose[] MOON_CUTS = {
            p(-6f, -5f, 7f, -90f, 0f, 50f).left(-7f, -8f, -2f).body(40f, 12f).legs(20f, 14f),
            p(8f, -3f, 6f, 95f, 10f, 50f).left(-5f, -6f, 6f).body(-35f, 10f).legs(18f, 14f),
            p(-5f, -2f, 8f, -80f, 20f, 50f).left(-7f, -8f, -2f).body(38f, 12f).legs(20f, 14f)
    };
    static final Pose MOON_END = p(6f, -8f, 4f, 160f, -30f, 0f).body(-10f, 2f).legs(10f, 10f);

    /** Off-hand grip fraction used by the greatsword poses. */
    private static final float GREATSWORD_OFF = 0.035f;

    /** Arm length, model units. */
    private static final float ARM = 10f;

    /** Leg length, model units. */
    private static final float LEG = 12f;

    static {
        // The axe cuts leave the off hand free at left targets. The raise, apex and slam set
        // hands(-1, 0.34), which puts the off hand about 0.22 × 1.144 × 1.25 × 16 ≈ 5 units up the
        // haft from the default grip.
        Pose axeGuard = p(6f, -8f, 6f, 25f, 40f, 0f).left(-4.5f, -8f, 7f).legs(12f, 9f);
        Pose axeWind0 = p(9f, 1f, -4f, 150f, 30f, 50f).body(-40f, -4f).left(-3f, -4f, 8f).legs(6f, 11f);
        Pose axeCut0 = p(-3f, -10f, 9f, -60f, -25f, 50f).body(32f, 14f).left(-7f, -10f, -3f).legs(22f, 12f);
        Pose axeMid = p(2f, -8f, 8f, -20f, 10f, 50f).body(12f, 6f).left(-6f, -9f, 4f).legs(16f, 11f);
        Pose axeWind1 = p(-5f, -10f, 5f, -120f, -20f, 50f).body(42f, 6f).left(-7f, -8f, -3f).legs(14f, 12f);
        Pose axeCut1 = p(9f, -2f, 5f, 95f, 28f, 50f).body(-32f, 4f).left(-5f, -7f, 6f).legs(8f, 12f);
        Pose axeRaise = p(2f, 9f, -1f, 180f, 55f, 0f).hands(-1f, 0.34f).body(0f, -10f).legs(10f, 11f).nod(-10f);
        Pose axeApex = p(1f, 11f, -3f, 180f, 70f, 0f).hands(-1f, 0.34f).body(0f, -14f).legs(10f, 12f).nod(-14f);
        Pose axeSlam = p(0f, -12f, 10f, 0f, -55f, 0f).hands(-1f, 0.34f).body(0f, 28f).legs(24f, 15f).nod(6f);
        // Two cuts, a raise, an apex and a slam, each followed by a short settle key that eases
        // the body back, then guard at 84.
        MOVES.put(RoyalDuelMove.AXE, new Key[] {
                k(4f, axeWind0),
                k(11f, axeWind0.grip(9f, 3f, -5f).blade(165f, 38f, 50f).body(-48f, -5f)),
                out(19f, axeCut0), k(22f, axeCut0.body(30f, 12f)), k(28f, axeMid), k(31f, axeWind1),
                out(37f, axeCut1), k(40f, axeCut1.body(-30f, 3f)), k(48f, axeRaise), k(57f, axeApex),
                in(64f, axeSlam), k(71f, axeSlam.body(0f, 25f)), k(84f, axeGuard) });
        // Matches AXE's keys through tick 40, then swaps the overhead slam for a step back
        // (negative stride) into guard.
        MOVES.put(RoyalDuelMove.AXE_PURSUIT, new Key[] {
                k(4f, axeWind0),
                k(11f, axeWind0.grip(9f, 3f, -5f).blade(165f, 38f, 50f).body(-48f, -5f)),
                out(19f, axeCut0), k(22f, axeCut0.body(30f, 12f)), k(28f, axeMid), k(31f, axeWind1),
                out(37f, axeCut1), k(40f, axeCut1.body(-30f, 3f)),
                k(44f, axeGuard.grip(6f, -6f, 7f).body(-8f, -6f).legs(-12f, 15f)),
                k(50f, axeGuard.body(0f, 4f).legs(6f, 11f)), k(62f, axeGuard) });
        Pose breakerLow = p(6f, -13f, 3f, 40f, -45f, 0f).hands(-1f, 0.34f).body(-20f, 12f).legs(12f, 16f);
        Pose breakerUp = p(3f, 5f, 6f, 10f, 75f, 0f).hands(-1f, 0.34f).body(5f, -8f).legs(16f, 12f);
        // Starts low, rips upward, then reuses the axe raise, apex and slam with a higher apex and
        // a deeper slam.
        MOVES.put(RoyalDuelMove.AXE_BREAKER, new Key[] {
                k(8f, breakerLow), k(14f, breakerLow.body(-24f, 16f)), out(21f, breakerUp),
                k(26f, breakerUp.body(4f, -9f)), k(40f, axeRaise.body(0f, -14f)),
                k(46f, axeApex.grip(1f, 12f, -4f).blade(180f, 80f, 0f).body(0f, -16f)),
                in(50f, axeSlam.grip(0f, -13f, 11f).blade(0f, -65f, 0f).body(0f, 32f).legs(26f, 16f)),
                k(58f, axeSlam.body(0f, 28f)), k(68f, axeGuard) });
        Pose crouch = p(7f, -6f, -3f, 150f, 45f, 0f).hands(-1f, 0.34f).body(-10f, 20f).legs(10f, 22f);
        // Crouches, then reuses the axe raise and apex with the legs tucked before the slam at 22.
        MOVES.put(RoyalDuelMove.LEAP, new Key[] {
                k(6f, crouch), k(10f, axeRaise.legs(0f, 6f).body(0f, -6f)),
                k(17f, axeApex.legs(-4f, 8f)),
                in(22f, axeSlam.grip(0f, -13f, 11f).blade(0f, -60f, 0f).body(0f, 30f).legs(18f, 20f)),
                k(27f, axeSlam.body(0f, 26f)), k(32f, axeGuard) });

        List<Key> stomp = new ArrayList<>();
        // Built as a list because most keys come from loops: a lift and roar held overhead, then
        // the ram stance at 33.
        Pose lift = p(2f, 9f, -1f, 180f, 60f, 0f).hands(-1f, 0.34f).body(0f, -10f).legs(8f, 18f).nod(-14f);
        Pose roar = p(1f, 11f, -3f, 180f, 74f, 0f).hands(-1f, 0.34f).body(0f, -15f).legs(8f, 19f).nod(-22f);
        stomp.add(k(10f, lift));
        stomp.add(k(12.5f, lift.grip(2f, 8f, 0f).body(0f, -6f).legs(8f, 21f)));
        stomp.add(k(20f, roar));
        stomp.add(k(22.5f, roar.grip(1f, 10f, -2f).body(0f, -10f).legs(8f, 21f)));
        stomp.add(k(28f, roar.body(0f, -17f).nod(-24f)));
        Pose ram = p(4f, -5f, 7f, -35f, 28f, 0f).hands(-1f, 0.34f).body(-6f, 26f).legs(20f, 10f).nod(2f);
        stomp.add(out(33f, ram));
        // Stomps every 10 ticks, alternating the leading leg.
        for (int beat = 40, i = 0; beat <= 150; beat += 10, i++) {
            // Beats 40 to 150 give 12 stomps. side flips the stride and twist sign each beat, so i
            // = 0 leads with +26 degrees and i = 1 with -26. Each beat has a raised key 5 ticks
            // earlier and an IN impact key on the beat.
            float side = (i & 1) == 0 ? 1f : -1f;
            stomp.add(k(beat - 5, ram.grip(4f, -3.5f, 7f).blade(-35f, 34f, 0f).body(0f, 20f).legs(0f, 6f)));
            stomp.add(in(beat, ram.grip(4f, -6.5f, 7.5f).blade(-35f, 18f, 0f).body(-7f * side, 31f)
                    .legs(26f * side, 10f).nod(5f)));
        }
        Pose frenzy = p(6f, 10f, 0f, 170f, 55f, 0f).left(-7f, -11f, 3f).body(0f, 4f).legs(0f, 14f).nod(-18f);
        // Faster stomps every 5 ticks.
        for (int beat = 155, i = 0; beat <= 200; beat += 5, i++) {
            // Beats 155 to 200 give 10 stomps. The first raised key, at 152.5, still comes after
            // the 150 impact, which keeps t ascending.
            float side = (i & 1) == 0 ? 1f : -1f;
            stomp.add(k(beat - 2.5f, frenzy.grip(6f, 11f, -1f).legs(0f, 12f).body(0f, 2f)));
            stomp.add(in(beat, frenzy.grip(6f, 9f, 0.5f).legs(16f * side, 15f).body(-5f * side, 9f)));
        }
        // One more apex and slam close the move; the array holds 6 + 24 + 20 + 2 = 52 keys.
        stomp.add(k(205f, axeApex.legs(14f, 15f).nod(-20f)));
        stomp.add(in(210f, axeSlam.grip(0f, -13f, 11f).blade(0f, -62f, 0f).body(0f, 32f).legs(26f, 17f)));
        MOVES.put(RoyalDuelMove.WAR_STOMP, stomp.toArray(new Key[0]));

        // Greatsword poses keep the default grip 0.12, with the off hand at 0.035: span(0.12,
        // 0.035) ≈ -2.4, so the second hand sits behind the main hand toward the pommel.
        Pose swordGuard = p(2f, -7f, 6f, 5f, 50f, 0f).hands(-1f, GREATSWORD_OFF).legs(10f, 9f);
        Pose swordWind0 = p(8f, -5f, -1f, 140f, 12f, 50f).hands(-1f, GREATSWORD_OFF).body(-45f, -2f).legs(8f, 12f);
        Pose swordSweep0 = p(-6f, -7f, 7f, -95f, -4f, 50f).hands(-1f, GREATSWORD_OFF).body(38f, 10f).legs(20f, 12f);
        Pose swordMid = p(0f, -7f, 8f, -30f, 20f, 50f).hands(-1f, GREATSWORD_OFF).body(15f, 6f).legs(16f, 11f);
        Pose swordWind1 = p(-7f, -6f, 3f, -150f, 10f, 50f).hands(-1f, GREATSWORD_OFF).body(48f, 4f).legs(14f, 12f);
        Pose swordSweep1 = p(8f, -7f, 5f, 100f, -2f, 50f).hands(-1f, GREATSWORD_OFF).body(-38f, 8f).legs(14f, 12f);
        Pose swordRaise = p(1f, 9f, 0f, 180f, 60f, 0f).hands(-1f, GREATSWORD_OFF).body(0f, -8f).legs(10f, 11f)
                .nod(-10f);
        Pose swordApex = p(1f, 11f, -2f, 180f, 75f, 0f).hands(-1f, GREATSWORD_OFF).body(0f, -12f).legs(10f, 12f)
                .nod(-14f);
        Pose swordCut = p(0f, -10f, 10f, 0f, -35f, 0f).hands(-1f, GREATSWORD_OFF).body(0f, 24f).legs(22f, 14f)
                .nod(4f);
        // Same shape as AXE: two OUT sweeps, a raise, an apex, an IN cut at 55 and guard at 73.
        MOVES.put(RoyalDuelMove.SWORD, new Key[] {
                k(3f, swordWind0), k(8f, swordWind0.blade(150f, 12f, 50f).body(-52f, -3f)),
                out(15f, swordSweep0), k(18f, swordSweep0.body(36f, 9f)), k(24f, swordMid),
                k(27f, swordWind1), out(33f, swordSweep1), k(36f, swordSweep1.body(-36f, 7f)),
                k(43f, swordRaise), k(50f, swordApex), in(55f, swordCut), k(62f, swordCut.body(0f, 21f)),
                k(73f, swordGuard) });
        Pose coil = p(5f, -8f, -4f, 0f, 5f, 0f).hands(-1f, GREATSWORD_OFF).body(-30f, -4f).legs(-6f, 12f);
        Pose thrust = p(1f, -5f, 12f, 0f, 2f, 0f).hands(-1f, GREATSWORD_OFF).body(18f, 18f).legs(30f, 10f);
        // Coils back, thrusts with a 30-degree stride, recovers through a partial guard, then adds
        // one sweep before guard at 52.
        MOVES.put(RoyalDuelMove.SWORD_LUNGE, new Key[] {
                k(6f, coil), k(10f, coil.grip(5f, -8f, -6f).body(-36f, -5f)),
                out(17f, thrust), k(21f, thrust.body(16f, 16f)),
                k(26f, swordGuard.grip(4f, -7f, 4f).blade(20f, 20f, 0f).body(-10f, 6f).legs(16f, 11f)),
                k(29f, swordWind0), out(35f, swordSweep0), k(38f, swordSweep0.body(36f, 9f)),
                k(52f, swordGuard) });
        Pose toSky = p(1f, 11f, 2f, 0f, 90f, 0f).hands(-1f, GREATSWORD_OFF).body(0f, -4f).legs(6f, 10f).nod(-20f);
        // Holds the blade straight up (pitch 90) from tick 32 to 104, changing only lean and nod,
        // before the overhead cut at 118.
        MOVES.put(RoyalDuelMove.VICTORY, new Key[] {
                k(8f, swordWind0.body(-40f, -2f)),
                out(19f, swordSweep0.body(36f, 10f).legs(18f, 12f)), k(22f, swordSweep0.body(34f, 9f)),
                k(32f, toSky), k(104f, toSky.body(0f, -6f).nod(-22f)),
                k(110f, swordApex.grip(1f, 12f, -2f).blade(180f, 80f, 0f).body(0f, -10f)),
                in(118f, swordCut.grip(0f, -11f, 11f).blade(0f, -30f, 0f).body(0f, 26f).legs(26f, 16f)),
                k(128f, swordCut.body(0f, 23f)), k(146f, swordGuard) });

        MOVES.put(RoyalDuelMove.MOON, new Key[] {
                k(12f, MOON_DRAW), k(27f, MOON_TENSE), out(31f, MOON_CUTS[0]), out(34f, MOON_CUTS[1]),
                out(37f, MOON_CUTS[2]), k(42f, MOON_END) });

        // Halberd poses set an explicit slide of 0.3 instead of the default grip, with the off
        // hand farther along at 0.5 or 0.55.
        Pose halberdGuard = p(6f, -8f, 2f, 8f, 25f, 0f).hands(0.3f, 0.55f).legs(12f, 10f);
        Pose drive = p(2f, -5f, 10f, 0f, 2f, 0f).hands(0.3f, 0.5f).body(20f, 16f).legs(28f, 10f);
        MOVES.put(RoyalDuelMove.SPEAR_DRIVE, new Key[] {
                k(8f, p(6f, -7f, -6f, 2f, 6f, 0f).hands(0.3f, 0.5f).body(-35f, -2f).legs(-4f, 12f)),
                k(13f, p(6f, -7f, -8f, 2f, 6f, 0f).hands(0.3f, 0.5f).body(-40f, -3f).legs(-4f, 12f)),
                out(21f, drive), k(25f, drive.body(18f, 14f)), k(30f, halberdGuard.body(-8f, 4f)),
                k(36f, p(8f, -4f, -2f, 150f, 10f, 50f).hands(0.3f, 0.5f).body(-48f, 0f).legs(10f, 12f)),
                out(43f, p(-5f, -7f, 7f, -100f, -5f, 50f).hands(0.3f, 0.5f).body(40f, 10f).legs(18f, 12f)),
                k(46f, p(-5f, -7f, 7f, -100f, -5f, 50f).hands(0.3f, 0.5f).body(38f, 9f).legs(18f, 12f)),
                k(60f, halberdGuard) });
        // No guard key: keyed holds the slam stance at 40 until the move's duration, then eases to
        // rest.
        MOVES.put(RoyalDuelMove.HEAVY_LEAP, new Key[] {
                k(16f, p(7f, -6f, -3f, 150f, 40f, 0f).hands(0.3f, 0.55f).body(-10f, 20f).legs(10f, 22f)),
                k(22f, p(2f, 9f, -1f, 180f, 55f, 0f).hands(0.3f, 0.55f).body(0f, -8f).legs(0f, 6f).nod(-10f)),
                k(31f, p(1f, 11f, -3f, 180f, 72f, 0f).hands(0.3f, 0.55f).body(0f, -14f).legs(-4f, 8f).nod(-14f)),
                in(38f, p(0f, -12f, 11f, 0f, -55f, 0f).hands(0.3f, 0.55f).body(0f, 30f).legs(20f, 20f)),
                k(40f, p(0f, -12f, 11f, 0f, -55f, 0f).hands(0.3f, 0.55f).body(0f, 28f).legs(20f, 20f)) });
    }

    /**
     * Returns the live map itself, not a copy.
     */
    static Map<RoyalDuelMove, Key[]> moves() {
        return MOVES;
    }

    /** True once a move has keys to interpolate. */
    public static boolean handles(RoyalDuelMove move) {
        // NONE and CAVALRY get no keys in the static block, so both give false.
        return MOVES.containsKey(move);
    }

    /** Idle pose, blended from the weapon planted at rest toward carried as the boss walks. */
    static Pose rest(Weapon w, float walk, float limb, float age) {
        // age is the tick count plus partial; breathe moves the grip height by at most 0.35 units.
        float breathe = Mth.m_14031_(age * 0.06f) * 0.35f;
        Pose planted;
        Pose carried;
        // The halberd stands nearly upright (pitch 88), gripped at 0.46 with the off hand free;
        // carried tilts it to pitch 72 at slide 0.4.
        if (w == Weapon.HALBERD) {
            planted = p(7f, -9f + breathe, 2f, 4f, 88f, 0f).hands(0.46f, -1f).left(-6.5f, -12f, 1.5f)
                    .legs(0f, 8f).nod(-6f);
            carried = p(6.5f, -8f + breathe, 3f, 8f, 72f, 0f).hands(0.4f, -1f);
        } else {
            // Other weapons point straight down (pitch -90). The off hand rests 0.08 before the
            // main grip and never below fraction 0.01; with the blade down, a smaller fraction is
            // higher. GREATSWORD: g = 0.12, top = 0.04.
            float g = w.grip;
            float top = Math.max(0.01f, g - 0.08f);
            // Grip height that puts the point just above the ground with the blade straight down.
            float gy = -24f + w.span(g, 1f) - 0.5f;
            // GREATSWORD: gy = -24 + 24.46 - 0.5 ≈ -0.04, about neck height.
            planted = p(0.6f, gy + breathe, 6f, 0f, -90f, 0f).hands(g, top).legs(0f, 9f).nod(-6f);
            // carried keeps slide and off at -1. For these weapons, slide and off therefore switch
            // from planted to carried once walk passes 0.5, and at that point the off hand lets
            // go.
            carried = p(6.5f, -12.5f + breathe, 1.5f, 176f, -32f, 0f);
        }
        // swing follows the limb phase and already scales with walk, so the free hand's z target
        // rocks by up to 4 × walk units.
        float swing = Mth.m_14089_(limb * 0.6662f) * walk;
        carried = carried.left(-6.5f, -12f, 1.5f + 4f * swing).legs(0f, 5f);
        // walk is the blend weight: 0 yields planted, 1 yields carried.
        return planted.lerp(carried, walk);
    }

    /**
     * Per-boss memory between frames: the move and start tick last seen, the pose to blend from,
     * the last pose returned, the clock when idle began, and whether that pose came from riding.
     */
    private static final class State {
        RoyalDuelMove move = RoyalDuelMove.NONE;
        /**
         * Long.MIN_VALUE marks that no start tick has been recorded yet.
         */
        long stamp = Long.MIN_VALUE;
        Pose entry, last;
        double since;
        boolean mounted;
    }

    /**
     * Weak keys let an entry be dropped once its boss is otherwise unreachable.
     */
    private static final Map<NewKingBossEntity, State> STATES = new WeakHashMap<>();

    public static Pose sample(NewKingBossEntity boss, float partial, float limb, float walk) {
        Weapon w = weapon(boss);
        if (w == null)
            return null; // no keyed weapon in hand

        RoyalDuelMove move = boss.duelMove();
        // Adding partial makes the idle blend advance smoothly between ticks.
        double now = boss.m_9236_().m_46467_() + partial;
        State s = STATES.computeIfAbsent(boss, b -> new State());
        // Mounted poses come entirely from the riding sampler.
        if (KingRide.mounted(boss)) {
            // The riding sampler receives the previous pose. mounted is set so that the first
            // frame on foot starts a fresh blend.
            Pose pose = KingRide.sample(boss, partial, s.last);
            s.mounted = true;
            s.last = pose;
            return pose;
        }
        // Cavalry is not keyed here; on foot it plays as idle.
        if (move == RoyalDuelMove.CAVALRY)
            move = RoyalDuelMove.NONE;
        // rest is needed even during a move, because keyed eases into it after the last key.
        Pose rest = rest(w, walk, limb, boss.f_19797_ + partial);

        Pose pose;
        if (move == RoyalDuelMove.NONE) {
            // Leaving a move or the saddle: blend from the last pose back to rest.
            if (s.move != RoyalDuelMove.NONE || s.mounted) {
                s.mounted = false;
                // entry is captured once, at the transition. The blend argument then grows with
                // the time since and reaches 1 ten ticks later.
                s.entry = s.last;
                s.move = RoyalDuelMove.NONE;
                s.since = now;
            }
            float k = (float) RoyalDuelMove.smooth((now - s.since) / 10.0);
            // entry is null when no pose came before the idle, as on a fresh State, so the pose is
            // plain rest.
            pose = s.entry == null ? rest : s.entry.lerp(rest, k);
        } else {
            // An unkeyed move returns null and clears last, so the next keyed move blends in from
            // rest rather than from an old pose.
            if (!handles(move)) {
                s.move = move;
                s.stamp = boss.duelStartTick();
                s.last = null;
                return null;
            }
            // A changed move, the same move restarted with a new start tick, or a return from
            // riding each start a new blend, from the last pose or from rest if there is none.
            if (s.move != move || s.stamp != boss.duelStartTick() || s.mounted) {
                s.mounted = false;
                s.entry = s.last != null ? s.last : rest;
                s.move = move;
                s.stamp = boss.duelStartTick();
            }
            pose = keyed(MOVES.get(move), boss.duelAge(partial), s.entry, rest, move.duration);
        }
        s.last = pose;
        return pose;
    }

    static Weapon weapon(NewKingBossEntity boss) {
        return Weapon.of(boss.m_21205_());
    }

    private static Pose keyed(Key[] keys, float t, Pose entry, Pose rest, int duration) {
        // The first key is entered from 6 ticks before age 0.
        return keyed(keys, t, entry, rest, duration, -6f);
    }

    /** Blends from the entry pose into the first key starting at {@code start},
     * through the keys, then holds the last key until the move's duration and
     * settles to rest over 8 ticks. */
    static Pose keyed(Key[] keys, float t, Pose entry, Pose rest, float duration, float start) {
        // Before the first key, the fraction runs from start to keys[0].t, and earlier ages hold
        // entry. AXE: keys[0].t = 4, so at age 0 the fraction is 6/10 = 0.6, and SMOOTH gives
        // 0.648. keys[0].t must differ from start.
        if (t <= keys[0].t)
            return entry.lerp(keys[0].pose, ease(keys[0].ease, (t - start) / (keys[0].t - start)));
        // Linear scan for the segment holding t; the arriving key's ease applies.
        for (int i = 1; i < keys.length; i++) {
            if (t <= keys[i].t) {
                float f = (t - keys[i - 1].t) / (keys[i].t - keys[i - 1].t);
                return keys[i - 1].pose.lerp(keys[i].pose, ease(keys[i].ease, f));
            }
        }
        Pose last = keys[keys.length - 1].pose;
        // The hold lasts until the later of duration and the last key's t. With SWORD's last key
        // at 73 and duration 70, age 77 gives over = 4, halfway to rest; from age 81 on the pose
        // is rest.
        float over = t - Math.max(duration, keys[keys.length - 1].t);
        return over <= 0f ? last : last.lerp(rest, ease(Ease.SMOOTH, over / 8f));
    }

    static float ease(Ease ease, float f) {
        // f is first limited to 0..1. At f = 0.5: SMOOTH 0.5, OUT 0.875, IN 0.125, LINEAR 0.5;
        // every curve maps 0 to 0 and 1 to 1.
        f = Mth.m_14036_(f, 0f, 1f);
        return switch (ease) {
            case SMOOTH -> f * f * (3f - 2f * f);
            case OUT -> 1f - (1f - f) * (1f - f) * (1f - f);
            case IN -> f * f * f;
            case LINEAR -> f;
        };
    }

    /** Solved arm angles, weapon frame and body values, angles in radians. */
    public record Solve(float rx, float rz, float lx, float lz, float leftWeight, Vector3f hand, Vector3f blade,
            Vector3f flat, Vector3f tip, Vector3f mid, float twist, float lean, float drop, float neckZ, float stride,
            float spread, float nod, float slide, Weapon weapon) {
    }

    public static Solve solve(Pose pose, Weapon w) {
        // Pose angles are degrees; 0.017453292 converts them to radians.
        float stride = pose.stride * 0.017453292f;
        float spread = pose.spread * 0.017453292f;
        // Hip drop from the legs' vertical reach.
        float rightFoot = LEG * Mth.m_14089_(stride) * Mth.m_14089_(spread);
        float leftFoot = LEG * Mth.m_14089_(stride * 0.7f) * Mth.m_14089_(spread);
        // drop is full leg length minus the mean vertical reach of the two legs, the second taking
        // 70% of the stride as in applyTo. Zero stride and spread give drop 0.
        float drop = LEG - (rightFoot + leftFoot) * 0.5f;
        float lean = pose.lean * 0.017453292f;
        // The 12-unit torso pivots at the hips: leaning lowers the neck and moves it forward, on
        // top of the hip drop.
        float neckY = -drop - 12f * (1f - Mth.m_14089_(lean));
        float neckZ = 12f * Mth.m_14031_(lean);
        Vector3f neck = new Vector3f(0f, neckY, neckZ);

        float twist = pose.twist * 0.017453292f;
        // Shoulders sit 5 units to each side and 2 below the neck, turned with the twist; rotY
        // turns these fresh vectors in place.
        Vector3f mainShoulder = rotY(new Vector3f(5f, -2f, 0f), twist).add(neck);
        Vector3f offShoulder = rotY(new Vector3f(-5f, -2f, 0f), twist).add(neck);

        Vector3f grip = new Vector3f(pose.x, pose.y, pose.z).add(neck);
        Vector3f toGrip = new Vector3f(grip).sub(mainShoulder);
        // A target on the shoulder gives no direction, so the arm points straight down.
        if (toGrip.lengthSquared() < 1e-4f)
            toGrip.set(0, -1, 0);
        // The next line puts the hand exactly ARM along this direction, whatever the target's
        // distance: a target 5 units away still yields a hand 10 away. Pose x, y, z steer the arm
        // rather than pin the hand.
        Vector3f arm = new Vector3f(toGrip).normalize();
        // The hand sits at arm's length along the direction to the grip target.
        Vector3f hand = new Vector3f(mainShoulder).add(new Vector3f(arm).mul(ARM));

        // blade is a unit vector from grip toward tip, and flat is perpendicular to it.
        Vector3f blade = direction(pose.yaw, pose.pitch);
        Vector3f flat = flat(blade, pose.roll);

        // Both points are measured from the grip fraction, so a higher slide shortens the reach to
        // the tip; mid sits at fraction 0.62.
        float slide = pose.slide >= 0f ? pose.slide : w.grip;
        Vector3f tip = new Vector3f(hand).add(new Vector3f(blade).mul(w.span(slide, 1f)));
        Vector3f mid = new Vector3f(hand).add(new Vector3f(blade).mul(w.span(slide, 0.62f)));

        float[] main = armAngles(arm);

        // The off hand reaches for its place on the weapon, or for its free target.
        Vector3f second = pose.off >= 0f
                ? new Vector3f(hand).add(new Vector3f(blade).mul(w.span(slide, pose.off)))
                : new Vector3f(pose.lx, pose.ly, pose.lz).add(neck);
        Vector3f toSecond = new Vector3f(second).sub(offShoulder);
        // Weight: a weapon grip keeps full weight up to ARM, then falls linearly to 0 at ARM + 7,
        // so a reach of 13.5 gives 1 - 3.5/7 = 0.5. A free hand always has weight 1.
        float reach = toSecond.length();
        // A weapon grip out of reach fades the off arm back toward its own pose.
        float weight = pose.off >= 0f ? Mth.m_14036_(1f - (reach - ARM) / 7f, 0f, 1f) : 1f;
        // normalize changes toSecond in place, so reach has to be read first.
        float[] off = armAngles(toSecond.lengthSquared() < 1e-4f ? new Vector3f(0f, -1f, 0f)
                : toSecond.normalize());
        return new Solve(main[0], main[1], off[0], off[1], weight, hand, blade, flat, tip, mid, twist, lean, drop,
                neckZ, stride, spread, pose.nod * 0.017453292f, slide, w);
    }

    public static void applyTo(HumanoidModel<?> m, Solve s, boolean acting, boolean mounted) {
        // Model part coordinates have the opposite sign from solve's frame on every axis. The neck
        // that solve placed at -drop is therefore written at +drop, and neckZ is negated.
        float neckY = s.drop + 12f * (1f - Mth.m_14089_(s.lean));
        float neckZ = -s.neckZ;
        // f_102810_ takes lean as pitch and the negated twist as yaw and moves to the neck;
        // f_102808_ moves to the same point.
        m.f_102810_.f_104203_ = s.lean;
        m.f_102810_.f_104204_ = -s.twist;
        m.f_102810_.f_104205_ = 0;
        m.f_102810_.f_104201_ = neckY;
        m.f_102810_.f_104202_ = neckZ;
        m.f_102808_.f_104201_ = neckY;
        m.f_102808_.f_104202_ = neckZ;
        // These add to the angles already on f_102808_: nod plus a 55% counter to the lean, and
        // 35% of the twist. Any look direction set earlier is kept.
        m.f_102808_.f_104203_ += s.nod - s.lean * 0.55f;
        m.f_102808_.f_104204_ -= s.twist * 0.35f;

        float c = Mth.m_14089_(s.twist), sn = Mth.m_14031_(s.twist);
        // Shoulders follow the torso twist and the neck position.
        m.f_102811_.f_104200_ = -5f * c;
        m.f_102811_.f_104202_ = -5f * sn + neckZ;
        m.f_102811_.f_104201_ = 2f + neckY;
        m.f_102812_.f_104200_ = 5f * c;
        m.f_102812_.f_104202_ = 5f * sn + neckZ;
        m.f_102812_.f_104201_ = 2f + neckY;
        // Main arm angles replace what was there. The off arm moves from its current angles toward
        // the solved ones by leftWeight, so weight 0 leaves it as it was.
        m.f_102811_.f_104203_ = s.rx;
        m.f_102811_.f_104204_ = 0;
        m.f_102811_.f_104205_ = s.rz;
        m.f_102812_.f_104203_ = Mth.m_14179_(s.leftWeight, m.f_102812_.f_104203_, s.lx);
        m.f_102812_.f_104204_ = 0;
        m.f_102812_.f_104205_ = Mth.m_14179_(s.leftWeight, m.f_102812_.f_104205_, s.lz);
        // Legs hang 12 units under the unleaned neck, lowered by drop; lean does not move them.
        m.f_102813_.f_104201_ = 12f + s.drop;
        m.f_102814_.f_104201_ = 12f + s.drop;
        m.f_102813_.f_104202_ = 0;
        m.f_102814_.f_104202_ = 0;
        m.f_102809_.m_104315_(m.f_102808_);
        // While mounted, the legs keep their current angles; only their position was set.
        if (mounted)
            return;
        // During a move the legs drop the walk cycle and take only the pose's stance.
        if (acting) {
            m.f_102813_.f_104203_ = 0;
            m.f_102814_.f_104203_ = 0;
            m.f_102813_.f_104204_ = 0;
            m.f_102814_.f_104204_ = 0;
        }
        // f_102813_ takes the full stride and f_102814_ 70% the other way, matching solve's hip
        // drop. When not acting, these add to the walk swing already present.
        m.f_102813_.f_104203_ -= s.stride;
        m.f_102814_.f_104203_ += s.stride * 0.7f;
        m.f_102813_.f_104205_ = s.spread;
        m.f_102814_.f_104205_ = -s.spread;
    }

    /**
     * Yaw 0 and pitch 0 give +Z, yaw 90 turns toward +X, and pitch 90 points straight up whatever
     * the yaw; the result is unit length.
     */
    static Vector3f direction(float yawDeg, float pitchDeg) {
        float yaw = yawDeg * 0.017453292f, pitch = pitchDeg * 0.017453292f;
        return new Vector3f(Mth.m_14031_(yaw) * Mth.m_14089_(pitch), Mth.m_14031_(pitch),
                Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
    }

    /** Normal of the blade's flat, rolled about the blade axis. */
    static Vector3f flat(Vector3f blade, float rollDeg) {
        // A vertical blade has no horizontal perpendicular; fall back to +Z.
        Vector3f ref = new Vector3f(blade).cross(0f, 1f, 0f);
        if (ref.lengthSquared() < 1e-4f)
            ref = new Vector3f(blade).cross(0f, 0f, 1f);
        ref.normalize();
        // ref and other are unit, perpendicular to the blade and to each other, so every roll mix
        // stays perpendicular to the blade: roll 0 gives ref and roll 90 gives other.
        Vector3f other = new Vector3f(blade).cross(ref).normalize();
        float r = rollDeg * 0.017453292f;
        return ref.mul(Mth.m_14089_(r)).add(other.mul(Mth.m_14031_(r))).normalize();
    }

    private static float[] armAngles(Vector3f dir) {
        // Pitch and roll that swing the arm model onto dir.
        float tx = -dir.x, ty = -dir.y, tz = -dir.z;
        // The arm's zero pose hangs straight down: dir (0, -1, 0) gives both angles 0, and
        // straight forward (0, 0, 1) gives a first angle of -90 degrees. The asin input is kept
        // within -1..1.
        return new float[] { (float) Math.asin(Mth.m_14036_(tz, -1f, 1f)), (float) Math.atan2(-tx, ty) };
    }

    private static Vector3f rotY(Vector3f v, float angle) {
        // Turns about the vertical axis in place and returns the same vector; angle 0 skips the
        // work.
        if (angle == 0)
            return v;
        float c = Mth.m_14089_(angle), s = Mth.m_14031_(angle);
        float x = v.x * c - v.z * s, z = v.x * s + v.z * c;
        v.x = x;
        v.z = z;
        return v;
    }

    static Matrix3f weaponBasis(Solve solve) {
        // d and n are unit and perpendicular, so (d, p, n) is orthonormal, and (a, q, z) is too,
        // which makes the transpose undo the item frame. The product sends the item axis to
        // -blade, across to p and item z to -flat. Both frames share handedness (a × q = -z, d × p
        // = -n), so the result is a rotation.
        Vector3f d = new Vector3f(solve.blade).negate();
        Vector3f n = new Vector3f(solve.flat).negate();
        Vector3f p = new Vector3f(d).cross(n).normalize();
        // Maps the item's own axis frame onto the solved blade frame.
        Vector3f a = solve.weapon.axis(), q = solve.weapon.across(), z = new Vector3f(0, 0, 1);
        return new Matrix3f(d, p, n).mul(new Matrix3f(a, q, z).transpose());
    }

    /** Body-frame model offset to a world position, given the feet, body yaw and scale. */
    static Vec3 world(Vec3 feet, float yaw, float scale, Vector3f body) {
        // Model units are sixteenths of a block; y gains 1.501 before scaling, and z is negated.
        // At yaw 180 the angle is 0 and nothing rotates, so body (0, 0, 16) at scale 1 lands at
        // feet + (0, 1.501, -1).
        double x = body.x / 16.0 * scale;
        double y = (body.y / 16.0 + 1.501) * scale;
        double z = -body.z / 16.0 * scale;
        double a = Math.toRadians(180f - yaw);
        double c = Math.cos(a), s = Math.sin(a);
        return feet.m_82520_(x * c + z * s, y, -x * s + z * c);
    }

}
