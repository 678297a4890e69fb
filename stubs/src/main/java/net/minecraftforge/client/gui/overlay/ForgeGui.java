// Stand-in for Forge's ForgeGui: just what this mod calls.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

/** The HUD: each overlay in order, framed by RenderGuiOverlayEvent.Pre (cancel skips it) and Post. */
public class ForgeGui extends Gui {
    public int leftHeight = 39;
    public int rightHeight = 39;

    public ForgeGui(Minecraft mc) {
        super(mc);
    }

    public boolean shouldDrawSurvivalElements() {
        return minecraft.f_91074_ != null && !minecraft.f_91074_.m_150110_().f_35934_;
    }

    /** render: draws every overlay, as the game's HUD pass does. */
    @Override
    public void m_280421_(GuiGraphics graphics, float partialTick) {
        leftHeight = 39;
        rightHeight = 39;
        int width = graphics.m_280182_();
        int height = graphics.m_280206_();
        // Forge wraps this loop in RenderGuiEvent.Pre and Post; this stub doesn't.
        for (NamedGuiOverlay overlay : GuiOverlayManager.getOverlays()) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(minecraft.m_91268_(), graphics, partialTick, overlay))) {
                continue;
            }
            overlay.overlay().render(this, graphics, partialTick, width, height);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(minecraft.m_91268_(), graphics, partialTick, overlay));
        }
    }
}
