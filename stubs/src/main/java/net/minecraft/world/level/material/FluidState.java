// Stand-in for Minecraft's FluidState: just what this mod calls.
package net.minecraft.world.level.material;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;

/**
 * Only three states exist here, while Minecraft's also carry fluid amount and falling.
 */
public final class FluidState {
    private static final FluidState EMPTY = new FluidState(null);
    private static final FluidState WATER = new FluidState(Fluid.WATER);
    private static final FluidState LAVA = new FluidState(Fluid.LAVA);

    @Nullable
    private final Fluid fluid;

    private FluidState(@Nullable Fluid fluid) {
        this.fluid = fluid;
    }

    public static FluidState of(@Nullable Fluid fluid) {
        return fluid == Fluid.WATER ? WATER : fluid == Fluid.LAVA ? LAVA : EMPTY;
    }

    public boolean m_76178_() { return fluid == null; }

    /** Vanilla's fluid tags: #minecraft:water holds water, #minecraft:lava holds lava; other tags come from data files. */
    public boolean m_205070_(TagKey<Fluid> tag) {
        if (fluid == null) {
            return false;
        }
        ResourceLocation id = new ResourceLocation(fluid.toString());
        return tag.location().equals(id) || TagLoader.contains(tag, id);
    }
}
