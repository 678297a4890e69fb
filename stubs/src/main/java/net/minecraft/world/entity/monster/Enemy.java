// Stand-in for Minecraft's Enemy: just what this mod calls.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
