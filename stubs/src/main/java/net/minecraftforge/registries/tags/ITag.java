// Stand-in for Forge's ITag: just what this mod calls.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface ITag<V> extends Iterable<V> {
    TagKey<V> getKey();

    boolean isBound();

    boolean isEmpty();

    Stream<V> stream();

    boolean contains(V value);
}
