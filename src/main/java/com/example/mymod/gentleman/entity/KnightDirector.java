package com.example.mymod.gentleman.entity;

/**
 * The Gentleman Knight's brain: decides which move, if any, fits this moment. Pure — it sees only a
 * {@link Reading} of the situation and returns a {@link Skill}, with no entity, level, or registry access.
 */
public final class KnightDirector {

    public static final int SPACING = 120;
    public static final double ROSE_HASTE = 0.6;
    public static final double ROSE_THRESHOLD = 0.3;

    /** The knight's moves. */
    public enum Skill { NONE, VOW, COURT, HELM, CHALLENGE, CHARGE, RIDE }

    /** Delay before a skill's first cast, in ticks. */
    public static int first(Skill skill) {
        return switch (skill) {
            case COURT -> 400;
            case CHARGE -> 200;
            case HELM -> 240;
            case CHALLENGE -> 500;
            case RIDE -> 300;
            default -> 0;
        };
    }

    /** Per-skill cooldown, in ticks. */
    public static int cooldown(Skill skill) {
        return switch (skill) {
            case COURT -> 900;      // 45s
            case HELM -> 600;       // 30s
            case CHALLENGE -> 900;
            case CHARGE -> 400;     // 20s
            case RIDE -> 550;       // 27.5s
            default -> 0;
        };
    }

    /** Everything the choice depends on — a snapshot of one situation. */
    public record Reading(
            double health,           // current health fraction
            boolean vowed,           // VOW already spent
            boolean crowded,
            boolean spaced,
            boolean courtReady, boolean chargeReady,
            boolean helmReady, boolean challengeReady, boolean rideReady,
            double rangedShare,
            double rangedDamage,
            double topShare,
            int guardians,
            double targetDistance,
            double spread
    ) {}

    private KnightDirector() {
    }

    /** The move for this moment, checked in priority order; {@code roll} breaks the random choices. */
    public static Skill choose(Reading r, double roll) {
        // Low health: VOW before anything else, once.
        if (!r.vowed() && r.health() <= ROSE_THRESHOLD) return Skill.VOW;

        // Crowding takes COURT ahead of the spacing rule.
        if (r.crowded() && r.courtReady()) return Skill.COURT;

        // Nothing else is offered until spaced.
        if (!r.spaced()) return Skill.NONE;

        if (r.helmReady() && r.rangedShare() >= 0.55 && r.rangedDamage() >= 18) return Skill.HELM;
        if (r.challengeReady() && r.topShare() >= 0.5 && r.guardians() >= 1) return Skill.CHALLENGE;
        boolean far = r.targetDistance() >= 9;
        // When far and CHARGE is also ready, half the rolls skip RIDE so CHARGE can be chosen.
        if (r.rideReady() && (r.spread() >= 6 || r.targetDistance() >= 7) && !(far && r.chargeReady() && roll < 0.5)) return Skill.RIDE;
        if (r.chargeReady() && far) return Skill.CHARGE;
        if (r.courtReady()) return Skill.COURT;
        // Later choices share one roll, so their odds overlap rather than being independent.
        if (r.rideReady() && roll < 0.7) return Skill.RIDE;
        if (r.challengeReady() && roll < 0.5) return Skill.CHALLENGE;
        if (r.chargeReady() && r.targetDistance() >= 6) return Skill.CHARGE;

        return Skill.NONE;
    }
}
