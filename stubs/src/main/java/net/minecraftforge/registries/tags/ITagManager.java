// Stand-in for Forge's ITagManager: just what this mod calls.
package net.minecraftforge.registries.tags;

import net.minecraft.tags.TagKey;

public interface ITagManager<V> extends Iterable<ITag<V>> {
    ITag<V> getTag(TagKey<V> name);

    boolean isKnownTagName(TagKey<V> name);
}
