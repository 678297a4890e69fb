// Stand-in for Minecraft's Stat: just what this mod calls.
package net.minecraft.stats;

public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    @Override public boolean equals(Object o) { return o instanceof Stat<?> s && s.type == type && s.value == value; }
    @Override public int hashCode() { return 31 * type.hashCode() + System.identityHashCode(value); }
}
