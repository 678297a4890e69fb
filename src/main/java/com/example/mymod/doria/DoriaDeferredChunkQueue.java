/*
 * Holds chunk positions to handle later, in first-enqueued order and without duplicates, by
 * storing each as its packed long in a LinkedHashSet. drain hands back and removes at most a given
 * number per call, so callers can spread the work across calls.
 */
package com.example.mymod.doria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

final class DoriaDeferredChunkQueue {
    private final Set<Long> pending = new LinkedHashSet<>();

    void enqueue(ChunkPos chunkPos) {
        // Enqueuing a chunk already pending neither adds a copy nor moves it back in the queue.
        pending.add(chunkPos.m_45588_());
    }

    /**
     * With 5 pending and maximum 2, the two oldest are returned and 3 stay; a maximum of zero or
     * less returns an empty list.
     */
    List<ChunkPos> drain(int maximum) {
        if (maximum <= 0 || pending.isEmpty()) {
            return List.of();
        }
        List<ChunkPos> drained = new ArrayList<>(Math.min(maximum, pending.size()));
        Iterator<Long> iterator = pending.iterator();
        while (iterator.hasNext() && drained.size() < maximum) {
            drained.add(new ChunkPos(iterator.next()));
            iterator.remove();
        }
        return drained;
    }

    boolean isEmpty() {
        return pending.isEmpty();
    }

    int size() {
        return pending.size();
    }
}
