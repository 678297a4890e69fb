// Stand-in for Minecraft's ThrownTridentRenderer: just what this mod calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.ThrownTrident;

/**
 * Unlike Minecraft's, render is not overridden here to draw the trident model.
 */
public class ThrownTridentRenderer extends EntityRenderer<ThrownTrident> {
    private static final ResourceLocation TRIDENT = new ResourceLocation("textures/entity/trident.png");

    public ThrownTridentRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(ThrownTrident entity) {
        return TRIDENT;
    }
}
