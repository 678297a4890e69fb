/*
 * Lays out the hall around a centre point in concentric bands. band visits each column whose
 * offset from the centre falls in a half-open range, and column clears it above layer 3, sets a
 * floor block chosen by floor, then builds wall, pillar or light blocks according to its distance.
 * pillar turns the three fixed bearings into block-centred points, and fixture, statue,
 * pillarColumn and banners all derive from it, so moving a pillar moves its blocks, statue and
 * banner together. Banners are hung only after a band's columns are built, because their placement
 * checks the world for a solid block behind and air in front.
 */
package com.example.mymod.gentleman;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Clearable;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatterns;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Builds the gentleman's hall around its centre: the patterned floor, the
 * dais, three pillars, the ring wall and the rose banners.
 */
public final class GentlemanHall {
    /**
     * Distance from the centre to each pillar's axis, applied before the point is rounded to a
     * block centre.
     */
    public static final double PILLAR_RADIUS = 17;
    /**
     * Pillar angles in degrees, 120 apart, fed through cosine and sine; the array's length sets
     * how many pillars every loop visits.
     */
    public static final double[] PILLAR_BEARINGS = {-90, 30, 150};
    public static final int PILLAR_HEIGHT = 10;

    private GentlemanHall() {}

    /**
     * Rounds the offset point down to its block and adds 0.5, so the result is always a block
     * centre at the centre's height. Example: centre (0.5, y, 0.5) and index 0 (bearing -90) give
     * cosine about 0 and sine -1, so floor(0.5) + 0.5 = 0.5 and floor(-16.5) + 0.5 = -16.5. An
     * index outside 0 to 2 throws.
     */
    public static Vec3 pillar(Vec3 centre, int index) {
        double a = Math.toRadians(PILLAR_BEARINGS[index]);
        return new Vec3(Math.floor(centre.f_82479_ + Math.cos(a) * PILLAR_RADIUS) + 0.5, centre.f_82480_,
                Math.floor(centre.f_82481_ + Math.sin(a) * PILLAR_RADIUS) + 0.5);
    }

    /** Where a pillar's statue stands, just above its top. */
    public static Vec3 statue(Vec3 centre, int index) {
        // PILLAR_HEIGHT + 1.2 puts the statue 11.2 above the pillar point.
        return pillar(centre, index).m_82520_(0, PILLAR_HEIGHT + 1.2, 0);
    }

    // ── hall fabric ─────────────────────────────────────────────────────

    /**
     * Whether the block belongs to the dais or to one of the pillars.
     */
    public static boolean fixture(Vec3 c, BlockPos p) {
        int y = p.m_123342_();
        double dx = p.m_123341_() + 0.5 - c.f_82479_, dz = p.m_123343_() + 0.5 - c.f_82481_;
        // Offsets are taken between block centres, so the dais is the disc of radius 2.7 on layer
        // 4 alone.
        if (y == 4 && dx * dx + dz * dz <= 2.7 * 2.7) {
            return true; // dais
        }
        // Pillar blocks occupy layers 4 to 14 (base 4 up to base + PILLAR_HEIGHT), so nothing
        // outside that range can belong to one.
        if (y < 4 || y > PILLAR_HEIGHT + 4) {
            return false;
        }
        for (int i = 0; i < PILLAR_BEARINGS.length; i++) {
            Vec3 pc = pillar(c, i);
            // Both points are block centres, so the offsets are whole numbers and the 2.01
            // tolerance admits exactly the 5 by 5 footprint that pillarColumn builds.
            if (Math.abs(p.m_123341_() + 0.5 - pc.f_82479_) <= 2.01 && Math.abs(p.m_123343_() + 0.5 - pc.f_82481_) <= 2.01) {
                return true; // plinth, shaft, capital, toppers
            }
        }
        return false;
    }

    // ── floor and wall ──────────────────────────────────────────────────

    /** Ring wall radii and height. */
    private static final double WALL_INNER = 49.2, WALL_OUTER = 52.5;
    private static final int WALL_HEIGHT = 13;

    /**
     * Rebuilds every column whose whole-block offset length d satisfies r0 <= d < r1, capped at
     * 81; because the range is half-open, consecutive calls such as [0, 20) then [20, 40) touch
     * each column once. The square scan is sized by r1 and the distance test trims it to the ring.
     */
    public static void band(ServerLevel l, Vec3 c, double r0, double r1) {
        int ox = (int) Math.floor(c.f_82479_), oz = (int) Math.floor(c.f_82481_);
        int R = (int) Math.ceil(Math.min(r1, 81));
        var p = new BlockPos.MutableBlockPos();
        for (int dx = -R; dx <= R; dx++) {
            for (int dz = -R; dz <= R; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                if (d < r0 || d >= r1 || d > 81) {
                    continue;
                }
                column(l, p, c, ox + dx, oz + dz, dx, dz, d);
            }
        }
        // Pillar banners are hung only by a band whose range contains radius 21.
        if (r0 <= 21 && r1 > 21) {
            for (int i = 0; i < PILLAR_BEARINGS.length; i++) {
                banners(l, c, i);
            }
        }
        if (r1 > WALL_INNER && r0 <= WALL_OUTER) {
            wallBanners(l, c, r0, r1); // rose banners along the inside of the wall
        }
    }

    private static final int SHAFT = 1;
    private static final int FOOT = 2;
    private static final int PLAIN = 18; // notify clients, skip neighbour shape updates

    /**
     * Clearing runs first so that the floor, wall, pillar and light blocks placed after it
     * survive. d then selects the rim, wall ring, outside-wall or interior branch, and only the
     * interior gets pillars and lights.
     */
    private static void column(ServerLevel l, BlockPos.MutableBlockPos p, Vec3 c, int x, int z, int ax, int az, double d) {
        boolean dais = d <= 3.8;
        // Clears layers 4 to 51; the barrier built in wall stops at the same layer.
        int sky = 52, y = 4;
        for (; y < sky; y++) { // clear everything above the floor
            if (dais && y <= 5) {
                continue; // the dais keeps its two lowest layers
            }
            p.m_122178_(x, y, z);
            if (!l.m_8055_(p).m_60795_()) {
                // Empties the block entity's contents before the block becomes air, so containers
                // do not spill items.
                Clearable.m_18908_(l.m_7702_(p));
                l.m_7731_(p, Blocks.f_50016_.m_49966_(), PLAIN);
            }
        }
        p.m_122178_(x, 3, z);
        l.m_7731_(p, floor(ax, az, d), PLAIN);

        if (d > 79.5) {
            return; // outer rim: floor only
        }
        if (d >= WALL_INNER && d < WALL_OUTER) {
            wall(l, p, x, z, ax, az, d);
            return; // the wall ring gets no pillars or lights
        }
        if (d >= WALL_OUTER) {
            p.m_122178_(x, 3, z);
            l.m_7731_(p, Blocks.f_152555_.m_49966_(), PLAIN);
            return;
        }
        // Each call returns at once unless this column lies in that pillar's 5 by 5 footprint.
        for (int i = 0; i < PILLAR_BEARINGS.length; i++) {
            pillarColumn(l, p, c, i, x, z);
        }
        // hidden light blocks on a four-block grid
        if (Math.floorMod(ax, 4) == 0 && Math.floorMod(az, 4) == 0 && !dais) {
            p.m_122178_(x, 7, z);
            if (l.m_8055_(p).m_60795_()) {
                l.m_7731_(p, Blocks.f_152480_.m_49966_()
                        .m_61124_(LightBlock.f_153657_, 14), PLAIN);
            }
        }
    }

    /**
     * Tests run in precedence order: wall zone, aisles, edging, dais disc, the 5.4 to 6.3 ring,
     * outer border, three rings, petals, spokes, then the checkerboard; reordering them changes
     * which pattern wins where they overlap.
     */
    private static BlockState floor(int dx, int dz, double d) {
        if (d >= WALL_INNER) {
            return Blocks.f_152555_.m_49966_();
        }
        int ax = Math.abs(dx), az = Math.abs(dz);
        // aisles along both axes, with their edging
        boolean runner = (ax <= 1 || az <= 1) && d > 3.0 && d < WALL_INNER;
        // The edging is the row at offset 2 beside each aisle: (2, 5) is edging, while (2, 1) is
        // aisle because one offset is at most 1.
        boolean runnerEdge = (ax == 2 || az == 2) && d > 3.0 && d < WALL_INNER && ax > 1 && az > 1;
        if (runner) {
            return Blocks.f_50108_.m_49966_();
        }
        if (runnerEdge) {
            return Blocks.f_50074_.m_49966_();
        }
        if (d < 3.2) {
            return Blocks.f_50282_.m_49966_();
        }
        if (d < 6.3 && d >= 5.4) {
            return Blocks.f_50074_.m_49966_();
        }
        if (d >= 45.5) {
            return Blocks.f_50735_.m_49966_();
        }
        if (d >= 44.5) {
            return Blocks.f_50074_.m_49966_();
        }
        double a = Math.atan2(dz, dx);
        // |sin(6a)| peaks every 30 degrees, making twelve petals: at 15 degrees 6a is 90 and the
        // value is 1, so radii 12.5 to 23.5 take the petal block; at 30 degrees it is 0, so 6.5 to
        // 11.5 take the spoke block.
        double rose = Math.abs(Math.sin(a * 6)); // the petal pattern
        if (Math.abs(d - 12) < 0.55 || Math.abs(d - 24) < 0.55 || Math.abs(d - 36) < 0.55) {
            return Blocks.f_50714_.m_49966_(); // three rings
        }
        if (d > 12.5 && d < 23.5 && rose > 0.93) {
            return Blocks.f_50452_.m_49966_();
        }
        if (d > 6.5 && d < 11.5 && rose < 0.12) {
            return Blocks.f_50714_.m_49966_();
        }
        // Addition binds before &, so this is the parity of the 2-block cell indices; e.g. dx = 5,
        // dz = 7 gives 2 + 3 = 5, odd, so the second block.
        boolean tile = (Math.floorDiv(dx, 2) + Math.floorDiv(dz, 2) & 1) == 0;
        return tile ? Blocks.f_50472_.m_49966_()
                : Blocks.f_152497_.m_49966_(); // two-block checkerboard
    }

    /** The ring wall: courses, pilasters, windows on the even bays, and
     *  doorways where the axes cross it. */
    private static void wall(ServerLevel l, BlockPos.MutableBlockPos p, int x, int z, int dx, int dz, double rd) {
        // Shifts atan2 into 0 to 360 and splits the circle into 48 bays of 7.5 degrees; inBay is
        // the fraction across the bay. Example: bearing 18.75 gives bay 2, inBay 0.5, so a window
        // bay.
        double bearing = (Math.toDegrees(Math.atan2(dz, dx)) + 180);
        int bay = (int) (bearing / 7.5);
        double inBay = bearing / 7.5 - bay;
        boolean pilaster = inBay < 0.18; // a rib at every bay edge
        boolean windowBay = !pilaster && bay % 2 == 0 && inBay > 0.35 && inBay < 0.83;
        boolean gate = Math.abs(dx) <= 2 || Math.abs(dz) <= 2; // doorways on the axes
        int base = 4;
        for (int k = 0; k < WALL_HEIGHT; k++) {
            // Chosen by precedence: base, top and cornice courses everywhere; pilasters override
            // doorways and windows; doorways stay open on layers 5 to 9 under a lintel on layer
            // 10; windows open courses 4 to 9, filled only within the inner 1.2 blocks (rd <
            // 50.4).
            Block b = k == 0 ? Blocks.f_50281_
                    : k == WALL_HEIGHT - 1 ? Blocks.f_50282_
                    : k == WALL_HEIGHT - 2 ? (pilaster ? Blocks.f_50074_ : Blocks.f_50714_)
                    : pilaster ? Blocks.f_50283_
                    : gate && k <= 6 ? (k == 6 ? Blocks.f_50282_ : Blocks.f_50016_)
                    : windowBay && k >= 4 && k <= 9 ? (rd < WALL_INNER + 1.2 ? Blocks.f_50148_ : Blocks.f_50016_)
                    : Blocks.f_50714_;
            if (b != Blocks.f_50016_) {
                place(l, p, x, base + k, z, b);
            }
        }
        // the wall's core rises above it to the cleared height and closes the doorways there
        if (rd >= GentlemanArena.BARRIER_INNER && rd < GentlemanArena.BARRIER_OUTER) {
            // With base 4 and 13 courses this fills layers 17 to 51.
            for (int y = base + WALL_HEIGHT; y < base + WALL_HEIGHT + 35; y++) {
                place(l, p, x, y, z, Blocks.f_50375_);
            }
            if (gate) {
                for (int y = base; y <= base + 6; y++) {
                    place(l, p, x, y, z, Blocks.f_50375_);
                }
            }
        }
        // a light block in the outer part of each window
        if (windowBay && rd >= 51.5) {
            place(l, p, x, base + 6, z, Blocks.f_50016_);
            p.m_122178_(x, base + 6, z);
            l.m_7731_(p, Blocks.f_152480_.m_49966_()
                    .m_61124_(LightBlock.f_153657_, 12), PLAIN);
        }
    }

    /** Rose banners on the inner face of the wall, each with a lantern
     *  three blocks above it. */
    private static void wallBanners(ServerLevel l, Vec3 c, double r0, double r1) {
        // Banners stand at radius 48.6, so only bands starting no further out than 49.7 and
        // reaching past the inner wall radius try them.
        if (r0 > 49.7 || r1 <= WALL_INNER) {
            return;
        }
        for (int bay = 0; bay < 48; bay++) {
            if (bay % 2 != 1) {
                continue; // banners hang on the odd, windowless bays
            }
            // Converts back to atan2 degrees, placing each banner 0.6 across an odd bay; bay 1
            // gives 12 - 180 = -168.
            double bearing = ((bay + 0.6) * 7.5 - 180);
            double a = Math.toRadians(bearing);
            double rr = 48.6;
            BlockPos at = BlockPos.m_274561_(c.f_82479_ + Math.cos(a) * rr, 12, c.f_82481_ + Math.sin(a) * rr);
            // Nearest horizontal direction to the vector pointing at the centre, so the banner
            // faces inward and the wall is behind it.
            Direction out = Direction.m_122366_(-Math.cos(a), 0, -Math.sin(a));
            // The backing must already exist, so where this band or an earlier one has not built
            // the wall, the bay is skipped.
            if (l.m_8055_(at.m_121945_(out.m_122424_())).m_60795_() || !l.m_8055_(at).m_60795_()) {
                continue; // needs wall behind and free space in front
            }
            if (Math.abs(at.m_123341_() - (int) Math.floor(c.f_82479_)) <= 3 || Math.abs(at.m_123343_() - (int) Math.floor(c.f_82481_)) <= 3) {
                continue; // keep clear of the doorways
            }
            roseBanner(l, at, out);
            BlockPos lantern = at.m_6630_(3);
            if (l.m_8055_(lantern).m_60795_() && !l.m_8055_(lantern.m_121945_(out.m_122424_())).m_60795_()) {
                l.m_7731_(lantern, Blocks.f_50681_.m_49966_()
                        .m_61124_(LanternBlock.f_153459_, false), PLAIN);
            }
        }
    }

    /**
     * Works from offsets to the floored pillar point, so each call builds one of 25 footprint
     * positions.
     */
    private static void pillarColumn(ServerLevel l, BlockPos.MutableBlockPos p, Vec3 c, int i, int x, int z) {
        Vec3 pc = pillar(c, i);
        int px = (int) Math.floor(pc.f_82479_), pz = (int) Math.floor(pc.f_82481_);
        int lx = x - px, lz = z - pz;
        int d = Math.abs(lx), e = Math.abs(lz);
        if (d > 2 || e > 2) {
            return;
        }
        int base = 4;
        boolean corner = d == 2 && e == 2;
        place(l, p, x, base, z, corner ? Blocks.f_50074_ : Blocks.f_50281_); // plinth
        if (d <= 1 || e <= 1 || corner) {
            place(l, p, x, base + 1, z, corner ? Blocks.f_50714_ : Blocks.f_50282_);
        }
        // The 3 by 3 core carries the shaft on layers 6 to 12; the centre alone also gets the
        // crown on layer 14.
        if (d <= 1 && e <= 1) {
            for (int y = base + 2; y < base + PILLAR_HEIGHT - 1; y++) {
                place(l, p, x, y, z, Blocks.f_50283_);
            }
            if (d == 0 && e == 0) {
                place(l, p, x, base + PILLAR_HEIGHT, z, Blocks.f_50074_); // the crown
            }
        }
        // Layer 13 is the capital across the whole footprint, with its own block at the corners.
        place(l, p, x, base + PILLAR_HEIGHT - 1, z, corner ? Blocks.f_50074_ : Blocks.f_50282_);
        // Toppers on layer 14 cover the footprint except the centre, which has the crown, and the
        // four corners.
        if ((d != 0 || e != 0) && d <= 2 && e <= 2 && !corner) {
            place(l, p, x, base + PILLAR_HEIGHT, z, Blocks.f_50650_);
        }
    }

    // ── pillar banners ──────────────────────────────────────────────────

    /**
     * Hangs a rose banner on the side of a pillar that faces the centre.
     */
    private static void banners(ServerLevel l, Vec3 c, int i) {
        // Two blocks from the pillar point toward the centre on layer 11 lands just outside the 3
        // by 3 shaft, within its height of 6 to 12.
        Vec3 pc = pillar(c, i);
        Vec3 in = new Vec3(c.f_82479_ - pc.f_82479_, 0, c.f_82481_ - pc.f_82481_).m_82541_();
        Direction face = Direction.m_122366_(in.f_82479_, 0, in.f_82481_);
        roseBanner(l, BlockPos.m_274561_(pc.f_82479_, 11, pc.f_82481_).m_5484_(face, 2), face);
    }

    /** Places a red wall banner facing {@code facing} with a white flower and
     *  yellow stripes, if the spot is free. */
    private static void roseBanner(ServerLevel l, BlockPos at, Direction facing) {
        // Occupied spots are left alone, so a repeated build does not overwrite an existing banner
        // or block.
        if (!l.m_8055_(at).m_60795_()) {
            return;
        }
        l.m_7731_(at, Blocks.f_50392_.m_49966_()
                .m_61124_(WallBannerBlock.f_57916_, facing), PLAIN);
        if (!(l.m_7702_(at) instanceof BannerBlockEntity be)) {
            return;
        }
        // Three layers, one white then two yellow; the list goes under Patterns in the item's
        // block-entity data, which the banner entity reads along with red as its base colour.
        ListTag rose = new BannerPattern.Builder()
                .m_222705_(BannerPatterns.f_222723_, DyeColor.WHITE)
                .m_222705_(BannerPatterns.f_222715_, DyeColor.YELLOW)
                .m_222705_(BannerPatterns.f_222744_, DyeColor.YELLOW).m_58587_();
        var item = new ItemStack(Items.f_42727_);
        var tag = new CompoundTag();
        tag.m_128365_("Patterns", rose);
        BlockItem.m_186338_(item, BlockEntityType.f_58935_, tag);
        be.m_58489_(item, DyeColor.RED);
        // The entity is marked changed and a block update is sent with the current state as both
        // old and new, so only the banner's data changes.
        be.m_6596_();
        l.m_7260_(at, l.m_8055_(at), l.m_8055_(at), PLAIN);
    }

    private static void place(ServerLevel l, BlockPos.MutableBlockPos p, int x, int y, int z, Block b) {
        p.m_122178_(x, y, z);
        l.m_7731_(p, b.m_49966_(), PLAIN);
    }
}
