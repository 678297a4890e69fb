package com.example.mymod.gentleman.defense;

import com.example.mymod.gentleman.GentlemanRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The assault's pacing numbers and seeded rolls, kept free of level access.
 *  {@link GentlemanEnemies} dresses and places what this rolls. */
public final class GentlemanWaves {

    /** The besieger kinds the rolls choose between. */
    public enum Kind { ZOMBIE, HUSK, SKELETON, WITHER_SKELETON, BANNER_ARMY }

    /** A pacing segment, starting at {@code fromSecond} of the assault. */
    public record Segment(int fromSecond, int cap, int interval, int batch, double armorChance,
            double speed, double damage, double health, int elites, int[] weights) {}

    /** The escalation table. */
    public static final List<Segment> SEGMENTS = List.of(
        new Segment(0, 10, 40, 4, 0.30, 1.00, 5, 20, 0, new int[] {5, 3, 2, 0, 0}),
        new Segment(20, 16, 30, 4, 0.45, 1.08, 6, 24, 0, new int[] {3, 3, 3, 1, 0}),
        new Segment(70, 24, 22, 6, 0.65, 1.18, 7, 28, 2, new int[] {2, 1, 3, 3, 2}),
        new Segment(120, 32, 18, 8, 0.85, 1.30, 8, 32, 3, new int[] {1, 0, 2, 2, 6}),
        new Segment(150, 40, 12, 10, 0.95, 1.40, 9, 36, 4, new int[] {0, 0, 2, 2, 8})
    );

    /** The seconds of the assault at which surges fire. */
    public static final int[] SURGES = {125, 140, 152, 162, 170, 176};
    /** The surge besiegers' health. */
    public static final double SURGE_HEALTH = 22;
    /** Ticks between elite spawns. */
    public static final int ELITE_RESPAWN = 240;

    /** The surge's size for a party: eight besiegers, plus three per player past
     *  the first. */
    public static int surgeSize(int players) {
        // Four players give 8 + 9 = 17 besiegers.
        return 8 + 3 * Math.max(0, players - 1);
    }

    /** The surge scheduled at this elapsed time, or -1; matched by exact tick so
     *  each surge fires once. */
    public static int surgeAt(long elapsedTicks) {
        for (int i = 0; i < SURGES.length; i++) {
            // Surge seconds become ticks at 20 per second; 125 seconds matches only tick 2500, so
            // a skipped tick misses that surge.
            if (elapsedTicks == SURGES[i] * 20L) return i;
        }
        return -1;
    }

    /** The earliest tick of the next elite, or -1 until the first comes due. */
    private long nextElite = -1;
    /**
     * One seeded generator drives every roll, so the same seed with the same call order repeats
     * the assault.
     */
    private final Random random;
    private long nextBatch;

    public GentlemanWaves(long seed) {
        this.random = new Random(seed);
    }

    /**
     * The last segment whose start has passed wins; this relies on SEGMENTS being in ascending
     * start order.
     */
    public static Segment segment(long elapsedTicks) {
        Segment current = SEGMENTS.get(0);
        for (Segment segment : SEGMENTS) {
            if (elapsedTicks >= segment.fromSecond() * 20L) current = segment;
        }
        return current;
    }

    /** The alive cap: the segment's cap, raised by 35% per player past the first. */
    public static int cap(Segment segment, int players) {
        // Three players on a cap of 24 give round(24 × 1.7) = 41.
        return (int) Math.round(segment.cap() * (1.0 + GentlemanRules.CAP_PER_EXTRA_PLAYER * Math.max(0, players - 1)));
    }

    /** The besiegers due this tick, clamped to the room left under the cap;
     *  empty between batches and outside the assault's 3600 ticks. */
    public List<Kind> due(long elapsedTicks, int alive, int players) {
        // The first call at or after tick 0 always fires, since nextBatch starts at 0.
        if (elapsedTicks < 0 || elapsedTicks >= GentlemanRules.DEFENSE_TICKS || elapsedTicks < nextBatch) return List.of();
        Segment segment = segment(elapsedTicks);
        // The next batch is scheduled even when the room is zero, so a full field waits a whole
        // interval rather than retrying every tick.
        nextBatch = elapsedTicks + segment.interval();
        int room = cap(segment, players) - alive;
        // Batch size is 1 to batch inclusive; a negative room (over the cap) makes count negative
        // and the loop adds nothing.
        int count = Math.min(room, 1 + random.nextInt(segment.batch()));
        List<Kind> out = new ArrayList<>();
        for (int i = 0; i < count; i++) out.add(pick(segment));
        return out;
    }

    /** The elite cap for this segment: its count (zero means none), one more for a
     *  party of four or more. */
    public static int eliteCap(Segment segment, int players) {
        // Segments with no elites stay at zero however large the party.
        return segment.elites() == 0 ? 0 : segment.elites() + (players >= 4 ? 1 : 0);
    }

    /** True when the next elite may spawn: a free slot under the cap and the elite
     *  clock past its reservation, which is advanced on approval. */
    public boolean eliteDue(long elapsedTicks, int aliveElites, int players) {
        if (elapsedTicks < 0 || elapsedTicks >= GentlemanRules.DEFENSE_TICKS) return false;
        if (aliveElites >= eliteCap(segment(elapsedTicks), players)) return false;
        // Before any approval, nextElite is -1 and only the cap gates the first elite.
        if (nextElite >= 0 && elapsedTicks < nextElite) return false;
        nextElite = elapsedTicks + ELITE_RESPAWN;
        return true;
    }

    // Specials: a separate roster outside the alive cap, each kind paced by its
    // own clock.

    /** The special kinds. */
    public enum Special { PILGRIM, PRIEST, WINDMILL }

    /** Per-segment caps, indexed by segment then special kind. */
    private static final int[][] SPECIAL_CAPS = {
            {2, 0, 0}, {3, 1, 0}, {3, 2, 1}, {4, 2, 2}, {4, 3, 2}};

    /** Ticks between spawns of each special kind. */
    private static final int[] SPECIAL_GAP = {120, 240, 400};
    /** The earliest tick each special kind may appear. */
    private static final int[] SPECIAL_FIRST = {200, 400, 1400};

    private final long[] nextSpecial = {-1, -1, -1};

    /** The cap for a special at this elapsed time: the segment's cap plus a party
     *  bonus. Zero means the kind has not joined yet. */
    public static int specialCap(Special kind, long elapsedTicks, int players) {
        // Looks the segment up by identity in SEGMENTS, so rows of SPECIAL_CAPS must stay aligned
        // with the table's order.
        int base = SPECIAL_CAPS[SEGMENTS.indexOf(segment(elapsedTicks))][kind.ordinal()];
        if (base == 0) return 0;
        return base + switch (kind) {
            // Pilgrims gain one per two players past the first: five players add two.
            case PILGRIM -> Math.max(0, players - 1) / 2;
            case PRIEST -> players >= 4 ? 1 : 0;
            case WINDMILL -> players >= 5 ? 1 : 0;
        };
    }

    /** True when the special may spawn: past its first tick, a free slot, and its
     *  own clock past its reservation, which is advanced on approval. */
    public boolean specialDue(Special kind, long elapsedTicks, int alive, int players) {
        int i = kind.ordinal();
        if (elapsedTicks < SPECIAL_FIRST[i] || elapsedTicks >= GentlemanRules.DEFENSE_TICKS) return false;
        if (alive >= specialCap(kind, elapsedTicks, players)) return false;
        if (nextSpecial[i] >= 0 && elapsedTicks < nextSpecial[i]) return false;
        nextSpecial[i] = elapsedTicks + SPECIAL_GAP[i];
        return true;
    }

    /** True when a besieger at this segment rolls the armour piece. */
    public boolean rollArmor(Segment segment) {
        return random.nextDouble() < segment.armorChance();
    }

    /** A random arrival angle (radians) on the spawn ring. */
    public double nextAngle() {
        return random.nextDouble() * Math.PI * 2;
    }

    /** A random spawn radius between 40 and 46 blocks. */
    public double nextRadius() {
        return GentlemanRules.SPAWN_RADIUS_MIN + random.nextDouble() * 6.0;
    }

    private Kind pick(Segment segment) {
        int total = 0;
        for (int w : segment.weights()) total += w;
        // The weights must sum to more than zero, or nextInt throws.
        int roll = random.nextInt(total);
        for (Kind kind : Kind.values()) {
            roll -= segment.weights()[kind.ordinal()];
            if (roll < 0) return kind;
        }
        // Reached only if the weights array is shorter than the Kind enum.
        return Kind.ZOMBIE;
    }
}
