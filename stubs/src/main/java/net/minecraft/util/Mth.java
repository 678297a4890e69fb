// Stand-in for Minecraft's Mth: just what this mod calls.
package net.minecraft.util;

public class Mth {
    /** Degrees to radians, as GentlemanSteedEntity's one use needs. */
    public static final float f_14183_ = (float) (Math.PI / 180.0);

    /**
     * Both use exact Math results; Minecraft's sin and cos read a 65536-step lookup table, so its
     * values can differ slightly.
     */
    public static float m_14031_(float x) { return (float) Math.sin(x); }
    public static float m_14089_(float x) { return (float) Math.cos(x); }
    public static float m_14116_(float x) { return (float) Math.sqrt(x); }
    public static double m_14136_(double y, double x) { return Math.atan2(y, x); }

    public static int m_14143_(float x) { return (int) Math.floor(x); }
    public static int m_14107_(double x) { return (int) Math.floor(x); }
    public static int m_14167_(float x) { return (int) Math.ceil(x); }
    public static int m_14165_(double x) { return (int) Math.ceil(x); }

    public static int m_14045_(int v, int min, int max) { return Math.min(Math.max(v, min), max); }
    public static float m_14036_(float v, float min, float max) { return v < min ? min : Math.min(v, max); }
    public static double m_14008_(double v, double min, double max) { return v < min ? min : Math.min(v, max); }

    public static float m_14179_(float t, float a, float b) { return a + t * (b - a); }
    public static double m_14139_(double t, double a, double b) { return a + t * (b - a); }
    public static float m_14189_(float t, float a, float b) { return a + t * m_14177_(b - a); }

    public static float m_14177_(float deg) {
        float f = deg % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    public static double m_14175_(double deg) {
        double d = deg % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    public static float m_14121_(float current, float target, float step) {
        step = Math.abs(step);
        return current < target ? m_14036_(current + step, current, target) : m_14036_(current - step, target, current);
    }

    public static float m_14148_(float current, float target, float step) {
        return m_14121_(current, current + m_14177_(target - current), step);
    }

    public static float m_14091_(float a, float b) { return (a % b + b) % b; }

    public static double m_14197_(double x) { return x * x * x * (x * (x * 6.0 - 15.0) + 10.0); }
}
