// Stand-in for Minecraft's DirectionalBlock: just what this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class DirectionalBlock extends Block {
    public static final DirectionProperty f_52588_ = DirectionProperty.m_156003_("facing", Direction.values());

    public DirectionalBlock(Properties properties) {
        super(properties);
        // UP is set as default for every subclass here; Minecraft's DirectionalBlock leaves the
        // default to each subclass.
        property(f_52588_, Direction.UP);
    }
}
