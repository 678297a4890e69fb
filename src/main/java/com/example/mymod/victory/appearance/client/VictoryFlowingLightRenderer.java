/*
 * Draws and spawns light effects around players whose main-hand stack passes
 * `m_150930_(MyMod.VICTORY.get())`, picked by the style string from
 * `VictoryAppearanceResolver.flowingLight`. At the end of each client tick, `onClientTick` walks
 * the level's players, filters them by style and camera distance, and spawns `VictoryMotes`
 * particles for each style. It keeps per-entity-id spawn timers in `STATES`. `onRenderLevel` later
 * draws `VictoryBrush` geometry for four styles, but only for ids already in `STATES`, so it
 * relies on the tick handler having accepted the player first. Both handlers place effects through
 * a `Frame` built from the player's body angle.
 */
package com.example.mymod.victory.appearance.client;

import com.example.mymod.MyMod;
import com.example.mymod.victory.appearance.VictoryAppearanceResolver;
import com.example.mymod.victory.client.VictoryBrush;
import com.example.mymod.victory.client.VictoryMotes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class VictoryFlowingLightRenderer {
    /**
     * Squared so it compares directly with the squared distance from `m_82557_`: 48 blocks gives
     * 2304. Players past it get no particles and no geometry.
     */
    private static final double MAX_DISTANCE_SQR = 48.0 * 48.0;
    private static final Vec3 UP = VictoryBrush.UP;
    /**
     * One generator shared by every effect; its draws decide timers, offsets, angles and leaf
     * colors.
     */
    private static final RandomSource RANDOM = RandomSource.m_216327_();
    /**
     * Keyed by entity id. An entry is created on a player's first qualifying tick and pruned each
     * tick to the players seen that tick. `onRenderLevel` also uses the keys as its list of
     * players to draw.
     */
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * The level that the `STATES` entries belong to. When the level changes, the map is cleared so
     * timers keyed by ids from another level are not reused.
     */
    private static ClientLevel activeLevel;

    private VictoryFlowingLightRenderer() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled; without this check every effect would fire twice per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // With no level or no `mc.f_91074_`, all state is dropped so nothing carries into the next
        // session.
        if (level == null || mc.f_91074_ == null) {
            STATES.clear();
            activeLevel = null;
            return;
        }
        if (level != activeLevel) {
            STATES.clear();
            activeLevel = level;
        }
        // This return comes after the level check but before pruning, so while `m_91104_()` holds,
        // `STATES` keeps its entries and their timers.
        if (mc.m_91104_()) return;
        long tick = level.m_46467_();
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // Ids handled this tick. Afterwards `STATES` keeps only these, dropping players who left,
        // lost the style, or moved out of range.
        Set<Integer> alive = new HashSet<>();
        for (AbstractClientPlayer player : level.m_6907_()) {
            String form = style(player);
            // A skipped player never reaches `alive`, so its `State` is removed at the end of this
            // tick and recreated with fresh timers when it qualifies again.
            if (form.isBlank() || player.m_20145_() || player.m_5833_() || player.m_20182_().m_82557_(cam) > MAX_DISTANCE_SQR) continue;
            alive.add(player.m_19879_());
            // A new `State` schedules its timers relative to the current tick and records the
            // current `f_19787_`. This stops `royalProcession` from counting the first tick as a
            // step.
            State state = STATES.computeIfAbsent(player.m_19879_(),
                id -> new State(tick, player.f_19787_));
            // True only when this player is `mc.f_91074_` and `m_92176_().m_90612_()` holds.
            // Several styles then skip or move effects that would sit in front of the view.
            boolean firstPerson = player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
            // Partial tick 1.0 places tick-spawned particles at the player's current position
            // rather than an interpolated one.
            Frame frame = frame(player, 1.0f);
            boolean moving = player.m_20184_().m_165925_() > 0.0016;
            // Requires `f_20913_` to equal 1 as well as `f_20911_`, so a burst fires on one tick
            // of the swing instead of on every tick `f_20911_` is set.
            boolean mainSwing = player.f_20911_ && player.f_20913_ == 1;

            // A style not listed here falls to the default and produces nothing, but it keeps its
            // `State` entry.
            switch (form) {
                case "afterglow" -> afterglow(state, frame, tick, moving, mainSwing, firstPerson);
                case "gold_dust" -> goldDust(state, frame, tick, mainSwing, firstPerson);
                case "laurel_rain" -> laurelRain(state, frame, tick, mainSwing, firstPerson);
                case "triumphal_song" -> triumphalSong(frame, tick, mainSwing, firstPerson);
                case "holy_fire" -> holyFire(frame, tick, mainSwing, firstPerson);
                case "quiet_breath" -> quietBreath(state, frame, tick);
                case "royal_procession" -> royalProcession(player, state, frame, tick, moving, mainSwing, firstPerson);
                case "myriad_victory" -> myriadVictory(frame, tick, mainSwing, firstPerson);
                default -> {}
            }
            // Stored after the style handler runs, so `royalProcession` always compares this
            // tick's `f_19787_` with the previous tick's.
            state.lastWalk = player.f_19787_;
        }
        STATES.keySet().retainAll(alive);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the same state as a missing level, so a later session starts with no timers or
        // level reference.
        STATES.clear();
        activeLevel = null;
    }

    private static void afterglow(State state, Frame f, long tick, boolean moving, boolean mainSwing, boolean firstPerson) {
        if (!firstPerson && moving) {
            // Warm motes trailing from the hand while moving.
            VictoryMotes.light(f.hand.m_82549_(jitter(0.08)), Vec3.f_82478_,
                0.11f, 0.02f, 0xFFD08A, 0.55f, 18)
                .fadeTo(0xE08A3A).envelope(0.05f, 0.3f);
        }
        // Seven motes fanned across 130 degrees. The reach is 1.1 in first person so the arc
        // clears the view, otherwise 0.9.
        if (mainSwing) {
            arcBurst(f, 7, 0xFFE0A8, 0xE08A3A, firstPerson ? 1.1 : 0.9, 0);
        }
        // A slow idle mote at the hand, third person only.
        if (!firstPerson && tick >= state.nextIdle) {
            // The next idle mote is due 40 ticks plus `RANDOM.m_188503_(30)` later. The timer only
            // advances in third person, so after a first-person stretch the mote fires on the
            // first third-person tick.
            state.nextIdle = tick + 40L + RANDOM.m_188503_(30);
            VictoryMotes.light(f.hand, new Vec3(0, 0.02, 0), 0.09f, 0.02f,
                0xFFD08A, 0.6f, 30).fadeTo(0xE08A3A);
        }
    }

    private static void goldDust(State state, Frame f, long tick, boolean mainSwing, boolean firstPerson) {
        if (tick >= state.nextDust) {
            // Dust is due again 3 ticks plus `RANDOM.m_188503_(4)` later, far more often than the
            // idle mote.
            state.nextDust = tick + 3L + RANDOM.m_188503_(4);
            // In first person the dust falls in front of the view; in third
            // person it drifts from the hand.
            Vec3 at = firstPerson
                ? f.feet.m_82549_(f.forward.m_82490_(0.9)).m_82549_(jitter(0.6)).m_82520_(0, 1.4, 0)
                : f.hand.m_82549_(jitter(0.35)).m_82520_(0, 0.25, 0);
            // A small downward start velocity; the physics call then adds a slight extra pull.
            Vec3 settle = new Vec3(0, -0.006, 0);
            VictoryMotes.spawn(3, at, settle, 0.05f, 0.03f,
                    0xFFE08A, 0.85f, 40 + RANDOM.m_188503_(20), true)
                .fadeTo(0xC08A2A)
                .physics(0.97f, -0.0006f).sway(0.004f, 0.12f).flicker(0.6f).spin(0.05f);
        }
        if (mainSwing) {
            arcBurst(f, 10, 0xFFE08A, 0xC08A2A, firstPerson ? 1.1 : 0.9, 3);
        }
    }

    private static void laurelRain(State state, Frame f, long tick, boolean mainSwing, boolean firstPerson) {
        if (tick >= state.nextLeaf) {
            // A leaf burst is due every 5 ticks plus `RANDOM.m_188503_(5)`.
            state.nextLeaf = tick + 5L + RANDOM.m_188503_(5);
            // Leaves falling around the wielder from above the head. First
            // person uses a wider ring so they stay clear of the view.
            double ang = RANDOM.m_188500_() * 6.2831855F;
            // In first person the radius is 1.2 plus up to 0.8 of a random factor; in third person
            // it is 0.4 plus up to 1.0.
            double radius = firstPerson ? 1.2 + RANDOM.m_188500_() * 0.8 : 0.4 + RANDOM.m_188500_() * 1.0;
            Vec3 at = f.feet.m_82520_(Math.cos(ang) * radius,
                2.3 + RANDOM.m_188500_() * 0.5, Math.sin(ang) * radius);
            VictoryMotes.spawn(2, at, new Vec3(0, -0.01, 0), 0.1f, 0.1f,
                leafColor(), 0.95f, 60 + RANDOM.m_188503_(20), false)
                .physics(0.94f, -0.0012f).sway(0.012f, 0.12f)
                .spin(0.1f + RANDOM.m_188501_() * 0.1f)
                .envelope(0.1f, 0.75f);
        }

        if (mainSwing) {
            // Six leaf pairs fanned at -60, -36, -12, 12, 36 and 60 degrees. Each direction is cos
            // times forward plus sin times right, so negative angles lean away from the right
            // axis.
            for (int i = 0; i < 6; i++) {
                double ang = Math.toRadians(-60.0 + i * 24.0);
                Vec3 out = f.forward.m_82490_(Math.cos(ang)).m_82549_(f.right.m_82490_(Math.sin(ang)));
                VictoryMotes.spawn(2,
                    f.feet.m_82520_(0, 1.2, 0).m_82549_(out.m_82490_(1.0)),
                    out.m_82490_(0.1).m_82520_(0, 0.03, 0), 0.1f, 0.1f,
                    leafColor(), 0.95f, 40, false)
                    .physics(0.92f, -0.002f).sway(0.01f, 0.15f).spin(0.2f);
            }
        }
    }

    private static void triumphalSong(Frame f, long tick, boolean mainSwing, boolean firstPerson) {
        // Sparkles for the floating stave (third person only); the stave
        // itself is drawn in onRenderLevel.
        if (firstPerson) return;
        // Fires every 8th tick. `(tick/8)%4` turns the spawn point through four angles 0.9 rad
        // apart, and `(tick/8)%3` lifts it through heights 1.1, 1.22 and 1.34. At tick 40,
        // `tick/8` is 5, giving an angle offset of 0.9 and a height of 1.34. The base angle and
        // the 0.78 radius match `drawStaff`, so the sparkles follow the stave.
        if (tick % 8L == 0L) {
            double angle = songAngle(tick) + (double) ((tick / 8L) % 4L) * 0.9;
            Vec3 at = f.feet.m_82520_(0, 1.1 + (double) ((tick / 8L) % 3L) * 0.12, 0)
                .m_82549_(ring(f, angle, 0.78));
            VictoryMotes.spawn(3, at, new Vec3(0, 0.03, 0), 0.13f, 0.05f,
                0xFFF0C0, 0.9f, 24, true)
                .fadeTo(0xFFB84A).physics(0.95f, 0.0005f).sway(0.006f, 0.3f);
        }
        if (mainSwing) arcBurst(f, 5, 0xFFF0C0, 0xFFB84A, 0.9, 3);
    }

    private static void holyFire(Frame f, long tick, boolean mainSwing, boolean firstPerson) {
        // Fire at the hand and occasional sparks leaping upward (third person only).
        if (!firstPerson) {
            // Two flame motes each tick, drifting mostly upward with a small random sideways
            // spread.
            for (int i = 0; i < 2; i++) {
                VictoryMotes.light(f.hand.m_82549_(jitter(0.07)).m_82520_(0, 0.12, 0),
                    new Vec3((RANDOM.m_188500_() - 0.5) * 0.01, 0.03 + RANDOM.m_188500_() * 0.02,
                        (RANDOM.m_188500_() - 0.5) * 0.01), 0.13f, 0.02f,
                    0xFFD070, 0.7f, 10 + RANDOM.m_188503_(8))
                    .fadeTo(0xC02A08).flicker(0.3f).physics(0.96f, 0.001f);
            }

            // A spark on about 15% of ticks, going by `m_188501_` against 0.15.
            if (RANDOM.m_188501_() < 0.15f) {
                VictoryMotes.spawn(1, f.hand.m_82520_(0, 0.2, 0),
                    new Vec3((RANDOM.m_188500_() - 0.5) * 0.04, 0.06,
                        (RANDOM.m_188500_() - 0.5) * 0.04), 0.025f, 0.01f,
                    0xFFE0A0, 0.9f, 20, true)
                    .fadeTo(0xB02808).physics(0.97f, -0.001f);
            }
        }
        if (mainSwing) {
            arcBurst(f, 9, 0xFFD070, 0xC02A08, firstPerson ? 1.1 : 0.9, 0);
        }
    }

    private static void quietBreath(State state, Frame f, long tick) {
        if (tick >= state.nextMist) {
            // Mist is due every 14 ticks plus `RANDOM.m_188503_(10)`, placed at a random angle on
            // a 0.6 circle around the feet.
            state.nextMist = tick + 14L + RANDOM.m_188503_(10);
            double ang = RANDOM.m_188500_() * 6.2831855F;
            Vec3 at = f.feet.m_82520_(Math.cos(ang) * 0.6, 0.05,
                Math.sin(ang) * 0.6);
            // Faint mist motes around the feet; the ground rings are drawn
            // in onRenderLevel.
            VictoryMotes.spawn(0, at, new Vec3(0, 0.012, 0),
                0.2f, 0.6f, 0xF4E8D0, 0.07f, 50, false).physics(0.98f, 0f);
        }
    }

    private static void royalProcession(AbstractClientPlayer player, State state,
                                        Frame f, long tick, boolean moving,
                                        boolean mainSwing, boolean firstPerson) {
        // Gold footprints stamped on each step while walking on the ground.
        if (moving && player.m_20096_()) {
            // The step index comes from `Mth.m_14143_` of `f_19787_ * 0.8`. A footprint appears
            // whenever this differs from the value for `lastWalk`. The index's parity picks the
            // side, alternating +0.15 and -0.15 along the right axis.
            int step = Mth.m_14143_(player.f_19787_ * 0.8f);
            if (step != Mth.m_14143_(state.lastWalk * 0.8f)) {
                double side = (step & 1) == 0 ? 0.15 : -0.15;
                Vec3 foot = f.feet.m_82549_(f.right.m_82490_(side)).m_82520_(0, 0.04, 0);
                VictoryMotes.spawn(3, foot, Vec3.f_82478_,
                    0.16f, 0.08f, 0xFFD27A, 0.7f, 30, true)
                    .fadeTo(0xB86A2A).envelope(0.05f, 0.3f);
            }
        }

        if (mainSwing) arcBurst(f, 8, 0xFFF0C0, 0xE0A040, firstPerson ? 1.1 : 0.9, 3);
    }

    private static void myriadVictory(Frame f, long tick, boolean mainSwing, boolean firstPerson) {
        if (!firstPerson && RANDOM.m_188501_() < 0.35f) {
            double ang = RANDOM.m_188500_() * 6.2831855F;
            Vec3 at = f.feet.m_82520_(0, 0.3 + RANDOM.m_188500_() * 1.8, 0)
                .m_82549_(ring(f, ang, 0.9));
            VictoryMotes.spawn(3, at, new Vec3(0, 0.01, 0),
                0.1f, 0.03f, RANDOM.m_188501_() < 0.2f ? 0xFF7A8A : 0xFFF0C8, 0.8f, 16, true);
        }
        if (mainSwing) arcBurst(f, 12, 0xFFF8E0, 0xFFB84A, firstPerson ? 1.1 : 0.9, 1);
    }

    private static void arcBurst(Frame f, int count, int from, int to, double reach, int shape) {
        for (int i = 0; i < count; i++) {
            // Angles run evenly from -65 to +65 degrees. With a count of 7 the step is 130/6,
            // about 21.7 degrees. `Math.max(1, count - 1)` keeps a count of 1 from dividing by
            // zero; that single mote sits at -65 degrees.
            double ang = Math.toRadians(-65.0 + i * 130.0 / Math.max(1, count - 1));
            Vec3 out = f.forward.m_82490_(Math.cos(ang)).m_82549_(f.right.m_82490_(Math.sin(ang)));
            // The height is 1.15 plus 0.2 times cos(angle), so motes near the centre of the arc
            // sit higher than those at the ends.
            Vec3 at = f.feet.m_82520_(0, 1.15 + Math.cos(ang) * 0.2, 0).m_82549_(out.m_82490_(reach));
            VictoryMotes.spawn(shape, at, out.m_82490_(0.06).m_82520_(0, 0.015, 0),
                shape == 3 ? 0.16f : 0.1f, 0.03f, from, 0.85f,
                12 + RANDOM.m_188503_(6), true)
                .fadeTo(to).physics(0.9f, 0f).streak(1.2f);
        }
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only the AFTER_WEATHER stage draws; the event fires for several stages per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // An empty `STATES` means no player qualified on the last tick, so there is nothing to
        // draw.
        if (level == null || mc.f_91074_ == null || STATES.isEmpty()) return;

        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        float pt = event.getPartialTick();
        // Tick plus partial tick, so every animation below moves smoothly between ticks.
        double time = level.m_46467_() + pt;
        // The brush begins only once a player actually draws, and is finished a single time after
        // the loop.
        VictoryBrush brush = null;
        for (AbstractClientPlayer player : level.m_6907_()) {
            // Uses the previous tick's filtering, so a player who qualifies mid-tick is drawn from
            // the next tick on.
            if (!STATES.containsKey(player.m_19879_())) continue;
            String form = style(player);
            boolean firstPerson = player == mc.f_91074_ && mc.f_91066_.m_92176_().m_90612_();
            // Only these four styles have geometry; the rest rely on particles alone.
            if (!form.equals("quiet_breath")
                    && !form.equals("triumphal_song")
                    && !form.equals("royal_procession")
                    && !form.equals("myriad_victory")) continue;
            Frame f = frame(player, pt);
            if (f.feet.m_82557_(cam) > MAX_DISTANCE_SQR) continue;

            if (brush == null) brush = VictoryBrush.begin(event.getPoseStack(), cam);
            switch (form) {
                case "triumphal_song" -> {
                    if (!firstPerson) drawStaff(brush, f, time);
                }
                case "quiet_breath" -> drawBreath(brush, f, time, player.m_19879_());
                case "royal_procession" -> {
                    if (!firstPerson) drawProcession(brush, f, time);
                }
                // Given the filter above, only `myriad_victory` reaches this branch.
                default -> {
                    if (!firstPerson) drawStreams(brush, f, time, player.m_19879_());
                }
            }
        }
        if (brush != null) brush.finish();
    }

    private static void drawBreath(VictoryBrush brush, Frame f, double time, int salt) {
        Vec3 ground = f.feet.m_82520_(0, 0.04, 0);
        // Two expanding rings on the ground, half a period apart.
        double period = 64.0;
        for (int i = 0; i < 2; i++) {
            // Each ring's phase runs from 0 to 1 over 64 ticks. `salt*13` offsets players from
            // each other, and the second ring lags by half a period. At time 32 with salt 0, ring
            // 0 has t=0.5 (alpha 0.5, radius 0.85) and ring 1 has t=0 (alpha 0, radius 0.35).
            double t = ((time + salt * 13.0 + i * period * 0.5) % period) / period;
            float alpha = (float) Math.sin(t * Math.PI) * 0.5f;
            brush.groundCircle(brush.glow, ground, 0.35 + t * 1.0, 0.05 + t * 0.08,
                0xF8E6B8, alpha);
        }
        // A faint disc that swells and fades with the breath.
        float breath = 0.5f + 0.5f * Mth.m_14031_((float) (time * 6.2831855F / period));
        brush.groundDisc(brush.glow, ground, 0.9, 0xF8E6B8, 0.08f + 0.06f * breath, 0f);
    }

    private static void drawStaff(VictoryBrush brush, Frame f, double time) {
        // The stave's start angle turns with time; its 24 points span 3.8 rad of a 0.78 circle.
        double first = songAngle(time);
        double turn = 3.8;
        int segs = 24;
        // Five lines, curving around the singer: a gold stave in the sky.
        for (int line = 0; line < 5; line++) {
            Vec3[] pts = new Vec3[segs];
            float[] hw = new float[segs];
            float[] am = new float[segs];
            int[] col = new int[segs];
            for (int i = 0; i < segs; i++) {
                // `u` runs from 0 to 1 along the line. The sine in `am` fades both ends to zero
                // alpha and peaks mid-stave.
                double u = i / (double) (segs - 1);
                double a = first + u * turn;
                double y = 1.0 + line * 0.065
                    + Math.sin(u * Math.PI * 2 + time * 0.05) * 0.08; // Gentle stirring.
                pts[i] = f.feet.m_82520_(0, y, 0).m_82549_(ring(f, a, 0.78));
                hw[i] = 0.008f;
                am[i] = (float) Math.sin(u * Math.PI) * 0.55f;
                col[i] = 0xFFE8B0;
            }
            brush.ribbon(brush.glow, pts, segs, hw, am, col);
        }
        // Notes gliding along the stave: spheres with a short tail.
        for (int n = 0; n < 4; n++) {
            // Each note crosses the stave in 8 ticks, with the four notes a quarter cycle apart.
            // Each covers the middle 0.2 to 0.8 of the arc, and the sine alpha hides it at both
            // ends.
            double cycle = ((time / 8.0) + n * 0.25) % 1.0;
            double a = first + (0.2 + cycle * 0.6) * turn;
            double y = 1.0 + ((n * 3) % 5) * 0.065;
            Vec3 at = f.feet.m_82520_(0, y, 0).m_82549_(ring(f, a, 0.78));
            float alpha = (float) Math.sin(cycle * Math.PI) * 0.9f;
            brush.sprite(brush.glow, at, 0.05, 0xFFF4D0, alpha);
            brush.line(brush.glow, at, at.m_82520_(0, 0.16, 0), 0.008, 0xFFE8B0, alpha * 0.8f);
        }
    }

    /**
     * 0.01 rad per tick, so the stave and its sparkles make a full turn in about 628 ticks.
     */
    private static double songAngle(double time) { return time * 0.01; }

    private static void drawProcession(VictoryBrush brush, Frame f, double time) {
        Vec3 center = f.feet.m_82520_(0, 2.3 + 0.03 * Math.sin(time * 0.08), 0);
        double spin = time * 0.02;
        int pts = 8; // Eight spikes on the crown, every other one taller.
        Vec3 prev = null;
        // Runs i from 0 to 16 inclusive with pi/8 spacing, so the 17th rim point lands back on the
        // first and the 16 segments close the ring. Spikes sit at even i below 16: i=0, 4, 8 and
        // 12 are 0.17 tall with red tips, and i=2, 6, 10 and 14 are 0.11 tall.
        for (int i = 0; i <= pts * 2; i++) {
            double ang = spin + i * Math.PI / pts;
            Vec3 rim = center.m_82520_(Math.cos(ang) * 0.3, 0, Math.sin(ang) * 0.3);
            if (prev != null) brush.line(brush.glow, prev, rim, 0.014, 0xFFD27A, 0.8f);
            prev = rim;
            if ((i & 1) == 0 && i < pts * 2) {
                Vec3 tip = rim.m_82520_(0, (i & 3) == 0 ? 0.17 : 0.11, 0);
                // A tapered spike: gold at the rim, brighter at the point.
                brush.line(brush.glow, rim, tip, 0.012, 0.004, 0xFFD27A, 0.8f, 0xFFF4D0, 0.9f);
                brush.sprite(brush.glow, tip, 0.03, (i & 3) == 0 ? 0xFF5A6A : 0xFFF4D0, 0.9f);
            }
        }
        brush.sprite(brush.glow, center.m_82520_(0, 0.08, 0), 0.5, 0xFFB84A, 0.12f);
        // Three banners circling the bearer.
        for (int w = 0; w < 3; w++) {
            // Three banners 120 degrees apart on a 1.15 circle, drifting slowly around the feet.
            double ang = time * 0.012 + w * 6.2831855F / 3.0;
            Vec3 side = f.feet.m_82520_(Math.cos(ang) * 1.15, 0.9 + 0.05 * Math.sin(time * 0.1 + w),
                Math.sin(ang) * 1.15);
            // The pole with a bright tip.
            Vec3 spar = side.m_82520_(0, 0.9, 0);
            brush.line(brush.glow, side, spar, 0.01, 0xE8C080, 0.45f);
            brush.sprite(brush.glow, spar, 0.035, 0xFFF4D0, 0.8f);
            // The cloth: a ribbon hanging from the top of the pole.
            Vec3 hang = new Vec3(-Math.sin(ang), 0, Math.cos(ang));
            int sail = 7;
            Vec3[] c = new Vec3[sail];
            float[] hw = new float[sail];
            float[] am = new float[sail];
            int[] col = new int[sail];
            for (int i = 0; i < sail; i++) {
                double u = i / (double) (sail - 1);
                c[i] = spar.m_82492_(0, 0.12, 0)
                    .m_82546_(hang.m_82490_(u * 0.34))
                    .m_82520_(0, Math.sin(time * 0.3 + u * 4 + w) * 0.03 * u, 0);
                hw[i] = (float) (0.10 * (1 - u * 0.4));
                am[i] = 0.55f * (1 - (float) u * 0.4f);
                // Red at the pole, blending a little toward gold along the cloth, at most 30%.
                col[i] = VictoryBrush.blend(0xC0283A, 0xFFD27A, (float) u * 0.3f);
            }
            brush.ribbon(brush.glow, c, sail, hw, am, col);
        }
    }

    private static void drawStreams(VictoryBrush brush, Frame f, double time, int salt) {
        int streams = 8;
        int pts = 14;
        for (int s = 0; s < streams; s++) {
            // Seeds depend only on the entity id and stream index, so each player's streams keep
            // the same speed, phase and radius from frame to frame. The `s + 20` keeps the two
            // seeds from coinciding.
            float seed = VictoryBrush.hash(salt, s);
            float seed2 = VictoryBrush.hash(salt, s + 20);
            double speed = 0.018 + seed * 0.014;
            // The head's life fraction repeats from 0 to 1. At a speed of 0.025 one life lasts 40
            // ticks.
            double u0 = (time * speed + seed2) % 1.0; // Where this ray's head is in its life.
            double radius = 0.7 + seed2 * 0.5;
            Vec3[] c = new Vec3[pts];
            float[] hw = new float[pts];
            float[] am = new float[pts];
            int[] col = new int[pts];
            int base = s % 4 == 3 ? 0xFF8A9A : (s % 2 == 0 ? 0xFFF4D8 : 0xFFD27A);
            for (int i = 0; i < pts; i++) {
                // `u` can go below 0 for tail points of a young ray. The fade below uses
                // `Mth.m_14008_(u, 0, 1)`, so such points get zero alpha.
                double u = u0 - i * 0.012; // The tail trails behind in time as well as space.
                // 2.2 turns over one life, with the eight streams spread 2*pi/8 apart.
                double ang = u * 6.2831855F * 2.2 + s * 6.2831855F / streams;
                double y = 0.1 + u * 2.4; // Rising toward the sky: outbound.
                double grow = (1.0 - u * 0.35); // Narrowing as it climbs.
                c[i] = f.feet.m_82520_(Math.cos(ang) * radius * grow, y,
                    Math.sin(ang) * radius * grow);
                // Width and alpha both taper linearly toward the tail end.
                hw[i] = (float) (0.02 * (1.0 - i / (double) pts));
                float fade = (float) Math.sin(Mth.m_14008_(u, 0, 1) * Math.PI);
                am[i] = 0.55f * fade * (1.0f - i / (float) pts);
                col[i] = base;
            }
            brush.ribbon(brush.glow, c, pts, hw, am, col);
            // The head: the sacred spark leading each ray.
            brush.sprite(brush.glow, c[0], 0.05, 0xFFFFFF, am[0] * 1.4f);
        }
    }

    /**
     * Places a point on a circle in the body's horizontal plane: angle 0 lies along the right
     * axis, and pi/2 lies forward.
     */
    private static Vec3 ring(Frame f, double ang, double radius) {
        return f.right.m_82490_(Math.cos(ang) * radius).m_82549_(f.forward.m_82490_(Math.sin(ang) * radius));
    }

    private static int leafColor() {
        return switch (RANDOM.m_188503_(4)) {
            case 0 -> 0x9CB84A;
            case 1 -> 0xC8D070;
            case 2 -> 0xE8D890;
            default -> 0x7EA040;
        };
    }

    /**
     * Each axis is offset by `(random - 0.5) * amount`, giving a box of side `amount` centred on
     * zero.
     */
    private static Vec3 jitter(double amount) {
        return new Vec3((RANDOM.m_188500_() - 0.5) * amount,
            (RANDOM.m_188500_() - 0.5) * amount,
            (RANDOM.m_188500_() - 0.5) * amount);
    }

    private static String style(AbstractClientPlayer player) {
        ItemStack stack = player.m_21205_();
        // Anything other than the victory item yields an empty string, which the tick handler
        // skips via `isBlank`.
        return stack.m_150930_(MyMod.VICTORY.get())
            ? VictoryAppearanceResolver.flowingLight(stack) : "";
    }

    private static Frame frame(AbstractClientPlayer player, float pt) {
        float body = Mth.m_14189_(pt, player.f_20884_, player.f_20883_);
        double radians = Math.toRadians(body);
        // Degrees to a horizontal unit vector: body 0 gives (0, 0, 1), and 90 gives (-1, 0, 0).
        Vec3 forward = new Vec3(-Math.sin(radians), 0, Math.cos(radians));
        Vec3 right = VictoryBrush.right(forward);
        Vec3 feet = player.m_20318_(pt);
        // The sign flips with `m_5737_()`, so the hand sits on the player's arm side.
        Vec3 arm = right.m_82490_(player.m_5737_() == HumanoidArm.RIGHT ? 1.0 : -1.0);
        // The hand sits 0.8 above the feet, 0.42 out toward the arm side and 0.2 forward.
        Vec3 hand = feet.m_82520_(0, 0.8, 0)
            .m_82549_(arm.m_82490_(0.42))
            .m_82549_(forward.m_82490_(0.2));
        return new Frame(feet, forward, right, hand, arm);
    }

    private record Frame(Vec3 feet, Vec3 forward, Vec3 right, Vec3 hand, Vec3 side) {}

    /**
     * Tick-based spawn deadlines for one player. Each style handler fires its effect once the
     * current tick reaches the deadline, then pushes the deadline forward.
     */
    private static final class State {
        float lastWalk;
        long nextIdle;
        long nextDust;
        long nextLeaf;
        long nextMist;
        long nextStep;

        /**
         * The initial delays of 20, 4, 6 and 10 ticks keep a newly tracked player from firing
         * every effect on its first tick.
         */
        State(long tick, float walk) {
            lastWalk = walk;
            nextIdle = tick + 20L;
            nextDust = tick + 4L;
            nextLeaf = tick + 6L;
            nextMist = tick + 10L;
            nextStep = tick;
        }
    }
}
