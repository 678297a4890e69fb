// Stand-in for Minecraft's CandleBlock: just what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CandleBlock extends Block {
    public static final BooleanProperty f_152791_ = BooleanProperty.m_61465_("lit");

    public CandleBlock(Properties properties) {
        super(properties);
        property(f_152791_, false);
    }
}
