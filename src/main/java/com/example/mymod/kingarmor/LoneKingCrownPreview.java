/*
 * Runs an unattended screenshot session as a tick-driven state machine kept in static fields.
 * onScreenInit starts it once, at the title screen, when the environment variable names a
 * directory, and it queues creation of the test world. onClientTick then waits for the world,
 * sends the equipment and aura setup through onServer, and settles for 60 ticks. After that it
 * adds an armor stand to the client level as the camera and walks the steps via next, calling
 * frame every tick and capture when a step's wait runs out. leave and stage 3 save, delete the
 * world and exit, and a 3600-tick budget forces leave if a stage stalls.
 */
package com.example.mymod.kingarmor;

import com.example.mymod.MyMod;
import com.example.mymod.playerdata.PlayerDataAccess;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Files;
import java.nio.file.Path;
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
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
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

/**
 * Automated, opt-in capture of the Lone King Crown's lord-effect.
 *
 * Set <b>FW_KING_CROWN_PREVIEW=&lt;out dir&gt;</b> and launch the dev
 * client. The handler creates a frozen-time, no-mob creative test
 * world &quot;zz_fw_king_crown_preview&quot; (deleted on exit), puts
 * the full King's set on the player with the aura unlocked, captures six
 * staged shots, then switches the aura off and captures a seventh. The
 * camera is an invisible armor stand placed around the player,
 * filming from outside the head.
 *
 * Inert in normal gameplay.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT)
public final class LoneKingCrownPreview {

    private static final String ENV = "FW_KING_CROWN_PREVIEW";
    private static final String WORLD = "zz_fw_king_crown_preview";
    /**
     * This is the fixed id under which case 1 adds the camera stand to the client level.
     */
    private static final int CAMERA_ID = -434_343;

    /**
     * A non-null value doubles as the switch for onClientTick, so client ticks do nothing unless
     * onScreenInit found the variable.
     */
    private static Path out;

    /**
     * One capture step. {@code camera} and {@code target} are offsets from
     * the player's position; a null {@code camera} uses the player's own
     * first-person view. {@code server} runs when the step is entered, and
     * {@code shot}, if set, is captured after {@code delay} ticks.
     */
    private record Step(@Nullable String shot, @Nullable Vec3 camera,
                        @Nullable Vec3 target,
                        @Nullable Consumer<ServerPlayer> server, int delay) {}

    /**
     * The aura is switched off only for the last shot.
     */
    private static List<Step> steps() {
        // Camera and target are offsets from the player's position. head is 1.9 above it, and
        // 05_wide aims 0.8 lower, at 1.1. The unnamed seventh step captures nothing: it only
        // queues the aura change and waits 6 ticks before 07 is shot from the same spot as 01.
        Vec3 head = new Vec3(0.00D, 1.90D, 0.00D);
        return List.of(
                new Step("01_front",
                        new Vec3(1.20D, 2.40D, 3.20D), head, null, 20),
                new Step("02_side", new Vec3(3.00D, 2.20D, 0.40D), head,
                        null, 6),
                new Step("03_back", new Vec3(-1.20D, 2.60D, -3.00D), head,
                        null, 6),
                new Step("04_close", new Vec3(0.70D, 2.30D, 1.50D), head,
                        null, 6),
                new Step("05_wide", new Vec3(4.00D, 2.20D, 6.00D),
                        head.m_82492_(0.0D, 0.80D, 0.0D), null, 6),
                // The plain first-person view.
                new Step("06_first_person", null, null, null, 6),
                // Switch the aura off...
                new Step(null, new Vec3(1.20D, 2.40D, 3.20D), head,
                        p -> PlayerDataAccess.update(p,
                                d -> d.setLoneKingAuraShown(false), true),
                        6),
                // ...then shoot the same front view with it OFF.
                new Step("07_switched_off",
                        new Vec3(1.20D, 2.40D, 3.20D), head, null, 4));
    }

    private LoneKingCrownPreview() {
    }

    // ---- state --------------------------------------------------------

    private static boolean started;
    private static List<Step> steps;
    /**
     * The value starts at -1 so that the first call to next moves to step 0.
     */
    private static int index = -1;
    /**
     * The wait is decremented before the check, so a wait of 6 skips five ticks and acts on the
     * sixth.
     */
    private static int wait;
    /** 0 = waiting for world; 1 = settling; 2 = capturing; 3 = leaving; 4 = done. */
    private static int stage;
    /** Hard stop measured in client ticks. */
    private static int timeout;
    private static ArmorStand camera;

    // ---- fixture ------------------------------------------------------

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // started makes this one-shot, so reaching the title screen again does not begin a second
        // run.
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        started = true;
        out = Path.of(dir);
        steps = steps();
        Minecraft mc = Minecraft.m_91087_();
        // World setup is handed to mc.m_6937_ as a task instead of running inside the screen
        // event.
        mc.m_6937_(() -> {
            try {
                Files.createDirectories(out);
                // Any leftover world of the same name is removed first, so creation starts from a
                // fresh folder.
                deleteWorld(mc);
                LevelSettings settings = new LevelSettings(
                        WORLD, GameType.CREATIVE, false, Difficulty.EASY, true,
                        new GameRules(), WorldDataConfiguration.f_244649_);
                mc.m_231466_().m_233157_(WORLD, settings,
                        new WorldOptions(20_260_929L, false, false),
                        registries -> registries
                                .m_175515_(Registries.f_256729_)
                                .m_246971_(WorldPresets.f_226438_)
                                .m_203334_().m_247748_());
            } catch (Exception e) {
                // Any failure in setup makes the same call that ends stage 3, so an unusable
                // output directory stops the run.
                mc.m_91395_();
            }
        });
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Stage 4 is terminal, so once the exit call has been made nothing further runs here.
        if (event.phase != TickEvent.Phase.END || out == null
                || stage > 3) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        mc.f_91066_.f_92126_ = false;
        // Any pause screen is cleared on every tick so that it cannot hold up the run.
        if (mc.f_91080_ instanceof PauseScreen) {
            mc.m_91152_(null);
        }
        // 3600 client ticks, about three minutes at 20 ticks a second, bounds the whole run even
        // if a stage before the quit stalls.
        if (stage < 3 && ++timeout > 3600) {
            leave(mc);
            return;
        }

        switch (stage) {
            case 0 -> {
                // This waits until the client player and integrated server both exist and no
                // screen is open.
                if (mc.f_91074_ == null || mc.m_91092_() == null
                        || mc.f_91080_ != null) {
                    return;
                }
                onServer(mc, p -> {
                    ServerLevel level = p.m_284548_();
                    level.m_8615_(13_500L);
                    level.m_46469_()
                            .m_46170_(GameRules.f_46140_)
                            .m_46246_(false, level.m_7654_());
                    level.m_46469_()
                            .m_46170_(GameRules.f_46134_)
                            .m_46246_(false, level.m_7654_());
                    // The player keeps its own y but is moved to 8.5, 8.5 with yaw and pitch 0.
                    p.m_8999_(level, 8.5D, p.m_20186_(), 8.5D, 0.0F, 0.0F);
                    p.m_8061_(EquipmentSlot.HEAD, new ItemStack(
                            MyMod.KINGS_CROWN.get()));
                    p.m_8061_(EquipmentSlot.CHEST, new ItemStack(
                            MyMod.KINGS_CHESTPLATE.get()));
                    p.m_8061_(EquipmentSlot.LEGS, new ItemStack(
                            MyMod.KINGS_LEGGINGS.get()));
                    p.m_8061_(EquipmentSlot.FEET, new ItemStack(
                            MyMod.KINGS_BOOTS.get()));
                    // The aura is unlocked and shown here so that steps 01 to 06 are captured with
                    // it on.
                    PlayerDataAccess.update(p, d -> {
                        d.unlockLoneKingAura();
                        d.setLoneKingAuraShown(true);
                    }, true);
                });
                stage = 1;
                // This gives 60 ticks for the queued server changes before any camera exists.
                wait = 60;
            }
            case 1 -> {
                if (--wait > 0) {
                    return;
                }
                camera = new ArmorStand(EntityType.f_20529_, mc.f_91073_);
                // The stand is made invisible so it does not appear in its own frames.
                camera.m_6842_(true);
                camera.m_20242_(true);
                mc.f_91073_.m_104627_(CAMERA_ID, camera);
                stage = 2;
                // next moves to index 0 and sets its wait, after which stage 2 takes over on the
                // following ticks.
                next(mc);
            }
            case 2 -> {
                if (index < steps.size()) {
                    // Framing runs on every tick of a step, not only at capture, so the stand and
                    // the player's pose are reapplied until the shot is taken.
                    frame(mc, steps.get(index));
                }
                if (--wait > 0) {
                    return;
                }
                Step step = steps.get(index);
                if (step.shot != null) {
                    // The shot is taken on the tick the wait reaches zero, after earlier ticks
                    // have held the framing.
                    capture(mc, step.shot);
                }
                next(mc);
            }
            case 3 -> {
                // This waits out the 40 ticks set by leave before deleting the world and exiting.
                if (--wait > 0) {
                    return;
                }
                stage = 4;
                deleteWorld(mc);
                mc.m_91395_();
            }
            default -> {
            }
        }
    }

    /**
     * Past the last step, control goes to leave. Otherwise the step's server action, if any, is
     * queued once on entry, and its delay is raised to at least 1 so stage 2 still decrements a
     * positive wait.
     */
    private static void next(Minecraft mc) {
        index++;
        if (index >= steps.size()) {
            leave(mc);
            return;
        }
        Step step = steps.get(index);
        if (step.server != null) {
            onServer(mc, step.server);
        }
        wait = Math.max(1, step.delay);
    }

    private static void frame(Minecraft mc, Step step) {
        if (mc.f_91074_ == null) {
            return;
        }
        // Hold the player's body and head facing +z.
        mc.f_91074_.m_146922_(0.0F);
        mc.f_91074_.m_146926_(10.0F);
        mc.f_91074_.f_19859_ = 0.0F;
        mc.f_91074_.f_19860_ = 10.0F;
        mc.f_91074_.m_5616_(0.0F);
        mc.f_91074_.f_20886_ = 0.0F;
        mc.f_91074_.f_20883_ = 0.0F;
        mc.f_91074_.f_20884_ = 0.0F;
        // First person is forced in both branches; the outside views come from looking through the
        // stand.
        mc.f_91066_.m_92157_(CameraType.FIRST_PERSON);

        // First-person steps view from the player itself with the HUD shown.
        if (step.camera == null) {
            mc.f_91066_.f_92062_ = false;
            if (mc.m_91288_() != mc.f_91074_) {
                mc.m_91118_(mc.f_91074_);
            }
            return;
        }

        // HUD is hidden for stand shots, the opposite of the first-person branch above.
        mc.f_91066_.f_92062_ = true;
        Vec3 point = mc.f_91074_.m_20182_()
                .m_82549_(step.target);
        Vec3 position = mc.f_91074_.m_20182_()
                .m_82549_(step.camera);
        Vec3 delta = point.m_82546_(position);
        // Aims from position toward point. For 01_front, delta is (-1.2, -0.5, -3.2), so yaw =
        // atan2(1.2, -3.2) ≈ 159.4° and pitch = -atan2(-0.5, 3.418) ≈ 8.3°, a slight downward
        // look.
        float yaw = (float) Math.toDegrees(
                Math.atan2(-delta.f_82479_, delta.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(
                delta.f_82480_,
                Math.sqrt(delta.f_82479_ * delta.f_82479_
                        + delta.f_82481_ * delta.f_82481_)));
        camera.m_7678_(position.f_82479_,
                position.f_82480_ - camera.m_20192_(),
                position.f_82481_, yaw, pitch);
        // The next six fields are set to the stand's current coordinates and the two after them to
        // yaw and pitch. This leaves no gap between old and new values carried over from the
        // previous frame.
        camera.f_19854_ = camera.m_20185_();
        camera.f_19855_ = camera.m_20186_();
        camera.f_19856_ = camera.m_20189_();
        camera.f_19790_ = camera.m_20185_();
        camera.f_19791_ = camera.m_20186_();
        camera.f_19792_ = camera.m_20189_();
        camera.f_19859_ = yaw;
        camera.f_19860_ = pitch;
        camera.m_5616_(yaw);
        if (mc.m_91288_() != camera) {
            mc.m_91118_(camera);
        }
    }

    /**
     * Errors while saving are ignored, so a failed shot leaves its file missing while the run goes
     * on to the next step.
     */
    private static void capture(Minecraft mc, String name) {
        try (NativeImage image =
                     Screenshot.m_92279_(mc.m_91385_())) {
            image.m_85066_(out.resolve(name + ".png"));
        } catch (Exception ignored) {
        }
    }

    /**
     * The action runs later as a task on the integrated server and is matched to the player by the
     * client player's UUID. If the server or client player is absent, or the lookup returns null,
     * the action is dropped with no retry.
     */
    private static void onServer(Minecraft mc,
                                 Consumer<ServerPlayer> action) {
        IntegratedServer server = mc.m_91092_();
        if (server == null || mc.f_91074_ == null) {
            return;
        }
        UUID id = mc.f_91074_.m_20148_();
        server.execute(() -> {
            ServerPlayer player =
                    server.m_6846_().m_11259_(id);
            if (player != null) {
                action.accept(player);
            }
        });
    }

    /**
     * leave is reached both from the last step and from the timeout. The timeout counts only while
     * stage is below 3, so once this sets stage 3 it cannot trigger again.
     */
    private static void leave(Minecraft mc) {
        stage = 3;
        wait = 40;
        mc.m_91118_(mc.f_91074_);
        mc.f_91066_.f_92062_ = false;
        if (mc.f_91073_ != null) {
            mc.f_91073_.m_7462_();
            mc.m_91320_(new GenericDirtMessageScreen(
                    Component.m_237115_("menu.savingLevel")));
        }
    }

    /**
     * The method returns early when the source reports no world of that name. Errors during
     * deletion are ignored, and the folder is removed again by the delete at the next start.
     */
    private static void deleteWorld(Minecraft mc) {
        LevelStorageSource source = mc.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        try (LevelStorageSource.LevelStorageAccess access =
                     source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception ignored) {
        }
    }
}
