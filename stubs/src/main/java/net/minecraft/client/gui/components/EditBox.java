// Stand-in for Minecraft's EditBox: just what this mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A one-line text field: typed characters are appended (within the length limit and filter), Backspace removes one. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Predicate<String> filter = text -> true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String m_94155_() {
        return value;
    }

    public void m_94144_(String text) {
        if (filter.test(text)) {
            this.value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        }
    }

    public void m_94199_(int length) {
        this.maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
        }
    }

    public void m_94153_(Predicate<String> filter) {
        this.filter = filter;
    }

    public void m_94202_(int color) {
    }

    public void m_94205_(int color) {
    }

    public void m_94182_(boolean bordered) {
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_93696_() || !f_93623_) {
            return false;
        }
        // The game's box edits at a cursor and also handles Delete, the arrow keys, Home, End and
        // clipboard shortcuts; here Backspace always drops the last character and other keys are
        // refused.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!value.isEmpty()) {
                m_94144_(value.substring(0, value.length() - 1));
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_93696_() || !f_93623_ || Character.isISOControl(codePoint)) {
            return false;
        }
        String next = value + codePoint;
        if (next.length() <= maxLength) {
            m_94144_(next);
        }
        return true;
    }

    @Override
    public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
