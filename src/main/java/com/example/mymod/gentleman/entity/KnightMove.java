/*
 * Holds each knight move with its animation name, length in ticks, lock tick, inclusive damaging
 * tick window and damage. hits() checks a tick against that window, inShape() tests whether a
 * target offset falls in the move's area around the knight's facing, and byId() maps an ordinal
 * back to a move, so declaration order is part of the contract.
 */
package com.example.mymod.gentleman.entity;

// The knight's moves with their animation name, length, lock tick, damaging
// tick range and damage.
public enum KnightMove {
    /**
     * A hitFrom of -1 makes hits() false on every tick, as for all non-damaging moves.
     */
    NONE("", 0, 0, -1, -1, 0.0F),
    THRUST("thrust", 22, 6, 10, 10, 8.0F),
    SWEEP("sweep", 26, 8, 14, 14, 9.0F),
    HEAVY("heavy", 40, 20, 26, 26, 14.0F),
    /**
     * LUNGE is the only move that damages over several ticks: 10 through 16, seven in all.
     */
    LUNGE("lunge", 30, 9, 10, 16, 10.0F),
    SPIN("spin", 28, 0, 14, 14, 9.0F),
    GUARD("guard", 24, 0, -1, -1, 0.0F),
    RIDE_CLEAVE("ride_cleave", 16, 2, 8, 8, 12.0F),
    CHARGE_WINDUP("charge_windup", 70, 64, -1, -1, 0.0F),
    CHARGE_RUN("charge_run", 400, 0, -1, -1, 0.0F),
    DAZED("dazed", 60, 0, -1, -1, 0.0F),
    HELM("helm", 80, 0, -1, -1, 0.0F),
    CHALLENGE("challenge", 30, 0, -1, -1, 0.0F),
    VOW("vow", 60, 0, -1, -1, 0.0F);

    public static final double THRUST_REACH = 4.8;
    public static final double THRUST_WIDTH = 1.6;
    public static final double SWEEP_RADIUS = 4.6;
    public static final double SWEEP_HALF_ANGLE = 80.0;
    public static final double HEAVY_REACH = 5.2;
    public static final double HEAVY_WIDTH = 2.6;
    public static final double LUNGE_DISTANCE = 7.0;
    public static final double LUNGE_TIP = 2.2;
    public static final double LUNGE_RADIUS = 1.8;
    public static final double SPIN_RADIUS = 4.4;
    public static final double CLEAVE_RADIUS = 5.5;
    public static final double CLEAVE_HALF_ANGLE = 100.0;
    public static final int GUARD_FROM = 4;
    public static final int GUARD_TO = 20;
    public static final float GUARD_TAKEN = 0.4F;

    public final String animation;
    public final int length;
    public final int lockTick;
    public final int hitFrom;
    public final int hitTo;
    public final float damage;

    KnightMove(String animation, int length, int lockTick,
               int hitFrom, int hitTo, float damage) {
        this.animation = animation;
        this.length = length;
        this.lockTick = lockTick;
        this.hitFrom = hitFrom;
        this.hitTo = hitTo;
        this.damage = damage;
    }

    /** Moves from CHARGE_WINDUP onward are poses rather than attacks. */
    public boolean pose() {
        // Appending or reordering constants changes which moves count as poses and which id byId()
        // returns.
        return this.ordinal() >= CHARGE_WINDUP.ordinal();
    }

    /** Unknown ids fall back to NONE instead of throwing. */
    public static KnightMove byId(int id) {
        KnightMove[] all = values();
        // With fourteen constants, ids 0 to 13 are valid; byId(-1) or byId(14) gives NONE.
        return id >= 0 && id < all.length ? all[id] : NONE;
    }

    /** Whether the move deals damage on the given tick. */
    public boolean hits(int tick) {
        return hitFrom >= 0 && tick >= hitFrom && tick <= hitTo;
    }

    /** Hit shape relative to the given facing (fx, fz); grace widens every
     *  bound of the shape. */
    public boolean inShape(double dx, double dz, double fx, double fz, double grace) {
        // forward and side are true distances only when (fx, fz) has unit length.
        double forward = dx * fx + dz * fz;
        double side = Math.abs(-dx * fz + dz * fx);
        double r = Math.sqrt(dx * dx + dz * dz);
        switch (this) {
            case THRUST:
                // Facing (0, 1), a target at (0, 4) gives forward 4 and side 0, inside the 4.8 by
                // 0.8 box.
                return forward > -0.3 && forward <= THRUST_REACH + grace && side <= THRUST_WIDTH / 2 + grace;
            case HEAVY:
                return forward > -0.3 && forward <= HEAVY_REACH + grace && side <= HEAVY_WIDTH / 2 + grace;
            case SWEEP:
                // The clamp keeps rounding from pushing acos past its domain; within one block any
                // angle counts. A target straight to the side is at 90 degrees, outside SWEEP but
                // inside RIDE_CLEAVE.
                return r <= SWEEP_RADIUS + grace && (r < 1.0 || Math.toDegrees(Math.acos(
                        Math.max(-1.0, Math.min(1.0, forward / r)))) <= SWEEP_HALF_ANGLE);
            case RIDE_CLEAVE:
                return r <= CLEAVE_RADIUS + grace && (r < 1.0 || Math.toDegrees(Math.acos(
                        Math.max(-1.0, Math.min(1.0, forward / r)))) <= CLEAVE_HALF_ANGLE);
            case LUNGE:
                // Facing (0, 1), a target at (0, 4) is 1.8 from the tip, exactly on the edge.
                double tx = dx - fx * LUNGE_TIP, tz = dz - fz * LUNGE_TIP;
                return Math.sqrt(tx * tx + tz * tz) <= LUNGE_RADIUS + grace;
            case SPIN:
                return r <= SPIN_RADIUS + grace;
            default:
                return false;
        }
    }
}
