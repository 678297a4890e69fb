/*
 * Keeps a client-side list of short-lived world sprites. spawn adds one and returns it for chained
 * setup, the client tick moves and ages each stored mote and drops expired ones, and the level
 * render pass draws nearby ones through an OchokochiBrush between begin and finish. The list
 * belongs to the level held in activeLevel and is emptied when the level changes or on logout. All
 * state is static and shared between spawn and the event handlers.
 */
package com.example.mymod.Ochokochi.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lightweight client motes: positioned world sprites flown each tick and drawn in the level-render
 * pass after particles. Bounded at 1200 motes; when full, the oldest mote is dropped.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class OchokochiMotes {
    /** Values for the sprite flag of {@link #spawn}: matter sprite or glow sprite. */
    static final boolean MATTER = false;
    static final boolean GLOW = true;
    private static final int MAX_MOTES = 1200;
    /**
     * Compared with squared distance, so motes more than 72 units from the camera are skipped
     * without a square root.
     */
    private static final double MAX_RENDER_DISTANCE_SQR = 72.0 * 72.0;
    private static final List<Mote> MOTES = new ArrayList<>();
    /**
     * The level the current list belongs to; a mismatch with the client's level marks the list as
     * stale.
     */
    private static ClientLevel activeLevel;

    private OchokochiMotes() {}

    static Mote spawn(Vec3 position, Vec3 velocity, float size0, float size1, int rgb, float alpha, int life,
                      boolean additive, float drag, float gravity) {
        // life is raised to at least 1, keeping the life fraction in onRenderLevel free of a zero
        // divisor.
        Mote mote = new Mote(position, velocity, size0, size1, rgb, alpha, Math.max(1, life), additive, drag, gravity);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a level the mote is still returned for chained calls, but it is not stored and
        // so never drawn.
        if (level == null) return mote;
        if (activeLevel != level) {
            MOTES.clear();
            activeLevel = level;
        }
        // Motes are appended in spawn order, so index 0 is the oldest; removing it shifts the
        // whole list.
        if (MOTES.size() >= MAX_MOTES) MOTES.remove(0);
        MOTES.add(mote);
        return mote;
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase runs, so motes advance once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // On a changed or missing level everything is dropped and advancing waits for the next
        // tick.
        if (level == null || level != activeLevel) {
            MOTES.clear();
            activeLevel = level;
            return;
        }
        if (Minecraft.m_91087_().m_91104_()) return;
        // tick returns false once age reaches life, removing that mote in the same pass.
        MOTES.removeIf(mote -> !mote.tick());
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || MOTES.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // A list from another level is not drawn even before the tick has cleared it.
        if (minecraft.f_91073_ == null || minecraft.f_91073_ != activeLevel) return;
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        float partial = event.getPartialTick();
        OchokochiBrush brush = OchokochiBrush.begin(event.getPoseStack(), camera);
        for (Mote mote : MOTES) {
            Vec3 position = mote.position(partial);
            if (position.m_82557_(camera) > MAX_RENDER_DISTANCE_SQR) continue;
            // Life fraction including the partial tick, held to 0..1: age 5 of life 20 at partial
            // 0.5 gives 0.275.
            float t = Mth.m_14036_((mote.age + partial) / mote.life, 0f, 1f);
            // The fade-in input reaches 1 at t = fadeIn; the fade-out input goes from 0 at
            // fadeOutStart to 1 at t = 1.
            float envelope = OchokochiBrush.smooth(t / mote.fadeIn)
                    * (1f - OchokochiBrush.smooth((t - mote.fadeOutStart) / (1f - mote.fadeOutStart)));
            float alpha = mote.alpha * envelope;
            // phase offsets each mote's flicker, so motes at different spots do not pulse
            // together.
            if (mote.flicker) alpha *= 0.65f + 0.35f * Mth.m_14031_((mote.age + partial) * 1.7f + mote.phase);
            double size = Mth.m_14179_(OchokochiBrush.easeOut(t), mote.size0, mote.size1);
            // Additive motes use the glow sprite, the others the matter sprite.
            brush.sprite(mote.additive ? brush.glow : brush.matter, position, size, mote.color(t), alpha);
        }
        brush.finish();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        MOTES.clear();
        activeLevel = null;
    }

    /** One mote: its motion state and its appearance over its life. */
    static final class Mote {
        private double x;
        private double y;
        private double z;
        /**
         * Position at the previous tick, interpolated with the current one when rendering between
         * ticks.
         */
        private double px;
        private double py;
        private double pz;
        private double vx;
        private double vy;
        private double vz;
        private final float size0;
        private final float size1;
        private final float alpha;
        private final float drag;
        /**
         * Holds the gravity argument, added to vy after drag on each tick, so its sign sets the
         * direction.
         */
        private final float lift;
        private final int rgb;
        private Mote(Vec3 position, Vec3 velocity, float size0, float size1, int rgb, float alpha, int life,
                     boolean additive, float drag, float gravity) {
            this.x = this.px = position.f_82479_;
            this.y = this.py = position.f_82480_;
            this.z = this.pz = position.f_82481_;
            this.vx = velocity.f_82479_;
            this.vy = velocity.f_82480_;
            this.vz = velocity.f_82481_;
            this.size0 = size0;
            this.size1 = size1;
            this.rgb = rgb;
            this.alpha = alpha;
            this.life = life;
            this.additive = additive;
            this.drag = drag;
            this.lift = gravity;
            // Derived from the spawn x and z, so the same spot always gives the same flicker
            // phase.
            this.phase = (float) ((position.f_82479_ * 7.1 + position.f_82481_ * 3.7) % (float) (Math.PI * 2));
        }

        private final int life;
        private final boolean additive;

        private final float phase;
        private int age;

        /**
         * A negative value means no end color, which color() tests by sign.
         */
        private int endRgb = -1;
        private float fadeIn = 0.15f;
        private float fadeOutStart = 0.45f;
        private boolean flicker;

        Mote fadeTo(int rgb) {
            this.endRgb = rgb;
            return this;
        }

        /** Sets the end of the fade-in and the start of the fade-out, as fractions of the mote's life. */
        Mote envelope(float fadeIn, float fadeOutStart) {
            // The floors keep the fade-in divisor at least 0.01 and the fade-out span 1 -
            // fadeOutStart at least 0.02.
            this.fadeIn = Math.max(0.01f, fadeIn);
            this.fadeOutStart = Mth.m_14036_(fadeOutStart, 0f, 0.98f);
            return this;
        }

        Mote flicker() {
            this.flicker = true;
            return this;
        }

        private boolean tick() {
            px = x;
            py = y;
            pz = z;
            // Moves by the current velocity before drag and lift are applied, so a change shows on
            // the next tick: drag 0.9, gravity -0.02 and vy 0 give vy -0.02 after one tick.
            x += vx;
            y += vy;
            z += vz;
            vx *= drag;
            vy = vy * drag + lift;
            vz *= drag;
            // With life 1 the mote is removed after its first tick.
            return ++age < life;
        }

        private Vec3 position(float partial) {
            return new Vec3(Mth.m_14139_(partial, px, x), Mth.m_14139_(partial, py, y), Mth.m_14139_(partial, pz, z));
        }

        private int color(float t) {
            // Blends from rgb toward endRgb over the life fraction t.
            return endRgb < 0 ? rgb : OchokochiBrush.blend(rgb, endRgb, t);
        }
    }
}
