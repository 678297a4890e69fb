// Stand-in for Minecraft's ClientboundSetExperiencePacket: just what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;

/**
 * Handling it reaches no listener; Minecraft calls the listener's experience handler.
 */
public class ClientboundSetExperiencePacket implements Packet<ClientGamePacketListener> {
    private final float experienceProgress;
    private final int totalExperience, experienceLevel;

    public ClientboundSetExperiencePacket(float experienceProgress, int totalExperience, int experienceLevel) {
        this.experienceProgress = experienceProgress;
        this.totalExperience = totalExperience;
        this.experienceLevel = experienceLevel;
    }

    @Override public void m_5779_(FriendlyByteBuf buf) {
        buf.writeFloat(experienceProgress);
        buf.m_130130_(experienceLevel);
        buf.m_130130_(totalExperience);
    }
}
