// Stand-in for Minecraft's EntityRenderer: just what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/**
 * Name tags are never drawn in this stub, unlike Minecraft, which draws the text above the entity.
 */
public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;
    protected float f_114478_ = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    /** Whether the entity is inside the view (everything is, here). */
    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        // The camera position is ignored here, unlike Minecraft, which first tests the entity's
        // render distance.
        return frustum.m_113029_(entity.m_20191_().m_82400_(0.5D));
    }

    /** Draws the name tag when Forge's RenderNameTagEvent allows it, or by default when the entity shows its name. */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.m_5446_(), pose, buffers, light, partialTick);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() == Event.Result.ALLOW || event.getResult() != Event.Result.DENY && m_6512_(entity)) {
            m_7649_(entity, event.getContent(), pose, buffers, light);
        }
    }

    protected boolean m_6512_(T entity) {
        return entity.m_6052_();
    }

    public abstract ResourceLocation m_5478_(T entity);

    /**
     * Fire is not considered here, where Minecraft gives a burning entity block light 15.
     */
    protected int m_6086_(T entity, BlockPos pos) {
        return entity.m_9236_().m_45517_(LightLayer.BLOCK, pos);
    }

    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int light) {
    }
}
