// Stand-in for Minecraft's AdvancementProgress: just what this mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    /**
     * Each criterion is only a done flag here; Minecraft tracks progress for each criterion,
     * including when it was obtained.
     */
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();
    private String[][] requirements = new String[0][];

    public void m_8198_(Map<String, Criterion> criteria, String[][] requirements) {
        this.criteria.keySet().retainAll(criteria.keySet());
        for (String name : criteria.keySet()) this.criteria.putIfAbsent(name, false);
        this.requirements = requirements;
    }

    public boolean m_8193_() {
        if (requirements.length == 0) return false;
        for (String[] group : requirements) {
            boolean any = false;
            for (String name : group) any |= criteria.getOrDefault(name, false);
            if (!any) return false;
        }
        return true;
    }

    public boolean m_8196_(String criterion) {
        if (!criteria.containsKey(criterion) || criteria.get(criterion)) return false;
        criteria.put(criterion, true);
        return true;
    }

    public boolean m_8197_(String criterion) { return criteria.getOrDefault(criterion, false); }

    public Iterable<String> m_8219_() {
        List<String> remaining = new ArrayList<>();
        criteria.forEach((name, done) -> { if (!done) remaining.add(name); });
        return remaining;
    }
}
