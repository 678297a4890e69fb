package com.example.mymod.title;

/**
 * What the title catalogue asks of the server: send the catalogue, wear a title, let the best
 * unlocked title be chosen automatically, or wear none.
 */
public enum TitleScreenAction {
    /**
     * Only OPEN makes the client show the catalogue; the other actions just refresh it.
     */
    OPEN,
    EQUIP,
    ENABLE_AUTO,
    HIDE
}
