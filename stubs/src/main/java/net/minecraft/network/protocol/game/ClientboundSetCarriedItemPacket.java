// Stand-in for Minecraft's ClientboundSetCarriedItemPacket: just what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Handling it calls no listener method, unlike Minecraft.
 */
public class ClientboundSetCarriedItemPacket implements Packet<ClientGamePacketListener> {
    private final int slot;

    public ClientboundSetCarriedItemPacket(int slot) {
        this.slot = slot;
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte(slot);
    }
}
