// Stand-in for Forge's ClientModLoader: just what this mod calls.
package net.minecraftforge.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * The client's registration events on the mod bus, posted by ModLoader after client setup. What they collect is kept
 * here (item colours, dimension effects) or where the game keeps it (EntityRenderers, the HUD overlay order).
 * EntityRenderersEvent.AddLayers is posted by the client when it builds its renderers.
 */
public final class ClientModLoader {
    public static final ItemColors ITEM_COLORS = new ItemColors();
    public static final BlockColors BLOCK_COLORS = new BlockColors();
    public static final Map<ResourceLocation, DimensionSpecialEffects> DIMENSION_EFFECTS = new HashMap<>();

    private ClientModLoader() {
    }

    public static void postRegistrationEvents(IEventBus modBus) {
        modBus.post(new EntityRenderersEvent.RegisterRenderers());
        modBus.post(GuiOverlayManager.registrationEvent());
        modBus.post(new RegisterColorHandlersEvent.Item(ITEM_COLORS, BLOCK_COLORS));
        modBus.post(new RegisterDimensionSpecialEffectsEvent(DIMENSION_EFFECTS));
        // The shader event gets a null resource provider here, where Forge passes the game's own.
        modBus.post(new RegisterShadersEvent(null));
    }
}
