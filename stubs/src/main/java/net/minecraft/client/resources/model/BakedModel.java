// Stand-in for Minecraft's BakedModel: just what this mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.ChunkRenderTypeSet;
import net.minecraftforge.client.model.data.ModelData;

public interface BakedModel {
    TextureAtlasSprite m_6160_();

    /**
     * Gives one fixed type for any input, unlike Forge, which reads the block state.
     */
    default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return ChunkRenderTypeSet.of(RenderType.m_110452_(new net.minecraft.resources.ResourceLocation("textures/atlas/blocks.png")));
    }
}
