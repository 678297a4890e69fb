// Stand-in for Minecraft's LanternBlock: just what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LanternBlock extends Block {
    public static final BooleanProperty f_153459_ = BooleanProperty.m_61465_("hanging");

    public LanternBlock(Properties properties) {
        super(properties);
        property(f_153459_, false);
    }
}
