/*
 * Client screen that shows the Ember reward shop from a server snapshot and sends purchase
 * requests back to the server. The snapshot supplies the seal count, the shopkeeper and the set of
 * unavailable offer ids, and applySnapshot swaps it in so the next frame shows the new state. The
 * offers come from the shopkeeper string and are laid out as a two-column grid of cards that
 * scrolls one row at a time. Drawing, click hit-testing and scrolling each recompute the same
 * panel geometry from the current screen size, so their layout formulas must change together.
 */
package com.example.mymod.kingarmor.boss.client;

import com.example.mymod.MyMod;
import com.example.mymod.kingarmor.boss.EmberRewardOffer;
import com.example.mymod.networking.EmberRewardPurchasePacket;
import com.example.mymod.networking.EmberRewardShopSnapshotPacket;
import com.example.mymod.networking.ModMessages;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/** Ember reward shop where seals are spent on the current shopkeeper's offers. */
public final class EmberRewardShopScreen extends Screen {
    private static final int PANEL_WIDTH = 554;
    private static final int PANEL_HEIGHT = 326;
    private static final int HEADER_HEIGHT = 50;
    private static final int CARD_WIDTH = 250;
    private static final int CARD_HEIGHT = 44;
    private static final int GOLD = 0xFFD9AA4E;
    private static final int TEXT = 0xFFE9E0D1;
    private static final int MUTED = 0xFF9F9488;
    private static final int RED = 0xFFB8483F;
    /**
     * Vertical step between card rows: a 44-pixel card plus a 6-pixel gap; visibleRows and all row
     * positions divide or multiply by it.
     */
    private static final int ROW_PITCH = 50;

    private EmberRewardShopSnapshotPacket snapshot;
    /**
     * Index of the first grid row shown, kept within 0..maximumScroll by clampScroll on every
     * frame and by the scroll handler.
     */
    private int scrollRow;

    public EmberRewardShopScreen(EmberRewardShopSnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.ember_reward.title"));
        this.snapshot = snapshot;
    }

    /**
     * The scroll row is kept as is; the clampScroll call in the next frame pulls it back into
     * range if the new snapshot shortens the list.
     */
    public void applySnapshot(EmberRewardShopSnapshotPacket updated) { this.snapshot = updated; }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(guiGraphics);
        int panelHeight = panelHeight();
        int left = (this.f_96543_ - PANEL_WIDTH) / 2;
        int top = (this.f_96544_ - panelHeight) / 2;
        guiGraphics.m_280509_(left, top, left + PANEL_WIDTH, top + panelHeight, 0xF2171314);
        guiGraphics.m_280637_(left, top, PANEL_WIDTH, panelHeight, 0xFF8F3C31);
        guiGraphics.m_280637_(left + 3, top + 3, PANEL_WIDTH - 6, panelHeight - 6, 0xFF4B3732);
        renderHeader(guiGraphics, left, top);

        List<EmberRewardOffer> offers = visibleOffers();
        // Clamping happens each frame because a resize can change visibleRows and a new snapshot
        // can change the offer count, either of which can leave scrollRow past the last row.
        clampScroll(offers, panelHeight);
        int listTop = top + HEADER_HEIGHT + 10;
        int listBottom = top + panelHeight - 31;
        guiGraphics.m_280588_(left + 10, listTop, left + PANEL_WIDTH - 10, listBottom);
        for (int i = 0; i < offers.size(); i++) {
            int column = i % 2;
            int row = i / 2;
            int x = left + 20 + column * 264;
            // Worked example: with scrollRow 1, offer index 2 is in row 1 and lands at listTop +
            // 4, which is the top slot.
            int y = listTop + 4 + (row - scrollRow) * ROW_PITCH;
            // Only cards lying wholly outside the list band are skipped; cards that cross its top
            // or bottom edge are still drawn.
            if (y + CARD_HEIGHT <= listTop || y >= listBottom) continue;
            renderOffer(guiGraphics, mouseX, mouseY, x, y, offers.get(i));
        }
        guiGraphics.m_280618_();
        renderScrollBar(guiGraphics, left, listTop, listBottom, offers, visibleRows(panelHeight));
        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237115_("gui.fantasyweapons.ember_reward.footer"),
                left + PANEL_WIDTH / 2, top + panelHeight - 18, MUTED);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderHeader(GuiGraphics guiGraphics, int left, int top) {
        guiGraphics.m_280509_(left + 1, top + 1, left + PANEL_WIDTH - 1, top + HEADER_HEIGHT, 0xFF2A1817);
        guiGraphics.m_280509_(left + 16, top + HEADER_HEIGHT - 3, left + PANEL_WIDTH - 16, top + HEADER_HEIGHT - 1, 0xFFB74931);
        guiGraphics.m_280614_(this.f_96547_, this.f_96539_, left + 18, top + 11, 0xFFF1D393, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("gui.fantasyweapons.ember_reward.subtitle"),
                left + 18, top + 28, MUTED, false);
        int badgeRight = left + PANEL_WIDTH - 18;
        int badgeLeft = badgeRight - 96;
        guiGraphics.m_280509_(badgeLeft, top + 10, badgeRight, top + 39, 0xFF171416);
        guiGraphics.m_280637_(badgeLeft, top + 10, 96, 29, 0xFF785736);
        guiGraphics.m_280480_(new ItemStack(MyMod.EMBER_THRONE_SEAL.get()), badgeLeft + 8, top + 16);
        // A negative seal count is shown as 0, and the text is right-aligned 10 pixels inside the
        // badge.
        String count = Integer.toString(Math.max(0, snapshot.sealCount()));
        guiGraphics.m_280056_(this.f_96547_, count,
                badgeRight - this.f_96547_.m_92895_(count) - 10, top + 20, 0xFFF3D98A, false);
    }

    private void renderOffer(GuiGraphics guiGraphics, int mouseX, int mouseY,
                             int x, int y, EmberRewardOffer offer) {
        // Cards dim for ids listed as unavailable; an unavailable card shows the claimed text
        // instead of a cost.
        boolean unavailable = snapshot.unavailableOffers().contains(offer.id());
        boolean affordable = snapshot.sealCount() >= offer.cost();
        boolean hovered = inside(mouseX, mouseY, x, y, CARD_WIDTH, CARD_HEIGHT);
        int fill = unavailable ? 0xFF1C1A1B : hovered ? 0xFF382727 : 0xFF282122;
        guiGraphics.m_280509_(x, y, x + CARD_WIDTH, y + CARD_HEIGHT, fill);
        guiGraphics.m_280637_(x, y, CARD_WIDTH, CARD_HEIGHT, unavailable ? 0xFF443E3C : hovered ? 0xFFB86A3E : 0xFF625045);
        guiGraphics.m_280480_(new ItemStack(offer.icon()), x + 9, y + 14);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_(offer.titleKey()), x + 34, y + 7,
                unavailable ? MUTED : TEXT, false);

        // Description is wrapped to 154 pixels, and at most the first two wrapped lines are drawn,
        // so longer text is cut off.
        List<FormattedCharSequence> description = this.f_96547_.m_92923_(
                Component.m_237115_(offer.descriptionKey()), 154);
        for (int line = 0; line < Math.min(2, description.size()); line++) {
            guiGraphics.m_280649_(this.f_96547_, description.get(line), x + 34, y + 22 + line * 9, MUTED, false);
        }
        Component cost = unavailable
                ? Component.m_237115_("gui.fantasyweapons.ember_reward.claimed")
                : Component.m_237110_("gui.fantasyweapons.ember_reward.cost", offer.cost());
        // Cost is gold when the seal count covers it and red when it does not; unavailable cards
        // use the muted colour.
        int costColor = unavailable ? MUTED : affordable ? GOLD : RED;
        guiGraphics.m_280614_(this.f_96547_, cost, x + CARD_WIDTH - this.f_96547_.m_92852_(cost) - 10,
                y + 17, costColor, false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int left = (this.f_96543_ - PANEL_WIDTH) / 2;
            int panelHeight = panelHeight();
            int top = (this.f_96544_ - panelHeight) / 2;
            List<EmberRewardOffer> offers = visibleOffers();
            for (int i = 0; i < offers.size(); i++) {
                int x = left + 20 + (i % 2) * 264;
                // Works out to listTop + 4, the same card position that rendering uses, so hits
                // line up with what is drawn.
                int y = top + HEADER_HEIGHT + 14 + (i / 2 - scrollRow) * ROW_PITCH;
                int listTop = top + HEADER_HEIGHT + 10;
                int listBottom = top + panelHeight - 31;
                EmberRewardOffer offer = offers.get(i);
                // Clicks register only on cards that sit fully inside the list band, unlike
                // rendering, which also draws cards that are cut off at an edge.
                if (y >= listTop && y + CARD_HEIGHT <= listBottom
                        && inside(mouseX, mouseY, x, y, CARD_WIDTH, CARD_HEIGHT)
                        && !snapshot.unavailableOffers().contains(offer.id())) {
                    // The seal count is not checked here; a left click on any available visible
                    // card sends its id, and the click is consumed.
                    ModMessages.sendToServer(new EmberRewardPurchasePacket(offer.id()));
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int left = (this.f_96543_ - PANEL_WIDTH) / 2;
        int panelHeight = panelHeight();
        int top = (this.f_96544_ - panelHeight) / 2;
        int listTop = top + HEADER_HEIGHT + 10;
        int listBottom = top + panelHeight - 31;
        // Wheel input outside the list rectangle goes to the base screen untouched.
        if (!inside(mouseX, mouseY, left + 10, listTop, PANEL_WIDTH - 20, listBottom - listTop)) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        int previous = this.scrollRow;
        // Each event moves exactly one row whatever the delta's size: a negative delta moves down
        // and any other value moves up.
        this.scrollRow = Mth.m_14045_(this.scrollRow + (delta < 0.0D ? 1 : -1), 0,
                maximumScroll(visibleOffers(), panelHeight));
        // The event counts as handled only if the row changed; at either end it falls through to
        // the base screen.
        return previous != this.scrollRow || super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7043_() { return false; }

    /**
     * Half-open bounds: the right and bottom edges are excluded, so neighbouring rectangles never
     * both match.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Known shopkeepers get fixed offer lists in a fixed order; any other string shows every offer
     * in the enum's declaration order.
     */
    private List<EmberRewardOffer> visibleOffers() {
        return switch (snapshot.shopkeeper()) {
            case "jinjun" -> List.of(EmberRewardOffer.BLAZING_SUN, EmberRewardOffer.JINJUN_BANNER);
            case "yueshen" -> List.of(EmberRewardOffer.MOON_RITE, EmberRewardOffer.YUESHEN_BANNER);
            case "huguan" -> List.of(EmberRewardOffer.SPIRIT_FOX, EmberRewardOffer.HUGUAN_BANNER);
            case "king" -> List.of(EmberRewardOffer.TEMPERED_STEEL, EmberRewardOffer.MYRIAD_STONES,
                    EmberRewardOffer.ARMY_STANDARD, EmberRewardOffer.LONE_KING_PROOF,
                    EmberRewardOffer.KING_SLAYER_TITLE, EmberRewardOffer.BANNER_APPEARANCE,
                    EmberRewardOffer.VICTORY);
            default -> List.of(EmberRewardOffer.values());
        };
    }

    private void clampScroll(List<EmberRewardOffer> offers, int panelHeight) {
        this.scrollRow = Mth.m_14045_(this.scrollRow, 0, maximumScroll(offers, panelHeight));
    }

    /**
     * Row count rounds up, so 7 offers make 4 rows; with 2 visible rows the maximum scroll is 2,
     * and it is 0 when everything fits.
     */
    private static int maximumScroll(List<EmberRewardOffer> offers, int panelHeight) {
        int rows = (offers.size() + 1) / 2;
        return Math.max(0, rows - visibleRows(panelHeight));
    }

    private void renderScrollBar(GuiGraphics guiGraphics, int left, int listTop, int listBottom,
                                 List<EmberRewardOffer> offers, int visibleRows) {
        int maximum = Math.max(0, ((offers.size() + 1) / 2) - visibleRows);
        if (maximum <= 0) return;
        int x = left + PANEL_WIDTH - 8;
        int height = listBottom - listTop;
        guiGraphics.m_280509_(x, listTop, x + 2, listBottom, 0xFF312727);
        // Thumb size is proportional to the visible share, with 18 pixels as the floor. Example: a
        // list 129 pixels tall with 2 visible rows and maximum 2 gives a thumb of 129*2/4 = 64 and
        // travel 65; at scrollRow 1 the thumb top is listTop + round(32.5) = listTop + 33.
        int thumbHeight = Math.max(18, height * visibleRows / (visibleRows + maximum));
        int travel = height - thumbHeight;
        int thumbTop = listTop + Math.round(travel * (this.scrollRow / (float) maximum));
        guiGraphics.m_280509_(x - 1, thumbTop, x + 3, thumbTop + thumbHeight, 0xFFD2A24E);
    }

    /**
     * Panel height is the screen height minus 20, kept between 190 and 326; a 240-pixel-tall
     * screen gives 220.
     */
    private int panelHeight() { return Math.min(PANEL_HEIGHT, Math.max(190, this.f_96544_ - 20)); }

    /**
     * The list area is the panel minus the header and 41 pixels of margins and footer: 326 gives
     * 235/50 = 4 rows, 220 gives 2 rows, and 190 gives 1 row. At least one row is always reported.
     */
    private static int visibleRows(int panelHeight) {
        int listHeight = panelHeight - HEADER_HEIGHT - 41;
        return Math.max(1, listHeight / ROW_PITCH);
    }
}
