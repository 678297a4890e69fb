/*
 * Bends a spear's aim from its original endpoint toward a lead point, which is the target plus the
 * observed velocity with its middle component zeroed and scaled by MAX_LEAD; both that lead and
 * the shift of the endpoint are capped. The heading from release is then turned at most MAX_TURN
 * away from the original heading, keeping the corrected distance and the original's f_82480_
 * component.
 */
package com.example.mymod.kingarmor.boss;

import net.minecraft.world.phys.Vec3;

public final class RoyalSpearPrediction {
    public static final double MAX_LEAD = 6;
    public static final double MAX_CORRECTION = 18;
    public static final double MAX_TURN = Math.toRadians(35);

    private RoyalSpearPrediction() {}

    public static Vec3 lock(Vec3 release, Vec3 original, Vec3 target, Vec3 observedVelocity) {
        var horizontal = observedVelocity.m_82542_(1, 0, 1);
        var predicted = horizontal.m_82490_(MAX_LEAD);
        if (predicted.m_82553_() > MAX_LEAD) {
            predicted = predicted.m_82541_().m_82490_(MAX_LEAD);
        }
        var leadTarget = target.m_82549_(predicted);
        var correction = leadTarget.m_82546_(original).m_82542_(1, 0, 1);
        if (correction.m_82553_() > MAX_CORRECTION) {
            correction = correction.m_82541_().m_82490_(MAX_CORRECTION);
        }
        var correctedEndpoint = original.m_82549_(correction);

        var release_to_original = original.m_82546_(release).m_82542_(1, 0, 1);
        var release_to_corrected = correctedEndpoint.m_82546_(release).m_82542_(1, 0, 1);
        // When either release-relative offset is this small, its atan2 heading would not be
        // meaningful, so the original endpoint is returned unchanged.
        if (release_to_original.m_82556_() < 0.01 || release_to_corrected.m_82556_() < 0.01) {
            return original;
        }

        // Limit how far the aim may turn away from the original heading.
        double originalYaw = Math.atan2(release_to_original.f_82481_, release_to_original.f_82479_);
        double correctedYaw = Math.atan2(release_to_corrected.f_82481_, release_to_corrected.f_82479_);
        double delta = correctedYaw - originalYaw;
        // Wraps the difference into (-π, π]: an original of -170° and a corrected 170° give a raw
        // 340°, which wraps to -20°, so the clamp sees the short way round.
        delta = Math.atan2(Math.sin(delta), Math.cos(delta));
        // A 50° turn is cut to 35°, while the distance from release stays that of the corrected
        // endpoint.
        delta = Math.max(-MAX_TURN, Math.min(MAX_TURN, delta));
        double newYaw = originalYaw + delta;
        double newDistance = release_to_corrected.m_82553_();
        return new Vec3(
                release.f_82479_ + Math.cos(newYaw) * newDistance,
                original.f_82480_,
                release.f_82481_ + Math.sin(newYaw) * newDistance);
    }
}
