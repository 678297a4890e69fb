/*
 * Keeps and draws the client-only effects for a teleport-like passage. Packets either place a
 * waiting anchor or record a passage from a start point to an end point. Both live in static
 * state: two anchor slots and a capped list of passages. tick() ages them out once per game tick,
 * and render() draws them every frame, with a different shape set for each style that
 * SuperlightAppearanceResolver.passageStyle picks from the profile. teleport() also closes the
 * local player's anchor, spawns one-off motes and plays a sound. render() expects its time on the
 * same clock as the now values passed to anchor, teleport and tick, so that age is time minus
 * born.
 */
package com.example.mymod.Superlight.client;

import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.networking.SuperlightVisualPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * All fields are static, so the whole client shares one set of anchors and passages; clearAll() is
 * the only reset apart from natural expiry.
 */
final class SuperlightPassages {

    /**
     * Ticks a kind-0 passage stays in PASSAGES after it is born. renderPassage also uses it to
     * time the destination ring, whose fade input runs from 0 at age 13 to 1 at age 26.
     */
    private static final double PASSAGE_LIFE = 26.0D;
    /**
     * The same lifetime for kind-1 passages (the airbridge variant), which is shorter, so their
     * ring fade input runs from age 8 to age 16.
     */
    private static final double RETURN_LIFE = 16.0D;
    /**
     * Length of the fade-out window after an anchor ends. tick() keeps the anchor for this long,
     * and renderAnchor ramps out from 0 to 1 across the same span.
     */
    private static final double ANCHOR_OUT_TICKS = 6.0D;
    /**
     * Squared so it compares directly with squared distances without a square root; it equals a
     * 160-block radius around the camera.
     */
    private static final double MAX_DISTANCE_SQR = 160.0D * 160.0D;

    /**
     * One slot per kind (index 0 and 1). A new anchor of the same kind replaces the old one at
     * once, with no fade-out.
     */
    private static final Anchor[] ANCHORS = new Anchor[2];
    /**
     * Kept in insertion order, so index 0 is always the oldest entry; teleport relies on this when
     * it trims the list.
     */
    private static final List<Passage> PASSAGES = new ArrayList<>();

    private SuperlightPassages() {}

    /**
     * The kind is limited to 0 or 1 so it can index ANCHORS. The packet seed is reused as the
     * lifetime in ticks, bounded to 10..200: seed 5 gives 10, seed 500 gives 200, seed 60 stays
     * 60.
     */
    static void anchor(SuperlightVisualPacket packet, long now) {
        int kind = Mth.m_14045_(packet.extra(), 0, 1);
        ANCHORS[kind] = new Anchor(kind, packet.start(), packet.profile(), now, Math.max(10L, Math.min(200L, packet.seed())));
    }

    /**
     * Ends the anchor only if it is still live, so a second call does not restart its fade. It
     * does not set used, so renderAnchor expands such an anchor as it fades instead of shrinking
     * it.
     */
    static void clearAnchor(int kind, long now) {
        Anchor current = ANCHORS[Mth.m_14045_(kind, 0, 1)];
        if (current != null && current.endedAt < 0.0D) {
            current.endedAt = now;
        }
    }

    /**
     * Any extra value other than 1 maps to kind 0 here. Only a packet owned by the local player
     * closes the matching anchor and marks it used, so another player's teleport never consumes
     * this client's anchor. The passage itself is recorded for every owner.
     */
    static void teleport(ClientLevel level, SuperlightVisualPacket packet, long now) {
        int kind = packet.extra() == 1 ? 1 : 0;
        Minecraft minecraft = Minecraft.m_91087_();
        // False when there is no local player, so the anchor is then left untouched.
        boolean local =
                minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(packet.ownerId());
        if (local) {
            Anchor current = ANCHORS[kind];
            if (current != null && current.endedAt < 0.0D) {
                current.endedAt = now;
                current.used = true;
            }
        }
        Passage passage = new Passage(
                packet.ownerId(), packet.start(), packet.end(), packet.profile(), packet.seed(), kind, now
        );
        PASSAGES.add(passage);
        // Called after every add, so the list never grows past 24. With 25 entries the oldest one
        // at index 0 is dropped.
        if (PASSAGES.size() > 24) {
            PASSAGES.remove(0);
        }
        int style = SuperlightAppearanceResolver.passageStyle(packet.profile());
        spawnPassageMotes(style, passage);
        // The sound plays at the destination, at half the volume for kind 1 (0.4 against 0.8);
        // playFamily may scale it further by style.
        playFamily(level, packet.end(), style, kind == 1 ? 0.4F : 0.8F);
    }

    /**
     * Anchors that have ended but are still fading keep their slot until tick() clears it, so they
     * still count as busy here.
     */
    static boolean idle() {
        return ANCHORS[0] == null && ANCHORS[1] == null && PASSAGES.isEmpty();
    }

    static void clearAll() {
        ANCHORS[0] = null;
        ANCHORS[1] = null;
        PASSAGES.clear();
    }

    /**
     * For each anchor slot, tick() ends the anchor when its lifetime runs out and clears it after
     * the fade window. For style 2 it also emits ambient motes. Passages are then pruned by age.
     */
    static void tick(Minecraft minecraft, ClientLevel level, long now) {
        for (int index = 0; index < 2; index++) {
            Anchor anchor = ANCHORS[index];
            if (anchor == null) {
                continue;
            }
            // Example: born 100 with life 40 gives endedAt 140 at now 140; the slot is then
            // cleared at now 147.
            if (anchor.endedAt < 0.0D && now - anchor.born >= anchor.life) {
                anchor.endedAt = now;
            }
            // The strict comparison keeps the anchor through now - endedAt == 6, so render still
            // sees out reach 1 before the anchor disappears.
            if (anchor.endedAt >= 0.0D && now - anchor.endedAt > ANCHOR_OUT_TICKS) {
                ANCHORS[index] = null;
                continue;
            }
            // Motes appear only while the anchor is live, for style 2, and when the age is a
            // multiple of 4. This depends on tick seeing every tick value; a skipped now can miss
            // a multiple.
            if (anchor.endedAt < 0.0D
                    && SuperlightAppearanceResolver.passageStyle(anchor.profile) == 2
                    && (now - anchor.born) % 4L == 0L) {
                SuperlightStyle.Palette palette = SuperlightStyle.palette(2);
                // The angle comes from hashing born together with the current tick, so successive
                // motes land at different points on a 0.30 radius ring around the anchor.
                double angle = SuperlightBrush.hash(anchor.born, (int) now) * 6.2831855F;
                Vec3 spawn = SuperlightBrush.ground(anchor.pos.m_82520_(0.0D, 0.05D, 0.0D), 0.30D, angle);
                SuperlightMotes.spawn(0, spawn, new Vec3(0.0D, 0.04D, 0.0D),
                        0.05F, 0.012F, palette.body(), 0.75F, 18)
                        .fadeTo(palette.alt())
                        .physics(0.97F, 0.001F)
                        .flicker(0.4F);
            }
        }
        // Example: a kind-0 passage born at 200 survives up to now 226 and is removed at 227; a
        // kind-1 passage born at 200 is removed at 217.
        PASSAGES.removeIf(
                passage -> now - passage.born > (passage.kind == 1 ? RETURN_LIFE : PASSAGE_LIFE)
        );
    }

    /**
     * Anchors are culled at or beyond 160 blocks from the camera. A passage is skipped only when
     * both of its ends are farther away, so a long passage with one end in range still draws.
     */
    static void render(SuperlightBrush brush, Minecraft minecraft, ClientLevel level, double time, float partialTick) {
        for (Anchor anchor : ANCHORS) {
            if (anchor == null || anchor.pos.m_82557_(brush.camera()) >= MAX_DISTANCE_SQR) {
                continue;
            }
            renderAnchor(brush, anchor, time);
        }
        // Whether the camera is in first-person view; combined with ownership to mark passages
        // seen from their own traveller's eyes.
        boolean firstPerson = minecraft.f_91066_.m_92176_().m_90612_();
        // With no local player, self is null, equals(null) is false, and no passage counts as
        // mine.
        UUID self = minecraft.f_91074_ == null ? null : minecraft.f_91074_.m_20148_();
        for (Passage passage : PASSAGES) {
            if (passage.start.m_82557_(brush.camera()) > MAX_DISTANCE_SQR
                    && passage.end.m_82557_(brush.camera()) > MAX_DISTANCE_SQR) {
                continue;
            }
            boolean mine = firstPerson && passage.owner.equals(self);
            renderPassage(brush, passage, time - (double) passage.born, mine);
        }
    }

    /**
     * Draws one anchor. alpha multiplies the fade-in, the inverse of the fade-out, and a 0.72
     * dimming for airbridges. fill is the share of the lifetime still left, and each style turns
     * it into a draining gauge. scale is 1.2 while live, then grows or shrinks once the anchor has
     * ended.
     */
    static void renderAnchor(SuperlightBrush brush, Anchor anchor, double time) {
        double age = time - (double) anchor.born;
        float in = SuperlightBrush.smooth((float) (age / 4.0D));
        // Stays 0 while the anchor is live. Example: ended at 140 and drawn at time 143 gives out
        // = 3/6 = 0.5.
        float out = anchor.endedAt < 0.0D ? 0.0F : SuperlightBrush.clamp01((float) ((time - anchor.endedAt) / ANCHOR_OUT_TICKS));
        // While live this uses the current age; once ended it uses endedAt - born, which freezes
        // the gauge. Example: life 40 at age 10 gives fill 1 - 10/40 = 0.75.
        float fill = SuperlightBrush.clamp01((float) (1.0D - (anchor.endedAt < 0.0D ? age : (anchor.endedAt - anchor.born)) / (double) anchor.life));
        boolean airbridge = anchor.kind == 1;
        float alpha = in * (1.0F - SuperlightBrush.smooth(out)) * (airbridge ? 0.72F : 1.0F);
        // Skips every draw call once the anchor is effectively invisible.
        if (alpha <= 0.003F) {
            return;
        }
        // A used anchor shrinks by 0.85 times easeIn(out) as it fades, while an unused one swells
        // by up to 15%. Example: unused with out 0.5 gives 1.2 × 1.075 = 1.29.
        double scale = 1.2D * (anchor.used ? 1.0D - 0.85D * SuperlightBrush.easeIn(out) : 1.0D + 0.15D * out);
        // Gives a brief flash above a consumed anchor, with size and alpha both falling as 1 - out
        // until out reaches 0.6.
        if (anchor.used && out < 0.6F) {
            SuperlightStyle.Palette palette = SuperlightStyle.palette(SuperlightAppearanceResolver.passageStyle(anchor.profile));
            brush.sprite(brush.glow, anchor.pos.m_82520_(0.0D, 0.6D, 0.0D), 0.9D * (double) (1.0F - out), palette.core(), 0.6F * (1.0F - out));
        }
        // Airbridge anchors sit slightly above the position and ground anchors slightly below it.
        Vec3 c = anchor.pos.m_82520_(0.0D, airbridge ? 0.04D : -0.06D, 0.0D);
        // Oscillates between 0 and 1; here it only drives the breathing radius of the airbridge
        // circle.
        double pulse = 0.5D + 0.5D * Math.sin(time * 0.30D);
        int style = SuperlightAppearanceResolver.passageStyle(anchor.profile);
        SuperlightStyle.Palette palette = SuperlightStyle.palette(style);

        // The extra column and circle for airbridges are drawn first, under the style shape.
        if (airbridge) {
            brush.line(brush.glow, c, c.m_82520_(0.0D, 1.9D, 0.0D), 0.28D * scale, palette.deep(), 0.08F * alpha);
            brush.groundCircle(brush.glow, c, (0.75D + 0.10D * pulse) * scale, 0.025D, palette.alt(), 0.35F * alpha);
        }

        // Styles 1 to 4 have their own shapes; any other style value uses the default dial.
        switch (style) {
            case 1 -> {
                Vec3 top = c.m_82520_(0.0D, 2.1D * scale, 0.0D);
                SuperlightShapes.string(brush, c.m_82520_(0.0D, 0.05D, 0.0D), top, 0.03D, time * 1.2D, 2, 0.011D,
                        palette.light(), palette.body(), alpha * 0.85F, 0.0F, 0.25F + 0.75F * fill);
                brush.star(top, 0.080D * scale, palette.core(), palette.alt(), alpha * fill + alpha * 0.20F, time * 0.04D);
                brush.star(c.m_82520_(0.0D, 0.06D, 0.0D), 0.060D * scale, palette.core(), palette.light(), alpha, time * 0.04D + 1.0D);
                // Six knots sit around the base, and the first ceil(fill × 6) are lit: fill 0.5
                // lights 3 at 0.9, while fill 0.75 lights ceil(4.5) = 5. The rest stay at 0.20.
                for (int index = 0; index < 6; index++) {
                    double angle = 6.2831855F * (double) index / 6.0D + time * 0.01D;
                    Vec3 knot = SuperlightBrush.ground(c.m_82520_(0.0D, 0.04D, 0.0D), 0.42D * scale, angle);
                    brush.sprite(brush.glow, knot, 0.05D, palette.light(),
                            alpha * (index < (int) Math.ceil(fill * 6.0D) ? 0.9F : 0.20F));
                }
            }
            case 2 -> {
                // The pool radius shrinks with the square root of fill, floored at 0.15. fill 1
                // gives 0.45 × scale, and any fill below 0.15 holds it near 0.174 × scale.
                double pool = 0.45D * Math.sqrt(Math.max(0.15F, fill)) * scale;
                brush.groundDisc(brush.glow, c.m_82520_(0.0D, 0.04D, 0.0D), pool, palette.body(), 0.45F * alpha, 0.0F);
                brush.groundCircle(brush.glow, c.m_82520_(0.0D, 0.05D, 0.0D), pool, 0.04D, palette.light(), 0.6F * alpha);
                for (int index = 0; index < 9; index++) {
                    double angle = 6.2831855F * (double) index / 9.0D + time * 0.02D;
                    // Sine values lie in -1..1, so flicker stays between 0.2 and 1.0 and sets both
                    // the height and the alpha of each flame.
                    float flicker = 0.6F + 0.4F * Mth.m_14031_((float) (time * 0.5D + (double) index * 2.3D));
                    Vec3 foot = SuperlightBrush.ground(c.m_82520_(0.0D, 0.05D, 0.0D), pool, angle);
                    brush.line(brush.glow, foot, foot.m_82520_(0.0D, 0.25D * (double) flicker * scale, 0.0D),
                            0.06D, 0.0D, palette.light(), 0.6F * alpha * flicker, palette.deep(), 0.0F);
                }
                brush.sprite(brush.glow, c.m_82520_(0.0D, 0.9D, 0.0D), 0.18D * scale, palette.core(), 0.7F * alpha);
                brush.line(brush.glow, c.m_82520_(0.0D, 0.1D, 0.0D), c.m_82520_(0.0D, 1.6D * scale, 0.0D),
                        0.035D, 0.0D, palette.body(), 0.35F * alpha, palette.body(), 0.0F);
            }
            case 3 -> {
                Vec3 top = c.m_82520_(0.0D, 1.5D * scale, 0.0D);
                brush.star(top, 0.080D * scale, palette.core(), palette.light(), alpha, time * 0.02D);
                brush.line(brush.glow, c.m_82520_(0.0D, 0.05D, 0.0D), top, 0.008D, palette.body(), 0.30F * alpha);
                double[] radius = {0.32D, 0.52D};
                // Two trails turn in opposite directions. Each sweeps (0.25 + 1.5 × fill) × π,
                // about 1.75π when full and 0.25π when drained.
                for (int index = 0; index < 2; index++) {
                    double angle = time * (index == 0 ? 0.08D : -0.06D) + (double) index * 2.0D;
                    brush.trail(brush.glow, c.m_82520_(0.0D, 0.05D, 0.0D), SuperlightBrush.X,
                            index == 0 ? SuperlightBrush.Z : SuperlightBrush.Z.m_82490_(-1.0D),
                            radius[index] * scale, 0.020D, angle,
                            (0.25D + 1.5D * fill) * 3.141592653589793D, palette.light(), palette.deep(), 0.8F * alpha);
                }
            }
            case 4 -> {
                Vec3 top = c.m_82520_(0.0D, 1.75D * scale, 0.0D);
                // Stars dim from index 6 down to index 0, each over one seventh of the lifetime,
                // from full alpha to 0.18 of it. Example: fill 0.5 gives index 2 and below at
                // full, index 3 at 0.59, and indices 4 to 6 at 0.18.
                float[] dipper = new float[8];
                for (int index = 0; index < 7; index++) {
                    dipper[index] = alpha * (0.18F + 0.82F * (1.0F - SuperlightBrush.clamp01((1.0F - fill) * 7.0F - (6 - index))));
                }
                // The eighth entry is not driven by fill; it follows star 5 at 80%.
                dipper[7] = dipper[5] * 0.8F;
                SuperlightShapes.dipper(brush, top, 0.22D * scale, -1.09D, dipper, 1.0F, palette, 0.045D, time * 0.03D);
                Vec3 disc = c.m_82520_(0.0D, 0.05D, 0.0D);
                brush.groundCircle(brush.glow, disc, 0.45D * scale, 0.020D, palette.alt(), 0.55F * alpha);
                // Two diamonds half a turn apart orbit the disc at 0.12 radians per unit of time.
                for (int pair = 0; pair < 2; pair++) {
                    double angle = time * 0.12D + 3.141592653589793D * (double) pair;
                    Vec3 seat = SuperlightBrush.ground(disc, 0.45D * scale, angle).m_82520_(0.0D, 0.04D, 0.0D);
                    SuperlightShapes.diamond(brush, seat, 0.05D, palette.core(), palette.light(), alpha);
                }
            }
            default -> {
                Vec3 disc = c.m_82520_(0.0D, 0.05D, 0.0D);
                double radius = 0.5D * scale;
                brush.groundCircle(brush.glow, disc, radius, 0.025D, palette.light(), 0.7F * alpha);
                SuperlightShapes.groundTicks(brush, disc, radius, 12, 3,
                        0.12D, 0.06D, 0.0D, 12.0D, 0.022D,
                        palette.light(), palette.body(), 0.8F * alpha);
                // At fill 1 the sweep is -π/2, equal to the ring's start angle; it gains a full
                // turn as fill drains. Example: fill 0.75 gives a sweep of 0. The strip below
                // points at the same sweep angle, like a hand.
                double sweep = 6.2831855F * (1.0F - fill) - 1.5707964F;
                brush.ring(brush.matter, disc, SuperlightBrush.X, SuperlightBrush.Z, 0.05D,
                        radius * 0.85D, -1.5707963705062866D, sweep, palette.shade(), 0.28F * alpha, palette.shade(), 0.10F * alpha);
                brush.groundStrip(brush.glow, disc, SuperlightBrush.ground(disc, radius * 0.85D, sweep),
                        0.018D, 0.004D, palette.core(), 0.7F * alpha, palette.light(), 0.4F * alpha);
                brush.line(brush.glow, disc, disc.m_82520_(0.0D, 1.3D * scale, 0.0D), 0.020D, 0.004D,
                        palette.light(), 0.65F * alpha, palette.body(), 0.15F * alpha);
                brush.glint(brush.glow, disc.m_82520_(0.0D, 1.3D * scale, 0.0D), 0.14D, 4, 0.0D, palette.core(), 0.6F * alpha);
            }
        }
    }

    /**
     * Both ends are raised one block. head and tail are fractions along the start-to-end axis
     * between which the path shows. pathAlpha fades the path after about five ticks, grow widens
     * the destination ring, and ringAlpha fades it over the second half of the lifetime. drawIn
     * fades the marker at the start point.
     */
    static void renderPassage(SuperlightBrush brush, Passage passage, double age, boolean firstPerson) {
        int style = SuperlightAppearanceResolver.passageStyle(passage.profile);
        SuperlightStyle.Palette palette = SuperlightStyle.palette(style);
        boolean airbridge = passage.kind == 1;
        double life = airbridge ? RETURN_LIFE : PASSAGE_LIFE;
        Vec3 start = passage.start.m_82520_(0.0D, 1.0D, 0.0D);
        Vec3 end = passage.end.m_82520_(0.0D, 1.0D, 0.0D);
        Vec3 axis = end.m_82546_(start);
        double length = axis.m_82553_();
        // The fallback axis avoids dividing by a near-zero length when start and end coincide.
        Vec3 forward = length < 1.0E-4D ? SuperlightBrush.Z : axis.m_82490_(1.0D / length);
        float head = SuperlightBrush.easeOut((float) (age / 1.2D));
        float tail = SuperlightBrush.smooth((float) ((age - 2.0D) / 6.0D));
        float pathAlpha = 1.0F - SuperlightBrush.smooth((float) ((age - 5.0D) / 4.0D));
        // Seen by the traveller in first person, the path stops 2 blocks short of the end so it
        // does not sit in their face. Length 10 gives 0.8, any length up to 2 gives 0, and lengths
        // of 0.5 or less keep 1.
        float reach = firstPerson && length > 0.5D ? (float) Math.max(0.0D, 1.0D - 2.0D / length) : 1.0F;
        float visibleHead = Math.min(head, reach);
        float drawIn = 1.0F - SuperlightBrush.smooth((float) (age / 12.0D));
        double baseRadius = airbridge ? 1.3D : 4.0D;
        float grow = SuperlightBrush.easeOut((float) (age / 4.0D));
        // The fade input is negative before half the lifetime, reaches 0 at half, and reaches 1 at
        // the full lifetime: ages 13 and 26 for kind 0.
        float ringAlpha = 1.0F - SuperlightBrush.smooth((float) ((age - life * 0.5D) / (life * 0.5D)));
        Vec3 ringCenter = passage.end.m_82520_(0.0D, 0.06D, 0.0D);
        Vec3 ringBase = passage.start.m_82520_(0.0D, 0.06D, 0.0D);
        Vec3[] basis = SuperlightShapes.groundBasis(forward);

        switch (style) {
            case 1 -> {
                // Sag scales with path length up to a cap of 0.9 (length 10 gives 0.4) and decays
                // as exp(-0.2 × age), so the string tightens over time.
                double sag = Math.min(0.9D, length * 0.04D) * Math.exp(-age * 0.20D);
                SuperlightShapes.string(brush, start, end, sag, age * 2.4D, 3, 0.016D,
                        palette.light(), palette.body(), pathAlpha, tail, visibleHead);
                brush.star(ringBase.m_82520_(0.0D, 1.0D, 0.0D), 0.10D, palette.core(), palette.light(),
                        drawIn, age * 0.1D);
                SuperlightShapes.string(brush, ringBase, ringBase.m_82520_(0.0D, 2.0D, 0.0D), 0.10D * drawIn,
                        age * 3.0D, 2, 0.012D, palette.light(), palette.body(), drawIn * 0.8F, 0.0F, 1.0F);
                Vec3[] nodes = new Vec3[8];
                for (int node = 0; node < 8; node++) {
                    // atan2(z, x) gives the heading of travel on the ground plane, so node 0 lines
                    // up with the direction of travel and the other seven follow at 45-degree
                    // steps.
                    double angle = Math.atan2(forward.f_82481_, forward.f_82479_) + 6.2831855F * (double) node / 8.0D;
                    nodes[node] = SuperlightBrush.ground(ringCenter, baseRadius * grow, angle);
                }
                for (int node = 0; node < 8; node++) {
                    // Each node reveals 0.45 later than the one before, so the ring closes around
                    // itself over a few ticks.
                    float reveal = SuperlightBrush.smooth((float) ((age - node * 0.45D) / 1.2D));
                    SuperlightShapes.string(brush, nodes[node], nodes[(node + 1) % 8],
                            0.12D * Math.exp(-age * 0.25D), age * 2.8D + node, 1, 0.012D,
                            palette.light(), palette.body(), ringAlpha * reveal * 0.85F, 0.0F, 1.0F);
                    brush.star(nodes[node].m_82520_(0.0D, 0.05D, 0.0D), 0.08D, palette.core(),
                            node % 2 == 0 ? palette.alt() : palette.light(), ringAlpha * reveal, age * 0.1D + node);
                }
                // The centre star sits at the traveller's own feet, so it is hidden in their
                // first-person view.
                if (!firstPerson) {
                    brush.star(ringCenter.m_82520_(0.0D, 0.10D, 0.0D), 0.12D, palette.core(),
                            palette.light(), ringAlpha, age * 0.1D);
                }
            }
            case 2 -> {
                // Two lines cover the same tail-to-head span: a wide soft one under a thin bright
                // one.
                brush.line(brush.glow, start.m_82549_(axis.m_82490_(tail)), start.m_82549_(axis.m_82490_(visibleHead)),
                        0.12D, 0.36D, palette.deep(), 0.18F * pathAlpha, palette.body(), 0.4F * pathAlpha);
                brush.line(brush.glow, start.m_82549_(axis.m_82490_(tail)), start.m_82549_(axis.m_82490_(visibleHead)),
                        0.030D, 0.08D, palette.light(), 0.6F * pathAlpha, palette.core(), 0.9F * pathAlpha);
                brush.sprite(brush.glow, ringBase.m_82520_(0.0D, 1.0D, 0.0D), 0.9D * (double) drawIn, palette.body(), 0.4F * drawIn);
                brush.groundDisc(brush.glow, ringCenter, baseRadius * 0.4D * grow, palette.light(), 0.35F * ringAlpha, 0.0F);
                brush.groundDisc(brush.glow, ringCenter.m_82520_(0.0D, 0.01D, 0.0D), 0.60D * grow, palette.core(), 0.7F * ringAlpha, 0.0F);
                brush.groundCircle(brush.glow, ringCenter, baseRadius * grow, 0.080D, palette.body(), 0.55F * ringAlpha);
                // Flames alternate between full and 0.7 radius. Airbridges use half as many and
                // half the width.
                int flames = airbridge ? 8 : 16;
                for (int flame = 0; flame < flames; flame++) {
                    double angle = Math.atan2(forward.f_82481_, forward.f_82479_) + 6.2831855F * (double) flame / (double) flames;
                    float flicker = 0.75F + 0.25F * Mth.m_14031_((float) (age * 0.9D + (double) flame * 1.9D));
                    double tip = baseRadius * grow * (flame % 2 == 0 ? 1.0D : 0.7D);
                    brush.groundStrip(brush.glow, SuperlightBrush.ground(ringCenter, 0.35D, angle),
                            SuperlightBrush.ground(ringCenter, tip, angle),
                            0.20D * (airbridge ? 0.5D : 1.0D), 0.0D, palette.light(), 0.6F * ringAlpha * flicker, palette.deep(), 0.0F);
                }
                // Wings appear only for kind-0 passages seen by others or in third person.
                if (!firstPerson && !airbridge) {
                    float spread = SuperlightBrush.envelope(age, 16.0D, 2.0D, 8.0D);
                    // The wing root sits 1.2 above the end and is pulled 0.3 back against the
                    // direction of travel.
                    Vec3 becon = passage.end.m_82520_(0.0D, 1.2D, 0.0D).m_82546_(forward.m_82490_(0.3D));
                    for (int side = -1; side <= 1; side += 2) {
                        for (int feather = 0; feather < 5; feather++) {
                            // Five feathers per side rise from 0.15 to 1.27 radians. Each
                            // direction blends sideways, up and slightly backward, and the
                            // feathers shorten from 2.6 to 1.6.
                            double spreadAngle = 0.15D + (double) feather * 0.28D;
                            Vec3 out = basis[1].m_82490_((double) side * Math.cos(spreadAngle))
                                    .m_82549_(SuperlightBrush.UP.m_82490_(Math.sin(spreadAngle)))
                                    .m_82546_(forward.m_82490_(0.35D)).m_82541_();
                            // The cross product with forward gives the feather's width direction,
                            // normal to both its own direction and the travel axis.
                            Vec3 side2 = out.m_82537_(forward).m_82541_();
                            Vec3 tip = out.m_82490_(2.6D - (double) feather * 0.25D);
                            SuperlightShapes.feather(brush, brush.matter, becon, tip, side2, 0.30D,
                                    palette.deep(), palette.alt(), 0.35F * spread);
                            SuperlightShapes.feather(brush, brush.glow, becon, tip, side2, 0.24D,
                                    palette.light(), palette.body(), 0.6F * spread);
                        }
                    }
                }
            }
            case 3 -> {
                brush.beam(start.m_82549_(axis.m_82490_(tail)), start.m_82549_(axis.m_82490_(visibleHead)),
                        0.040D, palette.light(), palette.body(), pathAlpha);
                // Beat stars sit at 1/6 to 5/6 of the path and show only inside the current
                // tail-to-head window.
                for (int beat = 1; beat <= 5; beat++) {
                    double t = (double) beat / 6.0D;
                    if (t < tail || t > visibleHead) continue;
                    brush.star(start.m_82549_(axis.m_82490_(t)), 0.070D, palette.core(), palette.light(), pathAlpha, age * 0.1D + beat);
                }
                Vec3[] plane = brush.billboard(ringBase.m_82520_(0.0D, 1.0D, 0.0D));
                for (int ripple = 0; ripple < 3; ripple++) {
                    // Ripple radii are 0.9, 0.7 and 0.5 times drawIn, each drawn as a 1.2π arc in
                    // a camera-facing plane.
                    double rippleRadius = (0.9D - 0.2D * (double) ripple) * (double) drawIn;
                    brush.trail(brush.glow, ringBase.m_82520_(0.0D, 1.0D, 0.0D), plane[0], plane[1],
                            rippleRadius, 0.020D, age * 0.5D + (double) ripple * 2.0D,
                            3.7699111843077517D, palette.light(), palette.deep(), 0.7F * drawIn);
                }
                int fans = airbridge ? 1 : 4;
                for (int fan = 0; fan < fans; fan++) {
                    // Fan k of n reaches (k + 1)/n of the base radius, so four fans land at 1, 2,
                    // 3 and 4 quarters. Alternating fans turn the opposite way, each approaching 5
                    // radians as age grows.
                    double fanRadius = baseRadius * (double) (fan + 1) / (double) fans * grow;
                    double fanAngle = (fan % 2 == 0 ? 1.0D : -1.0D) * 5.0D * (1.0D - Math.exp(-age / 6.0D));
                    brush.trail(brush.glow, ringCenter, SuperlightBrush.X,
                            fan % 2 == 0 ? SuperlightBrush.Z : SuperlightBrush.Z.m_82490_(-1.0D),
                            fanRadius, 0.035D, (double) passage.seed * 0.1D + (double) fan * 1.7D + fanAngle,
                            4.39822971502571D, palette.light(), palette.deep(), 0.7F * ringAlpha);
                }
                if (!airbridge) {
                    double heading = Math.atan2(forward.f_82481_, forward.f_82479_);
                    for (int side = -1; side <= 1; side += 2) {
                        // Two arcs sit on either side of the arrival heading, each spanning ±0.7
                        // radians. The four stars on each are spread evenly across the arc at
                        // 1.4/3 radian steps.
                        double arc = heading + (double) side * 1.5707964F;
                        brush.circle(brush.glow, ringCenter, SuperlightBrush.X, SuperlightBrush.Z,
                                baseRadius * 1.06D * grow, 0.030D, arc - 0.70D, arc + 0.70D, palette.body(), 0.6F * ringAlpha);
                        for (int star = 0; star < 4; star++) {
                            Vec3 at = SuperlightBrush.ground(ringCenter, baseRadius * 1.06D * grow, arc - 0.7D + 1.4D * (double) star / 3.0D);
                            brush.star(at.m_82520_(0.0D, 0.05D, 0.0D), 0.07D, palette.core(), palette.light(), ringAlpha, age * 0.1D + star);
                        }
                    }
                    // In first person the star is raised higher and dimmed to 60% so it stays
                    // above the traveller's view.
                    brush.star(passage.end.m_82520_(0.0D, firstPerson ? 2.8D : 2.4D, 0.0D), 0.12D,
                            palette.core(), palette.light(), ringAlpha * (firstPerson ? 0.6F : 1.0F), age * 0.02D);
                }
            }
            case 4 -> {
                brush.beam(start.m_82549_(axis.m_82490_(tail)), start.m_82549_(axis.m_82490_(visibleHead)),
                        0.035D, palette.core(), palette.light(), pathAlpha);
                for (int star = 0; star < 7; star++) {
                    // Seven stars sit at 1/8 to 7/8 of the path, each appearing 1.2 × its position
                    // after the start. A sine lift puts the highest at the middle, and
                    // DIPPER_MAGNITUDE sets their sizes.
                    double at = (double) (star + 1) / 8.0D;
                    float shown = SuperlightBrush.smooth((float) ((age - at * 1.2D) / 0.6D));
                    if (at > visibleHead + 0.02D) continue;
                    brush.star(start.m_82549_(axis.m_82490_(at)).m_82520_(0.0D, 0.25D * Math.sin(at * 3.141592653589793D), 0.0D),
                            0.07D * SuperlightStyle.DIPPER_MAGNITUDE[star], palette.core(), palette.light(),
                            pathAlpha * shown * (1.0F - tail * 0.8F), age * 0.1D + star);
                }
                // The wheel rolls along the path and is drawn only while it is short of the reach
                // limit plus 0.02, capped at 1.
                float wheelAt = SuperlightBrush.easeOut((float) (age / 3.0D));
                if (wheelAt < Math.min(1.0F, reach + 0.02F)) {
                    SuperlightShapes.wheel(brush, start.m_82549_(axis.m_82490_(wheelAt)), forward, 0.50D, age * 0.9D,
                            palette.alt(), palette.light(), pathAlpha * 0.9F);
                }
                for (int ghost = 0; ghost < 10; ghost++) {
                    // Ten rings stack 0.2 apart above the start. Each starts fading 0.5 later than
                    // the one below it and is dimmer the higher it sits.
                    float fade = 1.0F - SuperlightBrush.smooth((float) ((age - (double) ghost * 0.5D) / 5.0D));
                    brush.groundCircle(brush.glow, ringBase.m_82520_(0.0D, 0.2D * (double) ghost, 0.0D),
                            0.45D, 0.020D, palette.alt(), fade * 0.5F * (1.0F - (float) ghost / 12.0F));
                }
                brush.groundCircle(brush.glow, ringCenter, baseRadius * grow, 0.050D, palette.body(), 0.6F * ringAlpha);
                if (!airbridge) {
                    brush.groundCircle(brush.glow, ringCenter, baseRadius * 0.7D * grow, 0.030D, palette.alt(), 0.5F * ringAlpha);
                }
                // The seed sets the starting angle, and the diamonds then turn up to 6 more
                // radians as age grows.
                double turn = (double) passage.seed * 0.2D + 6.0D * (1.0D - Math.exp(-age / 5.0D));
                for (int pair = 0; pair < 2; pair++) {
                    Vec3 at = SuperlightBrush.ground(ringCenter, baseRadius * grow, turn + 3.141592653589793D * (double) pair)
                            .m_82520_(0.0D, 0.08D, 0.0D);
                    SuperlightShapes.diamond(brush, at, airbridge ? 0.08D : 0.14D, palette.core(), palette.light(), ringAlpha);
                }
                if (!airbridge) {
                    double arrival = Math.atan2(forward.f_82481_, forward.f_82479_);
                    for (int pair = 0; pair < 4; pair++) {
                        // Four diamonds sit at 45 degrees plus quarter turns relative to the
                        // arrival heading.
                        Vec3 at = SuperlightBrush.ground(ringCenter, baseRadius * grow,
                                arrival + Math.PI / 4.0D + 1.5707964F * (double) pair).m_82520_(0.0D, 0.08D, 0.0D);
                        SuperlightShapes.diamond(brush, at, 0.10D, palette.light(), palette.body(), 0.7F * ringAlpha);
                    }
                    float framing = SuperlightBrush.envelope(age, 20.0D, 2.0D, 10.0D);
                    float[] stars = new float[8];
                    for (int star = 0; star < 8; star++) {
                        stars[star] = framing * SuperlightBrush.smooth((float) ((age - (double) star * 0.6D) / 1.2D));
                    }
                    // In first person the constellation is placed 3 blocks ahead of the end so it
                    // lands in view; otherwise it floats 3.2 above the end.
                    Vec3 beacon = firstPerson
                            ? passage.end.m_82549_(forward.m_82490_(3.0D)).m_82520_(0.0D, 2.4D, 0.0D)
                            : passage.end.m_82520_(0.0D, 3.2D, 0.0D);
                    SuperlightShapes.dipper(brush, beacon, 1.0D, 0.0D, stars, 1.0F, palette, 0.10D, age * 0.03D);
                    if (!firstPerson) {
                        brush.line(brush.glow, ringCenter, ringCenter.m_82520_(0.0D, 3.0D, 0.0D), 0.35D * (double) framing,
                                palette.light(), 0.14F * framing);
                    }
                }
            }
            default -> {
                brush.beam(start.m_82549_(axis.m_82490_(tail)), start.m_82549_(axis.m_82490_(visibleHead)),
                        0.025D, palette.core(), palette.body(), pathAlpha);
                // A tick mark goes at every whole block along the path, skipped outside the
                // visible window. The side vector is normal to both the axis and the camera
                // direction, so ticks face the viewer.
                for (double spot = 1.0D; spot < length; spot += 1.0D) {
                    double at = spot / length;
                    if (at < tail || at > visibleHead) continue;
                    Vec3 center = start.m_82549_(axis.m_82490_(at));
                    Vec3 side = axis.m_82537_(brush.camera().m_82546_(center));
                    // Skipped when the camera lies on the path line, because the cross product
                    // then vanishes and cannot be normalised.
                    if (side.m_82556_() < 1.0E-8D) continue;
                    // Every fifth block gets a longer tick, 0.24 against 0.13.
                    side = side.m_82541_().m_82490_((int) spot % 5 == 0 ? 0.24D : 0.13D);
                    brush.line(brush.glow, center.m_82549_(side), center.m_82546_(side), 0.014D,
                            palette.light(), 0.7F * pathAlpha);
                }
                brush.line(brush.glow, ringBase, ringBase.m_82520_(0.0D, 2.2D, 0.0D), 0.030D, 0.004D,
                        palette.light(), 0.8F * drawIn, palette.body(), 0.1F * drawIn);
                brush.groundCircle(brush.glow, ringBase, 0.60D, 0.020D, palette.light(), 0.6F * drawIn);
                double heading = Math.atan2(forward.f_82481_, forward.f_82479_);
                // The hand sweeps one full turn as easeOut(age / 12) rises. The lit tick count
                // follows the same fraction of 12 or 60 ticks, plus one.
                double hour = 6.2831855F * SuperlightBrush.easeOut((float) (age / 12.0D));
                double faceRadius = baseRadius * grow;
                brush.groundCircle(brush.glow, ringCenter, faceRadius, 0.050D, palette.light(), 0.7F * ringAlpha);
                brush.groundCircle(brush.glow, ringCenter, faceRadius * 0.8D, 0.025D, palette.body(), 0.4F * ringAlpha);
                SuperlightShapes.groundTicks(brush, ringCenter, faceRadius * 0.98D, airbridge ? 12 : 60,
                        airbridge ? 3 : 5, faceRadius * 0.16D, faceRadius * 0.06D, heading,
                        hour / 6.2831854820251465D * (airbridge ? 12.0D : 60.0D) + 1.0D,
                        0.035D, palette.light(), palette.body(), 0.85F * ringAlpha);
                // The hand is measured from the arrival heading, so it starts pointing along the
                // direction of travel.
                Vec3 handTip = SuperlightBrush.ground(ringCenter, faceRadius * 0.8D, heading + hour);
                brush.groundStrip(brush.matter, ringCenter, handTip, faceRadius * 0.08D, 0.0D, palette.shade(), 0.5F * ringAlpha, palette.shade(), 0.3F * ringAlpha);
                brush.groundStrip(brush.glow, ringCenter, handTip, 0.030D, 0.006D, palette.core(), 0.8F * ringAlpha, palette.light(), 0.4F * ringAlpha);
                if (!firstPerson) {
                    brush.line(brush.glow, ringCenter, ringCenter.m_82520_(0.0D, 2.4D, 0.0D), 0.030D, 0.004D,
                            palette.light(), 0.8F * ringAlpha, palette.body(), 0.1F * ringAlpha);
                }
            }
        }
    }

    /**
     * Spawns one-off motes only for style 2, and for style 3 when the kind is 0; other styles get
     * none. The seed is hashed with distinct index offsets so angle, reach, rise and lifetime vary
     * independently per mote.
     */
    private static void spawnPassageMotes(int style, Passage passage) {
        SuperlightStyle.Palette palette = SuperlightStyle.palette(style);
        boolean airbridge = passage.kind == 1;
        if (style == 2) {
            Vec3 start = passage.start.m_82520_(0.0D, 1.0D, 0.0D);
            int count = airbridge ? 6 : 12;
            for (int index = 0; index < count; index++) {
                // The step is 2π/12 for both counts, so the six motes of kind 1 take the first six
                // of the twelve directions, each jittered by a hash.
                double angle = 6.2831855F * (double) index / 12.0D + SuperlightBrush.hash(passage.seed, index);
                Vec3 velocity = new Vec3(Math.cos(angle) * 0.10D,
                        0.06D + 0.06D * SuperlightBrush.hash(passage.seed, index + 3), Math.sin(angle) * 0.10D);
                SuperlightMotes.spawn(3, start, velocity, 0.24F, 0.08F,
                        palette.light(), 0.85F, 18 + index).fadeTo(palette.alt()).physics(0.90F, -0.004F).spin(0.2F);
            }
            if (!airbridge) {
                Vec3 end = passage.end.m_82520_(0.0D, 0.1D, 0.0D);
                for (int index = 0; index < 20; index++) {
                    double angle = 6.2831855F * SuperlightBrush.hash(passage.seed, index + 30);
                    // Scatters 20 ground motes around the destination at 4 × (0.3 + 0.7 × hash)
                    // blocks; offsets 30, 60 and 90 keep the hashes for angle, reach and rise
                    // distinct.
                    double reach = 4.0D * (0.3D + 0.7D * SuperlightBrush.hash(passage.seed, index + 60));
                    SuperlightMotes.spawn(0, SuperlightBrush.ground(end, reach, angle),
                            new Vec3(0.0D, 0.04D + 0.04D * SuperlightBrush.hash(passage.seed, index + 90), 0.0D),
                            0.07F, 0.015F, palette.body(), 0.8F, 16 + (int) (12.0F * SuperlightBrush.hash(passage.seed, index)))
                            .fadeTo(palette.alt()).physics(0.96F, 0.001F).flicker(0.35F);
                }
            }
        } else if (style == 3 && !airbridge) {
            // Ten motes are spaced evenly on a 4-block ring around the destination, 0.3 above it,
            // rising slowly.
            for (int index = 0; index < 10; index++) {
                double angle = 6.2831855F * (double) index / 10.0D;
                Vec3 spawn = SuperlightBrush.ground(passage.end.m_82520_(0.0D, 0.3D, 0.0D), 4.0D, angle);
                SuperlightMotes.spawn(2, spawn, new Vec3(0.0D, 0.03D, 0.0D),
                        0.12F, 0.03F, palette.light(), 0.8F, 20).spin(0.08F);
            }
        }
    }

    /**
     * Each style has its own sound and pitch. Style 2 is further scaled to 35%, so a kind-1
     * style-2 passage plays at 0.4 × 0.35 = 0.14. The sound is played locally in the players
     * category.
     */
    private static void playFamily(ClientLevel level, Vec3 at, int style, float volume) {
        SoundEvent sound = switch (style) {
            case 1 -> SoundEvents.f_12214_.m_203334_();
            case 2 -> SoundEvents.f_11705_;
            case 3 -> SoundEvents.f_144243_;
            case 4 -> SoundEvents.f_12210_.m_203334_();
            default -> SoundEvents.f_12215_.m_203334_();
        };
        float pitch = switch (style) {
            case 1 -> 0.84F;
            case 2 -> 1.50F;
            case 3 -> 0.80F;
            case 4 -> 0.89F;
            default -> 1.30F;
        };
        float scale = style == 2 ? 0.35F : 1.0F;
        level.m_7785_(at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, volume * scale, pitch, false);
    }

    /**
     * Mutable per-slot record. endedAt and used are changed only by the static methods above, and
     * pos is the anchor's world position.
     */
    static final class Anchor {
        private final int kind;
        private final Vec3 pos;
        private final int profile;
        private final long born;
        private final long life;
        /**
         * A negative value means the anchor is still live; any value of 0 or more is the tick on
         * which it ended.
         */
        private double endedAt = -1.0D;
        /**
         * Set only by teleport for the local player's own anchor; it selects the shrink-and-flash
         * exit in renderAnchor.
         */
        private boolean used;

        Anchor(int kind, Vec3 pos, int profile, long born, long life) {
            this.kind = kind;
            this.pos = pos;
            this.profile = profile;
            this.born = born;
            this.life = life;
        }
    }

    /**
     * Immutable snapshot of a teleport. born is the creation tick used for age, and seed drives
     * the hashed mote variation and the style 3 and 4 rotations.
     */
    record Passage(UUID owner, Vec3 start, Vec3 end, int profile, long seed, int kind, long born) {
    }
}
