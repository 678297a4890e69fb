package com.example.mymod.gentleman;

/**
 * Names of the sides a bar can show.
 */
public final class GentlemanSides {

    public static final String PLAYERS = "players";
    public static final String ENEMIES = "enemies";
    /** Resolves to {@link #PLAYERS} outside the duel and victory. */
    public static final String KNIGHT = "knight";

    private GentlemanSides() {
    }

    public static boolean known(String side) {
        return PLAYERS.equals(side) || ENEMIES.equals(side) || KNIGHT.equals(side);
    }

    /**
     * Maps a side tag to the side it stands for in the given phase; null for an
     * unknown tag.
     */
    public static String resolve(String side, GentlemanRun.Phase phase) {
        // Checked first so an unknown tag is never passed through as if it were a side.
        if (!known(side)) {
            return null;
        }
        if (!KNIGHT.equals(side)) {
            return side;
        }
        // Outside the duel the knight tag is drawn with the players.
        return phase == GentlemanRun.Phase.DUEL || phase == GentlemanRun.Phase.VICTORY
            ? KNIGHT : PLAYERS;
    }
}
