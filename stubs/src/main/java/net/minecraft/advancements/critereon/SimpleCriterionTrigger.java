// Stand-in for Minecraft's SimpleCriterionTrigger: just what this mod calls.
package net.minecraft.advancements.critereon;

import com.google.gson.JsonObject;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.server.level.ServerPlayer;

/**
 * Criteria are found by scanning every advancement and reparsing its JSON on each trigger, not
 * through listeners registered per player as the game does.
 */
public abstract class SimpleCriterionTrigger<T extends AbstractCriterionTriggerInstance> implements CriterionTrigger<T> {
    protected abstract T m_7214_(JsonObject json, ContextAwarePredicate player, DeserializationContext context);

    @Override
    public final T m_5868_(JsonObject json, DeserializationContext context) {
        // This stub always passes f_285567_, ignoring the JSON "player" field that the game parses
        // here.
        return m_7214_(json, ContextAwarePredicate.f_285567_, context);
    }

    /** Awards every criterion of this trigger, in advancements the player has not finished, whose instance passes the test. */
    protected void m_66234_(ServerPlayer player, Predicate<T> test) {
        for (Advancement advancement : player.f_8924_.m_129889_().m_136028_()) {
            for (Map.Entry<String, Criterion> e : advancement.m_138325_().entrySet()) {
                if (!e.getValue().trigger().equals(m_7295_())) continue;
                AdvancementProgress progress = player.m_8960_().m_135996_(advancement);
                if (progress.m_8193_() || progress.m_8197_(e.getKey())) continue;
                T instance = m_5868_(e.getValue().conditions(), new DeserializationContext(advancement.m_138327_()));
                if (test.test(instance)) player.m_8960_().m_135988_(advancement, e.getKey());
            }
        }
    }
}
