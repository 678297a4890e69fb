/*
 * Keeps fatigue stacks in an entity's persistent data with a 200-tick expiry and raises incoming
 * hurt damage by 5% per active stack. Only two kinds of damage are amplified: damage whose direct
 * source is a YingJieProjectile, and damage to an entity inside an open beginFatigueDamage scope
 * for it. Scopes live on a per-thread stack, and closing any scope pops the top entry, so nested
 * scopes must be closed in reverse order, as try-with-resources does.
 */
package com.example.mymod.YingJie;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.nbt.CompoundTag;

@net.minecraftforge.fml.common.Mod.EventBusSubscriber(modid = "fantasyweapons")
public class YingJieDebuffHandler {

    private static final String FATIGUE_STACKS_KEY = "mymod:fatigue_stacks";
    private static final String FATIGUE_EXPIRE_KEY = "mymod:fatigue_expire_time";
    private static final ThreadLocal<Deque<FatigueDamageContext>> FATIGUE_DAMAGE_TARGETS =
            ThreadLocal.withInitial(ArrayDeque::new);

    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.NORMAL)
    public static void onEntityHurtByLuoZhaoXing(net.minecraftforge.event.entity.living.LivingHurtEvent event) {
        // Projectile damage uses every active stack, while scoped damage is capped at the scope's
        // maxStacks. With 4 stacks and a cap of 2, damage is multiplied by 1.10; from a projectile
        // it is multiplied by 1.20.
        var source = event.getSource();
        boolean projectileDamage = source.m_7640_() instanceof YingJieProjectile;
        FatigueDamageContext damageContext = findFatigueDamageContext(event.getEntity());
        if (!projectileDamage && damageContext == null) return;

        net.minecraft.world.entity.LivingEntity target = event.getEntity();
        var data = target.getPersistentData();
        int active = activeStacks(data, target.m_9236_().m_46467_());
        if (active > 0) {
            int stacks = active;
            if (!projectileDamage && damageContext != null) {
                stacks = Math.min(stacks, damageContext.maxStacks());
            }
            float multiplier = 1.0f + stacks * 0.05f;
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    /**
     * Reading also purges: expired or half-written entries are removed from the data. The entry is
     * still active on exactly the expiry tick, and a stored negative count reads as 0.
     */
    static int activeStacks(CompoundTag data, long now) {
        if (!data.m_128441_(FATIGUE_STACKS_KEY)) {
            return 0;
        }
        if (!data.m_128441_(FATIGUE_EXPIRE_KEY) || now > data.m_128454_(FATIGUE_EXPIRE_KEY)) {
            data.m_128473_(FATIGUE_STACKS_KEY);
            data.m_128473_(FATIGUE_EXPIRE_KEY);
            return 0;
        }
        return Math.max(0, data.m_128451_(FATIGUE_STACKS_KEY));
    }

    /**
     * Expired stacks are purged first, so an application after expiry starts at 1. The count
     * saturates at Integer.MAX_VALUE, and every call resets the expiry to now plus 200.
     */
    public static void applyFatigue(net.minecraft.world.entity.LivingEntity target) {
        if (target.m_9236_().f_46443_) return;

        var data = target.getPersistentData();
        int previous = activeStacks(data, target.m_9236_().m_46467_());
        int stacks = previous == Integer.MAX_VALUE ? previous : previous + 1;
        data.m_128405_(FATIGUE_STACKS_KEY, stacks);
        data.m_128356_(FATIGUE_EXPIRE_KEY, target.m_9236_().m_46467_() + 200);
    }

    /**
     * Extends the timer only while stacks are active; it never revives expired ones.
     */
    public static void refreshFatigueDuration(net.minecraft.world.entity.LivingEntity target) {
        if (target.m_9236_().f_46443_) return;
        var data = target.getPersistentData();
        if (activeStacks(data, target.m_9236_().m_46467_()) <= 0) return;
        data.m_128356_(FATIGUE_EXPIRE_KEY, target.m_9236_().m_46467_() + 200);
    }

    public static FatigueDamageScope beginFatigueDamage(net.minecraft.world.entity.LivingEntity target) {
        return beginFatigueDamage(target, Integer.MAX_VALUE);
    }

    /**
     * A negative cap becomes 0, which turns off amplification for scoped damage to that target.
     */
    public static FatigueDamageScope beginFatigueDamage(net.minecraft.world.entity.LivingEntity target, int maxStacks) {
        FATIGUE_DAMAGE_TARGETS.get().push(new FatigueDamageContext(target, Math.max(0, maxStacks)));
        return new FatigueDamageScope();
    }

    /**
     * Matches by identity. Iteration starts at the most recently pushed entry, so the innermost
     * scope for a target wins.
     */
    private static FatigueDamageContext findFatigueDamageContext(net.minecraft.world.entity.LivingEntity target) {
        for (FatigueDamageContext context : FATIGUE_DAMAGE_TARGETS.get()) {
            if (context.target() == target) {
                return context;
            }
        }
        return null;
    }

    private record FatigueDamageContext(net.minecraft.world.entity.LivingEntity target, int maxStacks) {
    }

    /**
     * Closing twice is harmless. Removing the ThreadLocal once the stack is empty leaves no
     * per-thread deque behind.
     */
    public static final class FatigueDamageScope implements AutoCloseable {
        private boolean closed;

        private FatigueDamageScope() {
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            Deque<FatigueDamageContext> targets = FATIGUE_DAMAGE_TARGETS.get();
            if (!targets.isEmpty()) {
                targets.pop();
            }
            if (targets.isEmpty()) {
                FATIGUE_DAMAGE_TARGETS.remove();
            }
        }
    }
}
