// Stand-in for Minecraft's BlockRenderDispatcher: just what this mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }

    /** A block's model: with no model files loaded it is a blank 16-pixel sprite. */
    public BakedModel m_110910_(BlockState state) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(new NativeImage(16, 16, false)));
        return () -> sprite;
    }

    /**
     * Draws nothing here; the game renders the block's model.
     */
    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }
}
