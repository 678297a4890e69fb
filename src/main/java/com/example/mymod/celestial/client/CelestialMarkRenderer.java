/*
 * Draws client-side celestial marks on tracked living entities, keyed by entity UUID. update
 * stores or removes a MarkState holding the entity's int id and the absolute game tick at which
 * the mark expires. The end-of-tick handler drops expired marks and clears everything while there
 * is no level, and logout also clears the map. At the AFTER_PARTICLES stage each remaining mark
 * draws a spinning ground seal under the entity and a camera-facing crest above it, then both
 * texture batches are flushed. All handlers share the one static map, so it is only touched from
 * client event callbacks.
 */
package com.example.mymod.celestial.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CelestialMarkRenderer {

    private static final ResourceLocation SEAL_TEXTURE = new ResourceLocation("fantasyweapons",
            "textures/effect/celestial_mark_seal.png");
    private static final ResourceLocation GROUND_TEXTURE = new ResourceLocation("fantasyweapons",
            "textures/effect/celestial_mark_ground.png");
    /**
     * Keyed by entity UUID rather than int id so a mark can be checked against the entity found
     * under the stored id.
     */
    private static final Map<UUID, MarkState> MARKS = new HashMap<>();

    private CelestialMarkRenderer() {
    }

    /**
     * A zero or negative duration removes the mark. Otherwise the expiry is absolute: at game time
     * 1000 with 60 ticks, expiresAt is 1060. Without a level the base is 0, so the expiry is just
     * the duration.
     */
    public static void update(int entityId, UUID identity, int durationTicks) {
        if (durationTicks <= 0) {
            MARKS.remove(identity);
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        long gameTime = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        MARKS.put(identity, new MarkState(entityId, gameTime + durationTicks));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            MARKS.clear();
            return;
        }

        long gameTime = minecraft.f_91073_.m_46467_();
        // The comparison is strict, so a mark expiring at 1060 is still kept on tick 1060 and
        // removed on tick 1061.
        MARKS.values().removeIf(state -> gameTime > state.expiresAt());
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        MARKS.clear();
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Returning early at other stages keeps each mark from being drawn once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || MARKS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        float partialTick = event.getPartialTick();
        // Fractional time keeps the spin and pulse smooth between ticks.
        float time = minecraft.f_91073_.m_46467_() + partialTick;

        Iterator<Map.Entry<UUID, MarkState>> iterator = MARKS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, MarkState> entry = iterator.next();
            Entity entity = minecraft.f_91073_.m_6815_(entry.getValue().entityId());
            // Entities not loaded on the client keep their mark until it expires.
            if (entity == null) {
                continue;
            }
            // The UUID check drops the mark when the int id now belongs to a different entity, as
            // well as when the target is not living or fails the alive check.
            if (!(entity instanceof LivingEntity target)
                    || !target.m_6084_()
                    || !target.m_20148_().equals(entry.getKey())) {
                iterator.remove();
                continue;
            }

            // Interpolates between last tick's and this tick's position, then subtracts the camera
            // position, because the pose stack here is camera-relative.
            double x = Mth.m_14139_(partialTick, target.f_19854_, target.m_20185_()) - camera.f_82479_;
            double y = Mth.m_14139_(partialTick, target.f_19855_, target.m_20186_()) - camera.f_82480_;
            double z = Mth.m_14139_(partialTick, target.f_19856_, target.m_20189_()) - camera.f_82481_;
            // A sine pulse scales both quads between 0.955 and 1.045.
            float pulse = 1.0F + Mth.m_14031_(time * 0.12F) * 0.045F;
            // The 0.025 lift keeps the seal off the ground surface. Its size is at least 1.45:
            // width 0.6 gives 0.84, so 1.45 is used, and width 2 gives 2.8.
            renderGroundSeal(poseStack, buffers, x, y + 0.025D, z,
                Math.max(1.45F, target.m_20205_() * 1.4F) * pulse, time);
            // The crest sits 0.72 above the entity's height and is at least 0.72 wide.
            renderCrest(poseStack, buffers, x, y + target.m_20206_() + 0.72D, z,
                Math.max(0.72F, target.m_20205_() * 0.72F) * pulse, minecraft);
        }

        // Flushing after the loop draws every mark of one texture in a single batch. Without it
        // the quads would only appear whenever the shared buffer source is next flushed.
        buffers.m_109912_(RenderType.m_234338_(GROUND_TEXTURE));
        buffers.m_109912_(RenderType.m_234338_(SEAL_TEXTURE));
    }

    private static void renderGroundSeal(PoseStack poseStack, MultiBufferSource.BufferSource buffers,
            double x, double y, double z, float size, float time) {
        // Push and pop keep this mark's transforms from leaking into the next mark or the rest of
        // the frame.
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        // The spin is time * 0.42 degrees, which is 8.4 degrees per second at 20 ticks per second.
        // It is applied before the 90 degree tilt, so the spin axis is the one the flat quad lies
        // across.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(time * 0.42F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
        drawQuad(poseStack, buffers.m_6299_(RenderType.m_234338_(GROUND_TEXTURE)), size, 0.82F);
        poseStack.m_85849_();
    }

    private static void renderCrest(PoseStack poseStack, MultiBufferSource.BufferSource buffers,
            double x, double y, double z, float size, Minecraft minecraft) {
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        // The dispatcher's camera orientation turns the quad to face the viewer whatever the
        // camera angle.
        poseStack.m_252781_(minecraft.m_91290_().m_253208_());
        drawQuad(poseStack, buffers.m_6299_(RenderType.m_234338_(SEAL_TEXTURE)), size, 0.94F);
        poseStack.m_85849_();
    }

    /**
     * Builds a square centred on the local origin. The top vertices get v = 0 and the bottom get v
     * = 1, so the texture appears upright.
     */
    private static void drawQuad(PoseStack poseStack, VertexConsumer consumer, float size, float alpha) {
        float half = size * 0.5F;
        PoseStack.Pose pose = poseStack.m_85850_();
        vertex(consumer, pose, -half, -half, 0.0F, 0.0F, 1.0F, alpha);
        vertex(consumer, pose, half, -half, 0.0F, 1.0F, 1.0F, alpha);
        vertex(consumer, pose, half, half, 0.0F, 1.0F, 0.0F, alpha);
        vertex(consumer, pose, -half, half, 0.0F, 0.0F, 0.0F, alpha);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, float alpha) {
        // Every vertex gets the same warm tint. Its light value is the packed full-bright level,
        // so the mark ignores world lighting, and its normal is +Z transformed by the pose.
        consumer.m_252986_(pose.m_252922_(), x, y, z)
                .m_85950_(1.0F, 0.92F, 0.68F, alpha)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(15728880)
                .m_252939_(pose.m_252943_(), 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }

    private record MarkState(int entityId, long expiresAt) {
    }
}
