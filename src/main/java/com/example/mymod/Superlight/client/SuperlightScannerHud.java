/*
 * Draws a client-side aiming overlay while SuperlightClientInputHandler reports a held left click.
 * It shows a themed dial around the screen centre whose marks fill one per lock, a reticle over
 * each locked living target and, after release, marks flying from the centre to each target. Forge
 * events feed shared static state: onClientTick eases presence up or down, counts releaseTicks
 * down, refreshes style and advances the spin angles. onRenderLevel stores the camera matrices
 * that project() later uses to place targets on screen, while onStart, onRelease and onLogout
 * clear or fill the LAUNCHES list. render() runs as a registered GUI overlay, snapshots per-frame
 * values into a Frame, picks one of five dial painters by style, and draws in two passes: shapes
 * first, then every glow the painters queued on the Frame.
 */
package com.example.mymod.Superlight.client;

import com.example.mymod.Superlight.SuperlightClientInputHandler;
import com.example.mymod.Superlight.appearance.SuperlightAppearanceResolver;
import com.example.mymod.client.hud.HudPainter;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SuperlightScannerHud {
    /**
     * Lock count at which a dial counts as full. The painters compare f.locks against it to switch
     * to their full-lock look, and the sun, star, crow, polaris and rail layouts each have eight
     * slots.
     */
    private static final int MAX = 8;
    /**
     * Length of the release animation in client ticks: onRelease sets releaseTicks to this, and
     * launch() turns the ticks left into a progress value t.
     */
    private static final int RELEASE_TICKS = 9;
    /**
     * Camera matrices copied in onRenderLevel and read in project(); until the first copy they
     * hold the identity matrix from JOML's no-argument constructor.
     */
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    /**
     * One entry per living target locked at release. onRelease fills it, launch() reads it while
     * releaseTicks > 0, and onStart, onRelease and onLogout clear it.
     */
    private static final List<Launch> LAUNCHES = new ArrayList<>();
    /**
     * presence and presencePrevious hold this tick's and the previous tick's overlay strength in
     * 0..1; render() combines them with the partial tick, so the fade moves between ticks rather
     * than in steps.
     */
    private static float presence;
    private static float presencePrevious;
    /**
     * Ticks left in the release animation; at 0 launch() is not drawn.
     */
    private static int releaseTicks;
    /**
     * Dial theme set in onClientTick: 1 star, 2 crow, 3 polaris, 4 chariot, any other value the
     * sun dial. It only changes while holding, so the fade-out and the release animation keep the
     * last theme.
     */
    private static int style;
    /**
     * Spin of each of the five polaris orbit trails in degrees per tick. All are negative, so each
     * head angle falls every tick and purplePolaris draws each tail on the side the head has just
     * left.
     */
    private static final double[] SPIN_SPEEDS = { -1.50, -1.15, -0.95, -0.80, -0.68 };
    /**
     * Current head angles in radians of the five trails. SPIN_PREVIOUS holds last tick's values
     * for interpolation, and cloning the start values means the first frames begin without a jump.
     */
    private static final double[] SPIN = { 0.40, 2.30, 4.10, 1.20, 5.40 };
    private static final double[] SPIN_PREVIOUS = SPIN.clone();

    // Sun palette
    private static final int SUN_RIM = 0xF0DAA0;
    /**
     * Colours are 0xRRGGBB with no alpha byte; every draw call passes its alpha separately.
     */
    private static final int SUN_BODY = 0xCDA052;
    private static final int SUN_DIM = 0x6E5428;
    private static final int SUN_CORE = 0xFFF3D2;
    private static final int SUN_SHADE = 0x1C1309;
    /**
     * Degrees between sundial hour marks: eight steps of 17.5 cover 140 degrees, so sunHour(0..8)
     * runs from -160 to -20, symmetric about -90.
     */
    private static final float SUN_STEP = 17.5f;

    private SuperlightScannerHud() {
    }

    /**
     * Overlay registration goes through RegisterGuiOverlaysEvent, which is fired on the mod event
     * bus, so it needs a subscriber separate from the Forge-bus handlers above.
     */
    @Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void register(RegisterGuiOverlaysEvent event) {
            // Draws render() directly after the vanilla crosshair layer under the id
            // "superlight_siming"; onCrosshair then cancels the crosshair itself while the overlay
            // is up.
            event.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "superlight_siming", SuperlightScannerHud::render);
        }
    }

    /**
     * Drops any pending launch entries and stops the release animation at once.
     */
    public static void onStart() {
        LAUNCHES.clear();
        releaseTicks = 0;
    }

    /**
     * Builds the release animation from a map of entity id to lock count. Each id that resolves to
     * a LivingEntity is stored with its count and the position from entity.m_146892_(), which
     * launch() falls back to if the entity later disappears or dies. Other ids are skipped; if
     * none remain, or the world is null or the map empty, releaseTicks stays 0 and nothing is
     * drawn.
     */
    public static void onRelease(Map<Integer, Integer> locks) {
        // Clearing first means a release replaces the previous launch list instead of adding to
        // it.
        LAUNCHES.clear();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || locks.isEmpty()) {
            releaseTicks = 0;
            return;
        }
        for (Map.Entry<Integer, Integer> entry : locks.entrySet()) {
            Entity entity = minecraft.f_91073_.m_6815_(entry.getKey());
            if (entity instanceof LivingEntity) {
                LAUNCHES.add(new Launch(entry.getKey(), entry.getValue(), entity.m_146892_()));
            }
        }
        // Example: locks {12→3, 40→1} with both entities living gives two Launch entries, four
        // arrows in launch(), and releaseTicks 9.
        releaseTicks = LAUNCHES.isEmpty() ? 0 : RELEASE_TICKS;
    }

    /**
     * Runs at the END phase of each client tick and keeps all tick-rate state here, so render()
     * only reads it.
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        // Holding needs both the input flag and a player; with no player the overlay fades out
        // even if the flag is still set.
        boolean holding = SuperlightClientInputHandler.isHoldingLeftClick && player != null;
        presencePrevious = presence;
        // Fades in by 0.34 and out by 0.20 per tick. Holding from 0 gives 0.34, 0.68 and then 1.0
        // (capped from 1.02), so it takes three ticks to reach full; letting go at 1.0 reaches 0
        // after five ticks.
        presence = holding ? Math.min(1.0f, presence + 0.34f) : Math.max(0.0f, presence - 0.20f);
        if (releaseTicks > 0) {
            releaseTicks--;
        }
        if (holding) {
            // The theme comes from the item returned by player.m_21205_(), passed through
            // SuperlightAppearanceResolver.scannerStyle.
            style = SuperlightAppearanceResolver.scannerStyle(player.m_21205_());
        }
        // The full-lock animation value at partial 0 speeds the spin up to 3.5 times: trail 0
        // turns -1.5 degrees per tick normally and -5.25 when this value is 1.
        float full = SuperlightClientInputHandler.fullAnimation(0.0f);
        for (int i = 0; i < SPIN.length; i++) {
            // Previous angles are saved before advancing so purplePolaris can interpolate between
            // the two with the partial tick.
            SPIN_PREVIOUS[i] = SPIN[i];
            SPIN[i] += Math.toRadians(SPIN_SPEEDS[i] * (1.0 + 2.5 * full));
        }
    }

    @SubscribeEvent
    public static void onCrosshair(RenderGuiOverlayEvent.Pre event) {
        // Hides the vanilla crosshair while holding, and during the fade-out until presence drops
        // to 0.05 or less; this test uses the tick value, not the per-frame one.
        if (event.getOverlay() == VanillaGuiOverlay.CROSSHAIR.type() && (SuperlightClientInputHandler.isHoldingLeftClick || presence > 0.05f)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Copied once per frame at the AFTER_PARTICLES stage; the GUI overlay is drawn later in
        // the same frame, so project() works with this frame's camera.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Matrix4f.set copies the values, so later changes to the pose stack do not reach
            // project().
            MODEL_VIEW.set(event.getPoseStack().m_85850_().m_252922_());
            PROJECTION.set(RenderSystem.getProjectionMatrix());
        }
    }

    /**
     * Resets launch and fade state on logout; style and the spin angles are kept, and the next
     * hold refreshes style.
     */
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        LAUNCHES.clear();
        releaseTicks = 0;
        presencePrevious = 0.0f;
        presence = 0.0f;
    }

    /**
     * Overlay entry point, called each frame with the partial tick and the GUI-scaled width and
     * height. The base painter gets, in order: a faint disc, the themed dial, one reticle per
     * locked target, then the release salvo. The glows queued on the Frame are then replayed into
     * a second painter begun with true, so they land after every base shape.
     */
    public static void render(ForgeGui gui, GuiGraphics graphics, float partial, int width, int height) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is drawn without a player and a world, or while minecraft.f_91066_.f_92062_ is
        // set.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91066_.f_92062_) {
            return;
        }
        // Per-frame presence, computed from the two tick values and partial.
        float shown = Mth.m_14179_(partial, presencePrevious, presence);
        // Drawing continues after the dial has faded if the release animation is still running, so
        // launch() can finish on its own.
        if (shown <= 0.003f && releaseTicks <= 0) {
            return;
        }
        // The Frame snapshots per-frame inputs once, so every painter below sees the same lock
        // count, timing and scale.
        Frame frame = new Frame(minecraft, width, height, partial, shown);
        HudPainter base = HudPainter.begin(graphics, false);
        // The dial and reticles need visible presence; the launch below does not.
        if (shown > 0.003f) {
            base.softDisc(frame.cx, frame.cy, 0.0f, 70.0f, 0, 0.05f * shown);
            switch (style) {
                case 1 -> starString(base, frame);
                case 2 -> goldenCrow(base, frame);
                case 3 -> purplePolaris(base, frame);
                case 4 -> imperialChariot(base, frame);
                default -> sunMeasure(base, frame);
            }
            // Each entry maps a locked entity id to its lock count, which reticle() shows as that
            // many small marks.
            for (Map.Entry<Integer, Integer> entry : SuperlightClientInputHandler.lockedTargets.entrySet()) {
                Entity target = minecraft.f_91073_.m_6815_(entry.getKey());
                // Skips ids that are not living entities or for which m_6084_() is false.
                if (!(target instanceof LivingEntity living) || !living.m_6084_()) {
                    continue;
                }
                // Targets behind the camera project to null and get no reticle.
                Vector4f screen = project(living.m_20299_(partial), width, height);
                if (screen == null) {
                    continue;
                }
                // Only the most recently locked entity gets the acquire pulse; the others draw at
                // rest size.
                float acquire = living.m_19879_() == SuperlightClientInputHandler.lastLockedEntityId() ? frame.acquire : 0.0f;
                reticle(base, frame, screen.x(), screen.y(), entry.getValue(), acquire);
            }
        }
        // Drawn in the base pass, so its glows join the same deferred glow list.
        if (releaseTicks > 0) {
            launch(base, frame, minecraft, width, height);
        }
        // The base painter is ended before the glow painter begins, so the two passes never
        // overlap.
        base.end();
        HudPainter light = HudPainter.begin(graphics, true);
        // Replays the queued glow ops in the order the painters added them; each lambda captured
        // only final values, so it draws what was computed during the base pass.
        for (Consumer<HudPainter> op : frame.glow) {
            op.accept(light);
        }
        light.end();
    }

    /* ------------------------------------------------------------- 日 sun */

    /** Angle in degrees of hour mark {@code k}, stepping {@link #SUN_STEP} degrees from -160° */
    private static float sunHour(int k) {
        // k=0 gives -160, k=4 gives -90 (the middle mark) and k=8 gives -20.
        return -160.0f + k * SUN_STEP;
    }

    /** Sundial scanner: an arc of hour marks, one hour segment filled per lock, and a shadow hand that shrinks away at full lock */
    private static void sunMeasure(HudPainter painter, Frame f) {
        // a is the smoothed presence from Frame and is used as the alpha factor throughout.
        float a = f.presence;
        float r = 46.0f * f.scale;
        // reveal is the half-width in degrees of the visible upper arc around -90. At 70 the arc
        // spans -160 to -20, matching the sunHour range.
        float reveal = 70.0f * SuperlightBrush.easeOut(f.presence);
        // noon is 0 below MAX locks. At MAX it is 1, or during the full-lock animation it follows
        // smooth() of twice fullProgress, so it moves ahead of the animation.
        float noon = f.locks >= MAX ? (f.full > 0.0f ? SuperlightBrush.smooth(f.fullProgress * 2.0f) : 1.0f) : 0.0f;
        painter.ring(f.cx, f.cy, r, 1.1f, rad(-90.0f - reveal), rad(-90.0f + reveal), SUN_BODY, 0.62f * a);
        painter.ring(f.cx, f.cy, r + 4.0f, 0.8f, rad(-90.0f - reveal * 0.86f), rad(-90.0f + reveal * 0.86f), SUN_DIM, 0.42f * a);
        // Eight dim hour segments on the lower half, from 20 to 160 degrees, each trimmed by 3.5
        // degrees at both ends. Example: k=0 spans 23.5 to 34, with its midpoint 28.75 lying 61.25
        // from 90, so it appears once reveal reaches 61.25.
        for (int k = 0; k < 8; k++) {
            float from = 20.0f + k * SUN_STEP + 3.5f;
            float to = 20.0f + (k + 1) * SUN_STEP - 3.5f;
            if (Math.abs((from + to) * 0.5f - 90.0f) > reveal) {
                continue;
            }
            painter.ring(f.cx, f.cy, r, 0.8f, rad(from), rad(to), SUN_BODY, 0.36f * a);
        }
        // Nine hour marks at sunHour(0..8), with even marks 5 long and odd ones 3. The extra 0.5
        // in the test lets the end marks, exactly 70 degrees from -90, appear just before reveal
        // reaches 70.
        for (int k = 0; k <= 8; k++) {
            float angle = sunHour(k);
            if (Math.abs(angle + 90.0f) > reveal + 0.5f) {
                continue;
            }
            float length = k % 2 == 0 ? 5.0f : 3.0f;
            painter.radial(f.cx, f.cy, rad(angle), r - length, r + 1.5f, 0.9f, SUN_RIM, 0.85f * a);
        }

        // Horizon rule
        float horizon = (r + 6.0f) * SuperlightBrush.easeOut(f.presence);
        // The horizon runs in two halves out to r + 6, leaving a 6-pixel gap on each side of the
        // centre, with short vertical end caps.
        painter.line(f.cx - horizon, f.cy, f.cx - 6.0f, f.cy, 0.8f, SUN_DIM, 0.60f * a);
        painter.line(f.cx + 6.0f, f.cy, f.cx + horizon, f.cy, 0.8f, SUN_DIM, 0.60f * a);
        painter.line(f.cx - horizon, f.cy - 1.6f, f.cx - horizon, f.cy + 1.6f, 0.8f, SUN_DIM, 0.60f * a);
        painter.line(f.cx + horizon, f.cy - 1.6f, f.cx + horizon, f.cy + 1.6f, 0.8f, SUN_DIM, 0.60f * a);

        // Each lock fills its hour arc, with a mark flying in from the centre
        for (int i = 0; i < f.locks; i++) {
            // Lock i fills hour segment i from sunHour(i) by up to SUN_STEP. The ring is trimmed
            // by 1 degree at each end, and Math.max stops its end from falling before its start
            // while less than 2 degrees are filled.
            float arrival = f.arrival(i);
            float from = sunHour(i);
            float to = from + SUN_STEP * SuperlightBrush.easeOut(arrival);
            painter.ring(f.cx, f.cy, r - 2.4f, 1.8f, rad(from + 1.0f), rad(Math.max(from + 1.0f, to - 1.0f)), SUN_RIM, 0.88f * a);
            float mid = from + SUN_STEP * 0.5f;
            // The glow starts at 0.57 of alpha when the lock lands and settles to 0.12 once
            // arrival is 1.
            f.glow(g -> g.ring(f.cx, f.cy, r - 2.4f, 4.5f, rad(from), rad(to), SUN_BODY, (0.12f + 0.45f * (1.0f - arrival)) * a));
            if (arrival < 1.0f) {
                // Until arrival reaches 1, a diamond flies from the centre to the segment's middle
                // at radius r - 2.4.
                flight(painter, f, f.cx, f.cy, f.cx + cos(mid) * (r - 2.4f), f.cy + sin(mid) * (r - 2.4f), arrival, SUN_CORE, SUN_BODY, Glyph.DIAMOND);
            }
        }

        // The shadow hand follows the latest hour and creeps on while scanning; at full lock it shrinks to noon
        float hand;
        // With no locks the hand rests on the first mark at -160; otherwise it follows the newest
        // segment's fill. Example: with 3 locks it starts at sunHour(2) = -125 and moves on by
        // SUN_STEP times easeOut of the third arrival.
        if (f.locks == 0) {
            hand = sunHour(0);
        } else {
            hand = sunHour(f.locks - 1) + SUN_STEP * SuperlightBrush.easeOut(f.arrival(f.locks - 1));
        }
        // Once the newest lock has arrived and slots remain, the hand creeps on by up to 0.45 of a
        // step (7.875 degrees) with the scan phase. With zero locks, Math.max keeps the arrival
        // index at 0.
        if (f.locks < MAX && f.arrival(Math.max(0, f.locks - 1)) >= 1.0f) {
            hand += SUN_STEP * 0.45f * SuperlightBrush.smooth(f.scan);
        }
        // The shadow shortens to nothing as noon reaches 1, and below 0.5 pixels the hand is
        // skipped. At r = 46 and noon 0 it is 34 long.
        float shadow = (r - 12.0f) * (1.0f - noon);
        if (shadow > 0.5f) {
            painter.hand(f.cx, f.cy, rad(hand), 2.0f, shadow, 1.6f, SUN_SHADE, 0.42f * a);
            painter.radial(f.cx, f.cy, rad(hand), 3.0f, shadow - 1.0f, 0.6f, SUN_RIM, 0.65f * a);
        }
        // Small triangle under the centre point, 2.6 to each side and 4.4 tall.
        painter.polygon(new float[] { f.cx, f.cx - 2.6f, f.cx + 2.6f }, new float[] { f.cy + 1.6f, f.cy + 6.0f, f.cy + 6.0f }, 3, SUN_BODY, 0.85f * a);
        painter.disc(f.cx, f.cy, 0.9f, SUN_CORE, 0.90f * a);

        // Sun mark above the dial, lit at full lock
        float gx = f.cx;
        // The sun mark sits 8 pixels above the dial ring.
        float gy = f.cy - r - 8.0f;
        float lit = f.locks >= MAX ? 1.0f : 0.0f;
        // flare is Mth.m_14031_ of fullProgress·π during the full-lock animation and 0 otherwise.
        float flare = f.full > 0.0f ? Mth.m_14031_(f.fullProgress * (float) Math.PI) : 0.0f;
        painter.circle(gx, gy, 3.0f, 0.9f, lit > 0.0f ? SUN_RIM : SUN_DIM, (0.35f + 0.6f * lit) * a);
        for (int k = 0; k < 8; k++) {
            // The spikes turn with world time only when lit, since lit multiplies the turn; unlit
            // they stay fixed at 45-degree steps.
            double rot = Math.PI * 2.0 * k / 8.0 + f.time * 0.01 * lit;
            // Lit even spikes are 0.8 longer and grow with flare; unlit spikes use a fixed length
            // of 5.5.
            float spike = 6.0f + 2.5f * flare + (k % 2 == 0 ? 0.8f : 0.0f);
            painter.radial(gx, gy, rot, 4.5f, lit > 0.0f ? spike : 5.5f, 0.8f, lit > 0.0f ? SUN_RIM : SUN_DIM, (0.25f + 0.65f * lit) * a);
        }
        if (lit > 0.0f) {
            painter.disc(gx, gy, 1.6f, SUN_CORE, 0.9f * a);
            f.glow(g -> g.glow(gx, gy, 7.0f + 3.0f * flare, SUN_BODY, (0.30f + 0.10f * f.pulse + 0.20f * flare) * a));
            // At full lock the whole hour band from -160 to -20 gets a glow scaled by flare.
            f.glow(g -> g.ring(f.cx, f.cy, r - 2.4f, 5.0f, rad(-160.0f), rad(-20.0f), SUN_BODY, 0.14f * flare * a));
        }
    }

    /* ----------------------------------------------------------- 璀 star */

    private static final float[] STAR_RADIUS = { 1.00f, 0.90f, 1.04f, 0.93f, 1.02f, 0.90f, 1.05f, 0.95f };
    /**
     * Per-star angle offsets in degrees. Together with STAR_RADIUS and STAR_SIZE, which scale each
     * star's radius and drawn size, they place the eight stars on an uneven ring.
     */
    private static final float[] STAR_SHIFT = { 0.0f, 4.0f, -3.0f, 5.0f, -2.0f, 3.0f, -4.0f, 2.0f };
    private static final float[] STAR_SIZE = { 2.6f, 2.0f, 2.3f, 1.8f, 2.5f, 1.9f, 2.2f, 2.0f };

    // Star string palette
    private static final int STAR_RIM = 0xDCEEFF;
    private static final int STAR_BODY = 0x9CC8EE;
    private static final int STAR_DIM = 0x4C6E94;
    private static final int STAR_CORE = 0xF7FBFF;
    private static final int STAR_WARM = 0xFFF1C2;

    /** Star string: eight stars on a jittered ring, strung together one edge per lock */
    private static void starString(HudPainter painter, Frame f) {
        float a = f.presence;
        // The radius grows from 0.9 to 1.0 of 44·scale as presence eases in.
        float r = 44.0f * f.scale * (0.9f + 0.1f * SuperlightBrush.easeOut(f.presence));
        float[] vx = new float[8];
        float[] vy = new float[8];
        for (int k = 0; k < 8; k++) {
            // Star k sits at -112.5 + 45k plus its shift. Example: k=1 is at -112.5 + 45 + 4 =
            // -63.5 degrees, at 0.90 of r.
            float angle = -112.5f + 45.0f * k + STAR_SHIFT[k];
            vx[k] = f.cx + cos(angle) * r * STAR_RADIUS[k];
            vy[k] = f.cy + sin(angle) * r * STAR_RADIUS[k];
        }
        // 28 dim dots about 12.9 degrees apart on a circle 9 pixels outside the stars.
        for (int k = 0; k < 28; k++) {
            float angle = 360.0f * k / 28.0f;
            painter.disc(f.cx + cos(angle) * (r + 9.0f), f.cy + sin(angle) * (r + 9.0f), 0.45f, STAR_DIM, 0.40f * a);
        }
        boolean full = f.locks >= MAX;
        // Edge i runs from star i to star (i + 1) % 8, so edge 7 closes back to star 0. Edge i is
        // strung once locks exceed i, and the first unstrung edge, index locks, brightens with the
        // scan phase.
        for (int i = 0; i < 8; i++) {
            int j = (i + 1) % 8;
            boolean strung = i < f.locks;
            if (!strung) {
                float next = i == f.locks ? 0.30f * f.scan : 0.0f;
                painter.line(vx[i], vy[i], vx[j], vy[j], 0.7f, STAR_DIM, (0.32f + next) * a);
                continue;
            }
            float arrival = f.arrival(i);
            // Amplitude is 3.25 when the lock lands and settles to 0.25, plus 2.2·full while the
            // full-lock animation runs.
            float amplitude = 3.0f * (1.0f - arrival) + 0.25f + 2.2f * f.full;
            // At full lock each edge shimmers toward the warm colour, with a per-edge time offset
            // so the shimmer does not light every edge at once.
            float shimmer = full ? 0.3f * Math.max(0.0f, Mth.m_14089_((float) (f.time * 0.25 - i * 0.785))) : 0.0f;
            // reach is computed from arrival scaled by 1.6, so the string draws out faster than
            // arrival itself rises.
            float reach = SuperlightBrush.easeOut(arrival * 1.6f);
            int color = full ? HudPainter.blend(STAR_RIM, STAR_WARM, 0.35f + shimmer) : STAR_RIM;
            // The end points are copied out of the arrays because the glow lambda below cannot
            // capture the changing loop index i.
            float x0 = vx[i];
            float y0 = vy[i];
            float x1 = vx[j];
            float y1 = vy[j];
            float phase = (float) (f.time * 1.6 + i);
            float seed = i;
            string(painter, f, x0, y0, x1, y1, reach, amplitude, phase, 0.9f, color, Math.min(1.0f, 0.88f + shimmer) * a, seed);
            f.glow(g -> string(g, f, x0, y0, x1, y1, reach, amplitude, phase, 2.6f, STAR_BODY, (0.12f + 0.30f * (1.0f - arrival)) * a, seed));
            if (arrival < 1.0f) {
                flight(painter, f, f.cx, f.cy, (vx[i] + vx[j]) * 0.5f, (vy[i] + vy[j]) * 0.5f, arrival, STAR_CORE, STAR_BODY, Glyph.STAR);
            }
        }
        for (int k = 0; k < 8; k++) {
            // A star is lit when a strung edge touches it: with 3 locks, edges 0..2 light stars
            // 0..3. All eight light at full lock.
            boolean lit = k < f.locks || (k == f.locks && f.locks > 0) || full;
            int color = full ? STAR_WARM : STAR_CORE;
            float size = STAR_SIZE[k] * (lit ? 1.0f : 0.70f);
            painter.star(vx[k], vy[k], 4, size, size * 0.26f, 0.0, lit ? color : STAR_DIM, (lit ? 0.95f : 0.75f) * a);
            if (lit) {
                float sx = vx[k];
                float sy = vy[k];
                f.glow(g -> g.glow(sx, sy, 3.8f, full ? STAR_WARM : STAR_BODY, 0.30f * a));
            }
        }
        // Centre star plus four short rays at right angles.
        painter.star(f.cx, f.cy, 4, 2.2f, 0.55f, 0.0, STAR_CORE, 0.95f * a);
        for (int k = 0; k < 4; k++) {
            double rot = Math.PI * 0.5 * k;
            painter.radial(f.cx, f.cy, rot, 4.0f, 8.0f, 0.7f, STAR_BODY, 0.55f * a);
        }
        if (f.full > 0.0f) {
            // During the full-lock animation a warm glow circle at the star radius rises and falls
            // with fullProgress.
            f.glow(g -> g.circle(f.cx, f.cy, r, 5.0f, STAR_WARM, 0.25f * Mth.m_14031_(f.fullProgress * (float) Math.PI) * a));
        }
    }

    /** A vibrating string between two points, drawn up to {@code reach} of its length */
    private static void string(HudPainter painter, Frame f, float x0, float y0, float x1, float y1, float reach, float amplitude, float phase, float width, int rgb, float alpha, float seed) {
        // Samples twelve points along the segment from (x0, y0) up to reach of its length and
        // pushes each sideways along the unit normal (nx, ny) by a wave offset. Example: from
        // (0,0) to (10,0) the normal is (0,1), so the offsets move the points vertically.
        final int count = 12;
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = Mth.m_14116_(dx * dx + dy * dy);
        // A segment shorter than 0.01 would give an undefined normal, and reach of 0 or less means
        // nothing is drawn yet.
        if (length < 0.01f || reach <= 0.0f) {
            return;
        }
        float nx = -dy / length;
        float ny = dx / length;
        float[] xs = new float[count];
        float[] ys = new float[count];
        for (int i = 0; i < count; i++) {
            // Dividing by count - 1 puts the last point exactly at reach.
            float u = reach * i / (count - 1.0f);
            // The first term scales with amplitude and phase. The second adds a faster wobble only
            // while f.full is above 0, offset by seed so that neighbouring strings do not move in
            // step.
            float offset = amplitude * Mth.m_14031_(u * (float) Math.PI) * Mth.m_14031_(phase)
                    + f.full * 1.2f * Mth.m_14031_(u * (float) (Math.PI * 2.0)) * Mth.m_14031_(phase * 1.4f + seed);
            xs[i] = x0 + dx * u + nx * offset;
            ys[i] = y0 + dy * u + ny * offset;
        }
        // Every point gets the same half-width, colour and alpha.
        painter.stroke(xs, ys, HudPainter.fill(count, width * 0.5f), HudPainter.fill(count, rgb), HudPainter.fill(count, alpha), count);
    }

    /* -------------------------------------------------------------- 金乌 crow */

    private static final float[] WALL_STARS = { -40.0f, 220.0f, -13.0f, 193.0f, 13.0f, 167.0f, 40.0f, 140.0f };

    // Golden crow palette
    private static final int CROW_RIM = 0xFFE08A;
    private static final int CROW_BODY = 0xFFA63A;
    private static final int CROW_DIM = 0x7A3A16;
    private static final int CROW_CORE = 0xFFF6D8;
    private static final int CROW_EMBER = 0xD8501C;

    /** A three-legged crow: a ray crown, two wings of four feathers lit one per lock, a ringed head and three legs */
    private static void goldenCrow(HudPainter painter, Frame f) {
        float a = f.presence;
        float r = 47.0f * f.scale;
        // spread grows from 0.5 to 1 and scales both how far along each wing curve is drawn and
        // each feather's length, so the wings unfold as presence eases in.
        float spread = 0.5f + 0.5f * SuperlightBrush.easeOut(f.presence);
        // Wings beat during the full-lock animation and sway slightly otherwise
        float beat = f.full > 0.0f ? rad(16.0f) * Mth.m_14031_(f.fullProgress * (float) Math.PI) : 0.0f;
        // idle is a small time-driven sway; lift adds the full-lock beat on top.
        float idle = rad(2.0f) * Mth.m_14031_((float) (f.time * 0.12));
        float lift = beat + idle;

        // Left and right wings, mirrored
        for (int side = -1; side <= 1; side += 2) {
            // side is -1 for the left wing and +1 for the right; turning by -side·lift rotates the
            // two wings in mirror image about their shoulders.
            float turn = -side * lift;
            float ct = Mth.m_14089_(turn);
            float st = Mth.m_14031_(turn);
            float shoulderX = f.cx + side * 10.0f;
            float shoulderY = f.cy - 2.0f;
            float[] bx = new float[12];
            float[] by = new float[12];
            // Wing edge: a quadratic curve from the shoulder out to 0.72r, with y pulled toward
            // -17 and ending at -13, rotated by (ct, st). t stops at spread, so at spread 0.5 only
            // the first half of the curve is drawn.
            for (int i = 0; i < 12; i++) {
                float t = (i / 11.0f) * spread;
                float px = bezier(0.0f, 0.36f * r, 0.72f * r, t) * side;
                float py = bezier(0.0f, -17.0f, -13.0f, t);
                bx[i] = shoulderX + px * ct - py * st;
                by[i] = shoulderY + px * st + py * ct;
            }
            for (int k = 0; k < 4; k++) {
                // Left feathers take even lock indices and right feathers odd ones, so locks
                // alternate wings from the innermost feather outward: lock 0 is left k=0, lock 1
                // right k=0, lock 2 left k=1.
                int index = k * 2 + (side < 0 ? 0 : 1);
                // Feather roots sit at t = 0.20, 0.46, 0.72 and 0.98 along the wing curve, times
                // spread.
                float t = (0.20f + 0.26f * k) * spread;
                float px = bezier(0.0f, 0.36f * r, 0.72f * r, t) * side;
                float py = bezier(0.0f, -17.0f, -13.0f, t);
                float rootX = shoulderX + px * ct - py * st;
                float rootY = shoulderY + px * st + py * ct;
                // Feathers fan from leading-edge pitch toward trailing-edge pitch
                float angle = rad(62.0f - 15.0f * k);
                // Each feather's direction comes from angles of 62, 47, 32 and 17 degrees for k =
                // 0..3, mirrored by side and rotated by the same (ct, st) as the wing.
                float lx = side * Mth.m_14089_(angle);
                float ly = Mth.m_14031_(angle);
                float dx = lx * ct - ly * st;
                float dy = lx * st + ly * ct;
                // Lengths are 9, 13.2, 17.4 and 21.6 at r = 47 and spread 1, scaling in proportion
                // to r.
                float length = (9.0f + 4.2f * k) * r / 47.0f * spread;
                boolean lit = index < f.locks;
                if (!lit) {
                    // Unlocked feather: dim fill and outline only
                    feather(painter, rootX, rootY, dx, dy, length, 2.5f, CROW_DIM, 0.36f * a, CROW_DIM, 0.70f, 0.65f * a);
                    continue;
                }
                float arrival = f.arrival(index);
                // fill grows the lit feather out from its root; feather() skips the shape while
                // length·fill is under 0.5.
                float fill = SuperlightBrush.easeOut(arrival);
                // Dim base, a fill growing with arrival, a bright quill and an ember at the tip
                feather(painter, rootX, rootY, dx, dy, length, 2.5f, CROW_DIM, 0.36f * a, CROW_DIM, 0.70f, 0.40f * a);
                feather(painter, rootX, rootY, dx, dy, length * fill, 2.5f, CROW_BODY, 0.85f * a, CROW_RIM, 0.50f, 0.90f * a);
                // The quill is shorter and narrower, and has fill only, since an outline of 0
                // skips the stroke.
                feather(painter, rootX, rootY, dx, dy, length * fill * 0.6f, 1.4f, CROW_RIM, 0.90f * a, CROW_RIM, 0.0f, 0.0f);
                float tipX = rootX + dx * length * fill;
                float tipY = rootY + dy * length * fill;
                // Each ember's flicker is offset by index·1.9, so embers do not flicker together.
                float flicker = 0.6f + 0.4f * Mth.m_14031_((float) (f.time * 0.7 + index * 1.9));
                f.glow(g -> {
                    g.line(rootX, rootY, tipX, tipY, 3.0f, CROW_BODY, 0.15f * a);
                    g.glow(tipX, tipY, 2.4f + 2.0f * (1.0f - arrival), CROW_EMBER, (0.28f * flicker + 0.50f * (1.0f - arrival)) * a);
                });
                if (arrival < 1.0f) {
                    // The flying flame reaches its root when arrival is 0.4, since progress is
                    // arrival·2.5 capped at 1; the rest of arrival goes to the fill.
                    flight(painter, f, f.cx, f.cy, rootX, rootY, Math.min(1.0f, arrival * 2.5f), CROW_CORE, CROW_BODY, Glyph.FLAME);
                }
            }
            // The wing edge is stroked after its feathers, so it lies over them.
            painter.stroke(bx, by, HudPainter.fill(12, 0.65f), HudPainter.fill(12, CROW_RIM), HudPainter.fill(12, 0.80f * a), 12);
        }

        // Ray crown that breathes with the scan; rays 2 to 4 are left out
        float breath = f.locks < MAX ? (1.0f - SuperlightBrush.smooth(f.scan)) : (0.6f + 0.4f * f.pulse);
        // Twelve rays at 30-degree steps; k = 2, 3 and 4 are the rays at 60, 90 and 120 degrees.
        for (int k = 0; k < 12; k++) {
            if (k >= 2 && k <= 4) {
                continue;
            }
            // Before MAX, breath starts at 1 and falls through the scan cycle; at full lock it
            // follows pulse. breath 1 gives even rays of 15.3 and odd of 13.2, breath 0 gives 13.1
            // and 12.4, plus 3·full in both cases.
            float outer = 12.0f + (k % 2 == 0 ? 2.2f : 0.8f) * (0.5f + breath) + 3.0f * f.full;
            painter.radial(f.cx, f.cy, Math.PI * 2.0 * k / 12.0, 10.2f, outer, 0.9f, CROW_BODY, 0.70f * a);
        }
        // Head, core and three legs
        painter.circle(f.cx, f.cy, 8.0f, 1.4f, CROW_RIM, 0.92f * a);
        painter.circle(f.cx, f.cy, 5.5f, 0.6f, CROW_BODY, 0.42f * a);
        painter.disc(f.cx, f.cy, 0.8f, CROW_CORE, 0.85f * a);
        // Three legs at leg = -1, 0 and 1 start just under the head ring and end in two-toed feet;
        // the outer legs splay out to ±3.8.
        for (int leg = -1; leg <= 1; leg++) {
            float topX = f.cx + leg * 2.6f;
            float topY = f.cy + 8.3f - Math.abs(leg) * 0.1f;
            float footX = f.cx + leg * 3.8f;
            float footY = f.cy + 16.0f - Math.abs(leg) * 0.8f;
            painter.line(topX, topY, footX, footY, 1.0f, CROW_BODY, 0.80f * a);
            painter.line(footX, footY, footX - 1.3f, footY + 1.2f, 0.7f, CROW_BODY, 0.70f * a);
            painter.line(footX, footY, footX + 1.3f, footY + 1.2f, 0.7f, CROW_BODY, 0.70f * a);
        }
        f.glow(g -> g.glow(f.cx, f.cy, 13.0f + 5.0f * f.full, CROW_BODY, (0.14f + 0.10f * (f.locks >= MAX ? f.pulse : 0.0f) + 0.20f * f.full) * a));
    }

    /** A six-point feather along direction (dx, dy); width is the half-breadth */
    private static void feather(HudPainter painter, float x, float y, float dx, float dy, float length, float width, int rgb, float fillAlpha, int outlineRgb, float outline, float outlineAlpha) {
        // A shape shorter than half a pixel is skipped, so a fill of 0 draws nothing.
        if (length < 0.5f) {
            return;
        }
        float nx = -dy;
        float ny = dx;
        // Outline points: the root, 0.25 along at full half-width, 0.86 along at 0.75 of it, the
        // tip, and the same on the mirror side.
        float[] along = { 0.0f, 0.25f, 0.86f, 1.0f, 0.86f, 0.25f };
        float[] across = { 0.0f, 1.0f, 0.75f, 0.0f, -0.75f, -1.0f };
        float[] xs = new float[6];
        float[] ys = new float[6];
        for (int i = 0; i < 6; i++) {
            xs[i] = x + dx * length * along[i] + nx * width * across[i];
            ys[i] = y + dy * length * along[i] + ny * width * across[i];
        }
        if (fillAlpha > 0.003f) {
            painter.polygon(xs, ys, 6, rgb, fillAlpha);
        }
        if (outline > 0.0f && outlineAlpha > 0.003f) {
            // The outline repeats the first point as a seventh, so the stroke closes.
            float[] ox = new float[7];
            float[] oy = new float[7];
            System.arraycopy(xs, 0, ox, 0, 6);
            System.arraycopy(ys, 0, oy, 0, 6);
            ox[6] = xs[0];
            oy[6] = ys[0];
            painter.stroke(ox, oy, HudPainter.fill(7, outline * 0.5f), HudPainter.fill(7, outlineRgb), HudPainter.fill(7, outlineAlpha), 7);
        }
    }

    /* ------------------------------------------------------- polaris */

    // Polaris palette
    private static final int POLE_RIM = 0xDCCBFF;
    private static final int POLE_BODY = 0xA98CFF;
    private static final int POLE_DIM = 0x4A3F8C;
    private static final int POLE_CORE = 0xF7F2FF;
    private static final int POLE_DEEP = 0x5B4ED6;

    /**
     * Polaris scanner: five spinning orbit trails around a central star, two wall arcs carrying eight station stars
     * lit one per lock, and gates that close the arcs at full lock.
     */
    private static void purplePolaris(HudPainter painter, Frame f) {
        float a = f.presence;
        float r = 46.0f * f.scale;
        // grow scales the orbit trail lengths and the wall arc half-widths with presence.
        float grow = SuperlightBrush.easeOut(f.presence);
        // Five orbit trails
        float[] radii = { 11.0f, 16.0f, 21.0f, 26.0f, 31.0f };
        double[] lengths = { 150.0, 120.0, 170.0, 110.0, 140.0 };
        for (int i = 0; i < radii.length; i++) {
            // Head angle from SPIN_PREVIOUS, SPIN and the partial tick; the trail lengths of 150,
            // 120, 170, 110 and 140 degrees become radians in the call below.
            double head = Mth.m_14139_(f.partial, SPIN_PREVIOUS[i], SPIN[i]);
            // Passing SPIN_SPEEDS[i] < 0 puts each tail on the side the head has just left.
            trail(painter, f.cx, f.cy, radii[i] * f.scale, head, Math.toRadians(lengths[i]) * grow, SPIN_SPEEDS[i] < 0.0, 0.9f, POLE_RIM, POLE_DEEP, 0.70f * a);
        }
        // Expanding scan ring while not fully locked
        if (f.locks < MAX) {
            // While slots remain, the scan ring expands from radius 4 toward 13 and fades as the
            // scan phase runs.
            float sweep = SuperlightBrush.easeOut(f.scan);
            painter.circle(f.cx, f.cy, 4.0f + 9.0f * sweep, 0.8f, POLE_BODY, 0.32f * (1.0f - sweep) * a);
        }

        // Wall arcs to the east and west
        float half = 48.0f * grow;
        // With grow at 1 the east arc spans -48 to 48 and the west arc 132 to 228.
        painter.ring(f.cx, f.cy, r, 1.0f, rad(-half), rad(half), POLE_BODY, 0.68f * a);
        painter.ring(f.cx, f.cy, r, 1.0f, rad(180.0f - half), rad(180.0f + half), POLE_BODY, 0.68f * a);
        // Outer shadow line
        painter.ring(f.cx, f.cy, r + 3.0f, 0.7f, rad(-half * 0.9f), rad(half * 0.9f), POLE_DIM, 0.45f * a);
        painter.ring(f.cx, f.cy, r + 3.0f, 0.7f, rad(180.0f - half * 0.9f), rad(180.0f + half * 0.9f), POLE_DIM, 0.45f * a);

        // At full lock the walls grow toward north and south until the gates close
        float close = f.locks >= MAX ? (f.full > 0.0f ? SuperlightBrush.easeOut(f.fullProgress * 1.6f) : 1.0f) : 0.0f;
        // Each gate grows two pieces from points 42 degrees either side of its centre, where the
        // walls end at grow 1, and at close 1 they meet at the centre. Example for the gate at
        // -90: one piece runs from -132.5 to -90 and the other from -47.5 to -90, with the extra
        // 0.5 overlapping the wall.
        if (close > 0.0f) {
            float span = 42.0f * close;
            for (int gate = -1; gate <= 1; gate += 2) {
                float center = gate * 90.0f;
                painter.ring(f.cx, f.cy, r, 1.0f, rad(center - 42.0f - 0.5f), rad(center - 42.0f + span), POLE_RIM, 0.80f * a);
                painter.ring(f.cx, f.cy, r, 1.0f, rad(center + 42.0f + 0.5f), rad(center + 42.0f - span), POLE_RIM, 0.80f * a);
                // Gate jambs once nearly closed
                if (close >= 0.98f) {
                    // Jambs stand 4 degrees either side of each gate centre once close reaches
                    // 0.98.
                    painter.radial(f.cx, f.cy, rad(center - 4.0f), r - 2.5f, r + 3.5f, 0.9f, POLE_RIM, 0.85f * a);
                    painter.radial(f.cx, f.cy, rad(center + 4.0f), r - 2.5f, r + 3.5f, 0.9f, POLE_RIM, 0.85f * a);
                }
            }
            f.glow(g -> g.circle(f.cx, f.cy, r, 2.5f, POLE_BODY, (0.06f + 0.05f * f.pulse + 0.25f * f.full) * a));
        }

        // Station stars on the walls, lit one per lock
        for (int i = 0; i < MAX; i++) {
            // WALL_STARS alternates east and west in mirrored pairs (-40 with 220, -13 with 193,
            // and so on), so successive locks light the two walls alternately, moving from -40 to
            // 40 and from 220 to 140.
            float angle = WALL_STARS[i];
            float x = f.cx + cos(angle) * r;
            float y = f.cy + sin(angle) * r;
            boolean lit = i < f.locks;
            if (!lit) {
                painter.star(x, y, 4, 1.6f, 0.5f, 0.0, POLE_DIM, 0.65f * a);
                painter.radial(f.cx, f.cy, rad(angle), r + 1.0f, r + 3.5f, 0.7f, POLE_DIM, 0.55f * a);
                continue;
            }
            float arrival = f.arrival(i);
            // shownStar stays low early in the arrival: arrival 0.5 gives smooth(0.35).
            float shownStar = SuperlightBrush.smooth(arrival * 1.3f - 0.3f);
            painter.star(x, y, 4, 1.6f + 1.1f * shownStar, 0.6f, 0.0, POLE_CORE, (0.60f + 0.35f * shownStar) * a);
            painter.radial(f.cx, f.cy, rad(angle), r + 1.0f, r + 4.0f, 0.8f, POLE_RIM, 0.80f * a);
            f.glow(g -> g.glow(x, y, 3.5f + 3.0f * (1.0f - arrival), POLE_BODY, (0.30f + 0.40f * (1.0f - arrival)) * a));
            if (arrival < 1.0f) {
                // Mark flying out to its station along a bent path
                float bend = (angle > 90.0f ? -1.0f : 1.0f) * 14.0f;
                flightCurve(painter, f, f.cx, f.cy, x, y, bend, arrival, POLE_CORE, POLE_BODY, Glyph.STAR, a);
            }
        }
        painter.star(f.cx, f.cy, 4, 3.4f, 0.8f, 0.0, POLE_CORE, 0.95f * a);
        f.glow(g -> g.glow(f.cx, f.cy, 5.0f + 3.0f * f.full, POLE_BODY, (0.30f + 0.25f * f.full) * a));
    }

    /** A comet trail along a circle, fading from the head colour to the tail colour */
    private static void trail(HudPainter painter, float cx, float cy, float radius, double head, double length, boolean clockwiseBehind, float width, int headRgb, int tailRgb, float alpha) {
        // Very short or nearly invisible trails are skipped.
        if (length <= 0.01 || alpha <= 0.003f) {
            return;
        }
        // About one point per 1.5 pixels of arc, and at least 6. Example: 150 degrees (2.618 rad)
        // at radius 11 is 28.8 pixels, giving ceil(19.2) = 20 points.
        int count = Math.max(6, (int) Math.ceil(length * radius / 1.5));
        float[] xs = new float[count];
        float[] ys = new float[count];
        int[] colors = new int[count];
        float[] alphas = new float[count];
        double direction = clockwiseBehind ? 1.0 : -1.0;
        for (int i = 0; i < count; i++) {
            float t = i / (count - 1.0f);
            // t runs from 0 at the head to 1 at the end of the tail, and direction picks which
            // side of the head the tail lies on.
            double angle = head + direction * length * t;
            xs[i] = cx + radius * (float) Math.cos(angle);
            ys[i] = cy + radius * (float) Math.sin(angle);
            colors[i] = HudPainter.blend(headRgb, tailRgb, t);
            // Alpha falls with the square of (1 - t): halfway along the tail it is a quarter of
            // alpha.
            alphas[i] = alpha * (1.0f - t) * (1.0f - t);
        }
        painter.stroke(xs, ys, HudPainter.fill(count, width * 0.5f), colors, alphas, count);
        // Bright dot on the head point, xs[0].
        painter.disc(xs[0], ys[0], 0.9f, POLE_CORE, alpha);
    }

    /* ----------------------------------------------------- imperial chariot */

    private static final float[] CHARIOT_TERMINALS = { -154.0f, -26.0f, 26.0f, 154.0f };
    // Chariot palette
    private static final int CHARIOT_OUTER = 0xE2D1A7;
    private static final int CHARIOT_INNER = 0x7899A8;
    private static final int CHARIOT_ACCENT = 0xFFF8E2;
    private static final int CHARIOT_DIM = 0x4D5960;
    private static final int CHARIOT_GLOW = 0xB7DDE4;

    /** Chariot scanner: north and south arcs, a tilted elliptical track with two orbiting diamonds, a central rhombus core and a lock rail below */
    private static void imperialChariot(HudPainter painter, Frame f) {
        float a = f.presence;
        // The dial widens by up to 2·scale while the acquire pulse is up.
        float r = (50.0f + f.acquire * 2.0f) * f.scale;
        float breathe = 0.5f + 0.5f * Mth.m_14031_((float) (f.time * 0.065));
        // Rises and falls over the full-lock animation
        float alignment = f.full > 0.0f ? Mth.m_14031_(f.fullProgress * (float) Math.PI) : 0.0f;
        // The track sways slowly around -18° and levels out partly during the full-lock animation
        float tilt = (-18.0f + Mth.m_14031_((float) (f.time * 0.018)) * 2.0f) * (1.0f - alignment * 0.72f);
        // The literal 8 is the same threshold as MAX.
        boolean full = f.locks >= 8;
        float reveal = 64.0f * SuperlightBrush.easeOut(f.presence);
        // At full lock the outer arcs pulse with alpha (195 + 35·pulse)/255; otherwise they hold
        // 0.92.
        float pentAlpha = full ? (195.0f + f.pulse * 35.0f) / 255.0f : 0.92f;
        // Outer arcs centred on -90 and 90, each reaching reveal degrees to either side; at reveal
        // 64 they run -154..-26 and 26..154.
        painter.ring(f.cx, f.cy, r, 1.0f, rad(-90.0f - reveal), rad(-90.0f + reveal), CHARIOT_OUTER, pentAlpha * a);
        painter.ring(f.cx, f.cy, r, 1.0f, rad(90.0f - reveal), rad(90.0f + reveal), CHARIOT_OUTER, pentAlpha * a);
        // Inner arcs
        painter.ring(f.cx, f.cy, r - 9.0f, 1.0f, rad(166.0f), rad(220.0f), CHARIOT_INNER, 0.50f * a);
        // 320 to 374 is the same span as -40 to 14 degrees.
        painter.ring(f.cx, f.cy, r - 9.0f, 1.0f, rad(320.0f), rad(374.0f), CHARIOT_INNER, 0.50f * a);
        // The terminal diamonds sit at the outer arc ends -154, -26, 26 and 154, which only line
        // up once reveal is near 64, hence the 63 threshold.
        if (reveal > 63.0f) {
            for (float angle : CHARIOT_TERMINALS) {
                painter.diamond(f.cx + cos(angle) * r, f.cy + sin(angle) * r, 1.5f, CHARIOT_ACCENT, 0.72f * a);
            }
        }

        // Tilted elliptical track, broken at both ends
        ellipse(painter, f.cx, f.cy, r - 5.0f, 14.0f, tilt, 12.0f, 168.0f, 1.0f, CHARIOT_INNER, 0.78f * a);
        // The two halves leave 24-degree gaps around local angles 0 and 180 of the ellipse, before
        // tilt rotates it.
        ellipse(painter, f.cx, f.cy, r - 5.0f, 14.0f, tilt, 192.0f, 348.0f, 1.0f, CHARIOT_INNER, 0.78f * a);

        // Two diamonds travel the track on opposite sides
        float rotation = rad(tilt);
        // The satellite angle advances 1.15 degrees per tick of world time and wraps at 360; the
        // second satellite is its mirror through the centre, drawn dimmer.
        float phase = rad((float) ((f.time * 1.15) % 360.0));
        // Point on the ellipse with radii r - 5 and 14, then rotated by the tilt in the same way
        // ellipse() rotates its points.
        float localX = Mth.m_14089_(phase) * (r - 5.0f);
        float localY = Mth.m_14031_(phase) * 14.0f;
        float satX = localX * Mth.m_14089_(rotation) - localY * Mth.m_14031_(rotation);
        float satY = localX * Mth.m_14031_(rotation) + localY * Mth.m_14089_(rotation);
        float satSize = full ? 2.3f + f.pulse * 0.25f : 2.1f;
        painter.diamondOutline(f.cx + satX, f.cy + satY, satSize, 0.0, 1.0f, CHARIOT_ACCENT, a);
        painter.diamondOutline(f.cx - satX, f.cy - satY, satSize, 0.0, 1.0f, CHARIOT_ACCENT, 0.75f * a);
        f.glow(g -> {
            g.glow(f.cx + satX, f.cy + satY, 4.5f, CHARIOT_GLOW, 0.32f * a);
            g.glow(f.cx - satX, f.cy - satY, 4.0f, CHARIOT_GLOW, 0.22f * a);
        });

        // Central rhombus core; the inner one flares at the start of each scan cycle
        float sweep = f.locks < MAX ? (float) Math.pow(1.0f - f.scan, 4.0f) : 0.0f;
        rhombus(painter, f.cx, f.cy, 14.0f, 6.0f, 1.0f, CHARIOT_OUTER, 0.92f * a);
        // sweep is (1 - scan)^4, which is 1 at the start of a scan cycle and 0.0625 halfway,
        // lifting the inner rhombus alpha from 0.57 up to 0.92.
        rhombus(painter, f.cx, f.cy, 9.0f, 3.0f, 1.0f, CHARIOT_INNER, (0.57f + 0.35f * sweep) * a);
        painter.line(f.cx - 4.0f, f.cy, f.cx + 4.0f, f.cy, 1.0f, CHARIOT_ACCENT, 0.9f * a);
        f.glow(g -> g.line(f.cx - 4.0f, f.cy, f.cx + 4.0f, f.cy, 3.0f, CHARIOT_GLOW, (45.0f + breathe * 45.0f) / 255.0f * a));

        // Breathing cross at the centre
        float star = 2.7f + breathe * 0.45f + alignment * 1.2f;
        painter.line(f.cx - star, f.cy, f.cx + star, f.cy, 1.0f, CHARIOT_ACCENT, a);
        painter.line(f.cx, f.cy - star, f.cx, f.cy + star, 1.0f, CHARIOT_ACCENT, a);

        // Short ticks across the outer ring at -90 and 90, from r - 3 to r + 3.
        painter.radial(f.cx, f.cy, rad(-90.0f), r - 3.0f, r + 3.0f, 1.0f, CHARIOT_INNER, 0.78f * a);
        painter.radial(f.cx, f.cy, rad(90.0f), r - 3.0f, r + 3.0f, 1.0f, CHARIOT_INNER, 0.78f * a);

        // During the full-lock animation four spokes reach out and the whole track lights up
        if (f.full > 0.0f) {
            // The spokes start 17 out, just past the outer rhombus of half-width 14, and reach r -
            // 11 plus up to 7 with alignment.
            float alignAlpha = (40.0f + alignment * 130.0f) / 255.0f * a;
            float reach = r - 11.0f + alignment * 7.0f;
            for (int index = 0; index < 4; index++) {
                painter.radial(f.cx, f.cy, rad(-90.0f + index * 90.0f), 17.0f, reach, 1.0f, CHARIOT_ACCENT, alignAlpha);
            }
            // A full 360-degree ellipse in the accent colour covers the track gaps during the
            // animation.
            ellipse(painter, f.cx, f.cy, r - 5.0f, 14.0f, tilt, 0.0f, 360.0f, 1.0f, CHARIOT_ACCENT, (35.0f + alignment * 100.0f) / 255.0f * a);
            f.glow(g -> g.glow(f.cx, f.cy, 8.0f, CHARIOT_GLOW, 0.40f * alignment * a));
        }

        // The lock rail is drawn last, below the dial.
        chariotRail(painter, f, r);
    }

    /** Eight markers on a rail below the dial, one per lock; a newly locked marker flies out from the centre before settling */
    private static void chariotRail(HudPainter painter, Frame f, float r) {
        float a = f.presence;
        float spacing = 8.0f;
        // Eight markers 8 apart, centred on the screen: x runs from cx - 28 to cx + 28.
        float start = f.cx - 7.0f * spacing / 2.0f;
        // The rail sits 9 pixels below the outer arc radius.
        float railY = f.cy + r + 9.0f;
        boolean full = f.locks >= MAX;
        if (full) {
            float[] xs = new float[8];
            float[] ys = new float[8];
            for (int index = 0; index < 8; index++) {
                // normalized runs from -1 to 1 across the markers, so the rail sags 3 pixels at
                // its ends: indices 0 and 7 sit 3 lower than the middle, and indices 3 and 4 about
                // 0.06 lower.
                float normalized = (index - 3.5f) / 3.5f;
                xs[index] = start + index * spacing;
                ys[index] = railY + normalized * normalized * 3.0f;
            }
            // At full lock a faint line joins the markers along the same curve.
            painter.stroke(xs, ys, HudPainter.fill(8, 0.35f), HudPainter.fill(8, CHARIOT_ACCENT), HudPainter.fill(8, (0.30f + 0.20f * f.pulse) * a), 8);
        }
        for (int index = 0; index < 8; index++) {
            float normalized = (index - 3.5f) / 3.5f;
            float px = start + index * spacing;
            float py = railY + normalized * normalized * 3.0f;
            boolean active = index < f.locks;
            // Locked markers are bright, the rest dim
            int color = active ? CHARIOT_ACCENT : CHARIOT_DIM;
            // 0.4117647 is 105/255, in line with the /255 alphas used elsewhere.
            float alpha = active ? 1.0f : 0.4117647f;
            float size = active ? 2.25f : 1.75f;
            float arrival = f.arrival(index);
            if (active && arrival < 1.0f) {
                // Cubic ease-out: arrival 0.5 gives 0.875.
                float eased = 1.0f - (float) Math.pow(1.0f - arrival, 3.0);
                // The flight bends toward the marker's side: index 0 (normalized -1) puts the
                // control point 15 left of centre.
                float controlX = f.cx + normalized * 15.0f;
                float controlY = f.cy + (py - f.cy) * 0.38f - 5.0f;
                float flyX = bezier(f.cx, controlX, px, eased);
                float flyY = bezier(f.cy, controlY, py, eased);
                // Three ghost outlines trail behind at steps of 0.085 in eased progress, each
                // smaller and fainter than the last.
                for (int trail = 1; trail <= 3; trail++) {
                    float back = Math.max(0.0f, eased - trail * 0.085f);
                    if (back > 0.0f) {
                        painter.diamondOutline(bezier(f.cx, controlX, px, back), bezier(f.cy, controlY, py, back),
                                1.6f - trail * 0.28f, 0.0, 1.0f, CHARIOT_ACCENT, (105.0f - trail * 22.0f) / 255.0f * a);
                    }
                }
                // settle maps the last 0.32 of arrival onto 0..π through Mth.m_14031_ to bump the
                // flying marker's size.
                float settle = arrival > 0.68f ? Mth.m_14031_((arrival - 0.68f) / 0.32f * (float) Math.PI) : 0.0f;
                painter.diamondOutline(flyX, flyY, 2.0f + settle * 1.2f, 0.0, 1.0f, CHARIOT_ACCENT, 1.0f * a);
                f.glow(g -> g.glow(flyX, flyY, 4.0f, CHARIOT_GLOW, 0.40f * a));
                // While the marker is flying, the rail marker fades in from 110/255 to full and
                // grows from 1.5 to 2.25, plus settle.
                alpha = (110.0f + eased * 145.0f) / 255.0f;
                size = 1.5f + eased * 0.75f + settle * 0.55f;
            }
            // At full lock, active markers pulse in alpha and size instead.
            if (active && full) {
                alpha = (205.0f + 50.0f * f.pulse) / 255.0f;
                size += f.pulse * 0.35f;
            }
            painter.diamondOutline(px, py, size, 0.0, 1.0f, color, alpha * a);
            if (active) {
                // size is copied into a final local for the lambda because it is reassigned above.
                float glowSize = size;
                f.glow(g -> g.glow(px, py, glowSize + 2.5f, CHARIOT_GLOW, 0.18f * a));
            }
        }
    }

    /**
     * Draws one reticle at screen point (x, y) in the current style. count is that target's lock
     * count, drawn as that many small marks centred on the reticle, and acquire enlarges the shape
     * and adds a glow.
     */
    private static void reticle(HudPainter painter, Frame f, float x, float y, int count, float acquire) {
        float a = f.presence;
        switch (style) {
            case 1 -> {
                // A strung diamond around the target, with one dot per lock
                float half = 7.0f + 5.0f * acquire;
                // Diamond corners top, right, bottom and left; the strings only vibrate while
                // acquire is above 0, since their amplitude is 1.6·acquire.
                float[] px = { x, x + half, x, x - half };
                float[] py = { y - half, y, y + half, y };
                for (int i = 0; i < 4; i++) {
                    int j = (i + 1) % 4;
                    string(painter, f, px[i], py[i], px[j], py[j], 1.0f, 1.6f * acquire, (float) (f.time * 2.2 + i), 0.9f, STAR_RIM, 0.85f * a, i);
                }
                painter.star(x, y - half, 4, 2.0f, 0.5f, 0.0, STAR_CORE, a);
                for (int i = 0; i < count; i++) {
                    // Dots 3 apart, centred on x: count 3 gives x - 3, x and x + 3.
                    painter.disc(x - (count - 1) * 1.5f + i * 3.0f, y + half + 4.0f, 0.8f, STAR_RIM, 0.90f * a);
                }
            }
            case 2 -> {
                // A ring with four talons, with one pip per lock above it
                float radius = 6.5f + 5.0f * acquire;
                painter.circle(x, y, radius, 1.1f, CROW_BODY, 0.90f * a);
                for (int k = 0; k < 4; k++) {
                    // Talons at 45, 135, 225 and 315 degrees, each a small triangle whose tip
                    // points in toward the ring.
                    double angle = Math.PI * 0.25 + Math.PI * 0.5 * k;
                    float c = (float) Math.cos(angle);
                    float s = (float) Math.sin(angle);
                    painter.polygon(new float[] { x + c * (radius + 4.0f) - s * 1.2f, x + c * (radius + 0.6f), x + c * (radius + 4.0f) + s * 1.2f },
                            new float[] { y + s * (radius + 4.0f) + c * 1.2f, y + s * (radius + 0.6f), y + s * (radius + 4.0f) - c * 1.2f}, 3, CROW_RIM, 0.85f * a);
                }
                for (int i = 0; i < count; i++) {
                    // Pips 3.2 apart, 5.5 above the ring.
                    float px = x - (count - 1) * 1.6f + i * 3.2f;
                    float py = y - radius - 5.5f;
                    painter.polygon(new float[] { px, px - 1.0f, px + 1.0f }, new float[] { py - 1.8f, py + 0.9f, py + 0.9f }, 3, CROW_RIM, 0.90f * a);
                }
                if (acquire > 0.0f) {
                    f.glow(g -> g.glow(x, y, radius + 4.0f, CROW_BODY, 0.40f * acquire * a));
                }
            }
            case 3 -> {
                // Two arcs around a star, with one small star per lock above
                float radius = 8.0f + 5.0f * acquire;
                painter.ring(x, y, radius, 0.9f, rad(-50.0f), rad(50.0f), POLE_BODY, 0.85f * a);
                painter.ring(x, y, radius, 0.9f, rad(130.0f), rad(230.0f), POLE_BODY, 0.85f * a);
                painter.star(x, y, 4, 1.8f, 0.5f, 0.0, POLE_CORE, 0.95f * a);
                for (int i = 0; i < count; i++) {
                    // Stars fan around -90 at 14-degree steps: count 2 puts them at -97 and -83.
                    float angle = -90.0f + (i - (count - 1) * 0.5f) * 14.0f;
                    painter.star(x + cos(angle) * (radius + 4.0f), y + sin(angle) * (radius + 4.0f), 4, 1.4f, 0.4f, 0.0, POLE_RIM, 0.90f * a);
                }
                if (acquire > 0.0f) {
                    f.glow(g -> g.glow(x, y, radius, POLE_BODY, 0.40f * acquire * a));
                }
            }
            case 4 -> {
                // Corner brackets around a diamond, with one gem per lock below
                float half = 8.0f + Mth.m_14031_((float) (f.time * 0.33)) * 0.5f + acquire * 8.0f;
                // half breathes by up to 0.5 with time and widens by 8 at full acquire; each
                // bracket corner sends two arms of length 4 inward.
                float arm = 4.0f;
                for (int cxSign = -1; cxSign <= 1; cxSign += 2) {
                    for (int cySign = -1; cySign <= 1; cySign += 2) {
                        float px = x + cxSign * half;
                        float py = y + cySign * half;
                        painter.line(px, py, px - cxSign * arm, py, 1.0f, CHARIOT_OUTER, 0.92f * a);
                        painter.line(px, py, px, py - cySign * arm, 1.0f, CHARIOT_OUTER, 0.92f * a);
                    }
                }
                // The inner diamond is never smaller than 5.
                float inner = Math.max(5.0f, half - 2.0f - acquire * 3.0f);
                painter.diamondOutline(x, y, inner, 0.0, 1.0f, CHARIOT_INNER, (145.0f + acquire * 70.0f) / 255.0f * a);
                if (acquire > 0.0f) {
                    painter.diamondOutline(x, y, half + 4.0f, 0.0, 1.0f, CHARIOT_ACCENT, acquire * 145.0f / 255.0f * a);
                }
                for (int i = 0; i < count; i++) {
                    // Gems sit 4 apart; with count 1 or less the division is skipped and the gems
                    // lie flat. With 8 locks the end gems sit at normalized ±1 and drop 1.5.
                    float normalized = count <= 1 ? 0.0f : (i - (count - 1) * 0.5f) / 3.5f;
                    painter.diamond(x + (i - (count - 1) * 0.5f) * 4.0f, y + half + 5.0f + normalized * normalized * 1.5f, 1.3f, CHARIOT_ACCENT, 0.90f * a);
                }
            }
            default -> {
                // A ring with four ticks, with one ray per lock below
                float radius = 7.0f + 6.0f * acquire;
                painter.circle(x, y, radius, 0.9f, SUN_RIM, 0.85f * a);
                for (int k = 0; k < 4; k++) {
                    painter.radial(x, y, Math.PI * 0.5 * k, radius - 2.2f, radius, 0.8f, SUN_RIM, 0.80f * a);
                }
                for (int i = 0; i < count; i++) {
                    // Rays fan below the ring around 90 degrees at 16-degree steps.
                    float angle = 90.0f + (i - (count - 1) * 0.5f) * 16.0f;
                    painter.radial(x, y, rad(angle), radius + 2.0f, radius + 4.6f, 0.9f, SUN_BODY, 0.90f * a);
                }
                painter.disc(x, y, 0.8f, SUN_CORE, 0.80f * a);
                if (acquire > 0.0f) {
                    f.glow(g -> g.circle(x, y, radius, 3.0f, SUN_BODY, 0.35f * acquire * a));
                }
            }
        }
    }

    /**
     * Draws the release salvo: for each Launch entry, launch.count marks fly along bent paths from
     * the screen centre to the target, then a flash ring expands on it. The arrow counter runs
     * across all entries, so the delays stagger the whole salvo rather than restarting for each
     * target.
     */
    private static void launch(HudPainter painter, Frame f, Minecraft minecraft, int width, int height) {
        // Progress of the release animation, from 0 to 1
        float t = 1.0f - Mth.m_14036_((releaseTicks - f.partial) / (float) RELEASE_TICKS, 0.0f, 1.0f);
        // colors[0] is the mark's core colour and colors[1] its glow, chosen by style.
        int[] colors = familyColors();
        // The glyph per style matches the dial's own flights; style 4 and the sun both get
        // DIAMOND.
        Glyph glyph = switch (style) {
            case 2 -> Glyph.FLAME;
            case 1, 3 -> Glyph.STAR;
            default -> Glyph.DIAMOND;
        };
        int arrow = 0;
        for (Launch launch : LAUNCHES) {
            Entity entity = minecraft.f_91073_.m_6815_(launch.entityId);
            // Follows the live target while it still resolves to a living entity for which
            // m_6084_() holds; otherwise uses the position stored at release.
            Vec3 at = entity instanceof LivingEntity living && living.m_6084_()
                    ? living.m_20299_(f.partial) : launch.lastEye;
            Vector4f screen = project(at, width, height);
            if (screen == null) {
                continue;
            }
            for (int i = 0; i < launch.count; i++, arrow++) {
                // Each arrow starts 0.06 later and takes 0.60 of the animation to land. Example:
                // arrow 0 lands at t = 0.6 and arrow 6 at 0.96; arrows 7 and later have not landed
                // when t reaches 1, and arrows from index 17 never start because their delay
                // exceeds 1.
                float delay = arrow * 0.06f;
                float travel = SuperlightBrush.clamp01((t - delay) / 0.60f);
                if (travel <= 0.0f) {
                    continue;
                }
                // Arrows arc in alternating sides so the beam reads as a salvo
                float bend = (arrow % 2 == 0 ? 1.0f : -1.0f) * (10.0f + 4.0f * (arrow / 2));
                // fade is driven by how far t has moved past 0.75, over the last quarter of the
                // animation.
                float fade = 1.0f - SuperlightBrush.smooth((t - 0.75f) / 0.25f);
                // Landed arrows are no longer drawn; the flash takes over.
                if (travel < 1.0f) {
                    flightCurve(painter, f, f.cx, f.cy, screen.x(), screen.y(), bend, travel, colors[0], colors[1], glyph, fade);
                }
            }
            // flash is 0 until t = 0.55 and 1 at t = 1; the ring grows from 6 by up to 10 while
            // its alpha falls.
            float flash = SuperlightBrush.clamp01((t - 0.55f) / 0.45f);
            if (flash > 0.0f) {
                // Expanding flash ring on the target as the marks arrive
                float sx = screen.x();
                float sy = screen.y();
                float ring = 6.0f + 10.0f * SuperlightBrush.easeOut(flash);
                painter.circle(sx, sy, ring, 1.0f, colors[0], 0.80f * (1.0f - flash));
                f.glow(g -> g.glow(sx, sy, ring, colors[1], 0.35f * (1.0f - flash)));
            }
        }
    }

    /**
     * Mark shapes flightCurve can draw; DIAMOND is also its default case.
     */
    private enum Glyph { DIAMOND, STAR, FLAME }

    /** A mark flying from one screen position to another along a slight bend, trailed by fading dots */
    private static void flight(HudPainter painter, Frame f, float x0, float y0, float x1, float y1, float progress, int core, int glow, Glyph glyph) {
        // Dial flights use a fixed bend of 6 and take their alpha from the Frame's presence.
        flightCurve(painter, f, x0, y0, x1, y1, 6.0f, progress, core, glow, glyph, f.presence);
    }

    /**
     * Draws one mark at progress along a quadratic curve from (x0, y0) to (x1, y1), with three
     * fading dots behind it and a queued glow at the head. The control point is pushed away from
     * the midpoint by bend along the normal.
     */
    private static void flightCurve(HudPainter painter, Frame f, float x0, float y0, float x1, float y1, float bend, float progress, int core, int glow, Glyph glyph, float alpha) {
        float eased = SuperlightBrush.easeOut(progress);
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = Mth.m_14116_(dx * dx + dy * dy);
        // Skips very short paths, where the normal would divide by nearly zero, and marks that
        // would be invisible.
        if (length < 0.5f || alpha <= 0.003f) {
            return;
        }
        // Control point: the midpoint plus bend times the unit normal (-dy, dx)/length. Example:
        // from (0,0) to (100,0) with bend 10 gives (50, 10).
        float controlX = (x0 + x1) * 0.5f - dy / length * bend;
        float controlY = (y0 + y1) * 0.5f + dx / length * bend;
        float a = alpha;
        // Dots behind the head at steps of 0.08 in eased progress; trail 3 is the farthest,
        // smallest (0.44) and faintest (0.14 of alpha).
        for (int trail = 3; trail >= 1; trail--) {
            float back = Math.max(0.0f, eased - trail * 0.08f);
            if (back <= 0.0f) {
                continue;
            }
            painter.disc(bezier(x0, controlX, x1, back), bezier(y0, controlY, y1, back), 1.1f - trail * 0.22f, core, (0.50f - trail * 0.12f) * a);
        }
        float x = bezier(x0, controlX, x1, eased);
        float y = bezier(y0, controlY, y1, eased);
        switch (glyph) {
            case STAR -> painter.star(x, y, 4, 2.4f, 0.55f, 0.0, core, a);
            case FLAME -> {
                // The flame's tail point lies 0.12 back along the curve, clamped at the start.
                float tx = bezier(x0, controlX, x1, Math.max(0.0f, eased - 0.12f));
                float ty = bezier(y0, controlY, y1, Math.max(0.0f, eased - 0.12f));
                painter.line(tx, ty, x, y, 2.2f, glow, 0.7f * a, core, a);
                painter.disc(x, y, 1.3f, core, a);
            }
            default -> painter.diamond(x, y, 2.0f, core, a);
        }
        f.glow(g -> g.glow(x, y, 4.0f, glow, 0.45f * a));
    }

    /* ---------------------------------------------------------- primitives */

    /** Rotated ellipse arc drawn as a polyline stroke */
    private static void ellipse(HudPainter painter, float cx, float cy, float rx, float ry, float rotationDegrees, float fromDegrees, float toDegrees, float width, int rgb, float alpha) {
        if (alpha <= 0.003f) {
            return;
        }
        // Point count is the arc's share of 360 times (rx + ry)·3.2/1.2, with at least 8, so
        // longer and larger arcs get more points. Example: 156 degrees with rx 45 and ry 14 gives
        // 0.433·59·2.667 ≈ 68.2, so 69 segments and 70 points.
        int count = Math.max(8, (int) Math.ceil(Math.abs(toDegrees - fromDegrees) / 360.0f * (rx + ry) * 3.2f / 1.2f));
        float rotation = rad(rotationDegrees);
        float cr = Mth.m_14089_(rotation);
        float sr = Mth.m_14031_(rotation);
        float[] xs = new float[count + 1];
        float[] ys = new float[count + 1];
        for (int i = 0; i <= count; i++) {
            // i/count runs from 0 to 1 and picks each angle between fromDegrees and toDegrees
            // through Mth.m_14179_; the point is then rotated by rotationDegrees about the centre.
            float angle = rad(Mth.m_14179_((float) i / count, fromDegrees, toDegrees));
            float lx = Mth.m_14089_(angle) * rx;
            float ly = Mth.m_14031_(angle) * ry;
            xs[i] = cx + lx * cr - ly * sr;
            ys[i] = cy + lx * sr + ly * cr;
        }
        painter.stroke(xs, ys, HudPainter.fill(count + 1, width * 0.5f), HudPainter.fill(count + 1, rgb), HudPainter.fill(count + 1, alpha), count + 1);
    }

    /**
     * The outline has corners at ±hx across and ±hy up and down, but the stroke starts and ends at
     * (cx - hx/2, cy - hy/2), the midpoint of the upper-left edge, so six points close the
     * four-sided shape.
     */
    private static void rhombus(HudPainter painter, float cx, float cy, float hx, float hy, float width, int rgb, float alpha) {
        float[] xs = { cx - hx * 0.5f, cx, cx + hx, cx, cx - hx, cx - hx * 0.5f };
        float[] ys = { cy - hy * 0.5f, cy - hy, cy, cy + hy, cy, cy - hy * 0.5f };
        painter.stroke(xs, ys, HudPainter.fill(6, width * 0.5f), HudPainter.fill(6, rgb), HudPainter.fill(6, alpha), 6);
    }

    /**
     * Returns a new two-element array holding the core and glow colour for the current style.
     */
    private static int[] familyColors() {
        return switch (style) {
            case 1 -> new int[] { STAR_CORE, STAR_BODY };
            case 2 -> new int[] { CROW_CORE, CROW_BODY };
            case 3 -> new int[] { POLE_CORE, POLE_BODY };
            case 4 -> new int[] { CHARIOT_ACCENT, CHARIOT_GLOW };
            default -> new int[] { SUN_CORE, SUN_BODY };
        };
    }

    /**
     * Quadratic Bézier on one coordinate: t=0 gives start, t=1 gives end, and t=0.5 gives (start +
     * 2·control + end)/4.
     */
    private static float bezier(float start, float control, float end, float t) {
        float inverse = 1.0f - t;
        return inverse * inverse * start + 2.0f * inverse * t * control + t * t * end;
    }

    /**
     * Converts degrees to radians for the painter calls, which are given radians throughout.
     */
    private static float rad(float degrees) {
        return degrees * (float) (Math.PI / 180.0);
    }

    /**
     * The degree-based helpers place points as cx + cos(angle)·r and cy + sin(angle)·r.
     */
    private static float cos(float degrees) {
        return Mth.m_14089_(degrees * (float) (Math.PI / 180.0));
    }

    private static float sin(float degrees) {
        return Mth.m_14031_(degrees * (float) (Math.PI / 180.0));
    }

    /** Projects a world point to GUI coordinates, or returns null if it is behind the camera */
    private static Vector4f project(Vec3 worldPos, int width, int height) {
        // Returns null when minecraft.f_91063_.m_109153_() is null.
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91063_.m_109153_() == null) {
            return null;
        }
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        // Subtracts the camera position from m_90583_(), so the point is relative to the camera
        // before the stored matrices are applied.
        Vector4f vector = new Vector4f((float) (worldPos.f_82479_ - camera.f_82479_), (float) (worldPos.f_82480_ - camera.f_82480_), (float) (worldPos.f_82481_ - camera.f_82481_), 1.0f);
        // JOML's Vector4f.mul(Matrix4f) computes matrix × vector, so these two calls apply
        // MODEL_VIEW first and PROJECTION second.
        vector.mul(MODEL_VIEW);
        vector.mul(PROJECTION);
        // A non-positive w means the point lies behind the camera.
        if (vector.w() <= 0.0f) {
            return null;
        }
        float inverseW = 1.0f / vector.w();
        // Perspective divide, then x and y go from -1..1 to GUI pixels with y flipped: (0, 0) maps
        // to the screen centre and (1, 1) to the top-right corner. z and w are returned undivided.
        return new Vector4f((vector.x() * inverseW + 1.0f) * 0.5f * width, (1.0f - vector.y() * inverseW) * 0.5f * height, vector.z(), vector.w());
    }

    /**
     * Per-frame snapshot built once in render() and passed to every painter, together with a list
     * of deferred glow draws that render() replays in a second pass after the base painter ends.
     */
    private static final class Frame {
        final float cx;
        final float cy;
        final float partial;
        final float presence;
        final float scale;
        final double time;
        final int locks;
        final float acquire;
        final float full;
        final float fullProgress;
        final float pulse;
        final float scan;
        final List<Consumer<HudPainter>> glow = new ArrayList<>();

        private Frame(Minecraft minecraft, int width, int height, float partial, float presence) {
            this.cx = width / 2.0f;
            this.cy = height / 2.0f;
            this.partial = partial;
            // presence stores the smoothed value, while scale and the caller's checks use the raw
            // one.
            this.presence = SuperlightBrush.smooth(presence);
            // Dials start at 0.92 of their size and grow as presence eases in.
            this.scale = 0.92f + 0.08f * SuperlightBrush.easeOut(presence);
            // World time plus partial, so time-driven motion keeps moving between ticks.
            this.time = minecraft.f_91073_.m_46467_() + partial;
            this.locks = SuperlightClientInputHandler.totalLocks();
            this.acquire = SuperlightClientInputHandler.acquirePulse(partial);
            this.full = SuperlightClientInputHandler.fullAnimation(partial);
            // fullProgress is 1 - full while the full-lock animation runs and 1 otherwise.
            this.fullProgress = full > 0.0f ? 1.0f - full : 1.0f;
            // pulse is only non-zero at full lock.
            this.pulse = locks >= MAX ? 0.55f + 0.45f * Mth.m_14031_((float) (time * 0.34)) : 0.0f;
            this.scan = SuperlightClientInputHandler.scanPhase(partial);
        }

        /**
         * Arrival progress of lock index, taken from SuperlightClientInputHandler.nodeArrival with
         * this frame's partial.
         */
        float arrival(int index) {
            return SuperlightClientInputHandler.nodeArrival(index, partial);
        }

        /**
         * Only queues the op for the glow pass; nothing is drawn here.
         */
        void glow(Consumer<HudPainter> op) {
            glow.add(op);
        }
    }

    /**
     * A release target: its entity id, its lock count (the number of arrows to fly) and the
     * position captured in onRelease.
     */
    private record Launch(int entityId, int count, Vec3 lastEye) {
    }
}
