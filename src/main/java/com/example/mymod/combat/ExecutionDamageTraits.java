/*
 * Decides whether a hit counts as an execution: either its damage type carries the
 * fantasyweapons:is_execution tag, or a caller has marked that exact LivingDamageEvent instance.
 * Conditional rules are stored by id and only evaluated by qualifiesExecution, which records
 * nothing. isExecution sees a conditional execution only after markExecution has been called on
 * the same event object. bypassesPersistentImmortality combines that answer with the tribulation
 * lightning damage type.
 */
package com.example.mymod.combat;

import com.example.mymod.ModDamageSources;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

/**
 * 处决语义：伤害类型带有处决标签，或本次受击事件被条件规则标记为处决。
 */
public final class ExecutionDamageTraits {
    public static final TagKey<DamageType> EXECUTION = TagKey.m_203882_(
            Registries.f_268580_,
            new ResourceLocation("fantasyweapons", "is_execution"));

    /**
     * 条件型处决按 LivingDamageEvent 实例标记；弱引用，事件被回收后条目自动释放。
     */
    private static final Set<LivingDamageEvent> CONDITIONAL_EXECUTIONS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private ExecutionDamageTraits() {
    }

    /**
     * A ConcurrentHashMap lets rules be registered while another thread streams over the values. A
     * null id or null rule makes put throw NullPointerException.
     */
    private static final Map<ResourceLocation, BiPredicate<DamageSource, LivingEntity>>
            CONDITIONAL_RULES = new ConcurrentHashMap<>();

    /**
     * 登记一条条件型处决规则；同一 id 再次登记会覆盖旧规则。
     */
    public static void registerConditionalExecution(
            ResourceLocation id, BiPredicate<DamageSource, LivingEntity> rule) {
        CONDITIONAL_RULES.put(id, rule);
    }

    /**
     * 只读判断：带处决标签，或任一已登记规则对本次来源与目标成立。
     */
    public static boolean qualifiesExecution(
            DamageSource source, LivingEntity target) {
        // The tag check short-circuits, so rules run only for untagged sources. With no rules
        // registered, anyMatch is false and only the tag counts. Rules are tried in map order
        // until the first one returns true.
        return source.m_269533_(EXECUTION)
                || CONDITIONAL_RULES.values().stream()
                        .anyMatch(rule -> rule.test(source, target));
    }

    public static void markExecution(LivingDamageEvent event) {
        CONDITIONAL_EXECUTIONS.add(event);
    }

    /**
     * Unlike qualifiesExecution this never evaluates rules, so a rule that holds but was never
     * passed to markExecution does not count here.
     */
    public static boolean isExecution(LivingDamageEvent event) {
        return event.getSource().m_269533_(EXECUTION)
                || CONDITIONAL_EXECUTIONS.contains(event);
    }

    public static boolean bypassesPersistentImmortality(LivingDamageEvent event) {
        return bypassesPersistentImmortality(
                isExecution(event),
                event.getSource().m_276093_(ModDamageSources.TRIBULATION_LIGHTNING));
    }

    /**
     * 处决与雷罚相互独立；任一成立即可绕过。
     */
    public static boolean bypassesPersistentImmortality(
            boolean execution, boolean tribulationLightning) {
        // Example: execution false and tribulationLightning true gives true; only both false gives
        // false.
        return execution || tribulationLightning;
    }
}
