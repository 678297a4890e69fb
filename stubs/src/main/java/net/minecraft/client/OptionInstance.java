// Stand-in for Minecraft's OptionInstance: just what this mod calls.
package net.minecraft.client;

/** One option's current value. */
public final class OptionInstance<T> {
    private final T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T m_231551_() {
        return value;
    }
}
