package com.example.mymod.kingarmor.legion;

import net.minecraft.world.entity.monster.Skeleton;

/** Rank rules for King's Guard legions. */
public final class LegionManager {
    /**
     * Persistent-data flag of a legion commander. Squad leaders carry only IsGuardLeader, so they
     * lead their squad but use none of the commander techniques.
     */
    public static final String HIGH_RANK_KEY = "fantasyweapons:legion_high_rank";

    private LegionManager() {}

    /**
     * A missing flag reads as false, so guards raised without the key are never commanders.
     */
    public static boolean isHighRank(Skeleton guard) {
        return guard.getPersistentData().m_128471_(HIGH_RANK_KEY);
    }
}
