/*
 * Registers a client-side item colour handler for the Victory item on the mod event bus. Layer 0
 * takes its tint from the resolver's core tint.
 */
package com.example.mymod.victory.appearance.client;

import com.example.mymod.MyMod;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the core tint colour for layer 0 of the Victory item. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VictoryAppearanceModelHandler {
    private VictoryAppearanceModelHandler() {
    }

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // Every tint index other than 0 returns white, so only layer 0 is recoloured.
        event.register((stack, tintIndex) ->
                        tintIndex == 0 ? VictoryAppearanceResolver.coreTint(stack) : 0xFFFFFF,
                MyMod.VICTORY.get());
    }
}
