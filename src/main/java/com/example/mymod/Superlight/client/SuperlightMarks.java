/*
 * Keeps and draws client-side marks that owners place on target entities. sync, clear and strike
 * keep at most one Mark per owner in ACTIVE; a retired mark moves to FADING with its clear time
 * and keeps rendering while it dissolves. tick is meant to run once per client tick: it retires
 * marks whose living target died or whose syncs stopped, drops fading marks whose dissolve is
 * over, then advances each mark's armed and whirl values and caches its target's position and
 * size. render draws every active and fading mark by building a Frame of shared timing values and
 * then picking a drawing routine from the style of the owner's profile.
 */
package com.example.mymod.Superlight.client;

import com.example.mymod.MyMod;
import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side marks drawn on targets, one per owner, in five styles chosen by the
 * owner's profile. A mark fades in, follows its target while it lives, and
 * dissolves when it is cleared, replaced, no longer synced, or its target dies.
 */
final class SuperlightMarks {

    /**
     * Both fades last 12 ticks. The dissolve length also decides when tick drops a fading mark, so
     * a mark is gone only after its dissolve has reached 1.
     */
    private static final double APPEAR_TICKS = 12.0;
    private static final double DISSOLVE_TICKS = 12.0;
    /** Without a sync for this long the mark is retired. */
    private static final double SYNC_TIMEOUT_TICKS = 26.0;
    /**
     * Length of the strike envelope. tickMark and Frame both pass it to SuperlightBrush.envelope,
     * so the whirl push and the drawn strike share one timing.
     */
    private static final double STRIKE_TICKS = 14.0;
    /** Length of the marking window the remaining time is measured against. */
    private static final double MARK_TICKS = 200.0;
    /** Marks farther than this (squared) from the camera are not drawn. */
    private static final double MAX_DISTANCE_SQR = 144.0 * 144.0;

    /**
     * Per-owner mark state. Fields with no modifier are rewritten by sync, tick and retire.
     * clearedAt stays negative while the mark is active and holds the clear tick once it
     * dissolves; Frame and tickMark use this to tell the two states apart.
     */
    static final class Mark {
        private final UUID owner;
        private final int targetId; private final long seed;
        private final double born; int profile; double lastSync;
        /**
         * strikeAt starts a billion ticks in the past, so the strike age fed to the envelope is
         * huge until the first strike arrives.
         */
        int remaining; double clearedAt = -1.0; int reason; double strikeAt = -1_000_000_000.0;
        /**
         * Current and previous-tick values are kept in pairs so Frame can interpolate them with
         * the partial tick.
         */
        float armed; float armedPrevious;
        double whirl; double whirlPrevious;
        /**
         * Last seen feet position and size of a living target. A dead or unloaded target leaves
         * these unchanged, so a fading mark can still be drawn where its target was. The 0.6 by
         * 1.8 defaults apply until a tick sees the target.
         */
        Vec3 lastFeet; float lastWidth = 0.6F; float lastHeight = 1.8F;

        /**
         * born and lastSync both start at the creation tick, so the fade-in and the remaining-time
         * clock count from here.
         */
        Mark(UUID owner, int targetId, int profile, long seed, long now, int remaining) {
            this.owner = owner; this.targetId = targetId; this.profile = profile; this.seed = seed;
            born = now; lastSync = now; this.remaining = remaining;
        }
    }

    private SuperlightMarks() {}

    /**
     * ACTIVE holds at most one mark per owner. FADING holds retired marks until their dissolve
     * ends, so it can hold several from the same owner.
     */
    private static final Map<UUID, Mark> ACTIVE = new HashMap<>();
    private static final List<Mark> FADING = new ArrayList<>();

    /** (Re)seats an owner's mark. A new target retires the old mark. */
    static void sync(UUID owner, int targetId, int profile, long seed, int remaining, long now) {
        // For the same target only profile, sync time and remaining time are refreshed. born and
        // seed are kept, so the fade-in and the seeded phases do not restart. For example, a
        // resync at tick 1010 with remaining 90 only restarts the timeout clock.
        Mark current = ACTIVE.get(owner);
        if (current != null && current.targetId == targetId) {
            current.profile = profile; // the profile may change while the target stays
            current.lastSync = now;
            current.remaining = remaining;
            return;
        }
        // A different target first sends the old mark to FADING with reason 0, then a fresh mark
        // replaces it in ACTIVE.
        if (current != null) retire(current, 0, now);
        ACTIVE.put(owner, new Mark(owner, targetId, profile, seed, now, remaining));
    }

    static void clear(UUID owner, int reason, long now) {
        // The mark is removed from ACTIVE before it is retired. A second clear for the same owner
        // therefore finds nothing and cannot add the mark to FADING twice.
        Mark mark = ACTIVE.remove(owner);
        if (mark != null) retire(mark, reason, now);
    }

    /** A strike on the named mark: starts the whirl and adds the per-style impact. */
    static void strike(UUID owner, int targetId, long now) {
        // A strike is ignored unless it names the owner's current target.
        Mark mark = ACTIVE.get(owner);
        if (mark == null || mark.targetId != targetId) return;
        // The sparks below need lastFeet, and only tickMark fills that in. A strike that arrives
        // before any tick has seen the target alive shows no sparks.
        mark.strikeAt = now;
        // Golden crow: seven sparks falling from the sun.
        if (SuperlightAppearanceResolver.markStyle(mark.profile) == 2
                && mark.lastFeet != null) {
            SuperlightStyle.Palette pal = SuperlightStyle.palette(2);
            // The sparks start half a block above the last seen top of the target.
            net.minecraft.world.phys.Vec3 sunPos = mark.lastFeet.m_82520_(0, mark.lastHeight + 0.5, 0);
            for (int i = 0; i < 7; i++) {
                // Adding a seeded hash to i before dividing by seven spreads the sparks about a
                // seventh of a turn apart, with a jitter fixed per mark.
                double angle = (float) (Math.PI * 2) * (i + SuperlightBrush.hash(mark.seed, i)) / 7.0;
                net.minecraft.world.phys.Vec3 vel = new net.minecraft.world.phys.Vec3(
                        Math.cos(angle) * 0.05, -0.04 - 0.03 * SuperlightBrush.hash(now, i), Math.sin(angle) * 0.05);
                SuperlightMotes.spawn(1, sunPos, vel, 0.05F, 0.02F, pal.light(), 0.9F, 14)
                        .fadeTo(pal.alt()).physics(0.93F, -0.004F).streak(2.0F);
            }
        }
    }

    /**
     * Shared exit path for sync and clear. Stamping clearedAt starts the dissolve in Frame and
     * stops the ambient motes in tickMark. The caller must have taken the mark out of ACTIVE
     * already.
     */
    private static void retire(Mark mark, int reason, long now) {
        mark.clearedAt = now; mark.reason = reason; FADING.add(mark);
    }

    /**
     * True only when no mark is active and none is still fading.
     */
    static boolean idle() { return ACTIVE.isEmpty() && FADING.isEmpty(); }

    /**
     * Drops every mark at once, with no dissolve.
     */
    static void clearAll() { ACTIVE.clear(); FADING.clear(); }

    static void tick(Minecraft minecraft, ClientLevel level, long now) {
        // Charging counts only while the local player is using the SUPER_LIGHT item, and further
        // down only marks owned by that player receive it.
        LocalPlayer local = minecraft.f_91074_;
        boolean charging = local != null && local.m_6117_()
                && local.m_21211_().m_150930_(MyMod.SUPER_LIGHT.get());
        // Removal goes through the iterator, so marks can leave ACTIVE during the loop without
        // breaking the iteration.
        Iterator<Mark> active = ACTIVE.values().iterator();
        while (active.hasNext()) {
            Mark mark = active.next();
            Entity target = level.m_6815_(mark.targetId);
            // A target that is missing or is not a LivingEntity does not count as dead. Such a
            // mark lasts until its syncs stop.
            boolean dead = target instanceof LivingEntity livingTarget && !livingTarget.m_6084_();
            // Timeout example: with the last sync at 1000, tick 1027 gives 27 > 26, so the mark
            // starts dissolving with reason 0, just as retire would do.
            if (dead || now - mark.lastSync > SYNC_TIMEOUT_TICKS) {
                mark.clearedAt = now; mark.reason = 0;
                FADING.add(mark); active.remove();
            }
        }
        // Drop marks whose dissolve has finished.
        FADING.removeIf(mark -> now - mark.clearedAt > DISSOLVE_TICKS);
        for (Mark mark : ACTIVE.values()) {
            tickMark(mark, level, now, charging && local.m_20148_().equals(mark.owner));
        }
        // Fading marks always get false for charging, so their armed value decays toward zero.
        for (Mark mark : FADING) tickMark(mark, level, now, false);
    }

    private static void tickMark(Mark mark, ClientLevel level, long now, boolean charging) {
        // Armed moves toward 1 by 0.22 per tick while charging and back toward 0 by 0.15
        // otherwise. From 0 it reaches 1 in 5 ticks, and from 1 it falls back to 0 in 7.
        mark.armedPrevious = mark.armed;
        mark.armed = approach(mark.armed, charging ? 1.0F : 0.0F, charging ? 0.22F : 0.15F);
        mark.whirlPrevious = mark.whirl;
        // Whirl grows by 0.55 times the strike envelope on every tick and is never reset. Each
        // strike therefore adds a lasting turn to the shapes that read it.
        mark.whirl += 0.55 * SuperlightBrush.envelope(now - mark.strikeAt, STRIKE_TICKS, 1.0, STRIKE_TICKS - 3.0);

        Entity target = level.m_6815_(mark.targetId);
        // Only a living target updates the cache. After death the last values stay in place for
        // the dissolve.
        if (target instanceof LivingEntity living && living.m_6084_()) {
            mark.lastFeet = living.m_20182_();
            mark.lastWidth = living.m_20205_();
            mark.lastHeight = living.m_20206_();
        }
        // Ambient golden crow motes come only from active marks. Adding the seed to now staggers
        // which tick out of five each mark fires on, and floorMod keeps the test valid for a
        // negative sum.
        if (mark.clearedAt < 0 && mark.lastFeet != null
                && SuperlightAppearanceResolver.markStyle(mark.profile) == 2
                && Math.floorMod(now + mark.seed, 5L) == 0) {
            // Golden crow: a mote rising from the ground ring every five ticks.
            SuperlightStyle.Palette pal = SuperlightStyle.palette(2);
            // Motes rise from the mark's own ring radius, at an angle hashed from the seed and the
            // tick.
            double ring = markRadius(mark.lastWidth);
            double angle = SuperlightBrush.hash(mark.seed, (int) now) * (float) (Math.PI * 2);
            net.minecraft.world.phys.Vec3 foot = SuperlightBrush.ground(
                    mark.lastFeet.m_82520_(0, 0.08, 0), ring, angle);
            SuperlightMotes.spawn(0, foot, new net.minecraft.world.phys.Vec3(0, 0.035, 0),
                    0.05F, 0.015F, pal.body(), 0.7F, 22).fadeTo(pal.alt()).physics(0.97F, 0.0015F).flicker(0.4F);
        }
    }

    /** Ground radius of the mark for a target of the given width. */
    static double markRadius(double width) {
        // The width is clamped to 0.45..3.2 first, so the radius ranges from 0.774 to 2.754. A
        // target 0.6 wide gives 0.45 + 0.72 * 0.6 = 0.882.
        return 0.45 + 0.72 * Mth.m_14008_(width, 0.45, 3.2);
    }

    private static float approach(float value, float target, float rate) {
        // Steps by rate toward target without overshooting. When value already equals target it
        // stays there.
        return value < target ? Math.min(target, value + rate) : Math.max(target, value - rate);
    }

    // region rendering

    static void render(SuperlightBrush brush, ClientLevel level, double time, float partial) {
        // Active marks are drawn before fading ones.
        for (Mark mark : ACTIVE.values()) draw(brush, level, mark, time, partial);
        for (Mark mark : FADING) draw(brush, level, mark, time, partial);
    }

    /** Everything one mark frame needs, computed once. */
    static final class Frame {
        /**
         * World-space anchor points. center sits at 55% of the clamped height and head 0.3 above
         * it. brushCamera is the brush's camera position at the moment the Frame is built.
         */
        final Vec3 feet, center, head, brushCamera;
        final double w, h, radius, legible, time, age, phase, far;
        final float appear, dissolve, presence, elapsed, remaining, strike, armed;
        final double whirl;

        Frame(SuperlightBrush brush, Mark mark, Vec3 feet, double width, double height,
              double time, float partial) {
            this.feet = feet;
            // Width and height are clamped so that very small or very large targets still get a
            // mark of sensible size.
            w = Mth.m_14008_(width, 0.45, 3.2);
            h = Mth.m_14008_(height, 0.5, 4.5);
            center = feet.m_82520_(0, h * 0.55, 0);
            head = feet.m_82520_(0, h + 0.3, 0);
            brushCamera = brush.camera();
            // radius is computed from the raw width; markRadius applies the same clamp itself.
            radius = markRadius(width);
            // legible scales the overlays with camera distance. It is 1.0 up to 16 blocks, then
            // distance / 16, capped at 2.6; at 32 blocks it is 2.0.
            legible = Mth.m_14008_(center.m_82554_(brushCamera) / 16.0, 1.0, 2.6);
            this.time = time;
            age = time - mark.born;
            // A fixed per-mark angle taken from the seed, so marks drawn side by side do not turn
            // in step.
            phase = SuperlightBrush.hash(mark.seed, 0) * (float) (Math.PI * 2);
            // Heading from the camera to the target in the ground plane, taken from atan2 of the z
            // and x offsets. Dials and ground ornaments measure their angles from it, so they are
            // oriented the same way relative to the viewer from any side.
            far = Math.atan2(feet.f_82481_ - brushCamera.f_82481_, feet.f_82479_ - brushCamera.f_82479_);
            appear = SuperlightBrush.smooth((float) (age / APPEAR_TICKS));
            // Zero while the mark is active, then rising from 0 to 1 over the 12 ticks after
            // clearedAt.
            dissolve = mark.clearedAt < 0 ? 0.0F
                    : SuperlightBrush.clamp01((float) ((time - mark.clearedAt) / DISSOLVE_TICKS));
            // Overall opacity: the smoothed fade-in times one minus the smoothed dissolve.
            presence = appear * (1.0F - SuperlightBrush.smooth(dissolve));
            // After a clear, the clock freezes at the clear tick, so the remaining-time display
            // holds still while the mark dissolves.
            double clock = mark.clearedAt < 0 ? time : mark.clearedAt;
            // Example: remaining 100 synced at 1000 and drawn at 1010 gives (100 - 10) / 200 =
            // 0.45, so elapsed is 0.55.
            remaining = SuperlightBrush.clamp01((float) ((mark.remaining - (clock - mark.lastSync))
                    / MARK_TICKS));
            elapsed = 1.0F - remaining;
            strike = SuperlightBrush.envelope(time - mark.strikeAt, STRIKE_TICKS, 1.0, STRIKE_TICKS - 3.0);
            // Armed and whirl are interpolated between the last two ticks using the partial tick,
            // for smooth motion between ticks.
            armed = Mth.m_14179_(partial, mark.armedPrevious, mark.armed);
            whirl = Mth.m_14139_(partial, mark.whirlPrevious, mark.whirl);
        }
    }

    private static void draw(SuperlightBrush brush, ClientLevel level, Mark mark, double time, float partial) {
        Entity target = level.m_6815_(mark.targetId);
        Vec3 feet;
        double width, height;
        // A living target is followed at its partial-tick position.
        if (target instanceof LivingEntity living && living.m_6084_()) {
            // Follow the living target at its interpolated position.
            feet = living.m_20318_(partial);
            width = living.m_20205_();
            height = living.m_20206_();
        } else if (mark.lastFeet != null && mark.clearedAt >= 0) {
            // A dead or missing target is drawn only while its mark is fading and a position has
            // been cached. An active mark with no living, loaded target is skipped.
            feet = mark.lastFeet; width = mark.lastWidth; height = mark.lastHeight;
        } else {
            return;
        }
        // Skip marks too far from the camera.
        if (feet.m_82557_(brush.camera()) > MAX_DISTANCE_SQR) return;

        Frame frame = new Frame(brush, mark, feet, width, height, time, partial);
        // Marks below this opacity are skipped. This also covers the first moments of the fade-in
        // and the tail of the dissolve.
        if (frame.presence <= 0.003F) return;

        Minecraft minecraft = Minecraft.m_91087_();
        // When the marked target is the camera entity itself and the view is first person, the
        // ground ring from drawOnSelf is drawn instead of the mark's style.
        if (target != null && target == minecraft.m_91288_() && minecraft.f_91066_.m_92176_().m_90612_()) {
            // First-person view of the marked camera entity: a ring under the feet instead.
            drawOnSelf(brush, frame, SuperlightStyle.palette(SuperlightAppearanceResolver.markStyle(mark.profile)));
            return;
        }
        // Style 0 and any value outside 1..4 fall back to the sun measure.
        switch (SuperlightAppearanceResolver.markStyle(mark.profile)) {
            default -> drawSunMeasure(brush, frame);
            case 1 -> drawStarString(brush, frame);
            case 2 -> drawGoldenCrow(brush, frame);
            case 3 -> drawPurplePolaris(brush, frame);
            case 4 -> drawImperialChariot(brush, frame);
        }
    }

    // region SUN_MEASURE

    static void drawSunMeasure(SuperlightBrush b, Frame f) {
        SuperlightStyle.Palette pal = SuperlightStyle.palette(0);
        float a = f.presence;
        Vec3 foot = f.feet.m_82520_(0, 0.05, 0);
        // The dial grows from 35% to the full radius during the fade-in and swells up to 20%
        // larger while dissolving.
        double dial = f.radius * (0.35 + 0.65 * SuperlightBrush.easeOut(f.appear))
                * (1.0 + 0.2 * f.dissolve);
        // Brightness factor: up to 0.8 higher during a strike and 0.3 higher while fully armed.
        float lit = 1.0F + 0.8F * f.strike + 0.3F * f.armed;
        double twelve = f.far;
        // The hand makes one full turn from the heading over the marking window; elapsed 0.25 puts
        // it a quarter turn on.
        double hand = twelve + (float) (Math.PI * 2) * f.elapsed;

        // Dial on the ground.
        b.groundCircle(b.glow, foot, dial, 0.035, pal.light(), 0.5F * a * lit);
        b.groundCircle(b.glow, foot, dial * 0.8, 0.016, pal.body(), 0.24F * a);
        SuperlightShapes.groundTicks(b, foot, dial * 0.97, 12, 3, dial * 0.2, dial * 0.11,
                twelve, f.age / 0.8, 0.028, pal.light(), pal.body(), 0.8F * a * lit);

        // A shaded wedge over the elapsed time, a faint one over the rest, and the hand.
        b.ring(b.matter, foot, SuperlightBrush.X, SuperlightBrush.Z, dial * 0.16, dial * 0.8, twelve, hand,
                pal.shade(), 0.22F * a, pal.shade(), 0.06F * a);
        // The shaded wedge above runs from twelve to the hand, covering the elapsed time. This
        // faint one runs from the hand to a full turn, covering what remains.
        b.ring(b.glow, foot, SuperlightBrush.X, SuperlightBrush.Z, dial * 0.16, dial * 0.8,
                hand, twelve + (float) (Math.PI * 2), pal.body(), 0.09F * a, pal.body(), 0.02F * a);
        // The hand's tip lies at 80% of the dial radius, where both wedges end.
        Vec3 tip = SuperlightBrush.ground(foot, dial * 0.8, hand);
        b.groundStrip(b.matter, foot, tip, dial * 0.1, 0.01, pal.shade(), 0.55F * a, pal.shade(), 0.3F * a);
        b.groundStrip(b.glow, foot, tip, 0.016, 0.004, pal.core(), 0.55F * a, pal.light(), 0.25F * a);

        // The strike ring starts at the dial radius and grows to 1.4 times it as the strike value
        // falls toward zero.
        if (f.strike > 0) {
            // Strike: an expanding ring and a beam down onto the head.
            b.groundCircle(b.glow, foot, dial * (1.0 + 0.4 * (1.0F - f.strike)), 0.05, pal.core(), 0.55F * f.strike * a);
            b.beam(f.head.m_82520_(0, 2.6, 0), f.head, 0.03, pal.core(), pal.body(), 0.8F * f.strike * a);
        }
        if (f.armed > 0.01F) {
            // While armed, a ring closes inward and fades every cycle.
            double lift = (f.time % 18.0) / 18.0;
            b.groundCircle(b.glow, foot, dial * (1.5 - 0.5 * lift), 0.02,
                    pal.alt(), 0.55F * f.armed * a * (float) (1.0 - lift));
        }

        // Clock emblem above the head, facing the camera.
        double s = 0.2 * f.legible;
        // The emblem's height and size scale with legible, so it stays readable at a distance.
        Vec3 face = f.head.m_82520_(0, 0.22 * f.legible, 0);
        Vec3[] q = b.billboard(face);
        // Uses the same elapsed angle as the ground hand.
        double az = (float) (Math.PI * 2) * f.elapsed;

        // A ring shrinking with the remaining time, four ticks and a hand.
        b.sprite(b.matter, face, s * 1.05, pal.shade(), 0.28F * a);
        b.sprite(b.glow, face, s * 1.25, pal.body(), 0.18F * a);
        // The bright arc runs from -1.5π to 0.5π minus az: a full turn at the start, shrinking to
        // nothing as elapsed reaches 1. The dim arc after it covers the part already used.
        b.circle(b.glow, face, q[0], q[1], s, 0.022 * f.legible, -(float) (Math.PI * 1.5),
                (float) (Math.PI * 0.5) - az, pal.light(), 0.9F * a * lit);
        b.circle(b.glow, face, q[0], q[1], s, 0.01 * f.legible, (float) (Math.PI * 0.5) - az,
                (float) (Math.PI * 0.5), pal.deep(), 0.4F * a);
        for (int i = 0; i < 4; i++) {
            double ang = (float) (Math.PI * 0.5) * i;
            b.line(b.glow, SuperlightBrush.onPlane(face, q, Math.cos(ang) * s * 0.7, Math.sin(ang) * s * 0.7),
                    SuperlightBrush.onPlane(face, q, Math.cos(ang) * s * 0.88, Math.sin(ang) * s * 0.88),
                    0.012 * f.legible, pal.light(), 0.7F * a);
        }
        // The emblem hand puts sine on the first plane coordinate and cosine on the second, so at
        // az 0 it points along the second billboard axis.
        Vec3 handTip = SuperlightBrush.onPlane(face, q, Math.sin(az) * s * 0.66, Math.cos(az) * s * 0.66);
        b.line(b.glow, face, handTip, 0.016 * f.legible, 0.005 * f.legible, pal.core(), 0.9F * a, pal.light(), 0.7F * a);
        b.sprite(b.glow, face, s * 0.16, pal.core(), 0.95F * a);
    }

    // endregion

    // region STAR_STRING

    static void drawStarString(SuperlightBrush b, Frame f) {
        SuperlightStyle.Palette pal = SuperlightStyle.palette(1);
        float a = f.presence;
        // The diamond grows from 62% to full size during the fade-in, swells up to 18% while
        // dissolving, and draws in by 8% when fully armed.
        double box = (0.62 + 0.38 * SuperlightBrush.easeOut(f.appear)) * (1.0 + 0.18 * f.dissolve)
                * (1.0 - 0.08 * f.armed);
        double top = f.feet.f_82480_ + f.h + 0.4;
        double bottom = f.feet.f_82480_ + 0.08;
        // Half extents of the diamond: half the clamped width plus 0.38 sideways, and half the
        // span from 0.08 above the feet to 0.4 above the clamped height.
        double hx = (f.w * 0.5 + 0.38) * box;
        double hy = (top - bottom) * 0.5 * box;
        Vec3 center = new Vec3(f.feet.f_82479_, (top + bottom) * 0.5, f.feet.f_82481_);

        // Four strings between the corner stars of a diamond around the body,
        // strung one after another and going slack as the time runs out.
        Vec3[] q = b.billboard(center);
        Vec3[] corner = new Vec3[] {
                SuperlightBrush.onPlane(center, q, 0, hy), SuperlightBrush.onPlane(center, q, hx, 0),
                SuperlightBrush.onPlane(center, q, 0, -hy), SuperlightBrush.onPlane(center, q, -hx, 0) };
        // Base sag is small. A strike and the dissolve both loosen the strings.
        double sag = 0.012 + 0.16 * f.strike + 0.12 * f.dissolve;
        for (int i = 0; i < 4; i++) {
            // Strings slacken in order. With elapsed 0.3, elapsed * 4 - i gives 1.2, 0.2, -0.8 and
            // -1.8, so stretch is 0, 0.8, 1 and 1: the first string is slack and the second has
            // started to go.
            float stretch = 1.0F - SuperlightBrush.clamp01((float) (f.elapsed * 4.0 - i));
            // Each string is strung in turn; its start is staggered by two ticks of age per
            // string.
            float strung = SuperlightBrush.easeOut(SuperlightBrush.span(f.age, 2.0 * i, 3.5));
            float alpha = a * (0.14F + 0.8F * stretch) * (1.0F + 0.25F * f.armed);
            // Slacker strings sag less and change colour below half stretch. A strike above 0.05
            // passes 3 instead of 1 to string.
            SuperlightShapes.string(b, corner[i], corner[(i + 1) % 4], sag * (0.4 + 0.6 * stretch),
                    f.time * 1.9 + i * 1.3, f.strike > 0.05F ? 3 : 1, 0.012 + 0.008 * f.strike,
                    stretch > 0.5F ? pal.light() : pal.deep(), pal.body(), alpha, 0.0F, strung);
        }
        if (f.armed > 0.01F) {
            // While armed, a smaller inner diamond.
            for (int i = 0; i < 4; i++) {
                // These corners are pulled 70% of the way toward the center.
                Vec3 from = center.m_82549_(corner[i].m_82546_(center).m_82490_(0.7));
                Vec3 to = center.m_82549_(corner[(i + 1) % 4].m_82546_(center).m_82490_(0.7));
                b.line(b.glow, from, to, 0.008, pal.alt(), 0.4F * f.armed * a);
            }
        }
        for (int i = 0; i < 4; i++) {
            // The top star is larger and scales fully with legible; the other stars scale with its
            // square root.
            double size = (i == 0 ? 0.075 : 0.055) * (i == 0 ? f.legible : Math.sqrt(f.legible))
                    * (1.0 + 0.6 * f.strike);
            b.star(corner[i], size, pal.core(), i == 0 ? pal.alt() : pal.light(),
                    a * (0.85F + 0.15F * f.armed), f.time * 0.03 + i);
        }
    }

    // endregion

    // region GOLDEN_CROW

    static void drawGoldenCrow(SuperlightBrush b, Frame f) {
        SuperlightStyle.Palette pal = SuperlightStyle.palette(2);
        float a = f.presence;
        double s = 0.2 * f.legible;
        Vec3 sunHigh = f.head.m_82520_(0, 0.46 * f.legible, 0);
        Vec3 sunLow = f.feet.m_82520_(0, 0.3, 0);
        // While appearing, the sun rises from 0.3 above the feet to its place above the head.
        // While dissolving, it sinks from that height to the head.
        Vec3 sun = f.dissolve > 0
                ? sunHigh.m_165921_(f.head, SuperlightBrush.easeIn(f.dissolve))
                : sunLow.m_165921_(sunHigh, SuperlightBrush.easeOut(f.appear));
        float lit = 1.0F + 0.9F * f.strike + 0.35F * f.armed;
        Vec3[] q = b.billboard(sun);

        // A ground seal under the target with flickering flames along its rim.
        Vec3 foot = f.feet.m_82520_(0, 0.06, 0);
        // The seal radius grows from half to the full mark radius during the fade-in.
        double sealR = f.radius * (0.5 + 0.5 * SuperlightBrush.easeOut(f.appear));
        b.groundCircle(b.glow, foot, sealR, 0.05, pal.body(), 0.32F * a * lit);
        b.groundDisc(b.glow, foot, sealR, pal.deep(), 0, 0.1F * a);
        // Fourteen flames are spaced evenly from the heading and creep slowly around. Each
        // flickers on its own sine phase, and lit lengthens them.
        for (int i = 0; i < 14; i++) {
            double ang = f.far + (float) (Math.PI * 2) * i / 14.0 + f.time * 0.012;
            float bank = 0.6F + 0.4F * Mth.m_14031_((float) (f.time * 0.45 + i * 2.1));
            Vec3 root = SuperlightBrush.ground(foot, sealR, ang);
            b.line(b.glow, root, root.m_82520_(0, (0.12 + 0.14 * bank) * lit, 0), 0.05, 0,
                    pal.light(), 0.5F * a * bank, pal.deep(), 0);
        }

        // Four feathers on each side of the sun, beating, and dimming one by one
        // as the time runs out.
        double shut = Math.sin(f.time * 0.2) * 0.2 + 0.25 * f.strike + 0.12 * f.armed;
        // shut rocks the feathers with a sine wave and folds them further during a strike or while
        // armed.
        for (int k = 0; k < 4; k++) {
            for (int side = -1; side <= 1; side += 2) {
                // Feathers go dark in pairs from the innermost: beat 0 is the +1 side of pair 0,
                // beat 1 its -1 side, up to beat 7. With elapsed 0.3, elapsed * 8 is 2.4, so beats
                // 0 and 1 are dark and beat 2 has caught 0.6.
                int beat = k * 2 + (side > 0 ? 0 : 1);
                float caught = 1.0F - SuperlightBrush.clamp01((float) (f.elapsed * 8.0 - beat));
                // Each outer pair is hinged 0.30 rad further round.
                double hinge = 0.12 + 0.30 * k + shut;
                Vec3 along = q[0].m_82490_(side * Math.cos(hinge)).m_82549_(q[1].m_82490_(Math.sin(hinge)));
                Vec3 across = q[0].m_82490_(-side * Math.sin(hinge)).m_82549_(q[1].m_82490_(Math.cos(hinge)));
                Vec3 root = SuperlightBrush.onPlane(sun, q, side * s * 0.62, s * 0.04);
                // Outer feathers are shorter, and all feathers grow from 35% to full reach during
                // the fade-in.
                double reach = s * (3.1 - 0.35 * k) * (0.35 + 0.65 * SuperlightBrush.easeOut(f.appear));
                int quill = caught > 0.5F ? pal.light() : pal.alt();
                int barb = caught > 0.5F ? pal.body() : pal.shade();
                // A wider dark layer in matter sits under a narrower glowing layer. Both switch to
                // shade colours once a feather's caught drops to 0.5 or below.
                SuperlightShapes.feather(b, b.matter, root, along.m_82490_(reach), across, s * 0.30,
                        caught > 0.5F ? pal.deep() : pal.shade(), caught > 0.5F ? pal.alt() : pal.shade(), 0.42F * a);
                SuperlightShapes.feather(b, b.glow, root, along.m_82490_(reach), across, s * 0.24,
                        quill, barb, a * (0.18F + 0.72F * caught) * lit);
            }
        }
        // Three legs below the sun.
        for (int leg = -1; leg <= 1; leg++) {
            // The legs spread slightly outward, from 0.55 to 1.05 sun sizes below the center.
            Vec3 upper = SuperlightBrush.onPlane(sun, q, leg * s * 0.24, -s * 0.55);
            Vec3 lower = SuperlightBrush.onPlane(sun, q, leg * s * 0.30, -s * 1.05);
            b.line(b.glow, upper, lower, s * 0.05, s * 0.02, pal.body(), 0.75F * a, pal.deep(), 0.4F * a);
        }

        // The sun: a dark seat, a wide halo, the body and a hot core.
        b.sprite(b.matter, sun, s * 0.95, pal.deep(), 0.5F * a);
        b.sprite(b.glow, sun, s * 2.2 * lit, pal.deep(), 0.16F * a);
        b.sprite(b.glow, sun, s * 1.2, pal.body(), 0.5F * a);
        b.sprite(b.glow, sun, s * 0.5, pal.core(), 0.9F * a);

        // Ten flickering rays turning slowly around the sun.
        for (int i = 0; i < 10; i++) {
            // Ten rays spaced a tenth of a turn apart turn slowly with time. Each one flickers in
            // length on its own phase.
            double swirl = f.time * 0.02 + (float) (Math.PI * 2) * i / 10.0;
            float bank = 0.55F + 0.45F * Mth.m_14031_((float) (f.time * 0.6 + i * 1.7));
            Vec3 candle = SuperlightBrush.onPlane(sun, q, Math.cos(swirl) * s * 0.75d, Math.sin(swirl) * s * 0.75d);
            Vec3 crest = SuperlightBrush.onPlane(sun, q,
                    Math.cos(swirl) * (s * (1.1 + 0.45 * bank * lit)), Math.sin(swirl) * (s * (1.1 + 0.45 * bank * lit)));
            b.line(b.glow, candle, crest, s * 0.08, 0.0, pal.light(), 0.6F * a, pal.body(), 0F);
        }

        if (f.strike > 0) {
            // The strike halo widens as the strike value decays toward zero.
            b.halo(b.glow, sun, s * 1.2, s * (1.6 + 2.2 * (1.0F - f.strike)),
                    pal.light(), 0.4F * f.strike * a, pal.body(), 0);
        }
    }

    // endregion

    // region PURPLE_POLARIS

    static void drawPurplePolaris(SuperlightBrush b, Frame f) {
        SuperlightStyle.Palette pal = SuperlightStyle.palette(3);
        float a = f.presence;
        float lit = 1.0F + 0.8F * f.strike + 0.3F * f.armed;
        double s = 0.2 * f.legible;
        // The pole star sits above the head at a height that scales with legible.
        Vec3 pole = f.head.m_82520_(0, 0.4 * f.legible, 0);
        Vec3[] q = b.billboard(pole);

        // Three orbits around a pole star above the head, alternating direction,
        // their arcs shortening with the remaining time; a strike spins them on.
        double[] radius = new double[] { s * 1.0, s * 1.45, s * 1.9 };
        // The rates alternate in sign, so the middle orbit turns the other way. Whirl is added
        // with the same sign, so a strike pushes each orbit along its own direction.
        double[] rate = new double[] { 0.035, -0.026, 0.019 };
        double[] arc = new double[] { 0.95, 1.0, 0.8 };
        for (int i = 0; i < 3; i++) {
            double phase = f.phase + i * 2.1 + f.time * rate[i] + f.whirl * Math.signum(rate[i]);
            // At remaining 1 an orbit's arc spans 1.85π times its arc factor, shrinking to 0.3π as
            // remaining reaches 0, and scaled by the fade-in.
            double sweep = (0.3 + 1.55 * f.remaining) * Math.PI * arc[i]
                    * SuperlightBrush.easeOut(f.appear);
            // Negating the second axis mirrors the orbit plane for the rings with a negative rate.
            Vec3 turn = rate[i] > 0 ? q[1] : q[1].m_82490_(-1);
            b.trail(b.glow, pole, q[0], turn, radius[i], 0.018 * f.legible,
                    phase, sweep, pal.light(), pal.deep(), 0.7F * a * lit);
            // A star rides at the head of each orbit, placed at its current phase angle.
            Vec3 star = pole.m_82549_(q[0].m_82490_(Math.cos(phase) * radius[i]))
                    .m_82549_(turn.m_82490_(Math.sin(phase) * radius[i]));
            b.sprite(b.glow, star, 0.035 * f.legible, pal.core(), 0.8F * a);
        }
        b.sprite(b.glow, pole, s * 1.5, pal.deep(), 0.22F * a);
        b.star(pole, 0.07 * f.legible * (1.0 + 0.6 * f.strike), pal.core(), pal.light(), a, f.time * 0.01);

        // Two arcs at the sides of the body, four stars on each, widening while armed.
        Vec3 center = f.feet.m_82520_(0, f.h * 0.5 + 0.1, 0);
        Vec3[] band = b.billboard(center);
        // The side arcs sit half a block outside the body and spread 15% wider while dissolving.
        double halfW = (f.w * 0.5 + 0.5) * (1.0 + 0.15 * f.dissolve);
        double halfH = (f.h * 0.5 + 0.35) * (1.0 + 0.15 * f.dissolve);
        // Half-angle of each side arc: 0.2π, growing to 0.34π when fully armed, and scaled by the
        // fade-in.
        double armed = (0.20 + 0.14 * f.armed) * Math.PI * SuperlightBrush.easeOut(f.appear);
        for (int side = 0; side < 2; side++) {
            // One arc is centred at angle 0 and the other at π.
            double centerAngle = side == 0 ? 0 : Math.PI;
            faceArc(b, center, band, halfW, halfH, centerAngle - armed, centerAngle + armed,
                    0.022, pal.body(), 0.55F * a * lit);
            faceArc(b, center, band, halfW, halfH, centerAngle - armed, centerAngle + armed,
                    0.07, pal.deep(), 0.12F * a);
            // a thinner arc just outside
            faceArc(b, center, band, halfW + 0.09, halfH + 0.09, centerAngle - armed * 0.85,
                    centerAngle + armed * 0.85, 0.014, pal.deep(), 0.4F * a);
            for (int i = 0; i < 4; i++) {
                // The four stars sit evenly from one end of the arc to the other, at fractions 0,
                // 1/3, 2/3 and 1.
                double ang = Mth.m_14139_((double) i / (4 - 1),
                        centerAngle - armed, centerAngle + armed);
                Vec3 at = SuperlightBrush.onPlane(center, band, Math.cos(ang) * halfW, Math.sin(ang) * halfH);
                b.star(at, 0.045 * Math.sqrt(f.legible), pal.core(), pal.light(),
                        a * (0.75F + 0.25F * f.strike), f.time * 0.05 + i + side);
            }
        }

        if (f.strike > 0) {
            b.beam(pole, f.head, 0.022, pal.core(), pal.body(), 0.8F * f.strike * a);
        }
    }

    // endregion

    // region IMPERIAL_CHARIOT

    static void drawImperialChariot(SuperlightBrush b, Frame f) {
        SuperlightStyle.Palette pal = SuperlightStyle.palette(4);
        float a = f.presence;
        float lit = 1.0F + 0.8F * f.strike + 0.3F * f.armed;
        double s = 0.36 * f.legible;
        // The Big Dipper above the head: its stars light up one after another
        // and go out one by one as the time runs out.
        Vec3 emblem = f.head.m_82520_(0, 0.55 * f.legible, 0);
        // Holds seven per-star brightness values plus an eighth entry that is also passed to
        // dipper.
        float[] litBeam = new float[8];
        for (int i = 0; i < 7; i++) {
            float fill = SuperlightBrush.smooth(SuperlightBrush.span(f.age, 1.3 * i, 2.5));
            // Stars go out starting from the last. With elapsed 0.5, elapsed * 7 is 3.5, so stars
            // 4 to 6 are drained and star 3 is half drained.
            float drain = 1.0F - SuperlightBrush.clamp01((float) (f.elapsed * 7.0 - (6 - i)));
            // A drained star keeps 16% of its brightness instead of vanishing.
            litBeam[i] = a * fill * (0.16F + 0.84F * drain) * lit;
        }
        // The eighth entry is 80% of the sixth star's value.
        litBeam[7] = litBeam[5] * 0.8F;
        // A quarter turn clockwise over the marking window, with a slight sway.
        double heaven = -(float) (Math.PI * 0.5) * f.elapsed
                + Math.sin(f.time * 0.03) * 0.03;
        // heaven reaches -π/2 at the end of the window, plus a sway of at most 0.03 rad.
        SuperlightShapes.dipper(b, emblem, s, heaven, litBeam, 1.0F, pal,
                0.05 * f.legible, f.time * 0.02);
        if (f.strike > 0) {
            b.beam(emblem, f.head, 0.026, pal.core(), pal.alt(), 0.85F * f.strike * a);
            b.halo(b.glow, emblem, s * 0.5, s * (0.8 + 1.4 * (1.0F - f.strike)),
                    pal.light(), 0.35F * f.strike * a, pal.alt(), 0);
        }

        // A tilted ring around the body facing the camera, turning upright while armed.
        Vec3 toward = f.center.m_82546_(f.brushCamera);
        Vec3[] aim = SuperlightShapes.groundBasis(toward);
        Vec3 plane = aim[1];
        // seen blends the first basis vector into straight up in proportion to armed.
        Vec3 seen = aim[0].m_82490_(1.0 - f.armed).m_82549_(SuperlightBrush.UP.m_82490_(f.armed));
        // If the blend collapses to near zero length, UP is used instead of normalising it.
        seen = seen.m_82556_() < 1.0E-6 ? SuperlightBrush.UP : seen.m_82541_();
        // When disarmed, across is tilted 0.31 rad about the first basis vector; when fully armed
        // there is no tilt.
        Vec3 across = SuperlightBrush.rotate(plane, aim[0], 0.31 * (1.0 - f.armed));
        // Removing the component of seen that lies along across leaves a unit vector perpendicular
        // to it, so across and disc span the ring's plane.
        Vec3 disc = seen.m_82546_(across.m_82490_(seen.m_82526_(across))).m_82541_();
        // The ring grows with the fade-in, shrinks by up to 60% while dissolving, and widens by
        // 25% when armed.
        double diameter = f.radius * SuperlightBrush.easeOut(f.appear)
                * (1.0 - 0.6 * f.dissolve) * (1.0 + 0.25 * f.armed);

        // Two half rings with gaps that close while armed, and two orbiting diamonds.
        double held = 0.21 * (1.0 - f.armed);
        // Each half ring has a 0.21 rad gap at both ends; the gaps close completely when armed
        // reaches 1.
        b.circle(b.glow, f.center, across, disc, diameter, 0.02,
                held, Math.PI - held, pal.alt(), 0.5F * a * lit);
        b.circle(b.glow, f.center, across, disc, diameter, 0.02,
                Math.PI + held, (float) (Math.PI * 2) - held, pal.alt(), 0.5F * a * lit);
        // roll takes twice the whirl, so a strike sends the diamonds around faster than the time
        // term alone would.
        double roll = f.phase + f.time * 0.09 + f.whirl * 2.0;
        for (int i = 0; i < 2; i++) {
            // The two diamonds stay half a turn apart; the second is drawn at 75% alpha.
            double shard = roll + Math.PI * i;
            Vec3 car = f.center.m_82549_(across.m_82490_(Math.cos(shard) * diameter))
                    .m_82549_(disc.m_82490_(Math.sin(shard) * diameter));
            SuperlightShapes.diamond(b, car, 0.075, pal.core(), pal.light(), a * (i == 0 ? 1.0F : 0.75F));
        }
        if (f.armed > 0.01F) {
            // While armed: a full ring and four inward ticks.
            b.circle(b.glow, f.center, across, disc, diameter, 0.05,
                    pal.light(), 0.22F * f.armed * a);
            for (int i = 0; i < 4; i++) {
                double rim = (float) (Math.PI * 0.5) * i;
                Vec3 axis = across.m_82490_(Math.cos(rim)).m_82549_(disc.m_82490_(Math.sin(rim)));
                b.line(b.glow, f.center.m_82549_(axis.m_82490_(diameter * 0.72)),
                        f.center.m_82549_(axis.m_82490_(diameter * 0.92)),
                        0.018, pal.light(), 0.7F * f.armed * a);
            }
        }

        // Four diamonds on a ring around the feet.
        Vec3 base = f.feet.m_82520_(0, 0.04, 0);
        // The foot ring sits slightly outside the mark radius and grows with the fade-in.
        double orbit = f.radius * 1.08 * SuperlightBrush.easeOut(f.appear);
        b.groundCircle(b.glow, base, orbit, 0.02, pal.body(), 0.26F * a);
        for (int i = 0; i < 4; i++) {
            // The four diamonds sit at the diagonals of the heading: an eighth of a turn off it,
            // then a quarter turn apart.
            Vec3 point = SuperlightBrush.ground(base, orbit, f.far + Math.PI * 0.25 + (float) (Math.PI * 0.5) * i)
                    .m_82520_(0, 0.05, 0);
            SuperlightShapes.diamond(b, point, 0.06, pal.light(), pal.body(), 0.6F * a);
        }
    }

    // endregion

    // region SELF

    private static void drawOnSelf(SuperlightBrush b, Frame f, SuperlightStyle.Palette pal) {
        float a = f.presence;
        Vec3 foot = f.feet.m_82520_(0, 0.05, 0);
        double ring = 0.75;
        // The ring radius is fixed and does not depend on the target's size. The arc that follows
        // runs from the heading through 2π times remaining, half a circle at remaining 0.5.
        b.groundCircle(b.glow, foot, ring, 0.03, pal.deep(), 0.35F * a);
        // Arc showing the remaining time.
        b.circle(b.glow, foot, SuperlightBrush.X, SuperlightBrush.Z, ring, 0.04, f.far,
                f.far + (float) (Math.PI * 2) * f.remaining,
                pal.light(), (0.55F + 0.35F * f.strike) * a);
        // Four radial strips at quarter turns from the heading cross the ring, from 0.12 outside
        // it to 0.1 inside.
        for (int i = 0; i < 4; i++) {
            double ang = f.far + (float) (Math.PI * 0.5) * i;
            b.groundStrip(b.glow, SuperlightBrush.ground(foot, ring + 0.12, ang),
                    SuperlightBrush.ground(foot, ring - 0.1, ang), 0.03, 0.01, pal.light(), 0.6F * a, pal.body(), 0.2F * a);
        }
    }

    // endregion

    private static void faceArc(SuperlightBrush brush, Vec3 center, Vec3[] face, double rx, double ry,
                                double from, double to, double weight, int rgb, float alpha) {
        // Skips near-invisible arcs and empty or reversed angle ranges.
        if (alpha <= 0.003F || to <= from) return;
        // The point count grows with arc length times the larger radius, with the segment count
        // clamped to 4..48. For example, 1.257 rad at radius 0.8 gives ceil(6.03) = 7 segments, so
        // 8 points.
        int steps = Mth.m_14045_((int) Math.ceil((to - from) * Math.max(rx, ry) * 6.0), 4, 48) + 1;
        Vec3[] points = new Vec3[steps];
        float[] weights = new float[steps];
        float[] alphas = new float[steps];
        int[] rgbs = new int[steps];
        for (int i = 0; i < steps; i++) {
            double angle = Mth.m_14139_(i / (double) (steps - 1), from, to);
            points[i] = SuperlightBrush.onPlane(center, face,
                    Math.cos(angle) * rx, Math.sin(angle) * ry);
            weights[i] = (float) weight;
            alphas[i] = alpha;
            rgbs[i] = rgb;
        }
        // Every point gets the same width, alpha and colour, so the ribbon is drawn uniformly
        // along the ellipse.
        brush.ribbon(brush.glow, points, steps, weights, alphas, rgbs);
    }

    // endregion
}
