// Stand-in for Minecraft's Component: just what this mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message, FormattedText {
    Style m_7383_();

    /** The literal text, or the translation key, of this component alone (no siblings). */
    String contentsString();

    List<Component> m_7360_();


    @Override
    default String getString() {
        StringBuilder sb = new StringBuilder(contentsString());
        for (Component sibling : m_7360_()) sb.append(sibling.getString());
        return sb.toString();
    }

    default MutableComponent m_6881_() {
        MutableComponent copy = m_6879_();
        copy.m_130948_(m_7383_());
        for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }


    /** A copy of this component's contents, without style or siblings. */
    MutableComponent m_6879_();

    /**
     * Gives one run of the whole flattened text in this component's own style, so siblings lose
     * their own styles; Minecraft keeps each sibling's style.
     */
    default FormattedCharSequence m_7532_() {
        return FormattedCharSequence.m_13714_(getString(), m_7383_());
    }


    static MutableComponent m_237113_(String text) { return MutableComponent.literal(text); }
    static MutableComponent m_237115_(String key) { return MutableComponent.translatable(key, new Object[0]); }
    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.translatable(key, args); }
    static MutableComponent m_237119_() { return MutableComponent.literal(""); }
}
