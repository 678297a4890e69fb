// Stand-in for Minecraft's StandingAndWallBlockItem: just what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class StandingAndWallBlockItem extends BlockItem {
    protected final Block f_43246_;

    /**
     * Never places the wall form here, unlike the game.
     */
    public StandingAndWallBlockItem(Block standing, Block wall, Item.Properties properties) {
        super(standing, properties);
        this.f_43246_ = wall;
    }
}
