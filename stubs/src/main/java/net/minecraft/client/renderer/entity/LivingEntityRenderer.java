// Stand-in for Minecraft's LivingEntityRenderer: just what this mod calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Renders a living entity as the game does, minus the drawing: RenderLivingEvent.Pre (cancellable), the rotations and
 * scale, the model's prepareMobModel and setupAnim, the model and every layer, then RenderLivingEvent.Post.
 */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    /**
     * Several game cases are left out here, unlike Minecraft, as noted at the steps below.
     */
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light))) {
            return;
        }
        pose.m_85836_();
        f_115290_.f_102609_ = entity.m_20159_();
        float bodyRot = lerpDegrees(partialTick, entity.f_20884_, entity.f_20883_);
        float netHeadYaw = lerpDegrees(partialTick, entity.f_20886_, entity.f_20885_) - bodyRot;
        float headPitch = entity.f_19860_ + (entity.m_146909_() - entity.f_19860_) * partialTick;
        float ageInTicks = entity.f_19797_ + partialTick;
        m_7523_(entity, pose, ageInTicks, bodyRot, partialTick);
        pose.m_85841_(-1.0F, -1.0F, 1.0F);
        m_7546_(entity, pose, partialTick);
        pose.m_252880_(0.0F, -1.501F, 0.0F);
        // Limb values are used even for a dead or seated entity and are not tripled for a baby,
        // unlike Minecraft, which zeroes them then.
        float limbSwingAmount = Math.min(1.0F, entity.f_267362_.m_267711_(partialTick));
        float limbSwing = entity.f_267362_.m_267590_(partialTick);
        f_115290_.m_6839_(entity, limbSwing, limbSwingAmount, partialTick);
        f_115290_.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        if (!entity.m_20145_()) {
            // The white overlay is fixed at 0 here, where Minecraft asks an overridable method
            // that creepers use to flash.
            f_115290_.m_7695_(pose, buffers.m_6299_(f_115290_.m_103119_(m_5478_(entity))), light,
                    m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        }
        // Layers are drawn even for a spectator here, and Minecraft skips them then.
        for (RenderLayer<T, M> layer : f_115291_) {
            layer.m_6494_(pose, buffers, light, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
        }
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, pose, buffers, light));
    }

    private static float lerpDegrees(float delta, float from, float to) {
        float diff = ((to - from) % 360.0F + 540.0F) % 360.0F - 180.0F;
        return from + delta * diff;
    }

    /** The overlay: red while hurt or dying, else none. */
    public static int m_115338_(LivingEntity entity, float whiteOverlayProgress) {
        int u = (int) (whiteOverlayProgress * 15.0F);
        int v = entity.f_20916_ > 0 || entity.f_20919_ > 0 ? 3 : 10;
        return u | v << 16;
    }

    protected float m_6441_(T entity) {
        return 90.0F;
    }

    protected void m_7546_(T entity, PoseStack pose, float partialTick) {
    }

    /** Turns to the body yaw; a dying entity tips over by its flip degrees. */
    protected void m_7523_(T entity, PoseStack pose, float ageInTicks, float bodyRot, float partialTick) {
        // Only the body turn and death flip apply here. Minecraft also handles shaking, sleeping,
        // spin attacks and upside-down named entities.
        pose.m_252781_(Axis.f_252436_.m_252977_(180.0F - bodyRot));
        if (entity.f_20919_ > 0) {
            float progress = Math.min(1.0F, (float) Math.sqrt((entity.f_20919_ + partialTick - 1.0F) / 20.0F * 1.6F));
            pose.m_252781_(Axis.f_252403_.m_252977_(progress * m_6441_(entity)));
        }
    }
}
