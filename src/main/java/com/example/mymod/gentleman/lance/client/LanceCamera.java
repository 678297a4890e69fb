package com.example.mymod.gentleman.lance.client;

import com.example.mymod.gentleman.lance.LanceAction;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The court's camera: while the court runs, the view is kept in third
 * person and its distance eases in and back out; the previous camera type
 * is restored afterwards. Hits and parries add a short FOV kick.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceCamera {
    private LanceCamera() {
    }

    private static final float NEAR = 2.2F;
    private static final float WIDE = 8.0F;
    private static final float EASE_IN = 24.0F;
    private static final float EASE_OUT = 14.0F;
    private static CameraType previous;
    /**
     * NaN marks "not set" for these times, and active() depends on it.
     */
    private static double since = Double.NaN;
    private static double until = Double.NaN;
    // The latest hit and parry kicks.
    private static double punchAt = Double.NaN;
    private static float punchPower;
    private static double parryAt = Double.NaN;

    private static double now(float partial) {
        return LancePresentation.now(partial);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no player, the camera state is dropped without restoring anything.
        if (mc.f_91074_ == null) {
            previous = null;
            since = Double.NaN;
            until = Double.NaN;
            return;
        }
        // Skill id 3 is the court id.
        boolean lance = LanceClient.snapshot().skill() == 3;
        double now = now(0.0F);
        if (lance) {
            // The camera type is recorded only on the court's first tick, before it is forced to
            // third person.
            if (Double.isNaN(since)) {
                since = now;
                until = Double.NaN;
                previous = mc.f_91066_.m_92176_();
            }
        } else if (!Double.isNaN(since) && Double.isNaN(until)) {
            until = now;
        }
        // While the court runs, keep the view out of first person.
        if (lance && mc.m_91288_() == mc.f_91074_
                && mc.f_91066_.m_92176_().m_90612_()) {
            mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
        }
        // The camera type is restored only after EASE_OUT ticks, once the distance has eased back.
        if (!Double.isNaN(until) && now - until >= (double) EASE_OUT) {
            if (previous != null) mc.f_91066_.m_92157_(previous);
            previous = null;
            since = Double.NaN;
            until = Double.NaN;
        }
    }

    /** A lance hit lands: kick the camera, harder for more blows. */
    static void punch(int stack) {
        double now = now(0.0F);
        // Stack 0 gives 0.5 and stack 2 gives 0.8. Stack 4 or more is capped at 1.0.
        float fresh = Math.min(1.0F, 0.5F + 0.15F * stack);
        // A fresh kick never lowers a stronger one that is still fading.
        punchPower = Math.max(fresh, punch(now));
        punchAt = now;
    }

    /** The eased punch amount at a render time, 0..1. */
    private static float punch(double now) {
        if (Double.isNaN(punchAt)) return 0.0F;
        double age = now - punchAt;
        // Kicks older than 10 ticks, or timed in the future, contribute nothing.
        if (age < 0.0 || age > 10.0) return 0.0F;
        // Ramps from 0.4 to 1.0 over the first tick, then decays. At age 3.2 the envelope is about
        // 0.37.
        float env = age < 1.0 ? (float) (0.4 + 0.6 * age)
                : (float) Math.exp(-(age - 1.0) / 2.2);
        return punchPower * env;
    }

    /** A parry: a quick FOV recoil. */
    static void parry() {
        parryAt = now(0.0F);
    }

    /**
     * Narrows the FOV briefly after hits (while the court camera is active)
     * and after parries.
     */
    @SubscribeEvent
    public static void fov(ViewportEvent.ComputeFov event) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the configured FOV is adjusted.
        if (!event.usedConfiguredFov()) return;
        if (mc.f_91074_ == null || mc.m_91288_() != mc.f_91074_) return;
        double now = now((float) event.getPartialTick());
        float relief = active() ? punch(now) : 0.0F;
        if (!Double.isNaN(parryAt)) {
            double age = now - parryAt;
            if (age >= 0 && age < 6.0) {
                // The parry recoil rises over one tick and decays faster than the hit kick,
                // peaking at 0.8.
                relief = Math.max(relief, (float) (age < 1.0 ? age
                                : Math.exp(-(age - 1.0) / 1.4))
                        * 0.8F);
            }
        }
        // The FOV narrows by at most 5%. A relief of 1 on a 70° FOV gives 66.5°.
        if (relief > 0) event.setFOV(event.getFOV() * (1.0 - 0.05 * relief));
    }

    /**
     * True from the court's start until the ease back out has finished.
     */
    public static boolean active() {
        return !Double.isNaN(since);
    }

    /**
     * The camera distance for this frame: eases from {@link #NEAR} out to
     * the wide distance when the court starts and back when it ends;
     * {@code vanilla} when inactive.
     */
    public static double distance(double vanilla, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (!active() || mc.f_91074_ == null || mc.m_91288_() != mc.f_91074_) return vanilla;
        double now = now(partial);
        // Progress through the ease-in, in 0..1.
        double in = LanceChoreo.smooth((now - since) / (double) EASE_IN);
        // Stays at 1 until the court ends, then falls to 0 over EASE_OUT ticks.
        double out = Double.isNaN(until)
                ? 1.0 : 1.0 - LanceChoreo.smooth((now - until) / (double) EASE_OUT);
        double wide = WIDE;
        // During the finale the camera draws in and back out again.
        var performance = LancePresentation.performance(mc.f_91074_.m_19879_());
        if (performance != null
                && performance.action == LanceAction.COURT_FINALE) {
            double age = performance.age(now);
            double rise = Mth.m_14008_(age / performance.action.length, 0.0, 1.0);
            // Pulls the camera in by up to 2 at the middle of the finale, back to full width at
            // its end.
            wide -= 2.0 * Math.sin(rise * Math.PI);
        }
        // The hit kick pulls the camera in a little.
        wide -= 0.9 * punch(now);
        // Interpolates between NEAR and wide. At in × out = 0.5 with no finale and no kick, the
        // result is 5.1.
        return Mth.m_14139_(in * out, NEAR, wide);
    }
}
