// Stand-in for Forge's ClientPlayerNetworkEvent: just what this mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

/** The client player joining or leaving a world (the game mode and connection the stand-in has none of). */
public abstract class ClientPlayerNetworkEvent extends Event {
    private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(LocalPlayer player) {
        this.player = player;
    }

    public LocalPlayer getPlayer() {
        return player;
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(Object multiPlayerGameMode, LocalPlayer player, Object connection) {
            super(player);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(Object multiPlayerGameMode, LocalPlayer player, Object connection) {
            super(player);
        }
    }
}
