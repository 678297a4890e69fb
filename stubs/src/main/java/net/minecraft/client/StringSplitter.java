// Stand-in for Minecraft's StringSplitter: just what this mod calls.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Splits text into lines no wider than a width, every character being the font's fixed width wide. */
public class StringSplitter {
    private final int charWidth;

    public StringSplitter(int charWidth) {
        this.charWidth = charWidth;
    }

    public List<FormattedText> m_92432_(String text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String line : wrap(text, maxWidth)) {
            lines.add(FormattedText.m_130762_(line, style));
        }
        return lines;
    }

    /** Breaks at newlines, and where a line is too wide at its last space (or mid-word when it has none). */
    public List<String> wrap(String text, int maxWidth) {
        int perLine = Math.max(1, maxWidth / charWidth);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (rest.length() > perLine) {
                int cut = rest.lastIndexOf(' ', perLine);
                if (cut <= 0) {
                    lines.add(rest.substring(0, perLine));
                    rest = rest.substring(perLine);
                } else {
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut + 1);
                }
            }
            lines.add(rest);
        }
        return lines;
    }
}
