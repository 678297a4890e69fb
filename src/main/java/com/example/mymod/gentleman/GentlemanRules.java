/*
 * Holds the dungeon's tuning numbers: tick lengths, health, armor, damage, radii, speeds and
 * cooldowns for the knight, its steed and each enemy kind. It also has three pure helpers.
 * blessTip places the blade tip for the bless pose, duelHealth scales duel health with party size,
 * and graceRadius shrinks the grace circle over the defense phase. Nothing here holds state, so
 * the helpers give the same result for the same arguments.
 */
package com.example.mymod.gentleman;

import net.minecraft.world.phys.Vec3;

public final class GentlemanRules {
    /**
     * At 20 game ticks a second, 200 staging ticks is 10 seconds, and the 3600-tick defense phase
     * lasts three minutes.
     */
    public static final int STAGING_TICKS = 200;
    /** Length of the defense phase. */
    public static final int DEFENSE_TICKS = 3600;
    public static final int RESPONSE_TICKS = 400;

    public static final int RISE_TICK = 40;
    public static final int BLOOM_TICK = 240;
    public static final int BLESS_TICKS = 70;
    public static final int BLESS_HEAL_TICK = 44;
    public static final int SALUTE_TICKS = 48;
    public static final int DUEL_OPENING = 118;
    // Blade tip offset from the feet in the bless pose, in the body's frame.
    private static final double TIP_X = -0.328;
    private static final double TIP_Y = 4.893;
    private static final double TIP_Z = -0.292;
    public static final int FINALE_TICKS = 230;

    /**
     * DEFENSE_HEALTH is not scaled by anything in this class, while DUEL_HEALTH is only the
     * one-participant base that duelHealth multiplies.
     */
    public static final double DEFENSE_HEALTH = 500.0;
    /** Base duel health for a single participant. */
    public static final double DUEL_HEALTH = 500.0;
    public static final double DUEL_ARMOR = 20.0;
    public static final double DUEL_TOUGHNESS = 10.0;

    public static final double CHOSEN_HEALTH = 100.0;
    public static final double CHOSEN_ARMOR = 2.0;

    /**
     * Spawns fall in a band 6 wide, from 40 to 46 out from the center.
     */
    public static final double SPAWN_RADIUS_MIN = 40.0;
    public static final double SPAWN_RADIUS_MAX = 46.0;
    public static final double SPAWN_CLEARANCE = 10.0;

    public static final double INTERCEPT_RANGE = 6.0;

    public static final double CAP_PER_EXTRA_PLAYER = 0.35;

    public static final double ELITE_HEALTH = 100.0;
    public static final double ELITE_ARMOR = 8.0;
    public static final double ELITE_TOUGHNESS = 2.0;
    public static final double ELITE_DAMAGE = 9.0;
    public static final double ELITE_METEOR_RANGE = 36.0;
    public static final int ELITE_FIRST_METEOR = 400;
    public static final int ELITE_METEOR_COOLDOWN = 800;
    public static final float ELITE_METEOR_CHANCE = 0.04F;
    public static final int ELITE_SKILL_GAP = 100;
    public static final double ELITE_THRUST_REACH = 11.0;
    public static final double ELITE_THRUST_DAMAGE = 10.0;
    public static final int ELITE_THRUST_COOLDOWN = 160;
    public static final int ELITE_LEAP_COOLDOWN = 240;
    public static final double ELITE_HEAL = 0.05;

    public static final double PILGRIM_HEALTH = 16.0;
    public static final double PILGRIM_SPEED = 0.27;
    public static final double PILGRIM_REACH = 2.4;
    public static final int PILGRIM_WINDUP = 30;
    public static final float PILGRIM_DAMAGE = 14.0F;
    public static final int PILGRIM_RECOVER = 40;
    public static final int PILGRIM_STAGGER = 16;

    public static final double PRIEST_HEALTH = 30.0;
    public static final double PRIEST_SPEED = 0.22;
    public static final double BELL_RADIUS = 10.0;
    public static final int BELL_WINDUP = 24;
    public static final int BELL_COOLDOWN = 200;
    public static final int BELL_HASTE_TICKS = 120;
    public static final double BELL_HASTE = 0.30;

    public static final double WINDMILL_HEALTH = 160.0;
    public static final double WINDMILL_SPEED = 0.13;
    public static final int WINDMILL_WINDUP = 30;
    public static final int WINDMILL_EXPOSED = 70;
    public static final int WINDMILL_COOLDOWN = 80;
    public static final float WINDMILL_SLAM_DAMAGE = 14.0F;
    public static final float WINDMILL_SLAM_KNIGHT_DAMAGE = 16.0F;
    public static final double WINDMILL_SLAM_LENGTH = 6.5;
    public static final double WINDMILL_SLAM_WIDTH = 5.0;
    /** Damage multiplier while the windmill is closed. */
    public static final float WINDMILL_CLOSED_TAKEN = 0.35F;
    /** Damage multiplier while the windmill is exposed. */
    public static final float WINDMILL_EXPOSED_TAKEN = 1.6F;

    public static final double STEED_CHARGE_STEP = 0.25;
    public static final double STEED_GALLOP_SPEED = 0.80;
    public static final double STEED_WALK_SPEED = 0.22;
    public static final double STEED_ENTRY_RADIUS = 44.0;
    public static final double STEED_REAR_OFFSET = 2.6;
    public static final double STEED_TRAMPLE_WIDTH = 1.9;
    public static final float STEED_TRAMPLE_DAMAGE = 4.0F;
    public static final double STEED_TRAMPLE_KNOCKBACK = 1.1;
    public static final double STEED_STOMP_RADIUS = 7.5;
    public static final float STEED_STOMP_DAMAGE = 6.0F;
    public static final double STEED_STOMP_KNOCKBACK = 1.8;
    public static final double STEED_STATION_DISTANCE = 40.0;

    /** Grace radius at the start of the defense, shrinking to the end value
     *  at the final defense tick. */
    public static final double GRACE_RADIUS_START = 30.0;
    /**
     * Read by graceRadius as the radius from tick DEFENSE_TICKS onward.
     */
    public static final double GRACE_RADIUS_END = 4.0;
    public static final double GRACE_SLOW = 0.40;
    public static final int DROWN_FROM = 1400;

    /**
     * Only static members live here, so no instance is made.
     */
    private GentlemanRules() {}

    /** World position of the blade tip in the bless pose, rotated by the
     *  body yaw around the feet. */
    public static Vec3 blessTip(Vec3 feet, float bodyYaw) {
        // Negating the yaw turns the body-frame tip offset into world axes around the vertical,
        // and the height stays TIP_Y. At bodyYaw 0 the offset is (-0.328, 4.893, -0.292). At 90,
        // cos is 0 and sin is -1, giving (0.292, 4.893, -0.328).
        double yaw = Math.toRadians(-bodyYaw);
        double cos = Math.cos(yaw);
        double sin = Math.sin(yaw);
        return feet.m_82520_(
                TIP_X * cos + TIP_Z * sin,
                TIP_Y,
                -TIP_X * sin + TIP_Z * cos);
    }

    /** Duel health, raised by 40% for each locked participant beyond the first. */
    public static double duelHealth(int lockedParticipants) {
        // Zero or one participant yields the base 500; three give 500 × (1 + 0.4 × 2) = 900.
        return DUEL_HEALTH * (1.0 + 0.4 * Math.max(0, lockedParticipants - 1));
    }

    public static double graceRadius(double defenseTicks) {
        // Progress is clamped to 0..1, so negative ticks keep 30 and ticks past 3600 keep 4. At
        // 1800 ticks progress is 0.5 and the radius is 30 − 26 × 0.5 = 17.
        double progress = Math.max(0.0, Math.min(1.0, defenseTicks / DEFENSE_TICKS));
        return GRACE_RADIUS_START
                + (GRACE_RADIUS_END - GRACE_RADIUS_START) * progress;
    }
}
