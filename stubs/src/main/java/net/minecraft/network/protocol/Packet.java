// Stand-in for Minecraft's Packet: just what this mod calls.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void m_5779_(FriendlyByteBuf buf);

    /** The stand-in's client only draws what these vanilla packets carry: handling them draws nothing. */
    default void m_5797_(T listener) {}
}
