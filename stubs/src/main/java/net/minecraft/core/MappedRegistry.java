// Stand-in for Minecraft's MappedRegistry: a registry as a map keyed by ResourceLocation, in registration order.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public synchronized Holder.Reference<T> register(ResourceKey<T> id, T value) {
        Holder.Reference<T> old = byLocation.get(id.m_135782_());
        if (old != null) byValue.remove(old.m_203334_());
        Holder.Reference<T> ref = new Holder.Reference<>(id, value);
        byLocation.put(id.m_135782_(), ref);
        byValue.put(value, ref);
        return ref;
    }

    @Override public ResourceKey<? extends Registry<T>> m_123023_() { return key; }

    @Override public synchronized T m_7745_(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref == null ? null : ref.m_203334_();
    }

    @Override public synchronized ResourceLocation m_7981_(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.m_205785_().m_135782_();
    }

    @Override public synchronized Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> id) {
        return Optional.ofNullable(byLocation.get(id.m_135782_()));
    }

    /**
     * A copied snapshot is returned here, whose iteration order is unspecified; Minecraft returns
     * an unmodifiable live view of its map's keys.
     */
    @Override public synchronized Set<ResourceLocation> m_6566_() { return Set.copyOf(byLocation.keySet()); }

    @Override public synchronized Iterator<T> iterator() {
        return byLocation.values().stream().map(Holder.Reference::m_203334_).toList().iterator();
    }

    @Override public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
