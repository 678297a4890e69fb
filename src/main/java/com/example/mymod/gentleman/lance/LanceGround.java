package com.example.mymod.gentleman.lance;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Where a body may stand: a colliding block below and two non-colliding blocks above it.
 */
final class LanceGround {
    private LanceGround() {
    }

    /**
     * A standable feet position near the preferred Y, searching at most {@code up} blocks up
     * and {@code down} blocks down, nearest offsets first.
     */
    @Nullable
    static Vec3 stand(ServerLevel level, double x, double z, double preferY, int up, int down) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int base = (int) Math.floor(preferY);
        // Tries offsets 0, -1, +1, -2, +2 and so on, so on a tie the lower position wins.
        for (int i = 0; i <= Math.max(up, down); i++) {
            for (int sign : new int[] { -1, 1 }) {
                int dy = sign * i;
                // Zero is tried only once, and each side is limited to its own bound.
                if (i == 0 && sign == 1 || dy > up || -dy > down) {
                    continue;
                }
                int y = base + dy;
                pos.m_122169_(Math.floor(x), y - 1, Math.floor(z));
                BlockState support = level.m_8055_(pos);
                if (support.m_60812_(level, pos).m_83281_()) {
                    continue; // not solid footing
                }
                if (!level.m_8055_(pos.m_7494_()).m_60812_(level, pos.m_7494_()).m_83281_()) {
                    continue;
                }
                if (!level.m_8055_(pos.m_6630_(2)).m_60812_(level, pos.m_6630_(2)).m_83281_()) {
                    continue; // no head room
                }
                double top = support.m_60812_(level, pos).m_83297_(Direction.Axis.Y);
                // Feet go on top of the support's collision shape, capped at one block; for
                // example a slab at y - 1 gives y - 0.5.
                return new Vec3(x, (y - 1) + Math.min(1.0, top), z);
            }
        }
        return null;
    }

    /**
     * No collision along a parabolic arc of the given apex height between the two points,
     * sampled at eleven points.
     */
    static boolean arcClear(ServerLevel level, Vec3 from, Vec3 to, double height) {
        for (int i = 1; i < 12; i++) {
            double f = i / 12.0;
            // The arc term 4·h·f·(1−f) is highest at the midpoint: at f = 0.5 it adds exactly the
            // given height.
            double y = from.f_82480_ + (to.f_82480_ - from.f_82480_) * f + 4.0 * height * f * (1.0 - f);
            double x = from.f_82479_ + (to.f_82479_ - from.f_82479_) * f;
            double z = from.f_82481_ + (to.f_82481_ - from.f_82481_) * f;
            // The sample box is 1.3 blocks wide and runs from 0.3 to 3.4 above the path point, so
            // touching the floor does not count.
            if (!level.m_45772_(new AABB(x - 0.65, y + 0.3, z - 0.65, x + 0.65, y + 3.4, z + 0.65))) {
                return false;
            }
        }
        return true;
    }
}
