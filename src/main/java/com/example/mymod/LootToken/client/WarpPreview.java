/*
 * Runs a scripted series of warp UI captures once per client session. When the first title screen
 * is built and FW_WARP_PREVIEW names a directory, it switches to PreviewScreen, which writes one
 * PNG per shot there. next() walks the shot queue: it resizes the window if needed, resets the
 * per-shot state and runs the shot's setup to put the UI into a pool, pull or modal. Ticks advance
 * the UI and fire scheduled clicks. Once a shot's tick count is reached they set a flag that the
 * next render consumes to save the frame and move on.
 */
package com.example.mymod.LootToken.client;

import com.example.mymod.LootToken.LootTokenPoolInfo;
import com.example.mymod.LootToken.LootTokenPools;
import com.example.mymod.LootToken.LootWarehouseViewEntry;
import com.example.mymod.MyMod;
import com.example.mymod.networking.LootWarehouseActionPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Offline capture harness for the warp presentation. Client side only, started from the title
 * screen when the output directory is given by environment variable.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WarpPreview {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_WARP_PREVIEW";
    /**
     * Process-wide guard so only one run starts. It is set only after the environment variable is
     * found, so title screens shown without it keep checking.
     */
    private static boolean started;

    private WarpPreview() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Every screen init reaches here; only the first title screen seen before a run has
        // started goes on.
        if (started || !(event.getScreen() instanceof TitleScreen)) return;
        String output = System.getenv(ENV);
        if (output == null || output.isBlank()) return;
        started = true;
        Minecraft minecraft = Minecraft.m_91087_();
        // The screen change is passed to minecraft.m_6937_ as a task instead of being made inside
        // the init event.
        minecraft.m_6937_(() -> minecraft.m_91152_(new PreviewScreen(Path.of(output))));
    }

    /**
     * One capture: output file name, window size in pixels, counted ticks to wait, a hover point
     * where a negative coordinate means no hover, and the setup that prepares the UI.
     */
    private record Shot(String name, int width, int height, int ticks, float mouseX,
            float mouseY, Consumer<PreviewScreen> setup) {
    }

    private static final class PreviewScreen extends Screen implements WarpHost {
        /**
         * Fixed id returned by playerId(), so every run presents the same player.
         */
        private static final UUID PLAYER = UUID.fromString("5c1e2a90-7b3d-4f6e-9a11-24c8d0e5f731");
        private final Path out;
        private final WarpUi ui;
        private final List<Shot> shots = new ArrayList<>();
        /**
         * Scheduled clicks for the current shot as {tick, x, y}. Setup adds them, and next()
         * clears them before the next setup runs.
         */
        private final List<float[]> clicks = new ArrayList<>();
        /**
         * Optional name filter read once per screen; see add().
         */
        private final String only = System.getenv(ENV + "_ONLY");
        /**
         * -1 means not started. next() moves it to each shot in turn and past the end when
         * finished.
         */
        private int index = -1;
        /**
         * Ticks counted for the current shot, excluding ticks spent under a loading overlay.
         */
        private int waited;
        /**
         * Set by the tick that reaches the shot's tick count and cleared by the render that saves
         * it.
         */
        private boolean capture;

        PreviewScreen(Path out) {
            super(Component.m_237113_("Warp preview"));
            this.out = out;
            this.ui = new WarpUi(this, Minecraft.m_91087_());
            this.ui.setMuted(true);
            script();
        }

        /**
         * Shots run in the order added. All but three use a 1600x900 window, and hover and click
         * points pass through ui.guiX/guiY before use.
         */
        private void script() {
            int w = 1600;
            int h = 900;
            add("01_standard", w, h, 30, -1, -1, s -> s.pool("normal"));
            add("02_focus_single", w, h, 30, -1, -1, s -> s.pool("golden_rush"));
            add("03_focus_set", w, h, 30, -1, -1, s -> s.pool("stasis_set"));
            add("04_focus_hover", w, h, 30, 560, 330, s -> s.pool("ying_jie"));
            add("05_rules", w, h, 20, -1, -1, s -> {
                s.pool("golden_rush");
                s.ui.openModal(WarpUi.Modal.RULES);
            });
            add("06_rates", w, h, 20, -1, -1, s -> {
                s.pool("golden_rush");
                s.ui.openModal(WarpUi.Modal.RATES);
            });
            add("07_warehouse", w, h, 20, -1, -1, s -> {
                s.pool("normal");
                s.ui.openWarehouse();
            });
            // With two ticks this captures the pull almost right after receiveLoot; the shots
            // after it replay a pull and wait longer.
            add("08a_warp_enter", w, h, 2, -1, -1, s -> {
                s.pool("normal");
                s.ui.receiveLoot(results(true), LootTokenPools.NORMAL_POOL_ID, 0, 118);
            });
            add("08_warp_tunnel", w, h, 18, -1, -1, s -> s.pull(true));
            add("09_warp_meteor", w, h, 40, -1, -1, s -> s.pull(true));
            add("10_spotlight", w, h, 82, -1, -1, s -> s.pull(true));
            add("11_summary_flip", w, h, 76, -1, -1, s -> s.pull(false));
            add("12_summary", w, h, 20, 205, 110, s -> s.settled(true));
            add("13_single", w, h, 84, -1, -1, s -> s.single());
            add("14_standard_720p", 1280, 720, 30, -1, -1, s -> s.pool("normal"));
            add("15_focus_4x3", 1024, 768, 30, -1, -1, s -> s.pool("guanlan"));
            add("16_summary_wide", 2000, 1040, 20, -1, -1, s -> s.settled(false));
            // Scripted clicks go through the UI's own mouse handler on the given tick.
            add("17_click_pull", w, h, 30, -1, -1, s -> {
                s.pool("golden_rush");
                s.clickAt(4, 560, 330);
            });
            add("18_click_skip", w, h, 24, -1, -1, s -> {
                s.pull(true);
                s.clickAt(6, 600, 20);
            });
            add("19_click_thumb", w, h, 24, -1, -1, s -> {
                s.pool("normal");
                s.clickAt(4, 54, 188);
            });
        }

        /**
         * The tick is stored as a float beside the coordinates and cast back to int when compared
         * in the tick handler.
         */
        private void clickAt(int tick, float x, float y) {
            this.clicks.add(new float[] { tick, x, y });
        }

        private void add(String name, int width, int height, int ticks, float mouseX,
                float mouseY, Consumer<PreviewScreen> setup) {
            // With FW_WARP_PREVIEW_ONLY set to, for example, click, only names containing it are
            // kept, here shots 17, 18 and 19; unset or blank keeps all.
            if (this.only == null || this.only.isBlank() || name.contains(this.only)) {
                this.shots.add(new Shot(name, width, height, ticks, mouseX, mouseY, setup));
            }
        }

        /**
         * Feeds the UI a pool list with the normal pool first, then each directional pool. The
         * list comes with the fixed warehouse entries and the given active stacks and active pool.
         */
        private void sync(List<ItemStack> active, ResourceLocation activePool) {
            List<LootTokenPoolInfo> infos = new ArrayList<>();
            infos.add(LootTokenPools.normalPoolInfo());
            LootTokenPools.directionalPools().forEach(pool -> infos.add(pool.toInfo()));
            this.ui.applyPoolSync(infos, 37, 128, warehouse(), active, activePool);
        }

        /**
         * Resets the UI, syncs with no active stacks, then selects the named pool. An id for which
         * ui.pool returns null leaves the selection as the sync left it.
         */
        private void pool(String path) {
            this.ui.resetForPreview();
            sync(List.of(), LootTokenPools.NORMAL_POOL_ID);
            ResourceLocation id = path.equals("normal") ? LootTokenPools.NORMAL_POOL_ID
                    : new ResourceLocation("fantasyweapons", path);
            LootTokenPoolInfo info = this.ui.pool(id);
            if (info != null) this.ui.selectPool(info);
        }

        /**
         * Selects golden_rush and delivers the ten results as a pull into it; legendary picks the
         * fourth stack.
         */
        private void pull(boolean legendary) {
            pool("golden_rush");
            this.ui.receiveLoot(results(legendary),
                    new ResourceLocation("fantasyweapons", "golden_rush"), 0, 118);
        }

        private void single() {
            pool("golden_rush");
            this.ui.receiveLoot(List.of(new ItemStack(MyMod.PATHFINDER_HELMET.get())),
                    new ResourceLocation("fantasyweapons", "golden_rush"), 38, 127);
        }

        /**
         * Unlike pull(), no pool is selected and no loot is received. The results reach the UI
         * only as the active stacks of the sync.
         */
        private void settled(boolean legendary) {
            this.ui.resetForPreview();
            sync(results(legendary), new ResourceLocation("fantasyweapons", "golden_rush"));
        }

        /**
         * Always ten stacks in a fixed order; only the fourth depends on fiveStar.
         */
        private static List<ItemStack> results(boolean fiveStar) {
            return List.of(new ItemStack(Items.f_42594_, 16),
                    new ItemStack(Items.f_42416_, 7),
                    new ItemStack(Items.f_42436_),
                    fiveStar ? new ItemStack(MyMod.GOLDEN_RUSH.get()) : new ItemStack(Items.f_42437_),
                    EnchantedBookItem.m_41161_(new EnchantmentInstance(Enchantments.f_44977_, 4)),
                    new ItemStack(Items.f_42584_, 4),
                    new ItemStack(MyMod.PATHFINDER_HELMET.get()),
                    new ItemStack(Items.f_42686_),
                    new ItemStack(Items.f_42415_, 3),
                    new ItemStack(Items.f_42612_, 5));
        }

        private static List<LootWarehouseViewEntry> warehouse() {
            List<ItemStack> stacks = List.of(new ItemStack(MyMod.YING_JIE.get()), new ItemStack(Items.f_42415_),
                    new ItemStack(Items.f_42436_), new ItemStack(Items.f_42584_), new ItemStack(MyMod.LAVA_WALKER_BOOTS.get()),
                    new ItemStack(Items.f_42594_), new ItemStack(Items.f_42612_), new ItemStack(Items.f_42437_),
                    new ItemStack(Items.f_42712_), new ItemStack(Items.f_42416_), new ItemStack(Items.f_42580_),
                    new ItemStack(Items.f_42534_), new ItemStack(MyMod.LOOT_TOKEN.get()), new ItemStack(Items.f_42792_));
            // Counts pair with stacks by index, so both must keep the same length: a shorter array
            // throws, and extra counts are ignored. Entry ids start at 1.
            int[] counts = { 1, 14, 3, 9, 1, 128, 22, 1, 1, 31, 48, 17, 6, 2 };
            List<LootWarehouseViewEntry> entries = new ArrayList<>();
            for (int i = 0; i < stacks.size(); i++) entries.add(new LootWarehouseViewEntry(i + 1, stacks.get(i), counts[i]));
            return entries;
        }

        @Override
        protected void m_7856_() {
            // Only the first call starts the run; once next() has made index non-negative, every
            // later call returns here.
            if (this.index >= 0) return;
            try {
                Files.createDirectories(this.out);
            } catch (IOException exception) {
                // The run still proceeds after this error, and each shot still tries to save on
                // its own.
                LOGGER.error("Warp preview cannot create {}", this.out, exception);
            }
            next();
        }

        @Override
        public void m_86600_() {
            // Nothing happens before the run starts or after the last shot.
            if (this.index < 0 || this.index >= this.shots.size()) return;
            this.ui.tick();
            // Time only counts once no loading overlay is shown.
            if (this.f_96541_.m_91265_() != null) return;
            this.waited++;
            // A click scheduled at tick 4 fires when waited becomes 4, with button 0. Ticks under
            // an overlay do not count toward it, and each click fires at most once because waited
            // only grows.
            for (float[] click : this.clicks) {
                if ((int) click[0] == this.waited) {
                    this.ui.mouseClicked(this.ui.guiX(click[1]), this.ui.guiY(click[2]), 0);
                }
            }
            // Example: a 30-tick shot sets capture on its 30th counted tick, and the next render
            // saves it.
            if (this.waited >= this.shots.get(this.index).ticks()) this.capture = true;
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (this.index < 0 || this.index >= this.shots.size()) return;
            Shot shot = this.shots.get(this.index);
            // A negative hover coordinate becomes -1000, a point well outside the screen, instead
            // of a converted position.
            int x = shot.mouseX < 0 ? -1000 : (int) Math.round(this.ui.guiX(shot.mouseX));
            int y = shot.mouseY < 0 ? -1000 : (int) Math.round(this.ui.guiY(shot.mouseY));
            // The capture frame is rendered with partial tick 0 so it shows exactly the tick
            // reached, not an in-between moment.
            this.ui.render(graphics, x, y, this.capture ? 0.0F : partialTick);
            if (!this.capture) return;
            // Cleared before saving, so a failed save still moves on to the next shot instead of
            // retrying.
            this.capture = false;
            graphics.m_280262_();
            try (NativeImage image = Screenshot.m_92279_(this.f_96541_.m_91385_())) {
                image.m_85066_(this.out.resolve(shot.name() + ".png"));
                LOGGER.info("Warp preview saved {}", shot.name());
            } catch (IOException exception) {
                LOGGER.error("Warp preview failed to save {}", shot.name(), exception);
            }
            // Advancing from render means the next shot's setup runs right after the previous
            // frame is saved.
            next();
        }

        private void next() {
            this.index++;
            // Waiting and clicks reset before setup, because setup may schedule clicks for the new
            // shot.
            this.waited = 0;
            this.clicks.clear();
            if (this.index >= this.shots.size()) {
                LOGGER.info("Warp preview finished: {}", this.out);
                // After the last shot the run ends with a call to m_91395_ on the client.
                this.f_96541_.m_91395_();
                return;
            }
            Shot shot = this.shots.get(this.index);
            Window window = this.f_96541_.m_91268_();
            // The window is resized only when the shot's size differs from the current one, so
            // consecutive 1600x900 shots keep the window as is.
            if (window.m_85441_() != shot.width || window.m_85442_() != shot.height) {
                window.m_166447_(shot.width, shot.height);
            }
            shot.setup.accept(this);
        }

        @Override
        public boolean m_6913_() {
            return true;
        }

        @Override
        public void requestLoot(int count, ResourceLocation poolId) {
            // A single pull returns one stack of two, and any other count returns the ten results.
            // The last argument is 128 minus count, so a ten-pull passes 118, the value the
            // scripted pulls use.
            this.ui.receiveLoot(count == 1 ? List.of(new ItemStack(Items.f_42415_, 2)) : results(true),
                    poolId, 0, 128 - count);
        }

        @Override
        public void warehouseAction(LootWarehouseActionPacket.Action action, long entryId) {
        }

        @Override
        public void close() {
            m_7379_();
        }

        @Nullable
        @Override
        public UUID playerId() {
            return PLAYER;
        }
    }
}
