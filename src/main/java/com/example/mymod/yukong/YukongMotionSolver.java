/*
 * Each sample moves a copy of the entity's starting box by a growing fraction of the request. The
 * box must pass height range, world border, loaded chunks and collision, checked in that order.
 * Lift found while skimming carries into every later sample and is added to the returned movement.
 * The Result holds either the full request or the last passing sample, plus that lift, with the
 * reason from the first check that could not be recovered.
 */
package com.example.mymod.yukong;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Validates a stride offset in sampled sub-steps before the server applies it.
 *
 * <p>A block collision first tries a small upward clearance; otherwise movement stops at the last
 * safe sample.</p>
 */
public final class YukongMotionSolver {
    public enum StopReason {
        BLOCK_COLLISION,
        WORLD_BORDER,
        UNLOADED_CHUNK,
        BUILD_HEIGHT
    }

    /**
     * lift is the upward offset already folded into safeMovement, and reason is null when stopped
     * is false.
     */
    public record Result(Vec3 safeMovement, boolean stopped, StopReason reason, double lift) {
    }

    /**
     * Subtracted from maximum edges so that a box ending exactly on a block boundary, such as maxX
     * 5.0, counts block 4 and not block 5.
     */
    private static final double MAX_EDGE_EPSILON = 1.0E-7;
    /**
     * Four halvings shrink the 0.15 gap between lifts to about 0.0094 blocks.
     */
    private static final int SKIM_REFINE_STEPS = 4;

    private YukongMotionSolver() {
    }

    public static Result solve(Entity entity, Vec3 desiredMovement) {
        Level level = entity.m_9236_();
        int samples = sampleCount(desiredMovement);
        AABB original = entity.m_20191_();
        Vec3 lastSafe = Vec3.f_82478_;
        double lift = 0.0;

        for (int index = 1; index <= samples; index++) {
            Vec3 movement = desiredMovement.m_82490_((double) index / samples);
            // Lift found for earlier samples is kept, so the box never drops back down after
            // skimming.
            AABB box = original.m_82383_(movement.m_82520_(0.0, lift, 0.0));
            StopReason reason = validate(level, entity, box);
            if (reason == StopReason.BLOCK_COLLISION) {
                double adaptedLift = skimLift(level, entity, original, lastSafe, movement, lift);
                if (adaptedLift >= 0.0) {
                    lift = adaptedLift;
                    reason = null;
                }
            }
            if (reason != null) {
                // If the very first sample fails, lastSafe and lift are both still zero, so the
                // result is a zero vector.
                return new Result(lastSafe.m_82520_(0.0, lift, 0.0), true, reason, lift);
            }
            lastSafe = movement;
        }
        return new Result(desiredMovement.m_82520_(0.0, lift, 0.0), false, null, lift);
    }

    /**
     * Raises the box in 0.15-block increments up to the maximum skim lift and bisects the lowest lift
     * that clears the target; returns -1 if none does.
     */
    private static double skimLift(Level level, Entity entity, AABB original, Vec3 lastSafe, Vec3 desiredMovement,
            double currentLift) {
        double previous = currentLift;
        // Starting from lift 0 this tries six candidates, 0.15 through 0.90. The 1e-9 tolerance
        // keeps the last one even when the summed increments round slightly above 0.90.
        while (previous + YukongTuning.SKIM_LIFT_INCREMENT <= YukongTuning.SKIM_MAX_LIFT + 1.0E-9) {
            double candidate = previous + YukongTuning.SKIM_LIFT_INCREMENT;
            // Any failing check here ends the search, not only a collision.
            if (validate(level, entity, original.m_82383_(lastSafe.m_82520_(0.0, candidate, 0.0))) != null) {
                // The raised box must also fit at the last safe position.
                return -1.0;
            }
            // This candidate clears but the previous lift did not, so the lowest clearing lift
            // lies between them.
            if (validate(level, entity, original.m_82383_(desiredMovement.m_82520_(0.0, candidate, 0.0))) == null) {
                double low = previous;
                double high = candidate;
                for (int refinement = 0; refinement < SKIM_REFINE_STEPS; refinement++) {
                    double middle = (low + high) * 0.5;
                    if (validate(level, entity, original.m_82383_(desiredMovement.m_82520_(0.0, middle, 0.0))) == null) {
                        high = middle;
                    } else {
                        low = middle;
                    }
                }
                // high is only ever replaced by a middle value that passed, so the returned lift
                // always clears the sample.
                return high;
            }
            previous = candidate;
        }
        return -1.0;
    }

    /**
     * A movement of length 1.0 gives ceil(1.0 / 0.45) = 3 samples, and a zero movement still gives
     * 1.
     */
    static int sampleCount(Vec3 movement) {
        return Math.max(1, (int) Math.ceil(movement.m_82553_() / YukongTuning.COLLISION_SAMPLE_DISTANCE));
    }

    private static StopReason validate(Level level, Entity entity, AABB box) {
        // The first failure wins, so only a box that is in height range, inside the border and
        // over loaded chunks can report BLOCK_COLLISION and reach skimming.
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ > level.m_151558_()) {
            return StopReason.BUILD_HEIGHT;
        }
        if (!insideWorldBorder(level, box)) {
            return StopReason.WORLD_BORDER;
        }
        if (!areaLoaded(level, box)) {
            return StopReason.UNLOADED_CHUNK;
        }
        if (!level.m_45756_(entity, box)) {
            return StopReason.BLOCK_COLLISION;
        }
        return null;
    }

    private static boolean insideWorldBorder(Level level, AABB box) {
        int minX = (int) Math.floor(box.f_82288_);
        int maxX = (int) Math.floor(box.f_82291_ - MAX_EDGE_EPSILON);
        int minZ = (int) Math.floor(box.f_82290_);
        int maxZ = (int) Math.floor(box.f_82293_ - MAX_EDGE_EPSILON);
        int representativeY = (int) Math.floor((box.f_82289_ + box.f_82292_) * 0.5);
        return level.m_6857_().m_61937_(new BlockPos(minX, representativeY, minZ))
                && level.m_6857_().m_61937_(new BlockPos(minX, representativeY, maxZ))
                && level.m_6857_().m_61937_(new BlockPos(maxX, representativeY, minZ))
                && level.m_6857_().m_61937_(new BlockPos(maxX, representativeY, maxZ));
    }

    private static boolean areaLoaded(Level level, AABB box) {
        // The >> 4 shift turns block coordinates into 16-block chunk coordinates and floors
        // negatives, so block -1 maps to chunk -1.
        int minChunkX = (int) Math.floor(box.f_82288_) >> 4;
        int maxChunkX = (int) Math.floor(box.f_82291_ - MAX_EDGE_EPSILON) >> 4;
        int minChunkZ = (int) Math.floor(box.f_82290_) >> 4;
        int maxChunkZ = (int) Math.floor(box.f_82293_ - MAX_EDGE_EPSILON) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (level.m_7726_().m_7131_(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }
}
