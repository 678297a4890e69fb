package com.example.mymod.gentleman.lance;

/**
 * The attacking poses: hit schedule, hit shape and reach, and parry window of each one.
 */
public enum LanceMove {
    //             pose              hits    shape  reach spread mult KB   lift step   parry
    FLICK(LanceAction.FLICK, new int[] { 3 }, Shape.ARC, 5.85, 75.0, 0.55, 0.0, 0.0, 0.0, -1, -1),
    RETURN(LanceAction.RETURN, new int[] { 3 }, Shape.ARC, 6.15, 85.0, 0.55, 0.0, 0.0, 0.0, -1, -1),
    /**
     * Hits at ticks 3 and 8; the parry window covers ticks 3 to 9 inclusive.
     */
    TWIRL(LanceAction.TWIRL, new int[] { 3, 8 }, Shape.CIRCLE, 4.95, 180.0, 0.35, 0.0, 0.0, 0.0, 3, 9),
    THRUST(LanceAction.THRUST, new int[] { 4 }, Shape.LINE, 7.8, 1.1, 0.8, 0.0, 0.0, 0.45, -1, -1),
    GRAND_SPIN(LanceAction.GRAND_SPIN, new int[] { 7 }, Shape.CIRCLE, 6.75, 180.0, 0.90, 0.95, 0.12, 0.12, -1, -1),
    PLANT(LanceAction.PLANT, new int[] { 8 }, Shape.FRONT_CIRCLE, 5.4, 2.7, 1.1, 0.7, 0.45, 0.0, 6, 11);

    public enum Shape { ARC, CIRCLE, LINE, FRONT_CIRCLE }

    public final LanceAction action;
    public final int[] hits;
    public final Shape shape;
    /** Reach in blocks. */
    public final double reach;
    /** Arc: half-angle in degrees. Line: lateral half-width. Front circle: forward offset of the patch. */
    public final double spread;
    public final double multiplier;
    public final double knockback;
    public final double lift;
    public final double step;
    public final int parryFrom;
    public final int parryTo;

    LanceMove(LanceAction action, int[] hits, Shape shape, double reach, double spread,
            double multiplier, double knockback, double lift, double step, int parryFrom, int parryTo) {
        this.action = action;
        this.hits = hits;
        this.shape = shape;
        this.reach = reach;
        this.spread = spread;
        this.multiplier = multiplier;
        this.knockback = knockback;
        this.lift = lift;
        this.step = step;
        this.parryFrom = parryFrom;
        this.parryTo = parryTo;
    }

    public int length() {
        return action.length;
    }

    public boolean hitsAt(int tick) {
        for (int h : hits) {
            if (h == tick) {
                return true;
            }
        }
        return false;
    }

    /** Whether this tick lies in the move's parry window. */
    public boolean parriesAt(int tick) {
        // A negative start means the move has no parry window.
        return parryFrom >= 0 && tick >= parryFrom && tick <= parryTo;
    }

    public LanceMove next() {
        LanceMove[] all = values();
        // Wraps from the last move back to FLICK.
        return all[(ordinal() + 1) % all.length];
    }

    /**
     * Whether a target at the given offset is inside the shape, grown by the target's own
     * half-width so overlap decides rather than the footprint centre.
     */
    public boolean inShape(double dx, double dz, double fx, double fz, double halfWidth) {
        double distance = Math.sqrt(dx * dx + dz * dz);
        switch (shape) {
            case CIRCLE:
            case FRONT_CIRCLE:
                double cx = dx;
                double cz = dz;
                if (shape == Shape.FRONT_CIRCLE) {
                    // The circle's centre is moved forward by the spread along the facing, which
                    // must be a unit vector.
                    cx -= fx * spread;
                    cz -= fz * spread;
                }
                return Math.sqrt(cx * cx + cz * cz) - halfWidth <= reach;
            case LINE:
                double along = dx * fx + dz * fz;
                double across = Math.abs(dx * fz - dz * fx);
                // Reaches up to 0.5 blocks behind the player, and the line's width is measured
                // across the facing.
                return along >= -0.5 && along - halfWidth <= reach && across - halfWidth <= spread;
            default:
                if (distance - halfWidth > reach) {
                    return false;
                }
                if (distance < 0.8) {
                    return true; // close enough to be hit whatever the facing
                }
                double cos = (dx * fx + dz * fz) / distance;
                // widen the arc by the target's angular half-width
                double allowed = Math.toRadians(spread) + Math.atan2(halfWidth, distance);
                // Capped at pi, so a spread of 180 or more hits all around.
                return cos >= Math.cos(Math.min(Math.PI, allowed));
        }
    }
}
