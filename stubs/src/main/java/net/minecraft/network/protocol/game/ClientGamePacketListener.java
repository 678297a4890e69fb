// Stand-in for Minecraft's ClientGamePacketListener: just what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;
import net.minecraft.network.chat.Component;

public interface ClientGamePacketListener extends PacketListener {
    /** A title (or subtitle) the server sent, for the client to show. */
    void titleStandIn(Component text, boolean subtitle);
}
