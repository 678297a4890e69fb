package com.example.mymod.codex.client.tome;

import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.codex.CodexCategory;
import com.example.mymod.codex.CodexDiscovery;
import com.example.mymod.codex.client.CodexEntryDefinition;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * The tome itself: one open two-page spread, a turning animation on every navigation, and a back
 * stack.
 *
 * <p>Navigation is by <em>replacement</em>: {@link #push} turns the sheet forward, {@link #back}
 * turns it in reverse, {@link #jump} performs a fan-out (shelf -> entry) with an explicit trail,
 * {@link #replace} turns the same sheet to a new face (spread -> spread) without pushing, and
 * {@link #openTab} re-genesises the book at a tab's top.
 *
 * <p>It renders into a fixed 640x360 virtual canvas, centred and scaled to fit the window
 * ({@link TomeCanvas}).
 */
public final class Tome {
    /**
     * Book geometry in canvas units (640x360): outer boards, page area, spine at the centre x,
     * text columns L0..L1 and R0..R1, and the head, body and foot rows.
     */
    static final float BOOK_X0 = 34.0F;
    static final float BOOK_X1 = 606.0F;
    static final float BOOK_Y0 = 16.0F;
    static final float BOOK_Y1 = 346.0F;
    static final float PAGE_Y0 = 24.0F;
    static final float PAGE_Y1 = 338.0F;
    static final float LEFT_X0 = 44.0F;
    static final float SPINE = 320.0F;
    static final float RIGHT_X1 = 596.0F;
    static final float L0 = 62.0F;
    static final float L1 = 302.0F;
    static final float R0 = 338.0F;
    static final float R1 = 578.0F;
    static final float HEAD_Y = 32.0F;
    static final float BODY_Y0 = 54.0F;
    static final float BODY_Y1 = 314.0F;
    static final float FOOT_Y = 324.0F;
    /** The z the opening cover is drawn at, above the pages. */
    static final float OVERLAY_Z = 900.0F;

    /**
     * Durations in client ticks; time adds the partial tick, so a turn lasts 8 ticks and the cover
     * opening 11.
     */
    private static final float TURN_TICKS = 8.0F;
    private static final float OPEN_TICKS = 11.0F;
    private static final float TAB_X = 605.0F;
    private static final float TAB_Y = 42.0F;
    private static final float TAB_H = 25.0F;
    private static final float TAB_GAP = 3.0F;

    /** Where the tome was last left, per player. */
    private static final Map<UUID, Deque<Route>> LAST_PLACE = new HashMap<>();

    final Minecraft minecraft;
    final Font font;
    final TomeHost host;
    final TomeCanvas canvas = new TomeCanvas();
    final TomeHits hits = new TomeHits();
    final CodexArchive archive;
    int ticks;
    float time;
    boolean muted;
    /** The stack whose tooltip is drawn last, on top of the book. */
    ItemStack hoveredStack = ItemStack.f_41583_;

    private TomePage page;
    private final Deque<Route> history = new ArrayDeque<>();
    private TomePage outgoing;
    /**
     * -100 is far enough in the past that turning() and opening() read as finished before any real
     * timestamp is set.
     */
    private float turnAt = -100.0F;
    private int turnDirection = 1;
    private float openedAt = -100.0F;
    private boolean openAnimation = true;

    /** Null until a snapshot arrives. */
    @Nullable TitleCatalogPacket titles;
    float titlesAt = -100.0F;
    /** The latest snapshot for each view. */
    @Nullable WeaponAppearanceSnapshotPacket armoury;
    @Nullable WeaponAppearanceSnapshotPacket reforge;
    float reforgeAt = -100.0F;
    float armouryRequestedAt = -100.0F;
    /** The entry currently being revealed and the time its reveal began. */
    String revealing = "";
    float revealAt;

    public Tome(TomeHost host, Minecraft minecraft, CodexArchive archive) {
        this.host = host;
        this.minecraft = minecraft;
        this.font = minecraft.f_91062_;
        this.archive = archive;
        restorePlace();
    }

    /** Builds the archive and opens a tome over it. */
    public static Tome open(
            TomeHost host,
            Minecraft minecraft,
            Collection<String> expected,
            List<CodexDiscovery> discoveries,
            Map<String, CodexEntryDefinition> definitions,
            Function<String, CodexCategory> categoryOf,
            Predicate<String> mythic) {
        return new Tome(
                host, minecraft, CodexArchive.build(expected, discoveries, definitions, categoryOf, mythic));
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /** Skips the cover-opening animation. */
    public void skipOpening() {
        openAnimation = false;
    }

    /* ---------------------------------------------------------------------------------- history */

    private void restorePlace() {
        // Without a player id nothing is looked up and the book opens at home with an empty
        // history.
        UUID player = host.playerId();
        Deque<Route> saved = player == null ? null : LAST_PLACE.get(player);
        history.clear();
        Route target = Route.home();
        if (saved != null && !saved.isEmpty()) {
            // A copy, so polling the last route does not alter the saved deque that LAST_PLACE
            // still holds.
            Deque<Route> copy = new ArrayDeque<>(saved);
            Route last = copy.pollLast();
            // If the last page can no longer be opened, the whole trail is dropped and the book
            // opens at home with no history.
            if (last != null && restorable(last)) {
                for (Route route : copy) {
                    if (restorable(route)) {
                        // Keep only the routes that can still be opened.
                        history.addLast(route);
                    }
                }
                target = last;
            }
        }
        this.page = create(target);
        this.page.shown();
    }

    /**
     * Whether a remembered route can still be opened: entries must still be recorded, spread
     * indices must be in range, and legends must still be met. Other pages are not restored.
     */
    private boolean restorable(Route route) {
        switch (route.kind()) {
            case HOME, SHELF, CONCEPT_SHELF -> {
                return true;
            }
            case ENTRY -> {
                CodexArchive.Entry entry = archive.get(route.entryId());
                return entry != null
                        && entry.recorded()
                        && route.index() < entry.definition().spreads().size();
            }
            case CONCEPT -> {
                return archive.get(route.entryId()) != null
                        && archive.get(route.entryId()).recorded();
            }
            case LEGENDS -> {
                return true;
            }
            case LEGEND -> {
                Legends.Legend legend = Legends.get(route.entryId());
                return legend != null
                        && host.legendMet(legend.advancement())
                        && route.index() < LegendPage.spreadCount(font, legend);
            }
            // Appearance, reforge and title pages depend on server snapshots and are never
            // restored.
            default -> {
                return false;
            }
        }
    }

    private void rememberPlace() {
        UUID player = host.playerId();
        if (player == null) {
            return;
        }
        // The saved deque is the history plus the current page last, which is the shape
        // restorePlace reads back with pollLast.
        Deque<Route> saved = new ArrayDeque<>(history);
        saved.addLast(page.route);
        LAST_PLACE.put(player, saved);
    }

    /* --------------------------------------------------------------------------- navigation API */

    Route route() {
        return page.route;
    }

    TomePage page() {
        return page;
    }

    /** Forward: deepening the page under the hand, real history. */
    void push(Route route) {
        // Pushing the current route would add a duplicate history step and turn to an identical
        // face, so it is ignored.
        if (route.equals(page.route)) {
            return;
        }
        history.addLast(page.route);
        turnTo(route, 1);
    }

    /** Lateral: same sheet, new face ("spread back -> index"). No history growth. */
    void replace(Route route, int direction) {
        if (route.equals(page.route)) {
            return;
        }
        turnTo(route, direction);
    }

    /**
     * A tab: turns toward the tab's place in the row (backwards when it is the same tab) and resets
     * the history to just home.
     */
    void openTab(Route.Tab tab) {
        Route target = tab.route();
        if (page.route.tab() == tab && page.route.equals(target)) {
            return;
        }
        // Direction follows tab order in the ribbon: a later tab turns forward and an earlier one
        // in reverse.
        int direction = Integer.compare(tab.ordinal(), page.route.tab().ordinal());
        if (direction == 0) {
            // Reopening the same tab from deeper inside turns backwards, toward the tab's top.
            direction = -1;
        }
        history.clear();
        // Home is the root, so it gets an empty history; every other tab can step back to home
        // once.
        if (tab != Route.Tab.HOME) {
            history.addLast(Route.home());
        }
        turnTo(target, direction);
    }

    /** Fan-out: replaces the history with the given trail, then turns to the route. */
    void jump(Route route, int direction, Route... trail) {
        if (route.equals(page.route)) {
            return;
        }
        history.clear();
        for (Route step : trail) {
            history.addLast(step);
        }
        turnTo(route, direction);
    }

    /** Re-genesis without animation. */
    void show(Route route, Route... trail) {
        history.clear();
        for (Route step : trail) {
            history.addLast(step);
        }
        // Any turn still running is dropped so that renderTurn never draws a stale outgoing page.
        finishTurn();
        this.page = create(route);
        this.page.shown();
        this.openAnimation = false;
        this.hits.reset();
    }

    boolean canGoBack() {
        return !history.isEmpty();
    }

    boolean back() {
        Route previous = history.pollLast();
        if (previous == null) {
            return false;
        }
        turnTo(previous, -1);
        return true;
    }

    private void turnTo(Route route, int direction) {
        // A turn already in flight is cut short; only the newest turn animates, using the page
        // that was current as its outgoing page.
        finishTurn();
        this.outgoing = this.page;
        this.page = create(route);
        this.turnAt = this.time;
        // Normalised to ±1; 0 counts as forward.
        this.turnDirection = direction >= 0 ? 1 : -1;
        this.hits.reset();
        this.page.shown();
        // Saved on every turn, so closing mid-animation still restores the destination page.
        rememberPlace();
        // Pitch is 0.90 to 0.96 for a reverse turn and 1.00 to 1.06 for a forward one, plus
        // jitter, so repeated turns do not sound identical.
        sound(SoundEvents.f_11713_, 0.7F, 0.95F + this.turnDirection * 0.05F + (float) Math.random() * 0.06F);
    }

    private void finishTurn() {
        this.outgoing = null;
        this.turnAt = -100.0F;
    }

    private boolean turning() {
        return this.outgoing != null && this.time - this.turnAt < TURN_TICKS;
    }

    private TomePage create(Route route) {
        return switch (route.kind()) {
            case HOME -> new HomePage(this, route);
            case SHELF -> new ShelfPage(this, route);
            case CONCEPT_SHELF -> new ConceptShelfPage(this, route);
            case ENTRY -> new EntryPage(this, route);
            case CONCEPT -> new ConceptPage(this, route);
            case LEGENDS -> new LegendShelfPage(this, route);
            case LEGEND -> new LegendPage(this, route);
            case APPEARANCE -> new ArmouryPage(this, route);
            case REFORGE -> new ReforgePage(this, route);
            case TITLES -> new TitlePage(this, route);
        };
    }

    /* ------------------------------------------------------------------------------ host plumbing */

    /**
     * A title snapshot arrived. Stored and -- when the server asked -- taken to its page.
     */
    public void applyTitles(TitleCatalogPacket snapshot) {
        this.titles = snapshot;
        this.titlesAt = this.time;
        // The page is only switched when the server asked for it, and is not turned to again if it
        // is already showing.
        if (snapshot.openScreen() && this.page.route.kind() != Route.Kind.TITLES) {
            openTab(Route.Tab.TITLES);
        }
    }

    /**
     * One snapshot in, placed by {@link WeaponAppearanceSnapshotPacket#view}. A reforge snapshot
     * either refreshes the reforge page in hand -- same blade, fresher read -- or, when it asks for
     * the page, turns to it: pushed from the armoury, otherwise with a history of home and armoury.
     */
    public void applyAppearance(WeaponAppearanceSnapshotPacket snapshot) {
        // View 0 is the armoury snapshot; any other view is handled as a reforge snapshot.
        if (snapshot.view() == 0) {
            this.armoury = snapshot;
            if (this.page instanceof ArmouryPage armoury) {
                armoury.snapshotArrived(snapshot);
            } else if (snapshot.openScreen()) {
                // Direction -1 turns back toward the armoury, with home as the only step back.
                jump(Route.appearance(""), -1, Route.home());
            }
            return;
        }
        // Compared against the previous reforge snapshot before it is overwritten below.
        boolean sameWeapon = this.reforge != null && this.reforge.instanceId().equals(snapshot.instanceId());
        this.reforge = snapshot;
        // An open reforge page for a different weapon falls through and is rebuilt, so it never
        // shows another weapon's data.
        if (this.page instanceof ReforgePage reforge && sameWeapon) {
            reforge.snapshotArrived(snapshot);
            return;
        }
        if (!snapshot.openScreen()) {
            // Only stored unless the server asked to open the page.
            return;
        }
        this.reforgeAt = this.time;
        if (this.page.route.kind() == Route.Kind.APPEARANCE) {
            push(Route.reforge(snapshot.entryId()));
        } else {
            // Back walks through the armoury to home.
            history.clear();
            history.addLast(Route.home());
            history.addLast(Route.appearance(""));
            turnTo(Route.reforge(snapshot.entryId()), 1);
        }
    }

    /* ------------------------------------------------------------------------------------ frame */

    public void tick() {
        this.ticks++;
        // Safety net in whole ticks: the extra tick lets render finish the turn first, and this
        // clears it if no frame arrives.
        if (this.outgoing != null && this.ticks - this.turnAt > TURN_TICKS + 1.0F) {
            finishTurn();
        }
        this.page.tick();
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        float x = this.canvas.x(mouseX);
        float y = this.canvas.y(mouseY);
        // While opening, turning() is not checked, because the cover covers the pages.
        if (opening()) {
            // Any click ends the opening animation.
            this.openAnimation = false;
            return true;
        }
        if (turning()) {
            // A click during a turn finishes the turn.
            finishTurn();
            return true;
        }
        // A right click always means back, even over hit regions.
        if (button == 1) {
            return back();
        }
        if (button != 0) {
            return false;
        }
        if (page.clickedBeforeHits(x, y)) {
            return true;
        }
        return this.hits.click(x, y);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX) {
        if (turning() || opening() || button != 0) {
            return false;
        }
        // The drag distance is converted from GUI pixels to canvas units; the 0.001 floor keeps a
        // zero scale from dividing by zero.
        return this.page.dragged(this.canvas.x(mouseX), this.canvas.y(mouseY), (float) (dragX / Math.max(0.001F, this.canvas.scale)));
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (turning() || opening()) {
            // Scrolling is swallowed rather than passed on, so a page never scrolls mid-turn.
            return true;
        }
        return this.page.scrolled(this.canvas.x(mouseX), this.canvas.y(mouseY), delta);
    }

    public boolean keyPressed(int keyCode) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape first lets the page close its own state, then steps back; it returns false
            // only at the root, leaving the host to close the screen.
            return page.escape() || back();
        }
        if (turning()) {
            // Keys other than Escape first finish any turn, so the key acts on the settled page.
            finishTurn();
        }
        if (page.keyPressed(keyCode)) {
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            return back();
        }
        if (keyCode == GLFW.GLFW_KEY_HOME) {
            openTab(Route.Tab.HOME);
            return true;
        }
        return false;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.time = this.ticks + partialTick;
        // openedAt starts at -100, so this branch runs exactly once.
        if (this.openedAt < -50.0F) {
            // First frame that can read a clock: the cover rises from *here*, even if the screen
            // was built several ticks before its first render.
            this.openedAt = this.time;
        }
        this.canvas.layout(
                this.minecraft.m_91268_(), this.minecraft.m_91268_().m_85445_(), this.minecraft.m_91268_().m_85446_());
        // Stroke scale for the current number of physical pixels per canvas unit.
        float physical = this.canvas.scale * (float) this.minecraft.m_91268_().m_85449_();
        // Fine strokes get thicker in canvas units as the canvas shrinks, and stay at least 0.75
        // wide. At 1.5 physical pixels per unit, 2/1.5 clamps to 1.0; at 4 it gives 0.5, which
        // clamps to 0.75.
        TomeDraw.small = Mth.m_14036_(2.0F / Math.max(0.1F, physical), 0.75F, 1.0F);
        float mx = this.canvas.x(mouseX);
        float my = this.canvas.y(mouseY);
        // Hit regions stay inactive while a page turns or the cover opens.
        this.hits.enabled = !turning() && !opening();
        this.hits.begin(mx, my);
        this.hoveredStack = ItemStack.f_41583_;
        this.canvas.push(graphics);

        TomeFrame.backdrop(this, graphics);
        TomeFrame.tabs(this, graphics);
        TomeFrame.book(this, graphics);

        if (turning()) {
            renderTurn(graphics);
        } else {
            // The turn has run out by time but tick has not cleared it yet.
            if (this.outgoing != null) {
                finishTurn();
            }
            drawLeaf(graphics, this.page, true, LEFT_X0, SPINE);
            drawLeaf(graphics, this.page, false, SPINE, RIGHT_X1);
        }

        TomeFrame.gutter(this, graphics);
        TomeFrame.chrome(this, graphics);
        // Page overlays would float over the moving sheet, so they are skipped while a turn runs.
        if (!turning()) {
            this.page.drawOverlay(graphics);
        }
        renderOpening(graphics);
        this.canvas.pop(graphics);
        this.hits.end();
        // Drawn after canvas.pop, in raw GUI coordinates, so tooltips are not scaled with the
        // book.
        renderTooltip(graphics, mouseX, mouseY);
    }

    private void drawLeaf(GuiGraphics graphics, TomePage leafPage, boolean left, float clip0, float clip1) {
        // A strip under half a canvas unit would give an empty or inverted scissor, so nothing is
        // drawn.
        if (clip1 - clip0 < 0.5F) {
            return;
        }
        this.canvas.scissor(graphics, clip0, PAGE_Y0, clip1, PAGE_Y1);
        if (left) {
            TomeFrame.runningHead(this, graphics, leafPage, true);
            leafPage.drawLeft(graphics);
        } else {
            TomeFrame.runningHead(this, graphics, leafPage, false);
            leafPage.drawRight(graphics);
        }
        this.canvas.unscissor(graphics);
    }

    /** The one body every turn kind shares; seam, spine and edge are mirrored as required. */
    private void renderTurn(GuiGraphics graphics) {
        // t runs from 0 to 1 over the turn. The sheet edge swings by cos(πt) from one outer edge
        // across the spine to the other, and lift peaks at mid-turn.
        float t = TomeDraw.easeInOut(TomeDraw.clamp01((this.time - this.turnAt) / TURN_TICKS));
        double theta = Math.PI * t;
        float cos = (float) Math.cos(theta);
        float lift = (float) Math.sin(theta);
        boolean forward = this.turnDirection > 0;
        float half = (RIGHT_X1 - LEFT_X0) * 0.5F;
        float edge = forward ? SPINE + half * cos : SPINE - half * cos;
        // Before halfway the turning sheet shows its front face on the side it leaves; after
        // halfway it shows its back face, which is the new page, on the other side.
        boolean firstHalf = t < 0.5F;

        // Draw order matters here: uncovered leaves first, then the shadow, the sheet, the face on
        // the sheet, and its shading on top.
        if (forward) {
            if (firstHalf) {
                drawLeaf(graphics, this.outgoing, true, LEFT_X0, SPINE);
                drawLeaf(graphics, this.page, false, edge, RIGHT_X1);
                TomeFrame.castShadow(this, graphics, edge, RIGHT_X1, true, lift);
                TomeFrame.sheet(this, graphics, SPINE, edge, lift, false);
                drawLeaf(graphics, this.outgoing, false, SPINE, edge);
                TomeFrame.sheetShade(this, graphics, SPINE, edge, lift, false);
            } else {
                drawLeaf(graphics, this.page, false, SPINE, RIGHT_X1);
                drawLeaf(graphics, this.outgoing, true, LEFT_X0, edge);
                TomeFrame.castShadow(this, graphics, LEFT_X0, edge, false, lift);
                TomeFrame.sheet(this, graphics, edge, SPINE, lift, true);
                drawLeaf(graphics, this.page, true, edge, SPINE);
                TomeFrame.sheetShade(this, graphics, edge, SPINE, lift, true);
            }
        } else {
            if (firstHalf) {
                drawLeaf(graphics, this.outgoing, false, SPINE, RIGHT_X1);
                drawLeaf(graphics, this.page, true, LEFT_X0, edge);
                TomeFrame.castShadow(this, graphics, LEFT_X0, edge, false, lift);
                TomeFrame.sheet(this, graphics, edge, SPINE, lift, true);
                drawLeaf(graphics, this.outgoing, true, edge, SPINE);
                TomeFrame.sheetShade(this, graphics, edge, SPINE, lift, true);
            } else {
                drawLeaf(graphics, this.page, true, LEFT_X0, SPINE);
                drawLeaf(graphics, this.outgoing, false, edge, RIGHT_X1);
                TomeFrame.castShadow(this, graphics, edge, RIGHT_X1, true, lift);
                TomeFrame.sheet(this, graphics, SPINE, edge, lift, false);
                drawLeaf(graphics, this.page, false, SPINE, edge);
                TomeFrame.sheetShade(this, graphics, SPINE, edge, lift, false);
            }
        }
    }

    boolean opening() {
        return this.openAnimation && this.time - this.openedAt < OPEN_TICKS;
    }

    private void renderOpening(GuiGraphics graphics) {
        if (!this.openAnimation) {
            return;
        }
        // Progress runs from 0 to 1 over OPEN_TICKS; on reaching 1 the flag is cleared, so
        // opening() stays false from then on.
        float progress = (this.time - this.openedAt) / OPEN_TICKS;
        if (progress >= 1.0F) {
            this.openAnimation = false;
            return;
        }
        // The cover stays shut for the first part of the animation.
        float t = TomeDraw.easeInOut(TomeDraw.clamp01((progress - 0.08F) / 0.92F));
        double theta = Math.PI * t;
        float cos = (float) Math.cos(theta);
        float lift = (float) Math.sin(theta);
        // 286 is half the book's width, (606 - 34) / 2, so at cos = 1 the cover reaches the book's
        // right edge.
        float right = SPINE + 286.0F * cos;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, OVERLAY_Z);
        HudPainter p = TomeDraw.paint(graphics, this.canvas, false);
        // Past halfway the board has flipped over the spine and is drawn mirrored, fading out as t
        // goes from 0.5 to about 1.33.
        if (cos > 0.0F) {
            TomeFrame.board(p, SPINE, right, lift, false, 1.0F);
        } else {
            TomeFrame.board(p, right, SPINE, lift, true, TomeDraw.clamp01(1.0F - (t - 0.5F) * 1.2F));
        }
        // A dark scrim over the whole screen that fades as the cover opens.
        float dim = 1.0F - TomeDraw.easeOut(progress * 1.6F);
        p.rect(this.canvas.screenLeft, this.canvas.screenTop, this.canvas.screenRight, this.canvas.screenBottom, 0x0005060A, dim * 0.85F);
        TomeDraw.end(p);
        graphics.m_280168_().m_85849_();
    }

    private void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280168_().m_85836_();
        // z 3000 keeps tooltips above the cover overlay at OVERLAY_Z.
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 3000.0F);
        TomeHits.Region region = this.hits.hovered();
        // A stack that a page set this frame takes precedence over any hit region.
        if (!this.hoveredStack.m_41619_()) {
            graphics.m_280153_(this.font, this.hoveredStack, mouseX, mouseY);
        } else if (region != null && !region.stack().m_41619_()) {
            // A region's item tooltip wins over its text tooltip.
            graphics.m_280153_(this.font, region.stack(), mouseX, mouseY);
        } else if (region != null && !region.tooltip().isEmpty()) {
            graphics.m_280666_(this.font, region.tooltip(), mouseX, mouseY);
        }
        graphics.m_280168_().m_85849_();
    }

    /* --------------------------------------------------------------------------- public helpers */

    /** The y of a {@link Route.Tab} in the bookmark ribbon. */
    static float tabY(Route.Tab tab) {
        int i = tab.ordinal();
        // Group gaps: one break before the legend tabs, one before the concept tab.
        float gap = (i >= Route.Tab.LEGENDS.ordinal() ? 8.0F : 0.0F)
                + (i >= Route.Tab.CONCEPT.ordinal() ? 8.0F : 0.0F);
        return TAB_Y + i * (TAB_H + TAB_GAP) + gap;
    }

    static float tabX() {
        return TAB_X;
    }

    static float tabHeight() {
        return TAB_H;
    }

    /**
     * How far an entry's reveal has run: 1 once read, 0 until its reveal has begun. Finishes the
     * reveal once it reaches 1.
     */
    float revealProgress(CodexArchive.Entry entry) {
        if (!this.archive.unread(entry)) {
            return 1.0F;
        }
        // Only one entry reveals at a time; other unread entries show 0 until their own reveal
        // begins.
        if (!this.revealing.equals(entry.id())) {
            return 0.0F;
        }
        // The reveal runs for 64 ticks. Reaching 1 while drawing commits it through finishReveal.
        float progress = TomeDraw.clamp01((this.time - this.revealAt) / 64.0F);
        if (progress >= 1.0F) {
            finishReveal(entry);
        }
        return progress;
    }

    void beginReveal(CodexArchive.Entry entry) {
        // Calling this again for the entry already revealing does not restart its clock.
        if (!this.archive.unread(entry) || this.revealing.equals(entry.id())) {
            return;
        }
        this.revealing = entry.id();
        this.revealAt = this.time;
        sound(SoundEvents.f_11713_, 0.4F, 0.68F);
    }

    void finishReveal(CodexArchive.Entry entry) {
        // Guards against reporting a reveal twice, since both drawing and direct calls reach here.
        if (!this.archive.unread(entry)) {
            return;
        }
        this.archive.markRevealed(entry.id());
        this.revealing = "";
        this.host.revealEntry(entry.id());
        sound(SoundEvents.f_11887_, 0.35F, 1.35F);
    }

    void sound(SoundEvent sound, float volume, float pitch) {
        if (!this.muted) {
            this.minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(sound, pitch, volume));
        }
    }

    void click() {
        sound(SoundEvents.f_12490_.m_203334_(), 0.35F, 1.25F);
    }

    Component chapterName(Route.Tab tab) {
        return Component.m_237115_(tab.labelKey);
    }

    /** Converts canvas coordinates to GUI coordinates. */
    public double guiX(float x) {
        return this.canvas.guiX(x);
    }

    public double guiY(float y) {
        return this.canvas.guiY(y);
    }

    List<Route> historyView() {
        // A copy, so callers cannot change the back stack.
        return List.copyOf(this.history);
    }

    static float clampScroll(float value, float max) {
        return Mth.m_14036_(value, 0.0F, Math.max(0.0F, max));
    }
}
