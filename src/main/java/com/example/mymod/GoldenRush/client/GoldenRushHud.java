package com.example.mymod.GoldenRush.client;

import com.example.mymod.GoldenRush.GoldenRushBalance;
import com.example.mymod.GoldenRush.GoldenRushDashHandler;
import com.example.mymod.GoldenRush.GoldenRushItem;
import com.example.mymod.GoldenRush.RadianceHelper;
import com.example.mymod.MyMod;
import com.example.mymod.client.hud.HudPainter;

import java.util.Arrays;
import java.util.Iterator;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client overlay that draws the Golden Rush radiance gauge, shaped as a lance,
 * just below the crosshair, together with the signpost timer and target arrow.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class GoldenRushHud {

    private static final int CORE = 0xFFFBEE;
    private static final int PALE = 0xFFE8A6;
    private static final int GOLD = 0xFFC247;
    private static final int AMBER = 0xD0781A;
    private static final int DEEP = 0x8E4A0C;
    private static final int IRON = 0x241809;
    private static final int DIM = 0x5A4526;
    private static final int NIGHT = 0x0E0904;

    private static float shown = -1f;
    private static int lastRadiance = -1;
    private static long gainAt;
    private static long spentAt;
    private static float spentFrom;
    private static float spentTo;

    private static long lastFrame;

    private static UUID cachedTarget;
    private static long cachedTick = Long.MIN_VALUE;
    private static int cachedEntity = -1;

    private GoldenRushHud() {}

    @SubscribeEvent
    public static void register(RegisterGuiOverlaysEvent event) {
        event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "golden_rush_radiance", GoldenRushHud::render);
    }

    /**
     * Draws the gauge while the Golden Rush is held in the main hand. The shown
     * fill eases toward the actual radiance; gains and large spends are tracked
     * so they can flash on the lance.
     */
    private static void render(ForgeGui gui, GuiGraphics graphics, float partial, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        long now = Util.m_137550_();
        // dt is zero on the first frame and capped at a quarter second, so a long pause or alt-tab
        // does not make the fill jump in one step.
        float dt = lastFrame == 0L ? 0f : Math.min(0.25f, (now - lastFrame) / 1000f);
        lastFrame = now;
        if (player == null || minecraft.f_91066_.f_92062_ || player.m_5833_()) {
            return;
        }
        ItemStack weapon = player.m_21205_();
        if (!weapon.m_150930_(MyMod.GOLDEN_RUSH.get())) {
            // Resetting to the sentinels makes the next frame with the weapon snap straight to the
            // real fill instead of easing up from wherever it was left, and skips gain/spend
            // detection for that frame.
            shown = -1f;
            lastRadiance = -1;
            return;
        }

        int radiance = RadianceHelper.getRadiance(weapon);
        // Clamped to at least 1 so a zero or negative capacity cannot divide by zero here or in
        // the notch and fill maths.
        int capacity = Math.max(1, RadianceHelper.getMaxRadiance(weapon));
        int cost = GoldenRushDashHandler.getDashCost(player);
        float fraction = Mth.m_14036_(radiance / (float) capacity, 0f, 1f);

        if (shown < 0f) {
            shown = fraction;
        }
        if (lastRadiance >= 0) {
            if (radiance > lastRadiance) {
                gainAt = now;
            }
            // A drop of 10 or more counts as a spend; smaller drops just ease down. The flash
            // starts from whichever is further along, the shown fill or the old value, so it
            // covers the whole lost stretch.
            if (lastRadiance - radiance >= 10) {
                spentAt = now;
                spentFrom = Math.max(shown, lastRadiance / (float) capacity);
                spentTo = fraction;
                // The shown fill jumps straight to the new value, since the discharge animation
                // already shows the loss.
                shown = fraction;
            }
        }
        lastRadiance = radiance;
        // Rising eases faster than falling. With dt = 0.05 s, a rise closes 1 - e^-0.45, about 36%
        // of the gap per frame, and a fall about 22%.
        float ease = fraction > shown ? 9f : 5f;
        shown += (fraction - shown) * (1f - (float) Math.exp(-ease * dt));
        // Snap once within 0.001, since exponential easing never reaches the target exactly.
        if (Math.abs(fraction - shown) < 0.001f) {
            shown = fraction;
        }

        double tick = GoldenRushVisualEffects.now(partial);
        float time = (player.f_19797_ + partial) / 20f;
        // Decays from 1 at the last strike with a 2.2-tick time constant; Math.max keeps it at 1
        // if the strike time is ahead of the current tick.
        float beat = (float) Math.exp(-Math.max(0.0, tick - GoldenRushVisualEffects.lastStrike(player.m_19879_())) / 2.2D);
        double hymn = GoldenRushVisualEffects.peakHymnRemaining(player.m_19879_(), tick);
        boolean piloted = GoldenRushVisualEffects.rush(player.m_19879_()) != null;

        // The gain and spent flashes run from 1 down to 0 over 420 ms and 480 ms. The peak hymn
        // remaining is scaled by 200, so it is a fraction of a 200-tick span.
        Gauge gauge = new Gauge(width / 2f, height / 2f + 19f, shown, radiance, capacity, cost,
                time, beat,
                1f - Mth.m_14036_((now - gainAt) / 420f, 0f, 1f),
                1f - Mth.m_14036_((now - spentAt) / 480f, 0f, 1f),
                (float) (hymn / 200.0), piloted);

        drawLance(graphics, gauge);
        drawSignpost(graphics, minecraft, player, weapon, width, height, tick, partial);
        drawReadout(graphics, minecraft.f_91062_, gauge);
    }

    /** Everything about the gauge that does not depend on the GPU being there. */
    private record Gauge(float cx, float y, float value, int radiance, int capacity, int cost,
                         float time, float beat, float gain, float spent, float peak, boolean rushing) {
        // Fixed screen-space geometry, centred on the crosshair.
        float x0() { return cx - 42f; }
        float x1() { return cx + 29f; }
        float tip() { return x1() + 14f; }
        /**
         * The fraction is clamped, so fills and notches never leave the bar; for example, 0.5 maps
         * to cx - 6.5.
         */
        float at(float fraction) { return x0() + (x1() - x0()) * Mth.m_14036_(fraction, 0f, 1f); }
        boolean ready() { return radiance >= cost; }
        boolean full() { return radiance >= capacity; }
        /**
         * How close the charge is to one dash, clamped to 0..1; a cost of zero or less counts as
         * 1.
         */
        float charge() { return Mth.m_14036_(radiance / (float) Math.max(1, cost), 0f, 1f); }
        float pulse(float speed) { return 0.5f + 0.5f * Mth.m_14031_(time * speed); }
    }

    /**
     * The lance: a bar filled up to the current radiance with notches every 20
     * points, a diamond at its start and a head at its end that fills toward the
     * tip as the charge approaches the dash cost. Glows are drawn afterwards in
     * an additive pass on top of the solid shapes.
     */
    private static void drawLance(GuiGraphics graphics, Gauge g) {
        float x0 = g.x0();
        float x1 = g.x1();
        float y = g.y();
        float fill = g.at(g.value());
        // Outline of the lance head.
        float[] px = {x1, x1 + 4.5f, g.tip(), x1 + 4.5f, x1};
        float[] py = {y - 2.3f, y - 4.3f, y, y + 4.3f, y + 2.3f};

        HudPainter main = HudPainter.begin(graphics, false);

        // Backdrop and the empty bar.
        main.ribbon(x0 - 9f, y - 4.5f, g.tip() + 4f, y + 4.5f, 3.5f, NIGHT, 0.4f, 0.4f);
        main.rect(x0, y - 1.5f, x1, y + 1.5f, IRON, 0.92f);
        if (fill > x0 + 0.05f) {
            int cap = g.full() ? CORE : HudPainter.blend(GOLD, PALE, g.value());
            main.rectH(x0, y - 1.5f, fill, y + 1.5f, DEEP, 0.95f, cap, 1f);
            // The peened edge the charge has reached - a thin bright lip.
            main.line(x0 + 0.5f, y - 0.9f, fill, y - 0.9f, 0.6f, CORE, 0.1f, CORE, 0.45f);
        }
        // Rails above and below the bar.
        main.line(x0, y - 1.9f, x1, y - 1.9f, 0.5f, 0x6E4C1C, 0.85f);
        main.line(x0, y + 1.9f, x1, y + 1.9f, 0.5f, 0x6E4C1C, 0.85f);

        // Notches every 20 radiance below capacity, lit once reached.
        for (int i = 1; i <= 4; i++) {
            int denom = i * 20;
            // Notches only go below capacity: with capacity 60 only 20 and 40 are drawn, and with
            // capacity 20 or less there are none.
            if (denom >= g.capacity()) break;
            float tooth = g.at(denom / (float) g.capacity());
            boolean earned = g.radiance() >= denom;
            main.rect(tooth - 0.7f, y - 3.1f, tooth + 0.7f, y + 3.1f,
                    earned ? PALE : DIM, earned ? 0.95f : 0.85f);
        }

        // Diamond at the start of the bar, outlined gold once there is any charge.
        main.diamond(x0 - 2.6f, y, 2.7f, 2.7f, 0f, IRON, 0.95f);
        main.diamondOutline(x0 - 2.6f, y, 2.7f, 0f, 0.8f, g.value() > 0f ? GOLD : DIM, 0.9f);

        // The head, empty.
        main.polygon(px, py, 5, IRON, 0.95f);
        // The head filled from the bar toward the tip in proportion to the dash
        // cost; completely and pale once a dash is affordable.
        float charge = g.charge();
        if (charge > 0f) {
            // Short of the cost the fill stops at 92% of the head's length, so it reaches the tip
            // only once a dash is affordable.
            float top = x1 + (g.tip() - x1) * (g.ready() ? 1f : charge * 0.92f);
            // clipRight can leave fewer than three points when the limit is left of every vertex,
            // and that cannot form a polygon.
            float[][] reach = clipRight(px, py, top);
            if (reach[0].length >= 3) {
                main.polygon(reach[0], reach[1], reach[0].length,
                        g.ready() ? PALE : AMBER, g.ready() ? 1f : 0.9f);
            }
        }
        // Bright centre line through the head when ready.
        if (g.ready()) {
            main.line(x1 + 1.5f, y, g.tip() - 1.5f, y, 0.7f, CORE, 0.9f, CORE, 0.3f);
        }
        strokeClosed(main, px, py, 0.8f, g.ready() ? CORE : GOLD, g.ready() ? 1f : 0.8f);
        // The crossguard with two small facets.
        main.line(x1 - 0.4f, y - 4.4f, x1 - 0.4f, y + 4.4f, 1.1f, g.value() > 0f ? GOLD : DIM, 0.95f);
        main.line(x1 - 0.4f, y - 4.4f, x1 - 2.6f, y - 5.6f, 0.8f, GOLD, 0.8f);
        main.line(x1 - 0.4f, y + 4.4f, x1 - 2.6f, y + 5.6f, 0.8f, GOLD, 0.8f);
        main.end();

        // The additive pass comes after main.end(), so glows brighten the finished solid shapes
        // rather than being covered by them.
        HudPainter light = HudPainter.begin(graphics, true);

        // Glow at the fill front, brighter after a gain and pulsing when full.
        if (fill > x0 + 0.05f) {
            light.glow(fill, y, 5.0f, PALE, 0.3f + 0.4f * g.gain() + (g.full() ? 0.15f * g.pulse(3f) : 0f));
        }
        // Lit notches flash on each strike and fade.
        for (int i = 1; i <= 4; i++) {
            int denom = i * 20;
            if (denom >= g.capacity() || g.radiance() < denom) continue;
            float tooth = g.at(denom / (float) g.capacity());
            light.glow(tooth, y, 4.5f, GOLD, 0.15f + 0.55f * g.beat());
        }
        // During the peak hymn a spark runs along the fill and a line beneath the
        // bar shows the time remaining.
        if (g.peak() > 0f) {
            float cross = (g.time() * 1.6f) % 1f;
            // The upper bound is at least x0 + 1, so the spark still has a span to run over when
            // the bar is nearly empty.
            float bright = Mth.m_14179_(cross, x0, Math.max(x0 + 1f, fill));
            light.glow(bright, y, 7f, 2.2f, CORE, 0.70f, 0f);
            light.line(x0, y + 4.3f, g.at(g.peak()), y + 4.3f,
                    0.8f, PALE, 0.35f, CORE, 0.85f);
        }
        // A discharge run forward toward the tip.
        if (g.spent() > 0f) {
            float runTip = g.at(spentTo);
            float runBack = g.at(spentFrom);
            // As spent falls from 1 to 0, the band slides from the old fill range forward to the
            // head, between x1 and the tip.
            float front = Mth.m_14179_(1f - g.spent(), runTip, x1);
            float back = Mth.m_14179_(1f - g.spent(), runBack, g.tip());
            light.rectH(front, y - 1.5f, back, y + 1.5f, GOLD, 0.2f * g.spent(), CORE, 0.8f * g.spent());
            light.glow((x1 + g.tip()) * 0.5f, y, 10f, 6f, CORE, 0.6f * g.spent(), 0f);
        }

        // When ready: a breathing glow at the head, faster while rushing, and a
        // star that periodically hops along it.
        if (g.ready()) {
            float breathe = g.pulse(g.rushing() ? 14f : 2.6f);
            light.glow(x1 + 6f, y, 10f, 6f, GOLD, 0.20f + 0.14f * breathe, 0f);
            float travel = (g.time() * 0.6f) % 1f;
            if (travel < 0.35f) {
                float t = travel / 0.35f;
                float sx = Mth.m_14179_(t, x1 + 3f, g.tip());
                // A hop arc: zero height at both ends and highest before the middle, because the
                // (1 - t) factor damps the second half.
                float sy = y - 4f * (1f - Math.abs(t * 2f - 1f)) * (1f - t);
                light.star(sx, sy, 4, 3.2f, 0.6f, g.time() * 2f, CORE, 0.8f * Mth.m_14031_(t * 3.1415927f));
            }
        }

        // Crackling arcs over the head at full charge.
        if (g.full()) {
            crackle(light, g);
        }
        light.end();
    }

    private static void crackle(HudPainter light, Gauge g) {
        // The arc shape changes 12 times a second; within a bucket the seed is fixed, so the arcs
        // hold still between changes.
        int bucket = (int) (g.time() * 12f);
        float x1 = g.x1();
        float tip = g.tip();
        float y = g.y();
        for (int fork = 0; fork < 2; fork++) {
            long seed = bucket * 31L + fork * 7L;
            // The two forks bow to opposite sides of the head.
            float bow = fork == 0 ? -1f : 1f;
            float[] cx = new float[5];
            float[] cy = new float[5];
            for (int i = 0; i < 5; i++) {
                float t = i / 4f;
                cx[i] = Mth.m_14179_(t, x1 + 2f, tip + 1.5f);
                cy[i] = y + bow * (Mth.m_14031_(t * 3.1415927f) * (5.2f + 1.4f * RadianceBrush.hash(seed, 9)))
                        + RadianceBrush.signedHash(seed, i) * 1.2f * Mth.m_14031_(t * 3.1415927f);
            }
            float flick = 0.55f + 0.35f * RadianceBrush.hash(seed, 11);
            light.stroke(cx, cy,
                    HudPainter.fill(5, 0.45f), HudPainter.fill(5, CORE), HudPainter.fill(5, flick), 5);
        }
    }

    /**
     * Draws the signpost timer beside the gauge while the weapon carries a
     * signpost target, and, when that target is not roughly straight ahead, a
     * chevron on a circle around the crosshair pointing toward it.
     */
    private static void drawSignpost(GuiGraphics graphics, Minecraft minecraft, Player player,
                                     ItemStack weapon, int width, int height, double tick, float partial) {
        CompoundTag tag = weapon.m_41783_();
        // Both keys must be present; a target without a timer, or a timer without a target, draws
        // nothing.
        if (tag == null || !tag.m_128403_("mymod:signpost_target") || !tag.m_128441_("mymod:signpost_timer")) {
            return;
        }
        long expires = tag.m_128454_("mymod:signpost_timer");
        // Remaining life as a fraction of a 200-tick window, clamped, so an expired timer reads 0
        // and returns below.
        float remaining = Mth.m_14036_((float) ((expires - tick) / 200.0), 0f, 1f);
        if (remaining <= 0f) {
            return;
        }

        float cx = width / 2f;
        float cy = height / 2f;
        float sx = cx - 57.5f;
        float sy = cy + 19f;
        boolean cold = remaining < 0.3f;
        // Below 30% remaining the ring and marker pulse; otherwise breath stays at 1.
        float breath = cold ? 0.55f + 0.45f * Mth.m_14031_((float) tick * 0.9f) : 1f;

        Entity target = findTarget(minecraft, tag.m_128342_("mymod:signpost_target"));
        boolean pursuing = target != null && player.m_20270_(target)
                <= GoldenRushBalance.pursuitRange(GoldenRushItem.hasAttunement(player, 4));

        HudPainter hud = HudPainter.begin(graphics, false);
        // Timer ring running down as the signpost expires, blinking near the end.
        hud.softDisc(sx, sy, 5f, 8f, NIGHT, 0.45f);
        hud.circle(sx, sy, 6.4f, 0.9f, DIM, 0.7f);
        double start = -Math.PI / 2.0;
        hud.ring(sx, sy, 6.4f, 1.2f, start, start + Math.PI * 2.0 * remaining,
                cold ? CORE : GOLD, 0.95f * breath);
        hud.diamondOutline(sx, sy, 4.0f, 0f, 0.7f, GOLD, 0.8f);
        // Small marker, lit while the target is within pursuit range.
        float[] bx = {sx, sx + 1.7f, sx, sx - 1.7f};
        float[] by = {sy + 3.0f, sy - 0.4f, sy - 2.4f, sy - 0.4f};
        hud.polygon(bx, by, 4, pursuing ? PALE : DIM, breath);
        hud.end();

        if (target == null) {
            return;
        }

        Vec3 eye = player.m_20299_(partial);
        Vec3 toTarget = GoldenRushVisualEffects.center(target, partial).m_82546_(eye);
        // A target at the eye position has no usable direction, and normalising a near-zero vector
        // would be meaningless.
        if (toTarget.m_82556_() < 1.0E-4) {
            return;
        }
        // Project the direction onto the view: screen-right is the player's
        // right, screen-up their up.
        Vec3 forward = player.m_20252_(partial);
        Vec3 right = forward.m_82537_(RadianceBrush.UP);
        // Looking straight up or down makes forward parallel to UP, so the cross product vanishes
        // and there is no screen-right to project onto.
        if (right.m_82556_() < 1.0E-6) {
            return;
        }
        right = right.m_82541_();
        Vec3 up = right.m_82537_(forward).m_82541_();
        Vec3 dir = toTarget.m_82541_();
        double ahead = dir.m_82526_(forward);

        // No chevron while the target is within 14 degrees of the view direction.
        if (ahead > Math.cos(Math.toRadians(14.0))) {
            return;
        }
        // Up is negated because screen y grows downward, so a target above the view puts the
        // chevron above the crosshair.
        double angle = Math.atan2(-dir.m_82526_(up), dir.m_82526_(right));
        // The chevron's point sits on a circle around the crosshair.
        float radius = 13f;
        float tx = cx + radius * (float) Math.cos(angle);
        float ty = cy + radius * (float) Math.sin(angle);
        float alpha = (pursuing ? 0.85f : 0.35f) * breath;

        HudPainter arrow = HudPainter.begin(graphics, false);
        double halfAngle = 2.4;
        float barb = 2.2f;
        float ux = (float) Math.cos(angle);
        float uy = (float) Math.sin(angle);
        float px = -uy;
        float py = ux;
        // Both barbs run from a point 2.4 px back along the direction, offset 2.2 px to either
        // side, to the tip on the circle.
        arrow.line(tx - ux * (float) halfAngle + px * barb, ty - uy * (float) halfAngle + py * barb, tx, ty, 1.1f, pursuing ? PALE : DIM, alpha);
        arrow.line(tx - ux * (float) halfAngle - px * barb, ty - uy * (float) halfAngle - py * barb, tx, ty, 1.1f, pursuing ? PALE : DIM, alpha);
        arrow.end();
    }

    /** Finds the living entity with the given UUID, searching at most once per game tick. */
    private static Entity findTarget(Minecraft minecraft, UUID uuid) {
        if (minecraft.f_91073_ == null) {
            return null;
        }
        long tick = minecraft.f_91073_.m_46467_();
        // The entity list is scanned again only when the UUID or the game tick changes. Later
        // calls in the same tick look the entity up by cached id, and -1 means not found.
        if (!uuid.equals(cachedTarget) || tick != cachedTick) {
            cachedTarget = uuid;
            cachedTick = tick;
            cachedEntity = -1;
            for (Iterator<Entity> it = minecraft.f_91073_.m_104735_().iterator(); it.hasNext(); ) {
                Entity entity = it.next();
                if (entity.m_20148_().equals(uuid)) {
                    cachedEntity = entity.m_19879_();
                    break;
                }
            }
        }
        Entity entity = cachedEntity < 0 ? null : minecraft.f_91073_.m_6815_(cachedEntity);
        // Dead or removed entities count as no target.
        return entity != null && entity.m_6084_() ? entity : null;
    }

    /** The radiance count, drawn small just past the lance tip. */
    private static void drawReadout(GuiGraphics graphics, Font font, Gauge g) {
        String text = Integer.toString(g.radiance());
        float scale = 0.62f;
        int mote = g.ready() ? PALE : 0xC89A58;
        // The push and pop bracket the translate and scale, so the 0.62 scale does not leak into
        // later drawing.
        graphics.m_280168_().m_85836_();
        // Vertically centred on the bar.
        graphics.m_280168_().m_252880_(g.tip() + 3.5f, g.y() - font.f_92710_ * scale * 0.5f + 0.5f, 0f);
        graphics.m_280168_().m_85841_(scale, scale, 1f);
        graphics.m_280056_(font, text, 0, 0, HudPainter.argb(mote, g.ready() ? 0.95f : 0.8f), true);
        graphics.m_280168_().m_85849_();
    }

    // ----------------------------------------------------- polygon plumbing

    /** Sutherland-Hodgman against the half-plane x <= limit - clips the head fill to the charge. */
    static float[][] clipRight(float[] x, float[] y, float limit) {
        int n = x.length;
        // Each input vertex adds at most two output points, an edge crossing and itself, so 2n is
        // always enough.
        float[] bx = new float[n * 2];
        float[] by = new float[n * 2];
        int count = 0;
        for (int i = 0; i < n; i++) {
            int prev = (i + n - 1) % n;
            boolean inside = x[i] <= limit;
            boolean wasInside = x[prev] <= limit;
            if (inside != wasInside) {
                // Only reached when the endpoints lie on opposite sides, so x[i] differs from
                // x[prev] and the division is never by zero.
                float t = (limit - x[prev]) / (x[i] - x[prev]);
                bx[count] = limit;
                by[count] = y[prev] + (y[i] - y[prev]) * t;
                count++;
            }
            if (inside) {
                bx[count] = x[i];
                by[count] = y[i];
                count++;
            }
        }
        return new float[][]{Arrays.copyOf(bx, count), Arrays.copyOf(by, count)};
    }

    /** Strokes a closed polygon as one continuous stroke, starting and ending mid-way along its closing edge. */
    private static void strokeClosed(HudPainter hud, float[] x, float[] y, float width, int rgb, float alpha) {
        int n = x.length;
        float[] xs = new float[n + 2];
        float[] ys = new float[n + 2];
        // Starting and ending at the middle of the closing edge puts the stroke's join on a
        // straight run instead of at a corner.
        float mx = (x[n - 1] + x[0]) * 0.5f;
        float my = (y[n - 1] + y[0]) * 0.5f;
        xs[0] = mx;
        ys[0] = my;
        for (int i = 0; i < n; i++) {
            xs[i + 1] = x[i];
            ys[i + 1] = y[i];
        }
        xs[n + 1] = mx;
        ys[n + 1] = my;
        hud.stroke(xs, ys, HudPainter.fill(n + 2, width * 0.5f), HudPainter.fill(n + 2, rgb), HudPainter.fill(n + 2, alpha), n + 2);
    }
}
