// Stand-in for Minecraft's ServerGamePacketListenerImpl: just what this mod calls (the client reads the one shared world).
package net.minecraft.server.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    public ServerPlayer f_9743_;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    /** A packet to this player's client: handled at once by its connection, when the client in this process plays it. */
    @SuppressWarnings("unchecked")
    public void m_9829_(Packet<?> packet) {
        ClientPacketListener client = clientStandIn();
        if (client != null) {
            ((Packet<ClientGamePacketListener>) packet).m_5797_(client);
        }
    }

    /** The connection of the client in this process when it plays this player, else null. */
    public ClientPacketListener clientStandIn() {
        Minecraft mc = Minecraft.m_91087_();
        boolean ours = mc != null && mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(f_9743_.m_20148_());
        return ours ? mc.m_91403_() : null;
    }

    public void send(Packet<?> packet) { m_9829_(packet); }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        // Only moves the player; the game also sends its client a position packet.
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }
}
