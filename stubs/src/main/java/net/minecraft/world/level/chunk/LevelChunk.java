// Stand-in for Minecraft's LevelChunk: just what this mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** A column of the level's sparse block map: the states set in it (air elsewhere) and its block entities. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Map<Long, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new LevelChunkSection[level.m_151559_()];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection();
        }
    }

    public ChunkPos m_7697_() { return pos; }
    public LevelChunkSection[] m_7103_() { return sections; }
    public int m_151568_(int index) { return (level.m_141937_() >> 4) + index; }

    public BlockState m_8055_(BlockPos pos) {
        BlockState state = states.get(pos.m_121878_());
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    @Nullable
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    public Map<BlockPos, BlockEntity> m_62954_() { return blockEntities; }

    /** Stores the state and keeps sections and block entities in step; returns the previous state. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        // This returns the unchanged state; vanilla's setBlockState returns null when nothing
        // changes.
        if (old == state) {
            return old;
        }
        // No onRemove or onPlace callbacks, heightmap updates or light updates run here, unlike
        // vanilla.
        LevelChunkSection section = sections[(key.m_123342_() >> 4) - (level.m_141937_() >> 4)];
        if (!old.m_60795_()) {
            section.nonEmptyBlockCount--;
        }
        if (state.m_60795_()) {
            states.remove(key.m_121878_());
        } else {
            states.put(key.m_121878_(), state);
            section.nonEmptyBlockCount++;
        }
        BlockEntity existing = blockEntities.get(key);
        if (existing != null && (old.m_60734_() != state.m_60734_() || !state.m_155947_())) {
            existing.m_7651_();
            blockEntities.remove(key);
            existing = null;
        }
        if (existing != null) {
            existing.m_155250_(state);
        } else if (state.m_60734_() instanceof EntityBlock entityBlock) {
            BlockEntity created = entityBlock.m_142194_(key, state);
            if (created != null) {
                created.m_142339_(level);
                blockEntities.put(key, created);
            }
        }
        return old;
    }
}
