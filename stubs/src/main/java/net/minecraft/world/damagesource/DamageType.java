// Stand-in for Minecraft's DamageType: just what this mod calls.
package net.minecraft.world.damagesource;

/**
 * The game's record also carries scaling, effects and death message type.
 */
public record DamageType(String msgId, float exhaustion) {
}
