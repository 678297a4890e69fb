/*
 * Runs an unattended screenshot session from client ticks. When the title screen first initialises
 * with the output variable set, it builds the step script and creates a fresh world. A stage
 * counter held in static fields then moves from joining through settling and capturing to leaving.
 * Each step runs its optional server action on the integrated server thread and its client action
 * as it begins, then counts down its delay while frame re-poses the view every tick, and captures
 * the frame at zero if the step is named. Server actions find the player by UUID on the server
 * thread.
 */
package com.example.mymod.gentleman.lance.client;

import com.example.mymod.MyMod;
import com.example.mymod.gentleman.lance.LanceCombat;
import com.example.mymod.gentleman.lance.LancePackets;
import com.example.mymod.gentleman.reward.GentlemanRewardService;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Screenshot harness for the lance. It stays dormant unless the
 * FW_LANCE_PREVIEW environment variable names an output directory:
 *
 *   FW_LANCE_PREVIEW=<abs output dir> ./gradlew runClient
 *
 * When set, it creates a throwaway world from the title screen, arms the
 * player, then steps through a scripted list of lance inputs and camera
 * positions, saving a screenshot for every named shot. Setting
 * FW_LANCE_PREVIEW_ONLY keeps only the shots whose name contains that text.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "fantasyweapons")
public final class LancePreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read only in onScreenInit; if unset or blank, out stays null and onClientTick returns at
     * once, so nothing else in this class runs.
     */
    private static final String ENV = "FW_LANCE_PREVIEW";
    /**
     * The same name is used to create the world and to delete it, both before creation and after
     * the last step, so each run starts from scratch.
     */
    private static final String WORLD = "zz_fw_lance_preview";
    /**
     * Id under which the client-side camera stand is added to the client level in stage 1.
     */
    private static final int CAMERA_ID = -424242;

    /**
     * shot names the capture taken when the delay runs out (null means no capture); camera is an
     * offset in blocks, null for first person, or OWN; server and client run once when the step
     * begins; delay is in client ticks and is raised to at least 1.
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera,
            @Nullable Consumer<ServerPlayer> server, int delay,
            @Nullable java.lang.Runnable client) {}

    /**
     * Null until the run is enabled, so it doubles as the on switch checked by onClientTick.
     */
    private static Path out;
    /**
     * Stops a second title-screen init, such as the return to the title at the end, from starting
     * another run.
     */
    private static boolean started;
    private static List<Step> steps;
    /**
     * Starts at -1 so the first next() call lands on step 0.
     */
    private static int index = -1;
    /**
     * Tick countdown shared by stages 1 to 3: stage 0 sets it to 60, next sets it from a step's
     * delay, and leave sets it to 40.
     */
    private static int wait;
    /**
     * Stages above 3 make onClientTick return immediately, and only stages 0 to 2 count toward the
     * timeout.
     */
    private static int stage; // 0 joining, 1 settling, 2 capturing, 3 leaving, 4 done
    /**
     * Never reset, so the cap covers joining, settling and capturing together rather than each
     * stage.
     */
    private static int timeout;
    private static Vec3 origin = Vec3.f_82478_;
    /**
     * Created in stage 1 and moved by frame on every capturing tick whenever a step uses an offset
     * camera.
     */
    private static net.minecraft.world.entity.decoration.ArmorStand camera;

    private LancePreview() {}

    /** Marker camera: keep the player's own view and camera type. */
    private static final Vec3 OWN = new Vec3(0.0D, -9999.0D, 0.0D);

    /** Wait, then screenshot the frame; camera relative to the player, null for first person. */
    private static Step shot(String name, Vec3 camera, int settle) {
        // Both actions are null, so the step only waits and then captures; a settle of 0 still
        // waits one tick because next clamps it to 1.
        return new Step(name, camera, null, settle, null);
    }

    /** Send a lance input on the server, then wait. */
    private static Step act(Vec3 camera, int input, int settle) {
        // The input is queued when the step begins, so the next shot's delay counts from this
        // step's end: act(front, ATTACK_PRESS, 6) then shot 02a with 1 captures 7 ticks after the
        // press step starts.
        return new Step(null, camera, player ->
                LanceCombat.previewInput(player, input), settle, null);
    }

    /**
     * Builds the ordered script; timings are cumulative, since each step's delay starts only when
     * the previous one ends.
     */
    private static List<Step> steps() {
        // Offsets are added to the player's position in frame, and the camera aims at a point 1.1
        // blocks above the player's feet.
        final Vec3 front = new Vec3(2.6D, 1.7D, 3.6D);
        final Vec3 side = new Vec3(4.2D, 1.5D, 0.4D);
        final Vec3 back = new Vec3(-2.0D, 2.2D, -3.8D);
        final Vec3 wide = new Vec3(7.5D, 4.0D, 9.0D);
        final Vec3 sky = new Vec3(12.0D, 7.5D, 14.0D);
        // List.of is immutable, so it is copied into an ArrayList so that add and addAll below can
        // extend it.
        List<Step> all = new ArrayList<>(List.of(
                // Held rest pose from each angle.
                shot("01_rest_front", front, 30),
                shot("01_rest_side", side, 10),
                shot("01_rest_back", back, 10),
                shot("01_rest_fp", null, 10),

                act(front, LancePackets.Input.ATTACK_PRESS, 6),
                shot("02a_flick", front, 1), shot("02b_return", front, 9),
                new Step(null, front, null, 5, null),
                // A zombie hits the player so the parry has something to answer.
                new Step(null, front, LancePreview::strikeWielder, 2, null),
                shot("02c_twirl_parry", front, 0),
                shot("02d_thrust", front, 15), shot("02e_grand_spin", front, 12),
                shot("02f_plant", front, 17),
                act(front, LancePackets.Input.ATTACK_RELEASE, 30),
                // The same sequence in first person.
                act(null, LancePackets.Input.ATTACK_PRESS, 4),
                shot("03a_flick_fp", null, 0), shot("03b_return_fp", null, 9),
                shot("03c_twirl_fp", null, 10), shot("03d_thrust_fp", null, 12),
                shot("03e_spin_fp", null, 12), shot("03f_plant_fp", null, 17),
                act(null, LancePackets.Input.ATTACK_RELEASE, 30),

                new Step(null, front,
                        player -> {
                            // Both calls run in one server task, so the choice is already set when
                            // the hold input arrives.
                            LanceCombat.previewChosen(player, 0);
                            LanceCombat.previewInput(player, LancePackets.Input.USE_HOLD);
                        }, 14, null),
                shot("04a_garden", front, 0), shot("04b_garden_fp", null, 10),
                shot("04c_garden_marks", wide, 20),
                new Step(null, wide, player -> {
                    // Each offset becomes a distance and angle: (3, 9) gives about 9.49 blocks at
                    // about 18.4 degrees.
                    targetAt(player, 3.0D, 9.0D, 4.0F);
                    targetAt(player, -0.5D, 20.0D, 4.0F);
                    targetAt(player, 3.0D, 31.0D, 4.0F);
                }, 40, null),
                new Step(null, wide, player -> {
                    LanceCombat.previewChosen(player, 0);
                    LanceCombat.previewInput(player, LancePackets.Input.USE_TAP);
                }, 8, null),
                shot("05a_mount_sweep", wide, 0),
                shot("05a_seat_side", side, 1), shot("05b_leap", wide, 16),
                shot("05c_landing", wide, 7), shot("05d_leap_fp", null, 14),
                shot("05e_circle_hud", null, 60),
                shot("05f_circle", wide, 10), act(wide, LancePackets.Input.USE_PRESS, 13),
                shot("05g_kick", wide, 0),

                // Twelve targets in rings around the player.
                new Step(null, sky, player -> {
                    // i % 3 cycles the distance through 6, 9 and 12 blocks while the angle steps
                    // by 30; i = 4 gives 9 blocks at 120 degrees.
                    for (int i = 0; i < 12; i++) {
                        target(player, 6 + (i % 3) * 3, i * 30, 3.0F);
                    }
                }, 60, null),
                new Step(null, sky, player -> {
                    LanceCombat.previewChosen(player, 1);
                    LanceCombat.previewInput(player, LancePackets.Input.USE_HOLD);
                }, 8, null),

                shot("06a_rose", sky, 0),
                shot("06b_beam", sky, 10),
                shot("06c_dais", sky, 8),
                shot("06d_leap", wide, 10), shot("06e_stand", wide, 12),
                shot("06f_stand_front", front, 6),
                shot("06f_court_camera", OWN, 6),
                new Step(null, OWN, null, 1, () -> note("court music while on the dais: "
                        + LanceMusic.playing())),
                act(sky, LancePackets.Input.ATTACK_PRESS, 1),
                act(sky, LancePackets.Input.ATTACK_RELEASE, 5),
                shot("06g_wave_windup", sky, 0),
                shot("06h_sweep_quarter", sky, 3), shot("06h_sweep_half", sky, 2),
                shot("06h_sweep_late", sky, 3), shot("06h_sweep_after", sky, 3),
                act(OWN, LancePackets.Input.ATTACK_PRESS, 1), act(OWN, LancePackets.Input.ATTACK_RELEASE, 8),
                shot("06i_sweep_own", OWN, 0), shot("06i_sweep_own_late", OWN, 3),
                act(OWN, LancePackets.Input.ATTACK_PRESS, 1), act(OWN, LancePackets.Input.ATTACK_RELEASE, 17)));
        all.add(shot("06j_waves_hud", OWN, 2));
        // Arrays.asList only wraps the second batch for addAll, so the result stays the mutable
        // ArrayList.
        all.addAll(java.util.Arrays.asList(
                // Ten sturdy targets in two rings around the player.
                new Step(null, sky, player -> {
                    for (int i = 0; i < 10; i++) {
                        // Distances alternate 8 and 13 blocks and angles step by 36 from 15; i = 1
                        // gives 13 blocks at 51 degrees. The health of 300 is far above the first
                        // ring's 3.
                        target(player, 8 + (i % 2) * 5, i * 36 + 15, 300.0F);
                    }
                }, 1, null),

                act(front, LancePackets.Input.ATTACK_PRESS, 9),
                shot("06l_spin_aim", front, 0), shot("06l_spin_late", front, 3),
                shot("06l_hail", front, 4),
                shot("06m_finale_twirl", front, 168),
                shot("06n_finale_turn", sky, 12), shot("06n_finale_own", OWN, 4),
                shot("06o_finale_plant", wide, 10), shot("06o_finale_plant_own", OWN, 3),
                shot("06p_honour_08", wide, 5), shot("06p_honour_18", sky, 10),
                shot("06p_honour_30", wide, 12), shot("06p_honour_48", sky, 18),
                act(wide, LancePackets.Input.ATTACK_RELEASE, 1),
                shot("06k_exit", wide, 0), shot("06l_after_court", OWN, 20),
                new Step(null, OWN, null, 1, () -> note("court music after stepping down: "
                        + LanceMusic.playing())),
                new Step(null, null,
                        player -> {
                            LanceCombat.previewChosen(player, 1);
                            GentlemanRewardService.openShop(player, "");
                        },
                        20, null),
                shot("07_medal_shop", null, 0),
                new Step(null, null, null, 5, () -> Minecraft.m_91087_().m_91152_(null)),
                shot("08_hotbar_chosen", null, 10)));
        // With a filter set, unmatched shots still run their timing but capture nothing.
        String only = System.getenv("FW_LANCE_PREVIEW_ONLY");
        // A blank filter counts as unset.
        if (only != null && !only.isBlank()) {
            List<Step> kept = new ArrayList<>();
            for (Step s : all) {
                // Only the name is dropped, so camera, actions and delay still run and the kept
                // shots keep their timing. contains is a case-sensitive substring match: "fp"
                // keeps 01_rest_fp, the 03 first-person shots, 04b_garden_fp and 05d_leap_fp.
                kept.add(s.shot != null && !s.shot.contains(only)
                        ? new Step(null, s.camera, s.server, s.delay, s.client) : s);
            }
            all = kept;
        }
        return all;
    }

    /** Appends a line to notes.txt in the output directory. */
    private static void note(String line) {
        // CREATE with APPEND adds lines after any notes.txt already in the directory, including
        // one left by an earlier run. out is set before any step runs.
        try {
            Files.writeString(out.resolve("notes.txt"), line + System.lineSeparator(),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (Exception ignored) {
            // Best effort.
        }
    }

    /** Spawns a frozen zombie beside the player and has it hit the player. */
    private static void strikeWielder(ServerPlayer player) {
        // Runs on the server thread through a step's server action; if creation returns null the
        // strike is skipped.
        net.minecraft.world.entity.monster.Zombie z =
                (net.minecraft.world.entity.monster.Zombie) net.minecraft.world.entity.EntityType.f_20458_
                        .m_20615_(player.m_284548_());
        if (z == null) {
            return;
        }
        // Spawns 1.6 blocks along x and 1.2 along z from the player, facing yaw 200.
        z.m_7678_(player.m_20185_() + 1.6D, player.m_20186_(), player.m_20189_() + 1.2D,
                200.0F, 0.0F);
        z.m_21557_(true);
        z.m_21530_();
        player.m_284548_().m_7967_(z);
        // The 4 damage names the zombie as its source, and it is dealt in the same server task
        // that added the zombie to the level.
        player.m_6469_(player.m_269291_().m_269333_(z), 4.0F);
    }

    /** Places a target at an x/z offset from the player. */
    private static void targetAt(ServerPlayer player, double dx, double dz, float health) {
        // atan2 takes dx first to match target, which puts sin on x and cos on z, so the converted
        // angle lands back on (dx, dz).
        target(player, Math.hypot(dx, dz), Math.toDegrees(Math.atan2(dx, dz)), health);
    }

    /** Spawns a frozen zombie with the given health at a distance and angle from the player. */
    private static void target(ServerPlayer player, double distance, double angleDeg,
            float health) {
        ServerLevel level = player.m_284548_();
        net.minecraft.world.entity.monster.Zombie z =
                (net.minecraft.world.entity.monster.Zombie) net.minecraft.world.entity.EntityType.f_20458_
                        .m_20615_(level);
        if (z == null) {
            return;
        }
        // Angle 0 points along +z and 90 along +x: distance 6 at 90 degrees gives an offset of
        // about (6, 0, 0).
        double rad = Math.toRadians(angleDeg);
        Vec3 pos = player.m_20182_().m_82520_(
                Math.sin(rad) * distance, 0.0D, Math.cos(rad) * distance);
        z.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 180.0F, 0.0F);
        z.m_21557_(true);
        z.m_21530_();
        // Both the attribute base and the current health get the requested value, so a target can
        // hold more than its default, such as 300.
        z.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_)
                .m_22100_(health);
        z.m_21153_(health);
        level.m_7967_(z);
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Reacts only to the title screen, and only until a run has started.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        // Set before the deferred work is queued, so a repeated title init cannot queue a second
        // world creation.
        started = true;
        out = Path.of(dir);
        steps = steps();
        final Minecraft mc = Minecraft.m_91087_();
        // World creation is handed to the client's task queue and runs later on the client thread,
        // outside this event.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Start from a fresh world each run.
                deleteWorld(mc);
                net.minecraft.world.level.LevelSettings settings =
                        new net.minecraft.world.level.LevelSettings(WORLD,
                                net.minecraft.world.level.GameType.SURVIVAL, false,
                                net.minecraft.world.Difficulty.PEACEFUL, true,
                                new net.minecraft.world.level.GameRules(),
                                net.minecraft.world.level.WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings,
                        new net.minecraft.world.level.levelgen.WorldOptions(
                                20260929L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_()
                                .m_247748_());
            } catch (Exception e) {
                // out is already set, so after this failure onClientTick keeps waiting in stage 0
                // until the timeout calls leave.
                LOGGER.error("Lance preview could not create its world", e);
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase does work, and stage 4 stops everything.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // Never pause: a lost focus or pause screen would stall the run.
        mc.f_91066_.f_92126_ = false;
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // 20 * 60 * 6 = 7200 ticks, six minutes at 20 ticks per second; leaving is exempt so it
        // cannot time out again.
        if (stage < 3 && ++timeout > 20 * 60 * 6) {
            LOGGER.error("Lance preview timed out at stage {}", stage);
            leave(mc);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until a player and an integrated server exist and no screen is open, then
                // does the setup once.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
                    return;
                }
                // All setup goes in one server task, which runs later on the server thread.
                onServer(mc, player -> {
                    ServerLevel level = player.m_284548_();
                    level.m_8615_(6000L);
                    level.m_46469_().m_46170_(GameRules.f_46140_).m_46246_(false,
                            level.m_7654_());
                    level.m_46469_().m_46170_(GameRules.f_46134_).m_46246_(false,
                            level.m_7654_());
                    level.m_7654_().m_129827_(
                            net.minecraft.world.Difficulty.EASY, true);
                    player.m_8999_(level, 8.5D, player.m_20186_(), 8.5D, 0.0F, 0.0F);
                    player.m_150109_().m_6836_(0,
                            new ItemStack(MyMod.WE_CAN_CHANGE_EVERYTHING.get()));
                    player.m_150109_().m_6836_(1,
                            new ItemStack(MyMod.GENTLEMAN_MEDAL.get(), 12));
                    player.m_150109_().f_35977_ = 0;
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                            20 * 600, 4, false, false));
                });
                // The 60-tick wait gives the queued setup time to take effect before the camera is
                // placed and step 0 starts.
                stage = 1;
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                origin = mc.f_91074_.m_20182_();
                camera = new net.minecraft.world.entity.decoration.ArmorStand(
                        net.minecraft.world.entity.EntityType.f_20529_, mc.f_91073_);
                camera.m_6842_(true);
                camera.m_20242_(true);
                // The stand exists only in the client level, as a viewpoint.
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // Step 0 begins on this same tick, so its actions are queued at once.
                next(mc);
            }
            case 2 -> {
                // frame runs before the countdown on each tick, so the view stays pinned while
                // queued actions move the player.
                if (index < steps.size()) {
                    frame(mc, steps.get(index));
                }
                if (--wait > 0) {
                    return;
                }
                // The capture happens on the tick where the wait reaches zero, after that tick's
                // frame.
                Step s = steps.get(index);
                if (s.shot != null) {
                    capture(mc, s.shot);
                }
                next(mc);
            }
            case 3 -> {
                // The 40 ticks set by leave let saving run before the world is deleted.
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(mc);
                LOGGER.info("Lance preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
            default -> {}
        }
    }

    private static void next(Minecraft mc) {
        // Moving past the last step calls leave, which switches to stage 3.
        index++;
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        Step s = steps.get(index);
        // The server action is only queued while the client action runs at once, so the client
        // action may finish first.
        if (s.server != null) {
            onServer(mc, s.server);
        }
        if (s.client != null) {
            s.client.run();
        }
        // A delay of 0 becomes 1: 02c_twirl_parry is captured one tick after the 2-tick strike
        // step ends.
        wait = Math.max(1, s.delay);
    }

    /**
     * Pins the player's look, then either moves the hidden armour stand to the
     * step's camera offset, aimed at the player, and views through it, or
     * returns to the player's own view.
     */
    private static void frame(Minecraft mc, Step s) {
        if (mc.f_91074_ == null) {
            return;
        }
        // Current and previous-tick look values are set alike, so rendering does not blend from an
        // older angle.
        mc.f_91074_.m_146922_(0.0F);
        mc.f_91074_.m_146926_(8.0F);
        mc.f_91074_.f_19859_ = 0.0F;
        mc.f_91074_.f_19860_ = 8.0F;
        mc.f_91074_.m_5616_(0.0F);
        // OWN is compared by reference, so only that constant keeps the player's view; an equal
        // new Vec3 would be treated as an offset.
        if (s.camera != null && s.camera != OWN) {
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
            mc.f_91066_.f_92062_ = true;
            // Aim point 1.1 blocks above the player's feet.
            Vec3 head = mc.f_91074_.m_20182_().m_82520_(0.0D, 1.1D, 0.0D);
            Vec3 pos = mc.f_91074_.m_20182_().m_82549_(s.camera);
            Vec3 to = head.m_82546_(pos);
            // For front (2.6, 1.7, 3.6) the vector to the head is (-2.6, -0.6, -3.6), giving yaw
            // atan2(2.6, -3.6) of about 144.2 and pitch -atan2(-0.6, 4.44) of about 7.7, tilted
            // down.
            float yaw = (float) Math.toDegrees(Math.atan2(-to.f_82479_, to.f_82481_));
            float pitch = (float) -Math.toDegrees(Math.atan2(to.f_82480_,
                    Math.sqrt(to.f_82479_ * to.f_82479_ + to.f_82481_ * to.f_82481_)));
            // The stand's eye height is subtracted so the view origin sits exactly at pos.
            camera.m_7678_(pos.f_82479_, pos.f_82480_ - camera.m_20192_(), pos.f_82481_,
                    yaw, pitch);
            // Previous positions are made equal to the current ones so partial-tick interpolation
            // does not sweep from the stand's old spot.
            camera.f_19854_ = camera.m_20185_();
            camera.f_19855_ = camera.m_20186_();
            camera.f_19856_ = camera.m_20189_();
            camera.f_19790_ = camera.m_20185_();
            camera.f_19791_ = camera.m_20186_();
            camera.f_19792_ = camera.m_20189_();
            camera.f_19859_ = yaw;
            camera.f_19860_ = pitch;
            camera.m_5616_(yaw);
            // The camera entity is switched only when it differs.
            if (mc.m_91288_() != camera) {
                mc.m_91118_(camera);
            }
            return;
        }
        // OWN keeps whatever camera type is set, while null forces first person; both clear the
        // flag set in the offset branch.
        mc.f_91066_.f_92062_ = false;
        if (s.camera == null) {
            mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);
        }
        if (mc.m_91288_() != mc.f_91074_) {
            mc.m_91118_(mc.f_91074_);
        }
    }

    private static void capture(Minecraft mc, String name) {
        // try-with-resources closes the image; a failed capture is only logged and the run goes
        // on.
        try (NativeImage image =
                Screenshot.m_92279_(mc.m_91385_())) {
            // A file with the same name in the output directory is overwritten.
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Lance preview captured {}", name);
        } catch (Exception e) {
            LOGGER.error("Lance preview capture failed: {}", name, e);
        }
    }

    /**
     * The UUID is read on the client thread and the player is looked up on the server thread; if
     * the player is not found there, the action is dropped.
     */
    private static void onServer(Minecraft mc, Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    private static void leave(Minecraft mc) {
        // Setting stage 3 first stops the timeout count and makes the following ticks wait out the
        // 40 ticks.
        stage = 3;
        wait = 40;
        // Restores the player as the camera and clears the flag set for offset views.
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        // Shows the saving screen only when a client level exists, while the 40-tick wait runs.
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
    }

    private static void deleteWorld(Minecraft mc) {
        var source = mc.m_91392_();
        // A missing world is skipped; a failure while opening or deleting is only logged.
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (var access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception e) {
            LOGGER.warn("Lance preview could not delete {}", WORLD, e);
        }
    }
}
