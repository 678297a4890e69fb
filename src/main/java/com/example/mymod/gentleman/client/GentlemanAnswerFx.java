package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.GentlemanRules;
import com.example.mymod.gentleman.GentlemanRun;
import com.example.mymod.gentleman.GentlemanStatePacket;
import com.example.mymod.gentleman.entity.GentlemanKnightEntity;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * World-space effects of the gentleman knight, drawn after weather onto an additive glow layer: the grace ring of
 * the defense phase, the bless burst and the answer of the rise.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanAnswerFx {
    private GentlemanAnswerFx() {}

    private static final net.minecraft.world.phys.Vec3 HAND = new net.minecraft.world.phys.Vec3(0.258, 2.259, -0.099);

    private static final float BLOOM = 10.0F; // the answer breaks
    private static final float DESCEND = 4.8F; // the column begins its descent
    private static final float TOUCH = 7.0F; // the stroke: ground flash and ring
    private static final float INHALE = 1.2F; // the rain is drawn into the hand before the answer breaks
    private static final float RING_SPEED = 36.0F; // blocks/second
    // pale gold
    private static final float R = 1.00F, G = 0.93F, B = 0.74F;

    private static final RenderType GLOW = Glow.create();
    /**
     * The glow layer gets its own buffer source, so it is ended on its own without flushing any
     * other buffer the frame is filling.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(
            Map.of(GLOW, new BufferBuilder(32768)), new BufferBuilder(256));

    // The render state shards are protected, so the glow type is built from a subclass.
    private static final class Glow extends RenderType {
        private Glow(String name, VertexFormat fmt, VertexFormat.Mode mode, int bufSize, boolean crumb, boolean sort, Runnable pre, Runnable post) {
            super(name, fmt, mode, bufSize, crumb, sort, pre, post);
        }

        static RenderType create() {
            return RenderType.m_173215_(
                    "gentleman_answer_glow",
                    DefaultVertexFormat.f_85815_, // POSITION_COLOR: no texture
                    VertexFormat.Mode.QUADS,
                    32768, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    @SubscribeEvent
    public static void render(net.minecraftforge.client.event.RenderLevelStageEvent event) {
        // Only one stage is drawn to; without this check the effects would be drawn once for every
        // stage the event fires for.
        if (event.getStage() != net.minecraftforge.client.event.RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        net.minecraft.client.Camera cam = mc.f_91063_.m_109153_();
        net.minecraft.world.phys.Vec3 camPos = cam.m_90583_();
        net.minecraft.world.phys.Vec3 right = new net.minecraft.world.phys.Vec3(cam.m_252775_());
        net.minecraft.world.phys.Vec3 up = new net.minecraft.world.phys.Vec3(cam.m_253028_());
        float partial = event.getPartialTick();

        PoseStack ps = event.getPoseStack();
        // Tracks whether any effect added vertices, so the glow batch is only ended when something
        // was drawn.
        boolean opened = false;
        // Paired with the pop in the finally block, so the pose stack stays balanced even if
        // drawing throws.
        ps.m_85836_();
        // camera-relative: subtract the camera here, so vertices are given in world coordinates
        ps.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);
        try {
            org.joml.Matrix4f mat = com.example.mymod.client.LevelStageMatrix.forStage(ps);
            com.mojang.blaze3d.vertex.VertexConsumer buf = BUFFERS.m_6299_(GLOW);

            // The grace ring comes from the synced HUD state, not from the entity loop, so it is
            // drawn at most once per frame.
            opened |= grace(buf, mat, mc, partial);
            for (Entity entity : mc.f_91073_.m_104735_()) {
                // A blessing knight takes the bless path and then skips the rise checks below.
                if (entity instanceof GentlemanKnightEntity g
                        && g.stance() == GentlemanKnightEntity.Stance.BLESS) {
                    net.minecraft.world.phys.Vec3 feet = g.m_20318_(partial);
                    float yaw = net.minecraft.util.Mth.m_14189_(partial, g.f_20884_, g.f_20883_);
                    net.minecraft.world.phys.Vec3 tip = GentlemanRules.blessTip(feet, yaw);
                    bless(buf, mat, right, up, camPos, mc, feet, tip, g.stanceSeconds(partial), partial);
                    opened = true;
                    continue;
                }
                if (!(entity instanceof GentlemanKnightEntity g)
                        || g.stance() != GentlemanKnightEntity.Stance.RISE) {
                    continue;
                }
                float t = g.stanceSeconds(partial);
                // Nothing in the rise sequence is drawn after this point: the rain's aftermath is
                // gone by 18.2 s (17 + 1.2) and the lingering glow by 13.5 s.
                if (t > 18.5F) {
                    continue;
                }
                // interpolated feet, and the hand offset turned by the body yaw
                net.minecraft.world.phys.Vec3 feet = new net.minecraft.world.phys.Vec3(
                        net.minecraft.util.Mth.m_14139_(partial, g.f_19790_, g.m_20185_()),
                        net.minecraft.util.Mth.m_14139_(partial, g.f_19791_, g.m_20186_()),
                        net.minecraft.util.Mth.m_14139_(partial, g.f_19792_, g.m_20189_())
                );
                // Degrees to radians (π / 180).
                float yaw = net.minecraft.util.Mth.m_14189_(partial, g.f_20884_, g.f_20883_) * 0.017453292F;
                // Turns the fixed hand offset about the vertical axis by the body yaw, so the hand
                // follows the body's facing.
                double cos = Math.cos(-yaw);
                double sin = Math.sin(-yaw);
                net.minecraft.world.phys.Vec3 hand = feet.m_82520_(
                        HAND.f_82479_ * cos + HAND.f_82481_ * sin,
                        HAND.f_82480_,
                        -HAND.f_82479_ * sin + HAND.f_82481_ * cos);
                draw(buf, mat, right, up, camPos, feet, hand, t);
                opened = true;
            }
        } finally {
            // Must match the push above; it runs before the flush so the stack is restored
            // whatever happens.
            ps.m_85849_();
            if (opened) {
                // Ends only the glow batch; with nothing drawn there is nothing to end.
                BUFFERS.m_109912_(GLOW);
            }
        }
    }

    // DEFENSE phase only: a breathing ring and wall around the knight, sized by the grace radius.
    private static boolean grace(com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat, Minecraft mc, float partial) {
        GentlemanStatePacket state = GentlemanHud.state();
        if (!state.active() || state.phaseValue() != GentlemanRun.Phase.DEFENSE) {
            return false;
        }
        // The knight may not be loaded on this client even while the phase is active; then nothing
        // is drawn.
        Entity e = mc.f_91073_.m_6815_(state.knightId());
        if (!(e instanceof GentlemanKnightEntity g)) {
            return false;
        }
        // time since the phase began
        float t = mc.f_91073_.m_46467_() - state.phaseStart() + partial;
        float r = (float) GentlemanRules.graceRadius(t);
        double y = 4.05;
        // a slow breathing, not a flicker
        float breathe = 0.8F + 0.2F * net.minecraft.util.Mth.m_14031_(t * 0.08F);
        ring(buf, mat, g.m_20185_(), y, g.m_20189_(), r, 1.10F, 0.32F * breathe);
        wall(buf, mat, g.m_20185_(), y, g.m_20189_(), r, 0.35F, 0.12F * breathe);
        return true;
    }

    private static void draw(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            net.minecraft.world.phys.Vec3 right, net.minecraft.world.phys.Vec3 up, net.minecraft.world.phys.Vec3 camPos,
            net.minecraft.world.phys.Vec3 feet, net.minecraft.world.phys.Vec3 hand, float t) {
        // the gathering: from the stroke to the instant the answer breaks
        float gather = t > TOUCH && t < BLOOM
                ? smooth((t - TOUCH) / (BLOOM - TOUCH))
                : 0.0F;

        // The descending column, sinking from overhead to the hand.
        if (t > DESCEND && t < BLOOM + 0.5F) { // until half a second after the answer
            // Reaches 1 at TOUCH, so the column has landed on the hand 2.2 s after it starts to
            // fall.
            float descend = smooth((t - DESCEND) / (TOUCH - DESCEND));  // approach
            // Uses a slightly longer span (2.4 s) than the descent, so the brightness peaks just
            // after landing. After BLOOM it drops linearly to 0 at BLOOM + 0.5, the moment this
            // block stops.
            float bright = smooth((t - DESCEND) / (TOUCH - DESCEND + 0.2F))    // waxing ...
                    * (t < BLOOM ? 1.0F : 1.0F - (t - BLOOM) / 0.5F); // ... waning into the break
            double topY = hand.f_82480_ + 220.0;  // it comes from overhead
            double bottomY = net.minecraft.util.Mth.m_14139_(descend, topY, hand.f_82480_); // and rests at the hand
            // Widens after the break, e.g. three times its width by BLOOM + 0.5, as it fades.
            float width = (0.20F + 0.20F * bright + 0.18F * gather) * (t < BLOOM ? 1.0F : 1.0F + (t - BLOOM) * 3.0F);
            column(buf, mat, camPos, hand.f_82479_, hand.f_82481_, bottomY, topY, width, R * bright);
            // The same ribbon drawn wider and fainter, layered additively for a soft edge.
            column(buf, mat, camPos, hand.f_82479_, hand.f_82481_, bottomY, topY, width * 5.0F, 0.30F * bright); // its glow
            column(buf, mat, camPos, hand.f_82479_, hand.f_82481_, bottomY, topY, width * 16.0F, 0.08F * bright); // its haze
            // petals spiralling down around the column
            for (int i = 0; i < 26; i++) {
                // Each petal repeats every 1 / 0.3 ≈ 3.3 s; the i / 26 offset spreads the 26
                // petals evenly along that cycle.
                double u = (t * 0.3 + i / 26.0) % 1.0;  // rides down to the hand
                double py = net.minecraft.util.Mth.m_14139_(u, hand.f_82480_ + 16.0, hand.f_82480_);
                // Petals above the column's current bottom are kept, so none show below the
                // descending tip.
                if (py < bottomY) {
                    continue; // below the column's tip
                }
                double dist = 0.35 + 1.70 * (1.0 - u);      // wide above, tight at the hand
                double ang = i * 2.39996 + t * 2.2;
                net.minecraft.world.phys.Vec3 pos = new net.minecraft.world.phys.Vec3(
                        hand.f_82479_ + Math.cos(ang) * dist,
                        py,
                        hand.f_82481_ + Math.sin(ang) * dist);
                float[] tint = petalColour(hash(i, 3));
                petal(buf, mat, pos, 0.16F, t * 3.0 + i, t * 2.0 + i * 0.7, tint,
                        0.85F * bright * (float) Math.sin(Math.PI * u));
            }
            // a pale pool at the feet while it descends
            if (descend > 0.30F) {
                pool(buf, mat, feet.f_82479_, feet.f_82480_ + 0.05, feet.f_82481_,
                        1.0F + 2.4F * descend + 1.4F * gather, 0.40F * bright);
            }
        }

        // The stroke: a flash at the hand and a ground flash.
        if (t > TOUCH && t < TOUCH + 1.6F) {
            // Runs from 0 to 1 over the 1.6 s of the stroke; every alpha here ends at 0 when s =
            // 1.
            float s = (t - TOUCH) / 1.6F;
            billboard(buf, mat, right, up, hand, 0.4F + 3.2F * smooth(s), 0.85F * (1.0F - s));
            // ground flash
            net.minecraft.world.phys.Vec3 land = feet;
            // The ground effects use a fixed height of 4.0, not the feet height.
            double floor = 4.0;
            ring(buf, mat, land.f_82479_, floor + 0.06, land.f_82481_, 1.0F + 8.0F * smooth(s), 0.90F, 0.60F * (1.0F - s));
            wall(buf, mat, land.f_82479_, floor, land.f_82481_, 1.0F + 8.0F * smooth(s), 1.40F, 0.18F * (1.0F - s));
        }
        // the gathering light at the hand
        if (t > TOUCH && t < BLOOM) {
            float flick = 0.85F + 0.15F * net.minecraft.util.Mth.m_14031_(t * (9.0F + 6.0F * gather));
            billboard(buf, mat, right, up, hand, 0.18F + 0.45F * gather, 0.9F * flick);
            billboard(buf, mat, right, up, hand, 0.6F + 1.5F * gather, 0.2F * gather); // outer glow
            // a glow rising over the body
            float starred = smooth((t - 8.4F) / 1.6F);
            billboard(buf, mat, right, up, feet.m_82520_(0.0, 1.3, 0.0), 0.8F + 1.6F * starred, 0.32F * starred);
        }

        // The petal rain around the body.
        rain(buf, mat, feet, hand, t);

        // A ring and wall rising up the body just before the answer.
        if (t >= 9.75F && t < 10.6F) {
            // Runs from 0 to 1 over 0.85 s; the ring and wall climb 3.6 blocks above the feet as
            // they fade.
            float rise = (t - 9.75F) / 0.85F;
            double altar = feet.f_82480_ + smooth(rise) * 3.6;
            wall(buf, mat, feet.f_82479_, altar - 0.35, feet.f_82481_, 0.85F + 0.30F * rise, 0.9F, 0.95F * (1.0F - rise));
            ring(buf, mat, feet.f_82479_, altar, feet.f_82481_, 0.95F + 0.30F * rise, 0.6F, 0.8F * (1.0F - rise));
        }

        // The answer: a short flash joined to the blow, then a wave across the ground.
        float after2 = t - BLOOM;
        // Everything below happens only after the break; each part ends on its own timer.
        if (after2 >= 0.0F) {
            // the flash: huge, instant, then gone
            if (after2 < 0.45F) {
                float f = after2 / 0.45F;
                billboard(buf, mat, right, up, hand, 0.6F + 4.5F * smooth(f), 1.0F - f);
                billboard(buf, mat, right, up, hand, 2.0F + 12.0F * smooth(f), 0.35F * (1.0F - f));
            }
            // the spears: needles of light out of the hand
            if (after2 < 0.9F) {
                float f = after2 / 0.9F;
                for (int i = 0; i < 12; i++) {
                    // Twelve spears, 30° apart, with a small offset so none lines up with an axis.
                    double ang = i * Math.PI / 6.0 + 0.2;
                    double len = 1.0 + 9.0 * smooth(f);
                    // The vertical offset varies with twice the angle, so the spears alternate up
                    // and down around the hand.
                    net.minecraft.world.phys.Vec3 tipw = hand.m_82520_(Math.cos(ang) * len, Math.sin(ang * 2.0) * 0.8 * len * 0.3, Math.sin(ang) * len);
                    ray(buf, mat, camPos, hand, tipw, 0.08F * (1.0F - f) + 0.02F, 0.7F * (1.0F - f));
                }
            }
            // the wave: a ring widening at speed, with a second coloured ring trailing it
            float wave = after2 * RING_SPEED;
            if (wave < 40.0F) {
                float fade = 1.0F - wave / 40.0F;
                net.minecraft.world.phys.Vec3 land = feet;
                double gy = 4.0;
                ring(buf, mat, land.f_82479_, gy + 0.06, land.f_82481_, wave, 1.4F, 0.85F * fade);          // the leading ring
                wall(buf, mat, land.f_82479_, gy, land.f_82481_, wave, 2.6F, 0.40F * fade);    // and the wall it drives before it
                // Starts 0.2 s late and moves at 92% of the speed, so the gap to the leading ring
                // keeps growing.
                float inner = Math.max(0.0F, (after2 - 0.20F) * RING_SPEED * 0.92F); // trailing it, slower
                // Not drawn until it has a visible radius, about 0.22 s after the break.
                if (inner > 0.5F) {
                    ringColoured(buf, mat, land.f_82479_, gy + 0.05, land.f_82481_, inner, 3.0F, 1.0F, 0.52F, 0.60F, 0.45F * fade);
                }
                // petals riding just inside the wave front
                for (int i = 0; i < 64; i++) {
                    double ang = i * Math.PI * 2.0 / 64.0 + hash(i, 7) * 0.3;
                    // Each petal sits between 0.6 and 2.8 blocks behind the front; those that
                    // would fall inside 0.5 blocks are skipped.
                    double rr = wave - 0.6 - 2.2 * hash(i, 11);   // trailing just inside the front
                    if (rr < 0.5) {
                        continue;
                    }
                    // wave − rr is how far behind the front the petal is; the lift reaches its
                    // full range at 2 blocks behind.
                    double lift = 0.3 + 2.4 * hash(i, 13) * Math.min(1.0, (wave - rr) / 2.0); // higher the further behind the front
                    net.minecraft.world.phys.Vec3 pd = new net.minecraft.world.phys.Vec3(
                            land.f_82479_ + Math.cos(ang) * rr,
                            gy + lift,
                            land.f_82481_ + Math.sin(ang) * rr);
                    petal(buf, mat, pd, 0.20F, t * 4.0 + i, t * 3.0 + i, petalColour(hash(i, 17)), 0.80F * fade);
                }
            }
            // a lingering glow over the body
            if (after2 < 3.5F) {
                billboard(buf, mat, right, up, feet.m_82520_(0.0, 1.2, 0.0), 1.6F, 0.25F * (1.0F - after2 / 3.5F));
            }
        }
    }

    // The blessing: motes drawn in to the tip, then a burst with spears, a wide wave, and a column over each
    // nearby player.
    private static void bless(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            net.minecraft.world.phys.Vec3 right, net.minecraft.world.phys.Vec3 up, net.minecraft.world.phys.Vec3 camPos,
            Minecraft mc, net.minecraft.world.phys.Vec3 feet, net.minecraft.world.phys.Vec3 tip, float t, float partial) {
        // The first 2.2 s are the gathering; gather stays 0 until 0.4 s and then eases to 1 at 2.2
        // s.
        float heal = 2.2F;
        if (t < heal) {
            float gather = smooth((t - 0.4F) / (heal - 0.4F));
            // motes spiralling in to the tip
            for (int i = 0; i < 24; i++) {
                // Each mote cycles every 1 / 0.6 ≈ 1.7 s, moving in from 6 blocks out to the tip.
                double u = (t * 0.6 + i / 24.0) % 1.0;
                double dist = 6.0 * (1.0 - u);
                double ang = i * 2.39996 + t * 3.0;
                net.minecraft.world.phys.Vec3 pos = tip.m_82520_(
                        Math.cos(ang) * dist,
                        (1.0 - u) * 2.0 * Math.sin(i),
                        Math.sin(ang) * dist);
                // Motes grow brighter and larger as u approaches 1, so the light reads as flowing
                // into the tip.
                billboard(buf, mat, right, up, pos, 0.08F + 0.05F * (float) u, 0.8F * gather * (float) u);
            }
            float flick = 0.85F + 0.15F * net.minecraft.util.Mth.m_14031_(t * 12.0F);
            billboard(buf, mat, right, up, tip, 0.2F + 0.7F * gather, 0.95F * gather * flick);
            billboard(buf, mat, right, up, tip, 1.0F + 2.4F * gather, 0.2F * gather);
            // Nothing after the gathering is drawn during it.
            return;
        }
        float after = t - heal;
        // the burst
        if (after < 0.5F) {
            billboard(buf, mat, right, up, tip, 1.0F + 9.0F * smooth(after / 0.5F), 1.0F - after / 0.5F);
        }
        // the spears
        if (after < 1.2F) {
            float f = after / 1.2F;
            for (int i = 0; i < 16; i++) {
                double ang = i * Math.PI / 8.0 + 0.1;
                double len = 2.0 + 14.0 * smooth(f);
                net.minecraft.world.phys.Vec3 end = tip.m_82520_(Math.cos(ang) * len, Math.sin(ang * 3.0) * len * 0.35, Math.sin(ang) * len);
                ray(buf, mat, camPos, tip, end, 0.14F * (1.0F - f) + 0.03F, 0.8F * (1.0F - f));
            }
        }
        // the wave
        float wave = after * 40.0F;
        if (wave < 52.0F) {
            float fade = 1.0F - wave / 52.0F;
            double gy = 4.0;
            ring(buf, mat, feet.f_82479_, gy + 0.07, feet.f_82481_, wave, 2.4F, 0.8F * fade);
            wall(buf, mat, feet.f_82479_, gy, feet.f_82481_, wave, 3.0F, 0.3F * fade);
        }
        // a column of light over every non-spectator player within 60 blocks
        if (after < 1.6F && mc.f_91073_ != null) {
            float f = after / 1.6F;
            for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
                // 3600 is 60 squared; the check compares squared distance, so no square root is
                // needed.
                if (player.m_5833_() || player.m_20238_(feet) > 3600.0) {
                    continue;
                }
                net.minecraft.world.phys.Vec3 p = player.m_20318_(partial);
                column(buf, mat, camPos, p.f_82479_, p.f_82481_, p.f_82480_, p.f_82480_ + 12.0, 0.5F, 0.55F * (1.0F - f));
                billboard(buf, mat, right, up, p.m_82520_(0.0, 1.0, 0.0), 1.3F, 0.35F * (1.0F - f));
            }
        }
        if (after < 2.0F) {
            billboard(buf, mat, right, up, tip, 0.9F, 0.7F * (1.0F - after / 2.0F));
        }
    }

    // The petal rain: falls around the body before the answer, is drawn into the hand as it breaks, and returns
    // thinner afterwards.
    private static void rain(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            net.minecraft.world.phys.Vec3 feet, net.minecraft.world.phys.Vec3 hand, float t) {
        // The rain begins 0.4 s after DESCEND (at 5.2 s), is full by 6.7 s and ends at 10 s.
        float calling = t < 10.0F ? smooth((t - (DESCEND + 0.4F)) / 1.5F) : 0.0f;
        // The thinner return rises from 11.2 s to 0.45 of full strength and fades out between 17
        // and 18.2 s.
        float aftermath = 0.45F * smooth((t - 11.2F) / 2.5F) * (1.0f - smooth((t - 17f) / 1.2F));
        float on = Math.max(calling, aftermath);
        if (on <= 0.01f) {
            return;
        }
        // the pull into the hand just before the answer
        float inhale = t < 10 ? smooth((t - 8.8F) / 1.2F) : 0.0F;
        // Squaring keeps the pull weak at first and then speeds it up; at inhale = 0.5 the cast is
        // only 0.25.
        float cast = inhale * inhale; // slow first, then it accelerates
        for (int i = 0; i < 120; i++) {
            // Each petal falls in 4 to 6.5 s; a fixed hash keeps its speed the same from frame to
            // frame.
            float speed = 4.0F + 2.5F * hash(i, 1); // seconds per fall
            // The hash offsets each petal's phase, so they do not all fall together; frac wraps
            // the phase into [0, 1).
            float u = frac((t - (DESCEND + 0.4F)) / speed + hash(i, 2));
            double y = feet.f_82480_ + (18.0 + 6.0 * hash(i, 3)) * (1.0 - u); // falling from above the body
            // The square root spreads petals evenly over the area of the disc (radius 2 to 24)
            // instead of crowding them at the centre.
            double r = 2.0 + 22.0 * Math.sqrt(hash(i, 4));
            double ang = hash(i, 5) * Math.PI * 2.0 + t * 0.05;
            double skew = Math.sin(t * 1.4 + i) * 0.8;                   // sideways sway
            net.minecraft.world.phys.Vec3 p = new net.minecraft.world.phys.Vec3(
                    feet.f_82479_ + Math.cos(ang) * r - Math.sin(ang) * skew,
                    y,
                    feet.f_82481_ + Math.sin(ang) * r + Math.cos(ang) * skew);
            float alpha = on * (float) Math.sin(Math.PI * u) * 0.85F; // faded in and out at both ends
            if (cast > 0.0F) {
                // drawn into the hand, thinner and dimmer
                p = p.m_165921_(hand, Math.min(1.0, cast * (0.85 + 0.15 * hash(i, 9))));
                // While inhaling, every petal is at least half as bright as the inhale, so petals
                // between falls are still pulled in.
                alpha = Math.max(alpha, 0.5f * inhale) * (1.0f - 0.55f * cast);
            }
            petal(buf, mat, p, (0.14F + 0.1F * hash(i, 7)) * (1.0f - 0.45f * cast),
                    t * (1.6 + 2.0 * hash(i, 1)) + i, t * (1.1 + hash(i, 2)) + i * 0.7,
                    petalColour(hash(i, 6)), alpha);
        }
    }

    // pale gold to pink, by hash
    private static float[] petalColour(float t) {
        // The hash value picks a colour between pale gold at 0 and pink at 1.
        return new float[]{
                R,
                net.minecraft.util.Mth.m_14179_(t, 0.88F, 0.50F),
                net.minecraft.util.Mth.m_14179_(t, 0.62F, 0.58F)
        };
    }

    // One petal: a thin quad spinning AND tilting on a different clock, so it never reads as a spinning token.
    private static void petal(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            net.minecraft.world.phys.Vec3 c, float size, double spin, double tilt, float[] rgb, float a) {
        // fade out close to the camera: gone within 2.5 blocks, full from 6.5
        net.minecraft.world.phys.Vec3 eye = net.minecraft.client.Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        // Alpha scales from 0 at 2.5 blocks to full at 6.5 blocks, e.g. 4.5 blocks gives half.
        float near = (float) c.m_82554_(eye);
        a *= net.minecraft.util.Mth.m_14036_((near - 2.5F) / 4.0F, 0.0F, 1.0F);
        // Faded petals add no vertices.
        if (a <= 0.003F) {
            return;
        }

        // Spin and tilt run on their own clocks, so the quad tumbles rather than turning about one
        // axis.
        double cs = Math.cos(spin), ss = Math.sin(spin);
        double ct = Math.cos(tilt), st = Math.sin(tilt);
        // a slightly irregular quad: stem + cross-section, tumbled in 3D
        net.minecraft.world.phys.Vec3 stem = new net.minecraft.world.phys.Vec3(cs, st * 0.6, ss).m_82541_().m_82490_(size);
        net.minecraft.world.phys.Vec3 span = new net.minecraft.world.phys.Vec3(-ss * ct, 0.3 + 0.5 * ct, cs * ct)
                .m_82541_().m_82490_(size * 0.55);

        // the stem ends at half alpha, the cross-section ends at full
        vertexC(buf, mat, c.m_82549_(stem), rgb, a * 0.5F);
        // The four corners go around the centre in order (stem, span, −stem, −span), as QUADS mode
        // needs.
        vertexC(buf, mat, c.m_82549_(span), rgb, a);
        vertexC(buf, mat, c.m_82546_(stem), rgb, a * 0.5F);
        vertexC(buf, mat, c.m_82546_(span), rgb, a);

        // plus a soft camera-facing glow around it
        net.minecraft.client.Camera cam = net.minecraft.client.Minecraft.m_91087_().f_91063_.m_109153_();
        billboard(buf, mat, new net.minecraft.world.phys.Vec3(cam.m_252775_()), new net.minecraft.world.phys.Vec3(cam.m_253028_()),
                c, size * 2.2F, a * 0.35F);
    }

    private static void pool(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            double cx, double cy, double cz, float radius, float alpha) {
        if (alpha <= 0.003F) {
            return;
        }
        // The layer takes only quads, so each slice is a quad with the centre given twice, which
        // makes it a triangle.
        final int n = 32;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2.0 / n;
            double a1 = (i + 1) * Math.PI * 2.0 / n;
            // a tiny fan from the centre: quad (C, C, E1, E0)
            vertex(buf, mat, cx, cy, cz, alpha);
            vertex(buf, mat, cx, cy, cz, alpha);
            vertex(buf, mat, cx + Math.cos(a1) * radius, cy, cz + Math.sin(a1) * radius, 0.0F);
            vertex(buf, mat, cx + Math.cos(a0) * radius, cy, cz + Math.sin(a0) * radius, 0.0F);
        }
    }

    // Like {@link #ring} but in a given colour.
    private static void ringColoured(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            double cx, double cy, double cz, float radius, float width, float cr, float cg, float cb, float alpha) {
        if (alpha <= 0.003F) {
            return;
        }
        final int n = 96;
        // Clamped so a ring narrower than its width becomes a full disc rather than folding
        // inward.
        float innerR = Math.max(0.0F, radius - width);
        float[] rgb = {cr, cg, cb};
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2.0 / n;
            double a1 = (i + 1) * Math.PI * 2.0 / n;
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            vertexC(buf, mat, new net.minecraft.world.phys.Vec3(cx + c0 * innerR, cy, cz + s0 * innerR), rgb, 0.0F);
            vertexC(buf, mat, new net.minecraft.world.phys.Vec3(cx + c1 * innerR, cy, cz + s1 * innerR), rgb, 0.0F);
            vertexC(buf, mat, new net.minecraft.world.phys.Vec3(cx + c1 * radius, cy, cz + s1 * radius), rgb, alpha);
            vertexC(buf, mat, new net.minecraft.world.phys.Vec3(cx + c0 * radius, cy, cz + s0 * radius), rgb, alpha);
        }
    }

    private static void vertexC(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            net.minecraft.world.phys.Vec3 v, float[] rgb, float a) {
        // Alpha is clamped here, so callers may pass values outside [0, 1].
        buf.m_252986_(mat, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_)
                .m_85950_(rgb[0], rgb[1], rgb[2], net.minecraft.util.Mth.m_14036_(a, 0.0F, 1.0F))
                .m_5752_();
    }

    // Deterministic "noise": the scatter must be stable frame to frame, so it derives from integers, never from
    // per-frame randomness.
    private static float hash(int i, int salt) {
        // Returns only the fractional part, always in [0, 1); the same (i, salt) always gives the
        // same value, and different salts give unrelated values for one petal.
        double x = Math.sin(i * 12.9898 + salt * 78.233) * 43758.5453;
        return (float) (x - Math.floor(x));
    }

    private static float frac(float v) {
        // Always in [0, 1), including for negative input, e.g. frac(−0.25) = 0.75.
        return v - (float) Math.floor(v);
    }

    /**
     * Clamps, then eases in and out: 0 → 0, 0.25 → 0.156, 0.5 → 0.5, 1 → 1. Input outside [0, 1]
     * is held at the ends, which is what lets callers pass raw times.
     */
    private static float smooth(float v) {
        v = net.minecraft.util.Mth.m_14036_(v, 0.0F, 1.0F);
        return v * v * (3.0F - 2.0F * v);
    }

    private static void vertex(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            double x, double y, double z, float a) {
        buf.m_252986_(mat, (float) x, (float) y, (float) z)
                .m_85950_(R, G, B, net.minecraft.util.Mth.m_14036_(a, 0.0F, 1.0F))
                .m_5752_();
    }

    // A vertical ribbon turned toward the camera, brightest down its middle.
    private static void column(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            net.minecraft.world.phys.Vec3 camPos, double x, double z, double y0, double y1, float width, float a) {
        if (a <= 0.003F) {
            return;
        }

        net.minecraft.world.phys.Vec3 toCam = new net.minecraft.world.phys.Vec3(camPos.f_82479_ - x, 0.0, camPos.f_82481_ - z);
        // The ribbon faces the camera only about the vertical axis; with the camera straight above
        // or below, a fixed x axis is used in place of a zero vector.
        net.minecraft.world.phys.Vec3 side = toCam.m_82556_() < 1.0E-6 ? new net.minecraft.world.phys.Vec3(1.0, 0.0, 0.0) : new net.minecraft.world.phys.Vec3(-toCam.f_82481_, 0.0, toCam.f_82479_).m_82541_();
        double sx = side.f_82479_ * width, sz = side.f_82481_ * width;

        // two halves: each peaks down the middle and feathers to the side
        vertex(buf, mat, x - sx, y0, z - sz, 0.0F);
        // The centre edge carries the alpha and the outer edges carry 0, so the ribbon is
        // brightest down its middle.
        vertex(buf, mat, x, y0, z, a);
        vertex(buf, mat, x, y1, z, a * 0.6F);
        vertex(buf, mat, x - sx, y1, z - sz, 0.0F);

        vertex(buf, mat, x, y0, z, a);
        vertex(buf, mat, x + sx, y0, z + sz, 0.0F);
        vertex(buf, mat, x + sx, y1, z + sz, 0.0F);
        vertex(buf, mat, x, y1, z, a * 0.6F);
    }

    // A disc facing the camera, bright at the centre and fading to its edge.
    private static void billboard(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            net.minecraft.world.phys.Vec3 right, net.minecraft.world.phys.Vec3 up,
            net.minecraft.world.phys.Vec3 center, float size, float a) {
        if (a <= 0.003F) {
            return;
        }

        // Twelve slices are drawn as triangles, each a quad with the centre given twice.
        final int n = 12;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2.0 / n;
            double a1 = (i + 1) * Math.PI * 2.0 / n;
            net.minecraft.world.phys.Vec3 r0 = center.m_82549_(right.m_82490_(Math.cos(a0) * size)).m_82549_(up.m_82490_(Math.sin(a0) * size));
            net.minecraft.world.phys.Vec3 r1 = center.m_82549_(right.m_82490_(Math.cos(a1) * size)).m_82549_(up.m_82490_(Math.sin(a1) * size));
            vertex(buf, mat, center.f_82479_, center.f_82480_, center.f_82481_, a);
            vertex(buf, mat, center.f_82479_, center.f_82480_, center.f_82481_, a);
            vertex(buf, mat, r1.f_82479_, r1.f_82480_, r1.f_82481_, 0.0F);
            vertex(buf, mat, r0.f_82479_, r0.f_82480_, r0.f_82481_, 0.0F);
        }
    }

    // A lance of light tapering to its tip, widened across the view so it never collapses to a line edge-on.
    private static void ray(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            net.minecraft.world.phys.Vec3 camPos, net.minecraft.world.phys.Vec3 from, net.minecraft.world.phys.Vec3 to, float width, float a) {
        if (a <= 0.003F) {
            return;
        }

        net.minecraft.world.phys.Vec3 dir = to.m_82546_(from);
        // The cross product is perpendicular to both the ray and the line to the camera, so the
        // ray is widened across the view.
        net.minecraft.world.phys.Vec3 side = dir.m_82537_(camPos.m_82546_(from));
        // Seen exactly along its length the ray has no width to draw, so it is skipped.
        if (side.m_82556_() < 1.0E-8) {
            return;
        }

        side = side.m_82541_().m_82490_(width);
        vertex(buf, mat, from.f_82479_ - side.f_82479_, from.f_82480_ - side.f_82480_, from.f_82481_ - side.f_82481_, a);
        vertex(buf, mat, from.f_82479_ + side.f_82479_, from.f_82480_ + side.f_82480_, from.f_82481_ + side.f_82481_, a);
        // The tip is given twice, so the quad becomes a triangle that tapers to a point.
        vertex(buf, mat, to.f_82479_, to.f_82480_, to.f_82481_, 0.0F);
        vertex(buf, mat, to.f_82479_, to.f_82480_, to.f_82481_, 0.0F);
    }

    // A flat band on the ground: transparent at the inner edge, brightest at the outer edge.
    private static void ring(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            double cx, double cy, double cz, float radius, float width, float a) {
        if (a <= 0.003F) {
            return;
        }

        final int n = 96;
        float innerR = Math.max(0.0F, radius - width);
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2.0 / n;
            double a1 = (i + 1) * Math.PI * 2.0 / n;
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            // quad: inner edge (0) -> outer edge (a)
            vertex(buf, mat, cx + c0 * innerR, cy, cz + s0 * innerR, 0.0F);
            vertex(buf, mat, cx + c1 * innerR, cy, cz + s1 * innerR, 0.0F);
            vertex(buf, mat, cx + c1 * radius, cy, cz + s1 * radius, a);
            vertex(buf, mat, cx + c0 * radius, cy, cz + s0 * radius, a);
        }
    }

    // A vertical cylinder of light: bright at the bottom, fading to nothing at the top.
    private static void wall(
            com.mojang.blaze3d.vertex.VertexConsumer buf, org.joml.Matrix4f mat,
            double cx, double cy, double cz, float radius, float height, float a) {
        // Small walls are skipped, which also hides the wave in its first instant.
        if (a <= 0.003F || radius < 0.5F) {
            return;
        }

        final int n = 96;
        for (int i = 0; i < n; i++) {
            double a0 = i * Math.PI * 2.0 / n;
            double a1 = (i + 1) * Math.PI * 2.0 / n;
            double c0 = Math.cos(a0), s0 = Math.sin(a0);
            double c1 = Math.cos(a1), s1 = Math.sin(a1);
            // bottom alpha a, top 0
            vertex(buf, mat, cx + c0 * radius, cy, cz + s0 * radius, a);
            vertex(buf, mat, cx + c1 * radius, cy, cz + s1 * radius, a);
            vertex(buf, mat, cx + c1 * radius, cy + height, cz + s1 * radius, 0.0F);
            vertex(buf, mat, cx + c0 * radius, cy + height, cz + s0 * radius, 0.0F);
        }
    }

}
