// Stand-in for Minecraft's DustParticleOptions: just what this mod calls.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    public static final DustParticleOptions f_123656_ = new DustParticleOptions(new Vector3f(1.0F, 0.0F, 0.0F), 1.0F);
    /**
     * Colour and scale are ignored here; the game stores both.
     */
    public DustParticleOptions(Vector3f color, float scale) {}

    @Override public ParticleType<DustParticleOptions> m_6012_() { return ParticleTypes.DUST; }
}
