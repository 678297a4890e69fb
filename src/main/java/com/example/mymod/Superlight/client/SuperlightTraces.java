/*
 * Keeps client-side state for light-arrow trails and for three kinds of timed effects (shots,
 * chains and impacts) that arrive as SuperlightVisualPacket data, and draws them each frame
 * through SuperlightBrush. The shot, chain and impact handlers store a record, spawn motes and
 * play a sound. tick samples live arrows, ends their trails and drops effects by age, while render
 * draws whatever is left. Every branch is chosen by the family number that
 * SuperlightAppearanceResolver.traceStyle returns: 1 to 4 each have their own look, and any other
 * value falls to the Sun Measure default. All state is static and shared. queueArrow has to run
 * before render in the same frame, because render advances the frame counter at its end.
 */
package com.example.mymod.Superlight.client;

import com.example.mymod.Superlight.LightArrowEntity;
import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.networking.SuperlightVisualPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Client-side arrow trails, shot beams, chain links and impact effects, each drawn
 * according to the appearance family resolved from its profile.
 */
final class SuperlightTraces {

    /**
     * Capacity of each ArrowTrail's sample buffer. It equals the largest count any family keeps in
     * renderArrow (twelve for family 3), so that family can use the whole history.
     */
    private static final int MAX_SAMPLES = 12;

    /** How long a detached arrow's trail keeps fading, in ticks. */
    private static final double TRAIL_FADE_TICKS = 10.0;

    /**
     * Lifetime in ticks of a normal shot. tick removes the shot once now - born exceeds this, and
     * renderShot derives its tail and fade windows from it.
     */
    private static final double SHOT_LIFE = 14.0;
    /**
     * Lifetime of a doubled shot (packet extra == 1). The four extra ticks widen both the tail
     * window and the final five-tick fade window in renderShot.
     */
    private static final double SHOT_LIFE_DOUBLED = 18.0;
    /**
     * Base chain lifetime before the per-bounce delay. renderChain's body fade also ends at age
     * 10, so a chain is removed just as it reaches zero alpha.
     */
    private static final double CHAIN_LIFE = 10.0;
    /** Delay per bounce before a chain link starts, in ticks. */
    private static final double CHAIN_STAGGER = 1.5;
    /**
     * Lifetime of an ordinary impact. renderImpact spreads its fade over exactly this span.
     */
    private static final double IMPACT_LIFE = 10.0;
    /**
     * Lifetime of a converged impact (packet extra == 1), which also gets larger visuals and a
     * sound.
     */
    private static final double CONVERGED_LIFE = 20.0;

    /** Squared distance beyond which effects are not drawn. */
    private static final double MAX_DISTANCE_SQR = 160.0 * 160.0;

    /** Maximum number of effects kept in each list. */
    private static final int MAX_EFFECTS = 96;

    /**
     * Trails keyed by the id used for level.m_6815_ lookups. Each trail is drawn on its own, so
     * the map's iteration order does not matter.
     */
    private static final Map<Integer, ArrowTrail> ARROWS = new HashMap<>();
    /**
     * Effect lists are kept in insertion order, so add can treat the front as the oldest entry.
     */
    private static final List<Shot> SHOTS = new ArrayList<>();
    private static final List<Chain> CHAINS = new ArrayList<>();
    private static final List<Impact> IMPACTS = new ArrayList<>();

    /**
     * Counts render calls. queueArrow stamps trails with the current value and render increments
     * it only after drawing, so a stamp equals frame only for heads queued since the last render.
     */
    private static long frame;

    /**
     * Static-only holder, so it is never instantiated.
     */
    private SuperlightTraces() {
    }

    /**
     * Records the arrow's interpolated position for the current frame so the trail head
     * follows the rendered arrow.
     */
    static void queueArrow(LightArrowEntity arrow, float partialTick) {
        // A new trail starts with a single sample taken from the arrow. Later calls reuse the same
        // trail and only refresh the per-frame fields, because new samples are pushed in tick, not
        // here.
        ArrowTrail trail = ARROWS.computeIfAbsent(arrow.m_19879_(),
                id -> new ArrowTrail(id, arrow.m_20182_()));
        // The profile is refreshed every frame so that a trail whose arrow changes profile
        // switches family at once.
        trail.profile = arrow.getAppearanceProfile();
        trail.frameHead = arrow.m_20318_(partialTick);
        // Marks frameHead as valid for the next render only. Once render increments frame, the
        // stamp no longer matches.
        trail.frameStamp = frame;
    }

    /**
     * Handles a shot packet. It chooses a visual start point, stores a Shot, spawns family motes
     * and plays the family sound at the packet end. Only the start is adjusted, and the end is
     * later replaced by the live target centre in render.
     */
    static void shot(ClientLevel level, SuperlightVisualPacket packet, long now) {
        Vec3 from = packet.start();

        Minecraft minecraft = Minecraft.m_91087_();
        // True only when the local player's m_20148_ equals the packet's owner id. Packets from
        // anyone else never take the first-person branch.
        boolean firstPersonSelf = minecraft.f_91074_ != null
                && minecraft.f_91074_.m_20148_().equals(packet.ownerId());
        if (firstPersonSelf && minecraft.f_91066_.m_92176_().m_90612_()) {
            // First person: start slightly ahead of, right of and below the camera.
            Camera camera = minecraft.f_91063_.m_109153_();
            Vector3f forward = camera.m_253058_();
            Vector3f up = camera.m_253028_();
            Vector3f left = camera.m_252775_();
            // Per axis this is 0.8 along forward, minus 0.3 along left and minus 0.24 along up.
            // For example, with forward +Z, left +X and up +Y, the start moves by (-0.3, -0.24,
            // 0.8) from the camera.
            from = camera.m_90583_().m_82520_(
                    forward.x() * 0.8 - left.x() * 0.3 - up.x() * 0.24,
                    forward.y() * 0.8 - left.y() * 0.3 - up.y() * 0.24,
                    forward.z() * 0.8 - left.z() * 0.3 - up.z() * 0.24);
        } else {
            // Other view: start near the shooter's eye when the packet origin is close to them.
            Player caster = level.m_46003_(packet.ownerId());
            // 16 is a squared bound, so the start is replaced only when the packet origin lies
            // within 4 blocks of the caster. Otherwise the packet's own start is kept.
            if (caster != null && caster.m_20182_().m_82557_(packet.start()) < 16.0) {
                Vec3 forward = caster.m_20154_();
                // Offsets the start from the eye: 0.5 along the look vector, 0.12 to the right and
                // 0.3 downward.
                from = caster.m_146892_()
                        .m_82549_(forward.m_82490_(0.5))
                        .m_82549_(SuperlightBrush.right(forward).m_82490_(0.12))
                        .m_82492_(0.0, 0.3, 0.0);
            }
        }

        // Only extra == 1 marks a doubled shot; every other value gives a normal one. The packet's
        // end, target and seed are stored unchanged.
        Shot record = new Shot(from, packet.end(), packet.targetId(), packet.profile(),
                packet.seed(), packet.extra() == 1, now);
        add(SHOTS, record);

        // The family number drives both the motes and the sound, so both always match the look
        // that renderShot will draw.
        int shape = SuperlightAppearanceResolver.traceStyle(packet.profile());
        spawnShotMotes(shape, record);
        // Base volume 0.7 and pitch 1.0, which playFamily then scales per family.
        playFamily(level, packet.end(), shape, 0.7F, 1.0F);
    }

    /**
     * Handles a chain packet. extra is the bounce index, capped at 8, so a link starts at most 8 ×
     * 1.5 = 12 ticks late and lives at most 10 + 12 = 22 ticks.
     */
    static void chain(ClientLevel level, SuperlightVisualPacket packet, long now) {
        Chain record = new Chain(packet.start(), packet.end(), packet.targetId(), packet.profile(),
                packet.seed(), Math.min(8, packet.extra()), now);
        add(CHAINS, record);

        int shape = SuperlightAppearanceResolver.traceStyle(packet.profile());
        // Only the Golden Crow family (2) spawns sparks at the chain's end, three per packet.
        if (shape == 2) {
            SuperlightStyle.Palette palette = SuperlightStyle.palette(shape);
            for (int i = 0; i < 3; i++) {
                // Horizontal jitter is hash - 0.5 times 0.08 on x and z, and the upward speed is
                // 0.03 plus up to 0.04 scaled by the hash. Different hash offsets (0, 9, 17)
                // decorrelate the axes.
                Vec3 velocity = new Vec3(
                        (SuperlightBrush.hash(packet.seed(), i) - 0.5F) * 0.08F,
                        0.03 + 0.04 * SuperlightBrush.hash(packet.seed(), i + 9),
                        (SuperlightBrush.hash(packet.seed(), i + 17) - 0.5F) * 0.08F);
                SuperlightMotes.spawn(1, packet.end(), velocity,
                                0.04F, 0.015F, palette.light(), 0.85F, 12)
                        .fadeTo(palette.alt()).physics(0.9F, -0.003F).streak(2.0F);
            }
        }
        // Pitch rises with each bounce.
        playFamily(level, packet.end(), shape, 0.3F, 1.1F + 0.12F * record.bounce);
    }

    /**
     * Handles an impact packet. extra == 1 marks a converged impact, which lives 20 ticks instead
     * of 10, draws larger and is the only kind that plays a sound.
     */
    static void impact(ClientLevel level, SuperlightVisualPacket packet, long now) {
        Impact record = new Impact(packet.end(), packet.targetId(), packet.profile(),
                packet.seed(), packet.extra() == 1, now);
        add(IMPACTS, record);

        int shape = SuperlightAppearanceResolver.traceStyle(packet.profile());
        if (shape == 2) {
            SuperlightStyle.Palette palette = SuperlightStyle.palette(shape);
            // Converged impacts burst with 14 Golden Crow sparks, ordinary ones with 4.
            int count = record.converged ? 14 : 4;
            for (int i = 0; i < count; i++) {
                // The direction is the hash times a full turn in radians, so each spark gets its
                // own repeatable heading from the packet seed.
                double angle = 6.2831855F * SuperlightBrush.hash(packet.seed(), i);
                // The base speed is 0.12 when converged and 0.07 otherwise, scaled by 0.5 plus a
                // hash.
                double speed = (record.converged ? 0.12 : 0.07)
                        * (0.5 + SuperlightBrush.hash(packet.seed(), i + 5));
                Vec3 velocity = new Vec3(Math.cos(angle) * speed,
                        0.05 + 0.05 * SuperlightBrush.hash(packet.seed(), i + 11),
                        Math.sin(angle) * speed);
                SuperlightMotes.spawn(1, packet.end(), velocity,
                                0.05F, 0.015F, palette.light(), 0.9F,
                                14 + (int) (8.0F * SuperlightBrush.hash(packet.seed(), i + 3)))
                        .fadeTo(palette.alt()).physics(0.9F, -0.004F).streak(2.2F);
            }
        }
        if (record.converged) {
            playFamily(level, packet.end(), shape, 0.8F, 0.8F);
        }
    }

    /** Adds an effect and drops the oldest ones beyond MAX_EFFECTS. */
    private static <T> void add(List<T> traces, T trace) {
        traces.add(trace);
        // Trims from the front, which holds the oldest entries. Adding the 97th effect clears
        // index 0, so the list stays at 96.
        if (traces.size() > MAX_EFFECTS) {
            traces.subList(0, traces.size() - MAX_EFFECTS).clear();
        }
    }

    /**
     * True when there is nothing to tick or draw, letting callers skip both calls.
     */
    static boolean idle() {
        return ARROWS.isEmpty() && SHOTS.isEmpty() && CHAINS.isEmpty() && IMPACTS.isEmpty();
    }

    /**
     * Drops every trail and effect. frame is left as it is, so any stale frameStamp can no longer
     * match.
     */
    static void clearAll() {
        ARROWS.clear();
        SHOTS.clear();
        CHAINS.clear();
        IMPACTS.clear();
    }

    /** Samples live arrows, retires finished trails and expired effects, and emits golden trail motes. */
    static void tick(ClientLevel level, long now) {
        // An explicit iterator lets finished trails be removed while looping. Removing through the
        // map itself during iteration would throw ConcurrentModificationException.
        Iterator<ArrowTrail> arrows = ARROWS.values().iterator();
        while (arrows.hasNext()) {
            ArrowTrail trail = arrows.next();
            Entity entity = level.m_6815_(trail.id);
            // A live arrow pushes a new sample, refreshes its profile and lastSeen. Only this
            // branch advances lastSeen.
            if (entity instanceof LightArrowEntity arrow && arrow.m_6084_()) {
                trail.push(arrow.m_20182_());
                trail.profile = arrow.getAppearanceProfile();
                trail.lastSeen = now;
                // Requires at least two samples, so a trail holding only its first position spawns
                // no mote.
                if (SuperlightAppearanceResolver.traceStyle(trail.profile) == 2
                        && trail.count > 1) {
                    // One rising mote per tick from the newest sample.
                    SuperlightStyle.Palette palette = SuperlightStyle.palette(2);
                    // samples[count - 1] is the newest sample, despite the local name.
                    Vec3 tail = trail.samples[trail.count - 1];
                    Vec3 velocity = new Vec3(
                            (SuperlightBrush.hash(trail.id, (int) now) - 0.5F) * 0.03F,
                            0.02,
                            (SuperlightBrush.hash(trail.id, (int) now + 7) - 0.5F) * 0.03F);
                    SuperlightMotes.spawn(0, tail, velocity,
                                    0.045F, 0.01F, palette.body(), 0.7F, 12)
                            .fadeTo(palette.alt()).physics(0.95F, 0.001F).flicker(0.35F);
                }
            } else if (trail.alive) {
                // The arrow is gone; the trail stays and fades out.
                trail.alive = false;
                trail.diedAt = now;
            }

            // For example, diedAt 200 keeps the trail through tick 210 and removes it at 211, when
            // its draw alpha has reached zero.
            boolean fadeDone = !trail.alive && now - trail.diedAt > TRAIL_FADE_TICKS;
            // A separate limit of more than 60 ticks since the arrow was last seen live. Whichever
            // rule fires first removes the trail.
            boolean unloaded = now - trail.lastSeen > 60L;
            if (fadeDone || unloaded) {
                arrows.remove();
            }
        }

        // Example: a normal shot born at 100 is kept while now - 100 ≤ 14 and removed at 115. A
        // doubled one is removed at 119.
        SHOTS.removeIf(s -> now - s.born > (s.doubled ? SHOT_LIFE_DOUBLED : SHOT_LIFE));
        // Each bounce extends the lifetime by its own start delay. Bounce 3 born at 100 lasts
        // until 10 + 4.5 = 14.5 ticks, so it goes at 115.
        CHAINS.removeIf(c -> now - c.born > CHAIN_LIFE + c.bounce * CHAIN_STAGGER);
        // Converged impacts stay 20 ticks and others 10, matching the spread used in renderImpact.
        IMPACTS.removeIf(i -> now - i.born > (i.converged ? CONVERGED_LIFE : IMPACT_LIFE));
    }

    /**
     * Draws everything in a fixed order: trails, shots, chains, impacts. time is a fractional tick
     * compared against each record's born. frame is advanced only after all drawing, which is what
     * keeps this frame's queueArrow stamps valid.
     */
    static void render(SuperlightBrush brush, Minecraft minecraft, ClientLevel level,
                       double time, float partialTick) {
        Vec3 camera = brush.camera();

        for (ArrowTrail trail : ARROWS.values()) {
            renderArrow(brush, level, trail, time, partialTick);
        }

        for (Shot shot : SHOTS) {
            // The shot end follows its living target, so the beam bends toward a moving mob
            // instead of the hit point stored in the packet.
            Vec3 end = liveCenter(level, shot.targetId, partialTick, shot.end);
            // A shot is skipped only when both ends are far away, so a long beam whose start lies
            // near the camera is still drawn.
            if (shot.start.m_82557_(camera) > MAX_DISTANCE_SQR
                    && end.m_82557_(camera) > MAX_DISTANCE_SQR) {
                continue;
            }
            renderShot(brush, shot, end, time - shot.born);
        }

        for (Chain chain : CHAINS) {
            // Subtracting the bounce delay makes later links start later. Bounce 2 stays hidden
            // until 3 ticks after born.
            double age = time - chain.born - chain.bounce * CHAIN_STAGGER;
            // Culling uses the stored end rather than the live target centre, so this test needs
            // no entity lookup.
            if (age < 0.0 || chain.end.m_82557_(camera) > MAX_DISTANCE_SQR) {
                continue;
            }
            Vec3 end = liveCenter(level, chain.targetId, partialTick, chain.end);
            renderChain(brush, chain, end, age);
        }

        for (Impact impact : IMPACTS) {
            // Uses the stored position; the live centre is looked up only for impacts that are
            // drawn.
            if (impact.pos.m_82557_(camera) > MAX_DISTANCE_SQR) {
                continue;
            }
            Vec3 center = liveCenter(level, impact.targetId, partialTick, impact.pos);
            renderImpact(brush, impact, center, time - impact.born);
        }

        frame++;
    }

    /**
     * A negative target id means no target. Otherwise the position is that of a living target that
     * passes m_6084_, interpolated by partialTick and raised by half its m_20206_(). In every
     * other case the stored fallback is returned, so the effect stays where it was recorded.
     */
    private static Vec3 liveCenter(ClientLevel level, int targetId, float partialTick, Vec3 fallback) {
        if (targetId < 0) {
            return fallback;
        }
        Entity target = level.m_6815_(targetId);
        return target instanceof LivingEntity living && living.m_6084_()
                ? living.m_20318_(partialTick).m_82520_(0.0, living.m_20206_() * 0.5, 0.0)
                : fallback;
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // Arrow trails
    // ──────────────────────────────────────────────────────────────────────────────

    private static void renderArrow(SuperlightBrush brush, ClientLevel level, ArrowTrail trail,
                                    double time, float partialTick) {
        // The constructor always stores one sample, so this guard only protects against an empty
        // buffer.
        if (trail.count == 0) {
            return;
        }

        Vec3 head;
        // The head position is chosen in order: the position queued this frame, then the live
        // arrow's interpolated position, then the newest stored sample once the arrow is gone.
        if (trail.frameStamp == frame && trail.frameHead != null) {
            head = trail.frameHead;
        } else if (trail.alive && level.m_6815_(trail.id) instanceof LightArrowEntity arrow) {
            head = arrow.m_20318_(partialTick);
        } else {
            head = trail.samples[trail.count - 1];
        }
        if (head.m_82557_(brush.camera()) > MAX_DISTANCE_SQR) {
            return;
        }

        // A live trail is fully opaque. After death it falls off linearly, for example to 0.5 when
        // time - diedAt = 5.
        float life = trail.alive
                ? 1.0F
                : 1.0F - SuperlightBrush.clamp01((float) ((time - trail.diedAt) / TRAIL_FADE_TICKS));
        if (life <= 0.003F) {
            return;
        }

        int shape = SuperlightAppearanceResolver.traceStyle(trail.profile);
        // How many of the newest samples each family draws, from six for the default up to the
        // full twelve for family 3.
        int kept = switch (shape) {
            case 1 -> 9;
            case 3 -> 12;
            case 2 -> 8;
            default -> 6;
        };
        // Example: 12 samples with family 2 (keeps 8) gives first 4 and 8 segments. raw then holds
        // samples 4 to 11 followed by the head, 9 points in all.
        int first = Math.max(0, trail.count - kept);
        int segments = trail.count - first;
        Vec3[] raw = new Vec3[segments + 1];
        for (int i = 0; i < segments; i++) {
            raw[i] = trail.samples[first + i];
        }
        raw[segments] = head;

        // Three subdivisions per span turn 9 raw points into 8 × 3 + 1 = 25 points. A lone sample
        // plus the head gives 2 points, which smooth returns unchanged.
        Vec3[] points = smooth(raw, segments + 1, 3);
        // Second-to-last smoothed point, used to read the flight direction right at the head.
        Vec3 head2 = points[Math.max(0, points.length - 2)];
        Vec3 flight = head.m_82546_(head2);
        // If the last step is degenerate, it falls back to the whole retained trail (head minus
        // oldest), and then to the Z constant, so flight is never left undefined.
        if (flight.m_82556_() < 1.0E-8) {
            flight = segments > 0 ? head.m_82546_(raw[0]) : SuperlightBrush.Z;
        }
        flight = flight.m_82556_() < 1.0E-8 ? SuperlightBrush.Z : flight.m_82541_();

        SuperlightStyle.Palette palette = SuperlightStyle.palette(shape);
        // Families 4 and the default also receive raw and segments, because they mark the
        // unsmoothed sample positions.
        switch (shape) {
            case 1 -> arrowStarString(brush, palette, points, head, flight, life, time, trail.id);
            case 2 -> arrowGoldenCrow(brush, palette, points, head, flight, life, time);
            case 3 -> arrowPurplePolaris(brush, palette, points, head, flight, life, time, trail.id);
            case 4 -> arrowImperialChariot(brush, palette, points, raw, segments, head, flight, life, time);
            default -> arrowSunMeasure(brush, palette, points, raw, segments, head, flight, life);
        }
    }

    /**
     * Sun Measure: a tapered ribbon with a tick across each sample, longer on every fifth,
     * and a bright head.
     */
    static void arrowSunMeasure(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                Vec3[] points, Vec3[] raw, int segments,
                                Vec3 head, Vec3 flight, float life) {
        int count = points.length;
        float[] widths = new float[count];
        float[] alphas = new float[count];
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            // s runs from 0 at the oldest point to 1 at the head and sets width, alpha and colour.
            float s = i / (count - 1.0F);
            // The width tapers from 0.004 at the tail to 0.03 at the head.
            widths[i] = 0.004F + 0.026F * s;
            // The 1.5 power keeps the older half dim: at s = 0.5 the alpha is about 0.35 of its
            // head value.
            alphas[i] = life * (float) Math.pow(s, 1.5) * 0.75F;
            colors[i] = SuperlightBrush.blend(palette.deep(), palette.light(), s);
        }
        brush.ribbon(brush.glow, points, count, widths, alphas, colors);

        // One tick per retained raw sample. s starts at 1/(segments + 1), so even the oldest tick
        // is not fully transparent.
        for (int i = 0; i < segments; i++) {
            float s = (i + 1.0F) / (segments + 1.0F);
            Vec3 point = raw[i];
            // raw has segments + 1 entries, so raw[i + 1] exists for every index in this loop, the
            // last one being the head.
            Vec3 ahead = i + 1 <= segments ? raw[i + 1] : head;
            Vec3 rung = cameraSide(brush, ahead.m_82546_(point), point);
            // Samples whose index within raw is a multiple of 5 get the longer 0.16 tick; the rest
            // get 0.09.
            double tick = i % 5 == 0 ? 0.16 : 0.09;
            brush.line(brush.glow, point.m_82549_(rung.m_82490_(tick)), point.m_82546_(rung.m_82490_(tick)),
                    0.012, palette.light(), life * s * 0.7F);
        }

        // The head is built from layers: a wide soft stroke, a tapered shaft into the head, a
        // short point ahead of it, then a core sprite on top.
        brush.line(brush.glow, head.m_82546_(flight.m_82490_(0.5)), head.m_82549_(flight.m_82490_(0.15)),
                0.09, palette.body(), 0.25F * life);
        brush.line(brush.glow, head.m_82546_(flight.m_82490_(0.55)), head,
                0.005, 0.028, palette.light(), 0.7F * life, palette.core(), life);
        brush.line(brush.glow, head, head.m_82549_(flight.m_82490_(0.22)), 0.028, 0.0,
                palette.core(), life, palette.core(), life);
        brush.sprite(brush.glow, head, 0.08, palette.core(), 0.8F * life);
    }

    /**
     * Divine String: a core ribbon and a halo ribbon displaced sideways by a travelling
     * sine wave that fades toward the head.
     */
    static void arrowStarString(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                Vec3[] points, Vec3 head, Vec3 flight,
                                float life, double time, int id) {
        int count = points.length;
        Vec3[] braid = new Vec3[count];
        float[] coreW = new float[count];
        float[] aureoleW = new float[count];
        float[] coreA = new float[count];
        float[] aureoleA = new float[count];
        int[] coreC = new int[count];
        int[] aureoleC = new int[count];
        double span = 0.0;
        // Runs from the head backwards so that span holds the path length from the head to point
        // i, which phases the wave along the trail.
        for (int i = count - 1; i >= 0; i--) {
            if (i < count - 1) {
                span += points[i + 1].m_82554_(points[i]);
            }
            float s = i / (count - 1.0F);
            // Central difference, clamped at both ends, used as the tangent for the sideways
            // offset.
            Vec3 tangent = points[Math.min(count - 1, i + 1)].m_82546_(points[Math.max(0, i - 1)]);
            Vec3 side = cameraSide(brush, tangent, points[i]);
            // The amplitude is 0.11 × (1 - s)^1.2: zero at the head and 0.11 at the oldest point.
            // The phase moves with time and is offset by the arrow id, so arrows flying together
            // do not ripple in step.
            double wave = 0.11 * Math.pow(1.0F - s, 1.2)
                    * Math.sin(span * 4.2 - time * 0.8 + id);
            braid[i] = points[i].m_82549_(side.m_82490_(wave));
            coreW[i] = 0.011F;
            aureoleW[i] = 0.035F;
            coreA[i] = life * (float) Math.pow(s, 0.8) * 0.85F;
            aureoleA[i] = coreA[i] * 0.22F;
            coreC[i] = SuperlightBrush.blend(palette.deep(), palette.light(), s);
            aureoleC[i] = palette.body();
        }
        // The halo is drawn before the core so that the thin core ribbon lies on top of it.
        brush.ribbon(brush.glow, braid, count, aureoleW, aureoleA, aureoleC);
        brush.ribbon(brush.glow, braid, count, coreW, coreA, coreC);

        // Two rotating glints at the head, offset by 45 degrees.
        brush.glint(brush.glow, head, 0.26, 4, time * 0.25, palette.light(), life);
        brush.glint(brush.glow, head, 0.15, 4, time * 0.25 + Math.PI * 0.25,
                palette.alt(), 0.5F * life);
        brush.sprite(brush.glow, head, 0.07, palette.core(), life);
    }

    /** Golden Crow: a wide, flickering ribbon with a burning head. */
    static void arrowGoldenCrow(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                Vec3[] points, Vec3 head, Vec3 flight,
                                float life, double time) {
        int count = points.length;
        float[] widths = new float[count];
        float[] alphas = new float[count];
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            float s = i / (count - 1.0F);
            float flicker = 0.82F + 0.18F * Mth.m_14031_((float) (time * 0.9 + i * 1.3));
            // The width grows from 0.03 at the tail to 0.15 at the head. The 0.7 power widens it
            // early, giving the broad flame look.
            widths[i] = 0.03F + 0.12F * (float) Math.pow(s, 0.7);
            alphas[i] = life * (float) Math.pow(s, 1.2) * 0.6F * flicker;
            // A four-stop colour ramp from alt through deep and body to light as s goes from tail
            // to head.
            colors[i] = SuperlightBrush.ramp(s, palette.alt(), palette.deep(),
                    palette.body(), palette.light());
        }
        brush.ribbon(brush.glow, points, count, widths, alphas, colors);

        // A flare from the head back along the flight, fading from light at the head to fully
        // transparent deep behind it.
        brush.line(brush.glow, head, head.m_82546_(flight.m_82490_(0.75)),
                0.11, 0.0, palette.light(), 0.8F * life, palette.deep(), 0.0F);
        brush.sprite(brush.glow, head, 0.26, palette.body(), 0.55F * life);
        brush.sprite(brush.glow, head, 0.1, palette.core(), 0.95F * life);
    }

    /**
     * Purple Polaris: a main ribbon between two thin side rails, with a few twinkling
     * glints along the trail.
     */
    static void arrowPurplePolaris(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                   Vec3[] points, Vec3 head, Vec3 flight,
                                   float life, double time, int id) {
        int count = points.length;
        float[] rail = new float[count];
        float[] railA = new float[count];
        float[] bodyW = new float[count];
        float[] bodyA = new float[count];
        int[] bodyC = new int[count];
        int[] border = new int[count];
        int[] fill = new int[count];
        Vec3[] upper = new Vec3[count];
        Vec3[] lower = new Vec3[count];
        for (int i = 0; i < count; i++) {
            float s = i / (count - 1.0F);
            float halfWidth = 0.008F + 0.045F * s;
            Vec3 tangent = points[Math.min(count - 1, i + 1)].m_82546_(points[Math.max(0, i - 1)]);
            // Each rail's distance from the centre grows from 0.03 at the tail to 0.075 at the
            // head, so the rails spread toward the arrow.
            Vec3 side = cameraSide(brush, tangent, points[i]).m_82490_(0.075 * (0.4 + 0.6 * s));
            upper[i] = points[i].m_82549_(side);
            lower[i] = points[i].m_82546_(side);
            rail[i] = 0.01F;
            bodyW[i] = halfWidth;
            bodyA[i] = life * (float) Math.pow(s, 0.7) * 0.7F;
            railA[i] = life * s * 0.3F;
            bodyC[i] = SuperlightBrush.blend(palette.deep(), palette.light(), s);
            border[i] = palette.alt();
            fill[i] = palette.body();
        }
        // The upper rail uses the alt colour and the lower the body colour, and both sit under the
        // main ribbon.
        brush.ribbon(brush.glow, upper, count, rail, railA, border);
        brush.ribbon(brush.glow, lower, count, rail, railA, fill);
        brush.ribbon(brush.glow, points, count, bodyW, bodyA, bodyC);
        for (int i = 0; i < 3; i++) {
            // Glint positions come from the arrow id, so they stay fixed for a trail. Multiplying
            // by count - 2 keeps index below the last point.
            int index = (int) (SuperlightBrush.hash(id, i) * (count - 2));
            float star = 0.5F + 0.5F * Mth.m_14031_((float) (time * 0.7 + i * 2.0 + id));
            // The alpha is scaled by index / count, so glints nearer the tail are dimmer, in line
            // with the ribbon's fade.
            brush.glint(brush.glow, points[index], 0.07, 4, 0.0, palette.core(),
                    life * star * 0.7F * (index / (float) count));
        }
        brush.sprite(brush.glow, head, 0.18, palette.body(), 0.45F * life);
        brush.glint(brush.glow, head, 0.2, 4, Math.PI * 0.25, palette.core(), life);
        brush.sprite(brush.glow, head, 0.06, palette.core(), life);
    }

    /**
     * Imperial Chariot: a ribbon with a ring around each sample, perpendicular to the
     * flight, and a turning wheel behind the head.
     */
    static void arrowImperialChariot(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                     Vec3[] points, Vec3[] raw, int segments,
                                     Vec3 head, Vec3 flight, float life, double time) {
        int count = points.length;
        float[] widths = new float[count];
        float[] alphas = new float[count];
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            float s = i / (count - 1.0F);
            // The width tapers from 0.006 at the tail to 0.041 at the head.
            widths[i] = 0.006F + 0.035F * s;
            alphas[i] = life * s * 0.7F;
            colors[i] = SuperlightBrush.blend(palette.deep(), palette.light(), s);
        }
        brush.ribbon(brush.glow, points, count, widths, alphas, colors);

        for (int i = 0; i < segments; i++) {
            float s = (i + 1.0F) / (segments + 1.0F);
            Vec3 point = raw[i];
            Vec3 ahead = i + 1 <= segments ? raw[i + 1] : head;
            Vec3 direction = ahead.m_82546_(point);
            // Skips samples that coincide with the next point (for example, the head sitting on
            // the newest sample), because their direction cannot orient a ring.
            if (direction.m_82556_() < 1.0E-6) {
                continue;
            }
            direction = direction.m_82541_();
            // front and top both lie perpendicular to the step direction, so each ring stands
            // across the flight.
            Vec3 front = SuperlightBrush.perpendicular(direction);
            Vec3 top = direction.m_82537_(front).m_82541_();
            // The ring radius grows with s, up to nearly 0.13 at the newest sample.
            brush.circle(brush.glow, point, front, top, 0.13 * s, 0.012,
                    palette.alt(), life * s * 0.38F);
        }

        brush.line(brush.glow, head.m_82546_(flight.m_82490_(0.6)), head.m_82549_(flight.m_82490_(0.15)),
                0.1, palette.light(), 0.28F * life);
        brush.line(brush.glow, head.m_82546_(flight.m_82490_(0.7)), head,
                0.006, 0.034, palette.light(), 0.7F * life, palette.core(), life);
        brush.line(brush.glow, head, head.m_82549_(flight.m_82490_(0.22)), 0.034, 0.0,
                palette.core(), life, palette.core(), life);
        // The turning wheel sits 0.2 behind the head, faces along the flight and spins with time.
        SuperlightShapes.wheel(brush, head.m_82546_(flight.m_82490_(0.2)), flight, 0.17,
                time * 0.45, palette.alt(), palette.light(), 0.8F * life);
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // Shots
    // ──────────────────────────────────────────────────────────────────────────────

    static void renderShot(SuperlightBrush brush, Shot shot, Vec3 end, double age) {
        // The same life value sets the tail window and the final fade below.
        double life = shot.doubled ? SHOT_LIFE_DOUBLED : SHOT_LIFE;
        Vec3 chord = end.m_82546_(shot.start);
        double length = chord.m_82553_();
        // Very short shots (under 0.05) are not drawn, which also avoids dividing by a near-zero
        // length.
        if (length < 0.05) {
            return;
        }
        Vec3 dir = chord.m_82490_(1.0 / length);

        // head and tail are fractions of the chord: the head reaches the end quickly,
        // the tail follows later, and everything fades over the last five ticks.
        float head = SuperlightBrush.easeOut((float) (age / 1.5));
        // With life 14 the tail argument runs 0 at age 3 to 1 at age 12. With a doubled shot (life
        // 18) it runs 0 at age 3 to 1 at age 16.
        float tail = SuperlightBrush.smooth((float) ((age - 3.0) / (life - 5.0)));
        // The body argument runs 0 at life - 5 to 1 at life, for example from age 9 to 14 on a
        // normal shot.
        float body = 1.0F - SuperlightBrush.smooth((float) ((age - (life - 5.0)) / 5.0));
        // strike is the fraction of time since the head arrives at 1.2: for example 0.5 at age 7.6
        // on a normal shot.
        float strike = SuperlightBrush.clamp01((float) ((age - 1.2) / (life - 1.2)));
        double scale = shot.doubled ? 1.4 : 1.0;
        Vec3 ribbonStart = shot.start.m_82549_(chord.m_82490_(tail));
        Vec3 ribbonEnd = shot.start.m_82549_(chord.m_82490_(head));
        // Dims decorations at the shot's start when the camera is close to it, such as the
        // shooter's own view.
        float intensity = nearFade(brush, shot.start);
        SuperlightStyle.Palette palette = SuperlightStyle.palette(
                SuperlightAppearanceResolver.traceStyle(shot.profile));

        switch (SuperlightAppearanceResolver.traceStyle(shot.profile)) {
            case 1 -> {
                // A vibrating string whose amplitude decays over time.
                double sag = Math.min(0.55, length * 0.028) * Math.exp(-age * 0.16) * scale;
                SuperlightShapes.string(brush, shot.start, end, sag, age * 2.2, 3, 0.013 * scale,
                        palette.light(), palette.body(), body * 0.9F, tail, head);
                brush.star(shot.start, 0.07, palette.core(), palette.light(),
                        body * (1.0F - tail) * intensity, age * 0.1);
                // Target decorations wait until age 1.2, roughly when the head reaches the end.
                if (age > 1.2) {
                    brush.glint(brush.glow, end, 0.95 * scale * (1.0F - strike), 8,
                            shot.seed % 7, palette.core(), body);
                    brush.star(end, 0.12 * scale, palette.core(), palette.alt(),
                            body * (1.0F - strike * 0.6F), age * 0.05);
                }
            }
            case 2 -> {
                brush.line(brush.glow, ribbonStart, ribbonEnd, 0.05 * scale, 0.22 * scale,
                        palette.deep(), 0.15F * body, palette.body(), 0.38F * body);
                brush.line(brush.glow, ribbonStart, ribbonEnd, 0.012 * scale, 0.06 * scale,
                        palette.light(), 0.6F * body, palette.core(), body);
                if (age > 1.2) {
                    // cool advances at twice the rate of strike, so the glow settles halfway
                    // through the strike phase.
                    float cool = SuperlightBrush.easeOut(strike * 2.0F);
                    brush.sprite(brush.glow, end, 1.1 * scale * (0.6 + 0.4 * cool),
                            palette.body(), 0.5F * (1.0F - strike));
                    brush.sprite(brush.glow, end, 0.38 * scale, palette.core(),
                            0.9F * (1.0F - strike));
                    brush.glint(brush.glow, end, 1.6 * scale * (0.7 + 0.3 * cool), 12,
                            shot.seed % 5, palette.light(), 0.6F * (1.0F - strike));
                }
            }
            case 3 -> shotPurplePolaris(brush, palette, shot, end, chord, length,
                    age, body, strike, scale);
            case 4 -> shotImperialChariot(brush, palette, shot, end, chord, dir,
                    age, head, body, strike, scale);
            default -> {
                // Beam with a tick every block, longer every fifth.
                brush.beam(ribbonStart, ribbonEnd, 0.028 * scale,
                        palette.core(), palette.body(), body * 0.95F);
                // One tick per whole block of length, shown only inside the visible [tail, head]
                // section. A 12-block shot has ticks at 1 to 11.
                for (double d = 1.0; d < length; d += 1.0) {
                    double u = d / length;
                    if (u < tail || u > head) {
                        continue;
                    }
                    Vec3 at = shot.start.m_82549_(chord.m_82490_(u));
                    Vec3 rung = cameraSide(brush, dir, at);
                    // Distances that are multiples of 5 blocks get the longer 0.24 tick.
                    double len = (int) d % 5 == 0 ? 0.24 : 0.13;
                    brush.line(brush.glow, at.m_82549_(rung.m_82490_(len)), at.m_82546_(rung.m_82490_(len)),
                            0.014, palette.light(), body * 0.7F);
                }
                // The start glint fades out over the first 6 ticks.
                brush.glint(brush.glow, shot.start, 0.30, 4, Math.PI * 0.25, palette.light(),
                        body * intensity * (1.0F - SuperlightBrush.clamp01((float) (age / 6.0))));
                if (age > 1.2) {
                    // The dial grows from 0.3 toward 0.85 in radius as strike rises, and fades
                    // with 1 - strike.
                    dial(brush, palette, end, 0.3 + 0.55 * SuperlightBrush.easeOut(strike * 1.6F),
                            12, body * (1.0F - strike) * 0.9F);
                }
            }
        }

        // This halo is added on top of whichever family was drawn.
        if (shot.doubled && age > 1.2) {
            // Doubled shots add an expanding halo at the target.
            brush.halo(brush.glow, end, 0.4 + 1.8 * strike, 0.5 + 2.0 * strike,
                    palette.light(), 0.4F * (1.0F - strike), palette.body(), 0.0F);
        }
    }

    /** Purple Polaris shot: stars along the chord lit one after another and joined by lines. */
    private static void shotPurplePolaris(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                          Shot shot, Vec3 end, Vec3 chord, double length,
                                          double age, float body, float strike, double scale) {
        // The star count is length / 2.4, rounded and passed to Mth.m_14045_ with bounds 3 and 10.
        // For example, a 12-block shot gives 5.
        int stars = Mth.m_14045_((int) Math.round(length / 2.4), 3, 10);
        Vec3 dir = chord.m_82541_();
        Vec3 offsetDir = cameraSide(brush, dir, shot.start.m_82549_(chord.m_82490_(0.5)));
        Vec3[] point = new Vec3[stars + 1];
        float[] light = new float[stars + 1];
        for (int i = 0; i <= stars; i++) {
            double u = i / (double) stars;
            // The end stars lie exactly on the shooter and target, while the inner stars shift
            // sideways by up to about ±0.275.
            double offset = i == 0 || i == stars
                    ? 0.0
                    : (SuperlightBrush.hash(shot.seed, i) - 0.5) * 0.55;
            point[i] = shot.start.m_82549_(chord.m_82490_(u)).m_82549_(offsetDir.m_82490_(offset));
            // Star i starts lighting at age i × 1.5 / stars and takes 0.6 ticks, so the last star
            // lights as the head arrives at 1.5.
            light[i] = SuperlightBrush.smooth((float) ((age - i * (1.5 / stars)) / 0.6));
        }

        // This tail has its own window, age 3 to 11, independent of the shot's life.
        float tail = SuperlightBrush.smooth((float) ((age - 3.0) / 8.0));
        brush.line(brush.glow, shot.start.m_82549_(chord.m_82490_(tail)),
                shot.start.m_82549_(chord.m_82490_(Math.min(1.0, age / 1.5))), 0.01,
                palette.body(), 0.35F * body);

        for (int i = 0; i < stars; i++) {
            // A link takes the dimmer of its two stars, so it appears only once both ends are lit.
            // Links nearer the start fade more as tail grows.
            float alpha = body * Math.min(light[i], light[i + 1])
                    * 0.65F * (1.0F - tail * (1.0F - i / (float) stars));
            brush.line(brush.glow, point[i], point[i + 1], 0.013 * scale, palette.light(), alpha);
        }
        for (int i = 0; i <= stars; i++) {
            float alpha = body * light[i] * (1.0F - tail * (1.0F - i / (float) stars))
                    * nearFade(brush, point[i]);
            brush.star(point[i], (i == stars ? 0.10 : 0.055) * scale, palette.core(),
                    palette.light(), alpha, age * 0.08 + i);
        }

        if (age > 1.5) {
            // Three arcs at the target, alternating spin direction.
            Vec3[] plane = brush.billboard(end);
            // grow rises toward 8 and eases as age passes 1.5, slowing the arcs' spin.
            double grow = 8.0 * (1.0 - Math.exp(-(age - 1.5) / 4.0));
            double[] scales = {0.35, 0.52, 0.70};
            for (int i = 0; i < 3; i++) {
                // Even arcs rotate forward and odd ones backward, and the seed offsets the
                // starting angle.
                double anchor = shot.seed * 0.1 + i * 2.1
                        + grow * (i % 2 == 0 ? 1.0 : -1.0);
                Vec3 side = i % 2 == 0 ? plane[1] : plane[1].m_82490_(-1.0);
                brush.trail(brush.glow, end, plane[0], side, scales[i] * scale, 0.020,
                        anchor, 3.7699111843077517, palette.light(), palette.deep(),
                        0.75F * (1.0F - strike) * body);
            }
        }
    }

    /** Imperial Chariot shot: a beam with rings and chevrons appearing behind the head. */
    private static void shotImperialChariot(SuperlightBrush brush, SuperlightStyle.Palette palette,
                                            Shot shot, Vec3 end, Vec3 chord, Vec3 dir,
                                            double age, float head, float body,
                                            float strike, double scale) {
        // The tail trails over age 3 to 12.
        float tail = SuperlightBrush.smooth((float) ((age - 3.0) / 9.0));
        brush.beam(shot.start.m_82549_(chord.m_82490_(tail)), shot.start.m_82549_(chord.m_82490_(head)),
                0.03 * scale, palette.core(), palette.light(), body);

        Vec3 front = SuperlightBrush.perpendicular(dir);
        Vec3 top = dir.m_82537_(front).m_82541_();
        // Ten markers at 0.1, 0.2 … 1.0 of the chord. Each appears once the head fraction reaches
        // its position minus 0.02.
        for (int i = 0; i < 10; i++) {
            double at = (i + 1) / 10.0;
            if (head < at - 0.02) {
                continue;
            }
            // Marker i is treated as born when the head reaches it. Its fade begins 1.5 ticks
            // later and runs 3.5 + 0.45i ticks, so markers farther out last longer.
            double born = at * 1.5;
            Vec3 center = shot.start.m_82549_(chord.m_82490_(at));
            float fade = body * nearFade(brush, center)
                    * (1.0F - SuperlightBrush.smooth((float) ((age - born - 1.5) / (3.5 + i * 0.45))));
            if (fade <= 0.003F) {
                continue;
            }
            Vec3 outward = cameraSide(brush, dir, center);
            // Markers grow from 0.7 to 1.0 of the base size toward the target.
            double size = 0.16 * scale * (0.7 + 0.3 * at);
            brush.circle(brush.glow, center, front, top, size, 0.014, palette.alt(), fade * 0.6F);
            // Chevron pointing along the shot.
            brush.line(brush.glow, center.m_82546_(dir.m_82490_(size * 1.6)).m_82549_(outward.m_82490_(size * 0.8)),
                    center.m_82549_(dir.m_82490_(size * 0.4)), 0.012, palette.light(), fade * 0.8F);
            brush.line(brush.glow, center.m_82546_(dir.m_82490_(size * 1.6)).m_82546_(outward.m_82490_(size * 0.8)),
                    center.m_82549_(dir.m_82490_(size * 0.4)), 0.012, palette.light(), fade * 0.8F);
        }

        if (age > 1.2) {
            // The impact rings expand and the diamond shrinks as crash rises with strike.
            float crash = SuperlightBrush.easeOut(strike * 1.4F);
            brush.circle(brush.glow, end, front, top, (0.30 + 1.25 * crash) * scale, 0.045,
                    palette.alt(), 0.7F * (1.0F - strike) * body);
            brush.circle(brush.glow, end, front, top, (0.20 + 0.70 * crash) * scale, 0.025,
                    palette.light(), 0.5F * (1.0F - strike) * body);
            SuperlightShapes.diamond(brush, end, 0.36 * scale * (1.0 - 0.4 * crash),
                    palette.core(), palette.light(), (1.0F - strike) * body);
        }
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // Chains and impacts
    // ──────────────────────────────────────────────────────────────────────────────

    static void renderChain(SuperlightBrush brush, Chain chain, Vec3 end, double age) {
        Vec3 chord = end.m_82546_(chain.start);
        double length = chord.m_82553_();
        if (length < 0.05) {
            return;
        }
        Vec3 dir = chord.m_82490_(1.0 / length);
        // The head argument reaches 1 at age 1.2, and the tail argument runs from age 2.5 to 8.5.
        float head = SuperlightBrush.easeOut((float) (age / 1.2));
        float tail = SuperlightBrush.smooth((float) ((age - 2.5) / 6.0));
        // body fades from age 6 to 10, the end of CHAIN_LIFE. Ages here already exclude the bounce
        // delay, which tick adds to the lifetime.
        float body = 1.0F - SuperlightBrush.smooth((float) ((age - 6.0) / 4.0));
        // settle runs 0 at age 1 to 1 at age 10 and dims the end markers.
        float settle = SuperlightBrush.clamp01((float) ((age - 1.0) / (CHAIN_LIFE - 1.0)));
        Vec3 ribbonStart = chain.start.m_82549_(chord.m_82490_(tail));
        Vec3 ribbonEnd = chain.start.m_82549_(chord.m_82490_(head));
        int shot = SuperlightAppearanceResolver.traceStyle(chain.profile);
        SuperlightStyle.Palette palette = SuperlightStyle.palette(shot);

        switch (shot) {
            case 1 -> {
                // The sag is capped at 0.25 and decays faster than a shot's (0.2 per tick).
                double sag = Math.min(0.25, length * 0.05) * Math.exp(-age * 0.2);
                SuperlightShapes.string(brush, chain.start, end, sag, age * 2.6, 2, 0.010,
                        palette.light(), palette.body(), body * 0.85F, tail, head);
                if (age > 1.0) {
                    brush.star(end, 0.08, palette.core(), palette.alt(),
                            (1.0F - settle) * body, age * 0.1);
                }
            }
            case 2 -> {
                // Quadratic Bezier arcing above the chord.
                Vec3 control = chain.start.m_82549_(chord.m_82490_(0.5)).m_82520_(0.0, length * 0.28, 0.0);
                int count = 16;
                Vec3[] spline = new Vec3[count];
                float[] widths = new float[count];
                float[] alphas = new float[count];
                int[] colors = new int[count];
                for (int i = 0; i < count; i++) {
                    float s = i / (count - 1.0F);
                    float inv = 1.0F - s;
                    // Quadratic Bezier weights (1 - s)², 2(1 - s)s and s², which always sum to 1.
                    spline[i] = chain.start.m_82490_(inv * inv)
                            .m_82549_(control.m_82490_(2.0F * inv * s)).m_82549_(end.m_82490_(s * s));
                    // Points outside the visible [tail, head] section get zero alpha, rather than
                    // being removed from the ribbon.
                    float live = (s < tail || s > head) ? 0.0F : 1.0F;
                    widths[i] = 0.02F + 0.07F * Mth.m_14031_(s * 3.1415927F);
                    alphas[i] = body * live * 0.75F;
                    colors[i] = SuperlightBrush.ramp(s, palette.deep(), palette.body(), palette.light());
                }
                brush.ribbon(brush.glow, spline, count, widths, alphas, colors);
                if (age > 1.0) {
                    float cool = SuperlightBrush.clamp01((float) ((age - 1.0) / 9.0));
                    brush.sprite(brush.glow, end, 0.45 * (0.6 + 0.4 * cool), palette.body(),
                            (1.0F - cool) * 0.5F);
                    brush.sprite(brush.glow, end, 0.14, palette.core(), (1.0F - cool) * 0.9F);
                }
            }
            case 3 -> {
                // Four stars along the chord, lit one after another and joined by lines.
                Vec3 front = cameraSide(brush, dir, chain.start.m_82549_(chord.m_82490_(0.5)));
                Vec3[] litNodes = new Vec3[4];
                float[] propagation = new float[4];
                for (int i = 0; i < 4; i++) {
                    // The nodes sit at 0, 1/3, 2/3 and 1 of the chord. Only the two inner ones are
                    // shifted sideways by the seed.
                    double u = i / 3.0;
                    double offset = i == 0 || i == 3
                            ? 0.0
                            : (SuperlightBrush.hash(chain.seed, i) - 0.5) * 0.5;
                    litNodes[i] = chain.start.m_82549_(chord.m_82490_(u)).m_82549_(front.m_82490_(offset));
                    // Node i starts lighting at age 0.4 × i and takes 0.5 ticks.
                    propagation[i] = SuperlightBrush.smooth((float) ((age - i * 0.4) / 0.5));
                }
                for (int i = 0; i < 3; i++) {
                    // A link uses the dimmer of its two nodes, so each link lights only after both
                    // neighbours have lit.
                    brush.line(brush.glow, litNodes[i], litNodes[i + 1], 0.011, palette.light(),
                            body * Math.min(propagation[i], propagation[i + 1]) * 0.6F
                                    * (1.0F - tail));
                }
                for (int i = 0; i < 4; i++) {
                    brush.star(litNodes[i], i == 3 ? 0.075 : 0.045, palette.core(),
                            palette.light(), body * propagation[i] * (1.0F - tail * 0.7F),
                            age * 0.1 + i);
                }
            }
            case 4 -> {
                // A wheel rolls along the chord from the start to the end.
                brush.beam(ribbonStart, ribbonEnd, 0.022, palette.core(), palette.light(),
                        body * 0.85F);
                // The wheel reaches the end at about age 3, then fades over ages 3 to 7.
                float along = SuperlightBrush.easeOut((float) (age / 3.0));
                Vec3 wheel = chain.start.m_82549_(chord.m_82490_(along));
                SuperlightShapes.wheel(brush, wheel, dir, 0.16, age * 0.8, palette.alt(),
                        palette.light(), (1.0F - SuperlightBrush.smooth(
                                (float) ((age - 3.0) / 4.0))) * body);
                if (age > 1.0) {
                    SuperlightShapes.diamond(brush, end, 0.2, palette.core(), palette.light(),
                            (1.0F - settle) * body);
                }
            }
            default -> {
                // Beam with one tick at the middle and a dial at the target.
                brush.beam(ribbonStart, ribbonEnd, 0.020, palette.core(), palette.body(), body * 0.85F);
                Vec3 middle = chain.start.m_82549_(chord.m_82490_(0.5));
                Vec3 front = cameraSide(brush, dir, middle);
                // The single middle tick shows only while the middle lies inside the drawn
                // section.
                if (head > 0.5F && tail < 0.5F) {
                    brush.line(brush.glow, middle.m_82549_(front.m_82490_(0.14)), middle.m_82546_(front.m_82490_(0.14)),
                            0.013, palette.light(), body * 0.7F);
                }
                if (age > 1.0) {
                    // A four-tick dial that grows from 0.22 toward 0.44 as settle rises.
                    dial(brush, palette, end, 0.22 + 0.22 * SuperlightBrush.easeOut(settle * 1.6F),
                            4, (1.0F - settle) * body * 0.85F);
                }
            }
        }
    }

    static void renderImpact(SuperlightBrush brush, Impact impact, Vec3 at, double age) {
        double life = impact.converged ? CONVERGED_LIFE : IMPACT_LIFE;
        // spread is the fraction of lifetime used, and swell completes at 60% of it (age 6 for an
        // ordinary impact, 12 for a converged one).
        float spread = SuperlightBrush.clamp01((float) (age / life));
        float swell = SuperlightBrush.easeOut((float) (age / (life * 0.6)));
        float fade = 1.0F - SuperlightBrush.smooth(spread);
        boolean converged = impact.converged;
        int shape = SuperlightAppearanceResolver.traceStyle(impact.profile);
        SuperlightStyle.Palette palette = SuperlightStyle.palette(shape);

        switch (shape) {
            case 1 -> {
                brush.glint(brush.glow, at, 0.5 * (1.0 - 0.5 * swell), 4, impact.seed % 3,
                        palette.light(), fade);
                brush.sprite(brush.glow, at, 0.08, palette.core(), fade);
                if (converged) {
                    // A growing ring of eight stars joined by vibrating strings.
                    brush.glint(brush.glow, at, 1.4 * (0.6 + 0.4 * swell), 8, 0.0, palette.core(), fade);
                    Vec3[] plane = brush.billboard(at);
                    Vec3[] ring = new Vec3[8];
                    for (int i = 0; i < 8; i++) {
                        // Eight points spaced an eighth turn apart, rotated by π/8, on a ring
                        // whose radius grows to 0.9 with swell.
                        double angle = 6.2831855F * i / 8.0 + Math.PI / 8.0;
                        ring[i] = SuperlightBrush.onPlane(at, plane,
                                Math.cos(angle) * 0.9 * swell, Math.sin(angle) * 0.9 * swell);
                    }
                    for (int i = 0; i < 8; i++) {
                        // Index (i + 1) % 8 joins the last star back to the first, closing the
                        // ring. The strings straighten as spread grows.
                        SuperlightShapes.string(brush, ring[i], ring[(i + 1) % 8],
                                0.05 * (1.0F - spread), age * 2.4, 1, 0.010,
                                palette.light(), palette.body(), fade * 0.8F, 0.0F, 1.0F);
                        brush.star(ring[i], 0.05, palette.core(), palette.alt(), fade, age * 0.1 + i);
                    }
                }
            }
            case 2 -> {
                // Converged impacts double both sprite sizes and use 16 glint rays instead of 8.
                brush.sprite(brush.glow, at, 0.45 * (0.5 + swell) * (converged ? 2.0 : 1.0),
                        palette.body(), 0.5F * fade);
                brush.sprite(brush.glow, at, 0.14 * (converged ? 2.0 : 1.0), palette.core(), 0.9F * fade);
                brush.glint(brush.glow, at, (converged ? 1.7 : 0.7) * (0.7 + 0.3 * swell),
                        converged ? 16 : 8, impact.seed % 5, palette.light(), 0.6F * fade);
                if (converged) {
                    brush.halo(brush.glow, at, 0.8 + 1.0 * swell, 0.95 + 1.2 * swell,
                            palette.light(), 0.35F * fade, palette.deep(), 0.0F);
                }
            }
            case 3 -> {
                // Spinning arcs, alternating direction.
                Vec3[] plane = brush.billboard(at);
                // Converged impacts draw four arcs with wider radii and spin up to 9 instead of 6.
                int rings = converged ? 4 : 2;
                double spin = (converged ? 9.0 : 6.0) * (1.0 - Math.exp(-age / 4.0));
                for (int i = 0; i < rings; i++) {
                    // Ordinary radii are 0.25 and 0.38, while converged radii are 0.35, 0.60, 0.85
                    // and 1.10, all scaled from 0.6 up to 1.0 by swell.
                    double radius = (converged ? 0.35 + 0.25 * i : 0.25 + 0.13 * i) * (0.6 + 0.4 * swell);
                    double anchor = impact.seed * 0.3 + i * 1.9 + spin;
                    Vec3 side = i % 2 == 0 ? plane[1] : plane[1].m_82490_(-1.0);
                    brush.trail(brush.glow, at, plane[0], side, radius, 0.018, anchor,
                            3.9269908169872414, palette.light(), palette.deep(), 0.75F * fade);
                }
                if (converged) {
                    brush.star(at, 0.14, palette.core(), palette.light(), fade, age * 0.05);
                }
            }
            case 4 -> {
                // Diamond with a tilted ring; converged impacts add a dipper above the point.
                SuperlightShapes.diamond(brush, at, 0.28 * (1.0 - 0.4 * swell),
                        palette.core(), palette.light(), fade);
                Vec3 toCamera = brush.camera().m_82546_(at).m_82541_();
                // The ring's plane is built around the direction to the camera, then rotated and
                // tilted, so it appears as an inclined ring rather than flat.
                Vec3 front = SuperlightBrush.rotate(
                        SuperlightBrush.perpendicular(toCamera), toCamera, -0.31);
                Vec3 top = toCamera.m_82537_(front).m_82541_();
                Vec3 tilted = SuperlightBrush.rotate(top, front, 1.1);
                // Converged impacts enlarge the ring 2.6 times.
                brush.circle(brush.glow, at, front, tilted, (0.2 + 0.3 * swell) * (converged ? 2.6 : 1.0),
                        0.020, palette.alt(), 0.7F * fade);
                if (converged) {
                    float[] starFade = new float[8];
                    for (int i = 0; i < 8; i++) {
                        // Dipper star i starts brightening at age 0.8 × i and takes 1.5 ticks, so
                        // the eight stars come in one after another.
                        starFade[i] = fade * SuperlightBrush.smooth((float) ((age - i * 0.8) / 1.5));
                    }
                    SuperlightShapes.dipper(brush, at.m_82520_(0.0, 1.2, 0.0), 0.75, 0.0, starFade, 1.0F,
                            palette, 0.07, age * 0.05);
                }
            }
            default -> {
                // Converged impacts use a 12-tick dial growing from 0.4 to 1.5; ordinary ones use
                // a 4-tick dial from 0.18 to 0.58.
                dial(brush, palette, at, converged ? 0.4 + 1.1 * swell : 0.18 + 0.4 * swell,
                        converged ? 12 : 4, 0.9F * fade);
                if (converged) {
                    brush.beam(at, at.m_82520_(0.0, 3.0, 0.0), 0.030, palette.core(), palette.body(),
                            fade * 0.8F);
                }
            }
        }
    }

    /** A camera-facing ring with graduation ticks and a bright center. */
    private static void dial(SuperlightBrush brush, SuperlightStyle.Palette palette,
                             Vec3 at, double radius, int subdivisions, float alpha) {
        // Fully faded dials draw nothing, which skips building the billboard and the ticks.
        if (alpha <= 0.003F) {
            return;
        }
        Vec3[] plane = brush.billboard(at);
        brush.circle(brush.glow, at, plane[0], plane[1], radius, 0.020, palette.light(), alpha);
        for (int i = 0; i < subdivisions; i++) {
            // Ticks start a quarter turn round and are spaced evenly by subdivisions.
            double angle = 1.5707964F + 6.2831855F * i / subdivisions;
            // Every third tick is longer (inner radius 0.72 against 0.84). With 12 ticks these are
            // ticks 0, 3, 6 and 9; with 4 they are 0 and 3.
            double inner = radius * (i % 3 == 0 ? 0.72 : 0.84);
            brush.line(brush.glow,
                    SuperlightBrush.onPlane(at, plane, Math.cos(angle) * inner, Math.sin(angle) * inner),
                    SuperlightBrush.onPlane(at, plane, Math.cos(angle) * radius, Math.sin(angle) * radius),
                    0.013, palette.light(), alpha * 0.85F);
        }
        brush.sprite(brush.glow, at, radius * 0.25, palette.core(), alpha);
    }

    /** Motes spawned along a new shot for the Golden Crow and Purple Polaris families. */
    private static void spawnShotMotes(int shape, Shot shot) {
        Vec3 chord = shot.end.m_82546_(shot.start);
        double length = chord.m_82553_();
        // Shots under 0.1 long spawn nothing.
        if (length < 0.1) {
            return;
        }
        SuperlightStyle.Palette palette = SuperlightStyle.palette(shape);
        if (shape == 2) {
            // Embers spread along the shot, drifting upward.
            int embers = Math.min(24, (int) (length / 1.2));
            for (int i = 0; i < embers; i++) {
                // Ember i is placed at slot i, shifted by its hash. Math.max prevents division by
                // zero when embers is 0.
                double u = (i + SuperlightBrush.hash(shot.seed, i)) / Math.max(1, embers);
                Vec3 at = shot.start.m_82549_(chord.m_82490_(u));
                Vec3 drift = new Vec3(
                        (SuperlightBrush.hash(shot.seed, i + 40) - 0.5F) * 0.04F,
                        0.02 + 0.03 * SuperlightBrush.hash(shot.seed, i + 80),
                        (SuperlightBrush.hash(shot.seed, i + 120) - 0.5F) * 0.04F);
                SuperlightMotes.spawn(0, at, drift, 0.06F, 0.015F,
                                palette.body(), 0.75F, 12 + (int) (10.0F * SuperlightBrush.hash(shot.seed, i + 160)))
                        .fadeTo(palette.alt())
                        .physics(0.95F, 0.0015F).flicker(0.35F);
            }
            // One mote on each side of the shot's start.
            Vec3 side = SuperlightBrush.right(chord.m_82541_());
            // sign takes only -1 and +1, so the two motes leave the start in opposite sideways
            // directions, each with a small upward push.
            for (int sign = -1; sign <= 1; sign += 2) {
                SuperlightMotes.spawn(3, shot.start,
                                side.m_82490_(sign * 0.09).m_82520_(0.0, 0.05, 0.0),
                                0.22F, 0.10F, palette.light(), 0.85F, 16)
                        .fadeTo(palette.alt()).physics(0.88F, -0.003F).spin(0.25F);
            }
        } else if (shape == 3) {
            // Still motes evenly spaced along the shot.
            int trackers = Math.min(8, (int) (length / 3.0));
            for (int i = 0; i < trackers; i++) {
                // Motes sit at slot centres. For example, a 9-block shot puts three at 1/6, 1/2
                // and 5/6 of the chord.
                double u = (i + 0.5) / Math.max(1, trackers);
                SuperlightMotes.spawn(2, shot.start.m_82549_(chord.m_82490_(u)),
                                Vec3.f_82478_, 0.10F, 0.02F, palette.light(), 0.8F, 18 + i)
                        .envelope(0.2F, 0.3F).spin(0.05F);
            }
        }
    }

    private static void playFamily(ClientLevel level, Vec3 at, int shape, float volume, float pitch) {
        // Each family has its own sound event, with anything unrecognised taking the default.
        SoundEvent sound = switch (shape) {
            case 1 -> SoundEvents.f_12214_.m_203334_();
            case 2 -> SoundEvents.f_11874_;
            case 3 -> SoundEvents.f_12211_.m_203334_();
            case 4 -> SoundEvents.f_12210_.m_203334_();
            default -> SoundEvents.f_12215_.m_203334_();
        };
        if (shape == 2) {
            // Family 2 plays at 45% of the requested volume, for example 0.7 × 0.45 = 0.315 for a
            // shot.
            volume *= 0.45F;
        }
        // Family pitch factors. A chain at bounce 8 has a base of 1.1 + 0.96 = 2.06, which becomes
        // 3.914 for the default family before Mth.m_14036_ with bounds 0.5 and 2.0 is applied.
        pitch *= switch (shape) {
            case 1 -> 1.19F;
            case 2 -> 1.55F;
            case 3 -> 1.0F;
            case 4 -> 1.33F;
            default -> 1.9F;
        };
        level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS,
                volume, Mth.m_14036_(pitch, 0.5F, 2.0F), false);
    }

    /**
     * The argument is 0 at 1 block from the camera and 1 at 3 blocks, so callers dim decorations
     * in that near range.
     */
    private static float nearFade(SuperlightBrush brush, Vec3 at) {
        return SuperlightBrush.smooth((float) ((at.m_82554_(brush.camera()) - 1.0) / 2.0));
    }

    /**
     * Gives a direction across the tangent, oriented by the view from this point, for ticks, rails
     * and wave offsets. When the tangent is zero or points at the camera, it falls back to the X
     * constant or to a perpendicular of the tangent.
     */
    private static Vec3 cameraSide(SuperlightBrush brush, Vec3 tangent, Vec3 at) {
        Vec3 side = tangent.m_82537_(brush.camera().m_82546_(at));
        if (side.m_82556_() < 1.0E-10) {
            side = tangent.m_82556_() < 1.0E-10 ? SuperlightBrush.X : SuperlightBrush.perpendicular(tangent.m_82541_());
        }
        return side.m_82541_();
    }

    /**
     * Catmull-Rom resample of the first {@code count} control points, with
     * {@code subdivisions} samples per segment plus the last point.
     */
    static Vec3[] smooth(Vec3[] control, int count, int subdivisions) {
        // A single point is doubled so callers always get at least two points. Their s = i/(count
        // - 1) then never divides by zero.
        if (count == 1) {
            return new Vec3[]{control[0], control[0]};
        }
        if (count == 2) {
            return new Vec3[]{control[0], control[1]};
        }

        // Each of the count - 1 spans gives subdivisions samples, plus the final point. For
        // example, 7 controls with 3 subdivisions give 19 points.
        Vec3[] smoothed = new Vec3[(count - 1) * subdivisions + 1];
        int out = 0;
        for (int i = 0; i < count - 1; i++) {
            // Neighbours are clamped at both ends, so the first and last spans reuse their end
            // points as the outer controls.
            Vec3 a = control[Math.max(0, i - 1)];
            Vec3 b = control[i];
            Vec3 c = control[i + 1];
            Vec3 d = control[Math.min(count - 1, i + 2)];
            for (int s = 0; s < subdivisions; s++) {
                double t = s / (double) subdivisions;
                double t2 = t * t;
                double t3 = t2 * t;
                // Uniform Catmull-Rom: at t = 0 the expression is 0.5 × 2b, so each span starts
                // exactly on its control point and the curve passes through every sample.
                smoothed[out++] = b.m_82490_(2.0)
                        .m_82549_(c.m_82546_(a).m_82490_(t))
                        .m_82549_(a.m_82490_(2.0).m_82546_(b.m_82490_(5.0)).m_82549_(c.m_82490_(4.0)).m_82546_(d).m_82490_(t2))
                        .m_82549_(b.m_82490_(3.0).m_82546_(a).m_82546_(c.m_82490_(3.0)).m_82549_(d).m_82490_(t3))
                        .m_82490_(0.5);
            }
        }
        // The last control point is added exactly, because the loop stops short of t = 1 in the
        // final span.
        smoothed[out] = control[count - 1];
        return smoothed;
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // State
    // ──────────────────────────────────────────────────────────────────────────────

    private static final class ArrowTrail {
        /**
         * The arrow id used for lookups and as a per-arrow offset for waves, glints and hashing.
         */
        private final int id;
        /**
         * Samples run oldest to newest in indices 0 to count - 1.
         */
        private final Vec3[] samples = new Vec3[MAX_SAMPLES];
        private int count;
        private int profile;

        /**
         * Becomes false once the arrow is missing or fails m_6084_, and never turns true again.
         */
        private boolean alive = true;
        /**
         * The tick at which the arrow was first found missing, used as the start of the fade.
         */
        private double diedAt;
        private long lastSeen;

        /**
         * The interpolated head queued by queueArrow, valid only while frameStamp equals frame.
         */
        private Vec3 frameHead;
        /**
         * Starts at -1 so it never matches frame (which starts at 0) before the first queueArrow.
         */
        private long frameStamp = -1L;

        private ArrowTrail(int id, Vec3 first) {
            this.id = id;
            samples[0] = first;
            count = 1;
            Minecraft minecraft = Minecraft.m_91087_();
            lastSeen = minecraft.f_91073_ == null ? 0L : minecraft.f_91073_.m_46467_();
        }

        private void push(Vec3 sample) {
            // Skips positions within 0.001 of the newest sample, so a stuck or hovering arrow does
            // not fill the buffer with duplicates.
            if (count > 0 && samples[count - 1].m_82557_(sample) < 1.0E-6) {
                return;
            }
            // When full, it shifts everything one slot left, dropping the oldest sample before
            // appending.
            if (count == MAX_SAMPLES) {
                System.arraycopy(samples, 1, samples, 0, MAX_SAMPLES - 1);
                count--;
            }
            samples[count++] = sample;
        }
    }

    /**
     * born is the tick from the packet handler. A negative targetId means the end stays fixed, and
     * seed drives every hashed jitter.
     */
    record Shot(Vec3 start, Vec3 end, int targetId, int profile, long seed, boolean doubled, long born) {
    }

    /**
     * bounce is already capped at 8 and delays the link by bounce × 1.5 ticks in both drawing and
     * expiry.
     */
    record Chain(Vec3 start, Vec3 end, int targetId, int profile, long seed, int bounce, long born) {
    }

    /**
     * pos is the stored hit point, used when no live target exists and for culling.
     */
    record Impact(Vec3 pos, int targetId, int profile, long seed, boolean converged, long born) {
    }
}
