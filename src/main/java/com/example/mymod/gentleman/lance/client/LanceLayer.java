package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.ChangeEverythingItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Draws the lance on players holding it in the main hand, placed by the choreography solve
 * with its cloth driven by the player's motion.
 */
public final class LanceLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Set between a player's render Pre and Post while that player holds the lance; the item
     * renderer skips third-person hands while it is set.
     */
    static boolean drawing;

    public LanceLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    static boolean holds(AbstractClientPlayer player) {
        return player.m_21205_().m_41720_() instanceof ChangeEverythingItem;
    }

    @Override
    public void m_6494_(PoseStack stack, MultiBufferSource buffers, int light,
                        AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                        float partial, float age, float headYaw, float headPitch) {
        // Invisible players get no lance, matching how their other parts are skipped.
        if (!holds(player) || player.m_20145_()) return;

        double now = LancePresentation.now(partial);
        LanceChoreo.Pose pose = LancePresentation.tpPose(player, now);
        boolean left = LancePresentation.leftHanded(player);

        LanceChoreo.Solve s = LanceChoreo.solve(pose, left);

        // Pole and side come out in body space; turn them by the rendered body yaw, less the
        // spin and the solve's twist (radians to degrees).
        float bodyY = Mth.m_14189_(partial, player.f_20884_, player.f_20883_) - pose.spin();
        // 57.295776 converts radians to degrees, e.g. a twist of 0.5 removes about 28.6 degrees.
        bodyY -= s.twist() * 57.295776f;
        Vector3f pole = toWorld(s.pole(), bodyY);
        Vector3f side = toWorld(s.side(), bodyY);

        // Motion is this tick's position minus the previous tick's, feeding the cloth solve.
        Vec3 motion = new Vec3(player.m_20185_() - player.f_19854_,
                player.m_20186_() - player.f_19855_, player.m_20189_() - player.f_19856_);
        float[] cloth = LancePresentation.cloth(player.m_19879_(), pole, side, motion, now);

        stack.m_85836_();
        LanceRig.place(stack, s.butt(), s.basis(), 16f);
        LanceRig.draw(stack, buffers, light, cloth[0], cloth[1], 0.55f);
        stack.m_85849_();
    }

    /** Body-space direction to entity space: pure yaw, nothing else. */
    static Vector3f toWorld(Vector3f bodySide, float bodyY) {
        float r = bodyY * 0.017453292f;
        // Forward and right axes for the yaw; a yaw of zero maps body +z to entity +z and body +x
        // to entity -x.
        float fx = -Mth.m_14031_(r), fz = Mth.m_14089_(r);
        float rx = -Mth.m_14089_(r), rz = -Mth.m_14031_(r);
        return new Vector3f(rx * bodySide.x() + fx * bodySide.z(), bodySide.y(),
                rz * bodySide.x() + fz * bodySide.z());
    }

    // --------------------------------------------------------------- renderer wiring

    /** Attaches the layer to every player skin renderer. */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}

        @SubscribeEvent
        public static void addLayers(EntityRenderersEvent.AddLayers event) {
            for (String skin : event.getSkins()) {
                // Skins whose renderer is not a player renderer are skipped.
                if (!(event.getSkin(skin) instanceof PlayerRenderer renderer)) continue;
                renderer.m_115326_(new LanceLayer(renderer));
            }
        }
    }

    /**
     * Applies the choreography's body spin around each player render that holds the lance,
     * and undoes it afterwards.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
    public static final class Frame {
        private static float applied;

        private Frame() {}

        @SubscribeEvent
        public static void pre(RenderPlayerEvent.Pre event) {
            // Reset on every player render so a previous player's spin is never undone for this
            // one.
            applied = 0f;
            if (!(event.getEntity() instanceof AbstractClientPlayer player) || !holds(player)) return;
            // Set before the spin check, so a holder with almost no spin still suppresses the hand
            // draw.
            drawing = true;

            LanceChoreo.Pose pose = LancePresentation.tpPose(player,
                    LancePresentation.now(event.getPartialTick()));
            // Spins of 0.01 degrees or less are not applied and leave nothing to undo.
            if (Math.abs(pose.spin()) <= 0.01f) return;

            // Spin the whole player model about +y, mirrored for left-handers.
            float sign = LancePresentation.leftHanded(player) ? -1f : 1f;
            applied = sign * pose.spin();
            event.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(applied));
        }

        /** Undo the spin before the name tag is drawn. */
        @SubscribeEvent
        public static void nameTag(RenderNameTagEvent event) {
            // Clearing after undo keeps Post from rotating a second time.
            if (applied == 0f || !(event.getEntity() instanceof AbstractClientPlayer)) return;
            event.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(-applied));
            applied = 0f;
        }

        @SubscribeEvent
        public static void post(RenderPlayerEvent.Post event) {
            // Cleared for every player, holder or not, so the item renderer never stays in skip
            // mode.
            drawing = false;
            if (applied != 0f) event.getPoseStack().m_252781_(Axis.f_252436_.m_252977_(-applied));
            applied = 0f;
        }
    }
}
