/*
 * Runs a scripted camera tour of the court on the client and saves chosen views as PNG files. The
 * first title screen opened with the output-folder variable set builds the step list and creates a
 * fresh creative world. After that, a client-tick stage machine takes over: stage 0 asks the
 * server to enter the court, stage 1 checks the dimension and switches to spectator, stage 2 moves
 * through the steps and captures them, and stage 3 deletes the world and calls m_91395_. The
 * handlers share static fields, and every server-side change goes through onServer, which queues
 * it on the integrated server by player UUID.
 */
package com.example.mymod.kingarmor.boss.court.client;

import com.example.mymod.kingarmor.boss.EmberThroneEpilogueManager;
import com.example.mymod.kingarmor.boss.NewKingArena;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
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
 * Walks through Ember Throne and captures the court's scenes for review. This
 * client tour only runs when the environment variable
 * {@code FW_EMBER_COURT_PREVIEW} names an output folder.
 *
 * It then creates a throwaway creative world, enters the court, and captures
 * the scenes as PNG files in that folder.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class EmberCourtPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A non-blank value of this variable is the output folder, and it is the only thing that
     * switches the tour on.
     */
    private static final String ENV = "FW_EMBER_COURT_PREVIEW";
    /**
     * The world is deleted both before it is created and after the tour, so each run starts from a
     * new save under this name.
     */
    private static final String WORLD = "zz_fw_ember_court_preview";

    /**
     * Stays null until a tour starts, and onClientTick returns at once while it is null, so normal
     * play is untouched.
     */
    private static Path out;
    /**
     * Lets only the first title screen start a tour, so returning to the title after the tour ends
     * does not start another one.
     */
    private static boolean started;

    /**
     * The shot is the PNG base name, and null means move and act without capturing. Eye and look
     * are offsets from the arena center. Settle is the number of ticks to wait before capturing
     * and advancing. Server runs on the server player before the teleport. Dialogue runs on the
     * client against a freshly opened dialogue screen.
     */
    private record Step(@Nullable String shot, Vec3 eye, Vec3 look, int settle,
                        @Nullable Consumer<ServerPlayer> server,
                        @Nullable Consumer<CourtDialogueScreen> dialogue) {}

    private static List<Step> steps;
    /**
     * Starts at -1 so that the first call to next() lands on step 0.
     */
    private static int index = -1;
    private static int wait;
    /**
     * Stages 0 to 3 are active and stage 4 means finished, because any stage above 3 makes
     * onClientTick return early.
     */
    private static int stage;
    /**
     * Counts ticks only in stages 0 to 2, and is never reset.
     */
    private static int timeout;

    private EmberCourtPreview() {}

    /**
     * Builds a plain capture step with no server or dialogue action.
     */
    private static Step shot(String name, Vec3 eye, Vec3 look, int settle) {
        return new Step(name, eye, look, settle, null, null);
    }

    /**
     * Returns the tour in list order. The eye and look values are offsets from
     * NewKingArena.centerForSlot(-1), which next() adds on.
     */
    private static List<Step> steps() {
        final Vec3 fire = new Vec3(0.5, 0.80, 11.5);
        final Vec3 king = new Vec3(0.5, 1.90, 2.7);
        // A step with a null shot still moves the camera and runs its actions. For example, the
        // step before 02a waits 70 ticks at the fire view without capturing anything, so that
        // 02a's own 30 ticks start from a settled scene.
        List<Step> all = new ArrayList<>(List.of(
                // Arrival.
                shot("01_arrival", new Vec3(0.5, 1.80, 27.0), new Vec3(0.5, 2.0, 6.0), 80),
                // First night at the fire.
                new Step(null, new Vec3(3.2, 1.70, 17.0), fire, 70, null, null),
                shot("02a_first_night", new Vec3(3.2, 1.70, 17.0), fire, 30),
                new Step("02b_first_night_fox", new Vec3(3.2, 1.70, 17.0), fire, 40, null,
                        d -> { d.previewSkip(); d.previewSkip(); d.previewSkip(); d.previewSkip(); d.previewSkip(); }),
                new Step("02c_first_night_king", new Vec3(3.2, 1.70, 17.0), fire, 50, null,
                        d -> { d.previewSkip(); d.previewSkip(); d.previewSkip(); }),
                new Step("02d_first_night_replies", new Vec3(3.2, 1.70, 17.0), fire, 30, null, d -> d.previewToEnd()),
                new Step("02e_first_night_sat", new Vec3(3.2, 1.70, 17.0), fire, 70, null, d -> d.previewChoose(2)),
                new Step(null, new Vec3(3.2, 1.70, 17.0), fire, 30, null, d -> d.m_7379_()),
                // Overview from above.
                new Step("03_overview", new Vec3(0.5, 17.0, 31.0), new Vec3(0.5, 0.0, 5.0), 40,
                        p -> EmberThroneEpilogueManager.previewStation(p, "huguan", "fox_fire"), null),
                // By the fire.
                new Step("04_fire_circle", new Vec3(6.5, 2.30, 17.5), fire, 40, p -> {
                    // Both stations are set inside one server task, and that task runs before this
                    // step's teleport.
                    EmberThroneEpilogueManager.previewStation(p, "jinjun", "guard_tend");
                    EmberThroneEpilogueManager.previewStation(p, "yueshen", "moon_bench");
                }, null),
                // The king and the crown.
                shot("05_king_step", new Vec3(2.2, 2.30, 8.2), king, 30),
                shot("06_king_close", new Vec3(1.5, 2.45, 4.9), new Vec3(0.5, 2.05, 2.7), 20),
                shot("07_crown", new Vec3(1.6, 2.90, 2.6), new Vec3(0.5, 2.25, 0.4), 20),
                // The fox in her pillar nook.
                new Step("08_fox_pillar", new Vec3(10.8, 4.40, 1.6), new Vec3(8.5, 4.5, -3.2), 60,
                        p -> EmberThroneEpilogueManager.previewStation(p, "huguan", "fox_pillar"), null),
                // The Moon's writing, wide and close.
                shot("09_moon_writing", new Vec3(5.8, 1.90, 15.0), new Vec3(3.5, 1.20, 12.5), 20),
                shot("09b_moon_side", new Vec3(3.6, 1.50, 15.2), new Vec3(3.5, 1.10, 12.5), 10),
                // The guard at the fire and on the bench.
                shot("10_guard_fire", new Vec3(-3.4, 1.70, 13.8), new Vec3(-0.8, 0.70, 11.5), 20),
                new Step("10b_guard_bench", new Vec3(-0.2, 1.70, 13.6), new Vec3(-2.5, 1.10, 10.5), 30,
                        p -> EmberThroneEpilogueManager.previewStation(p, "jinjun", "guard_bench"), null),
                // Talking to the king.
                new Step(null, new Vec3(2.0, 2.30, 7.2), king, 60, p -> EmberThroneEpilogueManager.previewTalk(p, "king"), null),
                shot("11a_talk_king", new Vec3(2.0, 2.30, 7.2), king, 20),
                new Step("11b_king_replies", new Vec3(2.0, 2.30, 7.2), king, 30, null, d -> d.previewToEnd()),
                new Step("11c_king_crown", new Vec3(2.0, 2.30, 7.2), king, 80, null, d -> d.previewChoose(0)),
                new Step(null, new Vec3(2.0, 2.30, 7.2), king, 20, null, d -> d.m_7379_()),
                // Talking to the Moon.
                new Step(null, new Vec3(6.2, 2.00, 15.6), new Vec3(3.5, 1.30, 12.5), 60, p -> {
                    // The familiarity call comes first in the same server task, so it runs before
                    // previewTalk.
                    EmberThroneEpilogueManager.previewFamiliarity(p, "yueshen", 3);
                    EmberThroneEpilogueManager.previewTalk(p, "yueshen");
                }, null),
                shot("12a_talk_moon", new Vec3(6.2, 2.00, 15.6), new Vec3(3.5, 1.30, 12.5), 30),
                new Step("12b_moon_replies", new Vec3(6.2, 2.00, 15.6), new Vec3(3.5, 1.30, 12.5), 30, null, d -> d.previewToEnd()),
                new Step(null, new Vec3(6.2, 2.00, 15.6), new Vec3(3.5, 1.30, 12.5), 20, null, d -> d.m_7379_()),
                // Speech bubbles: a line and the king's answer.
                new Step("13a_bubble", new Vec3(2.6, 2.00, 16.4), new Vec3(-0.5, 1.50, 11.0), 30,
                        p -> EmberThroneEpilogueManager.previewBanter(p, "axe"), null),
                shot("13b_bubble_reply", new Vec3(2.6, 2.00, 16.4), new Vec3(-0.5, 1.50, 11.0), 60),
                new Step("13c_bubble_king", new Vec3(-1.5, 2.20, 8.5), new Vec3(0.5, 2.20, 3.0), 30,
                        p -> EmberThroneEpilogueManager.previewBanter(p, "roll"), null),
                // The sky.
                shot("14_sky", new Vec3(0.5, 2.0, 22.0), new Vec3(0.5, 70.0, -40.0), 30),
                // The Moon walks from her bench to the alcove, seen from above.
                new Step(null, new Vec3(-2.0, 30.0, 16.0), new Vec3(-2.0, 0.0, 2.0), 20, p ->
                        EmberThroneEpilogueManager.previewStation(p, "yueshen", "moon_bench"), null),
                new Step("15a_walk_start", new Vec3(-2.0, 30.0, 16.0), new Vec3(-2.0, 0.0, 2.0), 40,
                        p -> EmberThroneEpilogueManager.previewWalk(p, "yueshen", "moon_alcove"), null),
                shot("15b_walk", new Vec3(-2.0, 30.0, 16.0), new Vec3(-2.0, 0.0, 2.0), 90),
                shot("15c_walk", new Vec3(-2.0, 30.0, 16.0), new Vec3(-2.0, 0.0, 2.0), 90),
                shot("15d_walk", new Vec3(-2.0, 30.0, 16.0), new Vec3(-2.0, 0.0, 2.0), 90),
                shot("15e_walk_end", new Vec3(-2.0, 30.0, 16.0), new Vec3(-2.0, 0.0, 2.0), 140)));
        // This optional filter only keeps captures whose name contains the given text. With the
        // value 15, for example, 15a to 15e are still captured, while 01_arrival becomes a silent
        // 80-tick step. Every step keeps its position, settle time and actions, so the court's
        // state still builds up the same way.
        final String only = System.getenv("FW_EMBER_COURT_PREVIEW_ONLY");
        if (only != null && !only.isBlank()) {
            final List<Step> kept = new ArrayList<>();
            for (final Step s : all) {
                // The match uses String.contains, so it is a case-sensitive substring test. Steps
                // that already have a null shot pass through unchanged.
                kept.add(s.shot != null && !s.shot.contains(only)
                        ? new Step(null, s.eye, s.look, s.settle, s.server, s.dialogue) : s);
            }
            all = kept;
        }
        return all;
    }

    @SubscribeEvent
    public static void onScreenInit(final ScreenEvent.Init.Post event) {
        // Other screens are ignored, and so is every title screen after the first one that started
        // a tour.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        final String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        // The flag is set before the world is built, so a second title-screen init during creation
        // cannot start another tour.
        started = true;
        out = Path.of(dir);
        steps = steps();
        final Minecraft mc = Minecraft.m_91087_();
        mc.m_6937_(() -> {
            try {
                // The folder is created first, and any world left under the same name is then
                // removed before a new one is made.
                Files.createDirectories(out);
                deleteWorld(mc);
                // The world is creative on easy difficulty, with commands allowed and default game
                // rules, and it uses a fixed seed so every run generates the same terrain.
                final LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false,
                        Difficulty.EASY, true, new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20260929L, false, false),
                        registries -> registries.m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } catch (final Exception exception) {
                // If setup fails, it logs the error and calls m_91395_, the same call stage 3
                // makes at the end of a tour.
                LOGGER.error("Court preview could not create its world", exception);
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(final TickEvent.ClientTickEvent event) {
        // Only the END phase does any work, and only while a tour is active and not yet finished.
        if (event.phase != TickEvent.Phase.END || out == null || stage > 3) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false; // capture the world, not the HUD
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null); // keep the pause menu closed during the tour
        }
        // 7200 ticks is six minutes at 20 ticks per second. It covers the whole tour and ends a
        // run that stalls in any stage before the quit.
        if (stage < 3 && ++timeout > 7200) {
            LOGGER.error("Court preview timed out at stage {}", stage);
            leave(mc);
            return;
        }
        switch (stage) {
            case 0 -> {
                // Waits until a player and an integrated server both exist and no screen is open.
                if (mc.f_91074_ == null || mc.m_91092_() == null || mc.f_91080_ != null) {
                    return;
                }
                // The world exists now; step into the court.
                onServer(mc, p -> {
                    if (!EmberThroneEpilogueManager.previewEnter(p)) {
                        LOGGER.error("Court preview could not enter the court");
                    }
                });
                stage = 1;
                // Allows 100 ticks, which is five seconds, for entering the court to take effect
                // before the dimension is checked.
                wait = 100;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                // If the client is not in the arena dimension after the wait, it goes straight to
                // leave() and no steps run.
                if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(NewKingArena.DIMENSION)) {
                    LOGGER.error("Court preview: not in the court");
                    leave(mc);
                    return;
                }
                // This task is queued before the first step's teleport task, so both run on the
                // server in that order.
                onServer(mc, p -> p.m_143403_(GameType.SPECTATOR)); // spectators keep no collision
                stage = 2;
                next(mc);
            }
            case 2 -> {
                // Re-aims every tick while the step settles. The index check only guards the list
                // lookup.
                if (mc.f_91074_ != null && index < steps.size()) {
                    aim(mc, steps.get(index)); // hold the shot against any outside pull
                }
                if (--wait > 0) {
                    return;
                }
                // Runs once the settle countdown reaches zero. A named step is captured first, and
                // then the tour advances.
                final Step step = steps.get(index);
                if (step.shot != null) {
                    capture(mc, step.shot);
                }
                next(mc);
            }
            case 3 -> {
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(mc);
                LOGGER.info("Court preview done: {}", out.toAbsolutePath());
                mc.m_91395_();
            }
            default -> {}
        }
    }

    private static void next(final Minecraft mc) {
        // Moving past the last step ends the tour through leave() instead of reading past the
        // list.
        index++;
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        final Step step = steps.get(index);
        // Offsets become absolute positions by adding the arena center, and the look direction is
        // the target minus the eye.
        final BlockPos c = NewKingArena.centerForSlot(-1);
        final Vec3 eye = step.eye.m_82520_(c.m_123341_(), c.m_123342_(), c.m_123343_());
        final Vec3 look = step.look.m_82520_(c.m_123341_(), c.m_123342_(), c.m_123343_()).m_82546_(eye);
        // For example, a direction of (-3, 0, 0) gives atan2(3, 0), which is a yaw of 90. A
        // direction with y = -1 and a horizontal length of 1 gives a pitch of 45, and a positive
        // pitch here aims downward.
        final float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
        final float pitch = (float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_)));
        onServer(mc, p -> {
            if (step.server != null) {
                step.server.accept(p);
            }
            // The step's eye y is lowered by 1.62 to get the y passed to m_8999_. The step's
            // server action runs first, in the same task.
            p.m_8999_(p.m_284548_(), eye.f_82479_, eye.f_82480_ - 1.62, eye.f_82481_, yaw, pitch);
        });
        // The dialogue screen opens on the client straight away, without waiting for the queued
        // server task. If open() returns null, the dialogue action is skipped.
        if (step.dialogue != null) {
            final CourtDialogueScreen screen = CourtDialogueScreen.open();
            if (screen != null) {
                step.dialogue.accept(screen);
            }
        }
        // Case 2 decrements before it checks the count, so a settle of 30 captures on the 30th
        // tick after this call.
        wait = step.settle;
    }

    private static void aim(final Minecraft mc, final Step step) {
        NewKingArena.centerForSlot(-1);
        // The raw offsets are used here because adding the same arena center to both eye and look
        // cancels out in the difference, so the angles match the ones computed in next().
        final Vec3 look = step.look.m_82546_(step.eye);
        mc.f_91074_.m_146922_((float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_)));
        mc.f_91074_.m_146926_((float) -Math.toDegrees(Math.atan2(look.f_82480_,
                Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_))));
        mc.f_91074_.f_19859_ = mc.f_91074_.m_146908_();
        mc.f_91074_.f_19860_ = mc.f_91074_.m_146909_();
        mc.f_91074_.m_5616_(mc.f_91074_.m_146908_());
    }

    /**
     * The image is closed by try-with-resources. A failed capture is only logged, and the tour
     * moves on to the next step.
     */
    private static void capture(final Minecraft mc, final String name) {
        try (final NativeImage image = Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
            LOGGER.info("Court preview captured {}", name);
        } catch (final Exception exception) {
            LOGGER.error("Court preview capture failed: {}", name, exception);
        }
    }

    /**
     * The player is looked up by UUID on the server thread when the task runs. If the server, the
     * client player or the server player is missing, the action is dropped without any message.
     */
    private static void onServer(final Minecraft mc, final Consumer<ServerPlayer> action) {
        final IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        final UUID uuid = mc.f_91074_.m_20148_();
        server.execute(() -> {
            final ServerPlayer player = server.m_6846_().m_11259_(uuid);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    /**
     * Moves the tour to stage 3 with a 40-tick wait, and stage 3 then deletes the world folder and
     * calls m_91395_. Both a timeout and the end of the steps come through here.
     */
    private static void leave(final Minecraft mc) {
        stage = 3;
        wait = 40;
        if (mc.f_91073_ != null) { // the pause menu's quit path, without opening it
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * Does nothing if m_78255_ reports that no world has this name. The access is closed by
     * try-with-resources, and a failed deletion is logged only as a warning.
     */
    private static void deleteWorld(final Minecraft mc) {
        final LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (final Exception exception) {
            LOGGER.warn("Court preview could not delete {}", WORLD, exception);
        }
    }
}
