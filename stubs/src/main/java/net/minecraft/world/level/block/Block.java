// Stand-in for Minecraft's Block: just what this mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    static final ResourceKey<net.minecraft.core.Registry<Block>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("block"));
    private static final List<BlockState> BY_ID = new ArrayList<>();

    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private BlockState defaultState;
    Set<String> vanillaTags = Set.of();

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Declares a property with its default value, as createBlockStateDefinition and registerDefaultState do. */
    final <T extends Comparable<T>> void property(Property<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
        defaultState = stateFor(defaults);
    }

    /**
     * States are made only on request here, so ids follow request order; Minecraft builds every
     * combination of property values when the block is made.
     */
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> {
            BlockState state = new BlockState(this, v);
            synchronized (BY_ID) {
                BY_ID.add(state);
            }
            return state;
        });
    }

    public BlockBehaviour.Properties properties() { return f_60439_; }

    public final BlockState m_49966_() {
        if (defaultState == null) {
            defaultState = stateFor(Map.of());
        }
        return defaultState;
    }

    public final BlockState defaultBlockState() { return m_49966_(); }

    public static int m_49956_(BlockState state) {
        synchronized (BY_ID) {
            // Unknown states give 0 here; Minecraft's id mapper gives -1 for them.
            return state == null ? 0 : Math.max(0, BY_ID.indexOf(state));
        }
    }

    public RenderShape m_7514_(BlockState state) { return RenderShape.MODEL; }

    public boolean isInTag(TagKey<Block> tag) {
        ResourceLocation id = BuiltInRegistries.registry(REGISTRY).m_7981_(this);
        return vanillaTags.contains(tag.location().toString()) || TagLoader.contains(tag, id);
    }

    @Override
    public Item m_5456_() { return Item.m_41439_(this); }

    public String m_7705_() {
        ResourceLocation id = BuiltInRegistries.registry(REGISTRY).m_7981_(this);
        return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.registry(REGISTRY).m_7981_(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
