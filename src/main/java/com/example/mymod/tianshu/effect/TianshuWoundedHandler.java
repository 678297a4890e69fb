/*
 * Forge-bus listener that raises the damage an entity carrying the Tianshu wound effect takes, so
 * a 10-damage hit becomes 11.5.
 */
package com.example.mymod.tianshu.effect;

import com.example.mymod.ModDamageSources;
import com.example.mymod.MyMod;

import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TianshuWoundedHandler {
    private TianshuWoundedHandler() {
    }

    /**
     * HIGH priority runs this before NORMAL-priority hurt listeners, so they see the raised
     * amount; an event that is already cancelled is left untouched.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingHurt(LivingHurtEvent event) {
        // Урон TIANSHU_TRUE раной не усиливается; любой другой урон по раненой цели растёт на 15%.
        if (!event.isCanceled()
                && !event.getSource().m_276093_(ModDamageSources.TIANSHU_TRUE)
                && event.getEntity().m_21023_(MyMod.TIANSHU_WOUNDED.get())) {
            event.setAmount(event.getAmount() * 1.15F);
        }
    }
}
