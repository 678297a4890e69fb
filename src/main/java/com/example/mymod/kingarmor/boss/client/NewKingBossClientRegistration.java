/*
 * Binds each of four entity types to its renderer constructor during client setup, so the game can
 * build a renderer for those entities.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.kingarmor.boss.training.client.TrainingDummyRenderer;

import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NewKingBossClientRegistration {
    private NewKingBossClientRegistration() {}

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Forge runs queued work on the main thread after the parallel setup stage, which keeps
        // the registrations off worker threads.
        event.enqueueWork(() -> {
            EntityRenderers.m_174036_(ModEntityTypes.NEW_KING_BOSS.get(), NewKingBossRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.OLD_KINGDOM_LEGION.get(), OldKingdomLegionRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.EXPEDITION_LEGION.get(), ExpeditionLegionRenderer::new);
            EntityRenderers.m_174036_(ModEntityTypes.TRAINING_DUMMY.get(), TrainingDummyRenderer::new);
        });
    }
}
