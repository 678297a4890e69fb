/*
 * Awards the final_line_of_code advancement once per player when a godified server player dies.
 * The godform check runs when the death event arrives, and the award is handed to
 * DeathConfirmation.after as a callback. That callback looks the player up again by UUID in the
 * server's player list and does nothing if no one is found. A persistent-data flag stops the award
 * from repeating on later deaths.
 */
package com.example.mymod.Divine;

import com.example.mymod.combat.DeathConfirmation;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class GodformDeathAdvancementHandler {
    private static void award(ServerPlayer player, String id) {
        Advancement adv = player.m_20194_().m_129889_().m_136041_(
                new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) {
            // The advancement is granted through its criterion named impossible. An id that
            // resolves to no advancement is skipped.
            player.m_8960_().m_135988_(adv, "impossible");
        }
    }

    @SubscribeEvent
    public static void onGodifiedDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!GodformHandler.isGodified(player)) {
            return;
        }
        DeathConfirmation.after(event, () -> {
            var recipient = player.f_8924_.m_6846_().m_11259_(player.m_20148_());
            if (recipient == null
                    || recipient.getPersistentData().m_128471_("FinalLineAchieved")) {
                return;
            }

            award(recipient, "final_line_of_code");
            recipient.getPersistentData().m_128379_("FinalLineAchieved", true);
        });
    }
}
