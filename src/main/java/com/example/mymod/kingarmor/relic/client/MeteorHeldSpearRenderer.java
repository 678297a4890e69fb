/*
 * Swaps in a custom held-item pass for entities holding the spear, in both third and first person.
 * When an entity holding the spear is about to render, its renderer's layer list is found by
 * reflection. Every ItemInHandLayer in that list is replaced once by HeldLayer, which passes
 * through to the original layer unless replace says otherwise. For first person, the main-hand
 * event is cancelled, and the player's arm and the spear effect are drawn instead. replace is the
 * single rule that both paths share.
 */
package com.example.mymod.kingarmor.relic.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.ArmedModel;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Replaces third-person held-item layers and supplies a dedicated first-person pass. */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeteorHeldSpearRenderer {
    /**
     * The set holds renderers weakly, so it does not keep discarded renderers alive; it records
     * which renderers have already been patched.
     */
    private static final Set<LivingEntityRenderer<?, ?>> INSTALLED =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static final Field LAYERS = layerField();

    /**
     * Takes the one List-typed field that LivingEntityRenderer declares and fails if there is none
     * or more than one, so a wrong list is never patched.
     */
    private static Field layerField() {
        Field match = null;
        for (Field field : LivingEntityRenderer.class.getDeclaredFields()) {
            if (List.class.isAssignableFrom(field.getType())) {
                if (match != null) throw new IllegalStateException(
                        "Ambiguous living renderer layer lists");
                match = field;
            }
        }
        if (match == null) throw new IllegalStateException(
                "Missing living renderer layers");
        match.setAccessible(true);
        return match;
    }

    @SubscribeEvent
    public static void install(RenderLivingEvent.Pre<?, ?> event) {
        // Renderers are only patched once an entity holding the spear reaches them.
        if (!MeteorVfxRenderer.isHolding(event.getEntity())) return;
        LivingEntityRenderer renderer = event.getRenderer();
        // HeldLayer casts the model to ArmedModel, so other models are skipped; they are checked
        // before add, so they are never recorded. add returns false for a renderer already
        // patched.
        if (!(renderer.m_7200_() instanceof ArmedModel) || !INSTALLED.add(renderer)) return;
        try {
            var layers = (List<RenderLayer>) LAYERS.get(renderer);
            // Layers are replaced in place, so the order of the other layers is kept.
            for (int i = 0; i < layers.size(); i++) {
                RenderLayer original = layers.get(i);
                if (original instanceof ItemInHandLayer) {
                    layers.set(i, new HeldLayer<>(renderer, original));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot attach meteor held spear renderer", e);
        }
    }

    private static boolean replace(LivingEntity entity) {
        // Replacement needs the spear, a false m_20145_, and no item use in the main hand;
        // main-hand use falls back to the original layer.
        return MeteorVfxRenderer.isHolding(entity) && !entity.m_20145_()
                && (!entity.m_6117_() || entity.m_7655_() != InteractionHand.MAIN_HAND);
    }

    @SubscribeEvent
    public static void hand(RenderHandEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a player and a level, or for the off-hand event, the normal hand rendering
        // proceeds.
        if (mc.f_91074_ == null || mc.f_91073_ == null
                || event.getHand() != InteractionHand.MAIN_HAND
                || !replace(mc.f_91074_)) return;
        event.setCanceled(true);
        // Sign mirrors every offset and rotation when the main arm is the left one.
        int sign = mc.f_91074_.m_5737_() == HumanoidArm.RIGHT ? 1 : -1;
        PoseStack pose = event.getPoseStack();
        // The arm is drawn only for a PlayerRenderer, but the spear effect below is drawn either
        // way.
        if (mc.m_91290_().m_114382_(mc.f_91074_) instanceof PlayerRenderer renderer) {
            // The arm transform chain is pushed and later popped, so it never reaches the spear
            // pass.
            pose.m_85836_();
            pose.m_85837_(sign * 0.52, -0.48, -0.72);
            pose.m_252781_(Axis.f_252436_.m_252977_(sign * 45));
            pose.m_85837_(-sign, 3.6, 3.5);
            pose.m_252781_(Axis.f_252403_.m_252977_(sign * 120));
            pose.m_252781_(Axis.f_252529_.m_252977_(200.0F));
            pose.m_252781_(Axis.f_252436_.m_252977_(-sign * 135));
            pose.m_85837_(sign * 5.6, 0.0, 0.0);
            // Chooses the arm-drawing call that matches the main side.
            if (sign > 0) {
                renderer.m_117770_(pose, event.getMultiBufferSource(),
                        event.getPackedLight(), mc.f_91074_);
            } else {
                renderer.m_117813_(pose, event.getMultiBufferSource(),
                        event.getPackedLight(), mc.f_91074_);
            }
            pose.m_85849_();
        }
        // The spear is placed near the hand at 70 percent scale; time is the level time plus the
        // partial tick, true marks first person, and focus is zero.
        pose.m_85836_();
        pose.m_85837_(sign * 0.52, -0.40, -0.78);
        pose.m_85841_(0.70f, 0.70f, 0.70f);
        MeteorVfxRenderer.held(pose, event.getMultiBufferSource(),
                mc.f_91073_.m_46467_() + event.getPartialTick(), true, 0.0f);
        pose.m_85849_();
    }

    private static final class HeldLayer<T extends LivingEntity, M extends EntityModel<T>>
            extends RenderLayer<T, M> {
        private final RenderLayer<T, M> original;

        HeldLayer(LivingEntityRenderer<T, M> parent, RenderLayer<T, M> original) {
            super(parent);
            this.original = original;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                T actor, float limbSwing, float amount, float partial,
                float age, float yaw, float pitch) {
            // When replacement does not apply, the original layer draws exactly as before.
            if (!replace(actor)) {
                original.m_6494_(pose, buffers, light, actor, limbSwing, amount,
                        partial, age, yaw, pitch);
                return;
            }
            // The cast holds because install only patches renderers with an ArmedModel.
            var armed = (ArmedModel) m_117386_();
            HumanoidArm main = actor.m_5737_();
            HumanoidArm off = main.m_20828_();
            pose.m_85836_();
            // When the model's f_102610_ flag is set, everything is raised by 0.75 and drawn at
            // half size.
            if (m_117386_().f_102610_) {
                pose.m_85837_(0.0, 0.75, 0.0);
                pose.m_85841_(0.5f, 0.5f, 0.5f);
            }
            pose.m_85836_();
            // The pose is snapshotted before the arm transform, so the grip can be expressed
            // relative to it.
            Matrix4f base = new Matrix4f(pose.m_85850_().m_252922_());
            armed.m_6002_(main, pose);
            pose.m_85837_(main == HumanoidArm.LEFT ? -0.0625 : 0.0625, 0.60, 0.0);
            // Inverse(base) times the arm pose gives the arm's transform relative to base;
            // transforming the origin yields the grip point.
            Vector3f grip = new Matrix4f(base).invert()
                    .mul(pose.m_85850_().m_252922_())
                    .transformPosition(new Vector3f());
            // Popping discards the arm's rotation, so the spear follows the hand position but not
            // the arm's swing.
            pose.m_85849_();
            pose.m_85836_();
            pose.m_252880_(grip.x, grip.y, grip.z);
            float focus = MeteorVfxRenderer.preThrowFocus(actor, partial);
            // Focus lowers the spear, pulls it back and tilts it; for example, at focus 0.5 it
            // moves by -0.06 and -0.09 and tilts 6 degrees about X.
            if (focus > 0.0f) {
                pose.m_85837_(0.0, -0.12 * focus, -0.18 * focus);
                pose.m_252781_(Axis.f_252529_.m_252977_(12.0f * focus));
            }
            MeteorVfxRenderer.held(pose, buffers, actor.m_9236_().m_46467_()
                    + partial, false, focus);
            pose.m_85849_();
            // Because this layer replaced the one that drew held items, a non-empty off-hand stack
            // is drawn here on the off arm.
            if (!actor.m_21206_().m_41619_()) {
                pose.m_85836_();
                armed.m_6002_(off, pose);
                pose.m_252781_(Axis.f_252529_.m_252977_(-90.0f));
                pose.m_252781_(Axis.f_252436_.m_252977_(180.0f));
                boolean left = off == HumanoidArm.LEFT;
                pose.m_85837_(left ? -0.0625 : 0.0625, 0.125, -0.625);
                Minecraft.m_91087_().m_91290_().m_234586_().m_269530_(actor,
                        actor.m_21206_(), left
                        ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                        : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                        left, pose, buffers, light);
                pose.m_85849_();
            }
            // Matches the push made before the scaling step.
            pose.m_85849_();
        }
    }
}
