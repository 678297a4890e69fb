// Stand-in for Forge's GenericEvent: just what this mod calls.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

/** An event whose listeners are also matched by its generic type (AttachCapabilitiesEvent&lt;Entity&gt;). */
public class GenericEvent<T> extends Event {
    private final Class<T> type;

    public GenericEvent(Class<T> type) {
        this.type = type;
    }

    public Type getGenericType() {
        return type;
    }
}
