// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket: just what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetSubtitleTextPacket implements Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetSubtitleTextPacket(Component text) {
        this.text = text;
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130083_(text);
    }

    /**
     * Passes text plus subtitle flag; Minecraft hands over the packet.
     */
    @Override public void m_5797_(ClientGamePacketListener listener) {
        listener.titleStandIn(text, true);
    }
}
