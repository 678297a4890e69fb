package com.example.mymod.YingJie.client.fx;

import java.util.List;

import net.minecraft.world.phys.Vec3;

/**
 * The immutable frames a visual family reads.
 *
 * <p>Every record here contains only primitives, vectors and lists of them.
 * Progress is derived from {@code age} and {@code duration}, never stored.</p>
 */
public final class YingJieFrames {
    private YingJieFrames() {}

    /**
     * A 落 in flight. {@code trail} is ordered oldest first; {@code fade} rises
     * from 0 once the projectile has been removed.
     */
    public record Luo(Vec3 position, Vec3 direction, float age, boolean guided, List<Vec3> trail,
            long seed, float fade) {
    }

    /** A 落 landing. {@code age} drives the dissolve. */
    public record LuoImpact(Vec3 position, Vec3 direction, float age, long seed) {
    }

    /** The 冰杰 construction. */
    public record BingJie(Vec3 center, int layers, float age, float duration, long seed,
            double distance) {
        /** Ticks after {@code duration} over which {@link #closing()} rises to 1. */
        public static final float CLOSING_TICKS = 20.0f;

        public float progress() {
            // The 1-tick floor avoids division by zero, so a zero duration gives progress 1 once
            // age reaches 1.
            return YingJieBrush.clamp01(age / Math.max(1.0f, duration));
        }

        /** 0 until {@code duration}, then rises to 1 over {@link #CLOSING_TICKS}. */
        public float closing() {
            // Example: with duration 40 and age 50, closing is 0.5; it is negative before
            // duration, so clamped to 0.
            return YingJieBrush.clamp01((age - duration) / CLOSING_TICKS);
        }
    }

    /** One step of a combo swing. */
    public record Combo(int step, Vec3 origin, Vec3 forward, float reach, float age, float duration,
            long seed) {
        public float progress() {
            // With duration 10 and age 5 this gives 0.5; a duration below 1 is treated as 1.
            return YingJieBrush.clamp01(age / Math.max(1.0f, duration));
        }
    }

    /** 隔法 footwork. */
    public record Gefa(Vec3 feet, Vec3 forward, float age, long seed) {
    }

    /** Flowers drawn at the caster's feet. */
    public record Flowers(Vec3 feet, int mask, boolean crowned, float time) {
    }

    /** A 玄都 spear projectile. */
    public record Spear(Vec3 position, Vec3 direction, float age, boolean embedded, int qiColor, long seed) {
    }

    /** A qi domain: {@code nodes} with the parallel {@code colors}. */
    public record QiDomain(List<Vec3> nodes, List<Integer> colors, Vec3 centroid, double radius,
            Vec3 owner, float time, long seed) {
    }

    /** 青云, drawn at the caster's feet. */
    public record Qingyun(Vec3 feet, float yaw, float time, long seed) {
    }

    /** A traverse. {@code collectedMask} marks which targets have been taken. */
    public record Traverse(Vec3 center, Vec3 forward, List<Vec3> trail, int collectedMask,
            float time, float phaseAge) {
    }

    /** 大落, drawn at the caster's feet. */
    public record Daluo(Vec3 feet, float time, float phaseAge, int phase, long seed, boolean self) {
    }

    public enum StrikeType { DIRECT, CLOUD_RAIN, TRIBULATION, RETURN_TO_TRUTH, DOMAIN_FORMED, SPEAR_IMPACT, TRAVERSE_DASH, SPEAR_UPROOT }

    public record Strike(StrikeType type, Vec3 start, Vec3 end, int color,
            long seed, float age, float life) {
        public float progress() {
            // Example: age 6 of life 12 gives 0.5; a life below 1 counts as 1.
            return YingJieBrush.clamp01(age / Math.max(1.0f, life));
        }
    }

    /** The qi HUD overlay. */
    public record QiHud(float centerX, float top, int flowerMask, boolean crowned, boolean fiveQi,
            int qiMask, float time) {
    }

    /** The 大落 HUD overlay. */
    public record DaluoHud(float centerX, float top, int phase, float time, float phaseAge) {
    }

}
