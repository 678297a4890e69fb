/*
 * Reads blocks around a point to place and style the props: finds a ground height by scanning
 * collision shapes downward, reads the block just under that height, turns it into a packed RGB
 * dust colour, and chooses a block state for a rock. `groundNear` wraps `groundY`; `groundState`
 * and `dustColor` expect a height from them. No state is kept between calls.
 */
package com.example.mymod.Ochokochi.client;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

/** World sampling helpers for the Ochokochi client effects. */
final class OchokochiWorld {

    /**
     * Used when the ground yields no usable colour.
     */
    private static final int DEFAULT_DUST = 0x8A7A62;

    private OchokochiWorld() {
    }

    /** Top face of the solid volume under (x,z), searched from slightly above feet level. */
    static double groundY(Level level, double x, double footY, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // The scan covers five block levels, from floor(footY + 0.6) down to four below it.
        int start = (int) Math.floor(footY + 0.6);

        for (int y = start; y >= start - 4; y--) {
            pos.m_122178_(bx, y, bz);
            BlockState state = level.m_8055_(pos);
            VoxelShape shape = state.m_60812_(level, pos);
            // Blocks without collision are passed over.
            if (shape.m_83281_()) {
                continue;
            }

            // The surface is the block's y plus its shape's highest Y, so a half-height block at y
            // 64 gives 64.5.
            double top = y + shape.m_83297_(Direction.Axis.Y);
            // Surfaces more than 0.75 above the feet are rejected and the scan goes lower. With
            // footY 64.0 over a full block at 64, its top of 65 is skipped and the block at 63
            // gives 64.
            if (top <= footY + 0.75) {
                return top;
            }
        }
        // If no surface is found, the feet height itself is used.
        return footY;
    }

    /** Ground height near the reference; falls back to the reference when the ground found is more than 3 blocks away. */
    static double groundNear(Level level, double x, double reference, double z) {
        // Searching from reference + 1.4 accepts ground up to 2.15 above the reference.
        double y = groundY(level, x, reference + 1.4, z);
        // With reference 64 and ground found at 60, 64 is returned.
        return Math.abs(y - reference) > 3.0 ? reference : y;
    }

    static BlockState groundState(Level level, double x, double groundY, double z) {
        // Sampling 0.05 below the surface reads the block that forms the face, not the one above
        // it.
        return level.m_8055_(BlockPos.m_274561_(x, groundY - 0.05, z));
    }

    static int dustColor(Level level, double x, double groundY, double z) {
        BlockPos below = BlockPos.m_274561_(x, groundY - 0.05, z);
        BlockState state = level.m_8055_(below);
        if (state.m_60795_()) {
            return DEFAULT_DUST;
        }
        // Blocks in either tag get a fixed colour.
        if (state.m_204336_(BlockTags.f_144274_) || state.m_204336_(BlockTags.f_13035_)) {
            return 0x8B6A4E;
        }

        MapColor mapColor = state.m_284242_(level, below);
        // A map colour of zero is treated as no colour.
        if (mapColor == null || mapColor.f_283871_ == 0) {
            return DEFAULT_DUST;
        }
        // The block's map colour is mixed with the default colour by `OchokochiBrush.blend` at a
        // weight of 0.35.
        return OchokochiBrush.blend(mapColor.f_283871_, DEFAULT_DUST, 0.35f);
    }

    /** Picks the block state for a rock prop from the ground beneath it and the dimension. */
    static BlockState rockFor(Level level, BlockState ground, RandomSource random) {
        boolean loose = ground.m_204336_(BlockTags.f_13061_) || ground.m_204336_(BlockTags.f_13062_)
                || ground.m_60713_(Blocks.f_50062_) || ground.m_60713_(Blocks.f_50394_)
                || ground.m_60713_(Blocks.f_50259_) || ground.m_60713_(Blocks.f_50652_)
                || ground.m_60713_(Blocks.f_152551_);

        // Loose ground, unless `m_155947_` holds for it, is reused 60% of the time so the rock
        // matches the ground.
        if (loose && !ground.m_155947_() && random.m_188501_() < 0.6f) {
            return ground;
        }
        if (ground.m_60713_(Blocks.f_49992_)) {
            return Blocks.f_50062_.m_49966_();
        }
        if (ground.m_60713_(Blocks.f_49993_)) {
            return Blocks.f_50394_.m_49966_();
        }
        // In these two dimensions, rocks use blocks chosen for that dimension.
        if (level.m_46472_() == Level.f_46429_) {
            return random.m_188499_() ? Blocks.f_50730_.m_49966_()
                    : Blocks.f_50137_.m_49966_().m_61124_(RotatedPillarBlock.f_55923_, Direction.Axis.Y);
        }
        if (level.m_46472_() == Level.f_46430_) {
            return Blocks.f_50259_.m_49966_();
        }

        // Anywhere else, one of five blocks is picked with equal chance.
        return switch (random.m_188503_(5)) {
            case 0 -> Blocks.f_152496_.m_49966_();
            case 1 -> Blocks.f_50334_.m_49966_();
            case 2 -> Blocks.f_152550_.m_49966_();
            case 3 -> Blocks.f_152551_.m_49966_();
            default -> Blocks.f_50069_.m_49966_();
        };
    }
}
