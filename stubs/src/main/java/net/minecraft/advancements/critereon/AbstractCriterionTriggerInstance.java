// Stand-in for Minecraft's AbstractCriterionTriggerInstance: just what this mod calls.
package net.minecraft.advancements.critereon;

import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.resources.ResourceLocation;

public abstract class AbstractCriterionTriggerInstance implements CriterionTriggerInstance {
    private final ResourceLocation criterion;

    public AbstractCriterionTriggerInstance(ResourceLocation criterion, ContextAwarePredicate player) {
        // Ignores the player predicate, which Minecraft stores.
        this.criterion = criterion;
    }

    @Override public ResourceLocation m_7294_() { return criterion; }
}
