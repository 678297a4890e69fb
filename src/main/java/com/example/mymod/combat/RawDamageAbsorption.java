/*
 * Sums the absorbed amounts reported for one hurt event, so trueDamageFloor can subtract them from
 * the original damage. TrueDamageService reads this floor in its lowest-priority handler.
 */
package com.example.mymod.combat;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * 按 Forge 事件实例累计被护盾/闪避等来源吸收的伤害，用于计算真实伤害的地板值。
 * 弱引用，事件被回收后条目自动释放。
 */
public final class RawDamageAbsorption {

    private static final Map<LivingHurtEvent, Float> ABSORBED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private RawDamageAbsorption() {
    }

    /** 为本事件累加一笔吸收量；空事件、非有限值或非正值被忽略。 */
    public static void record(LivingHurtEvent event, float amount) {
        if (event == null || !Float.isFinite(amount) || amount <= 0f) {
            return;
        }
        // The explicit lock uses the same monitor as the synchronized wrapper, keeping the
        // read-sum-write of merge in one block.
        synchronized (ABSORBED) {
            ABSORBED.merge(event, amount, Float::sum);
        }
    }

    /** 原始伤害减去本事件已登记的吸收量，不低于 0。 */
    public static float trueDamageFloor(LivingHurtEvent event, float originalDamage) {
        // Example: original 10 with 3 absorbed gives 7. With 12 absorbed it gives 0. A NaN or
        // infinite original is treated as 0.
        float original = Float.isFinite(originalDamage) ? Math.max(0f, originalDamage) : 0f;
        float absorbed;
        synchronized (ABSORBED) {
            absorbed = ABSORBED.getOrDefault(event, 0f);
        }
        return Math.max(0f, original - absorbed);
    }
}
