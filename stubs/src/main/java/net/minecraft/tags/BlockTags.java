// Stand-in for Minecraft's BlockTags: just what this mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Seven block tag keys with the game's tag ids, under a registry key built here.
 */
public class BlockTags {
    private static final ResourceKey<Registry<Block>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("block"));

    public static final TagKey<Block> f_13076_ = create("fire"); // FIRE
    public static final TagKey<Block> f_13035_ = create("leaves"); // LEAVES
    public static final TagKey<Block> f_144274_ = create("dirt"); // DIRT
    public static final TagKey<Block> f_215838_ = create("wool_carpets"); // WOOL_CARPETS
    public static final TagKey<Block> f_13062_ = create("base_stone_nether"); // BASE_STONE_NETHER
    public static final TagKey<Block> f_13061_ = create("base_stone_overworld"); // BASE_STONE_OVERWORLD
    public static final TagKey<Block> f_13041_ = create("flowers"); // FLOWERS

    private static TagKey<Block> create(String path) {
        return TagKey.m_203882_(REGISTRY, new ResourceLocation(path));
    }
}
