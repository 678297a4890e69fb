/*
 * Grants a one-time advancement to a server player who dies wearing WhiteAsh leggings while not in
 * godform. The grant is deferred through DeathConfirmation.after. When it runs, it looks the
 * player up again by UUID and checks a persistent-data flag, so the award is made at most once for
 * each player's saved data.
 */
package com.example.mymod.Divine.WhiteAsh;

import com.example.mymod.Divine.GodformHandler;
import com.example.mymod.combat.DeathConfirmation;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons")
public class ImperfectImmortalityHandler {

    /**
     * Builds the id "fantasyweapons:legendary/<id>" and marks its "impossible" criterion. If that
     * id resolves to no advancement, it does nothing instead of throwing.
     */
    private static void award(ServerPlayer player, String id) {
        Advancement adv = player.m_20194_().m_129889_()
                .m_136041_(new ResourceLocation("fantasyweapons", "legendary/" + id));
        if (adv != null) {
            player.m_8960_().m_135988_(adv, "impossible");
        }
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack legSlot = player.m_6844_(EquipmentSlot.LEGS);
        Item item = legSlot.m_41720_();
        if (!(item instanceof WhiteAsh)) return;

        // Award the advancement once, after the death is confirmed
        if (!GodformHandler.isGodified(player)) {
            DeathConfirmation.after(event, () -> {
                // The callback runs later, so the player is fetched again by UUID from the
                // server's player list. A null result means no such player is online, and the
                // award is skipped.
                ServerPlayer recipient = player.f_8924_.m_6846_().m_11259_(player.m_20148_());
                if (recipient != null && !recipient.getPersistentData().m_128471_("ImperfectImmortalityAchieved")) {
                    award(recipient, "imperfect_immortality");
                    // The flag is written after award returns, even if award found no advancement.
                    recipient.getPersistentData().m_128379_("ImperfectImmortalityAchieved", true);
                }
            });
        }
    }

}
