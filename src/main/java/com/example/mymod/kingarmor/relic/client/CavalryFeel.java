package com.example.mymod.kingarmor.relic.client;

import com.example.mymod.networking.IronCavalryVisualPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tick-paced, partial-smoothed gallop polish: a gentle FOV surge that builds with the mount's
 * speed, a small damped kick per melee swing (heavier, opposite-signed on the stomp), and a
 * subtle jolt when your blow connects. Pure camera presentation; no gameplay authority. Reads
 * only {@link ClientIronCavalryState#isActive()} from the ride state.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT)
public final class CavalryFeel {
    private CavalryFeel() {}

    /** Blocks-per-client-tick that counts as "full gallop" for the FOV build. */
    private static final double FULL_SPEED_BPT = 0.62D;

    /**
     * speed eases toward the mount's measured speed; kickO keeps last tick's kick so render frames
     * can interpolate between the two.
     */
    private static float speed;        // smoothed gallop intensity 0..1
    private static float kick, kickO;  // view kick, decays to 0

    /** Per-variant view kick for a visual cue. */
    public static void cue(IronCavalryVisualPacket.Visual visual) {
        switch (visual) {
            case FINISHER_SWEEP, GLAIVE_STRIKE -> kick(0.060F);
            case STOMP, RE_STOMP -> kick(-0.070F);
            default -> { }
        }
    }

    /** Subtle jolt of the view when your strike lands. */
    public static void hit() {
        kick(-0.050F);
    }

    /**
     * A stronger kick replaces the current one; a weaker one adds half its size, so quick repeats
     * stack without jumping.
     */
    private static void kick(float amount) {
        kick = Math.abs(amount) > Math.abs(kick) ? amount : kick + amount * 0.5F;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, so decay and smoothing go at tick pace whatever the frame rate.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        kickO = kick;
        // The kick decays by 28% per tick and snaps to zero below 0.001. Example: 0.06 drops to
        // about 0.043 after one tick.
        kick *= 0.72F;
        if (Math.abs(kick) < 0.001F) kick = 0F;

        float target = 0F;
        if (mc.f_91074_ != null && ClientIronCavalryState.isActive()) {
            Entity mount = mc.f_91074_.m_20202_();
            if (mount != null) {
                // Only horizontal movement over the last tick counts; vertical motion does not
                // widen the view.
                double bpt = Math.sqrt((mount.m_20185_() - mount.f_19854_) * (mount.m_20185_() - mount.f_19854_)
                        + (mount.m_20189_() - mount.f_19856_) * (mount.m_20189_() - mount.f_19856_));
                target = (float) Mth.m_14008_(bpt / FULL_SPEED_BPT, 0D, 1D);
            }
        }
        // Moves 12% of the remaining gap each tick, so the FOV surge builds and fades over about a
        // second.
        speed += (target - speed) * 0.12F;
    }

    @SubscribeEvent
    public static void onFov(ComputeFovModifierEvent event) {
        // Leaves the FOV untouched once both effects have settled.
        if (speed < 0.001F && kick == 0F && kickO == 0F) return;
        float k = Mth.m_14179_(Minecraft.m_91087_().m_91296_(), kickO, kick);
        // Build to ~+9% with gallop speed; fold the kick in multiplicatively so it follows FOV-zoom.
        event.setNewFovModifier(event.getNewFovModifier() * (1F + 0.090F * speed + k));
    }
}
