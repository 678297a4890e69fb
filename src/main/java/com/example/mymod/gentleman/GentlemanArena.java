/*
 * Holds the geometry and block clearing for arenas in a dedicated dimension, one arena per slot
 * index. Every slot's center comes from center, and the distance, spawn and boundary checks all
 * measure from it, ignoring Y, so each arena is an upright cylinder. razeField empties only the
 * circular field and keeps a few block kinds. clear wipes a wider square with no exceptions. reset
 * runs clear and then has GentlemanArenaBuilder rebuild the arena around the same center.
 */
package com.example.mymod.gentleman;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

public final class GentlemanArena {
    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            new ResourceLocation("fantasyweapons", "gentleman_arena"));

    public static final int FLOOR_TOP = 4;
    public static final double FIELD_RADIUS = 48.0D;
    public static final double BARRIER_INNER = 50.0D;
    public static final double BARRIER_OUTER = 51.5D;
    public static final int BARRIER_HEIGHT = 48;
    public static final int SCENERY_RADIUS = 80;

    private GentlemanArena() {}

    /**
     * Slots sit 4096 blocks apart along X, all at Z 0.5; slot 2 centers on (8192.5, 4, 0.5), the
     * middle of a block.
     */
    public static Vec3 center(int slot) { return new Vec3(slot * 4096.0D + 0.5D, FLOOR_TOP, 0.5D); }

    /** Spawn point for a seat: lined up along the positive-Z edge of the field, 2.5 blocks apart. */
    public static Vec3 spawn(int slot, int seat) {
        // Seat 0 lands 6.25 blocks to the negative X side and seat 5 lands 6.25 to the positive
        // side, both 43 blocks toward positive Z, about 43.5 from the center and so inside
        // FIELD_RADIUS.
        return center(slot).m_82520_((seat - 2.5D) * 2.5D, 0.0D, 43.0D);
    }

    public static double horizontalDistance(int slot, Vec3 pos) {
        Vec3 center = center(slot);
        return Math.sqrt((pos.f_82479_ - center.f_82479_) * (pos.f_82479_ - center.f_82479_)
                + (pos.f_82481_ - center.f_82481_) * (pos.f_82481_ - center.f_82481_));
    }

    public static boolean inside(int slot, Vec3 pos) {
        // Height runs from one below FLOOR_TOP up to, but not including, FLOOR_TOP +
        // BARRIER_HEIGHT (y 3 to just under 52), with the wider BARRIER_INNER radius.
        return horizontalDistance(slot, pos) <= BARRIER_INNER && pos.f_82480_ >= FLOOR_TOP - 1 && pos.f_82480_ < FLOOR_TOP + BARRIER_HEIGHT;
    }

    public static boolean buildable(int slot, BlockPos pos) {
        // Narrower than inside: y 4 through 51 and within FIELD_RADIUS only.
        return pos.m_123342_() >= FLOOR_TOP && pos.m_123342_() < FLOOR_TOP + BARRIER_HEIGHT
                && horizontalDistance(slot, Vec3.m_82539_(pos)) <= FIELD_RADIUS;
    }

    /** Clears every block in the field above the floor back to air, except two kept block types and hall fixtures; returns the number removed. */
    public static int razeField(ServerLevel level, int slot) {
        Vec3 center = center(slot);
        // r is 48, so the loops scan the square that bounds the field circle.
        int r = (int) Math.ceil(FIELD_RADIUS);
        int cx = (int) Math.floor(center.f_82479_);
        int cz = (int) Math.floor(center.f_82481_);
        int removed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int sx = SectionPos.m_123171_(cx - r); sx <= SectionPos.m_123171_(cx + r); sx++) {
            for (int sz = SectionPos.m_123171_(cz - r); sz <= SectionPos.m_123171_(cz + r); sz++) {
                LevelChunk chunk = level.m_6325_(sx, sz);
                LevelChunkSection[] sections = chunk.m_7103_();
                for (int idx = 0; idx < sections.length; idx++) {
                    if (sections[idx].m_188008_()) continue;
                    int baseY = SectionPos.m_123223_(chunk.m_151568_(idx));
                    // Sections lying wholly below the floor or wholly at or above the barrier top
                    // are skipped; the y loop then starts no lower than FLOOR_TOP.
                    if (baseY + 15 < FLOOR_TOP || baseY >= FLOOR_TOP + BARRIER_HEIGHT) continue;
                    for (int y = Math.max(baseY, FLOOR_TOP); y < baseY + 16; y++)
                        for (int x = Math.max(cx - r, sx << 4); x <= Math.min(cx + r, (sx << 4) + 15); x++)
                            for (int z = Math.max(cz - r, sz << 4); z <= Math.min(cz + r, (sz << 4) + 15); z++) {
                                // Measured from the block's center, so a block is cleared when its
                                // center lies within 48 of the arena center.
                                double dx = x + 0.5D - center.f_82479_, dz = z + 0.5D - center.f_82481_;
                                if (Math.sqrt(dx * dx + dz * dz) > FIELD_RADIUS) continue;
                                pos.m_122178_(x, y, z);
                                BlockState state = chunk.m_8055_(pos);
                                // Air, the two kept block types and hall fixtures are left in
                                // place and not counted.
                                if (state.m_60795_() || state.m_60713_(Blocks.f_152480_) || state.m_60713_(Blocks.f_50375_)
                                        || GentlemanHall.fixture(center, pos)) continue;
                                // Any block entity at this position is cleared before the block is
                                // replaced.
                                Clearable.m_18908_(level.m_7702_(pos));
                                // Flag 18 is 2 plus 16: send the change to clients while
                                // suppressing neighbour reactions.
                                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
                                removed++;
                            }
                }
            }
        }
        return removed;
    }

    public static void reset(ServerLevel level, int slot) {
        // Clearing first gives the builder an empty region to place into.
        clear(level, slot);
        GentlemanArenaBuilder.build(level, center(slot));
    }

    public static int clear(ServerLevel level, int slot) {
        Vec3 center = center(slot);
        // r is 82, two blocks past the scenery radius; unlike razeField this covers a full square,
        // has no distance check and keeps nothing.
        int r = SCENERY_RADIUS + 2;
        int minX = (int) Math.floor(center.f_82479_) - r, maxX = (int) Math.floor(center.f_82479_) + r;
        int minZ = (int) Math.floor(center.f_82481_) - r, maxZ = (int) Math.floor(center.f_82481_) + r;
        int removed = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int cx = SectionPos.m_123171_(minX); cx <= SectionPos.m_123171_(maxX); cx++)
            for (int cz = SectionPos.m_123171_(minZ); cz <= SectionPos.m_123171_(maxZ); cz++) {
                LevelChunk chunk = level.m_6325_(cx, cz);
                LevelChunkSection[] sections = chunk.m_7103_();
                for (int idx = 0; idx < sections.length; idx++) {
                    if (sections[idx].m_188008_()) continue;
                    int baseY = SectionPos.m_123223_(chunk.m_151568_(idx));
                    // Only sections wholly below the floor are skipped, so there is no upper
                    // height limit here.
                    if (baseY + 15 < FLOOR_TOP) continue;
                    for (int y = Math.max(baseY, FLOOR_TOP); y < baseY + 16; y++)
                        for (int x = Math.max(minX, cx << 4); x <= Math.min(maxX, (cx << 4) + 15); x++)
                            for (int z = Math.max(minZ, cz << 4); z <= Math.min(maxZ, (cz << 4) + 15); z++) {
                                pos.m_122178_(x, y, z);
                                if (chunk.m_8055_(pos).m_60795_()) continue;
                                Clearable.m_18908_(level.m_7702_(pos));
                                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 18);
                                removed++;
                            }
                }
            }
        return removed;
    }
}
