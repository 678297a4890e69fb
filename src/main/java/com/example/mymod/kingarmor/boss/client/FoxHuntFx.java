/*
 * Draws the client-side effects of a hunt sequence run by one actor entity against several
 * targets. handle turns each network cue into game-tick timestamps on a Hunt, and HUNTS keeps one
 * Hunt per actor id. Each frame, onRender sets camera-facing axes and redraws every hunt from the
 * current tick plus partial tick, so most visuals depend only on elapsed time; a frozen lock
 * point, the last cut position and two sound flags are the only changing state. onTick plays the
 * cue sounds and expires hunts, ensure clears everything when the level changes, and hidden lets
 * onRenderLiving skip drawing the actor while it is vanished.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.kingarmor.relic.client.SpiritFoxAmbushGeometry;
import com.example.mymod.networking.FoxHuntPacket;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class FoxHuntFx {
    /**
     * RGB triples from 0 to 1 shared by every draw helper, running from a pale core through gold
     * and amber to a red crest, with DARK used only for the soot pupil.
     */
    static final float[] CORE = {1.0f, 0.95f, 0.84f};
    static final float[] GOLD = {1.0f, 0.74f, 0.30f};
    static final float[] AMBER = {1.0f, 0.45f, 0.14f};
    static final float[] CREST = {1.0f, 0.18f, 0.10f};
    static final float[] DARK = {0.05f, 0.02f, 0.02f};

    /**
     * One marked target. shown is the tick its eye appears, and the three NaN-initialised ticks
     * record whether it was hit, missed or cut; NaN means the event has not happened.
     */
    static final class Mark {
        final int id;
        final double shown;
        /**
         * Centre frozen at the moment of lock. Once set it stays until the hunt is dropped, so the
         * eye no longer tracks the moving target.
         */
        Vec3 held;
        double hitAt = Double.NaN;
        double missAt = Double.NaN;
        double cutAt = Double.NaN;

        Mark(int id, double shown) {
            this.id = id;
            this.shown = shown;
        }
    }

    record Arrow(Vec3 from, Vec3 to, double at, boolean hit) {
    }

    /**
     * A travelling streak from one point to another lasting ticks. spirit draws a fox body at the
     * head, and arc lifts the path into a hop.
     */
    record Dash(Vec3 from, Vec3 to, double at, double ticks, boolean spirit,
                boolean arc) {
        /**
         * Linear interpolation from from to to by u. With arc, a lift of sin(u·π)·1.9 is added,
         * using u clamped to 0..1, so the hop peaks at 1.9 blocks when u is 0.5 and is zero at
         * both ends.
         */
        Vec3 point(double u) {
            Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_(u));
            return arc ? p.m_82520_(0, Math.sin(Math.max(0, Math.min(1, u))
                    * Math.PI) * 1.9, 0) : p;
        }
    }

    /**
     * A slash on one target, shown from tick at. index sets its angle and length. last holds the
     * latest known centre, so the slash still draws after the target dies or unloads.
     */
    static final class Cut {
        final int id;
        final int index;
        final double at;
        Vec3 last;

        Cut(int id, int index, double at) {
            this.id = id;
            this.index = index;
            this.at = at;
        }
    }

    /**
     * All timestamps for one actor's sequence, in game ticks. touched is the tick of the most
     * recent packet and is used for expiry. clicked and burst make the two flare sounds play only
     * once.
     */
    static final class Hunt {
        final int actor;
        double aimAt = Double.NaN;
        double volleyAt = Double.NaN;
        double lockAt = Double.NaN;
        double touched;
        boolean locks;
        boolean clicked;
        boolean burst;
        final List<Mark> marks = new ArrayList<>();
        final List<Arrow> arrows = new ArrayList<>();
        final List<Dash> dashes = new ArrayList<>();
        final List<Cut> cuts = new ArrayList<>();
        double vanishAt = Double.NaN;
        double unhideAt = Double.NaN;
        double sheatheAt = Double.NaN;
        double flareAt = Double.NaN;
        /**
         * vanishPos is where the actor disappeared. home is where it will reappear; it starts
         * equal to vanishPos and is moved by BACK or SHEATHE.
         */
        Vec3 vanishPos;
        Vec3 home;
        Vec3 bow;

        Hunt(int actor) {
            this.actor = actor;
        }

        /**
         * Linear search by entity id; it returns the first match, or null when the id is not
         * marked in this hunt.
         */
        Mark mark(int id) {
            for (Mark m : marks) {
                if (m.id == id) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * Keyed by actor entity id, so a new sequence from the same actor replaces the old one instead
     * of running beside it.
     */
    private static final Map<Integer, Hunt> HUNTS = new HashMap<>();
    private static ClientLevel level;

    private FoxHuntFx() {
    }

    // Drops all hunts whenever the client level changes.
    private static ClientLevel ensure() {
        // Compared by identity, so a dimension change or reconnect that swaps the ClientLevel
        // object also clears the hunts.
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        if (current != level) {
            HUNTS.clear();
            level = current;
        }
        return current;
    }

    public static void handle(FoxHuntPacket packet) {
        ClientLevel lvl = ensure();
        if (lvl == null) {
            return;
        }
        // Whole game ticks. Every timestamp stored by handle has no fraction, and render code adds
        // the partial tick when it compares against them.
        double now = lvl.m_46467_();
        // AIM always starts a fresh Hunt, discarding the marks, arrows and cuts of any earlier
        // sequence by the same actor. Every other cue extends the existing hunt, or creates an
        // empty one if the AIM was never received.
        Hunt h = packet.cue() == FoxHuntPacket.Cue.AIM
                ? new Hunt(packet.actorId())
                : HUNTS.computeIfAbsent(packet.actorId(), Hunt::new);
        HUNTS.put(packet.actorId(), h);
        h.touched = now;
        int[] ids = packet.ids();
        switch (packet.cue()) {
            case AIM -> {
                h.aimAt = now;
                // value is the aim duration in ticks, and the lock happens 6 ticks before the
                // volley. For example, with value 20 at tick 100, volleyAt is 120 and lockAt is
                // 114.
                h.volleyAt = now + packet.value();
                h.lockAt = h.volleyAt - 6;
                // Bit 0 of flags decides whether eyes freeze in place at lock, as draw does with
                // Mark.held.
                h.locks = (packet.flags() & 1) != 0;
                for (int i = 0; i < ids.length; i++) {
                    // Eyes open 3 ticks apart, but never later than 10 ticks before the volley.
                    // With value 20 and five ids, the offsets are 0, 3, 6, 9 and 10.
                    h.marks.add(new Mark(ids[i], now + Math.min(i * 3,
                            packet.value() - 10)));
                }
            }
            case VOLLEY -> {
                h.volleyAt = now;
                h.bow = packet.a();
                for (int i = 0; i < ids.length; i++) {
                    // Misses arrive encoded as -1 - id.
                    boolean hit = ids[i] >= 0;
                    // Decodes misses: a missed target with id 7 arrives as -8, and -1 - (-8) gives
                    // 7 back.
                    int id = hit ? ids[i] : -1 - ids[i];
                    // Each arrow ends at the matching point. If fewer points than ids were sent,
                    // it ends at the bow, giving a zero-length arrow.
                    Vec3 to = i < packet.points().size() ? packet.points().get(i) : packet.a();
                    h.arrows.add(new Arrow(packet.a(), to, now, hit));
                    Mark m = h.mark(id);
                    if (m != null) {
                        if (hit) {
                            m.hitAt = now;
                        } else {
                            m.missAt = now;
                        }
                    }
                }
                // Any mark not named in the volley counts as missed, so its aiming eye stops
                // drawing and gazeOn stops reporting it.
                for (Mark m : h.marks) {
                    if (Double.isNaN(m.hitAt) && Double.isNaN(m.missAt)) {
                        m.missAt = now;
                    }
                }
            }
            case VANISH -> {
                h.vanishAt = now;
                h.vanishPos = packet.a();
                h.home = packet.a();
                h.unhideAt = Double.NaN;
            }
            case DASH -> h.dashes.add(new Dash(packet.a(), packet.b(), now,
                    Math.max(1, packet.value()), (packet.flags() & 1) == 0, false));
            case CUT -> {
                if (ids.length == 0) {
                    // A CUT without a target id is ignored. Because this returns, touched has
                    // already been updated but nothing else changes.
                    return;
                }
                // flags carries the slash index, and value delays the slash after the packet
                // arrives.
                Cut c = new Cut(ids[0], packet.flags(), now + packet.value());
                c.last = packet.a();
                h.cuts.add(c);
                Mark m = h.mark(ids[0]);
                // Only the first cut on a mark sets cutAt, so extra slashes on the same target do
                // not restart its brand fade-out.
                if (m != null && Double.isNaN(m.cutAt)) {
                    m.cutAt = c.at;
                }
            }
            case BACK -> {
                // The return hop is always a spirit arc. The actor reappears at its end point when
                // the hop finishes, value ticks from now.
                h.dashes.add(new Dash(packet.a(), packet.b(), now,
                        Math.max(1, packet.value()), true, true));
                h.home = packet.b();
                h.unhideAt = now + packet.value();
            }
            case SHEATHE -> {
                h.sheatheAt = now;
                // If the actor vanished but no return was scheduled, it reappears right away at
                // the sheathe position. An unhide already set by BACK is kept.
                if (!Double.isNaN(h.vanishAt) && Double.isNaN(h.unhideAt)) {
                    h.unhideAt = now;
                    h.home = packet.a();
                }
                // The flare that detonates all cuts comes value ticks after sheathing. onTick uses
                // it for sounds and for removing the hunt.
                h.flareAt = now + packet.value();
            }
        }
    }

    /**
     * True while the entity's hunt is between vanishAt and unhideAt, or open-ended when no unhide
     * is set. The time includes the partial tick so hiding matches the frame being drawn. Entities
     * from another level are never hidden.
     */
    public static boolean hidden(Entity e) {
        Hunt h = HUNTS.get(e.m_19879_());
        if (h == null || Double.isNaN(h.vanishAt) || level != e.m_9236_()) {
            return false;
        }
        double now = level.m_46467_() + Minecraft.m_91087_().m_91296_();
        return now >= h.vanishAt && (Double.isNaN(h.unhideAt) || now < h.unhideAt);
    }

    /**
     * Returns, for the player's strongest active aiming eye, {progress toward lock from 0 to 1, 1
     * if already locked else 0, ticks since lock, negative before lock}, or null. Eyes that are
     * resolved, not yet shown, or more than one tick past the volley are skipped. For example, an
     * eye shown at tick 100 with lock at 114 gives progress 0.5 at tick 107.
     */
    static float[] gazeOn(int playerId, float partial) {
        if (level == null) {
            return null;
        }
        double now = level.m_46467_() + partial;
        float[] best = null;
        for (Hunt h : HUNTS.values()) {
            Mark m = h.mark(playerId);
            if (m == null || now < m.shown || !Double.isNaN(m.hitAt)
                    || !Double.isNaN(m.missAt) || now > h.volleyAt + 1) {
                continue;
            }
            float t = (float) Mth.m_14008_((now - m.shown)
                    / Math.max(1, h.lockAt - m.shown), 0, 1);
            float[] g = {t, now >= h.lockAt ? 1 : 0, (float) (now - h.lockAt)};
            if (best == null || g[0] > best[0]) {
                best = g;
            }
        }
        return best;
    }

    /**
     * Returns ticks since the player was hit, or -1 when not branded. The brand lasts until 2
     * ticks after the first cut, 4 ticks after sheathing, and 60 ticks after the hit, whichever
     * comes first. The first hunt that matches is used.
     */
    static float branded(int playerId, float partial) {
        if (level == null) {
            return -1;
        }
        double now = level.m_46467_() + partial;
        for (Hunt h : HUNTS.values()) {
            Mark m = h.mark(playerId);
            if (m != null && !Double.isNaN(m.hitAt) && now >= m.hitAt
                    && (Double.isNaN(m.cutAt) || now <= m.cutAt + 2)
                    && (Double.isNaN(h.sheatheAt) || now <= h.sheatheAt + 4)
                    && now <= m.hitAt + 60) {
                return (float) (now - m.hitAt);
            }
        }
        return -1;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ClientLevel lvl = ensure();
        if (lvl == null || HUNTS.isEmpty()) {
            return;
        }
        double now = lvl.m_46467_();
        Iterator<Hunt> it = HUNTS.values().iterator();
        while (it.hasNext()) {
            Hunt h = it.next();
            // Once a flare is scheduled, the hunt lives only until 18 ticks after it, and the idle
            // timeout below does not apply.
            if (!Double.isNaN(h.flareAt)) {
                Entity actor = lvl.m_6815_(h.actor);
                // Sounds come from the actor if it is loaded, otherwise from home, and as a last
                // resort from the origin.
                Vec3 at = actor != null ? actor.m_20182_() : h.home != null ? h.home : Vec3.f_82478_;
                // A first sound 3 ticks before the flare, played only if there are cuts to
                // detonate.
                if (!h.clicked && now >= h.flareAt - 3 && !h.cuts.isEmpty()) {
                    h.clicked = true;
                    lvl.m_7785_(at.f_82479_, at.f_82480_ + 1, at.f_82481_,
                            SoundEvents.f_11672_, SoundSource.HOSTILE, 1, 1.7f, false);
                }
                if (!h.burst && now >= h.flareAt && !h.cuts.isEmpty()) {
                    h.burst = true;
                    lvl.m_7785_(at.f_82479_, at.f_82480_ + 1, at.f_82481_,
                            SoundEvents.f_12516_, SoundSource.HOSTILE, 1.2f, 1.5f, false);
                    for (Cut c : h.cuts) {
                        if (c.last == null) {
                            continue;
                        }
                        // One sound per slash at its last position, with pitch rising by 0.08 per
                        // index so the slashes sound in sequence.
                        lvl.m_7785_(c.last.f_82479_, c.last.f_82480_, c.last.f_82481_,
                                SoundEvents.f_144050_, SoundSource.HOSTILE, 0.9f,
                                1.3f + c.index * 0.08f, false);
                    }
                }
                if (now > h.flareAt + 18) {
                    it.remove();
                }
                continue;
            }
            // A hunt with no flare is dropped 240 ticks after its last packet, so sequences that
            // never finish do not stay forever.
            if (now - h.touched > 240) {
                it.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        HUNTS.clear();
        level = null;
    }

    @SubscribeEvent
    public static void onRenderLiving(RenderLivingEvent.Pre<?, ?> event) {
        // Cancelling the living render removes the hidden actor's model while its effects keep
        // drawing.
        if (!HUNTS.isEmpty() && hidden(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Camera-plane axes shared by at and every 2D helper. They are written once per frame in
     * onRender before any drawing, so helpers called outside that pass would use the previous
     * frame's axes.
     */
    private static Vec3 right = new Vec3(1, 0, 0);
    private static Vec3 up = new Vec3(0, 1, 0);

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER
                || HUNTS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel lvl = ensure();
        if (lvl == null) {
            return;
        }
        Camera camera = mc.f_91063_.m_109153_();
        Vector3f left = camera.m_252775_();
        Vector3f top = camera.m_253028_();
        // The camera supplies a left vector, so it is negated to get right. Offsets given to at
        // then grow to the viewer's right and up.
        right = new Vec3(-left.x(), -left.y(), -left.z());
        up = new Vec3(top.x(), top.y(), top.z());
        float partial = event.getPartialTick();
        double now = lvl.m_46467_() + partial;
        KingFxPainter p = KingFxPainter.begin(event.getPoseStack(), camera.m_90583_());
        // finish runs in a finally block so the painter is closed even if drawing one hunt throws.
        try {
            for (Hunt h : HUNTS.values()) {
                draw(p, lvl, h, now, partial, mc);
            }
        } finally {
            p.finish();
        }
    }

    private static void draw(KingFxPainter p, ClientLevel lvl, Hunt h,
                             double now, float partial, Minecraft mc) {
        Entity actor = lvl.m_6815_(h.actor);
        // Checked once per frame. In first person the viewer's own eye marks are skipped so they
        // do not cover the screen, while the aiming thread is still drawn.
        boolean selfFirst = mc.f_91066_.m_92176_().m_90612_();
        for (Mark m : h.marks) {
            Entity raw = lvl.m_6815_(m.id);
            if (!(raw instanceof LivingEntity target) || now < m.shown) {
                continue;
            }
            boolean self = target == mc.m_91288_() && selfFirst;
            Vec3 centre = centre(target, partial, p.camera);
            // With locking on, the first frame at or after lock stores the centre, and that point
            // is reused until the mark is hit, so a target moving after lock leaves its eye
            // behind.
            if (h.locks && now >= h.lockAt && Double.isNaN(m.hitAt)) {
                if (m.held == null) {
                    m.held = centre;
                }
                centre = m.held;
            }
            // Eye size scales with target height. A 1.8-tall player gives 0.756, and the clamp
            // keeps small and huge mobs between 0.45 and 1.2.
            float r = (float) Mth.m_14008_(target.m_20206_() * 0.42, 0.45, 1.2);
            if (Double.isNaN(m.hitAt) && Double.isNaN(m.missAt)) {
                float settle = (float) Mth.m_14008_((now - m.shown)
                        / Math.max(1, h.lockAt - m.shown), 0, 1);
                // The eye opens over 5 ticks from the moment it is shown, independent of the lock
                // timing.
                float open = KingFxPainter.easeOut((float) (now - m.shown) / 5f);
                if (!self) {
                    gaze(p, centre, r, settle, open, (float) (now - h.lockAt));
                }
                // The aiming thread runs from the actor's bow only while the actor is loaded and
                // visible.
                if (actor != null && !hidden(actor)) {
                    thread(p, bow(actor, partial), centre, (float) (now - h.aimAt),
                            settle, now >= h.lockAt);
                }
            } else if (!Double.isNaN(m.missAt)) {
                // A missed eye fades over 5 ticks as a dim open eye, drawn at 0.4 alpha with a
                // wide 0.3 slit.
                float fade = 1 - KingFxPainter.smooth((float) (now - m.missAt) / 5f);
                if (fade > 0 && !self) {
                    eye(p, centre, r, 0.4f * fade, 1, 0.3f, false, 0);
                }
            } else {
                double age = now - m.hitAt;
                // A hit eye burns until cut or sheathe fades it, over 3 and 4 ticks, taking the
                // lower of the two, and disappears 70 ticks after the hit in any case.
                float out = Double.isNaN(m.cutAt) ? 1
                        : 1 - KingFxPainter.smooth((float) (now - m.cutAt) / 3f);
                if (!Double.isNaN(h.sheatheAt)) {
                    out = Math.min(out, 1 - KingFxPainter.smooth(
                            (float) (now - h.sheatheAt) / 4f));
                }
                if (out > 0 && age < 70 && !self) {
                    brand(p, centre, r, (float) age, out);
                }
            }
        }
        for (Arrow a : h.arrows) {
            arrow(p, a, (float) (now - a.at));
        }
        // The scatter at the vanish point and the crouching spirit fox start together; both
        // helpers decide for themselves when they stop.
        if (!Double.isNaN(h.vanishAt) && h.vanishPos != null) {
            burst(p, h.vanishPos, (float) (now - h.vanishAt), false);
            crouch(p, lvl, h, now, partial);
        }
        // The gathering burst begins 4 ticks before reappearance, so the flames close in as the
        // actor returns.
        if (!Double.isNaN(h.unhideAt) && h.home != null && now >= h.unhideAt - 4) {
            burst(p, h.home, (float) (now - h.unhideAt), true);
        }
        for (Dash d : h.dashes) {
            dash(p, d, (float) (now - d.at), actor, partial);
        }
        for (Cut c : h.cuts) {
            Entity raw = lvl.m_6815_(c.id);
            // The slash position follows a live target. Once it dies or unloads, the last stored
            // position is kept.
            if (raw instanceof LivingEntity target && target.m_6084_()) {
                c.last = centre(target, partial, p.camera);
            }
            if (c.last != null && now >= c.at) {
                cut(p, c, (float) (now - c.at), h.flareAt, now);
            }
        }
        if (!Double.isNaN(h.flareAt) && !h.cuts.isEmpty() && actor != null) {
            // g counts from 3 ticks before the flare, and the glint lasts 6 ticks. For example, at
            // flareAt - 1, g is 2 and the glint is in its first half.
            float g = (float) (now - h.flareAt + 3);
            if (g >= 0 && g < 6) {
                // Two crossed lines at the actor's hip, pushed toward the camera so they draw in
                // front of the body.
                Vec3 hip = actor.m_20318_(partial).m_82520_(0, actor.m_20206_() * 0.5, 0);
                Vec3 toward = p.camera.m_82546_(hip).m_82541_().m_82490_(actor.m_20205_() * 0.7 + 0.1);
                float a = 1 - KingFxPainter.smooth(g / 6f);
                float span = 0.3f + 0.9f * KingFxPainter.easeOut(g / 2.5f);
                line(p, p.glow, hip.m_82549_(toward), -span, 0.05f, span, -0.05f,
                        0.05f, CORE, a, a);
                line(p, p.glow, hip.m_82549_(toward), -span * 1.3f, 0.06f,
                        span * 1.3f, -0.06f, 0.2f, GOLD, a * 0.4f, a * 0.4f);
            }
        }
    }

    /**
     * Chest-height point moved toward the camera by 0.6 of the hitbox width plus 0.15, so effects
     * sit in front of the body instead of inside it. If the camera is practically at that point,
     * no direction exists and the point is returned unmoved.
     */
    private static Vec3 centre(LivingEntity e, float partial, Vec3 camera) {
        Vec3 c = e.m_20318_(partial).m_82520_(0, e.m_20206_() * 0.55, 0);
        Vec3 toward = camera.m_82546_(c);
        if (toward.m_82556_() < 0.0001) {
            return c;
        }
        return c.m_82549_(toward.m_82541_().m_82490_(e.m_20205_() * 0.6 + 0.15));
    }

    private static Vec3 bow(Entity actor, float partial) {
        // The body yaw is interpolated between the previous and current tick so the bow point
        // turns smoothly. Non-living entities use their plain yaw.
        Vec3 look = Vec3.m_82498_(0, actor instanceof LivingEntity l
                ? Mth.m_14189_(partial, l.f_20884_, l.f_20883_) : actor.m_146908_());
        // 0.78 of the height up and 0.55 blocks forward along the yaw with pitch 0, roughly where
        // a held bow would be.
        return actor.m_20318_(partial).m_82520_(0, actor.m_20206_() * 0.78, 0)
                .m_82549_(look.m_82490_(0.55));
    }

    /**
     * Maps a 2D offset on the camera plane to a world point using the per-frame right and up axes.
     */
    private static Vec3 at(Vec3 c, double x, double y) {
        return c.m_82549_(right.m_82490_(x)).m_82549_(up.m_82490_(y));
    }

    /**
     * Emits four corners of a band of the given width from (x0,y0) to (x1,y1) in camera-plane
     * space. Each end keeps its own alpha, allowing a fade along its length.
     */
    private static void line(KingFxPainter p, VertexConsumer out, Vec3 c,
                             float x0, float y0, float x1, float y1, float width,
                             float[] col, float a0, float a1) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = Mth.m_14116_(dx * dx + dy * dy);
        // Skips zero-length bands and bands invisible at both ends, which also prevents the
        // division by len below.
        if (len < 0.00001f || a0 <= 0.003f && a1 <= 0.003f) {
            return;
        }
        // Unit perpendicular times half the width. For a horizontal band with dx 1 and width 0.1,
        // nx is 0 and ny is 0.05, so the band spans 0.05 above and below the line.
        float nx = -dy / len * width * 0.5f;
        float ny = dx / len * width * 0.5f;
        p.vertex(out, at(c, x0 - nx, y0 - ny), col, a0);
        p.vertex(out, at(c, x0 + nx, y0 + ny), col, a0);
        p.vertex(out, at(c, x1 + nx, y1 + ny), col, a1);
        p.vertex(out, at(c, x1 - nx, y1 - ny), col, a1);
    }

    private static void ring(KingFxPainter p, Vec3 c, float radius, float width,
                             float[] col, float alpha) {
        // 36 straight bands of 10 degrees each approximate the circle on the camera plane.
        int n = 36;
        for (int i = 0; i < n; i++) {
            double a0 = i * 6.2831855f / n;
            double a1 = (i + 1) * 6.2831855f / n;
            line(p, p.glow, c, (float) Math.cos(a0) * radius, (float) Math.sin(a0)
                            * radius, (float) Math.cos(a1) * radius, (float) Math.sin(a1)
                            * radius, width, col, alpha, alpha);
        }
    }

    /**
     * w is the half-width. Each lid is a parabola h·(1 - (2t - 1)²), zero at the corners and full
     * height at the middle. The inner half-ellipse of width pw = w·slit forms the pupil. Both
     * sides are drawn: side -1 for the lower lid and +1 for the upper.
     */
    private static void eye(KingFxPainter p, Vec3 c, float w, float alpha,
                            float open, float slit, boolean burning, float heat) {
        float h = w * 0.44f * open;
        // A closed eye, below 0.005 height, or an invisible one draws nothing.
        if (h < 0.005f || alpha <= 0.003f) {
            return;
        }
        float pw = w * slit;
        float ph = h * 0.9f;
        int n = 18;
        // An aiming eye's lid reddens with heat. A burning eye keeps a fixed mix.
        float[] lid = burning ? KingFxPainter.mix(GOLD, CREST, 0.35f)
                : KingFxPainter.mix(GOLD, CREST, heat);
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < n; i++) {
                float t0 = (float) i / n;
                float t1 = (float) (i + 1) / n;
                float ox0 = w * (2 * t0 - 1);
                float oy0 = side * h * (1 - (2 * t0 - 1) * (2 * t0 - 1));
                float ox1 = w * (2 * t1 - 1);
                float oy1 = side * h * (1 - (2 * t1 - 1) * (2 * t1 - 1));
                float ix0 = -pw * Mth.m_14089_((float) Math.PI * t0);
                float iy0 = side * ph * Mth.m_14031_((float) Math.PI * t0);
                float ix1 = -pw * Mth.m_14089_((float) Math.PI * t1);
                float iy1 = side * ph * Mth.m_14031_((float) Math.PI * t1);
                float[] inner = burning ? CORE : GOLD;
                // Band between the pupil edge and the lid, fading from the inner colour to faint
                // amber at the lid.
                p.vertex(p.glow, at(c, ix0, iy0), inner, alpha * 0.55f);
                p.vertex(p.glow, at(c, ox0, oy0), AMBER, alpha * 0.18f);
                p.vertex(p.glow, at(c, ox1, oy1), AMBER, alpha * 0.18f);
                p.vertex(p.glow, at(c, ix1, iy1), inner, alpha * 0.55f);
                line(p, p.glow, c, ox0, oy0, ox1, oy1, w * (side > 0 ? 0.075f : 0.05f),
                        lid, alpha, alpha);
                // The pupil is filled with bright core on a burning brand, or with dark soot on an
                // aiming or missed eye. The centre vertex is sent twice so each wedge still gives
                // four vertices.
                if (burning) {
                    p.vertex(p.glow, c, CORE, alpha * 0.9f);
                    p.vertex(p.glow, at(c, ix0, iy0), CORE, alpha * 0.6f);
                    p.vertex(p.glow, at(c, ix1, iy1), CORE, alpha * 0.6f);
                    p.vertex(p.glow, c, CORE, alpha * 0.9f);
                } else {
                    p.vertex(p.soot, c, DARK, alpha * 0.85f);
                    p.vertex(p.soot, at(c, ix0, iy0), DARK, alpha * 0.85f);
                    p.vertex(p.soot, at(c, ix1, iy1), DARK, alpha * 0.85f);
                    p.vertex(p.soot, c, DARK, alpha * 0.85f);
                }
            }
        }
        // Two tapered strokes past the corners, plus a thin vertical slit through the middle.
        line(p, p.glow, c, w, 0, w * 1.42f, h * 0.75f + w * 0.1f, w * 0.06f,
                lid, alpha, 0);
        line(p, p.glow, c, -w, 0, -w * 1.22f, -h * 0.35f, w * 0.045f, lid,
                alpha * 0.8f, 0);
        line(p, p.glow, c, 0, -ph, 0, ph, w * 0.018f, burning ? CORE : CREST,
                alpha * 0.7f, alpha * 0.7f);
    }

    private static void gaze(KingFxPainter p, Vec3 c, float r, float settle,
                             float open, float sinceLock) {
        // heat is the eased lock progress. It narrows the slit from 0.24 to 0.035 and shifts
        // colours from gold to crest.
        float heat = KingFxPainter.smooth(settle);
        eye(p, c, r, 0.55f + 0.45f * heat, open,
                Mth.m_14179_(heat, 0.24f, 0.035f), false, heat);
        // The four chevrons start rotated by 70 degrees, converted to radians, and unwind to 0 as
        // heat reaches 1.
        float spin = (1 - heat) * 70 * 0.017453292f;
        float reach = r * (2.05f - 0.72f * heat);
        // Chevrons close in from 2.05r to 1.33r while aiming, then from lock onward shrink further
        // to about 1.23r over 2 ticks.
        if (sinceLock >= 0) {
            reach = r * (1.33f - 0.1f * KingFxPainter.easeOut(sinceLock / 2f));
        }
        float[] col = sinceLock >= 0 ? CREST : KingFxPainter.mix(GOLD, CREST, heat);
        float a = (0.35f + 0.6f * heat) * open;
        for (int k = 0; k < 4; k++) {
            // Chevrons sit on the four diagonals. Each one's two arms point back toward the
            // centre, at π ± 0.72 rad from the chevron's own angle.
            float ang = 0.7853982f + k * 1.5707964f + spin;
            float cx = Mth.m_14089_(ang) * reach;
            float cy = Mth.m_14031_(ang) * reach;
            float arm = r * 0.34f;
            for (int s = -1; s <= 1; s += 2) {
                float b = ang + (float) Math.PI + s * 0.72f;
                line(p, p.glow, c, cx, cy, cx + Mth.m_14089_(b) * arm,
                        cy + Mth.m_14031_(b) * arm, r * 0.05f, col, a, a * 0.5f);
            }
        }
        // A crest ring expands and thins over the 7 ticks after lock.
        if (sinceLock >= 0 && sinceLock < 7) {
            float t = sinceLock / 7f;
            ring(p, c, r * (1.1f + 0.55f * KingFxPainter.easeOut(t)),
                    r * 0.05f * (1 - t), CREST, (1 - t) * 0.8f);
        }
    }

    private static void brand(KingFxPainter p, Vec3 c, float r, float age, float out) {
        // ignite grows the eye 12% and opens the slit from 0.04 to 0.13 over about 4 ticks. breath
        // swings brightness between 0.64 and 1.0 through the sine.
        float ignite = KingFxPainter.easeOut(age / 4f);
        float breath = 0.82f + 0.18f * Mth.m_14031_(age * 0.45f);
        eye(p, c, r * (1 + 0.12f * ignite), out * breath, 1.1f,
                Mth.m_14179_(ignite, 0.04f, 0.13f), true, 1);
        // Eight alternating core and gold rays spread out and shorten during the first 8 ticks
        // after the hit.
        if (age < 8) {
            float t = age / 8f;
            for (int k = 0; k < 8; k++) {
                float ang = k * 6.2831855f / 8 + 0.2f;
                float r0 = r * (0.7f + 1.1f * KingFxPainter.easeOut(t));
                float r1 = r0 + r * (0.9f * (1 - t) + 0.1f);
                line(p, p.glow, c, Mth.m_14089_(ang) * r0, Mth.m_14031_(ang) * r0,
                        Mth.m_14089_(ang) * r1, Mth.m_14031_(ang) * r1,
                        r * 0.06f, k % 2 == 0 ? CORE : GOLD, (1 - t) * out, 0);
            }
        }
    }

    private static void thread(KingFxPainter p, Vec3 from, Vec3 to, float age,
                               float settle, boolean locked) {
        Vec3 d = to.m_82546_(from);
        double len = d.m_82553_();
        // Threads shorter than half a block are not drawn.
        if (len < 0.5) {
            return;
        }
        Vec3 dir = d.m_82490_(1 / len);
        // After lock the thread is a solid crest line that blinks between 0.8 and 0.44 alpha
        // depending on the sign of the sine.
        if (locked) {
            float blink = 0.55f + 0.45f * (Mth.m_14031_(age * 1.6f) > 0 ? 1 : 0);
            p.streak(p.glow, from, to, 0.016, CREST, 0.8f * blink, 0.8f * blink);
            return;
        }
        double period = 0.7;
        // Dashes half a period long, 0.35 blocks, repeat every 0.7 blocks and scroll toward the
        // target at 0.32 blocks per tick. At age 3 the phase is 0.96 % 0.7 = 0.26, so dashes start
        // at 0.26 and 0.96, and the dash starting at -0.44 ends before 0 and is skipped.
        double phase = age * 0.32 % period;
        float a = 0.18f + 0.42f * settle;
        for (double s = phase - period; s < len; s += period) {
            double s0 = Math.max(0, s);
            double s1 = Math.min(len, s + period * 0.5);
            if (s1 <= s0) {
                continue;
            }
            // Dashes fade in over the first 1.2 blocks so the thread does not start harshly at the
            // bow.
            float fadeIn = (float) Math.min(1, s0 / 1.2);
            p.streak(p.glow, from.m_82549_(dir.m_82490_(s0)),
                    from.m_82549_(dir.m_82490_(s1)), 0.02,
                    KingFxPainter.mix(GOLD, CREST, settle), a * fadeIn, a * fadeIn);
        }
    }

    private static void arrow(KingFxPainter p, Arrow a, float age) {
        // An arrow draws for 13 ticks. Its tail moves forward to 92% of the path by tick 10, so
        // the streak shrinks toward the impact point.
        if (age < 0 || age > 13) {
            return;
        }
        float life = 1 - KingFxPainter.smooth(age / 13f);
        float tail = KingFxPainter.smooth(age / 10f) * 0.92f;
        Vec3 d = a.to.m_82546_(a.from);
        Vec3 start = a.from.m_82549_(d.m_82490_(tail));
        p.streak(p.glow, start, a.to, 0.3 * life, AMBER, 0, 0.35f * life);
        p.streak(p.glow, start, a.to, 0.07, CORE, 0.2f * life, life);
        Vec3 dir = d.m_82541_();
        // Builds a frame around the flight direction for the helix. A vertical shot has no
        // horizontal cross product, so x is used as the side instead.
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        side = side.m_82556_() < 0.0001 ? new Vec3(1, 0, 0) : side.m_82541_();
        Vec3 lift = side.m_82537_(dir);
        int n = 20;
        // Two gold strands half a turn apart wind around the shaft, 2.2 radians per block. Their
        // radius narrows toward the tip and shrinks as the arrow fades.
        for (int w = 0; w < 2; w++) {
            Vec3 prev = null;
            for (int i = 0; i <= n; i++) {
                double u = Mth.m_14139_((double) i / n, tail, 1);
                double ang = u * d.m_82553_() * 2.2 + w * Math.PI + age * 0.5;
                double rad = 0.2 * (1 - u * 0.6) * (0.4 + 0.6 * life);
                Vec3 pt = a.from.m_82549_(d.m_82490_(u))
                        .m_82549_(side.m_82490_(Math.cos(ang) * rad))
                        .m_82549_(lift.m_82490_(Math.sin(ang) * rad));
                if (prev != null) {
                    p.streak(p.glow, prev, pt, 0.035, GOLD, 0.45f * life, 0.45f * life);
                }
                prev = pt;
            }
        }
        // A hit adds ten alternating long and short rays at the impact point for 7 ticks.
        if (a.hit && age < 7) {
            float t = age / 7f;
            for (int k = 0; k < 10; k++) {
                float ang = k * 6.2831855f / 10 + 0.3f;
                float len = (k % 2 == 0 ? 1.2f : 0.7f) * KingFxPainter.easeOut(t * 1.6f);
                line(p, p.glow, a.to, Mth.m_14089_(ang) * 0.15f, Mth.m_14031_(ang) * 0.15f,
                        Mth.m_14089_(ang) * (0.15f + len), Mth.m_14031_(ang) * (0.15f + len),
                        0.06f, k % 2 == 0 ? CORE : GOLD, 1 - t, 0);
            }
        }
    }

    /**
     * With gathering false, a 12-tick scatter where the ring grows from 0.35 to 1.9. With
     * gathering true, an 8-tick gather starting 4 ticks before age 0, where the ring shrinks from
     * 1.7 to 0.35 and brightness rises then falls after 60% of the span.
     */
    private static void burst(KingFxPainter p, Vec3 c, float age, boolean gathering) {
        float span = gathering ? 8 : 12;
        float t = gathering ? (age + 4) / span : age / span;
        if (t < 0 || t > 1) {
            return;
        }
        float life = gathering
                ? KingFxPainter.smooth(t * 2) * (1 - KingFxPainter.smooth((t - 0.6f) / 0.4f))
                : 1 - KingFxPainter.smooth(t);
        float radius = gathering
                ? Mth.m_14179_(KingFxPainter.easeOut(t), 1.7f, 0.35f)
                : Mth.m_14179_(KingFxPainter.easeOut(t), 0.35f, 1.9f);
        Vec3 ground = c.m_82520_(0, 0.05, 0);
        p.ring(p.glow, ground, radius, 0.35, AMBER, 0.5f * life, 40);
        p.ring(p.glow, ground, radius, 0.08, CORE, 0.8f * life, 40);
        for (int k = 0; k < 9; k++) {
            double ang = k * 6.2831855f / 9 + 0.35;
            double rr = radius * 0.8;
            Vec3 base = ground.m_82520_(Math.cos(ang) * rr, 0, Math.sin(ang) * rr);
            // k·7 % 3 cycles 0, 1, 2 across the nine tongues, giving height factors 1, 1.25 and
            // 1.5 so the flames are uneven.
            float height = (1 + 0.5f * (k * 7 % 3) / 2f) * (gathering ? life : 1 - t * 0.7f);
            Vec3 prev = base;
            for (int i = 1; i <= 5; i++) {
                double u = i / 5.0;
                double sway = Math.sin(u * 3 + age * 0.6 + k) * 0.12 * u;
                Vec3 pt = base.m_82520_(Math.cos(ang + 1.3) * sway, u * height,
                        Math.sin(ang + 1.3) * sway);
                // Alpha falls off along each tongue. a0 uses u - 0.2, the previous segment's u, so
                // the segment ends meet smoothly.
                float a0 = life * (float) (1 - (u - 0.2)) * 0.8f;
                float a1 = life * (float) (1 - u) * 0.8f;
                p.streak(p.glow, prev, pt, 0.16 * (1 - u * 0.7),
                        i < 3 ? GOLD : AMBER, a0, a1);
                prev = pt;
            }
        }
    }

    private static void crouch(KingFxPainter p, ClientLevel lvl, Hunt h,
                               double now, float partial) {
        // Finds the first dash after the vanish. The crouching fox gives way to that dash, fading
        // during the half tick on each side of its start.
        double first = Double.POSITIVE_INFINITY;
        for (Dash d : h.dashes) {
            if (d.at >= h.vanishAt) {
                first = Math.min(first, d.at);
            }
        }
        float age = (float) (now - h.vanishAt);
        // No crouch after 16 ticks, before the vanish, or once the first dash is half a tick old.
        if (now >= first + 0.5 || age < 0 || age > 16) {
            return;
        }
        Vec3 face = null;
        // The fox faces the first hit target that is still loaded, flattened to the horizontal.
        // With none, or a target directly overhead, it faces +z.
        for (Mark m : h.marks) {
            if (!Double.isNaN(m.hitAt)) {
                Entity e = lvl.m_6815_(m.id);
                if (e != null) {
                    face = e.m_20318_(partial);
                    break;
                }
            }
        }
        Vec3 fwd = face == null ? new Vec3(0, 0, 1)
                : face.m_82546_(h.vanishPos).m_82542_(1, 0, 1);
        if (fwd.m_82556_() < 0.0001) {
            fwd = new Vec3(0, 0, 1);
        }
        fwd = fwd.m_82541_();
        float body = KingFxPainter.smooth(age / 2.5f)
                * (Double.isInfinite(first)
                ? 1 : 1 - KingFxPainter.smooth((float) (now - first + 0.5)));
        // Between 1.5 and 4.5 ticks the fox lowers by 0.28 blocks, as if coiling before the leap.
        float coil = KingFxPainter.smooth((age - 1.5f) / 3f);
        Vec3 root = h.vanishPos.m_82520_(0, 0.95 - 0.28 * coil, 0)
                .m_82549_(fwd.m_82490_(0.3));
        spirit(p, root, fwd, 1.45, 1 + 0.2 * Math.sin(age * 0.9), body);
    }

    /**
     * Builds a side and up frame around fwd and places each triangle from the shared fox geometry
     * into it. body scales all alpha, and values at or below 0.01 skip drawing.
     */
    private static void spirit(KingFxPainter p, Vec3 root, Vec3 fwd, double scale,
                               double gait, float body) {
        if (body <= 0.01f) {
            return;
        }
        Vec3 side = fwd.m_82537_(new Vec3(0, 1, 0));
        side = side.m_82556_() < 0.0001 ? new Vec3(1, 0, 0) : side.m_82541_();
        Vec3 lift = side.m_82537_(fwd).m_82541_();
        Vec3 s = side;
        Vec3 l = lift;
        SpiritFoxAmbushGeometry.emit(gait, (pa, pb, pc, rgb, alpha) -> {
            // Unpacks a 0xRRGGBB integer into 0-to-1 floats.
            float[] col = {((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                    (rgb & 0xFF) / 255f};
            float al = (float) alpha * body;
            Vec3 va = fox(root, fwd, l, s, pa, scale);
            Vec3 vb = fox(root, fwd, l, s, pb, scale);
            Vec3 vc = fox(root, fwd, l, s, pc, scale);
            p.vertex(p.glow, va, col, al);
            p.vertex(p.glow, vb, col, al);
            p.vertex(p.glow, vc, col, al);
            // The third corner is sent twice so each triangle gives four vertices, like the bands
            // drawn elsewhere.
            p.vertex(p.glow, vc, col, al);
        });
    }

    private static void dash(KingFxPainter p, Dash d, float age, Entity actor,
                             float partial) {
        // A dash draws during its travel and for 10 ticks after it. Its afterglow fades over 8
        // ticks.
        if (age < 0 || age > d.ticks + 10) {
            return;
        }
        float t = Mth.m_14036_(age / (float) d.ticks, 0, 1);
        Vec3 path = d.to.m_82546_(d.from);
        // A dash with equal start and end has no direction and is skipped.
        if (path.m_82556_() < 0.0001) {
            return;
        }
        Vec3 fwd = path.m_82541_();
        float after = Math.max(0, age - (float) d.ticks);
        float life = 1 - KingFxPainter.smooth(after / 8f);
        float height = d.spirit ? 0.8f : 1.1f;
        // The head eases toward the end point, while the tail starts moving at 40% of the duration
        // and arrives 6 ticks after the head. This stretches the streak and then pulls it in.
        double headU = KingFxPainter.easeOut(t);
        double tailU = KingFxPainter.smooth(
                (float) Math.max(0, (age - d.ticks * 0.4) / (d.ticks + 6)));
        Vec3 up = new Vec3(0, height, 0);
        // A spirit head rides the path and, on a straight dash, overshoots by up to 0.9 blocks
        // after arrival. A plain dash head follows the live actor, or the end point when the actor
        // is unloaded.
        Vec3 head = d.spirit
                ? d.point(headU).m_82549_(fwd.m_82490_(d.arc ? 0 : 0.9 * KingFxPainter.easeOut(after / 4f)))
                : actor != null ? actor.m_20318_(partial) : d.to;
        // Arcs are split into 10 segments to follow the curve. A straight dash needs one. Alpha
        // ramps from 0 at the tail to full at the head.
        int n = d.arc ? 10 : 1;
        for (int i = 0; i < n; i++) {
            double u0 = Mth.m_14139_((double) i / n, tailU, headU);
            double u1 = Mth.m_14139_((double) (i + 1) / n, tailU, headU);
            Vec3 a = d.point(u0).m_82549_(up);
            Vec3 b = i == n - 1 ? head.m_82549_(up)
                    : d.point(u1).m_82549_(up);
            float a0 = (float) ((double) i / n);
            float a1 = (float) ((double) (i + 1) / n);
            p.streak(p.glow, a, b, d.spirit ? 0.7 : 0.45, AMBER,
                    0.32f * life * a0, 0.32f * life * a1);
            p.streak(p.glow, a, b, d.spirit ? 0.22 : 0.14, GOLD,
                    0.55f * life * a0, 0.55f * life * a1);
            p.streak(p.glow, a, b, 0.06, CORE, 0.8f * life * a0, 0.8f * life * a1);
        }
        if (!d.spirit) {
            return;
        }
        float body = KingFxPainter.smooth(age / 0.8f) * (1 - KingFxPainter.smooth(after / 4f));
        Vec3 heading = fwd;
        if (d.arc) {
            // On an arc, the heading is the tangent sampled 0.05 on either side of the head, so
            // the fox tilts along the hop.
            Vec3 ahead = d.point(Math.min(1, headU + 0.05))
                    .m_82546_(d.point(Math.max(0, headU - 0.05)));
            if (ahead.m_82556_() > 0.00001) {
                heading = ahead.m_82541_();
            }
        }
        // The gait value speeds up with age and is capped at 6.8.
        spirit(p, head.m_82549_(up), heading, 1.45,
                2 + Math.min(4.8, age * 1.3), body);
    }

    /**
     * Geometry x maps along fwd, y along up and z along side, all scaled by scale.
     */
    private static Vec3 fox(Vec3 root, Vec3 fwd, Vec3 up, Vec3 side,
                            SpiritFoxAmbushGeometry.Point q, double scale) {
        return root.m_82549_(fwd.m_82490_(q.x() * scale))
                .m_82549_(up.m_82490_(q.y() * scale))
                .m_82549_(side.m_82490_(q.z() * scale));
    }

    private static void cut(KingFxPainter p, Cut c, float age, double flareAt,
                            double now) {
        // Slashes alternate between +34 and -40 degrees and drift 0.19 rad more per index.
        // Half-length cycles 0.95, 1.05 and 1.15 by index, so several slashes on one target do not
        // overlap exactly.
        float ang = (c.index % 2 == 0 ? 34 : -40) * 0.017453292f + c.index * 0.19f;
        float half = 0.95f + 0.1f * (c.index % 3);
        float grow = KingFxPainter.easeOut(age / 1.5f) * half;
        float cx = Mth.m_14089_(ang);
        float cy = Mth.m_14031_(ang);
        float nx = -cy;
        float ny = cx;
        Vec3 o = c.last;
        float flare = Double.isNaN(flareAt) ? -1 : (float) (now - flareAt);
        // Before the flare, including when none is scheduled, the slash grows over 1.5 ticks and
        // then flickers. Its extra width and brightness fade between ages 2 and 7.
        if (flare < 0) {
            float fresh = 1 - KingFxPainter.smooth((age - 2) / 5f);
            float flicker = 0.75f + 0.25f * Mth.m_14031_(age * 2.1f + c.index);
            line(p, p.glow, o, -cx * grow, -cy * grow, cx * grow, cy * grow,
                    0.1f + 0.2f * fresh, CREST,
                    (0.25f + 0.35f * fresh) * flicker, (0.25f + 0.35f * fresh) * flicker);
            line(p, p.glow, o, -cx * grow * 1.08f, -cy * grow * 1.08f,
                    cx * grow * 1.08f, cy * grow * 1.08f, 0.03f + 0.03f * fresh, CORE,
                    0.7f * flicker + 0.3f * fresh, 0.7f * flicker + 0.3f * fresh);
            return;
        }
        if (flare > 12) {
            return;
        }
        // For 3 ticks after the flare, a thick bright slash stretches up to 35% longer.
        if (flare < 3) {
            float b = KingFxPainter.easeOut(flare / 1.5f);
            float l = half * (1 + 0.35f * b);
            line(p, p.glow, o, -cx * l, -cy * l, cx * l, cy * l, 0.45f * b, CREST, 0.6f, 0.6f);
            line(p, p.glow, o, -cx * l, -cy * l, cx * l, cy * l, 0.12f, CORE, 1, 1);
        }
        // From 1.5 ticks after the flare, the slash splits into two lines moving up to 0.44 apart,
        // fading out by tick 12.
        float t = Math.max(0, (flare - 1.5f) / 10.5f);
        float gap = 0.04f + 0.4f * KingFxPainter.easeOut(t);
        float a = 1 - KingFxPainter.smooth(t);
        for (int s = -1; s <= 1; s += 2) {
            float ox = nx * gap * s;
            float oy = ny * gap * s;
            line(p, p.glow, o, -cx * half + ox, -cy * half + oy, cx * half + ox,
                    cy * half + oy, 0.05f, CORE, a, a);
            line(p, p.glow, o, -cx * half + ox, -cy * half + oy, cx * half + ox,
                    cy * half + oy, 0.2f, GOLD, a * 0.4f, a * 0.4f);
        }
        // Eight spinning shards spread evenly along the slash on alternate sides. They fly outward
        // and fall by t²·0.4 as they fade.
        for (int k = 0; k < 8; k++) {
            float along = (k / 7f * 2 - 1) * half * 0.9f;
            float dir = k % 2 == 0 ? 1 : -1;
            float fly = KingFxPainter.easeOut(t) * (0.6f + 0.25f * (k % 3));
            float sx = cx * along + nx * dir * (gap + fly);
            float sy = cy * along + ny * dir * (gap + fly) - t * t * 0.4f;
            float size = 0.09f * (1 - t * 0.6f);
            float spin = k * 1.3f + t * 6;
            float ax = Mth.m_14089_(spin) * size;
            float ay = Mth.m_14031_(spin) * size;
            p.vertex(p.glow, at(o, sx + ax, sy + ay), CORE, a);
            p.vertex(p.glow, at(o, sx - ay * 0.5f, sy + ax * 0.5f), GOLD, a);
            p.vertex(p.glow, at(o, sx - ax, sy - ay), AMBER, a * 0.6f);
            p.vertex(p.glow, at(o, sx + ay * 0.5f, sy - ax * 0.5f), GOLD, a);
        }
    }
}
