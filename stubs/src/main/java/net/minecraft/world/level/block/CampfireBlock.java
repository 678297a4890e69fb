// Stand-in for Minecraft's CampfireBlock: just what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class CampfireBlock extends Block {
    public static final BooleanProperty f_51227_ = BooleanProperty.m_61465_("lit");

    public CampfireBlock(Properties properties) {
        super(properties);
        property(f_51227_, true);
    }
}
