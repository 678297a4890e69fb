// Stand-in for Brigadier's CommandContext: just what this mod calls.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        // Boxes only these five primitives, unlike Brigadier, so asking for short, byte or char
        // always throws here.
        Class<?> boxed = type == int.class ? Integer.class : type == boolean.class ? Boolean.class : type == double.class ? Double.class
                : type == float.class ? Float.class : type == long.class ? Long.class : type;
        if (!boxed.isInstance(value))
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
        return (V) value;
    }
}
