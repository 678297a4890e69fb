/*
 * An immutable title entry in which one predicate decides whether a player has earned the title
 * and the other whether it is listed for them, while the text keys drive its display. The author
 * title skips the bracketed colour style and takes both its look and its RGB value from
 * AuthorTitleStyle.
 */
package com.example.mymod.title;

import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public record PlayerTitleDefinition(String id, String translationKey, String descriptionKey,
                                    String unlockHintKey, ChatFormatting color, boolean bold,
                                    int priority, boolean countsTowardCollection,
                                    Predicate<ServerPlayer> condition,
                                    Predicate<ServerPlayer> visibility) {
    public boolean matches(ServerPlayer player) {
        return condition.test(player);
    }

    public boolean visibleTo(ServerPlayer player) {
        return visibility.test(player);
    }

    public MutableComponent displayName() {
        return Component.m_237115_(translationKey);
    }

    public MutableComponent decoratedName() {
        if (isAuthor()) return AuthorTitleStyle.decorate(displayName());
        // Non-author titles render as 【name】, with color and the bold flag applied over the whole
        // bracketed text.
        return Component.m_237113_("【").m_7220_(displayName()).m_130946_("】")
                .m_130938_(style -> style.m_131140_(color).m_131136_(bold));
    }

    public boolean isAuthor() {
        return PlayerTitleRegistry.AUTHOR_ID.equals(id);
    }

    public int rgbColor() {
        if (isAuthor()) return AuthorTitleStyle.NAME;
        // A null colour value falls back to white, 0xFFFFFF.
        Integer value = color.m_126665_();
        return value == null ? 0xFFFFFF : value;
    }
}
