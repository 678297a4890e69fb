/*
 * Picks a destination for a player near their position. find walks a fixed golden-angle spiral of
 * 56 horizontal offsets with a random start angle. It probes heights above and below the player's
 * feet in each column, and also the column's surface in some dimensions. candidateAt rejects a
 * spot unless it passes the border, loaded-chunk, floor, fluid, hazard and collision checks,
 * including hazards in the four neighbouring columns. Each accepted spot gets a score that mostly
 * rewards distance from monsters, slightly rewards horizontal travel and penalizes height change.
 * The best score wins, and no accepted spot yields an empty Optional.
 */
package com.example.mymod.charm;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Searches randomized candidate columns around the player and returns the best-scoring destination that passes
 * world border, loaded-chunk, floor, fluid, hazard and collision checks.
 */
public final class GuardianCharmSafePositionFinder {
    static final int CANDIDATE_COLUMNS = 56;
    static final int VERTICAL_SCAN = 16;
    static final double MIN_RADIUS = 10.0D;
    static final double MAX_RADIUS = 64.0D;
    /**
     * This is the golden angle, about 2.4 radians. Turning each index by it keeps successive
     * columns from lining up along a few directions.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0D - Math.sqrt(5.0D));

    private GuardianCharmSafePositionFinder() {
    }

    public static Optional<Vec3> find(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 origin = player.m_20182_();
        double start = player.m_217043_().m_188500_() * Math.PI * 2.0D;
        // Monsters are collected once per search, from a box 12 blocks wider than the search
        // radius. That way, candidates near the outer ring still account for threats just beyond
        // it.
        List<Monster> monsters = level.m_6443_(Monster.class, player.m_20191_().m_82400_(MAX_RADIUS + 12.0D), LivingEntity::m_6084_);
        Candidate best = null;

        for (HorizontalOffset column : candidateOffsets(start)) {
            int x = (int) Math.floor(origin.f_82479_ + column.x());
            int z = (int) Math.floor(origin.f_82481_ + column.z());
            BlockPos sample = BlockPos.m_274561_(x, origin.f_82480_, z);
            // Checking the column at the player's height first skips all 33 height probes when the
            // column is out of bounds or unloaded.
            if (!level.m_6857_().m_61937_(sample) || !isAreaLoaded(level, sample)) {
                continue;
            }

            int baseY = (int) Math.floor(origin.f_82480_);
            // Probes go nearest-first, alternating up and down: baseY, +1, −1, +2, −2 and so on up
            // to ±16. chooseBetter only replaces on a strictly higher score, so the earlier,
            // closer height wins a tie.
            for (int offset = 0; offset <= VERTICAL_SCAN; offset++) {
                best = chooseBetter(best, candidateAt(player, level, origin, monsters, x, baseY + offset, z));
                if (offset > 0) {
                    best = chooseBetter(best, candidateAt(player, level, origin, monsters, x, baseY - offset, z));
                }
            }

            // Some dimensions also get a candidate on the column's surface.
            if (!level.m_6042_().f_223549_()) {
                continue;
            }
            // The surface height is probed in addition to the scan, so a column whose ground lies
            // more than 16 blocks from the player's height can still contribute a spot.
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            best = chooseBetter(best, candidateAt(player, level, origin, monsters, x, surfaceY, z));
        }
        return best == null ? Optional.empty() : Optional.of(best.position());
    }

    /**
     * The radius grows with the square root of index / 55, which spreads the columns evenly by
     * area instead of crowding them near the centre. Index 0 sits at 10 blocks and index 55 at 64.
     * Index 14 (fraction about 0.25) lands near 10 + 54 × 0.5 ≈ 37. The returned list can't be
     * modified.
     */
    static List<HorizontalOffset> candidateOffsets(double startAngle) {
        List<HorizontalOffset> offsets = new ArrayList<>(CANDIDATE_COLUMNS);
        for (int index = 0; index < CANDIDATE_COLUMNS; index++) {
            double fraction = index / (double) (CANDIDATE_COLUMNS - 1);
            double radius = MIN_RADIUS + (MAX_RADIUS - MIN_RADIUS) * Math.sqrt(fraction);
            double angle = startAngle + index * GOLDEN_ANGLE;
            offsets.add(new HorizontalOffset(Math.cos(angle) * radius, Math.sin(angle) * radius));
        }
        return List.copyOf(offsets);
    }

    private static Candidate candidateAt(ServerPlayer player, ServerLevel level, Vec3 origin, List<Monster> monsters, int x, int y, int z) {
        // Feet must be at least one block above the level's lower bound and two below its upper
        // bound, so the floor and head positions stay in range.
        int minimumFeetY = level.m_141937_() + 1;
        int maximumFeetY = level.m_151558_() - 2;
        if (y < minimumFeetY || y > maximumFeetY) {
            return null;
        }

        BlockPos feet = new BlockPos(x, y, z);
        // This is rechecked at the exact height because the column check in find only tested the
        // player's own height.
        if (!level.m_6857_().m_61937_(feet) || !isAreaLoaded(level, feet)) {
            return null;
        }

        BlockPos floor = feet.m_7495_();
        BlockState floorState = level.m_8055_(floor);
        BlockState feetState = level.m_8055_(feet);
        BlockState headState = level.m_8055_(feet.m_7494_());
        if (!floorState.m_60783_(level, floor, Direction.UP) || isHazard(floorState)
                || isHazard(feetState) || isHazard(headState)) {
            return null;
        }
        if (!feetState.m_60819_().m_76178_() || !headState.m_60819_().m_76178_()) {
            return null;
        }
        if (hasAdjacentHazard(level, feet)) {
            return null;
        }

        // The destination is centred in the block. The player's current box is shifted by the gap
        // between destination and current position, so the collision test uses the player's real
        // size.
        Vec3 destination = new Vec3(x + 0.5D, y, z + 0.5D);
        AABB destinationBox = player.m_20191_().m_82386_(
                destination.f_82479_ - player.m_20185_(),
                destination.f_82480_ - player.m_20186_(),
                destination.f_82481_ - player.m_20189_()
        );
        if (!level.m_45756_(player, destinationBox)) {
            return null;
        }

        // Threat distance starts at 14 and can only drop, so monsters beyond 14 blocks don't
        // matter. With no monster nearby, this term is 14 × 2.4 = 33.6.
        double nearestThreat = 14.0D;
        for (Monster monster : monsters) {
            nearestThreat = Math.min(nearestThreat, Math.sqrt(monster.m_20238_(destination)));
        }
        double horizontalDistance = Math.sqrt(square(destination.f_82479_ - origin.f_82479_) + square(destination.f_82481_ - origin.f_82481_));
        // For example, no monster nearby, 30 blocks travelled and 3 blocks of height change give
        // 33.6 + 1.5 − 0.36 = 34.74. Travel counts at most 48 × 0.05 = 2.4, so one block closer to
        // a monster costs as much as the whole travel bonus.
        double score = nearestThreat * 2.4D + Math.min(48.0D, horizontalDistance) * 0.05D - Math.abs(destination.f_82480_ - origin.f_82480_) * 0.12D;
        return new Candidate(destination, score);
    }

    /**
     * A null candidate keeps the current best. Because the comparison is strictly greater, an
     * equal score never displaces the earlier spot.
     */
    private static Candidate chooseBetter(Candidate current, Candidate candidate) {
        if (candidate == null) {
            return current;
        }
        return current == null || candidate.score() > current.score() ? candidate : current;
    }

    /**
     * Tests the four horizontal neighbours at feet level and the block below each one. A spot is
     * refused when it stands next to a hazard, or next to a gap whose floor is a hazard.
     */
    private static boolean hasAdjacentHazard(ServerLevel level, BlockPos feet) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos adjacent = feet.m_121945_(direction);
            if (isHazard(level.m_8055_(adjacent)) || isHazard(level.m_8055_(adjacent.m_7495_()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAreaLoaded(ServerLevel level, BlockPos center) {
        // These bounds cover every chunk touched by the 3×3 block area around center. The shift by
        // 4 floors correctly for negatives. For example, x = 16 needs chunks 0 and 1, while x = 8
        // needs chunk 0 only.
        int minimumChunkX = (center.m_123341_() - 1) >> 4;
        int maximumChunkX = (center.m_123341_() + 1) >> 4;
        int minimumChunkZ = (center.m_123343_() - 1) >> 4;
        int maximumChunkZ = (center.m_123343_() + 1) >> 4;
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                // Any null lookup fails the whole area.
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isHazard(BlockState state) {
        // Any state whose fluid part isn't empty counts as a hazard, so water also rules a spot
        // out. On top of that come one block tag and eight specific blocks.
        return !state.m_60819_().m_76178_()
                || state.m_204336_(BlockTags.f_13076_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_152499_)
                || state.m_60713_(Blocks.f_50685_)
                || state.m_60713_(Blocks.f_50070_)
                || state.m_60713_(Blocks.f_152588_);
    }

    private static double square(double value) {
        return value * value;
    }

    record HorizontalOffset(double x, double z) {
        /**
         * For offsets produced by candidateOffsets, this lies between 10 and 64.
         */
        double radius() {
            return Math.sqrt(x * x + z * z);
        }
    }

    private record Candidate(Vec3 position, double score) {
    }
}
