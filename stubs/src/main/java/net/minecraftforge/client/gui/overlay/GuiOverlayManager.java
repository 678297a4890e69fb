// Stand-in for Forge's GuiOverlayManager: just what this mod calls.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;

/** The HUD layers in drawing order: the game's, with the mod's placed by RegisterGuiOverlaysEvent. */
public final class GuiOverlayManager {
    private static final List<NamedGuiOverlay> ORDERED = new ArrayList<>();

    static {
        for (VanillaGuiOverlay o : VanillaGuiOverlay.values()) {
            ORDERED.add(o.type());
        }
    }

    private GuiOverlayManager() {
    }

    public static List<NamedGuiOverlay> getOverlays() {
        return List.copyOf(ORDERED);
    }

    public static RegisterGuiOverlaysEvent registrationEvent() {
        return new RegisterGuiOverlaysEvent(ORDERED);
    }
}
