/*
 * Builds five stand positions for the boss around the target: three at distance stand, centred and
 * on each flank, and two at 0.8 of stand with twice the flank offset, with orbitSide choosing
 * which flank comes first.
 */
package com.example.mymod.kingarmor.boss;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

final class RoyalNavigation {
    private RoyalNavigation() {}

    static List<Vec3> candidates(Vec3 boss, Vec3 target, Vec3 center, double stand,
                                 int orbitSide, boolean recovery) {
        Vec3 away = boss.m_82546_(target).m_82542_(1.0, 0.0, 1.0);
        // When boss and target are within 0.1 horizontally there is no usable direction, so +Z is
        // used.
        if (away.m_82556_() < 0.01) away = new Vec3(0.0, 0.0, 1.0);
        away = away.m_82541_();
        Vec3 side = new Vec3(-away.f_82481_, 0.0, away.f_82479_);
        double flank = recovery ? 2.0 : 1.4;
        int sign = orbitSide < 0 ? -1 : 1;
        double[][] offsets = {
                {stand, sign * flank}, {stand, -sign * flank}, {stand, 0.0},
                {stand * 0.8, sign * flank * 2.0}, {stand * 0.8, -sign * flank * 2.0}
        };
        List<Vec3> positions = new ArrayList<>(offsets.length);
        double limit = 91.0;
        for (double[] offset : offsets) {
            Vec3 candidate = target.m_82549_(away.m_82490_(offset[0])).m_82549_(side.m_82490_(offset[1]));
            Vec3 fromCenter = candidate.m_82546_(center).m_82542_(1.0, 0.0, 1.0);
            // Keep each candidate inside the horizontal limit around the center
            if (fromCenter.m_82556_() > limit * limit) {
                // Points beyond 91 are pulled onto the circle of radius 91 around center in the
                // same direction.
                candidate = center.m_82549_(fromCenter.m_82541_().m_82490_(limit));
            }
            // Each point keeps the boss's own height.
            positions.add(new Vec3(candidate.f_82479_, boss.f_82480_, candidate.f_82481_));
        }
        return positions;
    }
}
