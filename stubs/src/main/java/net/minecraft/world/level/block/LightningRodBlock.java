// Stand-in for Minecraft's LightningRodBlock: just what this mod calls.
package net.minecraft.world.level.block;

public class LightningRodBlock extends DirectionalBlock {
    public LightningRodBlock(Properties properties) {
        super(properties);
    }
}
