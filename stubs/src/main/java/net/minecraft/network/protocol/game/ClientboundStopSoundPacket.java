// Stand-in for Minecraft's ClientboundStopSoundPacket: just what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Handling it reaches no listener, where Minecraft stops the matching sounds.
 */
public class ClientboundStopSoundPacket implements Packet<ClientGamePacketListener> {
    private final ResourceLocation name;
    private final SoundSource source;

    public ClientboundStopSoundPacket(ResourceLocation name, SoundSource source) {
        this.name = name;
        this.source = source;
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeByte((source != null ? 1 : 0) | (name != null ? 2 : 0));
        if (source != null) buf.m_130068_(source);
        if (name != null) buf.m_130085_(name);
    }
}
