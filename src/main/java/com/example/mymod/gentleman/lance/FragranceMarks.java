package com.example.mymod.gentleman.lance;

import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fragrance stacks kept in the mob's persistent data, one expiring entry per giving player,
 * so each player only sees their own stacks.
 */
final class FragranceMarks {
    static final String KEY = "fantasyweapons:fragrance";

    private FragranceMarks() {
    }

    /** The giver's live stacks on the target; expired marks are pruned on the next write. */
    static int stacks(LivingEntity marked, UUID giver, long now) {
        // An absent key reads as an empty tag, so a mob with no marks reaches the early return.
        CompoundTag all = marked.getPersistentData().m_128469_(KEY);
        if (all.m_128456_()) {
            return 0;
        }
        CompoundTag mark = all.m_128469_(giver.toString());
        // A mark whose expiry time is not after now counts as zero stacks, even if it has not been
        // pruned yet.
        return mark.m_128454_("u") > now ? mark.m_128451_("s") : 0;
    }

    /** One hit: the new stack count, renewing the giver's timer here. */
    static int add(LivingEntity marked, UUID giver, long now) {
        CompoundTag root = marked.getPersistentData();
        CompoundTag all = root.m_128469_(KEY);
        // Reads the current count before the giver's entry is replaced, so an expired mark starts
        // again from zero.
        int stacks = LanceRules.fragranceAfterHit(stacks(marked, giver, now));
        CompoundTag mark = new CompoundTag();
        mark.m_128405_("s", stacks);
        // Each hit resets this giver's expiry to 600 ticks from now.
        mark.m_128356_("u", now + LanceRules.FRAGRANCE_TICKS);
        all.m_128365_(giver.toString(), mark);
        // prune the expired marks from every giver so they do not accumulate
        for (String key : List.copyOf(all.m_128431_())) {
            if (all.m_128469_(key).m_128454_("u") <= now) {
                all.m_128473_(key);
            }
        }
        // Writes the tag back so that the first mark also lands in the persistent data.
        root.m_128365_(KEY, all);
        return stacks;
    }
}
