package com.example.mymod.gentleman.lance.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The lance's arm pose. In third person the choreography solver drives
 * the body twist and both arms; {@link #firstPersonArm} switches it off.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class LanceArmPoses {
    private LanceArmPoses() {
    }

    private static HumanoidModel.ArmPose pose;

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Created once, on the main thread.
        event.enqueueWork(() -> {
            if (pose == null) {
                // The guard keeps the arm pose from being created twice if setup runs again.
                pose = HumanoidModel.ArmPose.create("FANTASYWEAPONS_LANCE", true, LanceArmPoses::apply);
            }
        });
    }

    /** Exposed so other systems can recognize the lance arm pose. */
    static HumanoidModel.ArmPose pose() {
        return pose;
    }

    /** Set while the first-person arm renders; the third-person pose is skipped. */
    static boolean firstPersonArm;

    private static void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        if (firstPersonArm) return;
        boolean off = LancePresentation.leftHanded(entity);
        // Only the arm holding the lance is posed. The other arm returns here and is set through
        // the lead branch below.
        if (arm == HumanoidArm.LEFT != off) return;
        double tick = LancePresentation.now(Minecraft.m_91087_().m_91296_());
        LanceChoreo.Solve pose = LanceChoreo.solve(
                LancePresentation.tpPose(entity, tick), off);
        ModelPart hand = off ? model.f_102812_ : model.f_102811_;
        ModelPart lead = off ? model.f_102811_ : model.f_102812_;
        // Turn the body by the twist; untwisted poses leave the stance alone.
        float twist = -pose.twist();
        // Below this threshold the body and shoulders keep the model's own stance.
        if (Math.abs(twist) > 0.0001F) {
            // Carry both shoulders around with the turned body.
            model.f_102810_.f_104204_ = twist;
            // Places the shoulders on a radius-5 circle around the turned body. A twist of 0 would
            // give the stock offsets of ±5.
            model.f_102811_.f_104202_ = Mth.m_14031_(twist) * 5.0F;
            model.f_102811_.f_104200_ = -Mth.m_14089_(twist) * 5.0F;
            model.f_102812_.f_104202_ = -Mth.m_14031_(twist) * 5.0F;
            model.f_102812_.f_104200_ = Mth.m_14089_(twist) * 5.0F;
        }
        hand.f_104203_ = pose.rx();
        hand.f_104204_ = pose.ry();
        hand.f_104205_ = pose.rz();
        // Blend the other arm toward the solved pose by its weight.
        float weight = pose.offWeight();
        // A negligible weight leaves the lead arm's existing angles untouched.
        if (weight > 0.001F) {
            // A weight of 1 copies the solved angles, and 0.5 goes halfway.
            lead.f_104203_ = Mth.m_14179_(weight, lead.f_104203_, pose.lx());
            lead.f_104204_ = Mth.m_14179_(weight, lead.f_104204_, pose.ly());
            lead.f_104205_ = Mth.m_14179_(weight, lead.f_104205_, pose.lz());
        }
    }
}
