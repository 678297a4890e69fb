/*
 * When the FW_CODEX_PREVIEW variable is set, the first title-screen init starts a scripted run. A
 * PreviewScreen opens the Tome at a list of routes, waits a set number of client ticks for each
 * shot and writes the rendered frame to a PNG. After the last shot it calls finish, which ends the
 * client. If FW_CODEX_PREVIEW_WORLD is also set, a creative world is created first. onClientTick
 * then waits for it to load before showing the screen, and after the shots it leaves the world,
 * waits 40 ticks and deletes it. The static fields carry this staged state between the event
 * handlers and the screen.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.CodexDiscoverySource;
import com.example.mymod.codex.CodexEntries;
import com.example.mymod.codex.client.CodexDefinitionLoader;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionService;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;
import com.example.mymod.title.TitleScreenAction;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.GenericDirtMessageScreen;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Renders the Tome's screens to PNG files in the directory named by {@code FW_CODEX_PREVIEW},
 * then stops the client.
 */
@Mod.EventBusSubscriber(modid = "fantasyweapons", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TomePreview {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ENV = "FW_CODEX_PREVIEW";
    private static final String WORLD = "zz_fw_codex_preview";
    /**
     * Set on the first qualifying title-screen init and never cleared, so later inits of the title
     * screen in the same session don't start a second run.
     */
    private static boolean started;
    /**
     * Progress of the world mode: 0 means no world (the tick handler does nothing), 1 means
     * waiting for the created world, 2 means the preview screen is running, 3 means counting down
     * after leaving, and 4 means done.
     */
    private static int worldStage;
    /**
     * Ticks left in stage 3 before the world is deleted; finish sets it to 40.
     */
    private static int worldWait;
    /**
     * Output directory kept statically because in world mode the PreviewScreen is only built
     * later, from onClientTick.
     */
    private static Path worldOut;

    private TomePreview() {
    }

    /**
     * Runs after a screen is initialised; only a TitleScreen with a non-blank output directory
     * starts the preview.
     */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (started || !(event.getScreen() instanceof TitleScreen)) {
            return;
        }
        String dir = System.getenv(ENV);
        if (dir == null || dir.isBlank()) {
            return;
        }
        // Set before any work is queued so a repeated init of the title screen can't reach this
        // point again.
        started = true;
        Minecraft minecraft = Minecraft.m_91087_();
        String world = System.getenv(ENV + "_WORLD");
        if (world != null && !world.isBlank()) {
            worldOut = Path.of(dir);
            worldStage = 1;
            // World creation is handed to the client as a task rather than being done inside the
            // screen-init event; onClientTick picks up once the world is in place.
            minecraft.m_6937_(() -> {
                try {
                    // Removes a world of the same name left by an earlier run, so each run starts
                    // from a newly created level.
                    deleteWorld(minecraft);
                    LevelSettings settings = new LevelSettings(WORLD, GameType.CREATIVE, false, Difficulty.PEACEFUL,
                            true, new GameRules(), WorldDataConfiguration.f_244649_);
                    // A fixed seed is passed in WorldOptions so repeated runs build the same
                    // terrain for the same captures.
                    minecraft.m_231466_().m_233157_(WORLD, settings, new WorldOptions(20260929L, false, false),
                            registries -> registries.m_175515_(Registries.f_256729_)
                                    .m_246971_(WorldPresets.f_226438_).m_203334_().m_247748_());
                } catch (Exception exception) {
                    // On failure the run is ended through the same call finish uses, rather than
                    // leaving the client idle on the title screen.
                    LOGGER.error("Codex preview could not create its world", exception);
                    minecraft.m_91395_();
                }
            });
            return;
        }
        // Without world mode the preview screen replaces the title screen directly, and finish
        // takes its non-world branch at the end.
        minecraft.m_6937_(() -> minecraft.m_91152_(new PreviewScreen(Path.of(dir))));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each stage transition and each countdown step happens once
        // per tick.
        if (event.phase != TickEvent.Phase.END || worldStage == 0) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91066_.f_92126_ = false;
        // Stage 1 waits until both of these client fields are set and the screen field is empty or
        // a PauseScreen. That is the first tick after loading at which the preview can be shown
        // over the world.
        if (worldStage == 1 && minecraft.f_91074_ != null && minecraft.f_91073_ != null
                && (minecraft.f_91080_ == null || minecraft.f_91080_ instanceof PauseScreen)) {
            worldStage = 2;
            minecraft.m_91152_(new PreviewScreen(worldOut));
            return;
        }
        // The counter is decremented before the compare, so with worldWait = 40 the deletion runs
        // on the 40th END tick after finish. Moving to stage 4 stops it from running again.
        if (worldStage == 3 && --worldWait <= 0) {
            worldStage = 4;
            deleteWorld(minecraft);
            LOGGER.info("Codex preview finished: {}", worldOut);
            minecraft.m_91395_();
        }
    }

    /**
     * Does nothing when no world of that name exists. A deletion failure is only logged, so the
     * run still reaches its end.
     */
    private static void deleteWorld(Minecraft minecraft) {
        LevelStorageSource source = minecraft.m_91392_();
        if (!source.m_78255_(WORLD)) {
            return;
        }
        // The storage access is closed by try-with-resources whether deletion succeeds or throws.
        try (LevelStorageSource.LevelStorageAccess access = source.m_78260_(WORLD)) {
            access.m_78311_();
        } catch (Exception exception) {
            LOGGER.warn("Codex preview could not delete {}", WORLD, exception);
        }
    }

    /**
     * Called by PreviewScreen.next once the index has passed the last shot; out is only used for
     * the log line in the non-world branch.
     */
    private static void finish(Minecraft minecraft, Path out) {
        if (worldStage == 2) {
            // Leave the world first; onClientTick deletes it and stops the client after the wait.
            worldStage = 3;
            worldWait = 40;
            // Even when the level field is already empty, stage 3 is entered, so the countdown and
            // deletion still happen.
            if (minecraft.f_91073_ != null) {
                minecraft.f_91073_.m_7462_();
                minecraft.m_91320_(new GenericDirtMessageScreen(Component.m_237115_("menu.savingLevel")));
            }
            return;
        }
        LOGGER.info("Codex preview finished: {}", out);
        minecraft.m_91395_();
    }

    /**
     * One capture. The name becomes the PNG file name and ticks is how many screen ticks pass
     * before capture. mouseX/mouseY are cursor coordinates run through tome.guiX/guiY, where a
     * negative value hides the cursor. setup builds the Tome for this shot.
     */
    private record Shot(String name, int width, int height, int ticks, float mouseX, float mouseY,
                         Consumer<PreviewScreen> setup) {
    }

    /** The client font, used to lay out the chronicles. */
    private static Font font() {
        return Minecraft.m_91087_().f_91062_;
    }

    /**
     * Number of chronicle spreads for the new king at the current font. The script treats spreads
     * 1 through this count as the chronicle, so the first spread after it is 1 + lifeSpreads().
     */
    private static int lifeSpreads() {
        return LegendChronicle.spreads(font(), Legends.NEW_KING);
    }

    /**
     * Returns the index of the first matching leaf, or 0 when none matches. Callers halve it,
     * since two leaves make a spread, and add 1 for the spread before the chronicle. Leaf 5 gives
     * 1 + 5 / 2 = spread 3, and no match falls back to spread 1.
     */
    private static int firstLeaf(Predicate<LegendChronicle.Leaf> test) {
        List<LegendChronicle.Leaf> leaves = LegendChronicle.leaves(font(), Legends.NEW_KING);
        for (int i = 0; i < leaves.size(); i++) {
            if (test.test(leaves.get(i))) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A single screen runs every shot in order, acting as the Tome's host with canned answers in
     * place of a server. Setup builds a fresh Tome, the tick method advances it and fires
     * scheduled actions, and the render method saves the frame once the shot's ticks have passed.
     */
    private static final class PreviewScreen extends Screen implements TomeHost {

        /**
         * Fixed id returned by playerId, so every shot renders for the same player.
         */
        private static final UUID PLAYER = UUID.fromString("2b7c1e90-3d4f-4a6e-8b21-94c8d0e5f7a3");

        private final Path out;
        private final List<Shot> shots = new ArrayList<>();
        /**
         * Scheduled actions as {tick, Runnable} pairs for the current shot only; next clears them
         * before the following setup adds its own.
         */
        private final List<Object[]> actions = new ArrayList<>();
        /**
         * Optional comma-separated filter; add keeps only shots whose names contain one of the
         * parts.
         */
        private final String only = System.getenv("FW_CODEX_PREVIEW_ONLY");
        /**
         * Concept levels per entry id; missing ids read as 0, and a FUSE action raises the level
         * by one.
         */
        private final Map<String, Integer> levels = new HashMap<>();
        /**
         * Disabled attunements, keyed as entry id, '#' and attunement number.
         */
        private final Set<String> disabled = new HashSet<>();
        private Tome tome;
        /**
         * -1 means the script hasn't started; the first init call moves it to 0 through next.
         */
        private int index = -1;
        /**
         * Ticks counted since the current shot's setup; it is incremented before actions are
         * matched, so the first tick is 1.
         */
        private int waited;
        /**
         * Raised by the tick method when the shot's tick budget is reached and consumed by the
         * next render, which saves that frame.
         */
        private boolean capture;
        private boolean confirmNext;
        // false renders the legends as for a player who has not met the gentleman.
        private boolean gentlemanMet = true;

        /**
         * Level 0 is the default for unlisted entries, so the sample levels here decide which
         * attunements conceptEnabled reports.
         */
        PreviewScreen(Path out) {
            super(Component.m_237113_("Codex preview"));
            this.out = out;
            levels.put("fantasyweapons:custom_sword", 4);
            levels.put("fantasyweapons:guardian_charm", 6);
            levels.put("fantasyweapons:ochokochi", 2);
            levels.put("fantasyweapons:victory", 6);
            levels.put("fantasyweapons:golden_rush", 1);
            levels.put("fantasyweapons:starlight_set", 3);
            levels.put("fantasyweapons:guanlan", 5);
            // One disabled attunement.
            disabled.add("fantasyweapons:custom_sword#2");
            // The shot list is built in the constructor, so the FW_CODEX_PREVIEW_ONLY filter is
            // applied before the screen's init starts the first shot.
            script();
        }

        /**
         * Shots are captured in the order they are added, not in file-name order. The 36 and 37
         * shots run after 44, and 26 to 30 come last.
         */
        private void script() {
            int w = 1600;
            int h = 900;

            // The two home shots differ only in the opening: 01 skips it, while 02 keeps it and is
            // captured after just 5 ticks.
            add("01_home", w, h, 24, -1, -1, screen -> screen.fresh(false));
            add("02_opening", w, h, 5, -1, -1, screen -> screen.fresh(true));
            // The cursor sits at (200, 160), so the shelf is captured with the cursor at that
            // point instead of off screen.
            add("03_shelf_weapon", w, h, 20, 200, 160,
                    screen -> screen.show(Route.shelf(CodexCategory.WEAPON), Route.home()));
            add("04_shelf_equipment", w, h, 20, -1, -1,
                    screen -> screen.show(Route.shelf(CodexCategory.EQUIPMENT), Route.home()));
            add("05_entry_artifact", w, h, 24, -1, -1,
                    screen -> screen.entry("fantasyweapons:custom_sword", 0));
            add("06_entry_text", w, h, 20, -1, -1,
                    screen -> screen.entry("fantasyweapons:custom_sword", 1));
            add("07_entry_reveal", w, h, 30, -1, -1,
                    screen -> screen.entry("fantasyweapons:baoshi_body", 0));
            add("08_entry_set", w, h, 20, -1, -1,
                    screen -> screen.entry("fantasyweapons:starlight_set", 0));
            add("08b_entry_kings_set", w, h, 20, -1, -1,
                    screen -> screen.entry("fantasyweapons:kings_set", 0));
            add("09_entry_mythic", w, h, 20, -1, -1,
                    screen -> screen.entry("fantasyweapons:ying_jie", 0));
            // Sample the page-turn mid-flight.
            add("10_turn", w, h, 14, -1, -1, screen -> {
                screen.show(Route.shelf(CodexCategory.WEAPON), Route.home());
                screen.at(10, () -> screen.tome
                        .push(Route.entry("fantasyweapons:custom_sword", CodexCategory.WEAPON, 0)));
            });

            add("11_concept_shelf", w, h, 20, -1, -1,
                    screen -> screen.show(Route.conceptShelf(), Route.home()));
            add("12_concept", w, h, 20, -1, -1,
                    screen -> screen.show(Route.concept("fantasyweapons:custom_sword"),
                            Route.home(), Route.conceptShelf()));
            add("13_concept_guardian", w, h, 20, -1, -1,
                    screen -> screen.show(Route.concept("fantasyweapons:guardian_charm"),
                            Route.home(), Route.conceptShelf()));

            // Appearance and reforge.
            add("14_armoury", w, h, 20, -1, -1,
                    screen -> screen.show(Route.appearance(""), Route.home()));
            // reforge(confirm, changedMask, critical): 15 is the plain state with the cursor
            // placed, 16 passes mask 12 and the critical flag and captures after 8 ticks, and 17
            // sets the confirm flag.
            add("15_reforge", w, h, 20, 460, 150,
                    screen -> screen.reforge(false, 0, false));
            add("16_reforge_result", w, h, 8, -1, -1,
                    screen -> screen.reforge(false, 12, true));
            add("17_reforge_confirm", w, h, 20, -1, -1,
                    screen -> screen.reforge(true, 0, false));

            add("18_titles", w, h, 20, -1, -1,
                    screen -> screen.show(Route.titles(), Route.home()));

            // Other window sizes.
            add("19_home_720p", 1280, 720, 20, -1, -1, screen -> screen.fresh(false));
            add("20_entry_4x3", 1024, 768, 20, -1, -1,
                    screen -> screen.entry("fantasyweapons:ochokochi", 0));
            // Click the concept tab.
            add("21_click_tab", w, h, 24, -1, -1, screen -> {
                screen.fresh(false);
                // The click fires at tick 4, 12 units below the concept tab's y and at x 616, and
                // the capture comes 20 ticks later.
                screen.clickAt(4, 616, Tome.tabY(Route.Tab.CONCEPT) + 12);
            });
            // Open an entry from the shelf, then go back.
            add("22_click_star_then_back", w, h, 30, -1, -1, screen -> {
                screen.show(Route.shelf(CodexCategory.WEAPON), Route.home());
                // A click at (100, 150) on the weapon shelf at tick 4 opens whatever sits there;
                // back is called at tick 16 and the capture is at tick 30.
                screen.clickAt(4, 100, 150);
                screen.at(16, () -> screen.tome.back());
            });

            // ## Legends

            add("23_legends_index", w, h, 30, 460, 120,
                    screen -> screen.show(Route.legends(0), Route.home()));
            add("24_legend_king", w, h, 40, -1, -1,
                    screen -> screen.show(Route.legend("new_king", 0),
                            Route.home(), Route.legends(0)));
            // The first spread after the chronicle.
            add("25_legend_king_skills", w, h, 20, -1, -1,
                    screen -> screen.show(
                            Route.legend("new_king", 1 + lifeSpreads()), Route.home(), Route.legends(0)));

            add("31_chronicle_opening", w, h, 30, -1, -1,
                    screen -> screen.show(Route.legend("new_king", 1),
                            Route.home(), Route.legends(0)));
            // The first spread with a line containing U+2587.
            add("32_chronicle_burnt", w, h, 30, -1, -1,
                    screen -> screen.show(Route.legend("new_king",
                            1 + firstLeaf(l -> l.lines().stream().anyMatch(line -> line.text().indexOf(9607) >= 0))
                                    / 2),
                            Route.home(), Route.legends(0)));
            // The first spread with a break line.
            add("33_chronicle_break", w, h, 20, -1, -1,
                    screen -> screen.show(Route.legend("new_king",
                            1 + firstLeaf(l -> l.lines().stream().anyMatch(line -> line.kind() == LegendChronicle.Kind.BREAK)) / 2),
                            Route.home(), Route.legends(0)));
            // spreadOf counts within the chronicle, so 1 is added as for the other chronicle
            // routes; the same holds for the gentleman's chapters below.
            add("34_chronicle_chapter6", w, h, 20, -1, -1,
                    screen -> screen.show(Route.legend("new_king",
                            1 + LegendChronicle.spreadOf(font(), Legends.NEW_KING, 6)), Route.home(), Route.legends(0)));
            // lifeSpreads() without the +1 is the last chronicle spread, which this shot calls the
            // epilogue.
            add("35_chronicle_epilogue", w, h, 40, -1, -1,
                    screen -> screen.show(Route.legend("new_king", lifeSpreads()),
                            Route.home(), Route.legends(0)));
            add("38_chronicle_victory", w, h, 20, -1, -1,
                    screen -> screen.show(Route.legend("new_king",
                            1 + firstLeaf(l -> l.lines().stream()
                                    .anyMatch(line -> line.text().contains("勝利！")
                                            || line.text().contains("\"Victory!\""))) / 2),
                            Route.home(), Route.legends(0)));
            add("39_chronicle_epilogue_start", w, h, 20, -1, -1,
                    screen -> screen.show(Route.legend("new_king",
                            1 + LegendChronicle.spreadOf(font(), Legends.NEW_KING, 8)),
                            Route.home(), Route.legends(0)));
            add("40_knight_chronicle_opening", w, h, 20, -1, -1,
                    screen -> screen.show(Route.legend("gentleman", 1),
                            Route.home(), Route.legends(0)));
            add("41_knight_chronicle_helm", w, h, 20, -1, -1,
                    screen -> screen.show(Route.legend("gentleman",
                            1 + LegendChronicle.spreadOf(font(), Legends.GENTLEMAN, 2)),
                            Route.home(), Route.legends(0)));
            add("42_knight_chronicle_windmill", w, h, 20, -1, -1,
                    screen -> screen.show(Route.legend("gentleman",
                            1 + LegendChronicle.spreadOf(font(), Legends.GENTLEMAN, 5)),
                            Route.home(), Route.legends(0)));
            add("43_knight_chronicle_last", w, h, 20, -1, -1,
                    screen -> screen.show(Route.legend("gentleman",
                            1 + LegendChronicle.spreadOf(font(), Legends.GENTLEMAN, 6)),
                            Route.home(), Route.legends(0)));
            add("44_knight_chronicle_end", w, h, 40, -1, -1,
                    screen -> screen.show(Route.legend("gentleman",
                            LegendChronicle.spreads(font(), Legends.GENTLEMAN)),
                            Route.home(), Route.legends(0)));
            // Only the cursor position at (560, 161) differs from the plain legend page; nothing
            // is clicked.
            add("36_chronicle_read_hover", w, h, 30, 560, 161, screen -> {
                screen.show(Route.legend("new_king", 0), Route.home(), Route.legends(0));
            });
            add("37_chronicle_footer_click", w, h, 30, -1, -1, screen -> {
                screen.show(Route.legend("new_king", 0), Route.home(), Route.legends(0));
                // The click fires at tick 4 on the legend page, and the capture is at tick 30.
                screen.clickAt(4, 458, 325);
            });

            add("26_legend_knight", w, h, 40, 470, 268,
                    screen -> screen.show(Route.legend("gentleman", 0),
                            Route.home(), Route.legends(0)));
            add("27_legend_knight_skills", w, h, 20, -1, -1,
                    screen -> screen.show(Route.legend("gentleman", 2),
                            Route.home(), Route.legends(0)));
            // The three spreads after the gentleman's chronicle.
            for (int k = 0; k < 3; k++) {
                int spread = k;
                add("28_knight_skills_" + k, w, h, 20, -1, -1,
                        screen -> screen.show(Route.legend("gentleman",
                                1 + LegendChronicle.spreads(font(), Legends.GENTLEMAN) + spread),
                                Route.home(), Route.legends(0)));
            }
            // A page turned programmatically.
            add("28_legend_knight_turned", w, h, 30, -1, -1, screen -> {
                screen.show(Route.legend("gentleman", 0),
                        Route.home(), Route.legends(0));
                // At tick 2 the current page is turned by 140 when it is a LegendPage; any other
                // page is left alone.
                screen.at(2, () -> {
                    TomePage current = screen.tome.page();
                    if (current instanceof LegendPage page) {
                        page.turn(140);
                    }
                });
            });
            // The index for a player who has not met the gentleman.
            add("29_legends_locked", w, h, 30, -1, -1, screen -> {
                // The flag is set on the screen before the Tome is built, so legendMet answers
                // false for gentleman ids while the index is laid out.
                screen.gentlemanMet = false;
                screen.show(Route.legends(0), Route.home());
            });
            add("30_legend_king_720p", 1280, 720, 30, -1, -1,
                    screen -> screen.show(Route.legend("new_king", 0),
                            Route.home(), Route.legends(0)));
        }

        /**
         * The shot is kept when the filter is unset or blank, or when its name contains any
         * trimmed part. "legend, 28" keeps 24_legend_king and every 28_ shot. An empty part
         * between two commas matches every name.
         */
        private void add(String name, int width, int height, int ticks, float mouseX, float mouseY,
                         Consumer<PreviewScreen> setup) {
            if (only == null || only.isBlank()
                    || Arrays.stream(only.split(",")).anyMatch(part -> name.contains(part.strip()))) {
                shots.add(new Shot(name, width, height, ticks, mouseX, mouseY, setup));
            }
        }

        /**
         * The action runs on the tick where waited equals tick, so tick 0 or a tick past the
         * shot's budget never fires.
         */
        private void at(int tick, Runnable action) {
            actions.add(new Object[]{tick, action});
        }

        private void clickAt(int tick, float x, float y) {
            // Coordinates are run through the Tome's guiX/guiY, as the shot's mouse position is,
            // and passed as button 0.
            at(tick, () -> tome.mouseClicked(tome.guiX(x), tome.guiY(y), 0));
        }

        /**
         * Each call builds a new Tome, so nothing carries over between shots. The Tome gets the
         * sample discoveries, the loaded codex definitions, the category function and the mythic
         * set, with sound muted and no title catalog until one is applied.
         */
        private void fresh(boolean opening) {
            tome = Tome.open(this, f_96541_, expected(), discoveries(),
                    CodexDefinitionLoader.load(f_96541_.m_91098_()), TomePreview::category, MYTHIC::contains);
            tome.setMuted(true);
            if (!opening) {
                tome.skipOpening();
            }
            tome.titles = null;
        }

        /**
         * Every show starts from a fresh Tome with the opening skipped; trail gives the pages the
         * Tome can go back through.
         */
        private void show(Route route, Route... trail) {
            fresh(false);
            tome.show(route, trail);
        }

        /**
         * The trail runs home, then the entry's shelf, with the category taken from the same rules
         * the Tome is given.
         */
        private void entry(String id, int spread) {
            fresh(false);
            CodexCategory category = TomePreview.category(id);
            tome.show(Route.entry(id, category, spread), Route.home(), Route.shelf(category));
        }

        private void reforge(boolean confirm, int changedMask, boolean critical) {
            fresh(false);
            confirmNext = confirm;
            // The snapshot is stored on the Tome before the reforge route is shown, then handed to
            // the page directly when the page is a ReforgePage, as a server reply would be.
            tome.reforge = reforgeSnapshot(changedMask, critical, confirm);
            tome.show(Route.reforge("fantasyweapons:ochokochi"), Route.home(), Route.appearance(""));
            if (tome.page() instanceof ReforgePage page) {
                page.snapshotArrived(tome.reforge);
            }
        }

        // ## Sample data

        private static final Set<String> MYTHIC = Set.copyOf(tag("mythic_items"));

        /**
         * Reads an item tag from the mod's bundled data on the classpath. A missing resource or an
         * I/O error yields an empty list, so the dependent sets are then empty.
         */
        private static List<String> tag(String name) {
            try (InputStream stream = TomePreview.class
                    .getResourceAsStream("/data/fantasyweapons/tags/items/" + name + ".json")) {
                if (stream == null) {
                    return List.of();
                }
                JsonObject json = new Gson()
                        .fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), JsonObject.class);
                List<String> values = new ArrayList<>();
                json.getAsJsonArray("values").forEach(value -> values.add(value.getAsString()));
                return values;
            } catch (IOException exception) {
                return List.of();
            }
        }

        /**
         * Lists codex entry ids: tag entries that belong to no group, in tag order, then one id
         * per group. The LinkedHashSet keeps that order and drops repeats.
         */
        private static Set<String> expected() {
            Set<String> ids = new LinkedHashSet<>();
            for (String id : tag("codex_entries")) {
                if (CodexEntries.groupForItem(id).isEmpty()) {
                    ids.add(id);
                }
            }
            CodexEntries.GROUPS.forEach(group -> ids.add(group.entryId()));
            return ids;
        }

        /**
         * Every expected entry except the four missing ones gets a discovery. Skipped ids don't
         * use a day, so the days run 1, 3, 5 and so on.
         */
        private static List<CodexDiscovery> discoveries() {
            List<CodexDiscovery> list = new ArrayList<>();
            // Entries left undiscovered.
            Set<String> missing = Set.of("fantasyweapons:white_ash", "fantasyweapons:mirror_shield",
                    "fantasyweapons:watcher_helmet", "fantasyweapons:lilith_telescope");
            // Entries discovered but not yet read.
            Set<String> unread = Set.of("fantasyweapons:baoshi_body", "fantasyweapons:tianshu_edict_sword");
            CodexDiscoverySource[] sources = CodexDiscoverySource.values();
            int day = 1;
            for (String id : expected()) {
                if (missing.contains(id)) {
                    continue;
                }
                // Day 5 or 15 gives the nether, day 3 or 9 gives a cherry grove, and day 15 gives
                // both. The source cycles by day modulo the number of sources, and the read flag
                // is false only for the two unread ids.
                list.add(new CodexDiscovery(id, day,
                        day % 5 == 0 ? "minecraft:the_nether" : "minecraft:overworld",
                        day % 3 == 0 ? "minecraft:cherry_grove" : "minecraft:plains",
                        sources[day % sources.length],
                        !unread.contains(id)));
                day += 2;
            }
            return list;
        }

        /**
         * Builds the sample title catalog. Each row holds an id, a name, a hex colour and two 0/1
         * flags, and every title shares the same two description texts.
         */
        private TitleCatalogPacket titles() {
            List<TitleCatalogPacket.Entry> entries = new ArrayList<>();
            String[][] data = {
                    {"high_seer", "高維俯視者", "FFB84D", "1", "1"},
                    {"heavenly_father", "天父", "E8E0C8", "0", "0"},
                    {"perfect", "完美者", "9FD8FF", "0", "0"},
                    {"mother", "母親", "FF9FB0", "0", "0"},
                    {"crown_breaker", "擊碎神的冠冕", "E05050", "0", "0"},
                    {"high_god", "高神", "FFD35A", "1", "0"},
                    {"throne", "王座之上的王座", "E03A3A", "1", "0"},
                    {"stargazer", "觀星者", "8FB8FF", "1", "0"},
                    {"lone_king", "孤王", "C9A06A", "1", "0"},
                    {"first_light", "初光", "FFF2B0", "1", "0"}
            };
            for (String[] row : data) {
                // "FFB84D" parses to 16758861. The fifth argument is true only when row[3] is "1"
                // and the id has even length: "throne" (6) gives true and "high_seer" (9) gives
                // false.
                entries.add(new TitleCatalogPacket.Entry(
                        row[0], Component.m_237113_(row[1]),
                        Component.m_237113_("惡意抵達極境，神鎧未曾加身；你獨越三軍，令王座向更高的王座俯首。"),
                        Component.m_237113_("在極限模式與惡意三級中，單人全程不裝備任何已完成神化的登神防具，通關燃火王座。"),
                        Integer.parseInt(row[2], 16), row[3].equals("1") && row[0].length() % 2 == 0,
                        true, row[3].equals("1"), row[4].equals("1")));
            }
            return new TitleCatalogPacket(true, false, "throne", "throne", entries);
        }

        /**
         * Builds an item carrying appearance data from a seeded random source, so the same seed
         * gives the same stack each run. Slots are unlocked until the count is reached, then each
         * unlocked reforgeable slot covered by grades is adjusted.
         */
        private static ItemStack appearanceStack(String entryId, int unlocked, int[] grades, int lockMask, long seed) {
            WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(entryId).orElseThrow();
            RandomSource random = RandomSource.m_216335_(seed);
            WeaponAppearanceData data = WeaponAppearanceData.create(definition, random);
            while (data.unlockedCount() < unlocked) {
                data.unlockNext(definition, random);
            }
            for (int slot = 0; slot < data.unlockedCount() && slot < grades.length; slot++) {
                if (!definition.slot(slot).reforgeable()) {
                    continue;
                }
                // grades holds rarity ordinals; the first option with that rarity is set, and if
                // none has it the slot keeps its rolled option.
                AppearanceRarity wanted = AppearanceRarity.values()[grades[slot]];
                for (AppearanceOption option : definition.slot(slot).options()) {
                    if (option.rarity() == wanted) {
                        data.setOption(slot, option);
                        break;
                    }
                }
                // Slot n records n + 1 misses, so slot 0 gets 1 and slot 3 gets 4.
                for (int miss = 0; miss < slot + 1; miss++) {
                    data.incrementJiMisses(slot);
                }
                // Bit n of lockMask locks slot n, so 0b10000 locks slot 4 and 0b0010 locks slot 1.
                data.setLocked(slot, (lockMask & (1 << slot)) != 0);
            }
            // Progress is 0 when five or more slots are unlocked and 44 otherwise.
            data.setProgress(unlocked >= 5 ? 0 : 44);
            ItemStack stack = CodexArchive.stack(entryId);
            data.save(stack);
            return stack;
        }

        /**
         * The sample armoury reply has three weapons, with ids derived from single bytes 1 to 3.
         * The first matches the instance id used in reforgeSnapshot.
         */
        private WeaponAppearanceSnapshotPacket selection() {
            List<WeaponAppearanceSnapshotPacket.Candidate> candidates = List.of(
                    new WeaponAppearanceSnapshotPacket.Candidate("fantasyweapons:ochokochi",
                            UUID.nameUUIDFromBytes(new byte[]{1}), 2,
                            appearanceStack("fantasyweapons:ochokochi", 5, new int[]{0, 0, 1, 2, 2}, 0b10000, 3L)),
                    new WeaponAppearanceSnapshotPacket.Candidate("fantasyweapons:victory",
                            UUID.nameUUIDFromBytes(new byte[]{2}), 0,
                            appearanceStack("fantasyweapons:victory", 3, new int[]{1, 0, 2}, 0, 5L)),
                    new WeaponAppearanceSnapshotPacket.Candidate("fantasyweapons:ying_jie",
                            UUID.nameUUIDFromBytes(new byte[]{3}), 14,
                            appearanceStack("fantasyweapons:ying_jie", 2, new int[]{0, 1}, 0, 9L))
            );
            return new WeaponAppearanceSnapshotPacket((byte) 0, true, "fantasyweapons:all_appearance_entries",
                    candidates, new UUID(0, 0), ItemStack.f_41583_, 18, 3, false, false, 0, -1, "");
        }

        /**
         * The critical case unlocks only 4 slots and passes 3 where other cases pass -1. The
         * message key follows confirm first, then critical, and is otherwise empty.
         */
        private WeaponAppearanceSnapshotPacket reforgeSnapshot(int changedMask, boolean critical, boolean confirm) {
            ItemStack stack = appearanceStack("fantasyweapons:ochokochi", critical ? 4 : 5,
                    new int[]{0, 0, 1, 2, 2}, 0b0010, 3L);
            return new WeaponAppearanceSnapshotPacket((byte) 1, true, "fantasyweapons:ochokochi", List.of(),
                    UUID.nameUUIDFromBytes(new byte[]{1}), stack, 18, 0, critical, confirm, changedMask,
                    critical ? 3 : -1, confirm ? "message.fantasyweapons.appearance.confirm_extreme_reforge"
                    : critical ? "message.fantasyweapons.appearance.slot_unlocked" : "");
        }

        // ## Capture

        @Override
        protected void m_7856_() {
            // The script starts only while index is still -1. Later calls of this method,
            // including any that follow the window resizes in next, don't restart it.
            if (index < 0) {
                try {
                    // A failure here is only logged; the run continues and each save then logs its
                    // own error.
                    Files.createDirectories(out);
                } catch (IOException exception) {
                    LOGGER.error("Codex preview cannot create {}", out, exception);
                }
                next();
            }
        }

        @Override
        public void m_86600_() {
            // Nothing runs before the first shot, after the last one, or before a setup has built
            // a Tome.
            if (index < 0 || index >= shots.size() || tome == null) {
                return;
            }
            if (f_96541_.m_91265_() != null) {
                // Wait while an overlay is showing.
                return;
            }
            tome.tick();
            waited++;
            // Every action whose tick equals the count runs, in the order it was scheduled.
            for (Object[] action : actions) {
                if ((Integer) action[0] == waited) {
                    ((Runnable) action[1]).run();
                }
            }
            // With ticks = 20 the flag rises on the 20th tick, and the next render saves that
            // frame.
            if (waited >= shots.get(index).ticks()) {
                capture = true;
            }
        }

        @Override
        public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            if (index < 0 || index >= shots.size() || tome == null) {
                return;
            }
            Shot shot = shots.get(index);
            // A negative shot coordinate keeps the cursor off screen.
            int x = shot.mouseX() < 0 ? -1000 : (int) Math.round(tome.guiX(shot.mouseX()));
            int y = shot.mouseY() < 0 ? -1000 : (int) Math.round(tome.guiY(shot.mouseY()));
            // The captured frame is rendered at a partial tick of 0.
            tome.render(graphics, x, y, capture ? 0 : partialTick);
            if (!capture) {
                return;
            }
            capture = false;
            graphics.m_280262_();
            // The image is closed by try-with-resources and written as the shot name plus ".png"
            // in the output directory, overwriting any file of that name.
            try (NativeImage image = Screenshot.m_92279_(f_96541_.m_91385_())) {
                image.m_85066_(out.resolve(shot.name() + ".png"));
                LOGGER.info("Codex preview saved {}", shot.name());
            } catch (IOException exception) {
                LOGGER.error("Codex preview failed to save {}", shot.name(), exception);
            }
            // The next shot starts even after a failed save, so one failure doesn't stop the run;
            // its setup runs inside this render call.
            next();
        }

        /**
         * waited and actions are reset before setup so that at() calls made by the new shot's
         * setup count from its own first tick.
         */
        private void next() {
            index++;
            waited = 0;
            actions.clear();
            if (index >= shots.size()) {
                TomePreview.finish(f_96541_, out);
                return;
            }
            Shot shot = shots.get(index);
            Window window = f_96541_.m_91268_();
            // The window is resized only when its size differs from the shot's, so runs of
            // same-sized shots keep the window as it is.
            if (window.m_85441_() != shot.width() || window.m_85442_() != shot.height()) {
                window.m_166447_(shot.width(), shot.height());
            }
            shot.setup().accept(this);
        }

        @Override
        public boolean m_6913_() {
            return true;
        }

        // ## TomeHost

        @Override
        public int conceptLevel(String entryId) {
            return levels.getOrDefault(entryId, 0);
        }

        @Override
        public boolean conceptEnabled(String entryId, int attunement) {
            // Custom sword at level 4: attunement 3 is enabled, 2 is disabled by the set, and 5 is
            // above the level.
            return attunement <= conceptLevel(entryId) && !disabled.contains(entryId + "#" + attunement);
        }

        @Override
        public int conceptIngredients(ConceptDeconstructionDefinition definition) {
            // Only the custom sword has ingredients at hand.
            return definition.entryId().contains("custom_sword") ? 2 : 0;
        }

        @Override
        public boolean conceptPrerequisiteMissing(String entryId) {
            return false;
        }

        @Override
        public void conceptAction(String entryId, ConceptDeconstructionService.Action action,
                                  int attunement) {
            if (action == ConceptDeconstructionService.Action.FUSE) {
                // FUSE raises the level by one and starts an absent entry at 1; any other action
                // leaves the levels unchanged.
                levels.merge(entryId, 1, Integer::sum);
            }
        }

        @Override
        public boolean guardianEffectSetting() {
            return true;
        }

        @Override
        public boolean suppressionSetting() {
            return false;
        }

        @Override
        public boolean guanlanCircular() {
            return false;
        }

        @Override
        public void revealEntry(String entryId) {
            // No server to reveal against.
        }

        @Override
        public boolean doriaSanctuary() {
            return true;
        }

        // Toggled locally, as there is no server.
        private boolean loneKingShown = true;

        @Override
        public boolean loneKingAuraUnlocked() {
            return true;
        }

        @Override
        public boolean loneKingAuraShown() {
            // Starts true; toggleLoneKingAura flips it, and the new Tome built for each shot reads
            // it again.
            return loneKingShown;
        }

        @Override
        public void toggleLoneKingAura() {
            loneKingShown = !loneKingShown;
        }

        @Override
        public void openDoriaResonance() {
            // Nothing to open without a server.
        }

        @Override
        public void titleAction(TitleScreenAction action, String titleId) {
            // Only OPEN is answered, with sample titles.
            if (action == TitleScreenAction.OPEN) {
                // The catalog is applied through a client task rather than during the action call.
                f_96541_.m_6937_(() -> tome.applyTitles(titles()));
            }
        }

        @Override
        public void appearanceAction(String entryId, WeaponAppearanceService.Action action,
                                     @Nullable UUID instanceId, int slot) {
            // Only OPEN is answered, with a sample selection.
            if (action == WeaponAppearanceService.Action.OPEN) {
                // As with titles, the sample selection reaches the Tome through a client task.
                f_96541_.m_6937_(() -> tome.applyAppearance(selection()));
            }
        }

        @Override
        public List<ItemStack> inventory() {
            return List.of();
        }

        @Override
        public boolean legendMet(String advancementId) {
            // Every legend is met, except the gentleman's while gentlemanMet is false.
            return gentlemanMet || !advancementId.contains("gentleman");
        }

        @Override
        public void close() {
        }

        @Override
        public @Nullable UUID playerId() {
            return PLAYER;
        }
    }

    /**
     * Group entries count as equipment before the tags are checked. An id in neither tag is an
     * ITEM, which includes every id when the tag files are missing.
     */
    static CodexCategory category(String id) {
        if (CodexEntries.groupForEntry(id).isPresent()) {
            return CodexCategory.EQUIPMENT;
        }
        if (WEAPONS.contains(id)) {
            return CodexCategory.WEAPON;
        }
        if (EQUIPMENT.contains(id)) {
            return CodexCategory.EQUIPMENT;
        }
        return CodexCategory.ITEM;
    }

    /**
     * Both sets are read once when the class is initialised, through the same tag loader, and are
     * empty when a tag file can't be read.
     */
    private static final Set<String> WEAPONS = Set.copyOf(PreviewScreen.tag("codex_weapons"));
    private static final Set<String> EQUIPMENT = Set.copyOf(PreviewScreen.tag("codex_equipment"));
}
