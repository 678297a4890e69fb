// Stand-in for Forge's RegisterEvent: just what this mod calls.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Mod bus, once per registry during loading: DeferredRegisters add their entries here, in order. */
public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final ForgeRegistry<?> registry;

    RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, ForgeRegistry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    @SuppressWarnings("unchecked")
    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> value) {
        if (registryKey.equals(key)) {
            ((ForgeRegistry<T>) registry).register(name, value.get());
        }
    }

    /** Fires one RegisterEvent per registry on the mod bus (called by ModLoader). */
    public static void fireAll(net.minecraftforge.eventbus.api.IEventBus modBus) {
        for (int done = 0; ; ) {
            // A DeferredRegister over a new key may add a registry while earlier ones fire.
            java.util.List<ForgeRegistry<?>> all = ForgeRegistries.all();
            if (done >= all.size()) {
                return;
            }
            for (ForgeRegistry<?> r : all.subList(done, all.size())) {
                modBus.post(new RegisterEvent(r.getRegistryKey(), r));
            }
            done = all.size();
        }
    }
}
