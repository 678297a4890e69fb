package com.example.mymod.gentleman.client.lobby;

import com.example.mymod.LootToken.client.WarpButtons;
import com.example.mymod.LootToken.client.WarpCanvas;
import com.example.mymod.LootToken.client.WarpDraw;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.client.party.PartyNameplate;
import com.example.mymod.gentleman.GentlemanActionPacket;
import com.example.mymod.gentleman.GentlemanLobbyPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * The Gentlemen's Lobby: a candlelit salon where parties are formed before a run
 * begins. Two modes, one screen. Outside a room you browse rooms to join or create
 * one; inside, six stations sit around a round table. All art is vector-only
 * (see {@link WarpDraw}).
 *
 * <p>Everything shown is derived from the latest snapshot; the only local state is
 * presentation: scroll targets and smoothed values so the view glides instead of
 * snapping, join timestamps for the stagger, and a per-button two-step confirm for
 * destructive actions.
 */
public final class GentlemanLobbyUi {

    private static final float MARGIN = 14f;

    /** Width of the salon's side panel, and the top of the content area. */
    private static final float SIDE_W = 186f;
    private static final float CONTENT_TOP = 62f;
    private static final float FOOTER_H = 40f;

    /** Salon card geometry. */
    private static final float CARD_H = 46f;
    private static final float CARD_GAP = 6f;

    /** Invite-drawer row height. */
    private static final float INVITE_ROW = 26f;

    private static final long CONFIRM_MS = 3000L;
    private static final int SEATS = 6;

    // --- Palette: deep wine and midnight, gilt and rose, one candle flame -------

    static final int NIGHT_TOP = 0x10132A;
    static final int NIGHT_BOTTOM = 0x07060D;
    static final int PANEL = 0x15172B;
    static final int INK = 0x0A0A14;
    static final int PANEL_RIM = 0x3A3756;

    static final int TEXT = 0xECE6D8;
    static final int MUTED = 0x9C96AE;
    static final int DIM = 0x686380;
    static final int GOLD = 0xE0BE6A;
    static final int PALE_GOLD = 0xF2E3BA;
    static final int ROSE = 0xC0384E;
    static final int ROSE_SOFT = 0xE27A88;
    static final int CANDLE = 0xFFC870;
    static final int LEAF = 0x6F8F4A;

    // --- State ------------------------------------------------------------------

    private final Minecraft minecraft;
    private final Font font;
    private final GentlemanLobbyHost host;
    private final WarpCanvas canvas = new WarpCanvas();
    private final WarpButtons buttons = new WarpButtons();

    private GentlemanLobbyPacket snapshot;

    /** When the current page appeared, and when each member joined (entrance anim). */
    private long pageOpenedAt;
    private final Map<UUID, Long> joinedAt = new HashMap<>();
    /** Last readiness seen per member, so flipping ready can flash once. */
    private final Map<UUID, Boolean> lastReady = new HashMap<>();
    private final Map<UUID, Long> readyAt = new HashMap<>();

    /** The invite drawer over the table, and its open animation in 0..1. */
    private boolean inviting;
    private float drawer;
    /** Salon list filter: only rooms that can be joined. */
    private boolean joinableOnly;

    /** Salon list scrolling, in virtual pixels. */
    private float roomScroll;
    private float roomScrollTarget;
    /** Invite-drawer scrolling. */
    private float inviteScroll;
    private float inviteScrollTarget;
    /** Players whose invite was just sent (card shows "sent" briefly). */
    private final Map<UUID, Long> invitedAt = new HashMap<>();

    /** The confirm that is armed and when it was armed; pressing the same button
     *  again within the window fires, any other confirm re-arms instead. */
    private String armedId;
    private long armedAt;

    /** Layout bounds captured during render, so scrolling/drawer can hit-test. */
    private float listTop, listBottom, listRight;
    private float inviteLeft, inviteTop, inviteBottom;

    public GentlemanLobbyUi(Minecraft minecraft, GentlemanLobbyHost host, GentlemanLobbyPacket snapshot) {
        this.minecraft = minecraft;
        this.font = minecraft.f_91062_;
        this.host = host;
        this.pageOpenedAt = Util.m_137550_();
        this.snapshot = snapshot;
        remember(snapshot, false);
    }

    /** The "Invite Players" entrance button opens the drawer already unfolded. */
    public void openInvites() {
        inviting = true;
        drawer = 1f;
    }

    /** Adopt a fresh snapshot, re-seed timestamps, and reset scroll if the page changed. */
    public void applySnapshot(GentlemanLobbyPacket updated) {
        // A page change means entering, leaving or switching rooms; comparing ownRoom ids covers
        // all three, including null on either side.
        boolean pageChanged = (snapshot.ownRoom() == null) != (updated.ownRoom() == null)
                || (snapshot.ownRoom() != null && !snapshot.ownRoom().equals(updated.ownRoom()));
        if (pageChanged) {
            pageOpenedAt = Util.m_137550_();
            roomScrollTarget = roomScroll = 0f;
            inviteScrollTarget = inviteScroll = 0f;
            armedId = null;
            inviting = false;
        }
        this.snapshot = updated;
        // On a fresh page every current member is seeded with join time 0, so they appear seated
        // at once; only members added to an already open page slide in.
        remember(updated, !pageChanged);
    }

    private void remember(GentlemanLobbyPacket view, boolean animate) {
        GentlemanLobbyPacket.Room own = own(view);
        // With no room there is nothing to animate, so all per-member timestamps are dropped;
        // re-entering a room starts from empty maps.
        if (own == null) {
            joinedAt.clear();
            readyAt.clear();
            lastReady.clear();
            return;
        }
        long now = Util.m_137550_();
        List<UUID> present = new ArrayList<>();
        for (GentlemanLobbyPacket.Member member : own.members()) {
            present.add(member.id());
            // A member first seen in a later snapshot slides in; a member the
            // server already had when the page appeared simply takes their seat.
            joinedAt.putIfAbsent(member.id(), animate ? now : 0L);
            // put returns the previous readiness, so a flash fires only on a false-to-true edge
            // seen between two snapshots, never on a member already ready when first seen.
            Boolean was = lastReady.put(member.id(), member.ready());
            if (animate && member.ready() && (was == null || !was)) {
                readyAt.put(member.id(), now);
            }
        }
        // Members who left are pruned from all three maps, so a player who leaves and rejoins
        // slides in and can flash again.
        joinedAt.keySet().retainAll(present);
        lastReady.keySet().retainAll(present);
        readyAt.keySet().retainAll(present);
    }

    /**
     * Returns null both when the viewer has no room and when the listed room id is not among the
     * rooms, so the salon is shown in either case.
     */
    private static GentlemanLobbyPacket.Room own(GentlemanLobbyPacket view) {
        if (view.ownRoom() == null) return null;
        for (GentlemanLobbyPacket.Room room : view.rooms()) {
            if (room.id().equals(view.ownRoom())) return room;
        }
        return null;
    }

    private GentlemanLobbyPacket.Room own() {
        return own(snapshot);
    }

    // --- Input ------------------------------------------------------------------

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary button is handled; other buttons fall through to the caller.
        if (button != 0) return false;
        return buttons.click(canvas.x(mouseX), canvas.y(mouseY));
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        float x = canvas.x(mouseX);
        float y = canvas.y(mouseY);
        // Outside a room the salon list scrolls; inside, only the open invite
        // drawer does, and only while the pointer is on it.
        if (own() == null) {
            // The list bounds are captured in the last render, so a scroll before the first frame
            // hits zeroed bounds and is ignored.
            if (x < listRight && y >= listTop && y <= listBottom) {
                // Each wheel notch moves 52 virtual pixels, one card plus its gap (46 + 6), so a
                // notch steps exactly one card.
                roomScrollTarget -= (float) delta * 52f;
                return true;
            }
            return false;
        }
        // The half-open threshold keeps a drawer still sliding shut from swallowing scrolls.
        if (drawer > 0.5f && x >= inviteLeft && y >= inviteTop && y <= inviteBottom) {
            // One notch moves one invite row of 26 pixels.
            inviteScrollTarget -= (float) delta * 26f;
            return true;
        }
        return false;
    }

    private void act(GentlemanActionPacket.Action action, UUID subject) {
        if (!host.muted()) {
            minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
        }
        // Any fired action disarms a pending confirm, so a later press of a destructive button
        // must arm again.
        armedId = null;
        host.send(action, subject);
    }

    /**
     * Fire {@code action} only on a second press within {@link #CONFIRM_MS}; the
     * first press arms it. The arming has no timer of its own—{@link #armed} reads
     * the expiry, so an armed button reverts by itself.
     */
    private void confirm(String id, GentlemanActionPacket.Action action) {
        long now = Util.m_137550_();
        // Only the same id within the window fires; pressing a different confirm button re-arms
        // that one and drops the old arming.
        if (id.equals(armedId) && now - armedAt < CONFIRM_MS) {
            act(action, null);
            return;
        }
        if (!host.muted()) {
            // The arming click plays the same sound at a lower pitch than a fired action, so the
            // two are told apart by ear.
            minecraft.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 0.7f));
        }
        armedId = id;
        armedAt = now;
    }

    private boolean armed(String id) {
        // Expiry is checked on read, so nothing needs to clear armedId when the window passes.
        return id.equals(armedId) && Util.m_137550_() - armedAt < CONFIRM_MS;
    }

    // --- Render -----------------------------------------------------------------

    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        canvas.layout(minecraft.m_91268_(), minecraft.m_91268_().m_85445_(),
                minecraft.m_91268_().m_85446_());
        // Regions are rebuilt each frame between begin and end; a button only exists while the
        // frame that drew it registered it.
        buttons.begin(canvas.x(mouseX), canvas.y(mouseY));

        // Glide everything toward its target; all motion rides these numbers.
        roomScroll += (roomScrollTarget - roomScroll) * 0.30f;
        inviteScroll += (inviteScrollTarget - inviteScroll) * 0.30f;
        // The drawer opens a little slower than scrolling, at 25% of the gap per frame, and never
        // quite reaches 0 or 1; callers test thresholds instead.
        drawer += ((inviting ? 1f : 0f) - drawer) * 0.25f;

        canvas.push(graphics);
        backdrop(graphics);
        header(graphics);
        GentlemanLobbyPacket.Room own = own();
        if (own == null) {
            salon(graphics);
        } else {
            roundTable(graphics, own);
        }
        canvas.pop(graphics);
        buttons.end();
        // Tooltip runs after canvas.pop, in raw GUI coordinates with the unconverted mouse
        // position.
        tooltip(graphics, mouseX, mouseY);
    }

    private void tooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        // Drawn after the canvas hands the matrix back, so this is a stock tooltip in
        // GUI-scale space at the real cursor.
        WarpButtons.Region region = buttons.hovered();
        if (region == null || region.tooltip().isEmpty()) return;
        graphics.m_280168_().m_85836_();
        // The large z offset lifts the tooltip above the invite drawer, which itself is raised by
        // 450.
        graphics.m_280168_().m_252880_(0f, 0f, 3000f);
        graphics.m_280666_(font, region.tooltip(), mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    // --- Geometry ---------------------------------------------------------------

    private float width() { return canvas.width; }
    private float height() { return canvas.height; }

    /** Bottom of the content area (above the footer band). */
    private float contentBottom() { return height() - FOOTER_H - 6f; }

    /** Left edge of the salon's side panel. */
    private float sideX() { return width() - MARGIN - SIDE_W; }

    /** Entrance animation for an element, by index, since the page appeared. */
    private float appear(int index) {
        // Each element starts 50 ms after the previous one and takes 0.34 s to ease in; element 4
        // begins at 0.2 s and settles at 0.54 s.
        float elapsed = (Util.m_137550_() - pageOpenedAt) / 1000f - index * 0.05f;
        return WarpDraw.easeOut(elapsed / 0.34f);
    }

    // --- Backdrop: midnight wash, a turning gilt wheel, motes, and drifting petals

    private void backdrop(GuiGraphics graphics) {
        float l = canvas.screenLeft, r = canvas.screenRight, top = canvas.screenTop, bottom = canvas.screenBottom;
        float t = PartyNameplate.time();

        // Night-sky vertical wash, then a faint, slowly turning gilt wheel of rings
        // and spokes.
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(p, l, top, r, bottom, 0f, 0f, 0f, 0f, NIGHT_TOP, 0.95f, NIGHT_BOTTOM, 0.97f);
        float cx = width() * 0.5f;
        float cy = height() * 0.58f;
        float rr = height() * 0.62f;
        p.circle(cx, cy, rr, 0.8f, GOLD, 0.06f);
        p.circle(cx, cy, rr * 0.93f, 0.5f, GOLD, 0.05f);
        p.circle(cx, cy, rr * 0.42f, 0.6f, GOLD, 0.05f);
        p.circle(cx, cy, rr * 0.18f, 0.6f, GOLD, 0.06f);
        for (int i = 0; i < 16; i++) {
            // The wheel turns at 0.004 radians per time unit, slow enough to read as still at a
            // glance.
            double a = i * Math.PI * 2.0 / 16.0 + t * 0.004;
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            p.line(cx + ca * rr * 0.18f, cy + sa * rr * 0.18f,
                    cx + ca * rr * 0.93f, cy + sa * rr * 0.93f, 0.5f, GOLD, 0.04f);
            float px = cx + ca * rr * 0.68f, py = cy + sa * rr * 0.68f;
            p.circle(px, py, rr * 0.13f, 0.5f, GOLD, 0.045f);
            p.circle(cx + ca * rr * 0.30f, cy + sa * rr * 0.30f, rr * 0.07f, 0.5f, ROSE, 0.06f);
        }
        WarpDraw.end(p);

        // Motes: a glow pass of twinkling stars in the upper part of the screen.
        HudPainter glow = WarpDraw.paint(graphics, canvas, true);
        glow.glow(cx, top - 20f, (r - l) * 0.55f, 120f, 0x5060B0, 0.10f, 0f);
        for (int i = 0; i < 40; i++) {
            // Hashing the index gives every mote a fixed position across frames; only the twinkle
            // varies with time.
            float h1 = WarpDraw.hash(i * 13 + 5);
            float h2 = WarpDraw.hash(i * 31 + 17);
            float x = l + (r - l) * h1;
            // Motes are confined to the top 35% of the screen.
            float y = top + (bottom - top) * 0.35f * h2;
            // Twinkle stays between 0.35 and 1.0, so a mote dims but never vanishes.
            float tw = 0.35f + 0.65f * (0.5f + 0.5f * Mth.m_14031_(t * (0.8f + h2) + i));
            glow.softDisc(x, y, 0.25f, 0.9f + (h1 * 0.6f), 0xDDE4FF, 0.18f * tw);
        }
        WarpDraw.end(glow);

        // Petals fall as rose diamonds with a spin and a sway.
        HudPainter petals = WarpDraw.paint(graphics, canvas, false);
        for (int i = 0; i < 16; i++) {
            float h1 = WarpDraw.hash(i * 19 + 3);
            float h2 = WarpDraw.hash(i * 23 + 9);
            float period = 16f + h2 * 10f;
            // life runs 0..1 over a 16-26 time unit period per petal; the hash offset keeps petals
            // out of step.
            float life = PartyNameplate.frac(t / period + h1);
            float x = l + (r - l) * PartyNameplate.frac(h2 * 5.3f) + Mth.m_14031_(t * 0.6f + i) * 8f;
            // The fall starts 10 above the top and ends 10 below the bottom, so petals enter and
            // leave off screen.
            float y = top - 10f + life * (bottom - top + 20f);
            // Opacity follows a half sine of life, zero at both ends so the wrap from bottom to
            // top is invisible.
            float a = Mth.m_14031_(life * (float) Math.PI) * 0.35f;
            double spin = t * (0.8f + h1) + i;
            petals.diamond(x, y, 2.4f, 1.3f, spin,
                    (i % 4 == 0) ? ROSE_SOFT : ROSE, a);
        }
        WarpDraw.end(petals);
    }

    // --- Header: crest, title, and the page's whisper ----------------------------

    private void header(GuiGraphics graphics) {
        float t = PartyNameplate.time();

        // The crest: a gilded ring with eight points around a rose.
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        sigil(p, 28f, 29f, 13f, t);

        // A cartouche-rule: thin gold lines either side of a central diamond.
        float y = 52f;
        p.line(MARGIN, y, width() * 0.5f - 8f, y, 0.6f, GOLD, 0.05f, GOLD, 0.70f);
        p.line(width() * 0.5f + 8f, y, width() - MARGIN, y, 0.6f, GOLD, 0.70f, GOLD, 0.05f);
        p.diamond(width() * 0.5f, y, 2.6f, 3.4f, 0, ROSE, 1f);
        p.diamond(width() * 0.5f - 5.5f, y, 1.2f, 1.2f, 0, GOLD, 0.9f);
        p.diamond(width() * 0.5f + 5.5f, y, 1.2f, 1.2f, 0, GOLD, 0.9f);
        WarpDraw.end(p);

        WarpDraw.bold(graphics, font, text("title"), MARGIN + 34f, 15f, 1.5f,
                WarpDraw.argb(PALE_GOLD, 1f), true, 0f);
        WarpDraw.text(graphics, font, text("lobby.subtitle"), MARGIN + 34f, 33f, 0.85f,
                WarpDraw.argb(MUTED, 1f), false, 0f);

        // Right side: the room counts in the salon, or who hosts your room.
        GentlemanLobbyPacket.Room own = own();
        Component info;
        if (own == null) {
            int open = 0, hot = 0;
            for (GentlemanLobbyPacket.Room room : snapshot.rooms()) {
                // Locked rooms are counted as running regardless of phase, failed ones included.
                if (room.locked()) hot++; else open++;
            }
            info = Component.m_237110_("gui.fantasyweapons.gentleman.lobby.rooms_info", new Object[] {open, hot});
        } else {
            GentlemanLobbyPacket.Member owner = owner(own);
            info = Component.m_237110_("gui.fantasyweapons.gentleman.lobby.host_info",
                    new Object[] {owner == null ? "?" : owner.name()});
        }
        WarpDraw.right(graphics, font, info, width() - MARGIN - 20f, 31f, 0.85f,
                WarpDraw.argb(MUTED, 1f), false, 0f);

        // Close: the gilded seal.
        float cx = width() - MARGIN - 5f, cy = 18f;
        buttons.add("close", cx - 7f, cy - 7f, cx + 7f, cy + 7f, host::close,
                List.of(text("close")));
        float h = buttons.hover("close");
        HudPainter c = WarpDraw.paint(graphics, canvas, false);
        c.circle(cx, cy, 6f, 0.7f, WarpDraw.mix(PANEL_RIM, GOLD, h), 1f);
        WarpDraw.cross(c, cx, cy, 2.4f, 0.9f, WarpDraw.mix(MUTED, PALE_GOLD, h), 1f);
        WarpDraw.end(c);
    }

    /** The crest: a gilded ring with eight small diamonds around a rose. */
    private static void sigil(HudPainter p, float cx, float cy, float r, float t) {
        p.softDisc(cx, cy, 0f, r * 1.6f, ROSE, 0.10f);
        p.disc(cx, cy, r, INK, 0.9f);
        // The gilded ring and one inner hairline.
        p.circle(cx, cy, r, 0.9f, GOLD, 0.95f);
        p.circle(cx, cy, r - 2.2f, 0.5f, GOLD, 0.5f);
        // Eight diamonds set into the rim, offset half a step.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4.0 + Math.PI / 8.0;
            p.diamond(cx + (float) Math.cos(a) * (r - 1.1f), cy + (float) Math.sin(a) * (r - 1.1f),
                    0.9f, 0.9f, a, GOLD, 0.8f);
        }
        rose(p, cx, cy + 0.5f, r * 0.52f, 1f);
    }

    /** A five-petalled rose with two leaves, sized to {@code r}. */
    static void rose(HudPainter p, float x, float y, float r, float alpha) {
        // Leaves behind the flower.
        p.tri(x - r * 0.3f, y + r * 0.6f, LEAF, alpha,
                x - r * 1.35f, y + r * 1.05f, LEAF, alpha,
                x - r * 0.5f, y + r * 1.2f, LEAF, alpha);
        p.tri(x + r * 0.3f, y + r * 0.6f, LEAF, alpha,
                x + r * 1.35f, y + r * 1.05f, LEAF, alpha,
                x + r * 0.5f, y + r * 1.2f, LEAF, alpha);
        for (int i = 0; i < 5; i++) {
            double a = i * Math.PI * 2.0 / 5.0 - Math.PI / 2.0;
            p.disc(x + (float) Math.cos(a) * r * 0.45f, y + (float) Math.sin(a) * r * 0.45f,
                    r * 0.6f, ROSE, alpha);
        }
        p.disc(x, y, r * 0.5f, 0xE06070, alpha);
        p.circle(x, y, r * 0.3f, r * 0.18f, 0x6A1422, 0.8f * alpha);
    }

    // --- The salon: browsing rooms before you have one ---------------------------

    private void salon(GuiGraphics graphics) {
        float x0 = MARGIN, x1 = sideX() - 10f;
        float top = CONTENT_TOP;
        float bottom = contentBottom();
        // Captured for mouseScrolled, which hit-tests against the previous frame's list area.
        listRight = x1;

        // Collect the parties once, by the active filter, so the scrollbar and the
        // empty state agree with what is drawn. The count shown is the real total,
        // not the filtered one.
        List<GentlemanLobbyPacket.Room> rooms = new ArrayList<>();
        for (GentlemanLobbyPacket.Room room : snapshot.rooms()) {
            // With the filter on, only joinable rooms are listed, while the count chip still shows
            // every room.
            if (!joinableOnly || room.joinable()) rooms.add(room);
        }

        // Section label + party count chip + the joinable-only toggle.
        Component label = text("lobby.parties");
        sectionLabel(graphics, label, x0 + 2f, top + 1f);
        pill(graphics, Component.m_237113_(String.valueOf(snapshot.rooms().size())),
                x0 + 16f + WarpDraw.width(font, label, 0.9f), top - 0.5f, 0x1E1F36, PANEL_RIM, MUTED);
        filterToggle(graphics, x1, top + 4.5f);

        listTop = top + 16f;
        listBottom = bottom;

        if (rooms.isEmpty()) {
            emptyBoard(graphics, (x0 + x1) * 0.5f, (listTop + listBottom) * 0.5f);
        } else {
            float viewport = listBottom - listTop;
            // Content height is n cards with n-1 gaps; with 5 cards and a 200 px viewport: 5*52 -
            // 6 - 200 = 54 px of scroll.
            float maxScroll = Math.max(0f, rooms.size() * (CARD_H + CARD_GAP) - CARD_GAP - viewport);
            // Both target and current value are clamped, so a shrinking list never leaves the view
            // scrolled past its end.
            roomScrollTarget = Mth.m_14036_(roomScrollTarget, 0f, maxScroll);
            roomScroll = Mth.m_14036_(roomScroll, 0f, maxScroll);
            // When the scrollbar shows, cards give up 7 px on the right for it.
            float right = maxScroll > 0f ? x1 - 7f : x1;

            canvas.scissor(graphics, x0 - 2f, listTop - 2f, x1 + 2f, listBottom + 2f);
            for (int i = 0; i < rooms.size(); i++) {
                float y0 = listTop - roomScroll + i * (CARD_H + CARD_GAP);
                float y1 = y0 + CARD_H;
                // Cards wholly outside the viewport, allowing a 2 px margin, are skipped rather
                // than drawn under the scissor.
                if (y1 < listTop - 2f || y0 > listBottom + 2f) continue;
                float a = appear(i);
                float slide = (1f - a) * 12f;
                roomCard(graphics, rooms.get(i), x0 + slide, y0, right + slide, y1,
                        Math.max(y0, listTop), Math.min(y1, listBottom), a);
            }
            // Ends the scissor opened for the list; the side panel and footer draw unclipped.
            graphics.m_280618_();

            if (maxScroll > 0f) {
                scrollbar(graphics, x1 - 3f, listTop, listBottom, roomScroll, maxScroll, viewport);
            }
        }

        guestPanel(graphics, sideX(), top, width() - MARGIN, bottom);
        salonFooter(graphics);
    }

    /** The "show only joinable parties" checkbox beside the section label. */
    private void filterToggle(GuiGraphics graphics, float right, float cy) {
        Component label = text("lobby.joinable_only");
        float w = WarpDraw.width(font, label, 0.8f) + 18f;
        float x0 = right - w;
        buttons.add("filter", x0, cy - 6f, right, cy + 6f, () -> {
            joinableOnly = !joinableOnly;
            // A new filter is a new list: start from the top rather than keeping a
            // scroll that may now point past the end.
            roomScrollTarget = 0f;
        });
        float h = buttons.hover("filter");

        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(p, x0 + 2f, cy - 3.5f, x0 + 9f, cy + 3.5f, 1.5f,
                joinableOnly ? GOLD : INK, 1f);
        WarpDraw.roundedOutline(p, x0 + 2f, cy - 3.5f, x0 + 9f, cy + 3.5f, 1.5f,
                0.7f, WarpDraw.mix(PANEL_RIM, GOLD, Math.max(h, joinableOnly ? 1f : 0f)), 1f);
        if (joinableOnly) {
            p.line(x0 + 3.8f, cy, x0 + 5.2f, cy + 1.6f, 1.0f, INK, 1f);
            p.line(x0 + 5.2f, cy + 1.6f, x0 + 7.6f, cy - 1.8f, 1.0f, INK, 1f);
        }
        WarpDraw.end(p);

        WarpDraw.text(graphics, font, label, x0 + 13f, cy - 3.2f, 0.8f,
                WarpDraw.argb(WarpDraw.mix(MUTED, TEXT, h), 1f), false, 0f);
    }

    /** No rooms to show: an explanatory vignette instead of a blank list. */
    private void emptyBoard(GuiGraphics graphics, float cx, float cy) {
        float t = PartyNameplate.time();
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        // Two faint gilt rings around a gently bobbing rose.
        p.circle(cx, cy - 18f, 20f, 0.6f, GOLD, 0.35f);
        p.circle(cx, cy - 18f, 16f, 0.4f, GOLD, 0.20f);
        rose(p, cx, cy - 17f + Mth.m_14031_(t * 1.2f) * 0.6f, 8f, 0.55f);
        WarpDraw.end(p);

        boolean filtered = joinableOnly && !snapshot.rooms().isEmpty();
        WarpDraw.centered(graphics, font,
                text(filtered ? "lobby.empty.filtered" : "lobby.empty.title"),
                cx, cy + 10f, 1.0f, WarpDraw.argb(TEXT, 0.9f), false, 0f);
        if (!filtered) {
            WarpDraw.centered(graphics, font, text("lobby.empty.hint"),
                    cx, cy + 23f, 0.8f, WarpDraw.argb(MUTED, 1f), false, 0f);
        }
    }

    private void roomCard(GuiGraphics graphics, GentlemanLobbyPacket.Room room,
                          float x0, float y0, float x1, float y1, float clipTop, float clipBottom, float a) {
        String id = "room:" + room.id();
        // block claims the card's visible area so clicks inside it not on the join button or plate
        // go nowhere.
        buttons.block(id, x0, clipTop, x1, clipBottom);
        float hover = buttons.hover(id);

        // The accent colour carries the room's standing: gold open, rose running,
        // muted failed—readable down the whole list without any text.
        int accent = !room.locked() ? GOLD
                : (room.phase().equals("failed") ? DIM : ROSE);

        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.shadow(p, x0, y0, x1, y1, 4f, 3f, 0.25f * a);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 4f, 4f, 4f, 4f,
                WarpDraw.mix(PANEL, 0x20223E, hover * 0.6f), 0.92f * a, INK, 0.94f * a);
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, 4f, 0.7f,
                WarpDraw.mix(PANEL_RIM, GOLD, hover * 0.5f), a);
        p.rect(x0 + 1f, y0 + 6f, x0 + 2.6f, y1 - 6f, accent, 0.9f * a);
        WarpDraw.end(p);

        // Owner's plate: the room's face.
        GentlemanLobbyPacket.Member owner = owner(room);
        float plateRight = x0 + (x1 - x0) * 0.47f;
        if (owner != null) {
            PartyNameplate.Spec spec = spec(owner);
            plateRegion("room-plate:" + room.id(), spec, x0 + 8f, clipTop, plateRight, clipBottom);
            PartyNameplate.draw(graphics, font, canvas, spec, x0 + 8f, y0 + 5f, plateRight, y1 - 5f,
                    hover * 0.4f);
        }

        // Seat marks: a rose for each held seat, a hollow ring for each empty one.
        float sx = plateRight + 14f, sy = y0 + 15f;
        HudPainter s = WarpDraw.paint(graphics, canvas, false);
        for (int i = 0; i < SEATS; i++) {
            float x = sx + i * 10f;
            // Seats fill in member order; members beyond SEATS draw no mark but still count in the
            // "n / 6" text.
            if (i < room.members().size()) {
                rose(s, x, sy, 2.6f, a);
            } else {
                s.circle(x, sy, 2.6f, 0.6f, DIM, 0.8f * a);
            }
        }
        WarpDraw.end(s);
        WarpDraw.text(graphics, font, Component.m_237113_(room.members().size() + " / " + SEATS),
                sx + (SEATS * 10f) - 1f, sy - 3.4f, 0.8f, WarpDraw.argb(TEXT, a), false, 0f);

        // Status pills: phase and access.
        float px = sx - 3f;
        px += pill(graphics, phaseName(room.phase()), px, y1 - 16f, 0x1E1F36, accent,
                room.locked() ? ROSE_SOFT : PALE_GOLD) + 4f;
        if (room.inviteOnly()) {
            pill(graphics, text("lobby.access.private"), px, y1 - 16f, 0x1A1A2C, PANEL_RIM, MUTED);
        } else {
            pill(graphics, text("lobby.access.public"), px, y1 - 16f, 0x1A1A2C, PANEL_RIM, MUTED);
        }

        // Join: the hit area is clipped to the visible part of the card.
        float bx1 = x1 - 8f, bx0 = bx1 - 70f;
        float by0 = (y0 + y1) * 0.5f - 9f, by1 = by0 + 18f;
        List<Component> tip = room.joinable()
                ? List.of(text("lobby.join.tooltip"))
                : List.of(joinDenied(room));
        // The drawn bar keeps the full by0..by1 height while the hit area is clipped to
        // clipTop..clipBottom.
        button(graphics, "join:" + room.id(), bx0, Math.max(by0, clipTop), bx1, Math.min(by1, clipBottom),
                by0, by1, Component.m_237110_("gui.fantasyweapons.gentleman.join",
                        new Object[] {room.members().size()}),
                Kind.PRIMARY, room.joinable(), () -> act(GentlemanActionPacket.Action.JOIN, room.id()), tip);
    }

    private Component joinDenied(GentlemanLobbyPacket.Room room) {
        // Reasons are checked in order: locked, then full, then invite-only; anything else that
        // blocks joining reads as busy.
        if (room.locked()) return text("lobby.join.locked");
        if (room.members().size() >= SEATS) return text("lobby.join.full");
        if (room.inviteOnly()) return text("lobby.join.private");
        return text("lobby.join.busy");
    }

    /** The right panel of the salon: your plate, the programme, and the rules. */
    private void guestPanel(GuiGraphics graphics, float x0, float y0, float x1, float y1) {
        panel(graphics, x0, y0, x1, y1);
        float y = y0 + 9f;
        sectionLabel(graphics, text("lobby.your_plate"), x0 + 10f, y);
        y += 13f;

        // Your own nameplate.
        GentlemanLobbyPacket.Member viewer = snapshot.viewer();
        PartyNameplate.Spec spec = spec(viewer);
        plateRegion("self-plate", spec, x0 + 8f, y, x1 - 8f, y + 30f);
        PartyNameplate.draw(graphics, font, canvas, spec, x0 + 8f, y, x1 - 8f, y + 30f, 0f);
        y += 40f;

        sectionLabel(graphics, text("lobby.programme"), x0 + 10f, y);
        y += 14f;
        // The three acts as a small playbill: numeral, name, one line each.
        // The final act takes the rose numeral.
        String[] numerals = {"I", "II", "III"};
        for (int i = 0; i < 3; i++) {
            HudPainter p = WarpDraw.paint(graphics, canvas, false);
            p.disc(x0 + 18f, y + 5f, 6.5f, INK, 1f);
            p.circle(x0 + 18f, y + 5f, 6.5f, 0.7f, i == 2 ? ROSE_SOFT : GOLD, 0.9f);
            if (i < 2) p.line(x0 + 18f, y + 12f, x0 + 18f, y + 22f, 0.5f, GOLD, 0.35f);
            WarpDraw.end(p);
            WarpDraw.centered(graphics, font, Component.m_237113_(numerals[i]), x0 + 18f, y + 2.4f,
                    0.7f, WarpDraw.argb(i == 2 ? ROSE_SOFT : GOLD, 1f), false, 0f);
            WarpDraw.bold(graphics, font, text("lobby.act." + (i + 1)), x0 + 30f, y - 0.5f, 0.85f,
                    WarpDraw.argb(TEXT, 1f), false, 0f);
            WarpDraw.paragraph(graphics, font, text("lobby.act." + (i + 1) + ".desc"), x0 + 30f,
                    y + 8.5f, x1 - x0 - 38f, 0.7f, 8f, WarpDraw.argb(MUTED, 1f), 2, false, 0f);
            y += 25f;
        }

        // The standing rules underneath the programme: set beneath a hairline and
        // marked with small diamonds, as many as fit.
        y += 3f;
        HudPainter rule = WarpDraw.paint(graphics, canvas, false);
        rule.line(x0 + 10f, y, x1 - 10f, y, 0.5f, PANEL_RIM, 1f);
        WarpDraw.end(rule);
        y += 6f;
        int i = 1;
        // Up to four rules, stopping early when the next would start within 10 px of the panel
        // bottom; the last one drawn may still overrun.
        while (i <= 4 && y < y1 - 10f) {
            HudPainter d = WarpDraw.paint(graphics, canvas, false);
            d.diamond(x0 + 13f, y + 3.2f, 1.5f, 1.5f, 0, i == 2 ? ROSE : GOLD, 0.9f);
            WarpDraw.end(d);
            // paragraph returns the height it used, so each rule flows under the one before.
            y += WarpDraw.paragraph(graphics, font, text("lobby.rule." + i), x0 + 19f, y,
                    x1 - x0 - 28f, 0.72f, 8.5f, WarpDraw.argb(0xC9C2D4, 1f), 2, false, 0f) + 2f;
            i++;
        }
    }

    /** Salon footer: refresh, the create note, and the create button. */
    private void salonFooter(GuiGraphics graphics) {
        float y0 = height() - FOOTER_H + 6f;
        float y1 = y0 + 22f;
        footerRule(graphics, y0 - 7f);

        button(graphics, "refresh", MARGIN, y0, MARGIN + 80f, y1, text("lobby.refresh"),
                Kind.SECONDARY, true, () -> act(GentlemanActionPacket.Action.REFRESH, null), List.of());

        // The create note: why you can or cannot open a room, then the button.
        WarpDraw.text(graphics, font,
                text(snapshot.canCreate() ? "lobby.create.note" : "lobby.create.denied"),
                MARGIN + 90f, (y0 + y1) * 0.5f - 3.3f, 0.78f,
                WarpDraw.argb(snapshot.canCreate() ? MUTED : ROSE_SOFT, 1f), false, 0f);

        button(graphics, "create", width() - MARGIN - 140f, y0, width() - MARGIN, y1,
                text("create"), Kind.PRIMARY, snapshot.canCreate(),
                () -> act(GentlemanActionPacket.Action.CREATE, null),
                List.of(text(snapshot.canCreate() ? "lobby.create.tooltip" : "lobby.create.denied")));
    }

    // --- Inside a room: status strip, round table, and the footer ----------------

    private void roundTable(GuiGraphics graphics, GentlemanLobbyPacket.Room own) {
        UUID self = host.viewerId();
        boolean owner = own.owner().equals(self);
        boolean gathering = !own.locked();
        // Only the host of a gathering room may keep the drawer open; losing either closes it on
        // the next frame.
        if (!owner || !gathering) inviting = false;

        float top = CONTENT_TOP;
        float bottom = contentBottom();

        // Status strip across the top.
        statusStrip(graphics, own, MARGIN, top, width() - MARGIN, top + 22f);

        // The stations: three left, three right, with the table between them.
        float gridTop = top + 30f;
        float tableW = 140f;
        float gap = 8f;
        float listR = width() - MARGIN;
        // Two station columns share what is left after the 140 px table and a gap on each side.
        float colW = (listR - MARGIN - tableW - 2f * gap) / 2f;
        float rowGap = 6f;
        float rowH = (bottom - gridTop - rowGap * 2f) / 3f;
        float tcx = width() * 0.5f;
        float tcy = (gridTop + bottom) * 0.5f;
        // The table radius is limited by both its column width (66) and the available height.
        float radius = Math.min(tableW * 0.5f - 4f, (bottom - gridTop) * 0.5f - 6f);

        // Per station: its candle on the table and the anchor on its card edge.
        float[][] candles = new float[SEATS][];
        float[][] anchors = new float[SEATS][];
        for (int i = 0; i < SEATS; i++) {
            boolean left = i < 3;
            int row = i % 3;
            float sx0 = left ? MARGIN : listR - colW;
            float sy0 = gridTop + row * (rowH + rowGap);
            // Left stations sit around angle pi and right ones around 0, spread 0.55 rad per row,
            // so row 0 is above centre and row 2 below on each side.
            double angle = left ? Math.PI + (1 - row) * 0.55 : (row - 1) * 0.55;
            candles[i] = new float[] {
                    tcx + (float) Math.cos(angle) * (radius - 10f),
                    tcy + (float) Math.sin(angle) * (radius - 10f)};
            anchors[i] = new float[] {left ? sx0 + colW : sx0, sy0 + rowH * 0.5f};
        }

        // The table first, so its links and candles sit under the station cards.
        table(graphics, own, tcx, tcy, radius, candles, anchors);

        for (int i = 0; i < SEATS; i++) {
            boolean left = i < 3;
            int row = i % 3;
            float sx0 = left ? MARGIN : listR - colW;
            float sy0 = gridTop + row * (rowH + rowGap);
            // Members fill stations in list order: the first three on the left top to bottom, the
            // rest on the right.
            GentlemanLobbyPacket.Member member = i < own.members().size() ? own.members().get(i) : null;
            float a = appear(i);
            if (member == null) {
                emptySeat(graphics, sx0, sy0, sx0 + colW, sy0 + rowH, owner && gathering, left, a);
            } else {
                seat(graphics, own, member, sx0, sy0, sx0 + colW, sy0 + rowH, owner, a);
            }
        }

        // The invite drawer floats over the right column of stations.
        if (drawer > 0.01f) {
            graphics.m_280168_().m_85836_();
            // Raised in z so the drawer draws over the seat cards it covers.
            graphics.m_280168_().m_252880_(0f, 0f, 450f);
            invitePanel(graphics, listR - colW - 4f, gridTop - 2f, listR, bottom);
            graphics.m_280168_().m_85849_();
        }

        courtFooter(graphics, own, owner);
    }

    /** The status strip: phase, access, revives, and how ready the table is. */
    private void statusStrip(GuiGraphics graphics, GentlemanLobbyPacket.Room own,
                             float x0, float y0, float x1, float y1) {
        panel(graphics, x0, y0, x1, y1);
        float cy = (y0 + y1) * 0.5f;

        // Phase: the headline of the strip.
        boolean failed = own.phase().equals("failed");
        int colour = !own.locked() ? CANDLE : (failed ? DIM : ROSE_SOFT);
        statusDot(graphics, x0 + 11f, cy, colour, !failed);
        Component phase = phaseName(own.phase());
        WarpDraw.bold(graphics, font, phase, x0 + 18f, cy - 4f, 1.0f,
                WarpDraw.argb(colour, 1f), false, 0f);

        // Access and the group-wide revive budget as two small seals.
        float x = x0 + 26f + WarpDraw.width(font, phase, 1.0f);
        x += pill(graphics, own.inviteOnly() ? text("lobby.access.private") : text("lobby.access.public"),
                x, cy - 5f, 0x1A1A2C, PANEL_RIM, TEXT) + 4f;
        pill(graphics, Component.m_237110_("gui.fantasyweapons.gentleman.lobby.revives",
                        new Object[] {own.revives()}),
                x, cy - 5f, 0x1A1A2C, PANEL_RIM, PALE_GOLD);

        if (own.locked()) return;

        // Ready count on the right, with one flame per member lit as they are ready.
        int ready = 0;
        // Offline members never count as ready, so "all" here needs every member both ready and
        // online.
        for (GentlemanLobbyPacket.Member member : own.members()) if (member.ready() && member.online()) ready++;
        // With no members, 0 == 0 makes the count read as all ready; the table count adds an empty
        // check.
        boolean all = ready == own.members().size();
        Component readyText = Component.m_237110_("gui.fantasyweapons.gentleman.lobby.ready_count",
                new Object[] {ready, own.members().size()});
        float right = x1 - 10f;
        WarpDraw.right(graphics, font, readyText, right, cy - 3.5f, 0.85f,
                WarpDraw.argb(all ? CANDLE : MUTED, 1f), false, 0f);
        right -= WarpDraw.width(font, readyText, 0.85f) + 8f;
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        // Flames are laid right to left, ending with the first member leftmost.
        for (int i = own.members().size() - 1; i >= 0; i--) {
            GentlemanLobbyPacket.Member member = own.members().get(i);
            boolean on = member.ready() && member.online();
            right -= 6f;
            flame(p, right + 1.5f, cy, 0.8f, on ? 1f : 0f, PartyNameplate.time() + i);
        }
        WarpDraw.end(p);
    }

    /** The table and everything that happens on its surface. */
    private void table(GuiGraphics graphics, GentlemanLobbyPacket.Room own, float cx, float cy, float r,
                       float[][] candles, float[][] anchors) {
        float t = PartyNameplate.time();
        HudPainter p = WarpDraw.paint(graphics, canvas, false);

        // The links from each station to its candle, dimmer for empty stations and
        // brighter for ready members.
        for (int i = 0; i < SEATS; i++) {
            GentlemanLobbyPacket.Member held = i < own.members().size() ? own.members().get(i) : null;
            // Link brightness: empty 0.08, seated 0.20, ready 0.45; offline readiness still lights
            // the link.
            float a = held == null ? 0.08f : (held.ready() ? 0.45f : 0.20f);
            float[] c = candles[i], s = anchors[i];
            float mx = (c[0] + s[0]) * 0.5f;
            // Each link bends at the midpoint x: up or down from the candle, then straight across
            // to the card edge.
            p.line(c[0], c[1], mx, s[1], 0.5f, GOLD, a);
            p.line(mx, s[1], s[0], s[1], 0.5f, GOLD, a);
        }

        // The table top: a shadow, a dark disc with a soft inner light, and gilt rims.
        p.softDisc(cx, cy + 3f, r * 0.8f, r * 1.15f, 0x000000, 0.35f);
        p.disc(cx, cy, r, 0x17131F, 1f);
        p.softDisc(cx, cy, 0f, r, 0x2A2140, 0.6f);
        p.circle(cx, cy, r, 1.1f, GOLD, 0.85f);
        p.circle(cx, cy, r - 3f, 0.5f, GOLD, 0.45f);
        // A geometric inlay ring, traced as lines and circles.
        p.circle(cx, cy, r * 0.46f, 0.5f, GOLD, 0.30f);
        for (int i = 0; i < 12; i++) {
            double a = i * Math.PI / 6.0;
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            p.line(cx + ca * r * 0.46f, cy + sa * r * 0.46f,
                    cx + ca * (r - 3f), cy + sa * (r - 3f), 0.45f, GOLD, 0.18f);
            p.circle(cx + ca * r * 0.70f, cy + sa * r * 0.70f, r * 0.12f, 0.45f, GOLD, 0.16f);
        }

        // A wax seal with a rose at the centre.
        p.disc(cx, cy - 6f, 13f, 0x5A1622, 1f);
        p.circle(cx, cy - 6f, 13f, 0.8f, 0x8A2A38, 1f);
        p.circle(cx, cy - 6f, 10.5f, 0.5f, 0xA83A4A, 0.7f);
        rose(p, cx, cy - 6f, 6f, 1f);
        WarpDraw.end(p);

        // Candles: the wax first, then the flames in the additive pass.
        HudPainter wax = WarpDraw.paint(graphics, canvas, false);
        for (int i = 0; i < SEATS; i++) {
            GentlemanLobbyPacket.Member held = i < own.members().size() ? own.members().get(i) : null;
            float[] c = candles[i];
            wax.disc(c[0], c[1] + 3.5f, 3.2f, 0x3A3046, 1f);
            wax.circle(c[0], c[1] + 3.5f, 3.2f, 0.5f, GOLD, 0.5f);
            if (held != null) {
                int body = held.online() ? 0xEDE2C8 : 0x77708A;
                wax.rect(c[0] - 1.5f, c[1] - 4f, c[0] + 1.5f, c[1] + 3.5f, body, 1f);
                wax.rect(c[0] - 1.5f, c[1] - 4f, c[0] - 0.6f, c[1] + 3.5f, 0xFFFFFF, 0.25f);
                wax.line(c[0], c[1] - 4f, c[0], c[1] - 5.6f, 0.5f, 0x2A2020, 1f);
            }
        }
        WarpDraw.end(wax);

        HudPainter glow = WarpDraw.paint(graphics, canvas, true);
        for (int i = 0; i < SEATS; i++) {
            GentlemanLobbyPacket.Member held = i < own.members().size() ? own.members().get(i) : null;
            // Only members both ready and online get a flame, matching the ready count.
            if (held == null || !held.ready() || !held.online()) continue;
            float[] c = candles[i];
            // A candle just lit by its member readying blooms warmer and brighter,
            // fading over 600 ms to the idle glow.
            long lit = readyAt.getOrDefault(held.id(), 0L);
            // A member with no recorded ready time uses 0, which is long past, so the bloom is
            // already spent.
            float bloom = 1f - Mth.m_14036_((Util.m_137550_() - lit) / 600f, 0f, 1f);
            glow.softDisc(c[0], c[1] - 7f, 0f, 10f + bloom * 8f, CANDLE, 0.30f + bloom * 0.40f);
            flame(glow, c[0], c[1] - 7.5f, 1f, 1f, t + i * 1.3f);
        }
        WarpDraw.end(glow);

        // The ready count on the table.
        int ready = 0;
        for (GentlemanLobbyPacket.Member member : own.members()) if (member.ready() && member.online()) ready++;
        // The empty check keeps a memberless table from showing the all-ready colour.
        boolean all = ready == own.members().size() && !own.members().isEmpty();
        Component count = Component.m_237113_(ready + " / " + own.members().size());
        WarpDraw.bold(graphics, font, count, cx - WarpDraw.width(font, count, 1.2f) * 0.5f, cy + 12f, 1.2f,
                WarpDraw.argb(all ? CANDLE : PALE_GOLD, 1f), true, 0f);
        WarpDraw.centered(graphics, font, text("lobby.table.caption"), cx, cy + 25f, 0.7f,
                WarpDraw.argb(MUTED, 1f), false, 0f);
    }

    /** A flickering candle flame, or an unlit wick stub when {@code alpha} is zero. */
    private static void flame(HudPainter p, float x, float y, float scale, float alpha, float t) {
        // Any alpha at or below zero draws the unlit stub; the lit flame ignores the fade for the
        // stub colour.
        if (alpha <= 0f) {
            p.rect(x - 1.2f * scale, y - 1f * scale, x + 1.2f * scale, y + 3.5f * scale, DIM, 0.8f);
            return;
        }
        float sway = Mth.m_14031_(t * 5f) * 0.6f * scale;
        float h = (4.4f + Mth.m_14031_(t * 7.3f) * 0.5f) * scale;
        p.tri(x - 1.6f * scale, y + 1.0f * scale, CANDLE, alpha,
                x + 1.6f * scale, y + 1.0f * scale, CANDLE, alpha,
                x + sway, y - h, 0xFFF2C8, alpha);
        p.disc(x, y + 1.0f * scale, 1.6f * scale, CANDLE, alpha);
        p.disc(x, y + 1.2f * scale, 0.8f * scale, 0xFFFFFF, alpha * 0.8f);
    }

    /** One station card: nameplate, host/you markers, standing, and kick.
     *  Everything is derived from the snapshot, so timing is too: a member the
     *  server just added slides in, one that just readied flashes, and both ride
     *  {@code appear} for the page entrance. */
    private void seat(GuiGraphics graphics, GentlemanLobbyPacket.Room own,
                      GentlemanLobbyPacket.Member member, float x0, float y0, float x1, float y1,
                      boolean viewerOwner, float appear) {
        long now = Util.m_137550_();
        // A missing join time reads as 0, so the seat is fully arrived with no slide.
        float arrive = WarpDraw.easeOut((now - joinedAt.getOrDefault(member.id(), 0L)) / 450f);
        // The slower of page entrance and personal arrival wins.
        float a = Math.min(appear, arrive);
        float lift = (1f - a) * 10f;
        y0 += lift;
        y1 += lift;

        boolean self = member.id().equals(host.viewerId());
        boolean isOwner = member.id().equals(own.owner());

        // Reserve a strip at the bottom for the standing line and the kick button;
        // the nameplate takes the rest.
        float stripH = 15f;
        float plateBottom = y1 - stripH - 2f;
        PartyNameplate.Spec spec = spec(member);
        String id = "seat:" + member.id();
        plateRegion(id, spec, x0, y0, x1, plateBottom);
        PartyNameplate.draw(graphics, font, canvas, spec, x0, y0, x1, plateBottom,
                buttons.hover(id) * 0.6f);

        // Standing: the one fact worth reading after who they are.
        boolean away = own.locked();
        int statusColour;
        Component status;
        if (!member.online()) {
            statusColour = DIM;
            status = text("lobby.seat.offline");
        } else if (away && own.phase().equals("failed")) {
            statusColour = MUTED;
            status = text("lobby.seat.standby");
        } else if (away) {
            statusColour = ROSE_SOFT;
            status = text("lobby.seat.away");
        } else if (member.ready()) {
            statusColour = CANDLE;
            status = text("lobby.seat.ready");
        } else {
            statusColour = MUTED;
            status = text("lobby.seat.waiting");
        }

        float sy0 = plateBottom + 2f, sy1 = y1;
        float gy = (sy0 + sy1) * 0.5f;
        // The host is never kickable, and no one is kicked once the room is locked.
        boolean canKick = viewerOwner && !isOwner && !away;

        // A member who just readied flashes their strip for a moment.
        float stamp = member.ready()
                ? 1f - Mth.m_14036_((now - readyAt.getOrDefault(member.id(), 0L)) / 700f, 0f, 1f) : 0f;

        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(p, x0, sy0, x1, sy1, 2f, 0x101122, 0.95f * a);
        p.rect(x0, sy0, x0 + 2f, sy1, statusColour, a);
        if (isOwner) crown(p, x0 + 10f, gy, GOLD);
        // The flame sits left of the status text, and further left again to make room for the kick
        // button.
        float glyphX = x1 - 10f - WarpDraw.width(font, status, 0.8f) - 9f
                - (canKick ? 14f : 0f);
        if (member.online() && !away) {
            flame(p, glyphX + 2f, gy, 0.75f, member.ready() ? 1f : 0f,
                    PartyNameplate.time());
        }
        WarpDraw.end(p);
        if (stamp > 0f) {
            HudPainter glow = WarpDraw.paint(graphics, canvas, true);
            glow.ribbon(x0, sy0, x1, sy1, 2f, CANDLE, 0.22f * stamp, 0f);
            WarpDraw.end(glow);
        }

        // Host label beside the crown, then the viewer's own marker.
        float textX = x0 + 8f;
        if (isOwner) {
            textX += 10f;
            Component label = text("lobby.host");
            WarpDraw.text(graphics, font, label, textX, gy - 3.2f, 0.8f,
                    WarpDraw.argb(GOLD, a), false, 0f);
            textX += WarpDraw.width(font, label, 0.8f) + 5f;
        }
        if (self) pill(graphics, text("lobby.you"), textX, gy - 5f,
                0x1E2440, 0x6A7AB0, 0xD8E0F2);
        WarpDraw.right(graphics, font, status, x1 - 8f - (canKick ? 14f : 0f), gy - 3.2f, 0.8f,
                WarpDraw.argb(statusColour, a), false, 0f);

        if (canKick) {
            String kickId = "kick:" + member.id();
            float kx = x1 - 10f;
            buttons.add(kickId, kx - 6f, sy0, kx + 6f, sy1,
                    () -> act(GentlemanActionPacket.Action.KICK, member.id()),
                    List.of(Component.m_237110_("gui.fantasyweapons.gentleman.lobby.kick",
                            new Object[] {member.name()})));
            float kh = buttons.hover(kickId);
            HudPainter kp = WarpDraw.paint(graphics, canvas, false);
            kp.disc(kx, gy, 4.5f, WarpDraw.mix(0x1E1A2A, 0x4A1A24, kh), 1f);
            WarpDraw.cross(kp, kx, gy, 2f, 0.9f, WarpDraw.mix(0xB05A68, 0xFF8A9A, kh), 1f);
            WarpDraw.end(kp);
        }
    }

    /** An empty station at the table. For the host it is also the way to invite: the
     *  whole slot is a button that unfolds the drawer. */
    private void emptySeat(GuiGraphics graphics, float x0, float y0, float x1, float y1,
                           boolean canInvite, boolean left, float a) {
        // Empty seats have no member id, so the id comes from the seat position; it stays stable
        // while the layout does.
        String id = "empty:" + (int) x0 + ":" + (int) y0;
        if (canInvite) {
            buttons.add(id, x0, y0, x1, y1, () -> {
                inviting = true;
                // Opening from a seat starts the invite list at the top.
                inviteScrollTarget = 0f;
            }, List.of(text("lobby.empty_seat.tooltip")));
        }
        float h = canInvite ? buttons.hover(id) : 0f;

        float t = PartyNameplate.time();
        // A dashed rule trimming the seat. The top and bottom dashes march slowly
        // so an open chair catches the eye.
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 3f, WarpDraw.mix(0x0E0F1E, 0x161836, h), 0.55f * a);

        float dash = 4f, gap = 3f;
        // The dash phase wraps every 7 px, so top and bottom dashes crawl continuously; side
        // dashes stay still.
        float drift = (t * 5f) % (dash + gap);
        int rim = WarpDraw.mix(0x34324C, GOLD, h * 0.6f);
        for (float x = x0 + 3f - drift; x < x1 - 3f; x += dash + gap) {
            // Dashes are cut at the 3 px inset so a drifting dash never pokes past the corners.
            float a0 = Math.max(x, x0 + 3f), a1 = Math.min(x + dash, x1 - 3f);
            if (a1 > a0) {
                p.line(a0, y0, a1, y0, 0.7f, rim, a);
                p.line(a0, y1, a1, y1, 0.7f, rim, a);
            }
        }
        for (float y = y0 + 3f; y < y1 - 3f; y += dash + gap) {
            float b0 = y, b1 = Math.min(y + dash, y1 - 3f);
            p.line(x0, b0, x0, b1, 0.7f, rim, a);
            p.line(x1, b0, x1, b1, 0.7f, rim, a);
        }
        // A plus where the host can invite; a hollow diamond otherwise.
        float cx = x0 + 22f, cy = (y0 + y1) * 0.5f;
        int mark = WarpDraw.mix(0x4A4662, GOLD, h * 0.7f);
        if (canInvite) {
            WarpDraw.plus(p, cx, cy, 4.5f, 1.1f, mark, a);
        } else {
            p.diamondOutline(cx, cy, 4f, 0, 0.8f, mark, a);
        }
        p.circle(cx, cy, 11f, 0.6f, mark, 0.7f * a);
        WarpDraw.end(p);

        WarpDraw.text(graphics, font, text("lobby.empty_seat"), x0 + 40f, cy - (canInvite ? 8f : 4f), 0.9f,
                WarpDraw.argb(WarpDraw.mix(DIM, TEXT, h), a), false, 0f);
        if (canInvite) {
            WarpDraw.text(graphics, font, text("lobby.empty_seat.hint"), x0 + 40f, cy + 3f, 0.75f,
                    WarpDraw.argb(WarpDraw.mix(0x5E5A76, GOLD, h), a), false, 0f);
        }
    }

    /**
     * The invite drawer: the snapshot's invite candidates, each inviteable with one
     * click. It slides in from the right as {@code drawer} opens.
     */
    private void invitePanel(GuiGraphics graphics, float x0, float y0, float x1, float y1) {
        // At drawer 0 the panel sits its full width plus 20 px to the right, off the column.
        float slide = (1f - WarpDraw.easeOut(drawer)) * (x1 - x0 + 20f);
        x0 += slide;
        x1 += slide;

        // Blocks clicks on the drawer from reaching seat cards under it.
        buttons.block("drawer", x0, y0, x1, y1);
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.shadow(p, x0, y0, x1, y1, 4f, 6f, 0.45f);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 4f, 4f, 4f, 4f, 0x1A1C34, 0.98f, INK, 0.98f);
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, 4f, 0.8f, GOLD, 0.55f);
        WarpDraw.end(p);

        List<GentlemanLobbyPacket.Member> players = snapshot.candidates();
        Component label = text("lobby.invite.title");
        sectionLabel(graphics, label, x0 + 10f, y0 + 8f);
        pill(graphics, Component.m_237113_(String.valueOf(players.size())),
                x0 + 24f + WarpDraw.width(font, label, 0.9f), y0 + 6.5f, 0x1E1F36, PANEL_RIM, MUTED);
        float cx = x1 - 12f, cy = y0 + 12f;
        buttons.add("drawer-close", cx - 6f, cy - 6f, cx + 6f, cy + 6f,
                () -> inviting = false, List.of());
        float h = buttons.hover("drawer-close");
        HudPainter c = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.cross(c, cx, cy, 2.6f, 0.9f, WarpDraw.mix(MUTED, PALE_GOLD, h), 1f);
        WarpDraw.end(c);

        inviteLeft = x0;
        inviteTop = y0 + 24f;
        // Scroll bounds are captured here for mouseScrolled, after the slide offset is applied.
        inviteBottom = y1 - 6f;

        if (players.isEmpty()) {
            WarpDraw.paragraph(graphics, font, text("lobby.invite.none"), x0 + 10f, inviteTop + 4f,
                    x1 - x0 - 20f, 0.8f, 9f, WarpDraw.argb(DIM, 1f), 4, false, 0f);
            return;
        }

        float viewport = inviteBottom - inviteTop;
        // Rows are 26 px with 4 px of spacing beneath, so the trailing gap is trimmed from content
        // height.
        float maxScroll = Math.max(0f, players.size() * INVITE_ROW - 4f - viewport);
        inviteScrollTarget = Mth.m_14036_(inviteScrollTarget, 0f, maxScroll);
        inviteScroll = Mth.m_14036_(inviteScroll, 0f, maxScroll);
        float right = x1 - (maxScroll > 0f ? 14f : 10f);

        canvas.scissor(graphics, x0 + 1f, inviteTop - 2f, x1 - 1f, inviteBottom);
        long now = Util.m_137550_();
        for (int i = 0; i < players.size(); i++) {
            float ry0 = inviteTop - inviteScroll + i * INVITE_ROW;
            float ry1 = ry0 + INVITE_ROW - 4f;
            // Rows wholly outside the list area are skipped.
            if (ry1 < inviteTop - 2f || ry0 > inviteBottom) continue;

            GentlemanLobbyPacket.Member player = players.get(i);
            PartyNameplate.Spec spec = spec(player);
            float bx0 = right - 44f;
            float clipTop = Math.max(ry0, inviteTop - 2f);
            float clipBottom = Math.min(ry1, inviteBottom);
            // Rows only partly visible register hit regions for their visible slice; a slice of
            // zero height registers none.
            if (clipBottom > clipTop) {
                plateRegion("invite-plate:" + player.id(), spec, x0 + 8f, clipTop, bx0 - 4f, clipBottom);
            }
            PartyNameplate.draw(graphics, font, canvas, spec, x0 + 8f, ry0, bx0 - 4f, ry1, 0f);

            // A player never invited uses a default far in the past, so the subtraction stays
            // positive and "sent" reads false; the sent label holds for 4 s.
            boolean sent = now - invitedAt.getOrDefault(player.id(), -4611686018427387904L) < 4000L;
            if (clipBottom > clipTop) {
                button(graphics, "invite:" + player.id(), bx0, clipTop + 1f, right, clipBottom - 1f,
                        ry0 + 2f, ry1 - 2f, sent ? text("lobby.invite.sent") : text("invite"),
                        sent ? Kind.CANDLE : Kind.SMALL, !sent, () -> {
                            // Recorded locally at click time, before the server replies.
                            invitedAt.put(player.id(), Util.m_137550_());
                            act(GentlemanActionPacket.Action.INVITE, player.id());
                        }, List.of(text("lobby.invite.tooltip")));
            }
        }
        graphics.m_280618_();

        if (maxScroll > 0f) {
            scrollbar(graphics, x1 - 7f, inviteTop, inviteBottom, inviteScroll, maxScroll, viewport);
        }
    }

    /** Court footer: the party's own actions. */
    private void courtFooter(GuiGraphics graphics, GentlemanLobbyPacket.Room own, boolean owner) {
        float y0 = height() - FOOTER_H + 6f;
        float y1 = y0 + 22f;
        footerRule(graphics, y0 - 7f);

        GentlemanLobbyPacket.Member me = null;
        for (GentlemanLobbyPacket.Member member : own.members()) {
            // The viewer may be absent from the member list, leaving me null and the ready button
            // showing "ready".
            if (member.id().equals(host.viewerId())) me = member;
        }

        float x = MARGIN;
        String leaveKey = owner ? "lobby.disband" : "lobby.leave";
        // While gathering, the footer shows ready, host controls, leave and start; locked rooms
        // only offer leave and possibly retry.
        if (!own.locked()) {
            boolean ready = me != null && me.ready();
            button(graphics, "ready", x, y0, x + 104f, y1,
                    text(ready ? "lobby.unready" : "lobby.ready"),
                    ready ? Kind.CANDLE : Kind.PRIMARY, true,
                    () -> act(GentlemanActionPacket.Action.READY, null),
                    List.of(text("lobby.ready.tooltip")));
            x += 110f;
            if (owner) {
                button(graphics, "access", x, y0, x + 88f, y1,
                        text(own.inviteOnly() ? "lobby.access.button.private" : "lobby.access.button.public"),
                        Kind.SECONDARY, true, () -> act(GentlemanActionPacket.Action.ACCESS, null),
                        List.of(text("lobby.access.tooltip")));
                x += 94f;
                button(graphics, "invite-toggle", x, y0, x + 72f, y1, text("invite"),
                        inviting ? Kind.CANDLE : Kind.SECONDARY, true, () -> {
                            inviting = !inviting;
                            inviteScrollTarget = 0f;
                        }, List.of(text("lobby.invite.toggle")));
                x += 78f;
            }
            // First press arms; a second press within CONFIRM_MS leaves for real. The
            // button says so in place.
            boolean armed = armed("leave");
            button(graphics, "leave", x, y0, x + 84f, y1, text(armed ? "lobby.confirm" : leaveKey),
                    Kind.DANGER, true, () -> confirm("leave", GentlemanActionPacket.Action.LEAVE),
                    List.of(text(leaveKey + ".tooltip")));

            // The host's start button: enabled only once every member is online
            // and ready.
            int waiting = 0;
            for (GentlemanLobbyPacket.Member member : own.members()) {
                // Offline members count as waiting even if ready.
                if (!member.ready() || !member.online()) waiting++;
            }
            if (owner) {
                boolean all = waiting == 0;
                button(graphics, "start", width() - MARGIN - 132f, y0, width() - MARGIN, y1,
                        all ? text("start") : Component.m_237110_(
                                "gui.fantasyweapons.gentleman.lobby.waiting", new Object[] {waiting}),
                        Kind.PRIMARY, all, () -> act(GentlemanActionPacket.Action.START, null),
                        List.of(text(all ? "lobby.start.tooltip" : "lobby.start.waiting")));
            } else {
                WarpDraw.right(graphics, font, text(waiting == 0 ? "lobby.awaiting.host"
                                : "lobby.awaiting.ready"),
                        width() - MARGIN - 4f, (y0 + y1) * 0.5f - 3.5f, 0.9f,
                        WarpDraw.argb(MUTED, 1f), false, 0f);
            }
            // Locked-room controls below do not apply while gathering.
            return;
        }

        // Locked: transferring, in battle, or failed. Leaving stays available, and
        // the host may retry a failed run.
        boolean failed = own.phase().equals("failed");
        boolean armed = armed("leave");
        button(graphics, "leave", x, y0, x + 96f, y1, text(armed ? "lobby.confirm" : leaveKey),
                Kind.DANGER, true, () -> confirm("leave", GentlemanActionPacket.Action.LEAVE),
                List.of(text(leaveKey + ".tooltip")));
        if (failed && owner) {
            button(graphics, "retry", width() - MARGIN - 132f, y0, width() - MARGIN, y1,
                    text("retry"), Kind.PRIMARY, true,
                    () -> act(GentlemanActionPacket.Action.RETRY, null),
                    List.of(text("lobby.retry.tooltip")));
        } else {
            Component note = own.phase().equals("transferring") ? text("lobby.transferring")
                    : failed ? text("lobby.awaiting.retry")
                    : Component.m_237110_("gui.fantasyweapons.gentleman.lobby.in_battle",
                            new Object[] {phaseName(own.phase())});
            WarpDraw.right(graphics, font, note, width() - MARGIN - 4f, (y0 + y1) * 0.5f - 3.5f,
                    0.9f, WarpDraw.argb(failed ? MUTED : ROSE_SOFT, 1f), false, 0f);
        }
    }

    // --- Components ------------------------------------------------------------

    /** Visual styles for the chamfered-bar buttons. */
    enum Kind { PRIMARY, SECONDARY, DANGER, CANDLE, SMALL }

    private void button(GuiGraphics graphics, String id, float x0, float y0, float x1, float y1,
                        Component label, Kind kind, boolean enabled, Runnable action, List<Component> tooltip) {
        button(graphics, id, x0, y0, x1, y1, y0, y1, label, kind, enabled, action, tooltip);
    }

    /**
     * A button whose hit region and drawn bar may differ vertically, so rows in a
     * scrolled list can clip their hit area to the visible part while the bar is
     * drawn whole under the scissor.
     */
    private void button(GuiGraphics graphics, String id, float hitX0, float hitY0, float hitX1, float hitY1,
                        float barY0, float barY1, Component label, Kind kind, boolean enabled,
                        Runnable action, List<Component> tooltip) {
        // A disabled button still registers, so hover and its tooltip work, but the action does
        // nothing.
        buttons.add(id, hitX0, hitY0, hitX1, hitY1, enabled ? action : () -> {}, tooltip);
        float hover = buttons.hover(id);
        // Disabled buttons never show hover.
        drawButton(graphics, hitX0, barY0, hitX1, barY1, label, kind, enabled, enabled ? hover : 0f,
                armed(id));
    }

    private void drawButton(GuiGraphics graphics, float x0, float y0, float x1, float y1, Component label,
                            Kind kind, boolean enabled, float hover, boolean armed) {
        float t = PartyNameplate.time();
        // The chamfer is 30% of the height, at most 4; an 18 px button gets 4, a 10 px one 3.
        float c = Math.min(4f, (y1 - y0) * 0.3f);
        float[][] frame = PartyNameplate.framePath(x0, y0, x1, y1, c, 0f);

        // Palette per kind, top to bottom, then muted when disabled.
        int top, bottom, rim, text;
        switch (kind) {
            case PRIMARY -> { top = 0x6A2A3A; bottom = 0x3E1422; rim = 0xC8A45E; text = 0xF6ECD8; }
            case DANGER -> {
                top = armed ? 0x7E2230 : 0x2E1520;
                bottom = armed ? 0x4E1018 : 0x1E0E16;
                rim = armed ? 0xE07080 : 0x7A3A48;
                text = armed ? 0xFFFFFF : 0xE6B8C0;
            }
            case CANDLE -> { top = 0x5A4420; bottom = 0x352612; rim = CANDLE; text = 0xFFF2D4; }
            default -> { top = 0x23253F; bottom = 0x17182C; rim = 0x4E4A6E; text = TEXT; }
        }
        if (!enabled) {
            // Candle buttons fade far less when disabled, so a sent invite still reads as lit.
            top = WarpDraw.mix(top, 0x1C1C2A, kind == Kind.CANDLE ? 0.3f : 0.75f);
            bottom = WarpDraw.mix(bottom, 0x141420, kind == Kind.CANDLE ? 0.3f : 0.75f);
            rim = WarpDraw.mix(rim, 0x34324A, kind == Kind.CANDLE ? 0.3f : 0.7f);
            text = WarpDraw.mix(text, 0x6A6680, kind == Kind.CANDLE ? 0.25f : 0.6f);
        }
        top = WarpDraw.mix(top, 0xFFFFFF, hover * 0.06f);
        rim = WarpDraw.mix(rim, kind == Kind.SECONDARY || kind == Kind.SMALL ? 0xA898C8 : PALE_GOLD,
                hover * 0.6f);

        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.fillPath(p, frame[0], frame[1], frame[0].length, y0, y1, top, 1f, bottom, 1f);
        WarpDraw.closedStroke(p, frame[0], frame[1], frame[0].length, 0.9f, rim, 1f);
        p.rectH(x0 + c + 1f, y0 + 1.2f, x1 - c - 1f, y0 + 1.8f, 0xFFFFFF, 0f, 0xFFFFFF,
                kind == Kind.PRIMARY && enabled ? 0.10f : 0.05f);
        WarpDraw.end(p);

        if (enabled && armed) {
            HudPainter glow = WarpDraw.paint(graphics, canvas, true);
            float pulse = 0.5f + 0.5f * Mth.m_14031_(t * 6f);
            WarpDraw.closedStroke(glow, frame[0], frame[1], frame[0].length, 1.4f, ROSE,
                    0.20f + 0.20f * pulse);
            WarpDraw.end(glow);
        }

        // Small kind and any bar under 18 px tall use 0.8 text scale.
        float scale = kind == Kind.SMALL || y1 - y0 < 18f ? 0.8f : 1.0f;
        Component fitted = WarpDraw.fit(font, label, x1 - x0 - 8f, scale);
        float ty = (y0 + y1) * 0.5f - 3.8f * scale;
        // Primary buttons and armed danger buttons read in bold.
        if (kind == Kind.PRIMARY || (kind == Kind.DANGER && armed)) {
            WarpDraw.bold(graphics, font, fitted, (x0 + x1) * 0.5f
                    - WarpDraw.width(font, fitted, scale) * 0.5f, ty, scale,
                    WarpDraw.argb(text, 1f), false, 0f);
        } else {
            WarpDraw.centered(graphics, font, fitted, (x0 + x1) * 0.5f, ty, scale,
                    WarpDraw.argb(text, 1f), false, 0f);
        }
    }

    private void panel(GuiGraphics graphics, float x0, float y0, float x1, float y1) {
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.shadow(p, x0, y0, x1, y1, 4f, 4f, 0.25f);
        WarpDraw.roundedRect(p, x0, y0, x1, y1, 4f, 4f, 4f, 4f, PANEL, 0.90f, INK, 0.92f);
        WarpDraw.roundedOutline(p, x0, y0, x1, y1, 4f, 0.8f, PANEL_RIM, 1f);
        p.rectH(x0 + 6f, y0 + 0.8f, x1 - 6f, y0 + 1.4f, GOLD, 0f, GOLD, 0.12f);
        WarpDraw.end(p);
    }

    private void sectionLabel(GuiGraphics graphics, Component label, float x, float y) {
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        p.diamond(x + 2.5f, y + 3.6f, 2.0f, 2.6f, 0, ROSE, 1f);
        WarpDraw.end(p);
        WarpDraw.bold(graphics, font, label, x + 8f, y, 0.9f, WarpDraw.argb(0xEADFC4, 1f), false, 0f);
    }

    /** A small rounded capsule label; returns its width so callers can flow. */
    private float pill(GuiGraphics graphics, Component label, float x, float y, int fill, int rim, int text) {
        float w = WarpDraw.width(font, label, 0.75f) + 8f;
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(p, x, y, x + w, y + 10f, 2f, fill, 1f);
        WarpDraw.roundedOutline(p, x, y, x + w, y + 10f, 2f, 0.6f, rim, 1f);
        WarpDraw.end(p);
        WarpDraw.text(graphics, font, label, x + 4f, y + 2.2f, 0.75f, WarpDraw.argb(text, 1f), false, 0f);
        return w;
    }

    /** A status lamp, optionally with an expanding pulse ring. */
    private void statusDot(GuiGraphics graphics, float cx, float cy, int color, boolean pulse) {
        float t = PartyNameplate.time();
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        p.disc(cx, cy, 2.2f, color, 1f);
        WarpDraw.end(p);
        if (pulse) {
            HudPainter glow = WarpDraw.paint(graphics, canvas, true);
            float phase = PartyNameplate.frac(t / 1.6f);
            glow.circle(cx, cy, 2.2f + phase * 4f, 0.7f, color, 0.6f * (1f - phase));
            WarpDraw.end(glow);
        }
    }

    /** A slim scrollbar: thumb sized to the viewport, slid by scroll. */
    private void scrollbar(GuiGraphics graphics, float x, float top, float bottom, float scroll,
                           float max, float viewport) {
        float track = bottom - top;
        // Thumb length is the viewport's share of all content, never below 14 px; with viewport
        // 200 and max 54 on a 200 track, about 157 px.
        float thumb = Math.max(14f, track * viewport / (viewport + max));
        // max is always positive here, since callers draw the bar only when maxScroll is above
        // zero.
        float y = top + (track - thumb) * (scroll / max);
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        WarpDraw.roundedRect(p, x, top, x + 3f, bottom, 1.5f, INK, 1f);
        WarpDraw.roundedRect(p, x, y, x + 3f, y + thumb, 1.5f, 0x5A5480, 1f);
        WarpDraw.end(p);
    }

    /** A two-sided fading gold rule above the footer. */
    private void footerRule(GuiGraphics graphics, float y) {
        HudPainter p = WarpDraw.paint(graphics, canvas, false);
        p.rectH(MARGIN, y, width() * 0.5f, y + 0.6f, GOLD, 0f, GOLD, 0.35f);
        p.rectH(width() * 0.5f, y, width() - MARGIN, y + 0.6f, GOLD, 0.35f, GOLD, 0f);
        WarpDraw.end(p);
    }

    /** A small crown marking the host. */
    private static void crown(HudPainter p, float cx, float cy, int color) {
        float[] xs = {cx - 4f, cx - 4f, cx - 2f, cx, cx + 2f, cx + 4f, cx + 4f};
        float[] ys = {cy + 2.8f, cy - 2.0f, cy, cy - 3.2f, cy, cy - 2.0f, cy + 2.8f};
        // The crown is a fan of triangles from its bottom centre through the seven outline points.
        for (int i = 0; i < xs.length - 1; i++) {
            p.tri(cx, cy + 2.8f, color, 1f, xs[i], ys[i], color, 1f, xs[i + 1], ys[i + 1], color, 1f);
        }
    }

    /** Register a plate's tooltip over its drawn band. */
    private void plateRegion(String id, PartyNameplate.Spec spec, float x0, float y0, float x1, float y1) {
        // A no-op action: plates exist only for their tooltip, but still capture clicks inside
        // them.
        buttons.add(id, x0, y0, x1, y1, () -> {}, PartyNameplate.tooltip(spec));
    }

    // --- Shared lookups --------------------------------------------------------

    private static PartyNameplate.Spec spec(GentlemanLobbyPacket.Member m) {
        return new PartyNameplate.Spec(m.id(), m.name(), m.title(), m.plate(), m.online());
    }

    /** The party owner, or the first listed member if the owner is not listed. */
    private static GentlemanLobbyPacket.Member owner(GentlemanLobbyPacket.Room room) {
        for (GentlemanLobbyPacket.Member member : room.members()) {
            if (member.id().equals(room.owner())) return member;
        }
        // Falls back to the first member when the owner is not listed, and null for an empty room.
        return room.members().isEmpty() ? null : room.members().get(0);
    }

    private static Component phaseName(String phase) {
        // The phase string is used as part of the translation key as it stands.
        return Component.m_237115_("gui.fantasyweapons.gentleman.phase." + phase);
    }

    private static Component text(String key) {
        return Component.m_237115_("gui.fantasyweapons.gentleman." + key);
    }
}
