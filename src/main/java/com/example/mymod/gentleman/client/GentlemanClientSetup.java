/*
 * Registers, on the client's mod event bus, the arena dimension's sky effects and one renderer for
 * each of the seven Gentleman entity types. Forge calls each handler once, when it fires the
 * matching registration event.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.ModEntityTypes;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only registrations: the arena's sky effects and the renderers for the
 * Gentleman entities.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class GentlemanClientSetup {

    private GentlemanClientSetup() {}

    @SubscribeEvent
    public static void registerSky(RegisterDimensionSpecialEffectsEvent event) {
        event.register(GentlemanSkyEffects.ID, new GentlemanSkyEffects());
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Each get() resolves a registered entity type, so these calls rely on this event firing
        // after entity registration.
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_KNIGHT.get(), GentlemanKnightRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_ELITE.get(), GentlemanEliteRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_STEED.get(), GentlemanSteedRenderer::new);
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_STATUE.get(), GentlemanStatueRenderer::new);
        // The pilgrim, priest and windmill share one renderer class and differ only by the string
        // and the two numbers passed to it.
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_PILGRIM.get(), c -> new GentlemanRigMobRenderer<>(c, "pilgrim", 1.0f, 0.45f));
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_BELL_PRIEST.get(), c -> new GentlemanRigMobRenderer<>(c, "priest", 1.25f, 0.45f));
        event.registerEntityRenderer(ModEntityTypes.GENTLEMAN_WINDMILL.get(), c -> new GentlemanRigMobRenderer<>(c, "windmill", 1.7f, 0.7f));
    }
}
