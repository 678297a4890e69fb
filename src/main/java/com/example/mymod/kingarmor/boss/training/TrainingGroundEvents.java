/*
 * Hooks every living-damage event at the lowest priority, so other listeners have already changed
 * the amount, and acts only on training dummies.
 */
package com.example.mymod.kingarmor.boss.training;

import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TrainingGroundEvents {
       private TrainingGroundEvents() {
       }

       @SubscribeEvent(priority = EventPriority.LOWEST)
       public static void onLivingDamage(LivingDamageEvent event) {
              if (!(event.getEntity() instanceof TrainingDummyEntity dummy)) {
                     return;
              }
              event.setAmount(TrainingGroundManager.applyProtectionSimulation(dummy, event.getSource(), event.getAmount()));
              // This must follow setAmount, because getAmount then returns the simulated figure,
              // and that is the value recorded.
              TrainingGroundManager.recordDamage(dummy, event.getSource(), event.getAmount());
       }
}
