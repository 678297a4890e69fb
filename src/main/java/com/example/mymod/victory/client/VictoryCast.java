/*
 * Holds the client-side record of one Victory cast. Each phase's timestamp starts as NaN and is
 * set when that phase begins, so the phase queries only test for NaN. finished decides when the
 * record can be dropped and always gives up 900 ticks after creation. Callers feed the player's
 * look into steer each tick, which stops changing the live direction once a first sweep exists.
 * direction interpolates between the last two live directions for rendering. fire hands out
 * one-shot bits so that per-phase effects trigger at most once per cast.
 */
package com.example.mymod.victory.client;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** One Victory cast, timed in level ticks from {@link #createdAt}. */
final class VictoryCast
{
    /**
     * Phase lengths in ticks; chargeDuration and followDuration start from these but are separate
     * fields, so a cast can carry its own lengths.
     */
    static final double CHARGE_TICKS = 30.0;
    static final double FOLLOW_TICKS = 10.0;
    static final double AFTERMATH_TICKS = 90.0;
    static final double DISSOLVE_TICKS = 10.0;

    final int actorId;
    final long seed;
    final double createdAt;

    Vec3 feet;
    Vec3 liveDir;
    Vec3 previousLiveDir;

    String aspect = "";
    int coreColor = 0xFFFFFF;

    double selfStart = Double.NaN;
    float selfEnergy;
    double raiseAt = Double.NaN;
    double raiseDuration = 1;
    boolean selfActive;
    double selfEndAt = Double.NaN;

    double chargeAt = Double.NaN;
    double chargeDuration = CHARGE_TICKS;
    float formedAtCharge;
    float aspectAtCharge;

    double firstAt = Double.NaN;
    Vec3 firstDir;
    boolean followUp;
    double followAt = Double.NaN;
    double followDuration = FOLLOW_TICKS;

    double secondAt = Double.NaN;
    Vec3 secondDir;
    double endAt = Double.NaN;
    double cancelAt = Double.NaN;

    /** Bits already handled by {@link #fire(int)}. */
    long fired;

    VictoryCast(final int actorIdentifier, final long castSeed, final double creationTime, final Vec3 position, final Vec3 facing)
    {
        actorId = actorIdentifier;
        seed = castSeed;
        createdAt = creationTime;
        feet = position;
        liveDir = facing;
        previousLiveDir = facing;
    }

    /**
     * Returns true only the first time a given bit is passed. The bit must be 0 to 63, because a
     * long shift uses only the low six bits, so bit 64 would share bit 0's flag.
     */
    boolean fire(final int bit)
    {
        final long flag = 1L << bit;
        if ((fired & flag) != 0) return false;
        fired |= flag;
        return true;
    }

    boolean hasCharge() { return !Double.isNaN(chargeAt); }
    boolean hasFirst() { return !Double.isNaN(firstAt); }
    boolean hasFollow() { return !Double.isNaN(followAt); }
    boolean hasSecond() { return !Double.isNaN(secondAt); }
    boolean canceled() { return !Double.isNaN(cancelAt); }
    boolean raised() { return !Double.isNaN(raiseAt); }

    /** True while the ultimate has been charged and has neither ended nor been canceled. */
    boolean ultimateActive(final double tick)
    {
        // Even with no end or cancel, the ultimate stops counting as active 220 ticks after
        // chargeAt; for example, with chargeAt 100 it is active for ticks below 320.
        return hasCharge() && Double.isNaN(endAt) && !canceled()
                && tick < chargeAt + 220.0;
    }

    /** Dissolve factor for canceled records and ended self-charges. */
    float dissolve(final double tick)
    {
        // A cancel takes priority; an ended self-charge fades only when no charge was ever
        // recorded.
        if (canceled()) return 1f - VictoryBrush.span(tick, cancelAt, DISSOLVE_TICKS);
        if (!hasCharge() && !Double.isNaN(selfEndAt)) return 1f - VictoryBrush.span(tick, selfEndAt, DISSOLVE_TICKS);
        return 1f;
    }

    boolean finished(final double tick)
    {
        // A hard cap that applies whatever state the cast is in.
        if (tick > createdAt + 900.0) return true;
        if (canceled()) return tick > cancelAt + DISSOLVE_TICKS + 2.0;
        if (!hasCharge()) return !Double.isNaN(selfEndAt) && tick > selfEndAt + DISSOLVE_TICKS + 2.0;

        // The aftermath is timed from the latest sweep, preferring secondAt over firstAt; for
        // example, firstAt 500 with no second sweep finishes after tick 590.
        final double after = hasSecond() ? secondAt
                : hasFirst() ? firstAt
                : Double.NaN;
        if (!Double.isNaN(after))
            return tick > after + AFTERMATH_TICKS;
        // A charged cast with no sweep lingers until 12 ticks past endAt; with endAt unset, only a
        // cancel or the 900-tick cap removes it.
        return !Double.isNaN(endAt) && tick > endAt + DISSOLVE_TICKS + 2.0;
    }

    float raiseProgress(final double tick)
    {
        // -1 signals that the phase has not started, as opposed to a progress value from
        // VictoryBrush.span.
        if (!raised()) return -1f;
        return VictoryBrush.span(tick, raiseAt, raiseDuration);
    }

    float chargeProgress(final double tick)
    {
        if (!hasCharge()) return -1f;
        return VictoryBrush.span(tick, chargeAt, chargeDuration);
    }

    /** Locked once the first sweep starts; before that, blended between the last two live directions. */
    Vec3 direction(final double tick, final float partialTick)
    {
        // Once tick reaches firstAt, the locked firstDir is returned and partialTick is ignored.
        if ((hasFirst()) && tick >= firstAt) return firstDir;
        final var raw = previousLiveDir.m_82490_(1f - partialTick).m_82549_(liveDir.m_82490_(partialTick));
        // When the blend falls below the 1.0E-6 threshold, the current live direction is used
        // instead of the blended vector.
        return raw.m_82556_() < 1.0E-6 ? liveDir : raw.m_82541_();
    }

    void steer(final Vec3 look)
    {
        // previousLiveDir is updated even after the lock, so the interpolation pair stays current.
        previousLiveDir = liveDir;
        if (hasFirst()) return;

        // Only the horizontal part of the look counts; looking straight up or down leaves liveDir
        // unchanged.
        var horizontal = new Vec3(look.f_82479_, 0, look.f_82481_);
        if (horizontal.m_82556_() < 1.0E-6) return;
        horizontal = horizontal.m_82541_();

        // Each call moves 45% toward the look, so turns take several ticks; for example, liveDir
        // (1,0,0) with horizontal (0,0,1) gives (0.55,0,0.45), about 39 degrees toward the look
        // after the blend.
        final var turned = liveDir.m_82490_(0.55).m_82549_(horizontal.m_82490_(0.45));
        liveDir = turned.m_82556_() < 1.0E-6 ? horizontal : turned.m_82541_();
    }

    static double signedAngle(final Vec3 reference, final Vec3 value)
    {
        // The result lies in (-π, π]; its sign depends on which side VictoryBrush.right reports
        // for the reference.
        final var right = VictoryBrush.right(reference);
        return Math.atan2(value.m_82526_(right), value.m_82526_(reference));
    }

    static float clamp(final float value, final float lower, final float upper) { return Mth.m_14036_(value, lower, upper); }
}
