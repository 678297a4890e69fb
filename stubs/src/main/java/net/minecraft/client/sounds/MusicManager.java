// Stand-in for Minecraft's MusicManager: just what this mod calls.
package net.minecraft.client.sounds;

/** Background music: none plays here. */
public class MusicManager {
    public void m_120186_() {
    }
}
