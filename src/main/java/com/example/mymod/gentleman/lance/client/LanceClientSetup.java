/*
 * Client-only mod-bus listener that, when renderers are registered, ties the chosen steed entity
 * type to GentlemanSteedRenderer and the dais type to DulcineaDaisRenderer.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.ModEntityTypes;
import com.example.mymod.gentleman.client.GentlemanSteedRenderer;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Entity renderers of the lance content.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class LanceClientSetup {

    private LanceClientSetup() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Renderer constructors are passed as factories, and the entity types are resolved through
        // get() when the event fires.
        event.registerEntityRenderer(
                ModEntityTypes.CHOSEN_STEED.get(),
                GentlemanSteedRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.DULCINEA_DAIS.get(), DulcineaDaisRenderer::new);
    }
}
