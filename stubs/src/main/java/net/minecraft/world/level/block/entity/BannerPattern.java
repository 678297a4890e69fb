// Stand-in for Minecraft's BannerPattern: just what this mod calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;

public class BannerPattern {
    final String hashname;

    public BannerPattern(String hashname) {
        this.hashname = hashname;
    }

    public static class Builder {
        private record Entry(ResourceKey<BannerPattern> pattern, DyeColor color) {
        }

        private final List<Entry> patterns = new ArrayList<>();

        public Builder m_222705_(ResourceKey<BannerPattern> pattern, DyeColor color) {
            patterns.add(new Entry(pattern, color));
            return this;
        }

        public ListTag m_58587_() {
            ListTag list = new ListTag();
            for (Entry entry : patterns) {
                CompoundTag tag = new CompoundTag();
                tag.m_128359_("Pattern", BannerPatterns.byKey(entry.pattern()).hashname);
                tag.m_128405_("Color", entry.color().m_41060_());
                list.add(tag);
            }
            return list;
        }
    }
}
