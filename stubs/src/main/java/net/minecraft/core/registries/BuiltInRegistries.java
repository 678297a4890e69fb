// Stand-in for Minecraft's BuiltInRegistries: every registry of the stand-in (data-driven ones too), made on first use, keyed by its ResourceKey.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.damagesource.DamageType;

public class BuiltInRegistries {
    private static final Map<ResourceKey<?>, MappedRegistry<?>> REGISTRIES = new HashMap<>();

    @SuppressWarnings("unchecked")
    public static synchronized <T> MappedRegistry<T> registry(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = (MappedRegistry<T>) REGISTRIES.get(key);
        if (registry == null) {
            registry = new MappedRegistry<>(key);
            REGISTRIES.put(key, registry);
            // The game reads damage types from world data, not from BuiltInRegistries.
            if (key == (Object) Registries.f_268580_) {
                MappedRegistry<DamageType> damageTypes = (MappedRegistry<DamageType>) registry;
                for (Map.Entry<ResourceLocation, DamageType> e : DamageSources.standInTypes().entrySet())
                    damageTypes.register(ResourceKey.m_135785_(Registries.f_268580_, e.getKey()), e.getValue());
            }
        }
        return registry;
    }
}
