/*
 * Renders a boss-encounter lobby screen from the latest lobby snapshot and turns clicks into room
 * actions that it hands to the host. The public entry points are render, mouseClicked,
 * mouseScrolled and applySnapshot. render maps the page onto the window through the canvas and
 * rebuilds every hit region in buttons between begin and end. It then draws either the room list
 * with the viewer's profile or the war room for the viewer's own room, and lastly the hovered
 * tooltip. Scrolling reads list bounds written by the most recent render, so it relies on a render
 * having run. The member timing maps and the scroll and confirm fields hold presentation memory
 * only and are rebuilt from each snapshot.
 */
package com.example.mymod.kingarmor.boss.client.lobby;

import com.example.mymod.LootToken.client.WarpButtons;
import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.client.party.PartyNameplate;
import com.example.mymod.kingarmor.boss.EmberNameplateTier;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAccess;
import com.example.mymod.kingarmor.boss.EmberThroneRoomAction;
import com.example.mymod.kingarmor.boss.EmberThroneRoomState;
import com.example.mymod.kingarmor.legion.LegionBannerFactory;
import com.example.mymod.kingarmor.legion.LegionType;
import com.example.mymod.networking.EmberThroneLobbySnapshotPacket;
import com.example.mymod.party.PartyInsignia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the Ember Throne lobby: the room list while the viewer has no room,
 * the war room once they do.
 *
 * <p>Everything is laid out in design units and mapped onto the screen by
 * {@link WarpCanvas}. The page only shows what the last
 * {@link EmberThroneLobbySnapshotPacket} says; clicks are sent to the host
 * and the result arrives with the next snapshot.
 */
public final class EmberLobbyUi {
    // Layout in design units.
    private static final float M = 14f;
    /**
     * Width of the right-hand board; sideX() places its left edge this far in from the right
     * margin, and both boards on the page share that split.
     */
    private static final float SIDE_W = 192f;
    /**
     * Top of both boards, below the header text and the three-colour rule drawn at y 50.
     */
    private static final float CONTENT_TOP = 60f;
    /**
     * Height kept free at the bottom for the footer; contentBottom() ends the boards above it, and
     * both footers put their buttons at H() - FOOTER_H + 4.
     */
    private static final float FOOTER_H = 40f;

    /**
     * Height of one room card; with CARD_GAP it gives the list pitch of 52 units, which is also
     * one mouse-wheel notch in the room list.
     */
    private static final float CARD_H = 46f;
    private static final float CARD_GAP = 6f;
    /**
     * Pitch of one invite row; each row is drawn INVITE_ROW - 4 = 22 units tall, leaving a 4-unit
     * gap that the scroll range subtracts once at the end.
     */
    private static final float INVITE_ROW = 26f;

    /**
     * Window, in the same milliseconds as Util.m_137550_(), in which a second press on an armed
     * destructive button goes through; confirm() and armed() both test against it.
     */
    private static final long CONFIRM_MS = 3000L;

    /* Palette. */
    static final int INK = 0x120D0E;
    static final int PANEL = 0x19131A;
    static final int PANEL_RIM = 0x3E302E;
    static final int TEXT = 0xECE2D2;
    static final int MUTED = 0x9C9284;
    static final int DIM = 0x6E6560;
    static final int GOLD = 0xC9A25E;
    static final int PALE_GOLD = 0xE9D5A6;
    static final int EMBER = 0xB5532C;
    static final int JADE = 0x7FB08E;
    static final int RED = 0xC0564A;

    private final Minecraft minecraft;
    private final Font font;
    /**
     * Source of the viewer's id and name and of the mute flag, and the receiver of every room
     * action through send().
     */
    private final EmberLobbyHost host;

    /**
     * Maps window pixels to design units; x() and y() convert mouse positions, width and height
     * give the design extent, and the screen* edges give the full window in design units.
     */
    private final WarpCanvas canvas = new WarpCanvas();
    /**
     * Hit regions for this frame, re-registered on every render between begin() and end(); click()
     * and hovered() act on those regions.
     */
    private final WarpButtons buttons = new WarpButtons();

    /**
     * Only this snapshot drives what is drawn; applySnapshot replaces it whole, and clicks change
     * nothing locally until a new one arrives.
     */
    private EmberThroneLobbySnapshotPacket snapshot;

    // Presentation memory. None of it is game state.
    private final Map<String, ItemStack> bannerIcons = new HashMap<>();
    /** When each member of the open room was first seen, so a fresh join slides in. */
    private final Map<UUID, Long> joinedAt = new HashMap<>();
    /** When each member last turned ready, so the strip can flash. */
    private final Map<UUID, Long> readyAt = new HashMap<>();
    /** The ready flags as the previous snapshot had them, to detect the rising edge. */
    private final Map<UUID, Boolean> lastReady = new HashMap<>();
    /**
     * Start time of the entrance animation read by appear(); reset whenever the viewer enters,
     * leaves or switches rooms.
     */
    private long pageOpenedAt = Util.m_137550_();

    // Interaction memory.
    private boolean joinableOnly;
    /**
     * roomScroll is the drawn offset and roomScrollTarget the wanted one; render moves the first
     * 30% of the way toward the second each frame, and musterBoard clamps both to the scroll
     * range.
     */
    private float roomScroll;
    private float roomScrollTarget;
    /**
     * Same pair for the invite list, clamped by invitePanel.
     */
    private float inviteScroll;
    private float inviteScrollTarget;
    /**
     * Id of the destructive button waiting for its second press, and when it was armed; act()
     * clears it, so any action sent disarms every confirm.
     */
    private String armedId;
    private long armedAt;
    /**
     * When refresh was last pressed; the refresh glyph spins while less than 700 ms have passed
     * since this value.
     */
    private long refreshedAt = -10_000L;

    // Laid out during rendering, read by the scroll handler.
    private float listTop;
    /**
     * Bottom of the room list; cards below it are skipped and their hit regions are clipped to it.
     */
    private float listBottom;
    /**
     * Right edge of the left board, set in both page modes; left of it the wheel scrolls rooms,
     * right of it the invite list.
     */
    private float listRight;
    /**
     * Invite list bounds, written by invitePanel and collapsed to -1 by ordersPanel when no invite
     * list is shown.
     */
    private float inviteTop;
    private float inviteBottom;

    /**
     * Starts from an initial snapshot; remember() is called with warmed false, so members already
     * in the room get no slide-in and no ready flash.
     */
    public EmberLobbyUi(Minecraft minecraft, EmberLobbyHost host, EmberThroneLobbySnapshotPacket snapshot) {
        this.minecraft = minecraft;
        this.font = minecraft.f_91062_;
        this.host = host;
        this.snapshot = snapshot;
        remember(snapshot, false);
    }

    /**
     * Compares the old and new own room by id: both absent, or both present with equal ids, counts
     * as the same page, and anything else resets it.
     */
    public void applySnapshot(EmberThroneLobbySnapshotPacket snapshot) {
        // Entering, leaving or switching rooms resets the page and replays the entrance.
        boolean same = this.snapshot.ownRoom() == null
                ? snapshot.ownRoom() == null
                : snapshot.ownRoom() != null && snapshot.ownRoom().id().equals(this.snapshot.ownRoom().id());
        // A new page resets the entrance timer, both scroll pairs and any armed confirm, so no
        // offset or armed button carries over into the other room.
        if (!same) {
            pageOpenedAt = Util.m_137550_();
            roomScroll = roomScrollTarget = 0f;
            inviteScroll = inviteScrollTarget = 0f;
            armedId = null;
        }
        this.snapshot = snapshot;
        // Passing same as warmed means that, after a room switch, everyone in the new room counts
        // as already present rather than as freshly joined or freshly ready.
        remember(snapshot, same);
    }

    /** Forgets departed members and notices who just came in or just readied. */
    private void remember(EmberThroneLobbySnapshotPacket snapshot, boolean warmed) {
        EmberThroneLobbySnapshotPacket.OwnRoomView room = snapshot.ownRoom();
        if (room == null) {
            joinedAt.clear();
            readyAt.clear();
            lastReady.clear();
            return;
        }
        long now = Util.m_137550_();
        List<UUID> members = new ArrayList<>();
        for (EmberThroneLobbySnapshotPacket.MemberView member : room.members()) {
            members.add(member.id());
            // Members already present when the page opens get no slide-in.
            joinedAt.computeIfAbsent(member.id(), id -> warmed ? now : 0L);
            // put returns the previous flag, which is null the first time a member is seen; that
            // case counts as not ready before.
            Boolean was = lastReady.put(member.id(), member.ready());
            if (warmed && member.ready() && (was == null || !was)) {
                readyAt.put(member.id(), now);
            }
        }
        // retainAll drops entries for departed members, so a member who leaves and comes back
        // later slides in again.
        joinedAt.keySet().retainAll(members);
        lastReady.keySet().retainAll(members);
        readyAt.keySet().retainAll(members);
    }

    /**
     * Read access to the snapshot currently on display.
     */
    public EmberThroneLobbySnapshotPacket snapshot() {
        return snapshot;
    }

    /**
     * Only the left button (0) is handled; the click is converted to design units and
     * buttons.click decides which registered region, if any, receives it, and its result is
     * returned.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) return false;
        return buttons.click(canvas.x(mouseX), canvas.y(mouseY));
    }

    /**
     * The wheel applies to one list depending on the page. While browsing, it scrolls the room
     * list when the pointer is left of listRight and within listTop..listBottom. In the war room,
     * it scrolls the invite list when the pointer is right of listRight and within the invite
     * bounds. A positive delta lowers the target, so the list moves back toward its top. Targets
     * may leave the valid range here; the next render clamps them. Returns true only when the
     * event was used.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        float x = canvas.x(mouseX);
        float y = canvas.y(mouseY);
        if (snapshot.ownRoom() == null) {
            if (x < listRight && y >= listTop && y <= listBottom) {
                // One notch moves one card pitch: a delta of 1.0 lowers the target by 52 units,
                // and a delta of -2.0 raises it by 104.
                roomScrollTarget -= (float) delta * (CARD_H + CARD_GAP);
                return true;
            }
            return false;
        }
        if (x >= listRight && y >= inviteTop && y <= inviteBottom) {
            // One notch moves one invite row of 26 units.
            inviteScrollTarget -= (float) delta * INVITE_ROW;
            return true;
        }
        return false;
    }

    /** Plays the click (unless muted) and sends the action to the host. */
    private void act(EmberThroneRoomAction action, UUID subject) {
        if (!host.muted()) {
            // The sound is a UI click at pitch 1.0, while arming a confirm uses pitch 0.7 so the
            // two are told apart.
            minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
        }
        armedId = null;
        host.send(action, subject);
    }

    /**
     * Destructive actions ask twice: the first press arms the button, a second
     * press within {@link #CONFIRM_MS} sends the action.
     */
    private void confirm(String id, EmberThroneRoomAction action) {
        long now = Util.m_137550_();
        if (id.equals(armedId) && now - armedAt < CONFIRM_MS) {
            act(action, null);
            return;
        }
        if (!host.muted()) {
            minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 0.7F));
        }
        armedId = id;
        armedAt = now;
    }

    /**
     * True while id is the armed button and the confirm window has not run out; drives the
     * "confirm" label and the pulsing outline, and expires without any click.
     */
    private boolean armed(String id) {
        return id.equals(armedId) && Util.m_137550_() - armedAt < CONFIRM_MS;
    }

    /**
     * Draws one frame; the order matters. The canvas is laid out from the window size first,
     * because canvas.x and canvas.y are only valid after that. Regions are opened with the mouse
     * already in design units, so hover values are ready for the widgets drawn in this frame. All
     * drawing happens between canvas push and pop, and the tooltip comes after pop so it uses raw
     * screen coordinates.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        canvas.layout(
                minecraft.m_91268_(),
                minecraft.m_91268_().m_85445_(),
                minecraft.m_91268_().m_85446_());
        buttons.begin(canvas.x(mouseX), canvas.y(mouseY));
        // Each frame closes 30% of the gap: with the target 52 units away, the offsets after
        // successive frames are 15.6, 26.5, 34.2 and so on toward 52, so the speed depends on the
        // frame rate.
        roomScroll += (roomScrollTarget - roomScroll) * 0.3f;
        inviteScroll += (inviteScrollTarget - inviteScroll) * 0.3f;

        canvas.push(graphics);
        backdrop(graphics);
        header(graphics);
        // With no own room the viewer browses rooms; otherwise the war room for that room is
        // drawn.
        if (snapshot.ownRoom() == null) {
            musterBoard(graphics);
        } else {
            warRoom(graphics, snapshot.ownRoom());
        }
        canvas.pop(graphics);

        // Regions are closed before the tooltip is looked up, so the tooltip comes from this
        // frame's regions.
        buttons.end();
        tooltip(graphics, mouseX, mouseY);
    }

    /** Draws the hovered region's tooltip above everything else. */
    private void tooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        WarpButtons.Region hovered = buttons.hovered();
        if (hovered == null || hovered.tooltip().isEmpty()) return;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0f, 0f, 3000f);
        graphics.m_280666_(font, hovered.tooltip(), mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    /* ---------------------------------------------- layout in design units */

    private float W() { return canvas.width; }

    /**
     * Design-space height from the canvas; with W() it anchors the right and bottom edges of every
     * layout.
     */
    private float H() { return canvas.height; }

    /** The bottom of the content area, just above the footer. */
    private float contentBottom() { return H() - FOOTER_H - CARD_GAP; }

    /** Where the right-hand board starts; its right edge is {@link #W()} - M. */
    private float sideX() { return W() - M - SIDE_W; }

    /** Eased entrance progress since the page opened, staggered per element. */
    private float appear(int index) {
        float t = (Util.m_137550_() - pageOpenedAt) / 1000f - index * 0.045f;
        return WarpDraw.easeOut(t / 0.32f);
    }

    /* ------------------------------------------------------- the page chrome */

    /** Dark fill, three faint light shafts, a warm glow from below and rising embers. */
    private void backdrop(GuiGraphics graphics) {
        float x0 = canvas.screenLeft;
        float x1 = canvas.screenRight;
        float y0 = canvas.screenTop;
        float y1 = canvas.screenBottom;
        float t = PartyNameplate.time();

        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 0, 0, 0, 0, 0x0E0A0B, 0.93f, 0x1A0E0B, 0.96f);
        // Light shafts in the three legion colours.
        int[] accents = {0xE59A37, 0xB8C8EE, 0xB487DC};
        for (int i = 0; i < 3; i++) {
            // The shafts stand at 62%, 75% and 88% of the design width; each is a five-point shape
            // 32 units wide that hangs from the top to 62% of the height with a notch at 56%, and
            // its lower points sway by a time-based term of up to 1.5 units.
            float rx = W() * (0.62f + i * 0.13f);
            float drift = Mth.m_14031_(t * 0.3f + i * 1.7f) * 1.5f;
            float[] qx = {rx - 16f, rx + 16f, rx + 16f + drift, rx + drift, rx - 16f + drift};
            float[] qy = {y0, y0, H() * 0.62f, H() * 0.56f, H() * 0.62f};
            WarpDraw.fillPath(p, qx, qy, 5, y0, H() * 0.62f,
                    accents[i], 0, accents[i], 0.025f);
        }
        WarpDraw.end(p);

        HudPainter glow = WarpDraw.paint(graphics, canvas, true);
        glow.glow(W() * 0.5f, y1 + 30f, (x1 - x0) * 0.7f, 140f, EMBER, 0.12f, 0f);

        // Rising embers; period and position are hashed per particle.
        for (int i = 0; i < 26; i++) {
            float seed = WarpDraw.hash(i * 17 + 3);
            float speed = WarpDraw.hash(i * 29 + 11);
            float rise = 7f + speed * 6f;
            float age = PartyNameplate.frac(t / rise + seed);
            float sway = Mth.m_14031_(t * 0.2f + i) * 0.02f;
            float spawn = PartyNameplate.frac(speed * 3.7f + sway);
            float ex = x0 + (x1 - x0) * spawn;
            float ey = y1 - age * (y1 - y0) * (0.6f + seed * 0.5f);
            float life = Mth.m_14031_(age * 3.1415927f) * (0.18f + seed * 0.22f);
            glow.softDisc(ex, ey, 0.3f, 1.1f + speed * 0.9f,
                    i % 5 == 0 ? PALE_GOLD : EMBER, life);
        }
        WarpDraw.end(glow);
    }

    /** Sigil, title, subtitle, the three-colour rule and the room summary on the right. */
    private void header(GuiGraphics graphics) {
        float t = PartyNameplate.time();

        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        EmberInsigniaStyle.INSTANCE.sigil(p, null, 3, 27f, 29f, 12.0f, t, 7, 1f);
        float ry = 50f;
        float rx0 = M;
        float rx1 = W() - M;
        float segment = (rx1 - rx0) / 3f;
        int[] halves = {0xC3473F, 0xBFC8D8, 0x7D66C4};
        for (int i = 0; i < 3; i++) {
            float a = rx0 + segment * i + (i == 0 ? 0f : 3f);
            float b = rx0 + segment * (i + 1) - (i == 2 ? 0f : 3f);
            p.rectH(a, ry - 0.5f, b, ry + 0.5f,
                    halves[i], i == 0 ? 0.15f : 0.65f, halves[i], i == 2 ? 0.15f : 0.65f);
        }
        p.diamond(rx0 + segment, ry, 1.8f, 1.8f, 0, GOLD, 0.9f);
        p.diamond(rx0 + segment * 2f, ry, 1.8f, 1.8f, 0, GOLD, 0.9f);
        WarpDraw.end(p);

        HudPainter glow = WarpDraw.paint(graphics, canvas, true);
        EmberInsigniaStyle.INSTANCE.sigil(null, glow, 3, 27f, 29f, 12.0f, t, 7, 1f);
        WarpDraw.end(glow);

        WarpDraw.bold(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_throne.title"),
                M + 32f, 14f, 1.5f, WarpDraw.argb(PALE_GOLD, 1f), true, 0);
        WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_throne.subtitle"),
                M + 32f, 32f, 0.85f, WarpDraw.argb(MUTED, 1f), false, 0);

        // Room counts while browsing, the party leader once inside a room.
        EmberThroneLobbySnapshotPacket.OwnRoomView own = snapshot.ownRoom();
        Component status;
        // While browsing, rooms in PREPARING count as gathering and rooms in every other state as
        // standing, so the two numbers always add up to the size of the room list.
        if (own == null) {
            int gathering = 0;
            int standing = 0;
            for (EmberThroneLobbySnapshotPacket.RoomView room : snapshot.rooms()) {
                if (room.state() == EmberThroneRoomState.PREPARING) gathering++;
                else standing++;
            }
            status = Component.m_237110_("gui.fantasyweapons.ember_lobby.header.rooms", gathering, standing);
        } else {
            // The leader is the first member whose owner flag is set; with none, "?" is shown
            // instead of a name.
            EmberThroneLobbySnapshotPacket.MemberView leader = own.members().stream()
                    .filter(EmberThroneLobbySnapshotPacket.MemberView::owner).findFirst().orElse(null);
            status = Component.m_237110_("gui.fantasyweapons.ember_lobby.header.party",
                    leader == null ? "?" : leader.name());
        }
        WarpDraw.right(graphics, font, status, W() - M, 30f, 0.85f, WarpDraw.argb(MUTED, 1f), false, 0);
    }

    /* ------------------------------------------------------------ left board */

    /** The room list, with the viewer's plate panel on the right. */
    private void musterBoard(GuiGraphics graphics) {
        float x0 = M;
        float x1 = sideX() - 10f;
        listRight = x1;
        float y0 = CONTENT_TOP;
        float y1 = contentBottom();

        panel(graphics, x0, y0, x1, y1);

        // Rooms the viewer is invited to come first.
        List<EmberThroneLobbySnapshotPacket.RoomView> rooms = new ArrayList<>();
        for (EmberThroneLobbySnapshotPacket.RoomView room : snapshot.rooms()) {
            if (room.invited()) rooms.add(room);
        }
        for (EmberThroneLobbySnapshotPacket.RoomView room : snapshot.rooms()) {
            if (!room.invited()) rooms.add(room);
        }
        if (joinableOnly) {
            // The filter only hides cards; the scroll target is reset to the top when the toggle
            // changes, not here.
            rooms.removeIf(room -> !room.joinable());
        }

        sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.ember_throne.available"), x0 + 10f, y0 + 9f);
        float pillX = x0 + 18f + WarpDraw.width(font, Component.m_237115_("gui.fantasyweapons.ember_throne.available"), 0.9f) + 6f;
        pill(graphics, Component.m_237110_("gui.fantasyweapons.ember_lobby.count", rooms.size()),
                pillX, y0 + 7.5f, 0x2E2426, 0x4A3A36, MUTED);
        filterToggle(graphics, x1 - 10f, y0 + 7f);

        listTop = y0 + 24f;
        listBottom = y1 - CARD_GAP;
        float viewport = listBottom - listTop;
        // The list height is the sum of card pitches minus the trailing gap. Example: 5 rooms give
        // 5 * 52 - 6 = 254 units; with listTop 84 and listBottom 308 the viewport is 224, so the
        // range is 30. With fewer rooms the range is 0 and nothing scrolls.
        float content = rooms.size() * (CARD_H + CARD_GAP) - CARD_GAP;
        float range = Math.max(0f, content - viewport);
        // Both the target and the current offset are clamped, so a shrinking list or a large wheel
        // move cannot leave the list scrolled past its end.
        roomScrollTarget = Mth.m_14036_(roomScrollTarget, 0f, range);
        roomScroll = Mth.m_14036_(roomScroll, 0f, range);

        if (rooms.isEmpty()) {
            emptyBoard(graphics, (x0 + x1) * 0.5f, (listTop + listBottom) * 0.5f);
        } else {
            // The clip reaches 4 units above listTop so the invited tag, drawn 3 units above a
            // card, still shows on the first card.
            canvas.scissor(graphics, x0 + 1f, listTop - 4f, x1 - 1f, listBottom);
            float top = listTop - roomScroll;
            for (int i = 0; i < rooms.size(); i++) {
                float cy0 = top + i * (CARD_H + CARD_GAP);
                // Cards wholly outside the clip are skipped; they register no hit region either.
                if (cy0 > listBottom || cy0 + CARD_H < listTop - 4f) continue;
                // Cards enter from 18 units to the right and close that offset as appear(i) grows.
                float slide = (1f - appear(i)) * 18f;
                roomCard(graphics, rooms.get(i), x0 + 10f + slide, cy0,
                        x1 - (range > 0 ? 16f : 10f) + slide, cy0 + CARD_H);
            }
            // Ends the clipping opened by canvas.scissor above, before the scrollbar and the right
            // board are drawn.
            graphics.m_280618_();
            if (range > 0) {
                scrollbar(graphics, x1 - 9f, listTop, listBottom, roomScroll, range, viewport);
            }
        }

        profilePanel(graphics, sideX(), y0, W() - M, y1);
        musterFooter(graphics);
    }

    /** The "joinable only" checkbox. */
    private void filterToggle(GuiGraphics graphics, float right, float y) {
        Component label = Component.m_237115_("gui.fantasyweapons.ember_lobby.filter_joinable");
        float width = WarpDraw.width(font, label, 0.8f) + 18f;
        float x0 = right - width;
        String id = "filter";
        buttons.add(id, x0, y - 1f, right, y + 11f, () -> {
            joinableOnly = !joinableOnly;
            roomScrollTarget = 0f;
        });
        float hover = buttons.hover(id);
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(p, x0, y + 1f, x0 + 9f, y + 10f, 1.5f, 0x1A1416, 1f);
        WarpDraw.roundedOutline(p, x0, y + 1f, x0 + 9f, y + 10f, 1.5f, 0.8f,
                WarpDraw.mix(joinableOnly ? GOLD : 0x5A4A46, PALE_GOLD, hover * 0.4f), 1f);
        if (joinableOnly) {
            p.line(x0 + 2.2f, y + 5.6f, x0 + 4.0f, y + 7.6f, 1.1f, PALE_GOLD, 1f);
            p.line(x0 + 4.0f, y + 7.6f, x0 + 7.2f, y + 3.2f, 1.1f, PALE_GOLD, 1f);
        }
        WarpDraw.end(p);
        WarpDraw.text(graphics, font, label, x0 + 13f, y + 2.2f, 0.8f,
                WarpDraw.argb(WarpDraw.mix(MUTED, TEXT, hover), 1f), false, 0);
    }

    /** Shown when there are no rooms: a small tower with a flickering light and a hint. */
    private void emptyBoard(GuiGraphics graphics, float cx, float cy) {
        float t = PartyNameplate.time();

        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        // Ground line fading out to both sides.
        p.rectH(cx - 70f, cy + 6f, cx + 70f, cy + 6.8f, 0x4A3A36, 0f, 0x4A3A36, 0f);
        p.rectH(cx - 70f, cy + 6f, cx, cy + 6.8f, 0x4A3A36, 0f, 0x4A3A36, 0.8f);
        p.rectH(cx, cy + 6f, cx + 70f, cy + 6.8f, 0x4A3A36, 0.8f, 0x4A3A36, 0f);

        // Tower body, parapet, battlements and door.
        float hillTop = cy - 24f;
        float[] mx = {cx - 7f, cx + 7f, cx + 10f, cx - 10f};
        float[] my = {hillTop, hillTop, cy + 6f, cy + 6f};
        WarpDraw.fillPath(p, mx, my, 4, hillTop, cy + 6f,
                0x3A302E, 1f, 0x221C1C, 1f);
        p.rect(cx - 9.5f, cy - 27.5f, cx + 9.5f, hillTop, 0x4A3E3A, 1f);
        for (int band = 0; band < 4; band++) {
            p.rect(cx - 9.5f + band * 5.5f, cy - 30f,
                    cx - 6.5f + band * 5.5f, cy - 27.5f, 0x4A3E3A, 1f);
        }
        p.rect(cx - 2f, cy - 2f, cx + 2f, cy + 6f, 0x110D0D, 1f);
        WarpDraw.end(p);
        HudPainter glow = WarpDraw.paint(graphics, canvas, true);
        float beat = 0.5f + 0.5f * Mth.m_14031_(t * 1.3f);
        glow.softDisc(cx, cy - 31f, 0.4f, 5f, EMBER, 0.25f + 0.2f * beat);
        glow.disc(cx + 0.5f, cy - 30.5f, 0.6f, 0xE07A45, 0.45f + 0.25f * beat);
        WarpDraw.end(glow);

        WarpDraw.centered(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_throne.empty"),
                cx, cy + 16f, 1f, WarpDraw.argb(TEXT, 0.85f), false, 0);
        WarpDraw.centered(graphics, font, Component.m_237115_(snapshot.canCreate()
                        ? "gui.fantasyweapons.ember_lobby.empty_hint"
                        : "gui.fantasyweapons.ember_lobby.empty_hint_no_banner"),
                cx, cy + 29f, 0.8f, WarpDraw.argb(MUTED, 1f), false, 0);
    }

    /**
     * Registers the card region first and reads its hover, so the card, the rim and the Join
     * button all react to the same region; the Join button has no region of its own. A joinable
     * card sends JOIN with the room id and has no tooltip. Any other card gets a no-op action, a
     * tooltip with the blocked reason, and hover scaled to 35%.
     */
    private void roomCard(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.RoomView room,
                          float x0, float y0, float x1, float y1) {
        String id = "room:" + room.id();
        // Only the part of the card inside the visible list takes clicks.
        float hitTop = Math.max(y0, listTop - 4f);
        float hitBottom = Math.min(y1, listBottom);
        if (hitBottom > hitTop) {
            buttons.add(id, x0, hitTop, x1, hitBottom,
                    room.joinable() ? () -> act(EmberThroneRoomAction.JOIN, room.id()) : () -> {},
                    room.joinable() ? List.of() : List.of(blockedReason(room)));
        }
        float hover = room.joinable() ? buttons.hover(id) : buttons.hover(id) * 0.35f;
        boolean hasBanner = !room.selectedBanner().isBlank();
        // Cards without a banner use a neutral stripe and draw the banner frame at 0.4 alpha
        // instead of 0.9.
        int legion = hasBanner ? legionColor(room.selectedBanner()) : 0x5A4A46;

        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        int top = WarpDraw.mix(0x211B1C, legion, 0.05f + hover * 0.04f);
        WarpDraw.roundedRect(paper, x0, y0, x1, y1, 3f, 3f, 3f, 3f, top, 0.97f, 0x161213, 0.97f);
        // Invited rooms always get a gold rim; other rims blend from dark to warm with hover.
        int rim = room.invited() ? GOLD : WarpDraw.mix(0x3E3230, 0x8A6A50, hover);
        WarpDraw.roundedOutline(paper, x0, y0, x1, y1, 3f, 0.8f, rim, 1f);
        // Legion stripe along the left edge.
        WarpDraw.roundedRect(paper, x0, y0, x0 + 3f, y1, 3f, 0f, 0f, 3f, legion, 1f, legion, 1f);
        float by0 = y0 + 6f;
        float by1 = y1 - 6f;
        paper.rect(x0 + 9f, by0, x0 + 33f, by1, 0x100C0D, 1f);
        WarpDraw.closedStroke(paper, new float[]{x0 + 9f, x0 + 33f, x0 + 33f, x0 + 9f},
                new float[]{by0, by0, by1, by1}, 4, 0.7f, legion, hasBanner ? 0.9f : 0.4f);
        WarpDraw.end(paper);

        // The nameplate width follows the card width minus 178, clamped to 190..270. Examples: a
        // 400-unit card gives 222, a 300-unit card gives 190, and a 500-unit card gives 270. The
        // state column starts 12 units after the plate.
        float plateW = Mth.m_14036_(x1 - x0 - 178f, 190f, 270f);
        float plateX1 = x0 + 40f + plateW;
        if (hasBanner) {
            WarpDraw.item(graphics, bannerIcon(room.selectedBanner()), x0 + 21f, (y0 + y1) * 0.5f, 18f, 0f);
        }
        PartyNameplate.draw(graphics, font, canvas,
                new PartyNameplate.Spec(room.ownerId(), room.ownerName(), Component.m_237119_(),
                        room.ownerPlate(), true),
                x0 + 40f, y0 + 8f, plateX1, y1 - 8f, hover);

        float col = plateX1 + 12f;
        int stateColor = stateColor(room.state());
        // The state dot has its expanding ring only while the room is PREPARING.
        statusDot(graphics, col + 2.5f, y0 + 10.5f, stateColor, room.state() == EmberThroneRoomState.PREPARING);
        Component state = stateName(room.state());
        WarpDraw.text(graphics, font, state, col + 8f, y0 + 6.8f, 0.85f, WarpDraw.argb(stateColor, 1f), false, 0);
        if (room.royalBanner()) {
            pill(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.royal_tag"),
                    col + 12f + WarpDraw.width(font, state, 0.85f), y0 + 5.5f, 0x3A2A12, GOLD, PALE_GOLD);
        }

        // One block per seat, filled for the members already in.
        HudPainter seats = WarpDraw.paint(graphics, canvas, false);
        // One block per seat, 5.5 units apart; blocks below memberCount take the state colour. The
        // count text starts after the last block, so a 4-seat room puts it 22 + 4 units past the
        // column.
        for (int i = 0; i < room.maximumMembers(); i++) {
            float sx = col + i * 5.5f;
            boolean filled = i < room.memberCount();
            seats.rect(sx, y0 + 19f, sx + 3.8f, y0 + 27f, filled ? stateColor : 0x2E2628, 1f);
        }
        WarpDraw.end(seats);
        WarpDraw.text(graphics, font,
                Component.m_237110_("gui.fantasyweapons.ember_throne.members", room.memberCount(), room.maximumMembers()),
                col + room.maximumMembers() * 5.5f + 4f, y0 + 20.2f, 0.72f, WarpDraw.argb(TEXT, 0.85f), false, 0);
        // Room age in minutes (1200 ticks each).
        long ageTicks = Math.max(0L, snapshot.serverGameTime() - room.createdAt());
        WarpDraw.text(graphics, font,
                Component.m_237110_("gui.fantasyweapons.ember_lobby.room_meta",
                        accessName(room.access()), Math.max(0L, ageTicks / 1200L)),
                col, y0 + 32.5f, 0.72f, WarpDraw.argb(MUTED, 1f), false, 0);

        float bx1 = x1 - 8f;
        float bx0 = bx1 - 44f;
        float cy = (y0 + y1) * 0.5f;
        // The button is 44 units wide and ends 8 units before the card's right edge; non-joinable
        // cards show their reason there as dim right-aligned text instead.
        if (room.joinable()) {
            drawButton(graphics, bx0, cy - 10f, bx1, cy + 10f,
                    Component.m_237115_("gui.fantasyweapons.ember_throne.join"), Kind.PRIMARY, true, hover, false);
        } else {
            WarpDraw.right(graphics, font, blockedReason(room), bx1, cy - 3.5f, 0.8f,
                    WarpDraw.argb(DIM, 1f), false, 0);
        }
        if (room.invited()) {
            pill(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.invited_tag"),
                    x0 + 6f, y0 - 3f, 0x4A3413, GOLD, PALE_GOLD);
        }
    }

    /** Why a room cannot be joined, for the card's label and tooltip. */
    private Component blockedReason(EmberThroneLobbySnapshotPacket.RoomView room) {
        if (room.member()) return Component.m_237115_("gui.fantasyweapons.ember_lobby.your_party");
        if (room.state() != EmberThroneRoomState.PREPARING) return stateName(room.state());
        if (room.memberCount() >= room.maximumMembers()) return Component.m_237115_("gui.fantasyweapons.ember_lobby.full");
        if (room.access() == EmberThroneRoomAccess.PUBLIC) return Component.m_237115_("gui.fantasyweapons.ember_lobby.need_banner");
        return accessName(room.access());
    }

    /* ----------------------------------------------------------- right board */

    /** The viewer's nameplate, their Ember Throne stats, the tier ladder and a legend. */
    private void profilePanel(GuiGraphics graphics, float x0, float y0, float x1, float y1) {
        panel(graphics, x0, y0, x1, y1);

        PartyInsignia medal = snapshot.viewerPlate().find("ember_throne");
        int clears = medal == null ? 0 : medal.clears();
        int malice = medal == null ? 0 : Math.min(3, medal.bestDifficulty());
        boolean solo = medal != null && medal.solo();
        EmberNameplateTier tier = EmberNameplateTier.fromRank(medal == null ? 0 : medal.rank());

        sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.my_plate"), x0 + 10f, y0 + 9f);

        float px0 = x0 + 10f;
        float px1 = x1 - 10f;
        PartyNameplate.Spec self = new PartyNameplate.Spec(host.viewerId(), host.viewerName(),
                Component.m_237119_(), snapshot.viewerPlate(), true);
        float plateY0 = y0 + 26f;
        float plateY1 = y0 + 74f;
        // The region covers the same rectangle as the nameplate, so hovering it shows the
        // nameplate's own tooltip.
        plateRegion("plate:self", self, px0, plateY0, px1, plateY1);
        PartyNameplate.draw(graphics, font, canvas, self, px0, plateY0, px1, plateY1, 0f);

        // Three stat boxes: clears, best malice, solo.
        float boxY = y0 + 84f;
        // Three equal cells across the plate width, with 2-unit gaps between them and none at the
        // outer edges.
        float cell = (px1 - px0) / 3f;
        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        for (int i = 0; i < 3; i++) {
            float bx0 = px0 + cell * i + (i == 0 ? 0f : 2f);
            float bx1 = px0 + cell * (i + 1) - (i == 2 ? 0f : 2f);
            WarpDraw.roundedRect(paper, bx0, boxY, bx1, boxY + 30f, 2f, 0x221B1D, 1f);
        }
        // One lit drop per malice level reached.
        float malX = px0 + cell * 1.5f;
        // Three drops sit 7 units apart around the middle cell; the first malice drops are lit and
        // the rest dark, and with malice 0 no drops are drawn, a dash stands instead.
        if (malice > 0) {
            for (int i = 0; i < 3; i++) {
                float dx = malX + (i - 1) * 7f;
                int water = i < malice ? 0xC0453A : 0x3A2E2E;
                paper.tri(dx, boxY + 6.5f, i < malice ? 0xD8826E : water, 1f,
                        dx + 2.3f, boxY + 12f, water, 1f, dx - 2.3f, boxY + 12f, water, 1f);
                paper.disc(dx, boxY + 12.3f, 2.3f, water, 1f);
            }
        }
        // The solo mark sits in the third cell; without solo that cell gets a dash.
        if (solo) {
            float ex = px0 + cell * 2.5f;
            paper.line(ex, boxY + 4f, ex, boxY + 14f, 1f, 0xBFC6D2, 1f);
            paper.line(ex - 2.8f, boxY + 11.5f, ex + 2.8f, boxY + 11.5f, 0.9f, 0xBFC6D2, 1f);
            paper.disc(ex, boxY + 15f, 0.9f, 0xBFC6D2, 1f);
        }
        WarpDraw.end(paper);
        WarpDraw.centered(graphics, font, Component.m_237113_(String.valueOf(clears)),
                px0 + cell * 0.5f, boxY + 5f, 1.2f, WarpDraw.argb(PALE_GOLD, 1f), false, 0);
        // A dash where there is nothing to show.
        if (malice <= 0) {
            WarpDraw.centered(graphics, font, Component.m_237113_("—"),
                    malX, boxY + 5f, 1.2f, WarpDraw.argb(DIM, 1f), false, 0);
        }
        if (!solo) {
            WarpDraw.centered(graphics, font, Component.m_237113_("—"),
                    px0 + cell * 2.5f, boxY + 5f, 1.2f, WarpDraw.argb(DIM, 1f), false, 0);
        }
        String[] keys = {"clears", "malice", "solo"};
        for (int i = 0; i < 3; i++) {
            float cx = px0 + cell * (i + 0.5f);
            WarpDraw.centered(graphics, font, Component.m_237115_(
                            "gui.fantasyweapons.ember_lobby.stat." + keys[i]),
                    cx, boxY + 20f, 0.72f, WarpDraw.argb(MUTED, 1f), false, 0);
        }

        float ladderY = boxY + 54f;
        sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.ladder"), px0, boxY + 38f);
        ladder(graphics, tier, px0 + 6f, px1 - 6f, ladderY);

        // Progress toward the next tier, or a note once the top is reached.
        float barY = ladderY + 20f;
        Component distance;
        float fill;
        // Progress has three cases. PLAIN gets a note and no bar. A tier whose next() is null gets
        // a full bar and the "max" note. Otherwise the fill is the share of the gap between this
        // tier's and the next tier's required clears. Example: tier needs 5, next needs 15, clears
        // 9: fill 4 / 10 = 0.4 and 6 clears still to go.
        EmberNameplateTier above = tier.next();
        if (tier == EmberNameplateTier.PLAIN) {
            distance = Component.m_237115_("gui.fantasyweapons.ember_lobby.progress.plain");
            fill = 0f;
        } else if (above == null) {
            distance = Component.m_237115_("gui.fantasyweapons.ember_lobby.progress.max");
            fill = 1f;
        } else {
            int have = clears - tier.requiredClears();
            int need = above.requiredClears() - tier.requiredClears();
            // Math.max(1, need) keeps the division finite even if two tiers share a requirement,
            // and the clamp keeps the bar within its track.
            fill = Mth.m_14036_((float) have / Math.max(1, need), 0f, 1f);
            distance = Component.m_237110_("gui.fantasyweapons.ember_lobby.progress.next",
                    Component.m_237115_(above.translationKey()), above.requiredClears() - clears);
        }
        // The bar is skipped for PLAIN; when drawn, the text below moves down by 8 units.
        if (tier != EmberNameplateTier.PLAIN) {
            HudPainter bar = WarpDraw.paint(graphics, canvas, false);
            WarpDraw.roundedRect(bar, px0, barY, px1, barY + 3f, 1.5f, 0x0E0B0C, 1f);
            if (fill > 0f) {
                WarpDraw.roundedRect(bar, px0, barY, px0 + (px1 - px0) * fill, barY + 3f, 1.5f,
                        1.5f, 1.5f, 1.5f, 0xC0915E, 1f, 0x9A6E42, 1f);
            }
            WarpDraw.end(bar);
            barY += 8f;
        }
        WarpDraw.paragraph(graphics, font, distance, px0, barY, px1 - px0, 0.8f, 9f,
                WarpDraw.argb(tier == EmberNameplateTier.PLAIN ? MUTED : TEXT, 1f), 3, false, 0);
        // The legend is anchored 50 units above the panel bottom, not below the progress text, so
        // long progress text can reach into it.
        legend(graphics, px0, px1, y1 - 50f);
    }

    /** Explains the clears chip, the malice drops and the solo mark on the nameplate. */
    private void legend(GuiGraphics graphics,
            float px0,
            float px1,
            float y) {
        sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.legend"), px0, y);
        float lineY = y + 14f;
        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        Component tally = Component.m_237110_("gui.fantasyweapons.party_plate.clears", "N");
        float tallyW = WarpDraw.width(font, tally, 0.75f) + 7f;
        WarpDraw.roundedRect(paper, px0 + 2f, lineY, px0 + 2f + tallyW, lineY + 8.5f, 1.5f,
                WarpDraw.mix(0x221B1C, 0x9A6E42, 0.18f), 0.95f);
        WarpDraw.roundedOutline(paper, px0 + 2f, lineY, px0 + 2f + tallyW, lineY + 8.5f, 1.5f, 0.6f, 0x9A6E42, 0.8f);
        PartyNameplate.accolades(paper, new PartyInsignia("ember_throne", 0, 1, 3, false), px0 + 4f, lineY + 15.5f);
        PartyNameplate.accolades(paper, new PartyInsignia("ember_throne", 0, 1, 0, true), px0 + 4f, lineY + 27.5f);
        WarpDraw.end(paper);
        WarpDraw.text(graphics, font, tally, px0 + 5.5f, lineY + 1.8f, 0.75f, WarpDraw.argb(0xE8DCC8, 1f), false, 0);
        String[] keys = {"clears", "malice", "solo"};
        for (int i = 0; i < 3; i++) {
            WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_lobby.legend." + keys[i]),
                    px0 + 30f, lineY + 1.6f + i * 12.0f, 0.75f, WarpDraw.argb(MUTED, 1f), false, 0);
        }
    }

    /** Every tier above PLAIN as a mark on a line, reached ones lit, each with a tooltip. */
    private void ladder(GuiGraphics graphics, EmberNameplateTier current, float x0, float x1, float ly) {
        EmberNameplateTier[] tiers = EmberNameplateTier.values();
        // The first tier gets no mark.
        int marks = tiers.length - 1;
        // The marks span the width edge to edge: step is the width over one less than the number
        // of marks, so the first mark sits on x0 and the last on x1.
        float step = (x1 - x0) / (marks - 1);
        float t = PartyNameplate.time();

        HudPainter line = WarpDraw.paint(graphics, canvas, false);
        line.line(x0, ly, x1, ly, 0.8f, 0x3E3230, 1f);
        // The lit part of the line runs to x0 + step * (rank - 1); example: rank 3 stops at the
        // third mark, and rank 1 or below draws no lit part.
        if (current.rank() > 1) {
            line.line(x0, ly, x0 + step * (current.rank() - 1), ly, 0.9f, 0x9A6E42, 1f);
        }
        for (int i = 0; i < marks; i++) {
            EmberNameplateTier mark = tiers[i + 1];
            float mx = x0 + step * i;
            boolean reached = current.rank() >= mark.rank();
            if (reached) {
                EmberInsigniaStyle.INSTANCE.sigil(line, null, mark.rank(), mx, ly, 7f, t, i * 13, 1f);
            } else {
                line.diamond(mx, ly, 5.2f, 7f, 0, 0x1C1618, 1f);
                WarpDraw.closedStroke(line, new float[]{mx, mx + 5.2f, mx, mx - 5.2f},
                        new float[]{ly - 7f, ly, ly + 7f, ly}, 4, 0.7f, 0x4A3E3C, 1f);
            }

            // The tooltip has three lines: the tier name in gold when reached and grey otherwise,
            // the requirement (the EMBER tier uses the ornament wording), and a description key
            // built from the tier id.
            List<Component> tip = List.of(
                    Component.m_237115_(mark.translationKey()).m_130940_(reached ? ChatFormatting.GOLD : ChatFormatting.GRAY),
                    Component.m_237110_(mark == EmberNameplateTier.EMBER
                            ? "gui.fantasyweapons.ember_lobby.ladder.ornament"
                            : "gui.fantasyweapons.ember_lobby.ladder.clears", mark.requiredClears())
                            .m_130940_(ChatFormatting.GRAY),
                    Component.m_237115_("gui.fantasyweapons.ember_plate.tier." + mark.id() + ".desc")
                            .m_130940_(ChatFormatting.DARK_GRAY));
            buttons.add("ladder:" + mark.id(), mx - 9f, ly - 10f, mx + 9f, ly + 10f, () -> {}, tip);
        }
        WarpDraw.end(line);

        // Reached marks glow; the current one brightest, with a ring.
        HudPainter flame = WarpDraw.paint(graphics, canvas, true);
        for (int i = 0; i < marks; i++) {
            EmberNameplateTier mark = tiers[i + 1];
            if (current.rank() < mark.rank()) continue;
            float mx = x0 + step * i;
            // The current mark glows at full strength with a ring of radius 10.5; other reached
            // marks glow at half strength. The i * 13 argument differs per mark.
            EmberInsigniaStyle.INSTANCE.sigil(null, flame, mark.rank(), mx, ly, 7f, t, i * 13,
                    mark == current ? 1f : 0.5f);
            if (mark == current) {
                flame.circle(mx, ly, 10.5f, 0.5f, PALE_GOLD, 0.35f);
            }
        }
        WarpDraw.end(flame);
    }

    /** Footer buttons while browsing rooms. */
    private void musterFooter(GuiGraphics graphics) {
        float y0 = H() - FOOTER_H + 4f;
        float y1 = y0 + 24f;
        footerRule(graphics, y0 - 6f);

        if (snapshot.visitingThrone()) {
            button(graphics, "leave_throne", W() - M - 140f, y0, W() - M, y1,
                    Component.m_237115_("gui.fantasyweapons.ember_epilogue.leave"),
                    Kind.PRIMARY, true, () -> act(EmberThroneRoomAction.LEAVE_THRONE, null), List.of());
            return;
        }

        // The glyph spins for 700 ms after a press; refreshedAt is set in the click action before
        // the action is sent.
        boolean turning = Util.m_137550_() - refreshedAt < 700L;
        button(graphics, "refresh", M, y0, M + 104f, y1,
                Component.m_237115_("gui.fantasyweapons.refresh"), Kind.SECONDARY, true, () -> {
                    refreshedAt = Util.m_137550_();
                    act(EmberThroneRoomAction.REFRESH, null);
                }, List.of());
        refreshGlyph(graphics, M + 14f, (y0 + y1) * 0.5f, turning);

        if (snapshot.canVisitThrone()) {
            button(graphics, "visit", M + 112f, y0, M + 216f, y1,
                    Component.m_237115_("gui.fantasyweapons.ember_epilogue.visit"),
                    Kind.SECONDARY, true, () -> act(EmberThroneRoomAction.VISIT_THRONE, null),
                    List.of(Component.m_237115_("gui.fantasyweapons.ember_epilogue.visit.tooltip")));
        }
        // Create is always shown but is disabled without the right to create: it then gets a no-op
        // action, muted colours and a tooltip that names the banner requirement.
        button(graphics, "create", W() - M - 150f, y0, W() - M, y1,
                Component.m_237115_("gui.fantasyweapons.ember_throne.create"),
                Kind.PRIMARY, snapshot.canCreate(), () -> act(EmberThroneRoomAction.CREATE, null),
                List.of(Component.m_237115_(snapshot.canCreate()
                        ? "gui.fantasyweapons.ember_throne.create.tooltip"
                        : "gui.fantasyweapons.ember_throne.create.requires_banner")));
    }

    /* ----------------------------------------------------------- the war room */

    /** The seat grid, the banner card and the invite or orders panel. */
    private void warRoom(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.OwnRoomView room) {
        UUID viewer = host.viewerId();
        boolean owner = room.ownerId().equals(viewer);
        boolean preparing = room.state() == EmberThroneRoomState.PREPARING;

        float leftX0 = M;
        float leftX1 = sideX() - 10f;
        // listRight is set here too, so the wheel in the war room splits the page at the same x as
        // on the room list.
        listRight = leftX1;
        float y0 = CONTENT_TOP;
        float y1 = contentBottom();

        statusStrip(graphics, room, leftX0, y0, leftX1, y0 + 24f);

        float gridY0 = y0 + 32f;
        // Capacity is the larger of the seat limit and the member count, so every member gets a
        // seat even if the room holds more than its limit.
        int capacity = Math.max(room.maximumMembers(), room.members().size());
        // Two seats per row, rounding up: capacity 5 gives 3 rows, with one empty cell left over.
        int rows = (capacity + 1) / 2;
        float gap = CARD_GAP;
        float cellW = (leftX1 - leftX0 - gap) / 2f;
        // Rows share the height below the strip evenly after the gaps. Example: y1 314 and gridY0
        // 92 with 3 rows give (222 - 12) / 3 = 70 units per seat.
        float cellH = (y1 - gridY0 - gap * (rows - 1)) / rows;

        for (int i = 0; i < capacity; i++) {
            int col = i % 2;
            int row = i / 2;
            float cx0 = leftX0 + col * (cellW + gap);
            float cy0 = gridY0 + row * (cellH + gap);
            // Seats beyond the member list are drawn as empty seats; seat i goes to column i % 2
            // and row i / 2.
            EmberThroneLobbySnapshotPacket.MemberView member = i < room.members().size() ? room.members().get(i) : null;
            float a = appear(i);
            if (member == null) {
                emptySeat(graphics, cx0, cy0, cx0 + cellW, cy0 + cellH, owner && preparing, a);
            } else {
                seat(graphics, room, member, cx0, cy0, cx0 + cellW, cy0 + cellH, owner, a);
            }
        }

        float rightX0 = sideX();
        float rightX1 = W() - M;
        float rightY0 = y0;
        // The banner card returns its bottom edge, and the panel under it starts 8 units lower.
        float flagBottom = bannerCard(graphics, room, owner && preparing, rightX0, rightY0, rightX1);
        float orderTop = flagBottom + 8f;
        if (owner && preparing) {
            invitePanel(graphics, rightX0, orderTop, rightX1, y1);
        } else {
            ordersPanel(graphics, room, owner, rightX0, orderTop, rightX1, y1);
        }
        warFooter(graphics, room, owner);
    }

    /** State, banner, access, royal tag, boss scaling and ready count in one strip. */
    private void statusStrip(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.OwnRoomView room,
                             float x0, float y0, float x1, float y1) {
        panel(graphics, x0, y0, x1, y1);
        float cy = (y0 + y1) * 0.5f;
        int stateColor = stateColor(room.state());
        // The dot breathes while the room is PREPARING or TRANSFERRING.
        statusDot(graphics, x0 + 12f, cy, stateColor, room.state() == EmberThroneRoomState.PREPARING || room.state() == EmberThroneRoomState.TRANSFERRING);
        Component state = stateName(room.state());
        WarpDraw.bold(graphics, font, state, x0 + 19f, cy - 4f, 1f, WarpDraw.argb(stateColor, 1f), false, 0);
        float cursor = x0 + 25f + WarpDraw.width(font, state, 1f);

        if (!room.selectedBanner().isBlank()) {
            cursor += 4f;
            WarpDraw.item(graphics, bannerIcon(room.selectedBanner()), cursor + 6f, cy, 12f, 0f);
            Component banner = Component.m_237110_("gui.fantasyweapons.ember_throne.room_banner",
                    bannerName(room.selectedBanner()));
            WarpDraw.text(graphics, font, banner, cursor + 14f, cy - 3.5f, 0.85f,
                    WarpDraw.argb(legionColor(room.selectedBanner()), 1f), false, 0);
            cursor += 18f + WarpDraw.width(font, banner, 0.85f);
        }

        cursor += 4f;
        float tagW = pill(graphics, accessName(room.access()), cursor, cy - 5f, 0x2A2224, 0x5A4A46, TEXT);
        cursor += tagW + 4f;

        if (room.royalBannerMode()) {
            float royalW = pill(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.royal_tag"),
                    cursor, cy - 5f, 0x3A2A12, GOLD, PALE_GOLD);
            // The royal tag registers a hover region for its two-line tooltip; clicking it does
            // nothing.
            buttons.add("royal", cursor, cy - 6f, cursor + royalW, cy + 6f, () -> {},
                    List.of(Component.m_237115_("gui.fantasyweapons.ember_throne.royal_banner").m_130940_(ChatFormatting.GOLD),
                            Component.m_237115_("gui.fantasyweapons.ember_throne.royal_banner.hint")));
        }

        // Counts only members that are both ready and online, so an offline member who had readied
        // is not counted.
        int present = 0;
        for (EmberThroneLobbySnapshotPacket.MemberView member : room.members()) {
            if (member.ready() && member.online()) present++;
        }
        Component scale = Component.m_237110_("gui.fantasyweapons.ember_lobby.scaling",
                String.format("%.0f%%", room.bossHealthMultiplier() * 100f));
        float cursorX = x1 - 10f;
        WarpDraw.right(graphics, font, scale, cursorX, cy - 3.5f, 0.85f, WarpDraw.argb(MUTED, 1f), false, 0);
        cursorX -= WarpDraw.width(font, scale, 0.85f) + 12f;

        if (room.state() == EmberThroneRoomState.PREPARING) {
            Component ready = Component.m_237110_("gui.fantasyweapons.ember_lobby.ready_count", present, room.members().size());
            // The colour follows the snapshot's allReady flag, not the local count, so the text
            // turns green only when the server says so.
            int color = room.allReady() ? JADE : PALE_GOLD;
            WarpDraw.right(graphics, font, ready, cursorX, cy - 3.5f, 0.85f, WarpDraw.argb(color, 1f), false, 0);
            cursorX -= WarpDraw.width(font, ready, 0.85f) + 6f;
            // One block per member, lit when ready and online.
            HudPainter paper = WarpDraw.paint(graphics, canvas, false);
            // Walks the members from last to first while moving left, so the first member's block
            // ends up leftmost.
            for (int i = room.members().size() - 1; i >= 0; i--) {
                EmberThroneLobbySnapshotPacket.MemberView member = room.members().get(i);
                boolean on = member.ready() && member.online();
                cursorX -= 5f;
                paper.rect(cursorX, cy - 4f, cursorX + 3f, cy + 4f,
                        on ? JADE : 0x3A3032, 1f);
            }
            WarpDraw.end(paper);
        }
    }

    /** A member's seat: nameplate above, status strip below, kick button for the owner. */
    private void seat(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.OwnRoomView room,
                      EmberThroneLobbySnapshotPacket.MemberView member, float x0, float y0, float x1, float y1,
                      boolean viewerOwner, float appear) {
        long now = Util.m_137550_();
        // New members slide in from below.
        float arrived = WarpDraw.easeOut((now - joinedAt.getOrDefault(member.id(), 0L)) / 450f);
        // The smaller of the two progress values wins, so a seat is fully in place only when both
        // the page entrance and the member's arrival are done.
        float t = Math.min(appear, arrived);
        float lift = (1f - t) * 10f;
        y0 += lift;
        y1 += lift;

        boolean isViewer = member.id().equals(host.viewerId());
        float nameH = 15f;
        float artBottom = y1 - nameH - 2f;
        PartyNameplate.Spec spec = new PartyNameplate.Spec(member.id(), member.name(), member.title(),
                member.plate(), member.online());
        String regionId = "seat:" + member.id();
        plateRegion(regionId, spec, x0, y0, x1, artBottom);
        float hover = buttons.hover(regionId);
        PartyNameplate.draw(graphics, font, canvas, spec, x0, y0, x1, artBottom, hover * 0.6f);

        boolean battle = room.state() == EmberThroneRoomState.IN_PROGRESS;
        Component status;
        int statusColor;
        // The status text is chosen in order. Offline wins first, with a "held" wording during
        // battle. In battle an online member reads as fighting, except the viewer when the room
        // reports a defeat. Outside battle it reads ready or not ready.
        if (!member.online()) {
            status = Component.m_237115_(battle
                    ? "gui.fantasyweapons.ember_lobby.offline_held"
                    : "gui.fantasyweapons.ember_lobby.offline");
            statusColor = DIM;
        } else if (battle) {
            // defeated() is read as the viewer's own state, so only the viewer's seat can read as
            // fallen.
            boolean fallen = isViewer && room.defeated();
            status = Component.m_237115_(fallen
                    ? "gui.fantasyweapons.ember_lobby.fallen"
                    : "gui.fantasyweapons.ember_lobby.fighting");
            statusColor = fallen ? DIM : RED;
        } else if (member.ready()) {
            status = Component.m_237115_("gui.fantasyweapons.ember_throne.ready_state");
            statusColor = JADE;
        } else {
            status = Component.m_237115_("gui.fantasyweapons.ember_throne.not_ready");
            statusColor = PALE_GOLD;
        }

        float y = artBottom + 2f;
        // Brief flash after the member turned ready.
        long since = now - readyAt.getOrDefault(member.id(), 0L);
        // The ready flash lasts 700 ms from the stored ready time. Example: 350 ms after readying
        // punch is 0.5 and the flare alpha 0.1. A member with no stored ready time has since
        // counted from 0, so the flash is 0, and a member not ready gets no flash either.
        float punch = member.ready() ? 1f - Mth.m_14036_(since / 700f, 0f, 1f) : 0f;

        float statusH = nameH;
        float stripBottom = y + statusH;
        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(paper, x0, y, x1, stripBottom, 2f, 0x151112, 0.95f);
        paper.rect(x0, y, x0 + 2f, stripBottom, statusColor, 1f);

        float statusW = WarpDraw.width(font, status, 0.8f);
        // The glyph sits left of the right-aligned status text: 10 units of inset plus the text
        // width plus 8. The kick button pushes both 14 units further left.
        float statusX = x1 - 10f - statusW - 8f;
        boolean kickable = viewerOwner && !member.owner() && room.state() == EmberThroneRoomState.PREPARING;
        if (kickable) statusX -= 14f;
        float cy = (y + stripBottom) * 0.5f;
        // A check mark for ready members and three pulsing dots for online members not yet ready;
        // offline members and battle states get no glyph.
        if (member.online() && !battle && member.ready()) {
            paper.line(statusX, cy, statusX + 2f, cy + 2.2f, 1.2f, JADE, 1f);
            paper.line(statusX + 2f, cy + 2.2f, statusX + 5.5f, cy - 2.6f, 1.2f, JADE, 1f);
        } else if (member.online() && !battle) {
            // Not ready yet: three pulsing dots.
            float phase = PartyNameplate.time() * 3f;
            for (int k = 0; k < 3; k++) {
                float alpha = 0.35f + 0.65f * PartyNameplate.frac(phase / 3f + k / 3f);
                paper.disc(statusX + 0.8f + k * 2.2f, cy, 0.8f, PALE_GOLD, alpha);
            }
        }
        if (member.owner()) crownGlyph(paper, x0 + 10f, cy, GOLD);
        WarpDraw.end(paper);

        if (punch > 0f) {
            HudPainter flare = WarpDraw.paint(graphics, canvas, true);
            flare.ribbon(x0, y, x1, stripBottom, 2f, JADE, 0.2f * punch, 0f);
            WarpDraw.end(flare);
        }

        float nameX = x0 + 8f;
        if (member.owner()) {
            nameX += 10f;
            Component host = Component.m_237115_("gui.fantasyweapons.ember_throne.host");
            WarpDraw.text(graphics, font, host, nameX, cy - 3.2f, 0.8f, WarpDraw.argb(GOLD, 1f), false, 0);
            nameX += WarpDraw.width(font, host, 0.8f) + 5f;
        }
        if (isViewer) {
            pill(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.you"), nameX, cy - 4.5f,
                    0x2A2E3A, 0x7A8AB0, 0xD8E0F2);
        }
        WarpDraw.right(graphics, font, status, x1 - 8f - (kickable ? 14f : 0f), cy - 3.2f, 0.8f, WarpDraw.argb(statusColor, 1f), false, 0);

        // Kicking sends KICK with the member's id at once; unlike disband and withdraw it does not
        // ask for confirmation.
        if (kickable) {
            String kickId = "kick:" + member.id();
            float kx = x1 - 10f;
            buttons.add(kickId, kx - 6f, y, kx + 6f, stripBottom,
                    () -> act(EmberThroneRoomAction.KICK, member.id()),
                    List.of(Component.m_237110_("gui.fantasyweapons.ember_lobby.kick", member.name())));
            float kh = buttons.hover(kickId);
            HudPainter x = WarpDraw.paint(graphics, canvas, false);
            x.disc(kx, cy, 4.5f, WarpDraw.mix(0x2A1A1A, 0x5A1E1A, kh), 1f);
            WarpDraw.cross(x, kx, cy, 2f, 0.9f, WarpDraw.mix(0xB05A50, 0xFF8A7A, kh), 1f);
            WarpDraw.end(x);
        }
    }

    /** An open seat with a drifting dashed border. */
    private void emptySeat(GuiGraphics graphics, float x0, float y0, float x1, float y1, boolean inviting, float appear) {
        float t = PartyNameplate.time();

        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(paper, x0, y0, x1, y1, 3f, 0x141011, 0.55f * appear);
        float dash = 4f;
        float gap = 3f;
        // Dashes move 6 units per second and the pattern repeats every 7 units (dash 4, gap 3), so
        // the phase wraps within 0..7.
        float phase = (t * 6f) % (dash + gap);
        int dot = 0x4A3E3C;
        for (float x = x0 + 3f - phase; x < x1 - 3f; x += dash + gap) {
            // Each dash is clipped to the 3-unit inset at both ends, and slivers of zero length
            // are skipped.
            float a0 = Math.max(x, x0 + 3f);
            float a1 = Math.min(x + dash, x1 - 3f);
            if (a1 > a0) {
                paper.line(a0, y0, a1, y0, 0.7f, dot, appear);
                paper.line(a0, y1, a1, y1, 0.7f, dot, appear);
            }
        }
        for (float y = y0 + 3f; y < y1 - 3f; y += dash + gap) {
            float b1 = Math.min(y + dash, y1 - 3f);
            paper.line(x0, y, x0, b1, 0.7f, dot, appear);
            paper.line(x1, y, x1, b1, 0.7f, dot, appear);
        }
        float cx = x0 + 22f;
        float cy = (y0 + y1) * 0.5f;
        WarpDraw.plus(paper, cx, cy, 5f, 1.1f, 0x5A4C48, appear);
        paper.circle(cx, cy, 9f, 0.7f, dot, appear);
        WarpDraw.end(paper);

        float textY = cy - (inviting ? 8f : 4f);
        WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_lobby.empty_seat"),
                x0 + 38f, textY, 0.9f, WarpDraw.argb(DIM, appear), false, 0);
        if (inviting) {
            WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_lobby.empty_seat_hint"),
                    x0 + 38f, cy + 3f, 0.75f, WarpDraw.argb(0x5A524E, appear), false, 0);
        }
    }

    /** The team banner card; returns its bottom edge. */
    private float bannerCard(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.OwnRoomView room,
                             boolean mutable, float x0, float y0, float x1) {
        float y1 = y0 + 62f;
        // The flag is named royal but is true for any non-blank selected banner id.
        boolean royal = !room.selectedBanner().isBlank();
        int flag = royal ? legionColor(room.selectedBanner()) : 0x5A4A46;
        panel(graphics, x0, y0, x1, y1);

        float t = PartyNameplate.time();
        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        paper.rectH(x0 + 1f, y0 + 1f, x1 - 1f, y1 - 1f,
                flag, royal ? 0.14f : 0f, flag, 0f);
        float cloth0 = x0 + 10f;
        float cloth1 = x0 + 46f;
        paper.rect(cloth0, y0 + 10f, cloth1, y1 - 10f, 0x0E0B0C, 1f);
        WarpDraw.closedStroke(paper, new float[]{cloth0, cloth1, cloth1, cloth0},
                new float[]{y0 + 10f, y0 + 10f, y1 - 10f, y1 - 10f}, 4, 0.9f, flag, 1f);
        WarpDraw.end(paper);
        if (royal) {
            HudPainter cloth = WarpDraw.paint(graphics, canvas, true);
            cloth.softDisc(x0 + 28f, (y0 + y1) * 0.5f, 2f, 20f, flag, 0.14f + 0.05f * Mth.m_14031_(t * 1.5f));
            WarpDraw.end(cloth);
            WarpDraw.item(graphics, bannerIcon(room.selectedBanner()), x0 + 28f, (y0 + y1) * 0.5f, 28f, 0f);
        }

        WarpDraw.text(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_lobby.team_banner"),
                x0 + 54f, y0 + 10f, 0.75f, WarpDraw.argb(MUTED, 1f), false, 0);
        WarpDraw.bold(graphics, font,
                royal ? bannerName(room.selectedBanner()) : Component.m_237115_("gui.fantasyweapons.ember_lobby.no_banner"),
                x0 + 54f, y0 + 21f, royal ? 1.2f : 0.9f, WarpDraw.argb(royal ? flag : DIM, 1f), false, 0);

        if (mutable && royal) {
            Component label = Component.m_237115_("gui.fantasyweapons.ember_lobby.change_banner");
            button(graphics, "banner", x1 - 74f, y1 - 22f, x1 - 8f, y1 - 8f, label, Kind.SMALL, true,
                    () -> act(EmberThroneRoomAction.CYCLE_BANNER, null),
                    List.of(Component.m_237115_("gui.fantasyweapons.ember_throne.team_banner.tooltip")));
        }
        return y1;
    }

    /** Scrollable list of online players the owner can invite. */
    private void invitePanel(GuiGraphics graphics, float x0, float y0, float x1, float y1) {
        panel(graphics, x0, y0, x1, y1);
        List<EmberThroneLobbySnapshotPacket.PlayerView> players = snapshot.onlinePlayers();

        sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.invite"), x0 + 10f, y0 + 9f);
        float labelW = WarpDraw.width(font, Component.m_237115_("gui.fantasyweapons.ember_lobby.invite"), 0.9f);
        pill(graphics, Component.m_237113_(String.valueOf(players.size())), x0 + 24f + labelW, y0 + 7.5f,
                0x2E2426, 0x4A3A36, MUTED);

        inviteTop = y0 + 24f;
        inviteBottom = y1 - CARD_GAP;
        if (players.isEmpty()) {
            WarpDraw.paragraph(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_throne.no_candidates"),
                    x0 + 10f, inviteTop + 4f, x1 - x0 - 20f, 0.8f, 9f, WarpDraw.argb(DIM, 1f), 3, false, 0);
            return;
        }

        float viewport = inviteBottom - inviteTop;
        // Range is rows times 26, minus the trailing 4-unit gap, minus the viewport. Example: 10
        // players in a 200-unit viewport give 260 - 4 - 200 = 56.
        float range = Math.max(0f, players.size() * INVITE_ROW - 4f - viewport);
        inviteScrollTarget = Mth.m_14036_(inviteScrollTarget, 0f, range);
        inviteScroll = Mth.m_14036_(inviteScroll, 0f, range);

        // A scrolling list leaves 14 units on the right for the scrollbar at x1 - 8, instead of
        // 10.
        float rowRight = x1 - (range > 0 ? 14f : 10f);
        canvas.scissor(graphics, x0 + 1f, inviteTop - 2f, x1 - 1f, inviteBottom);
        for (int i = 0; i < players.size(); i++) {
            float ry0 = inviteTop - inviteScroll + i * INVITE_ROW;
            float ry1 = ry0 + INVITE_ROW - 4f;
            // Rows wholly outside the clip band are skipped, with no region registered.
            if (ry1 < inviteTop - 2f || ry0 > inviteBottom) continue;
            EmberThroneLobbySnapshotPacket.PlayerView player = players.get(i);
            PartyNameplate.Spec face = new PartyNameplate.Spec(player.id(), player.name(),
                    Component.m_237119_(), player.plate(), true);
            // The invite button takes the last 20 units of the row, and the nameplate ends 4 units
            // before it.
            float buttonLeft = rowRight - 20f;
            // Hover regions are clipped to the visible part of the list.
            float faceBottom = Math.min(ry1, inviteBottom);
            float faceTop = Math.max(ry0, inviteTop - 2f);
            if (faceBottom > faceTop) {
                plateRegion("invite-plate:" + player.id(), face, x0 + 8f, faceTop,
                        buttonLeft - 4f, faceBottom);
            }
            PartyNameplate.draw(graphics, font, canvas, face, x0 + 8f, ry0, buttonLeft - 4f, ry1, 0f);
            inviteButton(graphics, player, buttonLeft, ry0 + 1f, rowRight, ry1 - 1f, faceTop, faceBottom);
        }
        graphics.m_280618_();
        if (range > 0) {
            scrollbar(graphics, x1 - 8f, inviteTop, inviteBottom, inviteScroll, range, viewport);
        }
    }

    /**
     * Registers the button region clipped to the same visible band as the row's nameplate, and
     * only if any of it is visible. An already invited player gets a no-op action, a fixed jade
     * look with a check mark and no hover response. The tooltip wording also changes with the
     * invited flag. Otherwise a click sends INVITE with the player's id.
     */
    private void inviteButton(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.PlayerView player,
                              float ix0, float iy0, float ix1, float iy1, float clipTop, float clipBottom) {
        String id = "invite:" + player.id();
        boolean already = player.invited();
        if (clipBottom > clipTop) {
            buttons.add(id, ix0, Math.max(iy0, clipTop), ix1, Math.min(iy1, clipBottom),
                    already ? () -> {} : () -> act(EmberThroneRoomAction.INVITE, player.id()),
                    List.of(Component.m_237110_(already
                            ? "gui.fantasyweapons.ember_lobby.invited"
                            : "gui.fantasyweapons.ember_lobby.invite_player", player.name())));
        }
        float hover = already ? 0f : buttons.hover(id);
        float cx = (ix0 + ix1) * 0.5f;
        float cy = (iy0 + iy1) * 0.5f;
        float chamfer = 3f;
        float[][] shape = PartyNameplate.framePath(ix0, iy0, ix1, iy1, chamfer, 0f);
        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        int top = already ? 0x2C4E3A : WarpDraw.mix(0x2E2426, 0x7A3122, hover);
        int bottom = already ? 0x1C3226 : WarpDraw.mix(0x1E1819, 0x4E1E17, hover);
        int rim = already ? JADE : WarpDraw.mix(0x5E4C48, 0xB08A58, hover);
        WarpDraw.fillPath(paper, shape[0], shape[1], shape[0].length, iy0, iy1, top, 1f, bottom, 1f);
        WarpDraw.closedStroke(paper, shape[0], shape[1], shape[0].length, 0.8f, rim, 1f);
        if (already) {
            // A check mark once the invite is out, a plus before.
            paper.line(cx - 3.2f, cy + 0.2f, cx - 0.8f, cy + 2.6f, 1.3f, 0xE4FFEE, 1f);
            paper.line(cx - 0.8f, cy + 2.6f, cx + 3.4f, cy - 2.8f, 1.3f, 0xE4FFEE, 1f);
        } else {
            WarpDraw.plus(paper, cx, cy, 3.4f, 1.3f,
                    WarpDraw.mix(PALE_GOLD, 0xFFFFFF, hover), 1f);
        }
        WarpDraw.end(paper);
    }

    /** What the viewer is expected to do in the current room state. */
    private void ordersPanel(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.OwnRoomView room,
                             boolean owner, float x0, float y0, float x1, float y1) {
        panel(graphics, x0, y0, x1, y1);
        inviteBottom = inviteTop = -1f;

        sectionLabel(graphics, Component.m_237115_("gui.fantasyweapons.ember_lobby.orders"), x0 + 10f, y0 + 9f);
        // The switch expression covers all four states without a default, so a new state added to
        // the enum would not compile until it is handled here.
        Component orders = switch (room.state()) {
            case PREPARING -> Component.m_237115_(owner
                    ? "gui.fantasyweapons.ember_lobby.orders.owner"
                    : "gui.fantasyweapons.ember_lobby.orders.member");
            case TRANSFERRING -> Component.m_237115_("gui.fantasyweapons.ember_lobby.transferring");
            case IN_PROGRESS -> Component.m_237115_(room.defeated()
                    ? "gui.fantasyweapons.ember_throne.defeated_waiting"
                    : "gui.fantasyweapons.ember_throne.battle_locked");
            case FINISHING -> Component.m_237115_("gui.fantasyweapons.ember_throne.finishing");
        };

        float y = y0 + 26f;
        for (String line : orders.getString().split("\n")) {
            // paragraph returns the height it used, which advances y, so wrapped lines push the
            // next paragraph down.
            y += WarpDraw.paragraph(graphics, font, Component.m_237113_(line), x0 + 10f, y,
                    x1 - x0 - 20f, 0.85f, 10f, WarpDraw.argb(TEXT, 0.9f), 4, false, 0) + 3f;
        }

        // Bulleted tips while the room is still preparing.
        if (room.state() == EmberThroneRoomState.PREPARING) {
            y += 6f;
            for (int i = 1; i <= 3; i++) {
                float bulletX = x0 + 13f;
                HudPainter dot = WarpDraw.paint(graphics, canvas, false);
                dot.diamond(bulletX, y + 3f, 1.6f, 1.6f, 0, EMBER, 1f);
                WarpDraw.end(dot);
                y += WarpDraw.paragraph(graphics, font,
                        Component.m_237115_("gui.fantasyweapons.ember_lobby.tip." + i), x0 + 19f, y,
                        x1 - x0 - 29f, 0.75f, 9f, WarpDraw.argb(MUTED, 1f), 3, false, 0) + 4f;
            }
        }
    }

    /**
     * The footer depends on the room state. PREPARING shows Ready or Unready for everyone. The
     * owner also gets the access cycle, Disband with confirm, and Start, which is enabled only
     * when allReady. Other members get Leave and a waiting note. In battle the viewer gets nothing
     * if defeated, Rejoin if allowed, or else Withdraw with confirm. TRANSFERRING shows a note,
     * and FINISHING shows nothing.
     */
    private void warFooter(GuiGraphics graphics, EmberThroneLobbySnapshotPacket.OwnRoomView room, boolean owner) {
        float y0 = H() - FOOTER_H + 4f;
        float y1 = y0 + 24f;
        footerRule(graphics, y0 - 6f);
        // The viewer's own member entry; if it is missing, the ready button reads as not ready.
        EmberThroneLobbySnapshotPacket.MemberView me = room.members().stream()
                .filter(member -> member.id().equals(host.viewerId())).findFirst().orElse(null);

        float x = M;
        switch (room.state()) {
            case PREPARING -> {
                boolean ready = me != null && me.ready();
                button(graphics, "ready", x, y0, x + 120f, y1,
                        Component.m_237115_(ready ? "gui.fantasyweapons.ember_throne.unready" : "gui.fantasyweapons.ember_throne.ready"),
                        ready ? Kind.JADE : Kind.PRIMARY, true, () -> act(EmberThroneRoomAction.TOGGLE_READY, null), List.of());
                x += 128f;
                if (owner) {
                    button(graphics, "access", x, y0, x + 100f, y1, accessName(room.access()),
                            Kind.SECONDARY, true, () -> act(EmberThroneRoomAction.CYCLE_ACCESS, null),
                            List.of(Component.m_237115_("gui.fantasyweapons.ember_throne.access.tooltip")));
                    x += 108f;
                    boolean armed = armed("disband");
                    button(graphics, "disband", x, y0, x + 100f, y1,
                            Component.m_237115_(armed ? "gui.fantasyweapons.ember_lobby.confirm" : "gui.fantasyweapons.ember_throne.disband"),
                            Kind.DANGER, true, () -> confirm("disband", EmberThroneRoomAction.DISBAND), List.of());

                    // Counts members who are not ready or are offline, for the "waiting" label;
                    // the button itself is enabled by the allReady flag, not by this count.
                    int missing = 0;
                    for (EmberThroneLobbySnapshotPacket.MemberView member : room.members()) {
                        if (!member.ready() || !member.online()) missing++;
                    }
                    Component startLabel = room.allReady()
                            ? Component.m_237115_("gui.fantasyweapons.ember_throne.start")
                            : Component.m_237110_("gui.fantasyweapons.ember_lobby.waiting", missing);
                    button(graphics, "start", W() - M - 150f, y0, W() - M, y1, startLabel,
                            Kind.PRIMARY, room.allReady(), () -> act(EmberThroneRoomAction.START, null),
                            List.of(Component.m_237115_(room.allReady()
                                    ? "gui.fantasyweapons.ember_throne.start.tooltip"
                                    : "gui.fantasyweapons.ember_throne.start.waiting")));
                } else {
                    button(graphics, "leave", x, y0, x + 100f, y1,
                            Component.m_237115_("gui.fantasyweapons.ember_throne.leave"),
                            Kind.SECONDARY, true, () -> act(EmberThroneRoomAction.LEAVE, null), List.of());
                    WarpDraw.right(graphics, font, Component.m_237115_(room.allReady()
                            ? "gui.fantasyweapons.ember_lobby.awaiting_order"
                            : "gui.fantasyweapons.ember_lobby.awaiting_ready"),
                            W() - M - 4f, (y0 + y1) * 0.5f - 3.5f, 0.9f, WarpDraw.argb(MUTED, 1f), false, 0);
                }
            }
            case IN_PROGRESS -> {
                if (room.defeated()) {
                    // A defeated viewer gets no footer action.
                } else if (room.canReturn()) {
                    button(graphics, "rejoin", W() - M - 150f, y0, W() - M, y1,
                            Component.m_237115_("gui.fantasyweapons.ember_throne.rejoin"),
                            Kind.PRIMARY, true, () -> act(EmberThroneRoomAction.REJOIN, null),
                            List.of(Component.m_237115_("gui.fantasyweapons.ember_throne.rejoin.tooltip")));
                } else {
                    boolean armed = armed("withdraw");
                    button(graphics, "withdraw", W() - M - 150f, y0, W() - M, y1,
                            Component.m_237115_(armed ? "gui.fantasyweapons.ember_lobby.confirm" : "gui.fantasyweapons.ember_throne.withdraw"),
                            Kind.DANGER, true, () -> confirm("withdraw", EmberThroneRoomAction.WITHDRAW),
                            List.of(Component.m_237115_("gui.fantasyweapons.ember_throne.withdraw.tooltip")));
                }
            }
            case TRANSFERRING -> WarpDraw.right(graphics, font, Component.m_237115_("gui.fantasyweapons.ember_lobby.transferring"),
                    W() - M - 4f, (y0 + y1) * 0.5f - 3.5f, 0.9f, WarpDraw.argb(PALE_GOLD, 1f), false, 0);
            default -> {
            }
        }
    }

    /* ------------------------------------------------------------- widgets */

    // Button styles.
    enum Kind {
        /**
         * SECONDARY and SMALL share the default colours in drawButton; SMALL also draws its text
         * at 0.8 scale.
         */
        PRIMARY,
        SECONDARY,
        DANGER,
        JADE,
        SMALL
    }

    /**
     * Shortcut for a button whose hit rows equal its drawn rows.
     */
    private void button(GuiGraphics graphics, String id, float x0, float y0, float x1, float y1,
                        Component label, Kind kind, boolean enabled, Runnable action, List<Component> tooltip) {
        button(graphics, id, x0, y0, x1, y1, y0, y1, label, kind, enabled, action, tooltip);
    }

    /** A button whose hit rows (hy0..hy1) may differ from its drawn rows (y0..y1). */
    private void button(GuiGraphics graphics, String id, float x0, float hy0, float x1, float hy1,
                        float y0, float y1, Component label, Kind kind, boolean enabled, Runnable action,
                        List<Component> tooltip) {
        // A disabled button still registers a region, with a no-op action, so its tooltip shows;
        // it is drawn without hover. armed(id) is passed for every button, but only DANGER buttons
        // change look when armed.
        buttons.add(id, x0, hy0, x1, hy1, enabled ? action : () -> {}, tooltip);
        float hover = buttons.hover(id);
        drawButton(graphics, x0, y0, x1, y1, label, kind, enabled, enabled ? hover : 0f, armed(id));
    }

    /**
     * Picks the fill, edge and text colours from the kind, then dims them when disabled. The
     * dimming is lighter for JADE, with mix factors of 0.3 instead of 0.75 and 0.25 instead of
     * 0.65. Hover then moves the fill 6% toward white and the edge 60% toward pale gold, or toward
     * a warm grey for SECONDARY and SMALL. An armed DANGER button uses stronger reds and a pulsing
     * outline.
     */
    private void drawButton(GuiGraphics graphics, float x0, float y0, float x1, float y1,
                            Component label, Kind kind, boolean enabled, float hover, boolean armed) {

        float t = PartyNameplate.time();
        // Smaller corner cut on short buttons.
        float chamfer = Math.min(4f, (y1 - y0) * 0.3f);
        float[][] shape = PartyNameplate.framePath(x0, y0, x1, y1, chamfer, 0f);
        int fillA;
        int fillB;
        int edge;
        int ink;
        switch (kind) {
            case PRIMARY -> {
                fillA = 0x7A3122;
                fillB = 0x4E1E17;
                edge = 0xB08A58;
                ink = 0xF4E8D4;
            }
            case DANGER -> {
                fillA = armed ? 0x7E2622 : 0x3A1A19;
                fillB = armed ? 0x4E1614 : 0x241313;
                edge = armed ? 0xD0706A : 0x86443C;
                ink = armed ? 0xFFFFFF : 0xE6BCB4;
            }
            case JADE -> {
                fillA = 0x2C4E3A;
                fillB = 0x1C3226;
                edge = JADE;
                ink = 0xE2F2E6;
            }
            default -> {
                fillA = 0x2E2527;
                fillB = 0x1E1819;
                edge = 0x5E4C48;
                ink = TEXT;
            }
        }
        if (!enabled) {
            fillA = WarpDraw.mix(fillA, 0x242022, kind == Kind.JADE ? 0.3f : 0.75f);
            fillB = WarpDraw.mix(fillB, 0x1A1718, kind == Kind.JADE ? 0.3f : 0.75f);
            edge = WarpDraw.mix(edge, 0x3A3334, kind == Kind.JADE ? 0.3f : 0.7f);
            ink = WarpDraw.mix(ink, 0x6A6260, kind == Kind.JADE ? 0.25f : 0.65f);
        }
        fillA = WarpDraw.mix(fillA, 0xFFFFFF, hover * 0.06f);
        edge = WarpDraw.mix(edge, kind != Kind.SECONDARY && kind != Kind.SMALL ? PALE_GOLD : 0x9A7A5A, hover * 0.6f);

        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.fillPath(paper, shape[0], shape[1], shape[0].length, y0, y1, fillA, 1f, fillB, 1f);
        WarpDraw.closedStroke(paper, shape[0], shape[1], shape[0].length, 0.9f, edge, 1f);
        // Thin highlight along the top edge.
        paper.rectH(x0 + chamfer + 1f, y0 + 1.2f, x1 - chamfer - 1f, y0 + 1.8f,
                0xFFFFFF, 0f, 0xFFFFFF, kind == Kind.PRIMARY && enabled ? 0.1f : 0.05f);
        WarpDraw.end(paper);

        // Pulsing outline while a confirm button is armed.
        if (enabled && armed) {
            HudPainter seal = WarpDraw.paint(graphics, canvas, true);
            float breath = 0.5f + 0.5f * Mth.m_14031_(t * 6f);
            WarpDraw.closedStroke(seal, shape[0], shape[1], shape[0].length, 1.4f, RED, 0.2f + 0.2f * breath);
            WarpDraw.end(seal);
        }

        // Text is scaled to 0.8 for SMALL buttons and for any button under 18 units tall, then
        // fitted to the width minus 8. PRIMARY and armed DANGER labels are drawn bold, centred by
        // hand from the measured width.
        float scale = kind == Kind.SMALL || y1 - y0 < 18f ? 0.8f : 1f;
        Component text = WarpDraw.fit(font, label, (x1 - x0) - 8f, scale);
        float textY = (y0 + y1) * 0.5f - 3.8f * scale;
        if (kind == Kind.PRIMARY || (kind == Kind.DANGER && armed)) {
            WarpDraw.bold(graphics, font, text,
                    (x0 + x1) * 0.5f - WarpDraw.width(font, text, scale) * 0.5f,
                    textY, scale, WarpDraw.argb(ink, 1f), false, 0);
        } else {
            WarpDraw.centered(graphics, font, text, (x0 + x1) * 0.5f, textY, scale,
                    WarpDraw.argb(ink, 1f), false, 0);
        }
    }

    /** A circular arrow on the refresh button; spins briefly after a refresh. */
    private void refreshGlyph(GuiGraphics graphics, float cx, float cy, boolean turning) {
        float a = turning ? Util.m_137550_() % 700L / 700f * 6.2831855f : 0f;
        HudPainter pen = WarpDraw.paint(graphics, canvas, false);
        pen.ring(cx, cy, 3.6f, 1f, a + 0.5, a + 5.340707511102648, PALE_GOLD, 0.9f);
        double head = a + 5.340707511102648;
        float hx = cx + (float) Math.cos(head) * 3.6f;
        float hy = cy + (float) Math.sin(head) * 3.6f;
        pen.tri(hx - 1.8f, hy - 1.4f, PALE_GOLD, 0.9f, hx + 1.8f, hy - 1.4f, PALE_GOLD, 0.9f,
                hx, hy + 1.8f, PALE_GOLD, 0.9f);
        WarpDraw.end(pen);
    }

    /** A rounded panel with shadow, gradient fill, rim and a faint top highlight. */
    private void panel(GuiGraphics graphics, float x0, float y0, float x1, float y1) {
        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.shadow(paper, x0, y0, x1, y1, 4f, 4f, 0.25f);
        WarpDraw.roundedRect(paper, x0, y0, x1, y1, 4f, 4f, 4f, 4f, PANEL, 0.9f, INK, 0.92f);
        WarpDraw.roundedOutline(paper, x0, y0, x1, y1, 4f, 0.8f, PANEL_RIM, 1f);
        paper.rectH(x0 + 6f, y0 + 0.8f, x1 - 6f, y0 + 1.4f, 0xFFFFFF, 0f, 0xFFFFFF, 0.05f);
        WarpDraw.end(paper);
    }

    /** A section heading marked with a small ember diamond. */
    private void sectionLabel(GuiGraphics graphics, Component label, float x, float y) {
        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        paper.diamond(x + 2.5f, y + 3.6f, 2.2f, 2.2f, 0, EMBER, 1f);
        WarpDraw.end(paper);
        WarpDraw.bold(graphics, font, label, x + 8f, y, 0.9f, WarpDraw.argb(0xE8D8BC, 1f), false, 0);
    }

    /** A small tag; returns its width. */
    private float pill(GuiGraphics graphics, Component label, float px, float py, int fill, int rim, int text) {
        float scale = 0.75f;
        float width = WarpDraw.width(font, label, scale) + 8f;
        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(paper, px, py, px + width, py + 10f, 2f, fill, 1f);
        WarpDraw.roundedOutline(paper, px, py, px + width, py + 10f, 2f, 0.6f, rim, 1f);
        WarpDraw.end(paper);
        WarpDraw.text(graphics, font, label, px + 4f, py + 2.2f, scale, WarpDraw.argb(text, 1f), false, 0);
        return width;
    }

    /** A dot, optionally with an expanding ring. */
    private void statusDot(GuiGraphics graphics, float cx, float cy, int color, boolean breathe) {
        float t = PartyNameplate.time();
        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        paper.disc(cx, cy, 2.2f, color, 1f);
        WarpDraw.end(paper);
        if (breathe) {
            HudPainter ring = WarpDraw.paint(graphics, canvas, true);
            float fade = PartyNameplate.frac(t / 1.6f);
            ring.circle(cx, cy, 2.2f + fade * 4f, 0.7f, color, 0.6f * (1f - fade));
            WarpDraw.end(ring);
        }
    }

    /**
     * The knob length is the track's share of the viewport in the whole content, but at least 14
     * units; its offset follows value / range. Callers pass it only when range > 0. Example: track
     * 224, viewport 224, range 30: knob 224 * 224 / 254 ≈ 197.5, and value 15 puts it about 13.2
     * units down.
     */
    private void scrollbar(GuiGraphics graphics, float x, float top, float bottom,
                           float value, float range, float viewport) {
        float length = bottom - top;
        float knob = Math.max(14f, length * viewport / (viewport + range));
        float ky = top + (length - knob) * (value / range);
        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(paper, x, top, x + 3f, bottom, 1.5f, 0x0E0B0C, 1f);
        WarpDraw.roundedRect(paper, x, ky, x + 3f, ky + knob, 1.5f, 0x6A5248, 1f);
        WarpDraw.end(paper);
    }

    /**
     * Two halves meet at the centre at full strength and fade to nothing at the side margins.
     */
    private void footerRule(GuiGraphics graphics, float y) {
        HudPainter paper = WarpDraw.paint(graphics, canvas, false);
        paper.rectH(M, y, W() * 0.5f, y + 0.6f, 0x3E3230, 0f, 0x3E3230, 1f);
        paper.rectH(W() * 0.5f, y, W() - M, y + 0.6f, 0x3E3230, 1f, 0x3E3230, 0f);
        WarpDraw.end(paper);
    }

    /** A small crown marking the room owner. */
    private static void crownGlyph(HudPainter pen, float cx, float cy, int color) {
        float[] x = {cx - 4f, cx - 4f, cx - 2f, cx, cx + 2f, cx + 4f, cx + 4f};
        float[] y = {cy + 2.8f, cy - 2f, cy, cy - 3.2f, cy, cy - 2f, cy + 2.8f};
        for (int i = 0; i < x.length - 1; i++) {
            pen.tri(cx, cy + 2.8f, color, 1f, x[i], y[i], color, 1f, x[i + 1], y[i + 1], color, 1f);
        }
    }

    /** Registers a hover region that shows the nameplate's tooltip. */
    private void plateRegion(String id, PartyNameplate.Spec spec,
                             float x0, float y0, float x1, float y1) {
        buttons.add(id, x0, y0, x1, y1, () -> {}, PartyNameplate.tooltip(spec));
    }

    private static int stateColor(EmberThroneRoomState state) {
        // An exhaustive switch over the four states, with no default, so a new state must be given
        // a colour here before the code compiles.
        return switch (state) {
            case PREPARING -> JADE;
            case TRANSFERRING -> GOLD;
            case IN_PROGRESS -> RED;
            case FINISHING -> MUTED;
        };
    }

    private static Component stateName(EmberThroneRoomState state) {
        // The key ends in the enum name lowercased, so IN_PROGRESS reads from
        // "...state.in_progress".
        return Component.m_237115_("gui.fantasyweapons.ember_throne.state." + state.name().toLowerCase());
    }

    private static Component accessName(EmberThroneRoomAccess access) {
        // Same pattern as stateName: the key ends in the lowercased access name.
        return Component.m_237115_("gui.fantasyweapons.ember_throne.access." + access.name().toLowerCase());
    }

    private static Component bannerName(String id) {
        // A null or blank id falls back to the "none" key; any other id is appended as given, so
        // an unknown id yields a key made from that id.
        return id == null || id.isBlank()
                ? Component.m_237115_("gui.fantasyweapons.ember_throne.banner.none")
                : Component.m_237115_("gui.fantasyweapons.ember_throne.banner." + id);
    }

    /** The colour of each legion's banner. */
    static int legionColor(String id) {
        return switch (id) {
            case "jinjun" -> 0xE59A37;
            case "yueshen" -> 0xB8C8EE;
            case "huguan" -> 0xB487DC;
            default -> MUTED;
        };
    }

    /**
     * Creates each banner item once per id and caches it, so LegionBannerFactory is not called
     * every frame. Unknown ids cache ItemStack.f_41583_ under that id.
     */
    private ItemStack bannerIcon(String id) {
        return bannerIcons.computeIfAbsent(id, banner -> switch (banner) {
            case "jinjun" -> LegionBannerFactory.create(LegionType.JINJUN);
            case "yueshen" -> LegionBannerFactory.create(LegionType.YUESHEN);
            case "huguan" -> LegionBannerFactory.create(LegionType.HUGUAN);
            default -> ItemStack.f_41583_;
        });
    }
}
