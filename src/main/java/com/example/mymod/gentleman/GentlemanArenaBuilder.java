package com.example.mymod.gentleman;

import com.example.mymod.kingarmor.boss.OldKingdomLegionKind;
import com.example.mymod.kingarmor.boss.RoyalHeraldry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BannerItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RotationSegment;
import net.minecraft.world.phys.Vec3;

/**
 * Sculpts the world around the Gentleman: concentric zones of green ground that give way to
 * scorched ground towards a broken ring wall, with ranks of standards and waste beyond it.
 *
 * Nothing here is a pre-built structure. The zone boundaries bend along a value-noise field
 * instead of forming clean circles, and all scattering is a deterministic hash of the column.
 */
final class GentlemanArenaBuilder {

    private GentlemanArenaBuilder() {
    }

    private static final int SURFACE = 3;
    private static final int PLAIN = 2 | 16; // update clients, no neighbour shape updates
    private static final int CONNECTED = 1 | 2; // update clients + notify neighbours
    private static final double F = 48.0; // arena radius

    // Zone boundaries as fractions of the arena radius; the noise offset in zone() makes them waver.
    private static final double MEADOW_EDGE = F * 0.30;   // green palace tapers to fairy grass
    private static final double GRASS_EDGE = F * 0.55;    // fairy grass thins into turf circle
    private static final double TRAMPLED_EDGE = F * 0.78; // turf, scorched streaks spreading

    private enum Zone { MEADOW, GRASS, TRAMPLED, SCORCHED, WALL, WASTE }

    // ================= the ground =================

    static void build(ServerLevel level, Vec3 centre) {
        // Floor rather than a cast, so a negative centre such as -0.5 maps to block -1 and not to
        // 0.
        int cx = (int) Math.floor(centre.f_82479_);
        int cz = (int) Math.floor(centre.f_82481_);
        int reach = GentlemanArena.SCENERY_RADIUS;

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Visits the full square, and the radius test below trims it to a disc of radius 80. Every
        // column is written exactly once, so a rebuild overwrites the previous surface.
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double r = Math.sqrt(dx * dx + dz * dz);
                if (r > reach) {
                    continue;
                }
                Zone zone = zone(dx, dz, r);

                pos.m_122178_(cx + dx, SURFACE, cz + dz);
                // The surface goes down before decoration, because decorate and light read or
                // build on the layer above it.
                level.m_7731_(pos, surface(zone, dx, dz, r), PLAIN);

                // A solid ring rises just outside the wall; nothing else is placed on that band.
                if (r >= GentlemanArena.BARRIER_INNER && r < GentlemanArena.BARRIER_OUTER) {
                    // The ring band (50 to 51.5) lies inside the WALL zone's band (48.2 to 51.5).
                    // The wall code returns early beyond r 50, so the only thing left on these
                    // columns is this 48-high solid ring.
                    for (int y = 0; y < GentlemanArena.BARRIER_HEIGHT; y++) {
                        pos.m_122178_(cx + dx, SURFACE + 1 + y, cz + dz);
                        level.m_7731_(pos, Blocks.f_50375_.m_49966_(), PLAIN);
                    }
                    continue;
                }

                decorate(level, pos, cx + dx, cz + dz, zone, dx, dz, r);
                light(level, pos, cx + dx, cz + dz, dx, dz, r);
            }
        }
        // Standards are placed last and outside the disc loop. Their ranks (55 to about 75)
        // overwrite whatever decoration was placed at those columns.
        standards(level, cx, cz);
    }

    // ================= the standards =================

    /** Radii of the ranks of standards outside the wall. */
    private static final double[] RANKS = {55.0, 61.0, 67.5, 74.0};

    /** Roughly how far apart standards stand, which sets how many fit on each rank. */
    private static final double RANK_SPACING = 6.5;

    /** Outer radius from which the ground starts to drown. */
    static final double DROWN_START = 42.44;

    /**
     * Ranks of poles around the arena, each topped with a banner turned by its angle around the
     * centre. Most banners are plain; the rest carry a legion's heraldry (see
     * {@link RoyalHeraldry#legionBanner}).
     */
    private static void standards(ServerLevel level, int cx, int cz) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int base = SURFACE + 1;

        for (int r = 0; r < RANKS.length; r++) {
            double radius = RANKS[r];
            // The number of standards is the circumference divided by the spacing. Example: rank
            // 55 gives round(2π·55/6.5) = 53 slots.
            int count = (int) Math.round(Math.PI * 2 * radius / RANK_SPACING);
            for (int i = 0; i < count; i++) {
                // Odd ranks shift by half a slot so neighbouring ranks stagger, and each slot also
                // jitters by up to a quarter of a slot either way.
                double angle = (i + (r % 2) * 0.5 + (rand(i, r, 81) - 0.5) * 0.5) * Math.PI * 2 / count;
                double rr = radius + (rand(i, r, 83) - 0.5) * 2.0;
                int dx = (int) Math.round(Math.cos(angle) * rr);
                int dz = (int) Math.round(Math.sin(angle) * rr);

                // About 12% of slots are left empty. The position is computed first so the draws
                // stay tied to (i, r), not to which slots survive.
                if (rand(i, r, 85) < 0.12) {
                    continue;
                }

                int x = cx + dx;
                int z = cz + dz;

                // a vertical pole at the rank position, taller on the outer ranks
                int y = base;
                // The pole is 2 + rank index high plus 0 or 1, so rank 0 gives 2–3 blocks and rank
                // 3 gives 5–6.
                int height = 2 + r + (int) (rand(i, r, 87) * 2);
                for (int k = 0; k < height; k++) {
                    place(level, pos, x, y + k, z, Blocks.f_50483_.m_49966_());
                }

                // top the pole with a banner: usually plain, otherwise one of the legions' standards
                double hue = rand(i, r, 89);
                // Thresholds on one roll: below 0.62 the banner is plain, 0.62–0.75 is JINJUN,
                // 0.75–0.88 is YUESHEN and the rest is HUGUAN.
                ItemStack standardStack = hue < 0.62 ? new ItemStack(Items.f_42728_)
                        : RoyalHeraldry.legionBanner(hue < 0.75 ? OldKingdomLegionKind.JINJUN
                        : hue < 0.88 ? OldKingdomLegionKind.YUESHEN : OldKingdomLegionKind.HUGUAN);
                // This is the yaw facing the column from the centre. The extra 180° below turns
                // the banner to face back towards the centre, and RotationSegment maps the angle
                // onto the 16 banner rotations.
                float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz));

                int standY = y + height;
                pos.m_122178_(x, standY, z);
                // The cast relies on both branches above yielding a banner item; any other stack
                // would throw here.
                Block standardBlock = ((BannerItem) standardStack.m_41720_()).m_40614_();
                int rotation = RotationSegment.m_246374_(yaw + 180.0f);
                level.m_7731_(pos, standardBlock.m_49966_().m_61124_(BannerBlock.f_49007_, rotation), PLAIN);
                // Setting the block first creates the block entity that receives the pattern. A
                // sendBlockUpdated with the same old and new state pushes the new pattern to
                // clients, since PLAIN alone does not resend the block entity data.
                if (level.m_7702_(pos) instanceof BannerBlockEntity be) {
                    be.m_58489_(standardStack, ((BannerBlock) standardBlock).m_48674_());
                    be.m_6596_();
                    level.m_7260_(pos.m_7949_(), level.m_8055_(pos),
                            level.m_8055_(pos), PLAIN);
                }

                // now and then a second block beside the pole, on the outer ranks
                if (r >= 1 && rand(i, r, 91) < 0.14) {
                    int side = rand(i, r, 93) < 0.5 ? 1 : -1;
                    place(level, pos, x + side, y, z, Blocks.f_50682_.m_49966_());
                }
            }
        }
    }

    // ================= the drowning =================

    /**
     * Turns the green ground in the band between {@code to} (exclusive) and {@code from} into
     * mud-like soil, leaving the odd banner standing on it.
     */
    static void drown(ServerLevel level, Vec3 centre, double from, double to) {
        int cx = (int) Math.floor(centre.f_82479_);
        int cz = (int) Math.floor(centre.f_82481_);
        // The scan square only needs to reach the outer radius; the radius tests below cut it down
        // to the annulus (to, from].
        int reach = (int) Math.ceil(from);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                double r = Math.sqrt(dx * dx + dz * dz);
                // With a growing `from` and `to` set to the previous `from`, successive calls each
                // convert only the fresh ring, and no column is processed twice.
                if (r > from || r <= to) {   // only the new band gives way; inside it stays dry
                    continue;
                }

                pos.m_122178_(cx + dx, SURFACE, cz + dz);
                BlockState current = level.m_8055_(pos);
                // only the green ground drowns
                if (!current.m_60713_(Blocks.f_50440_)
                        && !current.m_60713_(Blocks.f_152544_)
                        && !current.m_60713_(Blocks.f_152549_)) {
                    continue;
                }
                double patch = fbm(dx * 1.3, dz * 1.3, 97) + (rand(dx, dz, 91) - 0.5) * 0.25;
                BlockState floor = patch < -0.3 ? Blocks.f_50136_.m_49966_()
                        : patch < 0.15 ? Blocks.f_50546_.m_49966_()
                        : patch < 0.45 ? Blocks.f_50599_.m_49966_()
                        : Blocks.f_220864_.m_49966_();
                level.m_7731_(pos, floor, PLAIN);

                // now and then a banner left standing, never near the centre
                if (r > 4 && rand(dx, dz, 93) < 0.012) {
                    pos.m_122178_(cx + dx, SURFACE + 1, cz + dz);
                    if (level.m_8055_(pos).m_60795_()) {
                        level.m_7731_(pos, Blocks.f_50429_.m_49966_()
                                .m_61124_(BannerBlock.f_49007_,
                                        (int) (rand(dx, dz, 95) * 16)), PLAIN);
                    }
                }
            }
        }
    }

    // ================= the pedestal =================

    /**
     * Clears the two layers above the ground near the centre, sparing light blocks, and lays a
     * small round dais of stone on the first of them.
     *
     * @return the y just above the dais
     */
    static int raiseDais(ServerLevel level, Vec3 centre) {
        int cx = (int) Math.floor(centre.f_82479_);
        int cz = (int) Math.floor(centre.f_82481_);
        int base = SURFACE + 1;            // first layer above the ground
        int platformY = base;              // the dais lies on that layer

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                double r = Math.sqrt(dx * dx + dz * dz);
                // Clearing covers r ≤ 3.8, and the dais below only r ≤ 2.6, which leaves an empty
                // rim of air around the stone.
                if (r > 3.8) {
                    continue;
                }

                // clear the two layers above the ground, leaving light blocks in place
                for (int y = 0; y < 2; y++) {
                    pos.m_122178_(cx + dx, SURFACE + 1 + y, cz + dz);
                    // Light blocks placed by light() are kept. Light sits at y 6, which is above
                    // these two layers for SURFACE 3, so this matters only if the heights change.
                    if (!level.m_8055_(pos).m_60713_(Blocks.f_152480_)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), PLAIN);
                    }
                }
                if (r > 2.6) {
                    continue;
                }
                // the dais itself: three rings of stone
                pos.m_122178_(cx + dx, platformY, cz + dz);
                BlockState floor = r < 1.0
                        ? Blocks.f_50282_.m_49966_()
                        : r < 1.9 ? Blocks.f_50472_.m_49966_()
                        : Blocks.f_50714_.m_49966_();
                level.m_7731_(pos, floor, PLAIN);
            }
        }
        return platformY + 1;
    }

    // ================= zones =================

    private static Zone zone(int dx, int dz, double r) {
        // The fixed wall and waste bands are tested before the noise offset, so their edges stay
        // round and never waver.
        if (r >= 48.2) {
            // The wall band, then the waste beyond it.
            return r < GentlemanArena.BARRIER_OUTER ? Zone.WALL : Zone.WASTE;
        }
        // Ring boundaries are pushed in and out by noise so they waver instead of forming clean
        // circles; the offset stays small enough that every ring survives along every ray.
        double tapered = r + 4.5 * fbm(dx, dz, 1);
        if (tapered < MEADOW_EDGE) {
            return Zone.MEADOW;
        }
        if (tapered < GRASS_EDGE) {
            return Zone.GRASS;
        }
        if (tapered < TRAMPLED_EDGE) {
            return Zone.TRAMPLED;
        }
        return Zone.SCORCHED;
    }

    // ================= the surface =================

    private static BlockState surface(Zone zone, int dx, int dz, double r) {
        double roll = rand(dx, dz, 11);
        double patch = fbm(dx * 1.2, dz * 1.2, 31);
        double kind = fbm(dx * 1.6, dz * 1.6, 37);

        return switch (zone) {
            // Meadow: green ground with the odd patch.
            case MEADOW -> {
                if (patch < -0.5 || roll < 0.02) {
                    yield Blocks.f_152544_.m_49966_();
                }
                yield Blocks.f_50440_.m_49966_();
            }
            case GRASS -> {
                if (patch > 0.45) {
                    yield (kind > 0.1 ? Blocks.f_50546_ : Blocks.f_152549_).m_49966_();
                }
                if (patch < -0.48) {
                    yield Blocks.f_152544_.m_49966_();
                }
                if (roll < 0.02) {
                    yield Blocks.f_50546_.m_49966_();
                }
                yield Blocks.f_50440_.m_49966_();
            }
            // Trampled: worn streaks, and green ground giving way to bare soil towards the rim.
            case TRAMPLED -> {
                double streak = Math.abs(fbm(dx * 1.7, dz * 1.7, 5));
                if (streak < 0.06) {
                    yield Blocks.f_152481_.m_49966_();
                }
                // Bare soil dies back into green ground, away from the rim.
                double depth = (r - GRASS_EDGE) / (TRAMPLED_EDGE - GRASS_EDGE);
                if (patch + 0.55 - 1.3 * depth > 0.0) {
                    yield Blocks.f_50440_.m_49966_();
                }
                if (kind < -0.3) {
                    yield Blocks.f_49994_.m_49966_();
                }
                if (kind < 0.25) {
                    yield Blocks.f_50546_.m_49966_();
                }
                yield Blocks.f_50493_.m_49966_();
            }
            // Scorched: getting worse as it nears the wall.
            case SCORCHED -> {
                // The clamped radial term rises from 0 at TRAMPLED_EDGE to 1 at F, and adding half
                // the patch noise lets ash break through earlier in some places.
                double ash = 0.5 * patch + Mth.m_14008_((r - TRAMPLED_EDGE) / (F - TRAMPLED_EDGE), 0.0, 1.0);
                if (ash > 0.35) {
                    if (kind < -0.25) {
                        yield Blocks.f_50353_.m_49966_();
                    }
                    if (kind < 0.2) {
                        yield Blocks.f_50730_.m_49966_();
                    }
                    if (kind < 0.45) {
                        yield Blocks.f_50137_.m_49966_();
                    }
                    yield Blocks.f_152550_.m_49966_();
                }
                if (kind < -0.2) {
                    yield Blocks.f_50599_.m_49966_();
                }
                if (kind < 0.3) {
                    yield Blocks.f_50546_.m_49966_();
                }
                yield Blocks.f_50136_.m_49966_();
            }
            // The wall band.
            case WALL -> roll < 0.5 ? Blocks.f_50652_.m_49966_()
                    : Blocks.f_50730_.m_49966_();
            // Beyond the wall the waste begins.
            case WASTE -> roll < 0.02 ? Blocks.f_50450_.m_49966_()
                    : r > 70.0 ? (kind < 0 ? Blocks.f_50730_.m_49966_() : Blocks.f_50353_.m_49966_())
                    : kind < -0.35 ? Blocks.f_50353_.m_49966_()
                    : kind < 0.05 ? Blocks.f_50730_.m_49966_()
                    : kind < 0.3 ? Blocks.f_50137_.m_49966_()
                    : kind < 0.5 ? Blocks.f_152550_.m_49966_()
                    : Blocks.f_50136_.m_49966_();
        };
    }

    // ================= sparse forage =================

    private static void decorate(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z,
            Zone zone, int dx, int dz, double r) {
        int y = SURFACE + 1;
        double roll = rand(dx, dz, 23);
        // The approach is kept clear of banners and spears.
        boolean hold = (dz > F * 0.75) && Math.abs(dx) < 10;

        switch (zone) {
            case MEADOW -> { }
            case GRASS -> { }
            case TRAMPLED -> {
                if (roll < 0.004) {
                    skull(level, pos, x, y, z, dx, dz);
                } else if (roll < 0.007 && !hold) {
                    banner(level, pos, x, y, z, dx, dz);
                }
            }
            case SCORCHED -> {
                boolean nearWall = r > 44.5;
                if (roll < 0.012) {
                    skull(level, pos, x, y, z, dx, dz);
                } else if (roll < 0.020 && !hold) {
                    banner(level, pos, x, y, z, dx, dz);
                } else if (roll < 0.05 && nearWall && !hold) {
                    spear(level, pos, x, y, z);
                }
            }
            case WALL -> wall(level, pos, x, z, dx, dz, r);
            case WASTE -> {
                if (roll < 0.012) {
                    // a short pillar, sometimes capped
                    int post = 2 + (int) (rand(dx, dz, 31) * 4);
                    for (int k = 0; k < post; k++) {
                        place(level, pos, x, y + k, z, Blocks.f_50137_.m_49966_());
                    }
                    if (rand(dx, dz, 37) < 0.5) {
                        place(level, pos, x, y + post, z, Blocks.f_50483_.m_49966_());
                    }
                } else if (roll < 0.0128 && r > 59.5) {
                    place(level, pos, x, y, z, Blocks.f_50683_.m_49966_());
                } else if (roll < 0.016) {
                    place(level, pos, x, y, z, Blocks.f_50683_.m_49966_()
                            .m_61124_(CampfireBlock.f_51227_, false));
                } else if (roll < 0.030) {
                    place(level, pos, x, y, z, Blocks.f_50036_.m_49966_());
                } else if (roll < 0.036) {
                    skull(level, pos, x, y, z, dx, dz);
                } else if (roll < 0.040) {
                    banner(level, pos, x, y, z, dx, dz);
                }
            }
        }
    }

    /**
     * The broken ring wall: mixed stone whose height varies per 3-degree segment, breached in
     * places, now and then topped with a single block, with a taller post every ninth segment.
     */
    private static void wall(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z,
            int dx, int dz, double r) {
        if (r > GentlemanArena.BARRIER_INNER) {
            return;
        }
        double angle = Math.toDegrees(Math.atan2(dz, dx)) + 180.0;
        // atan2 plus 180 gives 0–360, so segments run 0–120. Consecutive noise steps of 0.35 keep
        // neighbouring segments of similar height.
        int seg = (int) (angle / 3.0);
        double height = 2.6 + 2.2 * noise1(seg * 0.35, 41);
        boolean breached = noise1(seg * 0.21, 43) < -0.38;
        // A breached segment keeps 0 or 1 block per column. Otherwise its height is roughly 0.4 to
        // 4.8, rounded.
        int stand = breached ? (rand(dx, dz, 47) < 0.5 ? 1 : 0) : (int) Math.round(height);

        // At the entrance the wall is cut down to at most one block.
        boolean atEntrance = (dz > 40.0) && Math.abs(dx) < 7;
        if (atEntrance) {
            stand = Math.min(stand, 1);
        }

        int y = SURFACE + 1;
        for (int k = 0; k < stand; k++) {
            // Offsetting z by 97 per layer gives each block of the column its own draw, so stacked
            // stones are not all the same kind.
            double roll = rand(dx, dz + k * 97, 53);
            BlockState stone;
            if (roll < 0.28) {
                stone = Blocks.f_50652_.m_49966_();
            } else if (roll < 0.48) {
                stone = Blocks.f_50079_.m_49966_();
            } else if (roll < 0.66) {
                stone = Blocks.f_50224_.m_49966_();
            } else if (roll < 0.8) {
                stone = Blocks.f_50222_.m_49966_();
            } else if (roll < 0.92) {
                stone = Blocks.f_50736_.m_49966_();
            } else {
                stone = Blocks.f_50730_.m_49966_();
            }
            place(level, pos, x, y + k, z, stone);
        }
        if (stand >= 2 && rand(dx, dz, 59) < 0.3) {
            pos.m_122178_(x, y + stand, z);
            // This uses flag 3 rather than PLAIN, so neighbours are notified and the placed block
            // can connect to what surrounds it.
            level.m_7731_(pos, Blocks.f_50609_.m_49966_(), 3);
        }
        // a taller post every ninth segment on the outer edge, except at the entrance
        if (seg % 9 == 0 && r > 49.1 && !atEntrance) {
            // The post starts at the base and overwrites the stone stack, rising 2–4 blocks above
            // the wall's height.
            int top = stand + 2 + (int) (rand(dx, dz, 61) * 3);
            for (int k = 0; k < top; k++) {
                place(level, pos, x, y + k, z, Blocks.f_50004_.m_49966_());
            }
        }
    }

    // ================= the lanterns =================

    /** Invisible light blocks on a 3-block grid inside the wall. */
    private static void light(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int z,
            int dx, int dz, double r) {
        // floorMod keeps the 3-block grid continuous across negative offsets, where % would give
        // negative remainders.
        if (Math.floorMod(dx, 3) != 0 || Math.floorMod(dz, 3) != 0 || r >= F - 1) {
            return;
        }
        double f = r / F;
        // Bright by the middle, fading towards the rim.
        int level15 = f < 0.18 ? 15 : f < 0.32 ? 13 : f < 0.48 ? 11 : f < 0.64 ? 9 : f < 0.8 ? 7 : 5;
        // Light is at a fixed y 6, above the ground (3) and the first two layers. It is placed
        // only into air, so poles and walls that reach that height keep their blocks.
        pos.m_122178_(x, 6, z);
        if (level.m_8055_(pos).m_60795_()) {
            level.m_7731_(pos, Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, level15), PLAIN);
        }
    }

    // ================= helpers =================

    private static void place(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z, BlockState state) {
        pos.m_122178_(x, y, z);
        level.m_7731_(pos, state, PLAIN);
    }

    private static void skull(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z, int dx, int dz) {
        place(level, pos, x, y, z, Blocks.f_50310_.m_49966_()
                .m_61124_(SkullBlock.f_56314_, (int) (rand(dx, dz, 67) * 16)));
    }

    private static void spear(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z) {
        place(level, pos, x, y, z, Blocks.f_152587_.m_49966_()
                .m_61124_(LightningRodBlock.f_52588_, Direction.UP));
    }

    private static void banner(ServerLevel level, BlockPos.MutableBlockPos pos, int x, int y, int z, int dx, int dz) {
        double roll = rand(dx, dz, 71);
        Block block = roll < 0.5 ? Blocks.f_50429_ : roll < 0.8 ? Blocks.f_50421_ : Blocks.f_50426_;
        place(level, pos, x, y, z, block.m_49966_()
                .m_61124_(BannerBlock.f_49007_, (int) (rand(dx, dz, 73) * 16)));
    }

    /**
     * Deterministic pseudo-random value in [0, 1) for a point and salt: the bits of the scaled
     * coordinates are mixed with a 64-bit finaliser, so nearby points give unrelated values.
     */
    private static double rand(double x, double z, int salt) {
        // Coordinates are hashed as double bits, so equal integer and fractional inputs must be
        // passed consistently. The scaled products of different coordinates stay distinct.
        long h = Double.doubleToLongBits(x * 73856093.0)
                ^ Double.doubleToLongBits(z * 19349663.0)
                ^ (salt * 0x9E3779B97F4A7C15L);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        h *= 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        // The top 53 bits divided by 2^53 give a uniform double in [0, 1) that never reaches 1.0.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /// Signed lattice value in [-1, 1) at an integer coordinate.
    private static double lattice(int x, int z, int salt) {
        return rand(x, z, salt) * 2 - 1;
    }

    /// Smooth value noise: the four surrounding lattice values blended with a smoothstep curve.
    private static double noise(double x, double z, int salt) {
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = x - x0;
        double fz = z - z0;
        // Smoothstep 3t²−2t³ has zero slope at the cell edges, so the noise has no visible creases
        // along lattice lines.
        double u = fx * fx * (3.0 - 2.0 * fx);
        double v = fz * fz * (3.0 - 2.0 * fz);
        double c00 = lattice(x0, z0, salt);
        double c10 = lattice(x0 + 1, z0, salt);
        double c01 = lattice(x0, z0 + 1, salt);
        double c11 = lattice(x0 + 1, z0 + 1, salt);
        // This is bilinear interpolation: blend along x on both z edges, then along z. The result
        // stays within the range of the four corners, so it stays within [-1, 1).
        return c00 + (c10 - c00) * u + (c01 + (c11 - c01) * u - (c00 + (c10 - c00) * u)) * v;
    }

    /// 1-D slice of the 2-D noise above, used by the wall profile.
    private static double noise1(double x, int salt) {
        // Sampling at z = 0.5 sits mid-cell, so the 1-D profile mixes two lattice rows instead of
        // lying on one.
        return noise(x, 0.5, salt);
    }

    /// Low-frequency, two-octave fBm kept within [-1, 1]. The lower octave carries the readable
    /// curves; the second only breaks their pace.
    static double fbm(double x, double z, int salt) {
        // The weights sum to 1 and each octave lies in [-1, 1), so the total stays within [-1, 1).
        // The frequencies are 1/9 and 1/4 per block.
        return 0.65 * noise(x / 9.0, z / 9.0, salt)
                + 0.35 * noise(x / 4.0, z / 4.0, salt + 1);
    }

}
