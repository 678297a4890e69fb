/*
 * Draws a two-page reforge screen for one weapon appearance entry and sends the player's actions
 * to the tome's host. The constructor resolves the definition from the route's entry id. Each
 * frame, snapshot() accepts the tome's latest packet only if it is for this entry, and data()
 * decodes the slot state from that packet's selected stack. snapshotArrived records timestamps
 * that drive the timed effects and sets the confirm flag, which disables buttons and lock toggles
 * and opens a blocking dialog in drawOverlay. The left and right passes share hoverSlot, so a
 * hovered socket and its row highlight together.
 */
package com.example.mymod.codex.client.tome;

import com.example.mymod.appearance.AppearanceOption;
import com.example.mymod.appearance.AppearanceRarity;
import com.example.mymod.appearance.AppearanceSlotDefinition;
import com.example.mymod.appearance.WeaponAppearanceData;
import com.example.mymod.appearance.WeaponAppearanceDefinition;
import com.example.mymod.appearance.WeaponAppearanceRegistry;
import com.example.mymod.appearance.WeaponAppearanceService;
import com.example.mymod.client.hud.HudPainter;
import com.example.mymod.networking.WeaponAppearanceSnapshotPacket;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * 炼器页：左页是五孔法阵与装备，右页是孔行、锁定与重铸。
 */
final class ReforgePage extends TomePage {
    /**
     * Message key that means the server wants confirmation. message() and snapshotArrived skip it,
     * so it never shows as a timed message or restarts the message timer.
     */
    private static final String CONFIRM_KEY =
            "message.fantasyweapons.appearance.confirm_extreme_reforge";

    // 阵 · 左页
    private static final float SHOW_X = 182f;
    /**
     * Centre of the socket array on the left page. Sockets sit SOCKET_R units from it.
     */
    private static final float SHOW_Y = 146f;
    private static final float SOCKET_R = 70f;

    // 孔行 · 右页
    private static final float ROW_H = 36f;
    /**
     * Row tops are ROWS_Y + slot * (ROW_H + ROW_GAP). Slot 4 spans 230 to 266, so the cost line
     * below the rows starts at 272.
     */
    private static final float ROW_GAP = 4f;
    private static final float ROWS_Y = 70f;

    /**
     * Null when the registry has no entry for the route. drawLeft then shows the loading text, and
     * drawRight draws nothing.
     */
    private final @Nullable WeaponAppearanceDefinition definition;
    /**
     * Starts far in the past, so time() - resultAt lies beyond every animation window (20, 24 and
     * 30) until a changed result arrives.
     */
    private float resultAt = -1000f;
    /**
     * Start of the message display window. message() hides the text once 90 time units have passed
     * since this value.
     */
    private float messageAt = -1000f;
    /**
     * Copied from each arriving packet. It is also cleared locally by cancel, accept and escape,
     * and while set it blocks every action except the dialog buttons.
     */
    private boolean confirm;
    /**
     * Slot index shared by the two passes, or -1 for none. Each pass reads the value the other
     * pass last wrote, so hovering either a socket or a row lights both.
     */
    private int hoverSlot = -1;

    ReforgePage(Tome tome, Route route) {
        super(tome, route);
        this.definition = WeaponAppearanceRegistry.get(route.entryId()).orElse(null);
        WeaponAppearanceSnapshotPacket initial = tome.reforge;
        // Starts the timer if the tome already holds a message when the page opens. message()
        // still discards the text unless the packet's entry matches this page.
        if (initial != null && !initial.messageKey().isBlank()) messageAt = tome.time;
    }

    /**
     * Ignores a packet meant for a different entry, so data from another weapon never draws on
     * this page.
     */
    private @Nullable WeaponAppearanceSnapshotPacket snapshot() {
        WeaponAppearanceSnapshotPacket s = tome.reforge;
        return s == null || !s.entryId().equals(route.entryId()) ? null : s;
    }

    /**
     * Returns null when there is no matching snapshot, no definition, or the stack cannot be read
     * against the definition.
     */
    private @Nullable WeaponAppearanceData data() {
        WeaponAppearanceSnapshotPacket s = snapshot();
        if (s == null || definition == null) return null;
        return WeaponAppearanceData.read(s.selectedStack(), definition).orElse(null);
    }

    void snapshotArrived(WeaponAppearanceSnapshotPacket packet) {
        // Any set bit in changedMask restarts the shared clock for the aura, socket ring, row
        // sweep and critical banner.
        if (packet.changedMask() != 0) resultAt = time();
        // Replaced on every packet, so a later packet without the flag closes the dialog.
        confirm = packet.confirmationRequired();
        if (!packet.messageKey().isBlank() && !CONFIRM_KEY.equals(packet.messageKey())) {
            messageAt = time();
        }
        if (packet.critical()) tome.sound(SoundEvents.f_12275_, 0.5F, 1.4F);
    }

    @Override Component headLeft() {
        WeaponAppearanceSnapshotPacket s = snapshot();
        return Component.m_237110_("codex.fantasyweapons.tome.crumb",
                tome.chapterName(Route.Tab.APPEARANCE),
                s == null ? Component.m_237119_() : TomeDraw.plain(s.selectedStack().m_41786_()));
    }

    @Override Component headRight() { return definition == null ? null : Component.m_237115_(definition.titleKey()); }

    @Override Component footRight() {
        return message() == null ? null : Component.m_237119_();
    }

    // ---- 左页 · 法阵与宝石 ----------------------------------------------------

    @Override void drawLeft(GuiGraphics g) {
        WeaponAppearanceSnapshotPacket s = snapshot();
        WeaponAppearanceData d = data();
        // Every draw helper below dereferences the definition and the snapshot, so this guard must
        // come first.
        if (s == null || d == null || definition == null) {
            centered(g, Component.m_237115_("codex.fantasyweapons.tome.appearance.loading"),
                    SHOW_X, 170f, TomeDraw.small, 0x928B7D, 1f);
            return;
        }
        TomeInk.Chapter chapter = chapter();
        float fire = time() - resultAt;
        // Fades from 1 to 0 over 20 units after a result. At fire = 10, reform is 0.5 and the aura
        // alpha is 0.14 + 0.1 = 0.24.
        float reform = fire < 20f ? 1f - fire / 20f : 0f;

        // 身后：水印与地晕，重铸结果到达后短暂增亮
        watermark(g, SHOW_X, SHOW_Y, 92f, chapter.ink);
        HudPainter aura = light(g);
        aura.glow(SHOW_X, SHOW_Y, 80f, chapter.ink, 0.14f + 0.2f * reform);
        end(aura);

        HudPainter p = paint(g);
        // Spin in radians. The dashed ring uses -2 * spin, so it turns the opposite way at twice
        // the speed.
        double spin = time() * 0.004;
        // 外环为五边形，对应五孔；内环随时间旋转
        TomeDraw.polygonOutline(p, SHOW_X, SHOW_Y, SOCKET_R, 5, -Math.PI / 2, 0.6f, chapter.ink, 0.35f);
        TomeDraw.polygonOutline(p, SHOW_X, SHOW_Y, SOCKET_R * 0.62f, 5, Math.PI / 2 + spin, 0.5f, chapter.ink, 0.2f);
        p.circle(SHOW_X, SHOW_Y, 36f, 0.6f, chapter.ink, 0.4f);
        // 虚线环反向旋转
        TomeDraw.dashedRing(p, SHOW_X, SHOW_Y, SOCKET_R * 0.6f, 0.6f, 30, 0.45f, -spin * 2, chapter.ink, 0.35f);
        for (int i = 0; i < 5; i++) {
            float[] sp = socket(i);
            // Only unlocked sockets get a spoke from the centre, coloured by their rarity.
            boolean unlocked = i < d.unlockedCount();
            if (unlocked) p.line(SHOW_X, SHOW_Y, sp[0], sp[1], 0.5f, chapter.ink, 0.05f,
                    AppearanceInk.ink(d.rarity(i), time()), 0.45f);
        }
        end(p);

        // 装备上下轻轻浮动
        float bob = Mth.m_14031_(time() * 0.06f) * 1.5f;
        TomeDraw.item(g, s.selectedStack(), SHOW_X, SHOW_Y + bob, 58f);

        // 孔：记录悬停的孔，右页对应的行一同高亮
        int hovered = -1;
        // If several sockets report hover, the last one wins. hoverSlot is written only on a hit,
        // so the right page's value survives otherwise.
        for (int i = 0; i < 5; i++) if (drawSocket(g, d, i)) hovered = i;
        if (hovered >= 0) hoverSlot = hovered;

        // 装备名与进度
        centeredBold(g, fit(TomeDraw.plain(s.selectedStack().m_41786_()), 240f, 1f),
                SHOW_X, 232f, 1f, 0xECE5D4, 1f);
        drawProgress(g, d, 248f);
        drawPurse(g, s, 276f);
    }

    private float[] socket(int index) {
        // Index 0 sits straight up at -90°, and each step adds 72°. Index 1 is at -18°, which
        // gives about (248.6, 124.4).
        double angle = -Math.PI / 2 + Math.PI * 2 * index / 5;
        return new float[] {SHOW_X + SOCKET_R * (float) Math.cos(angle), SHOW_Y + SOCKET_R * (float) Math.sin(angle)};
    }

    /** @return 孔是否悬停 */
    private boolean drawSocket(GuiGraphics g, WeaponAppearanceData d, int slot) {
        TomeInk.Chapter chapter = chapter();
        float[] p2 = socket(slot);
        float cx = p2[0], cy = p2[1];
        boolean unlocked = slot < d.unlockedCount();
        AppearanceSlotDefinition def = definition.slot(slot);
        String id = "socket:" + slot;
        float hover = tome.hits.hover(id);
        boolean hot = hover > 0.5f || hoverSlot == slot;
        float fire = time() - resultAt;
        // Bit `slot` of the mask marks a changed slot. For example, a mask of 0b00101 flags slots
        // 0 and 2 for 24 units.
        boolean changed = (snapshot().changedMask() & (1 << slot)) != 0 && fire < 24f;

        HudPainter p = paint(g);
        p.disc(cx, cy, 11f, 0x0E0D12, 1f);
        if (!unlocked) {
            TomeDraw.dashedRing(p, cx, cy, 10f, 0.6f, 10, 0.5f, time() * 0.02, 0x4A4453, 1f);
            p.diamondOutline(cx, cy, 3f, 0, 0.5f, 0x5F5A53, 1f);
        } else {
            AppearanceRarity rarity = d.rarity(slot);
            int color = AppearanceInk.ink(rarity, time());
            p.circle(cx, cy, 10.5f, hot ? 1f : 0.7f, hot ? chapter.glow : TomeDraw.mix(color, 0, 0.3f), 1f);
            // Non-reforgeable slots get an extra amber ring.
            if (!def.reforgeable()) p.circle(cx, cy, 13f, 0.5f, 0xD9B66F, 0.7f); // 固定孔：琥珀色外圈
            AppearanceInk.gem(p, cx, cy, 6.5f, rarity, time(), 1f);
            if (d.isLocked(slot)) {
                // 已锁定：右下角的锁扣
                p.disc(cx + 8f, cy + 7f, 4.2f, 0x0E0D12, 1f);
                TomeGlyphs.padlock(p, cx + 8f, cy + 6.8f, 2.8f, true, chapter.glow, 1f);
            }
        }
        end(p);
        if (unlocked) {
            AppearanceRarity rarity = d.rarity(slot);
            HudPainter glow = light(g);
            // Base glow strength is 0.45 for JI, 0.25 for YAO and 0.1 otherwise. Adding `slot` to
            // the phase keeps the five sockets out of step.
            float base = rarity == AppearanceRarity.JI ? 0.45f : rarity == AppearanceRarity.YAO ? 0.25f : 0.1f;
            // 辉光按稀有度取色与强度，各孔错相位呼吸
            float pulse = 0.8f + 0.2f * Mth.m_14031_(time() * 0.15f + slot);
            glow.glow(cx, cy, 16f, AppearanceInk.ink(rarity, time()), base * pulse);
            if (rarity == AppearanceRarity.JI) TomeDraw.sparkle(glow, cx, cy, 13f, time() * 0.03, AppearanceInk.ink(rarity, time()), 0.5f);
            if (changed) {
                // 本孔刚被重铸：扩散的光圈，随后淡出
                float t = fire / 24f;
                glow.circle(cx, cy, 10f + t * 22f, 1.4f * (1f - t), AppearanceInk.ink(rarity, time()), 1f - t);
                glow.glow(cx, cy, 24f, AppearanceInk.ink(rarity, time()), 0.6f * (1f - t));
            }
            end(glow);
        }
        Component name = Component.m_237115_(def.nameKey());
        // Unlocked sockets show the slot name and the current option. Locked-out sockets show the
        // slot name and the locked text.
        List<Component> tip = unlocked
                ? List.of(name, def.option(d.optionId(slot))
                        .map(AppearanceInk::optionName).orElse(Component.m_237119_()))
                : List.of(name, Component.m_237115_("appearance.fantasyweapons.slot.locked"));
        // The 22-unit square is clickable even on locked-out or fixed sockets. toggleLock rejects
        // those cases.
        tome.hits.add(id, cx - 11f, cy - 11f, cx + 11f, cy + 11f, () -> toggleLock(slot), tip);
        return hover > 0.5f;
    }

    private void drawProgress(GuiGraphics g, WeaponAppearanceData d, float y) {
        TomeInk.Chapter chapter = chapter();
        boolean max = d.allSlotsUnlocked();
        // At full unlock the bar fills and turns amber. Otherwise it fills progress/100, so a
        // progress of 40 gives a 0.4 bar.
        Component text = max
                ? Component.m_237115_("appearance.fantasyweapons.progress.complete")
                : Component.m_237110_("appearance.fantasyweapons.progress", d.progress(), 100);
        text(g, text, 70f, y, TomeDraw.small,
                max ? 0xD9B66F : 0xC5BDAC, 1f);
        right(g, Component.m_237110_("codex.fantasyweapons.tome.appearance.sockets", d.unlockedCount(), 5),
                294f, y, TomeDraw.small, 0x928B7D, 1f);
        HudPainter p = paint(g);
        TomeDraw.bar(p, 70f, y + 10f, 294f, 2.4f,
                max ? 1f : d.progress() / 100f, 0x2A2832, 1f,
                max ? 0xD9B66F : chapter.ink, 1f);
        end(p);
    }

    private void drawPurse(GuiGraphics g, WeaponAppearanceSnapshotPacket s, float y) {
        TomeInk.Chapter chapter = chapter();
        HudPainter p = paint(g);
        float x0 = 62f, x1 = 302f;
        TomeDraw.roundedRect(p, x0, y, x1, y + 26f, 5f, 0x15141A, 0.95f);
        TomeDraw.roundedOutline(p, x0, y, x1, y + 26f, 5f, 0.6f, 0x4A4453, 1f);
        // 两颗菱形：石 | 凭
        p.diamond(x0 + 11f, y + 13f, 3.6f, 5.4f, 0, chapter.ink, 1f);
        p.diamond(x0 + 78f, y + 13f, 3.6f, 5.4f, 0, 0xD9B66F, 1f);
        end(p);
        text(g, Component.m_237115_("codex.fantasyweapons.tome.appearance.stone"), x0 + 19f, y + 4f, TomeDraw.small, 0x928B7D, 1f);
        bold(g, Component.m_237113_(String.valueOf(s.currencyCount())), x0 + 19f, y + 13f, 1f, 0xECE5D4, 1f);
        text(g, Component.m_237115_("codex.fantasyweapons.tome.appearance.token"), x0 + 86f, y + 4f, TomeDraw.small, 0x928B7D, 1f);
        // The token count turns red at zero, matching the disabled top-up button.
        bold(g, Component.m_237113_(String.valueOf(s.lootTokenCount())), x0 + 86f, y + 13f, 1f,
                s.lootTokenCount() > 0 ? 0xECE5D4 : 0xE58C6E, 1f);
        // 没有凭证时注能按钮不可用
        button(g, "reforge:topup", x0 + 164f, y + 5f, x1 - 5f, y + 21f,
                Component.m_237115_("appearance.fantasyweapons.top_up"), ButtonStyle.OUTLINE,
                !confirm && s.lootTokenCount() > 0, this::topUp,
                List.of(Component.m_237115_("codex.fantasyweapons.tome.appearance.top_up_tip")));
    }

    // ---- 右页 · 孔行与重铸 ----------------------------------------------------

    @Override void drawRight(GuiGraphics g) {
        WeaponAppearanceSnapshotPacket s = snapshot();
        WeaponAppearanceData d = data();
        if (s == null || d == null || definition == null) return;
        TomeInk.Chapter chapter = chapter();
        float x0 = 338f, x1 = 578f;

        sectionLabel(g, Component.m_237115_("codex.fantasyweapons.tome.appearance.slots"),
                x0, x1, ROWS_Y - 14f, chapter.ink);
        right(g, Component.m_237115_("codex.fantasyweapons.tome.appearance.lock_hint"),
                x1, ROWS_Y - 14f, TomeDraw.small, 0x5F5A53, 1f);
        int hot = -1;
        for (int slot = 0; slot < 5; slot++) {
            // Slot i's row top is 70 + 40i.
            float top = ROWS_Y + slot * (ROW_H + ROW_GAP);
            if (drawRow(g, d, slot, x0, top, x1, top + ROW_H)) hot = slot;
        }
        // 行的悬停结果覆盖本帧的 hoverSlot
        hoverSlot = hot;

        // 代价 / 库存 / 按钮
        int cost = WeaponAppearanceService.costForLocks(d.lockedCount());
        boolean afford = s.currencyCount() >= cost;
        float y = ROWS_Y + 5 * (ROW_H + ROW_GAP) + 2f; // 272
        text(g, Component.m_237110_("appearance.fantasyweapons.cost", cost), x0, y, TomeDraw.small, 0xC5BDAC, 1f);
        right(g, Component.m_237110_("appearance.fantasyweapons.currency", s.currencyCount()),
                x1, y, TomeDraw.small, afford ? 0x928B7D : 0xE58C6E, 1f);

        // True when at least one unlocked slot is reforgeable and not locked. Reforge needs this,
        // enough currency and no open dialog.
        boolean unlocked = availableSlots(d) > 0;
        button(g, "reforge:go", x0, y + 13f, x1, y + 35f,
                Component.m_237115_("appearance.fantasyweapons.reforge.action"), ButtonStyle.PRIMARY,
                !confirm && unlocked && afford, this::reforge,
                unlocked ? List.of() : List.of(Component.m_237115_("message.fantasyweapons.appearance.need_unlocked_slot")));
        drawMessage(g);
    }

    /** @return 行是否悬停 */
    private boolean drawRow(GuiGraphics g, WeaponAppearanceData d, int slot,
                            float x0, float y0, float x1, float y1) {
        TomeInk.Chapter chapter = chapter();
        AppearanceSlotDefinition def = definition.slot(slot);
        boolean unlocked = slot < d.unlockedCount();
        boolean reforgeable = def.reforgeable();
        boolean locked = unlocked && d.isLocked(slot);
        String id = "slot:" + slot;
        // 不可重铸的行永远不亮 hover：没有锁，也没有点击
        float hover = unlocked && reforgeable ? tome.hits.hover(id) : 0f;
        boolean hot = hover > 0.01f || hoverSlot == slot;
        float fire = time() - resultAt;
        // Uses a 30-unit window, longer than the socket ring's 24.
        boolean changed = (snapshot().changedMask() & (1 << slot)) != 0 && fire < 30f;

        HudPainter p = paint(g);
        if (!unlocked) {
            // 未解锁的行：只画底与边
            TomeDraw.roundedRect(p, x0, y0, x1, y1, 5f, 0x111016, 0.9f);
            TomeDraw.roundedOutline(p, x0, y0, x1, y1, 5f, 0.5f, 0x26232C, 1f);
        } else {
            AppearanceRarity rarity = d.rarity(slot);
            int color = AppearanceInk.ink(rarity, time());
            // 行底：锁定时混入章节底色
            TomeDraw.roundedRect(p, x0, y0, x1, y1, 5f, TomeDraw.mix(0x1A1920, locked ? chapter.wash : 0x1A1920, hot ? 1f : 0.6f), 0.95f,
                    0x121117, 0.95f);
            TomeDraw.roundedOutline(p, x0, y0, x1, y1, 5f, 0.6f,
                    locked ? chapter.ink : TomeDraw.mix(0x4A4453, chapter.ink, hover), locked ? 0.9f : 1f);
            p.line(x0 + 1.2f, y0 + 5f, x0 + 1.2f, y1 - 5f, 1.6f, color, 1f); // 侧边稀有度色条
            AppearanceInk.gem(p, x0 + 14f, (y0 + y1) * 0.5f, 5.5f, rarity, time(), 1f);
            if (changed) {
                // 本孔刚被重铸：一道扫光从左到右
                float t = fire / 30f;
                float x = x0 + (x1 - x0) * TomeDraw.easeOut(t);
                float a = 0.25f * (1f - t);
                p.rectH(Math.max(x0, x - 50f), y0 + 1f, x, y1 - 1f, color, 0f, color, a);
                p.rectH(x, y0 + 1f, Math.min(x1, x + 14f), y1 - 1f, color, a, color, 0f);
            }
            // 锁扣按钮
            if (reforgeable) {
                float lx = x1 - 14f, ly = (y0 + y1) * 0.5f;
                p.disc(lx, ly, 8f, locked ? TomeDraw.mix(chapter.wash, chapter.ink, 0.35f) : 0x16151B, 1f);
                p.circle(lx, ly, 8f, 0.6f, locked ? chapter.glow : TomeDraw.mix(0x4A4453, chapter.ink, hover), 1f);
                TomeGlyphs.padlock(p, lx, ly - 0.2f, 4f, locked, locked ? 0xFFFFFF : TomeDraw.mix(0x928B7D, chapter.glow, hover), 1f);
            }
        }
        end(p);
        // Only JI rows get an extra glow behind the gem.
        if (unlocked && d.rarity(slot) == AppearanceRarity.JI) {
            HudPainter glow = light(g);
            glow.glow(x0 + 14f, (y0 + y1) * 0.5f, 12f, AppearanceInk.ink(AppearanceRarity.JI, time()), 0.35f);
            end(glow);
        }

        Component name = Component.m_237115_(def.nameKey());
        text(g, fit(name, x1 - x0 - 100f, TomeDraw.small),
                x0 + 26f, y0 + 6f, TomeDraw.small, 0x928B7D, 1f);

        if (!unlocked) {
            text(g, Component.m_237115_("appearance.fantasyweapons.slot.locked"),
                    x0 + 26f, y0 + 19f, 1f, 0x5F5A53, 1f);
            // 未解锁的孔：虚线空圈
            HudPainter hole = paint(g);
            TomeDraw.dashedRing(hole, x0 + 14f, (y0 + y1) * 0.5f, 5.5f, 0.5f, 8, 0.5f, time() * 0.02, 0x4A4453, 1f);
            end(hole);
            // Locked-out rows return before any hit region is added, so they cannot report hover.
            return false;
        }
        AppearanceOption option = def.option(d.optionId(slot)).orElse(null);
        if (option != null) {
            AppearanceRarity rarity = option.rarity();
            Component rname = Component.m_237115_(rarity.translationKey());
            float chipW = width(rname, TomeDraw.small) + 6f;
            HudPainter chip = paint(g);
            // The chip is at least 10 units wide, so a short rarity name still gets a visible
            // badge. The option name starts just after the chip.
            AppearanceInk.badge(chip, x0 + 26f, y0 + 17f, Math.max(10f, chipW), rarity, time());
            end(chip);
            centered(g, rname, x0 + 26f + Math.max(10f, chipW) * 0.5f, y0 + 19.5f,
                    TomeDraw.small, AppearanceInk.ink(rarity, time()), 1f);
            bold(g, fit(AppearanceInk.optionName(option), x1 - x0 - 110f, 1f),
                    x0 + 30f + Math.max(10f, chipW), y0 + 18f, 1f,
                    TomeDraw.mix(AppearanceInk.ink(rarity, time()), 0xECE5D4, 0.25f), 1f);
        }
        if (reforgeable) {
            // Shows the slot's jiMisses count. It turns amber when the slot already holds JI.
            Component pity = Component.m_237110_("appearance.fantasyweapons.pity", d.jiMisses(slot));
            right(g, pity, x1 - 27f, y0 + 6f, TomeDraw.small,
                    d.rarity(slot) == AppearanceRarity.JI ? 0xD9B66F : 0x5F5A53, 1f);
            // The whole row toggles the lock, and its tooltip names the action the click will
            // take.
            tome.hits.add(id, x0, y0, x1, y1, () -> toggleLock(slot),
                    List.of(Component.m_237115_(locked
                            ? "codex.fantasyweapons.tome.appearance.unlock" : "codex.fantasyweapons.tome.appearance.lock")));
        } else {
            chip(g, Component.m_237115_("appearance.fantasyweapons.slot.fixed"),
                    x1 - 34f, (y0 + y1) * 0.5f - 5f, 0xD9B66F, false);
        }
        return tome.hits.hot(id);
    }

    // ---- 浮层 · 极品横幅 / 确认框 --------------------------------------------

    @Override void drawOverlay(GuiGraphics g) {
        WeaponAppearanceSnapshotPacket s = snapshot();
        if (s == null) return;
        float fire = time() - resultAt;
        // The banner plays only on a critical result and within 30 units. The dialog draws after
        // it, so the dialog sits on top.
        if (s.critical() && fire < 30f) drawCritical(g, fire / 30f);
        if (confirm) drawConfirm(g);
    }

    private void drawCritical(GuiGraphics g, float t) {
        // Fades in over the first 15% of t, holds, then fades out over the last 40%. At t = 0.075
        // show is 0.5, and at t = 0.8 it is 0.5 again.
        float show = t < 0.15f ? t / 0.15f : 1f - TomeDraw.clamp01((t - 0.6f) / 0.4f);
        float cy = 181f;
        g.m_280168_().m_85836_();
        // The push, z offset and later pop must stay paired, so the banner draws above both pages
        // without shifting later draws.
        g.m_280168_().m_252880_(0, 0, 900);
        HudPainter p = paint(g);
        // 横幅：墨做底，两端渐隐
        p.ribbon(44f, cy - 13f, 596f, cy + 13f, 10f, 0x0A0910, 0, 0);
        p.rectH(44f, cy - 13f, 320f, cy + 13f, 0x0A0910, 0, 0x0A0910, 0.9f * show);
        p.rectH(320f, cy - 13f, 596f, cy + 13f, 0x0A0910, 0.9f * show, 0x0A0910, 0);
        end(p);
        // 光谱色的上下镶边与中心辉光
        HudPainter light = light(g);
        int rim = AppearanceInk.prism(time());
        light.line(84f, cy - 13f, 556f, cy - 13f, 0.8f, rim, 0.8f * show);
        light.line(84f, cy + 13f, 556f, cy + 13f, 0.8f, rim, 0.8f * show);
        light.glow(320f, cy, 160f, 16f, rim, 0.25f * show, 0);
        end(light);
        centeredBold(g, Component.m_237115_("appearance.fantasyweapons.reforge.critical"),
                320f, cy - 6f, 1.5f, rim, show);
        g.m_280168_().m_85849_();
    }

    private void drawConfirm(GuiGraphics g) {
        TomeInk.Chapter chapter = chapter();
        float w = 236f, h = 104f;
        // Centred on (320, 181), so the card spans x 202 to 438 and y 129 to 233.
        float x0 = 320f - w * 0.5f, y0 = 181f - h * 0.5f;
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0, 0, 900);
        HudPainter p = paint(g);
        p.rect(34f, 16f, 606f, 346f, 0x05050A, 0.72f);
        TomeDraw.shadow(p, x0, y0, x0 + w, y0 + h, 7f, 10f, 0.8f);
        TomeDraw.roundedRect(p, x0, y0, x0 + w, y0 + h, 7f, TomeDraw.mix(0x1C1A24, chapter.wash, 0.5f), 1f, 0x131218, 1f);
        TomeDraw.roundedOutline(p, x0, y0, x0 + w, y0 + h, 7f, 0.8f, 0xE58C6E, 0.9f);
        // 顶边警示线与一颗极品宝石
        p.line(x0 + 12f, y0 + 1f, x0 + w - 12f, y0 + 1f, 1f, 0xE58C6E, 0.8f);
        AppearanceInk.gem(p, x0 + 18f, y0 + 19f, 6f, AppearanceRarity.JI, time(), 1f);
        end(p);
        // Covers the whole spread, so clicks aimed at elements behind the card are caught while
        // the dialog is open.
        tome.hits.block("confirm:card", 34f, 16f, 606f, 346f);

        bold(g, Component.m_237115_("appearance.fantasyweapons.reforge.confirm.title"),
                x0 + 30f, y0 + 15f, 1f, 0xF6DDA0, 1f);
        TomeDraw.paragraph(g, font, Component.m_237115_("appearance.fantasyweapons.reforge.confirm.body"),
                x0 + 14f, y0 + 34f, w - 28f, 1f, 11f, TomeDraw.argb(0xC5BDAC, 1f), 3);
        // Each button is (236 - 34) / 2 = 101 wide. With 12-unit margins and a 10-unit gap they
        // fill the card width exactly.
        float by = y0 + h - 26f, bw = (w - 34f) * 0.5f;
        button(g, "confirm:accept", x0 + 12f, by, x0 + 12f + bw, by + 18f,
                Component.m_237115_("appearance.fantasyweapons.reforge.confirm.accept"), ButtonStyle.WARNING, true, this::confirmReforge, List.of());
        button(g, "confirm:cancel", x0 + w - 12f - bw, by, x0 + w - 12f, by + 18f,
                Component.m_237115_("appearance.fantasyweapons.reforge.confirm.cancel"), ButtonStyle.OUTLINE, true, () -> confirm = false, List.of());
        g.m_280168_().m_85849_();
    }

    /**
     * Consumes escape only while the dialog is open, closing it without sending anything.
     */
    @Override boolean escape() { if (!confirm) return false; confirm = false; return true; }

    private @Nullable Component message() {
        WeaponAppearanceSnapshotPacket s = snapshot();
        if (s == null || s.messageKey().isBlank() || CONFIRM_KEY.equals(s.messageKey())) return null;
        // Visible for 90 time units after messageAt.
        if (time() - messageAt > 90f) return null;
        return Component.m_237115_(s.messageKey());
    }

    private void drawMessage(GuiGraphics g) {
        Component message = message();
        if (message == null) return;
        // Fully opaque until 78 units have passed, then fades to 0 at 90. At 84 units, alpha is
        // 0.5.
        float alpha = TomeDraw.clamp01((90f - (time() - messageAt)) / 12f);
        // Keys containing "complete" or "unlocked" draw in gold, and every other message draws in
        // red.
        boolean good = snapshot().messageKey().contains("complete") || snapshot().messageKey().contains("unlocked");
        centered(g, fit(message, 240f, TomeDraw.small),
                458f, ROWS_Y + 5 * (ROW_H + ROW_GAP) + 54f,
                TomeDraw.small, good ? 0xF6DDA0 : 0xE58C6E, alpha);
    }

    /**
     * Counts unlocked slots that are reforgeable and not locked. Zero means a reforge would change
     * nothing.
     */
    private int availableSlots(WeaponAppearanceData d) {
        int n = 0;
        for (int i = 0; i < d.unlockedCount(); i++) if (definition.slot(i).reforgeable() && !d.isLocked(i)) ++n;
        return n;
    }

    // ---- 交付 -----------------------------------------------------------------

    private void toggleLock(int slot) {
        WeaponAppearanceSnapshotPacket s = snapshot();
        WeaponAppearanceData d = data();
        // These guards repeat what the UI hides, because a socket click can still reach here for a
        // fixed or locked-out slot.
        if (confirm || s == null || d == null || slot >= d.unlockedCount()
                || !definition.slot(slot).reforgeable()) return;
        tome.host.appearanceAction(s.entryId(), WeaponAppearanceService.Action.TOGGLE_LOCK, s.instanceId(), slot);
    }

    private void reforge() {
        WeaponAppearanceSnapshotPacket s = snapshot();
        if (s == null) return;
        // Passes -1 because a reforge is not tied to one slot. If the reply asks for confirmation,
        // snapshotArrived opens the dialog.
        tome.host.appearanceAction(s.entryId(), WeaponAppearanceService.Action.REFORGE, s.instanceId(), -1);
    }

    private void confirmReforge() {
        WeaponAppearanceSnapshotPacket s = snapshot();
        // Cleared before the null check, so the dialog closes even when no matching snapshot
        // remains.
        confirm = false;
        if (s == null) return;
        tome.host.appearanceAction(s.entryId(), WeaponAppearanceService.Action.REFORGE_CONFIRMED, s.instanceId(), -1);
    }

    private void topUp() {
        WeaponAppearanceSnapshotPacket s = snapshot();
        if (s == null) return;
        // Sends no slot. The button that calls this is enabled only while tokens remain and no
        // dialog is open.
        tome.host.appearanceAction(s.entryId(), WeaponAppearanceService.Action.TOP_UP, s.instanceId(), -1);
    }
}
