/*
 * Client-side drawing for the lance: swing afterimages, courts with their window, light column,
 * sweeping phantom banners and finale planting, plus hit and parry flares, marks, the held-item
 * aura, steed landing rings and court statues. Packet handlers (onVisual, onFlags, parry, mark)
 * and per-frame sampling fill static maps and lists keyed by entity id. The AFTER_WEATHER render
 * handler draws into two dedicated buffers in world coordinates, and the end-of-tick handler
 * spawns particles and detects hits from hurtTime. All ages are differences of one clock,
 * LancePresentation.now, and checkConnection wipes the state whenever the client's connection
 * object changes.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.client.LevelStageMatrix;
import com.example.mymod.client.rig.RigLoader;
import com.example.mymod.gentleman.client.PhantomBanner;
import com.example.mymod.gentleman.lance.ChangeEverythingItem;
import com.example.mymod.gentleman.lance.ChosenSteedEntity;
import com.example.mymod.gentleman.lance.LanceAction;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.gentleman.lance.LanceSweep;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side effects of the lance: the swing afterimages, the court with its
 * window, light column and sweeping phantom banners, hit and parry bursts,
 * marks, the held-item aura and the court statues. Drawn into the level after
 * the weather stage.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LanceFx {

    /**
     * No instances; all state is static and shared between the render handler, the tick handler
     * and the packet entry points.
     */
    private LanceFx() {
    }

    /**
     * The single clock behind every stored time (court start, exitAt, sample and impact times,
     * mark expiry), so ages are plain differences; render passes the frame's partial tick, the
     * parry, mark and tick paths pass 0.
     */
    private static double now(float partial) {
        return LancePresentation.now(partial);
    }

    /** How long a finished sweep keeps fading out. */
    private static final double AFTER = 7.0;

    /**
     * Banner shape for normal waves; its inner() and outer() radii also bound the particle ring in
     * winds, the hit box in blows and the thinning band in passing, for finale waves as well.
     */
    private static final PhantomBanner.Shape SWEEP = new PhantomBanner.Shape(1.8, 18.5, 3.2, 7.5, 5.5, 0.55, 34, 24,
            9.0);
    /**
     * Larger banner used only when phantom draws a finale wave; particle and hit radii still come
     * from SWEEP.
     */
    private static final PhantomBanner.Shape SWEEP_FINALE = new PhantomBanner.Shape(1.8, 18.5, 3.6, 9.5, 7.5, 0.75, 38,
            26, 9.0);
    /**
     * Scale world() applies to model pixel positions so third-person samples line up with the
     * rendered player model.
     */
    private static final float PLAYER_SCALE = 0.9375F;
    /**
     * Samples older than this are pruned in trails(), and fade() maps ages 0..5 to alpha 1..0.
     */
    private static final double TRAIL_LIFE = 5.0;

    /*────────────────────────── afterimages ──────────────────────────*/

    /** Tip and mid-pole point of a swing, in world space. */
    private record Sample(double time, Vec3 tip, Vec3 mid, float weight) {
        /**
         * Third-person samples take full weight 1; firstPersonSample passes 0.45 so the afterimage
         * is dimmer in one's own view.
         */
        Sample(double time, Vec3 tip, Vec3 mid) {
            this(time, tip, mid, 1f);
        }
    }

    /**
     * Per-entity swing samples, oldest first, capped at 40 by the samplers; an entry is dropped in
     * trails() once all its samples age out.
     */
    private static final Map<Integer, ArrayDeque<Sample>> TRAILS = new HashMap<>();

    /**
     * Only these actions add samples; for any other action sample() returns early and existing
     * samples simply age out.
     */
    private static boolean trails(LanceAction a) {
        return switch (a) {
            case TWIRL, THRUST, GRAND_SPIN, PLANT, GARDEN,
                    RIDE_MOUNT, RIDE_SLAM, COURT_WAVE, COURT_FINALE, FLICK, RETURN -> true;
            default -> false;
        };
    }

    /*────────────────────────── the court ──────────────────────────*/

    /** An active court; bits 0 and 1 of {@code flags} stand the statues, bit 2 raises the shell. */
    private static final class Court {
        /**
         * Ground centre of the court; the window hangs 17 above it, and the column, rings, banners
         * and particles all centre on it.
         */
        final Vec3 spot;
        /**
         * Clock time of COURT_CALL; every court phase (window opening, column descent, rain, halo)
         * is timed from here.
         */
        final double start;
        /**
         * NaN while the court is open; render removes the court 50 after this is set, or 1000
         * after start if it never is.
         */
        double exitAt = Double.NaN;
        /**
         * Wave packets keep only the low three bits here, while COURT_STAND, COURT_LEAP and
         * onFlags copy the whole value.
         */
        int flags;
        /** Waves still drawing; each is dropped once its life runs out. */
        final ArrayDeque<Wave> waves = new ArrayDeque<>();
        /**
         * Counts every wave received for this court, including ones already pruned from waves;
         * passed to the ground regalia.
         */
        int waveCount;
        /**
         * Starts far in the past so that before any wave the regalia sees a huge time since the
         * last one.
         */
        double lastWave = -1e9;
        /** When the finale plants; NaN until a finale is called. */
        double plantAt = Double.NaN;
        /** The planting storm has been raised for this court. */
        boolean stormed;

        /**
         * Built only by the COURT_CALL branch of onVisual, which stores the caller's flags
         * unmasked.
         */
        Court(Vec3 spot, double start, int flags) {
            this.spot = spot;
            this.start = start;
            this.flags = flags;
        }
    }

    /**
     * One sweep: start time, starting ray in degrees, direction +1 or -1 from bit 3 of the packet
     * flags, and whether it is the finale.
     */
    private record Wave(double start, double ray, int dir, boolean finale) {
        /**
         * Picks the sweep timing; both drawing and particle spawning read angles through this so
         * they stay in step.
         */
        LanceSweep.Timing timing() {
            return finale ? LanceSweep.FINALE : LanceSweep.NORMAL;
        }

        /**
         * For a normal wave the +7 equals AFTER, so court() prunes it at the same age phantom()
         * stops drawing it.
         */
        double life() {
            // The finale stays longer so its planting can play out.
            return finale ? 50 : LanceSweep.NORMAL.end() + 7;
        }
    }

    /**
     * One court per owner entity id; a second COURT_CALL for the same id replaces the old court
     * and drops its waves.
     */
    private static final Map<Integer, Court> COURTS = new HashMap<>();
    /**
     * One mark per marked entity id, replaced by each new mark packet and pruned in render once
     * its until time has passed.
     */
    private static final Map<Integer, Mark> MARKS = new HashMap<>();

    /**
     * stacks is how many of the five pips are lit; until is an absolute clock time, not a
     * duration.
     */
    private record Mark(int stacks, double until) {
    }

    /** The connection the current effects belong to — see {@link #checkConnection}. */
    private static Object connection;

    /** Drops everything left over from a previous connection. */
    private static void checkConnection() {
        // Identity comparison: any new connection object, or a change to or from null, clears
        // every effect collection, the regalia and the hurtTime snapshot.
        Object current = Minecraft.m_91087_().m_91403_();
        if (current == connection) {
            return;
        }
        connection = current;
        TRAILS.clear();
        COURTS.clear();
        MARKS.clear();
        IMPACTS.clear();
        PARRIES.clear();
        CourtRegalia.clear();
        hurt = new HashMap<>();
    }

    /** Applies a visual packet to the courts. */
    static void onVisual(LancePackets.Visual p, LanceAction action) {
        // Called first so effects from a previous connection never mix with this packet's.
        checkConnection();
        double now = now(Minecraft.m_91087_().m_91296_());
        switch (action) {
            // Replaces any earlier court of this entity outright, so its waves, exit and plant
            // state are lost.
            case COURT_CALL -> COURTS.put(p.entityId(), new Court(p.point(), now, p.flags()));
            case COURT_WAVE, COURT_FINALE -> {
                Court c = COURTS.get(p.entityId());
                if (c != null) {
                    // Bit 3 (value 8) reverses the sweep direction; that bit is then masked off
                    // before the flags are stored.
                    c.waves.add(new Wave(now, p.yaw(), (p.flags() & 8) != 0 ? -1 : 1,
                            action == LanceAction.COURT_FINALE));
                    c.flags = p.flags() & 7;
                    c.waveCount++;
                    c.lastWave = now;
                    // Marks the planting time; regalia, glitter, blows and the camera punch all
                    // measure against this 33-unit offset.
                    if (action == LanceAction.COURT_FINALE) {
                        // The finale plants 33 ticks in.
                        c.plantAt = now + 33;
                    }
                }
            }
            // Overwrites exitAt even if the court is already exiting, restarting its fade.
            case COURT_EXIT -> {
                Court c = COURTS.get(p.entityId());
                if (c != null) {
                    c.exitAt = now;
                }
            }
            // Stand and leap carry the full flag set, copied without masking.
            case COURT_STAND, COURT_LEAP -> {
                Court c = COURTS.get(p.entityId());
                if (c != null) {
                    c.flags = p.flags();
                }
            }
            // Ends the court only if no exit is in progress, so an earlier COURT_EXIT's fade
            // timing is kept.
            case NONE -> {
                Court c = COURTS.get(p.entityId());
                if (c != null && Double.isNaN(c.exitAt)) {
                    c.exitAt = now;
                }
            }
            // Other actions leave the courts untouched.
            default -> {
            }
        }
    }

    /** Updates a court's flags. */
    static void onFlags(int entityId, int flags) {
        // Has no effect for an id without a court; it never creates one.
        Court c = COURTS.get(entityId);
        if (c != null) {
            c.flags = flags;
        }
    }

    /**
     * time is taken with partial 0, so render (using the frame's partial) sees it at an age of
     * zero or more.
     */
    private record Parry(int entityId, double time) {
    }

    /**
     * Pruned by parries() once a burst is older than 7; bursts for entities not currently found
     * stay until then.
     */
    private static final List<Parry> PARRIES = new ArrayList<>();

    /** Records a parry burst. */
    static void parry(int entityId) {
        // The burst is kept even if the entity is not loaded; parries() skips it frame by frame.
        checkConnection();
        PARRIES.add(new Parry(entityId, now(0f)));

        // Only the parrying player's own camera kicks; the burst is drawn for everyone.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_19879_() == entityId) {
            LanceCamera.parry();
        }
    }

    /**
     * A new mark for the same entity replaces the old one, resetting both stacks and expiry to now
     * plus the packet's ticks.
     */
    public static void mark(LancePackets.Mark packet) {
        checkConnection();
        MARKS.put(packet.entityId(), new Mark(packet.stacks(), now(0f) + packet.ticks()));
    }

    /**
     * Flares are removed after this age, and their fade is (1 - age/8)^1.6, so at age 4 they are
     * at about 0.33.
     */
    private static final double IMPACT_LIFE = 8;

    /**
     * at is the bounding-box centre when the hit was seen, used once the entity is gone; seed, in
     * [0, π), rotates the tongues and rays so flares differ.
     */
    private record Impact(int entityId, double time, Vec3 at, double seed) {
    }

    /**
     * Capped at 64 by blows(), which drops the oldest entries first.
     */
    private static final List<Impact> IMPACTS = new ArrayList<>();
    /** entity id → the hurtTime we saw last tick, so the sweep can see a hit *land*. */
    private static Map<Integer, Integer> hurt = new HashMap<>();

    /** Draws all lance effects after the weather stage. */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_WEATHER stage draws; all other stages of the same event return at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Without a level there is nothing to draw or sample.
        if (mc.f_91073_ == null) {
            return;
        }

        checkConnection();

        // The view is rebuilt every frame; passing, planted, parries, impacts and the regalia all
        // read this field during the frame.
        Camera cam = mc.f_91063_.m_109153_();
        Vec3 camera = cam.m_90583_();
        // Camera-facing sheets use the camera's left and up vectors.
        view = new PhantomBanner.View(
                camera,
                new Vec3(cam.m_252775_()),
                new Vec3(cam.m_253028_()));
        // Partial tick of this frame, used to interpolate entity positions and to read the clock.
        float pt = event.getPartialTick();
        double now = now(pt);

        PoseStack pose = event.getPoseStack();
        boolean drew = false;
        // Everything below is given in world coordinates, so move the pose back by the camera.
        pose.m_85836_();
        // The matching pop is in the finally block, so the stack stays balanced even if a draw
        // throws.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        // The finally block pops the pose, clears cloth and flushes both effect buffers only when
        // something was drawn.
        try {
            // Taken after the camera translation, so all vertices below are given in absolute
            // world coordinates.
            Matrix4f matrix = LevelStageMatrix.forStage(pose);
            // Stored in a field so petal() and the banner draws in phantom() reach this frame's
            // cloth consumer; it is reset to null afterwards.
            cloth = BUFFERS.m_6299_(CLOTH);
            VertexConsumer out = BUFFERS.m_6299_(GLOW);

            // One pass over the level's entities handles sampling, steed landings, marks and auras
            // together.
            for (Entity e : mc.f_91073_.m_104735_()) {
                // Only entities LancePresentation reports as performing are sampled; sample()
                // further filters by action.
                if (e instanceof LivingEntity living && LancePresentation.performing(living.m_19879_())) {
                    sample(living, pt, now);
                }

                // An aiming steed marks its landing.
                if (e instanceof ChosenSteedEntity steed && steed.aiming()) {
                    drew |= landing(out, matrix, steed, pt, now);
                }

                // The gentleman's sign: a rose over whoever it is set on.
                Mark mark = MARKS.get(e.m_19879_());
                // Dead or non-living entities keep their mark entry but nothing is drawn; it
                // expires by time.
                if (mark != null && e instanceof LivingEntity living && e.m_6084_()) {
                    drew |= rose(out, matrix, cam, living, mark, pt, now);
                }

                // Holding the item outside a court gives the petal aura.
                if (e instanceof LivingEntity l
                        && !COURTS.containsKey(e.m_19879_())
                        && l.m_21205_().m_41720_() instanceof ChangeEverythingItem) {
                    // Entities that own a court get the court's halo and rods instead of the aura.
                    drew |= aura(matrix, mc, l, pt, now);
                }
            }

            // Drawn after the entity loop, so samples taken this frame are already included.
            drew |= trails(out, matrix, now);
            // An explicit iterator so faded courts can be removed while the rest are drawn.
            Iterator<Map.Entry<Integer, Court>> courts = COURTS.entrySet().iterator();
            while (courts.hasNext()) {
                var e = courts.next();
                Court c = e.getValue();
                // With exitAt at 100, the court is removed at the first frame after 150; 1000
                // after start it goes regardless.
                if ((!Double.isNaN(c.exitAt) && now - c.exitAt > 50.0)
                        || now - c.start > 1000.0) {
                    courts.remove();   // faded out, or failsafe for a court that never exited
                } else {
                    // court() may return false once its fade reaches zero, but the entry stays
                    // until the 50-unit rule above removes it.
                    drew |= court(out, matrix, cam, c, now);
                    // Shell and holy need the owner entity; if it isn't found only the court
                    // itself is drawn.
                    if (mc.f_91073_.m_6815_(e.getKey()) instanceof LivingEntity living) {
                        drew |= shell(out, matrix, living, c, pt, now);
                        drew |= holy(out, matrix, mc, living, c, pt, now);
                    }
                }
            }
            drew |= impacts(out, matrix, mc, pt, now);
            drew |= parries(out, matrix, mc, pt, now);
            // Petals go into the cloth buffer, motes and conferrals into the glow buffer.
            CourtRegalia.petals(cloth, matrix, now);

            CourtRegalia.motes(out, matrix, view, now);
            CourtRegalia.conferrals(out, cloth, matrix, view, now);
            drew = true;

            // Expired marks are pruned after drawing; rose() already skips them once their time is
            // up.
            MARKS.values().removeIf(m -> m.until < now);
        } finally {
            // Restores the pose pushed before the camera translation.
            pose.m_85849_();
            cloth = null;
            if (drew) {
                // Both buffers are flushed together here, cloth before glow.
                BUFFERS.m_109912_(CLOTH);
                BUFFERS.m_109912_(GLOW);
            }
        }

        // Statues use the game's own buffer source and a fresh PoseStack, so they run after the
        // effect buffers are flushed and the pose is restored.
        statues(event, mc, camera, pt, now);
    }

    /** Render-time sample of a performer's swing for its afterimage. */
    private static void sample(LivingEntity e, float pt, double now) {
        // No performance, or an action without afterimages, adds nothing this frame.
        var perf = LancePresentation.performance(e.m_19879_());
        if (perf == null || !trails(perf.action)) {
            return;
        }
        // Seen through one's own eyes, the tip comes from the first-person pose.
        var mc = Minecraft.m_91087_();
        // The first-person branch applies only when this entity is the local player, is the camera
        // entity and the view is first person; otherwise the third-person model pose is used.
        if (e == mc.f_91074_ && mc.m_91288_() == e
                && mc.f_91066_.m_92176_().m_90612_()) {
            firstPersonSample(e, pt, now);
            return;
        }

        // Solves the third-person pose to get the butt position and pole direction in model
        // pixels.
        LanceChoreo.Pose pose = LancePresentation.tpPose(e, now);
        LanceChoreo.Solve s = LanceChoreo.solve(pose, LancePresentation.leftHanded(e));
        // Tip and a point part way along the pole, both measured from the butt.
        Vector3f butt = new Vector3f(s.butt()).negate();
        Vector3f tip = new Vector3f(butt).add(new Vector3f(s.pole()).mul(LanceChoreo.LENGTH));
        // Mid is a fixed distance along the pole from the butt, so each sheet spans only the outer
        // part of the lance.
        Vector3f mid = new Vector3f(butt).add(new Vector3f(s.pole()).mul(21.84f));
        // Body yaw interpolated between the previous and current tick by the partial tick.
        float yaw = Mth.m_14189_(pt, e.f_20884_, e.f_20883_);
        // The pose's spin, mirrored for the left hand, is applied with the body turn.
        float spin = LancePresentation.leftHanded(e) ? -pose.spin() : pose.spin();
        Vec3 feet = e.m_20318_(pt);
        // Created on first use; trails() removes the deque again once it empties.
        ArrayDeque<Sample> trail = TRAILS.computeIfAbsent(e.m_19879_(), id -> new ArrayDeque<>());
        // Frames too close together are skipped so sheets don't stack.
        if (trail.isEmpty() || now - trail.peekLast().time >= 0.2) {
            trail.addLast(new Sample(now, world(feet, yaw, spin, tip), world(feet, yaw, spin, mid)));
            // Oldest samples are dropped first to keep at most 40.
            while (trail.size() > 40) {
                trail.removeFirst();
            }
        }
    }

    /** First-person sample: the tip from the view-model pose, turned into the world from the eye. */
    private static void firstPersonSample(LivingEntity e, float pt, double now) {
        // Same spacing rule as the third-person sampler, checked before any pose work.
        ArrayDeque<Sample> trail = TRAILS.computeIfAbsent(e.m_19879_(), id -> new ArrayDeque<>());
        if (!trail.isEmpty() && now - trail.peekLast().time < 0.2) {
            return;
        }

        // The view-model pose, by entity id, rather than the third-person one.
        LanceChoreo.Pose pose = LancePresentation.fpPose(e.m_19879_(), now);
        // Left-handed wielders hold the lance mirrored.
        float mirror = LancePresentation.leftHanded(e) ? -1 : 1;

        // The pole's x and the grip's x are mirrored for left-handed wielders; y and z are
        // unchanged.
        Vector3f pole = LanceChoreo.pole(pose);
        pole.x *= mirror;
        Vector3f grip = new Vector3f(pose.x() * mirror, pose.y(), pose.z());
        // Butt sits behind the grip by the pose's slide along the pole.
        Vector3f butt = new Vector3f(grip).sub(new Vector3f(pole).mul(pose.slide()));
        // Model px to blocks.
        Vector3f tip = new Vector3f(butt).add(new Vector3f(pole).mul(LanceChoreo.LENGTH)).div(16.0f);
        Vector3f mid = new Vector3f(butt).add(new Vector3f(pole).mul(21.84f)).div(16.0f);

        // View yaw and pitch turn the view-space points into the world around the eye position.
        float yaw = e.m_5675_(pt);
        Vec3 eye = e.m_20299_(pt);
        Vector3f tw = LanceChoreo.viewToWorld(tip, yaw, e.m_5686_(pt));
        Vector3f mw = LanceChoreo.viewToWorld(mid, yaw, e.m_5686_(pt));
        // Weight 0.45 dims the first-person afterimage relative to the third-person one.
        trail.addLast(new Sample(now, eye.m_82520_(tw.x, tw.y, tw.z), eye.m_82520_(mw.x, mw.y, mw.z), 0.45f));
        while (trail.size() > 40) {
            trail.removeFirst();
        }
    }

    /**
     * Model point (px) → level space: scaled to the player model, raised to
     * the body pivot, and turned by the body yaw plus the pose's spin.
     */
    static Vec3 world(Vec3 feet, float yaw, float spin, Vector3f p) {
        // Example: p = (16, 0, 0), yaw 180, spin 0 gives x 0.9375, y about 1.407, z 0; the angle
        // is 0, so the offset from the feet is (0.9375, 1.407, 0).
        double x = p.x / 16.0 * PLAYER_SCALE;
        double y = (p.y / 16.0 + 1.501) * PLAYER_SCALE;
        double z = -p.z / 16.0 * PLAYER_SCALE;
        // Body yaw and spin combined into one rotation about the vertical axis.
        double a = Math.toRadians(180.0f - yaw + spin);
        double c = Math.cos(a);
        double s = Math.sin(a);
        return feet.m_82520_(x * c + z * s, y, -x * s + z * c);
    }

    /** One sheet per adjacent pair of samples, from the pole's middle out to its tip. */
    private static boolean trails(VertexConsumer out, Matrix4f matrix, double now) {
        // True when at least one sheet was written, so render knows to flush.
        boolean drew = false;
        var it = TRAILS.values().iterator();
        while (it.hasNext()) {
            ArrayDeque<Sample> trail = it.next();
            // Pruning happens here, each frame, rather than in the samplers.
            trail.removeIf(s -> now - s.time > TRAIL_LIFE);
            if (trail.isEmpty()) {
                it.remove();
                continue;
            }
            Sample prev = null;
            for (Sample s : trail) {
                // Pairs more than 1.5 apart are not joined, so a trail that resumes after a pause
                // does not bridge the gap.
                if (prev != null && s.time - prev.time < 1.5) {
                    // Each end's alpha is its sample's age fade times its weight, so the sheet
                    // dims toward the older sample.
                    float a0 = fade(now - prev.time) * prev.weight;
                    float a1 = fade(now - s.time) * s.weight;

                    // Mid edge in rose at 0.1 of the alpha, tip edge in gold at 0.55, so each
                    // sheet brightens toward the lance tip.
                    double pr = 1.0, pg = 0.72, pb = 0.78;
                    double go = 1.0, gg = 0.95, gb = 0.82;
                    quad(out, matrix,
                            prev.mid, prev.tip, s.tip, s.mid,
                            (float) pr, (float) pg, (float) pb, a0 * 0.1f,
                            (float) go, (float) gg, (float) gb, a0 * 0.55f,
                            (float) go, (float) gg, (float) gb, a1 * 0.55f,
                            (float) pr, (float) pg, (float) pb, a1 * 0.1f);
                    drew = true;
                }
                prev = s;
            }
        }
        return drew;
    }

    /** Linear fade over the trail's life: brightest when new. */
    private static float fade(double age) {
        // Example: age 2.5 gives 0.5; ages past 5 clamp to 0 and negative ages to 1.
        return (float) Mth.m_14008_(1.0 - age / TRAIL_LIFE, 0, 1);
    }

    /*──────────────────────────── the court ────────────────────────────*/

    /**
     * The court itself: the window overhead, the ground regalia, the light
     * column and the sweep waves. False once it has faded out.
     */
    private static boolean court(VertexConsumer out, Matrix4f matrix, Camera cam, Court c, double now) {
        // Age of the court, the base for every phase below.
        double t = now - c.start;
        // A court that has had a finale lingers 44 after exit instead of 16, leaving room for the
        // planting that starts 33 into the finale.
        double linger = Double.isNaN(c.plantAt) ? 16.0 : 44.0;
        // Example: exit at 100, now 108, linger 16 gives 1 - 8/16 = 0.5.
        double out01 = Double.isNaN(c.exitAt) ? 1.0 : Mth.m_14008_(1.0 - (now - c.exitAt) / linger, 0, 1);
        if (out01 <= 0) {
            return false;
        }
        // The window's centre, 17 above the court spot; the column hangs from here.
        Vec3 anchor = c.spot.m_82520_(0, 17.0, 0);
        // The window flares with finale waves.
        double flare = 0;
        // Flare rises over a finale wave's first 10 units, holds to 38 and reaches 0 at 46; at age
        // 42 it is min(1, 4/8) = 0.5. The strongest finale wave wins.
        for (Wave wv : c.waves) {
            if (!wv.finale) {
                continue;
            }
            double w = now - wv.start;
            flare = Math.max(flare, Mth.m_14008_(w / 10, 0, 1) * Mth.m_14008_((46 - w) / 8, 0, 1));
        }
        // The window eases open over the first 14 units.
        float open = (float) LanceChoreo.smooth(t / 14);
        // Strength is 1 for the first 30 units, then 0.7, unless a finale's flare lifts it; the
        // exit fade scales it.
        float strength = (float) (Math.max(t < 30 ? 1.0 : 0.7, flare) * out01);
        // The court's share of the window rises in later.
        double courtUp = LanceChoreo.smooth((t - 22) / 20);
        // A flare lowers the window by up to 3.5, widens it by up to half and speeds its turning.
        CourtRegalia.window(out, matrix,
                anchor.m_82520_(0, -3.5 * flare, 0),
                (6.0 * open + 0.4) * (1 + 0.5 * flare),
                now * (0.003 + 0.025 * flare), strength, c.spot,
                (float) ((0.6 + 1.4 * flare) * courtUp * out01));
        CourtRegalia.ground(out, matrix, regalia(c, now, out01), now);
        // The light column lowers from the sky.
        double down = Mth.m_14008_((t - 12) / 10, 0, 1);
        if (down > 0) {
            // Wide for the first 32 units, then narrow, unless a flare widens it.
            double width = Math.max(t < 32 ? 1.1 : 0.35, 1.4 * flare) * out01;
            // Example: halfway through the descent, down 0.5 puts the bottom midway between the
            // anchor and the ground.
            double lowY = anchor.f_82480_ - (anchor.f_82480_ - c.spot.f_82480_) * down;
            // A wide faint warm sheet and a narrow brighter one overlaid.
            column(out, matrix, cam, c.spot.f_82479_, lowY, anchor.f_82480_, c.spot.f_82481_,
                    width * 1.6, 1.0f, 0.62f, 0.42f, (float) (0.22 * out01));
            column(out, matrix, cam, c.spot.f_82479_, lowY, anchor.f_82480_, c.spot.f_82481_,
                    width * 0.7, 1.0f, 0.9f, 0.7f, (float) (0.5 * out01));
            if (t < 34) {
                // A ring spreads at the feet as the column lands.
                double r = Mth.m_14008_((t - 22) / 12, 0, 1);
                if (r > 0 && r < 1) {
                    ringBand(out, matrix, c.spot.f_82479_, c.spot.f_82480_ + 0.05, c.spot.f_82481_,
                            1.5 + r * 4.5, 1.8 + r * 4.8, 1.0f, 0.9f, 0.7f, (float) (0.6 * (1 - r)));
                }
            }
        }
        // Waves are pruned by their life here as well as drawn.
        Iterator<Wave> it = c.waves.iterator();
        while (it.hasNext()) {
            Wave wv = it.next();
            double w = now - wv.start;
            if (w > wv.life()) {
                it.remove();
                continue;
            }
            phantom(out, matrix, c, wv, w, (float) now);
            if (wv.finale) {
                // The planting is handed its own age, 33 units after the finale wave starts.
                planted(out, matrix, c, w - 33);
            }
        }
        return true;
    }

    /** The finale's planting: two spreading rings, a column and a burst, over sixteen units of age. */
    private static void planted(VertexConsumer out, Matrix4f matrix, Court c, double age) {
        // Drawn only during ages 0 to 16; earlier or later calls return at once.
        if (age < 0 || age > 16) {
            return;
        }
        // The outer ring radius eases from 1.5 to 18 over the first 10 units.
        double k = LanceChoreo.smooth(age / 10);
        // Fades as (1 - age/16)^1.3, reaching 0 at age 16.
        float fade = (float) Math.pow(1 - age / 16, 1.3);
        double r = 1.5 + 16.5 * k;
        ringBand(out, matrix, c.spot.f_82479_, c.spot.f_82480_ + 0.09, c.spot.f_82481_,
                Math.max(0, r - 1.1), r, 1.0f, 0.9f, 0.6f, 0.8f * fade);
        ringBand(out, matrix, c.spot.f_82479_, c.spot.f_82480_ + 0.08, c.spot.f_82481_,
                Math.max(0, r - 3.0), r - 1.0, 1.0f, 0.45f, 0.55f, 0.4f * fade);
        Vec3 top = c.spot.m_82520_(0, 2.0, 0);
        // For the first 8 units a narrowing column and a growing puff stand above the spot, both
        // shrinking out.
        if (age < 8) {
            float shrink = (float) (1 - age / 8);
            column(out, matrix, Minecraft.m_91087_().f_91063_.m_109153_(),
                    top.f_82479_, top.f_82480_, top.f_82480_ + 22, top.f_82481_, 2.6 * shrink, 1.0f, 0.95f, 0.82f,
                    0.8f * shrink);
            PhantomBanner.puff(out, matrix, view, top.f_82479_, top.f_82480_ + 1.2, top.f_82481_,
                    2.0 + 2.5 * age / 8, PhantomBanner.CORE, 0.45f * shrink);
        }
    }

    /**
     * Camera position with its left and up vectors, rebuilt at the start of every render.
     */
    private static PhantomBanner.View view;
    /**
     * Non-null only inside the render try block; petalAt draws nothing while it is null.
     */
    private static VertexConsumer cloth;

    /** The court's state as the ground regalia reads it. */
    private static CourtRegalia.State regalia(Court c, double now, double fade) {
        // lead stays NaN unless some wave is between windup and end; if several are, the last one
        // in the deque decides lead and dir.
        double lead = Double.NaN;
        int dir = 1;
        double gather = 0;
        for (Wave wv : c.waves) {
            double w = now - wv.start;
            LanceSweep.Timing t = wv.timing();
            if (w >= t.windup() && w <= t.end()) {
                lead = LanceSweep.angle(t, wv.ray, wv.dir, w);
                dir = wv.dir;
            }
            // Gathering builds up until the finale plants.
            if (wv.finale && w < 33) {
                gather = Mth.m_14008_(w / 33.0, 0, 1);
            }
        }
        // Negative until a finale has set plantAt.
        double sincePlant = Double.isNaN(c.plantAt) ? -1 : now - c.plantAt;
        return new CourtRegalia.State(c.spot, now - c.start, fade,
                c.waveCount, now - c.lastWave, lead, dir, gather, sincePlant);
    }

    /**
     * Three phases: growing in at the starting ray during windup, sweeping with wake and ghost
     * banners, then fading for AFTER once the sweep ends.
     */
    private static void phantom(VertexConsumer out, Matrix4f matrix, Court c, Wave wave, double w, float time) {
        double floor = c.spot.f_82480_;
        // The finale uses the larger banner.
        LanceSweep.Timing t = wave.timing();
        PhantomBanner.Shape shape = wave.finale ? SWEEP_FINALE : SWEEP;
        if (w < t.windup()) {
            // Alpha scales with the square of windup progress, so at half the windup it is a
            // quarter.
            float grow = (float) Mth.m_14008_(w / t.windup(), 0, 1);
            // The banner grows in at its starting ray during the windup.
            PhantomBanner.draw(out, cloth, matrix, view, shape, c.spot.f_82479_, floor, c.spot.f_82481_, wave.ray,
                    (wave.finale ? 0.7f : 0.45f) * grow * grow * passing(c, wave.ray), time, wave.finale, wave.dir);
            return;
        }
        double end = t.end();
        // Past end plus AFTER nothing is drawn; court() prunes the wave shortly after.
        if (w > end + AFTER) {
            return;
        }
        // Angle of the lead banner at this age, in degrees around the spot.
        double lead = LanceSweep.angle(t, wave.ray, wave.dir, w);
        // After the sweep ends it fades out.
        float fade = (w <= end ? 1f : (float) Mth.m_14008_(1 - (w - end) / AFTER, 0, 1)) * passing(c, lead);

        // A wake between the banner and where it was four units earlier.
        double trail = LanceSweep.angle(t, wave.ray, wave.dir, w - 4);
        PhantomBanner.wake(out, matrix, shape, c.spot.f_82479_, floor, c.spot.f_82481_,
                trail, lead, (wave.finale ? 0.09f : 0.05f) * fade, PhantomBanner.GOLD);

        // Fainter ghosts trailing 0.3 apart: the motion blur of the banner.
        int ghosts = wave.finale ? 6 : 4;
        // Ghosts go from the oldest (step 6 or 4) toward the lead; step 1 is drawn at 0.4/1.6 =
        // 0.25 of fade and step 4 at about 0.087.
        for (int step = ghosts; step >= 1; step--) {
            double a = LanceSweep.angle(t, wave.ray, wave.dir, w - step * 0.3);
            // Skips ghosts less than one degree behind the lead in the sweep direction, as happens
            // when the banner is slow.
            if ((lead - a) * wave.dir < 1.0) {
                continue; // too close to the lead banner
            }
            PhantomBanner.draw(out, cloth, matrix, view, shape, c.spot.f_82479_, floor, c.spot.f_82481_, a,
                    fade * 0.4f / (step + 0.6f), time - step * 0.3f, wave.finale, wave.dir);
        }
        // The lead is drawn last, over its ghosts.
        PhantomBanner.draw(out, cloth, matrix, view, shape, c.spot.f_82479_, floor, c.spot.f_82481_, lead, fade, time,
                wave.finale, wave.dir);
    }

    /**
     * How much of the banner to show along this ray: for a camera standing in
     * the sweep ring it thins out as the banner passes over it.
     */
    private static float passing(Court c, double leadAngle) {
        // Horizontal distance from the camera to the court spot decides whether thinning applies
        // at all.
        Vec3 cam = view.camera();
        double dx = cam.f_82479_ - c.spot.f_82479_, dz = cam.f_82481_ - c.spot.f_82481_;
        double d = Math.sqrt(dx * dx + dz * dz);
        // Outside the band from SWEEP's inner radius to three past its outer radius the banner
        // shows fully.
        if (d < SWEEP.inner() || d > SWEEP.outer() + 3) {
            return 1f;
        }
        // Angle between the banner's ray and the camera's bearing, wrapped into -180..180 before
        // the absolute value.
        double gap = Math.abs(Mth.m_14175_(leadAngle - Math.toDegrees(Math.atan2(dz, dx))));
        // Smoothstep from 14 to 64 degrees: a gap of 39 gives k 0.5, eased to 0.5, so 0.12 + 0.44
        // = 0.56.
        double k = Mth.m_14008_((gap - 14) / 50, 0, 1);
        return (float) (0.12 + 0.88 * k * k * (3 - 2 * k));
    }

    /* ─────────── sweep particles and hits ─────────── */

    /** Crimson petal dust. */
    private static final DustParticleOptions PETAL = new DustParticleOptions(new Vector3f(0.78f, 0.08f, 0.14f), 1.5f);

    /**
     * Every client tick: ticks the regalia, watches for hits, and scatters
     * debris, motes and loose petals along the arc each sweep just crossed.
     */
    @SubscribeEvent
    public static void winds(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, at the end phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // Regalia advance only while the client is not paused.
        if (!Minecraft.m_91087_().m_91104_()) {
            CourtRegalia.tick();
        }
        // With no courts the hurtTime snapshot is dropped, so a later court doesn't compare
        // against old values.
        if (COURTS.isEmpty()) {
            if (!hurt.isEmpty()) {
                hurt = new HashMap<>();
            }
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.m_91104_()) {
            return;
        }
        // Partial 0, since this runs on the tick rather than the frame.
        double now = now(0f);
        RandomSource r = mc.f_91073_.f_46441_;
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        // Hit detection runs before particles, once for all courts.
        blows(mc, now, r);
        for (var e : COURTS.entrySet()) {
            Court c = e.getValue();
            // Storm and rain for each court, independent of its waves.
            glitter(mc, e.getKey(), c, now, r);
            for (Wave wv : c.waves) {
                double w = now - wv.start;
                // The finale's planting shakes its owner's camera once.
                if (wv.finale && mc.f_91074_ != null && e.getKey() == mc.f_91074_.m_19879_()
                        && w >= 33 && w - 1 < 33) {
                    LanceCamera.punch(12);
                }

                LanceSweep.Timing t = wv.timing();
                // The arc swept since one unit ago, a0 to a1 degrees, gets this tick's particles.
                if (LanceSweep.sweeping(t, w)) {
                    double a0 = LanceSweep.angle(t, wv.ray, wv.dir, w - 1);
                    double a1 = LanceSweep.angle(t, wv.ray, wv.dir, w);
                    for (int i = 0; i < (wv.finale ? 40 : 28); i++) {
                        // A random angle within that arc; the square root on the radius spreads
                        // points evenly over the ring's area rather than crowding the inner edge.
                        double a = Math.toRadians(a0 + (a1 - a0) * r.m_188500_());
                        double rr = SWEEP.inner() + (SWEEP.outer() - SWEEP.inner()) * Math.sqrt(r.m_188500_());
                        double px = c.spot.f_82479_ + Math.cos(a) * rr;
                        double pz = c.spot.f_82481_ + Math.sin(a) * rr;
                        // Nothing is spawned right around the camera.
                        if ((px - eye.f_82479_) * (px - eye.f_82479_)
                                + (pz - eye.f_82481_) * (pz - eye.f_82481_) < 3.5 * 3.5) {
                            continue;
                        }
                        // Push grows with radius and points along the sweep, perpendicular to the
                        // ray, in the wave's direction.
                        double push = 0.2 + 0.35 * rr / SWEEP.outer();
                        double px_ = -Math.sin(a) * wv.dir * push, pz_ = Math.cos(a) * wv.dir * push;
                        // Per four points: one block-dust, one mote, two loose petals; a finale's
                        // 40 points give 10, 10 and 20.
                        switch (i % 4) {
                            case 0 -> {
                                BlockState under = mc.f_91073_.m_8055_(
                                        BlockPos.m_274561_(px, c.spot.f_82480_ - 0.5, pz));
                                // Block dust is emitted only when the block under the point is not
                                // air, using that block's state.
                                if (!under.m_60795_()) {
                                    mc.f_91073_.m_7106_(new BlockParticleOption(ParticleTypes.f_123794_, under),
                                            px, c.spot.f_82480_ + 0.1, pz, px_, 0.3, pz_);
                                }
                            }
                            case 1 -> CourtRegalia.mote(px, c.spot.f_82480_ + 0.5 + r.m_188500_() * 3.2,
                                    pz, 0.02, now, 30 + r.m_188503_(20), r.m_188500_() * 10);
                            default -> CourtRegalia.loose(px, c.spot.f_82480_ + 0.4 + r.m_188500_() * 3.0,
                                    pz, px_ * 0.9, 0.08 + r.m_188500_() * 0.1, pz_ * 0.9,
                                    0.2 + r.m_188500_() * 0.1, now, 60 + r.m_188503_(40),
                                    r.m_188505_());
                        }
                    }
                }

            }
        }
    }

    /**
     * A living thing whose hurtTime rose inside a court while one of its
     * sweeps is live was hit: record an impact flare for it.
     */
    private static void blows(Minecraft mc, double now, RandomSource r) {
        // A fresh snapshot of hurtTime for every living thing near any court, replacing the old
        // one after the loop.
        Map<Integer, Integer> snap = new HashMap<>();
        for (var e : COURTS.entrySet()) {
            Court c = e.getValue();
            boolean live = false;
            for (Wave wv : c.waves) {
                double w = now - wv.start;
                LanceSweep.Timing t = wv.timing();
                // Hits count from the windup to the sweep's end, or to 33 for a finale, plus 3
                // units of grace.
                double last = wv.finale ? 33 : t.end();
                if (w >= t.windup() && w <= last + 3) {
                    live = true;
                }
            }
            // Box reaches two blocks past SWEEP's outer radius and 10 up and down from the spot.
            AABB box = new AABB(c.spot, c.spot).m_82377_(SWEEP.outer() + 2, 10, SWEEP.outer() + 2);
            int owner = e.getKey();
            // The court's owner is excluded, so its own hurt never makes a flare.
            for (LivingEntity v : mc.f_91073_.m_6443_(LivingEntity.class, box,
                    other -> other.m_19879_() != owner)) {
                snap.put(v.m_19879_(), v.f_20916_);
                Integer last = hurt.get(v.m_19879_());
                // A flare needs the entity in last tick's snapshot too; one just entering the box
                // is only recorded this tick.
                if (live && last != null && v.f_20916_ > last) {
                    IMPACTS.add(new Impact(v.m_19879_(), now, v.m_20191_().m_82399_(),
                            r.m_188500_() * Math.PI));
                }
            }
        }
        // Entities that leave every box are forgotten, so a return starts with no previous value.
        hurt = snap;
        while (IMPACTS.size() > 64) {
            IMPACTS.remove(0);
        }
    }

    /**
     * Rose tint of the ring around each hit flare.
     */
    private static final PhantomBanner.Tint IMPACT_ROSE = new PhantomBanner.Tint(1.0f, 0.42f, 0.52f);

    /** Tint of the rods of light falling on a court's owner. */
    private static final PhantomBanner.Tint HOLY = new PhantomBanner.Tint(1.0f, 0.95f, 0.78f);

    /** Raises the planting storm once, and keeps rain falling over a court that has not exited. */
    private static void glitter(Minecraft mc, int ownerId, Court c, double now, RandomSource r) {
        // Camera position, handed to the rain.
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        // The storm and the conferral are raised at most once per court, on the first tick at or
        // after plantAt.
        if (!c.stormed && !Double.isNaN(c.plantAt) && now >= c.plantAt) {
            c.stormed = true;
            CourtRegalia.storm(c.spot.m_82520_(0, 2, 0), now, r.m_188505_());
            CourtRegalia.confer(c.spot, c.plantAt);
        }
        // Rain starts 22 after the court opens and stops as soon as it exits.
        if (Double.isNaN(c.exitAt) && !(now - c.start < 22.0)) {
            // Strength ramps over 30 units; at age 37 it is 0.5.
            double strength = Mth.m_14008_((now - c.start - 22.0) / 30.0, 0, 1);
            CourtRegalia.rain(c.spot, now, strength, eye, new Random(r.m_188505_()));
        }
    }

    /** The halo over a court's owner and the rods of light falling onto it. */
    private static boolean holy(VertexConsumer out, Matrix4f matrix, Minecraft mc,
            LivingEntity e, Court c, float pt, double now) {
        // The halo and rods begin 30 units in.
        double t = now - c.start;
        if (t < 30.0) {
            return false;
        }
        // Fades in over 16 units, and out over 12 after the exit.
        float on = (float) (Mth.m_14008_((t - 30.0) / 16.0, 0, 1)
                * (Double.isNaN(c.exitAt) ? 1 : Mth.m_14008_(1 - (now - c.exitAt) / 12.0, 0, 1)));
        // Nearly faded or invisible owners get nothing.
        if (on <= 0.01f || e.m_20145_()) {
            return false;
        }
        Vec3 feet = e.m_20318_(pt);
        // Top of the owner's bounding box; the halo sits 0.36 above it.
        double head = feet.f_82480_ + e.m_20206_();
        boolean ownEyes = e == mc.f_91074_ && mc.m_91288_() == e && mc.f_91066_.m_92176_().m_90612_();

        if (!ownEyes) {
            // The halo, bobbing gently; not drawn through one's own eyes.
            double bob = 0.04 * Math.sin(now * 0.1);
            // Three stacked bands 0.02 apart for a thicker halo, then one wider faint band around
            // them.
            for (int k = 0; k < 3; k++) {
                ringBand(out, matrix, feet.f_82479_, head + 0.36 + bob + k * 0.02, feet.f_82481_,
                        0.22, 0.36, 1.0f, 0.86f, 0.42f, 1.0f * on);
            }
            ringBand(out, matrix, feet.f_82479_, head + 0.37 + bob, feet.f_82481_, 0.1, 0.55,
                    1.0f, 0.95f, 0.75f, 0.3f * on);
        }
        // Six slowly turning rods converging on the crown.
        Vec3 crown = new Vec3(feet.f_82479_, head - 0.2, feet.f_82481_);
        // Six rods 60 degrees apart, turning 0.4 degrees per unit, from 3.5 out and 9 above the
        // head down to just under its top.
        for (int i = 0; i < 6; i++) {
            double a = Math.toRadians(i * 60 + now * 0.4);
            Vec3 from = new Vec3(feet.f_82479_ + Math.cos(a) * 3.5, head + 9, feet.f_82481_ + Math.sin(a) * 3.5);
            float flicker = 0.75f + 0.25f * (float) Math.sin(now * 0.13 + i * 1.7);
            PhantomBanner.rod(out, matrix, view, from, crown, 0.22, HOLY, 0.13f * on * flicker);
        }
        return true;
    }

    /** Petals drifting down around someone holding the lance outside a court. */
    private static boolean aura(Matrix4f matrix, Minecraft mc, LivingEntity e, float pt, double now) {
        // Skipped for invisible holders and in one's own first-person view.
        if (e.m_20145_() || (e == mc.f_91074_ && mc.m_91288_() == e
                && mc.f_91066_.m_92176_().m_90612_())) {
            return false;
        }
        Vec3 feet = e.m_20318_(pt);
        double h = e.m_20206_();
        for (int i = 0; i < 8; i++) {
            // Per-petal offsets plus an entity-based term, so two holders side by side don't share
            // a pattern.
            double seed = i * 2.399963 + e.m_19879_() * 0.7;
            // Rise loops from 0 to 1; height goes from 1.05 of the body height down to 0.1 of it,
            // then jumps back up.
            double rise = (now * 0.005 + i / 8.0 + e.m_19879_() * 0.13) % 1.0;
            // Even and odd petals circle in opposite directions.
            double a = seed + now * 0.018 * (i % 2 == 0 ? 1 : -1);
            double rad = 0.72 + 0.14 * Math.sin(now * 0.03 + seed);
            double y = feet.f_82480_ + h * 1.05 - h * 0.95 * rise;
            // Alpha follows a sine over the fall: 0 at both ends, 0.7 at mid-fall.
            float alpha = (float) Math.pow(Math.sin(Math.PI * rise), 0.8) * 0.7f;
            petal(matrix, feet.f_82479_ + Math.cos(a) * rad, y, feet.f_82481_ + Math.sin(a) * rad,
                    a + now * 0.04, Math.sin(now * 0.07 + seed) * 0.9, now * 0.1 + seed,
                    0.17, alpha);
        }
        return true;
    }

    /** A petal into the current cloth buffer. */
    private static void petal(Matrix4f matrix, double x, double y, double z,
            double yaw, double tilt, double spin, double size, float a) {
        // Uses the frame's cloth consumer; outside a render frame it is null and nothing is drawn.
        petalAt(cloth, matrix, x, y, z, yaw, tilt, spin, size, a);
    }

    /**
     * A four-point petal, dark at the root and lighter toward the tip, laid
     * along a tilted axis; {@code spin} turns it about that axis.
     */
    static void petalAt(VertexConsumer cloth, Matrix4f matrix, double x, double y, double z,
            double yaw, double tilt, double spin, double size, float a) {
        // Nothing is written when alpha is at most 0.01 or there is no consumer.
        if (a <= 0.01f || cloth == null) {
            return;
        }
        double cp = Math.cos(tilt);
        // A unit axis from yaw and tilt; lat is its horizontal perpendicular.
        Vec3 along = new Vec3(Math.cos(yaw) * cp, Math.sin(tilt), Math.sin(yaw) * cp);
        Vec3 lat = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        // Rotates lat about the axis by spin; lat is perpendicular to the axis, so side stays
        // perpendicular too.
        Vec3 side = lat.m_82490_(Math.cos(spin)).m_82549_(along.m_82537_(lat).m_82490_(Math.sin(spin)));
        double len = size, wid = size * 0.72;
        Vec3 p = new Vec3(x, y, z);
        // Root and tip lie half a length either side of the centre; the side points sit 12% toward
        // the tip, so the widest part is past the middle.
        Vec3 base = p.m_82546_(along.m_82490_(len * 0.5));
        Vec3 tip = p.m_82549_(along.m_82490_(len * 0.5));
        Vec3 l = p.m_82549_(side.m_82490_(wid * 0.5)).m_82549_(along.m_82490_(len * 0.12));
        Vec3 r = p.m_82546_(side.m_82490_(wid * 0.5)).m_82549_(along.m_82490_(len * 0.12));

        // One quad: root, left, tip, right, dark at the root and lighter at the tip.
        vertex(cloth, matrix, base.f_82479_, base.f_82480_, base.f_82481_, 0.42f, 0.02f, 0.07f, a);
        vertex(cloth, matrix, l.f_82479_, l.f_82480_, l.f_82481_, 0.78f, 0.07f, 0.15f, a);
        vertex(cloth, matrix, tip.f_82479_, tip.f_82480_, tip.f_82481_, 0.96f, 0.36f, 0.42f, a * 0.9f);
        vertex(cloth, matrix, r.f_82479_, r.f_82480_, r.f_82481_, 0.7f, 0.05f, 0.13f, a);
    }

    /** Parries: a bright core, twelve rays and a ring in front of the parrying entity, gone after seven. */
    private static boolean parries(VertexConsumer out, Matrix4f matrix, Minecraft mc, float pt, double now) {
        // True when any burst was drawn.
        boolean drew = false;
        Iterator<Parry> it = PARRIES.iterator();
        while (it.hasNext()) {
            Parry pr = it.next();
            double a = now - pr.time;
            // Bursts are removed after age 7 whether or not their entity is present.
            if (a > 7) {
                it.remove();
                continue;
            }
            if (a < 0) {
                continue;
            }
            // Missing or non-living entities are skipped this frame but the burst is kept.
            if (!(mc.f_91073_.m_6815_(pr.entityId) instanceof LivingEntity e)) {
                continue;
            }

            // In one's own first-person view the burst sits in front of the
            // eyes and smaller; otherwise in front of the chest.
            Vec3 look = e.m_20252_(pt);
            boolean ownEyes = e == mc.f_91074_ && mc.m_91288_() == e
                    && mc.f_91066_.m_92176_().m_90612_();
            // First person: 1.3 ahead of the eyes and 0.25 lower; otherwise 0.62 of body height
            // and 0.7 ahead.
            Vec3 at = ownEyes
                    ? e.m_20299_(pt).m_82549_(look.m_82490_(1.3)).m_82520_(0, -0.25, 0)
                    : e.m_20318_(pt).m_82520_(0, e.m_20206_() * 0.62, 0).m_82549_(look.m_82490_(0.7));
            // Fade is (1 - a/7)^1.4, and the rays grow over the first 2 units.
            float k = (float) (a / 7);
            float fade = (float) Math.pow(1 - k, 1.4);
            double grow = LanceChoreo.smooth(Math.min(1.0, a / 2));
            // In first person everything is scaled to 0.45.
            double scale = ownEyes ? 0.45 : 1.0;
            Vec3 left = view.left(), up = view.up();

            // A hot core shrinking as it fades.
            PhantomBanner.puff(out, matrix, view, at.f_82479_, at.f_82480_, at.f_82481_,
                    (0.30 + 0.90 * (1 - k)) * scale, PhantomBanner.CORE, fade);
            // Twelve rays, every third one long, fading out toward the tips.
            for (int i = 0; i < 12; i++) {
                // Twelve rays 30 degrees apart, offset 0.26 radians; indices 0, 3, 6 and 9 are
                // long.
                double th = i * Math.PI / 6 + 0.26;
                double len = (i % 3 == 0 ? 2.2 : 1.2) * (0.3 + 0.7 * grow) * scale;
                Vec3 dir = left.m_82490_(Math.cos(th)).m_82549_(up.m_82490_(Math.sin(th)));
                Vec3 s = left.m_82490_(-Math.sin(th)).m_82549_(up.m_82490_(Math.cos(th))).m_82490_(0.06 * scale);
                Vec3 root = at.m_82549_(dir.m_82490_(0.12 * scale));
                Vec3 t = at.m_82549_(dir.m_82490_(len));
                // The tip vertex is repeated, so each quad draws as a triangle fading to zero
                // alpha at its point.
                quad(out, matrix, root.m_82546_(s), root.m_82549_(s), t, t,
                        1, 1, 0.9f, fade,
                        1, 1, 0.9f, fade,
                        1, 0.85f, 0.45f, 0f,
                        1, 0.85f, 0.45f, 0f);
            }
            // And a widening ring.
            viewRing(out, matrix, at, left, up, (0.25 + 1.3 * grow) * scale, 0.10 * scale,
                    PhantomBanner.GOLD, 0.8f * fade);
            drew = true;
        }
        return drew;
    }

    /** Hit flares: a core, five tongues, six rays and a ring. */
    private static boolean impacts(VertexConsumer out, Matrix4f matrix, Minecraft mc, float pt, double now) {
        // True when any flare was drawn.
        boolean drew = false;
        Iterator<Impact> it = IMPACTS.iterator();
        while (it.hasNext()) {
            Impact im = it.next();
            double a = now - im.time;
            if (a > IMPACT_LIFE) {
                it.remove();
                continue;
            }
            if (a < 0) {
                continue; // a flash never shows before the cut
            }
            Entity e = mc.f_91073_.m_6815_(im.entityId);
            // Follows the entity while it is there, else stays where the hit landed.
            Vec3 at = e != null ? e.m_20318_(pt).m_82520_(0, e.m_20206_() * 0.55, 0) : im.at;
            float k = (float) (a / IMPACT_LIFE);
            float fade = (float) Math.pow(1.0 - k, 1.6);
            // Growth eases over the first 2.5 units.
            double grow = LanceChoreo.smooth(Math.min(1.0, a / 2.5));
            Vec3 left = view.left(), up = view.up();

            // The flash: a core, a gold haze, and five tongues.
            PhantomBanner.puff(out, matrix, view, at.f_82479_, at.f_82480_, at.f_82481_, 0.30 + 0.80 * (1 - k),
                    PhantomBanner.CORE, 0.9f * fade);
            PhantomBanner.puff(out, matrix, view, at.f_82479_, at.f_82480_, at.f_82481_, 0.9 + 0.6 * grow,
                    PhantomBanner.GOLD, 0.22f * fade);
            for (int i = 0; i < 5; i++) {
                // Five tongues 72 degrees apart, turned by the impact's seed.
                double th = im.seed + i * Math.PI * 2 / 5;
                Vec3 d = left.m_82490_(Math.cos(th)).m_82549_(up.m_82490_(Math.sin(th)));
                Vec3 s = left.m_82490_(-Math.sin(th)).m_82549_(up.m_82490_(Math.cos(th)));
                double reach = 0.25 + 0.75 * grow;
                Vec3 root = at.m_82549_(d.m_82490_(0.1));
                Vec3 tip = at.m_82549_(d.m_82490_(reach));
                // A diamond-shaped tongue.
                Vec3 l = at.m_82549_(d.m_82490_(reach * 0.55)).m_82549_(s.m_82490_(0.28 * reach));
                Vec3 r = at.m_82549_(d.m_82490_(reach * 0.55)).m_82546_(s.m_82490_(0.28 * reach));
                quad(out, matrix, root, l, tip, r,
                        1, 0.45f, 0.55f, 0.8f * fade,
                        1, 0.55f, 0.62f, 0.6f * fade,
                        1, 0.8f, 0.8f, 0.25f * fade,
                        1, 0.55f, 0.62f, 0.6f * fade);
            }
            // Six rays moving outward, alternating long and short.
            for (int i = 0; i < 6; i++) {
                // Six rays 60 degrees apart, long and short alternating; they thin to half width
                // as the flare ages and their roots move outward.
                double th = im.seed + 0.3 + i * Math.PI / 3;
                double len = (i % 2 == 0 ? 1.5 : 0.9) * (0.35 + 0.65 * grow);
                Vec3 dir = left.m_82490_(Math.cos(th)).m_82549_(up.m_82490_(Math.sin(th)));
                Vec3 s = left.m_82490_(-Math.sin(th)).m_82549_(up.m_82490_(Math.cos(th)))
                        .m_82490_(0.08 * (1 - 0.5 * k));
                Vec3 root = at.m_82549_(dir.m_82490_(0.15 + 0.45 * grow));
                Vec3 tip = at.m_82549_(dir.m_82490_(len + 0.45 * grow));
                quad(out, matrix, root.m_82546_(s), root.m_82549_(s), tip, tip,
                        1, 0.93f, 0.72f, fade,
                        1, 0.93f, 0.72f, fade,
                        1, 0.8f, 0.4f, 0f,
                        1, 0.8f, 0.4f, 0f);
            }
            // And a ring.
            viewRing(out, matrix, at, left, up, 0.30 + 0.80 * grow, 0.07, IMPACT_ROSE, 0.45f * fade);
            drew = true;
        }
        return drew;
    }

    /** Camera-facing ring band, 24 facets. */
    private static void viewRing(VertexConsumer out, Matrix4f matrix, Vec3 c,
            Vec3 left, Vec3 up, double r, double width, PhantomBanner.Tint t, float a) {
        // Lies in the camera's left/up plane; inner edge at alpha 0, outer edge at a, for a soft
        // inside.
        int n = 24;
        // The inner radius never goes below 0.
        double r0 = Math.max(0, r - width);
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            Vec3 d0 = left.m_82490_(Math.cos(a0)).m_82549_(up.m_82490_(Math.sin(a0)));
            Vec3 d1 = left.m_82490_(Math.cos(a1)).m_82549_(up.m_82490_(Math.sin(a1)));
            Vec3 p0 = c.m_82549_(d0.m_82490_(r0)), p1 = c.m_82549_(d0.m_82490_(r));
            Vec3 p2 = c.m_82549_(d1.m_82490_(r)), p3 = c.m_82549_(d1.m_82490_(r0));
            quad(out, matrix,
                    p0, p1, p2, p3,
                    t.r(), t.g(), t.b(), 0,
                    t.r(), t.g(), t.b(), a,
                    t.r(), t.g(), t.b(), a,
                    t.r(), t.g(), t.b(), 0);
        }
    }

    /** A flat rose window: rim ring, three rows of petals and a centre disc. */
    private static void roseWindow(VertexConsumer out, Matrix4f matrix, Vec3 c, float r, float spin, float alpha) {
        // A thin rim just outside r, three rows of petals with different counts and spins, and a
        // bright centre disc.
        ringBand(out, matrix, c.f_82479_, c.f_82480_, c.f_82481_, r * 1.04, r * 1.10, 1.0f, 0.90f, 0.72f,
                0.45f * alpha);
        petals(out, matrix, c, 10, r * 0.18f, r * 0.95f, r * 0.32f, spin, 0.32f * alpha);
        petals(out, matrix, c, 7, r * 0.10f, r * 0.62f, r * 0.28f, -spin * 1.3f + 0.22f, 0.4f * alpha);
        petals(out, matrix, c, 5, r * 0.04f, r * 0.34f, r * 0.20f, spin * 2.0f + 0.5f, 0.5f * alpha);
        disc(out, matrix, c.f_82479_, c.f_82480_, c.f_82481_, r * 0.2 + 0.2, 1.0f, 0.97f, 0.9f, 0.95f * alpha);
    }

    /** A row of petals from {@code r0} to {@code r1}: bright root, fainter outline. */
    private static void petals(VertexConsumer out, Matrix4f matrix, Vec3 c,
            int count, float r0, float r1, float width, float spin, float a) {
        // Each petal is an ellipse centred halfway between r0 and r1; at parameter 0 the outline
        // reaches r1.
        int n = 10;
        float rc = (r0 + r1) * 0.5f, half = (r1 - r0) * 0.5f, w = width * 0.5f;
        for (int i = 0; i < count; i++) {
            double base = i * Math.PI * 2 / count + spin;
            float dx = (float) Math.cos(base), dz = (float) Math.sin(base);
            float px = -dz, pz = dx;
            for (int k = 0; k < n; k++) {
                // The outline is walked in n steps between two fixed parameter values.
                double p0 = -3.021592653589793 + 6.043185307179586 * k / n;
                double p1 = -3.021592653589793 + 6.043185307179586 * (k + 1) / n;
                float x0 = dx * (rc + half * (float) Math.cos(p0)) + px * w * (float) Math.sin(p0);
                float z0 = dz * (rc + half * (float) Math.cos(p0)) + pz * w * (float) Math.sin(p0);
                float x1 = dx * (rc + half * (float) Math.cos(p1)) + px * w * (float) Math.sin(p1);
                float z1 = dz * (rc + half * (float) Math.cos(p1)) + pz * w * (float) Math.sin(p1);
                // Every quad fans from the petal's root on r0, with that root vertex repeated, so
                // each facet draws as a triangle.
                float bx = dx * r0, bz = dz * r0;
                vertex(out, matrix, c.f_82479_ + bx, c.f_82480_, c.f_82481_ + bz, 1.0f, 0.95f, 0.84f, a);
                vertex(out, matrix, c.f_82479_ + x0, c.f_82480_, c.f_82481_ + z0, 1.0f, 0.60f, 0.66f, a * 0.4f);
                vertex(out, matrix, c.f_82479_ + x1, c.f_82480_, c.f_82481_ + z1, 1.0f, 0.60f, 0.66f, a * 0.4f);
                vertex(out, matrix, c.f_82479_ + bx, c.f_82480_, c.f_82481_ + bz, 1.0f, 0.95f, 0.84f, a);
            }
        }
    }

    /** Breathing rings around the owner while bit 2 of the court's flags is set. */
    private static boolean shell(VertexConsumer out, Matrix4f matrix, LivingEntity e, Court c, float pt, double now) {
        // Only while bit 2 is set and the court has not begun its exit.
        if ((c.flags & 4) == 0 || !Double.isNaN(c.exitAt)) {
            return false;
        }
        // Skipped when this entity is the camera entity in first person.
        if (e == Minecraft.m_91087_().m_91288_()
                && Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()) {
            return false; // rings around your own eyes would cover the view
        }
        Vec3 feet = e.m_20318_(pt);
        // Breathing swings the alpha factor between 0.5 and 1.
        float breathe = 0.75f + 0.25f * Mth.m_14031_((float) now * 0.12f);
        for (int i = 0; i < 3; i++) {
            double y = feet.f_82480_ + 0.2 + i * 0.7;
            // The middle ring, i = 1, is widest (0.9 to 0.97); the top and bottom are 0.15
            // narrower.
            ringBand(out, matrix, feet.f_82479_, y, feet.f_82481_,
                    0.9 - Math.abs(i - 1) * 0.15, 0.97 - Math.abs(i - 1) * 0.15,
                    1.0f, 0.82f, 0.7f, 0.18f * breathe);
        }
        return true;
    }

    /* ─────────────────────────── the statues ─────────────────────────── */

    private static final ResourceLocation STATUE =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/statue.png");
    /**
     * Second pass over the same model, with colour scaled by alpha and full vertex alpha.
     */
    private static final ResourceLocation STATUE_GLOW =
            new ResourceLocation("fantasyweapons", "textures/entity/gentleman/statue_glow.png");

    /**
     * Built on first use by ensureStatue and kept for the rest of the session.
     */
    private static ModelPart statue;
    /** The statue's virtue parts, in the order oath, valor, constancy. */
    private static ModelPart[] virtues;

    /**
     * Loads once; after that statue is non-null and virtues has three slots, any of which may be
     * null when no part holds that name.
     */
    private static void ensureStatue() {
        if (statue != null) {
            return;
        }
        var rig = RigLoader.load("/assets/fantasyweapons/models/entity/gentleman_statue.json");
        statue = rig.layer().m_171564_();
        virtues = new ModelPart[3];
        // Each virtue is looked up as a child of whichever part holds it.
        String[] names = {"oath", "valor", "constancy"};
        for (int i = 0; i < names.length; i++) {
            String n = names[i];
            // Searches every part for one holding a child of that name and takes that child.
            virtues[i] = statue.m_171331_().filter(p -> p.m_233562_(n))
                    .findFirst().map(p -> p.m_171324_(n)).orElse(null);
        }
    }

    /**
     * Nothing to draw without courts, and the model is never loaded until the first court exists.
     */
    private static void statues(RenderLevelStageEvent event, Minecraft mc, Vec3 camera, float pt, double now) {
        if (COURTS.isEmpty()) {
            return;
        }
        ensureStatue();
        // The model is drawn through a PoseStack seeded with the stage's matrix.
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        PoseStack pose = new PoseStack();
        Matrix4f base = LevelStageMatrix.forStage(event.getPoseStack());
        // Seeds the fresh stack with the stage matrix, and the normal matrix with its 3x3 part;
        // each statue subtracts the camera itself.
        pose.m_85850_().m_252922_().set(base);
        pose.m_85850_().m_252943_().set(new Matrix3f(base));
        boolean drew = false;
        for (var e : COURTS.entrySet()) {
            Court c = e.getValue();
            if (!(mc.f_91073_.m_6815_(e.getKey()) instanceof LivingEntity owner)) {
                continue;
            }
            // Statues fade in with the court and out after its exit.
            double appear = LanceChoreo.smooth((now - c.start) / 10.0);
            double leave = Double.isNaN(c.exitAt) ? 1.0
                    : Mth.m_14008_(1 - (now - c.exitAt) / 10.0, 0, 1);
            Vec3 feet = owner.m_20318_(pt);
            for (int i = 0; i < 2; i++) {
                // Bit 0 stands the first statue and bit 1 the second.
                boolean standing = (c.flags & (1 << i)) != 0;
                if (!standing) {
                    continue;
                }
                // Fainter when seen through the owner's own eyes.
                boolean ownEye = owner == mc.m_91288_()
                        && mc.f_91066_.m_92176_().m_90612_();
                // In the owner's own first-person view alpha drops from 0.55 to about 0.25 at full
                // fade-in.
                float alpha = (float) (0.55 * appear * leave * (ownEye ? 0.45 : 1.0));
                if (alpha < 0.02f) {
                    continue;
                }
                // The two statues circle the owner on opposite sides.
                double a = now * 0.035 + i * Math.PI;
                double r = 2.1;
                pose.m_85836_();
                pose.m_85837_(feet.f_82479_ + Math.cos(a) * r - camera.f_82479_,
                        feet.f_82480_ + 0.35 + Math.sin(now * 0.08 + i) * 0.12 - camera.f_82480_,
                        feet.f_82481_ + Math.sin(a) * r - camera.f_82481_);
                // Turns the statue about the vertical axis according to its position on the orbit.
                pose.m_252781_(Axis.f_252436_.m_252977_((float) (-Math.toDegrees(a) - 90)));
                // Flip the model onto its feet and lower it to the ground.
                pose.m_85841_(-0.8F, -0.8F, 0.8F);
                pose.m_85837_(0, -1.501, 0);

                // Each statue shows one virtue.
                for (int v = 0; v < virtues.length; v++) {
                    if (virtues[v] != null) {
                        virtues[v].f_104207_ = (v == i + 1);
                    }
                }

                // 15 << 20 | 15 << 4 packs light level 15 into both light fields, so the statues
                // are fully lit regardless of surroundings.
                statue.m_104306_(pose, buffers.m_6299_(RenderType.m_110473_(STATUE)),
                        15 << 20 | 15 << 4, OverlayTexture.f_118083_, 0.92f, 0.86f, 1, alpha);
                statue.m_104306_(pose, buffers.m_6299_(RenderType.m_110488_(STATUE_GLOW)),
                        15 << 20 | 15 << 4, OverlayTexture.f_118083_, alpha, alpha, alpha, 1f);
                pose.m_85849_();
                drew = true;
            }
        }
        if (drew) {
            // One flush for all statues of all courts.
            buffers.m_109911_();
        }
    }

    /* ──────────────── the mark, and the landing ──────────────── */

    /** Rings and a disc on the ground where an aiming steed will land, tightening as the aim fills. */
    private static boolean landing(VertexConsumer out, Matrix4f matrix,
            ChosenSteedEntity steed, float pt, double now) {
        // Ground height is found by scanning down from three above the steed.
        Vec3 at = steed.aimPoint();
        double y = groundBelow(at.f_82479_, steed.m_20186_() + 3, at.f_82481_);
        float t = steed.aimTicks(pt);
        float total = 24.0f;
        // Aim fills over 24 ticks, clamped to 0..1.
        float k = Mth.m_14036_(t / total, 0, 1);

        double r = 3.6;
        ringBand(out, matrix, at.f_82479_, y + 0.06, at.f_82481_, r - 0.22, r, 1.0f, 0.86f, 0.55f,
                0.45f + 0.40f * k);
        // The inner ring closes from 3.6 to 0.54; at k 0.5 it sits at 3.6 × 0.575 = 2.07.
        double inner = r * (1 - 0.85 * k);
        ringBand(out, matrix, at.f_82479_, y + 0.07, at.f_82481_, Math.max(0, inner - 0.18), inner, 1.0f, 0.55f, 0.6f,
                0.35f + 0.5f * k);
        disc(out, matrix, at.f_82479_, y + 0.05, at.f_82481_, r, 1.0f, 0.8f, 0.6f, 0.10f + 0.18f * k);
        return true;
    }

    /** Top of the first solid block within 14 below {@code fromY}, or three below {@code fromY}. */
    private static double groundBelow(double x, double fromY, double z) {
        // Scans 14 blocks down at the floored x and z; the first block with a non-empty collision
        // shape gives its top, e.g. a half-height shape at y 64 gives 64.5.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dy = 0; dy < 14; dy++) {
            p.m_122169_(Math.floor(x), Math.floor(fromY) - dy, Math.floor(z));
            if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) {
                return p.m_123342_() + level.m_8055_(p).m_60812_(level, p).m_83297_(Direction.Axis.Y);
            }
        }
        // With landing's fromY this fallback is the steed's own height.
        return fromY - 3;
    }

    private static boolean rose(VertexConsumer out, Matrix4f matrix, Camera cam, LivingEntity e, Mark mark, float pt,
            double now) {
        // Mark time left; an expired mark draws nothing.
        double remaining = mark.until - now;
        if (remaining <= 0) {
            return false;
        }
        // Full while 40 or more remain, then linear; 10 left gives 0.25.
        float fade = (float) Mth.m_14008_(remaining / 40.0, 0, 1);
        // A camera-facing rose over the head, with a row of pips below it,
        // one lit per stack.
        Vec3 at = e.m_20318_(pt).m_82520_(0, e.m_20206_() + 0.55, 0);
        Vector3f left3 = cam.m_252775_();
        Vector3f up3 = cam.m_253028_();
        Vec3 left = new Vec3(left3.x(), left3.y(), left3.z());
        Vec3 up = new Vec3(up3.x(), up3.y(), up3.z());

        float size = 0.16f;
        // Five slowly turning crimson petals.
        for (int i = 0; i < 5; i++) {
            // Five petals 72 degrees apart, turning 0.02 radians per unit, each offset from the
            // centre so they overlap.
            double a0 = -Math.PI / 2 + i * Math.PI * 2 / 5 + now * 0.02;
            // Off the centre, so the five overlap.
            Vec3 c0 = at.m_82549_(left.m_82490_(Math.cos(a0) * size * 0.9))
                    .m_82549_(up.m_82490_(Math.sin(a0) * size * 0.9));
            billboard(out, matrix, c0, left, up, size * 0.75,
                    0.86f, 0.18f, 0.30f, 0.7f * fade);
        }
        billboard(out, matrix, at, left, up, size * 0.5, 1.0f, 0.85f, 0.5f, 0.9f * fade);
        // Five pips, lit while the index is below stacks, so stacks above five light all of them.
        for (int i = 0; i < 5; i++) {
            boolean on = i < mark.stacks;
            Vec3 pip = at.m_82549_(left.m_82490_((i - 2) * -0.13)).m_82549_(up.m_82490_(-0.30));
            billboard(out, matrix, pip, left, up, 0.04,
                    1.0f, on ? 0.75f : 0.4f, on ? 0.8f : 0.45f, on ? 0.85f * fade : 0.25f * fade);
        }
        return true;
    }

    /*──────────────────────────── immediate-mode primitives ────────────────────────────*/

    private static void vertex(VertexConsumer out, Matrix4f matrix, double x, double y, double z,
                               float r, float g, float b, float a) {
        // Transforms the point by the matrix, sets colour and ends the vertex; coordinates are
        // cast to float.
        out.m_252986_(matrix, (float) x, (float) y, (float) z).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Four vertices in order a, b, c, d; the render types use QUADS mode, so every four vertices
     * make one face.
     */
    private static void quad(VertexConsumer out, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
                             float ar, float ag, float ab, float aa,
                             float br, float bg, float bb, float ba,
                             float cr, float cg, float cb, float ca,
                             float dr, float dg, float db, float da) {
        vertex(out, matrix, a.f_82479_, a.f_82480_, a.f_82481_, ar, ag, ab, aa);
        vertex(out, matrix, b.f_82479_, b.f_82480_, b.f_82481_, br, bg, bb, ba);
        vertex(out, matrix, c.f_82479_, c.f_82480_, c.f_82481_, cr, cg, cb, ca);
        vertex(out, matrix, d.f_82479_, d.f_82480_, d.f_82481_, dr, dg, db, da);
    }

    /** A horizontal ring band, at least 24 facets. */
    private static void ringBand(VertexConsumer out, Matrix4f matrix, double x, double y, double z,
                                 double r0, double r1, float r, float g, float b, float alpha) {
        // Facets grow with the outer radius: r1 of 6 gives 36, anything under 4 gives 24.
        int n = Math.max(24, (int) (r1 * 6));
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            // The inner edge is drawn at 20% of the alpha, the outer edge at full.
            vertex(out, matrix, x + Math.cos(a0) * r0, y, z + Math.sin(a0) * r0, r, g, b, alpha * 0.2f);
            vertex(out, matrix, x + Math.cos(a0) * r1, y, z + Math.sin(a0) * r1, r, g, b, alpha);
            vertex(out, matrix, x + Math.cos(a1) * r1, y, z + Math.sin(a1) * r1, r, g, b, alpha);
            vertex(out, matrix, x + Math.cos(a1) * r0, y, z + Math.sin(a1) * r0, r, g, b, alpha * 0.2f);
        }
    }

    /**
     * Each of 24 facets repeats the centre vertex, so quads act as triangles from a bright centre
     * to a zero-alpha rim.
     */
    private static void disc(VertexConsumer out, Matrix4f matrix, double x, double y, double z,
                             double radius, float r, float g, float b, float alpha) {
        int n = 24;
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n;
            double a1 = Math.PI * 2 * (i + 1) / n;
            vertex(out, matrix, x, y, z, r, g, b, alpha);
            vertex(out, matrix, x + Math.cos(a0) * radius, y, z + Math.sin(a0) * radius, r, g, b, 0);
            vertex(out, matrix, x + Math.cos(a1) * radius, y, z + Math.sin(a1) * radius, r, g, b, 0);
            vertex(out, matrix, x, y, z, r, g, b, alpha);
        }
    }

    /** Vertical column sheet turned toward the camera, alpha tapering to 0 at the sides. */
    private static void column(VertexConsumer out, Matrix4f matrix, Camera cam, double x,
                               double y0, double y1, double z, double width, float r, float g, float b, float alpha) {
        // The sheet faces the camera across the horizontal line from the column to it.
        Vec3 toCam = cam.m_90583_().m_82492_(x, 0, z);
        Vec3 across = new Vec3(-toCam.f_82481_, 0, toCam.f_82479_);
        // When the camera is right above or below, any fixed direction serves.
        if (across.m_82556_() < 1.0e-6) {
            across = new Vec3(1, 0, 0);
        }
        // Two quads, one each side of the centre line, full alpha at the centre and zero at the
        // edges, width blocks either side.
        across = across.m_82541_().m_82490_(width);
        vertex(out, matrix, x - across.f_82479_, y0, z - across.f_82481_, r, g, b, 0);
        vertex(out, matrix, x, y0, z, r, g, b, alpha);
        vertex(out, matrix, x, y1, z, r, g, b, alpha);
        vertex(out, matrix, x - across.f_82479_, y1, z - across.f_82481_, r, g, b, 0);
        vertex(out, matrix, x, y0, z, r, g, b, alpha);
        vertex(out, matrix, x + across.f_82479_, y0, z + across.f_82481_, r, g, b, 0);
        vertex(out, matrix, x + across.f_82479_, y1, z + across.f_82481_, r, g, b, 0);
        vertex(out, matrix, x, y1, z, r, g, b, alpha);
    }

    /**
     * A camera-facing square 2 × size on a side.
     */
    private static void billboard(VertexConsumer out, Matrix4f matrix, Vec3 c, Vec3 left, Vec3 up,
                                  double size, float r, float g, float b, float alpha) {
        Vec3 l = left.m_82490_(size), u = up.m_82490_(size);
        vertex(out, matrix, c.f_82479_ - l.f_82479_ - u.f_82479_, c.f_82480_ - l.f_82480_ - u.f_82480_,
                c.f_82481_ - l.f_82481_ - u.f_82481_, r, g, b, alpha);
        vertex(out, matrix, c.f_82479_ + l.f_82479_ - u.f_82479_, c.f_82480_ + l.f_82480_ - u.f_82480_,
                c.f_82481_ + l.f_82481_ - u.f_82481_, r, g, b, alpha);
        vertex(out, matrix, c.f_82479_ + l.f_82479_ + u.f_82479_, c.f_82480_ + l.f_82480_ + u.f_82480_,
                c.f_82481_ + l.f_82481_ + u.f_82481_, r, g, b, alpha);
        vertex(out, matrix, c.f_82479_ - l.f_82479_ + u.f_82479_, c.f_82480_ - l.f_82480_ + u.f_82480_,
                c.f_82481_ - l.f_82481_ + u.f_82481_, r, g, b, alpha);
    }

    /** Untextured, vertex-coloured render types for the lance effects. */
    private static final class Glow extends RenderType {
        /**
         * Extending RenderType gives access to its protected factory and state constants;
         * instances are made through the factory.
         */
        private Glow(String n, VertexFormat f, VertexFormat.Mode m, int b, boolean crumbling,
                     boolean translucent, Runnable setup, Runnable clear) {
            super(n, f, m, b, crumbling, translucent, setup, clear);
        }

        /**
         * Position-and-colour quads, sorted as translucent; differs from cloth only in the
         * transparency state and buffer size.
         */
        static RenderType create() {
            return m_173215_("gentleman_lance_glow", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1 << 17,
                    false, true,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110136_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }

        /** The banner cloth: like the glow, but with a different transparency. */
        static RenderType cloth() {
            // Same states as create() except the transparency state, with a buffer of 1 << 18.
            return m_173215_("gentleman_lance_cloth", DefaultVertexFormat.f_85815_, VertexFormat.Mode.QUADS, 1 << 18,
                    false, true,
                    CompositeState.m_110628_()
                            .m_173292_(f_173104_)
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    /**
     * Built once, at class load, and used as the key of its own buffer in BUFFERS.
     */
    private static final RenderType GLOW = Glow.create();

    /**
     * Banner cloth and petals go here; render fetches this consumer into the cloth field each
     * frame.
     */
    private static final RenderType CLOTH = Glow.cloth();

    /** Dedicated buffers for the two effect render types. */
    private static final MultiBufferSource.BufferSource BUFFERS = MultiBufferSource.m_109900_(Map.of(
            GLOW, new BufferBuilder(1 << 17),
            CLOTH, new BufferBuilder(1 << 18)), new BufferBuilder(256));
}
