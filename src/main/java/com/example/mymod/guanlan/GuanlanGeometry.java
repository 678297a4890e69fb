package com.example.mymod.guanlan;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Flat geometry of the counter: its heading and the linear "heaven" rectangle. */
public final class GuanlanGeometry {
    /** The rectangle runs 0.5 to 8.5 blocks ahead and 2.5 to either side, as the water draws it. */
    private static final double NEAR = 0.5D;
    private static final double FAR = 8.5D;
    private static final double HALF_WIDTH = 2.5D;

    private GuanlanGeometry() {
    }

    /** The direction flattened and normalised; a vertical or zero one falls back to the yaw. */
    public static Vec3 horizontal(Vec3 direction, float fallbackYaw) {
        Vec3 flat = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
        // A direction under 1e-6 squared length has no usable heading, so a unit vector built from
        // the yaw alone is used.
        if (flat.m_82556_() < 1.0E-6D) {
            float radians = (float) Math.toRadians(fallbackYaw);
            return new Vec3(-Mth.m_14031_(radians), 0.0D, Mth.m_14089_(radians));
        }
        return flat.m_82541_();
    }

    /** Whether the box reaches into the rectangle ahead of the origin along the direction. */
    public static boolean inHeaven(Vec3 origin, Vec3 direction, AABB box) {
        // A zero or vertical direction falls back to yaw 0 here, not to the caller's facing.
        Vec3 forward = horizontal(direction, 0.0F);
        Vec3 center = box.m_82399_();
        double dx = center.f_82479_ - origin.f_82479_;
        double dz = center.f_82481_ - origin.f_82481_;
        double along = dx * forward.f_82479_ + dz * forward.f_82481_;
        // side is the signed offset left or right of the heading; only its size is tested.
        double side = dx * forward.f_82481_ - dz * forward.f_82479_;
        // Half the box's wider horizontal extent widens every bound inclusively, e.g. a 0.6-wide
        // mob gets reach 0.3 and counts centred 8.8 ahead.
        double reach = Math.max(box.f_82291_ - box.f_82288_, box.f_82293_ - box.f_82290_) * 0.5D;
        return along >= NEAR - reach && along <= FAR + reach && Math.abs(side) <= HALF_WIDTH + reach;
    }
}
