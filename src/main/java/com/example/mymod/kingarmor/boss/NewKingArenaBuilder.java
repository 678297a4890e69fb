/*
 * Builds the boss arena in a server level around a centre position, with an optional epilogue
 * layout. prepare loads every chunk column the arena touches and then empties a cylinder of space
 * above the floor. It then paves a circular floor in concentric bands and places a small throne.
 * prepareEpilogue runs the same build and then writes decorations on top of it, so whichever write
 * comes later replaces the earlier block at that spot. The three gate offsets (0,-32), (-28,18)
 * and (28,18) appear in layBattlefield, nearestRoad and prepareEpilogue, so moving a gate means
 * changing all three places.
 */
package com.example.mymod.kingarmor.boss;

import com.example.mymod.kingarmor.boss.training.TrainingGroundManager;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Holds only static builders and cannot be instantiated, so it keeps no state between calls.
 */
final class NewKingArenaBuilder {
    /**
     * Radius of the paved floor and of the chunk area that is loaded; clearBattleVolume uses a
     * fixed 98, which is this radius plus the 2-block buffer in loadArenaChunks.
     */
    private static final int BUILD_RADIUS = 96;
    private static final int CLEAR_HEIGHT = 32;

    private NewKingArenaBuilder() {
    }

    /**
     * Chunks are loaded before any block is written. The space is cleared before the floor is
     * laid, and the throne goes on top of that floor.
     */
    static void prepare(ServerLevel level, BlockPos center) {
        loadArenaChunks(level, center);
        clearBattleVolume(level, center);
        layBattlefield(level, center);
        buildThrone(level, center);
    }

    /**
     * Each gate is extinguished at the same centre that layBattlefield used for its gate mark, so
     * the 7x7 extinguished patch covers the coloured one exactly. Dropped items are removed last,
     * after every block write.
     */
    static void prepareEpilogue(ServerLevel level, BlockPos center) {
        prepare(level, center);
        extinguishGate(level, center.m_7918_(0, 0, -32));
        extinguishGate(level, center.m_7918_(-28, 0, 18));
        extinguishGate(level, center.m_7918_(28, 0, 18));
        leaveBattleScars(level, center);
        buildEpilogueCourt(level, center);
        buildTrainingGround(level, center);
        clearLegacyCourtDrops(level, center);
    }

    private static void loadArenaChunks(ServerLevel level, BlockPos center) {
        int arenaBuffer = 2;
        // Subtraction binds tighter than >>, so this shifts the whole sum and floors it to a chunk
        // index, negatives included. For x = 100 the range is (2 >> 4) = 0 to (198 >> 4) = 12,
        // which is 13 columns.
        int minChunkX = center.m_123341_() - BUILD_RADIUS - arenaBuffer >> 4;
        int maxChunkX = center.m_123341_() + BUILD_RADIUS + arenaBuffer >> 4;
        int minChunkZ = center.m_123343_() - BUILD_RADIUS - arenaBuffer >> 4;
        int maxChunkZ = center.m_123343_() + BUILD_RADIUS + arenaBuffer >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                level.m_6325_(chunkX, chunkZ);
            }
        }
    }

    private static void clearBattleVolume(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // A disc of radius 98 is cleared from centre height up to 32 blocks above it; the floor at
        // centre height minus one is left alone.
        int radiusSq = 98 * 98;
        for (int x = -98; x <= 98; x++) {
            for (int z = -98; z <= 98; z++) {
                if (x * x + z * z > radiusSq) {
                    continue;
                }
                for (int y = center.m_123342_() + CLEAR_HEIGHT; y >= center.m_123342_(); y--) {
                    cursor.m_122178_(center.m_123341_() + x, y, center.m_123343_() + z);
                    // Only positions whose current state fails the m_60795_ test are written, so
                    // positions that already pass it are not updated.
                    if (!level.m_8055_(cursor).m_60795_()) {
                        level.m_7731_(cursor, Blocks.f_50016_.m_49966_(), 34);
                    }
                }
            }
        }
    }

    private static void layBattlefield(ServerLevel level, BlockPos center) {
        // The floor sits one block below the centre, so the centre position and the throne stand
        // on top of it.
        int floorY = center.m_123342_() - 1;
        int radiusSq = BUILD_RADIUS * BUILD_RADIUS;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = -BUILD_RADIUS; x <= BUILD_RADIUS; x++) {
            for (int z = -BUILD_RADIUS; z <= BUILD_RADIUS; z++) {
                int distanceInt = x * x + z * z;
                if (distanceInt > radiusSq) {
                    continue;
                }
                // Every position inside the disc, the centre included, gets exactly one floor
                // state, which floorState picks from its offset and distance.
                double distance = Math.sqrt(distanceInt);
                BlockState state = floorState(x, z, distance);
                cursor.m_122178_(center.m_123341_() + x, floorY, center.m_123343_() + z);
                level.m_7731_(cursor, state, 2);
            }
        }
        // Gate marks are written after the floor loop so they replace the road blocks around each
        // gate's end.
        placeGateMark(level, center.m_7918_(0, 0, -32), Blocks.f_50706_.m_49966_(), Blocks.f_50452_.m_49966_());
        placeGateMark(level, center.m_7918_(-28, 0, 18), Blocks.f_50281_.m_49966_(), Blocks.f_152490_.m_49966_());
        placeGateMark(level, center.m_7918_(28, 0, 18), Blocks.f_50296_.m_49966_(), Blocks.f_50492_.m_49966_());
    }

    /**
     * Picks a band by distance from the centre. The bands are: up to 8 the crown ring, up to 17 a
     * checker, up to 42 the roads, up to 74 the scattered field, and up to 90 an outer pattern.
     * After that comes a plain band below 94.5 and a patterned rim from there out to 96.
     */
    private static BlockState floorState(int x, int z, double distance) {
        if (distance <= 8.0D) {
            if (isCrownMark(x, z)) {
                return Blocks.f_50452_.m_49966_();
            }
            // On the diagonal grid (|x|+|z|) divisible by 5: for example (5,0) uses the second
            // state, while (3,0) was already caught as a crown mark.
            if ((Math.abs(x) + Math.abs(z)) % 5 == 0) {
                return Blocks.f_50723_.m_49966_();
            }
            return distance <= 4.0D ? Blocks.f_50735_.m_49966_() : Blocks.f_50080_.m_49966_();
        }
        if (distance <= 17.0D) {
            // The & 3 mask also works for negative sums, so (-1,-3) gives -4 & 3 = 0 and lands on
            // the accent state.
            return ((x + z) & 3) == 0 ? Blocks.f_152589_.m_49966_() : Blocks.f_50735_.m_49966_();
        }
        Road road = nearestRoad(x, z);
        // A road only shows between distance 17 and 42 and within 4.2 of its segment. For example
        // (0,-25) lies on the first segment, and floorMod(-125, 11) = 7, so it uses the plain road
        // block, not the accent.
        if (road != null && road.distance() <= 4.2D && distance <= 42.0D) {
            boolean accent = Math.floorMod(x * 3 + z * 5, 11) == 0;
            return switch (road.kind()) {
                case JINJUN -> accent ? Blocks.f_50706_.m_49966_() : Blocks.f_50452_.m_49966_();
                case YUESHEN -> accent ? Blocks.f_152490_.m_49966_() : Blocks.f_50281_.m_49966_();
                case HUGUAN -> accent ? Blocks.f_50492_.m_49966_() : Blocks.f_50296_.m_49966_();
            };
        }
        if (distance <= 74.0D) {
            // floorMod keeps the pattern in 0..12, so about 2 of 13 cells get the first state, 1
            // of 13 the second and the rest the third.
            int pattern = Math.floorMod(x * 17 + z * 31, 13);
            if (pattern <= 1) {
                return Blocks.f_50387_.m_49966_();
            }
            if (pattern == 2) {
                return Blocks.f_50222_.m_49966_();
            }
            return Blocks.f_152496_.m_49966_();
        }
        if (distance <= 90.0D) {
            return ((x ^ z) & 3) == 0 ? Blocks.f_152559_.m_49966_() : Blocks.f_152589_.m_49966_();
        }
        if (distance >= 94.5D) {
            return Math.floorMod(x + z, 7) == 0 ? Blocks.f_50723_.m_49966_() : Blocks.f_50080_.m_49966_();
        }
        return Blocks.f_152555_.m_49966_();
    }

    private static boolean isCrownMark(int x, int z) {
        int ax = Math.abs(x);
        // Draws a small crown shape within 4 blocks of the centre, five rows deep from z = 2 down
        // to z = -2 and symmetric in x.
        return z == 2 && ax <= 4 || z == 1 && (ax == 4 || ax == 2 || x == 0) || z == 0 && (ax == 3 || ax == 1)
            || z == -1 && ax <= 3 || z == -2 && ax <= 2;
    }

    private static Road nearestRoad(int x, int z) {
        Road best = null;
        // Compares each legion's segment from the centre to its gate. The comparison is strict, so
        // on a tie the kind that comes earlier in values() wins. The result is null only if the
        // enum has no constants.
        for (OldKingdomLegionKind kind : OldKingdomLegionKind.values()) {
            double gateX;
            double gateZ;
            switch (kind) {
                case JINJUN -> {
                    gateX = 0.0D;
                    gateZ = -32.0D;
                }
                case YUESHEN -> {
                    gateX = -28.0D;
                    gateZ = 18.0D;
                }
                case HUGUAN -> {
                    gateX = 28.0D;
                    gateZ = 18.0D;
                }
                // Any constant other than the three listed throws here, so adding a legion kind
                // also needs a gate position in this switch.
                default -> throw new IllegalStateException();
            }
            double distance = distanceToSegment(x, z, 0.0D, 0.0D, gateX, gateZ);
            if (best == null || distance < best.distance()) {
                best = new Road(kind, distance);
            }
        }
        return best;
    }

    private static double distanceToSegment(double px, double pz, double ax, double az, double bx, double bz) {
        double dx = bx - ax;
        double dz = bz - az;
        double lengthSquared = dx * dx + dz * dz;
        // t is the projection of the point onto the segment as a fraction of its length. A
        // zero-length segment uses t = 0, which avoids dividing by zero.
        double t = lengthSquared <= 0.0D ? 0.0D : ((px - ax) * dx + (pz - az) * dz) / lengthSquared;
        // Clamping to the ends makes points past a gate measure to the gate itself. For p=(0,-40)
        // and b=(0,-32), t = 1280/1024 = 1.25, which clamps to 1 and gives a distance of 8.
        t = Math.max(0.0D, Math.min(1.0D, t));
        double nearestX = ax + dx * t;
        double nearestZ = az + dz * t;
        return Math.hypot(px - nearestX, pz - nearestZ);
    }

    /**
     * A 5x5 dais at centre height with a three-block back row and a block on each side at heights
     * 1 and 2. buildCampfireCircle later overwrites the block at (0,2,0).
     */
    private static void buildThrone(ServerLevel level, BlockPos center) {
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                set(level, center.m_7918_(x, 0, z), Blocks.f_50735_.m_49966_());
            }
        }
        for (int x = -1; x <= 1; x++) {
            set(level, center.m_7918_(x, 1, -1), Blocks.f_50735_.m_49966_());
        }
        set(level, center.m_7918_(-2, 1, 0), Blocks.f_50740_.m_49966_());
        set(level, center.m_7918_(2, 1, 0), Blocks.f_50740_.m_49966_());
        set(level, center.m_7918_(-2, 2, 0), Blocks.f_50074_.m_49966_());
        set(level, center.m_7918_(2, 2, 0), Blocks.f_50074_.m_49966_());
        set(level, center.m_7918_(0, 1, 0), Blocks.f_50737_.m_49966_());
        set(level, center.m_7918_(0, 2, 0), Blocks.f_50740_.m_49966_());
    }

    private static void placeGateMark(
        ServerLevel level,
        BlockPos center,
        BlockState road,
        BlockState accent
    ) {
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                int radius = Math.max(Math.abs(x), Math.abs(z));
                set(level, center.m_7918_(x, -1, z), radius != 3 && x != 0 && z != 0 ? road : accent);
            }
        }
    }

    private static void extinguishGate(ServerLevel level, BlockPos center) {
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // Same 7x7 footprint one block down as placeGateMark: the ring gets one state and
                // the interior another, replacing the gate colours.
                int edge = Math.max(Math.abs(x), Math.abs(z));
                set(
                    level,
                    center.m_7918_(x, -1, z),
                    edge == 3 ? Blocks.f_152594_.m_49966_() : Blocks.f_50138_.m_49966_()
                );
            }
        }
    }

    private static void leaveBattleScars(ServerLevel level, BlockPos center) {
        int[][] scars = {
            {-13, -9}, {-11, -8}, {-10, -7}, {-9, -6},
            {14, 7}, {15, 7}, {16, 8},
            {-18, 13}, {-17, 13}, {-16, 12},
            {5, -18}, {6, -19}, {7, -18},
            {2, 10}, {3, 11}, {4, 11}
        };
        // The index picks the block. Indices 0, 4, 8 and 12 take the first state; 3, 6, 9 and 15
        // take the second (12 already went to the first); the remaining eight take the third.
        for (int index = 0; index < scars.length; index++) {
            int[] scar = scars[index];
            set(
                level,
                center.m_7918_(scar[0], -1, scar[1]),
                index % 4 == 0
                    ? Blocks.f_50723_.m_49966_()
                    : index % 3 == 0 ? Blocks.f_50136_.m_49966_() : Blocks.f_152594_.m_49966_()
            );
        }
        set(level, center.m_7918_(-7, 0, 7), Blocks.f_50429_.m_49966_());
        set(level, center.m_7918_(9, 0, -5), Blocks.f_50421_.m_49966_());
    }

    private static void buildEpilogueCourt(ServerLevel level, BlockPos center) {
        for (int x = -7; x <= 7; x++) {
            for (int y = 0; y <= 5; y++) {
                // Leaves a doorway 7 wide and 4 tall in the back wall at z = -5; the wall itself
                // runs 15 wide and 6 high.
                if (Math.abs(x) <= 3 && y <= 3) {
                    continue;
                }
                BlockState state = (Math.abs(x) + y) % 5 == 0
                    ? Blocks.f_50736_.m_49966_()
                    : Blocks.f_50735_.m_49966_();
                set(level, center.m_7918_(x, y, -5), state);
            }
        }
        // This row overwrites the top of the wall at y = 5, with a different block at x = 0.
        for (int x = -4; x <= 4; x++) {
            set(
                level,
                center.m_7918_(x, 5, -5),
                x == 0 ? Blocks.f_50737_.m_49966_() : Blocks.f_50706_.m_49966_()
            );
        }
        // An 11x8 plate at centre height that overwrites the throne's base layer. Cells with |x|
        // of 4 or 5, or with z = 4, form the border.
        for (int x = -5; x <= 5; x++) {
            for (int z = -3; z <= 4; z++) {
                int edge = Math.max(Math.abs(x), Math.abs(z));
                set(
                    level,
                    center.m_7918_(x, 0, z),
                    edge >= 4 ? Blocks.f_50735_.m_49966_() : Blocks.f_50737_.m_49966_()
                );
            }
        }
        buildCourtPillar(level, center.m_7918_(-8, 0, -4), false);
        buildCourtPillar(level, center.m_7918_(8, 0, -4), true);
        buildCourtPillar(level, center.m_7918_(-18, 0, 11), true);
        buildCourtPillar(level, center.m_7918_(18, 0, 11), false);
        buildCourtPillar(level, center.m_7918_(-18, 0, -15), false);
        buildCourtPillar(level, center.m_7918_(18, 0, -15), true);
        buildQuietBrazier(level, center.m_7918_(-6, 0, 3));
        buildQuietBrazier(level, center.m_7918_(6, 0, 3));
        buildQuietBrazier(level, center.m_7918_(-13, 0, 12));
        buildQuietBrazier(level, center.m_7918_(13, 0, 12));
        buildLegionAlcove(level, center.m_7918_(-10, 0, 6), Blocks.f_50452_.m_49966_(), Blocks.f_50706_.m_49966_());
        buildLegionAlcove(level, center.m_7918_(-8, 0, -8), Blocks.f_50281_.m_49966_(), Blocks.f_152490_.m_49966_());
        buildLegionAlcove(level, center.m_7918_(11, 0, 7), Blocks.f_50296_.m_49966_(), Blocks.f_50492_.m_49966_());
        // Runs after the plate and the pillars because it replaces some throne blocks near the
        // centre.
        buildCampfireCircle(level, center);
    }

    private static void buildCampfireCircle(ServerLevel level, BlockPos center) {
        set(level, center.m_7918_(0, 0, 11), Blocks.f_50683_.m_49966_());
        for (int[] seat : new int[][]{{-3, 10}, {-3, 11}, {3, 11}, {3, 12}}) {
            set(level, center.m_7918_(seat[0], 0, seat[1]), Blocks.f_50403_.m_49966_());
        }
        set(level, center.m_7918_(0, 0, 14), Blocks.f_152553_.m_49966_());
        set(
            level,
            center.m_7918_(-2, 0, 13),
            Blocks.f_50009_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.X)
        );
        set(level, center.m_7918_(1, 1, 1), Blocks.f_152482_.m_49966_());
        set(level, center.m_7918_(0, 2, 0), Blocks.f_50016_.m_49966_());
        set(level, center.m_7918_(0, 2, -1), Blocks.f_50740_.m_49966_());
    }

    private static void buildCourtPillar(ServerLevel level, BlockPos base, boolean broken) {
        // A broken pillar is 3 high, ends in a different top block and has a block placed beside
        // its base at +x. An intact pillar is 5 high with a cap one block above.
        int height = broken ? 3 : 5;
        set(level, base, Blocks.f_152593_.m_49966_());
        for (int y = 1; y <= height; y++) {
            set(
                level,
                base.m_6630_(y),
                y == height && broken ? Blocks.f_152595_.m_49966_() : Blocks.f_50138_.m_49966_()
            );
        }
        if (!broken) {
            set(level, base.m_6630_(height + 1), Blocks.f_50737_.m_49966_());
        } else {
            set(level, base.m_7918_(1, 0, 0), Blocks.f_152594_.m_49966_());
        }
    }

    /**
     * Writes three blocks in a column: the base, one above it and one below it; the one below
     * replaces a floor block.
     */
    private static void buildQuietBrazier(ServerLevel level, BlockPos base) {
        set(level, base, Blocks.f_50711_.m_49966_());
        set(level, base.m_7494_(), Blocks.f_50682_.m_49966_());
        set(level, base.m_7495_(), Blocks.f_220859_.m_49966_());
    }

    private static void buildLegionAlcove(
        ServerLevel level,
        BlockPos center,
        BlockState floor,
        BlockState accent
    ) {
        // A 5x5 floor patch with the accent on its border and the fill inside, plus two blocks
        // standing on the back corners at z = -2.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                set(
                    level,
                    center.m_7918_(x, -1, z),
                    Math.abs(x) == 2 || Math.abs(z) == 2 ? accent : floor
                );
            }
        }
        set(level, center.m_7918_(-2, 0, -2), Blocks.f_152554_.m_49966_());
        set(level, center.m_7918_(2, 0, -2), Blocks.f_152554_.m_49966_());
    }

    private static void buildTrainingGround(ServerLevel level, BlockPos arenaCenter) {
        // The layout is centred on the position returned for the arena centre, not on the arena
        // centre itself.
        BlockPos center = TrainingGroundManager.dummyPosition(arenaCenter);

        for (int x = -7; x <= 7; x++) {
            for (int z = -7; z <= 7; z++) {
                boolean border = Math.abs(x) == 7 || Math.abs(z) == 7;
                // The lanes run along x = 0 and x = ±4; border cells take priority over lane
                // cells.
                boolean lane = x == 0 || Math.abs(x) == 4;
                BlockState floor = border
                    ? Blocks.f_50735_.m_49966_()
                    : lane ? Blocks.f_50225_.m_49966_() : Blocks.f_50470_.m_49966_();
                set(level, center.m_7918_(x, -1, z), floor);
            }
        }

        for (int x : new int[]{-7, 7}) {
            for (int z : new int[]{-7, 7}) {
                set(level, center.m_7918_(x, 0, z), Blocks.f_50711_.m_49966_());
                set(level, center.m_7918_(x, 1, z), Blocks.f_50711_.m_49966_());
                set(level, center.m_7918_(x, 2, z), Blocks.f_50184_.m_49966_());
                set(level, center.m_7918_(x, 3, z), Blocks.f_50681_.m_49966_());
            }
        }

        // The centre row at z = 0 is written after the floor, so it overwrites the lane there; x =
        // 0 gets its own block.
        for (int x = -3; x <= 3; x++) {
            set(level, center.m_7918_(x, -1, 0), x == 0 ? Blocks.f_50706_.m_49966_() : Blocks.f_50745_.m_49966_());
        }
        set(level, center.m_7918_(0, 0, -2), Blocks.f_50403_.m_49966_());

        set(level, center.m_7918_(0, 0, 5), Blocks.f_50737_.m_49966_());
        set(level, center.m_7918_(0, 1, 5), Blocks.f_50624_.m_49966_());
        set(level, center.m_7918_(-1, 0, 5), Blocks.f_50740_.m_49966_());
        set(level, center.m_7918_(1, 0, 5), Blocks.f_50740_.m_49966_());

        // Steps by 3 from -6, placing a two-block stack at x = -6, -3, 0, 3 and 6 along the back
        // border.
        for (int x = -6; x <= 6; x += 3) {
            set(level, center.m_7918_(x, 0, -7), Blocks.f_50483_.m_49966_());
            set(level, center.m_7918_(x, 1, -7), Blocks.f_50183_.m_49966_());
        }
    }

    private static void set(ServerLevel level, BlockPos position, BlockState state) {
        // Every decoration write uses flag 34; only the main floor loop in layBattlefield uses
        // flag 2.
        level.m_7731_(position, state, 34);
    }

    /**
     * Removes dropped item entities of one specific item type lying within the arena bounds.
     */
    private static void clearLegacyCourtDrops(ServerLevel level, BlockPos center) {
        // The box starts as the single block at the centre and is inflated by 98 horizontally and
        // 34 vertically. This covers the 98-radius disc and the 32-block cleared height on both
        // sides of the centre.
        AABB bounds = new AABB(center)
            .m_82377_(98.0D, 34.0D, 98.0D);
        for (ItemEntity item : level.m_6443_(
            ItemEntity.class,
            bounds,
            entity -> entity.m_32055_().m_150930_(Items.f_42779_)
        )) {
            item.m_146870_();
        }
    }

    /**
     * Pairs a legion with the distance from a position to its road segment, so nearestRoad can
     * keep the closest one.
     */
    private record Road(OldKingdomLegionKind kind, double distance) {
    }
}
