/*
 * Drives an unattended screenshot run of the boss encounter on the client. The first title screen
 * seen while FW_GENTLEMAN_PREVIEW is set queues creation of a fresh creative world. From then on,
 * each end-of-tick event advances a stage machine held in static fields: stage 0 waits for a
 * loaded level and starts an attempt, stage 1 checks the arena dimension, stage 2 walks the scene
 * list, and stage 3 deletes the world and quits. Scene setup and placement run on the integrated
 * server through onServer, while the client re-aims the camera every tick and captures once the
 * settle countdown in wait runs out.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.gentleman.GentlemanArena;
import com.example.mymod.gentleman.GentlemanCourier;
import com.example.mymod.gentleman.GentlemanPreviewHooks;
import com.example.mymod.gentleman.GentlemanRun;
import com.example.mymod.gentleman.entity.GentlemanSteedEntity;
import com.example.mymod.gentleman.entity.KnightMove;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Visual test driver for the Gentleman boss. It boots the client
 * straight into a creative world, runs the encounter in the arena,
 * and screenshots a fixed set of moments.
 *
 * <p>Scenes are matched by name part via
 * {@code FW_GENTLEMAN_PREVIEW_ONLY}, so a single moment can be re-shot
 * without running the whole sequence.
 *
 * <p>Nothing starts unless {@code FW_GENTLEMAN_PREVIEW} is set to an
 * output directory, and the subscriber is registered on the client dist only.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class GentlemanArenaPreview {

    /**
     * Shared by every failure path, since errors are logged rather than thrown and the run then
     * heads for leave.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final String ENV = "FW_GENTLEMAN_PREVIEW";
    private static final String WORLD = "zz_fw_gentleman_preview";

    /**
     * Output directory for the PNGs; it stays null until onScreenInit accepts the variable, so
     * onClientTick does nothing before then.
     */
    private static Path out;
    /**
     * Set once the run starts, so later title screens (including the one shown after quitting the
     * world) do not start a second run.
     */
    private static boolean started;

    /**
     * Here eye is the camera position, not the feet, and settle is the number of client ticks
     * between placing the player and taking the shot.
     */
    private record Scene(String name, int settle, Consumer<ServerPlayer> setup, Vec3 eye, Vec3 lookAt) {}

    private static List<Scene> scenes;
    /**
     * Starts at -1 so the first call to next lands on scene 0.
     */
    private static int index = -1;
    /**
     * Countdown shared by stages 1 to 3: dimension-transfer delay, scene settle time, and the
     * pause before deletion.
     */
    private static int wait;
    /**
     * 0 = waiting for a level, 1 = checking the arena, 2 = shooting, 3 = cleanup, 4 = finished;
     * anything above 3 stops all tick work.
     */
    private static int stage;
    /**
     * Counts client ticks in stages 0 to 2 and is never reset, so all scene settle times together
     * share one 6000-tick ceiling.
     */
    private static int timeout;

    private GentlemanArenaPreview() {}

    /** The shots, in order: name, settle ticks, server-side setup, eye position and look target. */
    private static List<Scene> scenes() {
        // Look target around the knight's chest at the arena origin, reused by the first scene.
        Vec3 knight = new Vec3(0, 1.2, 0);
        // Far north, over the horizon.
        Vec3 north = new Vec3(0, 6, -60);
        // Order matters, because scenes with an empty setup do not reset anything; they shoot the
        // same running encounter a few ticks later from a new eye position. The list is copied
        // into an ArrayList because the removeIf below cannot change a List.of list.
        var all = new ArrayList<>(List.<Scene>of(
                new Scene("01_knight_pray", 80, p -> { jump(p, GentlemanRun.Phase.DEFENSE, 20); spare(p); },
                        new Vec3(1.9, 1.6, 4.4), knight),
                new Scene("01c_steed_gallop", 30, p -> GentlemanPreviewHooks.charge(p, 0),
                        new Vec3(16, 2.2, 9), new Vec3(22, 1.4, 0)),
                new Scene("01d_steed_rear", 44, p -> {},
                        new Vec3(5.5, 2.6, -10), new Vec3(0.5, 1.9, -2.4)),
                new Scene("01e_steed_away", 40, p -> {},
                        new Vec3(-6, 2.4, 8), new Vec3(-20, 1.6, 2)),
                new Scene("02_field_afternoon", 60, p -> jump(p, GentlemanRun.Phase.DEFENSE, 700),
                        new Vec3(0, 3.5, 42), new Vec3(0, 2.5, 0)),
                new Scene("03_grace_ring", 40, p -> jump(p, GentlemanRun.Phase.DEFENSE, 1200),
                        new Vec3(0, 22, 26), new Vec3(0, 0, -2)),
                new Scene("03b_pilgrim_windup", 30,
                        p -> GentlemanPreviewHooks.special(p, "pilgrim", new Vec3(3, 0, 30), 180, 1, 22),
                        new Vec3(4.2, 2.1, 26.4), new Vec3(3, 1.7, 30)),
                new Scene("03c_priest_ring", 20,
                        p -> GentlemanPreviewHooks.special(p, "priest", new Vec3(-4, 0, 26), 160, 2, -15),
                        new Vec3(-5.8, 2.6, 21.6), new Vec3(-4, 2.3, 26)),
                new Scene("03d_windmill_open", 30,
                        p -> GentlemanPreviewHooks.special(p, "windmill", new Vec3(6, 0, 18), 200, 3, 20),
                        new Vec3(8.6, 3.4, 10.5), new Vec3(6, 3.4, 18)),
                new Scene("03e_windmill_windup", 30,
                        p -> GentlemanPreviewHooks.special(p, "windmill", new Vec3(-10, 0, 12), 150, 1, 20),
                        new Vec3(-13.6, 3.4, 5.2), new Vec3(-10, 3.4, 12)),
                new Scene("04_dusk_shadow", 40, p -> jump(p, GentlemanRun.Phase.DEFENSE, 1760),
                        new Vec3(0, 3, 42), north),
                new Scene("04a_horizon_low", 20, p -> {},
                        new Vec3(10, 2, 40), new Vec3(40, 1.2, 120)),
                new Scene("04a2_horizon_high", 10, p -> {},
                        new Vec3(0, 12, 30), new Vec3(-30, 2, 110)),
                new Scene("04a3_horizon_wall", 10, p -> {},
                        new Vec3(-20, 18, -40), new Vec3(-60, 3, -130)),
                new Scene("04b_siege_ring", 30, p -> jump(p, GentlemanRun.Phase.DEFENSE, 1840),
                        new Vec3(-6, 4, 44), new Vec3(30, 7, 62)),
                new Scene("05_elite", 40, p -> GentlemanPreviewHooks.elite(p, new Vec3(2.5, 0, 33)),
                        new Vec3(-1.5, 2.6, 38.5), new Vec3(2.5, 1.7, 33)),
                new Scene("06a_loom_begins", 30, p -> jump(p, GentlemanRun.Phase.DEFENSE, 2760),
                        new Vec3(0, 3, 42), north),
                new Scene("06c_flood_overview", 30, p -> jump(p, GentlemanRun.Phase.DEFENSE, 3200),
                        new Vec3(0, 30, 30), new Vec3(0, 0, -2)),
                new Scene("06d_flood_ground", 20, p -> {},
                        new Vec3(3, 2.4, 9), new Vec3(0, 1.5, -2)),
                new Scene("06_midnight_eyes", 40, p -> jump(p, GentlemanRun.Phase.DEFENSE, 3440),
                        new Vec3(0, 3, 42), north),
                new Scene("06e_loom_full", 60, p -> jump(p, GentlemanRun.Phase.DEFENSE, 3480),
                        new Vec3(0, 2.5, 12), new Vec3(0, 30, -60)),
                new Scene("06b_king_overhead", 20, p -> {},
                        new Vec3(0, 2.5, 12), new Vec3(0, 60, -40)),
                new Scene("07s0_answer_frozen", 24, p -> jump(p, GentlemanRun.Phase.RESPONSE, 0),
                        new Vec3(12, 5, 24), new Vec3(0, 9, 0)),
                new Scene("07s0b_answer_looks_up", 50, p -> {},
                        new Vec3(4.0, 2.2, 7.0), new Vec3(0, 2.4, 0)),
                new Scene("07s1_answer_column", 60, p -> {},
                        new Vec3(12, 5, 24), new Vec3(0, 9, 0)),
                new Scene("07s1b_answer_touch", 44, p -> {},
                        new Vec3(12, 5, 24), new Vec3(0, 9, 0)),
                new Scene("07s2_answer_gather", 20, p -> {},
                        new Vec3(12, 5, 24), new Vec3(0, 9, 0)),
                new Scene("07s2b_answer_rose", 10, p -> {},
                        new Vec3(9, 2.5, 14), new Vec3(0, 70, -4)),
                new Scene("07s2c_answer_zenith", 1, p -> {},
                        new Vec3(9, 2.5, 14), new Vec3(1, 90, 8)),
                new Scene("07s3_answer_inhale", 14, p -> {},
                        new Vec3(12, 5, 24), new Vec3(0, 9, 0)),
                new Scene("07s3b_answer_prebloom", 10, p -> {},
                        new Vec3(12, 5, 24), new Vec3(0, 9, 0)),
                new Scene("07s4_answer_bloom", 6, p -> {},
                        new Vec3(12, 5, 24), new Vec3(0, 9, 0)),
                new Scene("07s5_answer_ring", 10, p -> {},
                        new Vec3(12, 5, 24), new Vec3(0, 9, 0)),
                new Scene("07s6_answer_north", 24, p -> {},
                        new Vec3(0, 3, 20), new Vec3(0, 20, -60)),
                new Scene("07s7_answer_after", 40, p -> {},
                        new Vec3(12, 5, 24), new Vec3(0, 9, 0)),
                new Scene("07s8_answer_stands", 50, p -> {},
                        new Vec3(4.0, 2.4, 7.0), new Vec3(0, 2.6, 0)),
                new Scene("07_answer_light", 25, p -> jump(p, GentlemanRun.Phase.RESPONSE, 150),
                        new Vec3(0, 2.2, 10), new Vec3(0, 3.6, 0)),
                new Scene("08_answer_bloom", 9, p -> jump(p, GentlemanRun.Phase.RESPONSE, 238),
                        new Vec3(0, 7, 19), new Vec3(0, 1, 0)),
                new Scene("09_duel_knight", 20, p -> jump(p, GentlemanRun.Phase.DUEL, 0),
                        new Vec3(1.6, 2.3, 4.6), new Vec3(0, 2.2, 0)),
                new Scene("09b_bless_gather", 18, p -> {},
                        new Vec3(3.5, 2.5, 9), new Vec3(0, 4, 0)),
                new Scene("09c_bless_bloom", 9, p -> {},
                        new Vec3(3.5, 2.5, 12), new Vec3(0, 5, 0)),
                new Scene("09d_bless_wave", 8, p -> {},
                        new Vec3(0, 3, 26), new Vec3(0, 3, 10)),
                new Scene("09e_hall_overview", 30, p -> {},
                        new Vec3(20, 26, 40), new Vec3(0, 0, 0)),
                new Scene("09f_hall_ground", 10, p -> {},
                        new Vec3(3, 2.2, 36), new Vec3(0, 5, -10)),
                new Scene("09g_hall_pillar", 10, p -> {},
                        new Vec3(-6, 3, -6), new Vec3(0, 7, -17)),
                new Scene("10_duel_sky", 20, p -> {},
                        new Vec3(0, 2.5, 30), new Vec3(0, 9, 0)),
                new Scene("10a_duel_ready", 10, p -> jump(p, GentlemanRun.Phase.DUEL, 120),
                        new Vec3(3, 3, 16), new Vec3(0, 2, 0)),
                new Scene("10b_court_leap", 12, GentlemanPreviewHooks::court,
                        new Vec3(3, 3, 16), new Vec3(0, 7, 0)),
                new Scene("10c_court_telegraph", 28, p -> {},
                        new Vec3(0, 22, 34), new Vec3(0, 0, 2)),
                // The sweep, captured a tick or two apart.
                new Scene("10d1_court_windup", 3, p -> {},
                        new Vec3(0, 9, 40), new Vec3(0, 1, 0)),
                new Scene("10d2_court_sweep", 1, p -> {},
                        new Vec3(0, 9, 40), new Vec3(0, 1, 0)),
                new Scene("10d3_court_sweep", 2, p -> {},
                        new Vec3(0, 9, 40), new Vec3(0, 1, 0)),
                new Scene("10d4_court_sweep", 2, p -> {},
                        new Vec3(0, 9, 40), new Vec3(0, 1, 0)),
                new Scene("10d5_court_windup_close", 22, p -> {},
                        new Vec3(5, 3.2, 8), new Vec3(0, 2, 0)),
                new Scene("10e_court_ground", 16, p -> {},
                        new Vec3(9, 1.8, 16), new Vec3(-4, 2.2, 0)),
                new Scene("10f_ride_call", 16,
                        p -> GentlemanPreviewHooks.ride(p, new Vec3(14, 0, 10)),
                        new Vec3(-6, 3, 12), new Vec3(0, 1.5, -6)),
                new Scene("10g_ride_aim", 26, p -> {},
                        new Vec3(-4, 4, 18), new Vec3(8, 1, 6)),
                new Scene("10h_ride_leap", 16, p -> {},
                        new Vec3(2, 3, 22), new Vec3(9, 4, 7)),
                new Scene("10i_ride_cleave", 18, p -> {},
                        new Vec3(8, 3, 20), new Vec3(13, 2, 10)),
                new Scene("10j_trial_statues", 30, GentlemanPreviewHooks::trial,
                        new Vec3(4, 4, 22), new Vec3(0, 14, -4)),
                new Scene("10k_trial_close", 10, p -> {},
                        new Vec3(3, 24, -9), new Vec3(0, 24.5, -14)),
                new Scene("10l_hud_challenge", 3, p -> GentlemanPreviewHooks.mark(p, 1, KnightMove.NONE, true),
                        new Vec3(3, 3, 16), new Vec3(0, 2, 0)),
                new Scene("10m_hud_charge", 3, p -> GentlemanPreviewHooks.mark(p, 0, KnightMove.CHARGE_WINDUP, true),
                        new Vec3(3, 3, 16), new Vec3(0, 2, 0)),
                new Scene("10n_hud_helm", 3, p -> GentlemanPreviewHooks.mark(p, -1, KnightMove.HELM, false),
                        new Vec3(3, 3, 16), new Vec3(0, 2, 0)),
                new Scene("11_finale_dawn", 100, p -> jump(p, GentlemanRun.Phase.VICTORY, 0),
                        new Vec3(2.2, 2.4, 6), new Vec3(0, 1.8, 0))
        ));

        // FW_GENTLEMAN_PREVIEW_ONLY=part (e.g. "07_", "03c_") keeps just
        // the scenes whose name contains it, for re-shooting one moment
        // after an edit.
        String only = System.getenv("FW_GENTLEMAN_PREVIEW_ONLY");
        // Matching is a plain substring test, so "07_" keeps only 07_answer_light and none of the
        // 07s scenes. A no-setup scene kept alone, such as 01d_steed_rear, is shot without the
        // jump or charge that precedes it in the full order. A blank value keeps every scene.
        if (only != null && !only.isBlank()) all.removeIf(s -> !s.name().contains(only));
        return all;
    }

    /**
     * Thin wrapper so scene lambdas read as jump(p, phase, ticks).
     */
    private static void jump(ServerPlayer p, GentlemanRun.Phase phase, long elapsed) {
        GentlemanPreviewHooks.jump(p, phase, elapsed);
    }

    /**
     * Thin wrapper used by the opening scene after its jump to the defense phase.
     */
    private static void spare(ServerPlayer p) {
        GentlemanPreviewHooks.spare(p);
    }

    /** Creates and enters the preview world once the title screen is up. */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Both checks come before started is set, so a missing variable simply leaves the hook
        // inert for every later title screen.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) return;

        started = true;
        // Scenes are built here, once, so the FW_GENTLEMAN_PREVIEW_ONLY filter is read only at
        // start.
        out = Path.of(dir);
        scenes = scenes();
        Minecraft mc = Minecraft.m_91087_();
        // Create the world outside of the screen event, on a later pass of the client's task queue.
        mc.m_6937_(() -> {
            try {
                // Creates any missing parent folders.
                Files.createDirectories(out);
                // Removes a world left behind by an earlier, interrupted run before one with the
                // same name is created.
                deleteWorld(mc);

                LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false, Difficulty.EASY,
                        true, new GameRules(), WorldDataConfiguration.f_244649_);
                // Fixed seed, no structures and no bonus chest.
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20260928L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
            } catch (Exception e) {
                // Any failure in directory or world creation ends the client through the same call
                // the final stage uses, rather than leaving it on the title screen.
                LOGGER.error("Gentleman preview could not create its world", e);
                mc.m_91395_();
            }
        });
    }

    /** The driver: starts the attempt, walks the scenes, then deletes the world and quits. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each client tick advances the machine once.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) return;
        Minecraft mc = Minecraft.m_91087_();

        // Keep the pause menu out of the captures.
        mc.f_91066_.f_92126_ = false;
        // Clears the pause screen if one opened, for example when the window loses focus.
        if (mc.f_91080_ instanceof PauseScreen) mc.m_91152_(null);

        // Hard ceiling so a stalled run ends with a clear error.
        if (stage < 3 && ++timeout > 6000) {
            LOGGER.error("Gentleman preview timed out at stage {}", stage);
            leave(mc);
            return;
        }
        switch (stage) {
            // Wait for a loaded level, then start the attempt.
            case 0 -> {
                // Proceeds only once the local player and integrated server exist and no screen is
                // open, meaning the world-loading screens have closed.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) return;
                mc.f_91066_.f_92062_ = false;
                // FW_GENTLEMAN_PREVIEW_ONLY=courier tours the courier instead of the boss scenes.
                if ("courier".equals(System.getenv("FW_GENTLEMAN_PREVIEW_ONLY"))) {
                    // The courier tour then runs from stage 0 on every tick until it moves to
                    // cleanup itself, so stages 1 and 2 are skipped.
                    courierTour(mc);
                    return;
                }
                // A failed start is only logged; stage 1's dimension check is what ends the run if
                // the player never arrives.
                onServer(mc, p -> { if (!GentlemanPreviewHooks.begin(p)) LOGGER.error("Gentleman preview could not start an attempt"); });
                stage = 1;
                wait = 60; // let the dimension transfer land
            }
            // Check the player reached the arena, then start the scenes.
            case 1 -> {
                // Since wait is decremented before the test, a wait of 60 passes on the 60th tick
                // of this stage.
                if (--wait > 0) return;
                if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(GentlemanArena.DIMENSION)) {
                    LOGGER.error("Gentleman preview: not in the arena");
                    leave(mc);
                    return;
                }
                stage = 2;
                // Moves from index -1 to scene 0 and queues its setup; an empty filtered list goes
                // straight to leave here.
                next(mc);
            }
            // One capture per settled pose.
            case 2 -> {
                // Re-aimed every tick because server-side setup or the encounter may turn the
                // player during the settle time.
                if (mc.f_91074_ != null && index < scenes.size()) {
                    aim(mc, scenes.get(index));
                }
                // A scene with settle n is captured on the nth tick after next. For settle 1 that
                // is the very next tick, which is how the 10d court-sweep shots land a tick or two
                // apart.
                if (--wait > 0) return;
                capture(mc, scenes.get(index).name());
                next(mc);
            }
            // Delete the world from the saves folder, then quit.
            case 3 -> {
                if (--wait > 0) return;
                // Set before deleting so that the ticks that still arrive while the client shuts
                // down fall into the stage > 3 early return.
                stage = 4;
                deleteWorld(mc);
                LOGGER.info("Gentleman preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
            default -> {}
        }
    }

    // Ticks since the courier was dispatched; -1 before dispatch.
    private static int courierClock = -1;

    /** Dispatches the courier, follows the steed with the camera and captures three frames. */
    private static void courierTour(Minecraft mc) {
        // The first call only queues the dispatch on the server and starts the clock; following
        // calls turn the camera and count ticks.
        if (courierClock < 0) {
            onServer(mc, p -> {
                p.m_143403_(GameType.CREATIVE);
                p.m_8999_(p.m_284548_(), p.m_20185_(), p.m_20186_(), p.m_20189_(), 0, 10);
                GentlemanCourier.dispatch(p);
            });
            courierClock = 0;
            return;
        }
        courierClock++;
        // Takes the first steed found around the player's bounding box. If none is found, the
        // camera keeps its last angle and the clock still advances.
        GentlemanSteedEntity m = mc.f_91073_.m_45976_(GentlemanSteedEntity.class,
                mc.f_91074_.m_20191_().m_82400_(40)).stream().findFirst().orElse(null);
        if (m != null) {
            // The target is 1.2 above the steed's position, measured from the player's eye, using
            // the same yaw and pitch formula as next.
            Vec3 d = m.m_20182_().m_82520_(0, 1.2, 0).m_82546_(mc.f_91074_.m_146892_());
            mc.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)));
            mc.f_91074_.m_146926_((float) -Math.toDegrees(Math.atan2(d.f_82480_,
                    Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_))));
        }
        // Three frames at 60, 140 and 260 ticks after dispatch, named like courier_140.png.
        if (courierClock == 60 || courierClock == 140 || courierClock == 260) {
            capture(mc, "courier_" + courierClock);
        }
        // Two ticks after the last frame, cleanup begins; the tour's 262 ticks sit well inside the
        // 6000-tick timeout, which still counts here.
        if (courierClock >= 262) {
            stage = 3;
            leave(mc);
        }
    }

    /** Advance to the next scene, or leave the world once all are shot. */
    private static void next(Minecraft mc) {
        // Callers rely on this returning through leave once index passes the end, including when
        // the filter left zero scenes.
        index++;
        if (index >= scenes.size()) {
            leave(mc);
            return;
        }
        Scene scene = scenes.get(index);
        // Worked example for 02_field_afternoon: the eye is (0, 3.5, 42) and the target is (0,
        // 2.5, 0), so d = (0, -1, -42). Yaw is atan2(0, -42) = 180 degrees, and pitch is
        // -atan2(-1, 42), about +1.36, a slight downward tilt.
        Vec3 d = scene.lookAt().m_82546_(scene.eye());
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_)));
        // The scene stores the eye position; the player's feet go 1.62 below it.
        onServer(mc, p -> { scene.setup().accept(p); GentlemanPreviewHooks.place(p, scene.eye().m_82492_(0, 1.62, 0), yaw, pitch); });
        // Countdown starts on the client immediately, while the server task runs on its own
        // thread; settle therefore also covers that delay.
        wait = scene.settle();
    }

    /** Turns the local player toward the scene's look target, including the previous-tick rotation and head. */
    private static void aim(Minecraft mc, Scene scene) {
        // Recomputes the same yaw and pitch that next sent to the server, so client and server
        // agree on the view.
        Vec3 d = scene.lookAt().m_82546_(scene.eye());
        mc.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)));
        mc.f_91074_.m_146926_((float) -Math.toDegrees(Math.atan2(d.f_82480_,
                Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_))));
        // Copying the current angles into the previous-tick fields leaves nothing to interpolate
        // between frames, so the frame shows the exact target angle.
        mc.f_91074_.f_19859_ = mc.f_91074_.m_146908_();
        mc.f_91074_.f_19860_ = mc.f_91074_.m_146909_();
        mc.f_91074_.m_5616_(mc.f_91074_.m_146908_());
    }

    private static void capture(Minecraft mc, String name) {
        // The image is closed by try-with-resources whether writing succeeds or not.
        try (NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Gentleman preview captured {}", name);
        } catch (Exception e) {
            // A failed shot is logged and the run moves on to the next scene anyway.
            LOGGER.error("Gentleman preview capture failed: {}", name, e);
        }
    }

    /** Runs the action on the integrated server with the local player's server-side counterpart. */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        var server = mc.m_91092_();
        // Without an integrated server or local player the action is dropped silently, with no
        // retry.
        if (server == null || mc.f_91074_ == null) return;
        // Read on the client thread; the server-side player is looked up by this id inside the
        // queued task, and the action is skipped if that player is gone by then.
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer p = server.m_6846_().m_11259_(id);
            if (p != null) action.accept(p);
        });
    }

    private static void leave(Minecraft mc) {
        // Any stage may end up here, whether from a timeout, a wrong dimension, the end of the
        // scenes or the end of the courier tour, and all of them converge on the 40-tick cleanup
        // countdown.
        stage = 3;
        wait = 40;
        // Only with a level loaded does it act on the level and show the saving-level message
        // screen; either way stage 3 still deletes and quits after the countdown.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        // Returns early when the storage source's check for WORLD fails, so it runs both before
        // creation and after the run without error.
        if (!source.m_78255_(WORLD)) return;
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            // Deletion failures only warn, so a locked folder neither stops world creation nor the
            // final quit.
            LOGGER.warn("Gentleman preview could not delete {}", WORLD, e);
        }
    }
}
