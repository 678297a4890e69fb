// Stand-in for Minecraft's ParticleType: just what this mod calls.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    /**
     * overrideLimiter is not kept here, unlike the game, which stores it.
     */
    protected ParticleType(boolean overrideLimiter) {}
}
