package com.example.mymod.YingJie.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.world.phys.Vec3;

/**
 * The preview: every family rendered at a fixed set of key moments, as world
 * scenes and HUD scenes, with one full set per style.
 */
final class YingJieFxScenes {
    /** The six style tags, in the order {@code YingJieFamilies.of} indexes them. */
    private static final String[] TAGS = {
            "heritage", "cultivator", "arcanist", "stargazer", "jade", "shangqing"};

    private static final int PLAYER = 0x6F7C8A;
    private static final int MOB = 0x5E7F52;

    private YingJieFxScenes() {
    }

    static List<YingJieFxPreview.Scene> all() {
        List<YingJieFxPreview.Scene> s = new ArrayList<>();
        // Scene order is style-major: every scene of style 0, then style 1 and so on. The index i
        // doubles as the style index, so TAGS must keep the order YingJieFamilies.of expects.
        for (int i = 0; i < TAGS.length; i++) family(s, TAGS[i], YingJieFamilies.of(i));
        return s;
    }

    /** Adds the whole scene set for one style. */
    private static void family(List<YingJieFxPreview.Scene> s, String tag, YingJieFamily f) {
        Vec3 hitPos = new Vec3(0, 1, 8);
        Vec3 dir = new Vec3(1, 0.02, 0.18).m_82541_();

        /* ── LUO FLIGHT: two scenes per style — the launch and the longer
         * flight, held at two fixed ages rather than looped. The trail always
         * reaches back behind the head; only the flight scene is guided. */
        for (boolean seek : new boolean[]{false, true}) {
            // Launch and flight differ only in age and in seek; everything else is shared so the
            // two frames compare directly.
            float age = seek ? 7.0f : 2.5f;
            // The head is placed as if it moved 1.1 units per unit of age along dir, so the launch
            // (age 2.5) sits 2.75 units out and the flight (age 7) 7.7 units out.
            Vec3 head = new Vec3(-1, 1.5, 7).m_82549_(dir.m_82490_(age * 1.1));
            List<Vec3> recent = new ArrayList<>();
            // The trail runs oldest to newest: eleven points stepping back 1.1 units each from the
            // head, then the head itself, twelve points in all. At i = 11 the first point sits
            // 12.1 units behind the head.
            for (int i = 11; i >= 1; i--) recent.add(head.m_82546_(dir.m_82490_(i * 1.1)));
            recent.add(head);
            add(s, tag + "_luo_" + (seek ? "flight" : "launch"), new Vec3(1, 2.4, 1), head,
                    YingJieFxPreview.Sky.DUSK, bodies(new Vec3(-2.6, 0, 6.6)),
                    b -> f.luo(b, new YingJieFrames.Luo(
                            head, dir, age, seek, recent, 7, 0)));
        }

        /* ── LUO IMPACT: three ages of the same hit. */
        for (float age : new float[]{2, 6, 11})
            add(s, tag + "_impact_" + (int) age, new Vec3(0, 2.6, 2.5), hitPos,
                    YingJieFxPreview.Sky.NIGHT, bodies(new Vec3(0.6, 0, 8.6)),
                    b -> f.luoImpact(b, new YingJieFrames.LuoImpact(hitPos, dir, age, 11)));

        /* ── BINGJIE: five moments of one domain lifetime seen from above —
         * open, early, mid, surge, close — then one view from inside it. */
        Vec3 domainC = new Vec3(0, 0, 12);
        // Each pair is {age, lifetime} of one domain with lifetime 240. The last age, 250, is
        // already past that lifetime, so the close frame shows the domain after its end.
        for (float[] a : new float[][]{{8, 240}, {60, 240}, {130, 240}, {215, 240}, {250, 240}}) {
            // The label thresholds follow from the ages in the table, so changing an age can move
            // a scene under another name. Age 215 falls under surge because it is at least 200 and
            // below 240.
            String d = a[0] < 20 ? "open" : a[0] < 100 ? "early" : a[0] < 200 ? "mid"
                    : a[0] < 240 ? "surge" : "close";
            add(s, tag + "_bingjie_" + d, new Vec3(0, 9, -4), domainC.m_82520_(0, 1, 0),
                    d.equals("mid") ? YingJieFxPreview.Sky.NIGHT : YingJieFxPreview.Sky.DUSK,
                    bodies(domainC, domainC.m_82520_(5, 0, 3)),
                    b -> f.bingJie(b, new YingJieFrames.BingJie(domainC, 4, a[0], a[1], 99, 16)));
        }
        add(s, tag + "_bingjie_inside", domainC.m_82520_(-3, 1.62, -2), domainC.m_82520_(4, 2, 6),
                YingJieFxPreview.Sky.DAY, bodies(domainC.m_82520_(2, 0, 3)),
                b -> f.bingJie(b, new YingJieFrames.BingJie(domainC, 5, 100, 300, 99, 3)));

        /* ── COMBO: the four hits, two beats each (28% and 60% of the
         * stroke's duration), each with its own reach. */
        Vec3 c1 = new Vec3(0, 0, 6);
        Vec3 fwd = new Vec3(0, 0, 1);
        // strokeAge and wrist are indexed by the same stroke number and must stay the same length
        // as the loop bound of four.
        int[] strokeAge = {8, 9, 11, 15};
        float[] wrist = {4.2f, 5.0f, 5.8f, 7.0f};
        for (int i = 0; i < 4; i++)
            for (float p : new float[]{0.28f, 0.60f}) {
                // A copy of the loop index, because the lambda can only capture an effectively
                // final variable.
                int step = i;
                add(s, tag + "_combo" + (i + 1) + "_" + (int) (p * 100),
                        c1.m_82520_(-2.2, 2.6, -3.4), c1.m_82520_(0, 1.3, 3),
                        YingJieFxPreview.Sky.DUSK, bodies(c1, c1.m_82520_(0.4, 0, 4)),
                        b -> f.combo(b, new YingJieFrames.Combo(step, c1, fwd, wrist[step],
                                p * strokeAge[step], strokeAge[step], 5)));
            }

        /* ── GEFA: two ages. */
        for (float age : new float[]{2, 6})
            add(s, tag + "_gefa_" + (int) age, c1.m_82520_(1.6, 1.8, 3.2), c1.m_82520_(0, 1.1, 0.4),
                    YingJieFxPreview.Sky.DUSK, bodies(c1),
                    b -> f.gefa(b, new YingJieFrames.Gefa(c1, fwd, age, 3)));

        /* ── FLOWERS: seven, then a partial three. */
        Vec3 feet = new Vec3(0, 0, 5);
        add(s, tag + "_flowers", new Vec3(0, 3.4, 1.6), feet.m_82520_(0, 2.6, 0),
                YingJieFxPreview.Sky.DUSK, bodies(feet),
                b -> f.flowers(b, new YingJieFrames.Flowers(feet, 7, true, 40)));
        add(s, tag + "_flowers_partial", new Vec3(0, 3, 2), feet.m_82520_(0, 2.2, 0),
                YingJieFxPreview.Sky.DUSK, bodies(feet),
                b -> f.flowers(b, new YingJieFrames.Flowers(feet, 3, false, 40)));

        /* ── SPEAR: in flight, then planted in the ground. */
        Vec3 flightPos = new Vec3(0, 2, 8);
        add(s, tag + "_spear_flight", new Vec3(-3.5, 2.6, 4), flightPos,
                YingJieFxPreview.Sky.DUSK, bodies(),
                b -> f.spear(b, new YingJieFrames.Spear(
                        flightPos, new Vec3(1, 0, 0.25).m_82541_(), 6, false, -1, 1)));
        Vec3 planted = new Vec3(0, 0.8, 7);
        Vec3 plantDir = new Vec3(0.2, -1, 0.35).m_82541_();
        add(s, tag + "_spear_planted", new Vec3(-2.5, 2.2, 3), planted.m_82520_(0, 0.4, 0),
                YingJieFxPreview.Sky.DUSK, bodies(new Vec3(2, 0, 7.5)),
                b -> f.spear(b, new YingJieFrames.Spear(planted, plantDir, 80, true, 1, 1)));

        /* ── DOMAIN: four nodes on a ring of radius 8 plus one near the
         * centre, each with its own colour index, and a planted spear on
         * every node. */
        Vec3 domainAt = new Vec3(0, 0, 14);
        List<Vec3> points = new ArrayList<>();
        List<Integer> voice = new ArrayList<>();
        // One colour index per node. The same list is handed to the domain and then reused per
        // spear, so node i and the spear on it share a colour.
        int[] notes = {0, 1, 3, 4, 2};
        for (int i = 0; i < 5; i++) {
            // The fifth node is placed just off the centre rather than on the ring.
            if (i == 4) {
                points.add(domainAt.m_82520_(0.6, 0.8, -0.4));
            } else {
                // The four ring nodes are spaced a quarter turn apart, offset by 0.3 rad so none
                // lies exactly on an axis. Node 0 lands at about (7.64, 2.36) from the centre.
                double theta = 2 * Math.PI * i / 4.0 + 0.3;
                points.add(domainAt.m_82520_(Math.cos(theta) * 8, 0.8, Math.sin(theta) * 8));
            }
            voice.add(notes[i]);
        }
        add(s, tag + "_domain", new Vec3(0, 11, 1), domainAt,
                YingJieFxPreview.Sky.DUSK, bodies(domainAt.m_82520_(-2, 0, -3)), b -> {
                    f.qiDomain(b, new YingJieFrames.QiDomain(points, voice, domainAt,
                            8, domainAt.m_82520_(-2, 0, -3), 120, 4));
                    // One spear for each of the five points, with the loop index passed through as
                    // the spear's own index.
                    for (int i = 0; i < 5; i++)
                        f.spear(b, new YingJieFrames.Spear(points.get(i),
                                new Vec3(0.05, -1, 0.1).m_82541_(), 200, true, voice.get(i), i));
                });
        /* DOMAIN_FORMED: the completion signal. */
        add(s, tag + "_domain_formed", new Vec3(0, 11, 1), domainAt,
                YingJieFxPreview.Sky.NIGHT, bodies(),
                b -> f.qiStrike(b, new YingJieFrames.Strike(
                        YingJieFrames.StrikeType.DOMAIN_FORMED, domainAt.m_82520_(0, 0.1, 0),
                        domainAt.m_82520_(0, 5, 0), 0xFFF0A0, 3, 7, 24)));
        /* SPEAR_IMPACT: a strike coming down onto the planted spear. */
        add(s, tag + "_spear_impact", new Vec3(-3, 2.4, 3), planted,
                YingJieFxPreview.Sky.NIGHT, bodies(),
                b -> f.qiStrike(b, new YingJieFrames.Strike(
                        YingJieFrames.StrikeType.SPEAR_IMPACT, planted.m_82520_(0, 3.5, 0),
                        planted.m_82520_(0, -0.8, 0), 0xE8FFF4, 3, 4, 14)));

        /* ── QINGYUN: the self-cast around the player, from the front and
         * from behind. */
        Vec3 player = new Vec3(0, 0, 6);
        add(s, tag + "_qingyun", new Vec3(2.6, 2.4, 2.2), player.m_82520_(0, 1.1, 0),
                YingJieFxPreview.Sky.DAY, bodies(player),
                b -> f.qingyun(b, new YingJieFrames.Qingyun(player, 0, 30, 2)));
        add(s, tag + "_qingyun_back", new Vec3(0.3, 2.2, 1.8), player.m_82520_(0, 1.2, 0),
                YingJieFxPreview.Sky.DUSK, bodies(player),
                b -> f.qingyun(b, new YingJieFrames.Qingyun(player, 180, 30, 2)));

        /* ── TRAVERSE: a dash with a twenty-point trail behind its head. */
        Vec3 dashFrom = new Vec3(0, 1.5, 9);
        Vec3 dashDir = new Vec3(1, 0, 0.2).m_82541_();
        List<Vec3> streak = new ArrayList<>();
        // Twenty points, oldest first, 0.6 units apart. The loop ends at i = 0, so the last point
        // is dashFrom itself and the trail spans 11.4 units.
        for (int i = 19; i >= 0; i--) streak.add(dashFrom.m_82546_(dashDir.m_82490_(i * 0.6)));
        add(s, tag + "_traverse", new Vec3(0, 3, 3), dashFrom, YingJieFxPreview.Sky.NIGHT,
                bodies(),
                b -> f.traverse(b, new YingJieFrames.Traverse(dashFrom, dashDir, streak, 22, 50, 12)));

        /* ── DALUO: four views — dusk, night, the return and the caster's own
         * eye view. */
        add(s, tag + "_daluo", new Vec3(0, 3.2, 0.5), player.m_82520_(0, 1.5, 0),
                YingJieFxPreview.Sky.DUSK, bodies(),
                b -> f.daluo(b, new YingJieFrames.Daluo(player, 80, 60, 2, 2, false)));
        // Same as the dusk view but at a later age and count, shown under the night sky.
        add(s, tag + "_daluo_night", new Vec3(4, 2, 1), player.m_82520_(0, 1.8, 0),
                YingJieFxPreview.Sky.NIGHT, bodies(),
                b -> f.daluo(b, new YingJieFrames.Daluo(player, 140, 120, 2, 2, false)));
        // The return frame is an age well past the others, with a short second value and a
        // different stage argument.
        add(s, tag + "_daluo_return", new Vec3(0, 3.2, 0.5), player.m_82520_(0, 1.5, 0),
                YingJieFxPreview.Sky.DUSK, bodies(),
                b -> f.daluo(b, new YingJieFrames.Daluo(player, 300, 7, 3, 2, false)));
        // The camera sits at the player's eye height looking forward. The last argument of Daluo
        // is true only for this view.
        add(s, tag + "_daluo_self", player.m_82520_(0, 1.62, 0), player.m_82520_(0, 1.2, 6),
                YingJieFxPreview.Sky.DUSK, bodies(),
                b -> f.daluo(b, new YingJieFrames.Daluo(player, 80, 60, 2, 2, true)));

        /* ── STRIKES: one scene per strike type. */
        Vec3 strikeAt = new Vec3(2.0, 1.0, 12.0);
        // The hand position is shared by the direct and rain strikes. Rain starts 1.8 units
        // higher.
        Vec3 strikeHand = player.m_82520_(1.8, 2.0, 0.6);
        strike(s, tag, "direct", f, YingJieFrames.StrikeType.DIRECT, strikeHand, strikeAt,
                0xE8FFF4, 3.5f, 7, new Vec3(-4, 3, 6), strikeAt,
                bodies(strikeAt.m_82492_(0, 1.0, 0)));
        strike(s, tag, "rain", f, YingJieFrames.StrikeType.CLOUD_RAIN,
                strikeHand.m_82520_(0, 1.8, 0), strikeAt, 0x59F0A5, 5, 12,
                new Vec3(-4, 3, 6), strikeAt, bodies(strikeAt.m_82492_(0, 1.0, 0)));
        // Tribulation and return come straight down from high above the target, so their cameras
        // look two units above it to keep the bolt in frame.
        strike(s, tag, "tribulation", f, YingJieFrames.StrikeType.TRIBULATION,
                strikeAt.m_82520_(0, 18, 0), strikeAt, 0xFFF4B0, 4, 18,
                new Vec3(-5, 3.5, 4), strikeAt.m_82520_(0, 2, 0), bodies(strikeAt.m_82492_(0, 1.0, 0)));
        strike(s, tag, "return", f, YingJieFrames.StrikeType.RETURN_TO_TRUTH,
                strikeAt.m_82520_(0, 12, 0), strikeAt, 0xDDFEF1, 13, 20,
                new Vec3(-5, 3, 4), strikeAt.m_82520_(0, 2, 0), bodies(strikeAt.m_82492_(0, 1.0, 0)));
        // The dash runs level across the view from left to right, and the camera looks at its
        // midpoint.
        Vec3 dashA = new Vec3(-6, 1.5, 12), dashB = new Vec3(6, 1.5, 12);
        strike(s, tag, "dash", f, YingJieFrames.StrikeType.TRAVERSE_DASH, dashA, dashB,
                0xFF5C58, 5, 10, new Vec3(0, 3, 4), new Vec3(0, 1.5, 12), bodies());
        // The uproot strike rises straight up from near the ground, 5.5 units in all.
        strike(s, tag, "uproot", f, YingJieFrames.StrikeType.SPEAR_UPROOT,
                new Vec3(0, 0.35, 10), new Vec3(0, 5.85, 10), 0x59F0A5, 5, 13,
                new Vec3(-3.5, 2.4, 5), new Vec3(0, 2.0, 10), bodies());

        /* ── HUD: the qi gauge in three states and the daluo gauge, centred
         * horizontally, 46 pixels below the middle of the screen. */
        s.add(YingJieFxPreview.Scene.hud(tag + "_hud_qi", YingJieFxPreview.Sky.DAY,
                g -> f.qiHud(g, new YingJieFrames.QiHud(g.m_280182_() / 2.0f,
                        g.m_280206_() / 2.0f + 46, 5, false, false, 11, 20))));
        s.add(YingJieFxPreview.Scene.hud(tag + "_hud_qi_full", YingJieFxPreview.Sky.NIGHT,
                g -> f.qiHud(g, new YingJieFrames.QiHud(g.m_280182_() / 2.0f,
                        g.m_280206_() / 2.0f + 46, 7, true, true, 31, 20))));
        // With zero qi and zero of 20, this checks how the gauge draws when it is empty.
        s.add(YingJieFxPreview.Scene.hud(tag + "_hud_empty", YingJieFxPreview.Sky.DAY,
                g -> f.qiHud(g, new YingJieFrames.QiHud(g.m_280182_() / 2.0f,
                        g.m_280206_() / 2.0f + 46, 0, false, false, 0, 20))));
        s.add(YingJieFxPreview.Scene.hud(tag + "_hud_daluo", YingJieFxPreview.Sky.DUSK,
                g -> f.daluoHud(g, new YingJieFrames.DaluoHud(g.m_280182_() / 2.0f,
                        g.m_280206_() / 2.0f + 46, 2, 40, 30))));
    }

    /** One strike scene, always under a dusk sky. */
    private static void strike(List<YingJieFxPreview.Scene> s, String tag, String what,
                               YingJieFamily f, YingJieFrames.StrikeType type, Vec3 start, Vec3 end,
                               int color, float atAge, float lifetime, Vec3 cam, Vec3 look,
                               List<YingJieFxPreview.Body> bodies) {
        // Every strike scene is drawn through daluoStrike with a fixed 9 in the fifth slot. Only
        // the domain-formed and spear-impact scenes go through qiStrike.
        add(s, tag + "_strike_" + what, cam, look, YingJieFxPreview.Sky.DUSK, bodies,
                c -> f.daluoStrike(c, new YingJieFrames.Strike(type, start, end, color, 9, atAge, lifetime)));
    }

    /** The first body is drawn in the player colour, the rest in the mob colour. */
    private static List<YingJieFxPreview.Body> bodies(Vec3... feet) {
        List<YingJieFxPreview.Body> list = new ArrayList<>();
        for (int i = 0; i < feet.length; i++)
            list.add(new YingJieFxPreview.Body(feet[i], 1.8, i == 0 ? PLAYER : MOB));
        return list;
    }

    private static void add(List<YingJieFxPreview.Scene> s, String name, Vec3 cam, Vec3 look,
                            YingJieFxPreview.Sky sky, List<YingJieFxPreview.Body> bodies,
                            Consumer<YingJieBrush> draw) {
        s.add(YingJieFxPreview.Scene.world(name, cam, look, sky, bodies, draw));
    }

    /** The style index for a tag; unknown tags fall back to the first style. */
    static int styleOf(String tag) {
        // Matching is exact and case-sensitive.
        for (int i = 0; i < TAGS.length; i++) if (TAGS[i].equals(tag)) return i;
        // Any unmatched tag, including null, ends here, because the equals call is made on the
        // array element.
        return 0; // heritage
    }
}
