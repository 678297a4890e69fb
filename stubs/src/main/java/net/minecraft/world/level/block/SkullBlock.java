// Stand-in for Minecraft's SkullBlock: just what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class SkullBlock extends Block {
    public static final IntegerProperty f_56314_ = IntegerProperty.m_61631_("rotation", 0, 15);

    public SkullBlock(Properties properties) {
        super(properties);
        property(f_56314_, 0);
    }
}
