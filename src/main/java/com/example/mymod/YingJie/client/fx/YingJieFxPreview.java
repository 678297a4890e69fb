/*
 * Drives a one-off capture run that replaces normal play only when the title screen first
 * initialises and FW_YINGJIE_FX_PREVIEW names a directory. Stage owns the run: it takes scenes
 * from YingJieFxScenes, optionally narrowed by FW_YINGJIE_FX_ONLY, then its tick method counts
 * settle ticks and raises a capture flag that its render method consumes by saving the framebuffer
 * as <name>.png and advancing. World scenes draw the opaque Solid ground and bodies first, then
 * the effect through a YingJieBrush, under a temporary perspective projection that is restored
 * before GUI drawing resumes. HUD scenes get a flat backdrop and the effect's GUI callback
 * instead.
 */
package com.example.mymod.YingJie.client.fx;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Renders every Ying Jie effect into a PNG directory (review aid; inert in normal play). Starting Minecraft with
 * env {@code FW_YINGJIE_FX_PREVIEW=<dir>} opens a fixed stage from the title screen (a simple checkered ground plus
 * cuboid figures so axes and scale read), shows one scene at a time through {@link YingJieBrush}, screenshots each
 * into that directory, and quits.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class YingJieFxPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set once the stage has been opened and never reset, so later title-screen inits in the same
     * process do nothing.
     */
    private static boolean started;

    private YingJieFxPreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        // An absent or blank variable leaves started false, so every later title-screen init
        // checks the variable again.
        String dir = System.getenv("FW_YINGJIE_FX_PREVIEW");
        if (dir == null || dir.isBlank()) {
            return;
        }
        started = true;
        Minecraft minecraft = Minecraft.m_91087_();
        // Stage is built only here, so the scene list and the FW_YINGJIE_FX_ONLY filter are read
        // once per run; a relative directory resolves against the working directory.
        minecraft.m_6937_(() -> minecraft.m_91152_(new Stage(Path.of(dir))));
    }

    /** Backdrop sky gradient and checkered ground colours. */
    public enum Sky {
        /** Bright afternoon. */
        DAY(0x7EA7D8, 0xC9DDF0, 0x5E7A45, 0x55703F),
        /** Dusk. */
        DUSK(0x2C3A66, 0xD98E6A, 0x4A4F3C, 0x424635),
        /** Night. */
        NIGHT(0x070B18, 0x1B2440, 0x1E2626, 0x1A2121);

        /**
         * Packed 0xRRGGBB values without alpha; the stage ORs in 0xFF000000 before filling, and
         * ground cells alternate groundA and groundB by parity.
         */
        final int top;
        final int horizon;
        final int groundA;
        final int groundB;

        Sky(int top, int horizon, int groundA, int groundB) {
            this.top = top;
            this.horizon = horizon;
            this.groundA = groundA;
            this.groundB = groundB;
        }
    }

    /** A cuboid stand-in figure: where its feet stand, how tall it is, and its colour. */
    public record Body(Vec3 feet, double height, int rgb) {
    }

    /** One captured frame. A scene either renders the 3D stage or hands the GUI graphics to a HUD effect. */
    public record Scene(
            String name,
            Vec3 camera,
            Vec3 target,
            double fov,
            Sky sky,
            List<Body> bodies,
            Consumer<YingJieBrush> world,
            Consumer<GuiGraphics> hud
    ) {
        /**
         * World scenes fix the field of view at 70 degrees and leave hud null.
         */
        public static Scene world(String name, Vec3 camera, Vec3 target, Sky sky, List<Body> bodies,
                                  Consumer<YingJieBrush> draw) {
            return new Scene(name, camera, target, 70, sky, bodies, draw, null);
        }

        /**
         * HUD scenes leave world null, so render never reaches drawWorld and this camera and
         * target are never read.
         */
        public static Scene hud(String name, Sky sky, Consumer<GuiGraphics> draw) {
            return new Scene(name, new Vec3(0, 1.62, 0), new Vec3(0, 1.4, 10), 70, sky, List.of(), null, draw);
        }
    }

    /** The capture host: builds the scene list, draws the stage, and steps through it across frames. */
    private static final class Stage extends Screen {
        private final Path out;
        private final List<Scene> scenes = new ArrayList<>();
        /**
         * -1 until the first init; that value keeps tick and render idle and lets a re-init return
         * early. It reaches scenes.size() once every scene is saved.
         */
        private int index = -1;
        /**
         * Ticks since the current scene became active; next() resets it.
         */
        private int settle;
        /**
         * Raised by the tick method and consumed by the next render, so the shot is taken in a
         * frame that has already drawn the scene.
         */
        private boolean capture;

        Stage(Path out) {
            super(Component.m_237113_("Ying Jie FX preview"));
            this.out = out;
            // FW_YINGJIE_FX_ONLY, a comma-separated list of substrings, narrows a run to the matching scenes.
            String only = System.getenv("FW_YINGJIE_FX_ONLY");
            for (Scene scene : YingJieFxScenes.all()) {
                // With no filter every scene is kept in source order; scenes with the same name
                // would write the same PNG, the later one overwriting.
                if (only == null || only.isBlank() || matches(scene.name(), only)) {
                    scenes.add(scene);
                }
            }
        }

        /**
         * Case-sensitive substring test against each non-blank, trimmed part: for the filter
         * "burst, ring" a scene named "ice_ring" matches, because " ring" is trimmed to "ring".
         */
        private static boolean matches(String name, String filter) {
            for (String part : filter.split(",")) {
                if (!part.isBlank() && name.contains(part.trim())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void m_7856_() {
            if (index >= 0) {
                return; // already running: a re-init keeps stepping instead of restarting the sheet
            }
            // A failed directory creation is only logged; the run goes on and any later write
            // failure is logged per scene when saving.
            try {
                Files.createDirectories(out);
            } catch (IOException exception) {
                LOGGER.error("Ying Jie preview cannot create {}", out, exception);
            }
            // Moves index from -1 to 0; with an empty scene list this immediately takes the
            // finished branch.
            next();
            // Capture at a fixed size, independent of the current window.
            f_96541_.m_91268_().m_166447_(1280, 720);
        }

        @Override
        public void m_86600_() {
            if (index < 0 || index >= scenes.size() || f_96541_.m_91265_() != null) {
                return;
            }
            // The first scene gets extra settle time before its capture.
            if (++settle >= (index == 0 ? 20 : 3)) {
                // The threshold is 20 ticks for scene 0 and 3 afterwards; settle is not reset
                // here, so the flag stays raised until render consumes it and next() clears the
                // count.
                capture = true;
            }
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // After the last save index equals scenes.size(), so nothing more is drawn while the
            // run ends.
            if (index < 0 || index >= scenes.size()) {
                return;
            }
            Scene scene = scenes.get(index);
            // Full-screen vertical gradient from the sky's top colour down to its horizon colour.
            graphics.m_280024_(0, 0, f_96543_, f_96544_,
                    0xFF000000 | scene.sky.top, 0xFF000000 | scene.sky.horizon);
            graphics.m_280262_();
            // World wins when both callbacks are set; a scene with neither shows only the gradient
            // and caption.
            if (scene.world != null) {
                drawWorld(scene);
            } else if (scene.hud != null) {
                drawHudBackdrop(graphics, scene);
                scene.hud.accept(graphics);
            }
            graphics.m_280262_();
            // Clear depth so the caption draws over the scene.
            RenderSystem.clear(256, Minecraft.f_91002_);
            // The caption is drawn before the capture check, so every saved PNG carries its scene
            // name in the top-left corner.
            graphics.m_280056_(f_96547_, scene.name, 6, 6, 0xB0FFFFFF, true);
            if (capture) {
                capture = false;
                // Flush pending GUI draws before reading the framebuffer.
                graphics.m_280262_();
                // The image is closed by try-with-resources whether or not the write succeeds.
                try (NativeImage image = Screenshot.m_92279_(f_96541_.m_91385_())) {
                    image.m_85066_(out.resolve(scene.name + ".png"));
                    LOGGER.info("Ying Jie preview saved {}", scene.name);
                } catch (IOException exception) {
                    // A failed write is logged and the run still advances, so one bad scene never
                    // stalls the rest.
                    LOGGER.error("Ying Jie preview failed to save {}", scene.name, exception);
                }
                next();
            }
        }

        /**
         * Advances one scene and restarts its settle count; once past the end it logs the total
         * and calls the client's final step, after which both guards keep this screen idle.
         */
        private void next() {
            index++;
            settle = 0;
            if (index >= scenes.size()) {
                LOGGER.info("Ying Jie preview finished: {} scenes in {}", scenes.size(), out);
                f_96541_.m_91395_();
            }
        }

        /** Ground band and a crosshair behind HUD scenes. */
        private void drawHudBackdrop(GuiGraphics graphics, Scene scene) {
            // The ground band starts at 11/20 of the height, e.g. y = 110 on a 200-pixel-high
            // screen.
            int horizon = f_96544_ * 11 / 20;
            graphics.m_280509_(0, horizon, f_96543_, f_96544_, 0xFF000000 | scene.sky.groundA);
            // Two 2-by-10 bars crossing at the screen centre; on a 320 by 200 screen the vertical
            // bar spans x 159 to 161 and y 95 to 105.
            graphics.m_280509_(f_96543_ / 2 - 1, f_96544_ / 2 - 5, f_96543_ / 2 + 1, f_96544_ / 2 + 5, 0xC0FFFFFF);
            graphics.m_280509_(f_96543_ / 2 - 5, f_96544_ / 2 - 1, f_96543_ / 2 + 5, f_96544_ / 2 + 1, 0xC0FFFFFF);
        }

        private void drawWorld(Scene scene) {
            Window window = f_96541_.m_91268_();
            Vec3 camera = scene.camera;
            Vec3 look = scene.target.m_82546_(camera).m_82541_();
            // Yaw from atan2(-x, z): looking along +z gives 0 degrees and along -x gives 90.
            float yaw = (float) Math.toDegrees(Math.atan2(-look.f_82479_, look.f_82481_));
            // The vertical component is clamped to [-1, 1] so asin stays defined after rounding;
            // looking 30 degrees upward (y = 0.5) gives a pitch of -30.
            float pitch = (float) Math.toDegrees(-Math.asin(Math.max(-1.0, Math.min(1.0, look.f_82480_))));

            // Swap in a perspective projection for the fixed camera; the GUI projection is restored afterwards.
            RenderSystem.backupProjectionMatrix();
            // Aspect uses the window's pixel size with the height floored at 1 to avoid dividing
            // by zero, e.g. 1280 / 720 ≈ 1.78; near and far planes are 0.05 and 1024.
            Matrix4f projection = new Matrix4f().perspective(
                    (float) Math.toRadians(scene.fov), (float) window.m_85441_() / Math.max(1, window.m_85442_()),
                    0.05F, 1024.0F);
            RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276450_);

            PoseStack modelView = RenderSystem.getModelViewStack();
            // Reset the model-view stack for the world pass and restore it before GUI rendering resumes.
            modelView.m_85836_();
            modelView.m_166856_();
            RenderSystem.applyModelViewMatrix();
            // Depth is cleared so the stage is depth-tested only against itself, not against the
            // gradient drawn before it.
            RenderSystem.clear(256, Minecraft.f_91002_);

            // This stack holds only the camera rotation (pitch, then yaw plus 180 degrees);
            // translation comes from subtracting the camera position from each vertex, which keeps
            // coordinates small.
            PoseStack level = new PoseStack();
            level.m_252781_(Axis.f_252529_.m_252977_(pitch));
            level.m_252781_(Axis.f_252436_.m_252977_(yaw + 180.0F));
            Solid.draw(level.m_85850_().m_252922_(), camera, scene); // the stage first, then the effect on top
            // The brush shares this stack and camera, so effects line up with the stage; finish
            // runs after the callback and before the matrices are restored.
            YingJieBrush brush = YingJieBrush.begin(level, camera);
            scene.world.accept(brush);
            brush.finish();

            // Undoes the setup in reverse order, so the caption and later GUI drawing use the
            // saved matrices again.
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }

    /**
     * An isolated opaque pass. The ground is a checkered layer just below y=0 around the camera; each body is a
     * stack of three shaded boxes (legs, torso, head), so the view shows screen "up" as world up.
     */
    private static final class Solid {
        private static final RenderType TYPE = Types.stage();
        /**
         * Static and shared across frames: one 65536-byte builder dedicated to TYPE plus a
         * 256-byte fallback builder.
         */
        private static final MultiBufferSource.BufferSource BUFFERS =
                MultiBufferSource.m_109900_(Map.of(TYPE, new BufferBuilder(65536)), new BufferBuilder(256));

        static void draw(Matrix4f matrix, Vec3 camera, Scene scene) {
            VertexConsumer consumer = BUFFERS.m_6299_(TYPE);
            // 72 by 72 unit cells around the camera's block: a camera at x = 3.4 gives cx = 3 and
            // cells from x = -33 through 38, i.e. 5184 boxes of six quads each.
            int reach = 36;
            int cx = (int) Math.floor(camera.f_82479_);
            int cz = (int) Math.floor(camera.f_82481_);
            for (int x = cx - reach; x < cx + reach; x++) {
                for (int z = cz - reach; z < cz + reach; z++) {
                    // The & 1 parity also works for negatives: x = -1, z = 0 gives 1 and picks
                    // groundB.
                    int rgb = ((x + z) & 1) == 0 ? scene.sky.groundA : scene.sky.groundB;
                    // Each cell is a one-block-deep box whose top face lies at y = 0.
                    box(consumer, matrix, camera, x, -1.0, z, x + 1.0, 0.0, z + 1.0, rgb);
                }
            }
            for (Body body : scene.bodies) {
                Vec3 f = body.feet;
                double h = body.height;
                // Proportions are scaled to a 1.8-tall figure: legs to 0.72, torso to 1.38, head
                // to 1.80 of s; a body of height 0.9 gets s = 0.5 and its head top at 0.9.
                double s = h / 1.8;
                box(consumer, matrix, camera, f.f_82479_ - 0.22 * s, f.f_82480_, f.f_82481_ - 0.12 * s, f.f_82479_ + 0.22 * s, f.f_82480_ + 0.72 * s, f.f_82481_ + 0.12 * s, body.rgb);
                box(consumer, matrix, camera, f.f_82479_ - 0.25 * s, f.f_82480_ + 0.72 * s, f.f_82481_ - 0.14 * s, f.f_82479_ + 0.25 * s, f.f_82480_ + 1.38 * s, f.f_82481_ + 0.14 * s,
                        YingJieBrush.scale(body.rgb, 1.15F));
                box(consumer, matrix, camera, f.f_82479_ - 0.20 * s, f.f_82480_ + 1.38 * s, f.f_82481_ - 0.20 * s, f.f_82479_ + 0.20 * s, f.f_82480_ + 1.80 * s, f.f_82481_ + 0.20 * s,
                        YingJieBrush.scale(body.rgb, 1.30F));
            }
            BUFFERS.m_109912_(TYPE);
        }

        /**
         * Fixed per-face shading gives a simple light direction: top at full colour, bottom 0.60,
         * both z faces 0.78, the x0 face 0.70 and the x1 face 0.86.
         */
        private static void box(VertexConsumer c, Matrix4f m, Vec3 cam,
                                double x0, double y0, double z0, double x1, double y1, double z1, int rgb) {
            int top = rgb;
            int side = YingJieBrush.scale(rgb, 0.78F);
            int low = YingJieBrush.scale(rgb, 0.60F);
            face(c, m, cam, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, top);
            face(c, m, cam, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, low);
            face(c, m, cam, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, side);
            face(c, m, cam, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, side);
            face(c, m, cam, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, YingJieBrush.scale(rgb, 0.70F));
            face(c, m, cam, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, YingJieBrush.scale(rgb, 0.86F));
        }

        private static void face(VertexConsumer c, Matrix4f m, Vec3 cam, double ax, double ay, double az,
                                 double bx, double by, double bz, double cx, double cy, double cz,
                                 double dx, double dy, double dz, int rgb) {
            // Unpacks 0xRRGGBB, e.g. 0x5E7A45 gives r = 94/255 ≈ 0.37; alpha is always 1.
            float r = ((rgb >> 16) & 0xFF) / 255.0F;
            float g = ((rgb >> 8) & 0xFF) / 255.0F;
            float b = (rgb & 0xFF) / 255.0F;
            // Each corner is offset by the camera position before the matrix, matching the
            // camera-relative rotation-only pose built in drawWorld.
            c.m_252986_(m, (float) (ax - cam.f_82479_), (float) (ay - cam.f_82480_), (float) (az - cam.f_82481_)).m_85950_(r, g, b, 1.0F).m_5752_();
            c.m_252986_(m, (float) (bx - cam.f_82479_), (float) (by - cam.f_82480_), (float) (bz - cam.f_82481_)).m_85950_(r, g, b, 1.0F).m_5752_();
            c.m_252986_(m, (float) (cx - cam.f_82479_), (float) (cy - cam.f_82480_), (float) (cz - cam.f_82481_)).m_85950_(r, g, b, 1.0F).m_5752_();
            c.m_252986_(m, (float) (dx - cam.f_82479_), (float) (dy - cam.f_82480_), (float) (dz - cam.f_82481_)).m_85950_(r, g, b, 1.0F).m_5752_();
        }

        /**
         * Extends RenderType so its factory and inherited state fields can be named unqualified;
         * the constructor is never called in this file.
         */
        private static final class Types extends RenderType {

            private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                          boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
                super(name, format, mode, size, crumbling, sort, setup, clear);
            }

            static RenderType stage() {
                return m_173215_("ying_jie_preview_solid", DefaultVertexFormat.f_85815_,
                        VertexFormat.Mode.QUADS, 65536, false, false,
                        RenderType.CompositeState.m_110628_()
                                .m_173292_(f_173104_)
                                .m_110661_(f_110110_)
                                .m_110663_(f_110113_)
                                .m_110687_(f_110114_)
                                .m_110691_(false));
            }
        }
    }
}
