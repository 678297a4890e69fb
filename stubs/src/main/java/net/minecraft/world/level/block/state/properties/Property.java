// Stand-in for Minecraft's Property: just what this mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

/**
 * Equality is identity here, unlike Minecraft's Property, which compares name and value class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public abstract Collection<T> m_6908_();

    @Override
    public String toString() { return name; }
}
