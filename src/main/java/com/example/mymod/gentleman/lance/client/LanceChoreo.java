package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LanceSweep;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.Mth;

/**
 * Keyframe moves for the lance: each {@link LanceAction} is an eased sequence of
 * hand poses, sampled per tick and solved into arm angles and a lance frame.
 */
public final class LanceChoreo {
    public static final float RETURN_TICKS = 5.0f;
    /** Rest grip slide along the shaft. */
    public static final float GRIP = 11.5f;
    public static final float LENGTH = 42.0f;

    private LanceChoreo() {
    }

    enum Ease {SMOOTH, OUT, IN, LINEAR}

    record Key(float t, Pose pose, Ease ease) {
    }

    private static Pose p(float x, float y, float z, float yaw, float pitch, float roll, float slide, float off, float twist) {
        // Poses built here have zero spin; spun sets it.
        return new Pose(x, y, z, yaw, pitch, roll, slide, off, twist, 0f);
    }
    private static Pose spun(Pose p, float spin) { return new Pose(p.x, p.y, p.z, p.yaw, p.pitch, p.roll, p.slide, p.off, p.twist, spin); }

    private static Key k(float t, Pose pose) { return new Key(t, pose, Ease.SMOOTH); }
    private static Key out(float t, Pose pose) { return new Key(t, pose, Ease.OUT); }
    private static Key in(float t, Pose pose) { return new Key(t, pose, Ease.IN); }
    private static Key lin(float t, Pose pose) { return new Key(t, pose, Ease.LINEAR); }

    /** The resting lance on foot, third person. */
    public static final Pose TP_REST = p(6.5f, -9.5f, 3f, 8f, 78f, 0f, GRIP, -1f, 0f);
    /** The riding lance, third person. */
    public static final Pose TP_RIDE = p(6.0f, -8.0f, 4.0f, 4.0f, 42.0f, 70f, GRIP, -1f, 0f);
    public static final Pose FP_REST = p(7.5f, -9.5f, 11.0f, -14f, 58.0f, -20f, GRIP, -1f, 0f);

    private static final Map<LanceAction, Key[]> TP = new EnumMap<>(LanceAction.class);
    private static final Map<LanceAction, Key[]> FP = new EnumMap<>(LanceAction.class);

    static {
        TP.put(LanceAction.FLICK, new Key[]{
                k(1.5f, p(8f, -12f, 3f, 150f, -35f, 20f, 10f, -1f, -18f)),   // wind back over the shoulder
                out(3.2f, p(2f, -5f, 10f, 30f, 45f, 60f, 10f, -1f, 10f)),   // past midline, arm extended
                k(5.5f, p(-3f, 0f, 8f, -35f, 72f, 90f, 10f, -1f, 24f)),     // snap to the left side
                k(9.0f, p(-2f, -1f, 7f, -30f, 70f, 85f, 10f, -1f, 20f))     // hold
        });
        TP.put(LanceAction.RETURN, new Key[]{
                k(1.5f, p(-2f, -3f, 7f, -75f, 30f, 90f, 10f, -1f, 26f)),    // up on the left side
                out(3.2f, p(4f, -6f, 11f, 0f, 8f, 95f, 10f, -1f, 0f)),    // over the front
                k(5.5f, p(10f, -6f, 4f, 85f, 4f, 110f, 10f, -1f, -32f)),   // light return to the right, gentle tilt
                k(9.0f, p(9f, -8f, 3f, 100f, 18f, 100f, 10f, -1f, -26f))    // hold
        });
        TP.put(LanceAction.TWIRL, new Key[]{
                k(2.0f, p(3f, 8f, 2f, 90f, 4f, 0f, 17f, -1f, 0f)),        // up
                lin(7.0f, p(3f, 9f, 2f, 450f, 2f, 0f, 17f, -1f, 0f)),       // +360
                lin(10.5f, p(3f, 8f, 2f, 810f, 4f, 0f, 17f, -1f, 0f)),      // +720
                k(12.0f, p(4f, 5f, 3f, 815f, 12f, 0f, 16f, -1f, 0f))       // dip carrying into hold
        });
        TP.put(LanceAction.THRUST, new Key[]{
                k(2.5f, p(6f, -8f, -4f, 2f, 4f, 90f, 8f, 20f, -22f)),      // cock back low by the right hip, off hand on the shaft
                out(4.2f, p(2f, -6f, 15f, 0f, 0f, 90f, 8f, 20f, 6f)),     // snap forward, dead ahead
                k(7.0f, p(2f, -6f, 14f, 0f, 2f, 90f, 8f, 20f, 4f)),       // hold
                k(10.0f, p(5f, -8f, 7f, 6f, 18f, 80f, 9f, -1f, 0f))      // release the off hand and pull back
        });
        // grand spin: wind to the off side, one full revolution of spin, then settle
        TP.put(LanceAction.GRAND_SPIN, new Key[]{
                k(2.5f, spun(p(-3f, -4f, 7f, -80f, 6f, 90f, 10f, -1f, 36f), 0f)), // off side
                lin(7.0f, spun(p(12f, -4f, 2f, 90f, 0f, 90f, 10f, -1f, 0f), -190f)), // around the rear to the near side
                lin(11.0f, spun(p(12f, -4f, 2f, 90f, 0f, 90f, 10f, -1f, 0f), -360f)), // one full revolution
                k(15.0f, spun(p(7f, -8f, 5f, 40f, 28f, 70f, 10f, -1f, 0f), -360f)) // settle
        });
        // dressage plant: gather high, drive down into the ground, sit planted, withdraw
        TP.put(LanceAction.PLANT, new Key[]{
                k(4.0f, p(2f, 10f, 2f, 0f, 84f, 0f, 6f, 16f, 0f)),        // gather pulled tight into the armpit
                in(8.0f, p(3f, -10f, 10f, 0f, 86f, 0f, 14f, 24f, 0f)),  // drive down into the ground (eased)
                k(12.0f, p(3f, -10f, 10f, 0f, 86f, 6f, 14f, 24f, 0f)),    // sit planted, breathing
                k(15.0f, p(5f, -9f, 6f, 4f, 80f, 0f, 11.5f, -1f, 0f))   // withdraw to rest
        });
        TP.put(LanceAction.CHARGE, new Key[]{
                k(8.0f, p(5f, -2f, 5f, 0f, 82f, 30f, 10f, -1f, 0f)),      // lower and dragged back
                k(20.0f, p(4f, 4f, 4f, 0f, 86f, 60f, 8f, -1f, 0f))       // deep tuck
        });

        // ride actions
        // mount: draw the lance to the side and step up
        TP.put(LanceAction.RIDE_MOUNT, new Key[]{
                k(3.0f, p(12f, -5f, 2f, 90f, 4f, 95f, 10f, -1f, 0f)),     // lift, lance clear of the crupper
                k(12.0f, p(12f, -5f, 2f, 90f, 4f, 95f, 10f, -1f, 0f)),    // hold while hoisting
                k(14.0f, TP_RIDE)                                        // seated: ride pose
        });
        TP.put(LanceAction.RIDE_RAISE, new Key[]{
                k(6.0f, p(4f, 9f, -2f, 0f, 118f, 180f, 12f, -1f, 0f)),    // hand up, lance raising
                k(14.0f, p(4f, 10f, -3f, 0f, 124f, 180f, 12f, -1f, 0f)) // lofted overhead, reversed
        });
        TP.put(LanceAction.RIDE_SLAM, new Key[]{
                out(4.0f, p(4f, -4f, 12f, 0f, -38f, 180f, 12f, -1f, 0f)), // slam: lance driven down ahead
                k(10.0f, TP_RIDE)                                       // ride back to the ride pose
        });
        TP.put(LanceAction.RIDE_KICK, new Key[]{
                k(4.0f, p(3f, 6f, 3f, 0f, 84f, 0f, 8f, -1f, 0f)),         // gather up to the chest
                in(8.0f, p(4f, -10f, 9f, 0f, 86f, 0f, 14f, -1f, 0f)),   // drive down (eased)
                k(12.0f, p(5f, -9f, 5f, 4f, 80f, 0f, 11.5f, -1f, 0f))   // pull back into guard
        });

        // COURT GARDEN: ten strikes alternating sides, each a wind-up then a snap of the point forward
        List<Key> garden = new ArrayList<>();
        // Ten strikes, with hits at ticks 3, 8, ... 48 and each wind-up 2 ticks before its hit;
        // even strikes work the outer side.
        for (int i = 0; i < 10; i++) {
            float hit = 3 + 5 * i;
            boolean outer = (i % 2 == 0);
            garden.add(k(hit - 2.0f, p(outer ? 8f : -1f, -6f, 6f, outer ? 60f : -50f, 20f, 90f, 9f, -1f, outer ? -16f : 16f))); // wind up to the working side
            garden.add(out(hit, p(outer ? 1f : 7f, -5f, 13f, outer ? -20f : 25f, 12f, 90f, 9f, -1f, outer ? 12f : -12f)));     // snap the point forward
        }
        // A final key at 50 follows the last hit at 48.
        garden.add(k(50.0f, p(5f, -8f, 6f, 8f, 40f, 60f, 10f, -1f, 0f))); // re-cock balance
        TP.put(LanceAction.GARDEN, garden.toArray(Key[]::new));

        // COURT CALL: gather the lance, then rise with it
        TP.put(LanceAction.COURT_CALL, new Key[]{
                k(8.0f, p(3f, 6f, 3f, 0f, 84f, 30f, 8f, 18f, 0f)),       // gather the lance for the beat
                k(30.0f, p(2f, 10f, 2f, 0f, 88f, 60f, 7f, 18f, 0f))    // rise balanced on the rhythm
        });
        // COURT LEAP: plant the point under the off shoulder, then pole up through the vault
        TP.put(LanceAction.COURT_LEAP, new Key[]{
                k(5.0f, p(7f, -4f, -3f, 180f, 60f, 90f, 10f, -1f, -10f)),     // plant the point under the off shoulder
                k(16.0f, p(4f, 6f, 2f, 0f, 84f, 30f, 9f, -1f, 0f))      // pole up-forward through the vault
        });
        TP.put(LanceAction.COURT_WAVE, new Key[]{ // port de bras: arm up
                k(4.0f, p(-2f, 8f, 3f, -70f, 58f, 90f, 8f, -1f, 18f)),  // up and tucked to the left
                out(8.5f, p(3f, 11f, 3f, 0f, 84f, 90f, 8f, -1f, 0f)), // full salute overhead
                k(12.5f, p(8f, 8f, 3f, 72f, 58f, 90f, 8f, -1f, -18f)),    // fold in to the right
                k(16.0f, p(3f, 9f, 2f, 0f, 84f, 40f, 8f, -1f, 0f))     // settle
        });
        TP.put(LanceAction.COURT_EXIT, new Key[]{
                k(8.0f, p(5f, -6f, 4f, 4f, 70f, 30f, 10f, -1f, 0f)),     // settle from the bow back to rest angle
                k(16.0f, TP_REST)
        });

        FP.put(LanceAction.FLICK, new Key[]{
                k(1.5f, p(8f, -12f, 11f, 55f, -10f, 30f, 10f, -1f, 0f)),    // wind back along the brow
                out(3.2f, p(4f, -10f, 12f, 5f, 45f, 70f, 10f, -1f, 0f)),   // past midline, arm extended
                k(5.5f, p(1f, -9f, 12f, -40f, 70f, 100f, 10f, -1f, 0f)),    // snap to the far side
                k(9.0f, p(2f, -9.5f, 12f, -35f, 66f, 95f, 10f, -1f, 0f))    // hold
        });
        FP.put(LanceAction.RETURN, new Key[]{
                k(1.5f, p(2f, -10f, 12f, -55f, 30f, 90f, 10f, -1f, 0f)),     // up on the left side
                out(3.2f, p(5f, -10f, 13f, 0f, 16f, 95f, 10f, -1f, 0f)),    // over the front
                k(5.5f, p(10f, -11f, 11f, 70f, 12f, 110f, 10f, -1f, 0f)),   // light return to the right, gentle tilt
                k(9.0f, p(10f, -11f, 11f, 76f, 18f, 100f, 10f, -1f, 0f))    // hold
        });
        FP.put(LanceAction.TWIRL, new Key[]{
                k(2.0f, p(4f, -8f, 13f, 90f, 30f, 0f, 17f, -1f, 0f)),        // up toward the right
                lin(7.0f, p(4f, -8f, 13f, 450f, 30f, 0f, 17f, -1f, 0f)),       // +360
                lin(10.5f, p(4f, -8f, 13f, 810f, 30f, 0f, 17f, -1f, 0f)),      // +720
                k(12.0f, p(5f, -9f, 12f, 815f, 40f, 0f, 16f, -1f, 0f))       // dip 10° carrying into hold
        });
        FP.put(LanceAction.THRUST, new Key[]{
                k(2.5f, p(7f, -12f, 8f, 2f, 4f, 90f, 8f, 20f, 0f)),         // coiled in tight
                out(4.2f, p(4f, -10f, 18f, 0f, 2f, 90f, 8f, 20f, 0f)),     // full extension, dead level
                k(7.0f, p(4f, -10f, 17f, 0f, 3f, 90f, 8f, 20f, 0f)),        // hold hard
                k(10.0f, p(7f, -11f, 12f, 6f, 24f, 70f, 9f, -1f, 0f))      // pull back
        });
        FP.put(LanceAction.GRAND_SPIN, new Key[]{
                k(2.5f, p(-2f, -10f, 12f, -75f, 10f, 90f, 10f, -1f, 0f)),     // port side
                lin(7.0f, p(10f, -11f, 11f, 80f, 6f, 90f, 10f, -1f, 0f)),   // swing to the right
                lin(9.0f, p(-2f, -10f, 12f, -80f, 6f, 90f, 10f, -1f, 0f)),    // back to the left
                lin(11.5f, p(10f, -11f, 11f, 80f, 6f, 90f, 10f, -1f, 0f)),
                k(15.0f, p(8f, -10f, 11f, 20f, 40f, 40f, 10f, -1f, 0f))    // settle, lance trailing clear
        });
        FP.put(LanceAction.PLANT, new Key[]{
                k(4.0f, p(3f, -7f, 12f, 0f, 84f, 0f, 6f, 16f, 0f)),         // gather lifting into the armpit
                in(8.0f, p(3f, -14f, 15f, 0f, 88f, 0f, 14f, 24f, 0f)),   // drive down into the ground (eased)
                k(12.0f, p(3f, -14f, 15f, 0f, 88f, 6f, 14f, 24f, 0f)),  // sit planted, breathing
                k(15.0f, FP_REST)
        });
        FP.put(LanceAction.CHARGE, new Key[]{
                k(8.0f, p(6f, -9f, 12f, -8f, 70f, 10f, 10f, -1f, 0f)),
                k(20.0f, p(4f, -7f, 12f, 0f, 84f, 40f, 8f, -1f, 0f))
        });

        // mount: lift the lance clear, hold while hoisting, then seat it at rest
        FP.put(LanceAction.RIDE_MOUNT, new Key[]{
                k(3.0f, p(11f, -10f, 11f, 80f, 6f, 95f, 10f, -1f, 0f)),     // lift, lance clear
                k(12.0f, p(11f, -10f, 11f, 80f, 6f, 95f, 10f, -1f, 0f)),    // hold while hoisting
                k(14.0f, FP_REST)                                          // seated at rest
        });
        FP.put(LanceAction.RIDE_RAISE, new Key[]{
                k(6.0f, p(5f, -6f, 9f, 0f, 110f, 180f, 12f, -1f, 0f)),    // hand up, lance raising
                k(14.0f, p(5f, -5f, 8f, 0f, 116f, 180f, 12f, -1f, 0f)) // lofted overhead, reversed
        });
        FP.put(LanceAction.RIDE_SLAM, new Key[]{
                out(4.0f, p(4f, -11f, 15f, 0f, -30f, 180f, 12f, -1f, 0f)), // slam: lance driven down ahead
                k(10.0f, FP_REST)
        });
        FP.put(LanceAction.RIDE_KICK, new Key[]{
                k(4.0f, p(4f, -7f, 12f, 0f, 84f, 0f, 8f, -1f, 0f)),         // gather up
                in(8.0f, p(4f, -14f, 15f, 0f, 88f, 0f, 14f, -1f, 0f)),   // drive down (eased)
                k(12.0f, FP_REST)
        });
        // COURT GARDEN in first person, same strikes as TP
        List<Key> gardenFp = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            float hit = 3 + 5 * i;
            boolean outer = (i % 2 == 0);
            gardenFp.add(k(hit - 2.0f, p(outer ? 9f : 2f, -11f, 11f, outer ? 50f : -40f, 16f, 90f, 9f, -1f, 0f))); // wind up to the working side
            gardenFp.add(out(hit, p(outer ? 3f : 7f, -10f, 14f, outer ? -12f : 16f, 10f, 90f, 9f, -1f, 0f)));     // snap the point forward
        }
        gardenFp.add(k(50.0f, FP_REST));                  // settle
        FP.put(LanceAction.GARDEN, gardenFp.toArray(Key[]::new));
        FP.put(LanceAction.COURT_CALL, new Key[]{
                k(8.0f, p(4f, -8f, 12f, 0f, 84f, 30f, 8f, 18f, 0f)),
                k(30.0f, p(3f, -7f, 12f, 0f, 88f, 60f, 7f, 18f, 0f))
        });
        FP.put(LanceAction.COURT_LEAP, new Key[]{
                k(5.0f, p(9f, -12f, 8f, 40f, 50f, 90f, 10f, -1f, 0f)),
                k(16.0f, p(4f, -8f, 12f, 0f, 84f, 30f, 9f, -1f, 0f))
        });
        FP.put(LanceAction.COURT_WAVE, new Key[]{ // port de bras: arm up
                k(4.0f, p(0f, -8f, 12f, -60f, 60f, 90f, 8f, -1f, 0f)),
                out(8.5f, p(4f, -7f, 13f, 0f, 86f, 90f, 8f, -1f, 0f)),
                k(12.5f, p(9f, -8f, 12f, 62f, 60f, 90f, 8f, -1f, 0f)),
                k(16.0f, p(4f, -8f, 12f, 0f, 84f, 40f, 8f, -1f, 0f))
        });
        FP.put(LanceAction.COURT_EXIT, new Key[]{
                k(8.0f, p(6f, -10f, 12f, -6f, 66f, 10f, 10f, -1f, 0f)),
                k(16.0f, FP_REST)
        });

    }

    // court sweep poses
    private static final Pose GATHER = p(11f, 5f, -2f, 112f, 42f, 90f, 10f, -1f, -14f);
    private static final Pose OUT = p(13f, -1f, 1f, 90f, 14f, 90f, 10f, -1f, 0f);
    private static final Pose HAIL = p(3f, 11f, 3f, 0f, 84f, 90f, 8f, -1f, 0f);
    private static final Pose TWIRL_HIGH = p(3f, 10f, 2f, 90f, 6f, 0f, 17f, -1f, 0f);
    private static final Pose RAISE = p(2f, 10f, 2f, 0f, 84f, 0f, 6f, 16f, 0f);
    private static final Pose PLANTED = p(3f, -10f, 10f, 0f, 86f, 0f, 14f, 24f, 0f);

    /** Arm length from shoulder to hand. */
    private static final float ARM = 10.0f;

    /**
     * Court sweep pose. First person plays the wave. Third person gathers, sweeps the lance
     * around for the timed rounds and hails; the finale twirls high, sweeps, raises and plants it.
     */
    static Pose court(boolean fp, LanceAction action, double age, int flags, Pose entry, Pose rest) {
        boolean finale = action == LanceAction.COURT_FINALE;
        if (fp) {
            // First person only plays the wave; the finale slows it to 0.4 of its speed.
            return sample(true, LanceAction.COURT_WAVE, finale ? age * 0.4 : age, entry, rest);
        }
        // dir is -1 when bit 8 of flags is set, reversing the direction the sweep turns.
        int dir = (flags & 8) != 0 ? -1 : 1; // flag 8 reverses the sweep
        LanceSweep.Timing tm = finale ? LanceSweep.FINALE : LanceSweep.NORMAL;
        double rounds = LanceSweep.progress(tm, age);
        // Each round of progress turns the spin a full 360, starting from -90. For example 1.25
        // rounds with dir 1 gives -90 - 450 = -540.
        float turned = (float) (-90.0 - dir * 360 * rounds);
        // frac is the part of the current round, so the pitch bob of 14 ± 12 peaks at each round's
        // start.
        double frac = rounds - Math.floor(rounds);
        // the swept lance bobs its pitch once per round
        Pose swept = spun(OUT.with(OUT.yaw, (float) (14.0 + 12.0 * Math.cos(2 * Math.PI * frac))), turned);
        if (!finale) {
            if (age < tm.windup()) {
                return entry.lerp(spun(GATHER, -90f), (float) smooth(age / tm.windup()));
            }
            // After the windup the gather pose blends into the sweep over 1.5 ticks.
            if (age < tm.windup() + 1.5) {
                return spun(GATHER, -90f).lerp(swept, (float) smooth((age - tm.windup()) / 1.5));
            }
            if (age <= tm.end()) {
                return swept;
            }
            // After the sweep ends the hail blends in over 3 ticks, and the spin goes from -90 to
            // 0.
            double hail = (age - tm.end()) / 3.0;
            return spun(swept, -90f).lerp(spun(HAIL, 0f), (float) smooth(hail));
        }
        if (age < 2.0) {
            return entry.lerp(TWIRL_HIGH, (float) smooth(age / 2.0));
        }
        if (age < tm.windup()) {
            // wind goes 0 to 1 from tick 2 to the windup; squaring it speeds up the yaw, reaching
            // 90 + 720 = 810 at the end, which faces the same way as the next phase's 90.
            double wind = (age - 2.0) / (tm.windup() - 2);
            float spinYaw = (float) (90.0 + 720.0 * wind * wind);
            return spun(TWIRL_HIGH.with(spinYaw, TWIRL_HIGH.pitch), (float) (-90.0 * smooth(wind)));
        }
        if (age < tm.windup() + 2) {
            return spun(TWIRL_HIGH, -90f).lerp(swept, (float) smooth((age - tm.windup()) / 2.0));
        }
        if (age <= tm.end()) {
            return swept;
        }
        // The plant lands at tick 33; the raise fills the time from the sweep's end to two ticks
        // before it.
        double plant = 33.0;
        if (age < plant - 2.0) {
            return spun(swept, -90f)
                    .lerp(spun(RAISE, 0f), (float) smooth((age - tm.end()) / (plant - 2.0 - tm.end())));
        }
        if (age < plant) {
            // A cubic makes the drive into the ground speed up and hit hard at the plant tick.
            return RAISE.lerp(PLANTED, (float) Math.pow((age - (plant - 2.0)) / 2.0, 3.0));
        }
        if (age < action.length) {
            return PLANTED;
        }
        // Past the action's length the planted lance stows to rest over 5 ticks.
        return PLANTED.lerp(rest, (float) smooth((age - action.length) / RETURN_TICKS));
    }

    /**
     * Evaluate the chained pose for {@code action} at tick {@code age}, blending in from
     * {@code entry} early and out to {@code rest} late.
     */
    public static Pose sample(boolean fp, LanceAction action, double age, Pose entry, Pose rest) {
        // NONE always returns the rest pose, ignoring age and entry.
        if (action == LanceAction.NONE) {
            return rest;
        }
        // carried while riding, bobbing gently
        if (action == LanceAction.RIDE_CARRY) {
            Pose c = fp ? FP_REST : TP_RIDE;
            // The carry ramps in from the entry pose over 5 ticks and bobs grip height by up to
            // 0.8.
            float cRamp = (float) smooth(age / 5.0);
            float cBob = (float) Math.sin(age * 0.35) * 0.8f;
            return entry.lerp(c.moved(0, cBob, 0), cRamp);
        }
        if (action == LanceAction.COURT_STAND) {
            // standing hold with a slow sway
            Pose c = fp ? p(4f, -8f, 12f, 0f, 84f, 40f, 8f, -1f, 0f)
                    : p(3f, 9f, 2f, 0f, 84f, 40f, 8f, -1f, 0f);
            float ramp = (float) smooth(age / 6.0);
            // The sway is at most 6 degrees of yaw, and pitch dips by 0.4 of its size.
            float sway = (float) Math.sin(age * 0.09) * 6.0f; // barely there
            Pose held = c.with(sway, c.pitch - Math.abs(sway) * 0.4f);
            return entry.lerp(held, ramp);
        }
        Key[] keys = (fp ? FP : TP).get(action);
        // An action with no table for this view falls straight back to rest.
        if (keys == null || keys.length == 0) {
            return rest;
        }
        // At age 0 this returns the entry pose unchanged.
        if (age <= keys[0].t) {
            // Before the first key the pose blends from the entry pose, so the first key's ease
            // also sets how the move starts. Keys with t of 0 would divide by zero here.
            return entry.lerp(keys[0].pose, ease(keys[0].ease, age / keys[0].t));
        }
        // Keys must be in ascending t order; the first key whose time is not yet passed ends the
        // segment.
        for (int i = 1; i < keys.length; i++) {
            if (age <= keys[i].t) {
                // f runs 0 to 1 between the previous key and this one; the ease of the later key
                // shapes that segment.
                double f = (age - keys[i - 1].t) / (keys[i].t - keys[i - 1].t);
                return keys[i - 1].pose.lerp(keys[i].pose, ease(keys[i].ease, f));
            }
        }
        Pose last = keys[keys.length - 1].pose;
        // Holding the last key until the action's own length, if that is later, keeps a short key
        // list from stowing before the action ends; past counts ticks after that point.
        double past = age - Math.max(action.length, keys[keys.length - 1].t);
        if (past <= 0) {
            return last;
        }
        return last.lerp(rest, (float) smooth(past / RETURN_TICKS)); // stow over 5 ticks
    }

    // --- math ----------------------------------------------------------------------------

    private static float ease(Ease e, double f) {
        // Inputs outside [0, 1] are held to the ends, so every ease starts at 0 and ends at 1.
        f = Mth.m_14008_(f, 0.0, 1.0);
        return switch (e) {
            case SMOOTH -> (float) smooth(f);
            // OUT starts fast and settles; IN starts slow and strikes at the end.
            case OUT -> (float) (1.0 - Math.pow(1.0 - f, 3));
            case IN -> (float) (f * f * f);
            case LINEAR -> (float) f;
        };
    }

    /**
     * Smoothstep: 3f² - 2f³ after holding f in [0, 1], so f of 0.5 gives 0.5 and f of 0.25 gives
     * 0.15625.
     */
    static double smooth(double f) {
        f = Mth.m_14008_(f, 0.0, 1.0);
        return f * f * (3.0 - 2.0 * f);
    }

    /** Columns: the negated scaled side, the negated scaled pole, and their cross product. */
    public static org.joml.Matrix3f basis(org.joml.Vector3f pole, org.joml.Vector3f side, float sx, float sy, float sz) {
        org.joml.Vector3f pole2 = new org.joml.Vector3f(pole.x * sx, pole.y * sy, pole.z * sz);
        org.joml.Vector3f side2 = new org.joml.Vector3f(side.x * sx, side.y * sy, side.z * sz);
        org.joml.Vector3f down2 = new org.joml.Vector3f(side2).negate();
        org.joml.Vector3f out2 = new org.joml.Vector3f(pole2).negate();
        org.joml.Vector3f fwd2 = new org.joml.Vector3f(down2).cross(out2);
        // When the side and pole are parallel their cross product vanishes, so forward falls back
        // to +Z before normalising.
        if (fwd2.lengthSquared() < 1e-6f) {
            fwd2.set(0f, 0f, 1f);
        }
        fwd2.normalize();
        return new org.joml.Matrix3f(down2, out2, fwd2);
    }

    /** Rotates a view-space vector into world space: by pitch about X, then by yaw about Y. */
    public static org.joml.Vector3f viewToWorld(org.joml.Vector3f v, float yaw, float pitch) {
        org.joml.Vector3f w = new org.joml.Vector3f(v.x, v.y, v.z);
        // Pitch turns the vector about X before yaw turns it about Y, so the order of these steps
        // matters.
        float vy = w.y * Mth.m_14089_(pitch * ((float) Math.PI / 180f)) - w.z * Mth.m_14031_(pitch * ((float) Math.PI / 180f));
        float vz = w.y * Mth.m_14031_(pitch * ((float) Math.PI / 180f)) + w.z * Mth.m_14089_(pitch * ((float) Math.PI / 180f));
        float wx = -Mth.m_14031_(yaw * ((float) Math.PI / 180f)), wz = Mth.m_14089_(yaw * ((float) Math.PI / 180f));
        float rx = -Mth.m_14089_(yaw * ((float) Math.PI / 180f)), rz = -Mth.m_14031_(yaw * ((float) Math.PI / 180f));
        return new org.joml.Vector3f(rx * w.x + wx * vz, vy, rz * w.x + wz * vz);
    }

    /** Arm angles, off hand weight and lance frame solved from a pose. */
    public record Solve(float rx, float ry, float rz, float lx, float ly, float lz,
                        float offWeight, org.joml.Vector3f butt, org.joml.Matrix3f basis,
                        org.joml.Vector3f pole, org.joml.Vector3f side, float twist) {
    }

    /**
     * Solves a pose into arm angles and the lance frame. Pole, side, grip and shoulders are
     * turned about Y by the body twist before the arms are solved; left-handed mirrors X.
     */
    public static Solve solve(Pose pose, boolean leftEntity) {
        // A left-handed entity mirrors X on the pole, side, grip and shoulders, and flips the
        // twist direction.
        float s = leftEntity ? -1f : 1f;
        float twist = pose.twist * ((float) Math.PI / 180f) * s;
        org.joml.Vector3f poleW = pole(pose);
        org.joml.Vector3f sideW = bannerSide(pose, poleW);
        poleW.x *= s;
        sideW.x *= s;
        org.joml.Vector3f grip = new org.joml.Vector3f(pose.x * s, pose.y, pose.z);
        // Twist is applied after mirroring, so the mirrored twist turns the other way.
        rotY(poleW, twist);
        rotY(sideW, twist);
        rotY(grip, twist);

        org.joml.Vector3f rShoulder = rotY(new org.joml.Vector3f(5f * s, -2f, 0f), twist);
        org.joml.Vector3f lShoulder = rotY(new org.joml.Vector3f(-5f * s, -2f, 0f), twist);

        org.joml.Vector3f gv = new org.joml.Vector3f(grip).sub(rShoulder);
        // grip on the shoulder: let the arm hang straight down
        if (gv.lengthSquared() < 1e-4f) {
            gv.set(0f, -1f, 0f);
        }
        org.joml.Vector3f homeDir = new org.joml.Vector3f(gv).normalize();
        // The hand is always placed at full arm length along the shoulder-to-grip line, whatever
        // the grip distance, so the pose's grip only sets a direction.
        org.joml.Vector3f rh = new org.joml.Vector3f(rShoulder).add(new org.joml.Vector3f(homeDir).mul(ARM));
        // The butt sits slide units back along the pole from the hand, so a larger slide moves the
        // hand further up the shaft.
        org.joml.Vector3f butt = new org.joml.Vector3f(rh).sub(new org.joml.Vector3f(poleW).mul(pose.slide));
        float[] rAng = armAngles(homeDir);

        float[] lAng = new float[]{0f, 0f, 0f};
        float offWeight = 0f;
        // A negative off value means one-handed: the left arm keeps zero angles and zero weight.
        if (pose.off >= 0f) {
            org.joml.Vector3f lh = new org.joml.Vector3f(butt).add(new org.joml.Vector3f(poleW).mul(pose.off));
            // the off hand's weight fades as its grip moves out of reach
            org.joml.Vector3f lv = new org.joml.Vector3f(lh).sub(lShoulder);
            float d = lv.length();
            // Full weight within arm's reach, fading linearly to zero 7 units beyond it. For
            // example a distance of 13.5 gives 1 - 3.5 / 7 = 0.5.
            offWeight = Mth.m_14036_(1f - (d - ARM) / 7f, 0f, 1f);
            lAng = armAngles(lv.normalize());
        }
        // The butt is negated here, and the basis is built with all scales at -1, to match the
        // model's axis signs.
        org.joml.Vector3f buttModel = new org.joml.Vector3f(-butt.x, -butt.y, -butt.z);
        org.joml.Matrix3f basis = basis(poleW, sideW, -1f, -1f, -1f);
        return new Solve(rAng[0], rAng[1], rAng[2], lAng[0], lAng[1], lAng[2], offWeight,
                buttModel, basis, poleW, sideW, pose.twist * ((float) Math.PI / 180f) * s);
    }

    /** Arm rotations (x, 0, z) that aim the arm along {@code dir}. */
    private static float[] armAngles(org.joml.Vector3f dir) {
        // xRot tilts the arm forward from the z component; zRot swings it out sideways from
        // straight down.
        float xRot = (float) Math.asin(Mth.m_14036_(-dir.z, -1f, 1f));
        float zRot = (float) Math.atan2(dir.x, -dir.y);
        return new float[]{xRot, 0f, zRot};
    }

    /** The lance pole direction implied by a pose: pitch elevates, yaw turns about world up. Roll does not affect it. */
    public static org.joml.Vector3f pole(Pose pose) {
        float yaw = pose.yaw * ((float) Math.PI / 180f);
        float pitch = pose.pitch * ((float) Math.PI / 180f);
        // A pitch of 90 points the pole straight up whatever the yaw; yaw 0 points along +Z.
        return new org.joml.Vector3f(Mth.m_14031_(yaw) * Mth.m_14089_(pitch), Mth.m_14031_(pitch), Mth.m_14089_(yaw) * Mth.m_14089_(pitch));
    }

    /** The banner side implied by a pose: a horizontal axis normal to the pole, turned about the pole by the roll. */
    public static org.joml.Vector3f bannerSide(Pose pose, org.joml.Vector3f poleW) {
        // A horizontal side axis is the pole crossed with up; a vertical pole gives almost no
        // length, so Z is crossed instead.
        org.joml.Vector3f side = new org.joml.Vector3f(poleW).cross(0f, 1f, 0f);
        if (side.lengthSquared() < 1e-4f) {
            side = new org.joml.Vector3f(poleW).cross(0f, 0f, 1f);
        }
        side.normalize();
        org.joml.Vector3f hang = new org.joml.Vector3f(side).negate();
        // Gravity is normal to both the pole and hang; the roll turns the side from hang toward
        // it. Roll 0 gives hang and roll 90 gives gravity.
        org.joml.Vector3f gravity = new org.joml.Vector3f(poleW).cross(hang).normalize();
        float rr = pose.roll * ((float) Math.PI / 180f);
        return hang.mul(Mth.m_14089_(rr)).add(gravity.mul(Mth.m_14031_(rr))).normalize();
    }

    private static org.joml.Vector3f rotY(org.joml.Vector3f v, float rad) {
        // A zero angle returns the vector as given; otherwise it is rotated in place and the same
        // object is returned.
        if (rad == 0f) {
            return v;
        }
        float c = Mth.m_14089_(rad), s = Mth.m_14031_(rad);
        float x = v.x * c - v.z * s, z = v.x * s + v.z * c;
        v.x = x;
        v.z = z;
        return v;
    }

    /**
     * A lance hold: grip position, pole yaw/pitch/roll, grip slide along the shaft, off hand
     * distance along the shaft (negative = one-handed), body twist and spin.
     */
    public record Pose(float x, float y, float z, float yaw, float pitch, float roll, float slide, float off, float twist, float spin) {
        Pose lerp(Pose to, float f) {
            // The off hand cannot blend its distance toward or from the one-handed marker, so when
            // only one end has an off hand it switches at the halfway point, and two one-handed
            // ends stay at -1.
            float blendedOff = off < 0f && to.off < 0f ? -1f : off < 0f ? (f < 0.5f ? -1f : to.off) : to.off < 0f ? (f < 0.5f ? off : -1f) : Mth.m_14179_(f, off, to.off);
            return new Pose(Mth.m_14179_(f, x, to.x), Mth.m_14179_(f, y, to.y), Mth.m_14179_(f, z, to.z), Mth.m_14179_(f, yaw, to.yaw), Mth.m_14179_(f, pitch, to.pitch), Mth.m_14179_(f, roll, to.roll), Mth.m_14179_(f, slide, to.slide), blendedOff, Mth.m_14179_(f, twist, to.twist), Mth.m_14179_(f, spin, to.spin));
        }

        /**
         * Only yaw and pitch are replaced; every other field, spin included, is kept.
         */
        Pose with(float yaw2, float pitch2) {
            return new Pose(x, y, z, yaw2, pitch2, roll, slide, off, twist, spin);
        }

        Pose moved(float dx, float dy, float dz) {
            return new Pose(x + dx, y + dy, z + dz, yaw, pitch, roll, slide, off, twist, spin);
        }

        /** the same pose with its spin wrapped into degrees [-180, 180) */
        Pose wrapped() {
            // Only spin is wrapped; yaw is left as it is, so twirl totals beyond 360 survive.
            return new Pose(x, y, z, yaw, pitch, roll, slide, off, twist, Mth.m_14177_(spin));
        }
    }

}
