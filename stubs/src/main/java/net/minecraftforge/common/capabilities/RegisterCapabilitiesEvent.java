// Stand-in for Forge's RegisterCapabilitiesEvent: just what this mod calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

/** Mod bus, during loading: each registered type becomes a registered capability. */
public final class RegisterCapabilitiesEvent extends Event {
    public <T> void register(Class<T> type) {
        CapabilityManager.INSTANCE.byName(type.getName()).registered = true;
    }
}
