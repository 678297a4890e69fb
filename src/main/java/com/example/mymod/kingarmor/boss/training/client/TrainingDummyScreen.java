/*
 * Client screen for setting up and reviewing a training dummy run, built entirely from a
 * TrainingDummySnapshotPacket sent by the server. A snapshot whose view is 2 opens the result
 * view, which shows summary metrics and a scrollable, collapsible damage breakdown. Otherwise the
 * settings view builds number boxes, cycle buttons and toggles, and their state lives in this
 * screen's fields. Edits leave the screen only as a TrainingConfig assembled by currentConfig()
 * and sent in a TrainingDummyActionPacket, either from start() or from the m_7861_ override.
 * Layout, rendering, clicks and scrolling each recompute the same centred panel geometry from the
 * screen size, so their offsets must change together.
 */
package com.example.mymod.kingarmor.boss.training.client;

import com.example.mymod.kingarmor.boss.training.TrainingConfig;
import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TrainingDummyActionPacket;
import com.example.mymod.networking.TrainingDummySnapshotPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The panel is always 560 wide and centred. Its height is min(340, screen height - 16), so a
 * 300-pixel screen gets a 284-pixel panel starting at y 8. Widget offsets are fixed, so on short
 * screens lower widgets can fall outside the panel.
 */
public final class TrainingDummyScreen extends Screen {
    private static final int PANEL_WIDTH = 560;
    private static final int PANEL_HEIGHT = 340;
    private static final int OBSIDIAN = 0xFF100F0E;
    private static final int PANEL = 0xFF171513;
    private static final int SECONDARY_PANEL = 0xFF1D1A17;
    private static final int LIST_DARK = 0xFF191715;
    private static final int LIST_LIGHT = 0xFF201D1A;
    private static final int LIST_HOVER = 0xFF29241F;
    private static final int DARK_GOLD_BORDER = 0xFF5B472A;
    private static final int GOLD = 0xFFC99A43;
    private static final int BRIGHT_GOLD = 0xFFE7B94F;
    private static final int HOVER_GOLD = 0xFFF0C861;
    private static final int TEXT = 0xFFE4DED4;
    private static final int MUTED = 0xFFAAA198;
    private static final int WEAK = 0xFF766F68;
    private static final int SECTION_FILL = 0xFF171513;
    private static final int SECTION_BORDER = 0xFF5B472A;
    private static final int BUTTON_FILL = 0xFF292725;
    private static final int BUTTON_HOVER = 0xFF35312C;
    private static final int BUTTON_BORDER = 0xFF554A3C;
    private static final int BUTTON_HOVER_BORDER = 0xFF9A7138;
    private static final int BUTTON_TEXT = 0xFFD8D2C9;
    private static final int TOGGLE_FILL = 0xFF33291B;
    private static final int TOGGLE_BORDER = 0xFFB1843E;
    private static final int TOGGLE_TEXT = 0xFFE8C16B;
    private static final int PRIMARY_FILL = 0xFF3A2B19;
    private static final int PRIMARY_HOVER = 0xFF4A351D;
    private static final int PRIMARY_BORDER = 0xFFB78336;
    private static final int PRIMARY_TEXT = 0xFFF0D39A;
    private static final int INPUT_FILL = 0xFF0C0C0B;
    private static final int INPUT_BORDER = 0xFF62574A;
    private static final int INPUT_FOCUS_BORDER = 0xFFC28D3C;
    private static final int INPUT_TEXT = 0xFFE8E2D8;
    /**
     * The section constants are panel-relative. The rules section spans both upper columns plus
     * the 8-pixel gap between them: 316 + 204 + 8 = 528, from x 16 to 544.
     */
    private static final int TARGET_SECTION_X = 16;
    private static final int TARGET_SECTION_WIDTH = 316;
    private static final int SIMULATION_SECTION_X = 340;
    private static final int SIMULATION_SECTION_WIDTH = 204;
    private static final int UPPER_SECTION_Y = 48;
    private static final int UPPER_SECTION_HEIGHT = 132;
    private static final int RULE_SECTION_Y = 190;
    private static final int RULE_SECTION_HEIGHT = 104;

    /**
     * The snapshot is the source of entity id, availability, phase and result data. Text boxes are
     * re-seeded from its config on every layout.
     */
    private TrainingDummySnapshotPacket snapshot;
    /**
     * Starts true only when the snapshot's view is 2. The configure button clears it and re-runs
     * layout to switch to settings.
     */
    private boolean resultView;
    /**
     * Index of the first damage row shown. It is clamped to [0, rows - visible rows] by the wheel
     * handler and by clampResultScroll.
     */
    private int scroll;
    /**
     * These four stay null while only the result view has been laid out. currentConfig and m_7861_
     * use duration == null to tell that case apart.
     */
    private EditBox duration;
    private EditBox health;
    private EditBox armor;
    private EditBox toughness;
    /**
     * The cycle and toggle state below is copied from the snapshot once by load() in the
     * constructor. Unlike the text boxes, it is not reset when layout runs again.
     */
    private TrainingConfig.Mode mode;
    private TrainingConfig.TargetType targetType;
    private int resistance;
    private int protection;
    private boolean undead;
    private boolean flying;
    private boolean aquatic;
    private boolean lightCurse;
    private boolean logosAdventSix;
    private boolean simulatedAttacks;
    private boolean retainDebuffs;
    private boolean liveDps;
    private boolean damageNumbers;
    /**
     * Set by start() before it calls m_7379_, so the m_7861_ override skips its own packets once a
     * start has been sent.
     */
    private boolean starting;
    /**
     * Source ids of top-level groups whose children are shown. A click adds or removes an id.
     */
    private final Set<String> expandedDamageGroups = new HashSet<>();
    public TrainingDummyScreen(TrainingDummySnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.training.title"));
        // load() fills only the enum, level and boolean fields. The numeric fields are read from
        // snapshot.config() when the boxes are created in layout.
        this.snapshot = snapshot; this.resultView = snapshot.view() == 2; load(snapshot.config());
    }

    @Override protected void m_7856_() {
        m_169413_();
        // Here y is the panel height and top is its top edge, the reverse of the naming used in
        // the render method.
        int x = (this.f_96543_ - PANEL_WIDTH) / 2;
        int y = Math.min(PANEL_HEIGHT, this.f_96544_ - 16);
        int top = (this.f_96544_ - y) / 2;
        // The result view gets only its two buttons and returns early, which leaves the text box
        // fields untouched.
        if (resultView) {
            m_142416_(courtButton(Component.m_237115_("gui.fantasyweapons.training.retest"), button -> start(), x + PANEL_WIDTH - 216, top + y - 32, 96, 20, true));
            // Flipping resultView and calling this method again rebuilds the widgets for the
            // settings view.
            m_142416_(courtButton(Component.m_237115_("gui.fantasyweapons.training.configure"), button -> { resultView = false; m_7856_(); }, x + PANEL_WIDTH - 112, top + y - 32, 96, 20, false));
            return;
        }
        // Each number box sits 28 pixels below the previous one. Its label in renderSettings is
        // drawn 6 pixels lower, at the same 28-pixel spacing.
        duration = numberBox(x + 112, top + 62, 66, Integer.toString(snapshot.config().durationSeconds()));
        health = numberBox(x + 112, top + 90, 66, trim(snapshot.config().referenceHealth()));
        armor = numberBox(x + 112, top + 118, 66, trim(snapshot.config().armor()));
        toughness = numberBox(x + 112, top + 146, 66, trim(snapshot.config().toughness()));
        // Quick buttons write a preset string into their box. It is parsed only when currentConfig
        // runs, like typed text.
        addQuick(x + 184, top + 62, 40, "30", () -> duration.m_94144_("30")); addQuick(x + 228, top + 62, 40, "60", () -> duration.m_94144_("60")); addQuick(x + 272, top + 62, 40, "90", () -> duration.m_94144_("90"));
        addQuick(x + 184, top + 90, 29, "20", () -> health.m_94144_("20")); addQuick(x + 217, top + 90, 29, "100", () -> health.m_94144_("100"));
        addQuick(x + 250, top + 90, 29, "500", () -> health.m_94144_("500")); addQuick(x + 283, top + 90, 29, "1000", () -> health.m_94144_("1000"));
        // resistance cycles 0 to 3 and protection 0 to 4, both wrapping to 0. Each label supplier
        // is called again after the change so the button text matches the new value.
        addCycle(x + 350, top + 62, 184, () -> Component.m_237110_("gui.fantasyweapons.training.resistance", resistance), () -> resistance = (resistance + 1) % 4);
        // Any mode other than DPS becomes DPS. DPS becomes KILL.
        addCycle(x + 350, top + 90, 184, () -> Component.m_237115_("gui.fantasyweapons.training.mode." + mode.name().toLowerCase(Locale.ROOT)), () -> mode = mode == TrainingConfig.Mode.DPS ? TrainingConfig.Mode.KILL : TrainingConfig.Mode.DPS);
        // Target type advances by ordinal and wraps, so adding enum constants extends the cycle
        // automatically.
        addCycle(x + 350, top + 118, 184, () -> Component.m_237115_("gui.fantasyweapons.training.target." + targetType.name().toLowerCase(Locale.ROOT)), () -> targetType = TrainingConfig.TargetType.values()[(targetType.ordinal() + 1) % TrainingConfig.TargetType.values().length]);
        addCycle(x + 350, top + 146, 184, () -> Component.m_237115_("gui.fantasyweapons.training.protection." + protection), () -> protection = (protection + 1) % 5);
        // Toggles are laid out in rows 28 pixels apart with 130-pixel column steps. Each setter
        // flips a field that currentConfig later reads.
        addToggle(x + 24, top + 204, 122, "gui.fantasyweapons.training.tag.undead", () -> undead, v -> undead = v);
        addToggle(x + 154, top + 204, 122, "gui.fantasyweapons.training.tag.flying", () -> flying, v -> flying = v);
        addToggle(x + 284, top + 204, 122, "gui.fantasyweapons.training.tag.aquatic", () -> aquatic, v -> aquatic = v);
        addToggle(x + 414, top + 204, 122, "gui.fantasyweapons.training.light_curse", () -> lightCurse, v -> lightCurse = v);
        addToggle(x + 24, top + 232, 122, "gui.fantasyweapons.training.retain_debuffs", () -> retainDebuffs, v -> retainDebuffs = v);
        addToggle(x + 154, top + 232, 122, "gui.fantasyweapons.training.live_dps", () -> liveDps, v -> liveDps = v);
        addToggle(x + 284, top + 232, 122, "gui.fantasyweapons.training.damage_numbers", () -> damageNumbers, v -> damageNumbers = v);
        addToggle(x + 414, top + 232, 122, "gui.fantasyweapons.training.logos_advent_six", () -> logosAdventSix, v -> logosAdventSix = v);
        addToggle(x + 24, top + 260, 252, "gui.fantasyweapons.training.simulated_attacks", () -> simulatedAttacks, v -> simulatedAttacks = v);
        Button begin = m_142416_(courtButton(Component.m_237115_("gui.fantasyweapons.training.start"), button -> start(), x + PANEL_WIDTH - 140, top + y - 38, 116, 24, true));
        // When the dummy is unavailable, this flag gives the start button CourtButton's dimmed
        // palette, and renderSettings shows the occupied note.
        begin.f_93623_ = snapshot.available();
    }

    private EditBox numberBox(int x, int y, int width, String value) {
        // The box height of 20 matches the button height. inputFrame sizes its frame from the
        // box's own bounds.
        EditBox box = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
        // The filter admits up to 12 digits or dots, so inputs like "1.2.3" or an empty box are
        // possible. integer and decimal then fall back to their defaults.
        box.m_94144_(value); box.m_94153_(text -> text.matches("[0-9.]{0,12}")); box.m_94182_(false); box.m_94202_(INPUT_TEXT); box.m_94205_(WEAK); m_142416_(box); return box;
    }
    private void addQuick(int x, int y, int width, String text, Runnable action) { m_142416_(courtButton(Component.m_237113_(text), button -> action.run(), x, y, width, 20, false)); }
    /**
     * The button's text is re-read from the supplier after each press, so a cycle label always
     * reflects the field it changes.
     */
    private void addCycle(int x, int y, int width, Supplier<Component> label, Runnable action) { m_142416_(courtButton(label.get(), button -> { action.run(); button.m_93666_(label.get()); }, x, y, width, 20, false)); }
    private void addToggle(int x, int y, int width, String key, BooleanSupplier getter, Consumer<Boolean> setter) {
        // The [x] or [ ] prefix is built from the getter each time, so the text and the toggled
        // look both follow the field rather than the button.
        Supplier<Component> message = () -> Component.m_237113_(getter.getAsBoolean() ? "[x] " : "[ ] ").m_7220_(Component.m_237115_(key));
        // Passing the getter as the toggle supplier makes CourtButton draw the gold toggled
        // palette while the field is true.
        m_142416_(courtButton(message.get(), button -> { setter.accept(!getter.getAsBoolean()); button.m_93666_(message.get()); }, x, y, width, 20, false, getter));
    }

    private Button courtButton(Component message, Button.OnPress action, int x, int y, int width, int height, boolean primary) {
        // Non-toggle buttons get a supplier that is always false, so they never take the toggled
        // look.
        return courtButton(message, action, x, y, width, height, primary, () -> false);
    }

    private Button courtButton(Component message, Button.OnPress action, int x, int y, int width, int height, boolean primary, BooleanSupplier toggle) {
        return Button.m_253074_(message, action).m_252987_(x, y, width, height).build(builder -> new CourtButton(builder, primary, toggle));
    }

    /**
     * The config is built before starting is set, and starting is set before m_7379_, so the
     * m_7861_ override does not also send its own config.
     */
    private void start() { TrainingConfig config = currentConfig(); ModMessages.sendToServer(new TrainingDummyActionPacket(0, snapshot.entityId(), config)); starting = true; m_7379_(); }
    /**
     * Without a start, action 2 carries the edited config, but only if the settings widgets exist.
     * When the snapshot's phase is 3, action 1 is also sent with the snapshot's unchanged config.
     */
    @Override public void m_7861_() { super.m_7861_(); if (!starting) { if (!resultView && duration != null) ModMessages.sendToServer(new TrainingDummyActionPacket(2, snapshot.entityId(), currentConfig())); if (snapshot.phase() == 3) ModMessages.sendToServer(new TrainingDummyActionPacket(1, snapshot.entityId(), snapshot.config())); } }
    /**
     * The fallbacks are 60 for duration, 500 for health and 0 for armor and toughness. For
     * example, a duration of "60.5" fails integer parsing and becomes 60. All values then pass
     * through sanitized().
     */
    private TrainingConfig currentConfig() { return duration == null ? snapshot.config() : new TrainingConfig(integer(duration, 60), decimal(health, 500F), decimal(armor, 0F), decimal(toughness, 0F), resistance, protection, mode, targetType, undead, flying, aquatic, lightCurse, logosAdventSix, simulatedAttacks, retainDebuffs, liveDps, damageNumbers).sanitized(); }

    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        m_280273_(graphics);
        // This repeats the geometry from layout, with y as the panel top here. A 360-pixel screen
        // gives height 340 and y 10.
        int width = PANEL_WIDTH; int height = Math.min(PANEL_HEIGHT, this.f_96544_ - 16); int x = (this.f_96543_ - width) / 2; int y = (this.f_96544_ - height) / 2;
        graphics.m_280509_(x, y, x + width, y + height, OBSIDIAN);
        graphics.m_280637_(x, y, width, height, DARK_GOLD_BORDER);
        // A second, inner outline is drawn 3 pixels inside the outer border.
        graphics.m_280637_(x + 3, y + 3, width - 6, height - 6, 0xFF30291F);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 42, SECTION_FILL);
        graphics.m_280509_(x + 4, y + 4, x + width - 4, y + 5, GOLD);
        graphics.m_280614_(this.f_96547_, this.f_96539_, x + 18, y + 12, GOLD, false);
        graphics.m_280614_(this.f_96547_, Component.m_237115_(resultView ? "gui.fantasyweapons.training.result.subtitle" : "gui.fantasyweapons.training.subtitle"), x + 18, y + 27, MUTED, false);
        // The view body is drawn before super's render, so widgets paint on top of sections and
        // frames.
        if (resultView) renderResult(graphics, x, y, height, mouseX, mouseY); else renderSettings(graphics, x, y, height);
        super.m_88315_(graphics, mouseX, mouseY, partial);
    }

    private void renderSettings(GuiGraphics g, int x, int y, int height) {
        section(g, x + TARGET_SECTION_X, y + UPPER_SECTION_Y, TARGET_SECTION_WIDTH, UPPER_SECTION_HEIGHT, "gui.fantasyweapons.training.section.target_values");
        section(g, x + SIMULATION_SECTION_X, y + UPPER_SECTION_Y, SIMULATION_SECTION_WIDTH, UPPER_SECTION_HEIGHT, "gui.fantasyweapons.training.section.simulation");
        section(g, x + TARGET_SECTION_X, y + RULE_SECTION_Y, TARGET_SECTION_WIDTH + SIMULATION_SECTION_WIDTH + 8, RULE_SECTION_HEIGHT, "gui.fantasyweapons.training.section.rules");
        // Frames go under the boxes. inputFrame ignores null, which covers a screen that has only
        // been laid out as the result view.
        inputFrame(g, duration); inputFrame(g, health); inputFrame(g, armor); inputFrame(g, toughness);
        label(g, "gui.fantasyweapons.training.duration", x + 26, y + 68); label(g, "gui.fantasyweapons.training.health", x + 26, y + 96); label(g, "gui.fantasyweapons.training.armor", x + 26, y + 124); label(g, "gui.fantasyweapons.training.toughness", x + 26, y + 152);
        // Below 310 pixels, the note line would collide with the start button, which sits 38
        // pixels above the bottom. So it is dropped.
        if (height < 310) return;
        int noteY = y + height - 30;
        if (!snapshot.available()) g.m_280614_(this.f_96547_, Component.m_237110_("gui.fantasyweapons.training.occupied", snapshot.occupiedBy()), x + 24, noteY, 0xFFE06B5F, false);
        else g.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.training.countdown_hint"), x + 24, noteY, MUTED, false);
    }

    private void renderResult(GuiGraphics g, int x, int y, int height, int mouseX, int mouseY) {
        // Seconds are clamped to at least 0.05 so the average never divides by zero. For example,
        // 1200 ticks gives 60 s, and 3000 total damage gives 50.00 DPS.
        float seconds = Math.max(0.05F, snapshot.elapsedTicks() / 20F); float average = snapshot.totalDamage() / seconds;
        // The fourth card shows the same seconds value either way. Only its label changes between
        // time-to-kill in KILL mode and elapsed time otherwise.
        metric(g, x + 20, y + 54, 126, "gui.fantasyweapons.training.total", snapshot.totalDamage()); metric(g, x + 154, y + 54, 126, "gui.fantasyweapons.training.average_dps", average); metric(g, x + 288, y + 54, 126, "gui.fantasyweapons.training.highest", snapshot.highestHit()); metric(g, x + 422, y + 54, 118, snapshot.config().mode() == TrainingConfig.Mode.KILL ? "gui.fantasyweapons.training.ttk" : "gui.fantasyweapons.training.elapsed", seconds);
        // The list area is height - 142 pixels tall. At full height that is 198 pixels, which fits
        // 6 rows at 30 pixels each. The wheel handler and clampResultScroll use the same 142.
        int top = y + 100; int bottom = y + height - 42;
        g.m_280509_(x + 16, top - 18, x + PANEL_WIDTH - 16, top - 2, SECONDARY_PANEL);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.source"), x + 24, top - 14, MUTED, false);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.casts"), x + 290, top - 14, MUTED, false);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.hits"), x + 340, top - 14, MUTED, false);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.damage"), x + 390, top - 14, MUTED, false);
        g.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.training.column.share"), x + 485, top - 14, MUTED, false);
        g.m_280588_(x + 16, top, x + PANEL_WIDTH - 16, bottom);
        Component hoveredSource = null;
        List<DamageRow> entries = visibleDamageRows();
        for (int i = 0; i < entries.size(); i++) {
            // Rows are 30 pixels apart with 26 drawn. A row is skipped only when it lies entirely
            // above or below the list area.
            int rowTop = top + (i - scroll) * 30; if (rowTop + 28 <= top || rowTop >= bottom) continue;
            DamageRow row = entries.get(i); TrainingDummySnapshotPacket.Entry entry = row.entry();
            boolean hovered = mouseX >= x + 18 && mouseX < x + PANEL_WIDTH - 18 && mouseY >= rowTop && mouseY < rowTop + 26;
            // Stripes use the row's index in the full list, not its screen position, so a row
            // keeps its shade while scrolling.
            g.m_280509_(x + 18, rowTop, x + PANEL_WIDTH - 18, rowTop + 26, hovered ? LIST_HOVER : (i & 1) == 0 ? LIST_DARK : LIST_LIGHT);
            // Collapsed groups show "> " and expanded ones "v ". Child rows get three spaces and
            // plain top-level rows two, so names line up with the arrow text.
            String expansion = row.expandable() ? expandedDamageGroups.contains(entry.sourceId()) ? "v " : "> " : row.depth() > 0 ? "   " : "  ";
            String fullName = expansion + entry.name().getString();
            String name = fit(fullName, 250);
            g.m_280056_(this.f_96547_, name, x + 25, rowTop + 5, row.depth() == 0 ? TEXT : MUTED, false);
            // The tooltip is set only when the name was shortened by fit and the pointer is over
            // the name column.
            if (mouseX >= x + 22 && mouseX < x + 282 && mouseY >= rowTop && mouseY < rowTop + 26 && !name.equals(fullName)) hoveredSource = entry.name();
            // A cast count of zero or less is shown as a dash. Hits are always printed.
            g.m_280056_(this.f_96547_, entry.casts() <= 0 ? "-" : Integer.toString(entry.casts()), x + 290, rowTop + 5, MUTED, false); g.m_280056_(this.f_96547_, Integer.toString(entry.hits()), x + 340, rowTop + 5, MUTED, false);
            g.m_280056_(this.f_96547_, String.format(Locale.ROOT, "%.1f", entry.damage()), x + 390, rowTop + 5, GOLD, false);
            // Share is taken against the snapshot total and guarded for a non-positive total.
            // Nested rows are counted in their parent's share as well.
            float share = snapshot.totalDamage() <= 0F ? 0F : entry.damage() * 100F / snapshot.totalDamage(); g.m_280056_(this.f_96547_, String.format(Locale.ROOT, "%.1f%%", share), x + 485, rowTop + 5, MUTED, false);
            // The detail line shows the row's highest hit and damage per hit, with zero hits
            // giving 0.0 instead of dividing.
            g.m_280614_(this.f_96547_, Component.m_237110_("gui.fantasyweapons.training.row_detail", String.format(Locale.ROOT, "%.1f", entry.highestHit()), String.format(Locale.ROOT, "%.1f", entry.hits() == 0 ? 0F : entry.damage() / entry.hits())), x + 25, rowTop + 16, WEAK, false);
        }
        g.m_280618_();
        int visibleRows = Math.max(1, (bottom - top) / 30); int maxScroll = Math.max(0, entries.size() - visibleRows);
        // Example with 10 rows, 6 visible and scroll 2: the track is 194, the thumb is round(194 ×
        // 0.6) = 116, travel is 78, and the thumb moves down round(78 × 2/4) = 39 pixels.
        if (maxScroll > 0) { int trackY = top + 2; int trackHeight = Math.max(8, bottom - top - 4); int thumb = Math.max(12, Math.round(trackHeight * ((float) visibleRows / entries.size()))); int travel = trackHeight - thumb; int thumbY = trackY + Math.round(travel * ((float) scroll / maxScroll)); g.m_280509_(x + PANEL_WIDTH - 21, trackY, x + PANEL_WIDTH - 19, trackY + trackHeight, BUTTON_FILL); g.m_280509_(x + PANEL_WIDTH - 22, thumbY, x + PANEL_WIDTH - 18, thumbY + thumb, GOLD); }
        if (hoveredSource != null) g.m_280557_(this.f_96547_, hoveredSource, mouseX, mouseY);
    }
    /**
     * Each wheel notch moves one row, downward for negative amounts. y - 142 matches the list
     * height used in renderResult, so the maximum scroll here agrees with the scrollbar.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double amount) { if (!resultView) return super.m_6050_(mouseX, mouseY, amount); int y = Math.min(PANEL_HEIGHT, this.f_96544_ - 16); int visible = Math.max(1, (y - 142) / 30); scroll = Mth.m_14045_(scroll + (amount < 0 ? 1 : -1), 0, Math.max(0, visibleDamageRows().size() - visible)); return true; }
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (resultView && button == 0) {
            int panelHeight = Math.min(PANEL_HEIGHT, this.f_96544_ - 16); int x = (this.f_96543_ - PANEL_WIDTH) / 2; int y = (this.f_96544_ - panelHeight) / 2;
            int top = y + 100; int bottom = y + panelHeight - 42;
            // Only the name column, x + 18 to x + 282, reacts to clicks. Clicks elsewhere go to
            // super.
            if (mouseX >= x + 18 && mouseX < x + 282 && mouseY >= top && mouseY < bottom) {
                // Mapping ignores the 4-pixel gap between rows, so a click in that gap counts for
                // the row above it.
                int clicked = scroll + ((int) mouseY - top) / 30; List<DamageRow> entries = visibleDamageRows();
                // remove returns false when the id was absent, and the id is then added, so one
                // click toggles the group. Collapsing shrinks the list, so scroll is clamped
                // again.
                if (clicked >= 0 && clicked < entries.size() && entries.get(clicked).expandable()) { String id = entries.get(clicked).entry().sourceId(); if (!expandedDamageGroups.remove(id)) expandedDamageGroups.add(id); clampResultScroll(); return true; }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }
    /**
     * Rows are rebuilt from the snapshot on every call. Row order follows the snapshot's entry
     * order, not the hierarchy.
     */
    private List<DamageRow> visibleDamageRows() {
        List<TrainingDummySnapshotPacket.Entry> entries = snapshot.entries(); Set<String> parents = new HashSet<>();
        // A parent is any id that prefixes another id followed by a dot. With ids a, a.b and
        // a.b.c, the parents are a and a.b. This check compares every pair of entries.
        for (TrainingDummySnapshotPacket.Entry entry : entries) { String prefix = entry.sourceId() + "."; for (TrainingDummySnapshotPacket.Entry candidate : entries) if (candidate.sourceId().startsWith(prefix)) { parents.add(entry.sourceId()); break; } }
        ArrayList<DamageRow> rows = new ArrayList<>();
        for (TrainingDummySnapshotPacket.Entry entry : entries) {
            // Only top-level rows can expand. A nested parent such as a.b has its children shown
            // whenever its root a is expanded, at depths 1 and 2.
            String parent = rootParent(entry.sourceId(), parents); if (parent == null) rows.add(new DamageRow(entry, 0, parents.contains(entry.sourceId()))); else if (expandedDamageGroups.contains(parent)) rows.add(new DamageRow(entry, hierarchyDepth(parent, entry.sourceId()), false));
        }
        return rows;
    }
    private static String rootParent(String sourceId, Set<String> parents) {
        // The shortest matching parent is the root. For a.b.c with parents a and a.b, this returns
        // a. A null result marks a top-level row.
        String root = null; for (String parent : parents) if (sourceId.startsWith(parent + ".") && (root == null || parent.length() < root.length())) root = parent; return root;
    }
    private record DamageRow(TrainingDummySnapshotPacket.Entry entry, int depth, boolean expandable) {}
    /**
     * Depth is 1 plus the dots after the parent's prefix. For parent a, the id a.b gives 1 and
     * a.b.c gives 2.
     */
    private static int hierarchyDepth(String parent, String sourceId) { int depth = 1; for (int i = parent.length() + 1; i < sourceId.length(); i++) if (sourceId.charAt(i) == '.') depth++; return depth; }
    /**
     * This uses the same visible-row formula as the wheel handler, so the scroll can never be left
     * past the end after a group collapses.
     */
    private void clampResultScroll() { int y = Math.min(PANEL_HEIGHT, this.f_96544_ - 16); int visible = Math.max(1, (y - 142) / 30); scroll = Mth.m_14045_(scroll, 0, Math.max(0, visibleDamageRows().size() - visible)); }
    @Override public boolean m_7043_() { return false; }

    private void metric(GuiGraphics g, int x, int y, int width, String key, float value) {
        // Cards are 36 pixels tall with a 2-pixel accent strip on the left. Values are printed
        // with two decimals in the root locale.
        g.m_280509_(x, y, x + width, y + 36, SECONDARY_PANEL); g.m_280509_(x, y, x + 2, y + 36, SECTION_BORDER); g.m_280614_(this.f_96547_, Component.m_237115_(key), x + 7, y + 6, MUTED, false); g.m_280056_(this.f_96547_, String.format(Locale.ROOT, "%.2f", value), x + 7, y + 20, BRIGHT_GOLD, false);
    }
    private void label(GuiGraphics g, String key, int x, int y) {
        g.m_280614_(this.f_96547_, Component.m_237115_(key), x, y, TEXT, false);
    }
    private void inputFrame(GuiGraphics g, EditBox box) {
        if (box == null) return;
        // The border turns gold while m_93696_ reports true for the box.
        int border = box.m_93696_() ? INPUT_FOCUS_BORDER : INPUT_BORDER;
        // The frame extends 2 pixels beyond the box on each side and 1 pixel above and below.
        g.m_280509_(box.m_252754_() - 2, box.m_252907_() - 1, box.m_252754_() + box.m_5711_() + 2, box.m_252907_() + box.m_93694_() + 1, INPUT_FILL);
        g.m_280637_(box.m_252754_() - 2, box.m_252907_() - 1, box.m_5711_() + 4, box.m_93694_() + 2, border);
    }
    private void section(GuiGraphics g, int x, int y, int width, int height, String key) {
        g.m_280509_(x, y, x + width, y + height, SECTION_FILL); g.m_280637_(x, y, width, height, SECTION_BORDER); Component title = Component.m_237115_(key);
        // A strip of panel colour behind the title, 3 pixels wider on each side, cuts through the
        // top border so the title sits on the line.
        int titleWidth = this.f_96547_.m_92852_(title); g.m_280509_(x + 7, y - 1, x + 13 + titleWidth, y + 9, OBSIDIAN); g.m_280614_(this.f_96547_, title, x + 10, y, MUTED, false);
    }
    private void load(TrainingConfig c) { mode=c.mode(); targetType=c.targetType(); resistance=c.resistanceLevel(); protection=c.protectionLevel(); undead=c.undead(); flying=c.flying(); aquatic=c.aquatic(); lightCurse=c.lightBlessingCurse(); logosAdventSix=c.logosAdventSix(); simulatedAttacks=c.simulatedAttacks(); retainDebuffs=c.retainWeaponDebuffs(); liveDps=c.showLiveDps(); damageNumbers=c.showDamageNumbers(); }
    /**
     * A non-integer, an empty string, or a value too large for an int, such as 12 nines, falls
     * back to the default.
     */
    private static int integer(EditBox box, int fallback) { try { return Integer.parseInt(box.m_94155_()); } catch (NumberFormatException ignored) { return fallback; } }
    private static float decimal(EditBox box, float fallback) { try { return Float.parseFloat(box.m_94155_()); } catch (NumberFormatException ignored) { return fallback; } }
    /**
     * Whole values print without a decimal part: 20.0 gives "20", while 2.5 stays "2.5".
     */
    private static String trim(float value) { return value == Math.rint(value) ? Integer.toString((int) value) : Float.toString(value); }
    /**
     * Characters are dropped from the end until the text plus "..." fits. If none fit, the result
     * is just "...".
     */
    private String fit(String text, int width) { if (f_96547_.m_92895_(text) <= width) return text; String suffix = "..."; int end = text.length(); while (end > 0 && f_96547_.m_92895_(text.substring(0, end) + suffix) > width) end--; return text.substring(0, end) + suffix; }

    /**
     * Flat button drawn in the court palette, with primary, toggled and disabled looks.
     */
    private static final class CourtButton extends Button {
        /**
         * Primary buttons use the brown and gold palette whenever they are active.
         */
        private final boolean primary;
        /**
         * Read on every draw, so a toggle's look follows its field without rebuilding the button.
         */
        private final BooleanSupplier toggle;

        private CourtButton(Builder builder, boolean primary, BooleanSupplier toggle) {
            super(builder);
            this.primary = primary;
            this.toggle = toggle;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
            boolean hovered = this.m_198029_();
            int fill;
            int border;
            int text;
            // Precedence is inactive, then primary, then toggled, then plain, so a disabled start
            // button never shows hover colours.
            if (!this.f_93623_) {
                fill = SECONDARY_PANEL;
                border = 0xFF3C352E;
                text = WEAK;
            } else if (primary) {
                fill = hovered ? PRIMARY_HOVER : PRIMARY_FILL;
                border = hovered ? HOVER_GOLD : PRIMARY_BORDER;
                text = PRIMARY_TEXT;
            } else if (toggle.getAsBoolean()) {
                fill = hovered ? 0xFF40331F : TOGGLE_FILL;
                border = hovered ? HOVER_GOLD : TOGGLE_BORDER;
                text = hovered ? HOVER_GOLD : TOGGLE_TEXT;
            } else {
                fill = hovered ? BUTTON_HOVER : BUTTON_FILL;
                border = hovered ? BUTTON_HOVER_BORDER : BUTTON_BORDER;
                text = hovered ? HOVER_GOLD : BUTTON_TEXT;
            }
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), fill);
            graphics.m_280637_(m_252754_(), m_252907_(), m_5711_(), m_93694_(), border);
            // The 1-pixel accent bar inside the left edge appears only on active, hovered buttons.
            if (this.f_93623_ && hovered) {
                graphics.m_280509_(m_252754_() + 2, m_252907_() + 2, m_252754_() + 3, m_252907_() + m_93694_() - 2,
                        primary ? HOVER_GOLD : GOLD);
            }
            // Text is drawn last, over the fill and border, in the colour chosen above.
            this.m_280139_(graphics, Minecraft.m_91087_().f_91062_, text);
        }
    }
}
