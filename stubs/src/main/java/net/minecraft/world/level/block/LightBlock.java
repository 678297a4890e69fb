// Stand-in for Minecraft's LightBlock: just what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class LightBlock extends Block {
    public static final IntegerProperty f_153657_ = IntegerProperty.m_61631_("level", 0, 15);

    public LightBlock(Properties properties) {
        super(properties);
        property(f_153657_, 15);
    }
}
