// Stand-in for Minecraft's GameRenderer: just what this mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

/**
 * The frame's world pass as the game runs it, minus the drawing: the field of view and fog events, each level render
 * stage (RenderLevelStageEvent), every entity through its renderer, then the first-person hands (RenderHandEvent).
 */
public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private final LevelRenderer levelRenderer = new LevelRenderer();
    private final Frustum frustum = new Frustum();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Camera m_109153_() {
        return mainCamera;
    }

    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    public static ShaderInstance m_172820_() {
        return POSITION_TEX_COLOR;
    }

    /** Renders the level from the camera (already set up for this frame). */
    public void renderLevelStandIn(float partialTick) {
        ClientLevel level = minecraft.f_91073_;
        Entity cameraEntity = minecraft.m_91288_();
        if (level == null || cameraEntity == null) {
            return;
        }
        float fovModifier = 1.0F;
        if (minecraft.f_91074_ != null) {
            ComputeFovModifierEvent modifier = new ComputeFovModifierEvent(minecraft.f_91074_, fovModifier);
            MinecraftForge.EVENT_BUS.post(modifier);
            fovModifier = modifier.getNewFovModifier();
        }
        // The base field of view is a fixed 70 degrees here, where the game takes it from the
        // player's options.
        ViewportEvent.ComputeFov fov = new ViewportEvent.ComputeFov(this, mainCamera, partialTick, 70.0D * fovModifier, true);
        MinecraftForge.EVENT_BUS.post(fov);
        // The fog colour is fixed in this stub; the game works it out from the sky, weather and
        // camera.
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(mainCamera, partialTick, 0.5F, 0.7F, 1.0F));
        // The far distance is fixed at 192 here, where the game derives it from the render
        // distance option.
        float far = 12 * 16.0F;
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, this, mainCamera, partialTick,
                far - Math.min(far / 10.0F, 4.0F), far));
        float aspect = (float) minecraft.m_91268_().m_85441_() / Math.max(1, minecraft.m_91268_().m_85442_());
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(fov.getFOV()), aspect, 0.05F, far * 4.0F);
        PoseStack pose = new PoseStack();
        pose.m_252781_(Axis.f_252529_.m_252977_(mainCamera.m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(mainCamera.m_90590_() + 180.0F));
        int renderTick = (int) level.m_46467_();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                renderEntities(level, cameraEntity, pose, buffers, partialTick);
            }
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, levelRenderer, pose, projection, renderTick,
                    partialTick, mainCamera, frustum));
        }
        buffers.m_109911_();
        if (minecraft.f_91074_ != null && minecraft.f_91066_.m_92176_().m_90612_() && !minecraft.f_91066_.f_92062_) {
            PoseStack hands = new PoseStack();
            for (InteractionHand hand : InteractionHand.values()) {
                // Light is passed as full brightness in this stub, where the game uses the light
                // at the player.
                MinecraftForge.EVENT_BUS.post(new RenderHandEvent(hand, hands, buffers, 0xF000F0, partialTick,
                        minecraft.f_91074_.m_5686_(partialTick), 0.0F, 0.0F,
                        minecraft.f_91074_.m_21120_(hand)));
            }
        }
    }

    private void renderEntities(ClientLevel level, Entity cameraEntity, PoseStack pose, MultiBufferSource buffers, float partialTick) {
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        double camX = mainCamera.m_90583_().f_82479_;
        double camY = mainCamera.m_90583_().f_82480_;
        double camZ = mainCamera.m_90583_().f_82481_;
        boolean firstPerson = minecraft.f_91066_.m_92176_() == CameraType.FIRST_PERSON;
        for (Entity entity : level.m_104735_()) {
            if (entity == cameraEntity && firstPerson) {
                continue;
            }
            EntityRenderer<? super Entity> renderer = dispatcher.m_114382_(entity);
            if (renderer == null || !renderer.m_5523_(entity, frustum, camX, camY, camZ)) {
                continue;
            }
            double x = entity.f_19790_ + (entity.m_20185_() - entity.f_19790_) * partialTick;
            double y = entity.f_19791_ + (entity.m_20186_() - entity.f_19791_) * partialTick;
            double z = entity.f_19792_ + (entity.m_20189_() - entity.f_19792_) * partialTick;
            // Every entity is drawn at full brightness here, unlike the game, which uses the light
            // at the entity.
            dispatcher.m_114384_(entity, x - camX, y - camY, z - camZ, entity.m_5675_(partialTick), partialTick, pose, buffers,
                    LightTexture.m_109885_(15, 15));
        }
    }
}
