/*
 * Holds the fixed script as one list of cues, each pinned to a phase and a tick counted from the
 * start of that phase. The list runs through five phases in the order staging, defense, response,
 * duel and victory, and within each phase the ticks rise.
 */
package com.example.mymod.gentleman;

import java.util.List;

/**
 * The scripted dialogue: each {@link Cue} names a line, the phase and the
 * tick within that phase it belongs to, whether it is narration, and how
 * long it stays.
 */
final class GentlemanLines {
    /**
     * A plain value record; all five parts are fixed when it is built.
     */
    record Cue(GentlemanRun.Phase phase, int tick, String id, boolean narration, int stay) {}

    /**
     * List.of makes the list unmodifiable and rejects null entries. Ticks restart with each phase,
     * so DEFENSE 10 follows STAGING 145. Six cues are narration: arrive, dusk_shadow, loom, flood,
     * done and dawn. A stay can run past the next cue: arrive at 20 with stay 70 reaches 90, after
     * greet at 80.
     */
    static final List<Cue> TIMELINE = List.of(
            new Cue(GentlemanRun.Phase.STAGING, 20, "arrive", true, 70),
            new Cue(GentlemanRun.Phase.STAGING, 80, "greet", false, 60),
            new Cue(GentlemanRun.Phase.STAGING, 145, "ask", false, 70),
            new Cue(GentlemanRun.Phase.DEFENSE, 10, "prayer_begin", false, 70),
            new Cue(GentlemanRun.Phase.DEFENSE, 400, "banners", false, 70),
            new Cue(GentlemanRun.Phase.DEFENSE, 900, "never_finished", false, 90),
            new Cue(GentlemanRun.Phase.DEFENSE, 1400, "dusk_shadow", true, 70),
            new Cue(GentlemanRun.Phase.DEFENSE, 1500, "dont_look", false, 70),
            new Cue(GentlemanRun.Phase.DEFENSE, 2000, "chosen", false, 110),
            new Cue(GentlemanRun.Phase.DEFENSE, 2400, "midnight", false, 80),
            new Cue(GentlemanRun.Phase.DEFENSE, 2600, "loom", true, 70),
            new Cue(GentlemanRun.Phase.DEFENSE, 3000, "flood", true, 60),
            new Cue(GentlemanRun.Phase.DEFENSE, 3080, "hold", false, 80),
            new Cue(GentlemanRun.Phase.DEFENSE, 3320, "almost", false, 60),
            new Cue(GentlemanRun.Phase.DEFENSE, 3440, "last_words", false, 110),
            new Cue(GentlemanRun.Phase.RESPONSE, 2, "done", true, 60),
            new Cue(GentlemanRun.Phase.RESPONSE, 136, "light", false, 40),
            new Cue(GentlemanRun.Phase.RESPONSE, 176, "her", false, 50),
            new Cue(GentlemanRun.Phase.RESPONSE, 290, "heard", false, 64),
            new Cue(GentlemanRun.Phase.RESPONSE, 350, "thanks", false, 48),
            new Cue(GentlemanRun.Phase.DUEL, 74, "salute", false, 70),
            new Cue(GentlemanRun.Phase.VICTORY, 12, "yield", false, 50),
            new Cue(GentlemanRun.Phase.VICTORY, 72, "never_heard", false, 52),
            new Cue(GentlemanRun.Phase.VICTORY, 132, "thank_you", false, 70),
            new Cue(GentlemanRun.Phase.VICTORY, 224, "dawn", true, 110)
    );

    private GentlemanLines() {}
}
