/*
 * Defers a death reward by one scheduled tick. The reward runs only if the event is still
 * uncancelled and the entity still passes the death check. The level flag or an early cancel skips
 * scheduling entirely.
 */
package com.example.mymod.combat;

import com.example.mymod.server.DelayedTaskScheduler;

import net.minecraftforge.event.entity.living.LivingDeathEvent;

public final class DeathConfirmation {
    private DeathConfirmation() {
    }

    public static void after(LivingDeathEvent event, Runnable reward) {
        if (event.getEntity().m_9236_().f_46443_ || event.isCanceled()) {
            return;
        }
        DelayedTaskScheduler.scheduleTask(1L, () -> {
            if (!event.isCanceled() && event.getEntity().m_21224_()) {
                reward.run();
            }
        });
    }
}
