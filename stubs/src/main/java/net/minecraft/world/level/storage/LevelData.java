// Stand-in for Minecraft's LevelData: just what this mod calls.
package net.minecraft.world.level.storage;

public interface LevelData {
    boolean m_5466_();

    long m_6793_();

    long m_6792_();
}
