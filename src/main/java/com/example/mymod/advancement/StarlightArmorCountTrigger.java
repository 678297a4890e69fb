package com.example.mymod.advancement;

import com.google.gson.JsonObject;

import net.minecraft.advancements.critereon.AbstractCriterionTriggerInstance;
import net.minecraft.advancements.critereon.ContextAwarePredicate;
import net.minecraft.advancements.critereon.DeserializationContext;
import net.minecraft.advancements.critereon.SimpleCriterionTrigger;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * Criterion "fantasyweapons:starlight_armor_count": met when the player wears at least "count"
 * Starlight pieces (4 when the condition leaves it out). MyMod registers INSTANCE in common setup.
 */
public class StarlightArmorCountTrigger extends SimpleCriterionTrigger<StarlightArmorCountTrigger.TriggerInstance> {
    private static final ResourceLocation ID = new ResourceLocation("fantasyweapons", "starlight_armor_count");
    /**
     * Only this registered instance can fire the criterion, so use INSTANCE rather than a new one.
     */
    public static final StarlightArmorCountTrigger INSTANCE = new StarlightArmorCountTrigger();

    @Override
    public ResourceLocation m_7295_() {
        return ID;
    }

    @Override
    protected TriggerInstance m_7214_(JsonObject json, ContextAwarePredicate player, DeserializationContext context) {
        // A count of 0 or less is met by every call.
        return new TriggerInstance(player, json.has("count") ? json.get("count").getAsInt() : 4);
    }

    /** Called with the number of Starlight pieces the player now wears. */
    public void trigger(ServerPlayer player, int pieces) {
        // Every listening advancement whose count is at or below the pieces worn is met. A count
        // of 2 is met at 3 pieces.
        m_66234_(player, instance -> pieces >= instance.count);
    }

    public static class TriggerInstance extends AbstractCriterionTriggerInstance {
        private final int count;

        public TriggerInstance(ContextAwarePredicate player, int count) {
            super(ID, player);
            this.count = count;
        }
    }
}
