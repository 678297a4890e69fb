/*
 * Static drawing helpers and a styled button for Doria's screens. drawPanel, drawSectionRule and
 * drawSlot build their shapes from filled rectangles plus the diamond and corner helpers. They
 * draw only on the GuiGraphics passed in and keep no state between calls. button wraps a vanilla
 * Button builder in DoriaButton, which repaints itself from the palette constants using its
 * ButtonStyle and a selection supplier that it asks on every render.
 */
package com.example.mymod.doria.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Shared drawing primitives for Doria's customized menus.
 */
final class DoriaUiTheme {
    static final int PANEL = 0xF3122024;
    static final int PANEL_INNER = 0xF31A2B2F;
    static final int PANEL_SOFT = 0xE8213538;
    static final int SHADOW = 0x99000000;
    static final int MOON = 0xFFEAFBF8;
    static final int AQUA = 0xFF8FE3DE;
    static final int AQUA_DIM = 0xFF568E8B;
    static final int GOLD = 0xFFD8BA76;
    static final int GOLD_BRIGHT = 0xFFF1DA9E;
    static final int MUTED = 0xFF9CB5B3;
    static final int DANGER = 0xFFE58D8D;
    static final int SLOT = 0xFF172529;
    static final int SLOT_BORDER = 0xFF345156;

    private DoriaUiTheme() {
    }

    /**
     * The order of the fills matters. The SHADOW rectangle goes down first, offset 4 right and 5
     * down, and the panel body then covers all of it except that offset strip. The gold rule is
     * inset 16 pixels from each side and the fainter rule 30. Corners sit at left + 3 and left +
     * width - 4, so a one-pixel stroke on the right is as far from its edge as the one on the
     * left.
     */
    static void drawPanel(GuiGraphics graphics, int left, int top, int width, int height) {
        graphics.m_280509_(left + 4, top + 5, left + width + 4, top + height + 5, SHADOW);
        graphics.m_280509_(left, top, left + width, top + height, PANEL);
        graphics.m_280637_(left, top, width, height, 0xFF263D41);
        graphics.m_280024_(left + 2, top + 2, left + width - 2, top + height - 2, PANEL_INNER, PANEL);
        graphics.m_280509_(left + 16, top + 3, left + width - 16, top + 4, GOLD);
        graphics.m_280509_(left + 30, top + 5, left + width - 30, top + 6, 0x66568E8B);
        drawCorner(graphics, left + 3, top + 3, false, false);
        drawCorner(graphics, left + width - 4, top + 3, true, false);
        drawCorner(graphics, left + 3, top + height - 4, false, true);
        drawCorner(graphics, left + width - 4, top + height - 4, true, true);
    }

    /**
     * The rule halves stop at centerX - 7 and restart at centerX + 8, leaving a gap around the
     * radius-3 diamond (columns centerX - 3 to centerX + 3). The PANEL-coloured radius-1 diamond
     * is drawn after the gold one to hollow out its middle; swapping the two calls would leave a
     * solid gold diamond.
     */
    static void drawSectionRule(GuiGraphics graphics, int centerX, int y, int halfWidth) {
        graphics.m_280509_(centerX - halfWidth, y, centerX - 7, y + 1, 0x774A7475);
        graphics.m_280509_(centerX + 8, y, centerX + halfWidth, y + 1, 0x774A7475);
        drawDiamond(graphics, centerX, y, 3, GOLD);
        drawDiamond(graphics, centerX, y, 1, PANEL);
    }

    /**
     * Draws three nested squares at (x, y): a 20-pixel dark margin, an 18-pixel ring in the
     * state's border colour and the 16-pixel SLOT interior. The switch covers every SlotState, so
     * a new constant needs a new case. A null state makes the enum switch throw a
     * NullPointerException.
     */
    static void drawSlot(GuiGraphics graphics, int x, int y, SlotState state) {
        int border = switch (state) {
            case NORMAL -> SLOT_BORDER;
            case SELECTED -> AQUA;
            case SOURCE -> GOLD;
            case DENIED -> DANGER;
        };
        graphics.m_280509_(x - 2, y - 2, x + 18, y + 18, 0x88000000);
        graphics.m_280509_(x - 1, y - 1, x + 17, y + 17, border);
        graphics.m_280509_(x, y, x + 16, y + 16, SLOT);
        // Only SELECTED and SOURCE get extra marks. SELECTED gets a top strip plus a corner
        // diamond, and SOURCE gets a bottom strip.
        if (state == SlotState.SELECTED) {
            graphics.m_280509_(x + 1, y + 1, x + 15, y + 2, 0xAAA7FFF5);
            drawDiamond(graphics, x + 15, y + 1, 2, GOLD_BRIGHT);
        } else if (state == SlotState.SOURCE) {
            graphics.m_280509_(x + 1, y + 14, x + 15, y + 15, 0xAAE7C98B);
        }
    }

    /**
     * A null selected supplier is replaced by one that always answers false, so DoriaButton can
     * call it on every repaint without a null check.
     */
    static Button button(Component message, Button.OnPress press, int x, int y, int width, int height,
            ButtonStyle style, BooleanSupplier selected) {
        return new DoriaButton(Button.m_253074_(message, press).m_252987_(x, y, width, height), style,
                selected == null ? () -> false : selected);
    }

    /**
     * Each row from -radius to radius is 2 * (radius - |row|) + 1 pixels wide, because the end
     * coordinate is exclusive. For radius 3 the rows are 1, 3, 5, 7, 5, 3 and 1 pixels wide, and
     * radius 0 draws a single pixel.
     */
    static void drawDiamond(GuiGraphics graphics, int centerX, int centerY, int radius, int color) {
        for (int row = -radius; row <= radius; row++) {
            int width = radius - Math.abs(row);
            graphics.m_280509_(centerX - width, centerY + row, centerX + width + 1, centerY + row + 1, color);
        }
    }

    /**
     * Draws an L of two 6-pixel strokes starting at (x, y), pointing right and down unless
     * flipped. min and max order the two ends, and the +1 includes the far pixel. With right set
     * and x = 100, the horizontal stroke covers columns 95 to 100.
     */
    private static void drawCorner(GuiGraphics graphics, int x, int y, boolean right, boolean bottom) {
        int xDirection = right ? -1 : 1;
        int yDirection = bottom ? -1 : 1;
        graphics.m_280509_(Math.min(x, x + xDirection * 5), y, Math.max(x, x + xDirection * 5) + 1,
                y + 1, 0xFF6A9695);
        graphics.m_280509_(x, Math.min(y, y + yDirection * 5), x + 1,
                Math.max(y, y + yDirection * 5) + 1, 0xFF6A9695);
    }

    enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        CHOICE
    }

    enum SlotState {
        NORMAL,
        SELECTED,
        SOURCE,
        DENIED
    }

    private static final class DoriaButton extends Button {
        private final ButtonStyle style;
        private final BooleanSupplier selected;

        private DoriaButton(Builder builder, ButtonStyle style, BooleanSupplier selected) {
            super(builder);
            this.style = style;
            this.selected = selected;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean hovered = m_198029_();
            boolean selectedChoice = selected.getAsBoolean();
            int fill;
            int border;
            int text;
            // A false f_93623_ overrides every style. PRIMARY ignores the selection supplier. A
            // CHOICE button that is not selected falls through to the same palette as SECONDARY.
            if (!f_93623_) {
                fill = 0xFF172124;
                border = 0xFF344448;
                text = 0xFF657675;
            } else if (style == ButtonStyle.PRIMARY) {
                fill = hovered ? 0xFF2B5555 : 0xFF214344;
                border = hovered ? GOLD_BRIGHT : AQUA;
                text = hovered ? GOLD_BRIGHT : MOON;
            } else if (style == ButtonStyle.CHOICE && selectedChoice) {
                fill = hovered ? 0xFF354A43 : 0xFF2B403B;
                border = hovered ? GOLD_BRIGHT : GOLD;
                text = GOLD_BRIGHT;
            } else {
                fill = hovered ? 0xFF273A3E : 0xFF1D2E32;
                border = hovered ? AQUA : 0xFF466064;
                text = hovered ? MOON : MUTED;
            }
            graphics.m_280509_(m_252754_() + 2, m_252907_() + 3, m_252754_() + m_5711_() + 2,
                    m_252907_() + m_93694_() + 3, 0x77000000);
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + m_5711_(), m_252907_() + m_93694_(), fill);
            graphics.m_280637_(m_252754_(), m_252907_(), m_5711_(), m_93694_(), border);
            // The highlight strip keeps the border's low 24 colour bits and replaces its top byte
            // with 0x77.
            graphics.m_280509_(m_252754_() + 4, m_252907_() + 2, m_252754_() + m_5711_() - 4, m_252907_() + 3,
                    (border & 0x00FFFFFF) | 0x77000000);
            if (style == ButtonStyle.CHOICE && selectedChoice) {
                drawDiamond(graphics, m_252754_() + 8, m_252907_() + m_93694_() / 2, 2, GOLD_BRIGHT);
            }
            m_280139_(graphics, Minecraft.m_91087_().f_91062_, text);
        }
    }
}
