// Stand-in for Forge's RegisterGuiOverlaysEvent: just what this mod calls.
package net.minecraftforge.client.event;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;

/** Mod bus, client: places the mod's HUD overlays among the game's (id in the mod's namespace). */
public class RegisterGuiOverlaysEvent extends Event {
    private final List<NamedGuiOverlay> ordered;

    public RegisterGuiOverlaysEvent(List<NamedGuiOverlay> ordered) {
        this.ordered = ordered;
    }

    private NamedGuiOverlay named(String id, IGuiOverlay overlay) {
        return new NamedGuiOverlay(new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id), overlay);
    }

    private int indexOf(ResourceLocation other) {
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).id().equals(other)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No overlay " + other);
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        // This stub does not check whether the id is already registered, unlike Forge, which
        // rejects duplicates.
        ordered.add(indexOf(other) + 1, named(id, overlay));
    }
}
