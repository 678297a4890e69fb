// Stand-in for Minecraft's InventoryScreen: just what this mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;

public class InventoryScreen {
    /** Draws the entity in a GUI box; nothing is drawn here. */
    public static void m_280432_(GuiGraphics graphics, int x, int y, int scale, Quaternionf pose, Quaternionf cameraOrientation,
                                 LivingEntity entity) {
    }
}
