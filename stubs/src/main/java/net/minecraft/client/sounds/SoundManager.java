// Stand-in for Minecraft's SoundManager: just what this mod calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;

/** Keeps the sounds started and not yet stopped, ticking the tickable ones; nothing is heard. */
public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        if (sound.m_7767_() && !active.contains(sound)) {
            active.add(sound);
        }
    }

    public void m_120399_(SoundInstance sound) {
        active.remove(sound);
    }

    public boolean m_120403_(SoundInstance sound) {
        return active.contains(sound);
    }

    /** One client tick: tickable sounds tick, and stopped or one-shot sounds end. */
    public void tick() {
        for (SoundInstance sound : List.copyOf(active)) {
            if (sound instanceof TickableSoundInstance tickable) {
                if (!tickable.m_7801_()) {
                    tickable.m_7788_();
                }
                if (tickable.m_7801_()) {
                    active.remove(sound);
                }
            } else {
                active.remove(sound);
            }
        }
    }
}
