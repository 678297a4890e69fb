// Stand-in for Minecraft's MobEffectCategory: just what this mod calls.
package net.minecraft.world.effect;

/**
 * Lacks the chat formatting each category carries in the game.
 */
public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
