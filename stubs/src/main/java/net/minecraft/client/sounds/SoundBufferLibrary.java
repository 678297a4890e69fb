// Stand-in for Minecraft's SoundBufferLibrary: just what this mod calls.
package net.minecraft.client.sounds;

import java.io.FileNotFoundException;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

/** Opens sound files as streams; no audio decoder exists here, so every open fails. */
public class SoundBufferLibrary {
    public CompletableFuture<AudioStream> m_120204_(ResourceLocation location, boolean looping) {
        return CompletableFuture.failedFuture(new FileNotFoundException("No audio in the stand-in: " + location));
    }
}
