// Stand-in for Minecraft's GoalSelector: just what this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/** Goals by priority; each tick running goals that may no longer go on stop, free goals start, running goals tick. */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> lockedFlags = new EnumMap<>(Goal.Flag.class);
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    /**
     * The same goal added twice gives two entries here, because the wrappers compare by identity.
     */
    public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void m_262460_(Predicate<Goal> filter) {
        availableGoals.removeIf(wrapped -> {
            if (!filter.test(wrapped.m_26015_())) return false;
            if (wrapped.m_7620_()) wrapped.m_8041_();
            return true;
        });
        lockedFlags.values().removeIf(w -> !availableGoals.contains(w));
    }

    public void m_25363_(Goal goal) { m_262460_(g -> g == goal); }

    public Set<WrappedGoal> m_148105_() { return availableGoals; }

    public void m_25373_() {
        for (WrappedGoal goal : List.copyOf(availableGoals)) {
            if (goal.m_7620_() && (blocked(goal) || !goal.m_8045_())) goal.m_8041_();
        }
        lockedFlags.entrySet().removeIf(e -> !e.getValue().m_7620_());
        List<WrappedGoal> sorted = new ArrayList<>(availableGoals);
        // Starts are tried in priority order here; the game tries them in the order the goals were
        // added.
        sorted.sort((a, b) -> Integer.compare(a.m_26012_(), b.m_26012_()));
        for (WrappedGoal goal : sorted) {
            if (goal.m_7620_() || blocked(goal) || !canReplaceAll(goal) || !goal.m_8036_()) continue;
            for (Goal.Flag flag : goal.m_7684_()) {
                WrappedGoal old = lockedFlags.get(flag);
                if (old != null && old != goal) old.m_8041_();
                lockedFlags.put(flag, goal);
            }
            goal.m_8056_();
        }
        for (WrappedGoal goal : List.copyOf(availableGoals)) {
            if (goal.m_7620_()) goal.m_8037_();
        }
    }

    private boolean blocked(WrappedGoal goal) {
        for (Goal.Flag flag : goal.m_7684_()) if (disabledFlags.contains(flag)) return true;
        return false;
    }

    private boolean canReplaceAll(WrappedGoal goal) {
        for (Goal.Flag flag : goal.m_7684_()) {
            WrappedGoal holder = lockedFlags.get(flag);
            if (holder != null && holder != goal && !holder.m_26002_(goal)) return false;
        }
        return true;
    }

    public void m_25355_(Goal.Flag flag) { disabledFlags.add(flag); }
    public void m_25374_(Goal.Flag flag) { disabledFlags.remove(flag); }

    public void m_25360_(Goal.Flag flag, boolean enabled) {
        if (enabled) m_25374_(flag);
        else m_25355_(flag);
    }
}
