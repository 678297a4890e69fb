// Stand-in for Minecraft's SpectralArrowItem: just what this mod calls.
package net.minecraft.world.item;

/**
 * Unlike the game's, this makes no spectral arrow of its own.
 */
public class SpectralArrowItem extends ArrowItem {
    public SpectralArrowItem(Item.Properties properties) {
        super(properties);
    }
}
