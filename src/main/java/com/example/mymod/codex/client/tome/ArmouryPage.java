/*
 * Shows the Tome's appearance chapter: the left page has an emblem, the Stone and Loot Token purse
 * with a top-up button, and the rarity grade legend and rules, while the right page holds a
 * scrollable list of carried weapons that can take an appearance. On being shown, the page sends
 * an OPEN action for its scope. The snapshot that comes back is read from tome.armoury, and
 * snapshotArrived marks it received and stamps any message. Clicking a card sends a SELECT action
 * for that weapon instance. A non-blank route entry id narrows the list to one weapon and lets a
 * lone candidate be selected automatically.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Appearance selection page with Stone/Loot Token top-up. */
final class ArmouryPage extends TomePage {
    /**
     * Each card row takes CARD_H + CARD_GAP = 41 units of scroll content, and the list layout
     * advances by the same step.
     */
    private static final float CARD_H = 36F;
    private static final float CARD_GAP = 5F;

    private final Scroll listScroll = new Scroll();
    /**
     * Tome time at which OPEN was sent, so the empty list can show a loading state for up to 30
     * time units.
     */
    private float requestedAt;
    private boolean received;
    /**
     * Guards the automatic selection so it fires at most once for the life of this page object.
     */
    private boolean autoSelected;
    /**
     * Starts far in the past so a messageKey already cached in an earlier snapshot counts as
     * expired, since message() hides anything older than 80 units.
     */
    private float messageAt = -1_000F;

    ArmouryPage(Tome host, Route route) {
        super(host, route);
    }

    /**
     * A blank route entry id widens the scope to every appearance entry.
     */
    private String scope() {
        return route.entryId().isBlank() ? "fantasyweapons:all_appearance_entries" : route.entryId();
    }

    @Override
    void shown() {
        // The request time is stamped before sending so the loading timer measures from this OPEN.
        requestedAt = tome.time;
        tome.host.appearanceAction(scope(), WeaponAppearanceService.Action.OPEN, null, -1);
    }

    void snapshotArrived(WeaponAppearanceSnapshotPacket snapshot) {
        received = true;
        if (!snapshot.messageKey().isBlank()) {
            // Restarts the 80-unit message window each time a snapshot carries a non-blank message
            // key.
            messageAt = time();
        }
        // Auto-selects only on a scoped route and only when the unfiltered snapshot list has
        // exactly one candidate, sending SELECT for it as a click would.
        if (!route.entryId().isBlank() && !autoSelected && snapshot.candidates().size() == 1) {
            autoSelected = true;
            select(snapshot.candidates().get(0));
        }
    }

    @Override
    Component headLeft() {
        return Component.m_237110_("codex.fantasyweapons.tome.crumb", Component.m_237115_("item.fantasyweapons.codex"),
                tome.chapterName(Route.Tab.APPEARANCE));
    }

    @Override
    Component headRight() {
        return Component.m_237115_("appearance.fantasyweapons.selection.title");
    }

    @Override
    Component footRight() {
        // Returns an empty component while a message is active and null otherwise; the message
        // text itself is drawn by drawMessage on the right page.
        return message() == null ? null : Component.m_237119_();
    }

    @Override
    void drawLeft(GuiGraphics g) {
        TomeInk.Chapter ink = chapter();
        float cx = 82F;
        float cy = 82F;
        HudPainter p = light(g);
        p.glow(cx, cy, 26F, ink.ink, 0.22F);
        end(p);

        p = paint(g);
        p.circle(cx, cy, 18F, 0.7F, ink.ink, 0.8F);
        TomeDraw.dashedRing(p, cx, cy, 22F, 0.5F, 20, 0.45F, time() * 0.01D, ink.ink, 0.5F);
        TomeGlyphs.pentacle(p, cx, cy, 11F, ink.glow, 1F);
        end(p);

        bold(g, tome.chapterName(Route.Tab.APPEARANCE), 110F, 62F, 1.5F, ink.glow, 1F);
        text(g, fit(Component.m_237115_("appearance.fantasyweapons.selection.subtitle"), 192F, TomeDraw.small), 110F,
                81F, TomeDraw.small, 0xC5BDAC, 1F);
        text(g, fit(Component.m_237115_("codex.fantasyweapons.tome.appearance.flavor"), 192F, TomeDraw.small), 110F,
                95F, TomeDraw.small, 0x928B7D, 1F);

        // The purse sits at y 120 and the grade and rule sections start at y 190 on the same
        // 62–302 column.
        drawPurse(g, 120F);
        drawRules(g, 190F);
    }

    private void drawPurse(GuiGraphics g, float y) {
        WeaponAppearanceSnapshotPacket snapshot = tome.armoury;
        sectionLabel(g, Component.m_237115_("codex.fantasyweapons.tome.appearance.purse"), 62F, 302F, y, chapter().ink);
        float by = y + 13F;
        // Splits the 240-wide column into two cells: 62–179, a 6-unit gap, then 185–302.
        float halfWidth = 117F;
        purseCell(g, 62F, by, 62F + halfWidth, Component.m_237115_("codex.fantasyweapons.tome.appearance.stone"),
                snapshot == null ? "—" : String.valueOf(snapshot.currencyCount()), chapter().ink);
        purseCell(g, 62F + halfWidth + 6F, by, 302F,
                Component.m_237115_("codex.fantasyweapons.tome.appearance.token"),
                snapshot == null ? "—" : String.valueOf(snapshot.lootTokenCount()), 0xD9B66F);
        // Top-up is enabled only once a snapshot exists and holds at least one Loot Token, and it
        // always targets the all-entries scope whatever the route.
        boolean enabled = snapshot != null && snapshot.lootTokenCount() > 0;
        button(g, "armoury:topup", 62F, by + 30F, 302F, by + 46F, Component.m_237115_("appearance.fantasyweapons.top_up"),
                ButtonStyle.OUTLINE, enabled, () -> tome.host.appearanceAction(
                        "fantasyweapons:all_appearance_entries", WeaponAppearanceService.Action.TOP_UP, null, -1),
                List.of(Component.m_237115_("codex.fantasyweapons.tome.appearance.top_up_tip")));
    }

    /**
     * Draws a 25-unit-tall cell with a two-layer diamond icon tinted by ink, the label above and
     * the value in bold below.
     */
    private void purseCell(GuiGraphics g, float x0, float y0, float x1, Component label, String value, int ink) {
        HudPainter p = paint(g);
        TomeDraw.roundedRect(p, x0, y0, x1, y0 + 25F, 4F, 0x16151C, 0.95F);
        TomeDraw.roundedOutline(p, x0, y0, x1, y0 + 25F, 4F, 0.6F, 0x4A4453, 1F);
        p.diamond(x0 + 11F, y0 + 12.5F, 4F, 6F, 0, TomeDraw.mix(ink, 0, 0.4F), 1F);
        p.diamond(x0 + 11F, y0 + 11.5F, 2.6F, 4F, 0, ink, 1F);
        end(p);
        text(g, label, x0 + 21F, y0 + 4F, TomeDraw.small, 0x928B7D, 1F);
        bold(g, Component.m_237113_(value), x0 + 21F, y0 + 13F, 1F, 0xECE5D4, 1F);
    }

    private void drawRules(GuiGraphics g, float y) {
        sectionLabel(g, Component.m_237115_("codex.fantasyweapons.tome.appearance.grades"), 62F, 302F, y, chapter().ink);
        float ry = y + 14F;
        // Draws one 14-unit row per rarity in enum order; only JI gets an extra glow behind its
        // gem because its ink cycles over time.
        for (AppearanceRarity rarity : AppearanceRarity.values()) {
            HudPainter p = paint(g);
            AppearanceInk.gem(p, 69F, ry + 4F, 5F, rarity, time(), 1F);
            end(p);
            if (rarity == AppearanceRarity.JI) {
                p = light(g);
                p.glow(69F, ry + 4F, 8F, AppearanceInk.ink(rarity, time()), 0.35F);
                end(p);
            }
            bold(g, Component.m_237115_(rarity.translationKey()), 78F, ry, 1F,
                    AppearanceInk.ink(rarity, time()), 1F);
            text(g, fit(Component.m_237115_("codex.fantasyweapons.tome.appearance.grade."
                            + rarity.serializedName()), 208F, TomeDraw.small),
                    92F, ry + 1F, TomeDraw.small, 0xC5BDAC, 1F);
            ry += 14F;
        }
        ry += 4F;
        sectionLabel(g, Component.m_237115_("codex.fantasyweapons.tome.appearance.rules"), 62F, 302F, ry, chapter().ink);
        ry += 14F;
        // Draws three numbered rule keys, and each row advances by the wrapped paragraph's
        // returned height plus 3.
        for (int i = 1; i <= 3; i++) {
            Component rule = Component.m_237115_("codex.fantasyweapons.tome.appearance.rule." + i);
            HudPainter p = paint(g);
            p.diamond(66F, ry + 3.5F, 1.4F, 0x928B7D, 1F);
            end(p);
            float height = TomeDraw.paragraph(g, font, rule, 72F, ry, 230F, TomeDraw.small, TomeDraw.small * 12F,
                    TomeDraw.argb(0x928B7D, 1F), 2);
            ry += height + 3F;
        }
    }

    @Override
    void drawRight(GuiGraphics g) {
        WeaponAppearanceSnapshotPacket snapshot = tome.armoury;
        // Treats the list as ready once a snapshot has arrived, or on an unscoped route when a
        // cached snapshot already exists.
        boolean ready = received || (snapshot != null && route.entryId().isBlank());
        List<WeaponAppearanceSnapshotPacket.Candidate> candidates = snapshot == null
                ? List.of() : snapshot.candidates();
        if (!route.entryId().isBlank()) {
            candidates = candidates.stream().filter(c -> c.entryId().equals(route.entryId())).toList();
        }
        // Gathers recorded archive weapons that are not among the candidates, listed under them as
        // not carried.
        List<CodexArchive.Entry> absent = absentWeapons(candidates);
        sectionLabel(g, Component.m_237115_("codex.fantasyweapons.tome.appearance.carried"), 338F, 578F, 56F,
                chapter().ink);

        float viewTop = 70F;
        float viewBottom = 310F;
        // Scroll height counts the cards plus, when needed, an 18-unit header and 20 per absent
        // row. For example, 3 cards and 2 absent weapons give 123 + 18 + 40 = 181.
        float content = candidates.size() * (CARD_H + CARD_GAP);
        if (!absent.isEmpty()) {
            content += 18F + absent.size() * 20F;
        }
        listScroll.begin(g, 338F, viewTop, 574F, viewBottom, content);
        float y = viewTop - listScroll.offset;
        if (candidates.isEmpty()) {
            // Loading shows only while not ready and within 30 units of the request; after that
            // the "none" text is shown even with no snapshot.
            boolean loading = !ready && time() - requestedAt < 30F;
            Component message = Component.m_237115_(loading
                    ? "codex.fantasyweapons.tome.appearance.loading"
                    : "codex.fantasyweapons.tome.appearance.none");
            HudPainter p = paint(g);
            TomeDraw.roundedRect(p, 338F, y, 574F, y + CARD_H, 5F, 0x131218, 0.9F);
            TomeDraw.roundedOutline(p, 338F, y, 574F, y + CARD_H, 5F, 0.5F, 0x2A2731, 1F);
            if (loading) {
                // A 30-unit gradient band sweeps across the card once every 30 time units. For
                // example, at time 45 the wave is 0.5 and sx is 458, so the band spans 428–458.
                float wave = (time() % 30F) / 30F;
                float sx = 338F + 240F * wave;
                p.rectH(sx - 30F, y + 1F, sx, y + CARD_H - 1F, chapter().ink, 0F, chapter().ink, 0.08F);
            }
            end(p);
            centered(g, message, 456F, y + CARD_H * 0.5F - 3F, TomeDraw.small, 0x928B7D, 1F);
            y += CARD_H + CARD_GAP;
        }
        for (WeaponAppearanceSnapshotPacket.Candidate candidate : candidates) {
            // Cards count as visible with a 2-unit tolerance. Cards outside the viewport get no
            // hover and no hit region, so hidden cards cannot be clicked.
            card(g, candidate, 338F, y, 574F, y + CARD_H, y >= viewTop - 2F && y + CARD_H <= viewBottom + 2F);
            y += CARD_H + CARD_GAP;
        }
        if (!absent.isEmpty()) {
            y += 4F;
            text(g, Component.m_237115_("codex.fantasyweapons.tome.appearance.absent"), 340F, y, TomeDraw.small,
                    0x5F5A53, 1F);
            y += 14F;
            for (CodexArchive.Entry entry : absent) {
                TomeDraw.item(g, entry.icon(), 347F, y + 7F, 12F);
                text(g, fit(entry.name(), 160F, 1F), 360F, y + 3F, 1F, 0x928B7D, 1F);
                right(g, Component.m_237115_("codex.fantasyweapons.tome.appearance.not_carried"), 570F, y + 4F,
                        TomeDraw.small, 0x5F5A53, 1F);
                y += 20F;
            }
        }
        listScroll.end(g);
        drawMessage(g);
    }

    private void card(GuiGraphics g, WeaponAppearanceSnapshotPacket.Candidate candidate, float x0, float y0,
                      float x1, float y1, boolean visible) {
        String id = "armoury:" + candidate.instanceId();
        float hover = visible ? tome.hits.hover(id) : 0F;
        TomeInk.Chapter ink = chapter();
        // With no registry definition, or when the stack's appearance data cannot be read, data is
        // null and the gems and progress bar are skipped.
        WeaponAppearanceDefinition definition = WeaponAppearanceRegistry.get(candidate.entryId()).orElse(null);
        WeaponAppearanceData data = definition == null
                ? null : WeaponAppearanceData.read(candidate.stack(), definition).orElse(null);
        HudPainter p = paint(g);
        if (hover > 0.01F) {
            TomeDraw.shadow(p, x0, y0, x1, y1, 5F, 4F * hover, 0.45F * hover);
        }
        TomeDraw.roundedRect(p, x0, y0, x1, y1, 5F, TomeDraw.mix(0x1B1A22, ink.wash, 0.35F + hover * 0.5F),
                0.95F, 0x131218, 0.95F);
        TomeDraw.roundedOutline(p, x0, y0, x1, y1, 5F, 0.6F, TomeDraw.mix(0x4A4453, ink.ink, hover), 1F);
        p.glow(x0 + 18F, (y0 + y1) * 0.5F, 16F, ink.wash, 0.8F);
        if (data != null) {
            // The five slot gems start at x1 - 50 and are spaced 9 apart, so their centres run
            // from x1 - 50 to x1 - 14.
            float gx = x1 - 14F - 5F * 7.2F;
            for (int slot = 0; slot < 5; slot++) {
                float sx = gx + slot * 9F;
                float sy = y0 + 13F;
                // Unlocked slots show a gem in that slot's rarity ink, and locked slots show only
                // a dim outline.
                if (slot < data.unlockedCount()) {
                    AppearanceInk.gem(p, sx, sy, 4.2F, data.rarity(slot), time(), 1F);
                } else {
                    p.diamondOutline(sx, sy, 3.2F, 0F, 0.5F, 0x4A4453, 1F);
                }
            }
            // The bar is full and gold once every slot is unlocked; otherwise it shows progress
            // out of 100 in the chapter ink.
            TomeDraw.bar(p, gx - 3F, y1 - 9F, x1 - 10F, 1.6F,
                    data.allSlotsUnlocked() ? 1F : data.progress() / 100F, 0x2A2832, 1F,
                    data.allSlotsUnlocked() ? 0xD9B66F : ink.ink, 0.9F);
        }
        // On hover the chevron slides right by up to 1 unit and its alpha rises from 0.3 to 1.
        TomeGlyphs.chevron(p, x1 - 5F + hover, (y0 + y1) * 0.5F, 2.4F, true, ink.ink, 0.3F + 0.7F * hover);
        end(p);
        TomeDraw.item(g, candidate.stack(), x0 + 18F, (y0 + y1) * 0.5F, 20F);
        // The name is fitted to the card width minus 110 so it stays clear of the slot gems on the
        // right.
        bold(g, fit(TomeDraw.plain(candidate.stack().m_41786_()), x1 - x0 - 110F, 1F), x0 + 34F, y0 + 8F,
                1F, TomeDraw.mix(0xECE5D4, ink.glow, hover), 1F);
        text(g, location(candidate.inventorySlot()), x0 + 34F, y0 + 21F, TomeDraw.small, 0x928B7D, 1F);
        // The hit region is registered only for visible cards. A click plays the tome click and
        // then sends SELECT for this instance.
        if (visible) {
            tome.hits.add(id, x0, y0, x1, y1, () -> {
                tome.click();
                select(candidate);
            }, List.of(), candidate.stack());
        }
    }

    private void select(WeaponAppearanceSnapshotPacket.Candidate candidate) {
        tome.host.appearanceAction(candidate.entryId(), WeaponAppearanceService.Action.SELECT,
                candidate.instanceId(), -1);
    }

    private List<CodexArchive.Entry> absentWeapons(List<WeaponAppearanceSnapshotPacket.Candidate> candidates) {
        // Collects the entry ids that are present so each definition can be checked with one set
        // lookup.
        Set<String> carried = new HashSet<>();
        candidates.forEach(c -> carried.add(c.entryId()));
        List<CodexArchive.Entry> absent = new ArrayList<>();
        for (WeaponAppearanceDefinition definition : WeaponAppearanceRegistry.definitions()) {
            // On a scoped route, only the routed entry can appear as absent.
            if (!route.entryId().isBlank() && !route.entryId().equals(definition.entryId())) {
                continue;
            }
            if (carried.contains(definition.entryId())) {
                continue;
            }
            CodexArchive.Entry entry = tome.archive.get(definition.entryId());
            // Only entries the archive has recorded are listed, so weapons the player has not
            // recorded stay hidden.
            if (entry != null && entry.recorded()) {
                absent.add(entry);
            }
        }
        return absent;
    }

    /**
     * Turns a slot index into a label: 0–8 become hotbar 1–9, 9–35 become inventory 1–27 (slot 12
     * is inventory 4), 40 is the offhand, and anything else is "other".
     */
    private Component location(int slot) {
        if (slot >= 0 && slot < 9) {
            return Component.m_237110_("appearance.fantasyweapons.location.hotbar", slot + 1);
        }
        if (slot >= 9 && slot < 36) {
            return Component.m_237110_("appearance.fantasyweapons.location.inventory", slot - 8);
        }
        if (slot == 40) {
            return Component.m_237115_("appearance.fantasyweapons.location.offhand");
        }
        return Component.m_237115_("appearance.fantasyweapons.location.other");
    }

    private Component message() {
        WeaponAppearanceSnapshotPacket snapshot = tome.armoury;
        // The message counts as active for 80 time units after messageAt and only while the
        // current snapshot still carries a non-blank key.
        if (snapshot == null || snapshot.messageKey().isBlank() || time() - messageAt > 80F) {
            return null;
        }
        return Component.m_237115_(snapshot.messageKey());
    }

    private void drawMessage(GuiGraphics g) {
        Component message = message();
        if (message == null) {
            return;
        }
        // Alpha stays at 1 until the last 12 units of the window, then fades out. For example, 74
        // units elapsed gives (80 - 74) / 12 = 0.5.
        float alpha = TomeDraw.clamp01((80F - (time() - messageAt)) / 12F);
        // Keys containing "complete" draw in green; any other key draws in orange-red.
        boolean good = tome.armoury.messageKey().contains("complete");
        centered(g, fit(message, 240F, TomeDraw.small), 458F, 324F, TomeDraw.small,
                good ? 0x8FD6A6 : 0xE58C6E, alpha);
    }

    @Override
    boolean scrolled(float mx, float my, double delta) {
        // Wheel input goes only to the candidate list's scroll, which reports whether it used the
        // event.
        return listScroll.scrolled(mx, my, delta);
    }
}
