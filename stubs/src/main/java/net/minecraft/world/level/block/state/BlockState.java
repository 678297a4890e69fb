// Stand-in for Minecraft's BlockState: just what this mod calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private static final VoxelShape EMPTY = new VoxelShape(java.util.List.of());
    private static final VoxelShape BLOCK = new VoxelShape(java.util.List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block m_60734_() { return owner; }
    public Block getBlock() { return m_60734_(); }
    public boolean m_60713_(Block block) { return owner == block; }
    public boolean is(Block block) { return m_60713_(block); }
    public boolean m_204336_(TagKey<Block> tag) { return owner.isInTag(tag); }
    public boolean m_60795_() { return owner.properties().isAir; }
    public boolean isAir() { return m_60795_(); }
    public boolean m_247087_() { return owner.properties().replaceable; }
    public boolean m_155947_() { return owner instanceof net.minecraft.world.level.block.EntityBlock; }
    public FluidState m_60819_() { return FluidState.of(owner.properties().fluid); }
    public MapColor m_284242_(BlockGetter level, BlockPos pos) { return owner.properties().mapColor; }

    /**
     * Air and Blocks.f_152480_ give INVISIBLE here without asking the block; vanilla takes the
     * shape from the block alone.
     */
    public RenderShape m_60799_() {
        return m_60795_() || owner == net.minecraft.world.level.block.Blocks.f_152480_ ? RenderShape.INVISIBLE : owner.m_7514_(this);
    }

    /**
     * This gives only a full cube or nothing, by the collision flag; vanilla uses the block's own
     * collision shape.
     */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return owner.properties().hasCollision ? BLOCK : EMPTY;
    }

    /**
     * The face is ignored here; vanilla tests that face of the block's support shape.
     */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return m_60804_(level, pos); }

    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return owner.properties().canOcclude && owner.properties().hasCollision;
    }

    public int m_60791_() { return owner.properties().lightEmission.applyAsInt(this); }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
        }
        return (T) value;
    }

    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
        }
        if (!property.m_6908_().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
        }
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.stateFor(changed);
    }

    @Override
    public String toString() {
        return owner + (values.isEmpty() ? "" : values.toString());
    }
}
