package com.example.mymod.title;

import com.example.mymod.networking.ModMessages;
import com.example.mymod.networking.TitleCatalogPacket;
import com.example.mymod.playerdata.PlayerData;
import com.example.mymod.playerdata.PlayerDataAccess;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Server side of player titles. A title is unlocked while its condition holds; the first time it
 * holds, the id is stored so the player is told only once. The worn title is the chosen one, or
 * in auto mode the highest-priority unlocked one.
 */
public final class PlayerTitleService {
    private PlayerTitleService() {
    }

    /**
     * Stores every visible title whose condition now holds and that was not stored yet, telling the
     * player about each when notify is set.
     */
    public static void refresh(ServerPlayer player, boolean notify) {
        // Only adds: a stored title stays stored after its condition stops holding.
        for (PlayerTitleDefinition definition : PlayerTitleRegistry.visibleTo(player)) {
            if (definition.matches(player)) {
                unlock(player, definition.id(), notify);
            }
        }
    }

    /**
     * For titles whose condition is the stored flag itself, such as throne_above_throne.
     */
    public static void unlockPermanent(ServerPlayer player, String titleId, boolean notify) {
        // Stores the id without checking matches or visibility, so the caller's check is the
        // condition.
        unlock(player, titleId, notify);
    }

    /**
     * Empty when the player wears no title: hidden, or the chosen title no longer holds.
     */
    public static Optional<Component> decoratedTitle(ServerPlayer player) {
        return effectiveTitle(player).<Component>map(PlayerTitleDefinition::decoratedName);
    }

    /**
     * EQUIP takes only an unlocked title the player may see and turns auto mode off; HIDE turns auto
     * mode off and clears the choice. Every action answers with the catalogue, which only OPEN
     * asks the client to show.
     */
    public static void handle(ServerPlayer player, TitleScreenAction action, String titleId) {
        switch (action) {
            // Changes nothing; the catalogue sent below is the whole answer.
            case OPEN -> {
            }
            case EQUIP -> {
                // Checks the live condition, not the stored unlock, so a title unlocked once but
                // no longer held is refused, as is an unknown id.
                boolean wearable = PlayerTitleRegistry.get(titleId)
                        .filter(definition -> definition.visibleTo(player) && definition.matches(player))
                        .isPresent();
                if (wearable) {
                    PlayerDataAccess.update(player, data -> {
                        data.setSelectedTitle(titleId);
                        data.setTitleAutoMode(false);
                    }, false);
                }
            }
            case ENABLE_AUTO -> PlayerDataAccess.update(player, data -> data.setTitleAutoMode(true), false);
            // Auto mode goes off too, or effectiveTitle would pick a title again.
            case HIDE -> PlayerDataAccess.update(player, data -> {
                data.setTitleAutoMode(false);
                data.setSelectedTitle("");
            }, false);
        }
        // Sent after the change, so it shows the new state; a refused EQUIP still gets the
        // unchanged catalogue.
        sendCatalog(player, action == TitleScreenAction.OPEN);
    }

    private static void sendCatalog(ServerPlayer player, boolean openScreen) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        // With no data the catalogue reports auto mode and no choice, matching effectiveTitle's
        // fallback.
        boolean autoMode = data == null || data.isTitleAutoMode();
        String selected = data == null ? "" : data.getSelectedTitle();
        String effective = effectiveTitle(player).map(PlayerTitleDefinition::id).orElse("");
        // Entries keep visibleTo's order; each one's matched flag is the live condition, not the
        // stored unlock.
        List<TitleCatalogPacket.Entry> entries = PlayerTitleRegistry.visibleTo(player).stream()
                .map(definition -> new TitleCatalogPacket.Entry(definition.id(), definition.displayName(),
                        Component.m_237115_(definition.descriptionKey()),
                        Component.m_237115_(definition.unlockHintKey()), definition.rgbColor(),
                        definition.bold(), definition.countsTowardCollection(), definition.matches(player),
                        definition.id().equals(effective)))
                .toList();
        ModMessages.sendToPlayer(new TitleCatalogPacket(openScreen, autoMode, selected, effective, entries), player);
    }

    private static Optional<PlayerTitleDefinition> effectiveTitle(ServerPlayer player) {
        PlayerData data = PlayerDataAccess.get(player).resolve().orElse(null);
        // Missing data falls back to auto mode rather than to no title.
        if (data == null || data.isTitleAutoMode()) {
            // visibleTo is sorted highest priority first.
            return PlayerTitleRegistry.visibleTo(player).stream().filter(definition -> definition.matches(player))
                    .findFirst();
        }
        // A chosen title that is hidden or no longer holds gives empty; it does not fall back to
        // auto.
        return PlayerTitleRegistry.get(data.getSelectedTitle())
                .filter(definition -> definition.visibleTo(player) && definition.matches(player));
    }

    private static void unlock(ServerPlayer player, String titleId, boolean notify) {
        // One-element array so the lambda can hand back whether unlockTitle added the id.
        boolean[] added = {false};
        // With no data the change never runs, added stays false and nothing is said.
        PlayerDataAccess.update(player, data -> added[0] = data.unlockTitle(titleId), false);
        if (added[0] && notify) {
            // An id missing from the registry is still stored, but no message goes out.
            PlayerTitleRegistry.get(titleId).ifPresent(definition -> player.m_213846_(Component.m_237110_(
                    "message.fantasyweapons.title.unlocked", definition.decoratedName())));
        }
    }
}
