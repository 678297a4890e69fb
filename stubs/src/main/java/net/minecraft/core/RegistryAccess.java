// Stand-in for Minecraft's RegistryAccess: just what this mod calls.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** The one set of registries of the stand-in: BuiltInRegistries, data-driven ones included. */
    RegistryAccess STANDIN = new RegistryAccess() {};

    @SuppressWarnings("unchecked")
    default <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        // An unknown key gets a new empty registry here, where the game throws.
        return (Registry<E>) BuiltInRegistries.registry((ResourceKey<? extends Registry<Object>>) (ResourceKey<?>) key);
    }
}
