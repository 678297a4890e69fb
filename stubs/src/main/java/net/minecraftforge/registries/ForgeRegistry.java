// Stand-in for Forge's ForgeRegistry: just what this mod calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.registries.tags.ITagManager;

/** A Forge registry over the game's registry of the same key (BuiltInRegistries), in registration order. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final MappedRegistry<V> delegate;
    private final TagManager<V> tags;
    private ResourceLocation defaultKey;

    ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
        this.delegate = BuiltInRegistries.registry(key);
        this.tags = new TagManager<>(this);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(String name, V value) {
        register(name.contains(":") ? new ResourceLocation(name)
                : new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), name), value);
    }

    @Override
    public void register(ResourceLocation id, V value) {
        delegate.register(ResourceKey.m_135785_(key, id), value);
        tags.invalidate();
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return delegate.m_7745_(id) != null;
    }

    @Override
    public boolean containsValue(V value) {
        return delegate.m_7981_(value) != null;
    }

    @Override
    public boolean isEmpty() {
        return !delegate.iterator().hasNext();
    }

    /** A defaulted registry (items, blocks: minecraft:air) answers an unknown name with its default entry. */
    ForgeRegistry<V> defaulted(String name) {
        defaultKey = new ResourceLocation(name);
        return this;
    }

    @Override
    public V getValue(ResourceLocation id) {
        V value = delegate.m_7745_(id);
        return value == null && defaultKey != null ? delegate.m_7745_(defaultKey) : value;
    }

    @Override
    public ResourceLocation getKey(V value) {
        return delegate.m_7981_(value);
    }

    @Override
    public Optional<ResourceKey<V>> getResourceKey(V value) {
        return Optional.ofNullable(getKey(value)).map(id -> ResourceKey.m_135785_(key, id));
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        // Built anew on each call, so callers get a mutable snapshot that later registrations
        // leave unchanged; Forge returns an unmodifiable live view.
        Set<ResourceLocation> keys = new LinkedHashSet<>();
        delegate.forEach(v -> keys.add(delegate.m_7981_(v)));
        return keys;
    }

    @Override
    public Collection<V> getValues() {
        List<V> values = new ArrayList<>();
        delegate.forEach(values::add);
        return values;
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Map<ResourceKey<V>, V> entries = new LinkedHashMap<>();
        delegate.forEach(v -> entries.put(ResourceKey.m_135785_(key, delegate.m_7981_(v)), v));
        return entries.entrySet();
    }

    @Override
    public ITagManager<V> tags() {
        return tags;
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + key.m_135782_() + "]";
    }
}
