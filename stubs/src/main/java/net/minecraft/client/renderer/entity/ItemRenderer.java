// Stand-in for Minecraft's ItemRenderer: just what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    /** An item's model: no model or texture files are loaded, so it is a blank 16-pixel sprite. */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        TextureAtlasSprite sprite = new TextureAtlasSprite(new SpriteContents(new NativeImage(16, 16, false)));
        return () -> sprite;
    }

    /**
     * Both render methods draw nothing here; the game's draw the item.
     */
    public void m_269491_(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand, PoseStack pose,
                          MultiBufferSource buffers, Level level, int light, int overlay, int seed) {
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
                          MultiBufferSource buffers, Level level, int seed) {
    }
}
