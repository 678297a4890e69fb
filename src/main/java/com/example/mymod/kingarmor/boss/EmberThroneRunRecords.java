/*
 * Keeps per-player Ember Throne run data in the player's persisted NBT under one compound: best
 * clear times keyed by run conditions, a clear count, the highest malice cleared and a solo flag.
 * The public methods look up that compound from the player and pass it to package-level overloads
 * that hold the logic. Those overloads take a bare CompoundTag, so they run without a live player.
 * When reading standing, external evidence of a clear (an advancement or a stored solo clear) is
 * folded in so older saves without the counter still show progress.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.YingJie.AdvancementHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class EmberThroneRunRecords {
    private static final String ROOT = "fantasyweapons:ember_throne_times";
    private static final String CLEARS = "clears";
    private static final String BEST_MALICE = "best_malice";
    private static final String SOLO = "solo";
    private EmberThroneRunRecords() {}

    /**
     * Difficulty and malice must each be 0–3, or the constructor throws before any field is set.
     */
    public record Conditions(boolean hardcore, int difficulty, boolean banner, int malice) {
        public Conditions(boolean hardcore, int difficulty, boolean banner, int malice) {
            if(difficulty < 0 || difficulty > 3 || malice < 0 || malice > 3) {
                throw new IllegalArgumentException("Invalid Ember Throne conditions");
            }
            this.hardcore = hardcore;
            this.difficulty = difficulty;
            this.banner = banner;
            this.malice = malice;
        }

        /**
         * Builds the tag key for best times, e.g. hardcore on, difficulty 2, no banner, malice 3
         * gives "v1_h1_d2_b0_m3", so each combination keeps its own record.
         */
        public String key() {
            return "v1_h" + (hardcore ? 1 : 0) + "_d" + difficulty + "_b" + (banner ? 1 : 0) + "_m" + malice;
        }
    }

    public record Result(long elapsedTicks, long bestTicks, boolean newRecord) {}

    public record Standing(int clears, int bestMalice, boolean solo) {
        public static final Standing NONE = new Standing(0, 0, false);
    }

    public static Result finish(ServerPlayer player, Conditions conditions, long elapsedTicks) {
        return updateBest(records(player), conditions, elapsedTicks);
    }

    /**
     * A stored value of 0 or below counts as no record yet, so the first finish always wins. With
     * a stored 1200 and a finish at 1100 the best becomes 1100; a finish at 1300 keeps 1200 and
     * writes nothing.
     */
    static Result updateBest(CompoundTag records, Conditions conditions, long elapsedTicks) {
        if(elapsedTicks < 0L) throw new IllegalArgumentException("Negative run time");
        String key = conditions.key();
        long previous = records.m_128454_(key);
        boolean newRecord = previous <= 0L || elapsedTicks < previous;
        long best = newRecord ? elapsedTicks : previous;
        if(newRecord) records.m_128356_(key, best);
        return new Result(elapsedTicks, best, newRecord);
    }

    public static void recordClear(ServerPlayer player, int malice, boolean solo) {
        recordClear(records(player), malice, solo);
    }

    /**
     * Malice is clamped to 0–3 before it is compared, so malice 5 records as 3. Best malice only
     * rises, and the solo flag is only ever set here, never cleared.
     */
    static void recordClear(CompoundTag records, int malice, boolean solo) {
        records.m_128405_(CLEARS, Math.max(0, records.m_128451_(CLEARS)) + 1);
        records.m_128405_(BEST_MALICE, Math.max(records.m_128451_(BEST_MALICE), Math.max(0, Math.min(3, malice))));
        if(solo) records.m_128379_(SOLO, true);
    }

    public static Standing standing(ServerPlayer player) {
        return standing(records(player), AdvancementHelper.hasAdvancementPath(player, "boss_battles/ember_throne_first_clear"), EmberThroneEpilogueManager.hasSoloClear(player));
    }

    /**
     * A player with no counted clears but with the first-clear advancement or a stored solo clear
     * is shown as having one clear.
     */
    static Standing standing(CompoundTag records, boolean advancedClear, boolean persistedSolo) {
        int clears = Math.max(0, records.m_128451_(CLEARS));
        if(clears == 0 && (advancedClear || persistedSolo)) clears = 1;
        return new Standing(
                clears,
                Math.max(0, Math.min(3, records.m_128451_(BEST_MALICE))),
                records.m_128471_(SOLO) || persistedSolo);
    }

    /**
     * A compound read by this lookup is a new, unattached tag when the key is missing; putting it
     * back attaches it so later writes to the returned tag are saved with the player.
     */
    private static CompoundTag records(Player player) {
        CompoundTag persistent = player.getPersistentData().m_128469_("PlayerPersisted");
        player.getPersistentData().m_128365_("PlayerPersisted", persistent);
        CompoundTag records = persistent.m_128469_(ROOT);
        persistent.m_128365_(ROOT, records);
        return records;
    }
}
