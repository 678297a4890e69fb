package com.example.mymod.guanlan.client;

import com.example.mymod.guanlan.GuanlanBlade;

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
 * Guanlan's third-person arm pose: the sword arm points where the blade pose of the running
 * performance is. {@link #firstPersonArm} switches it off while GuanlanHands draws the arm.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GuanlanArmPoses {
    /** The shoulder in the blade's view space (x right, y up, -z ahead). */
    private static final double SHOULDER_X = 0.36;
    private static final double SHOULDER_Y = -0.12;

    private GuanlanArmPoses() {
    }

    private static HumanoidModel.ArmPose pose;

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            // Guarded so a repeated setup never creates a second pose under the same name.
            if (pose == null) {
                pose = HumanoidModel.ArmPose.create("FANTASYWEAPONS_GUANLAN", false, GuanlanArmPoses::apply);
            }
        });
    }

    /** Null until client setup has created it, which leaves the vanilla pose. */
    public static HumanoidModel.ArmPose pose() {
        return pose;
    }

    /** Set while the first-person arm renders; the third-person pose is skipped. */
    static boolean firstPersonArm;

    /**
     * The sword arm's angles {x, y, z} for the performance at this moment; a new performance
     * keeps the previous one's as its entry.
     */
    static double[] sample(GuanlanPresentation.Performance performance, double now) {
        GuanlanBlade.Pose blade = GuanlanPresentation.pose(performance, now);
        double dx = blade.x() - SHOULDER_X;
        double dy = blade.y() - SHOULDER_Y;
        double ahead = -blade.z();
        // flat is the horizontal distance from shoulder to blade.
        double flat = Math.sqrt(dx * dx + ahead * ahead);
        // x rotation -pi/2 holds the arm straight ahead, 0 lets it hang.
        double elevation = Math.atan2(dy, Math.max(1.0E-4, flat));
        // Clamping ahead to 1e-4 caps the yaw at ±pi/2, halved to ±pi/4, when the blade is beside
        // or behind the shoulder. Example: blade level with the shoulder gives -pi/2, arm straight
        // ahead; one up and one ahead gives -3pi/4.
        double[] angles = {-(Math.PI / 2.0) - elevation, Math.atan2(-dx, Math.max(1.0E-4, ahead)) * 0.5, 0.0};
        double[] entry = performance.armEntry;
        double entryTime = GuanlanBlade.entryTime(performance.action);
        // No blend without an entry or when the action has no entry time, which also keeps the
        // division below from hitting zero.
        if (entry != null && entryTime > 0.0) {
            // After entryTime has passed u holds at 1 and the entry no longer shapes the result.
            double u = GuanlanPresentation.smooth(Math.min(1.0, performance.motionAge(now) / entryTime));
            for (int i = 0; i < angles.length; i++) {
                angles[i] = Mth.m_14139_(u, entry[i], angles[i]);
            }
        }
        return angles;
    }

    private static void apply(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        if (firstPersonArm) return;
        // Only the main arm carries the blade.
        if (arm != entity.m_5737_()) return;
        GuanlanPresentation.Performance performance = GuanlanPresentation.performance(entity.m_19879_());
        double now = GuanlanPresentation.now(Minecraft.m_91087_().m_91296_());
        // Without a running performance the model keeps its vanilla angles.
        if (performance == null || performance.finished(now)) return;
        double presence = GuanlanPresentation.armPresence(performance, now);
        // Below 0.001 presence the blend would change nothing visible, so it is skipped.
        if (presence <= 0.001) return;
        double[] angles = sample(performance, now);
        ModelPart hand = arm == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        // Yaw is mirrored for a left main arm; x and z are shared.
        double side = arm == HumanoidArm.RIGHT ? 1.0 : -1.0;
        // presence blends from the model's current angles, so 0.5 lands halfway between the
        // vanilla and the blade pose.
        hand.f_104203_ = (float) Mth.m_14139_(presence, hand.f_104203_, angles[0]);
        hand.f_104204_ = (float) Mth.m_14139_(presence, hand.f_104204_, angles[1] * side);
        hand.f_104205_ = (float) Mth.m_14139_(presence, hand.f_104205_, angles[2]);
    }
}
