package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.GentlemanRules;
import com.example.mymod.gentleman.GentlemanRun;

/**
 * Computes the sky for each phase of the run from a set of authored
 * breakpoints, together with the survival values (shadows, eyes, loom, host,
 * fires) that go with each frame.
 */
public final class GentlemanSkyTimeline {
    /** How long the sky takes to clear the darkness after the dispel. */
    public static final float DISPEL_TICKS = 70f;

    /** The rose level held over the answered sky during the duel. */
    public static final float DUEL_ROSE = 0.30f;

    /** The minimum rose level before the bloom, and the rose at the end of the prayer. */
    public static final float ROSE_HINT = 0.12f;

    /** Prayer progress where the loom begins (= 128 / 180). */
    public static final float LOOM_FROM = 0.7111111f;
    /** Prayer progress where the loom is full (= 176 / 180). */
    public static final float LOOM_FULL = 0.9777778f;

    private GentlemanSkyTimeline() {
    }

    /**
     * One complete frame of the sky: the colours plus the survival values
     * (shadows, eyes, loom, host, fires).
     */
    public record Sky(float[] zenith, float[] horizon, float sunElevation, float[] sunColor, float sunGlow,
                      float stars, float shadow, float eyes, float loom, float host, float fires, float halo,
                      float daylight, float[] tint, float rose, float dispel) {
    }

    /**
     * Each case returns a complete frame. Survival values not set by a phase stay zero.
     */
    public static Sky at(GentlemanRun.Phase phase, float ticks) {
        return switch (phase) {
            case STAGING -> prayer(0f, 0f);
            case DEFENSE -> prayer(ticks / GentlemanRules.DEFENSE_TICKS, 0f);
            case RESPONSE -> {
                // The rose rises toward the bloom, then the sky is drawn from
                // the night toward the answered colours while the rose fades.
                float bloom = GentlemanRules.BLOOM_TICK;
                // 0 until tick 240, then eased to 1 by tick 310, DISPEL_TICKS later.
                float driven = smooth((ticks - bloom) / DISPEL_TICKS);
                // Before the bloom the rose never drops below 0.12 and reaches 1 at tick 130.
                // After the bloom it holds at 1 until tick 300, then eases down to 0.45 by tick
                // 440.
                float rose = ticks < bloom ? Math.max(ROSE_HINT, smooth((ticks - 20f) / 110f))
                        : 1f - 0.55f * smooth((ticks - bloom - 60f) / 140f);
                Sky night = prayer(1f, 0f);
                Sky answered = fixed(ANSWERED, 0.9f, 0f, 0f, 0.6f);
                // Colours cross over 100 ticks from the bloom. The night's survival values are
                // scaled by 1 - driven and do not blend toward the answered sky.
                Sky blended = blend(night, answered, smooth((ticks - bloom) / 100f), 1f - driven);
                // The eyes dim with the rose and vanish as the dispel completes.
                float eyes = blended.eyes * (1f - 0.6f * Math.min(1f, rose)) * (1f - driven);
                yield new Sky(blended.zenith, blended.horizon, blended.sunElevation, blended.sunColor,
                        blended.sunGlow, blended.stars, blended.shadow, eyes, blended.loom, blended.host,
                        blended.fires, blended.halo, blended.daylight, blended.tint, rose, driven);
            }
            case DUEL -> withRose(fixed(ANSWERED, 1f, 0f, 0f, 0.6f), DUEL_ROSE);
            // The fade to dawn and the fall of the rose use the same 230-tick curve, so the rose
            // is gone exactly when the sky reaches dawn.
            case VICTORY -> withRose(blend(fixed(ANSWERED, 1f, 0f, 0f, 0.6f),
                    fixed(DAWN, 0.2f, 0f, 0f, 0.25f), smooth(ticks / GentlemanRules.FINALE_TICKS), 0f),
                    DUEL_ROSE * (1f - smooth(ticks / GentlemanRules.FINALE_TICKS)));
            case FAILED -> withoutShadow(prayer(1f, 0f));
        };
    }

    /** The end-of-prayer sky without survival values. */
    public static Sky idle() {
        return withoutShadow(prayer(1f, 0f));
    }

    // --- the authored phrases ---------------------------------------------

    /** One breakpoint of the prayer's sky. */
    private record Key(float at, float[] zenith, float[] horizon, float sun, float[] sunColor,
                       float glow, float daylight, float[] tint) {
    }

    /** The whole prayer, from daylight into night, in ascending breakpoints. */
    private static final Key[] PRAYER = {
            new Key(0f, rgb(0.36f, 0.55f, 0.86f), rgb(0.78f, 0.83f, 0.90f), 38f,
                    rgb(1.00f, 0.95f, 0.82f), 0.35f, 0.85f, rgb(1.00f, 0.98f, 0.92f)),
            new Key(0.11f, rgb(0.32f, 0.49f, 0.80f), rgb(0.88f, 0.80f, 0.64f), 24f,
                    rgb(1.00f, 0.86f, 0.60f), 0.50f, 0.75f, rgb(1.00f, 0.93f, 0.80f)),
            new Key(0.29f, rgb(0.27f, 0.33f, 0.58f), rgb(0.96f, 0.62f, 0.34f), 9f,
                    rgb(1.00f, 0.66f, 0.32f), 0.90f, 0.55f, rgb(1.00f, 0.80f, 0.60f)),
            new Key(0.39f, rgb(0.18f, 0.18f, 0.38f), rgb(0.92f, 0.40f, 0.22f), 0f,
                    rgb(1.00f, 0.42f, 0.20f), 1.00f, 0.40f, rgb(1.00f, 0.68f, 0.50f)),
            new Key(0.51f, rgb(0.07f, 0.07f, 0.19f), rgb(0.40f, 0.15f, 0.19f), -8f,
                    rgb(0.80f, 0.25f, 0.20f), 0.50f, 0.18f, rgb(0.78f, 0.66f, 0.86f)),
            new Key(0.67f, rgb(0.015f, 0.015f, 0.035f), rgb(0.11f, 0.035f, 0.045f), -20f,
                    rgb(0.50f, 0.10f, 0.10f), 0.0f, 0.04f, rgb(0.60f, 0.60f, 0.80f)),
            new Key(1.00f, rgb(0.005f, 0.005f, 0.012f), rgb(0.085f, 0.025f, 0.032f), -30f,
                    rgb(0.50f, 0.10f, 0.10f), 0.0f, 0.00f, rgb(0.60f, 0.60f, 0.80f)),
    };

    /** The answered prayer's sky. */
    private static final Key ANSWERED = new Key(0f, rgb(0.04f, 0.05f, 0.12f), rgb(0.16f, 0.14f, 0.20f), -30f,
            rgb(1.00f, 1.00f, 1.00f), 0f, 0.30f, rgb(1.00f, 0.95f, 0.85f));

    /** The dawn sky the victory fades toward. */
    private static final Key DAWN = new Key(0f, rgb(0.45f, 0.55f, 0.75f), rgb(1.00f, 0.80f, 0.58f), 4f,
            rgb(1.00f, 0.85f, 0.60f), 0.80f, 0.80f, rgb(1.00f, 0.93f, 0.82f));

    // --- composition ------------------------------------------------------

    static Sky prayer(float p, float halo) {
        // Clamped, so progress past 1 or below 0 holds the last or first breakpoint.
        p = Math.max(0f, Math.min(1f, p));
        Key a = PRAYER[0];
        Key b = PRAYER[1];
        // The loop stops one pair short. When p lies beyond every tested breakpoint, a and b are
        // already left on the final pair, e.g. p = 0.8 ends with a at 0.67 and b at 1.00, giving k
        // = smooth(0.13 / 0.33). The `at` values must ascend and be distinct, or the division
        // below breaks.
        for (int i = 0; i < PRAYER.length - 2; i++) {
            if (p <= PRAYER[i + 1].at) {
                a = PRAYER[i];
                b = PRAYER[i + 1];
                break;
            }
            a = PRAYER[i + 1];
            b = PRAYER[Math.min(i + 2, PRAYER.length - 1)];
        }
        // The colour ease restarts at every breakpoint rather than running once across the whole
        // prayer.
        float k = smooth((p - a.at) / (b.at - a.at));
        // Survival values are authored over the whole prayer, independent of
        // the colours' breakpoints.
        float wake = smooth((p - 0.37f) / 0.20f);
        float gather = smooth((p - 0.69f) / 0.20f);
        // Stars ramp in from p 0.37 to 0.57 and then lose up to 60% as the gathering rises between
        // 0.69 and 0.89.
        float stars = wake * (1f - 0.6f * gather);
        float shadow = smooth((p - 0.34f) / 0.35f);
        float eyes = smooth((p - 0.49f) / 0.25f);
        float loom = smooth((p - LOOM_FROM) / (LOOM_FULL - LOOM_FROM));
        stars *= 1f - 0.70f * loom;
        // The host starts at 0.55 and reaches 1 at p 0.39.
        float host = 0.55f + 0.45f * smooth(p / 0.39f);
        // The loom can push the fires to 1.6 times their base value, so fires can exceed 1.
        float fires = smooth((p - 0.24f) / 0.30f) * (1f + 0.6f * loom);
        // The rose only appears at the very end of the prayer.
        float hush = 0.98333335f;
        float rose = GentlemanSkyTimeline.ROSE_HINT * smooth((p - hush) / (1f - hush));
        return new Sky(mix(a.zenith, b.zenith, k), mix(a.horizon, b.horizon, k),
                lerp(a.sun, b.sun, k), mix(a.sunColor, b.sunColor, k), lerp(a.glow, b.glow, k),
                stars, shadow, eyes, loom, host, fires, halo, lerp(a.daylight, b.daylight, k),
                mix(a.tint, b.tint, k), rose, 0f);
    }

    private static Sky fixed(Key key, float stars, float shadow, float eyes, float halo) {
        return new Sky(key.zenith, key.horizon, key.sun, key.sunColor, key.glow, stars, shadow, eyes,
                0f, 0f, 0f, halo, key.daylight, key.tint, 0f, 0f);
    }

    private static Sky withRose(Sky s, float rose) {
        return new Sky(s.zenith, s.horizon, s.sunElevation, s.sunColor, s.sunGlow, s.stars, s.shadow,
                s.eyes, s.loom, s.host, s.fires, s.halo, s.daylight, s.tint, rose, s.dispel);
    }

    /**
     * Only the colours, stars, halo and rose are interpolated. Shadow, eyes, loom, host and fires
     * come from the first sky alone times shadowScale, and dispel is taken from the first sky
     * unchanged.
     */
    private static Sky blend(Sky a, Sky b, float k, float shadowScale) {
        return new Sky(mix(a.zenith, b.zenith, k), mix(a.horizon, b.horizon, k),
                lerp(a.sunElevation, b.sunElevation, k), mix(a.sunColor, b.sunColor, k),
                lerp(a.sunGlow, b.sunGlow, k), lerp(a.stars, b.stars, k),
                a.shadow * shadowScale, a.eyes * shadowScale, a.loom * shadowScale,
                a.host * shadowScale, a.fires * shadowScale, lerp(a.halo, b.halo, k),
                lerp(a.daylight, b.daylight, k), mix(a.tint, b.tint, k), lerp(a.rose, b.rose, k), a.dispel);
    }

    private static float[] rgb(float r, float g, float b) {
        return new float[]{r, g, b};
    }

    private static float[] mix(float[] a, float[] b, float k) {
        return new float[]{lerp(a[0], b[0], k), lerp(a[1], b[1], k), lerp(a[2], b[2], k)};
    }

    private static float lerp(float a, float b, float k) {
        return a + (b - a) * k;
    }

    /**
     * Clamped smoothstep: 0 below 0, 1 above 1, and 0.5 at t = 0.5. Every timeline ramp leans on
     * the clamp to hold flat outside its window.
     */
    static float smooth(float t) {
        t = Math.max(0f, Math.min(1f, t));
        return t * t * (3f - 2f * t);
    }

    private static Sky withoutShadow(Sky sky) {
        return new Sky(sky.zenith, sky.horizon, sky.sunElevation, sky.sunColor, sky.sunGlow, sky.stars,
                0f, 0f, 0f, 0f, 0f, sky.halo, sky.daylight, sky.tint, 0f, 0f);
    }
}
