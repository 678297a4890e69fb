/*
 * A client-side confirmation dialog for spending experience against a charm's remaining cooldown.
 * It takes the charm id and remaining ticks from the open packet and counts them down locally,
 * using the player's tick counter relative to the tick at opening. Every screen tick,
 * refreshButton recomputes the cost to enable or disable the confirm button and relabel it. Every
 * frame, rendering recomputes the cost, the clock and the progress bar. Confirming sends a packet
 * carrying only the charm id and closes the screen, while cancel just closes. The panel, star
 * seal, progress bar and buttons are all drawn with plain fills, gradients and outlines.
 */
package com.example.mymod.charm.client;

import com.example.mymod.charm.GuardianCharmHandler;
import com.example.mymod.charm.GuardianCharmRules;
import com.example.mymod.networking.GuardianCharmCatalysisConfirmPacket;
import com.example.mymod.networking.GuardianCharmCatalysisOpenPacket;
import com.example.mymod.networking.ModMessages;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GuardianCharmCatalysisScreen extends Screen {
    private static final int PANEL_WIDTH = 286;
    private static final int PANEL_HEIGHT = 190;
    private static final int PANEL = 0xF20C121D;
    private static final int PANEL_INNER = 0xF2152030;
    private static final int GOLD = 0xFFDCC47C;
    private static final int GOLD_BRIGHT = 0xFFFFEEB0;
    private static final int STAR = 0xFFA7E7EC;
    private static final int MUTED = 0xFF9EABB9;
    private static final int TEXT = 0xFFE8EEF2;
    private static final int DANGER = 0xFFE29A9A;

    private final UUID charmId;
    /**
     * This is clamped to 0 at construction. remainingTicks subtracts the player ticks elapsed
     * since openedAtPlayerTick.
     */
    private final long initialRemainingTicks;
    private int openedAtPlayerTick;
    /**
     * Guards the start tick so that a repeated call to the setup method keeps the first value and
     * the countdown doesn't restart.
     */
    private boolean clockStarted;
    private StarButton confirmButton;
    /**
     * Once set, the confirm button stays disabled, so only one confirm packet can go out per
     * screen.
     */
    private boolean submitted;

    public GuardianCharmCatalysisScreen(GuardianCharmCatalysisOpenPacket packet) {
        super(Component.m_237115_("gui.fantasyweapons.guardian_charm.catalysis.title"));
        this.charmId = packet.charmId();
        this.initialRemainingTicks = Math.max(0L, packet.remainingTicks());
    }

    @Override
    protected void m_7856_() {
        if (!clockStarted) {
            // With no player, the clock starts at 0.
            openedAtPlayerTick = f_96541_ != null && f_96541_.f_91074_ != null ? f_96541_.f_91074_.f_19797_ : 0;
            clockStarted = true;
        }
        // The panel is centred. For example, a 480-wide screen gives left = (480 − 286) / 2 = 97.
        int left = (f_96543_ - PANEL_WIDTH) / 2;
        int top = (f_96544_ - PANEL_HEIGHT) / 2;
        // Only the confirm button is kept in a field, because refreshButton has to toggle and
        // relabel it.
        confirmButton = m_142416_(new StarButton(Button.m_253074_(
                Component.m_237115_("gui.fantasyweapons.guardian_charm.catalysis.confirm"), ignored -> submit())
                .m_252987_(left + 24, top + 154, 142, 22), true));
        m_142416_(new StarButton(Button.m_253074_(
                Component.m_237115_("gui.cancel"), ignored -> m_7379_())
                .m_252987_(left + 174, top + 154, 88, 22), false));
        // Runs immediately so the button's state is right before the first screen tick.
        refreshButton();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        refreshButton();
    }

    private void refreshButton() {
        if (confirmButton == null) {
            return;
        }
        int required = requiredExperience();
        // The cast truncates any fractional experience amount.
        int current = f_96541_ != null && f_96541_.f_91074_ != null ? (int) GuardianCharmHandler.currentExperiencePoints(f_96541_.f_91074_) : 0;
        // Disabled after a submit and whenever the player's points are below the cost, which falls
        // as the countdown runs.
        confirmButton.f_93623_ = !submitted && current >= required;
        // When the countdown reaches 0, the cost is 0 and the label switches to the ready key.
        confirmButton.m_93666_(Component.m_237115_(required > 0
                ? "gui.fantasyweapons.guardian_charm.catalysis.confirm" : "gui.fantasyweapons.guardian_charm.catalysis.ready"));
    }

    private void submit() {
        // Refuses to send a second time, or when refreshButton has already disabled the button.
        if (submitted || confirmButton == null || !confirmButton.f_93623_) return;
        submitted = true;
        ModMessages.sendToServer(new GuardianCharmCatalysisConfirmPacket(charmId));
        // The screen closes right after sending.
        m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        int left = (f_96543_ - PANEL_WIDTH) / 2;
        int top = (f_96544_ - PANEL_HEIGHT) / 2;
        drawPanel(graphics, left, top);
        drawStarSeal(graphics, f_96543_ / 2, top + 23);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 42, GOLD_BRIGHT);

        List<FormattedCharSequence> paragraph = f_96547_.m_92923_(Component.m_237115_(
                "gui.fantasyweapons.guardian_charm.catalysis.subtitle"), 238);
        // Only the first two wrapped lines of the subtitle fit above the stats, at top + 55 and
        // top + 65. Any further lines are dropped.
        for (int index = 0; index < Math.min(2, paragraph.size()); index++) {
            graphics.m_280364_(f_96547_, paragraph.get(index), f_96543_ / 2, top + 55 + index * 10, MUTED);
        }

        long remaining = remainingTicks();
        int required = GuardianCharmRules.requiredExperience(0L, remaining);
        int current = f_96541_ != null && f_96541_.f_91074_ != null ? (int) GuardianCharmHandler.currentExperiencePoints(f_96541_.f_91074_) : 0;
        // Days are 24,000 ticks long, so 12,000 remaining ticks show as 0.50.
        String gameDays = String.format(Locale.ROOT, "%.2f", remaining / 24_000.0D);
        String clock = formatClock(remaining);
        // The owned amount turns to the danger colour while it is below the cost.
        int valueColor = current >= required ? STAR : DANGER;

        graphics.m_280614_(f_96547_, Component.m_237115_("gui.fantasyweapons.guardian_charm.catalysis.remaining"),
                left + 28, top + 82, MUTED, false);
        graphics.m_280614_(f_96547_, Component.m_237110_(
                "gui.fantasyweapons.guardian_charm.catalysis.remaining.value", gameDays, clock),
                left + 128, top + 82, TEXT, false);

        graphics.m_280614_(f_96547_, Component.m_237115_("gui.fantasyweapons.guardian_charm.catalysis.cost"),
                left + 28, top + 98, MUTED, false);
        graphics.m_280614_(f_96547_, Component.m_237113_(Integer.toString(required)),
                left + PANEL_WIDTH - 28 - f_96547_.m_92895_(Integer.toString(required)), top + 98, GOLD_BRIGHT, false);

        graphics.m_280614_(f_96547_, Component.m_237115_("gui.fantasyweapons.guardian_charm.catalysis.owned"),
                left + 28, top + 112, MUTED, false);
        graphics.m_280614_(f_96547_, Component.m_237113_(Integer.toString(current)),
                left + PANEL_WIDTH - 28 - f_96547_.m_92895_(Integer.toString(current)), top + 112, valueColor, false);

        drawProgress(graphics, left + 28, top + 127, PANEL_WIDTH - 56, remaining);
        graphics.m_280653_(f_96547_, Component.m_237115_(
                "gui.fantasyweapons.guardian_charm.catalysis.warning"), f_96543_ / 2, top + 141, 0xFF778594);
        // The parent render runs last, so the buttons draw on top of the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private long remainingTicks() {
        int now = f_96541_ != null && f_96541_.f_91074_ != null ? f_96541_.f_91074_.f_19797_ : openedAtPlayerTick;
        // Elapsed ticks are floored at 0, so a player tick counter below the start can't lengthen
        // the countdown. With no player, now equals the start, so the initial value is shown.
        return Math.max(0L, initialRemainingTicks - Math.max(0, now - openedAtPlayerTick));
    }

    private int requiredExperience() {
        return GuardianCharmRules.requiredExperience(0L, remainingTicks());
    }

    private static String formatClock(long ticks) {
        // Seconds round up like the cost. For example, 1,201 ticks become 61 seconds and show as
        // 1:01, and 0 ticks show as 0:00.
        long seconds = (ticks + 19L) / 20L;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    private static void drawPanel(GuiGraphics graphics, int x, int y) {
        graphics.m_280509_(x + 5, y + 6, x + PANEL_WIDTH + 5, y + PANEL_HEIGHT + 6, 0x99000000);
        graphics.m_280024_(x, y, x + PANEL_WIDTH, y + PANEL_HEIGHT, PANEL_INNER, PANEL);
        graphics.m_280637_(x, y, PANEL_WIDTH, PANEL_HEIGHT, 0xFF3D4A5C);
        graphics.m_280509_(x + 18, y + 3, x + PANEL_WIDTH - 18, y + 4, GOLD);
        graphics.m_280509_(x + 46, y + 6, x + PANEL_WIDTH - 46, y + 7, 0x665C7D88);
        drawCorner(graphics, x + 4, y + 4, 1, 1);
        drawCorner(graphics, x + PANEL_WIDTH - 5, y + 4, -1, 1);
        drawCorner(graphics, x + 4, y + PANEL_HEIGHT - 5, 1, -1);
        drawCorner(graphics, x + PANEL_WIDTH - 5, y + PANEL_HEIGHT - 5, -1, -1);
    }

    private static void drawStarSeal(GuiGraphics graphics, int centerX, int centerY) {
        drawDiamond(graphics, centerX, centerY, 7, 0x553D93A0);
        drawDiamond(graphics, centerX, centerY, 4, STAR);
        drawDiamond(graphics, centerX, centerY, 2, 0xFF172230);
        graphics.m_280509_(centerX, centerY - 11, centerX + 1, centerY - 7, GOLD_BRIGHT);
        graphics.m_280509_(centerX, centerY + 8, centerX + 1, centerY + 12, GOLD_BRIGHT);
        graphics.m_280509_(centerX - 11, centerY, centerX - 7, centerY + 1, GOLD_BRIGHT);
        graphics.m_280509_(centerX + 8, centerY, centerX + 12, centerY + 1, GOLD_BRIGHT);
    }

    private static void drawProgress(GuiGraphics graphics, int x, int y, int width, long remaining) {
        // This is the fraction of a full 24,000-tick cooldown already passed. 6,000 remaining
        // ticks give 0.75. On the 230-pixel bar, that fills round(172.5) = 173 pixels. A remainder
        // above a full cooldown gives an empty bar.
        float restored = 1.0F - Math.min(1.0F, remaining / (float) GuardianCharmRules.RESURGENCE_COOLDOWN_TICKS);
        graphics.m_280509_(x, y, x + width, y + 5, 0xFF090D14);
        graphics.m_280637_(x - 1, y - 1, width + 2, 7, 0xFF344556);
        int filled = Math.round(width * restored);
        if (filled > 0) {
            graphics.m_280024_(x, y, x + filled, y + 5, 0xFF638FA0, STAR);
        }
        // Three quarter markers are drawn. At width 230 they sit at x + 57, x + 115 and x + 172,
        // because integer division truncates.
        for (int marker = 1; marker < 4; marker++) {
            int markerX = x + width * marker / 4;
            graphics.m_280509_(markerX, y + 1, markerX + 1, y + 4, 0x88475968);
        }
    }

    private static void drawDiamond(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int row = -radius; row <= radius; row++) {
            // Each row spans 2 × half + 1 pixels. Radius 4 gives rows of 1, 3, 5, 7, 9, 7, 5, 3
            // and 1 pixels.
            int half = radius - Math.abs(row);
            graphics.m_280509_(centerX - half, centerY + row, centerX + half + 1, centerY + row + 1, color);
        }
    }

    private static void drawCorner(GuiGraphics graphics, int x, int y, int dx, int dy) {
        // Draws two 7-pixel arms from (x, y), pointing in the dx and dy directions. The min/max
        // bounds keep each rectangle valid when the arm points left or up.
        graphics.m_280509_(Math.min(x, x + dx * 6), y, Math.max(x, x + dx * 6) + 1, y + 1, 0xFF677A8C);
        graphics.m_280509_(x, Math.min(y, y + dy * 6), x + 1, Math.max(y, y + dy * 6) + 1, 0xFF677A8C);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private static final class StarButton extends Button {
        private final boolean primary;

        private StarButton(Builder builder, boolean primary) {
            super(builder);
            this.primary = primary;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean highlighted = m_198029_();
            // A disabled state overrides everything. After that, primary versus secondary picks
            // the palette, and hover picks the brighter shade.
            int fill = !f_93623_ ? 0xFF171D27 : primary ? highlighted ? 0xFF324B57 : 0xFF263D48 : highlighted ? 0xFF2D3744 : 0xFF202A36;
            int border = !f_93623_ ? 0xFF3A424D : primary ? highlighted ? GOLD_BRIGHT : STAR : highlighted ? 0xFFB2C2CC : 0xFF5F7080;
            int textColor = !f_93623_ ? 0xFF66717C : highlighted ? GOLD_BRIGHT : TEXT;
            graphics.m_280509_(m_252754_() + 2, m_252907_() + 3, m_252754_() + m_5711_() + 2, m_252907_() + m_93694_() + 3, 0x66000000);
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), fill);
            graphics.m_280637_(m_252754_(), m_252907_(), m_5711_(), m_93694_(), border);
            if (primary && f_93623_) {
                // The accent line reuses the border's colour at alpha 0x77.
                graphics.m_280509_(m_252754_() + 5, m_252907_() + 2, m_252754_() + m_5711_() - 5, m_252907_() + 3, (border & 0x00FFFFFF) | 0x77000000);
            }
            m_280139_(graphics, Minecraft.m_91087_().f_91062_, textColor);
        }
    }
}
