/*
 * Renders a tome page for one concept entry. On the left it draws a wheel of attunement levels and
 * a clickable legend. On the right it shows the selected level's text, a state chip, optional
 * setting buttons for two entries, and enable and fuse buttons. The level, per-level enabled
 * flags, prerequisite state and ingredient count are read from tome.host on every draw, and each
 * change goes back through tome.host.conceptAction. tick compares the host level with the last one
 * it saw to play an ignite effect and move the selection, and fusing needs two clicks within
 * CONFIRM_TICKS.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.concept.ConceptDeconstructionDefinition;
import com.example.mymod.codex.concept.ConceptDeconstructionRegistry;
import com.example.mymod.codex.concept.ConceptDeconstructionService;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * 概念页：
 * 概念·分解工作台。中央是等级轮盘；右侧是当前选中层级的说明与实例设置。
 */
final class ConceptPage extends TomePage {
    /**
     * Wheel centre and radius in page units; the nodes, spokes, dashed ring, tick marks and ignite
     * effect are all placed relative to these.
     */
    private static final float RING_X = 182, RING_Y = 142, RING_R = 54;
    /**
     * Length of the fuse confirmation window, measured as time() minus confirmAt.
     */
    private static final float CONFIRM_TICKS = 80f;

    /**
     * Either may be null when the route's entry id is unknown to the archive or registry; drawLeft
     * and drawRight then draw nothing.
     */
    private final @Nullable CodexArchive.Entry entry;
    private final @Nullable ConceptDeconstructionDefinition definition;
    /**
     * Scroll state of the level description, rewound whenever the selection or the level changes
     * so a new text starts at its top.
     */
    private final Scroll bodyScroll = new Scroll();
    /**
     * Selected level, 1-based like the wheel labels; the first tick replaces this initial value.
     */
    private int selected = 1;
    /**
     * Last level read from the host; -1 means none yet, so the first tick moves the selection
     * without playing the ignite effect.
     */
    private int observedLevel = -1;
    /**
     * Time of the first fuse click; -1000 is the cleared value used to cancel a pending
     * confirmation.
     */
    private float confirmAt = -1000f;
    /**
     * Start time and node index of the 30-tick ignite animation; igniteNode -1 means none has
     * played.
     */
    private float igniteAt = -1000f;
    private int igniteNode = -1;

    ConceptPage(Tome tome, Route route) {
        super(tome, route);
        entry = tome.archive.get(route.entryId());
        definition = ConceptDeconstructionRegistry.get(route.entryId()).orElse(null);
    }

    /**
     * Wheel size falls back to 6 without a definition, which keeps the key handling and tick
     * bounded.
     */
    private int max() { return definition == null ? 6 : definition.maxAttunement(); }

    private int level() {
        return definition == null ? 0 : tome.host.conceptLevel(definition.entryId());
    }

    private boolean enabled(int attunement) {
        return definition != null && tome.host.conceptEnabled(definition.entryId(), attunement);
    }

    private boolean prerequisiteMissing() {
        return definition != null && tome.host.conceptPrerequisiteMissing(definition.entryId());
    }

    /**
     * With confirmAt at 100, a click at 179 still confirms, while a click at 180 starts a new
     * window.
     */
    private boolean confirming() { return time() - confirmAt < CONFIRM_TICKS; }

    /**
     * Polls the host level: a rise plays the sounds and the ignite animation, and any change,
     * including the first reading, reselects, cancels a pending fuse and rewinds the text.
     */
    @Override void tick() {
        int current = level();
        // Requiring observedLevel >= 0 keeps the first reading and any drop in level from
        // igniting.
        if (observedLevel >= 0 && current > observedLevel) {
            igniteAt = time();
            // Level n sits at node index n - 1, so a rise from 2 to 3 ignites node 2.
            igniteNode = current - 1;
            tome.sound(SoundEvents.f_144243_, 0.9f, 1.1f);
            tome.sound(SoundEvents.f_11887_, 0.5f, 1.4f);
        }
        if (observedLevel != current) {
            observedLevel = current;
            // Selects the first unreached level, or the last one once all are reached: level 2 of
            // 6 selects 3, level 6 selects 6.
            selected = Mth.m_14045_(current >= max() ? max() : current + 1, 1, max());
            confirmAt = -1000f;
            bodyScroll.reset();
        }
    }

    /**
     * Syncing on show makes the selection match the host before the first draw.
     */
    @Override void shown() { tick(); }

    @Override Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
            tome.chapterName(Route.Tab.CONCEPT),
            entry == null ? Component.m_237119_() : entry.name());
    }

    @Override Component headRight() {
        return Component.m_237115_("codex.fantasyweapons.concept.title");
    }

    @Override void drawLeft(GuiGraphics graphics) {
        // drawRing and drawLegend dereference both entry and definition, so they rely on this
        // check.
        if (definition == null || entry == null) return;
        TomeInk.Chapter ink = chapter();
        int current = level();
        TomeDraw.item(graphics, entry.icon(), 70, 62, 14);
        bold(graphics, fit(entry.name(), 150, 1), 82, 58, 1, 15525332, 1);
        Component count = Component.m_237110_("codex.fantasyweapons.concept.attunement",
            current, max());
        // Right-aligns the count chip so it ends 10 units left of x 302.
        chip(graphics, count, 302 - width(count, TomeDraw.small) - 10, 57,
            ink.ink, current >= max());

        drawRing(graphics, current);
        drawLegend(graphics, current);
    }

    private float[] node(int index) {
        // Nodes start at the top and go clockwise, since screen y grows downwards; with 6 levels
        // node 0 is at (182, 88) and node 1 at about (228.8, 115).
        double angle = -Math.PI / 2 + 2 * Math.PI * index / max();
        return new float[] {
            RING_X + RING_R * (float) Math.cos(angle),
            RING_Y + RING_R * (float) Math.sin(angle)
        };
    }

    private void drawRing(GuiGraphics graphics, int current) {
        TomeInk.Chapter ink = chapter();
        // A missing prerequisite swaps the chapter ink for a fixed muted color in lit parts and
        // stops node glows below.
        boolean dormant = prerequisiteMissing();
        int lit = dormant ? 9603965 : ink.ink;
        double spin = time() * 0.005;
        HudPainter glow = light(graphics);
        // The background glow brightens with progress: 3 of 6 levels gives alpha 0.06 + 0.10 * 3 /
        // 6 = 0.11.
        glow.glow(RING_X, RING_Y, RING_R + 22, ink.ink, 0.06f + 0.10f * current / max());
        end(glow);

        HudPainter stroke = paint(graphics);
        TomeDraw.dashedRing(stroke, RING_X, RING_Y, RING_R + 14, 0.6f,
            60, 0.4f, spin, ink.ink, 0.3f);
        TomeDraw.ticks(stroke, RING_X, RING_Y, RING_R + 18, RING_R + 21,
            max() * 4, -spin * 0.5, 0.5f, ink.ink, 0.3f);
        for (int i = 0; i < max(); i++) {
            float[] a = node(i);
            float[] b = node((i + 1) % max());
            // Edge i joins node i to node i + 1 and is lit once both ends are reached; at level 3
            // edges 0 and 1 are lit, edge 2 is not, and the closing edge back to node 0 lights
            // only when every level is reached.
            boolean done = i + 1 < current || (i + 1 == max() && current >= max());
            stroke.line(a[0], a[1], b[0], b[1], done ? 1.1f : 0.6f,
                done ? lit : 4867155, done ? 0.85f : 0.8f);
            // The spoke to node i lights when level i + 1 is reached.
            stroke.line(RING_X, RING_Y, a[0], a[1], 0.5f,
                i < current ? lit : 4867155, i < current ? 0.35f : 0.4f);
        }
        stroke.disc(RING_X, RING_Y, 19, 987668, 1);
        stroke.circle(RING_X, RING_Y, 19, 0.8f, lit, 0.8f);
        stroke.circle(RING_X, RING_Y, 22, 0.5f, lit, 0.35f);
        end(stroke);

        HudPainter bloom = light(graphics);
        for (int i = 0; i < max(); i++) {
            // Only reached and enabled levels glow, and none while the prerequisite is missing.
            if (i < current && enabled(i + 1) && !dormant) {
                float[] at = node(i);
                float pulse = 0.8f + 0.2f * Mth.m_14031_(time() * 0.1f + i);
                bloom.glow(at[0], at[1], 14, ink.ink, 0.35f * pulse);
            }
        }
        // ring runs from 0 to 1 over 30 ticks; 15 ticks in, the circle has radius 8 + 0.5 * 26 =
        // 21 and alpha 0.5.
        if (igniteNode >= 0 && time() - igniteAt < 30) {
            float ring = (time() - igniteAt) / 30;
            float[] at = node(igniteNode);
            bloom.circle(at[0], at[1], 8 + ring * 26, 1.2f * (1 - ring), ink.glow, 1 - ring);
            bloom.glow(at[0], at[1], 30 * (1 - ring * 0.5f), ink.glow, 0.6f * (1 - ring));
            TomeDraw.sparkle(bloom, at[0], at[1], 4 + 12 * (1 - ring), ring * 2, 0xffffff, 1 - ring);
        }
        end(bloom);

        TomeDraw.item(graphics, entry.icon(), RING_X, RING_Y, 22);
        for (int i = 0; i < max(); i++) {
            float[] at = node(i);
            int attunement = i + 1;
            // passed means reached, active means reached and enabled, and next marks the single
            // level just above the current one.
            boolean passed = attunement <= current;
            boolean active = passed && enabled(attunement);
            boolean next = attunement == current + 1;
            String id = "node:" + attunement;
            float hover = tome.hits.hover(id);
            HudPainter mark = paint(graphics);
            if (attunement == selected) {
                TomeDraw.dashedRing(mark, at[0], at[1], 12.5f, 0.7f, 8, 0.55f,
                    time() * 0.05, ink.glow, 0.95f);
            }
            mark.disc(at[0], at[1], 8.5f, active && !dormant
                    ? TomeDraw.mix(ink.wash, ink.ink, 0.45f) : 0x121417, 1);
            // Unreached nodes use the chapter ink only for the next level; reached enabled nodes
            // use the glow color, muted while dormant; reached disabled nodes get their own color
            // plus the slash drawn below.
            int rim = !passed ? (next ? ink.ink : 4867155)
                : active ? (dormant ? 9603965 : ink.glow) : 15043694;
            float rimAlpha = next ? 0.5f + 0.5f * Mth.m_14031_(time() * 0.2f) : 1;
            mark.circle(at[0], at[1], 8.5f, 0.8f + hover * 0.4f, rim, rimAlpha);
            if (passed && !active) {
                mark.line(at[0] - 4.5f, at[1] + 4.5f, at[0] + 4.5f, at[1] - 4.5f,
                    0.7f, 15043694, 0.8f);
            }
            end(mark);
            centered(graphics, Component.m_237113_(roman(attunement)),
                at[0] + 0.3f, at[1] - 3, TomeDraw.small,
                active && !dormant ? 0xffffff : passed ? 12959148 : 9603965, 1);
            // Each draw registers a 20-unit square under "node:n", the same id whose hover value
            // thickens the rim; a click selects the level and the tooltip shows numeral and title.
            tome.hits.add(id, at[0] - 10, at[1] - 10, at[0] + 10, at[1] + 10,
                () -> select(attunement), List.of(
                    Component.m_237113_(roman(attunement) + "  ").m_7220_(
                        Component.m_237115_(definition.levelTitleKey(attunement)))));
        }
    }

    /**
     * Draws one row per level in a list below the wheel, sharing the selection and hit registry
     * with the nodes.
     */
    private void drawLegend(GuiGraphics graphics, int current) {
        TomeInk.Chapter ink = chapter();
        float top = 218, row = 15.5f;
        for (int attunement = 1; attunement <= max(); attunement++) {
            // Rows are 15.5 apart from y 218, so level 3 starts at 249; highlight and hit box are
            // 13.5 tall, leaving a 2-unit gap.
            float y = top + (attunement - 1) * row;
            boolean passed = attunement <= current;
            boolean active = passed && enabled(attunement);
            String id = "row:" + attunement;
            float hover = tome.hits.hover(id);
            boolean selectedRow = attunement == selected;
            HudPainter panel = paint(graphics);
            if (selectedRow || hover > 0.01f) {
                TomeDraw.roundedRect(panel, 62, y, 302, y + row - 2, 3, ink.wash,
                    selectedRow ? 0.85f : 0.5f * hover);
            }
            if (selectedRow) {
                panel.line(62.8f, y + 2, 62.8f, y + row - 4, 1.2f, ink.ink, 1);
            }
            float mx = 294, my = y + (row - 2) * 0.5f;
            // Padlock for unreached levels, filled dot for enabled ones, hollow circle for reached
            // but disabled ones.
            if (!passed) TomeGlyphs.padlock(panel, mx, my - 0.5f, 3.2f, true, 6249043, 1);
            else if (active) panel.disc(mx, my, 2.4f, ink.ink, 1);
            else panel.circle(mx, my, 2.4f, 0.7f, 15043694, 1);
            end(panel);
            int numeral = !passed ? 6249043 : active ? ink.ink : 15043694;
            text(graphics, Component.m_237113_(roman(attunement)),
                68, y + 3, TomeDraw.small, numeral, 1);
            Component title = Component.m_237115_(definition.levelTitleKey(attunement));
            text(graphics, fit(title, 196, 1), 86, y + 2.5f, 1,
                passed ? selectedRow ? ink.glow : 15525332 : 9603965, 1);
            // An effectively final copy of the loop counter, so the click lambda can capture it.
            int target = attunement;
            tome.hits.add(id, 62, y, 302, y + row - 2, () -> select(target));
        }
    }

    @Override void drawRight(GuiGraphics graphics) {
        if (definition == null || entry == null) return;
        TomeInk.Chapter ink = chapter();
        int current = level();
        // The panel describes the selected level, not the current one; dormant is only shown for
        // levels already reached.
        boolean unlocked = selected <= current;
        boolean active = unlocked && enabled(selected);
        boolean dormant = unlocked && prerequisiteMissing();
        text(graphics, Component.m_237110_("codex.fantasyweapons.tome.concept.level",
            roman(selected)), 338, 57, TomeDraw.small, ink.ink, 1);
        Component title = Component.m_237115_(definition.levelTitleKey(selected));
        HudPainter glow = light(graphics);
        if (unlocked) glow.glow(378, 74, 60, 12, ink.ink, 0.12f, 0f);
        end(glow);
        bold(graphics, fit(title, 240, 1.5f), 338, 68, 1.5f,
            unlocked ? ink.glow : 12959148, 1);

        // Precedence is locked first, then missing prerequisite, then enabled or disabled.
        String stateKey = !unlocked ? "codex.fantasyweapons.concept.state.locked"
            : dormant ? "codex.fantasyweapons.concept.state.ascension_required"
            : active ? "codex.fantasyweapons.concept.state.level_enabled"
            : "codex.fantasyweapons.concept.state.level_disabled";
        int stateInk = !unlocked || dormant ? 9603965
            : active ? 9426598 : 15043694;
        chip(graphics, Component.m_237115_(stateKey), 338, 88, stateInk, active && !dormant);

        boolean guardian = definition.entryId().equals("fantasyweapons:guardian_charm");
        boolean guanlan = definition.entryId().equals("fantasyweapons:guanlan");
        // These two entries get a row of setting buttons at y 252, so their text area ends at 246
        // instead of 266.
        float scrollBottom = guardian || guanlan ? 246 : 266;
        List<FormattedCharSequence> lines = TomeDraw.wrap(font,
            Component.m_237115_(definition.levelBodyKey(selected)), 236, 1);
        float lineHeight = 11;
        // Content height is lines times 11, so 12 lines give 132 to scroll over.
        bodyScroll.begin(graphics, 338, 106, 574, scrollBottom,
            lines.size() * lineHeight);
        for (int i = 0; i < lines.size(); i++) {
            float y = 106 + i * lineHeight - bodyScroll.offset;
            // Lines scrolled above 95 or past the area's bottom are skipped.
            if (y < 95 || y > scrollBottom) continue;
            TomeDraw.text(graphics, font, lines.get(i), 338, y, 1,
                TomeDraw.argb(unlocked ? 15525332 : 12959148, 1), false);
        }
        bodyScroll.end(graphics);

        if (guardian) drawGuardianSettings(graphics, 252);
        if (guanlan) drawGuanlanSetting(graphics, 252, current);

        int ingredients = tome.host.conceptIngredients(definition);
        boolean complete = current >= max();
        Component material = complete
            ? Component.m_237115_("codex.fantasyweapons.concept.completed")
            : Component.m_237110_("codex.fantasyweapons.concept.material", ingredients);
        HudPainter frame = paint(graphics);
        TomeDraw.leadRule(frame, 338, 578, 273, ink.ink, 0.3f);
        end(frame);
        text(graphics, material, 338, 278, TomeDraw.small,
            complete ? ink.ink : ingredients > 0 ? 12959148 : 15043694, 1);

        float y = 290, gap = 6;
        float toggleWidth = 74;
        button(graphics, "concept:toggle", 338, y, 338 + toggleWidth, y + 18,
            Component.m_237115_(active ? "codex.fantasyweapons.concept.disable"
                : "codex.fantasyweapons.concept.enable"),
            ButtonStyle.OUTLINE, unlocked, this::toggleSelected, List.of());
        // Fusing needs at least one ingredient and an unreached level.
        boolean canFuse = !complete && ingredients > 0;
        // The warning style and the confirm label appear only while the window is open and fusing
        // is possible.
        boolean confirm = confirming() && canFuse;
        Component fuse = confirm
            ? Component.m_237110_("codex.fantasyweapons.tome.concept.confirm_fuse",
                roman(current + 1))
            : Component.m_237110_("codex.fantasyweapons.tome.concept.fuse",
                roman(Math.min(max(), current + 1)));
        if (complete) fuse = Component.m_237115_("codex.fantasyweapons.concept.completed");
        // The fuse button fills the width from 6 units right of the toggle to x 578.
        button(graphics, "concept:fuse", 338 + toggleWidth + gap, y,
            338 + 240, y + 18, fuse, confirm ? ButtonStyle.WARNING : ButtonStyle.PRIMARY,
            canFuse, this::fuse, canFuse
                ? List.of(Component.m_237115_("codex.fantasyweapons.tome.concept.fuse_tip"))
                : List.of());
    }

    /**
     * Both buttons are always enabled and send their toggle action with argument 0; their labels
     * follow the host's current settings.
     */
    private void drawGuardianSettings(GuiGraphics graphics, float y) {
        float width = 117;
        boolean guardian = tome.host.guardianEffectSetting();
        boolean suppression = tome.host.suppressionSetting();
        button(graphics, "concept:guardian", 338, y, 338 + width, y + 16,
            Component.m_237115_(guardian
                ? "codex.fantasyweapons.concept.guardian_charm.guardian.on"
                : "codex.fantasyweapons.concept.guardian_charm.guardian.off"),
            ButtonStyle.OUTLINE, true, () -> tome.host.conceptAction(definition.entryId(),
                ConceptDeconstructionService.Action.TOGGLE_GUARDIAN, 0), List.of());
        button(graphics, "concept:suppression", 338 + width + 6, y, 578, y + 16,
            Component.m_237115_(suppression
                ? "codex.fantasyweapons.concept.guardian_charm.suppression.on"
                : "codex.fantasyweapons.concept.guardian_charm.suppression.off"),
            ButtonStyle.OUTLINE, true,
            () -> tome.host.conceptAction(definition.entryId(),
                ConceptDeconstructionService.Action.TOGGLE_SUPPRESSION, 0), List.of());
    }

    /**
     * The form button is enabled only at level 6 or above, independent of max().
     */
    private void drawGuanlanSetting(GuiGraphics graphics, float y, int current) {
        boolean circular = tome.host.guanlanCircular();
        button(graphics, "concept:guanlan", 338, y, 578, y + 16,
            Component.m_237115_(circular
                ? "codex.fantasyweapons.concept.guanlan.form.circular"
                : "codex.fantasyweapons.concept.guanlan.form.linear"),
            ButtonStyle.OUTLINE, current >= 6,
            () -> tome.host.conceptAction(definition.entryId(),
                ConceptDeconstructionService.Action.TOGGLE_GUANLAN_FORM, 0),
            List.of(Component.m_237115_("codex.fantasyweapons.concept.guanlan.form.tip")));
    }

    /**
     * Reselecting the same level does nothing, not even the click sound; a new level cancels a
     * pending fuse and rewinds the text.
     */
    private void select(int attunement) {
        if (attunement == selected) return;
        tome.click();
        selected = attunement;
        confirmAt = -1000f;
        bodyScroll.reset();
    }

    private void toggleSelected() {
        // Ignores levels not yet reached; the new state shows on a later draw, since the page
        // reads it back from the host.
        if (definition == null || selected > level()) return;
        confirmAt = -1000f;
        tome.host.conceptAction(definition.entryId(), ConceptDeconstructionService.Action.TOGGLE, selected);
    }

    private void fuse() {
        if (definition == null) return;
        // 第一次点击只进入确认状态，确认时限内再次点击才真正融合
        if (!confirming()) {
            confirmAt = time();
            return;
        }
        // Clearing the window before sending means a third click starts a new confirmation instead
        // of fusing again.
        confirmAt = -1000f;
        tome.host.conceptAction(definition.entryId(), ConceptDeconstructionService.Action.FUSE, 0);
    }

    @Override boolean scrolled(float mouseX, float mouseY, double delta) {
        // Only the description area scrolls; the result tells the caller whether the wheel of the
        // mouse was consumed.
        return bodyScroll.scrolled(mouseX, mouseY, delta);
    }

    @Override boolean keyPressed(int keyCode) {
        // Key codes 265 and 263 step the selection back and 264 and 262 step it forward, stopping
        // at 1 and max(); true marks the key as handled.
        if (keyCode == 265 || keyCode == 263) {
            select(Math.max(1, selected - 1));
            return true;
        }
        if (keyCode == 264 || keyCode == 262) {
            select(Math.min(max(), selected + 1));
            return true;
        }
        return false;
    }

    /**
     * Numerals exist for 1 to 7 only; other values print as decimal digits, so 8 gives "8" and 0
     * gives "0".
     */
    static String roman(int value) {
        return switch (value) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            default -> String.valueOf(value);
        };
    }
}
