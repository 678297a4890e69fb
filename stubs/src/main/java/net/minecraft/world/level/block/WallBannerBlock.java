// Stand-in for Minecraft's WallBannerBlock: just what this mod calls.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class WallBannerBlock extends AbstractBannerBlock {
    public static final DirectionProperty f_57916_ = DirectionProperty.m_156003_("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    private static final Map<DyeColor, Block> BY_COLOR = new EnumMap<>(DyeColor.class);

    public WallBannerBlock(DyeColor color, Properties properties) {
        super(color, properties);
        property(f_57916_, Direction.NORTH);
        BY_COLOR.put(color, this);
    }

    /** The wall banner of a colour, as Blocks.<COLOR>_WALL_BANNER. */
    public static Block byColor(DyeColor color) {
        Blocks.bootstrap();
        return BY_COLOR.get(color);
    }
}
