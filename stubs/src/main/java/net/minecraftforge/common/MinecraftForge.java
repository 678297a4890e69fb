// Stand-in for Forge's MinecraftForge: just what this mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game's bus (Mod.EventBusSubscriber.Bus.FORGE). */
    public static final IEventBus EVENT_BUS = new EventBus();
}
