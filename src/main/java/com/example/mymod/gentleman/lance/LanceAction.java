package com.example.mymod.gentleman.lance;

/**
 * Every lance pose, with its length in ticks (0 = the pose loops).
 */
public enum LanceAction {
    NONE(0),
    FLICK(9),
    RETURN(9),
    TWIRL(12),
    THRUST(10),
    GRAND_SPIN(15),
    PLANT(15),
    CHARGE(20),
    RIDE_MOUNT(14),
    RIDE_CARRY(0),
    RIDE_RAISE(14),
    RIDE_SLAM(10),
    RIDE_KICK(12),
    GARDEN(50),
    COURT_CALL(30),
    COURT_LEAP(16),
    COURT_STAND(0),
    COURT_WAVE(16),
    COURT_EXIT(16),
    COURT_FINALE(40);

    /** Ticks the pose holds; 0 means it loops. */
    public final int length;

    LanceAction(int length) {
        this.length = length;
    }

    public boolean loops() {
        return length == 0;
    }

    /**
     * An ordinal outside the range falls back to NONE instead of throwing, so a bad value from the
     * network cannot fail here.
     */
    public static LanceAction of(int ordinal) {
        LanceAction[] all = values();
        return ordinal >= 0 && ordinal < all.length ? all[ordinal] : NONE;
    }
}
