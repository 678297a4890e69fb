// Stand-in for Forge's RegistryObject: just what this mod calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A name in a registry; its value is whatever the registry holds under that name (once registration has run). */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<T> key;
    private final ForgeRegistry<?> registry;

    @SuppressWarnings("unchecked")
    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<?>> registryKey) {
        this.name = name;
        this.registry = ForgeRegistries.registry((ResourceKey<Registry<Object>>) registryKey);
        this.key = (ResourceKey<T>) ResourceKey.m_135785_((ResourceKey<Registry<Object>>) registryKey, name);
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry.getRegistryKey());
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name,
                                                            ResourceKey<? extends Registry<T>> registryKey, String modid) {
        return new RegistryObject<>(name, registryKey);
    }

    /**
     * Looks the name up on every call, unlike Forge, which keeps a value bound once registration
     * has run.
     */
    @SuppressWarnings("unchecked")
    private T value() {
        return registry.containsKey(name) ? (T) registry.getValue(name) : null;
    }

    @Override
    public T get() {
        T value = value();
        if (value == null) {
            throw new NullPointerException("Registry Object not present: " + name);
        }
        return value;
    }

    public ResourceLocation getId() {
        return name;
    }

    public ResourceKey<T> getKey() {
        return key;
    }

    public boolean isPresent() {
        return value() != null;
    }

    public T orElse(T other) {
        T value = value();
        return value != null ? value : other;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
