// Stand-in for Minecraft's Gui: just what this mod calls.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The in-game HUD: keeps the overlay (action bar) message and its remaining time. */
public class Gui {
    protected final Minecraft minecraft;
    private Component overlayMessage;
    private int overlayMessageTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_93063_(Component message, boolean animateColor) {
        // This ignores animateColor, which the game stores with the message.
        this.overlayMessage = message;
        this.overlayMessageTime = 60;
    }

    public Component overlayMessageStandIn() {
        return overlayMessageTime > 0 ? overlayMessage : null;
    }

    public void tick() {
        if (overlayMessageTime > 0) {
            overlayMessageTime--;
        }
    }

    /** Renders the HUD; the vanilla HUD draws nothing here (Forge's GUI renders the registered overlays). */
    public void m_280421_(GuiGraphics graphics, float partialTick) {
    }
}
