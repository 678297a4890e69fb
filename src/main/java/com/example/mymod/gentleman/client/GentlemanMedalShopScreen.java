/*
 * Client screen for the medal shop, drawn entirely from the latest shop snapshot packet. accept
 * either swaps the snapshot into an already open screen or opens a new one when the packet asks
 * for it. The render override paints a panel with header, crest, medal badge and footer, and draws
 * one parchment slip for each entry from slips(). The click handler uses that same slips() layout
 * to test hits and sends a purchase packet. The pressed offer and the age at the click drive a
 * short gold glow on that offer's seal.
 */
package com.example.mymod.gentleman.client;

import com.example.mymod.MyMod;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.gentleman.reward.GentlemanRewardOffer;
import com.example.mymod.gentleman.reward.GentlemanShopPurchasePacket;
import com.example.mymod.gentleman.reward.GentlemanShopSnapshotPacket;
import com.example.mymod.networking.ModMessages;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Medal shop screen. Each offer is drawn as a parchment slip with the reward's
 * icon on the left and a wax seal showing its price in medals on the right.
 */
public final class GentlemanMedalShopScreen extends Screen {
    /**
     * Panel width in pixels; slips are inset 18 px on each side, so each slip is W - 36 = 394 px
     * wide.
     */
    private static final int W = 430;
    private static final int NIGHT = 0x131A2B, NIGHT_2 = 0x1B2438;
    private static final int GOLD = 0xE2B650, GOLD_DIM = 0x8C7236;
    private static final int IVORY = 0xEDE4CF, INK = 0x2A2320, INK_SOFT = 0x6B5E52;
    private static final int CRIMSON = 0x9B1A31, CRIMSON_D = 0x5E0C1C, ROSE = 0xD4455C;
    private static final int MUTED = 0x9AA2B4;

    /**
     * Replaced in place by accept while the screen is open, so the medal count and the unavailable
     * offers refresh without reopening the screen.
     */
    private GentlemanShopSnapshotPacket snapshot;
    /**
     * Counter incremented by the tick override; render adds the partial tick to it for smooth
     * animation.
     */
    private int age;
    /**
     * Last clicked offer and the age at that click. In slip() the seal glow decays from 1 to 0
     * over 8 ticks, so 4 ticks after a click press is 0.5.
     */
    private GentlemanRewardOffer pressed;
    private int pressedAt;

    private GentlemanMedalShopScreen(GentlemanShopSnapshotPacket snapshot) {
        super(Component.m_237115_("gui.fantasyweapons.gentleman_shop.title"));
        this.snapshot = snapshot;
    }

    /**
     * Packets that arrive while the shop is closed open it only when openScreen() is true, so
     * refresh-only packets never pop the screen up.
     */
    public static void accept(GentlemanShopSnapshotPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91080_ instanceof GentlemanMedalShopScreen screen) screen.snapshot = packet;
        else if (packet.openScreen()) mc.m_91152_(new GentlemanMedalShopScreen(packet));
    }

    @Override public void m_86600_() { age++; }
    @Override public boolean m_7043_() { return false; }

    /**
     * Screen-space box of one offer; inside() is half-open, so a point exactly on the right or
     * bottom edge misses.
     */
    private record Slip(GentlemanRewardOffer offer, int x, int y, int w, int h, boolean featured) {
        boolean inside(double mx, double my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    /** The Lance is the featured slip; the stones are a smaller second slip. */
    private List<Slip> slips(int left, int top) {
        // Both render and the click handler call this with the same left and top, so hit boxes
        // always match what is drawn. The Lance spans top+78 to top+142 and the stones span
        // top+150 to top+194, leaving an 8 px gap.
        return List.of(
                new Slip(GentlemanRewardOffer.LANCE, left + 18, top + 78, W - 36, 64, true),
                new Slip(GentlemanRewardOffer.MYRIAD_STONES, left + 18, top + 150, W - 36, 44, false));
    }

    private int height() { return 232; }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partial) {
        m_280273_(g);
        int h = height();
        // Centres the panel with integer division; on a screen narrower than W, left goes
        // negative.
        int left = (f_96543_ - W) / 2, top = (f_96544_ - h) / 2;
        float t = age + partial;
        // Shapes are queued between begin and end; the crest glow gets its own pass opened with
        // true, after this pass has ended.
        var p = HudPainter.begin(g, false);

        p.glow(left + W / 2.0F, top + h / 2.0F, W * 0.62F, h * 0.75F, 0x05070C, 0.55F, 0F);
        rounded(p, left, top, left + W, top + h, 6F, NIGHT, 0.97F);
        rounded(p, left + 1, top + 1, left + W - 1, top + 64, 5F, NIGHT_2, 0.9F);
        outline(p, left + 4, top + 4, left + W - 4, top + h - 4, 0.8F, GOLD, 0.55F);
        outline(p, left + 7, top + 7, left + W - 7, top + h - 7, 0.5F, GOLD_DIM, 0.45F);
        // Header divider fading out to both sides, with a diamond at its centre.
        p.line(left + 30, top + 64, left + W / 2.0F, top + 64, 0.9F, GOLD, 0F, GOLD, 0.8F);
        p.line(left + W / 2.0F, top + 64, left + W - 30, top + 64, 0.9F, GOLD, 0.8F, GOLD, 0F);
        p.diamond(left + W / 2.0F, top + 64, 2.6F, GOLD, 0.9F);

        crest(p, left + 38, top + 33, 17F, t);
        p.end();
        var glow = HudPainter.begin(g, true);
        // Glow alpha pulses between 0.06 and 0.14 as a sine of t * 0.06.
        glow.glow(left + 38, top + 33, 30F, ROSE, 0.10F + 0.04F * Mth.m_14031_(t * 0.06F));
        glow.end();

        g.m_280614_(f_96547_, f_96539_, left + 64, top + 18, 0xFFE2B650, false);
        g.m_280614_(f_96547_, Component.m_237115_("gui.fantasyweapons.gentleman_shop.subtitle"),
                left + 64, top + 34, 0xFF9AA2B4, false);

        medalBadge(g, left + W - 20, top + 20);

        for (Slip slip : slips(left, top)) slip(g, slip, mouseX, mouseY, t);

        Component footer = Component.m_237115_("gui.fantasyweapons.gentleman_shop.footer");
        g.m_280614_(f_96547_, footer, left + (W - f_96547_.m_92852_(footer)) / 2, top + h - 20, 0xFF8C7236, false);
        super.m_88315_(g, mouseX, mouseY, partial);
    }

    /** The order's crest: a ring of rotating dots around a five-lobed crimson star. */
    private static void crest(HudPainter p, float cx, float cy, float r, float t) {
        p.disc(cx, cy, r + 1.5F, 0x0D121E, 0.95F);
        p.circle(cx, cy, r, 1.1F, GOLD, 0.85F);
        p.circle(cx, cy, r - 3F, 0.5F, GOLD_DIM, 0.7F);
        double spin = t * 0.004D;
        for (int i = 0; i < 12; i++) {
            double a = spin + i * Math.PI / 6.0D;
            p.disc(cx + (float) Math.cos(a) * (r - 1.5F), cy + (float) Math.sin(a) * (r - 1.5F),
                    0.9F, GOLD, 0.8F);
        }
        for (int i = 0; i < 5; i++) { // five-pointed star
            double a = -Math.PI / 2 + i * Math.PI * 2.0D / 5.0D - spin * 2.0D;
            p.disc(cx + (float) Math.cos(a) * 5.2F, cy + (float) Math.sin(a) * 5.2F, 4.7F, CRIMSON, 1F);
        }
        for (int i = 0; i < 5; i++) {
            double a = -Math.PI / 2 + (i + 0.5D) * Math.PI * 2.0D / 5.0D - spin * 2.0D;
            p.disc(cx + (float) Math.cos(a) * 2.9F, cy + (float) Math.sin(a) * 2.9F, 2.6F, CRIMSON_D, 1F);
        }
        p.disc(cx - 1F, cy - 1.6F, 2F, ROSE, 0.9F);
        p.disc(cx, cy, 1.8F, GOLD, 1F);
    }

    /** Medal count beside the medal item. */
    private void medalBadge(GuiGraphics g, int right, int top) {
        // Negative medal counts are shown as 0.
        String count = Integer.toString(Math.max(0, snapshot.medals()));
        // 34 px covers the medal icon and padding; the box then grows leftward from the right
        // anchor by the text width.
        int w = 34 + f_96547_.m_92895_(count);
        var p = HudPainter.begin(g, false);
        rounded(p, right - w, top - 4, right, top + 22, 4F, 0x0D121E, 0.95F);
        outline(p, right - w, top - 4, right, top + 22, 0.7F, GOLD_DIM, 0.8F);
        p.end();
        g.m_280480_(new ItemStack(MyMod.GENTLEMAN_MEDAL.get()), right - w + 4, top + 1);
        g.m_280056_(f_96547_, count, right - f_96547_.m_92895_(count) - 7, top + 5, 0xFFE2B650, false);
    }

    private void slip(GuiGraphics g, Slip s, int mouseX, int mouseY, float t) {
        GentlemanRewardOffer offer = s.offer();
        // An offer in the unavailable set is greyed out, gets no hover state or tooltip, and is
        // ignored by the click handler.
        boolean gone = snapshot.unavailable().contains(offer.id());
        boolean affordable = snapshot.medals() >= offer.cost();
        boolean hover = !gone && s.inside(mouseX, mouseY);
        float lift = hover ? 1.0F : 0.0F;
        // press = 1 - (ticks since click)/8, clamped to [0, 1], and only for the offer that was
        // last clicked.
        float press = pressed == offer ? Mth.m_14036_(1.0F - (age - pressedAt) / 8.0F, 0.0F, 1.0F) : 0.0F;
        int x0 = s.x(), y0 = (int) (s.y() - lift), x1 = s.x() + s.w(), y1 = y0 + s.h();

        var p = HudPainter.begin(g, false);
        // Parchment slip with shaded side edges.
        rounded(p, x0 + 1, y0 + 2, x1 + 1, y1 + 2, 3F, 0x000000, 0.35F); // shadow
        rounded(p, x0, y0, x1, y1, 3F, gone ? 0x9A948A : IVORY, 1.0F);
        // Brown gradients 18 px wide, at alpha 0.10 on the outer edge and fading to 0 inward,
        // shade both ends of the slip.
        p.rectH(x0, y0, x0 + 18, y1, 0x6B5A40, 0.10F, 0x6B5A40, 0F);
        p.rectH(x1 - 18, y0, x1, y1, 0x6B5A40, 0F, 0x6B5A40, 0.10F);
        outline(p, x0, y0, x1, y1, hover ? 1.0F : 0.6F, hover ? GOLD : GOLD_DIM, hover ? 0.95F : 0.6F);

        // Reliquary seal for the item.
        float iconX = x0 + (s.featured() ? 30 : 22), iconY = y0 + s.h() / 2.0F;
        float ringR = s.featured() ? 22F : 15F;
        if (s.featured()) p.glow(iconX, iconY, ringR + 12F, ROSE, 0.18F + 0.05F * Mth.m_14031_(t * 0.07F));
        p.disc(iconX, iconY, ringR, NIGHT_2, 0.95F);
        p.circle(iconX, iconY, ringR, 1.0F, GOLD, 0.9F);

        // Wax seal for the price, at the slip's right.
        float sealX = x1 - 26, sealY = y0 + s.h() / 2.0F, sealR = s.featured() ? 16F : 13F;
        // Grey wax when unavailable, crimson when the medals cover the cost, and a muted rose
        // otherwise.
        int wax = gone ? 0x5A5652 : affordable ? CRIMSON : 0x6A4A4E;
        // Nine discs 40° apart on a ring of radius sealR - 2.2, offset by 0.3 rad, form the
        // scalloped rim; the disc below fills the middle.
        for (int i = 0; i < 9; i++) { // scalloped wax edge
            double a = i * Math.PI * 2.0D / 9.0D + 0.3D;
            p.disc(sealX + (float) Math.cos(a) * (sealR - 2.2F), sealY + (float) Math.sin(a) * (sealR - 2.2F),
                    3.6F, wax, 1F);
        }
        p.disc(sealX, sealY, sealR - 1F, wax, 1F);
        p.circle(sealX, sealY, sealR - 4F, 0.7F, gone ? 0x77706A : CRIMSON_D, 0.9F);
        if (press > 0F) p.glow(sealX, sealY, sealR + 10F * press, GOLD, 0.5F * press);
        p.end();

        // Item over the seal.
        float scale = s.featured() ? 2.0F : 1.25F;
        // Items render at 16 px, so the item is shifted by 8 × scale before scaling to centre it;
        // at scale 2 it is 32 px wide with a 16 px offset.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(iconX - 8F * scale, iconY - 8F * scale, 0F);
        g.m_280168_().m_85841_(scale, scale, 1F);
        g.m_280480_(new ItemStack(offer.icon()), 0, 0);
        g.m_280168_().m_85849_();

        // Title and description, wrapped into the space between the icon and the wax seal.
        int tx = (int) (iconX + ringR + 10), textW = (int) (sealX - sealR - 10 - tx);
        g.m_280614_(f_96547_, Component.m_237115_(offer.titleKey()), tx, y0 + (s.featured() ? 9 : 7),
                0xFF000000 | (s.featured() ? CRIMSON_D : INK), false);
        List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237115_(offer.descriptionKey()), textW);
        // Wrapped description lines beyond 4 (featured) or 2 (other slips) are dropped.
        for (int i = 0; i < Math.min(s.featured() ? 4 : 2, lines.size()); i++)
            g.m_280649_(f_96547_, lines.get(i), tx, y0 + (s.featured() ? 22 : 20) + i * 10, 0xFF000000 | INK_SOFT, false);

        // Wax-stamped price (or a check mark when the offer is unavailable).
        String cost = gone ? "✓" : Integer.toString(offer.cost());
        g.m_280168_().m_85836_();
        float cs = s.featured() ? 1.5F : 1.25F;
        // Centres the price horizontally by half its scaled width; the vertical offset is 4 px
        // scaled by cs.
        g.m_280168_().m_252880_(sealX - f_96547_.m_92895_(cost) * cs / 2.0F, sealY - 4F * cs, 0F);
        g.m_280168_().m_85841_(cs, cs, 1F);
        g.m_280056_(f_96547_, cost, 0, 0, 0xFF000000 | (affordable || gone ? 0xF3DDB0 : 0xC9A0A0), false);
        g.m_280168_().m_85849_();

        if (hover) {
            // Unaffordable offers show the shortfall: a cost of 30 with 12 medals shows 18.
            Component hint = affordable
                    ? Component.m_237110_("gui.fantasyweapons.gentleman_shop.exchange", offer.cost())
                    : Component.m_237110_("gui.fantasyweapons.gentleman_shop.short",
                    offer.cost() - snapshot.medals());
            g.m_280557_(f_96547_, hint, mouseX, mouseY);
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only button 0 buys, and only the first available slip under the cursor. Affordability is
        // not checked here, and the shown medal count changes only when accept delivers a new
        // snapshot.
        if (button == 0) {
            int left = (f_96543_ - W) / 2, top = (f_96544_ - height()) / 2;
            for (Slip s : slips(left, top)) {
                if (s.inside(mouseX, mouseY) && !snapshot.unavailable().contains(s.offer().id())) {
                    pressed = s.offer();
                    pressedAt = age;
                    ModMessages.sendToServer(new GentlemanShopPurchasePacket(s.offer().id()));
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Builds one polygon from four quarter-circle arcs of seg+1 points each, 24 vertices in all.
     * The arcs start at the top-right corner and go clockwise on screen, and the straight edges
     * join consecutive arcs.
     */
    private static void rounded(HudPainter p, float x0, float y0, float x1, float y1,
            float r, int rgb, float alpha) {
        int seg = 5;
        float[] xs = new float[seg * 4 + 4], ys = new float[seg * 4 + 4];
        int n = 0;
        float[][] corners = {{x1 - r, y0 + r, -90}, {x1 - r, y1 - r, 0},
                {x0 + r, y1 - r, 90}, {x0 + r, y0 + r, 180}};
        for (float[] c : corners) {
            for (int i = 0; i <= seg; i++) {
                double a = Math.toRadians(c[2] + 90.0D * i / seg);
                xs[n] = c[0] + (float) Math.cos(a) * r;
                ys[n] = c[1] + (float) Math.sin(a) * r;
                n++;
            }
        }
        p.polygon(xs, ys, n, rgb, alpha);
    }

    /**
     * Four straight lines, so the outline has square corners even around rounded fills.
     */
    private static void outline(HudPainter p, float x0, float y0, float x1, float y1,
            float width, int rgb, float alpha) {
        p.line(x0, y0, x1, y0, width, rgb, alpha);
        p.line(x1, y0, x1, y1, width, rgb, alpha);
        p.line(x1, y1, x0, y1, width, rgb, alpha);
        p.line(x0, y1, x0, y0, width, rgb, alpha);
    }
}
