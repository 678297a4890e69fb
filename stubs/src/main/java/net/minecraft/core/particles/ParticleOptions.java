// Stand-in for Minecraft's ParticleOptions: just what this mod calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> m_6012_();
}
