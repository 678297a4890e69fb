// Stand-in for Minecraft's FormattedText: just what this mod calls.
package net.minecraft.network.chat;

public interface FormattedText {

    String getString();

    /**
     * The style is ignored in this stub, unlike Minecraft.
     */
    static FormattedText m_130762_(String text, Style style) { return () -> text; }
}
