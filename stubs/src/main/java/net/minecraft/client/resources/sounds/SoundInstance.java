// Stand-in for Minecraft's SoundInstance: just what this mod calls.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    static RandomSource m_235150_() {
        return RandomSource.m_216327_();
    }

    default boolean m_7767_() {
        return true;
    }

    default boolean m_7784_() {
        return false;
    }

    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound sound, boolean looping) {
        return buffers.m_120204_(sound.m_119790_(), looping);
    }

    enum Attenuation { NONE, LINEAR }
}
