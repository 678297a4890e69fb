package com.example.mymod.kingarmor.boss.court;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Everything the court remembers about one player, stored under {@link #KEY} in a persistent tag.
 */
public final class CourtMemory {
    public static final String KEY = "fantasyweapons:ember_court";

    /** Upper bound for familiarity. */
    public static final int MAX_FAMILIARITY = 12;

    private final CompoundTag tag;

    private CourtMemory(CompoundTag tag) {
        this.tag = tag;
    }

    public static CourtMemory of(CompoundTag persistent) {
        // 10 is the compound tag type id
        if (!persistent.m_128425_(KEY, Tag.TAG_COMPOUND)) persistent.m_128365_(KEY, new CompoundTag());
        return new CourtMemory(persistent.m_128469_(KEY));
    }

    // --- Visits --------------------------------------------------------------

    public int visits() {
        return tag.m_128451_("visits");
    }

    /** Starts a new visit and returns its number. */
    public int beginVisit() {
        // An absent count reads as 0, so the first visit is 1.
        int visit = visits() + 1;
        tag.m_128405_("visits", visit);
        return visit;
    }

    // --- Familiarity, per actor ----------------------------------------------

    public int familiarity(CourtActor actor) {
        return sub("fam").m_128451_(actor.id);
    }

    public void addFamiliarity(CourtActor actor, int amount) {
        CompoundTag fam = sub("fam");
        // Kept within 0 to MAX_FAMILIARITY; for example 11 plus 3 stores 12, and 1 minus 5 stores
        // 0.
        fam.m_128405_(actor.id, Math.max(0, Math.min(MAX_FAMILIARITY, fam.m_128451_(actor.id) + amount)));
    }

    // --- Shared state --------------------------------------------------------

    public boolean flag(String name) {
        return sub("flags").m_128471_(name);
    }

    public void setFlag(String name) {
        sub("flags").m_128379_(name, true);
    }

    public boolean seen(String id) {
        return sub("seen").m_128471_(id);
    }

    public void markSeen(String id) {
        sub("seen").m_128379_(id, true);
    }

    /** The counter value when this topic was last heard; 0 if never. */
    public long heardAt(String topic) {
        return sub("heard").m_128454_(topic);
    }

    /**
     * Stamps the topic with an ever-increasing counter, so a more recently heard topic has a larger
     * value.
     */
    public void markHeard(String topic) {
        // Held in the memory itself, so stamps keep rising across visits.
        long n = tag.m_128454_("heard_n") + 1;
        tag.m_128356_("heard_n", n);
        sub("heard").m_128356_(topic, n);
    }

    // Talks and gifts are tracked once per visit.

    public boolean talkedThisVisit(CourtActor actor) {
        // Stores the visit number rather than a boolean, so a new visit resets it without clearing
        // anything; before any visit, this is never true.
        return sub("talked").m_128451_(actor.id) == visits() && visits() > 0;
    }

    /** @return whether this was the first talk of this visit. */
    public boolean markTalked(CourtActor actor) {
        if (talkedThisVisit(actor)) return false;
        // The first talk of a visit also raises familiarity by one, and only once.
        sub("talked").m_128405_(actor.id, visits());
        addFamiliarity(actor, 1);
        return true;
    }

    public boolean giftedThisVisit(CourtActor actor) {
        return sub("gifted").m_128451_(actor.id) == visits() && visits() > 0;
    }

    public void markGifted(CourtActor actor) {
        if (giftedThisVisit(actor)) return;
        sub("gifted").m_128405_(actor.id, visits());
        addFamiliarity(actor, 1);
    }

    // Pebble game tally.
    public int pebbleWins() {
        return tag.m_128451_("pebble_win");
    }

    public int pebbleLosses() {
        return tag.m_128451_("pebble_lose");
    }

    public void recordPebble(boolean won) {
        String key = won ? "pebble_win" : "pebble_lose";
        tag.m_128405_(key, tag.m_128451_(key) + 1);
    }

    private CompoundTag sub(String name) {
        // Creates a missing sub-tag so reads never return a detached empty tag, and writes land in
        // the stored memory.
        if (!tag.m_128425_(name, Tag.TAG_COMPOUND)) tag.m_128365_(name, new CompoundTag());
        return tag.m_128469_(name);
    }
}
